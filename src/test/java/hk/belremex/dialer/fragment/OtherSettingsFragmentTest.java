/*
 * Robolectric tests of the settings tab of OtherActivity for an activated account. The first test
 * covers rows that write the default SharedPreferences. The second covers rows whose values are
 * kept per account in the server state from StandInRule, read back through settingsOf(accountId).
 * Each row is clicked, and the list dialog it opens is answered by index with choose(n). Where the
 * change goes through the server, until polls until the expected value appears. After each test,
 * tearDown resets ActivatedApp so that every test starts with its own activation.
 */
package hk.belremex.dialer.fragment;

import static com.lanterio.ActivatedApp.choose;
import static com.lanterio.ActivatedApp.dialog;
import static com.lanterio.ActivatedApp.open;
import static com.lanterio.ActivatedApp.started;
import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanterio.ActivatedApp;
import com.lanterio.OtherActivity;
import com.lanterio.OtherOfflineCallForwardActivity;
import com.lanterio.OtherVoiceMailActivity;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;

import java.util.Map;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;
import standin.api.ApiState;

/** The settings tab of the Others screen of an activated app. */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingsFragmentTest {
	/**
	 * Started once for the class; both tests read its server state to check what the operator
	 * stored.
	 */
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() {
		// Resets ActivatedApp after each test, since each test activates a different number.
		ActivatedApp.cleanUp();
	}

	/** The rows that write preferences and tell the main screen: service mode, data connection, encryption, ringtone, levels. */
	@Test
	public void serviceMode_wifiOnly_encryption_ringtone_levels_vibrate() throws Exception {
		// The server's state is where operator-side settings are checked, by account id.
		ApiState state = standIn.server().state();
		AppInfo ai = ActivatedApp.activate("61234567");
		// Creates the main screen before the Others screen; the returned activity is not used.
		ActivatedApp.main();
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
		// The default SharedPreferences are where these rows write.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(other);

		// service mode: automatic after activation (auto-connect feature), manual chosen
		other.findViewById(R.id.main_other_service_mode_layout).performClick();
		// Index 1 of the service mode dialog is the manual choice.
		choose(1);
		// The default passed to getBoolean is true, the opposite of what is expected, so the
		// assert passes only if the row wrote false.
		assertFalse(prefs.getBoolean(other.getString(R.string.pref_service_mode_actual), true));
		// The row's label must follow the stored choice.
		assertEquals(other.getString(R.string.string_others_connection_mode_manual),
				((TextView) other.findViewById(R.id.main_other_service_mode_text)).getText().toString());

		other.findViewById(R.id.main_other_connection_mode_layout).performClick();
		// Index 0 turns on wifi only, and the default false passed to getBoolean makes the assert
		// depend on the written value.
		choose(0);
		assertTrue(prefs.getBoolean(other.getString(R.string.pref_wifi_only_key), false));

		// encryption: shown (the operator has a secure transport), switched on at the operator
		View encryption = other.findViewById(R.id.main_other_encryption_layout);
		// This row is visible only for this operator setup, and the test relies on that before
		// clicking it.
		assertEquals(View.VISIBLE, encryption.getVisibility());
		encryption.performClick();
		choose(0);
		// The change reaches the server asynchronously, so the test polls the account's
		// "secureSip" setting until it reads TRUE.
		until("secure SIP on", () -> Boolean.TRUE.equals(state.settingsOf(ai.getAccountId()).get("secureSip")));
		// The local preference is set as well as the server setting.
		assertTrue(prefs.getBoolean(other.getString(R.string.pref_sip_encrypt_key), false));

		// ringtone: the system picker's choice kept
		other.findViewById(R.id.main_other_setting_ringtone).performClick();
		// The ringtone row starts the system picker for a result from OtherActivity itself.
		org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(other).getNextStartedActivityForResult();
		assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		// The picked URI is delivered the way a picker returns it, as EXTRA_RINGTONE_PICKED_URI
		// with RESULT_OK.
		shadowOf(other).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().putExtra(
				android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("content://media/internal/audio/media/7")));
		// The URI is stored in its string form.
		assertEquals("content://media/internal/audio/media/7", prefs.getString(other.getString(R.string.pref_audio_ringtone), null));

		// Each level dialog is answered in turn: volume index 0, playback index 2, vibrate index
		// 1.
		other.findViewById(R.id.main_other_setting_volume_adjustment).performClick();
		choose(0);
		other.findViewById(R.id.main_other_setting_playback).performClick();
		choose(2);
		other.findViewById(R.id.main_other_setting_vibrate).performClick();
		choose(1);
		// The stored levels equal the chosen indices, so 0 and 2; the default -1 cannot be
		// mistaken for either.
		assertEquals(0, prefs.getInt(other.getString(R.string.pref_volume_adjustment_level_key), -1));
		assertEquals(2, prefs.getInt(other.getString(R.string.pref_playback_level_key), -1));
		// Index 1 of the vibrate dialog stores false.
		assertFalse(prefs.getBoolean(other.getString(R.string.pref_vibrate_key), true));
	}

	/** The rows kept at the operator: offline call forward, SMS follow-me, voicemail language. */
	@Test
	public void offlineCallForward_followMeSms_voiceMailLanguage() throws Exception {
		ApiState state = standIn.server().state();
		AppInfo ai = ActivatedApp.activate("61234568");
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
		// This first read of the account's settings is replaced after the change, and the later
		// checks call settingsOf again.
		Map<String, Object> settings = state.settingsOf(ai.getAccountId());

		// offline call forward: shown (feature mask), to a mainland China number (an allowed country code)
		View cf = other.findViewById(R.id.main_other_setting_offline_call_forward);
		// The offline call forward row is visible only for this account, and clicking it opens its
		// own activity.
		assertEquals(View.VISIBLE, cf.getVisibility());
		cf.performClick();
		OtherOfflineCallForwardActivity forward = open(OtherOfflineCallForwardActivity.class, started(OtherOfflineCallForwardActivity.class));
		TextView code = forward.findViewById(R.id.main_other_offline_cf_number_country_code);
		// The current setting loads after the screen opens, and the test waits until the country
		// code shows its starting value "852".
		until("call forward loaded", () -> "852".equals(code.getText().toString()));
		forward.findViewById(R.id.main_other_offline_cf_number_country_code_layout).performClick();
		// Index 2 of the country code list gives "86".
		choose(2);
		assertEquals("86", code.getText().toString());
		((EditText) forward.findViewById(R.id.main_other_offline_cf_number_edit_text)).setText("13812345678");
		// Change asks for confirmation, and the positive button sends the new number.
		forward.findViewById(R.id.main_other_offline_cf_change_button).performClick();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The forward screen finishes once the change is done, which the test uses as its signal.
		until("forward set", forward::isFinishing);
		settings = state.settingsOf(ai.getAccountId());
		assertEquals("E", settings.get("callForwardFlag"));
		// The stored number joins the country code and the local number without a plus: "86" +
		// "13812345678".
		assertEquals("8613812345678", settings.get("callForwardNum"));

		// SMS follow-me: on at the operator, turned off
		other.findViewById(R.id.main_other_mtsms_hijack).performClick();
		// The dialog appears only after the current follow-me state is fetched, so the test waits
		// for it before answering.
		until("follow-me fetched", () -> dialog() instanceof AlertDialog && dialog().isShowing());
		choose(1);
		// Index 1 changes the "followMeSmsFlag" setting to "D".
		until("follow-me SMS off", () -> "D".equals(state.settingsOf(ai.getAccountId()).get("followMeSmsFlag")));
		// The voice follow-me flag stays "E"; only the SMS part changes.
		assertEquals("E", state.settingsOf(ai.getAccountId()).get("followMeVoiceFlag"));

		// voicemail language: Cantonese
		other.findViewById(R.id.main_other_setting_voice_mail).performClick();
		OtherVoiceMailActivity vm = open(OtherVoiceMailActivity.class, started(OtherVoiceMailActivity.class));
		// Runs the posted loading work before the language row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		vm.findViewById(R.id.main_other_vm_cantonese_layout).performClick();
		// The tick becomes visible once the choice is applied.
		until("Cantonese ticked", () -> vm.findViewById(R.id.main_other_vm_cantonese_tick).getVisibility() == View.VISIBLE);
		// The Cantonese row stores "VM_ZH_HK" as the account's voicemail language id.
		assertEquals("VM_ZH_HK", state.settingsOf(ai.getAccountId()).get("vmLangId"));
	}
}
