/*
 * Acts as the app's entry gate and decides whether the user goes through activation or straight to
 * the main screen. On first creation it claims a static single-instance slot and asks for runtime
 * permissions after a short delay. Once they are granted it clears the local histories once, may
 * ask for the overlay permission, and then starts the app service, passing a listener. The
 * listener's callbacks either run the activation chain (terms, number activation, hotline contact,
 * activation web, optional chat-backup restore, profile) or go straight on to waiting for the
 * phone service. The flow ends by opening the main activity and finishing. The chain is driven by
 * request codes in onActivityResult, and dialogs are posted to a main-thread handler.
 */
package com.lanterio.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.custom.CustomNormalDialog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanterio.Log;
import com.lanterio.OtherWebActivity;
import com.lanterio.UIUtility;
import com.lanterio.WaviPhoneService;
import com.lanterio.WaviUtils;
import com.lanterio.activation.ActivationMsisdnActivity;
import com.lanterio.im.ProfileActivity;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;
import com.lanterio.permission.PermissionResultCallback;
import com.lanterio.permission.PermissionUtils;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.data.model.AppListener;
import com.lanterio.service.rest.RestService;
import com.lanterio.ui.CallButton;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and as the PermissionResultCallback that
 * PermissionUtils reports its grant, partial, denial and never-ask-again outcomes to.
 */
public class LauncherActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {
	/**
	 * Set by the first launcher that gets through onCreate and cleared in onDestroy only by that
	 * same activity, so a second launch that finds it non-null finishes at once and leaves the
	 * running one untouched.
	 */
	private static LauncherActivity instance;

	/**
	 * The one listener handed to WaviService.initializeApp; its callbacks route to dialogs, the
	 * activation chain or startLinphone.
	 */
	private final WaviAppListener waviAppListener = new WaviAppListener();

	/**
	 * Created during construction on the main thread, so every posted runnable (delayed permission
	 * check, delayed activation start, dialogs, onServiceReady) runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds the polling thread while startLinphone waits for the phone service; the thread clears
	 * it itself after posting onServiceReady.
	 */
	private ServiceWaitThread mThread;

	/**
	 * True only for the activity that claimed the static instance; a duplicate that finishes early
	 * keeps it false so its onDestroy does not null the live reference.
	 */
	private boolean shouldResetInstance;
	/**
	 * Set when the terms page or the activation screen returns a non-OK result; startWaviService
	 * returns at once when this is true, so a later callback cannot start the service after the
	 * user backed out.
	 */
	private boolean isQuitting;

	/**
	 * Request codes matched in onActivityResult; the permission flow also uses 98 for the
	 * permission request and 99 for the return from the app-details settings screen.
	 */
	private static final int TNC_WEB_REQ_CODE = 1;
	private static final int ACTIVATION_REQ_CODE = 2;
	private static final int ACTIVATION_WEB_REQ_CODE = 3;
	private static final int ACTIVATION_PROFILE_REQ_CODE = 4;
	private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5;

	/**
	 * Preference flag that stops the hotline contact from being inserted again after one batch has
	 * succeeded.
	 */
	private static final String FORCE_INSERT_HOTLINE_KEY = "FORCE_INSERT_HOTLINE_KEY";

