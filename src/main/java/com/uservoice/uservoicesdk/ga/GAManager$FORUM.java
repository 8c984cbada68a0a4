/*
 * Sends forum view events as hit parameter maps with the fixed category FORUM, the action View and
 * the forum id as the label, and skips the send while GAManager is disabled.
 */
package com.uservoice.uservoicesdk.ga;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GAManager$FORUM {

    private static Map<String, String> buildParams(GAManager$FORUM$Action action, int forumId) {
        GAManager$Category actualCategory = GAManager$Category.FORUM;

        Map<String, String> map =  new HashMap<String, String>();
        map.put("ec",actualCategory.name());
        map.put("ea",action.name());
        map.put("el",String.valueOf(forumId));
        return map;
    }

    public static void trackView(Context context, int faqId) {
        if (GAManager.enabled) {
            // The value passed as faqId is sent as the forum id label.
            GAManager.getTracker(context).send(buildParams(GAManager$FORUM$Action.View, faqId));
        }
    }

}
