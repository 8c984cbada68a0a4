/*
 * Sends show and click events for the support promotion to the shared tracker, but only while
 * GAManager is enabled. Both events use the same label: the host package name and the device SKU
 * system property, joined by a semicolon.
 */
package com.uservoice.uservoicesdk.ga;

import android.content.Context;

import com.uservoice.uservoicesdk.SystemProperties;

public class GAManager$ASUSSupportPromotion {

    public static  void trackShow(Context context) {
        if (GAManager.enabled) {
            GAManager.getTracker(context).sendEvent(
                GAManager$Category.ASUSSupportPromotion.name(),
                GAManager$ASUSSupportPromotion$Action.show.name(),
                getPackageAndSku(context),
                null
            );
        }
    }

    public static  void trackClick(Context context) {
        if (GAManager.enabled) {
            GAManager.getTracker(context).sendEvent(
                GAManager$Category.ASUSSupportPromotion.name(),
                GAManager$ASUSSupportPromotion$Action.click.name(),
                getPackageAndSku(context),
                null
            );
        }
    }

    private static String getPackageAndSku(Context context){
        // For example, package com.example.app with SKU WW gives the label com.example.app;WW.
        return context.getPackageName() + ";" +  SystemProperties.get("ro.build.asus.sku") ;
    }
}