	/**
	 * Filled with the seven permissions in the delayed runnable in onCreate, and reused unchanged
	 * when the settings screen returns with code 99 and the check is run again.
	 */
	private ArrayList<String> permissions = new ArrayList<>();
	private PermissionUtils permissionUtils;
	/**
	 * The same seven permissions as an array, used when the partial-grant dialog re-requests all
	 * of them directly through ActivityCompat.
	 */
	private final String[] PERMISSIONS_REQUEST = {
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.CALL_PHONE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Returns the live launcher, or null when none has claimed the slot or it has been destroyed.
	 */
	public static final LauncherActivity instance() {
		return instance;
	}

	/**
	 * Formats backup timestamps in the restore picker as day-month-year hours:minutes.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	/**
	 * Created and shown by RestoreTask before the background work and dismissed after it.
	 */
	private CustomNormalDialog loadingDialog;


	/**
	 * Sets up logging and debug mode, enforces a single launcher, wires the three buttons and
	 * schedules the permission check; nothing else in the flow starts until the permission
	 * callbacks fire.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.setContext(this);
		// A version name ending in ".00" leaves REST debugging off; any other ending turns it on.
		// startWaviService applies the same test to the debug-log preference.
		if (!getString(R.string.string_internal_version_name).endsWith(".00")) {
			RestService.debug = true;
		}
		// Replaces the VM policy with one built without enabling any checks.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		// A second launcher instance quits here before inflating anything, with
		// shouldResetInstance false so it cannot clear the first one's reference.
		if (instance() != null) {
			shouldResetInstance = false;
			finish();
			return;
		}
		instance = this;
		shouldResetInstance = true;
		setContentView(R.layout. launcher_layout);

		findViewById(R.id.launcher_accept_button).setOnClickListener(this);
		findViewById(R.id.launcher_decline_button).setOnClickListener(this);
		findViewById(R.id.launcher_tnc_link).setOnClickListener(this);

		// The check runs 500 ms after creation with request code 98. Results come back through
		// onRequestPermissionsResult into PermissionUtils, which calls PermissionGranted,
		// PartialPermissionGranted, PermissionDenied or NeverAskAgain.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				permissionUtils=new PermissionUtils(LauncherActivity.this);
				permissions.add(Manifest.permission.RECORD_AUDIO);
				permissions.add(Manifest.permission.CALL_PHONE);
				permissions.add(Manifest.permission.READ_PHONE_STATE);
				permissions.add(Manifest.permission.READ_CONTACTS);
				permissions.add(Manifest.permission.WRITE_CONTACTS);
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				permissionUtils.check_permission(permissions,getString(R.string.permissions),98);
			}
		}, 500);

		// All four inset edges are set to IGNORE for the top layout.
		UIUtility.handleInsets(findViewById(R.id.launcher_top_layout),
							   new UIUtility.InsetConfiguration(UIUtility.InsetUsage.IGNORE, UIUtility.InsetUsage.IGNORE,
																UIUtility.InsetUsage.IGNORE, UIUtility.InsetUsage.IGNORE)
		);
		// On Android Q and later, turns off the system's contrast scrim behind the navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(false);
		}
	}
	/**
	 * Runs once all permissions are granted. It does the one-time data wipe, logs the phone type,
	 * handles the overlay prompt and then reaches startWaviService on every branch, sooner or
	 * later.
	 */
	private void onRequestPermissionsGranted()
	{
		// One-time wipe: while the update flag is unset, all five history and chat providers are
		// emptied and the second-block sync flag is raised. The update flag is committed last, so
		// an interruption before it makes the wipe run again on the next launch.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IM_UPDATE_KEY_v1_05_00_v1", false)) {
			getContentResolver().delete(CallHistoryProvider.CONTENT_URI, null, null);
			getContentResolver().delete(SmsHistoryProvider.CONTENT_URI, null, null);
			getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
			getContentResolver().delete(GroupProvider.CONTENT_URI, null, null);
			getContentResolver().delete(RosterProvider.CONTENT_URI, null, null);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("IM_SECOND_BLOCK_SYNC_KEY", true).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("IM_UPDATE_KEY_v1_05_00_v1", true).commit();
		}
		try {
			// Only logs the telephony type; any exception, such as a missing service, is swallowed
			// so startup continues.
			TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			switch (tm.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_GSM:
					Log.d(this, "Phone Type: GSM");
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
					Log.d(this, "Phone Type: CDMA");
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					Log.d(this, "Phone Type: SIP");
					break;
				case TelephonyManager.PHONE_TYPE_NONE:
					Log.d(this, "Phone Type: NONE");
					break;
				default:
					Log.d(this, "Phone Type: UNKNOWN");
					break;
			}

		} catch (Exception ignore) {}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// The overlay prompt appears only when overlays are not allowed and the prompt has
			// never been shown. OK opens the overlay settings with request code 5, whose result
			// starts the service; Cancel starts the service directly.
			if (!Settings.canDrawOverlays(this) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(com.lanterio.main.R.string.pref_permission_display_key), false)) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.permissions_display)
						.setCancelable(false)
						.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
										Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
							}
						})
						.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startWaviService();
							}
						})
						.show();
				// The flag is written as soon as the dialog is shown, before the user answers, so
				// the prompt is never offered a second time even if the app is closed while it is
				// open.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(com.lanterio.main.R.string.pref_permission_display_key), true).commit();

			} else {
				startWaviService();
			}

		} else {
			startWaviService();
		}

		// API 26 and above need a notification channel, which PermissionUtils creates here.
		if (Build.VERSION.SDK_INT>=26)
		{
			PermissionUtils.createChannelLow(this);
		}
	}

	/**
	 * Any refusal of the permissions ends the launcher without starting the service.
	 */
	private void onRequestPermissionsRejected()
	{
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands the raw result to PermissionUtils, which classifies it and calls back one of the
		// four methods below.
		permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void PermissionGranted(int request_code) {
		android.util.Log.e("PERMISSION", "GRANTED");
		// The one entry into the rest of the startup flow.
		onRequestPermissionsGranted();
	}

	@Override
	public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
		android.util.Log.e("PERMISSION","PARTIALLY GRANTED");
		// OK re-requests all seven permissions under code 98, which loops back through
		// onRequestPermissionsResult. Cancel treats the partial grant as a rejection and finishes.
		new android.app.AlertDialog.Builder(this)
				.setMessage(R.string.scan_rationale)
				.setCancelable(false)
				.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ActivityCompat.requestPermissions(LauncherActivity.this, PERMISSIONS_REQUEST, 98);
					}
				})
				.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onRequestPermissionsRejected();
					}
				})
				.show();

	}

	@Override
	public void PermissionDenied(int request_code) {
		android.util.Log.e("PERMISSION","DENIED");
		onRequestPermissionsRejected();
	}

	@Override
	public void NeverAskAgain(int request_code) {
		android.util.Log.e("PERMISSION","NEVER ASK AGAIN");
		// OK opens this app's system details page under code 99; on return onActivityResult reruns
		// the full permission check. Cancel finishes.
		new android.app.AlertDialog.Builder(this)
				.setMessage(R.string.scan_warning_never_ask_again)
				.setCancelable(false)
				.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.setData(Uri.fromParts("package", getPackageName(), null));
						startActivityForResult(i, 99);
					}
				})
				.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onRequestPermissionsRejected();
					}
				})
				.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the activity that set the static instance clears it.
		if (shouldResetInstance) {
			instance = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Accept starts number activation, decline quits, and the link opens the terms page, whose
		// OK result also leads to activation.
		if (v.getId() == R.id.launcher_accept_button) {
			startActivationActivity();
		} else if (v.getId() == R.id.launcher_decline_button) {
			finish();
		} else if (v.getId() == R.id.launcher_tnc_link) {
			Intent intent = new Intent(this, OtherWebActivity.class);
			intent.putExtra(getString(com.lanterio.main.R.string.argument_web_info_type_key), OtherWebActivity.InfoType.INFO_TNC);
			startActivityForResult(intent, TNC_WEB_REQ_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code moves the activation chain on by one step: terms, then number
		// activation, then activation web, then restore or profile, then the main screen.
		if (requestCode == TNC_WEB_REQ_CODE) {
			if (resultCode == RESULT_OK) {
				startActivationActivity();
			} else {
				isQuitting = true;
				finish();
			}
		} else if (requestCode == ACTIVATION_REQ_CODE) {
			if (resultCode == RESULT_OK) {
				// After a successful activation, looks the hotline number up in the contacts. A
				// match skips the insert and goes straight to the activation web page.
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+85200000000"));
				String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};

				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				try {
					if (cursor.moveToFirst()) {
						startActivityForResult(new Intent(LauncherActivity.this, ActivationWebActivity.class), ACTIVATION_WEB_REQ_CODE);
						return ;
					}
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// Inserts the hotline contact only when the flag is unset, so a user who later
				// deleted the contact does not get it again.
				boolean is_hotline_inserted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FORCE_INSERT_HOTLINE_KEY, false);
				if (!is_hotline_inserted) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					// The raw contact is the first operation (index 0). Both data rows use a back
					// reference to that index, so they receive the new raw contact's ID within the
					// same batch. The null account type and name make it a local, device-only
					// contact.
					int rawContactInsertIndex = ops.size();
					ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
							.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
							.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
							.build());

					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "DIRECT-TX Hotline")
							.build());

					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+85200000000")
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.build());

					// The flag is committed only after the batch succeeds. Either failure type is
					// ignored, so the insert is attempted again on the next successful activation.
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(FORCE_INSERT_HOTLINE_KEY, true).commit();
					} catch (RemoteException ignored) {

					} catch (OperationApplicationException ignored) {

					}
				}

				// Both the inserted and the not-inserted paths end on the activation web page.
				startActivityForResult(new Intent(LauncherActivity.this, ActivationWebActivity.class), ACTIVATION_WEB_REQ_CODE);
			} else {
				isQuitting = true;
				finish();
			}
		} else if (requestCode == ACTIVATION_WEB_REQ_CODE) {
			// Whatever the activation web page returns, the flow goes on to the backup restore
			// offer.
			attemptRestoreIMBackup();
		} else if (requestCode == ACTIVATION_PROFILE_REQ_CODE) {
			startLinphone();
		} else if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
			// Whether or not the overlay permission was granted in settings, the service is
			// started.
			startWaviService();
		} else if (requestCode == 99) {
			// Returning from app settings reruns the permission check. The early return skips the
			// superclass call for this code only.
			permissionUtils.check_permission(permissions,getString(R.string.permissions),98);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Offers to restore a chat backup for the current account. It lists the backup folder and
	 * sorts files newest first by modification time. Only names starting with "v1_" plus the
	 * account ID are kept. Each entry is labelled by the Unix seconds between the last "_" and the
	 * last ".": "_1700000000.db" parses to 1700000000, times 1000 gives milliseconds for the
	 * formatter. If parsing fails, the raw file name is shown. With no folder, no files or no
	 * matching file, the profile screen opens directly.
	 */
	private void attemptRestoreIMBackup() {
		final String accountId = AppDataMgr.getAppInfo(this).getAccountId();

		String backup_dir = IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_backup/";
		File folder = new File(backup_dir);
		File[] files = folder.listFiles();
		if (files == null || files.length == 0) {
			startActivityForResult(new Intent(this, ProfileActivity.class), ACTIVATION_PROFILE_REQ_CODE);
			return ;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File arg0, File arg1) {
				return Long.compare(arg1.lastModified(), arg0.lastModified());
			}
		});

		final String[] database_file_names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			database_file_names[i] = files[i].getName();
		}

		List<String> app_db_list = new ArrayList<String>(10);
		List<String> display_db_list = new ArrayList<String>(10);
		// The "don't restore" entry takes display position 0, so display position n maps to
		// filenamesArray[n - 1].
		display_db_list.add(getString(R.string.string_others_dont_restore));
		for (String file_name : database_file_names) {
			if (file_name.startsWith("v1_" + accountId)) {
				app_db_list.add(file_name);
				try {
					display_db_list.add(simpleDateFormat.format(new Date(Long.parseLong(file_name.substring(file_name.lastIndexOf("_") + 1, file_name.lastIndexOf("."))) * 1000)));
				} catch (Exception e) {
					display_db_list.add(file_name);
				}
			}
		}
		final String[] filenamesArray = app_db_list.toArray(new String[app_db_list.size()]);
		final String[] displaynamesArray = display_db_list.toArray(new String[display_db_list.size()]);
		// A one-element array so the anonymous listeners can change it. It tells the dismiss
		// listener whether a list item already handled the next step, which keeps the profile
		// screen from being opened twice.
		final boolean[] isClick = {false};
		if (app_db_list.size() > 0) {
			// Posted to the main-thread handler so the picker is built on the UI thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(LauncherActivity.this)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// Reached when the picker is dismissed without a choice, for
									// example by the back key. Because choosing an item sets
									// isClick first, the automatic dismiss after a choice does
									// nothing here.
									if (!isClick[0]) {
										startActivityForResult(new Intent(LauncherActivity.this, ProfileActivity.class), ACTIVATION_PROFILE_REQ_CODE);
									}
								}
							})
							.setTitle(R.string.string_others_restore_select)
							.setItems(displaynamesArray, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										isClick[0] = true;
										startActivityForResult(new Intent(LauncherActivity.this, ProfileActivity.class), ACTIVATION_PROFILE_REQ_CODE);
									} else {
										isClick[0] = true;
										final String selected_db = filenamesArray[which - 1];
										new AlertDialog.Builder(LauncherActivity.this)
												.setTitle(R.string.string_others_restore_confirm)
												.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														new RestoreTask().execute(selected_db);
													}
												})
												.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Declining the confirmation opens the profile
														// screen itself; by then the picker has already been
														// dismissed, so its listener does not open it again.
														isClick[0] = false;
														startActivityForResult(new Intent(LauncherActivity.this, ProfileActivity.class), ACTIVATION_PROFILE_REQ_CODE);
													}
												})
												.show();
										dialog.dismiss();
									}
								}
							})
							.show();
				}
			});
		} else {
			startActivityForResult(new Intent(this, ProfileActivity.class), ACTIVATION_PROFILE_REQ_CODE);
		}


	}

	/**
	 * Restores the chosen backup in the background behind a non-cancelable loading dialog, then
	 * continues to the phone service and the main screen. The backup file is decrypted into a
	 * temporary database. The current chat, group and roster rows are deleted, and rows from
	 * im_chats, im_group and im_roster are copied into the providers column by column as strings.
	 * If a single row fails to insert, it is logged and skipped. Any other exception closes what
	 * is open and deletes the temporary file. In both cases leftover "db-journal" files are then
	 * removed.
	 */
	private class RestoreTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			loadingDialog = new CustomNormalDialog(LauncherActivity.this);
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_button_loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			String backup_dir = IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_backup/";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			String temp_out_db = null;
			try {
				AppInfo appInfo = AppDataMgr.getAppInfo(LauncherActivity.this);
				String db_name = backup_dir + params[0];
				// Every ".db" in the name becomes "_temp.db", so "x_1700000000.db" is decrypted to
				// "x_1700000000_temp.db" in the same folder.
				temp_out_db = backup_dir + params[0].replace(".db", "_temp.db");

				// IMUtility.decryptFile receives the account ID as its third argument, and the
				// output is opened as a plain SQLite file.
				IMUtility.decryptFile(new File(db_name), new File(temp_out_db), appInfo.getAccountId());
				database = SQLiteDatabase.openOrCreateDatabase(temp_out_db, null);

				ContentResolver contentResolver = getContentResolver();

				// remove old chats, groups and roster entries
				contentResolver.delete(ChatProvider.CONTENT_URI, null, null);
				// These deletes run before any backup row is read, so if the copy below throws,
				// the providers keep only the rows inserted up to that point.
				contentResolver.delete(GroupProvider.CONTENT_URI, null, null);
				contentResolver.delete(RosterProvider.CONTENT_URI, null, null);

				cursor = database.rawQuery("SELECT * FROM im_chats", null);
				int date_index;
				int from_me_index;
				int jid_index;
				int sender_index;
				int message_index;
				int read_index;
				int pid_index;
				int file_status_index;
				int file_type_index;
				int file_name_index;
				int count_sent_index;
				int count_receipt_index;
				if (cursor != null) {
					date_index = cursor.getColumnIndex("date");
					from_me_index = cursor.getColumnIndex("from_me");
					jid_index = cursor.getColumnIndex("jid");
					sender_index = cursor.getColumnIndex("sender");
					message_index = cursor.getColumnIndex("message");
					read_index = cursor.getColumnIndex("read");
					pid_index = cursor.getColumnIndex("pid");
					file_status_index = cursor.getColumnIndex("file_status");
					file_type_index = cursor.getColumnIndex("file_type");
					file_name_index = cursor.getColumnIndex("file_name");
					count_sent_index = cursor.getColumnIndex("count_sent");
					count_receipt_index = cursor.getColumnIndex("count_receipt");

					// Every column is read with getString and stored as a string, whatever its
					// type in the backup.
					while (cursor.moveToNext()) {
						ContentValues values = new ContentValues();
						values.put("date", cursor.getString(date_index));
						values.put("from_me", cursor.getString(from_me_index));
						values.put("jid", cursor.getString(jid_index));
						values.put("sender", cursor.getString(sender_index));
						values.put("message", cursor.getString(message_index));
						values.put("read", cursor.getString(read_index));
						values.put("pid", cursor.getString(pid_index));
						values.put("file_status", cursor.getString(file_status_index));
						values.put("file_type", cursor.getString(file_type_index));
						values.put("file_name", cursor.getString(file_name_index));
						values.put("count_sent", cursor.getString(count_sent_index));
						values.put("count_receipt", cursor.getString(count_receipt_index));
						try {
							contentResolver.insert(ChatProvider.CONTENT_URI, values);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					cursor.close();
				}

				cursor = database.rawQuery("SELECT * FROM im_group", null);
				int group_id_index;
				int group_name_index;
				int group_status_index;
				int last_message_direction_index;
				int last_message_sender_index;
				int last_message_time_index;
				int last_message_text_index;
				if (cursor != null) {
					// The group's ID is read from the backup's "jid" column and written back under
					// the same key.
					group_id_index = cursor.getColumnIndex("jid");
					group_name_index = cursor.getColumnIndex("group_name");
					group_status_index = cursor.getColumnIndex("group_status");
					last_message_direction_index = cursor.getColumnIndex("last_message_direction");
					last_message_sender_index = cursor.getColumnIndex("last_message_sender");
					last_message_time_index = cursor.getColumnIndex("last_message_time");
					last_message_text_index = cursor.getColumnIndex("last_message_text");

					while (cursor.moveToNext()) {
						ContentValues values = new ContentValues();
						values.put("jid", cursor.getString(group_id_index));
						values.put("group_name", cursor.getString(group_name_index));
						values.put("group_status", cursor.getString(group_status_index));
						values.put("last_message_direction", cursor.getString(last_message_direction_index));
						values.put("last_message_sender", cursor.getString(last_message_sender_index));
						values.put("last_message_time", cursor.getString(last_message_time_index));
						values.put("last_message_text", cursor.getString(last_message_text_index));
						try {
							contentResolver.insert(GroupProvider.CONTENT_URI, values);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					cursor.close();
				}

				cursor = database.rawQuery("SELECT * FROM im_roster", null);
				int roster_jid_index;
				int roster_alias_index;
				int status_mode_index;
				int status_message_index;
				int roster_group_index;
				int last_typing_index;
				if (cursor != null) {
					roster_jid_index = cursor.getColumnIndex("jid");
					roster_alias_index = cursor.getColumnIndex("alias");
					status_mode_index = cursor.getColumnIndex("status_mode");
					status_message_index = cursor.getColumnIndex("status_message");
					roster_group_index = cursor.getColumnIndex("roster_group");
					last_typing_index = cursor.getColumnIndex("last_typing");
					cursor.getColumnIndex("block");

					while (cursor.moveToNext()) {
						ContentValues values = new ContentValues();
						values.put("jid", cursor.getString(roster_jid_index));
						values.put("alias", cursor.getString(roster_alias_index));
						values.put("status_mode", cursor.getString(status_mode_index));
						values.put("status_message", cursor.getString(status_message_index));
						values.put("roster_group", cursor.getString(roster_group_index));
						values.put("last_typing", cursor.getString(last_typing_index));
						// Restored roster entries always get block set to 0, whatever the backup
						// held.
						values.put("block", 0);
						try {
							contentResolver.insert(RosterProvider.CONTENT_URI, values);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					cursor.close();
				}

				database.close();
				// Success path: the decrypted copy is closed and deleted, leaving only the
				// encrypted backups in the folder.
				new File(temp_out_db).delete();
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
				if (temp_out_db != null) {
					new File(temp_out_db).delete();
				}
			}

			// Runs after both the success and the failure paths, and deletes the SQLite journal
			// files left in the backup folder by opening the temporary database.
			File folder = new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_backup/");
			String[] files = folder.list();
			if (files == null || files.length == 0) {
				return null;
			}

			for (String file : files) {
				if (file.endsWith("db-journal")) {
					new File(backup_dir + file).delete();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Runs on the main thread after the work, whether or not the restore succeeded.
			loadingDialog.dismiss();
			startLinphone();
		}
	}

	/**
	 * Starts the app service unless the user has already backed out. It applies the debug-log
	 * setting from the version-name suffix and requests the Firebase messaging token. Whether or
	 * not the token request succeeds, it then runs WaviService.initializeApp on a new thread, so
	 * initialization always waits for the token request to finish.
	 */
	private void startWaviService() {
		if (isQuitting) {
			return;
		}

		CallButton.testUploadFile(this, false);
		if (!getString(R.string.string_internal_version_name).endsWith(".00")) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(com.lanterio.main.R.string.pref_debug_log), true).commit();
			Toast.makeText(this, R.string.Debug_Mode_Enabled, Toast.LENGTH_SHORT).show();
		} else {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(com.lanterio.main.R.string.pref_debug_log), false).commit();
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener( task -> {
			if (task.isSuccessful()) {
				String token = task.getResult();
				// The token is stored only when the request succeeded; a failure leaves any
				// previously stored token in place.
				sp.edit().putString(getResources().getString(com.lanterio.main.R.string.pref_push_notification), token).commit();
			}
			new Thread() {
				@Override
				public void run() {
					WaviService.initializeApp(LauncherActivity.this, waviAppListener);
				}
			}.start();
		});
	}

	/**
	 * Turns the service's results into the next step. A connection problem or an app-check warning
	 * shows a dialog whose OK continues if the app is activated and quits otherwise. Fatal errors
	 * quit. Code 402 offers an update. Unmatched app-check errors reset the app data and quit. A
	 * successful operator check leads to activation, and a successful app check leads to the main
	 * screen, both after a version check.
	 */
	private class WaviAppListener extends AppListener {
		@Override
		public void connectionError() {
			showWarningDialog(getString(R.string.string_error_fail_to_connect));
		}

		@Override
		public void activationAbort() {
			finish();
		}

		@Override
		public void activationDone() {
			startLinphone();
		}

		@Override
		public void forceUpdateVersion(String remoteVersion, String updateMessage) {

		}

		@Override
		public void onOperatorInfoComplete() {
			// An outdated version shows the update dialog instead. A current one opens the number
			// activation screen after a one-second delay.
			if (checkVersion(startActivationListener)) {
				startTermsAndCondition();
			}
		}

		@Override
		public void onOperatorInfoError(int responseCode, String msg, Exception e) {
			// 402 gets the update dialog; any other code quits, with the server message if there
			// is one, or the generic connection error.
			if (responseCode == 402) {
				showUpdateDialog(msg);
			} else if (msg != null) {
				showExitDialog(msg);
			} else {
				showExitDialog(getString(R.string.string_error_fail_to_connect));
			}
		}

		@Override
		public void onAppCheckComplete() {
			if (checkVersion(startAppIfActivatedListener)) {
				startLinphone();
			}
		}

		@Override
		public void onAppCheckError(int responseCode, String msg, Exception e) {
			// 200 and 531 show a warning that continues only if activated. 417 and 999 quit. 402
			// offers an update. Every other code resets the app data and quits, defaulting to the
			// no-user-found text.
			if (responseCode == 200 || responseCode == 531) {
				if (msg != null) {
					showWarningDialog(msg);
				} else {
					showWarningDialog(getString(R.string.string_error_fail_to_connect));
				}
			} else if (responseCode == 417 || responseCode == 999) {
				if (msg != null) {
					showExitDialog(msg);
				} else {
					showExitDialog(getString(R.string.string_error_fail_to_connect));
				}
			} else if (responseCode == 402) {
				showUpdateDialog(msg);
			} else {
				if (msg != null) {
					showDeactivateDialog(msg);
				} else {
					showDeactivateDialog(getString(R.string.string_error_no_user_found));
				}
			}
		}
	}

	/**
	 * Polls WaviPhoneService.isReady every 30 ms, then posts onServiceReady to the main thread. An
	 * interrupt ends the thread with a RuntimeException instead of waiting forever.
	 */
	private class ServiceWaitThread extends Thread {
		@Override
		public void run() {
			while (!WaviPhoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}

	private void startActivationActivity() {
		startActivityForResult(new Intent(this, ActivationMsisdnActivity.class), ACTIVATION_REQ_CODE);
	}

	/**
	 * Keeps only digits and dots, splits on dots, left-pads each of the first three parts to three
	 * digits and concatenates them. "v2.3.14" becomes "2.3.14", then "002"+"003"+"014", which is
	 * 2003014. A fourth part is ignored. Two parts give "002003", which is 2003 and so less than
	 * "2.3.0" at 2003000. A part that fails to parse stays unpadded, and an empty result makes
	 * parseLong throw.
	 */
	public long convertVersionToLong(String version) {
		String numberOnly = version.replaceAll("[^\\d.]", "");
		String[] versions = numberOnly.split("\\.");
		String paddedVersion = "";
		if (versions != null) {
			for (int i = 0; i < versions.length && i < 3; i++) {
				try {
					versions[i] = String.format("%1$03d", Integer.parseInt(versions[i]));
				} catch (Exception e) {
				}
			}
		}
		for (int i = 0; i < versions.length && i < 3; i++) {
			paddedVersion += versions[i];
		}
		return Long.parseLong(paddedVersion);
	}

	public boolean isAppVersionLatest(String currentVersion, String latestVersion) {
		try {
			long curr = convertVersionToLong(currentVersion);
			long latest = convertVersionToLong(latestVersion);
			// Any exception, including a null or digit-free version string, counts as up to date,
			// so no update is forced.
			return curr >= latest;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Compares the built-in version name with the latest version held in AppInfo. When the app is
	 * behind, it posts the update dialog and returns false, so the caller does not continue.
	 */
	private boolean checkVersion(DialogInterface.OnClickListener onValidVersionListener) {
		AppInfo appInfo = AppDataMgr.getAppInfo(this);
		String currentVersion = getString(R.string.string_internal_version_name);
		if (!isAppVersionLatest(currentVersion, appInfo.getLatestAppVersion())) {
			showUpdateDialog(null);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Opens the store app through the market scheme and falls back to the web listing if no app
	 * handles it. The launcher finishes either way.
	 */
	private void startGooglePlay() {
		String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		finish();
	}

	private void startTermsAndCondition() {
		// Despite the name, this opens the number activation screen after one second, not the
		// terms page.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivationActivity();
			}
		}, 1000L);
	}

	/**
	 * Goes to the main screen straight away when the phone service is already running. Otherwise
	 * it starts the service in the foreground and lets ServiceWaitThread call onServiceReady once
	 * the service reports ready.
	 */
	private void startLinphone() {
		if (WaviPhoneService.isReady()) {
			onServiceReady();
		} else {
			WaviUtils.startForegroundService(this,
					new Intent("android.intent.action.MAIN").setClass(this, WaviPhoneService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
		}
	}

	private void onServiceReady() {
		// Passes the launching intent's action, MIME type, data URI and EXTRA_TEXT on to the main
		// activity, so shared content or a deep link reaches it, then removes the launcher from
		// the back stack.
		final Intent initialIntent = getIntent();

		final Intent intent = new Intent(this, MainActivityNew.class);
		intent.setAction(initialIntent.getAction());
		intent.setType(initialIntent.getType());
		intent.setData(initialIntent.getData());
		intent.putExtra(Intent.EXTRA_TEXT, initialIntent.getStringExtra(Intent.EXTRA_TEXT));
		startActivity(intent);
		finish();
	}

	private DialogInterface.OnClickListener onExitListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Used by the warning dialogs: OK continues to the main screen only if AppInfo says the app is
	 * activated; otherwise it quits.
	 */
	private DialogInterface.OnClickListener startAppIfActivatedListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppInfo appInfo = AppDataMgr.getAppInfo(LauncherActivity.this);
			if (appInfo.isActivated()) {
				startLinphone();
			} else {
				finish();
			}
		}
	};

	private DialogInterface.OnClickListener startActivationListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			startTermsAndCondition();
		}
	};

	private DialogInterface.OnClickListener deactivateAppListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the stored app data through WaviService before quitting, so the next launch
			// starts unactivated.
			WaviService.resetAppInfo(LauncherActivity.this);
			finish();
		}
	};

	private DialogInterface.OnClickListener updateAppListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			startGooglePlay();
		}
	};

//------------------- init dialogs ----------------------
	private void showStartServiceDialog(final int msg) {
		// Shows an OK/Cancel prompt on the main thread: OK retries startWaviService, Cancel quits.
		// If building or showing the dialog throws, the error is ignored and no dialog appears.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(LauncherActivity.this)
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startWaviService();
								}
							})
							.setNegativeButton(R.string.string_button_cancel, onExitListener)
							.show();
				} catch (Exception e) {
				}
			}
		});
	}

	private void showWarningDialog(final String error) {
		// A non-cancelable single-button dialog; OK goes through startAppIfActivatedListener. Like
		// the other helpers, it swallows any failure to show.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(LauncherActivity.this)
							.setMessage(error)
							.setCancelable(false)
							.setPositiveButton(R.string.string_button_ok, startAppIfActivatedListener)
							.show();
				} catch (Exception e) {
				}
			}
		});
	}

	private void showExitDialog(final String error) {
		// A non-cancelable dialog whose only button finishes the launcher.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(LauncherActivity.this)
							.setMessage(error)
							.setCancelable(false)
							.setPositiveButton(R.string.string_button_ok, onExitListener)
							.show();
				} catch (Exception e) {
				}
			}
		});
	}

	private void showDeactivateDialog(final String error) {
		// A non-cancelable dialog whose only button resets the app data and then finishes.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(LauncherActivity.this)
							.setMessage(error)
							.setCancelable(false)
							.setPositiveButton(R.string.string_button_ok, deactivateAppListener)
							.show();
				} catch (Exception e) {
				}
			}
		});
	}

	private void showUpdateDialog(String msg) {
		// A null or empty message falls back to the default update text, which is how
		// checkVersion's null argument is shown.
		final String errorFinal = TextUtils.isEmpty(msg) ?
								  getString(R.string.string_update_message) :
								  msg;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// "Now" opens the store listing and finishes. "Later" also finishes, so the
					// app cannot go on past this dialog.
					new AlertDialog.Builder(LauncherActivity.this)
							.setTitle(R.string.string_update_title)
							.setMessage(errorFinal)
							.setCancelable(false)
							.setPositiveButton(R.string.string_update_now, updateAppListener)
							.setNegativeButton(R.string.string_update_later, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
				} catch (Exception e) {
				}
			}
		});
	}
}
