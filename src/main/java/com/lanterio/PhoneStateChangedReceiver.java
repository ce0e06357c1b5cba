/*
 * Reacts to phone call state broadcasts so that a regular phone call takes priority over calls in
 * the LinphoneManager core. A ringing or off-hook state clears the GSM idle flag and ends all core
 * calls. An idle state sets the flag again, and any other or missing state is ignored.
 */
package com.lanterio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.i(context, "PhoneStateChangedReceiver - onReceive:" + state);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // The flag is cleared before the checks below, so it is recorded even when no manager
            // or core exists to hang up.
            LinphoneManager.setGsmIdle(false);
            if (!LinphoneManager.isInstanciated()) {
                Log.i(context, "GSM call state changed but manager not instantiated");
                return;
            }
            if (LinphoneManager.getLc() == null) {
                Log.i(context, "GSM call state changed but Core is null");
                return;
            }
            // A GSM call is ringing or active: end all calls of the core
            LinphoneManager.getLc().terminateAllCalls();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            LinphoneManager.setGsmIdle(true);
        }
    }
}
