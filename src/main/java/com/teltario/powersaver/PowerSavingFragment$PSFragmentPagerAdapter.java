/*
 * Pager adapter that serves the all-modes and smart-switch child pages and keeps the view pager
 * and tab host in step. A swipe calls onPageSelected, which moves the tab host. A tab tap calls
 * onTabChanged, which moves the pager and restyles the titles.
 */
package com.teltario.powersaver;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.TabWidget;

class PowerSavingFragment$PSFragmentPagerAdapter
  extends FragmentPagerAdapter
  implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener
{
  private int currentPage;
  final PowerSavingFragment fragment;
  private Fragment[] fragments;
  /**
   * Indexed in parallel with fragments: position i gets its title from entry i, so both arrays
   * must change together.
   */
  private int[] titleResIds = { R.string.tab_all_modes, R.string.tab_smart_switch };
  
  public PowerSavingFragment$PSFragmentPagerAdapter(PowerSavingFragment fragment, FragmentManager manager)
  {
    super(manager);
    this.fragment = fragment;
    // Pages are built once here, and getItem hands back the same instance for a position each
    // time.
    this.fragments = new Fragment[] { new ListAllModesFragment(fragment), new SmartSwitchFragment() };
  }
  
  @Override
  public int getCount()
  {
    return this.fragments.length;
  }
  
  @Override
  public Fragment getItem(int position)
  {
    return this.fragments[position];
  }
  
  @Override
  public CharSequence getPageTitle(int position)
  {
    return this.fragment.getResources().getString(this.titleResIds[position]);
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {}
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  @Override
  public void onPageSelected(int position)
  {
    this.currentPage = position;
    TabWidget tabWidget = this.fragment.tabHost.getTabWidget();
    // The current focus mode is saved so it can be restored once the tab switch is done.
    int descendantFocusability = tabWidget.getDescendantFocusability();
    // Keep the tab widget from taking focus while switching tabs
    tabWidget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
    // setCurrentTab fires onTabChanged, which sets the pager to the position it already shows and
    // restyles the titles.
    this.fragment.tabHost.setCurrentTab(position);
    tabWidget.setDescendantFocusability(descendantFocusability);
  }
  
  @Override
  public void onTabChanged(String tabId)
  {
    int position = this.fragment.tabHost.getCurrentTab();
    // Tab index and pager position are the same number because tabs were added in page order.
    this.fragment.viewPager.setCurrentItem(position);
    this.fragment.styleTabTitles();
  }
}
