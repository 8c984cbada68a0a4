/*
 * Click handler for the mode cards and customize buttons of the main screen, acting on the
 * PowerSavingFragment in its field. A card tap moves the highlight, stores mode 1, 2 or 3 through
 * the fragment, tells its callbacks and, on small to large screens, retitles the mode label. The
 * customize buttons only open their settings screens.
 */
package com.teltario.powersaver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;
import android.view.View;
import android.widget.TextView;

import com.teltario.powersaver.resolution.Resolution;

import java.util.ArrayList;

class PowerSavingFragment$ModeCardListener
  implements View.OnClickListener
{
  /**
   * No initializer here, so this must be assigned before the first click.
   */
  PowerSavingFragment fragment;
  
  @Override
  public void onClick(View view)
  {
    // Each mode case checks its button, stores the mode, notifies callbacks, and updates the title
    // on small, normal and large screens.
    switch (view.getId())
    {
    // Super saving, mode 1; only this card seeds the ultra app list and may show the tip dialog.
    case R.id.card_super_ultra: 
      this.fragment.setModeButtonChecked(R.id.card_super_ultra);
      this.fragment.setMode(1);
      // callbacks must be set on the fragment before a card is tapped.
      this.fragment.callbacks.onModeSelected(1);
      // The same three size levels gate the label in every card; other levels leave it untouched.
      if ((Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL) || (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL) || (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE)) {
        ((TextView)this.fragment.getView().findViewById(R.id.mode)).setText(R.string.ultra);
      }
      // On first use only, while ultra apps are not yet initialized, sends the launcher activity's
      // uid for that package as the initial ultra app list, to all users.
      if ((this.fragment.mContext != null) && (!this.fragment.mContext.getSharedPreferences("PowerSaverUltraInitialPref", 4).getBoolean("ultra_apps_is_initialized", false)))
      {
        // Nothing here sets ultra_apps_is_initialized, so this repeats on each tap until
        // UltraAppsPreferenceActivity.setCustomMode stores true.
        PackageManager packageManager = this.fragment.mContext.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.teltario.deskclock");
        // A package without a launch intent yields null, and the resolve step is skipped.
        ResolveInfo resolveInfo = launchIntent == null ? null : packageManager.resolveActivity(launchIntent, 65536);
        // Skipped when the package doesn't resolve, so no list is sent.
        if (resolveInfo != null)
        {
          int uid = resolveInfo.activityInfo.applicationInfo.uid;
          ArrayList<Integer> appList = new ArrayList<Integer>();
          appList.add(Integer.valueOf(uid));
          // Uses the same action and extra as UltraAppsPreferenceActivity.saveSelectedIds, so
          // receivers get a one-uid list in the usual form.
          Intent setupCustomApps = new Intent("action_set_up_custom_apps_in_powersaver");
          setupCustomApps.putIntegerArrayListExtra("key_ultra_app_list", appList);
          setupCustomApps.setFlags(0x50000000);
          this.fragment.mContext.sendBroadcastAsUser(setupCustomApps, UserHandle.ALL);
        }
      }
      // Shown unless the user opted out; the default is to show.
      if (this.fragment.preferences.getBoolean("show_dialog", true)) {
        this.fragment.showTipDialog();
      }
      break;
    // Mode 2; its label reads the smart string.
    case R.id.card_ultra: 
      this.fragment.setModeButtonChecked(R.id.card_ultra);
      this.fragment.setMode(2);
      this.fragment.callbacks.onModeSelected(2);
      // Other screen sizes have no title view to update.
      if ((Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_SMALL) && (Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_NORMAL) && (Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_LARGE)) {
        break;
      }
      ((TextView)this.fragment.getView().findViewById(R.id.mode)).setText(R.string.smart);
      break;
    // Mode 3, labelled with the performance string.
    case R.id.card_smart: 
      this.fragment.setModeButtonChecked(R.id.card_smart);
      this.fragment.setMode(3);
      this.fragment.callbacks.onModeSelected(3);
      if ((Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL) || (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL) || (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE)) {
        ((TextView)this.fragment.getView().findViewById(R.id.mode)).setText(R.string.performance);
      }
      boolean powerSaver = false;
      try
      {
        // Any failure counts as not in power-save mode.
        powerSaver = this.fragment.powerManager.isPowerSaveMode();
      }
      catch (Exception e) {}
      // While the system reports power-save mode, the first card's button is checked again,
      // replacing this selection's highlight.
      if (powerSaver) {
        this.fragment.setModeButtonChecked(R.id.card_super_ultra);
      }
      break;
    // Opens the ultra apps picker without changing the mode.
    case R.id.iv_ultra_apps_customize: 
      this.fragment.startActivity(new Intent(this.fragment.mContext, UltraAppsPreferenceActivity.class));
      break;
    // Opens ModeSettingsActivity; the mode stays as it was.
    case R.id.tv_customize_mode: 
      this.fragment.startActivity(new Intent(this.fragment.mContext, ModeSettingsActivity.class));
      break;
    default: 
      break;
    }
  }
}
