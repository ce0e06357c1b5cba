/*
 * Covers the main screen. The connect toggle's tag switches between "ON" and "OFF" as the default
 * proxy config's registration state changes. A registrar refusal at start leads to a reset. The
 * add popup opens the new SMS and contacts screens, and the hotel WebView has its own back
 * handling. Registration is read from LinphoneManager's core, and the keep-alive alarm is found by
 * scanning Robolectric's scheduled alarms for one aimed at AliveReceiver. Pages is shadowed here
 * in addition to Services.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;

import com.lanterio.im.SmsCreateActivity;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.start.Services;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;

/** The main screen's connect toggle with the registration state, its add menu, and the hotel page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.class, hk.belremex.dialer.start.Pages.class})
public class MainScreenTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() throws Exception {
		stop();
	}

	private static RegistrationState registration() {
		return LinphoneManager.getLc().getDefaultProxyConfig().getState();
	}

	@Test
	public void connectToggle_unregistersAndRegisters_keepAliveAlarm() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		View toggle = a.findViewById(R.id.history_dialer_toggle_connect_view);
		until("toggle shows on", () -> "ON".equals(toggle.getTag()));
		AlarmManager alarms = a.getSystemService(AlarmManager.class);

		// A disconnect must do four things in order: show a toast, clear the registration,
		// re-enable the toggle showing "OFF", and remove the keep-alive alarm.
		assertTrue(toggle.performClick());
		assertEquals("VOIP Disconnect", ShadowToast.getTextOfLatestToast());
		until("unregistered", () -> registration() == RegistrationState.RegistrationCleared);
		until("toggle shows off", () -> "OFF".equals(toggle.getTag()) && toggle.isEnabled());
		// The read uses true as its default, so the assertion passes only if the click wrote
		// false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(a.getString(R.string.pref_last_manual_mode_on), true));
		assertFalse(aliveAlarm(alarms));

		assertTrue(toggle.performClick());
		assertEquals("VOIP Connect", ShadowToast.getTextOfLatestToast());
		until("registered", () -> registration() == RegistrationState.RegistrationOk);
		until("toggle shows on again", () -> "ON".equals(toggle.getTag()));
		assertTrue(aliveAlarm(alarms));
	}

	@Test
	public void registrationRefused_noUserFound_okResetsApp() throws Exception {
		// The account is activated without starting the app, so the phone service started by hand
		// reads the emptied password at its first registration.
		activate(standIn.server());
		// the SIP password emptied in the SIP settings: at the next start the registrar refuses the account
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(R.string.pref_passwd_key), "").commit();
		app().startForegroundService(new android.content.Intent(app(), WaviPhoneService.class));
		until("phone service ready", WaviPhoneService::isReady);
		MainActivityNew a = openMain().get();
		until("register error shown", () -> "No user found".equals(dialogMessage()));
		((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button resets the app: it must leave the account not activated and the main
		// screen finishing.
		settle();
		assertFalse(AppDataMgr.getAppInfo(a).isActivated());
		assertTrue(a.isFinishing());
	}

	/** The add menu: New SMS opens the new SMS screen; on the contacts tab, New contact opens the contacts app. */
	@Test
	public void addMenu_newSmsOpensNewSms_newContactOpensContacts() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		addMenu(a, "New SMS");
		assertNotNull(started(SmsCreateActivity.class));
		// Tab index 2 is where the add menu offers New contact.
		a.tabLayout.getTabAt(2).select();
		addMenu(a, "New contact");
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, started(null).getType());
	}

	/** Opens the main screen's add menu and taps the row that shows text. */
	private static void addMenu(MainActivityNew a, String text) {
		click(a, R.id.main_activity_add);
		ArrayList<View> rows = new ArrayList<>();
		// findViewsWithText searches the content of Robolectric's latest popup window, and exactly
		// one view may match. The click then goes to that view's parent, the row.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, rows.size());
		assertTrue(((View) rows.get(0).getParent()).performClick());
	}

	/** Whether the 30 s keep-alive alarm (AliveReceiver) is set. */
	private static boolean aliveAlarm(AlarmManager alarms) {
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm s : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms whose saved intent has no component are skipped. A match is by
			// AliveReceiver's fully qualified class name.
			android.content.Intent i = shadowOf(s.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(AliveReceiver.class.getName())) return true;
		}
		return false;
	}

	@Test
	public void hotelPage_getsAccountLanguageToken_backGoesThroughItsPages() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		click(a, R.id.main_activity_hotel);
		HotelActivity hotel = open(HotelActivity.class);
		AppInfo info = AppDataMgr.getAppInfo(a);
		// The expected address is built from the account id, the default locale and the access
		// token, joined in that order as query parameters.
		assertEquals("https://hotel.provider.example/index/index.html?uid=" + info.getAccountId() + "&lan=" + Locale.getDefault()
				+ "&accessToken=" + info.getAccessToken(), shadowOf((WebView) hotel.findViewById(R.id.hotel_webview_web)).getLastLoadedUrl());
		WebView web = hotel.findViewById(R.id.hotel_webview_web);
		String first = web.getUrl();
		// Loading a second page gives the WebView a back history. The first back key returns to
		// the first URL and keeps the screen open, and the second back key finishes it.
		web.loadUrl("https://hotel.provider.example/rooms.html"); // a link followed
		assertTrue(web.requestFocus());
		hk.belremex.dialer.start.Task.backKey(hotel);
		assertEquals(first, web.getUrl());
		assertTrue(!hotel.isFinishing());
		hk.belremex.dialer.start.Task.backKey(hotel);
		assertTrue(hotel.isFinishing());
	}
}
