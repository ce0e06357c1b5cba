package com.lanterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.firebase.provider.FirebaseInitProvider;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.activity.MainActivityNew;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * An app activated the way the activation screen does it (operator info, then a one-step
 * activation of the number through WaviService) against the stand-in, and the host's waits.
 */
public final class ActivatedApp {
	private ActivatedApp() {
	}

	/** A phone on mobile data, its networks named as a device names them (Robolectric's have no type name). */
	public static void mobileData() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	/** The device's providers, then the activation of number (country code 852). */
	public static AppInfo activate(String number) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WaviService.resetAppInfo(app); // a fresh install: no app info cached by an earlier test in this JVM
		mobileData();
		Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "hk.belremex.dialer.firebaseinitprovider");
		// the app's own providers, made on the main thread as at process start
		Robolectric.setupContentProvider(RosterProvider.class, RosterProvider.AUTHORITY);
		Robolectric.setupContentProvider(GroupProvider.class, GroupProvider.AUTHORITY);
		Robolectric.setupContentProvider(ChatProvider.class, ChatProvider.AUTHORITY);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
		assertTrue(WaviService.initializeApp(app, null));
		assertEquals(-1, WaviService.sendActivationRequest(app, "852" + number, "852", "852" + number, "852", "852", "").getResult());
		AppInfo ai = AppDataMgr.getAppInfo(app);
		assertTrue(ai.isActivated());
		return ai;
	}

	/** The main screen, as the launcher opens it after activation (its XMPP service bound as the system would). */
	public static MainActivityNew main() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// a fresh process: no SIP core or main screen left by an earlier test in this JVM
		LinphoneManager.destroy();
		ReflectionHelpers.setStaticField(MainActivityNew.class, "instance", null);
		Robolectric.buildService(WaviPhoneService.class, new Intent(Intent.ACTION_MAIN).setClass(app, WaviPhoneService.class))
				.create().startCommand(0, 1);
		until("phone service ready", WaviPhoneService::isReady);
		xmppService();
		MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class,
				new Intent(app, MainActivityNew.class)).setup().get();
		until("main screen up", MainActivityNew::isInstanciated);
		return main;
	}

	/** The host's part of binding: XMPPService is created and bound as the system would. */
	public static void xmppService() {
		Application app = RuntimeEnvironment.getApplication();
		XMPPService svc = Robolectric.buildService(XMPPService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
				svc.onBind(new Intent(app, XMPPService.class)));
	}

	/**
	 * Leaves the JVM as a fresh install found it (for the next test class): no cached app info,
	 * SIP core, phone service or main screen.
	 */
	public static void cleanUp() {
		WaviService.resetAppInfo(RuntimeEnvironment.getApplication());
		LinphoneManager.destroy();
		ReflectionHelpers.setStaticField(WaviPhoneService.class, "instance", null);
		ReflectionHelpers.setStaticField(MainActivityNew.class, "instance", null);
	}

	/** Runs the main looper until the condition holds (worker threads post to it). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20_000;
		boolean met;
		while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what, met);
	}

	/** The activity started since the last call whose class is cls, or null (others are dropped). */
	public static Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/** Starts the activity of the intent as the system would and brings it up. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The choice at position of the latest single-choice dialog. */
	public static void choose(int position) {
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialog();
		shadowOf(d.getListView()).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
