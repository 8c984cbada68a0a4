/*
 * Routes per-user notifications into Robolectric's ordinary notification list, so tests can find
 * them by tag and id.
 */
package com.teltario.powersaver;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The host's notifications for a user, which Robolectric drops: this host has one user. */
@Implements(NotificationManager.class)
public class ShadowUserNotificationManager extends ShadowNotificationManager {
    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        // The user is ignored; the tag and id are kept, because the tests look notifications up by
        // both.
        notify(tag, id, notification);
    }
}
