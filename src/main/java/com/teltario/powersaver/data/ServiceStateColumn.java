/*
 * Holds the constants for reading the service_state table through the provider: its two column
 * names, used as projections, and its collection URI.
 */
package com.teltario.powersaver.data;

import android.net.Uri;

public class ServiceStateColumn {

    public static final String COLUMN_NAMES[] = {
        "_id", "service_state"
    };

    public static final String[] ALL_COLUMNS = COLUMN_NAMES;
    public static final String[] PROJECTION = COLUMN_NAMES;

    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.teltario.powersaver/service_state");

}
