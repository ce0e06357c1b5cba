/*
 * Robolectric tests that drive the information tab of OtherActivity for an activated account,
 * clicking its rows and checking the dialog, started intent or stored state each one produces.
 * Each test first calls ActivatedApp.activate with its own local number, then builds OtherActivity
 * and works through the rows in order. Started intents are popped one at a time from the
 * application's shadow, so every click is checked before the next one. The StandInRule class rule
 * serves both tests, and tearDown resets ActivatedApp after each of them.
 */
package hk.belremex.dialer.fragment;

import static com.lanterio.ActivatedApp.dialog;
import static com.lanterio.ActivatedApp.open;
import static com.lanterio.ActivatedApp.started;
import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanterio.ActivatedApp;
import com.lanterio.FeedBackActivity;
import com.lanterio.LinphoneManager;
import com.lanterio.OtherActivity;
import com.lanterio.OtherShareActivity;
import com.lanterio.preference.PreferenceActivity;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInRule;

/** The information tab of the Others screen of an activated app. */
@RunWith(RobolectricTestRunner.class)
public class OtherDetailsFragmentTest {
	/**
	 * Shared by every test in the class; the second file reaches its server through
	 * server().state().
	 */
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() {
		// Runs after each test, so the next test begins from its own activation rather than the
		// previous one's.
		ActivatedApp.cleanUp();
	}

	/** About shows the number; FAQ, share with the operator's templates, feedback; delete account resets the app. */
	@Test
	public void about_faq_share_feedback_deleteAccount() throws Exception {
		// The returned AppInfo's account id and access token are what the feedback page URL must
		// carry further down.
		AppInfo ai = ActivatedApp.activate("61234569");
		// setup() takes the activity through create, start and resume, so its row views exist and
		// can be clicked.
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();

		other.findViewById(R.id.main_other_info_about).performClick();
		// The local number "61234569" given to activate is shown with the +852 prefix and a space.
		assertEquals("+852 61234569", ((TextView) dialog().findViewById(R.id.main_other_about_number)).getText().toString());

		other.findViewById(R.id.main_other_info_faq).performClick();
		// getNextStartedActivity consumes one started intent, so each click's intent must be taken
		// before the next row is clicked.
		Intent faq = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		// Only the part up to "lan=" is checked; the language value after it is left free.
		assertTrue(faq.getDataString().startsWith("https://admin.dialer.example/cnAppFaq.php?lan="));

		other.findViewById(R.id.main_other_info_share).performClick();
		// Opens the OtherShareActivity that the share click started, so its views can be used.
		OtherShareActivity share = open(OtherShareActivity.class, started(OtherShareActivity.class));
		EditText text = share.findViewById(R.id.other_share_text);
		// The templates arrive after the screen opens, so the test waits; here the number ends the
		// text with no space ("+85261234569"), unlike the about dialog.
		until("templates loaded", () -> text.getText().toString().endsWith("+85261234569"));
		share.findViewById(R.id.other_share_button).performClick();
		Intent chooser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The share button starts a chooser, and the send intent it offers is carried in
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// What is sent must match the field's current text.
		assertEquals(text.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

		other.findViewById(R.id.main_other_info_feedback).performClick();
		FeedBackActivity feedback = open(FeedBackActivity.class, started(FeedBackActivity.class));
		// The page is read from the web view's shadow as the last URL it loaded.
		String page = shadowOf((android.webkit.WebView) feedback.findViewById(R.id.feedback_web)).getLastLoadedUrl();
		// The URL is also the failure message, so a mismatch shows the whole page address.
		assertTrue(page, page.contains("uid=" + ai.getAccountId() + "&accessToken=" + ai.getAccessToken()));

		// Deactivation first asks for confirmation, and the positive button accepts it.
		other.findViewById(R.id.main_other_text_deactivate).performClick();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted after confirmation before the stored state
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Reading AppInfo again from AppDataMgr shows the account is no longer activated.
		assertFalse(AppDataMgr.getAppInfo(other).isActivated());
	}

	/** A SIP setting changed in the preferences takes effect in the SIP core when the screen closes. */
	@Test
	public void preferences_reloadSipConfig() throws Exception {
		// The return value is not kept; this test only needs the account to be activated.
		ActivatedApp.activate("61234570");
		// The main screen is created so that the preferences screen can be started for its result
		// and the result delivered back to it.
		MainActivityNew main = ActivatedApp.main();
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();

		other.findViewById(R.id.main_other_text_preference).performClick();
		// The preferences screen is looked for on the main screen's shadow, not on
		// OtherActivity's.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("started for the main screen's result", started);
		assertEquals(PreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
		PreferenceActivity prefs = open(PreferenceActivity.class, started.intent);
		// The preference fragment sits in android.R.id.content.
		PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) fragment.findPreference(prefs.getString(R.string.pref_proxy_key))).setText("127.0.0.1:5070");
		// Finishing the preferences screen and delivering the result are separate steps here,
		// because Robolectric does not pass the result back by itself.
		prefs.finish();
		// The result code is RESULT_CANCELED with no data, so the reload the test expects comes
		// from returning from the screen, whatever the result code.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// Runs the posted reload before the SIP core is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().getProxy().startsWith("sip:127.0.0.1:5070"));
	}
}
