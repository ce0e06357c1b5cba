/*
 * Lets the user name a new chat group and optionally attach a picture from the camera or the
 * gallery, then creates the group through the bound XMPP service and uploads the picture. onCreate
 * starts and binds XMPPService, and its API object arrives later in mConnection. A chosen or
 * captured image is resized and copied into the group folder under the temp name. The worker
 * thread started by the next button renames that copy to the group's own file name and uploads it
 * by FTP. Dialog changes from that thread are posted through the handler. onDestroy removes any
 * leftover temp picture and unbinds.
 */
package com.lanterio.im;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.UIUtility;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.util.ServiceUtil;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import hk.belremex.dialer.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Receives clicks for the picture, back and next views through its own onClick, and image results
 * from the camera or gallery through onActivityResult.
 */
public class GroupCreateActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes that tell onActivityResult which image source returned. Both end in the same
     * resize-and-copy step, differing only in where the input comes from.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;

    private ImageView createGroupImage;
    private View createGroupBack, createGroupNext;
    private EmojiconEditText createGroupName;

    /**
     * Absolute path of the file the camera app writes into. It is saved and restored across
     * recreation because the activity can be destroyed while the camera is in front, and
     * onActivityResult still needs the path.
     */
    private String lastPhotoFile;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread. The dialog helpers rely on this when they are called from the group-creation worker
     * thread.
     */
    private Handler handler = new Handler();
    private CustomNormalDialog loadingDialog;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onDestroy, so unbindService is called at most once.
     */
    private boolean mBound = false;
    /**
     * Stays null until onServiceConnected runs. The next button's worker thread calls createGroup
     * on it.
     */
    private XMPPService.XmppService xmppServiceApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera path so a photo taken during recreation can still be picked
        // up in onActivityResult.
        if (savedInstanceState != null) {
            lastPhotoFile = savedInstanceState.getString("lastPhotoFile");
        }

        setContentView(R.layout.im_activity_group_create);

        createGroupImage = findViewById(R.id.im_group_create_image);
        createGroupImage.setOnClickListener(this);
        createGroupBack = findViewById(R.id.im_group_create_back);
        createGroupBack.setOnClickListener(this);
        createGroupNext = findViewById(R.id.im_group_create_next);
        createGroupNext.setOnClickListener(this);
        createGroupName = findViewById(R.id.im_group_create_name);
        createGroupName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps next enabled only while the name has text. For example, typing "a" and
                // then deleting it disables the button again.
                if (TextUtils.isEmpty(editable)) {
                    createGroupNext.setEnabled(false);
                } else {
                    createGroupNext.setEnabled(true);
                }
            }
        });

        // One intent is used both to start and to bind the service. On API 26 and later it is
        // started through ServiceUtil.startForegroundService, on older releases with startService.
        // It is then bound with BIND_AUTO_CREATE.
        Intent intent = new Intent(this, XMPPService.class);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ServiceUtil.startForegroundService(this, intent);
        } else {
            startService(new Intent(intent));
        }
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Reset the VM policy so file:// URIs can be handed to the camera app
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with nothing configured yields a policy that detects nothing, and it replaces
        // whatever VM policy the process had before.
        StrictMode.setVmPolicy(builder.build());

        // Applies window insets to the root view, using margins for the first three configured
        // sides and padding for the last.
        UIUtility.handleInsets(findViewById(R.id.im_group_create_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.PADDING));

        // setNavigationBarContrastEnforced exists only from API 29, hence the version guard.
        if (Build.VERSION.SDK_INT >= 29)
            getWindow().setNavigationBarContrastEnforced(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both sources produce a resized copy in the group folder under the temp name. The create
        // thread later looks for that copy, and onDestroy deletes it.
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result with no data URI is ignored, leaving the current preview
                    // unchanged.
                    if (data != null && data.getData() != null) {
                        try {
                            // The picked image is read through the content resolver from the
                            // returned URI. The preview is decoded from the resized copy rather
                            // than from the original, and any failure message is shown as a toast.
                            File bitmapFile = IMUtility.resizeAndCopyImage(getApplicationContext(), getContentResolver(), data.getData(), "DIRECT-TX_group/", "DIRECT-TX_group/temp");
                            Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                            createGroupImage.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                break;
            case REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The camera wrote its full image to lastPhotoFile. A null return from the
                        // copy means the file could not be read, which leads to the access-error
                        // toast.
                        File bitmapFile = IMUtility.resizeAndCopyImage(getApplicationContext(), lastPhotoFile, "DIRECT-TX_group/", "DIRECT-TX_group/temp", true);
                        if (bitmapFile != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                            createGroupImage.setImageBitmap(bitmap);
                        } else {
                            Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On a cancelled capture, the file that getTemporaryFile created before the
                    // camera was launched is removed.
                    File file = new File(lastPhotoFile);
                    file.delete();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lastPhotoFile", lastPhotoFile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes an unused temp picture so it cannot be uploaded later as another group's
        // picture. The create thread uploads any temp file it finds.
        File file = new File(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", "temp"));
        if (file.exists()) {
            file.delete();
        }

        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches the picture, back and next clicks. Any other view id falls through to the
        // default branch and does nothing.
        switch (view.getId()) {
            case R.id.im_group_create_image:
                // Item index 0 is capture and index 1 is gallery, matching the cases of the which
                // switch below.
                new AlertDialog.Builder(this)
                        .setItems(new String[]{getString(R.string.string_history_chat_capture_photo), getString(R.string.string_history_chat_select_image)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String permission[] = {Manifest.permission.CAMERA};
                                        switch (which) {
                                            case 0:
                                                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                // If no app can handle image capture, nothing
                                                // happens and no file is created.
                                                if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
                                                    // Create the File where the photo should go
                                                    File photoFile = null;
                                                    try {
                                                        // Creates an empty target file in the image folder
                                                        // and records its path before the camera starts. On
                                                        // IOException photoFile stays null and the camera is
                                                        // not launched.
                                                        photoFile = IMUtility.getTemporaryFile(getApplicationContext(), "DIRECT-TX_image/", ".jpg");
                                                        lastPhotoFile = photoFile.getAbsolutePath();
                                                    } catch (IOException ex) {

                                                    }

                                                    if (photoFile != null) {
                                                        // The camera writes the full image to this file URI,
                                                        // so the result intent's data is not read for this
                                                        // request code.
                                                        Uri photoUri = Uri.fromFile(photoFile);
                                                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                                        startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
                                                    }
                                                }
                                                break;
                                            case 1:
                                                Intent intentGallery = new Intent();
                                                intentGallery.setAction(Intent.ACTION_PICK);
                                                intentGallery.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                // Wraps the pick intent in a chooser titled with the
                                                // select-image string, so the user picks which
                                                // gallery app to use.
                                                startActivityForResult(Intent.createChooser(intentGallery, getString(R.string.string_history_chat_select_image)), REQUEST_CODE_PICK_IMAGE);
                                                break;
                                        }
                                    }
                                }).show();
                break;
            case R.id.im_group_create_back:
                finish();
                break;
            case R.id.im_group_create_next:
                // When there is no text object, it returns before any dialog or thread is started.
                if (createGroupName.getText() == null) {
                    return;
                }

                openLoadingDialog();
                // The service call and the FTP upload both block, so they run on a plain
                // background thread, while the loading dialog is shown through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // createGroup returns the new group's jid. Everything after this line
                            // uses the room part of that jid as the picture file name.
                            String groupJid = xmppServiceApi.createGroup(createGroupName.getText().toString());

                            // A picture already stored under that name is deleted first so the
                            // rename that follows has a free target.
                            String fileName = IMUtility.getPhoneOrRoomFromJid(groupJid);
                            String groupPicture = IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", fileName);
                            File oldGroupFile = new File(groupPicture);
                            oldGroupFile.delete();

                            File newGroupFile = new File(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", "temp"));
                            // No temp file means no picture was chosen, so the group is created
                            // without an upload.
                            if (newGroupFile.exists()) {
                                newGroupFile.renameTo(new File(groupPicture));

                                // newGroupFile still points at the temp path after renameTo, so it
                                // is rebuilt for the new path. For a room part "abc" the remote
                                // name becomes "group/abc.jpg".
                                newGroupFile = new File(groupPicture);
                                int res = IMUtility.uploadFileFtp(GroupCreateActivity.this, newGroupFile.getAbsoluteFile(), "group/" + newGroupFile.getName());
                                // Any status other than 200 is turned into an exception so the
                                // error dialog appears and the activity stays open. The group was
                                // already created by createGroup at this point.
                                if (res != HttpURLConnection.HTTP_OK) {
                                    throw new Exception();
                                }
                            }

                            // The result intent is built by CombineChatActivity.getActivityIntent
                            // for the new group jid, and it must be set before finish so the
                            // caller receives it.
                            GroupCreateActivity.this.setResult(RESULT_OK, CombineChatActivity.getActivityIntent(GroupCreateActivity.this, groupJid, null, null, 0));
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            openErrorCreateGroupDialog(e.getMessage());
                        }
                        // Runs on both the success and failure paths. Because it is posted to the
                        // same handler, it runs after the runnable that opened the dialog.
                        closeLoadingDialog();
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses any dialog still showing before making a new one, so only one loading dialog
     * exists. It cannot be cancelled, which keeps the user on the screen until closeLoadingDialog
     * runs.
     */
    private void openLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                loadingDialog = new CustomNormalDialog(GroupCreateActivity.this);
                loadingDialog.style(CustomNormalDialog.STYLE_TWO);
                loadingDialog.isTitleShow(true);
                loadingDialog.title(getString(R.string.string_button_creating));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });
    }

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
     * Shows a fixed error string with an OK button that simply closes the dialog.
     */
    private void openErrorCreateGroupDialog(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(GroupCreateActivity.this)
                        .setMessage(getString(R.string.string_history_group_create_error))
                        .setPositiveButton(R.string.string_button_ok, null)
                        .show();

            }
        });
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to XMPPService, cast the IBinder and keep the service API
            XMPPService.XmppBinder binder = (XMPPService.XmppBinder) service;
            // The binder belongs to XMPPService in this process, so the cast and getService hand
            // back its API object directly.
            xmppServiceApi = binder.getService();
            mBound = true;

            // Enables the name field once the service API is available.
            createGroupName.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing mBound makes onDestroy skip unbindService. xmppServiceApi keeps its last
            // value.
            mBound = false;
        }
    };
}
