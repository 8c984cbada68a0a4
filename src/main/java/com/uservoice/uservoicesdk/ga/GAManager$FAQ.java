/*
 * Sends FAQ events as raw hit parameter maps, with the category in ec, the action in ea and the
 * FAQ id as the label el. Each public method does nothing unless GAManager is enabled. The
 * category switches to FAQ_fromHelp when the session config says the user came from help.
 */
package com.uservoice.uservoicesdk.ga;

import android.content.Context;

import com.uservoice.uservoicesdk.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * ga tracker utility
 */
public class GAManager$FAQ {

    private static Map<String, String> buildParams(GAManager$FAQ$Action action, int faqId) {
        GAManager$Category actualCategory = GAManager$Category.FAQ;
        // The session config is read on every call, so Session must be set up before any event
        // fires.
        if (Session.getInstance().getConfig().isFromHelp()) {
            actualCategory = GAManager$Category.FAQ_fromHelp;
        }

        Map<String, String> map =  new HashMap<String, String>();
        map.put("ec",actualCategory.name());
        map.put("ea",action.name());
        // An id of 42 becomes the label "42".
        map.put("el",String.valueOf(faqId));
        return map;
    }

    public static void trackClickUseful(Context context, int faqId) {
        if (GAManager.enabled) {
            GAManager.getTracker(context).send(buildParams(GAManager$FAQ$Action.Click_Useful, faqId));
        }
    }

    public static void trackClickUnuseful(Context context, int faqId) {
        if (GAManager.enabled) {
            GAManager.getTracker(context).send(buildParams(GAManager$FAQ$Action.Click_UnUseful, faqId));
        }
    }

    public static void trackReadFaq(Context context, int faqId) {
        if (GAManager.enabled) {
            GAManager.getTracker(context).send(buildParams(GAManager$FAQ$Action.Read_FAQ, faqId));
        }
    }

}
