/*
 * Backs the list of power-hungry apps: setData parses each raw "category|uid|percent|package"
 * string into an item, and getView renders icon, label and, on non-user builds, either a wakelock
 * marker or a rounded percentage. Tapping a row opens the system app-details screen for that
 * package, while the per-row stop button asks SuspiciousAppDetectionService to clear that one
 * entry and drops it from the shared items list. The items list is the single source for count,
 * lookup and removal, so setData must run before any row can be shown.
 */
package com.teltario.powersaver.powerconsumption;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.powersaver.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AppPowerConsumptionAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	ArrayList<AppPowerConsumptionItem> items = new ArrayList<AppPowerConsumptionItem>();
	Context context;
	final AppPowerConsumptionList activity;

	public AppPowerConsumptionAdapter(AppPowerConsumptionList activity,
			Context context) {
		this.activity = activity;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	/**
	 * True when ro.build.type is "user" or unset, since "user" is also the default; on such builds
	 * getView hides both the wakelock and percentage views.
	 */
	private boolean isUserBuild() {
		return "user".equals(SystemProperties.get("ro.build.type", "user"));
	}

	/**
	 * Parses the percentage, rounds it half-up to two places and appends a percent sign, e.g.
	 * "3.14159" becomes "3.14%" and "0.5" becomes "0.50%"; a non-numeric string throws
	 * NumberFormatException.
	 */
	private String formatPercent(String percentage) {
		double d = Double.parseDouble(percentage);
		// round the double to two decimal places
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.toString() + "%";
	}

	public void openAppDetails(int position) {
		AppPowerConsumptionItem item = (AppPowerConsumptionItem) getItem(position);
		String packagename = item.packageName;

		// The "package:" URI names the app whose system details screen is opened.
		Intent appsdetails = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packagename));
		context.startActivity(appsdetails);

	}

	/**
	 * Only empties the list; callers that keep the list on screen must still call
	 * notifyDataSetChanged.
	 */
	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// Reuses a recycled row when the ListView supplies one, so every view state below is set
		// on each call rather than relying on inflation defaults.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.app_powerconsumption_item,
					parent, false);
		} else {
			view = convertView;
		}

		AppPowerConsumptionItem item = (AppPowerConsumptionItem) getItem(position);
		final String pkg = item.packageName;
		// The uid arrives as text from the item and must parse as an int, or this row throws
		// NumberFormatException.
		int uid = Integer.parseInt(item.uid);
		final String category = item.category;

		// Init view
		final ImageView mAppIcon = (ImageView) view
				.findViewById(R.id.app_powerconsumption_icon);
		final TextView mPackageName = (TextView) view
				.findViewById(R.id.app_powerconsumption_packagename);
		final TextView mWakeLock = (TextView) view
				.findViewById(R.id.app_powerconsumption_wakelock);
		final TextView mPowerPercent = (TextView) view
				.findViewById(R.id.app_powerconsumption_powerpercent);
		final Button mStopButton = (Button) view
				.findViewById(R.id.app_powerconsumption_button_stop);

		// Get package's icon
		Drawable appIcon = context.getResources().getDrawable(
				android.R.drawable.sym_def_app_icon);
		// Falls back to the platform default app icon when the package is not installed.
		try {
			appIcon = context.getPackageManager().getApplicationIcon(pkg);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mAppIcon.setImageDrawable(appIcon);

		if (isUserBuild()) {
			mWakeLock.setVisibility(View.GONE);
			mPowerPercent.setVisibility(View.GONE);
		} else {
			// Wakelock entries show only the wakelock marker; every other category shows the
			// formatted percentage instead.
			if (category.equals("WAKELOCK")) {
				mPowerPercent.setVisibility(View.GONE);
				mWakeLock.setVisibility(View.VISIBLE);

			} else {
				mWakeLock.setVisibility(View.GONE);

				mPowerPercent.setText(context.getString(
						R.string.app_power_consumption_percentage,
						formatPercent(item.powerPercent)));
				mPowerPercent.setVisibility(View.VISIBLE);
			}

		}

		// Package to Application Label
		{
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = null;
			// When the package cannot be found the raw package name is shown as the label.
			try {
				ai = pm.getApplicationInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			String label = (String) (ai != null ? pm
					.getApplicationLabel(ai) : pkg);
			mPackageName.setText(label);
		}

		// Set event after clicking on the button
		mStopButton.setEnabled(true);
		// Rows with a uid of 1000 or lower get a disabled button and no new listener.
		if (uid <= 1000) {
			mStopButton.setEnabled(false);
		} else {
			mStopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The item's raw string is sent back unchanged, so the service receives
						// the same "category|uid|percent|package" text it produced.
						String entry = items.get(position).toString();
						Intent clearIntent = new Intent(
								"clearapppowerconsumptionpartial");
						clearIntent.setComponent(new ComponentName(context,
								SuspiciousAppDetectionService.class));
						Bundle bundle = new Bundle();
						bundle.putString("app_pkg_list", entry);
						clearIntent.putExtras(bundle);
						context.startService(clearIntent);
						// Removal follows the service request so the row disappears immediately;
						// the position comes from when this row was bound.
						items.remove(position);
						AppPowerConsumptionAdapter.this.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						clear();
						((Activity) context).finish();
					}
				}
			});
		}

		return view;
	}

	/**
	 * Replaces all items with freshly parsed ones and notifies the view once after the loop; a
	 * malformed entry throws from the item constructor.
	 */
	public void setData(List<String> powerconsumption_list) {
		items.clear();
		for (int i = 0; i < powerconsumption_list.size(); i++) {
			
			AppPowerConsumptionItem item = new AppPowerConsumptionItem(this,
					powerconsumption_list.get(i));
			Log.d("AppPowerConsumptionList", i + ". " + item.toString());
			items.add(item);
		}
		notifyDataSetChanged();
	}
}
