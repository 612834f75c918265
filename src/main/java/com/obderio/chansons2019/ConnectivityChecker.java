/*
 * Answers connectivity queries through a static application context.
 */
package com.obderio.chansons2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is connected. AudioCacheService hands it the application
 * context when it is created.
 */
public class ConnectivityChecker {

    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * setContext must run first, since a null context makes this throw NullPointerException;
     * getActiveNetworkInfo gives null with no network, which counts as disconnected.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
