/*
 * Holds the per-app data for the app picker: label, package, activity, icon, uid and a checked
 * flag, set through plain setters. Two comparators order these records, one by checked state and
 * one by uid.
 */
package com.teltario.powersaver;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class PickAppInfo {
    private String appName;
    private String mPackageName;
    private String activityName;
    private Drawable icon;
    private int mUid;

    private boolean checked;

    /**
     * Sorts checked apps before unchecked ones: a checked left side returns -1 and a checked right
     * side returns 1. Apps with the same state compare as 0, so it sets no order among them.
     */
    public static final Comparator<PickAppInfo> CHECKED_COMPARATOR
            = new Comparator<PickAppInfo>() {
        @Override
        public int compare(PickAppInfo lhs, PickAppInfo rhs) {
            int cmp = 0;
            int lNum = 0, rNum = 0;

            lNum = lhs.isChecked() ? 1 : 0;
            rNum = rhs.isChecked() ? 1 : 0;

            if (lNum != rNum) {
                if (lNum > rNum) {
                    cmp = -1;
                } else if (lNum < rNum) {
                    cmp = 1;
                }
            }
            return cmp;
        }
    };

    /**
     * Ascending by uid, e.g. 10020 before 10031. It compares instead of subtracting, so uids far
     * apart cannot overflow the result.
     */
    public static final Comparator<PickAppInfo> UID_COMPARATOR
            = new Comparator<PickAppInfo>() {
        @Override
        public int compare (PickAppInfo lhs, PickAppInfo rhs) {
            int cmp = 0;
            int lNum = 0, rNum = 0;

            lNum = lhs.getUid();
            rNum = rhs.getUid();

            if (lNum != rNum) {
                if (lNum > rNum) {
                    cmp = 1;
                } else if (lNum < rNum) {
                    cmp = -1;
                }
            }
            return cmp;
        }
    };

    public void setUid(int uid) {
        mUid = uid;
    }

    public void setIcon(Drawable mIcon) {
        icon = mIcon;
    }

    public int getUid() {
        return mUid;
    }

    public String getActivityName() {
        return activityName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setActivityName(String name) {
        activityName = name;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public void setPackageName(String name) {
        mPackageName = name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
