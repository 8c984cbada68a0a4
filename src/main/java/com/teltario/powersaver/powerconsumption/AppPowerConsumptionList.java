/*
 * Shows the app power-consumption list passed in the launching intent's
 * "app_powerconsumption_list" extra and lets the user clear one or all entries through
 * SuspiciousAppDetectionService. On platforms before Lollipop the inflated layout is wrapped in a
 * vertical root whose first child is a coloured spacer as tall as the status bar plus action bar.
 * A receiver for the APPPOWERCONSUMPTION broadcast is registered in onResume and unregistered in
 * onPause, so the pair must stay balanced. The options menu offers the system battery-usage screen
 * and an external activity, the latter shown only when it resolves.
 */
package com.teltario.powersaver.powerconsumption;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.powersaver.R;

import java.util.ArrayList;
import java.util.List;

public class AppPowerConsumptionList extends Activity implements
		AdapterView.OnItemClickListener {

	private Button clearAllButton;
	private List<String> appPowerConsumptionList = new ArrayList<String>();
	private AppReleaseDoneReceiver receiver;
	AppPowerConsumptionAdapter adapter;
	/**
	 * Static so that AppReleaseDoneReceiver can re-attach the adapter to the current list.
	 */
	static ListView mListView;
	private ColorfulLinearLayout rootLayout;
	private TextView statusBarPlaceholder;

	/**
	 * Removes any previous children before adding the spacer and content, so calling this again
	 * does not stack duplicate views.
	 */
	private ViewGroup wrapInStatusBarLayout(View contentView) {
		rootLayout.removeAllViews();
		// The spacer is built once and reused; its height is fixed at creation and not recomputed.
		if (statusBarPlaceholder == null) {
			statusBarPlaceholder = new TextView(this);
			int statusBarHeight = getStatusBarHeight();
			int actionBarHeight = getActionBarHeight();
			statusBarPlaceholder.setHeight(statusBarHeight+actionBarHeight);
			statusBarPlaceholder.setBackgroundColor(0xFF0DAFED);
		}
		rootLayout.addView(statusBarPlaceholder);
		rootLayout.addView(contentView);
		return rootLayout;
	}

	/**
	 * Returns 0 unless the window's display is the default one (or unknown) and the platform
	 * defines a status_bar_height dimension.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		Display device = getWindowManager().getDefaultDisplay();
		if(device == null || device.getDisplayId() == Display.DEFAULT_DISPLAY){
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	// Get ActionBar's height
	private int getActionBarHeight() {
	    // Resolves the theme's actionBarSize attribute to a resource id and reads it as pixels;
	    // this requires the attribute to resolve to a dimension resource.
	    TypedValue typedValue = new TypedValue();
	    getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
	    int px = getResources().getDimensionPixelSize(typedValue.resourceId);
	    return px;
	}

    /**
     * Creates the root only once; its fill-parent layout params give it the margin params that
     * ColorfulLinearLayout adjusts.
     */
    private void ensureRootLayout() {
        if (rootLayout == null) {
            rootLayout = new ColorfulLinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The root must exist before inflation because it is passed as the parent for layout
		// params.
		if (isPreLollipop()) {
            ensureRootLayout();
            final LayoutInflater layoutInflater = getLayoutInflater();
            final View contentView = layoutInflater.inflate(R.layout.app_powerconsumption_list, rootLayout, false);
			setContentView(wrapInStatusBarLayout(contentView));
		} else {
			setContentView(R.layout.app_powerconsumption_list);
		}

		// Stop "clear all"
		clearAllButton = (Button) this.findViewById(R.id.app_powerconsumption_button_clearall);
		clearAllButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Asks the service to clear every entry, then empties the local list and closes
				// the screen without waiting for a reply.
				Intent clearIntent = new Intent("clearapppowerconsumptionall");
				clearIntent.setComponent(new ComponentName(
						AppPowerConsumptionList.this,
						SuspiciousAppDetectionService.class));
				startService(clearIntent);
				adapter.clear();
				finish();
			}

		});

		// Initial ListView
		mListView = (ListView) this
				.findViewById(R.id.app_powerconsumption_listview);
		adapter = new AppPowerConsumptionAdapter(this, this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// Throws if the launching intent carries no extras; an intent without this list passes
		// null to setData, which then fails.
		appPowerConsumptionList = getIntent().getExtras().getStringArrayList(
				"app_powerconsumption_list");
		adapter.setData(appPowerConsumptionList);

		getActionBar().setDisplayShowHomeEnabled(false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_app_powerconsumption_list, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		adapter.openAppDetails(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Launches an external activity by a fixed component with showNotice set; the item is only
		// visible when onPrepareOptionsMenu found that activity.
		case R.id.go_mobile_manager:
			Intent openIntent = new Intent();
			openIntent
					.setComponent(new ComponentName(
							"com.teltario.mobilemanager",
							"com.teltario.mobilemanager.MainActivity"));
			openIntent.putExtra("showNotice", true);
			startActivity(openIntent);
			break;
		case R.id.go_batteryuse:
			startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume; without it each resume would leak a receiver.
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoMobileManagerButton = menu
				.findItem(R.id.go_mobile_manager);
		PackageManager packageManager = getPackageManager();
		Intent openIntent = new Intent();
		openIntent.setComponent(new ComponentName("com.teltario.mobilemanager",
				"com.teltario.mobilemanager.MainActivity"));
		// Resolving with MATCH_DEFAULT_ONLY decides whether the menu item is shown on each menu
		// preparation.
		boolean intentSafe = (packageManager.resolveActivity(openIntent,
				PackageManager.MATCH_DEFAULT_ONLY) != null);
		if (intentSafe) {
			gotoMobileManagerButton.setVisible(true);
		} else {
			gotoMobileManagerButton.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register a broadcast receiver to receive intent
		IntentFilter intentFilter = new IntentFilter(
				"com.teltario.powersaver.APPPOWERCONSUMPTION");
		// A new receiver is created on every resume and given this activity so it can update the
		// list when the broadcast arrives.
		receiver = new AppReleaseDoneReceiver(this); // add instance for later
													// notify
		registerReceiver(receiver, intentFilter);
	}
}
