/*
 * Stand-in for the Android support library's ContextCompat, which no registry here serves in the
 * version the code calls. Only the member that the code calls; it hands on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // Never falls back to startService below API 26, unlike the support library.
        context.startForegroundService(intent);
    }
}
