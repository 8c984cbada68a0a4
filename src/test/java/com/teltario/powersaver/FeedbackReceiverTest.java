/*
 * Checks that a broadcast to FeedbackReceiver opens the feedback screen exactly once, configured
 * with the app's feedback width and height resources and a fixed primary colour.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.uservoice.uservoicesdk.ConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReceiverTest {
    @Test
    public void aBroadcastOpensFeedbackWithTheAppsSizeAndColour() {
        Application app = RuntimeEnvironment.getApplication();
        // The count is taken before the broadcast, so opens from earlier tests don't change the
        // expected one more.
        int opened = UserVoice.getOpenCount();
        app.sendBroadcast(new Intent().setClass(app, FeedbackReceiver.class));
        // The receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(opened + 1, UserVoice.getOpenCount());
        ConfigInterface config = UserVoice.getConfig();
        assertEquals(app.getResources().getInteger(R.integer.power_saver_feedback_width), config.getWidth());
        assertEquals(app.getResources().getInteger(R.integer.power_saver_feedback_height), config.getHeight());
        assertEquals(0xFF3CB371, config.getPrimaryColor());
    }
}
