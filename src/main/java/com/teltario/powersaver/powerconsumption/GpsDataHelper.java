/*
 * Gets per-uid GPS usage times from the system battery statistics. The statistics stream is read
 * fully into a byte array and unmarshalled through a Parcel into a BatteryStatsImpl. That object
 * is passed to a BatteryStatsHelper, refreshed, and its map of GPS-using uids becomes a list of
 * GpsData records. If the stream cannot be obtained or read, an empty BatteryStatsImpl is used
 * instead, so the caller gets a list instead of an exception.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.Context;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ParcelFileDescriptor.AutoCloseInputStream;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsHelper;
import com.android.internal.os.BatteryStatsImpl;
import com.teltario.powersaver.util.GpsData;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GpsDataHelper
{
    Context mContext;
    public GpsDataHelper(Context context)
    {
        mContext= context;
    }
    /**
     * Deserializes the statistics snapshot; a null stream, an IOException or a RemoteException all
     * lead to the fresh BatteryStatsImpl returned at the end.
     */
    private static BatteryStatsImpl loadBatteryStats(IBatteryStats batteryStats) {
        try {
            ParcelFileDescriptor statisticsStream = BatteryStatsImpl.getStatisticsStream();
            if (statisticsStream != null) {
                AutoCloseInputStream inputStream = new AutoCloseInputStream(statisticsStream);
                try {
                    FileDescriptor fileDescriptor = statisticsStream.getFileDescriptor();
                    // The memory file's size sets the starting buffer length for readFully.
                    int size = MemoryFile.getSize(fileDescriptor);
                    byte[] data = readFully(inputStream, size);
                    inputStream.close();
                    Parcel parcel = Parcel.obtain();
                    // The whole array is unmarshalled, so any unfilled tail left in the array by
                    // readFully becomes part of the parcel data.
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);
                    BatteryStatsImpl batteryStatsImpl = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    batteryStatsImpl.distributeWorkLocked(0);
                    return batteryStatsImpl;
                } catch (IOException e) {
                    Log.w("GpsDataHelper", "Unable to read statistics stream", e);
                }
            }
        } catch (RemoteException e) {
            Log.w("GpsDataHelper", "RemoteException:", e);
        }
        return new BatteryStatsImpl();
    }

    /**
     * Reads until read returns zero or less, growing the buffer when available reports more bytes
     * than still fit. Example: size 100, first read returns 100, available reports 20, so the
     * buffer grows to 120 and reading continues at offset 100. The returned array is not trimmed
     * to the bytes read. With size 0 the first read asks for 0 bytes, returns 0, and an empty
     * array comes back at once.
     */
    public static byte[] readFully(FileInputStream stream, int size)
        throws IOException
    {
        byte[] buffer = new byte[size];
        int offset = 0;
        while (true)
        {
            int read = stream.read(buffer, offset, buffer.length - offset);
            if (read <= 0){
                return buffer;
            }
            int newOffset = read + offset;
            // Grow the buffer when more bytes are available than still fit
            int available = stream.available();
            int restLength = buffer.length - newOffset;
            // The new array is sized to the bytes already read plus what available reports, and
            // only the filled prefix is copied.
            if (available > restLength) {
                byte[] newBuffer = new byte[available + newOffset];
                System.arraycopy(buffer, 0, newBuffer, 0, newOffset);
                buffer = newBuffer;
            }
            offset = newOffset;
        }
    }

    protected List<GpsData> getGpsUsage(){
        IBatteryStats batteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
        // The helper is created from the loaded snapshot and must be refreshed before getStats
        // gives usable per-uid data.
        BatteryStatsHelper statsHelper = new BatteryStatsHelper(mContext, false, BatteryStatsHelper.checkWifiOnly(mContext));
        statsHelper.create(loadBatteryStats(batteryStats));
        statsHelper.refreshStats(0, -1);
        List<GpsData> gpsDataList = new ArrayList<GpsData>();
        // Each map entry pairs a uid with its GPS time and becomes one GpsData, so the list order
        // follows the map's iteration order.
        for (Map.Entry<Integer, Long> me :statsHelper.getStats().getUsingGpsUids().entrySet() ){
            GpsData gpsData = new GpsData(me.getKey(), me.getValue());
            gpsDataList.add(gpsData);
            Log.d("GpsDataHelper", "Uid: "+me.getKey()+" Duration: "+me.getValue());
        }
        return gpsDataList;
    }
}
