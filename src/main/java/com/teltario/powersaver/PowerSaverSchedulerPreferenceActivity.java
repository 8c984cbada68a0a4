/*
 * Shows the power saver scheduler settings as a single preference fragment inside a
 * PreferenceActivity. The fragment is added only on a fresh start, so after recreation the
 * framework's restored fragment stays in place. Orientation is locked to portrait unless
 * Resolution reports a large screen. On screens that are not large, the activity finishes whenever
 * it pauses.
 */
package com.teltario.powersaver;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.teltario.powersaver.resolution.Resolution;

public class PowerSaverSchedulerPreferenceActivity extends PreferenceActivity
{
  /**
   * This only delegates to super and adds no handling of its own.
   */
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // When recreated from saved state, the existing fragment is kept rather than replaced with a
    // new one.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().replace(16908290, new PowerSaverSchedulerPreferenceFragment()).commit();
    }

    if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    else
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
    // This menu item id is treated as a back press and consumed, and any other id goes to the
    // default handling.
    case 16908332:
      super.onBackPressed();
      handled = true;
      break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }

  protected void onPause()
  {
    super.onPause();

    // On screens that are not large, the activity finishes as soon as it leaves the foreground, so
    // returning later starts it afresh.
    if (Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_LARGE)
      finish();
  }
}
