/*
 * Feeds push messages straight into FCMIntentService.onMessageReceived after a real activation
 * against the server rule, then checks the effect of each message type. An SMS push yields an SMS
 * history row. An offline chat push starts XMPPService and posts no notification. A missed-call
 * push posts notification 5, which opens the main screen's history, and yields a call history row.
 * A system message shows its alert text. A new token must reach the server for the activated
 * account.
 */
package com.lanterio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.WaviService;

import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;
import standin.api.ApiState;

/** Pushes as the push service delivers them to the activated app, and a new push token. */
@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    private static final String ME = "85261234567";
    private final Application app = RuntimeEnvironment.getApplication();
    private FCMIntentService fcm;

    @Before
    public void setUp() throws Exception {
        // Robolectric does not create these providers on its own; registering them under their
        // authorities lets contact queries and Firebase initialisation find them.
        Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "hk.belremex.dialer.firebaseinitprovider");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2a9b7d3e4c60");
        // Every test depends on an activated app, so setUp fails right away unless activation
        // answers with the single-step result.
        assertEquals(WaviService.ACTIVATION_SINGLE_STEP_RESULT,
                WaviService.sendActivationRequest(app, ME, "852", ME, "852", "852", null).getResult());
        fcm = Robolectric.buildService(FCMIntentService.class).create().get();
    }

    @After
    public void tearDown() {
        // Robolectric resets app data but not statics, so Firebase instances and the cached
        // statics are dropped here; otherwise the next test's set-up would see them.
        FirebaseApp.clearInstancesForTest();
        com.lanterio.im.ChatHost.freshProcess();
    }

    /**
     * The payload carries only the "type" and "alert" data keys, and the handler runs on the test
     * thread.
     */
    private void push(String type, String alert) {
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).addData("alert", alert).build());
    }

    private Notification notification() {
        // All notifications checked here use id 5; getNotification returns null when nothing was
        // posted under it, which the offline chat test relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
    }

    /**
     * Polls for up to 10 seconds. Each round queries the count, idles the main looper for 100 ms
     * so posted work runs, then sleeps 100 ms. It returns the first non-zero count seen, or 0 once
     * the deadline passes.
     */
    private int rows(Uri uri) throws InterruptedException {
        int n = 0;
        for (long end = System.currentTimeMillis() + 10_000; n == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                n = c.getCount();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return n;
    }

    @Test
    public void sms_fetchesTheMessages() throws Exception {
        standIn.server().state().queueSms("85298765432", ME, "hi by SMS");
        push("SMS", "New SMS");
        assertEquals(1, rows(SmsHistoryProvider.CONTENT_URI));
    }

    @Test
    public void offlineChat_startsTheChatService() {
        push("XMPP_OFFLINE_MSG", "New message");
        // Takes the next service started since the app was set up, so it must be XMPPService for
        // this push.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XMPPService.class.getName(), started.getComponent().getClassName());
        assertNull(notification());
    }

    @Test
    public void missedCall_notifiesOpeningHistory_andSyncsCallHistory() throws Exception {
        standIn.server().state().queueMissedCall(ME, "85298765432", false);
        push("MCN", "Missed call");
        // The notification is read before any waiting, so it must already be posted when
        // onMessageReceived returns.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(1, rows(CallHistoryProvider.CONTENT_URI));
        assertEquals(MainActivityNew.class.getName(), open.getComponent().getClassName());
        // The data string is the package name followed by "/history".
        assertEquals(app.getPackageName() + "/history", open.getDataString());
    }

    @Test
    public void systemMessage_notifies() {
        push("SYS_MSG", "Service notice");
        assertEquals("Service notice", notification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification().contentIntent);
    }

    @Test
    public void newToken_goesToTheServerInAnAppCheck() {
        fcm.onNewToken("token-2");
        ApiState state = standIn.server().state();
        // The token is looked up through the account id the server holds for the activated number,
        // so it must have been sent for that account.
        assertEquals("token-2", state.notificationTokenOf(state.accountIdOf(ME)));
    }
}
