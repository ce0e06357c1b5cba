package com.lanterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanterio.service.WaviService;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Shared set-up of the calls tests: the app activated against the operator API stand-in (as the
 * activation screen does it through WaviService), connect mode on, the phone service up and
 * registered, and the main screen with its calls tab. Services start for real through the start's
 * Services shadow (the test class says @Config(shadows = Services.class)).
 */
final class CallsApp {
	static final String OWN = "85261234567";

	private CallsApp() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20_000;
		boolean met;
		while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(what, met);
	}

	static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Activated (as the activation screen does it) with connect on; nothing running yet. */
	static void activate(StandInServer server) throws Exception {
		Application app = app();
		Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "hk.belremex.dialer.firebaseinitprovider");
		// the system creates the app's providers at start, on the main thread
		for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PROVIDERS).providers) {
			android.content.ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(p.authority.split(";")[0]);
			if (client != null) client.close();
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		hk.belremex.dialer.start.StartHost.networks("wifi");
		// a device has its id (Robolectric's has none)
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// as the launcher does first: the operator info
		WaviService.initializeApp(app, new com.lanterio.service.data.model.AppListener() { });
		server.state().setSmsVerification(false);
		assertEquals(WaviService.ACTIVATION_SINGLE_STEP_RESULT,
				WaviService.sendActivationRequest(app, OWN, "852", OWN, "852", "852", "").getResult());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_last_manual_mode_on), true).commit();
	}

	/** Activated, connect on, the phone service up and registered. */
	static void ready(StandInServer server) throws Exception {
		activate(server);
		Application app = app();
		app.startForegroundService(new Intent(app, WaviPhoneService.class));
		until("phone service ready", WaviPhoneService::isReady);
		LinphoneManager.getInstance().initialInitFromConf(false);
		until("registered", CallsApp::registered);
	}

	static boolean registered() {
		return WaviPhoneService.isReady() && LinphoneManager.getLc().getDefaultProxyConfig() != null
				&& LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk;
	}

	/** Activated, connect on, the phone service registered, and the main screen up. */
	static ActivityController<MainActivityNew> start(StandInServer server) throws Exception {
		ready(server);
		return openMain();
	}

	/** The main screen, opened as the launcher opens it, with its calls tab. */
	static ActivityController<MainActivityNew> openMain() throws Exception {
		ActivityController<MainActivityNew> main = Robolectric.buildActivity(MainActivityNew.class).setup();
		until("calls tab", () -> main.get().findViewById(R.id.main_dialer_call_button) != null);
		return main;
	}

	static void stop() throws Exception {
		java.lang.reflect.Method m = hk.belremex.dialer.start.Services.class.getDeclaredMethod("destroyAll");
		m.setAccessible(true);
		m.invoke(null);
		FirebaseApp.clearInstancesForTest();
		// the app's process ends: what it kept in static fields goes with it
		ReflectionHelpers.setStaticField(com.lanterio.service.data.AppDataMgr.class, "appInfo", null);
		ReflectionHelpers.setStaticField(Log.class, "logFile", null);
		ReflectionHelpers.setStaticField(Log.class, "mContext", null);
		ReflectionHelpers.setStaticField(Log.class, "mServiceContext", null);
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Types the number on the dial pad's keys. */
	static void dial(Activity a, String number) {
		View pad = a.findViewById(R.id.main_dialer_numpad);
		for (char c : number.toCharArray()) {
			assertTrue(pad.findViewWithTag(String.valueOf(c)).performClick());
		}
	}

	/** Dials +number on the cleared dial pad and calls; the far end rings. */
	static void call(Activity a, String number) throws InterruptedException {
		assertTrue(a.findViewById(R.id.main_dialer_erase_button).performLongClick());
		assertTrue(a.findViewById(R.id.main_dialer_numpad).findViewWithTag("0").performLongClick());
		dial(a, number);
		click(a, R.id.main_dialer_call_button);
		until("ringing", () -> state() == LinphoneCall.State.OutgoingRinging);
		settle();
	}

	/** The activity started since the last call whose class is cls (null: the first with none), or null (others are dropped). */
	static Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
			if (cls == null ? i.getComponent() == null : i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/** Waits for the app to start the activity, and brings it up. */
	static <T extends Activity> T open(Class<T> cls) throws InterruptedException {
		Intent[] in = {null};
		until(cls.getSimpleName() + " started", () -> (in[0] = started(cls)) != null);
		return Robolectric.buildActivity(cls, in[0]).setup().get();
	}

	/** Waits for the newest call history row of the number: "type number". */
	static String historyRow(String number) throws InterruptedException {
		until("history row", () -> lastRow(number) != null);
		return lastRow(number);
	}

	/** The newest call history row of the number: "type number", or null. */
	static String lastRow(String number) {
		try (Cursor c = app().getContentResolver().query(CallHistoryProvider.CONTENT_URI, null, "phone_num=?", new String[] {number}, "_id DESC")) {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("type")) + " " + c.getString(c.getColumnIndexOrThrow("phone_num")) : null;
		}
	}

	/** The message of the dialog showing on top, or null. */
	static String dialogMessage() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) return null;
		android.widget.TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** The state of the SIP core's call, or null. */
	static LinphoneCall.State state() {
		LinphoneCall[] calls = FarEnd.getCore().getCalls();
		return calls.length == 0 ? null : calls[0].getState();
	}
}
