/*
 * Gives the app's screens one client object for PowerSaverService, which runs behind an AIDL
 * interface. It also holds the title and summary string tables indexed by mode number. The
 * constructor starts an asynchronous bind, and the ServiceConnection callback fills in the service
 * proxy later. Every setter and getter first checks isServiceBound and then makes one remote call.
 * Setters report success as a boolean, and getters fall back to a fixed default when the service
 * is absent or the call throws. A disconnect clears both the proxy and the shared instance, so the
 * next getInstance call builds a new manager that binds again.
 */
package com.teltario.powersaver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.powersaver.data.ConfigData;
import com.teltario.powersaver.util.Logging;

public class PowerSaverManager {

	public static final Uri CONFIG_URI = Uri.withAppendedPath(Uri.parse("content://com.teltario.powersaver"), "configs");
	public static int[] modeTitleIds;
	public static int[] modeSummaryIds;
	/**
	 * This holds the single shared manager. onServiceDisconnected resets it to null.
	 */
	static PowerSaverManager instance;
	private final Context context;
	/**
	 * This stays null from construction until onServiceConnected runs, and again after a
	 * disconnect. isServiceBound tests it.
	 */
	IPowerSaverManager service;
	/**
	 * This is the result of bindService. unbind uses it to decide whether there is a registration
	 * to release.
	 */
	boolean bound = false;
	
	/**
	 * The first call builds the manager with the given context. Later calls return that same
	 * manager and ignore their context argument until a disconnect clears the instance.
	 */
	public static PowerSaverManager getInstance(Context context)
	{
		if(instance == null)
			instance = new PowerSaverManager(context);
		
		return instance;
	}
	

  static
  {
    // Both tables have 11 slots and are indexed by mode number. For example, mode 3 maps to
    // pws_game_mode and its summary. Slots 0, 1 and 9 share the benchmark title and the none
    // summary.
    int[] titleIds = new int[11];
    titleIds[0] = R.string.pws_benchmark;
    titleIds[1] = R.string.pws_benchmark;
    titleIds[2] = R.string.pws_ultra_mode;
    titleIds[3] = R.string.pws_game_mode;
    titleIds[4] = R.string.pws_normal_mode;
    titleIds[5] = R.string.pws_rapid_mode;
    titleIds[6] = R.string.pws_power_saving_mode;
    titleIds[7] = R.string.ws_power_extreme_savings_mode;
    titleIds[8] = R.string.pws_custom_mode;
    titleIds[9] = R.string.pws_benchmark;
    titleIds[10] = R.string.pws_auto_mode;
    modeTitleIds = titleIds;
    int[] summaryIds = new int[11];
    summaryIds[0] = R.string.power_saver_none_summary;
    summaryIds[1] = R.string.power_saver_none_summary;
    summaryIds[2] = R.string.pws_ultra_mode_summary;
    summaryIds[3] = R.string.pws_game_mode_summary;
    summaryIds[4] = R.string.pws_normal_mode_summary;
    summaryIds[5] = R.string.pws_rapid_mode_summary;
    summaryIds[6] = R.string.pws_power_saving_mode_summary;
    summaryIds[7] = R.string.pws_extreme_power_saving_mode_summary;
    summaryIds[8] = R.string.power_saver_customize_summary;
    summaryIds[9] = R.string.power_saver_none_summary;
    summaryIds[10] = R.string.pws_auto_mode_summary;
    modeSummaryIds = summaryIds;
  }

  
  /**
   * The bind completes asynchronously. Calls made right after construction find service null and
   * return their defaults.
   */
  public PowerSaverManager(Context context) 
  {
    Logging.info("PowerSaverManager", "Binding PowerSaverService");
    this.context = context;
    
    Intent intent = new Intent();
    intent.setClassName("com.teltario.powersaver", "com.teltario.powersaver.PowerSaverService");
    
    // BIND_AUTO_CREATE starts the service if it is not already running.
    // Lets unbind know there is a registration to release, connected yet or not.
    bound = context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
  }
  
