/*
 * Checks the dial codes end to end under Robolectric: each code is put into the dial pad's address
 * field and sent with the call button, and the test then reads the debug-log preference and the
 * latest toast. The test turns the log on, writes one line, uploads it to a FileServer that
 * listens on a temporary folder, and turns the log off. The upload waits for one of three outcome
 * toasts before asserting success and reading the received file. StandInRule and the temporary
 * folder are class rules shared by the class's tests, and CallsApp's stop() runs after each test.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanterio.service.data.AppDataMgr;

import files.FileServer;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.start.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;
import standin.StandInServer;

/** The dial codes with the own account id: **id debug log on, ##id off, *#id uploads the log to the FTPS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Services.class)
public class DialCodeTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();
	@ClassRule
	public static final TemporaryFolder ftpRoot = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		stop();
	}

	/**
	 * The whole code is set as the field's text at once rather than typed key by key, and settle()
	 * follows the click so callers assert only after the click's work has had time to run.
	 */
	private static void code(MainActivityNew a, String code) throws InterruptedException {
		((TextView) a.findViewById(R.id.main_dialer_address)).setText(code);
		click(a, R.id.main_dialer_call_button);
		settle();
	}

	private static boolean debugLog(MainActivityNew a) {
		// The key is the string resource pref_debug_log, and the default is false, so an unset
		// preference reads as off.
		return PreferenceManager.getDefaultSharedPreferences(a).getBoolean(a.getString(R.string.pref_debug_log), false);
	}

	@Test
	public void debugLogOnUploadOff() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		// Every code is this account id behind a two-character prefix: "**" turns the log on, "*#"
		// uploads it and "##" turns it off.
		String id = AppDataMgr.getAppInfo(a).getAccountId();
		code(a, "**" + id);
		assertTrue(debugLog(a));
		assertEquals(a.getString(R.string.Debug_Mode_Enabled), ShadowToast.getTextOfLatestToast());
		Log.d("written to the debug log");
		// The server is open only while the upload code is sent and is closed by
		// try-with-resources, and its keystore path and password come from the standin.keystore
		// and standin.password system properties.
		try (FileServer ftp = FileServer.start(StandInServer.serverContext(Paths.get(System.getProperty("standin.keystore")),
				System.getProperty("standin.password").toCharArray()), ftpRoot.getRoot().toPath(), FileServer.PORT)) {
			code(a, "*#" + id);
			Path uploaded = ftpRoot.getRoot().toPath().resolve(id + "-belremex.log");
			// Success, failure and no-log-file toasts all end the wait, so a failed upload stops
			// polling at once and the next assertEquals shows which message came instead.
			until("log uploaded", () -> ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.Debug_Mode_Upload_Success))
					|| ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.Debug_Mode_Upload_Failed))
					|| ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.Debug_Mode_No_Log_File)));
			assertEquals(a.getString(R.string.Debug_Mode_Upload_Success), ShadowToast.getTextOfLatestToast());
			// The file arrives in the FTP root as the account id plus "-belremex.log" and must
			// hold the line logged before the upload.
			assertTrue(new String(Files.readAllBytes(uploaded)).contains("written to the debug log"));
		}
		code(a, "##" + id);
		assertFalse(debugLog(a));
		assertEquals(a.getString(R.string.Debug_Mode_Disabled), ShadowToast.getTextOfLatestToast());
	}
}
