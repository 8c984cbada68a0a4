/*
 * Lets code that asks for a per-user broadcast PendingIntent receive Robolectric's ordinary one,
 * so tests can send it and read its saved intent.
 */
package com.teltario.powersaver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/** The host's broadcast PendingIntents for a user, which Robolectric leaves out: this host has one user. */
@Implements(PendingIntent.class)
public class ShadowUserPendingIntent extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcastAsUser(Context context, int requestCode, Intent intent, int flags,
            UserHandle user) {
        // The user argument is dropped; the request code, intent and flags pass through unchanged.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
