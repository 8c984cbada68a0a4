/*
 * Holds one uid paired with a GPS usage time, as built by GpsDataHelper.
 */
package com.teltario.powersaver.util;

public class GpsData {
    int uid;
    long time;

    public GpsData(int uid, long time){
        this.uid = uid;
        this.time = time;
    }
    public long getTime () {
        return time;
    }
    public int getUid (){
        return uid;
    }
}
