/*
 * Reacts to a broadcast by bringing the app's services back up, but only when the stored app info
 * reports the app as activated. It starts the XMPP service, as a foreground service from Android
 * O, and then reads two boolean preferences to pick a mode. If either preference is true, it makes
 * sure WaviPhoneService is running and, once that service reports ready, runs the LinphoneManager
 * initialisation from configuration. Otherwise it only sets the location receiver alarm. When the
 * phone service is not ready yet, a background thread polls it and finishes the initialisation
 * later, after onReceive has returned.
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

import java.io.PrintWriter;
import java.io.StringWriter;

public class AliveReceiver extends BroadcastReceiver {

    /**
     * Holds the polling thread while WaviPhoneService starts up; the thread clears this field
     * itself once initialisation has run.
     */
    private ServiceWaitThread mThread;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.setContext(context);
        Log.d("alive receiver");

        try
        {
            // An app that is not activated gets nothing from this receiver: no service start and
            // no location alarm.
            boolean activated = AppDataMgr.getAppInfo(context).isActivated();
            if ( activated == false )
            {
                Log.d("alive receiver app not activated");
                return;
            }

            Intent serviceIntent = new Intent(context, XMPPService.class);

            try
            {
                // From Android O the service has to be started as a foreground service. A failure
                // to start it is logged, and the mode handling below still runs.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                {
                    ServiceUtil.startForegroundService(context,serviceIntent);
                }
                else
                {
                    context.startService(new Intent(serviceIntent));
                }
            }
            catch ( Exception e ) {
                Log.d("alive receiver xmpp service start failed " + e.getClass() + " - " + e.getMessage());
            }

            // 현재 모드 확인
            boolean current_mode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_service_mode_actual), false);
            // The actual-mode preference wins; the last-manual-mode preference is read only when
            // it is false. So actual=false with last manual=true still takes the auto branch
            // below.
            if(!current_mode) // 자동이 아니면
            {
                // 이전 모드 확인(수동인지)
                current_mode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_last_manual_mode_on), false);
            }

            if ( current_mode ) // 자동 모드
            {
                Log.d("alive receiver app auto connect ON");
                // 서비스가 아직 만들어지지 않았을 수 있다
                if ( WaviPhoneService.isReady() )
                {
                    onServiceReady();
                }
                else
                {
                    // The service is started first and its readiness is awaited by polling,
                    // because isReady() can stay false for a while after the start request.
                    WaviUtils.startForegroundService(context, new Intent(Intent.ACTION_MAIN).setClass(context, WaviPhoneService.class));

                    mThread = new ServiceWaitThread();
                    mThread.start();
                }
            }
            else // 수동 모드
            {
                Log.d("alive receiver app auto connect OFF");
                // In this branch neither phone service is started; only the location receiver
                // alarm is scheduled.
                LocationReceiver.setLocationReceiverAlarm(context);
            }
        }
        catch(Exception e)
        {
            Log.d("alive receiver exception " + e.getClass() + " - " + e.getMessage());

            // The stack trace is turned into a string so that it goes through the same Log.d
            // channel as the summary line above it.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            Log.d("alive receiver exception " + sStackTrace);
        }
    }

    /**
     * Runs either straight from onReceive when the service is already ready, or on the wait
     * thread; initialisation errors are logged and not passed on.
     */
    private void onServiceReady()
    {
        try
        {
            Log.d("alive receiver service ready");

            LinphoneManager.getInstance().initialInitFromConf(true);
        }
        catch(Exception e)
        {
            Log.d("alive receiver init from conf failed " + e.getClass() + " - " + e.getMessage());
        }
    }

    private class ServiceWaitThread extends Thread {

        @Override
        public void run() {

            // The wait has no time limit and checks every 30 ms. An interrupt ends it by throwing
            // a RuntimeException on this thread, outside onReceive's catch, and onServiceReady is
            // then not reached.
            while (!WaviPhoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            onServiceReady();

            mThread = null;
        }
    }
}
