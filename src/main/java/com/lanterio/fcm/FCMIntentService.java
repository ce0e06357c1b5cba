/*
 * Receives Firebase Cloud Messaging pushes and acts on their data payload, posting a notification,
 * starting the chat service, or starting a background sync. It also re-sends the device's push
 * token to the backend when the token is refreshed. onMessageReceived reads the "alert" text and
 * the "type" key and passes both to showNotification and then to performSyncData. The type decides
 * whether a notification is posted, what tapping it opens, and which sync runs. onNewToken goes
 * through sendRegistrationToServer, which only acts while a stored preference flag is true and
 * clears that flag after the request returns.
 */
package com.lanterio.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanterio.im.service.XMPPService;
import com.lanterio.permission.PermissionUtils;
import com.lanterio.service.WaviConstant;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rest.WaviRmiRestSvc;
import com.lanterio.service.rmi.AppCheckReq;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import java.util.Locale;

public class FCMIntentService extends FirebaseMessagingService {

    private ServiceConnection serviceConnection;
    /**
     * Every notification posted here uses this one fixed id, so a newer push replaces the previous
     * notification instead of stacking a second one.
     */
    private static final int VMMCN_NOTIF_ID = 5;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("fcm", "FCM From: " + remoteMessage.getFrom());
        Log.e("fcm", "FCM intent service received");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e("fcm", "FCM data payload: " + remoteMessage.getData());

            // Either key may be absent and come back null; a null type falls through to a plain
            // notification with no tap action, and performSyncData then does nothing.
            String messageBody = remoteMessage.getData().get("alert");
            String type = remoteMessage.getData().get("type");
            // The notification is handled first on the messaging callback thread, and the sync
            // then runs on its own thread; both happen for the same push whatever the notification
            // step did.
            showNotification(getApplicationContext(), messageBody, type);
            performSyncData(messageBody, type);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e("fcm", "FCM Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void showNotification(Context context, String messageBody, String type) {
        // Notification channels exist only on Android 8 (API 26) and later, so the channel helper
        // is called only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PermissionUtils.createChannelHigh(context);
        }
        // The builder is prepared before the type is checked; branches that return early simply
        // drop it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "belremex_notification_channel")
                .setSmallIcon(R.drawable.app_notification_vmmcn)
                .setContentTitle(context.getString(R.string.string_app_name))
                .setContentText(messageBody)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        if (type != null) {
            // SMS pushes post nothing here; their only effect is the SMS sync in performSyncData.
            if (type.equals("SMS")) {
                return;
            } else if (type.equals("XMPP_OFFLINE_MSG")) { //start xmpp service for receive offline messages
                // Offline chat pushes never post a notification; the chat service is started only
                // when the stored app info is activated, and otherwise the push is ignored here.
                AppInfo appInfo = AppDataMgr.getAppInfo(context);
                if (!appInfo.isActivated()) {
                    return;
                }

                Intent newServiceIntent = new Intent(context, XMPPService.class);

                // Android 8 and later restrict background service starts, so the foreground-start
                // helper is used on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceUtil.startForegroundService(context, newServiceIntent);
                } else {
                    Intent intent = new Intent(newServiceIntent);
                    context.startService(intent);
                }
                return;
            } else if (type.equals("SYS_MSG")) {
                // Tapping opens the main activity with a data URI ending in "/history";
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12+, and
                // FLAG_UPDATE_CURRENT reuses the request-code-0 PendingIntent with this intent's
                // data.
                Intent myIntent = new Intent(context, MainActivityNew.class);
                myIntent.setData(Uri.parse(context.getPackageName() + "/history"));
                mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, myIntent,
                        PendingIntent.FLAG_IMMUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT));

            } else if (type.equals("VM") || type.equals("MCN") || type.equals("CFMCN")) {
                // VM, MCN and CFMCN get the same history tap action as SYS_MSG; any other non-null
                // type shows the alert text with no tap action.
                Intent myIntent = new Intent(context, MainActivityNew.class);
                myIntent.setData(Uri.parse(context.getPackageName() + "/history"));
                mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, myIntent,
                        PendingIntent.FLAG_IMMUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT));

            }
        }

        // Any failure while posting is swallowed, so onMessageReceived still goes on to
        // performSyncData.
        try {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(VMMCN_NOTIF_ID, mBuilder.build());

        } catch (Exception e) {

        }
    }

    /**
     * Each push starts its own thread, and none is tracked or joined, so two pushes can sync at
     * the same time.
     */
    private void performSyncData(String messageBody, String type) {
        new Thread() {
            public void run() {
                try {
                    // Only SMS and the VM, MCN and CFMCN types sync; SYS_MSG, XMPP_OFFLINE_MSG,
                    // unknown and null types skip both calls.
                    if ("SMS".equals(type)) {
                        WaviService.syncSMS(FCMIntentService.this, messageBody);
                    } else if (!"SYS_MSG".equals(type)
                            && ("VM".equals(type) || "MCN".equals(type) || "CFMCN".equals(type))) {
                        WaviService.syncCallHistory(FCMIntentService.this, messageBody);
                    }

                } catch (RemoteException e) {
                    // A RemoteException skips the completion log; other exceptions are not caught
                    // here and end the thread.
                    Log.e("fcm", "fcm sync failed for type " + type, e);
                    return;

                }
                Log.e("fcm", "fcm service complete");
            }
        }.start();
    }

    @Override
    public void onDestroy() {

        // Unbinding errors are ignored so that super.onDestroy always runs.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("FCM", "Refreshed token received");

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Precondition: the last-step flag must be true; until then a refreshed token is dropped
        // and is not retried from this method.
        if(!(prefs.getBoolean(getResources().getString(com.lanterio.main.R.string.pref_app_info_done_last_step),false))) {
            return; // last app checkin not completed.
        }

        try {
            com.lanterio.Log.i("Now Only Trigger Refreshed Token");
            AppInfo appInfo = AppDataMgr.getAppInfo(this);

            // The request combines stored AppInfo with build data; deviceLang upper-cases the
            // default locale, e.g. en_US becomes "EN_US".
            AppCheckReq appCheckReq = new AppCheckReq();
            appCheckReq.setUsername(appInfo.getAccountId());
            appCheckReq.setRegMsisdn(appInfo.getMsisdn());
            appCheckReq.setDeviceType("Android");
            appCheckReq.setModel(Build.MODEL);
            appCheckReq.setOsVersion(Build.VERSION.RELEASE);
            appCheckReq.setDeviceId(appInfo.getDeviceId());
            appCheckReq.setSimInfo(appInfo.getSimInfo());
            appCheckReq.setAppVersion(getString(R.string.string_internal_version_name));
            appCheckReq.setDeviceLang(Locale.getDefault().toString().toUpperCase(Locale.getDefault()));
            appCheckReq.setServiceName("BelremexVoip");
            appCheckReq.setOperatorId("dsip_belremex_hk");
            appCheckReq.setNotificationToken(token);

            com.lanterio.Log.i("[Resend]AppCheckReq:" + appCheckReq.toString());
            // The call is made on the current thread with the REST timeout; if it throws, the
            // catch skips the flag reset below and the flag stays true.
            new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(appInfo), WaviConstant.REST_TIMEOUT_MILI)
                    .invokeAppCheckReq(this, appCheckReq, appInfo.getAccessToken());

            // Once the call returns, the flag is cleared, so later token refreshes are dropped
            // until something sets it again; commit writes synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getResources().getString(com.lanterio.main.R.string.pref_app_info_done_last_step), false);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
