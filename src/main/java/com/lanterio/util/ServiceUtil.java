package com.lanterio.util;

import android.content.Context;
import android.content.Intent;

public class ServiceUtil {
    /**
     * Despite the name, this calls plain startService on every API level.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startService(intent);
    }
}
