/*
 * Settings screen that shows the stored values of several preferences, lets the user change them
 * through single-choice dialogs, and opens sub-screens for other options. Choices go to the
 * default SharedPreferences; some are also reported to MainActivityNew or sent to the server
 * through WaviService. Server calls and the database backup run in AsyncTasks that share the
 * loadingDialog, appInfo and getFollowMeResp fields. onCreateView must run first, because it fills
 * resources, preferences and the text views that every other method reads. GetFollowMeTask must
 * finish before UpdateFollowMeTask, because the update reads the fetched response.
 */
package hk.belremex.dialer.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.custom.CustomNormalDialog;
import com.u2.dataqualitytest.DataQualityTestActivity;
import com.lanterio.BlacklistActivity;
import com.lanterio.LinphoneManager;
import com.lanterio.LocationReceiver;
import com.lanterio.OtherOfflineCallForwardActivity;
import com.lanterio.OtherVoiceMailActivity;
import com.lanterio.im.ProfileActivity;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rmi.GetFollowMeResp;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.linphone.mediastream.Log;

/**
 * One onClick handler serves every clickable row and tells them apart by view id.
 */
public class OtherSettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and null before it; the dialogs and tasks read them without checking.
	 */
	private Resources resources;
	private SharedPreferences preferences;

	private TextView serviceModeText;
	private TextView connectionModeText;
	private TextView offlineCallForwardText;
	private TextView encryptionText;
	/**
	 * Each task creates a new dialog in onPreExecute and dismisses whatever this field holds in
	 * onPostExecute.
	 */
	private CustomNormalDialog loadingDialog;
	/**
	 * Written by GetFollowMeTask on its background thread, then read by its onPostExecute and by
	 * UpdateFollowMeTask.
	 */
	private GetFollowMeResp getFollowMeResp;
	/**
	 * Loaded in onCreateView and reloaded by onDebugFlagChanged; passed to the gain setters and to
	 * the server calls.
	 */
	private AppInfo appInfo;
	/**
	 * Matched in onActivityResult. The offline call forward screen uses
	 * MainActivityNew.OFFLINE_CALL_FORWARD_REQ_CODE, which refreshes the forward number label there.
	 */
	public static final int RINGTONE_REQ_CODE = 11;
	private View dataQualityTestLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		final View view = inflater.inflate(R.layout.main_other_layout_setting, container, false);

		resources = getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		connectionModeText = view.findViewById(R.id.main_other_connection_mode_text);
		serviceModeText = view.findViewById(R.id.main_other_service_mode_text);
		offlineCallForwardText = view.findViewById(R.id.main_other_offline_call_forward_text);
		encryptionText = view.findViewById(R.id.main_other_encryption_text);

		//Backup
		view.findViewById(R.id.main_other_backup).setOnClickListener(this);

		//Network Test
		dataQualityTestLayout = view.findViewById(R.id.main_other_text_quality_test) ;
		dataQualityTestLayout.setOnClickListener(this);

		//Ringtone
		view.findViewById(R.id.main_other_setting_ringtone).setOnClickListener(this);

		//Network
		view.findViewById(R.id.main_other_connection_mode_layout).setOnClickListener(this);

		//Service mode
		view.findViewById(R.id.main_other_service_mode_layout).setOnClickListener(this);

		//Volume Adjust
		view.findViewById(R.id.main_other_setting_volume_adjustment).setOnClickListener(this);

		//Playback
		view.findViewById(R.id.main_other_setting_playback).setOnClickListener(this);

		//Vibrate
		view.findViewById(R.id.main_other_setting_vibrate).setOnClickListener(this);

		//Voice Mail
		view.findViewById(R.id.main_other_setting_voice_mail).setOnClickListener(this);

		//Encryption
		view.findViewById(R.id.main_other_encryption_layout).setOnClickListener(this);

		//User Profile
		view.findViewById(R.id.main_other_profile).setOnClickListener(this);

		//Blacklist
		view.findViewById(R.id.main_other_blacklist_layout).setOnClickListener(this);

		// If getAppInfo throws, or a getter fails, the rest of this block is skipped. The forward
		// and SMS rows then keep their layout visibility and get no listener, while the encryption
		// row keeps the listener set above.
		try {
			appInfo = AppDataMgr.getAppInfo(getContext());
			String phoneNumber = appInfo.getUsername();
			String countryCode = appInfo.getUsernameCountryCode();
			// Falls back to the app's default country code when the username has none.
			if (TextUtils.isEmpty(countryCode)) {
				countryCode = appInfo.getDefaultCountryCode();
			}

			//Offline call forward
			if (appInfo.isShowCallFowardOption()) {
				View offlineCallForward = view.findViewById(R.id.main_other_setting_offline_call_forward);
				offlineCallForward.setOnClickListener(this);
				offlineCallForward.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.main_other_setting_offline_call_forward).setVisibility(View.GONE);
			}

			//MT SMS Hijack
			if (appInfo.isFollowMeSms()) {
				View mtSmsHijack = view.findViewById(R.id.main_other_mtsms_hijack);
				mtSmsHijack.setOnClickListener(this);
				mtSmsHijack.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.main_other_mtsms_hijack).setVisibility(View.GONE);
			}

			//Encryption
			if (!TextUtils.isEmpty(appInfo.getSecureSipTransport()) && !appInfo.getSecureSipTransport().equals("[]")) {
				View encryption = view.findViewById(R.id.main_other_encryption_layout);
				encryption.setOnClickListener(this);
				encryption.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.main_other_encryption_layout).setVisibility(View.GONE);
			}
		} catch (Exception e) {}

		// A separate try, so the labels are still filled when the app-info block above fails.
		try {
			// The label reflects pref_service_mode_display, the user's last choice, not
			// pref_service_mode_actual; the default comes from pref_connect_auto_default.
			if (preferences.getBoolean(resources.getString(R.string.pref_service_mode_display), resources.getBoolean(R.bool.pref_connect_auto_default))) {
				serviceModeText.setText(resources.getString(R.string.string_others_connection_mode_auto));
			} else {
				serviceModeText.setText(resources.getString(R.string.string_others_connection_mode_manual));
			}
			if (preferences.getBoolean(resources.getString(R.string.pref_wifi_only_key), resources.getBoolean(R.bool.pref_wifi_only_default))) {
				connectionModeText.setText(resources.getString(R.string.string_others_data_connection_wifionly));
			} else {
				connectionModeText.setText(resources.getString(R.string.string_others_data_connection_wifimobile));
			}
			//Encryption
			if (preferences.getBoolean(resources.getString(R.string.pref_sip_encrypt_key), resources.getBoolean(R.bool.pref_sip_encrypt_default))) {
				encryptionText.setText(resources.getString(R.string.string_others_encryption_On));
			} else {
				encryptionText.setText(resources.getString(R.string.string_others_encryption_Off));
			}
			//Offline call forward
			showOfflineCallForward();

			// Debug logging defaults to false when the key was never stored.
			boolean debugLog = preferences.getBoolean(resources.getString(R.string.pref_debug_log), false);
			onDebugFlagChanged(debugLog);
		} catch (Exception e) {}

		return view;
	}

	/**
	 * The flag is not read; the method only reloads appInfo. If the reload throws, the previous
	 * appInfo stays.
	 */
	public void onDebugFlagChanged(boolean debugLog) {
		try {
			appInfo = AppDataMgr.getAppInfo(getContext());
		} catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {
		// Settings edited in place open dialogs, and sub-screens open as activities. The follow-me
		// SMS row and backup start background tasks.
		if (v.getId() == R.id.main_other_setting_ringtone) {
			showRingtoneDialog();
		} else if (v.getId() == R.id.main_other_connection_mode_layout) {
			showDataConnectionDropDown();
		} else if (v.getId() == R.id.main_other_service_mode_layout) {
			showServiceModeDropDown();
		} else if (v.getId() == R.id.main_other_setting_volume_adjustment) {
			showVolumeAdjustmentDropDown();
		} else if (v.getId() == R.id.main_other_setting_playback) {
			showPlaybackDropDown();
		} else if (v.getId() == R.id.main_other_setting_vibrate) {
			showVibrateDropDown();
		} else if (v.getId() == R.id.main_other_text_quality_test) {
			startActivity(new Intent(getActivity(), DataQualityTestActivity.class));
		} else if (v.getId() == R.id.main_other_setting_offline_call_forward) {
			// Started for a result so that onActivityResult can refresh the forward-number label
			// when the screen returns.
			startActivityForResult(new Intent(getActivity(), OtherOfflineCallForwardActivity.class), MainActivityNew.OFFLINE_CALL_FORWARD_REQ_CODE);
		} else if (v.getId() == R.id.main_other_setting_voice_mail) {
			startActivity(new Intent(getActivity(), OtherVoiceMailActivity.class));
		} else if (v.getId() == R.id.main_other_blacklist_layout) {
			startActivity(new Intent(getActivity(), BlacklistActivity.class));
		} else if (v.getId() == R.id.main_other_encryption_layout) {
			showEncryptionDropDown();
		} else if (v.getId() == R.id.main_other_profile) {
			startActivity(new Intent(getActivity(), ProfileActivity.class));
		} else if (v.getId() == R.id.main_other_mtsms_hijack) {
			// A new task object is made on each click because an AsyncTask instance can execute
			// only once.
			new GetFollowMeTask().execute();
		} else if (v.getId() == R.id.main_other_backup) {
			new BackupTask().execute();
		}
	}

	/**
	 * Opens the system ringtone picker with the stored audio ringtone pre-selected, or the default
	 * ringtone when none is stored; the result arrives in onActivityResult under
	 * RINGTONE_REQ_CODE.
	 */
	private void showRingtoneDialog() {
		Intent intent;
		intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		String customRingtone = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_ringtone_key), null);
		String audioRingtone = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_audio_ringtone), null);

		if (audioRingtone != null) {
			// The stored value may be a bare path written by onActivityResult, which Uri.parse
			// turns into a URI without a scheme.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(audioRingtone));
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		}

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.string_others_ringtone_dialog));
		// Silent is hidden and Default is shown, so the user must pick an actual ringtone or the
		// default.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		startActivityForResult(intent, RINGTONE_REQ_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		// data is read only on RESULT_OK; a cancelled picker changes nothing.
		if (requestCode == RINGTONE_REQ_CODE && resultCode == Activity.RESULT_OK) {
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI leaves both ringtone keys unchanged.
			if (uri != null) {
				if (uri.toString().startsWith("content://")) {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putString(getString(R.string.pref_ringtone_key), uri.toString());
					editor.putString(getString(R.string.pref_audio_ringtone), uri.toString());
					// commit writes synchronously, so the new value is on disk before the method
					// returns.
					editor.commit();
					Log.e("print uri:" + uri.toString());
				} else {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putString(getString(R.string.pref_ringtone_key), uri.getPath());
					editor.putString(getString(R.string.pref_audio_ringtone), uri.getPath());
					editor.commit();
					Log.e("print uri:" + uri.getPath());
				}
			}
		} else if (requestCode == MainActivityNew.OFFLINE_CALL_FORWARD_REQ_CODE) {
			try {
				showOfflineCallForward();
			} catch (Exception e) {}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows "+" plus the forward number in yellow only when the flag is exactly "E" and the number
	 * is non-empty; otherwise it clears the label and sets it white. Example: flag "E" and number
	 * "85212345678" give "+85212345678". A null flag throws, so both callers wrap the call in try.
	 */
	private void showOfflineCallForward() {
		AppInfo appInfo = AppDataMgr.getAppInfo(getContext());
		String callFowardTarget = appInfo.getCallForwardNum();
		if (appInfo.getCallForwardFlag().equals("E") && callFowardTarget != null && callFowardTarget.length() > 0) {
			offlineCallForwardText.setText("+" + callFowardTarget);
			offlineCallForwardText.setTextColor(getContext().getResources().getColor(R.color.yellow1));
		} else {
			offlineCallForwardText.setText("");
			offlineCallForwardText.setTextColor(getContext().getResources().getColor(R.color.white1));
		}
	}

	/**
	 * Service mode keeps two keys: the display key, which records the user's choice, and the
	 * actual key, which records the mode in effect.
	 */
	private void showServiceModeDropDown() {
		final String[] serviceModes = {resources.getString(R.string.string_others_connection_mode_auto), resources.getString(R.string.string_others_connection_mode_manual)};
		// The auto setting maps to index 0 (auto) and manual to index 1, matching the order of
		// serviceModes.
		int index = preferences.getBoolean(resources.getString(R.string.pref_service_mode_display), resources.getBoolean(R.bool.pref_connect_auto_default)) ? 0 : 1;

		new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_connection_mode).setSingleChoiceItems(serviceModes, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				serviceModeText.setText(serviceModes[which]);
				boolean select;
				// The choice is recovered by comparing the label text back to the resources; any
				// unmatched label counts as manual.
				if (serviceModes[which].equals(resources.getString(R.string.string_others_connection_mode_auto))) {
					select = true;
				} else if (serviceModes[which].equals(resources.getString(R.string.string_others_connection_mode_manual))) {
					select = false;
				} else {
					select = false;
				}

				// The change test uses the actual key, so choosing the mode already in effect
				// notifies nobody.
				boolean currentServiceMode = preferences.getBoolean(resources.getString(R.string.pref_service_mode_actual), resources.getBoolean(R.bool.pref_connect_auto_default));
				Editor editor = preferences.edit();

				// On a real change, the actual key is committed before MainActivityNew and the
				// location alarm are told about it, so that anything reading the preference sees
				// the new value.
				if (currentServiceMode != select) {
					editor.putBoolean(resources.getString(R.string.pref_last_manual_mode_on), false);
					editor.putBoolean(resources.getString(R.string.pref_service_mode_actual), select);
					editor.commit();

					MainActivityNew.instance().onServiceModeChanged(select);
					LocationReceiver.setLocationReceiverAlarm(getActivity());
				}
				// The display key is written even when the mode did not change; the same editor is
				// reused and committed a second time.
				editor.putBoolean(resources.getString(R.string.pref_service_mode_display), select);
				editor.putBoolean(resources.getString(R.string.pref_last_manual_mode_on), false);
				editor.commit();
				dialog.dismiss();
			}
		}).show();
	}

	private void showDataConnectionDropDown() {
		final String[] dataConnections = {resources.getString(R.string.string_others_data_connection_wifionly), resources.getString(R.string.string_others_data_connection_wifimobile)};
		// Wi-Fi only maps to index 0, matching the order of dataConnections.
		int index = preferences.getBoolean(resources.getString(R.string.pref_wifi_only_key), resources.getBoolean(R.bool.pref_wifi_only_default)) ? 0 : 1;

		new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_data_connection).setSingleChoiceItems(dataConnections, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectionModeText.setText(dataConnections[which]);
				boolean select;
				if (dataConnections[which].equals(resources.getString(R.string.string_others_data_connection_wifionly))) {
					select = true;
				} else if (dataConnections[which].equals(resources.getString(R.string.string_others_data_connection_wifimobile))) {
					select = false;
				} else {
					select = false;
				}
				boolean currentServiceMode = preferences.getBoolean(resources.getString(R.string.pref_wifi_only_key), resources.getBoolean(R.bool.pref_wifi_only_default));
				// The new value is committed and MainActivityNew notified only when the stored
				// value differs from the chosen one.
				if (currentServiceMode != select) {
					Editor editor = preferences.edit();
					editor.putBoolean(resources.getString(R.string.pref_wifi_only_key), select);
					editor.commit();
					MainActivityNew.instance().onConnectionModeChanged();
				}
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * The stored integer is used directly as the checked index, so it must be 0, 1 or 2. The
	 * default must be an integer string because it is parsed.
	 */
	private void showVolumeAdjustmentDropDown() {
		int currentLevel = preferences.getInt(resources.getString(R.string.pref_volume_adjustment_level_key), Integer.parseInt(resources.getString(R.string.pref_volume_adjustment_level_default)));
		// The labels run from level_2 down to level_0, so stored 0 checks the level_2 label.
		// Example: picking the second item stores 1 and passes 1 to setMicGain.
		final String[] levels = {
				resources.getString(R.string.string_others_volume_adjustment_level_2),
				resources.getString(R.string.string_others_volume_adjustment_level_1),
				resources.getString(R.string.string_others_volume_adjustment_level_0)
		};

		new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_volume_header).setSingleChoiceItems(levels, currentLevel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editor editor = preferences.edit();
				editor.putInt(resources.getString(R.string.pref_volume_adjustment_level_key), which);
				editor.commit();
				// The gain is applied at once only when the manager instance and getLc() are both
				// non-null; otherwise it is only stored and no error is shown.
				if (LinphoneManager.getInstance() != null && LinphoneManager.getLc() != null) {
					LinphoneManager.getInstance().setMicGain(which, appInfo);
				}
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Same index scheme as the volume dialog, but for the playback key and setPlaybackGain.
	 */
	private void showPlaybackDropDown() {
		int currentLevel = preferences.getInt(resources.getString(R.string.pref_playback_level_key), Integer.parseInt(resources.getString(R.string.pref_playback_level_default)));
		final String[] levels = {
				resources.getString(R.string.string_others_volume_adjustment_level_2),
				resources.getString(R.string.string_others_volume_adjustment_level_1),
				resources.getString(R.string.string_others_volume_adjustment_level_0)
		};

		new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_volume_header).setSingleChoiceItems(levels, currentLevel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editor editor = preferences.edit();
				editor.putInt(resources.getString(R.string.pref_playback_level_key), which);
				editor.commit();
				if (LinphoneManager.getInstance() != null && LinphoneManager.getLc() != null) {
					LinphoneManager.getInstance().setPlaybackGain(which, appInfo);
				}
				dialog.dismiss();
			}
		}).show();
	}

	private void showVibrateDropDown() {
		boolean vibrate = preferences.getBoolean(resources.getString(R.string.pref_vibrate_key), resources.getBoolean(R.bool.pref_vibrate_default));

		// The options come from an array resource. Item 0 stores true and any other index stores
		// false, so the array's first entry must mean vibrate on.
		new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_vibrate).setSingleChoiceItems(R.array.string_others_vibrate_level, vibrate ? 0 : 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editor editor = preferences.edit();
				editor.putBoolean(resources.getString(R.string.pref_vibrate_key), which == 0);
				editor.commit();
				dialog.dismiss();
			}
		}).show();
	}

	private void showEncryptionDropDown() {
		// If the secure transport is empty or "[]" when clicked, no dialog appears.
		if (!TextUtils.isEmpty(appInfo.getSecureSipTransport()) && !appInfo.getSecureSipTransport().equals("[]")) {
			final String[] serviceModes = {resources.getString(R.string.string_others_encryption_On), resources.getString(R.string.string_others_encryption_Off)};
			int index = preferences.getBoolean(resources.getString(R.string.pref_sip_encrypt_key), resources.getBoolean(R.bool.pref_sip_encrypt_default)) ? 0 : 1;

			new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_encryption).setSingleChoiceItems(serviceModes, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean select;
					if (serviceModes[which].equals(resources.getString(R.string.string_others_encryption_On))) {
						select = true;
					} else if (serviceModes[which].equals(resources.getString(R.string.string_others_encryption_Off))) {
						select = false;
					} else {
						select = false;
					}

					boolean currentServiceMode = preferences.getBoolean(resources.getString(R.string.pref_sip_encrypt_key), resources.getBoolean(R.bool.pref_sip_encrypt_default));
					// The encryption label is not set here; UpdateSecureSipTask sets it from the
					// server outcome.
					if (currentServiceMode != select) {
						new UpdateSecureSipTask().execute(select);
					}
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Fetches the follow-me state from the server, then offers an on/off dialog for the SMS flag.
	 * A null result means success; otherwise the result is the exception message.
	 */
	private class GetFollowMeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			loadingDialog = new CustomNormalDialog(getActivity());
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_button_loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				getFollowMeResp = WaviService.getFollowMe(getActivity(), appInfo);
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String error) {
			if (error == null) {
				// A dialog is offered only when a response arrived with a non-empty SMS flag;
				// otherwise the loading dialog just closes.
				if (getFollowMeResp != null && !TextUtils.isEmpty(getFollowMeResp.getFollowMeSmsFlag())) {
					final String[] smsEnable = {resources.getString(R.string.string_others_mtsms_hijack_on), resources.getString(R.string.string_others_mtsms_hijack_off)};
					// "E" checks item 0 (the on label) and any other flag checks item 1.
					final int choiceFinal = getFollowMeResp.getFollowMeSmsFlag().equals("E") ? 0 : 1;

					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_mtsms_hijack).setSingleChoiceItems(smsEnable, choiceFinal, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An update is sent only when the choice differs from the fetched
							// state: item 0 sends "E" and item 1 sends "D".
							if (choiceFinal != which) {
								String enable = which == 0 ? "E" : "D";
								new UpdateFollowMeTask().execute(enable);
							}
							dialog.dismiss();
						}
					}).show();
				}
			} else {
				// An empty error message is replaced by the generic fail-to-connect text.
				if (!TextUtils.isEmpty(error)) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_mtsms_hijack).setMessage(error).setPositiveButton(R.string.string_button_ok, null).show();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_mtsms_hijack).setMessage(R.string.string_error_fail_to_connect).setPositiveButton(R.string.string_button_ok, null).show();
				}
			}
			// Dismissed after any result dialog is built, so the loading dialog covers the whole
			// exchange.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Sends the chosen SMS flag, "E" or "D" from GetFollowMeTask's dialog, together with the voice
	 * flag from the earlier fetch.
	 */
	private class UpdateFollowMeTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			loadingDialog = new CustomNormalDialog(getActivity());
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_button_loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				WaviService.updateFollowMe(getActivity(), appInfo, param[0], getFollowMeResp.getFollowMeVoiceFlag());
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error) {
			// Success shows nothing; only failures raise a dialog.
			if (error != null) {
				if (!TextUtils.isEmpty(error)) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_about).setMessage(error).setPositiveButton(R.string.string_button_ok, null).show();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_about).setMessage(R.string.string_error_fail_to_connect).setPositiveButton(R.string.string_button_ok, null).show();
				}
			}
			loadingDialog.dismiss();
		}
	}

	private class UpdateSecureSipTask extends AsyncTask<Boolean, Void, String> {
		/**
		 * Carries the final encryption state from doInBackground to onPostExecute, which sets the
		 * label from it.
		 */
		boolean encrypt;

		@Override
		protected void onPreExecute() {
			loadingDialog = new CustomNormalDialog(getActivity());
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_button_loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Boolean... param) {
			// The preference is set to the requested value before the server call and reverted
			// below if the call returns an error.
			Editor editor = preferences.edit();
			editor.putBoolean(resources.getString(R.string.pref_sip_encrypt_key), param[0]);
			editor.commit();

			// A null return means the server accepted the change; any other value is shown as the
			// error.
			String error = WaviService.sendToggleSecureSip(getActivity(), appInfo);
			try {
				if (error == null) {
					// MainActivityNew is notified only after a successful server change.
					MainActivityNew.instance().onEncryptionModeChanged();
					encrypt = param[0];
				} else {
					// Revert the stored setting when the server rejects the change
					editor.putBoolean(resources.getString(R.string.pref_sip_encrypt_key), !param[0]);
					editor.commit();
					encrypt = !param[0];
				}
			} catch (Exception e) {
			}
			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			// The label follows encrypt, which holds the value left in the preference after a
			// success or a revert.
			if (encrypt) {
				encryptionText.setText(R.string.string_others_encryption_On);
			} else {
				encryptionText.setText(R.string.string_others_encryption_Off);
			}
			if (error != null) {
				if (!TextUtils.isEmpty(error)) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_about).setMessage(error).setPositiveButton(R.string.string_button_ok, null).show();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.string_others_about).setMessage(R.string.string_error_fail_to_connect).setPositiveButton(R.string.string_button_ok, null).show();
				}
			}
			loadingDialog.dismiss();
		}
	}

	/**
	 * Copies the app database to a temporary file in the cache directory, encrypts that copy into
	 * a backup folder on external storage using the account id, and always deletes the temporary
	 * file. The result true means the encrypted file was written.
	 */
	private class BackupTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			loadingDialog = new CustomNormalDialog(getActivity());
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_button_loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String username = "";
			try {
				AppInfo appInfo = AppDataMgr.getAppInfo(getActivity());
				username = appInfo.getAccountId();

				// mkdirs may fail or find the folder already there; the canWrite check below
				// decides whether the backup goes ahead.
				File sd = new File(IMUtility.getExternalStorage(getContext()) + "DIRECT-TX_backup/");
				File data = Environment.getDataDirectory();

				sd.mkdirs();

				String currentDBPath = "/data//hk.belremex.dialer/databases/BELREMEX_IM.db";
				// Seconds since the epoch. Example: account "abc" at 1000 seconds gives
				// "v1_abc_1000", written as v1_abc_1000.db.
				String timestamp = System.currentTimeMillis() / 1000 + "";
				String filename = "v1" + "_" + username + "_" + timestamp;

				// If the folder is not writable, nothing is copied and the task reports failure.
				if (sd.canWrite()) {
					File currentDB = new File(data, currentDBPath);
					File backupDB = new File(getContext().getCacheDir(), filename + "_temp" + ".db");

					// Copy the database to a temporary file, then store it encrypted
					try {
						// try-with-resources closes both channels before the temporary copy is
						// encrypted.
						try (FileChannel src = new FileInputStream(currentDB).getChannel();
							 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
							// Transfers the whole source from position 0 to the temporary file.
							dst.transferFrom(src, 0, src.size());
						}

						File file = new File(sd, filename + ".db");
						IMUtility.encryptFile(backupDB, file, username);
					} finally {
						// Runs whether encryption succeeds or throws; an exception then reaches
						// the outer catch and the task returns false.
						backupDB.delete();
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Any exception while dismissing or showing the toast is swallowed, so a backup that
			// finishes after the screen has gone does not crash the UI thread.
			try {
				loadingDialog.dismiss();
				Toast.makeText(getActivity(), result ? R.string.string_others_backup_success : R.string.string_others_backup_failed, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	}
}
