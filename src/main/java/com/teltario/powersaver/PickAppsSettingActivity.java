/*
 * Runs a power-saver mode settings screen: CPU, brightness and network list preferences plus a
 * hidden extend-standby switch, above a list of launcher apps with one switch each. A background
 * loader lists launchable user apps and pre-checks those whose package is in the stored selection.
 * onLoadFinished keeps the clock and calendar apps aside as pinned and gives the rest to the
 * adapter. Row clicks edit selectedApps and schedule a delayed re-sort through mHandler.
 * commitResult, run on back and on pause, saves the selection through the subclass's abstract save
 * methods and returns a joined name summary as the activity result. Preference changes are sent to
 * PowerSaverManager, and a content observer enables or disables the whole screen when the service
 * state changes.
 */
package com.teltario.powersaver;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.powersaver.data.ServiceStateColumn;
import com.teltario.powersaver.util.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class PickAppsSettingActivity extends PickAppsPreferenceActivity 
		implements Preference.OnPreferenceChangeListener 
{
    protected PickAppsAdapter pickAppsAdapter;
    protected View headerView;
    protected View loadingView;    

	protected PowerSaverManager powerSaverManager;
	
    /**
     * hasStoredSelection decides whether the loader's checked states are kept or replaced by the
     * clock-only default; selectionChanged is set by row clicks and cleared once commitResult has
     * saved.
     */
    boolean hasStoredSelection, selectionChanged;
    
    String settingKey;
    private SharedPreferences prefs;
	private ListPreference cpuStatusPreference;
	private ListPreference networkPreference;
	private ListPreference brightnessPreference;
	private SwitchPreference extendStandbyPreference;
    
    private Context mContext;
    private boolean mPendingSave = false;
    
    /**
     * Kept as a list, so selection membership is decided by PickAppInfo equality.
     */
    ArrayList<PickAppInfo> selectedApps = new ArrayList<PickAppInfo>();
	private ListView mListView;
    private boolean preferenceChanged = false;
	boolean standbyEnabled = false;
    /**
     * Clock and calendar entries: kept out of the adapter, but still added to every save by
     * commitResult.
     */
    ArrayList<PickAppInfo> pinnedApps = new ArrayList<PickAppInfo>();
    ArrayList<PickAppInfo> otherApps = new ArrayList<PickAppInfo>();

    /**
     * Subclasses decide where the selection is stored; commitResult calls these in the order
     * saveSelectedIds, saveSelection, setCustomMode.
     */
    protected abstract void saveSelection(ArrayList<String> packageActivityNames, ArrayList<Integer> uids);
    protected abstract void saveSelectedIds(ArrayList<Integer> seletedUids);
    protected abstract String getSettingKey();
    protected abstract String getHeaderTitle();
    protected abstract boolean isPreselectionMode();
    protected abstract void setCustomMode(boolean selected);
   
    /**
     * The list preferences hold localized display strings, not numbers, so each stored int is
     * turned into its label. cpu_status 0 gives low and anything else gives medium. brightness 0
     * gives auto and anything else gives medium. network_connection 1 gives wifi, 2 gives mobile
     * data, and 0 or any other value gives off. Each summary gets a trailing " >".
     */
    private void initPreferenceValues() {
    	String strItemValue;
    	final int DEFAULT_VALUE = 1;

    	final int cpuStatusLevel = prefs.getInt("cpu_status", DEFAULT_VALUE);
		Logging.debug("PickAppsSettingActivity", String.valueOf(cpuStatusLevel));

		switch (cpuStatusLevel) {
			case 0: 
				strItemValue = getResources().getString(R.string.low);
				break;
			case 1: 
				strItemValue = getResources().getString(R.string.medium);
				break;
			default:
				strItemValue = getResources().getString(R.string.medium);
				break;
		}
		
		cpuStatusPreference.setValue(strItemValue);
		cpuStatusPreference.setOnPreferenceChangeListener(this);
		cpuStatusPreference.setSummary(strItemValue + " >");
		
    	final int brightnessLevel = 
				prefs.getInt("brightness", 1);
		Logging.debug("PickAppsSettingActivity", String.valueOf(brightnessLevel));
		
		if (brightnessLevel == 0) {
			strItemValue = getResources().getString(R.string.auto);
		}
		else {
			strItemValue = getResources().getString(R.string.medium);
		}
		
		brightnessPreference.setValue(strItemValue);
		brightnessPreference.setOnPreferenceChangeListener(this);
		brightnessPreference.setSummary(strItemValue + " >");
		
		final int networkValue = prefs.getInt("network_connection", 0);
		
		switch (networkValue) {
		case 0:
			strItemValue = getResources().getString(R.string.off);
			break;
		case 1:
			strItemValue = getResources().getString(R.string.wifi);
			break;
		case 2:
			strItemValue = getResources().getString(R.string.mobile_data);
			break;
		default:
			strItemValue = getResources().getString(R.string.off);
			break;
		}

		networkPreference.setValue(strItemValue);
		networkPreference.setOnPreferenceChangeListener(this);
		networkPreference.setSummary(strItemValue + " >");
		
		extendStandbyPreference.setOnPreferenceChangeListener(this);
	}
  
	/**
	 * Syncs the header switch with the standby setting and the current selection.
	 */
    final void updateHeaderSwitch()         
    {            
    	// Does nothing until the header has been inflated, which happens late in onCreate.
    	if (headerView != null) {
    		Switch sw = (Switch) headerView.findViewById(R.id.swtEnable);  
    		if (sw != null) {
    			sw.setEnabled(extendStandbyPreference.isChecked());
    			// The pinned apps are removed before counting because they are never adapter rows.
    			// With 12 listed rows and the pinned clock also selected: 13 selected minus 1
    			// pinned equals 12, so the header shows checked.
    			ArrayList<PickAppInfo> listedApps = new ArrayList<PickAppInfo>(selectedApps);
    			listedApps.removeAll(pinnedApps); // 将固定的应用排除
    			sw.setChecked(pickAppsAdapter.getCount() == listedApps.size());
    		}
    	}
    }
    
    /**
     * set all items in the mListView enable or disable
     * 
     * @param checked enable state of the switches.
     */
    public void setSwitchesEnabled(boolean checked) {
    	((Switch) getItemView(0, mListView).findViewById(R.id.swtEnable)).setEnabled(checked);
		// Position 0 is the header row, so adapter items sit at list positions 1 to getCount().
		for(int i = 1; i <= pickAppsAdapter.getCount(); i++){
			((Switch) getItemView(i, mListView).findViewById(R.id.app_switch)).setEnabled(checked);		
			}
		}
    
    /**
     * Find view from listView by position.
     * @param pos, position of the aim view.
     * @param listView,the listView.
     * @return the view at that position.
     */
    public View getItemView(int pos,ListView listView){    	
    	// Visible rows are children numbered from the first visible position; with first = 5,
    	// position 7 is child 2. A position off screen gets a newly built view from the adapter
    	// instead.
    	int first = listView.getFirstVisiblePosition();    	
    	int last = first + listView.getChildCount() - 1;    	
    	if(pos >= first && pos<= last) {    		
    		return listView.getChildAt(pos - first);    	
    	} else {    		
    		return listView.getAdapter().getView(pos, null ,listView);    	
    	}
    }
    
	/**
	 * The CPU row is shown only where the CPU frequency is limited. The extend-standby row is
	 * always taken off the screen, but the field keeps the object, so its checked state still
	 * gates the list, the header switch and commitResult.
	 */
	private void initViews() {
		cpuStatusPreference = (ListPreference) findPreference("key_cpu_status");
		if (!Utils.isCpuFrequencyLimited()) {
			getPreferenceScreen().removePreference(cpuStatusPreference);
		}
		brightnessPreference = (ListPreference) findPreference("key_brightness");
		networkPreference = (ListPreference) findPreference("key_network");
		extendStandbyPreference = (SwitchPreference) findPreference("key_extend_standby");
		getPreferenceScreen().removePreference(extendStandbyPreference);
    }
    
    
    /**
     * Runs from both onBackPressed and onPause. It returns RESULT_CANCELED only when nothing
     * changed and extend standby is off.
     */
    public void commitResult() {
		if (!selectionChanged && !extendStandbyPreference.isChecked()) {
			setResult(RESULT_CANCELED);
			return;
		}	
		PickAppInfo appInfo;
        int uid;
        String packageName;
        String activityName;
		// Sorting by uid gives a stable order for the saved lists.
		Collections.sort(selectedApps, PickAppInfo.UID_COMPARATOR);
		
		// Save selected PackageName/Activity
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		ArrayList<String> pkgActs = new ArrayList<String>();
		StringBuffer buffer = new StringBuffer();
		String appName;
		final int size = selectedApps.size();
		int iter;
		
		// Builds three results: uids without duplicates, because several launcher activities can
		// share one uid; one "package/activity" entry per selected app; and the app names joined
		// by ", ". Example: A and B both with uid 10050 give ids [10050], two pkgActs entries and
		// the summary "A, B".
		for (iter = 0; iter < size; iter ++) {
			appInfo = selectedApps.get(iter);
			
			if (appInfo != null) {
				uid = appInfo.getUid();
				packageName = appInfo.getPackageName();
				activityName = appInfo.getActivityName();
				appName = appInfo.getAppName();
			
				if (!selectedIds.contains(uid)) {
					selectedIds.add(uid);
				}
			
				pkgActs.add(packageName + "/" + activityName);
				buffer.append(appName);
				if (iter < size - 1) {
					buffer.append(", ");
				}
			}
		}
	
		// Save pinned apps.
		 for (int i = 0; i < pinnedApps.size(); i++) {
         	appInfo = pinnedApps.get(i);
         	// A pinned app that is also selected (the pre-checked clock) is already listed.
         	if(appInfo != null && !selectedApps.contains(appInfo)) {
	            uid = appInfo.getUid();
	            packageName = appInfo.getPackageName();
	            activityName = appInfo.getActivityName();
	            appName = appInfo.getAppName();
	            if(!selectedIds.contains(uid)) 
	                selectedIds.add(uid);
	            pkgActs.add(packageName+"/"+activityName);
	            if(buffer.length() > 0)         buffer.append(", ");
	            buffer.append(appName);
	        }
        }       
		
		// Save selected UIDs
		if (extendStandbyPreference.isChecked()) {
			saveSelectedIds(selectedIds);
		}
		saveSelection(pkgActs, selectedIds);
		// The first save without a stored selection switches the subclass into custom mode.
		if (!hasStoredSelection) {
			setCustomMode(true);
		}
		
		Intent intent = new Intent();
		// The caller reads the joined app names from the "summary" extra.
		intent.putExtra("summary", buffer.toString());
		setResult(RESULT_OK, intent);
    	
		// Cleared so that a later commit with no new clicks, and with extend standby off, cancels
		// instead of saving again.
		selectionChanged = false;
    }
    
    @Override
    public void onBackPressed() {
    	// Commits before super, so the result is set before the activity finishes.
    	commitResult();
    	super.onBackPressed();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("PickAppsSettingActivity","onConfigurationChagned");
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Order matters: the layout and preference XML must be loaded before findPreference, and prefs
     * must be read before initPreferenceValues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)    
    {
    	super.onCreate(savedInstanceState);    	    	
        setContentView(R.layout.pick_apps_list);
        addPreferencesFromResource(R.xml.power_saver_mode_settings);            	
    	mContext = getApplicationContext();
        prefs = mContext.getSharedPreferences(
				"PowerSaverPref", Context.MODE_MULTI_PROCESS);
        
		initViews();
		
		initPreferenceValues();
        
        loadingView = findViewById(R.id.pick_apps_loading);
        if (loadingView != null) 
        {
            loadingView.setVisibility(View.VISIBLE);
        }
        
        final TextView textView = (TextView) findViewById(R.id.page_title);
        if (textView != null) {
        	textView.setText(getHeaderTitle());
        }
        settingKey = getSettingKey();
        
		pickAppsAdapter = new PickAppsAdapter(this);
		// Rows start enabled or disabled to match the extend-standby switch; onPreferenceChange
		// updates the adapter, the switches and the list together.
		pickAppsAdapter.setItemsEnabled(extendStandbyPreference.isChecked());
        
		mListView = (ListView) findViewById(R.id.pick_apps_list);
		mListView.setEnabled(extendStandbyPreference.isChecked());
        mListView.setAdapter(pickAppsAdapter);
        mListView.setVerticalScrollBarEnabled(false);
        final Resources resources = getResources();
        mListView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.pick_app_list_divider_height));
        
        // The loading view, title and list are set to GONE once set up; onLoadFinished only
        // touches the loading view again.
        loadingView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
        		// The header row toggles everything: checking it selects every adapter item and
        		// makes selectedApps exactly those items, and unchecking it empties selectedApps.
        		// Pinned apps are added again by commitResult either way.
        		if (position == 0) {
        			if (headerView != null) {
        				final Switch switchWidget =
        						(Switch) headerView.findViewById(R.id.swtEnable);

        				if (switchWidget != null) {
        					switchWidget.setChecked(!switchWidget.isChecked());       					
        					if (switchWidget.isChecked()) {
        						pickAppsAdapter.selectAll();
        						selectedApps.clear();
        						selectedApps.addAll(pickAppsAdapter.getItems());
        					}
        					else {
        						pickAppsAdapter.deselectAll();
        						selectedApps.clear();
        					}
    						selectionChanged = true;
        				}
        			}
        		} 
            	else {
                    final Switch appSwitch = (Switch) view.findViewById(R.id.app_switch);
                    // List positions include the header, so adapter index = position - 1.
                    final PickAppInfo pickAppInfo = (PickAppInfo) pickAppsAdapter.getItem(position - 1);
                    final boolean checked = pickAppInfo.isChecked();
                    final String packageName = pickAppInfo.getPackageName();
                    
                    pickAppInfo.setChecked(!checked);
                    appSwitch.setChecked(!checked);
                    
                    if (pickAppInfo.isChecked()) {
                    	// Adding to a list always returns true, while remove returns false if the
                    	// app wasn't there, so a click can leave selectionChanged unchanged only
                    	// when unchecking an absent entry.
                    	selectionChanged |= selectedApps.add(pickAppInfo);
                    }
                    else {
                    	selectionChanged |= selectedApps.remove(pickAppInfo);
                    }
                    
                    // revise other item
    				for (int iter = 0; iter < pickAppsAdapter.getCount(); 
    					++iter) 
    				{
    					if (iter != position - 1) {
    						final PickAppInfo item = 
    								(PickAppInfo) pickAppsAdapter.getItem(iter);    						
    						if (item != null && 
    							packageName.equals(item.getPackageName())) 
    						{
    							item.setChecked(!checked);			
    							if (item.isChecked()) {
    								selectedApps.add(item);
    							}
    							else {
    								selectedApps.remove(item);
    							}
    						}
    					}
    				}		
    				
                    if (mHandler != null) {
                        // Earlier pending messages are removed first, so quick taps lead to one
                        // re-sort 300 ms after the last one.
                        mHandler.removeMessages(CHANGE_SWITCH_STATE);
                        final Message msg = Message.obtain();
                        msg.what = CHANGE_SWITCH_STATE;
                        mHandler.sendMessageDelayed(msg, 300);
                    }
                }
            }
        });

		headerView = getLayoutInflater().inflate(R.layout.pick_apps_header, null);
        if (headerView != null) {
        	mListView.addHeaderView(headerView);
        }
        
        // Read before the loader starts, because onLoadFinished branches on it.
        hasStoredSelection = isPreselectionMode();
        
        // forceLoad is needed to start work, since PickAppsListLoader doesn't override
        // onStartLoading; settingKey must already be set, because onCreateLoader passes it on.
        getLoaderManager().initLoader(0, null, loaderCallbacks).forceLoad();

        powerSaverManager = PowerSaverManager.getInstance(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	this.onBackPressed();
            	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// The observer listens only while resumed and is removed in onPause.
		getContentResolver().registerContentObserver(ServiceStateColumn.CONTENT_URI, true, contentObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(contentObserver);
    	// Committing on pause saves the selection even when the user leaves without pressing back.
    	commitResult();
	}
	
	/**
	 * Turns the chosen display string back into an int for PowerSaverManager and sets the value
	 * and summary directly. The return value is preferenceChanged, which is false until the
	 * extend-standby switch first changes and then stays true.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) 
	{
		Logging.debug("PickAppsSettingActivity", "ModeSettings onPreferenceChange");
		final String key = preference.getKey();

        // low gives 0, medium gives 1, and any other string gives -1.
        if ("key_cpu_status".equals(key)) try {
        	String strValue = (String) value;
        	int finalValue = -1;
    		
        	Logging.debug("PickAppsSettingActivity", strValue);
        	if(!strValue.equals(getResources().getString(R.string.low))){    		
	        	if(strValue.equals(getResources().getString(R.string.medium))) {
	        		finalValue = 1;
	        	}
        	}
        	else {
        		finalValue = 0;
        	}
        	
        	cpuStatusPreference.setValue((String) value);
        	powerSaverManager.setCpuLevel(finalValue);
            cpuStatusPreference.setSummary((String) value + " >");     
                            
		} catch (NumberFormatException e) {
			Logging.debug("PickAppsSettingActivity", "could not persist CPU status setting" + e);
		}
		 else if ("key_brightness".equals(key)) {
			 final String strValue = (String) value;
			 int finalValue = 0;
				
			 Logging.debug("PickAppsSettingActivity", strValue);
        	// auto calls setBrightness(100) and leaves finalValue at 0. medium calls setBrightness
        	// with 70 on one matching product model and 80 otherwise, then sets finalValue to 1.
        	// Any other string gives -1. finalValue is then passed to setCpuGovernor; for example,
        	// medium on another model gives setBrightness(80) and then setCpuGovernor(1).
        	if (strValue.equals(getResources().getString(R.string.auto))) {
        		powerSaverManager.setBrightness(100);
        	} else if (strValue.equals(getResources().getString(R.string.medium))) {
        		if ("Z00D".equals(SystemProperties.get("ro.product.model", "Null"))) {
        			finalValue = 70;
        			Log.d("PickAppsSettingActivity", "ZE500CL : setBrightnessRatio 70");
        		} else {
        			finalValue = 80;
        		}
        		powerSaverManager.setBrightness(finalValue);
        		finalValue = 1;
        	}
			 else {
				 finalValue = -1;
			}
			 
			brightnessPreference.setValue((String) value); 	
			powerSaverManager.setCpuGovernor(finalValue);
			brightnessPreference.setSummary((String) value + " >");			 		
			 
		 	}
		 
        else if ("key_network".equals(key)) try {
        	final String strValue = (String) value;
        	int finalValue = -1;
			
			Logging.debug("PickAppsSettingActivity", strValue);
			// off gives 0, wifi 1, mobile data 2, and anything else -1.
			if (!strValue.equals(getResources().getString(R.string.off))) {
				if (strValue.equals(getResources().getString(R.string.wifi))) {
					finalValue = 1;
				} else if(strValue.equals(getResources().getString(R.string.mobile_data))) {
					finalValue = 2;
				}
			}
			else {
				finalValue = 0;
			}
			
			networkPreference.setValue((String) value);
			powerSaverManager.setNetworkMode(finalValue);
			networkPreference.setSummary((String) value + " >");
			
        } catch (NumberFormatException e) {
			Logging.debug("PickAppsSettingActivity", "could not persist Network setting" + e);
		}
			
		else if ("key_extend_standby".equals(key)) {
	    	preferenceChanged = true;
	    	
			// The adapter flag, the visible switches and the list are all updated, so rows built
			// later and rows already shown both match.
			boolean isChecked = (Boolean) value;    	
			pickAppsAdapter.setItemsEnabled(isChecked);	
			setSwitchesEnabled(isChecked);
			mListView.setEnabled(isChecked);
						
			if(powerSaverManager != null && powerSaverManager.isServiceBound()) {
				powerSaverManager.setAlignWakeUpAppsEnabled(isChecked);
			}
			if (mContext != null && 
				powerSaverManager != null && 
				powerSaverManager.isServiceBound())
			{
				int serviceMode = powerSaverManager.getMode();
				Logging.debug("PowerSaverService", "align state listener : serviceMode = " + serviceMode );
				// Broadcasts are sent only when getMode returns 4; they go to registered receivers
				// only, at foreground priority, for all users.
				if(serviceMode == 4)
				{
					Intent stateIntent = new Intent("action_alignwakeup_policy_changing");
					if (isChecked) {
						stateIntent.putExtra("key_alignwakeup_state", 1);
				    	// When enabling, the stored uid strings are parsed into ints and sent as
				    	// the custom app list before the state broadcast. Each stored entry has to
				    	// parse as an integer, or Integer.valueOf throws.
				    	final Set<String> modeAppsList = new HashSet<String>();
				    	final Set<String> pickerList = 
				    			mContext.getSharedPreferences("PowerSaverPref", Context.MODE_MULTI_PROCESS)
				    					.getStringSet("align_wakeup_apps_uid_set", modeAppsList);

				    	ArrayList<Integer> wakeList = new ArrayList<Integer>();
				    	if (pickerList != null) {
							final Iterator<String> it = pickerList.iterator();
					    	while (it.hasNext()) {
					    		wakeList.add(Integer.valueOf(it.next()));
					    	}
				    	}
						
				    	Logging.debug("PowerSaverService", "align state listener : isChecked = "
				    			+isChecked +" ; send align list size = "+wakeList.size() );
				    	Intent sendUltraList = new Intent("action_set_up_custom_apps_in_powersaver");
				    	sendUltraList.putIntegerArrayListExtra("key_ultra_app_list", wakeList);
				    	sendUltraList.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
				    	mContext.sendBroadcastAsUser(sendUltraList, UserHandle.ALL);				    	
					} else {
				    	Logging.debug("PowerSaverService", "align state listener : isChecked = " + isChecked);
						stateIntent.putExtra("key_alignwakeup_state", 0);
					}
					stateIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
					mContext.sendBroadcastAsUser(stateIntent, UserHandle.ALL);
				}
				else
				{
					Logging.debug("PowerSaverService","align state listener : current mode isn't custom mode");
				}				

			}  	
        }    	

		return preferenceChanged;		
	}    
    /**
     * Re-sorts the app list and refreshes the header switch after a switch change.
     */
    private static final int CHANGE_SWITCH_STATE = 10020;
    /**
     * Sorts the adapter's own item list in place with CHECKED_COMPARATOR, hands it back to the
     * adapter, and then syncs the header switch.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGE_SWITCH_STATE:
                    if (pickAppsAdapter != null) {
                    	final List<PickAppInfo> items = pickAppsAdapter.getItems();
                    	Collections.sort(items, PickAppInfo.CHECKED_COMPARATOR);
                    	
                    	pickAppsAdapter.setItems(items);                   	
                        updateHeaderSwitch();
                    }
                    break;
             }
        }
    };

    /**
     * A static nested class, so the background load holds no reference to the activity.
     */
    public static class PickAppsListLoader extends AsyncTaskLoader<List<PickAppInfo>> {
        private String settingKey;
        
        public PickAppsListLoader(Context context, String settingKey) {
            super(context);
            this.settingKey = settingKey;
        }

        @Override
        public List<PickAppInfo> loadInBackground() {
            final List<PickAppInfo> infoList = new ArrayList<PickAppInfo>();
            
            final SharedPreferences prefs = getContext().getSharedPreferences("PowerSaverPref", Context.MODE_MULTI_PROCESS);
            // Stored "package/activity" entries are reduced to package names, so any launcher
            // activity of a stored package comes up checked.
            final Set<String> storedPkgActs = getPackageNamesFromSet(prefs.getStringSet(settingKey, new HashSet<String>()));
            
            final PackageManager packageManager = getContext().getPackageManager();
            if (packageManager != null) {
	            Intent intent = new Intent(Intent.ACTION_MAIN, null);
			    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    final List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, 0);
	            
	            for (ResolveInfo info : appList) {
	                if (info != null) {
		            	// UIDs below 10000 belong to the system on Android, so only installed apps
		            	// are listed.
		            	if (info.activityInfo.applicationInfo.uid < 10000)
		            		continue;
		                // A failure on one entry, such as a label that isn't a plain String
		                // failing the cast, is logged and only that app is skipped.
		                try {
		                	final PickAppInfo pickAppInfo = new PickAppInfo();
		                	pickAppInfo.setUid(info.activityInfo.applicationInfo.uid);
		                    pickAppInfo.setAppName((String) info.activityInfo.loadLabel(packageManager));
		                    pickAppInfo.setPackageName(info.activityInfo.packageName);
		                    pickAppInfo.setActivityName(info.activityInfo.name);			                    
		                    pickAppInfo.setIcon(info.activityInfo.loadIcon(packageManager));
		                    
		                    if (storedPkgActs.contains(info.activityInfo.packageName)) {
		                    	pickAppInfo.setChecked(true);
		                    }
		                    else {
		                        pickAppInfo.setChecked(false);			                        
		                    }			             
		                    
		                    infoList.add(pickAppInfo);
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    Log.d("PickAppsSettingActivity","Exception occurs with:"+info.activityInfo.name);
		                }
	                }
	            }
            }

            Collections.sort(infoList, PickAppInfo.CHECKED_COMPARATOR);
            
            return infoList;
        }

        /**
         * "pkg.a/pkg.a.Main" gives "pkg.a"; null entries are skipped, and an entry with no "/"
         * makes substring throw.
         */
        private Set<String> getPackageNamesFromSet(Set<String> packageActivities) {
        	final Set<String> targetSet = new HashSet<String>();
        	
        	if (packageActivities != null) {
        		for (String id : packageActivities) {
                	if (id != null) {
                		final String pkg = id.substring(0, id.indexOf("/"));
                		if (pkg != null) {
                			targetSet.add(pkg);
                		}
        			}
        		}
        	}
        	
        	return targetSet;
        }
    }

    /**
     * standbyEnabled starts false, and the whole screen is enabled or disabled only when the
     * service state actually changes, never on the first check if the service is already disabled.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) 
        {        	
        	final boolean enabled = powerSaverManager.isServiceEnabled();
        	if(standbyEnabled != enabled) {
        		standbyEnabled = enabled;
        		if(standbyEnabled) {
        			getPreferenceScreen().setEnabled(true);
        		} else {
        			getPreferenceScreen().setEnabled(false);
        		}
        	}
        }
    };
    private LoaderManager.LoaderCallbacks<List<PickAppInfo>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<PickAppInfo>>() {
        @Override
        public Loader<List<PickAppInfo>> onCreateLoader(int id, Bundle args) {
            return new PickAppsListLoader(getBaseContext(), settingKey);
        }

        @Override
        public void onLoadFinished(Loader<List<PickAppInfo>> loader, List<PickAppInfo> infos) {
            if (pickAppsAdapter != null &&
            		infos != null) {
            	
	    		// With no stored selection, the loaded checked states are overridden: only the
	    		// clock package is checked and added to selectedApps, and the list is re-sorted.
	    		// Otherwise the loader's checked entries become the selection.
	    		if (!hasStoredSelection) {       			
            		for (PickAppInfo info : infos) {
            			if (info != null && "com.teltario.deskclock".equals(info.getPackageName())) {
            				info.setChecked(true);
            				selectedApps.add(info);
            			} else {
            				info.setChecked(false);
            			}
	        		}
            		
	        		Collections.sort(infos, PickAppInfo.CHECKED_COMPARATOR);
            	}
            	else {
            		for (PickAppInfo info : infos) {
            			if (info != null && info.isChecked()) {
            				selectedApps.add(info);
            			}
            		}
            	}

	    		/* Keep clock and calendar apart from the listed apps */
            	for (PickAppInfo info : infos) {
            		if("com.teltario.deskclock".equals(info.getPackageName())||
            				"com.teltario.calendar".equals(info.getPackageName())) {            				
            				pinnedApps.add(info);
            				Log.d("PickAppsSettingActivity" ,"info.activityInfo.packageName = "+info.getPackageName()
            						    +" , is check status = "+info.isChecked());
            		} else {
            		    otherApps.add(info);    				
            		}                   
        		}

        		pickAppsAdapter.setItems(otherApps);
        		updateHeaderSwitch();
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<PickAppInfo>> loader) {
            if (pickAppsAdapter != null) {
            	pickAppsAdapter.setItems(null);
            }
            if (selectedApps != null) {
            	selectedApps.clear();
            }
        }
    };
}
