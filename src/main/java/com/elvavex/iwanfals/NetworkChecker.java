/*
 * Keeps one shared application Context in a static field and asks the ConnectivityManager on every
 * call, so each answer reflects the active network at that moment.
 */
package com.elvavex.iwanfals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network, or Wi-Fi, is connected now. The components that call it hand it
 * their Context in onCreate (init); until then it reports no network.
 */
public class NetworkChecker {
    private static Context context;

    static void init(Context ctx) {
        // The application Context is kept instead of the caller's, so an Activity passed here is
        // not held by the static field; each later init replaces it.
        context = ctx.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
