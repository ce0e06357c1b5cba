/*
 * Drives the broadcast receivers and alarms. Boot and AliveReceiver must bring the phone service
 * up and register. Phone-state broadcasts end an active SIP call and turn away rings while the
 * phone is off hook. Network changes made through StartHost unregister and re-register.
 * LocationReceiver posts a notice once after the position moves to another country. The alarms are
 * fired through their own PendingIntents. Maps.Places is shadowed, so a position set with
 * Maps.position resolves to the country and place given to Maps.Places.at.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.start.Maps;
import hk.belremex.dialer.start.Services;
import hk.belremex.dialer.start.StartHost;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInRule;

/** Boot and keep-alive bring the phone service up and register; a GSM call ends SIP calls; network changes; the alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.class, Maps.Places.class})
public class ReceiversTest {

	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() throws Exception {
		stop();
	}

	@Test
	public void bootAndAlive_startServiceAndRegister() throws Exception {
		activate(standIn.server());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		until("registered after boot", CallsApp::registered);
		// Between the two checks, stop() is called, so the second registration has to come from
		// the AliveReceiver call alone.
		stop();
		new AliveReceiver().onReceive(app(), new Intent(app(), AliveReceiver.class));
		until("registered after the keep-alive alarm", CallsApp::registered);
	}

	private static void gsm(String state) throws InterruptedException {
		// The broadcast's EXTRA_STATE stands for the GSM call state, such as OFFHOOK or IDLE.
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		settle();
	}

	@Test
	public void gsmCall_endsSipCall_busyForIncoming() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		call(a, "85291234567");
		FarEnd.answer();
		settle();
		// Going off hook must end the answered SIP call. A ring during the GSM call then leaves no
		// call on FarEnd's core and a "rejected" row. Only after IDLE does a ring reach
		// IncomingReceived.
		gsm(TelephonyManager.EXTRA_STATE_OFFHOOK);
		until("SIP call ended", () -> FarEnd.getCore().getCallsNb() == 0);
		FarEnd.ring("+85298765432");
		settle();
		assertEquals(0, FarEnd.getCore().getCallsNb());
		until("declined while on GSM", () -> ("rejected +85298765432").equals(lastRow("+85298765432")));
		gsm(TelephonyManager.EXTRA_STATE_IDLE);
		FarEnd.ring("+85298765432");
		settle();
		assertEquals(LinphoneCall.State.IncomingReceived, state());
	}

	@Test
	public void networkLost_unregistersConnectError_networkBack_registersDismisses() throws Exception {
		start(standIn.server());
		// Losing the network must unregister and show "Network disconnected". Wi-Fi must register
		// again, dismiss the dialog (dialogMessage() is null) and leave the phone service ready.
		StartHost.network("none");
		until("unregistered", () -> !CallsApp.registered());
		until("connect error shown", () -> "Network disconnected".equals(dialogMessage()));
		StartHost.network("wifi");
		until("registered again", CallsApp::registered);
		until("connect error dismissed", () -> dialogMessage() == null);
		assertTrue(WaviPhoneService.isReady());
	}

	@Test
	public void wifiOnly_mobileDataUnregisters_wifiRegisters() throws Exception {
		start(standIn.server());
		// The Wi-Fi-only preference is committed before the network switch, so the switch to
		// mobile data is what unregisters.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(hk.belremex.dialer.R.string.pref_wifi_only_key), true).commit();
		StartHost.network("mobile");
		until("unregistered on mobile data", () -> !CallsApp.registered());
		StartHost.network("wifi");
		until("registered on Wi-Fi", CallsApp::registered);
	}

	/** The device is in Tokyo. */
	private static void inJapan() {
		Maps.Places.at(35.68, 139.69, "JP", "Tokyo");
		Maps.position(35.68, 139.69);
	}

	@Test
	public void location_inAnotherCountry_noticeOnce_notAtHome() throws Exception {
		activate(standIn.server());
		Maps.Places.at(22.28, 114.16, "HK", "Central, Hong Kong");
		Maps.position(22.28, 114.16);
		android.app.NotificationManager nm = app().getSystemService(android.app.NotificationManager.class);
		// Three checks in turn show the notice comes once: an HK position posts nothing, Tokyo
		// posts one notification, and after cancelAll the same Tokyo position posts none again.
		new LocationReceiver().onReceive(app(), new Intent(app(), LocationReceiver.class));
		assertEquals(0, org.robolectric.Shadows.shadowOf(nm).size());
		inJapan();
		new LocationReceiver().onReceive(app(), new Intent(app(), LocationReceiver.class));
		assertEquals(1, org.robolectric.Shadows.shadowOf(nm).size());
		nm.cancelAll();
		new LocationReceiver().onReceive(app(), new Intent(app(), LocationReceiver.class));
		assertEquals(0, org.robolectric.Shadows.shadowOf(nm).size());
	}

	/** Fires the scheduled alarm of the receiver as the system does. */
	private static void fire(Class<?> receiver) throws Exception {
		android.app.AlarmManager am = app().getSystemService(android.app.AlarmManager.class);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm s : org.robolectric.Shadows.shadowOf(am).getScheduledAlarms()) {
			Intent i = org.robolectric.Shadows.shadowOf(s.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) {
				s.operation.send();
				settle();
				return;
			}
		}
		throw new AssertionError("no alarm for " + receiver.getSimpleName());
	}

	@Test
	public void alarms_locationWhileOff_keepAliveWhileOn_delivered() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		inJapan();
		android.view.View toggle = a.findViewById(hk.belremex.dialer.R.id.history_dialer_toggle_connect_view);
		until("toggle on", () -> "ON".equals(toggle.getTag()));
		assertTrue(toggle.performClick());
		until("toggle off", () -> "OFF".equals(toggle.getTag()) && toggle.isEnabled());
		// connect off: the location is checked every five minutes
		fire(LocationReceiver.class);
		android.app.NotificationManager nm = app().getSystemService(android.app.NotificationManager.class);
		// With connect off and the position in Tokyo, the fired location alarm must post
		// LOCATION_NOTIF_ID.
		assertTrue(org.robolectric.Shadows.shadowOf(nm).getNotification(LocationReceiver.LOCATION_NOTIF_ID) != null);
		assertTrue(toggle.performClick());
		until("toggle on again", () -> "ON".equals(toggle.getTag()));
		// connect on: the keep-alive brings the phone service back and registers
		app().stopService(new Intent(app(), WaviPhoneService.class));
		assertTrue(!WaviPhoneService.isReady());
		fire(AliveReceiver.class);
		until("registered by the keep-alive", CallsApp::registered);
	}
}
