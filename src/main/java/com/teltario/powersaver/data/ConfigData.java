/*
 * Holds one configs row in memory. A ConfigData is made with withId, then filled either directly
 * through setFromArray or from the provider through readFrom. readFrom remembers the resolver, so
 * later refresh calls reload the same row.
 */
package com.teltario.powersaver.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;

import com.teltario.powersaver.PowerSaverManager;

/**
 * One row of the configs table: the settings of a rule (mode), whose _id is the mode number + 1.
 */
public class ConfigData {

    /** The columns of the configs table after _id, in the order setFromArray takes them. */
    static final String[] COLUMNS = {
        "rule_enabled", "disconnect_when_sleep", "use_2g_when_sleep", "auto_brightness_state",
        "brightness_level", "system_performance_mode", "audio_mode"
    };

    /**
     * The row's _id in the configs table: by the class rule, mode 1 is id 2.
     */
    private final int id;
    private int ruleEnabled;
    private int disconnectWhenSleep;
    private int use2G;
    private int autoBrightness;
    private int brightnessLevel;
    private int systemPerformanceMode;
    private int audioMode;
    /**
     * Null until readFrom, and refresh does nothing while it is null.
     */
    private ContentResolver resolver;

    private ConfigData(int id) {
        this.id = id;
    }

    public static ConfigData withId(int id) {
        return new ConfigData(id);
    }

    /** values holds the columns in the order of COLUMNS. */
    public void setFromArray(int[] values) {
        // values needs at least seven entries; a shorter array throws partway, after some of the
        // fields have already changed.
        ruleEnabled = values[0];
        disconnectWhenSleep = values[1];
        use2G = values[2];
        autoBrightness = values[3];
        brightnessLevel = values[4];
        systemPerformanceMode = values[5];
        audioMode = values[6];
    }

    /** Reads this rule's row through resolver now and on every refresh(). */
    public ConfigData readFrom(ContentResolver resolver) {
        this.resolver = resolver;
        // The first read happens right here, so the object returned is already filled if the row
        // exists.
        refresh();
        return this;
    }

    /** Reloads the row from the configs table; without a resolver or a row the values stay. */
    public void refresh() {
        if (resolver == null) {
            return;
        }
        // Queries the single row CONFIG_URI/id with COLUMNS as the projection, so cursor column i
        // is COLUMNS[i] and the values arrive in setFromArray's order.
        Cursor cursor = resolver.query(ContentUris.withAppendedId(PowerSaverManager.CONFIG_URI, id),
                COLUMNS, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // An empty result leaves the previous values, or the zeros of a new object.
            if (cursor.moveToFirst()) {
                int[] values = new int[COLUMNS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = cursor.getInt(i);
                }
                setFromArray(values);
            }
        } finally {
            // Closed in finally, so a failing getInt does not leave the cursor open.
            cursor.close();
        }
    }

    public int getRuleEnabled() {
        return ruleEnabled;
    }

    public int getUse2G() {
        return use2G;
    }

    public int getAutoBrightness() {
        return autoBrightness;
    }

    public int getBrightnessLevel() {
        return brightnessLevel;
    }

    public int getSystemPerformanceMode() {
        return systemPerformanceMode;
    }

    public int getAudioMode() {
        return audioMode;
    }

    @Override
    public String toString() {
        return "ConfigData{id=" + id + ", rule_enabled=" + ruleEnabled
                + ", disconnect_when_sleep=" + disconnectWhenSleep + ", use_2g_when_sleep=" + use2G
                + ", auto_brightness_state=" + autoBrightness + ", brightness_level=" + brightnessLevel
                + ", system_performance_mode=" + systemPerformanceMode + ", audio_mode=" + audioMode + "}";
    }
}
