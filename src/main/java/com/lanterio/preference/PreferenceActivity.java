/*
 * Builds the settings screen in code rather than from XML. The activity places one
 * SettingsFragment, whose onCreate adds an audio category with two check boxes and a SIP category
 * with text and list fields, each tied by key to a stored value. Helper methods make each
 * preference. Text and list fields show their current value as their summary through bindSummary,
 * which keeps that summary in step as the user edits.
 */
package com.lanterio.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.lanterio.main.R;

/**
 * The audio and SIP account settings in the default preferences that the SIP core reads. The
 * caller reloads the SIP configuration when this screen closes.
 */
public class PreferenceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on a first start; after recreation the fragment manager restores the fragment
		// itself, and replacing it again would discard the restored one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Context context = getActivity();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
			setPreferenceScreen(screen);

			PreferenceCategory audio = new PreferenceCategory(context);
			audio.setTitle(R.string.string_pref_audio_title);
			screen.addPreference(audio);
			audio.addPreference(checkBox(context, R.string.pref_echo_cancellation_key, R.string.string_pref_echo_cancellation, false));
			// The vibrate default comes from a boolean resource, so it can differ by resource
			// configuration, while echo cancellation defaults to off.
			audio.addPreference(checkBox(context, R.string.pref_vibrate_key, R.string.string_pref_vibrate,
					context.getResources().getBoolean(R.bool.pref_vibrate_default)));

			PreferenceCategory sip = new PreferenceCategory(context);
			sip.setTitle(R.string.string_pref_sip_title);
			screen.addPreference(sip);
			sip.addPreference(text(context, R.string.pref_username_key, R.string.string_pref_username, InputType.TYPE_CLASS_TEXT));
			sip.addPreference(text(context, R.string.pref_passwd_key, R.string.string_pref_passwd,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			sip.addPreference(text(context, R.string.pref_domain_key, R.string.string_pref_domain, InputType.TYPE_CLASS_TEXT));
			sip.addPreference(text(context, R.string.pref_proxy_key, R.string.string_pref_proxy, InputType.TYPE_CLASS_TEXT));
			// The number input type only limits the keyboard; the port is still stored as a String
			// like the other text fields.
			sip.addPreference(text(context, R.string.pref_sip_port_key, R.string.string_pref_sip_port, InputType.TYPE_CLASS_NUMBER));
			// Entries and entry values are the same array, so the stored value is exactly the
			// label the user picked.
			sip.addPreference(list(context, R.string.pref_transport_key, R.string.string_pref_transport, new String[]{
					getString(R.string.pref_transport_udp_key),
					getString(R.string.pref_transport_tcp_key),
					getString(R.string.pref_transport_tls_key)}));
			sip.addPreference(list(context, R.string.pref_media_encryption_key, R.string.string_pref_media_encryption, new String[]{
					getString(R.string.pref_media_encryption_key_none),
					getString(R.string.pref_media_encryption_key_srtp)}));
		}

		private CheckBoxPreference checkBox(Context context, int key, int title, boolean defaultValue) {
			CheckBoxPreference preference = new CheckBoxPreference(context);
			preference.setKey(getString(key));
			preference.setTitle(title);
			preference.setDefaultValue(defaultValue);
			return preference;
		}

		/**
		 * The password shows no summary; the other fields show their value.
		 */
		private EditTextPreference text(Context context, int key, int title, int inputType) {
			EditTextPreference preference = new EditTextPreference(context);
			preference.setKey(getString(key));
			preference.setTitle(title);
			preference.getEditText().setInputType(inputType);
			// Compares resource ids, not strings, so only the field built with pref_passwd_key
			// skips the summary and its listener.
			if (key != R.string.pref_passwd_key) {
				bindSummary(preference, getPreferenceManager().getSharedPreferences().getString(getString(key), ""));
			}
			return preference;
		}

		private ListPreference list(Context context, int key, int title, String[] values) {
			ListPreference preference = new ListPreference(context);
			preference.setKey(getString(key));
			preference.setTitle(title);
			preference.setEntries(values);
			preference.setEntryValues(values);
			bindSummary(preference, getPreferenceManager().getSharedPreferences().getString(getString(key), ""));
			return preference;
		}

		/**
		 * Sets the summary now from the stored value, which is empty when the key has none, and
		 * again on each change. The listener returns true, so the change is also saved; returning
		 * false would reject it.
		 */
		private static void bindSummary(Preference preference, String value) {
			preference.setSummary(value);
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary(String.valueOf(newValue));
					return true;
				}
			});
		}
	}
}
