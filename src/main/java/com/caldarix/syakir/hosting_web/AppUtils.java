/*
 * Static helpers that find the app's display name, preferring a string resource id and falling
 * back to the label loaded by the package manager.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppUtils {
    private AppUtils() {
    }

    /** The resource id of the application's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from resId, or from the application's label when resId is not valid. */
    public static String getAppName(Context context, int resId) {
        // Both 0 and -1 count as no resource, so a literal label, whose labelRes is 0, falls back
        // to loadLabel.
        if (resId != 0 && resId != -1) {
            return context.getString(resId);
        }

        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
