package com.lanterio.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanterio.WaviPhoneService;

import hk.belremex.dialer.R;

import java.util.ArrayList;

/**
 * Asks for a set of runtime permissions on behalf of an activity that implements
 * PermissionResultCallback, and reports the outcome there. The activity forwards its
 * onRequestPermissionsResult here.
 */
public class PermissionUtils {

	private static final String CHANNEL_HIGH_ID = "belremex_notification_channel";

	private final Activity currentActivity;
	private final PermissionResultCallback permissionResultCallback;

	private ArrayList<String> permissionList = new ArrayList<String>();
	private String dialogContent = "";

	public PermissionUtils(Activity activity) {
		this.currentActivity = activity;
		this.permissionResultCallback = (PermissionResultCallback) activity;
	}

	/**
	 * Reports PermissionGranted at once when everything is already granted; otherwise asks the
	 * system for the missing ones, and the answer comes through onRequestPermissionsResult.
	 */
	public void check_permission(ArrayList<String> permissions, String dialog_content, int request_code) {
		this.permissionList = permissions;
		this.dialogContent = dialog_content;

		ArrayList<String> needed = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(currentActivity, permission) != PackageManager.PERMISSION_GRANTED) {
				needed.add(permission);
			}
		}

		if (needed.isEmpty()) {
			permissionResultCallback.PermissionGranted(request_code);
		} else {
			ActivityCompat.requestPermissions(currentActivity, needed.toArray(new String[needed.size()]), request_code);
		}
	}

	/**
	 * All granted gives PermissionGranted. A refusal the system may still ask about shows the
	 * rationale: OK asks again, Cancel reports PartialPermissionGranted when some were granted and
	 * PermissionDenied otherwise. A refusal the system won't ask about again gives NeverAskAgain.
	 */
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		final ArrayList<String> granted = new ArrayList<String>();
		ArrayList<String> refused = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(permissions[i]);
			} else {
				refused.add(permissions[i]);
			}
		}

		if (permissions.length == 0) {
			permissionResultCallback.PermissionDenied(requestCode);
			return;
		}

		if (permissions.length > 0 && refused.isEmpty()) {
			permissionResultCallback.PermissionGranted(requestCode);
			return;
		}

		boolean mayAskAgain = false;
		for (String permission : refused) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
				mayAskAgain = true;
				break;
			}
		}

		if (!mayAskAgain) {
			permissionResultCallback.NeverAskAgain(requestCode);
			return;
		}

		new AlertDialog.Builder(currentActivity)
				.setMessage(dialogContent)
				.setCancelable(false)
				.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						check_permission(permissionList, dialogContent, requestCode);
					}
				})
				.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (granted.isEmpty()) {
							permissionResultCallback.PermissionDenied(requestCode);
						} else {
							permissionResultCallback.PartialPermissionGranted(requestCode, granted);
						}
					}
				})
				.show();
	}

	/**
	 * The channel of the message, voice mail and location notices. Creating an existing channel
	 * only renames it, so callers create it before every post.
	 */
	public static void createChannelHigh(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(CHANNEL_HIGH_ID,
				context.getString(R.string.string_notification_channel_high), NotificationManager.IMPORTANCE_HIGH);
		channel.enableVibration(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}

	/**
	 * The silent channel of the phone service's ongoing notification.
	 */
	public static void createChannelLow(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(WaviPhoneService.NOTIFICATION_CHANNEL_ID,
				context.getString(R.string.string_notification_channel_low), NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}
}
