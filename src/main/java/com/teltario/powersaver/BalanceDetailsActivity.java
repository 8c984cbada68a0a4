/*
 * Activity hosting the balance details fragment. It locks the orientation to portrait except on
 * large screens, and it treats the action bar's home button as back.
 */
package com.teltario.powersaver;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.teltario.powersaver.resolution.Resolution;

public class BalanceDetailsActivity extends PreferenceActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The fragment is added only on a fresh start, since after recreation the fragment manager
    // restores it and adding it again would duplicate it.
    if (savedInstanceState == null)
      getFragmentManager().beginTransaction().replace(android.R.id.content, new BalanceDetails()).commit();
    if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = true;

    switch (menuItem.getItemId())
    {
    default:
      handled = super.onOptionsItemSelected(menuItem);
      break;
    // The home button acts as back, and the handled value stays true.
    case android.R.id.home:
      super.onBackPressed();
    }

    return handled;
  }
}
