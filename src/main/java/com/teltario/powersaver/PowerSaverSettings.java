package com.teltario.powersaver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.teltario.powersaver.resolution.Resolution;

public class PowerSaverSettings extends Activity implements PowerSavingFragment$Callbacks {
    Handler mHandler;
    private HistoryChartFragment mHistoryChartFragment = null;
    PowerSaverManager mPSManager;
    boolean mShowWarningActionBar = false;
    private PowerSaverFeedback mSmartCareFeedback = null;
    private CTAManager mctaManager = null;
    final Runnable runnable = new PowerSaverSettings$1(this);
    private int mobileManagerVersion = 0;
    MenuItem warningMenuItem;

    @Override
    public void onModeSelected(int mode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (android.os.Process.myUserHandle().hashCode() == 0) {
            try {
                this.mobileManagerVersion = getPackageManager().getPackageInfo("com.teltario.mobilemanager", 0).versionCode;
                Log.d("PowerSaverSettings", "MobileManager VerisonCode = " + this.mobileManagerVersion);
                // Newer MobileManager versions host these settings themselves
                if (this.mobileManagerVersion >= 1540100000) {
                    super.onCreate(savedInstanceState);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.teltario.mobilemanager", "com.teltario.mobilemanager.powersaver.PowerSaverSettings"));
                    intent.setFlags(67108864);
                    startActivity(intent);
                    finish();
                    return;
                }
            } catch (Exception e) {
            }
            if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL) {
                requestWindowFeature(9);
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                getActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                getActionBar().setDisplayShowTitleEnabled(false);
                getActionBar().setDisplayShowHomeEnabled(false);
                getActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }
            if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {
                setRequestedOrientation(-1);
            } else {
                setRequestedOrientation(1);
            }
            this.mPSManager = PowerSaverManager.getInstance(this);
            this.mHandler = new Handler();
            this.mHandler.postDelayed(this.runnable, 100);
            super.onCreate(savedInstanceState);
            setContentView(2130968579);
        } else {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "PowerSaver doesn't support multiuser", 1).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623937, menu);
        this.warningMenuItem = menu.findItem(2131689686);
        this.warningMenuItem.setCheckable(true);
        this.warningMenuItem.setChecked(this.mShowWarningActionBar);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.mPSManager.unbind(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 2131689685:
                intent = new Intent();
                intent.setAction("android.intent.action.POWER_USAGE_SUMMARY");
                intent.setFlags(270532608);
                startActivity(intent);
                break;
            case 2131689686:
                int showWarningActionBarInt;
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
            case 2131689687:
                intent = new Intent();
                intent.setClassName("com.teltario.userfeedback", "com.teltario.userfeedback.SupportPortalActivity");
                intent.addFlags(268435456);
                intent.addFlags(67108864);
                intent.putExtra("backend_id", 0);
                intent.putExtra("topic_key", "com.teltario.powersaver");
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mHandler != null) {
            this.mHandler.removeCallbacks(this.runnable);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingItem = menu.findItem(2131689687);
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.teltario.userfeedback", "com.teltario.userfeedback.SupportPortalActivity"));
        if (getPackageManager().resolveActivity(i, 65536) == null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
