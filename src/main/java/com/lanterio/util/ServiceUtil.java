package com.lanterio.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceUtil {
    /**
     * From Android O on, starts the service as a foreground service (it must call startForeground
     * within a few seconds); before that, a plain startService.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
