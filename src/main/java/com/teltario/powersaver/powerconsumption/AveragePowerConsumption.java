/*
 * Reads battery statistics since the last unplug and reports average screen-on and screen-off
 * discharge rates as one pipe-separated string. getPowerSummary loads the statistics stream into a
 * BatteryStatsImpl, hands it to a BatteryStatsHelper, then derives times and discharge amounts at
 * the timestamp given to the constructor. Each average is computed only when its time is positive
 * and its drop lies between 1 and 100; otherwise it stays zero.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.Context;
import android.os.BatteryStats;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsHelper;
import com.android.internal.os.BatteryStatsImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class AveragePowerConsumption {

	private BatteryStatsHelper mStatsHelper;
	private IBatteryStats batteryStats;
	private Context mContext;
	private long mTime;

	public AveragePowerConsumption(Context context, long time) {
		mContext = context;
		mTime = time;
	}

	/**
	 * Unmarshals the statistics stream into a parcel and rebuilds BatteryStatsImpl from it; the
	 * parcel is recycled after use.
	 */
	private static BatteryStatsImpl readBatteryStats(IBatteryStats batteryStats) {
		try {

			ParcelFileDescriptor pfd = BatteryStatsImpl.getStatisticsStream();
			if (pfd != null) {

				ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(
						pfd);
				try {
					byte[] data = readFully(is,
							MemoryFile.getSize(pfd.getFileDescriptor()));
					is.close();
					Parcel parcel = Parcel.obtain();
					parcel.unmarshall(data, 0, data.length);
					parcel.setDataPosition(0);
					BatteryStatsImpl stats = BatteryStatsImpl.CREATOR
							.createFromParcel(parcel);
					parcel.recycle();
					return stats;

				} catch (IOException e) {
					Log.w("AveragePowerConsumption",
							"Unable to read statistics stream", e);
				}
			}
		} catch (RemoteException e) {
			Log.w("AveragePowerConsumption", "RemoteException:", e);
		}
		// A null stream, an IOException or a RemoteException all yield an empty BatteryStatsImpl
		// rather than null.
		return new BatteryStatsImpl();
	}

	/**
	 * Starts with a buffer of the given size and reads until read returns zero or less, growing
	 * the buffer when available() reports more bytes than remain.
	 */
	private static byte[] readFully(FileInputStream stream, int avail)
			throws IOException {
		int pos = 0;
		byte[] data = new byte[avail];
		while (true) {
			int amt = stream.read(data, pos, data.length - pos);
			if (amt <= 0) {
				return data;
			}
			pos += amt;
			avail = stream.available();
			if (avail > data.length - pos) {
				byte[] newData = new byte[pos + avail];
				System.arraycopy(data, 0, newData, 0, pos);
				data = newData;
			}
		}
	}

	public String getPowerSummary() {
		mStatsHelper = new BatteryStatsHelper(mContext, false,
				BatteryStatsHelper.checkWifiOnly(mContext));

		batteryStats = IBatteryStats.Stub
				.asInterface(ServiceManager.getService("batterystats"));
		BatteryStatsImpl bs = readBatteryStats(batteryStats);
		// The helper must be created with the loaded stats before getStats is called.
		mStatsHelper.create(bs);

		BatteryStatsImpl stats = mStatsHelper.getStats();

		// Both times are measured at mTime over the since-unplugged window.
		long ScreenOnTime = stats.getScreenOnTime(mTime, BatteryStats.STATS_SINCE_UNPLUGGED);
		int ScreenOnDrop = stats.getDischargeAmountScreenOn();
		int ScreenOffDrop = stats.getDischargeAmountScreenOff();
		long ScreenOffTime = stats.computeBatteryScreenOffRealtime(mTime, BatteryStats.STATS_SINCE_UNPLUGGED);
		
		double x = 0;
		String Average_ON = "0";
		if (ScreenOnTime > 0 && ScreenOnDrop > 0 && ScreenOnDrop <= 100){
			// Since drop*100/100 equals drop, e.g. ScreenOnTime 12e9 and ScreenOnDrop 4 give
			// 12e9*100/6e9 = 200, then 200/4 = 50, rounded half-up to "50".
			x = (ScreenOnTime * 100.0 / 6e9)
					/ (ScreenOnDrop * 100.0 / 100.0);
			BigDecimal bd_ON = new BigDecimal(x);
			bd_ON = bd_ON.setScale(0, BigDecimal.ROUND_HALF_UP);
			Average_ON = bd_ON.toString();
		}
		double xOff = 0;
		String Average_OFF = "0";

		if (ScreenOffTime > 0 && ScreenOffDrop > 0 && ScreenOffDrop <= 100) {
			
			xOff = (ScreenOffTime * 100.0 / 6e9)
					/ (ScreenOffDrop * 100.0 / 100.0);
			BigDecimal bd_OFF = new BigDecimal(xOff);
			bd_OFF = bd_OFF.setScale(0, BigDecimal.ROUND_HALF_UP);
			Average_OFF = bd_OFF.toString();
		}
		// Eight fields in order: on time, on drop, off time, off drop, raw on ratio, rounded on,
		// raw off ratio, rounded off.
		return ScreenOnTime + "|"
				+ ScreenOnDrop + "|" + ScreenOffTime
				+ "|" + ScreenOffDrop + "|"
				+ x + "|" + Average_ON + "|" + xOff + "|" + Average_OFF;
	}
}
