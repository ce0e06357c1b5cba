/*
 * Drives the launcher flow end to end under Robolectric. Each test resets static state in setUp,
 * installs what host() supplies, launches LauncherActivity through launch(), then plays the
 * system's part itself: it answers permission requests and dialogs, and builds each next activity
 * from the intent the previous one recorded. Work done off the main thread is awaited by until(),
 * which advances the main looper in 100 ms steps for up to 30 seconds of real time. Results move
 * back between activities through returnResult(). The rule's ApiState decides what the operator
 * API answers, such as SMS verification, the app check status and the latest version.
 */
package com.lanterio.launcher;

import static com.lanterio.ActivatedApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanterio.ActivatedApp;
import com.lanterio.OtherWebActivity;
import com.lanterio.WaviPhoneService;
import com.lanterio.activation.ActivationCountryCodeActivity;
import com.lanterio.activation.ActivationMsisdnActivity;
import com.lanterio.im.ProfileActivity;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;
import standin.api.ApiState;

/**
 * The app as its users start it: LauncherActivity from the launcher icon against the operator API
 * stand-in, each screen it opens built with the intent it started, results handed back as the
 * system does. Chat login may fail (no XMPP server needed).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * One server for the whole class, started by the rule; setUp puts its app check status back to
	 * 200 and clears its latest version before each test.
	 */
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	/**
	 * The seven runtime permissions answerPermissions reports on; its results array is sized from
	 * this array, and the relaunch test grants the same set up front.
	 */
	static final String[] PERMISSIONS = {
		Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/** What the device does at start-up that Robolectric does not. */
	public static void host() {
		// Registers a contacts provider under the platform contacts authority, so ContactsContract
		// queries resolve in the test process, such as the hotline lookup in the activation test.
		Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY);
		// FirebaseInitProvider normally runs from the manifest at process start; setting it up
		// here initialises the default FirebaseApp, which tearDown clears after each test.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "hk.belremex.dialer.firebaseinitprovider");
		// Every media source reports a 3000 ms duration and no preparation delay, so anything the
		// app plays can prepare under ShadowMediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		hk.belremex.dialer.start.StartHost.networks("mobile"); // a phone on mobile data
	}

	/** The host's data folder as a device has it: the app's chat database at /data/data/<package>/databases. */
	public static void deviceDataFolder(Application app) throws Exception {
		Path data = RuntimeEnvironment.getTempDirectory().create("device-data");
		Path databases = Files.createDirectories(data.resolve("data/" + app.getPackageName() + "/databases"));
		// Links the conventional path to the file getDatabasePath returns, so a path built from
		// the data directory and the package name reaches the same database the app opens.
		Files.createSymbolicLink(databases.resolve("BELREMEX_IM.db"), app.getDatabasePath("BELREMEX_IM.db").toPath());
		// Replaces Environment's static data directory, so Environment.getDataDirectory() returns
		// the new folder; being static, it stays changed until something sets it again.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data.toFile());
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// Thirty seconds of wall-clock time, not looper time: idleFor moves the paused looper's
		// clock, but background threads run in real time, hence the sleep below.
		long deadline = System.currentTimeMillis() + 30_000;
		boolean met;
		// The condition is evaluated before the deadline on every pass, and its last value is what
		// gets asserted, so a condition that turns true on the final check still passes.
		while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
			// Each pass moves the main looper's clock on by 100 ms and runs whatever became due,
			// including delayed posts; the 20 ms sleep then lets worker threads post more.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what, met);
	}

	/** The launcher as the launcher icon starts it, past its 500 ms permission check. */
	static ActivityController<LauncherActivity> launch() {
		// ACTION_MAIN with CATEGORY_LAUNCHER is the intent the home screen sends, so the activity
		// sees the same intent it gets on a device.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		// setup() runs create, start, post-create, resume and visible in order.
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
		// 600 ms covers the activity's 500 ms delayed permission check with 100 ms to spare;
		// without it, no permission request has been made yet when the test looks for one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return c;
	}

	/**
	 * For a grant, the permissions are granted on the shadow application first, so later
	 * permission checks agree with the reported results; for a denial nothing is granted and every
	 * result is PERMISSION_DENIED.
	 */
	static void answerPermissions(LauncherActivity a, boolean grant) {
		int[] results = new int[PERMISSIONS.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		a.onRequestPermissionsResult(98, PERMISSIONS, results);
	}

	/**
	 * Reads an AlertDialog's body through the platform message view id; it returns null when there
	 * is no such view, which the until() conditions treat as not yet matching.
	 */
	static String message(Dialog d) {
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** The host's part of binding: XMPPService is created and bound as the system would. */
	static void xmppHost() {
		Application app = RuntimeEnvironment.getApplication();
		// Creates the service through Robolectric and registers its binder for its component name,
		// so a bindService from the app during the flow connects to this instance.
		XMPPService svc = Robolectric.buildService(XMPPService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
				svc.onBind(new Intent(app, XMPPService.class)));
	}

	/** The host's part of a service start: the phone service the app asked for is created and started. */
	static void startPhoneService() {
		Intent i;
		// Each getNextStartedService call removes one intent, so services started before the phone
		// service are consumed and dropped; if none is the phone service, nothing is started.
		while ((i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(WaviPhoneService.class.getName())) {
				// Flags 0 and start id 1, as for the first start of a service.
				Robolectric.buildService(WaviPhoneService.class, i).create().startCommand(0, 1);
				return;
			}
		}
	}

	/** The result an activity finished with, handed to the activity that started it. */
	static void returnResult(Activity from, Activity to, Intent started) {
		// The result is taken only once the activity has called finish(), when its result code and
		// data are final.
		assertTrue(from.isFinishing());
		// receiveResult matches this intent against those the target started for a result to find
		// the request code, then calls its onActivityResult; so the intent must be the one the
		// target actually started.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Before
	public void setUp() {
		// a new process: no launcher yet, app info not yet read
		ReflectionHelpers.setStaticField(LauncherActivity.class, "instance", null);
		// Clearing the cached AppInfo makes AppDataMgr read it from storage again, so nothing
		// cached by an earlier test leaks in.
		ReflectionHelpers.setStaticField(AppDataMgr.class, "appInfo", null);
		standIn.server().state().setAppCheckStatus(null, 200, null);
		// With an empty latest version no update is offered; the relaunch test sets a newer one
		// for its 200 case only.
		standIn.server().state().setLatestAppVersion("");
		// Runs before every test, because Robolectric gives each test a fresh application and
		// tearDown clears the Firebase instances.
		host();
	}

	@After
	public void tearDown() {
		// FirebaseApp instances live in a static registry; clearing it lets the next test's
		// FirebaseInitProvider register the default app again.
		FirebaseApp.clearInstancesForTest();
	}

	static Intent waitForStart(Class<?> cls) throws InterruptedException {
		// A one-element array carries the found intent out of the lambda, which may only change
		// the contents of an effectively final variable.
		Intent[] found = {null};
		until(cls.getSimpleName() + " started", () -> (found[0] = started(cls)) != null);
		return found[0];
	}

	/**
	 * The most recent dialog shown, which may already be dismissed; tests therefore check its
	 * message, since an older dialog stays latest until a new one appears.
	 */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void launch_asksPermissions_wipesProviders_getsOperatorInfo_opensActivation() throws Exception {
		// One incoming call row is stored before launch; the count of 0 at the end shows the
		// launcher emptied the call history on its way to activation.
		ContentValues row = new ContentValues();
		row.put("type", "in");
		row.put("start_time", 1L);
		row.put("phone_num", "85261234567");
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallHistoryProvider.CONTENT_URI, row);
		LauncherActivity a = launch().get();
		// The request was made during launch()'s 600 ms wait; answerPermissions needs it to have
		// been made.
		assertNotNull(shadowOf(a).getLastRequestedPermission());
		answerPermissions(a, true);
		// idle() runs what the permission result posted, including the overlay prompt dialog
		// clicked next.
		shadowOf(Looper.getMainLooper()).idle();
		// the overlay prompt, once: cancel goes on without it
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Polled rather than read at once, because activation is started only after work off the
		// main thread.
		waitForStart(ActivationMsisdnActivity.class);
		Cursor c = a.getContentResolver().query(CallHistoryProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void activation_countryNumberSmsCode_hotline_web_profile_phoneService_mainScreen_thenRelaunch() throws Exception {
		ApiState state = standIn.server().state();
		// With this set, the Activation reply asks for an SMS code, so the form goes through the
		// code step; the server keeps each code it sends for lastSmsCode().
		state.setSmsVerification(true);
		// Registered before launch, so any bindService to XMPPService during the flow connects to
		// this instance.
		xmppHost();
		ActivityController<LauncherActivity> first = launch();
		LauncherActivity launcher = first.get();
		answerPermissions(launcher, true);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent activation = waitForStart(ActivationMsisdnActivity.class);
		// The form is built from the intent the launcher started, so returnResult can later hand
		// its result back under the launcher's request code.
		ActivationMsisdnActivity form = Robolectric.buildActivity(ActivationMsisdnActivity.class, activation).setup().get();

		// an empty number
		form.findViewById(R.id.activation_code_button).performClick();
		// idle() runs the click's posted work, so the error dialog is shown before its message is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(form.getString(R.string.string_error_input_min_digit), message(dialog()));

		// the country
		form.findViewById(R.id.activation_phone_country_code_layout).performClick();
		Intent countryIntent = started(ActivationCountryCodeActivity.class);
		ActivationCountryCodeActivity countries = Robolectric.buildActivity(ActivationCountryCodeActivity.class, countryIntent).setup().get();
		// Item 4 of the country list, which the assertion below shows carries dialling code 1.
		shadowOf((ListView) countries.findViewById(R.id.activation_cc_list)).performItemClick(4);
		// returnResult first asserts that the list finished itself on the item click, then
		// delivers the chosen country to the form.
		returnResult(countries, form, countryIntent);
		assertEquals("1", ((TextView) form.findViewById(R.id.activation_country_code_no)).getText().toString());

		// the number, the code by SMS
		((EditText) form.findViewById(R.id.activation_phone_input)).setText("2025550123");
		form.findViewById(R.id.activation_code_button).performClick();
		// The code request runs in the background; the server's record of the last code sent is
		// the sign that it got through.
		until("the SMS code sent", () -> state.lastSmsCode() != null);
		EditText code = form.findViewById(R.id.activation_code_input);
		// Any six digits except the code sent: 111111 if the code happens to be 000000, otherwise
		// 000000, so a refusal is certain.
		code.setText(state.lastSmsCode().equals("000000") ? "111111" : "000000");
		form.findViewById(R.id.activation_code_button_next).performClick();
		// The refusal reaches the form as this dialog message, and the form stays open for a
		// second try.
		until("wrong code refused", () -> dialog() != null && "Incorrect verification code".equals(message(dialog())));
		code.setText(state.lastSmsCode());
		form.findViewById(R.id.activation_code_button_next).performClick();
		// A correct code makes the form finish with RESULT_OK and store the account id the server
		// has for the full number, country code first.
		until("activated", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(state.accountIdOf("12025550123"), AppDataMgr.getAppInfo(form).getAccountId());
		// Delivers RESULT_OK to the launcher, which goes on to add the hotline contact and open
		// the FAQ page.
		returnResult(form, launcher, activation);

		// the hotline contact, the FAQ page, no backup: the profile
		Cursor hotline = launcher.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode("+85200000000")), null, null, null, null);
		// Exactly one device contact matches the hotline number, so activation added it once.
		assertEquals(1, hotline.getCount());
		hotline.close();
		Intent web = started(ActivationWebActivity.class);
		ActivityController<ActivationWebActivity> webPage = Robolectric.buildActivity(ActivationWebActivity.class, web).setup();
		// Finishing without setResult returns RESULT_CANCELED to the launcher.
		webPage.get().finish();
		returnResult(webPage.get(), launcher, web);
		// idle() lets the launcher act on that result before the profile intent is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent profileIntent = started(ProfileActivity.class);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
		profile.finish();
		returnResult(profile, launcher, profileIntent);

		// the phone service, the main screen with its three tabs
		startPhoneService();
		Intent main = waitForStart(MainActivityNew.class);
		// The launcher finishes itself once it has started the main screen.
		assertTrue(launcher.isFinishing());
		ActivityController<MainActivityNew> screen = Robolectric.buildActivity(MainActivityNew.class, main).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, screen.get().tabLayout.getTabCount());

		// closed and launched again, the data kept: the app check, no activation, the main screen
		first.destroy();
		screen.destroy();
		ActivityController<LauncherActivity> again = launch();
		waitForStart(MainActivityNew.class);
		until("the launcher closes", again.get()::isFinishing); // the app check's worker thread starts the screen, then finishes
		again.destroy();
	}

	/** The terms link opens the terms page for its result; accepted there, activation follows. */
	@Test
	public void termsLink_opensTermsPage_okGoesOnToActivation() throws Exception {
		LauncherActivity a = launch().get();
		// The link works before any permission answer, and the terms page is started for a result.
		a.findViewById(R.id.launcher_tnc_link).performClick();
		Intent terms = started(OtherWebActivity.class);
		// The extra's key is a string resource of the main module, looked up through the activity.
		assertEquals(OtherWebActivity.InfoType.INFO_TNC, terms.getSerializableExtra(a.getString(com.lanterio.main.R.string.argument_web_info_type_key)));
		// RESULT_OK with no data stands for acceptance; activation is then awaited below.
		shadowOf(a).receiveResult(terms, Activity.RESULT_OK, null);
		waitForStart(ActivationMsisdnActivity.class);
	}

	/** After the account is deleted, the activation screen shows the number it had, the country by name too. */
	@Test
	public void accountDeleted_activationShowsSavedNumberAndCountryName() throws Exception {
		// Stores an activated account for this local number; resetAppInfo then clears the
		// activation, and the assertions below show that the number and the 852 country code
		// survive it.
		ActivatedApp.activate("61234571");
		WaviService.resetAppInfo(RuntimeEnvironment.getApplication());
		LauncherActivity a = launch().get();
		answerPermissions(a, true);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ActivationMsisdnActivity form = Robolectric.buildActivity(ActivationMsisdnActivity.class, waitForStart(ActivationMsisdnActivity.class)).setup().get();
		// No country is picked on this form; both the code and its name come from what was saved.
		assertEquals("852", ((TextView) form.findViewById(R.id.activation_country_code_no)).getText().toString());
		assertEquals("Hong Kong", ((TextView) form.findViewById(R.id.activation_country_code_name)).getText().toString());
		assertEquals("61234571", ((EditText) form.findViewById(R.id.activation_phone_input)).getText().toString());
	}

	/** An activation error outside the codes the screen handles shows the operator's message. */
	@Test
	public void activationRefused_showsOperatorMessage() throws Exception {
		// Built directly, with no intent and no launcher, since only the code request is under
		// test.
		ActivationMsisdnActivity form = Robolectric.buildActivity(ActivationMsisdnActivity.class).setup().get();
		((EditText) form.findViewById(R.id.activation_phone_input)).setText("61234572");
		// Sets the status and message of the server's next refusal, which the click below
		// triggers.
		standIn.server().state().refuseNext(503, "The service is busy");
		form.findViewById(R.id.activation_code_button).performClick();
		until("refusal shown", () -> dialog() != null && "The service is busy".equals(message(dialog())));
	}

	@Test
	public void permissionRefused_saysSoAndCloses() throws Exception {
		LauncherActivity a = launch().get();
		// Every permission is denied, with no grant on the shadow application.
		answerPermissions(a, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Compared with the string resource, so the check holds in any locale; this dialog is a
		// framework AlertDialog, unlike the appcompat ones the other tests cast to, and the wrong
		// cast would throw.
		assertEquals(a.getString(R.string.scan_warning_never_ask_again), message(dialog()));
		((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the warning finishes the launcher.
		assertTrue(a.isFinishing());
	}

	/**
	 * Update, exit and deactivate, as the operator answers the app check of an activated app; and
	 * an update when it names a newer version than the app's.
	 */
	@Test
	public void relaunch_appCheckRefused_updateExitDeactivate_newerVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions granted and the permission screen marked as shown, so no permission request
		// or overlay prompt needs answering before the app check.
		shadowOf(app).grantPermissions(PERMISSIONS);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(com.lanterio.main.R.string.pref_permission_display_key), true).commit();
		ApiState state = standIn.server().state();
		// Paired by index with the dialog texts: 402 asks for an update, 417 says the service is
		// unavailable, 403 reports deactivation, and 200 with a newer version shows the app's own
		// update message.
		int[] statuses = {402, 417, 403, 200};
		String[] messages = {"Please update the app", "The service is not available", "Your account has been deactivated",
				app.getString(R.string.string_update_message)};
		for (int i = 0; i < statuses.length; i++) {
			// Each pass commits a fresh activated AppInfo and registers the same account with a
			// new token, so the deactivation after 403 does not carry into the next pass.
			AppInfo info = new AppInfo();
			info.setActivated(true);
			info.setApiServer1Addr("api.service.example");
			info.setApiServerPort(443);
			info.setAccountId("85290001234");
			info.setAccessToken("token-" + i);
			AppDataMgr.commitAppInfo(app, info);
			state.addAccount("85290001234", "token-" + i);
			state.setAppCheckStatus(null, statuses[i], null);
			// Only the 200 pass names a newer version; the others clear it, so the status alone
			// decides the dialog.
			state.setLatestAppVersion(statuses[i] == 200 ? "v9.0.1" : "");

			ActivityController<LauncherActivity> c = launch();
			String expected = messages[i];
			// The dialog follows an app check made on a worker thread, hence the wait on its
			// message.
			until(expected, () -> dialog() != null && expected.equals(message(dialog())));
			((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button finishes the launcher in every case; for 402 and 200 it also
			// opens the store page.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(c.get().isFinishing());
			if (statuses[i] == 402 || statuses[i] == 200) {
				// Skips other activities started during the pass up to the first ACTION_VIEW
				// intent; if there is none, a null intent ends the test with an exception.
				Intent store;
				do {
					store = shadowOf(app).getNextStartedActivity();
				} while (!Intent.ACTION_VIEW.equals(store.getAction()));
				// The data must be the store page for the app's package.
				assertEquals("market://details?id=hk.belremex.dialer", store.getDataString());
			}
			// Only 403 clears the activation; after 402, 417 and 200 the stored AppInfo stays
			// activated.
			assertEquals(statuses[i] != 403, AppDataMgr.getAppInfo(app).isActivated());
			// Destroyed before the next pass commits new AppInfo and launches again.
			c.destroy();
		}
	}
}
