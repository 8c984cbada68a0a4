/*
 * Its parcel layout is its own, and only CREATOR reads it back: screen times, discharge amounts,
 * then the uid maps, wakelocks and levels, each prefixed by its count. The platform class writes a
 * different layout.
 */
package com.android.internal.os;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's battery statistics. The platform class is absent from the Android 15
 * jar, and so are the IBatteryStats calls that hand it out (getStatistics, getStatisticsStream).
 * The device here is the instance given to setDevice(): a test or a check fills its figures, and
 * the app receives them as the platform sends them, marshalled in a Parcel that CREATOR reads
 * back. Both calls throw RemoteException as the binder calls they stand for do.
 */
public class BatteryStatsImpl implements Parcelable {

    /** One wakelock a uid held, with the time it was held while on battery. */
    public static class Wakelock {
        public final int uid;
        public final String tag;
        public final long timeMs;

        public Wakelock(int uid, String tag, long timeMs) {
            this.uid = uid;
            this.tag = tag;
            this.timeMs = timeMs;
        }
    }

    private static BatteryStatsImpl device = new BatteryStatsImpl();

    public long screenOnTimeUs;
    public long screenOffTimeUs;
    public int dischargeScreenOn;
    public int dischargeScreenOff;
    /** Power drawn by each uid since unplugged, in mAh. */
    public final Map<Integer, Double> uidPowerMah = new TreeMap<Integer, Double>();
    /** Time each uid used GPS since unplugged, in ms. */
    public final Map<Integer, Long> gpsTimeMs = new TreeMap<Integer, Long>();
    public final List<Wakelock> wakelocks = new ArrayList<Wakelock>();
    /** Battery level history, oldest first, one sample per step. */
    public final List<Integer> levelHistory = new ArrayList<Integer>();

    /** Makes stats the figures the device reports from now on. */
    public static void setDevice(BatteryStatsImpl stats) {
        device = stats;
    }

    /** The device's statistics, marshalled as IBatteryStats.getStatistics() returns them. */
    public static byte[] getStatistics() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            device.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /** The device's statistics as a readable stream, as IBatteryStats.getStatisticsStream() gives. */
    public static ParcelFileDescriptor getStatisticsStream() throws RemoteException {
        try {
            File file = File.createTempFile("batterystats", ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(getStatistics());
            }
            ParcelFileDescriptor stream = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return stream;
        } catch (IOException e) {
            return null;
        }
    }

    /** The figures are kept per uid already, so no shared work is left to hand out. */
    public void distributeWorkLocked(int which) {
    }

    /**
     * Both arguments are ignored here, as in computeBatteryScreenOffRealtime below; the platform
     * class computes the time up to elapsedRealtimeUs for the span that which selects.
     */
    public long getScreenOnTime(long elapsedRealtimeUs, int which) {
        return screenOnTimeUs;
    }

    public long computeBatteryScreenOffRealtime(long elapsedRealtimeUs, int which) {
        return screenOffTimeUs;
    }

    public int getDischargeAmountScreenOn() {
        return dischargeScreenOn;
    }

    public int getDischargeAmountScreenOff() {
        return dischargeScreenOff;
    }

    public Map<Integer, Long> getUsingGpsUids() {
        return gpsTimeMs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(screenOnTimeUs);
        out.writeLong(screenOffTimeUs);
        out.writeInt(dischargeScreenOn);
        out.writeInt(dischargeScreenOff);
        out.writeInt(uidPowerMah.size());
        for (Map.Entry<Integer, Double> e : uidPowerMah.entrySet()) {
            out.writeInt(e.getKey());
            out.writeDouble(e.getValue());
        }
        out.writeInt(gpsTimeMs.size());
        for (Map.Entry<Integer, Long> e : gpsTimeMs.entrySet()) {
            out.writeInt(e.getKey());
            out.writeLong(e.getValue());
        }
        out.writeInt(wakelocks.size());
        for (Wakelock w : wakelocks) {
            out.writeInt(w.uid);
            out.writeString(w.tag);
            out.writeLong(w.timeMs);
        }
        out.writeInt(levelHistory.size());
        for (int level : levelHistory) {
            out.writeInt(level);
        }
    }

    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = new Parcelable.Creator<BatteryStatsImpl>() {
        @Override
        public BatteryStatsImpl createFromParcel(Parcel in) {
            BatteryStatsImpl stats = new BatteryStatsImpl();
            stats.screenOnTimeUs = in.readLong();
            stats.screenOffTimeUs = in.readLong();
            stats.dischargeScreenOn = in.readInt();
            stats.dischargeScreenOff = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                stats.uidPowerMah.put(in.readInt(), in.readDouble());
            }
            for (int n = in.readInt(); n > 0; n--) {
                stats.gpsTimeMs.put(in.readInt(), in.readLong());
            }
            for (int n = in.readInt(); n > 0; n--) {
                stats.wakelocks.add(new Wakelock(in.readInt(), in.readString(), in.readLong()));
            }
            for (int n = in.readInt(); n > 0; n--) {
                stats.levelHistory.add(in.readInt());
            }
            return stats;
        }

        @Override
        public BatteryStatsImpl[] newArray(int size) {
            return new BatteryStatsImpl[size];
        }
    };
}
