/*
 * Lets the user edit their own display name and profile picture, then publishes both. A new
 * picture is first staged as temp1.jpg in the profile folder, from the camera or the gallery, and
 * normally passes through RotateImageActivity before it is shown. isImageChanged and
 * isImageDeleted record the pending choice until Save. Click listeners are attached only after the
 * XMPP service binds, because Save sends the nickname through it. Save runs on a worker thread: it
 * promotes and uploads the staged image over FTP (or deletes the remote copy), messages every chat
 * peer, clears the cached name and bitmaps, and writes the alias into the roster, with UI work
 * posted through handler.
 */
package com.lanterio.im;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.Log;
import com.lanterio.UIUtility;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.IOException;

public class ProfileActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes that onActivityResult uses to tell the returning activities apart.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_IMAGE_EDIT = 2;
	private static final int REQUEST_CODE_ROTATE_IMAGE = 3;

	/**
	 * Bundle key that keeps lastPhotoFile across recreation, since the activity may be destroyed
	 * while the camera app is in front.
	 */
	private static final String STATE_PHOTO = "STATE_PHOTO";

	/**
	 * Placeholder shown when there is no profile image or it cannot be decoded.
	 */
	private Bitmap bitmapUnknown;
	/**
	 * Absolute path of the file handed to the camera as EXTRA_OUTPUT; it is read back when
	 * REQUEST_CODE_TAKE_PHOTO returns.
	 */
	private String lastPhotoFile;
	/**
	 * Progress dialog for Save; it is created and dismissed only inside runnables posted to
	 * handler.
	 */
	private CustomNormalDialog loadingDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());

		// Restores the camera output path so a capture that returns after recreation can still
		// find its file.
		if (null != savedInstanceState) {
			lastPhotoFile = savedInstanceState.getString(STATE_PHOTO);
		}

		setContentView(R.layout.im_activity_profile);

		// The MSISDN from AppInfo is this user's id, both for the name lookup and for the profile
		// image file name.
		String myJid = AppDataMgr.getAppInfo(ProfileActivity.this).getMsisdn();
		((EditText) findViewById(R.id.im_profile_name)).setText(ContactUtility.getNameViaProfile(getContentResolver(), myJid));
		setImage();

		// The service is started as well as bound, so it keeps running after unbindService in
		// onDestroy; API 26 and above go through the foreground-start helper.
		Intent xmppServiceIntent = new Intent(ProfileActivity.this, XMPPService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ServiceUtil.startForegroundService(ProfileActivity.this, xmppServiceIntent);
		} else {
			startService(new Intent(xmppServiceIntent));
		}
		// Binding triggers onServiceConnected, which is where the image and Save buttons become
		// clickable.
		bindService(xmppServiceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);

		StrictMode.VmPolicy vmPolicy=new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(vmPolicy);

		//handle windows inset
		UIUtility.handleInsets(
				findViewById(R.id.im_profile_root),
				new UIUtility.InsetConfiguration(
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN
				)
		);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Stores the pending camera path, which is null if no capture was started.
		outState.putString(STATE_PHOTO, lastPhotoFile);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the saved profile picture, storage root + "DIRECT-TX_profile/<msisdn>.jpg", passing
	 * 500 to resizeImage; a null result or any exception falls back to bitmapUnknown.
	 */
	private void setImage () {
		try {
			String myJid = AppDataMgr.getAppInfo(ProfileActivity.this).getMsisdn();
			Bitmap image = ContactUtility.resizeImage(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_profile/%s.jpg", myJid), 500);
			if (null == image) {
				image = bitmapUnknown;
			}
			((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(image);
		} catch (Exception ex) {
			((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(bitmapUnknown);
		}
	}

	/**
	 * On success every path leaves the new picture in temp1.jpg in the profile folder. The file
	 * goes to RotateImageActivity, or is shown directly if that activity cannot be started, and
	 * only then are the flags set so Save uploads it. Failures delete temp1.jpg.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			case REQUEST_CODE_PICK_IMAGE:
				if (RESULT_OK == resultCode) {
					if (null != data && null != data.getData()) {
						try {
							// Copies the picked content URI into the profile folder as temp1;
							// RotateImageActivity then edits the returned file in place.
							File output = IMUtility.resizeAndCopyImage(getApplicationContext(), ProfileActivity.this.getContentResolver(), data.getData(), "DIRECT-TX_profile/", "DIRECT-TX_profile/temp1");

							try {
								startActivityForResult(RotateImageActivity.getActivityIntent(ProfileActivity.this, output.getAbsolutePath(), false), REQUEST_CODE_ROTATE_IMAGE);
							} catch (ActivityNotFoundException error) {
								((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(BitmapFactory.decodeFile(output.getAbsolutePath()));
								// Clearing isImageDeleted stops an earlier Remove from also
								// deleting the new upload on Save.
								isImageDeleted = false;
								isImageChanged = true;
							}
						} catch (Exception ex) {
							// Dropping temp1.jpg leaves Save with nothing to promote.
							Toast.makeText(ProfileActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
							(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();
						}
					}
				}
				break;
			case REQUEST_CODE_TAKE_PHOTO:
				// A cancelled capture deletes both the camera file at lastPhotoFile and any staged
				// temp1.jpg.
				if (RESULT_OK == resultCode) {
					try {
						// Reads the capture from lastPhotoFile, which may have been restored in
						// onCreate.
						File f = IMUtility.resizeAndCopyImage(getApplicationContext(), lastPhotoFile, "DIRECT-TX_profile/", "DIRECT-TX_profile/temp1", true);
						if (null != f) {
							try {
								startActivityForResult(RotateImageActivity.getActivityIntent(ProfileActivity.this, f.getAbsolutePath(), false), REQUEST_CODE_ROTATE_IMAGE);
							} catch (ActivityNotFoundException error) {

								((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
								isImageDeleted = false;
								isImageChanged = true;
							}
						}
						else {
							// A null result means the captured file could not be read.
							Toast.makeText(ProfileActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
							(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();
						}
					} catch (Exception ex) {
						Toast.makeText(ProfileActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
						(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();
					}
				} else {
					(new File(lastPhotoFile)).delete();
					(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();
				}
				break;

			// Shows temp1.jpg whatever resultCode is.
			case REQUEST_CODE_IMAGE_EDIT:
				((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(BitmapFactory.decodeFile(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg"));
				isImageDeleted = false;
				isImageChanged = true;
				break;

			// RotateImageActivity rewrites temp1.jpg in place, so only RESULT_OK turns it into the
			// pending image; any other result discards it.
			case REQUEST_CODE_ROTATE_IMAGE:
				if (RESULT_OK == resultCode) {
					((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(BitmapFactory.decodeFile(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg"));
					isImageDeleted = false;
					isImageChanged = true;
				} else {
					(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();
				}
				break;

		}
	}

	@Override
	protected void onDestroy() {
		// The flag keeps unbindService from being called on a connection that never bound, which
		// would throw IllegalArgumentException.
		if (mBound) {
			unbindService(xmppServiceConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	private boolean mBound = false;
	/**
	 * Set on connect; Save uses it to send the nickname marker to each chat peer.
	 */
	private XMPPService.XmppService xmppServiceApi;
	private ServiceConnection xmppServiceConnection = new ServiceConnection() {

		// Attaching the listeners here rather than in onCreate means Save cannot run before
		// xmppServiceApi is set.
		public void onServiceConnected(ComponentName name, IBinder service) {
			XMPPService.XmppBinder myBinder = (XMPPService.XmppBinder) service;
			xmppServiceApi = myBinder.getService();
			mBound = true;

			findViewById(R.id.im_profile_image).setOnClickListener(ProfileActivity.this);
			findViewById(R.id.im_profile_save).setOnClickListener(ProfileActivity.this);
		}

		// Only the flag is cleared; xmppServiceApi keeps its last reference.
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The dialog items map by index: 0 captures a photo, 1 picks from the gallery, 2
			// removes the picture.
			case R.id.im_profile_image: {
				(new AlertDialog.Builder(ProfileActivity.this)).setItems(
						new String[] {
								getString(R.string.string_history_chat_capture_photo),
								getString(R.string.string_history_chat_select_image),
								getString(R.string.string_others_profile_remove)
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String[] permissions = { Manifest.permission.CAMERA };

								switch (which) {
									case 0: {
											Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											// Runs only if some app handles the capture intent; if
											// getTemporaryFile throws, photoFile stays null and
											// nothing is launched.
											if (intent.resolveActivity(getPackageManager()) != null) {
												File photoFile = null;
												try {
													photoFile = IMUtility.getTemporaryFile(getApplicationContext(), "DIRECT-TX_image/", ".jpg");
													lastPhotoFile = photoFile.getAbsolutePath();
												} catch (IOException ex) {
												}
												if (photoFile != null) {
													// The camera writes the full image to this file: URI
													// instead of returning a thumbnail.
													intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
													startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
												}
											}
									} break;

									case 1: {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_PICK);
											intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											startActivityForResult(Intent.createChooser(intent, getString(R.string.string_history_chat_select_image)), REQUEST_CODE_PICK_IMAGE);
									} break;

									case 2: {
										// Remove applies locally at once, deleting the local image
										// and the staged temp file and clearing caches; the remote
										// copy is deleted only on Save.
										isImageDeleted = true;
										// Cleared so Save does not upload a picture staged before
										// Remove.
										isImageChanged = false;

										String myJid = AppDataMgr.getAppInfo(ProfileActivity.this).getMsisdn();
										(new File(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_profile/%s.jpg", myJid))).delete();
										(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();
										(new File(IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg")).delete();

										ContactUtility.removeProfileBitmapMap(myJid);
										ContactUtility.clearContactPhoneBitmap();

										((ImageView) findViewById(R.id.im_profile_image)).setImageBitmap(bitmapUnknown);
									} break;
								}
							}
						}
				).show();
			} break;

			case R.id.im_profile_save: {
				openLoadingDialog();

				// The name is read on the UI thread before the worker starts, because views must
				// not be touched from the worker.
				final String myNickname = ((EditText) findViewById(R.id.im_profile_name)).getText().toString();
				// The name is wrapped in markers on both sides, so "Ann" is sent as
				// "[profile]Ann[profile]".
				final String updateProfileNickname = "[profile]" + myNickname + "[profile]";

				(new Thread() {
					public void run() {
						try {
							String myJid = AppDataMgr.getAppInfo(ProfileActivity.this).getMsisdn();

							// Swap order: the old <msisdn>.jpg becomes temp2.jpg, temp1.jpg
							// becomes <msisdn>.jpg, the file is uploaded, and temp2.jpg is deleted
							// only after the upload succeeds.
							if (isImageChanged) {
								String imageFile 		= IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_profile/%s.jpg", myJid);
								String imageFileTemp1 	= IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp1.jpg";
								String imageFileTemp2 	= IMUtility.getExternalStorage(getApplicationContext()) + "DIRECT-TX_profile/temp2.jpg";
								try {
									// If temp1.jpg is missing, nothing is uploaded and no error is
									// raised.
									if ((new File(imageFileTemp1)).exists()) {
										File temp = new File(imageFile);
										if (temp.exists()) {
											temp.renameTo((new File(imageFileTemp2)));
										}
										(new File(imageFileTemp1)).renameTo((new File(imageFile)));

										// Any response code other than 200 counts as a failure and
										// enters the rollback below.
										int responseCode = IMUtility.uploadFileFtp(ProfileActivity.this, new File(imageFile).getAbsoluteFile(), "profile/" + new File(imageFile).getName());
										if (responseCode != 200) {
											throw new Exception();
										}
										(new File(imageFileTemp2)).delete();
									}
								} catch (Exception ex) {
									ex.printStackTrace();

									// put the new image back in staging, then restore the previous profile image
									File staged = new File(imageFile);
									// Skipped when temp1.jpg still exists, meaning the promotion
									// rename never happened.
									if (staged.exists() && !(new File(imageFileTemp1)).exists()) {
										staged.renameTo((new File(imageFileTemp1)));
									}
									File temp = new File(imageFileTemp2);
									if (temp.exists()) {
										temp.renameTo((new File(imageFile)));
									}
									// The outer catch then shows the error dialog and skips
									// messaging, cache clearing and the roster update; the flags
									// stay set so Save can be retried.
									throw ex;
								}
							}

							// A failed remote delete is only logged, and the save goes on.
							if (isImageDeleted) {
								FTPClient ftpClient = new FTPClient();
								// FTPES uses explicit TLS on the control connection; login uses
								// the account id and device id from AppInfo.
								ftpClient.setSecurity(FTPClient.SECURITY_FTPES);
								String remoteFile		= String.format("profile/%s.jpg", myJid);
								try {
									AppInfo info = AppDataMgr.getAppInfo(ProfileActivity.this);
									ftpClient.connect("ftp.example", 37770);
									ftpClient.login(info.getAccountId(), info.getDeviceId());
									ftpClient.setType(FTPClient.TYPE_BINARY);
									ftpClient.deleteFile(remoteFile);
									Log.e(ProfileActivity.this, "[FTP DELETE]", "Delete file " + remoteFile + " success");
								} catch (Exception ex) {
									ex.printStackTrace();
									Log.e(ProfileActivity.this, "[FTP DELETE]", "Delete file " + remoteFile + " failed: " + ex.getClass() + " - " + ex.getMessage());
								} finally {
									try {
										// disconnect(true) sends QUIT first; its errors are
										// ignored so cleanup cannot replace the outcome above.
										ftpClient.disconnect(true);
									} catch (Exception ex) {
									}
								}
							}

							try {
								// Each distinct jid in the chat table other than the user's own
								// gets the marker message; errors here are swallowed so delivery
								// problems do not fail the save.
								Cursor cursor = ProfileActivity.this.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "DISTINCT jid" }, "jid IS NOT ?", new String[] { IMUtility.getJidFromPhoneNumber(myJid) }, null);
								if (cursor != null) {
									try {
										while (cursor.moveToNext()) {
											String jid = cursor.getString(0);
											xmppServiceApi.sendMessage(jid, updateProfileNickname);
										}
									} finally {
										cursor.close();
									}
								}
							} catch (Exception ex) {
							}

							// Drops the cached name and bitmaps so other screens reload the new
							// profile.
							ContactUtility.removeProfileNameMap(myJid);
							ContactUtility.removeProfileBitmapMap(myJid);
							ContactUtility.clearContactPhoneBitmap();

							String roster_jid = IMUtility.getJidFromPhoneNumber(myJid);
							ContentValues values = new ContentValues();
							values.put("alias", myNickname);

							ContentResolver resolver = getContentResolver();
							// Upsert: updates the alias on the user's own roster row, and inserts
							// a row with the jid when no row matched.
							if (resolver.update(RosterProvider.CONTENT_URI, values, "jid = ?", new String[] { roster_jid }) == 0)
							{
								values.put("jid", roster_jid);
								resolver.insert(RosterProvider.CONTENT_URI, values);
							}

							isImageDeleted = false;
							isImageChanged = false;
							setResult(RESULT_OK);
							finish();
						} catch (Exception ex) {
							// On failure the activity stays open with the flags unchanged, so the
							// user can retry.
							openErrorSaveProfileDialog();
						}

						// Reached after both success and failure, so the progress dialog is always
						// dismissed.
						closeLoadingDialog();
					}
				}).start();
			} break;
		}
	}

	/**
	 * Posted to handler so dialog work runs on the UI thread; any dialog already open is dismissed
	 * first, so only one is ever showing.
	 */
	private void openLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				loadingDialog = new CustomNormalDialog(ProfileActivity.this);
				loadingDialog.style(CustomNormalDialog.STYLE_TWO);
				loadingDialog.isTitleShow(true);
				loadingDialog.title(getString(R.string.string_button_loading));
				loadingDialog.setCancelable(false);
				loadingDialog.show();
			}
		});
	}

	/**
	 * Called from the Save worker thread, which is why the dismissal is posted.
	 */
	private void closeLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	/**
	 * Called from the worker thread; posting lets the AlertDialog be built on the UI thread.
	 */
	private void openErrorSaveProfileDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				(new AlertDialog.Builder(ProfileActivity.this)).setMessage(getString(R.string.string_others_profile_error)).setPositiveButton(R.string.string_button_ok, null).show();
			}
		});

	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Pending choice, read by the Save worker: isImageChanged means temp1.jpg should be promoted
	 * and uploaded, isImageDeleted means the remote copy should be deleted; both reset after a
	 * successful save.
	 */
	private boolean isImageChanged = false;
	private boolean isImageDeleted = false;
}
