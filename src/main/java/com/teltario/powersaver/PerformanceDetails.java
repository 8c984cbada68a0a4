/*
 * Fills the performance-details screen. The CPU summary and standby title depend on whether CPU
 * frequency is limited. The standby description is worked out from the first field of the
 * manager's model battery times, scaled by the current level, split into days, hours and minutes,
 * and shown as hours, or as minutes when less than an hour remains. All of this runs once, in
 * onCreate after the XML is inflated.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.Log;

import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.widget.AlignWakeUpAppsPreferenceNew;

public class PerformanceDetails extends SettingsPreferenceFragment {

    private static final String TAG = PerformanceDetails.class.getSimpleName();

    private ListPreference cpuStatusPref, brightnessRatioPref;
    private AlignWakeUpAppsPreferenceNew standbyTimePref;
    private SharedPreferences prefs;

    private PowerSaverManager powerSaverManager;
    private Context mContext;

    /**
     * Scales minutes by the current level, to the nearest minute, e.g. 600 at level 0.5 gives
     * 300. A level of zero or below, including -1 when there is no manager, gives -1, meaning no
     * estimate.
     */
    private int scaleByLevel(int minutes){

        double Level = getCurrentLevel();

        // no current estimate
        if (Level <= 0)
            minutes = -1;
        else
            minutes = (int) Math.round(Level*minutes);

        return minutes;
    }

    /**
     * Together with toHours and toMinutes this splits a minute count: 1570 gives 1570/1440 = 1
     * day, (1570/60)%24 = 26%24 = 2 hours and 1570%60 = 10 minutes.
     */
    private int toDays(int minutes){

        return minutes/1440;
    }

    private int toHours(int minutes){

        return (minutes/60)%24 ;
    }

    private int toMinutes(int minutes){

        return minutes%60;
    }

    /**
     * -1 stands for no manager, which scaleByLevel treats as no estimate.
     */
    private double getCurrentLevel(){

        if(powerSaverManager == null){
            Log.d(TAG, "No PowerSaverManager");
            return -1.0;
        }
        return powerSaverManager.getCurrentLevel();
    }

    /**
     * With no manager this returns "", which then fails to parse in initViews and is caught there.
     */
    private String getModelBatteryTimes(){

        if(powerSaverManager == null){
            Log.d(TAG, "No PowerSaverManager");
            return "";
        }
        return powerSaverManager.getModelBatteryTimes();
    }

    private void initViews() {

        brightnessRatioPref =
                (ListPreference)findPreference("key_reduce_brightness_ratio");

        cpuStatusPref =
                (ListPreference)findPreference("key_cpu_status");
        // The CPU summary and the standby title both depend on the same check.
        if(!Utils.isCpuFrequencyLimited())
            cpuStatusPref.setSummary(mContext.getResources().getString(R.string.description_cpu_disenable));
        else
            cpuStatusPref.setSummary(mContext.getResources().getString(R.string.description_cpu_enable));

        
        standbyTimePref =
                (AlignWakeUpAppsPreferenceNew)findPreference("key_standbytime");

        if(!Utils.isCpuFrequencyLimited())
            standbyTimePref.setTitle(mContext.getResources().getString(R.string.title_standby_time));
        else
            standbyTimePref.setTitle(mContext.getResources().getString(R.string.title_stem_standby_time));


        String description = "";
        try{
            // Takes the field before the first "|", e.g. 600 from "600|...".
            int currentTimeRemaining = Integer.valueOf(
                    getModelBatteryTimes().split("\\|")[0]);
            currentTimeRemaining = scaleByLevel(currentTimeRemaining);

            // A negative value means no estimate, and the description is left unset.
            if(currentTimeRemaining >= 0){

                int remainingDays = toDays(currentTimeRemaining);
                int remainingHours = toHours(currentTimeRemaining);
                int remainingMinutes = toMinutes(currentTimeRemaining);

                String prefixLabel =" " + mContext.getResources().getString(R.string.standby_time) + " ";
                String hoursLabel=mContext.getResources().getString(R.string.time_unit_hour);
                String minutesLabel=mContext.getResources().getString(R.string.time_unit_minute);

                // Days are folded into hours: 1570 minutes shows 1*24+2 = 26 hours, and the
                // leftover 10 minutes are dropped. Under an hour, e.g. 45 minutes, the minute
                // count is shown instead.
                if(remainingDays >= 1 || remainingHours >= 1) {
                    remainingHours = remainingDays * 24 + remainingHours;
                    description += prefixLabel + String.valueOf(remainingHours) + hoursLabel;
                }
                else if(remainingDays < 1 && remainingHours < 1) {
                    description += prefixLabel + String.valueOf(remainingMinutes) + minutesLabel;
                }

                standbyTimePref.setDescriptionText(description);
            }
        }catch(Exception e){

            // A parse or format failure is only printed, and the description keeps its previous
            // text.
            e.printStackTrace();
        }

     }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logging.log(TAG, "PerformanceDetails onCreate");
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        powerSaverManager = PowerSaverManager.getInstance(mContext);
        prefs = mContext.getSharedPreferences(
            "PowerSaverPref", Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(R.xml.power_saver_saving_mode_pref);
        initViews();

      }

    @Override
    public void onDestroy() {
        Logging.log(TAG, "PerformanceDetails onDestroy");
        super.onDestroy();
    }


    @Override
    public void onPause() {
        Logging.log(TAG, "PerformanceDetails onPause");
       super.onPause();
    }

    @Override
    public void onResume() {
        Logging.log(TAG, "PerformanceDetails onResume");
        super.onResume();
    }

}
