/*
 * Checks whether the active network is connected and of a given ConnectivityManager type, through
 * the application context from AppInfo.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isWifi() {
        return isActive(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobile() {
        return isActive(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isActive(int type) {
        Context context = AppInfo.application();
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // False when there is no context, no manager, no active network or no connection, so with
        // only another network type up both checks give false.
        return info != null && info.isConnected() && info.getType() == type;
    }

}
