package com.lanterio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanterio.activation.ActivationMsisdnActivity;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	static final String[] PERMISSIONS = {
		Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/** What the device does at start-up that Robolectric does not. */
	static void host() {
		Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "hk.belremex.dialer.firebaseinitprovider");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		boolean met;
		while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what, met);
	}

	/** The launcher as the launcher icon starts it, past its 500 ms permission check. */
	static LauncherActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return c.get();
	}

	static void answerPermissions(LauncherActivity a, boolean grant) {
		int[] results = new int[PERMISSIONS.length];
		java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		a.onRequestPermissionsResult(98, PERMISSIONS, results);
	}

	@Before
	public void setUp() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		host();
	}

	@After
	public void tearDown() {
		FirebaseApp.clearInstancesForTest();
	}

	/** The activity started since the last call whose class is cls, or null (others are dropped). */
	static Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	static void waitForStart(Class<?> cls) throws InterruptedException {
		Intent[] found = {null};
		until(cls.getSimpleName() + " started", () -> (found[0] = started(cls)) != null);
	}

	static android.app.Dialog dialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	@Test
	public void launch_asksPermissions_wipesProviders_getsOperatorInfo_opensActivation() throws Exception {
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("type", "in");
		row.put("start_time", 1L);
		row.put("phone_num", "85261234567");
		RuntimeEnvironment.getApplication().getContentResolver().insert(hk.belremex.dialer.service.data.CallHistoryProvider.CONTENT_URI, row);
		LauncherActivity a = launch();
		assertNotNull(shadowOf(a).getLastRequestedPermission());
		answerPermissions(a, true);
		shadowOf(Looper.getMainLooper()).idle();
		// the overlay prompt, once: cancel goes on without it
		((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStart(ActivationMsisdnActivity.class);
		android.database.Cursor c = a.getContentResolver().query(hk.belremex.dialer.service.data.CallHistoryProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
