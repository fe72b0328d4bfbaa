/*
 * Asks the application context's ConnectivityManager about its active network: connected at all,
 * or connected over Wi-Fi.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks on the application's ConnectivityManager. Both report false when nothing can be
 * asked.
 */
public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = AndromoApplication.getInstance();
        // Without an application instance both checks report false.
        if(context == null) {
            return null;
        }

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only TYPE_WIFI counts; any other connected type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
