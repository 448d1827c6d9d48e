package com.evrazo.babk.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {
    /**
     * What the connectivity service reports for the active network. The callers hold no Context,
     * so the application is taken from the process's ActivityThread.
     */
    public static boolean isConnected() {
        // A failed reflective lookup reads as not connected rather than throwing.
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // There is no active network when info is null, and that counts as not connected.
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
