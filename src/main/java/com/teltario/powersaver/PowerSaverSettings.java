/*
 * Shows the power saver settings screen for the primary user, or hands off to an external settings
 * activity when a separate package's version code meets a threshold. On the local path it fits the
 * action bar and orientation to the screen size class and gets the PowerSaverManager. It then
 * polls every 100 ms with WarningActionBarSync until the manager is bound, and mirrors the warning
 * action bar setting into mShowWarningActionBar and the menu check mark. The options menu toggles
 * that global setting, opens battery usage and, when a recent enough feedback app is installed,
 * opens its support portal.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.teltario.powersaver.resolution.Resolution;

public class PowerSaverSettings extends Activity implements PowerSavingFragment.Callbacks {
    Handler mHandler;
    private HistoryChartFragment mHistoryChartFragment = null;
    PowerSaverManager mPSManager;
    /**
     * Mirrors the "warning_action_bar" global setting; the sync runnable and the menu toggle set
     * it, and building the menu reads it.
     */
    boolean mShowWarningActionBar = false;
    private PowerSaverFeedback mSmartCareFeedback = null;
    private CTAManager mctaManager = null;
    /**
     * A single instance that reposts itself, which lets onPause remove it by reference.
     */
    final Runnable runnable = new WarningActionBarSync(this);
    private int mobileManagerVersion = 0;
    /**
     * Null until onCreateOptionsMenu runs; the sync runnable updates it only once it is set.
     */
    MenuItem warningMenuItem;

    /**
     * Mode selections reported by the fragment are ignored here.
     */
    @Override
    public void onModeSelected(int mode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only user 0 gets the screen; any other user sees a toast and the activity finishes.
        if (UserHandle.myUserId() == 0) {
            try {
                // If the package is missing, getPackageInfo throws, and the empty catch falls
                // through to the local screen with the version left at 0.
                this.mobileManagerVersion = getPackageManager().getPackageInfo("com.teltario.mobilemanager", 0).versionCode;
                Log.d("PowerSaverSettings", "MobileManager VerisonCode = " + this.mobileManagerVersion);
                // Newer MobileManager versions host these settings themselves
                if (this.mobileManagerVersion >= 1540100000) {
                    // super.onCreate must run even on the redirect path, because an Activity that
                    // skips it throws when it is created.
                    super.onCreate(savedInstanceState);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.teltario.mobilemanager", "com.teltario.mobilemanager.powersaver.PowerSaverSettings"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            } catch (Exception e) {
            }
            if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL) {
                // Requested before setContentView, as window features must be. The overlay plus
                // transparent backgrounds let content draw under a bar with no title or home icon.
                requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                getActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                getActionBar().setDisplayShowTitleEnabled(false);
                getActionBar().setDisplayShowHomeEnabled(false);
                getActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }
            // Only large screens may rotate; every other size is locked to portrait.
            if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            this.mPSManager = PowerSaverManager.getInstance(this);
            this.mHandler = new Handler();
            // The first sync check runs after 100 ms, and the runnable keeps reposting itself
            // until the manager reports bound.
            this.mHandler.postDelayed(this.runnable, 100);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.power_saver_settings);
        } else {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "PowerSaver doesn't support multiuser", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.power_saver_settings_menu, menu);
        this.warningMenuItem = menu.findItem(R.id.menu_warning_action_bar);
        this.warningMenuItem.setCheckable(true);
        // The check mark starts from the current mirror value. If the sync has already run, this
        // matches the setting; if not, the sync sets the mark when it runs.
        this.warningMenuItem.setChecked(this.mShowWarningActionBar);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions are ignored, for example when onCreate redirected or finished early and
            // mPSManager was never set.
            this.mPSManager.unbind(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_battery_usage:
                intent = new Intent();
                intent.setAction("android.intent.action.POWER_USAGE_SUMMARY");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                break;
            case R.id.menu_warning_action_bar:
                int showWarningActionBarInt;
                // Toggles the check mark and writes 1 or 0 to the same global key that the sync
                // runnable reads.
                item.setChecked(!item.isChecked());
                this.mShowWarningActionBar = item.isChecked();
                if (this.mShowWarningActionBar) {
                    showWarningActionBarInt = 1;
                } else {
                    showWarningActionBarInt = 0;
                }
                Settings.Global.putInt(getContentResolver(), "warning_action_bar", showWarningActionBarInt);
                Log.d("PowerSaverSettings", "Line 124: mShowWarningActionBar=" + this.mShowWarningActionBar);
                break;
            case R.id.menu_feedback:
                intent = new Intent();
                intent.setClassName("com.teltario.userfeedback", "com.teltario.userfeedback.SupportPortalActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("backend_id", 0);
                intent.putExtra("topic_key", "com.teltario.powersaver");
                startActivity(intent);
                break;
        }
        // Every item, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mHandler != null) {
            // Removes any pending poll, so the 100 ms checks stop while the activity is paused.
            this.mHandler.removeCallbacks(this.runnable);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingItem = menu.findItem(R.id.menu_feedback);
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.teltario.userfeedback", "com.teltario.userfeedback.SupportPortalActivity"));
        // The item is hidden when no activity resolves for the portal component, or when its
        // package's version code is below the threshold. If the package lookup fails, visibility
        // is left as it was.
        if (getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            settingItem.setVisible(false);
        } else {
            try {
                int feedbackVersionCode = getPackageManager().getPackageInfo("com.teltario.userfeedback", 0).versionCode;
                Log.d("PowerSaverSettings", "feedbackVersionCode =" + feedbackVersionCode);
                if (feedbackVersionCode < 1520004015) {
                    settingItem.setVisible(false);
                } else {
                    settingItem.setVisible(true);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return true;
    }

    /**
     * Empty and without a super call, so the default restoring of saved view state is skipped.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Waits for the manager to bind, then shows the warning action bar state, which it initializes on
     * the first run.
     */
    private static class WarningActionBarSync implements Runnable {
        final PowerSaverSettings settings;

        WarningActionBarSync(PowerSaverSettings settings) {
            this.settings = settings;
        }

        @Override
        public void run() {
            Log.d("PowerSaverSettings", "mPSManager.getServiceState()=" + this.settings.mPSManager.isServiceBound());
            // While the manager is not yet bound, control falls through to the repost below, with
            // no limit on the number of attempts.
            if (this.settings.mPSManager.isServiceBound()) {
                // On the first run the setting is forced to 0 and the manager is marked
                // initialized, so later runs read the stored value instead.
                if (!this.settings.mPSManager.isWarningActionBarInitialized()) {
                    this.settings.mShowWarningActionBar = false;
                    Settings.Global.putInt(this.settings.getContentResolver(), "warning_action_bar", 0);
                    this.settings.mPSManager.setWarningActionBarInitialized(true);
                    Log.d("PowerSaverSettings", "Line 71: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
                } else if (Settings.Global.getInt(this.settings.getContentResolver(), "warning_action_bar", 1) == 0) {
                    this.settings.mShowWarningActionBar = false;
                    Log.d("PowerSaverSettings", "Line 75: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
                } else {
                    this.settings.mShowWarningActionBar = true;
                    Log.d("PowerSaverSettings", "Line 75: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
                }
                // The menu may not exist yet; in that case only the field is set, and
                // onCreateOptionsMenu applies it when the menu is built.
                if (this.settings.warningMenuItem != null) {
                    this.settings.warningMenuItem.setChecked(this.settings.mShowWarningActionBar);
                    Log.d("PowerSaverSettings", "Line 95: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
                    return;
                }
                return;
            }
            // Service not ready yet; check again shortly
            this.settings.mHandler.postDelayed(this.settings.runnable, 100);
        }
    }
}
