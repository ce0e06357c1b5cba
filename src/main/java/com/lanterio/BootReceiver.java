/*
 * Starts the XMPP service when the receiver fires, but only if the app is activated. On Android O
 * and later it is started as a foreground service. It then reads two preferences to decide whether
 * to auto connect. With auto connect on, it makes sure WaviPhoneService is running and runs
 * initial configuration once that service reports ready, using a polling thread if it is not ready
 * yet. With auto connect off, it only schedules the location receiver alarm.
 */
package com.lanterio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lanterio.im.service.XMPPService;
import com.lanterio.main.R;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.util.ServiceUtil;

public class BootReceiver extends BroadcastReceiver {
	
	private ServiceWaitThread mThread;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.setContext(context);
		Log.d("boot receiver");
		
    	// An app that is not activated returns here, so neither the XMPP service start nor the
    	// auto-connect logic below runs.
    	if( !AppDataMgr.getAppInfo(context).isActivated() ) {
    		Log.d("boot receiver app not activated");
    		return;
    	} else {
			Intent service = new Intent(context, XMPPService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ServiceUtil.startForegroundService(context, service);
			} else {
				Intent servIntent = new Intent(service);
				context.startService(servIntent);
			}
    	}

    	// Auto connect is on if either the actual service-mode preference or the last manual-mode
    	// preference is true; both count as false when unset.
    	boolean isAutoConnect = PreferenceManager
    			.getDefaultSharedPreferences(context)
    			.getBoolean(context.getString(R.string.pref_service_mode_actual), false);
    	if ( !isAutoConnect ) {
    		isAutoConnect = PreferenceManager
        			.getDefaultSharedPreferences(context)
        			.getBoolean(context.getString(R.string.pref_last_manual_mode_on), false);
    	}
    	if( isAutoConnect ) {
        	Log.d("boot receiver app auto connect ON");
    		// When the phone service is already ready, configuration runs at once on the
    		// receiver's thread; otherwise the service is started and a background thread waits
    		// for it.
    		if( WaviPhoneService.isReady() ) {
    			onServiceReady();
    		} else {
        		WaviUtils.startForegroundService(context, new Intent(Intent.ACTION_MAIN).setClass(context,WaviPhoneService.class) );
        		mThread = new ServiceWaitThread();
        		mThread.start();
    		}
    		
    	} else {
        	Log.d("boot receiver app auto connect OFF");
    		// Without auto connect, no phone service is started and only the location alarm is
    		// set.
    		LocationReceiver.setLocationReceiverAlarm(context);
    	}
	}
	
	/**
	 * Runs the initial configuration from stored settings through LinphoneManager; any exception
	 * is logged and swallowed, so a failure never escapes onReceive or the wait thread.
	 */
	private void onServiceReady() {
		try {
			Log.d("boot receiver service ready");
			
			LinphoneManager.getInstance().initialInitFromConf(true);
		} catch (Exception e) {
			Log.e(e, "boot receiver initial configuration failed");
			return;
		}
	}
	
    private class ServiceWaitThread extends Thread {

        public void run() {
            // Polls readiness every 30 ms with no timeout; an interrupt ends the thread with a
            // RuntimeException, and configuration is then never run.
            while (!WaviPhoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
	                throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            onServiceReady();
            // Drops the receiver's reference once the wait has finished and configuration has been
            // attempted.
            mThread = null;
        }
    }
}
