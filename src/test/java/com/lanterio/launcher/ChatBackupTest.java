/*
 * Tests the settings tab's chat backup and the restore offered when the same number is activated
 * again. offerBackup activates, stores one chat with message "kept", backs it up from
 * OtherActivity and checks one backup file exists. It then resets the app and relaunches the
 * launcher as on a new install, so the chats are gone. Activation then runs again and yields the
 * same account. After activation the launcher shows a two-entry list, from which the second entry
 * is picked. Each test then answers the final dialog: the positive button must bring the chat
 * back, the negative one must lead to ProfileActivity with no chat.
 */
package com.lanterio.launcher;

import static com.lanterio.launcher.LauncherActivityTest.dialog;
import static com.lanterio.ActivatedApp.started;
import static com.lanterio.launcher.LauncherActivityTest.until;
import static com.lanterio.launcher.LauncherActivityTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.lanterio.ActivatedApp;
import com.lanterio.OtherActivity;
import com.lanterio.activation.ActivationMsisdnActivity;
import com.lanterio.im.ProfileActivity;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;

import hk.belremex.dialer.R;

import java.io.File;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;

/** The chat backup of the settings tab, and its restore offered at the next activation. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	/**
	 * Captured when the test instance is created so tearDown can put Environment's data directory
	 * back after any change made during the test.
	 */
	private final File dataDirectory = Environment.getDataDirectory();

	@After
	public void tearDown() {
		// Restores the static field and clears FirebaseApp and app state so the next test starts
		// from a clean process state.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
		FirebaseApp.clearInstancesForTest();
		ActivatedApp.cleanUp();
	}

	/**
	 * Counts only rows whose message is "kept", the single chat offerBackup inserts.
	 */
	private static int chats(Application app) {
		try (Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, null, "message=?", new String[] {"kept"}, null)) {
			return c.getCount();
		}
	}

	@Test
	public void backupFromSettings_restoredAtNextActivation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		offerBackup(app);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Restore runs asynchronously, so the test polls for the chat row to return.
		until("chat restored", () -> chats(app) == 1);
	}

	@Test
	public void backupChosen_restoreCancelled_profileScreenNext() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		offerBackup(app);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the restore moves on to ProfileActivity, and the chat stays absent.
		waitForStart(ProfileActivity.class);
		assertEquals(0, chats(app));
	}

	/** Backs a chat up, activates anew on the same storage and picks the backup that is offered. */
	private static void offerBackup(Application app) throws Exception {
		// The account id is kept to show that activating the same number again yields the same
		// account.
		String account = ActivatedApp.activate("61234580").getAccountId();
		ContentValues chat = new ContentValues();
		chat.put("jid", "85298765432@im.example");
		chat.put("message", "kept");
		chat.put("from_me", 0);
		chat.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(ChatProvider.CONTENT_URI, chat);
		LauncherActivityTest.deviceDataFolder(app);

		OtherActivity other = org.robolectric.Robolectric.buildActivity(OtherActivity.class).setup().get();
		other.findViewById(R.id.main_other_backup).performClick();
		// Backup completion is detected by the success toast, since the backup runs
		// asynchronously.
		until("backup done", () -> other.getString(R.string.string_others_backup_success).equals(ShadowToast.getTextOfLatestToast()));
		File[] backups = new File(app.getFilesDir(), "DIRECT_TX/DIRECT-TX_backup").listFiles();
		assertEquals(1, backups.length);

		// a new install on the same storage: the launcher wipes the chats, the number activated anew
		WaviService.resetAppInfo(app);
		ReflectionHelpers.setStaticField(LauncherActivity.class, "instance", null);
		LauncherActivity launcher = LauncherActivityTest.launch().get();
		LauncherActivityTest.answerPermissions(launcher, true);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent activation = waitForStart(ActivationMsisdnActivity.class);
		assertEquals(0, chats(app));
		// The repeated activation request for the same number returns -1, and the stored account
		// id stays the one from the first activation.
		assertEquals(-1, WaviService.sendActivationRequest(app, "85261234580", "852", "85261234580", "852", "852", "").getResult());
		assertEquals(account, AppDataMgr.getAppInfo(app).getAccountId());
		// The two activation screens' results are delivered in order, first the number entry and
		// then the web step, before the launcher continues.
		shadowOf(launcher).receiveResult(activation, Activity.RESULT_OK, null);
		shadowOf(launcher).receiveResult(started(ActivationWebActivity.class), Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		// the backup offered after "don't restore", and chosen
		AlertDialog offer = (AlertDialog) dialog();
		// The list offered after activation has two entries; the second is picked to choose the
		// backup.
		assertEquals(2, offer.getListView().getAdapter().getCount());
		shadowOf(offer.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
