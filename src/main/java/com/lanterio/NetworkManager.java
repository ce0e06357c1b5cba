/*
 * Logs network-change broadcasts and calls onNetworkStatusChange only if the manager singleton
 * already exists.
 */
package com.lanterio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(context, "Broadcast received network change");
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().onNetworkStatusChange();
        }
    }
}
