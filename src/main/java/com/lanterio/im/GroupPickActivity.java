/*
 * Lets the user manage one multi-user chat room: rename it, change its picture, delete it, and
 * choose which contacts belong to it. The activity binds to XMPPService, and once connected,
 * refreshInfo fetches the room over REST and fills oldMemberList and newMemberList with the
 * owners' phone or room parts. changeListAdapter lists device contacts whose numbers match custom
 * profile data rows, and tapping a row toggles that entry in newMemberList. Next rewrites the
 * owners in the room XML, uploads it, then kicks members missing from the new set and invites ones
 * missing from the old set. Provider and network work runs on plain threads, which post UI changes
 * back through handler.
 */
package com.lanterio.im;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.custom.CustomNormalDialog;
import com.lanterio.UIUtility;
import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.XmppRoomObject;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.WaviConstant;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rest.WaviRmiRestSvc;
import com.lanterio.util.ServiceUtil;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconTextView;

import hk.belremex.dialer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the list-row click listener, the button click listener and, once the service is
 * connected, the XMPPService change listener; the same instance is removed again in onDestroy.
 */
public class GroupPickActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, XMPPService.ContactChatListener {
    /**
     * Boolean extra read in onCreate; true shows the "create" header text, false or absent shows
     * the "manage" header text.
     */
    public final static String INTENT_CHAT_GROUP_MODIFY = "INTENT_CHAT_GROUP_MODIFY";
    /**
     * Request codes are matched in onActivityResult; the camera result reads the file named by
     * lastPhotoFile, while the picker result carries its own Uri.
     */
    private final static int REQUEST_CODE_TAKE_PHOTO = 1;
    private final static int REQUEST_CODE_PICK_IMAGE = 0;
    /**
     * Upper-casing the display name makes the contact order ignore case, so "alice" sorts next to
     * "Alice".
     */
    private final static String CONTACT_SORT = " UPPER(" + Phone.DISPLAY_NAME + ") ASC";
    /**
     * CursorAdapter needs an _id column, which Phone._ID supplies; the adapter looks up the other
     * three columns by name in its constructor.
     */
    private final static String[] CONTACT_PROJECTION = new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID};
    /**
     * Both values come from the intent data in onCreate and must be non-empty, or the screen
     * finishes at once; mRoomName also names the uploaded picture file and decides which row
     * counts as the owner.
     */
    private String mJabberID = null;
    private String mRoomName = null;
    private TextView group_pick_header_text;
    private ImageView groupImage;
    private EmojiconTextView groupName;
    private View pickGroupNext;
    private TextView im_group_pick_size;
    private View im_group_pick_delete;
    private ListView contactListView;
    private EditText searchTextbox;
    private View progressContact, progressXmpp;
    private ContactListAdapter mCursorAdapter;
    private Bitmap bitmapUnknown, bitmapGroupUnknown;
    private Handler handler = new Handler();
    /**
     * Absolute path of the file the camera app writes to; it is kept in the saved instance state
     * because the activity can be recreated while the camera is in front.
     */
    private String lastPhotoFile;
    /**
     * Set by refreshInfo on a worker thread; Next and changeName read its raw XML, so pressing
     * them before the first fetch completes throws inside their try blocks and shows the error
     * dialog.
     */
    private XmppRoomObject xmppRoomObject;
    private MultiUserChat muc;
    private XMPPService.XmppService xmppServiceApi;
    /**
     * Starts true so the first onResume loads contacts; onContactChange sets it again so the list
     * reloads on the next resume instead of while the screen is in the background.
     */
    private boolean contactChanged = true;
    private int resultMatchedColor;
    /**
     * mBound tracks a live connection (needed before touching xmppServiceApi), while mBindCalled
     * tracks whether bindService ran (needed before unbindService); onDestroy checks them
     * separately.
     */
    private boolean mBound = false;
    private boolean mBindCalled = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            XMPPService.XmppBinder binder = (XMPPService.XmppBinder) service;
            // xmppServiceApi is set here, before anything that uses it is enabled.
            xmppServiceApi = binder.getService();
            mBound = true;
            // The name and image handlers end in xmppServiceApi.sendMessage, so their click
            // listeners are attached only after the service is available.
            groupName.setOnClickListener(GroupPickActivity.this);
            groupImage.setOnClickListener(GroupPickActivity.this);
            xmppServiceApi.addContactChatListeners(GroupPickActivity.this);
            // refreshInfo calls xmppServiceApi.getJID, so the first room fetch has to wait for
            // this connection.
            refreshInfo();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing mBound makes onDestroy skip removeContactChatListeners for a service that
            // is gone; mBindCalled stays set so unbinding still happens.
            mBound = false;
        }
    };

    private Object[] mucLock = new Object[0];
    /**
     * At most one loading dialog is tracked; each opener dismisses the previous one before
     * creating a new one.
     */
    private CustomNormalDialog loadingDialog;
    boolean fromCreateGroup = false;

    /**
     * Fetches the room on a new thread, shows the XMPP spinner meanwhile, derives the owner set
     * and the room picture, then posts one UI update. Any exception, including a null room or a
     * JID without "_", opens the error dialog whose OK finishes the activity.
     */
    private void refreshInfo() {
        new Thread() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        progressXmpp.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    // A fresh REST client is built for each call, with an empty first argument and
                    // the shared timeout.
                    WaviRmiRestSvc restSvc = new WaviRmiRestSvc("", WaviConstant.REST_TIMEOUT_MILI);
                    xmppRoomObject = restSvc.invokeGetRoom(GroupPickActivity.this, mJabberID);
                    Set<String> rawOwners = xmppRoomObject.getOwnerList();
                    Set<String> owners = new HashSet<String>(rawOwners.size());
                    boolean isMember;
                    // Each owner JID is reduced to its phone or room part, and two JIDs that
                    // reduce to the same string are kept once.
                    for (String raw : rawOwners) {
                        raw = IMUtility.getPhoneOrRoomFromJid(raw);
                        isMember = false;
                        for (String o : owners) {
                            if (o.equals(raw)) {
                                isMember = true;
                                break;
                            }
                        }
                        if (!isMember) {
                            owners.add(raw);
                        }
                    }
                    // Like the other finals below, these are captured so the posted Runnable can
                    // read values computed on this thread.
                    final String userFinal = IMUtility.getPhoneOrRoomFromJid(xmppServiceApi.getJID());
                    final String roomFinal = Uri.decode(xmppRoomObject.getRoomName());
                    // Takes the text before the first underscore, e.g. "12345_team@host" gives
                    // "12345"; with no underscore, indexOf returns -1, substring throws, and the
                    // catch shows the exit dialog.
                    final String ownerFinal = mJabberID.substring(0, mJabberID.indexOf("_"));

                    // The returned bitmap is compared by identity with bitmapGroupUnknown below to
                    // tell "no room picture" from a real one.
                    final Bitmap bitmap = ContactUtility.getBitmapViaRoom(getApplicationContext(), mRoomName, bitmapGroupUnknown);

                    // oldMemberList gets a copy and newMemberList gets the set itself. Toggling
                    // members therefore changes only newMemberList, and the Next handler can diff
                    // the two. oldMemberList is replaced rather than added to, so it holds the
                    // owners of the latest fetch.
                    oldMemberList = new HashSet<String>(owners);
                    newMemberList = owners;


                    // View and provider updates run on the main thread through handler; the sets
                    // were already swapped on this worker thread.
                    handler.post(new Runnable() {
                        public void run() {
                            ContentValues values = new ContentValues();
                            values.put("group_name", roomFinal);
                            // Stores the decoded room name in the local group row keyed by the
                            // JID, so other screens reading GroupProvider see the fetched name.
                            getContentResolver().update(GroupProvider.CONTENT_URI, values, "jid=?", new String[]{mJabberID});
                            // Getting the placeholder back hides the frame around the image; a
                            // real picture shows it.
                            if (bitmap == bitmapGroupUnknown) {
                                findViewById(R.id.group_pick_frame).setVisibility(View.INVISIBLE);
                            } else {
                                findViewById(R.id.group_pick_frame).setVisibility(View.VISIBLE);
                            }
                            groupImage.setImageBitmap(bitmap);
                            groupName.setText(roomFinal);
                            groupName.setSelected(true);
                            // Shows one less than the set size: with 4 entries in newMemberList
                            // the label reads 3. onItemClick uses the same formula.
                            im_group_pick_size.setText(String.format(getString(R.string.string_group_pick_size_title), "" + (newMemberList.size() - 1)));
                            if (ownerFinal != null) {
                                ownerFinal.equals(userFinal);
                            }
                            // Redraws rows so their selected marks follow the newly fetched
                            // newMemberList; the adapter may not exist yet if contacts are still
                            // loading.
                            if (mCursorAdapter != null)
                                mCursorAdapter.notifyDataSetChanged();
                            progressXmpp.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("direct", "muc refreshinfo exception error");
                    // A null message selects the generic connection-failure text, and
                    // onExitDialogClickListener closes the screen when OK is pressed.
                    openErrorDialog(null, onExitDialogClickListener);
                }
            }
        }.start();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path so a photo taken before recreation can still be read in
        // onActivityResult.
        if (savedInstanceState != null)
            lastPhotoFile = savedInstanceState.getString("lastPhotoFile");
        try {
            // The data string is either a full JID (contains "@") or a bare room number, and the
            // other value is derived from it; a missing data string throws here, is swallowed, and
            // leaves both fields null for the check below.
            String fromJid = getIntent().getDataString();
            if (fromJid.contains("@")) {
                mJabberID = fromJid;
                mRoomName = IMUtility.getPhoneOrRoomFromJid(fromJid);
            } else {
                mRoomName = fromJid;
                mJabberID = IMUtility.getConferenceJidFromRoomNumber(fromJid);
            }
            fromCreateGroup = getIntent().getBooleanExtra(INTENT_CHAT_GROUP_MODIFY, false);
        } catch (Exception e) {
        }

        // Without both identifiers nothing on this screen can work, so it closes before any layout
        // is set.
        if (TextUtils.isEmpty(mJabberID) || TextUtils.isEmpty(mRoomName)) {
            finish();
            return;
        }
        bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
        bitmapGroupUnknown = ContactUtility.getBitmapGroupUnknown(getResources());
        resultMatchedColor = getResources().getColor(R.color.white1);
        setContentView(R.layout.im_activity_group_pick);
        progressXmpp = findViewById(R.id.im_group_pick_progress_xmpp);
        progressContact = findViewById(R.id.im_group_pick_progress_contact);
        group_pick_header_text = (TextView) findViewById(R.id.group_pick_header_text);
        if (fromCreateGroup)
            group_pick_header_text.setText(getString(R.string.string_history_group_pick_text));
        else
            group_pick_header_text.setText(getString(R.string.string_history_group_pick_text_manage));
        groupName = (EmojiconTextView) findViewById(R.id.im_group_pick_name);
        groupImage = (ImageView) findViewById(R.id.im_group_pick_image);
        im_group_pick_size = (TextView) findViewById(R.id.im_group_pick_size);
        im_group_pick_delete = findViewById(R.id.im_group_pick_delete);
        // Delete asks for confirmation, then on a worker thread destroys the room through the
        // service and removes the local chat and group rows for this JID.
        im_group_pick_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                new AlertDialog.Builder(GroupPickActivity.this).setMessage(R.string.string_history_group_info_delete_confirm).setCancelable(false)
                        .setPositiveButton(R.string.string_button_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openLoadingDialog();
                                new Thread() {
                                    public void run() {
                                        try {
                                            xmppServiceApi.destroyGroupChat(mJabberID);
                                            getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[]{mJabberID});
                                            getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[]{mJabberID});
                                            // RESULT_FIRST_USER marks a deleted group. Every
                                            // other exit of this screen sets RESULT_OK.
                                            setResult(RESULT_FIRST_USER);
                                            finish();
                                        } catch (XMPPException.XMPPErrorException e) {
                                            e.printStackTrace();
                                            if (e.getXMPPError() != null) {
                                                XMPPError.Condition condition = e.getXMPPError().getCondition();
                                                if (condition == XMPPError.Condition.item_not_found) {
                                                    getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[]{mJabberID});
                                                    getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[]{mJabberID});
                                                    setResult(RESULT_FIRST_USER);
                                                    finish();
                                                } else if (condition == XMPPError.Condition.forbidden) {
                                                    getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[]{mJabberID});
                                                    getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[]{mJabberID});
                                                    setResult(RESULT_FIRST_USER);
                                                    finish();
                                                } else {
                                                    Log.e("direct", "muc delete group error");
                                                    openErrorDialog(null, null);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e("direct", "muc delete group exception error");
                                            openErrorDialog(null, null);
                                        }
                                        // Runs after every branch of the try, so the loading
                                        // dialog is closed whether the delete succeeded, failed or
                                        // already finished the activity.
                                        closeLoadingDialog();
                                    }
                                }.start();
                            }
                        }).setNegativeButton(R.string.string_button_cancel, null).show();
            }
        });
        findViewById(R.id.im_group_pick_done).setOnClickListener(this);
        contactListView = (ListView) findViewById(R.id.im_group_pick_list_view);
        contactListView.setOnItemClickListener(this);
        // The "no contact" view appears whenever the adapter reports zero rows, including when the
        // selection is "false".
        contactListView.setEmptyView(findViewById(R.id.im_group_pick_no_contact));
        contactListView.setFastScrollEnabled(true);
        contactListView.setScrollbarFadingEnabled(false);
        searchTextbox = (EditText) findViewById(R.id.im_group_pick_search_textbox);
        // Every keystroke in the search box reloads the contact query through changeListAdapter.
        searchTextbox.addTextChangedListener(filterTextWatcher);
        pickGroupNext = findViewById(R.id.im_group_pick_next);
        pickGroupNext.setOnClickListener(this);
        // The service is started, as a foreground service on API 26 and later, before binding, so
        // its life does not depend only on this binding; bindService then triggers mConnection.
        Intent xmppServiceIntent = new Intent(this, XMPPService.class);
        if (Build.VERSION.SDK_INT >= 26)
            ServiceUtil.startForegroundService(this, xmppServiceIntent);
        else
            startService(new Intent(xmppServiceIntent));
        bindService(xmppServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBindCalled = true;
        // An empty VM policy turns off the StrictMode VM checks, including the file URI exposure
        // check that would otherwise reject the Uri.fromFile passed to the camera intent.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Side and top insets become margins on the root; the bottom is ignored here because the
        // listener gives the bottom inset to the Next button frame instead.
        handleInsetsCustom(findViewById(R.id.im_group_pick_root),
                new UIUtility.InsetConfiguration(
                        UIUtility.InsetUsage.MARGIN, // left
                        UIUtility.InsetUsage.MARGIN, // top
                        UIUtility.InsetUsage.MARGIN, // right
                        UIUtility.InsetUsage.IGNORE // bottom
                ));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(true);
        }

        // spacer so the last rows are not hidden behind the bottom button
        View view = new View(this);
        // setMinimumHeight takes pixels, so the spacer is 160 px tall regardless of screen
        // density.
        view.setMinimumHeight(160);
        contactListView.addFooterView(view);
    }

    /**
     * Captures the root's margins and padding once, before any insets arrive, so each dispatch
     * adds insets to the originals instead of piling up. With a left margin of 8 and a left inset
     * of 24, the margin is 32 after every dispatch, not 56 after the second.
     */
    public void handleInsetsCustom(View root, UIUtility.InsetConfiguration config) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        final Rect initialMargins = new Rect(lp != null ? lp.leftMargin : 0, lp != null ? lp.topMargin : 0, lp != null ? lp.rightMargin : 0, lp != null ? lp.bottomMargin : 0);
        final Rect initialPadding = new Rect(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            // System bars and display cutout are combined, so a notch adds to the top or side
            // inset like a status bar does.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            Rect paddingInsets = new Rect(
                    config.left == UIUtility.InsetUsage.PADDING ? insets.left : 0,
                    config.top == UIUtility.InsetUsage.PADDING ? insets.top : 0,
                    config.right == UIUtility.InsetUsage.PADDING ? insets.right : 0,
                    config.bottom == UIUtility.InsetUsage.PADDING ? insets.bottom : 0
            );

            v.setPadding(
                    initialPadding.left + paddingInsets.left,
                    initialPadding.top + paddingInsets.top,
                    initialPadding.right + paddingInsets.right,
                    initialPadding.bottom + paddingInsets.bottom
            );

            Rect marginInsets = new Rect(
                    config.left == UIUtility.InsetUsage.MARGIN ? insets.left : 0,
                    config.top == UIUtility.InsetUsage.MARGIN ? insets.top : 0,
                    config.right == UIUtility.InsetUsage.MARGIN ? insets.right : 0,
                    config.bottom == UIUtility.InsetUsage.MARGIN ? insets.bottom : 0
            );

            ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (lp1 != null) {
                lp1.leftMargin = initialMargins.left + marginInsets.left;
                lp1.topMargin = initialMargins.top + marginInsets.top;
                lp1.rightMargin = initialMargins.right + marginInsets.right;
                lp1.bottomMargin = initialMargins.bottom + marginInsets.bottom;
                v.setLayoutParams(lp1);
            }

            // The Next button's frame takes the bottom inset directly as its margin, which keeps
            // it above the navigation bar while the root ignores the bottom.
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) findViewById(R.id.im_group_pick_next_frame).getLayoutParams();
            lp2.bottomMargin = insets.bottom;

            // Returning CONSUMED stops the insets from reaching child views, so only the root and
            // the Next frame react to them.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both branches end in uploadImage when a resized copy could be made; a null copy shows
        // the file-access toast, and an exception shows its message.
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                    try {
                        // The picked image is resized and copied into the group folder as the temp
                        // file; the gallery Uri itself is not uploaded.
                        File resizedImage = IMUtility.resizeAndCopyImage(getApplicationContext(), getContentResolver(), intent.getData(), "DIRECT-TX_group/", "DIRECT-TX_group/temp");
                        if (resizedImage != null) {
                            uploadImage(resizedImage);
                        } else {
                            Toast.makeText(GroupPickActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The camera wrote to lastPhotoFile, so that path is resized here; the
                        // result intent is not used.
                        File resizedImage = IMUtility.resizeAndCopyImage(getApplicationContext(), lastPhotoFile, "DIRECT-TX_group/", "DIRECT-TX_group/temp", true);
                        if (resizedImage != null) {
                            uploadImage(resizedImage);
                        } else {
                            Toast.makeText(GroupPickActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A cancelled or failed capture leaves the pre-created temp file behind, so it
                    // is deleted.
                    new File(lastPhotoFile).delete();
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
    protected void onResume() {
        // Reloads only when the flag is set: on the first resume, or after a contact change
        // reported while paused.
        if (contactChanged) {
            changeListAdapter();
            contactChanged = false;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed only if the connection was made; the service is unbound
        // whenever bindService was called.
        if (mBound) {
            // The listener was added in onServiceConnected, so it is removed only when that
            // connection is still marked live.
            xmppServiceApi.removeContactChatListeners(this);
            mBound = false;
        }
        if (mBindCalled) {
            unbindService(mConnection);
            mBindCalled = false;
        }
        // Passing null makes the adapter close its current cursor.
        if (mCursorAdapter != null)
            mCursorAdapter.changeCursor(null);
        // Removes the resized temp image if it was never renamed to the room file, e.g. when a
        // pick was resized but the upload step did not run.
        File file = new File(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", "temp"));
        if (file.exists())
            file.delete();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before finishing, so the caller sees success on back as well as on
        // Done.
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    /**
     * Loads a contact photo off the main thread, with bitmapUnknown as the fallback. On any
     * non-null result the whole list is redrawn, and getView asks getBitmapViaContactIdDirect
     * again for each visible row.
     */
    private class LoadContactBitmapTask extends AsyncTask<Long, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Long... params) {
            return ContactUtility.getBitmapViaContactId(getApplicationContext(), getContentResolver(), params[0], bitmapUnknown);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null)
                mCursorAdapter.notifyDataSetChanged();
        }
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The magnifier icon shows only while the box is empty; typing removes it.
            if (s.length() == 0) {
                searchTextbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sms_magnifier, 0, 0, 0);
            } else {
                searchTextbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            changeListAdapter();
        }
    };
    /**
     * oldMemberList is the owner set as last fetched and newMemberList is the one the user edits;
     * Next kicks and invites from the difference. Both hold the same phone or room strings that
     * rows store in holder.translatedNumber.
     */
    private Set<String> oldMemberList = new HashSet<String>(30);
    private Set<String> newMemberList = new HashSet<String>(30);
    /**
     * Changed and compared only on the main thread, inside changeListAdapter and its posted
     * result; each reload takes the next number so its result can tell whether a newer reload has
     * started.
     */
    private int contactQueryGeneration = 0;

    /**
     * synchronized covers only starting the thread. Two quick reloads, one per keystroke, run
     * their queries at the same time; only the latest reload sets the cursor, and older cursors
     * are closed.
     */
    private synchronized void changeListAdapter() {
        // Taken before the thread starts, so this reload keeps its own number even if later
        // reloads raise the counter.
        final int queryGeneration = ++contactQueryGeneration;
        new Thread() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        progressContact.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    // The app's own username is used below to leave the user's own profile row out
                    // of the list.
                    AppInfo ai = AppDataMgr.getAppInfo(GroupPickActivity.this);
                    Map<String, String> translatedNumberMap = new HashMap<String, String>(0);

                    Set<String> phoneList = new HashSet<String>(100);
                    // Reads the custom profile rows in the contacts data table: data1 is matched
                    // against contact numbers and data3 is the value shown and stored as the
                    // member key.
                    Cursor phoneCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1", "data3"}, "mimetype=?", new String[]{"vnd.android.cursor.item/vnd.hk.belremex.dialer.profile"}, null);
                    if (phoneCursor != null) {
                        translatedNumberMap = new HashMap<String, String>(phoneCursor.getCount());
                        int _data1 = phoneCursor.getColumnIndex("data1");
                        int _displayName = phoneCursor.getColumnIndex("data3");
                        try {
                            while (phoneCursor.moveToNext()) {
                                String displayName = phoneCursor.getString(_displayName);
                                // A row whose data3 equals the user's username is skipped; a null
                                // data3 throws, which ends in the catch below and closes the
                                // screen.
                                if (displayName.equals(ai.getUsername()))
                                    continue;
                                String phoneNumber = phoneCursor.getString(_data1);
                                // Maps the raw number to the value the adapter shows in its place,
                                // so two numbers can map to the same member key.
                                translatedNumberMap.put(phoneNumber, displayName);
                                phoneList.add(phoneNumber);
                            }
                        } finally {
                            phoneCursor.close();
                        }
                    }

                    // Builds an IN list from the numbers, doubling single quotes: numbers {"123",
                    // "4'5"} become data1 IN ('123', '4''5'). The order follows the HashSet, so it
                    // can vary.
                    String phoneSearchString = "data1 IN (";
                    if (phoneList.isEmpty()) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(GroupPickActivity.this, "No onnet user available", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // With no profile numbers, the selection "false" matches nothing, so the
                        // list is empty and the empty view shows next to the toast.
                        phoneSearchString = "false";
                    } else {
                        boolean firstString = true;
                        for (String phone : phoneList) {
                            String escapedPhone = phone == null ? null : phone.replaceAll("'", "''");
                            if (firstString) {
                                firstString = false;
                                phoneSearchString += "'" + escapedPhone + "'";
                            } else {
                                phoneSearchString += ", '" + escapedPhone + "'";
                            }
                        }
                        phoneSearchString += ")";
                    }
                    // Search matches the display name or the number with spaces, dashes and
                    // parentheses removed: "(02) 123-4" is compared as "021234", so typing "2123"
                    // finds it. Quotes in the search text are doubled the same way as in the IN
                    // list.
                    if (searchTextbox.getText().length() > 0) {
                        String searchText = searchTextbox.getText().toString().replaceAll("'", "''");
                        phoneSearchString += " AND (display_name LIKE '%" + searchText + "%' OR REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ',''), '-',''), '(',''), ')','') LIKE '%" + searchText + "%')";
                    }
                    final Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, CONTACT_PROJECTION, phoneSearchString, null, CONTACT_SORT);
                    final Map<String, String> translatedNumberMapFinal = translatedNumberMap;
                    handler.post(() -> {
                        // A result from an older reload is dropped and its cursor closed. If
                        // keystrokes start reloads 3 and 4 and reload 3 finishes last, 3 differs
                        // from 4, so only reload 4's cursor is shown.
                        if (queryGeneration != contactQueryGeneration) {
                            if (cursor != null)
                                cursor.close();
                            return;
                        }
                        try {
                            // The first result creates the adapter; later ones swap the map and
                            // cursor into it, and changeCursor closes the previous cursor. A null
                            // cursor makes the constructor throw, which is caught and printed
                            // here.
                            if (mCursorAdapter == null) {
                                // The empty "to" array means no automatic binding, so getView
                                // fills every row view itself.
                                contactListView.setAdapter(mCursorAdapter = new ContactListAdapter(cursor, CONTACT_PROJECTION, new int[0], translatedNumberMapFinal));
                            } else {
                                mCursorAdapter.setTranslatedNumberMap(translatedNumberMapFinal);
                                mCursorAdapter.changeCursor(cursor);
                            }
                            progressContact.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            progressContact.setVisibility(View.GONE);
                            finish();
                        }
                    });
                }
            }
        }.start();
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Rows are recycled with their holder in the tag, and holder.translatedNumber is the key
        // toggled below.
        final ViewHolder holder = (ViewHolder) v.getTag();
        // the footer spacer has no holder
        if (holder == null)
            return;
        String phoneClicked = holder.translatedNumber;
        // A number that mRoomName begins with is treated as the owner and cannot be toggled: for a
        // room "12345_x", the row whose key is "12345" is refused.
        if (mRoomName.startsWith(phoneClicked)) {
            Toast.makeText(this, "Cannot remove owner from room", Toast.LENGTH_SHORT).show();
            return;
        } else if (newMemberList.contains(phoneClicked)) {
            newMemberList.remove(phoneClicked);
        } else {
            newMemberList.add(phoneClicked);
        }
        im_group_pick_size.setText(String.format(getString(R.string.string_group_pick_size_title), "" + (newMemberList.size() - 1)));
        mCursorAdapter.notifyDataSetChanged();
    }

    /**
     * Used for errors that leave the screen unusable, such as a failed room fetch; OK closes the
     * activity.
     */
    private DialogInterface.OnClickListener onExitDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            finish();
        }
    };

    /**
     * Posts to the main thread so worker threads can call it; an existing dialog is dismissed
     * first, so repeated calls show one dialog.
     */
    private void openLoadingDialog() {
        handler.post(new Runnable() {
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                loadingDialog = new CustomNormalDialog(GroupPickActivity.this);
                loadingDialog.style(CustomNormalDialog.STYLE_TWO);
                loadingDialog.isTitleShow(true);
                loadingDialog.title(getString(R.string.string_button_loading));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });
    }

    /**
     * Also posted, so it runs after any open request posted earlier from the same thread.
     */
    private void closeLoadingDialog() {
        handler.post(new Runnable() {
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * A null message shows the generic connection-failure text, and a null listener makes OK only
     * dismiss the dialog. Any exception from building or showing the dialog is swallowed.
     */
    private void openErrorDialog(final String errorMessage, final DialogInterface.OnClickListener listener) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(GroupPickActivity.this).setCancelable(false).setMessage(errorMessage == null ? getString(R.string.string_error_fail_to_connect) : errorMessage)
                            .setPositiveButton(R.string.string_button_ok, listener).show();
                } catch (Exception e) {
                }
            }
        });
    }

    public void onChatChange() {
    }

    /**
     * Only marks the list stale; the contact query reruns in the next onResume.
     */
    public void onContactChange() {
        contactChanged = true;
    }

    public void onRosterChange() {
    }

    /**
     * Reloads just the room picture on a worker thread, applying the same placeholder test as
     * refreshInfo; the name and members are left as they are.
     */
    @Override
    public void onGroupChange() {
        new Thread() {
            public void run() {
                final Bitmap bitmap = ContactUtility.getBitmapViaRoom(getApplicationContext(), mRoomName, bitmapGroupUnknown);
                handler.post(new Runnable() {
                    public void run() {
                        if (bitmap == bitmapGroupUnknown) {
                            findViewById(R.id.group_pick_frame).setVisibility(View.INVISIBLE);
                        } else {
                            findViewById(R.id.group_pick_frame).setVisibility(View.VISIBLE);
                        }
                        groupImage.setImageBitmap(bitmap);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onGroupMemberChange() {
        // Refetches the room, and oldMemberList is replaced by the fetched owners.
        refreshInfo();
    }

    /**
     * Per-row view cache stored in the row's tag, so recycled rows skip findViewById;
     * translatedNumber is filled on every getView call.
     */
    private class ViewHolder {
        View frame;
        TextView name;
        TextView phone;
        TextView separator;
        ImageView icon;
        ImageView selected;
        String translatedNumber;
    }

    private class ClickStatus {
        int clickStatus;
        String translatedNumber;

        public ClickStatus(int clickStatus, String translatedNumber) {
            this.clickStatus = clickStatus;
            this.translatedNumber = translatedNumber;
        }
    }

    /**
     * SimpleCursorAdapter with an empty "to" mapping and its own getView, which draws name,
     * number, photo and selection mark. The map turns raw numbers into member keys.
     */
    private class ContactListAdapter extends SimpleCursorAdapter {
        private Map<String, String> translatedNumberMap;
        private int displayNameIndex;
        private int phoneIndex;
        private int contactIdIndex;

        /**
         * Column indexes are read once from the first cursor; later cursors come from the same
         * projection, so the indexes still apply after changeCursor.
         */
        public ContactListAdapter(Cursor c, String[] from, int[] to, Map<String, String> translatedNumberMap) {
            super(GroupPickActivity.this, android.R.layout.simple_list_item_1, c, from, to, 0);
            this.translatedNumberMap = translatedNumberMap;
            displayNameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);
            contactIdIndex = c.getColumnIndex(Phone.CONTACT_ID);
            phoneIndex = c.getColumnIndex(Phone.NUMBER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A new row is inflated and given a holder only when there is no recycled view;
            // otherwise the recycled row's holder is reused.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.im_contact_cell, parent, false);
                final ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) row.findViewById(R.id.im_contact_image);
                holder.frame = row.findViewById(R.id.im_contact_image_frame);
                holder.name = (TextView) row.findViewById(R.id.im_contact_name);
                holder.phone = (TextView) row.findViewById(R.id.im_contact_phone);
                holder.selected = (ImageView) row.findViewById(R.id.im_contact_selected);
                row.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) row.getTag();
            final View frame = holder.frame;
            final ImageView icon = holder.icon;
            final TextView name = holder.name;
            final TextView phone = holder.phone;
            final ImageView selected = holder.selected;

            Cursor c = this.getCursor();
            // The shared cursor is moved to this row before each read, so every value below
            // belongs to the same contact.
            c.moveToPosition(position);
            String phoneNumber = c.getString(phoneIndex);
            // The mapped value replaces the raw number when present; a missing or empty entry
            // falls back to the raw number.
            phoneNumber = translatedNumberMap.get(phoneNumber);
            if (TextUtils.isEmpty(phoneNumber))
                phoneNumber = c.getString(phoneIndex);

            // With search text, matches in both the name and the shown number are highlighted in
            // resultMatchedColor.
            String searchText = searchTextbox.getText().toString().toLowerCase();
            if (searchText.length() > 0) {
                name.setText(WaviUtils.getSpannableString(c.getString(displayNameIndex), searchText, resultMatchedColor));
                phone.setText(WaviUtils.getSpannableString(phoneNumber, searchText, resultMatchedColor));
            } else {
                name.setText(c.getString(displayNameIndex));
                phone.setText(phoneNumber);
            }
            name.setSelected(true);
            phone.setSelected(true);

            long userId = c.getLong(contactIdIndex);
            // A null return means the photo is not loaded yet, so the placeholder is shown and a
            // task loads it. A returned bitmapUnknown means the contact has no photo, and the
            // frame stays hidden.
            final Bitmap bitmap = ContactUtility.getBitmapViaContactIdDirect(userId, bitmapUnknown);
            if (bitmap == null) {
                icon.setImageBitmap(bitmapUnknown);
                frame.setVisibility(View.INVISIBLE);
                new LoadContactBitmapTask().execute(userId);
            } else {
                icon.setImageBitmap(bitmap);
                if (bitmap == bitmapUnknown) {
                    frame.setVisibility(View.INVISIBLE);
                } else {
                    frame.setVisibility(View.VISIBLE);
                }
            }

            // The shown number is trimmed before the lookup, so a number with surrounding spaces
            // still matches its member key.
            if (newMemberList.contains(phoneNumber.trim())) {
                selected.setSelected(true);
            } else {
                selected.setSelected(false);
            }

            holder.translatedNumber = phoneNumber;
            return row;
        }

        /**
         * changeListAdapter sets the map before changeCursor, so redrawn rows pair each cursor
         * with the map from the same query.
         */
        public void setTranslatedNumberMap(Map<String, String> translatedNumberMap) {
            this.translatedNumberMap = translatedNumberMap;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Done closes the screen with RESULT_OK without sending any membership changes.
        if (id == R.id.im_group_pick_done) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.im_group_pick_next) {
            openLoadingDialog();
            new Thread() {
                public void run() {
                    try {
                        // The XML comes from the last fetched room; the first chatRoom element is
                        // the one edited.
                        Document document = WaviRmiRestSvc.getDomElement(xmppRoomObject.getRawXml());
                        NodeList nodelist = document.getElementsByTagName("chatRoom");
                        String roomName = ((Element) (nodelist.item(0))).getElementsByTagName("naturalName").item(0).getTextContent();
                        ((Element) (nodelist.item(0))).getElementsByTagName("naturalName").item(0).setTextContent(roomName);
                        NodeList ownersList = ((Element) (nodelist.item(0))).getElementsByTagName("owners");
                        // Setting empty text removes all existing owner children, so the list is
                        // rebuilt from newMemberList alone.
                        ownersList.item(0).setTextContent("");


                        for (String jid : newMemberList) {
                            Element e = document.createElement("owner");
                            // Each member key is turned back into a JID for the owner element.
                            e.setTextContent(IMUtility.getJidFromPhoneNumber(jid));
                            ownersList.item(0).appendChild(e);
                        }

                        TransformerFactory transfac = TransformerFactory.newInstance();
                        Transformer trans = transfac.newTransformer();
                        DOMSource source = new DOMSource(document.getDocumentElement());
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // The edited document is serialized into a string for the REST update.
                        trans.transform(source, new StreamResult(output));

                        String formattedXml = output.toString();

                        WaviRmiRestSvc restSvc = new WaviRmiRestSvc("", WaviConstant.REST_TIMEOUT_MILI);
                        // The room is updated before anyone is kicked or invited.
                        restSvc.invokeUpdateRoom(GroupPickActivity.this, mJabberID, formattedXml);

                        // Kicks and invites come from the set difference: with old {A, B, C} and
                        // new {A, C, D}, B is kicked and D is invited. An exception on any of them
                        // stops the loop and shows the error dialog.
                        for (String old : oldMemberList) {
                            if (!newMemberList.contains(old)) {
                                xmppServiceApi.kickGroupChat(mJabberID, old);
                            }
                        }
                        for (String member : newMemberList) {
                            if (!oldMemberList.contains(member)) {
                                xmppServiceApi.inviteGroupChat(mJabberID, member);
                            }
                        }

                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        openErrorDialog(null, null);
                    }
                    closeLoadingDialog();
                }
            }.start();
        } else if (id == R.id.im_group_pick_image) {
            // Offers camera capture (index 0) or gallery pick (index 1); both results return
            // through onActivityResult.
            new AlertDialog.Builder(this).setItems(
                    new String[]{getString(R.string.string_history_chat_capture_photo), getString(R.string.string_history_chat_select_image),},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] permissions = {Manifest.permission.CAMERA};
                            switch (which) {
                                // The camera is started only if some app handles the capture
                                // intent and the temp file could be created, since the photo is
                                // written to that file.
                                case 0:
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                        File photoFile = null;
                                        try {
                                            photoFile = IMUtility.getTemporaryFile(getApplicationContext(), "DIRECT-TX_image/", ".jpg");
                                            lastPhotoFile = photoFile.getAbsolutePath();
                                        } catch (IOException e) {
                                        }

                                        if (photoFile != null) {
                                            // A file Uri is passed as EXTRA_OUTPUT, which depends
                                            // on the VM policy set in onCreate.
                                            Uri imageUri = Uri.fromFile(photoFile);
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                            startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
                                        }
                                    }
                                    break;
                                case 1:
                                    // ACTION_PICK on the external images table, shown through a
                                    // chooser; the picked Uri is handled in onActivityResult.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_PICK);
                                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.string_history_chat_select_image)), REQUEST_CODE_PICK_IMAGE);
                                    break;
                            }
                        }
                    }).show();
        } else if (id == R.id.im_group_pick_name) {
            // The edit box starts with the current name and the cursor at its end; OK passes the
            // text unchanged to changeName.
            String originalName = groupName.getText().toString();

            final EmojiconEditText editText = new EmojiconEditText(GroupPickActivity.this);
            editText.setSingleLine();
            editText.setText(originalName);
            editText.setSelection(originalName.length());
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout container = new LinearLayout(this);
            // Padding is given in pixels, so the margin around the edit box depends on screen
            // density.
            container.setPadding(30, 30, 30, 30);
            container.addView(editText);
            new AlertDialog.Builder(GroupPickActivity.this).setTitle(R.string.string_history_group_create_hint).setView(container).setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    changeName(editText.getText().toString());
                }
            }).setNegativeButton(R.string.string_button_cancel, null).show();
        }

    }

    /**
     * Called from onActivityResult on the main thread, so the dialog is shown directly instead of
     * posted; the file work and FTP upload run on a worker thread.
     */
    private void uploadImage(File temp) {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CustomNormalDialog(GroupPickActivity.this);
        loadingDialog.style(CustomNormalDialog.STYLE_TWO);
        loadingDialog.isTitleShow(true);
        loadingDialog.title(getString(R.string.string_button_loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        final File copiedFile = temp;
        new Thread() {
            public void run() {
                // The picture is stored as "<room>.jpg" in the group folder: any old file is
                // deleted and the temp file is renamed over it.
                String filename = mRoomName;
                File file = new File(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", filename));
                file.delete();
                copiedFile.renameTo(file);
                file = new File(IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", filename));
                // Uploads to "group/<room>.jpg"; only a 200 result counts as success.
                int result = IMUtility.uploadFileFtp(GroupPickActivity.this, file, "group/" + file.getName());
                if (result == 200) {
                    // On success the cached room bitmap is dropped, and a message made of the
                    // image marker twice is sent to the room.
                    ContactUtility.removeRoomBitmapMap(filename);
                    xmppServiceApi.sendMessage(mJabberID, String.format("%s%s", "[group_image]", "[group_image]"));
                } else {
                    Log.e("direct", "muc upload image error");
                    openErrorDialog(null, null);
                }
                closeLoadingDialog();
            }
        }.start();
    }

    /**
     * Shows the loading dialog on the calling main thread, then on a worker thread writes the new
     * name into the room XML, uploads it and tells the room. On failure the error dialog is shown
     * and the old name stays.
     */
    private void changeName(String name) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CustomNormalDialog(GroupPickActivity.this);
        loadingDialog.style(CustomNormalDialog.STYLE_TWO);
        loadingDialog.isTitleShow(true);
        loadingDialog.title(getString(R.string.string_button_loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        final String newName = name;

        new Thread() {
            public void run() {
                try {
                    Document document = WaviRmiRestSvc.getDomElement(xmppRoomObject.getRawXml());
                    NodeList nodelist = document.getElementsByTagName("chatRoom");
                    ((Element) (nodelist.item(0))).getElementsByTagName("naturalName").item(0).setTextContent(Uri.encode(newName));
                    TransformerFactory transfac = TransformerFactory.newInstance();
                    Transformer trans = transfac.newTransformer();
                    DOMSource source = new DOMSource(document.getDocumentElement());
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    trans.transform(source, new StreamResult(output));
                    String formatedXml = output.toString();
                    WaviRmiRestSvc restSvc = new WaviRmiRestSvc("", WaviConstant.REST_TIMEOUT_MILI);
                    restSvc.invokeUpdateRoom(GroupPickActivity.this, mJabberID, formatedXml);
                    // Sends the encoded name between two name markers to the room.
                    xmppServiceApi.sendMessage(mJabberID, String.format("%s%s%s", "[group_name]", Uri.encode(newName), "[group_name]"));
                    setResult(RESULT_OK);
                    // Sets RESULT_OK without finishing, then refetches the room so the header
                    // shows the decoded new name and the stored XML matches the server.
                    refreshInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("direct", "muc change name error");
                    openErrorDialog(null, null);
                }
                closeLoadingDialog();
            }
        }.start();
    }
}
