/*
 * Tab content factory that gives every tab an empty, zero-size view. The visible pages come from
 * the view pager, so the tab host only supplies the clickable titles.
 */
package com.teltario.powersaver;

import android.view.View;
import android.widget.TabHost;

class PowerSavingFragment$7
  implements TabHost.TabContentFactory
{
  final PowerSavingFragment fragment;

  PowerSavingFragment$7(PowerSavingFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public View createTabContent(String tag)
  {
    View view = new View(this.fragment.getActivity());
    view.setMinimumHeight(0);
    view.setMinimumWidth(0);
    return view;
  }
}
