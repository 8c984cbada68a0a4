/*
 * Fragment for the power saver screen. It shows battery level, charge status, a usage history
 * chart and the current mode, and it hosts a tabbed pager of mode pages. onResume registers a
 * battery receiver, a service-state observer and an update-UI receiver, and onPause unregisters
 * them; each one writes the shared static battery and enabled fields before refreshing views. When
 * the power saver service is not yet bound, background threads wait for it, then post refreshes to
 * the UI thread. The chart, mode title and tabs exist only on small, normal and large screens,
 * while the mode cards are driven only on other sizes.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.teltario.powersaver.data.ServiceStateColumn;
import com.teltario.powersaver.resolution.Resolution;
import com.teltario.powersaver.util.Logging;

public class PowerSavingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        ListAllModesFragment.IAllModesCallback {

    // Charging state
    static int           batteryLevel = 0;
    /**
     * These fields are static, so every instance shares them. The battery receiver writes them,
     * and onCreateView reads whatever the last broadcast left, which is 0 and false before any
     * broadcast has arrived.
     */
    static boolean       charging = false;

    /**
     * The observer, the update receiver and onResume write this flag; setModeButtonChecked reads
     * it to decide whether the customize buttons are enabled.
     */
    static boolean		powerSaverEnabled;

    // Tabs
    private PowerSavingFragment$PSFragmentPagerAdapter pagerAdapter;
    /**
     * viewPager and tabHost are set only on small to large screens, which is why styleTabTitles
     * checks tabHost for null.
     */
    ViewPager            viewPager;
    TabHost              tabHost;

    /**
     * Implemented by the hosting activity; onAttach rejects any activity that does not implement
     * it.
     */
    public interface Callbacks
    {
      void onModeSelected(int modeId);
    }

    // Callbacks
    private static Callbacks defaultCallbacks = new Callbacks() {
      @Override
      public void onModeSelected(int modeId) {}
    };
    /**
     * Starts as a no-op, so callback calls made before onAttach or after onDetach do nothing.
     */
    Callbacks callbacks = defaultCallbacks;

    // Managers
    IBatteryStats        batteryStats;
    IPowerManager		 powerManager;
    PowerSaverManager    powerSaverManager;

    PowerSavingApplication   application;
    Context              mContext;
    SharedPreferences    preferences;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver mReceiver;

    // Battery usage statistics
    BatteryStatsImpl       batteryStatsImpl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();     
        batteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
        powerSaverManager = PowerSaverManager.getInstance(mContext.getApplicationContext());
        application = (PowerSavingApplication)mContext.getApplicationContext();
        // MODE_MULTI_PROCESS makes the preferences reload from disk when fetched, so values
        // written by another process of the app are seen.
        preferences = mContext.getSharedPreferences("powersaving_fragment_pref", Context.MODE_MULTI_PROCESS);
        powerManager =IPowerManager.Stub.asInterface(ServiceManager.getService("power"));

        // This receiver must exist before the first onResume registers it.
        mReceiver = new PowerSavingFragment$4(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without Callbacks fails here at attach time rather than later at the first mode
        // notification.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        callbacks = (Callbacks)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setChecked calls made from updateToggle also reach this listener whenever the checked
        // state actually changes.
        View rootView = inflater.inflate(R.layout.power_saving_fragment, container, false);
        ((CompoundButton)rootView.findViewById(R.id.powersaving_toggle)).setOnCheckedChangeListener(this);

        // Only these three sizes get the chart, level, status, mode text and tabs; for other sizes
        // none of it is set up, and viewPager and tabHost stay null.
        if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL
            || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL 
            || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {  
            
            // Get the battery usage information
            load();
            // load must run first so the chart receives either the freshly parsed stats or the
            // fallback object.
            BatteryHistoryChart batteryHistoryChart = (BatteryHistoryChart)rootView.findViewById(R.id.battery_view);
            batteryHistoryChart.setBatteryStats(batteryStatsImpl);
        
            TextView batteryLevelView = (TextView)rootView.findViewById(R.id.level);
            // Shows the last stored level. The battery broadcast is sticky, so registering in
            // onResume delivers the current value right away and the receiver replaces this text.
            batteryLevelView.setText(String.valueOf(batteryLevel));
            batteryLevelView.setFocusable(true);
            batteryLevelView.setFocusableInTouchMode(true);
            TextView batteryStatusView = (TextView)rootView.findViewById(R.id.status);
            // Only the charging flag is used here; the remaining-time text appears once the
            // receiver runs.
            if (charging) {
                batteryStatusView.setText(R.string.battery_status_charging);
            }
            else
                batteryStatusView.setText(R.string.battery_status_discharging);
                
            // Get default mode and update mode title
            if (!powerSaverManager.isServiceBound()) {
                // Wait until the power saver service is bound, then update the UI
                new Thread(new PowerSavingFragment$6(this, rootView)).start();
            }
            else {
                // Passes rootView because getView does not return it until onCreateView returns.
                updateModeText(rootView);
            }
        
            // Tab views
            viewPager = (ViewPager)rootView.findViewById(R.id.viewPager);
            // The child fragment manager makes the pages owned by this fragment.
            pagerAdapter = new PowerSavingFragment$PSFragmentPagerAdapter(this, getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // The adapter serves both as the page listener and, below, as the tab listener, which
            // keeps pager and tabs in sync in both directions.
            viewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener)pagerAdapter);
        
            tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
            // setup is required before adding tabs to a TabHost taken from a layout, and
            // clearAllTabs drops tabs left from an earlier view.
            tabHost.setup();
            tabHost.clearAllTabs();
            tabHost.setOnTabChangedListener(pagerAdapter);
            tabHost.setFocusable(false);
        
            final int tabCount = pagerAdapter.getCount();
            for (int i = 0; i < tabCount; ++i) {
                String tabTitle = (String)pagerAdapter.getPageTitle(i);
                // The title also serves as the tab tag, so the titles must differ from each other.
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitle);
                tabSpec.setIndicator(tabTitle);
                tabSpec.setContent(new PowerSavingFragment$7(this));
                tabHost.addTab(tabSpec);
            }
            // Style the tab titles
            styleTabTitles();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity.
        callbacks = defaultCallbacks;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each registration made in onResume is undone here; unregistering a receiver that is not
        // registered throws, so the two methods must stay paired.
        mContext.unregisterReceiver(batteryReceiver);
        mContext.getContentResolver().unregisterContentObserver(powerSaveObserver);      
        mContext.unregisterReceiver(mReceiver); 
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // notifyForDescendants is true, so changes under any child URI also trigger the observer.
        mContext.getContentResolver().registerContentObserver(ServiceStateColumn.CONTENT_URI, true, powerSaveObserver);
        mContext.registerReceiver(mReceiver, new IntentFilter("action_update_ui_from_service"));

        if (!powerSaverManager.isServiceBound()) {
            // Wait until the power saver service is bound, then update the UI
            new Thread(new PowerSavingFragment$5(this)).start();
        }
        else{
            // The mode is highlighted before the toggle is set, the same order the polling task
            // uses.
            int modeId = powerSaverManager.getMode(); 
            updateModeSelection(modeId);
            
            // Unlike the observer, this reads the global setting rather than the manager's enabled
            // state.
            powerSaverEnabled = isPowerSaverOn();
            updateToggle(powerSaverEnabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps mode ids to titles: 0 executing, 1 ultra, 2 smart, 3 performance, 4 super ultra, and
     * any other id smart. The mode view is looked up and null-checked because some layouts lack
     * it.
     */
    @Override
    public void updateModeTitle(int id){
        TextView modeText = (TextView)getView().findViewById(R.id.mode);
        if(modeText != null){
            switch(id){
                case 0:
                	modeText.setText(R.string.executing);   
                    break;
                case 1:
                	modeText.setText(R.string.ultra);
                    break;
                case 2:
                	modeText.setText(R.string.smart);
                    break;
                case 3:
                	modeText.setText(R.string.performance);
                    break;
                case 4:
                	modeText.setText(R.string.super_ultra);
                    break;
                default: 
                	modeText.setText(R.string.smart);
                    break;
            }
        }
    }
    
    /**
     * Field initializers run at construction, before onCreate, but the receivers only touch the
     * fragment once events arrive after onResume.
     */
    private BroadcastReceiver batteryReceiver = new PowerSavingFragment$2(this);

    // PowerSaver ON/OFF updates
    private ContentObserver powerSaveObserver = new PowerSavingFragment$3(this, new Handler());

    // Toggle changes
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking always starts the service, but the stored state is written only when it
        // differs. As a result, a toggle set by updateToggle to the state just read writes
        // nothing.
        boolean isPowerSaverServiceEnabled = powerSaverManager.isServiceEnabled();
        if (isChecked) {
            Logging.log("PowerSavingFragment", "Turn on service");
            
			// Starting an already running service only delivers another start request to it.
			Intent powerSaverIntent = new Intent(getActivity(), PowerSaverService.class);
            getActivity().startService(powerSaverIntent);                
            if(!isPowerSaverServiceEnabled)
                powerSaverManager.setServiceState(true);
        } else {
        	Logging.log("PowerSavingFragment", "Turn off service");
            // Unchecking only changes the stored state; no stopService call is made here.
            if(isPowerSaverServiceEnabled)
                powerSaverManager.setServiceState(false);
        }
    }
	
	/**
	 * Setting the toggle triggers onCheckedChanged when the checked state changes. That listener
	 * may start the service or write the manager's state, so the enabled value passed in can reach
	 * the service.
	 */
	final void updateToggle(boolean enabled) {
		CompoundButton onToggle = (CompoundButton)
				getView().findViewById(R.id.powersaving_toggle);

		onToggle.setChecked(enabled);
		
		if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL
            || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL 
            || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {         
    		// The mode title follows the same id-to-text mapping as updateModeTitle, or shows
    		// disabled when off.
    		TextView modeTxt = (TextView)
    				getView().findViewById(R.id.mode);   
    		if(enabled){
    			switch(powerSaverManager.getMode()){
                case 0:
                	modeTxt.setText(R.string.executing);   
                    break;
                case 1:
                	modeTxt.setText(R.string.ultra);
                    break;
                case 2:
                	modeTxt.setText(R.string.smart);
                    break;
                case 3:
                	modeTxt.setText(R.string.performance);
                    break;
                case 4:
                	modeTxt.setText(R.string.super_ultra);
                    break;
                default: 
                	modeTxt.setText(R.string.smart);
                    break;
                }
    		}else{
    			modeTxt.setText(R.string.disabled);   
    		}
		}
        
		// On other sizes the whole card tree is enabled or disabled to match the toggle.
		if (Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_SMALL
            && Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_NORMAL 
            && Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_LARGE) {                 
            ViewGroup groupView = (ViewGroup)getView().findViewById(R.id.all_modes_view);
            setChildrenEnabled(enabled, groupView);
        }	

		// Update selected mode and notify the callbacks
		if(enabled){
			// Highlight the current mode
			updateModeSelection(powerSaverManager.getMode());
		}else{
		    // Notify the callbacks of the current mode
		    int modeId = powerSaverManager.getMode(); 
		    // On small to large screens updateModeSelection does nothing, so callbacks are
		    // notified there only through this disabled branch.
		    callbacks.onModeSelected(modeId);
		}
	}
        
	/**
	 * Walks the tree depth-first, setting each child and then recursing into nested groups, so
	 * every descendant ends with the same enabled state.
	 */
	private void setChildrenEnabled(boolean enabled, ViewGroup parent){
        for(int i=0; i < parent.getChildCount(); i++){
            View child = parent.getChildAt(i);
            child.setEnabled(enabled);
            
            if(child instanceof ViewGroup)
                setChildrenEnabled(enabled, (ViewGroup)child);
        }
	}

	/**
	 * Returns false when there is no manager or when the manager rejects the id, otherwise true.
	 * The manager is null only before onCreate.
	 */
	final boolean setMode(int modeId) {
		if(powerSaverManager == null){
			Logging.info("PowerSavingFragment", "No PowerSaverManager");
			
			return false;
		}
		
		if(powerSaverManager.setMode(modeId)){
			return true;
		}
		else{
			return false;
		}
	}
    
    /**
     * Takes the root view explicitly so it works from onCreateView and from the polling task
     * before getView returns this view. Disabled is checked first, so the mode id matters only
     * while the service is enabled.
     */
    final void updateModeText(View rootView) {
        TextView modeTxt = (TextView)rootView.findViewById(R.id.mode);
        
        if(!powerSaverManager.isServiceEnabled()){
            modeTxt.setText(R.string.disabled);   
        }else{
            switch(powerSaverManager.getMode()){
                case 0:
                	modeTxt.setText(R.string.executing);   
                    break;
                case 1:
                	modeTxt.setText(R.string.ultra);
                    break;
                case 2:
                	modeTxt.setText(R.string.smart);
                    break;
                case 3:
                	modeTxt.setText(R.string.performance);
                    break;
                case 4:
                	modeTxt.setText(R.string.super_ultra);
                    break;
                default: 
                	modeTxt.setText(R.string.smart);
                    break;
            }
        }
    }
    
    /**
     * Builds the status line shown by the battery receiver. Any exception leaves the result as the
     * empty string.
     */
    final String getBatteryRemainTime(Intent intent) {
        String returnString = "";
        try {
            final long drainTime = batteryStats.computeBatteryTimeRemaining();
            final long chargeTime = batteryStats.computeChargeTimeRemaining();

            // A plug type of 0 means running on battery. For example, a drain estimate of 3600000
            // ms becomes the empty-time text with a short elapsed time, while an estimate of 0 or
            // below falls back to the plain discharging text.
            int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugType == 0) {
                Log.d("PowerSavingFragment", "getBatteryRemainTime drainTime: " + drainTime);
                returnString = (drainTime > 0) ? getString(R.string.battery_empty_time,
                        Formatter.formatShortElapsedTime(mContext, drainTime)) : getString(R.string.battery_status_discharging);
                
            } else {
                Log.d("PowerSavingFragment", "getBatteryRemainTime chargeTime: " + chargeTime);
                // A missing status extra defaults to unknown, which is treated like not full.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                
                // Show the charging string when there is no estimate or the battery is full
                returnString = ((chargeTime > 0)&&(status != BatteryManager.BATTERY_STATUS_FULL)) ? getString(R.string.battery_full_time,
                        Formatter.formatShortElapsedTime(mContext, chargeTime)) : getString(R.string.battery_status_charging);
            }
        } catch (Exception e) {
            Log.d("PowerSavingFragment", "getBatteryRemainTime exception: " + e.toString());
        }

        return returnString;
    }
        
	/**
	 * Only a setting value of 1 counts as on; a missing setting counts as on, as in the service. This reads the
	 * global setting, while the observer and toggle use the manager's state.
	 */
	final boolean isPowerSaverOn() {
        // Uses getActivity, so it must run only while the fragment is attached; the posted tasks
        // check for the activity first.
        boolean isOn = Settings.Global.getInt(getActivity().getContentResolver(), 
                "power_saver_enabled", 1) == 1;
        
        Logging.log("PowerSavingFragment", "State from db: " + isOn);

        return isOn;
	}
        
    // Get the battery usage information
    private void load() {
        try {
            // Rebuilds the stats object from its serialized form. setDataPosition(0) is needed
            // because unmarshall leaves the read position at the end of the data.
            byte [] data = BatteryStatsImpl.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            batteryStatsImpl = BatteryStatsImpl.CREATOR.createFromParcel(parcel);   
            parcel.recycle();
            
            // Cached on the application so a later failed load can reuse it.
            application.batteryStats = batteryStatsImpl;
        }catch(RemoteException e){
            
            // Only RemoteException is caught. The fallback is the cached copy from an earlier
            // load, or else an empty stats object, so the chart still gets an object on this path.
            if(application.batteryStats != null)
                batteryStatsImpl = application.batteryStats;
            else
                batteryStatsImpl = new BatteryStatsImpl();
        }
    }
    
    /**
     * Unchecks all three toggles, then checks the one for the given card. The super ultra card
     * checks the ultra toggle, the ultra card checks the smart toggle, the smart card checks the
     * performance toggle, and any other id checks the smart toggle.
     */
    final void setModeButtonChecked(int viewId) {
        CompoundButton ultraToggle = (CompoundButton) getView().findViewById(R.id.ultra_toggle);
        CompoundButton smartToggle = (CompoundButton) getView().findViewById(R.id.smart_toggle);
        CompoundButton performanceToggle = (CompoundButton) getView().findViewById(R.id.performance_toggle);
        // Uncheck all mode toggles
		ultraToggle.setChecked(false);
        smartToggle.setChecked(false);
        performanceToggle.setChecked(false);
        
        // The image views stay null on other sizes and are dereferenced only under the same size
        // check.
        ImageView performanceImageView = null, ultraImageView = null;
        
        if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL
            || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL 
            || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {    
            
            // Disable mode customize imageView Button
            performanceImageView = (ImageView)getView().findViewById(R.id.tv_customize_mode);
            performanceImageView.setEnabled(false);
            
            ultraImageView = (ImageView)getView().findViewById(R.id.iv_ultra_apps_customize);
            ultraImageView.setEnabled(false);
        }
            
        switch(viewId) { 
            case R.id.card_super_ultra:
				ultraToggle.setChecked(true);
				
				if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL
                    || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL 
                    || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {  
                    
                    // The customize button is re-enabled only while the power saver is on.
                    if (powerSaverEnabled)
                        ultraImageView.setEnabled(true);
                }
                
				break;
			case R.id.card_ultra:
                smartToggle.setChecked(true);
				break;
            case R.id.card_smart:
                performanceToggle.setChecked(true);
                
                if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_SMALL
                    || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_NORMAL 
                    || Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {  
                    
                    if (powerSaverEnabled)
                        performanceImageView.setEnabled(true);
                }
                
                break;
            default:
                smartToggle.setChecked(true);
                break;
        }
    }

    /**
     * Acts only on sizes other than small to large. Ids 1, 2 and 3 select the super ultra, ultra
     * and smart cards; any other id selects the ultra card and reports 2. For example, id 0
     * highlights the ultra card and calls onModeSelected(2) when the service is enabled.
     */
    final void updateModeSelection(int id) {
		if (Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_SMALL
            && Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_NORMAL 
            && Resolution.getScreenSizeLevel() != Resolution.SCREEN_SIZE_LARGE) {
			boolean isServiceEnabled = powerSaverManager.isServiceEnabled();
			
			switch(id) {
				case 1:
					setModeButtonChecked(R.id.card_super_ultra);
					   // Highlight and setup
					if (isServiceEnabled) {
						callbacks.onModeSelected(1);
					}
					break;
				case 2:
					setModeButtonChecked(R.id.card_ultra);
					// Highlight and setup
					if (isServiceEnabled) {
						callbacks.onModeSelected(2);
					}
					break;
				case 3:
					setModeButtonChecked(R.id.card_smart);
	                // Highlight and setup
	                if (isServiceEnabled) {
	                	callbacks.onModeSelected(3);
	                }
					break;
				default:
					setModeButtonChecked(R.id.card_ultra);
					// Highlight and setup
					if (isServiceEnabled) {
						callbacks.onModeSelected(2);
					}
					break;
			}
		}
    }
    
    /**
     * Paints every tab title in the tertiary colour and bold, then repaints the current tab's
     * title white, so only the selected tab stands out. Does nothing before the tabs exist.
     */
    final void styleTabTitles() {
        if (tabHost != null) {
            TabWidget tabWidget = tabHost.getTabWidget();
            if (tabWidget != null) {
                for (int i = 0, n = tabWidget.getChildCount(); i < n; ++i) {
                    View child = tabWidget.getChildAt(i);
                    if (child != null) {
                        TextView title = (TextView)child.findViewById(android.R.id.title);
                        title.setTextColor(getResources().getColorStateList(R.color.asus_holo_dark_tertiary));
                        title.setTypeface(null, Typeface.BOLD);
                    }
                }

                View child = tabHost.getCurrentTabView();
                if (child != null) {
                	TextView title = (TextView)child.findViewById(android.R.id.title);
                	title.setTextColor(getResources().getColorStateList(R.color.asus_holo_dark_white));
                	title.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable tip dialog whose OK button only dismisses it. The checkbox choice is
     * saved immediately by its listener, not when OK is pressed.
     */
    final void showTipDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.power_saver_super_ultra_dialog, null);
        final CheckBox checkBox = (CheckBox)layout.findViewById(R.id.dialog_checkbox);
        checkBox.setOnCheckedChangeListener(new PowerSavingFragment$8(this));
        
        new AlertDialog.Builder(mContext).setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .setTitle(R.string.ultra)
                    .setView(layout)
                    .create().show();
    }
}
