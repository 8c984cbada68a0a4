/*
 * Wraps Utils helpers around one fixed package name: opening that app, checking whether it is
 * installed, and showing the promotion only when promotion is supported and the app is absent.
 */
package com.uservoice.uservoicesdk.customization;

import android.content.Context;

import com.uservoice.uservoicesdk.ui.Utils;

public class Customization {

    public static void openAsusFeedback(Context context){
        Utils.openApp("com.teltario.userfeedback", context);
    }

    //check whether show asus feedback promotion
    public static boolean shouldShowAsusPromotion(Context context) {
        return  Utils.isPromotionSupported() && !isAsusFeedbackInstalled(context);
    }

    public static boolean isAsusFeedbackInstalled (Context context) {
        return Utils.isAppInstalled("com.teltario.userfeedback", context);
    }
}