  private final ServiceConnection connection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder iservice)
    {
      Logging.info("PowerSaverManager", "Service connected: " + iservice);
      // This wraps the raw binder in the AIDL proxy that every remote call below goes through.
      service = IPowerSaverManager.Stub.asInterface(iservice);
    }

    public void onServiceDisconnected(ComponentName name)
    {
      Logging.info("PowerSaverManager", "Service disconnected");
      // Clearing the instance makes the next getInstance call create a new manager and bind again.
      // bound is left true, so unbind on this object still releases its registration.
      service = null;
      instance = null;
    }
  };

  
  /**
   * This is the pattern for every setter: it returns true only if the service is present and the
   * remote call did not throw RemoteException. Otherwise it logs the error and returns false, with
   * no retry or queueing.
   */
  public boolean setServiceState(boolean enableState)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateServiceState(enableState);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getServiceState: " + e);
      }
    }

    return result;
  }
  
  public boolean setWarningActionBarInitialized(boolean initializeState)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateIsWarningActionBarInitialized(initializeState);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateIsWarningActionBarInitialized: " + e);
      }
    }

    return result;
  }
  
  public boolean setAlignWakeUpAppsEnabled(boolean enabled)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateAlignWakeUpAppsEnableState(enabled);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateAlignWakeUpAppsEnableState: " + e);
      }
    }

    return result;
  }
  
  public boolean setSchedulerEnabled(boolean enabled)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateSchedulerEnableState(enabled);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateSchedulerEnableState: " + e);
      }
    }

    return result;
  }
  
  public boolean setMode(int mode)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.switchMode(mode);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "switchMode: " + e);
      }
    }

    return result;
  }
  
  public boolean setDisconnectNetworkState(int state)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.setPowerSaverDisconnectNetworkState(state);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "setPowerSaverDisconnectNetworkState: " + e);
      }
    }

    return result;
  }
  
  public boolean setBrightness(int brightness)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.setPowerSaverBrightness(brightness);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "setPowerSaverBrightness: " + e);
      }
    }

    return result;
  }
  
  public boolean setCpuLevel(int level)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.setPowerSaverCpu(level);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "setPowerSaverCPU: " + e);
      }
    }

    return result;
  }
  
  public boolean setCpuGovernor(int governor)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.setPowerSaverCpuGovernor(governor);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "setPowerSaverCPU: " + e);
      }
    }

    return result;
  }
  
  public boolean setNetworkMode(int network)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.setPowerSaverNetwork(network);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "setPowerSaverNetwork: " + e);
      }
    }

    return result;
  }
  
  public boolean setTriggerLevel(int level)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateTriggerLevel(level);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateTriggerLevel: " + e);
      }
    }

    return result;
  }
  
  public boolean setSchedulerUsageMode(int mode)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateSchedulerUsageMode(mode);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateSchedulerUsageMode: " + e);
      }
    }

    return result;
  }
  
  /**
   * The array goes to the service in a single call.
   */
  public boolean setNPlusHighlightApps(String[] apps)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateNPlusHighlight(apps);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateNPlusHighlight: " + e);
      }
    }

    return result;
  }
  
  /**
   * Both arrays are passed through unchanged in one call. This class places no length or pairing
   * checks on them.
   */
  public boolean setUltraApps(String[] apps, String[] apps2)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateUltraAppsInform(apps, apps2);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateUltraAppsInform: " + e);
      }
    }

    return result;
  }
  
  /**
   * This returns false both when the service reports disabled and when the service is absent or
   * the call fails, so a caller cannot tell these cases apart.
   */
  public boolean isServiceEnabled()
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        result =  service.getServiceState();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getServiceState: " + e);
      }
    }

    return result;
  }
  
  public boolean isAlignWakeUpAppsEnabled()
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        result =  service.getAlignWakeUpAppsEnableState();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getAlignWakeUpAppsEnableState: " + e);
      }
    }

    return result;
  }
  
  public boolean isSchedulerEnabled()
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        result =  service.getSchedulerEnableState();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getSchedulerEnableState: " + e);
      }
    }

    return result;
  }
  
  public String getSchedulerStartTime()
  {
    // An empty string is returned when unbound or after a RemoteException. The same fallback
    // applies to getSchedulerDueTime and getModelBatteryTimes.
    String startTime = "";
    if (isServiceBound())
    {
      try
      {
        startTime =  service.getSchedulerStartTime();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getSchedulerStartTime: " + e);
      }
    }

    return startTime;
  }
  
  public String getSchedulerDueTime()
  {
    String dueTime = "";
    if (isServiceBound())
    {
      try
      {
    	  dueTime =  service.getSchedulerDueTime();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getSchedulerDueTime: " + e);
      }
    }

    return dueTime;
  }
  
  public int getSchedulerUsageMode()
  {
    // The usage mode defaults to 2 when no answer comes from the service.
    int mode = 2;
    if (isServiceBound())
    {
      try
      {
        mode =  service.getSchedulerUsageMode();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getSchedulerUsageMode: " + e);
      }
    }

    return mode;
  }
  
  public double getCurrentLevel()
  {
    // -1 means no reading was obtained.
    double batteryLevel = -1;
    if (isServiceBound())
    {
      try
      {
    	  batteryLevel =  service.getCurrentLevelState();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getCurrentLevelState: " + e);
      }
    }

    return batteryLevel;
  }
  
  public String getModelBatteryTimes()
  {
    String batteryTimes = "";
    if (isServiceBound())
    {
      try
      {
    	  batteryTimes =  service.getModelBatteryTimes();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getModelBatteryTimes: " + e);
      }
    }

    return batteryTimes;
  }
  
  public boolean isWarningActionBarInitialized()
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        result =  service.getIsWarningActionBarInitialized();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getIsWarningActionBarInitialized: " + e);
      }
    }

    return result;
  }
  
  /**
   * The label and app arrays are sent together in one remote call.
   */
  public boolean setAlignWakeUpApps(String[] appLabel, String[] apps)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateAlignWakeUpAppsInform(appLabel, apps);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateAlignWakeUpAppsInform: " + e);
      }
    }

    return result;
  }
  
  public int getMode()
  {
    // Falls back to mode 1 when unbound or when the call fails.
    int mode = 1;
    if (isServiceBound())
    {
      try
      {
        mode = service.getMode();
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "getMode: " + e);
      }
    }

    return mode;
  }
  
  /**
   * This checks only the service reference, not the bound flag. It logs an error on every call
   * made while the service is null, so any setter or getter used before the connection arrives
   * writes a log line.
   */
  public boolean isServiceBound()
  {
    boolean result = true;
    if (this.service == null)
    {
      Logging.error("PowerSaverManager", "No active PowerSaverService");
      result = false;
    }
    return result;
  }
  
  /**
   * The passed context is used for unbindService rather than the stored one. Resetting bound makes
   * a second call a no-op. Explicit unbinding does not trigger onServiceDisconnected, so service
   * and instance keep their values after this.
   */
  public void unbind(Context context)
  {
    Logging.info("PowerSaverManager", "Unbinding PowerSaverService");

    if (bound)
    {
      context.unbindService(this.connection);
      bound = false;
    }
  }

  /**
   * The rule's settings as the configs table stores them (row _id = rule id), read through the
   * content provider; refresh() reads them again.
   */
  public ConfigData getConfig(int ruleId)
  {
    // This reads through the content resolver of the context the manager was created with.
    return ConfigData.withId(ruleId).readFrom(context.getContentResolver());
  }

  /**
   * The string is forwarded unchanged, and no format check is made here. setSchedulerDueTime does
   * the same.
   */
  public boolean setSchedulerStartTime(String startTime)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateSchedulerStartTime(startTime);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateSchedulerStartTime: " + e);
      }
    }

    return result;
  }

  public boolean setSchedulerDueTime(String dueTime)
  {
    boolean result = false;
    if (isServiceBound())
    {
      try
      {
        service.updateSchedulerDueTime(dueTime);
        result = true;
      }
      catch (RemoteException e)
      {
        Logging.error("PowerSaverManager", "updateSchedulerDueTime: " + e);
      }
    }

    return result;
  }
}
