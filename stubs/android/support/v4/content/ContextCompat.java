// Stand-in for the Android support library's ContextCompat: the two calls the app makes, handed
// to the framework (API 26+).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
