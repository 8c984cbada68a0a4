/*
 * Shows a list of apps flagged for wakelocks, built from the "suspicious_list" string-array extra;
 * each entry is split on '|' into package, wake time, uid and tag. Each row's clear button sends
 * that one entry to SuspiciousAppDetectionService and drops the row. The bottom button sends a
 * request with no list to the same service and closes the screen. While the activity is resumed, a
 * receiver waits for the WAKEUNLOCK action and refreshes the list when release_done is true. Below
 * API 21 the layout sits in a container under a colored spacer sized to the status bar and action
 * bar.
 */
package com.teltario.powersaver.powerconsumption;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.powersaver.R;

import java.util.ArrayList;
import java.util.List;

public class AbnormalAppList extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * ReleaseDoneReceiver reads this field to rebind the adapter and refresh it.
	 */
	AppListAdapter adapter;
	/**
	 * Static so that the receiver can reach it; it holds the list view of the most recently
	 * created instance.
	 */
	static ListView mListView;
	private Button clearButton;
	private List<String> suspiciousList;
	/**
	 * A new receiver is built in every onResume and unregistered in onPause, so each registration
	 * has a matching unregistration.
	 */
	private ReleaseDoneReceiver receiver;
	/**
	 * Created once and reused on later wraps, so its height is measured only on the first wrap.
	 */
	private TextView statusBarSpacer;
	private ColorfulLinearLayout container;

	/**
	 * Empties the container and then adds the spacer at index 0 and the content at index 1;
	 * onConfigurationChanged finds the content at index 1 because of this order. Removing all
	 * children first also detaches the current content, so it can be added again.
	 */
	private ViewGroup wrapWithStatusBar(View contentView) {
		container.removeAllViews();

		if (statusBarSpacer == null) {
			statusBarSpacer = new TextView(this);
			int statusHeight = getStatusBarHeight();
			int actionBarHeight = getActionBarHeight();
			statusBarSpacer.setHeight(statusHeight + actionBarHeight);
			statusBarSpacer.setBackgroundColor(0xFF0DAFED);
		}

		container.addView(statusBarSpacer);
		container.addView(contentView);
		return container;
	}

	/**
	 * Reads the platform's status_bar_height dimen. It returns 0 for a display other than the
	 * default one, or when getIdentifier finds no such resource and returns 0.
	 */
	private int getStatusBarHeight() {
		int statusHeight = 0;
		Display display = getWindowManager().getDefaultDisplay();
		if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resourceId > 0) statusHeight = getResources().getDimensionPixelSize(resourceId);
		}
		return statusHeight;
	}

	/**
	 * Resolves the theme's actionBarSize attribute to a resource id and reads that dimension in
	 * pixels.
	 */
	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		return actionBarHeight;
	}

	private void ensureContainer() {
		if (container == null) {
			container = new ColorfulLinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Only releases before API 21 get the manual spacer layout.
	 */
	private boolean isBelowLollipop() {
		return Build.VERSION.SDK_INT < 21;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (isBelowLollipop()) {
			ensureContainer();
			// The content already shown keeps its list adapter and click handlers.
			setContentView(wrapWithStatusBar(container.getChildAt(1)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (isBelowLollipop()) {
			ensureContainer();
			// Inflating with the container as parent but attachToRoot set to false gives the
			// layout its LayoutParams without adding it, so wrapWithStatusBar can add it after the
			// spacer.
			setContentView(wrapWithStatusBar(getLayoutInflater().inflate(R.layout.activity_app_list, container, false)));
		} else {
			setContentView(R.layout.activity_app_list);
		}

		clearButton = (Button) this.findViewById(R.id.btn_clear_abnormal);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends "clearwakelock" with no package list, unlike the row button's
				// "clearwakelock2", which carries one entry. The list is then emptied and the
				// activity closes without waiting for a broadcast.
				Intent intent = new Intent("clearwakelock");
				intent.setComponent(new ComponentName(AbnormalAppList.this, SuspiciousAppDetectionService.class));
				startService(intent);

				adapter.clear();
				finish();
			}
		});
		mListView = (ListView) this.findViewById(R.id.listView1);

		adapter = new AppListAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// The starting intent must carry extras that hold this list, because setData calls size()
		// on it.
		suspiciousList = getIntent().getExtras().getStringArrayList("suspicious_list");

		adapter.setData(suspiciousList);

		getActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_abnormal_app_list, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		adapter.openAppDetails(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Starts an external app's main activity by explicit component with showNotice set to
			// true; onPrepareOptionsMenu hides this item when that activity cannot be resolved.
			case R.id.action_power_optimization:
				Intent it = new Intent();
				it.setComponent(new ComponentName("com.teltario.mobilemanager", "com.teltario.mobilemanager.MainActivity"));
				it.putExtra("showNotice", true);
				startActivity(it);
				break;
			case R.id.action_power_details:
				Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_power_optimization);
		PackageManager pm = getPackageManager();
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.teltario.mobilemanager",	"com.teltario.mobilemanager.MainActivity"));
		// MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default category; a
		// null result hides the item.
		if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the WAKEUNLOCK action only while the activity is resumed; onPause
		// unregisters the receiver.
		IntentFilter filter = new IntentFilter("com.teltario.powersaver.WAKEUNLOCK");
		receiver = new ReleaseDoneReceiver(this);
		registerReceiver(receiver, filter);
	}

	/**
	 * Holds the WakelockAppItem rows parsed from raw strings. The context must be an Activity,
	 * because the fallback on a row's clear button casts it to call finish().
	 */
	public static class AppListAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;

		ArrayList<WakelockAppItem> items = new ArrayList<WakelockAppItem>();
		Context context;

		public AppListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		private boolean isUserBuild() {
			// A missing ro.build.type property counts as a user build, so the time and uid views
			// are hidden.
			return "user".equals(SystemProperties.get("ro.build.type", "user"));
		}

		/**
		 * Opens the system app-details settings screen for the row's package through a "package:"
		 * URI.
		 */
		public void openAppDetails(int position) {
			WakelockAppItem item = (WakelockAppItem)getItem(position);
			String pkgName = item.packageName;
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + pkgName));
			context.startActivity(intent);
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids shift after a row is removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Views are recycled between rows, so everything below, including the clear button's
			// enabled flag, is set again on each call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.app_list_item, parent, false);
			}

			final WakelockAppItem item = (WakelockAppItem) getItem(position);

			String info = item.packageName;
			// wakeTime and uid must be numeric strings, or getView throws while binding the row;
			// wakeTime is later formatted as milliseconds.
			long val = Long.parseLong(item.wakeTime);

			int uid = Integer.parseInt(item.uid);
			ImageView icon = (ImageView) convertView.findViewById(R.id.image_app_icon);

			TextView pname_view = (TextView) convertView.findViewById(R.id.app_package_name);
			TextView time_view = (TextView) convertView.findViewById(R.id.txt_wake_time);
			TextView uid_view = (TextView) convertView.findViewById(R.id.txt_uid);

			Button clear_button = (Button) convertView.findViewById(R.id.button_clear);

			// Starts with the default app icon and switches to the package's own icon when the
			// package manager knows the package.
			Drawable appIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
			try {
				appIcon = context.getPackageManager().getApplicationIcon(info);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			icon.setImageDrawable(appIcon);

			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = packageManager.getApplicationInfo(info, 0);
			} catch (final PackageManager.NameNotFoundException e) {
			}
			// Shows the app label, or the raw package name when the package cannot be found.
			final String title = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : info);
			pname_view.setText(title);

			// On user builds both the time and uid views are hidden; on other builds only the wake
			// time is shown, formatted from milliseconds.
			if (isUserBuild()) {
				time_view.setVisibility(View.GONE);
				uid_view.setVisibility(View.GONE);
			} else {
				time_view.setText(android.text.format.Formatter.formatShortElapsedTime(context, val));
				uid_view.setVisibility(View.GONE);
			}
			// Enabled again first, because a recycled view may have been disabled for a uid of
			// 1000 or less.
			clear_button.setEnabled(true);

			// System uids cannot have their wakelocks cleared
			if(uid <= 1000) {
				clear_button.setEnabled(false);
			}
			else {

				clear_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the row's raw entry (package|time|uid|tag) as a one-element
						// pkg_list with action "clearwakelock2", then removes the row. position is
						// the value captured when this view was last bound.
						ArrayList<String> rm_pkgs = new ArrayList<String>();
						try {
							rm_pkgs.add(items.get(position).toString());
							Intent intent = new Intent("clearwakelock2");
							intent.setComponent(new ComponentName(context, SuspiciousAppDetectionService.class));
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("pkg_list", rm_pkgs);
							intent.putExtras(bundle);
							context.startService(intent);
							items.remove(position);
							notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();

							// If the row lookup or the service start throws, it falls back to the
							// request with no list, empties the rows and finishes the Activity
							// that was passed as context.
							Intent intent = new Intent("clearwakelock");
							intent.setComponent(new ComponentName(context, SuspiciousAppDetectionService.class));
							context.startService(intent);

							clear();
							((Activity)context).finish();
						}
					}
				});

			}

			return convertView;
		}

		/**
		 * Replaces all rows. data must not be null, and each string needs at least four
		 * '|'-separated fields, or the WakelockAppItem constructor throws.
		 */
		public void setData(List<String> data) {
			items.clear();
			for (int i = 0; i < data.size(); i++) {
				WakelockAppItem it = new WakelockAppItem(this, data.get(i));
				Log.d("AbnormalAppList", i + ". " + it.toString());
				items.add(it);
			}
			notifyDataSetChanged();
		}

		/**
		 * Fields stay as the parsed strings; getView converts wakeTime and uid when binding a row.
		 */
		class WakelockAppItem
		{
			String packageName;
			String wakeTime;
			String uid;
			String tag;

			String rawEntry;
			final AppListAdapter adapter;

			// raw entry format: packageName|wakeTime|uid|tag
			public WakelockAppItem(AppListAdapter adapter, String raw) {
				this.adapter = adapter;
				rawEntry = raw;

				// The pipe is escaped because split takes a regex. For example, "a|5|1001|wl"
				// gives four parts, but split drops trailing empty fields, so "a|5|1001|" gives
				// only three.
				String[] parts = raw.split("\\|");
				packageName = parts[0];
				wakeTime = parts[1];
				uid = parts[2];
				tag = parts[3];
			}

			@Override
			public String toString() {
				return rawEntry;
			}
		}
	}
	/**
	 * Holds its activity explicitly and works on the static list view.
	 */
	class ReleaseDoneReceiver extends BroadcastReceiver
	{
		final AbnormalAppList activity;

		ReleaseDoneReceiver(AbnormalAppList a) {
			activity = a;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The broadcast must carry extras; release_done is false when the key is absent, and
			// then nothing happens.
			boolean release_done = intent.getExtras().getBoolean("release_done");
			if (release_done)
			{
				// Binds the adapter and click listener to the list view again, then asks the
				// adapter on the UI thread to redraw.
				mListView.setAdapter(activity.adapter);
				mListView.setOnItemClickListener(activity);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
