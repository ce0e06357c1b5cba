package com.lanterio.im;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.custom.CustomNormalDialog;
import com.google.android.material.tabs.TabLayout;
import com.readystatesoftware.viewbadger.BadgeView;
import com.lanterio.ContactIMActivity;
import com.lanterio.ContactSMSActivity;
import com.lanterio.Log;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rest.RmiResult;
import com.lanterio.service.rmi.ContactInfo;
import com.lanterio.ui.ChatRecordPopup;
import com.lanterio.util.ServiceUtil;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import hk.belremex.dialer.R;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.jid.impl.JidCreate;

public class CombineChatActivity extends AppCompatActivity implements View.OnClickListener,
        XMPPService.ContactChatListener {

    public static final String INTENT_CHAT_GROUP_MODIFY = "INTENT_CHAT_GROUP_MODIFY";

    public static final String CONTACT_RESULT_TYPE = "CONTACT_RESULT_TYPE";
    public static final int CONTACT_RESULT_TYPE_CALL = 0;

    public static final String CHAT_RESULT_NO = "CHAT_RESULT_NO";

    /**
     * Request codes must stay distinct, because onActivityResult branches on these values alone.
     */
    private static final int REQUEST_CODE_GROUP_PICK = 13;
    private static final int REQUEST_CODE_GROUP_INFO = 7;
    private static final int REQUEST_CODE_CONTACT = 10;
    private static final int REQUEST_CODE_EDIT_IMAGE = 11;
    private static final int REQUEST_CODE_ROTATE_IMAGE = 12;
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_PICK_VIDEO = 3;
    private static final int REQUEST_CODE_PICK_AUDIO = 2;
    private static final int REQUEST_CODE_PICK_LOCATION = 4;
    private static final int REQUEST_CODE_TAKE_PHOTO = 5;
    private static final int REQUEST_CODE_TAKE_VIDEO = 6;
    private static final int REQUEST_CODE_WALLPAPER_PHOTO = 8;
    private static final int REQUEST_CODE_WALLPAPER_GALLERY = 9;

    /**
     * In bytes; 200000 is about 195 KB.
     */
    private static final int IMAGE_SIZE = 200000;
    private static final String STATE_WALLPAPER = "STATE_WALLPAPER";
    private static final String STATE_EDIT = "STATE_EDIT";
    private static final String STATE_PHOTO = "STATE_PHOTO";
    private static final String STATE_VIDEO = "STATE_VIDEO";

    private static CombineChatActivity instance;

    /**
     * Throws rather than returning null when no activity has been created. Callers test with
     * isInstanciated() first.
     */
    public static final CombineChatActivity instance() {
        if (CombineChatActivity.instance != null) return CombineChatActivity.instance;
        throw new RuntimeException("CombineChatActivity not instantiated yet");
    }

    public static final boolean isInstanciated() {
        if (CombineChatActivity.instance != null) return true;
        return false;
    }

    /**
     * With modify set to true, onCreate opens the group editor straight away.
     */
    public static Intent getActivityIntent(Context context, Uri chatroomId, boolean modify) {
        Intent intent = new Intent(context, CombineChatActivity.class);
        if (chatroomId != null)
            intent.setData(chatroomId);
        intent.putExtra(CombineChatActivity.INTENT_CHAT_GROUP_MODIFY, modify);
        return intent;
    }

    /**
     * Entry intent for the combined screen. "+" is removed from the room or number id before it
     * becomes the data URI, so "+15551234567" becomes "15551234567". entryPosition picks the
     * starting tab: 0 for IM, 1 for SMS.
     */
    public static Intent getActivityIntent(Context context, String chatroomId, String smsNumber, String smsId, int entryPosition) {
        Intent intent = new Intent(context, CombineChatActivity.class);
        if (!TextUtils.isEmpty(chatroomId))
            intent.setData(Uri.parse(chatroomId.replace("+", "")));
        intent.putExtra(SMS_ID, smsId);
        intent.putExtra(SMS_NUMBER, smsNumber);
        intent.putExtra(ENTRY_POSITION, entryPosition);
        return intent;
    }

    //For SMS
    private static final String SMS_NUMBER = "SMS_NUMBER";
    private static final String SMS_ID = "SMS_ID";
    private static final String ENTRY_POSITION = "ENTRY_POSITION";
    private String phoneNumber;
    private String chatId;

    SMSFragment smsFragment;
    IMFragment imFragment;

    public String mName;

    private MenuItem blockMenuItem;
    private MenuItem unblockMenuItem;

    public TabLayout tabLayout;
    private XMPPService.XmppService xmppService;

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the UI
     * thread.
     */
    public Handler mainHandler = new Handler();
    private View headerView;
    private Bitmap bitmapUnknown;
    private Bitmap bitmapGroupUnknown;
    private ImageView im_wallpaper;

    private EditText sendText;
    private View sendButton;
    private View emojiButton;
    private View fileButton;
    private ImageView voiceButton;
    private MediaRecorder mRecorder;
    private View root;

    private EmojiconsPopup emojiPopup;
    private ChatRecordPopup recordPopup;

    private Bitmap bitmapDownloadImage;
    private Bitmap bitmapDownloadVideo;
    private Bitmap bitmapFileDefault;

    public TextView im_action_total;
    public View im_action_bar;
    public View im_action_back;
    public View im_action_delete;
    public View im_action_copy;
    public View im_action_forward;
    public View im_action_share;

    private String mJabberID = null;
    private String mPhoneNumber = null;

    private BadgeView badgeSMS;
    private BadgeView badgeIM;

    private String lastPhotoFile;
    private String lastEditImageFile;
    private String lastVideoFile;
    private String lastWallpaperFile;
    private String lastRecordFile;

    private boolean isSms = false;
    private int entry_position = 0;

    private Map<String, String> CallHistoryMap = new HashMap<>();

    private boolean mBound = false;
    private boolean mBindCalled = false;
    public ServiceConnection xmppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceObj) {
            XMPPService.XmppBinder binder = (XMPPService.XmppBinder) serviceObj;
            xmppService = binder.getService();
            mBound = true;
            getXmppService().addContactChatListeners(CombineChatActivity.this);

            // Only one-to-one chats are enabled here. Group chat inputs are enabled or disabled by
            // setStatus, based on the stored group status.
            if (!IMUtility.isGroupChat(mJabberID)) {
                sendText.setEnabled(true);
                sendButton.setEnabled(true);
                emojiButton.setEnabled(true);
                fileButton.setEnabled(true);
                voiceButton.setEnabled(true);
            }

            // Pairs with setUnbound in onPause; onResume makes the same call again.
            getXmppService().setBound(mJabberID);
            setStatus();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CombineChatActivity.this);
            {
                // An image left under "share_image" is sent once the service is ready.
                String filepath = prefs.getString("share_image", null);
                if (!TextUtils.isEmpty(filepath))
                    try {
                        sendImageRaw(getXmppService(), new File(filepath));
                    } catch (Exception e) {
                        Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                    }
            }
            // The key is removed even after a failed send, so a later bind never resends the same
            // file.
            prefs.edit().remove("share_image").commit();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * Pages are served in insertion order. The tab listener, the badges and entry_position all
     * assume IM is page 0 and SMS is page 1.
     */
    private static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Starts true so the first menu creation reads the block list. It is set back to true after
     * every block or unblock.
     */
    private boolean blockStateChanged = true;

    /**
     * Before onServiceConnected runs, this returns XMPPService.getInstance(); setBlockState and
     * the lifecycle methods check the result for null.
     */
    public XMPPService.XmppService getXmppService() {
        return xmppService != null ? xmppService : XMPPService.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            isSms = false;
            try {
                Intent current = getIntent();
                // A data string containing "@" is a full JID. Anything else is a bare number: with
                // "_" it is a group room number, without "_" it is a person's phone number.
                if (current.getDataString() != null) {
                    if (current.getDataString().contains("@")) {
                        mJabberID = current.getDataString();
                        mPhoneNumber = IMUtility.getPhoneOrRoomFromJid(mJabberID);
                    } else {
                        mPhoneNumber = current.getDataString();
                        if (current.getDataString().contains("_"))
                            mJabberID = IMUtility.getConferenceJidFromRoomNumber(current.getDataString());
                        else
                            mJabberID = IMUtility.getJidFromPhoneNumber(current.getDataString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                phoneNumber = getIntent().getStringExtra(SMS_NUMBER);
                chatId = getIntent().getStringExtra(SMS_ID);
                entry_position = getIntent().getIntExtra(ENTRY_POSITION, 0);
            } catch (Exception e) {
            }
            // An SMS_NUMBER extra marks an SMS entry. It fills whichever IM identifier the data
            // URI left null, and "+" is dropped before the JID is built.
            if (phoneNumber != null) {
                isSms = true;
                if (mJabberID == null) {
                    mJabberID = IMUtility.getJidFromPhoneNumber(phoneNumber.replace("+", ""));
                }
                if (mPhoneNumber == null) {
                    mPhoneNumber = phoneNumber;
                }
            } else if (phoneNumber == null) {
                phoneNumber = mPhoneNumber;
            }
            if (TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(phoneNumber)) {
                // Strip every non-word character and every underscore, then keep at most the last
                // 8 characters as the SMS thread key. Example: "+1 555 123-4567" becomes
                // "15551234567", 11 characters, so chatId is "51234567". "12-34" becomes "1234",
                // shorter than 8, and is kept whole.
                String number = phoneNumber.replaceAll("[\\W]|_", "");
                if (number.length() < 8) {
                    chatId = number;
                } else {
                    // This branch is reached only when the length is 8 or more, so length is
                    // always 8 here and the substring is the final 8 characters.
                    int length = (number.length() > 8) ? 8 : number.length();
                    chatId = number.substring(number.length() - length, number.length());
                }
            }
        }
        // With no identity at all there is nothing to show, so the screen closes before any view
        // is built.
        if (TextUtils.isEmpty(mJabberID)
                && TextUtils.isEmpty(mPhoneNumber)
                && TextUtils.isEmpty(chatId)
                && TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }

        // A modify request opens the group editor at once, and its result comes back under
        // REQUEST_CODE_GROUP_PICK.
        if (getIntent().getBooleanExtra(CombineChatActivity.INTENT_CHAT_GROUP_MODIFY, false)) {
            Intent modifyIntent = new Intent(CombineChatActivity.this, GroupPickActivity.class);
            modifyIntent.setData(Uri.parse(mJabberID));
            modifyIntent.putExtra(CombineChatActivity.INTENT_CHAT_GROUP_MODIFY, true);
            startActivityForResult(modifyIntent, CombineChatActivity.REQUEST_CODE_GROUP_PICK);
        }
        // Restores the paths of files handed to the camera or editor. onActivityResult reads these
        // fields, and the activity may be recreated while the other app is in front.
        if (savedInstanceState != null) {
            lastPhotoFile = savedInstanceState.getString(CombineChatActivity.STATE_PHOTO);
            lastEditImageFile = savedInstanceState.getString(CombineChatActivity.STATE_EDIT);
            lastVideoFile = savedInstanceState.getString(CombineChatActivity.STATE_VIDEO);
            lastWallpaperFile = savedInstanceState.getString(CombineChatActivity.STATE_WALLPAPER);

        }

        setContentView(R.layout.combine_chat_layout);
        ViewPager combine_chat_pager = findViewById(R.id.combine_chat_pager);
        im_wallpaper = (ImageView) findViewById(R.id.im_wallpaper);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setCustomView(R.layout.combine_chat_header);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0f);

        headerView = actionBar.getCustomView();

        sendText = ((EditText) findViewById(R.id.combine_chat_edit));
        sendButton = findViewById(R.id.combine_chat_button);
        emojiButton = findViewById(R.id.im_emoji_button);
        fileButton = findViewById(R.id.im_file_button);
        voiceButton = (ImageView) findViewById(R.id.im_voice_button);
        setupViewPager(combine_chat_pager);

        im_action_bar = findViewById(R.id.im_action_bar);
        im_action_back = findViewById(R.id.im_action_back);
        im_action_delete = findViewById(R.id.im_action_delete);
        im_action_copy = findViewById(R.id.im_action_copy);
        im_action_forward = findViewById(R.id.im_action_forward);
        im_action_share = findViewById(R.id.im_action_share);
        im_action_total = findViewById(R.id.im_action_total);

        tabLayout = ((TabLayout) findViewById(R.id.combine_chat_tabs_actual));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is IM. It shows the emoji and voice buttons, plus either send or attach
                // depending on whether any text is typed.
                if (tab.getPosition() == 0) {
                    emojiButton.setVisibility(View.VISIBLE);
                    voiceButton.setVisibility(View.VISIBLE);
                    if (sendText.length() > 0) {
                        sendButton.setVisibility(View.VISIBLE);
                        fileButton.setVisibility(View.GONE);
                    }else {
                        sendButton.setVisibility(View.GONE);
                        fileButton.setVisibility(View.VISIBLE);
                    }
                    // Typing stays off on the IM tab until the service binding exists.
                    if(!mBound){
                        sendText.setEnabled(false);
                    }
                    if (imFragment.chatHistoryAdapter != null)
                        imFragment.chatHistoryAdapter.notifyDataSetChanged();
                    if (badgeIM != null)
                        badgeIM.hide();

                }

                if (tab.getPosition() == 1) {

                    // Leaving the IM tab ends message selection mode and clears any selected
                    // items.
                    if (im_action_bar.getVisibility() == View.VISIBLE) {
                        im_action_bar.setVisibility(View.GONE);
                        if (imFragment.selected.size() > 0) {
                            imFragment.selected.clear();
                            imFragment.chatHistoryAdapter.notifyDataSetChanged();

                        }
                    }

                    emojiButton.setVisibility(View.GONE);
                    fileButton.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    // SMS sending does not use the XMPP binding, so the text box is always
                    // editable on this tab.
                    sendText.setEnabled(true);

                    if (smsFragment.chatHistoryAdapter != null)
                        smsFragment.chatHistoryAdapter.notifyDataSetChanged();

                    if (badgeSMS != null)
                        badgeSMS.hide();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (combine_chat_pager != null) {
            tabLayout.setupWithViewPager(combine_chat_pager);

            if (!IMUtility.isGroupChat(mJabberID)) {
                TextView imTitle = new TextView(this);
                imTitle.setGravity(Gravity.CENTER);
                imTitle.setTextSize(18f);
                imTitle.setText(getString(R.string.string_title_im));
                TextView smsTitle = new TextView(this);
                smsTitle.setGravity(Gravity.CENTER);
                smsTitle.setTextSize(18f);
                smsTitle.setText(getString(R.string.string_title_sms));
                tabLayout.getTabAt(0).setCustomView(imTitle);
                tabLayout.getTabAt(1).setCustomView(smsTitle);
                // entry_position must be 0 or 1; any other value makes getTabAt return null.
                tabLayout.getTabAt(entry_position).select();
                tabLayout.setVisibility(View.VISIBLE);

                headerView.findViewById(R.id.offnet_call).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.onnet_call).setVisibility(View.VISIBLE);

                // The badges are attached to the custom title views, so the titles must be set
                // before this point.
                badgeSMS = new BadgeView(this, tabLayout.getTabAt(1).getCustomView());
                badgeIM = new BadgeView(this, tabLayout.getTabAt(0).getCustomView());
                badgeIM.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
                badgeIM.setBadgeMargin(90, 20);
                badgeSMS.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
                badgeSMS.setBadgeMargin(70, 20);

                prepareUnreadIM();
                prepareUnreadSMS();

            } else {
                tabLayout.setVisibility(View.GONE);
                headerView.findViewById(R.id.offnet_call).setVisibility(View.INVISIBLE);
                headerView.findViewById(R.id.onnet_call).setVisibility(View.INVISIBLE);
            }

        }
        // Until this line runs, instance() throws and isInstanciated() returns false.
        CombineChatActivity.instance = this;
        IMUtility.forceMenu(this);

        root = findViewById(R.id.combine_chat_root_view);

        headerView.findViewById(R.id.other_back_btt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emojiPopup = new EmojiconsPopup(root, this);
        emojiPopup.setSizeForSoftKeyboard();
        emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emoji) {
                sendText.append(emoji.getEmoji());
            }
        });
        emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic DEL key press removes one character before the cursor, just as a
                // keyboard backspace would.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                sendText.dispatchKeyEvent(event);
            }
        });
        emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClose() {
                if (emojiPopup.isShowing())
                    emojiPopup.dismiss();
            }
        });

        recordPopup = new ChatRecordPopup(root, this, getLayoutInflater());
        recordPopup.setBackgroundDrawable(null);
        recordPopup.setSizeForSoftKeyboard();
        recordPopup.setOnSoftKeyboardOpenCloseListener(new ChatRecordPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClose() {
                if (recordPopup.isShowing())
                    recordPopup.dismiss();
            }
        });
        recordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                voiceButton.setImageResource(R.drawable.im_record_selector);
            }
        });
        // A long press starts recording AAC audio in an MPEG-4 container into a new temporary .m4a
        // file.
        recordPopup.getRecordImage().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    File file = IMUtility.getTemporaryFile(getApplicationContext(), "DIRECT-TX_audio/", ".m4a");

                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    lastRecordFile = file.getAbsolutePath();
                    mRecorder.setOutputFile(lastRecordFile);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    try {
                        mRecorder.prepare();
                        mRecorder.start();
                        recordPopup.getRecordBackground().setVisibility(View.VISIBLE);
                        recordPopup.getRecordText().setVisibility(View.INVISIBLE);
                        recordPopup.getRecordChronometer().setVisibility(View.VISIBLE);
                        recordPopup.getRecordChronometer().setBase(SystemClock.elapsedRealtime());
                        recordPopup.getRecordChronometer().start();

                    } catch (Exception e) {
                        Log.e(CombineChatActivity.this, "test", "testing audio recorder prepare() failed");
                        mRecorder.release();
                        lastRecordFile = null;
                        file.delete();
                    }
                } catch (IOException e) {
                    Log.e(CombineChatActivity.this, "test", "testing audio recorder create file failed");
                }
                return true;
            }
        });

        recordPopup.getRecordImage().setOnTouchListener(new View.OnTouchListener() {

            private float downPointY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downPointY = event.getY();
                }else if (event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL) {
                    float upPointY = event.getY();
                    // dragging the finger down by more than 50px cancels the recording
                    if(upPointY - downPointY > 50 || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        // Discard path: the recorder is stopped and released, the chronometer
                        // reset and the file deleted. An exception from stop() is swallowed.
                        try {
                            if(mRecorder != null) {
                                mRecorder.stop();
                                mRecorder.release();
                                mRecorder = null;
                                recordPopup.getRecordBackground().setVisibility(View.INVISIBLE);
                                recordPopup.getRecordText().setVisibility(View.VISIBLE);
                                recordPopup.getRecordChronometer().setVisibility(View.INVISIBLE);
                                recordPopup.getRecordChronometer().stop();
                                new File(lastRecordFile).delete();
                            }
                        } catch (Exception e) {
                        }
                    }
                    else {
                        // Stopping is delayed by 1000 ms, so recording goes on for one more second
                        // after the finger lifts before the file is sent.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // mRecorder is null when recording never started or was
                                    // already stopped, so a failed start sends nothing.
                                    if(mRecorder != null) {
                                        mRecorder.stop();
                                        mRecorder.release();
                                        mRecorder = null;
                                        recordPopup.getRecordBackground().setVisibility(View.INVISIBLE);
                                        recordPopup.getRecordText().setVisibility(View.VISIBLE);
                                        recordPopup.getRecordChronometer().setVisibility(View.INVISIBLE);
                                        recordPopup.getRecordChronometer().stop();
                                        File file = new File(lastRecordFile);
                                        // The remote path is the type folder, the two-digit day of
                                        // month, then the file name. Day 7 with "a.m4a" gives
                                        // "audio/07/a.m4a" and the body
                                        // "[audio]audio/07/a.m4a[audio]". In this class the last
                                        // sendFile argument is always 0 for audio, 1 for video and
                                        // 2 for images.
                                        String outgoingfile = String.format("%s%02d/%s", "audio/", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), file.getName());
                                        String body = String.format("%s%s%s", "[audio]", outgoingfile, "[audio]");
                                        getXmppService().sendFile(mJabberID, body, outgoingfile, file, ChatProvider.ChatConstants.FILE_TYPE_AUDIO);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        },1000);
                    }
                }
                // Returning false lets the view keep its own touch handling, and that handling is
                // what fires the long-click that starts recording.
                return false;
            }
        });
        sendButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        fileButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        headerView.findViewById(R.id.offnet_call).setOnClickListener(this);
        headerView.findViewById(R.id.onnet_call).setOnClickListener(this);

        // The XMPP service is started and bound only when a JID exists; on Android O and later it
        // is started as a foreground service. Without a binding mBound stays false, and IM typing
        // stays disabled.
        if (!TextUtils.isEmpty(mJabberID)) {
            Intent serviceIntent = new Intent(this, XMPPService.class);
            serviceIntent.setData(Uri.parse(mJabberID));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceUtil.startForegroundService(this, serviceIntent);
            } else {
                startService(new Intent(serviceIntent));
            }
            bindService(serviceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
            mBindCalled = true;
        }

        setContact();
        setWallpaper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        {
            // Text left under "share_text" prefills the box once and is then removed.
            sendText.setText(prefs.getString("share_text", null));
        }
        prefs.edit().remove("share_text").commit();
        // The watcher is added after the prefill, so prefilled text does not send a composing
        // state.
        sendText.addTextChangedListener(textWatcher);

        // Changes anywhere under the SMS history URI refresh the SMS badge. The observer is
        // unregistered in onDestroy.
        getContentResolver().registerContentObserver(SmsHistoryProvider.CONTENT_URI, true, smsContentObserver);

        // Installs a VM policy with no checks, replacing any earlier one for the whole process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        // A height difference over 200 px is taken to mean the soft keyboard is
                        // open. Example: a root height of 1920 and a visible bottom of 1900 give
                        // 20, so both popups close. With a bottom of 1100 the difference is 820,
                        // and they stay open.
                        int heightDiff = root.getRootView().getHeight() - r.bottom;
                        if (heightDiff <= 200) {
                            if (emojiPopup.isShowing())
                                emojiPopup.dismiss();
                            if (recordPopup.isShowing())
                                recordPopup.dismiss();
                        }
                    }
                });
        // The action bar height is only known after layout, hence the 100 ms delay. The tab strip
        // gets that height minus 30 px as top padding, so a bar of 168 gives 138.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.combine_chat_tabs).setPadding(0, getSupportActionBar().getHeight() - 30, 0, 0);
            }
        }, 100);
    }

    /**
     * Loads the per-number wallpaper "<mPhoneNumber>.jpg" off the main thread; a missing file
     * clears the background. Views are only touched through mainHandler.
     */
    public void setWallpaper() {
        new Thread() {
            @Override
            public void run() {
                String path = IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_wallpaper/%s.jpg", mPhoneNumber);
                final File file = new File(path);
                if (file.exists()) {
                    try {
                        // The image is resized through ContactUtility with 500. If that throws,
                        // the file is decoded unscaled as a Drawable instead.
                        final Bitmap d = ContactUtility.resizeImage(file.getAbsolutePath(), 500);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                im_wallpaper.setImageBitmap(d);
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                im_wallpaper.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            im_wallpaper.setImageDrawable(null);
                        }
                    });

                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Block and unblock exist only for one-to-one chats. The item references are kept so
        // setBlockState can switch them later.
        getMenuInflater().inflate(R.menu.im_chat, menu);
        if (!IMUtility.isGroupChat(mJabberID)) {
            menu.findItem(R.id.im_action_notification).setVisible(true);
            menu.findItem(R.id.im_action_block).setVisible(true);
            menu.findItem(R.id.im_action_delete).setVisible(true);
            menu.findItem(R.id.im_action_wallpaper).setVisible(true);
            blockMenuItem = menu.findItem(R.id.im_action_block);
            unblockMenuItem = menu.findItem(R.id.im_action_unblock);
            setBlockState();
            return true;
        }
        menu.findItem(R.id.im_action_notification).setVisible(true);
        menu.findItem(R.id.im_action_block).setVisible(false);
        menu.findItem(R.id.im_action_delete).setVisible(true);
        menu.findItem(R.id.im_action_wallpaper).setVisible(true);

        return true;
    }

    /**
     * Does anything only when the block state is marked changed and both menu items exist. The
     * lookup runs on a worker thread, and the menu is updated on the main thread.
     */
    private void setBlockState() {
        if (!blockStateChanged) return;
        if (getXmppService() == null) return;
        if (blockMenuItem == null) return;
        if (unblockMenuItem == null) return;

        new Thread() {
            @Override
            public void run() {
                try {
                    if (!IMUtility.isGroupChat(mJabberID)) {
                        // Three states. true: the privacy list has an item whose value equals
                        // mJabberID. false: the list was read with no match, or it was null. null:
                        // reading threw, and both items are then hidden.
                        Boolean isBlocked = null;
                        try {
                            List<PrivacyItem> items = getXmppService().getBlockedUser();
                            if (items != null) {
                                Iterator<PrivacyItem> iterator = items.iterator();
                                while (iterator.hasNext()) {
                                    PrivacyItem item = iterator.next();
                                    if (item.getValue().equals(mJabberID)) {
                                        isBlocked = true;
                                        break;
                                    }
                                }
                            }
                            if (isBlocked == null)
                                isBlocked = false;
                        } catch (Exception e) {
                        }
                        final Boolean isBlockedFinal = isBlocked;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isBlockedFinal == null) {
                                    blockMenuItem.setVisible(false);
                                    unblockMenuItem.setVisible(false);
                                } else if (isBlockedFinal) {
                                    blockMenuItem.setVisible(false);
                                    unblockMenuItem.setVisible(true);
                                } else {
                                    blockMenuItem.setVisible(true);
                                    unblockMenuItem.setVisible(false);
                                }
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                blockMenuItem.setVisible(false);
                                unblockMenuItem.setVisible(false);
                            }
                        });
                    }
                    // Cleared only after a result was posted. An exception here leaves it true, so
                    // the next call tries again.
                    blockStateChanged = false;
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.im_action_block:
                openLoadingDialog();
                // Blocking runs off the main thread, and the loading dialog is closed after both
                // outcomes.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getXmppService().blockUser(mJabberID);
                            // Marks the block state stale, so setBlockState reads the list again
                            // and swaps the menu items.
                            blockStateChanged = true;
                            setBlockState();
                        } catch (Exception e) {
                            e.printStackTrace();
                            openErrorBlockDialog(getString(R.string.string_history_chat_block_error));
                        }
                        closeLoadingDialog();
                    }
                }.start();
                return true;

            case R.id.im_action_unblock:
                openLoadingDialog();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getXmppService().unblockUser(mJabberID);
                            blockStateChanged = true;
                            setBlockState();
                        } catch (Exception e) {
                            e.printStackTrace();
                            openErrorBlockDialog(getString(R.string.string_history_chat_unblock_error));
                        }
                        closeLoadingDialog();
                    }
                }.start();
                return true;

            case R.id.im_action_notification:
                // The mute list is a JSON array of JIDs stored as a string. A missing value parses
                // as "" and throws, which leaves the choice at 0, the default.
                final String IM_MUTE_LIST = "im_mute_list";
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CombineChatActivity.this);
                int choice = 0;
                try {
                    JSONArray list = new JSONArray(sharedPreferences.getString(IM_MUTE_LIST, ""));
                    for (int i = 0; i < list.length(); i++) {
                        if (mJabberID.equals(list.getString(i))) {
                            choice = 1;
                            break;
                        }
                    }
                } catch (JSONException e) {
                }
                String[] choices = new String[]{
                        getString(R.string.string_history_chat_notification_default),
                        getString(R.string.string_history_chat_notification_mute)};
                new AlertDialog.Builder(this).setSingleChoiceItems(choices, choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONArray list;
                        try {
                            list = new JSONArray(sharedPreferences.getString(IM_MUTE_LIST, ""));
                            // Choice 0 removes every copy of this JID; choice 1 appends it. A
                            // stored value that fails to parse is replaced by a new list holding
                            // only this JID, or nothing.
                            if (which == 0) {
                                JSONArray newList = new JSONArray();
                                for (int i = 0; i < list.length(); i++) {
                                    String string = list.getString(i);
                                    if (!mJabberID.equals(string))
                                        newList.put(string);
                                }
                                list = newList;
                            } else
                                list.put(mJabberID);
                        } catch (JSONException e) {
                            list = new JSONArray();
                            if (which == 1)
                                list.put(mJabberID);
                        }
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(IM_MUTE_LIST, list.toString());
                        editor.commit();
                        dialog.dismiss();
                    }
                }).show();
                return true;

            case R.id.im_action_wallpaper:
                new AlertDialog.Builder(this).setItems(new String[]{
                        getString(R.string.string_history_chat_capture_photo),
                        getString(R.string.string_history_chat_select_image),
                        getString(R.string.string_history_chat_wallpaper_remove)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cases follow the item order: 0 camera, 1 gallery, 2 remove.
                        switch (which) {
                            case 0:
                                try {
                                    // The camera writes into a new temp file in the app's "Medias"
                                    // folder, shared through FileProvider. The path is kept in
                                    // lastWallpaperFile for the result handler and for
                                    // onSaveInstanceState.
                                    File path = getExternalFilesDir("Medias");
                                    File output = File.createTempFile(UUID.randomUUID().toString(), ".jpg", path);
                                    lastWallpaperFile = output.getAbsolutePath();
                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                            "hk.belremex.dialer.im.provider.IMMedia",
                                            output);
                                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    startActivityForResult(intent, REQUEST_CODE_WALLPAPER_PHOTO);
                                } catch (IOException e) {
                                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                break;
                            case 1:
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(Intent.createChooser(intent, getString(R.string.string_history_chat_select_image)), REQUEST_CODE_WALLPAPER_GALLERY);
                                break;
                            case 2:
                                // Removing deletes the per-number wallpaper file and reloads,
                                // which clears the background.
                                String path = IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_wallpaper/%s.jpg", mPhoneNumber);
                                File file = new File(path);
                                file.delete();
                                setWallpaper();
                                break;
                        }
                    }
                }).show();
                return true;

            case R.id.im_action_delete:
                // A group chat loses its IM rows and the group's last message text. A one-to-one
                // chat loses both its SMS rows for chatId and its IM rows for the JID.
                int id = IMUtility.isGroupChat(mJabberID) ? R.string.string_group_confirm_delete : R.string.string_sms_confirm_delete;
                new AlertDialog.Builder(this).setMessage(id)
                        .setCancelable(false)
                        .setPositiveButton(R.string.string_button_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (IMUtility.isGroupChat(mJabberID)) {
                                            getContentResolver().delete(ChatProvider.CONTENT_URI,
                                                    "jid=?",
                                                    new String[]{mJabberID});
                                            ContentValues values = new ContentValues();
                                            values.put("last_message_text", "");
                                            getContentResolver().update(GroupProvider.CONTENT_URI,
                                                    values,
                                                    "jid=?",
                                                    new String[]{mJabberID});
                                        } else {
                                            getContentResolver().delete(SmsHistoryProvider.CONTENT_URI,
                                                    "chatId=?",
                                                    new String[]{chatId});
                                            getContentResolver().delete(ChatProvider.CONTENT_URI,
                                                    "jid=?",
                                                    new String[]{mJabberID});
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.string_button_cancel, null).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The work is posted to the main thread, so worker threads may call this. An existing loading
     * dialog is replaced, not stacked.
     */
    private void openLoadingDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                loadingDialog = new CustomNormalDialog(CombineChatActivity.this);
                loadingDialog.style(CustomNormalDialog.STYLE_TWO);
                loadingDialog.isTitleShow(true);
                loadingDialog.title(getString(R.string.string_button_loading));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });
    }

    /**
     * Posted in the same way as openLoadingDialog, so a close issued right after an open runs
     * after it.
     */
    private void closeLoadingDialog() {
        mainHandler.post(new Runnable() {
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
     * Posted to the main thread, so the block worker threads can call it.
     */
    private void openErrorBlockDialog(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(CombineChatActivity.this).setMessage(message)
                        .setPositiveButton(R.string.string_button_ok, null).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Some pickers return OK without a URI; that case is reported as a file access
                // error.
                if (intent == null || intent.getData() == null) {
                    Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The picked image is first copied into app storage, so the rotate,
                        // compress and send steps work on a local file. null means the MIME type
                        // had no known extension.
                        File output = copyImageRaw(intent.getData());
                        if (output == null) {
                            Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            lastEditImageFile = output.getAbsolutePath();

                            // The result of the rotate screen is handled under
                            // REQUEST_CODE_ROTATE_IMAGE, which sends lastEditImageFile. If that
                            // activity cannot be found, the copy is sent unedited.
                            startActivityForResult(RotateImageActivity.getActivityIntent(this, lastEditImageFile, true), REQUEST_CODE_ROTATE_IMAGE);

                        } catch (ActivityNotFoundException e) {
                            sendImage(output);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_AUDIO) {
            if (resultCode == RESULT_OK) {
                if (intent == null || intent.getData() == null) {
                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Audio and video are copied into their own folders before upload. A null
                        // copy is turned into an exception so a single catch reports it.
                        File file = IMUtility.copyFile(getApplicationContext(), getContentResolver(), "DIRECT-TX_audio/", intent.getData());
                        if (file == null) {
                            throw new Exception();
                        }
                        String outgoingfile = String.format("%s%02d/%s", "audio/", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), file.getName());
                        String body = String.format("%s%s%s", "[audio]", outgoingfile, "[audio]");
                        getXmppService().sendFile(mJabberID, body, outgoingfile, file, ChatProvider.ChatConstants.FILE_TYPE_AUDIO);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_VIDEO) {
            if (resultCode == RESULT_OK) {
                if (intent == null || intent.getData() == null) {
                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        File file = IMUtility.copyFile(getApplicationContext(), getContentResolver(), "DIRECT-TX_video/", intent.getData());
                        if (file == null) {
                            throw new Exception();
                        }
                        String outgoingfile = String.format("%s%02d/%s", "video/", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), file.getName());
                        String body = String.format("%s%s%s", "[video]", outgoingfile, "[video]");
                        getXmppService().sendFile(mJabberID, body, outgoingfile, file, ChatProvider.ChatConstants.FILE_TYPE_VIDEO);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_LOCATION) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    try {
                        // 999 lies outside every valid latitude and longitude, so it marks a
                        // missing extra and nothing is sent. Example body:
                        // "[location]12.500000,-3.250000[location]".
                        double latitude = intent.getDoubleExtra("latitude", 999);
                        double longitude = intent.getDoubleExtra("longitude", 999);
                        if (latitude == 999 || longitude == 999) {
                            return;
                        }
                        intent.getStringExtra("name");
                        getXmppService().sendMessage(mJabberID, String.format(
                                "%s%f,%f%s", "[location]",
                                latitude, longitude, "[location]"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                onTakePhotoResult();
            } else {
                new File(lastPhotoFile).delete();
            }
        } else if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
            if (resultCode == RESULT_OK) {
                try {
                    File file = copyMediaToInternal("DIRECT-TX_video/", new File(lastVideoFile));
                    String outgoingfile = String.format("%s%02d/%s", "video/", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), file.getName());
                    String body = String.format("%s%s%s", "[video]", outgoingfile, "[video]");
                    getXmppService().sendFile(mJabberID, body, outgoingfile, file, ChatProvider.ChatConstants.FILE_TYPE_VIDEO);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_CODE_GROUP_INFO) {
            // RESULT_OK passes the group screen's data back to this activity's caller and closes;
            // RESULT_FIRST_USER closes with no result.
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getData() != null)
                    setResult(RESULT_OK, intent);
                finish();
            } else if (resultCode == RESULT_FIRST_USER)
                finish();
        } else if (requestCode == REQUEST_CODE_WALLPAPER_PHOTO) {
            if (resultCode == RESULT_OK) {
                try {
                    // The photo is resized into the per-number wallpaper path, the same path that
                    // setWallpaper reads.
                    File target = IMUtility.resizeAndCopyImage(getApplicationContext(), lastWallpaperFile, "DIRECT-TX_wallpaper/", "DIRECT-TX_wallpaper/" + mPhoneNumber, true);
                    if (target == null)
                        throw new Exception();
                    setWallpaper();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                }
            } else {
                new File(lastWallpaperFile).delete();
            }
        } else if (requestCode == REQUEST_CODE_WALLPAPER_GALLERY) {
            if (resultCode == RESULT_OK) {
                if (intent == null || intent.getData() == null) {
                } else {
                    try {
                        File target = IMUtility.resizeAndCopyImage(getApplicationContext(), getContentResolver(), intent.getData(), "DIRECT-TX_wallpaper/", "DIRECT-TX_wallpaper/" + mPhoneNumber);
                        if (target == null)
                            throw new Exception();
                        setWallpaper();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_CONTACT) {
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == REQUEST_CODE_ROTATE_IMAGE) {
            if (resultCode == RESULT_OK) {
                try {

                    // After rotation, the edited file goes through the size check in sendImage. A
                    // cancelled rotation deletes the copy.
                    if (!TextUtils.isEmpty(lastEditImageFile)) {
                        sendImage(new File(lastEditImageFile));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                }
            } else {
                new File(lastEditImageFile).delete();
            }
        } else if (requestCode == REQUEST_CODE_EDIT_IMAGE) {
            // This result sends the edited file whatever the result code is.
            if (!TextUtils.isEmpty(lastEditImageFile)) {
                try {
                    sendImage(new File(lastEditImageFile));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_CODE_GROUP_PICK) {
            // Unlike REQUEST_CODE_GROUP_INFO, an OK result here keeps the chat open and only
            // stores the result.
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getData() != null)
                    setResult(RESULT_OK, intent);
            } else if (resultCode == RESULT_FIRST_USER)
                finish();
        }
        // super runs last, so request codes started by fragments still reach those fragments.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Copies a content URI into a new temp file named with the MIME type's extension. A missing
     * extension shows a toast and returns null; a failed copy deletes the partial file and
     * rethrows.
     */
    private File copyImageRaw(Uri uri) throws Exception {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        if (TextUtils.isEmpty(ext)) {
            Toast.makeText(this, "Invalid file", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The extension gets a leading dot, so "jpg" becomes ".jpg".
        if (!ext.startsWith("."))
            ext = "." + ext;
        File output = IMUtility.getTemporaryFile(getApplicationContext(), "DIRECT-TX_image/", ext);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(output);
            // Copies in 1 KB chunks. read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return output;
        } catch (Exception e) {
            output.delete();
            throw e;
        }
    }

    private void sendImage(final File file) throws Exception {
        if (file == null || !file.exists()) {
            Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // Above 200000 bytes the user chooses between compressed and original; at or below that
        // the file goes out unchanged.
        if (file.length() > IMAGE_SIZE)
            new AlertDialog.Builder(this).setItems(new String[]{
                    getString(R.string.string_history_chat_share_image_compress),
                    getString(R.string.string_history_chat_share_image_original)
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            try {
                                // The compressed copy is made from lastEditImageFile into the
                                // image folder and sent with type 2.
                                File output = IMUtility.resizeAndCopyImage(getApplicationContext(), lastEditImageFile, "DIRECT-TX_image/", null, true);
                                String outgoingfile = String.format("%s%02d/%s", "pic/", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), output.getName());
                                String body = String.format("%s%s%s", "[image]", outgoingfile, "[image]");
                                getXmppService().sendFile(mJabberID, body, outgoingfile, output, ChatProvider.ChatConstants.FILE_TYPE_IMAGE);
                            } catch (Exception e) {
                                try {
                                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case 1:
                            try {
                                sendImageRaw(getXmppService(), file);
                            } catch (Exception e) {
                                Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            }).show();
        else sendImageRaw(getXmppService(), file);
    }

    /**
     * Builds "pic/DD/name" and wraps it in "[image]" markers. If sending throws, the local file is
     * deleted before the exception is rethrown.
     */
    private void sendImageRaw(XMPPService.XmppService xmppService, File file) throws Exception {
        try {
            String outgoingfile = String.format("%s%02d/%s", "pic/", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), file.getName());
            String body = String.format("%s%s%s", "[image]", outgoingfile, "[image]");
            xmppService.sendFile(mJabberID, body, outgoingfile, file, ChatProvider.ChatConstants.FILE_TYPE_IMAGE);
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }

    /**
     * The camera's temp file is copied under the same name into the image folder. It then goes
     * through rotation, like a picked image.
     */
    private void onTakePhotoResult() {
        try {
            File sourceFile = new File(lastPhotoFile);
            File output = copyMediaToInternal("DIRECT-TX_image/", sourceFile);
            if (output == null) {
                Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                lastEditImageFile = output.getAbsolutePath();
                startActivityForResult(RotateImageActivity.getActivityIntent(this, lastEditImageFile, true), REQUEST_CODE_ROTATE_IMAGE);
            } catch (ActivityNotFoundException e) {
                sendImage(output);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An existing file with the same name in the target folder is overwritten.
     */
    private File copyMediaToInternal(String path, File source) throws Exception {
        File dest = new File(IMUtility.getExternalStorage(getApplicationContext()), path);
        dest.mkdirs();
        File output = new File(dest, source.getName());

        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(output);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return output;
        } catch (Exception e) {
            output.delete();
            throw e;
        }
    }

    /**
     * Unread IM means read 0, not sent by me, and this JID. Unread SMS means read 0, type
     * "incoming", and this chatId. Only _id is projected because only the row count is used.
     */
    private static final String IM_UNREAD_SELECTION = "read=? AND from_me=? AND jid=?";

    private static final String[] IM_UNREAD_PROJECTION = {"_id"};
    private static final String[] HISTORY_PROJECTION = {"_id", "phone_num"};

    private static final String SMS_UNREAD_SELECTION = "read=? AND type=? AND chatId=?";

    private static final String[] SMS_UNREAD_PROJECTION = {"_id"};


    /**
     * The query runs on the calling thread, and only the badge update is posted to the main
     * thread. It does nothing without chatId or before the badge exists, as in group chats.
     */
    public void prepareUnreadSMS() {
        if (chatId == null)
            return;
        if (badgeSMS != null) {
            try {
                String selection = SMS_UNREAD_SELECTION;
                String[] selectionArgs = {String.valueOf(0),"incoming", chatId};
                Cursor res = getContentResolver().query(SmsHistoryProvider.CONTENT_URI, SMS_UNREAD_PROJECTION, selection, selectionArgs, null);
                int count = res != null ? res.getCount() : 0;
                res.close();
                final int finalCount = count;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (finalCount > 0) {
                            badgeSMS.setText(finalCount + "");
                            badgeSMS.show();
                        } else {
                            badgeSMS.hide();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void prepareUnreadIM() {
        if (mJabberID == null) return;
        if (badgeIM != null) {
            try {
                String selection = IM_UNREAD_SELECTION;
                String[] selectionArgs = {String.valueOf(ChatProvider.ChatConstants.DS_NEW), String.valueOf(ChatProvider.ChatConstants.INCOMING), mJabberID};
                Cursor res = getContentResolver().query(ChatProvider.CONTENT_URI, IM_UNREAD_PROJECTION, selection, selectionArgs, null);
                int count = res != null ? res.getCount() : 0;

                res.close();
                final int finalCount = count;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (finalCount > 0) {
                            badgeIM.setText(finalCount + "");
                            badgeIM.show();
                        } else {
                            badgeIM.hide();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange
     * runs there too.
     */
    private ContentObserver smsContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (!IMUtility.isGroupChat(mJabberID))
                prepareUnreadSMS();
        }
    };

    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        if (viewPager != null) {
            if (!IMUtility.isGroupChat(mJabberID)) {
                imFragment = new IMFragment();

                Bundle bundle = new Bundle();
                bundle.putString("mJabberID", mJabberID);
                bundle.putString("mPhoneNumber", mPhoneNumber);
                imFragment.setArguments(bundle);

                smsFragment = new SMSFragment();

                Bundle bundle2 = new Bundle();
                bundle2.putString(SMS_NUMBER, phoneNumber);
                bundle2.putString(SMS_ID, chatId);
                smsFragment.setArguments(bundle2);

                adapter.addFragment(imFragment);
                adapter.addFragment(smsFragment);
                viewPager.setAdapter(adapter);
                // Both pages are kept alive, so switching tabs keeps each fragment's state and
                // adapter.
                viewPager.setOffscreenPageLimit(2);
            } else if (IMUtility.isGroupChat(mJabberID)) {
                imFragment = new IMFragment();

                Bundle bundle = new Bundle();
                bundle.putString("mJabberID", mJabberID);
                bundle.putString("mPhoneNumber", mPhoneNumber);
                imFragment.setArguments(bundle);

                adapter.addFragment(imFragment);
                viewPager.setAdapter(adapter);

                viewPager.setOffscreenPageLimit(1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the restore in onCreate.
        outState.putString(STATE_PHOTO, lastPhotoFile);
        outState.putString(STATE_EDIT, lastEditImageFile);
        outState.putString(STATE_VIDEO, lastVideoFile);
        outState.putString(STATE_WALLPAPER, lastWallpaperFile);
        super.onSaveInstanceState(outState);
    }

    private void setStatus() {
        new Thread() {
            @Override
            public void run() {
                String status = null;
                if (!IMUtility.isGroupChat(mJabberID)) {
                    Cursor rosterCursor = getContentResolver().query(RosterProvider.CONTENT_URI,
                            null, "jid=?",
                            new String[]{mJabberID}, null);
                    if (rosterCursor.moveToFirst()) {
                        long lastTyping = rosterCursor.getLong(rosterCursor
                                .getColumnIndex("last_typing"));
                        // A typing timestamp newer than three minutes (180000 ms) shows the typing
                        // label. Example: typing at 100000 and now at 250000 gives 150000, so the
                        // label still shows.
                        if (lastTyping != 0 && (System.currentTimeMillis() - lastTyping) < 1000*60*3) {
                            status = getString(R.string.string_history_chat_typing);
                        }
                    }
                    rosterCursor.close();

                } else {
                    Cursor groupCursor = getContentResolver().query(GroupProvider.CONTENT_URI, null,
                            "jid=?",
                            new String[]{mJabberID}, null);
                    if (groupCursor.moveToFirst()) {
                        int group_status = groupCursor.getInt(groupCursor.getColumnIndex("group_status"));
                        // Group status codes: 0 (active) shows and enables the input. 1 (left) and
                        // 3 (destroyed) hide and disable it. 2 (removed) hides the input but
                        // leaves the controls enabled.
                        switch (group_status) {
                            case GroupProvider.GroupConstants.GROUP_STATUS_JOINED:
                                status = getString(R.string.string_history_chat_group_status_active);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.im_input_container).setVisibility(View.VISIBLE);
                                        sendText.setEnabled(true);
                                        sendButton.setEnabled(true);
                                        emojiButton.setEnabled(true);
                                        fileButton.setEnabled(true);
                                        voiceButton.setEnabled(true);
                                    }
                                });
                                break;
                            case GroupProvider.GroupConstants.GROUP_STATUS_LEFT:
                                status = getString(R.string.string_history_chat_group_status_left);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.im_input_container).setVisibility(View.GONE);
                                        sendText.setEnabled(false);
                                        sendButton.setEnabled(false);
                                        emojiButton.setEnabled(false);
                                        fileButton.setEnabled(false);
                                        voiceButton.setEnabled(false);
                                    }
                                });
                                break;
                            case GroupProvider.GroupConstants.GROUP_STATUS_KICKED:
                                status = getString(R.string.string_history_chat_group_status_removed);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.im_input_container).setVisibility(View.GONE);
                                        sendText.setEnabled(true);
                                        sendButton.setEnabled(true);
                                        emojiButton.setEnabled(true);
                                        fileButton.setEnabled(true);
                                        voiceButton.setEnabled(true);
                                    }
                                });
                                break;
                            case GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED:
                                status = getString(R.string.string_history_chat_group_status_destroyed);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.im_input_container).setVisibility(View.GONE);
                                        sendText.setEnabled(false);
                                        sendButton.setEnabled(false);
                                        emojiButton.setEnabled(false);
                                        fileButton.setEnabled(false);
                                        voiceButton.setEnabled(false);
                                    }
                                });
                                break;
                        }
                    }
                    groupCursor.close();
                }

                final String finalStatus = status;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty status hides the subtitle line.
                        if (!TextUtils.isEmpty(finalStatus)) {
                            TextView status_text = (TextView) headerView.findViewById(R.id.chat_header_subtext);
                            status_text.setText(finalStatus);
                            status_text.setVisibility(View.VISIBLE);

                        } else
                            ((TextView) headerView.findViewById(R.id.chat_header_subtext))
                                    .setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }

    private void setContactImage(final Bitmap bitmap) {
        ImageView image = (ImageView) headerView
                .findViewById(R.id.combine_chat_image);
        image.setImageBitmap(bitmap);
    }

    /**
     * Runs on a worker thread and covers three cases: no JID (SMS only), a group JID, or a
     * one-to-one JID. Names fall back to the raw phone number or room number.
     */
    private void setContact() {
        new Thread() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mJabberID)) {
                    final String displayName = ContactUtility.getNameViaPhone(
                            getContentResolver(), phoneNumber);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(displayName))
                                ((TextView) headerView.findViewById(R.id.chat_header_text))
                                        .setText(phoneNumber);
                            else
                                ((TextView) headerView.findViewById(R.id.chat_header_text))
                                        .setText(displayName);
                            headerView.findViewById(R.id.chat_header_text).setSelected(true);
                        }
                    });
                    headerView.findViewById(R.id.header_text_area).setOnClickListener(
                            contactOnClickListener);

                    // A quick direct lookup is tried first. If it returns null, the placeholder is
                    // shown and a slower lookup runs on another thread.
                    final Bitmap bitmap = ContactUtility.getBitmapViaPhoneDirect(phoneNumber,
                            bitmapUnknown);
                    if (bitmap == null) {
                        setContactImage(bitmapUnknown);
                        new Thread() {
                            @Override
                            public void run() {
                                final Bitmap bitmap2 = ContactUtility.getBitmapViaPhone(
                                        getApplicationContext(), getContentResolver(), phoneNumber,
                                        bitmapUnknown);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setContactImage(bitmap2);
                                    }
                                });
                            }

                        }.start();
                    } else {
                        setContactImage(bitmap);
                    }
                    headerView.findViewById(R.id.combine_chat_avatar).setVisibility(View.GONE);
                } else if (IMUtility.isGroupChat(mJabberID)) {

                    headerView.findViewById(R.id.header_text_area).setOnClickListener(groupOnClickListener);
                    headerView.findViewById(R.id.combine_chat_image).setOnClickListener(groupOnClickListener);

                    final String displayName = ContactUtility.getNameViaRoom(getContentResolver(), mJabberID, mPhoneNumber);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (TextUtils.isEmpty(displayName)) {
                                mName = mPhoneNumber;
                                ((TextView) headerView.findViewById(R.id.chat_header_text)).setText(mPhoneNumber);
                            } else {
                                mName = displayName;

                                ((TextView) headerView.findViewById(R.id.chat_header_text)).setText(displayName);
                            }

                            headerView.findViewById(R.id.chat_header_text).setSelected(true);
                        }
                    });

                    final Bitmap bitmap = ContactUtility.getBitmapViaRoom(getApplicationContext(), mPhoneNumber, getBitmapGroupUnknown());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (bitmap == getBitmapUnknown()) {
                                ((ImageView) headerView.findViewById(R.id.combine_chat_image)).setImageBitmap(bitmap);
                                headerView.findViewById(R.id.combine_chat_avatar).setVisibility(View.INVISIBLE);
                            } else {
                                ((ImageView) headerView.findViewById(R.id.combine_chat_image)).setImageBitmap(bitmap);
                                headerView.findViewById(R.id.combine_chat_avatar).setVisibility(View.VISIBLE);
                            }
                        }
                    });

                } else if (!IMUtility.isGroupChat(mJabberID)) {
                    final String[] PROJECTION = new String[]{
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.DISPLAY_NAME
                    };

                    Uri lookupUri = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(mPhoneNumber));
                    Cursor c = getContentResolver().query(lookupUri, PROJECTION, null, null,
                            ContactsContract.PhoneLookup._ID);

                    View textArea = headerView.findViewById(R.id.header_text_area);
                    textArea.setTag(null);
                    textArea.setOnClickListener(null);
                    View image = headerView.findViewById(R.id.combine_chat_image);
                    image.setTag(null);
                    image.setOnClickListener(null);

                    if (c != null) {
                        if (c.moveToNext()) {
                            ContactViewHolder holder = new ContactViewHolder();
                            holder.contactId = c.getLong(c
                                    .getColumnIndex(ContactsContract.PhoneLookup._ID));
                            holder.displayName = c.getString(c
                                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        }
                        c.close();
                    }
                    headerView.findViewById(R.id.header_text_area).setOnClickListener(
                            contactOnClickListener);
                    headerView.findViewById(R.id.combine_chat_image).setOnClickListener(
                            contactOnClickListener);

                    final String displayName = ContactUtility.getNameViaPhone(getContentResolver(), mPhoneNumber);

                    final String name = TextUtils.isEmpty(displayName) ? mPhoneNumber : displayName;
                    mName = name;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) headerView.findViewById(R.id.chat_header_text))
                                    .setText(mName);
                            headerView.findViewById(R.id.chat_header_text).setSelected(true);
                        }
                    });

                    final Bitmap bitmap = ContactUtility.getBitmapViaProfile(
                            getApplicationContext(), getContentResolver(), mPhoneNumber,
                            getBitmapUnknown());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both branches hide the avatar frame for one-to-one chats.
                            if (bitmap == getBitmapUnknown()) {
                                ((ImageView) headerView.findViewById(R.id.combine_chat_image))
                                        .setImageBitmap(bitmap);
                                headerView.findViewById(R.id.combine_chat_avatar).setVisibility(
                                        View.GONE);
                            } else {
                                ((ImageView) headerView.findViewById(R.id.combine_chat_image))
                                        .setImageBitmap(bitmap);
                                headerView.findViewById(R.id.combine_chat_avatar).setVisibility(
                                        View.GONE);
                            }
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * Decoded once on first use and then reused, so the identity comparisons in setContact see the
     * same instance.
     */
    private Bitmap getBitmapUnknown() {
        if (bitmapUnknown == null) {
            bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
        }
        return bitmapUnknown;
    }

    private Bitmap getBitmapGroupUnknown() {
        if (bitmapGroupUnknown == null) {
            bitmapGroupUnknown = ContactUtility.getBitmapGroupUnknown(getResources());
        }
        return bitmapGroupUnknown;
    }

    class ContactViewHolder {
        long contactId;
        String displayName;
    }

    private Bitmap getBitmapDownloadImage() {
        if (bitmapDownloadImage == null) {
            bitmapDownloadImage = BitmapFactory.decodeResource(getResources(),
                    R.drawable.im_download_picture);
        }
        return bitmapDownloadImage;
    }

    private Bitmap getBitmapDownloadVideo() {
        if (bitmapDownloadVideo == null) {
            bitmapDownloadVideo = BitmapFactory.decodeResource(getResources(),
                    R.drawable.im_download_video);
        }
        return bitmapDownloadVideo;
    }

    /**
     * A 1×1 alpha-only bitmap filled opaque, used as a minimal default.
     */
    private Bitmap getBitmapFileDefault() {
        if (bitmapFileDefault == null) {
            bitmapFileDefault = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bitmapFileDefault);
            canvas.drawColor(Color.BLACK);
        }
        return bitmapFileDefault;
    }

    private CustomNormalDialog loadingSendDialog;
    private CustomNormalDialog loadingDialog;

    private void showOnnetErrorPopup(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.string_button_ok, null).show();
    }

    /**
     * Picking a row returns that number through setOnnetResultAndReturn and closes the screen.
     */
    private void showOnnetSelectPopup(String title, final List<String> numbers) {
        new AlertDialog.Builder(this).setTitle(title)
                .setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnnetResultAndReturn(numbers.get(which));
                            }
                        })
                .show();
    }

    /**
     * The number gets an "ON" prefix, e.g. "ON15551234567". The off-net button returns the bare
     * number with the same result type.
     */
    private void setOnnetResultAndReturn(String number) {
        Intent data = new Intent();
        data.setData(Uri.parse("ON" + number));
        data.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_CALL);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_emoji_button:
                if (!emojiPopup.isShowing()) {
                    sendText.requestFocus();
                    // Focus and the keyboard come first. The popup, sized for the soft keyboard,
                    // is shown 100 ms later. Only one of the emoji and record popups is open at a
                    // time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        sendText.requestFocus();
                        sendText.getWindowInsetsController().show(WindowInsets.Type.ime());
                    } else {
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(sendText, 0);
                        } catch (Exception e) {
                        }
                    }
                    sendText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emojiPopup.showAtBottomPending();
                        }
                    }, 100);
                    if (recordPopup.isShowing())
                        recordPopup.dismiss();
                } else {
                    emojiPopup.dismiss();
                }
                break;
            case R.id.im_voice_button: {
                if (!recordPopup.isShowing()) {
                    sendText.requestFocus();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        sendText.requestFocus();
                        sendText.getWindowInsetsController().show(WindowInsets.Type.ime());
                    } else {
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(sendText, 0);
                        } catch (Exception e) {
                        }
                    }
                    sendText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordPopup.showAtBottomPending();
                        }
                    }, 100);

                    if (emojiPopup.isShowing())
                        emojiPopup.dismiss();
                } else {
                    recordPopup.dismiss();
                }
            }
            break;
            case R.id.im_file_button:
                new AlertDialog.Builder(CombineChatActivity.this)
                        .setItems(new String[]{
                                getString(R.string.string_history_chat_capture_photo),
                                getString(R.string.string_history_chat_capture_video),
                                getString(R.string.string_history_chat_select_image),
                                getString(R.string.string_history_chat_select_video),
                                getString(R.string.string_history_chat_select_audio),
                                getString(R.string.string_history_chat_location)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                // The cases follow the item order above: 0 photo, 1 video, 2
                                // image, 3 video file, 4 audio file, 5 location.
                                switch (which) {
                                    case 0:
                                        try {
                                            File path = getExternalFilesDir("Medias");
                                            File output = File.createTempFile(UUID.randomUUID().toString(), ".jpg", path);
                                            lastPhotoFile = output.getAbsolutePath();
                                            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                                    "hk.belremex.dialer.im.provider.IMMedia",
                                                    output);
                                            intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                                        } catch (IOException e) {
                                            Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        break;
                                    case 1:

                                        try {
                                            File path = getExternalFilesDir("Medias");
                                            File output = File.createTempFile(UUID.randomUUID().toString(), ".mp4", path);
                                            lastVideoFile = output.getAbsolutePath();
                                            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                                    "hk.belremex.dialer.im.provider.IMMedia",
                                                    output);
                                            intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
                                        } catch (IOException e) {
                                            Toast.makeText(CombineChatActivity.this, R.string.string_history_chat_error_accesss_file, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        break;
                                    case 2:
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_PICK);
                                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(Intent.createChooser(intent, getString(R.string.string_history_chat_select_image)), REQUEST_CODE_PICK_IMAGE);
                                        break;
                                    case 3:
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_PICK);
                                        intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(Intent.createChooser(intent, getString(R.string.string_history_chat_select_video)), REQUEST_CODE_PICK_VIDEO);
                                        break;
                                    case 4:
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_PICK);
                                        intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                                        // When no app handles picking from the audio store, this
                                        // falls back to a local-only audio document picker.
                                        if (intent.resolveActivity(getPackageManager()) == null) {
                                            intent.setAction(Intent.ACTION_GET_CONTENT);
                                            intent.setType("audio/*");
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                        }
                                        startActivityForResult(Intent.createChooser(intent, getString(R.string.string_history_chat_select_audio)), REQUEST_CODE_PICK_AUDIO);
                                        break;
                                    case 5:

                                        startActivityForResult(new Intent(CombineChatActivity.this, LocationActivity.class), REQUEST_CODE_PICK_LOCATION);
                                        break;
                                }
                            }
                        }).show();
                break;
            case  R.id.combine_chat_button:
                final String message_update = sendText.getText().toString();
                // Tab 0 sends over XMPP on a worker thread. The text is cleared at once with the
                // watcher detached, so clearing does not send a composing state.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    new Thread() {
                        @Override
                        public void run() {
                            if (!IMUtility.isGroupChat(mJabberID)) {
                                setChatState(ChatState.active);
                                // Sending ends typing: the state goes to active, the pending timer
                                // is cancelled, and lastTypingTime is reset so a timer already
                                // running does nothing.
                                if (lastTypingTimer != null) {
                                    lastTypingTimer.cancel();
                                }
                                lastTypingTime = 0;
                            }
                            getXmppService().sendMessage(mJabberID, message_update);

                        }
                    }.start();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendText.removeTextChangedListener(textWatcher);
                            sendText.setText("");
                            sendButton.setVisibility(View.GONE);
                            fileButton.setVisibility(View.VISIBLE);
                            sendText.addTextChangedListener(textWatcher);
                        }
                    });
                } else {
                    // SMS needs non-empty text and the follow-me SMS flag from the app info.
                    if (TextUtils.isEmpty(message_update)) {
                        sendText.requestFocus();
                        Toast.makeText(CombineChatActivity.this, R.string.string_sms_error_sms, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!AppDataMgr.getAppInfo(this).isFollowMeSms()) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.string_sms_na)
                                .setCancelable(false)
                                .setPositiveButton(R.string.string_button_ok, null).show();
                        return;
                    }
                    new SendSMSTask().execute();
                }
                break;
            case R.id.offnet_call: //call button
                // The call result carries the number as its data, and mPhoneNumber is preferred
                // over the SMS number.
                if (mPhoneNumber != null) {
                    Intent data = new Intent();
                    data.setData(Uri.parse(mPhoneNumber));
                    data.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_CALL);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (phoneNumber != null) {
                    Intent data = new Intent();
                    data.setData(Uri.parse(phoneNumber));
                    data.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_CALL);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case R.id.onnet_call:
                final TextView name = (TextView) headerView.findViewById(R.id.chat_header_text);
                // The name shown in the header is used in the not-online message and as the title
                // of the number picker.
                new CheckContactOnlineTask(name.getText().toString()).execute(mPhoneNumber);

                break;
        }
    }

    private long lastTypingTime = 0;
    private Timer lastTypingTimer;

    private class LastTypingTimerTask extends TimerTask {
        @Override
        public void run() {
            // Fires 3000 ms after the last keystroke. A later keystroke cancels this timer, and 0
            // means typing has already ended. Example: a last key at 10000 and a check at 13000
            // give exactly 3000, so the state goes to active.
            if (lastTypingTime != 0 && (System.currentTimeMillis() - lastTypingTime) >= 3000) {
                setChatState(ChatState.active);
            }
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                fileButton.setVisibility(View.GONE);
            }else {
                sendButton.setVisibility(View.GONE);
                fileButton.setVisibility(View.VISIBLE);
            }
            // Every edit in a one-to-one chat sends composing and starts a fresh 3 s timer,
            // cancelling the previous one.
            if (!IMUtility.isGroupChat(mJabberID)) {
                setChatState(ChatState.composing);
                if (lastTypingTimer != null) {
                    lastTypingTimer.cancel();
                }
                lastTypingTime = System.currentTimeMillis();
                lastTypingTimer = new Timer();
                lastTypingTimer.schedule(new LastTypingTimerTask(), 3000);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Chat state is sent on a worker thread. The Chat for this JID is created on first use and
     * then reused; failures are ignored.
     */
    private void setChatState(final ChatState chatState) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (chat == null)
                        chat = getXmppService().getChatManager().createChat(JidCreate.from(mJabberID).asEntityJidIfPossible(), null);
                    getXmppService().getChatStateManager().setCurrentState(chatState, chat);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    private Chat chat;
    private View.OnClickListener contactOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If a phone number is present, the IM contact screen opens; otherwise the SMS contact
            // screen does. Both results arrive under REQUEST_CODE_CONTACT.
            if (mPhoneNumber != null) {
                startActivityForResult(ContactIMActivity.getContactActivityIntent(CombineChatActivity.this, mPhoneNumber, false), REQUEST_CODE_CONTACT);
            } else {
                startActivityForResult(ContactSMSActivity.getContactActivityIntent(CombineChatActivity.this, phoneNumber), REQUEST_CODE_CONTACT);
            }
        }
    };

    private View.OnClickListener groupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The owner part is compared with the signed-in user's number. substring throws when
            // mJabberID has no "_", and this listener is set only in the group branch of
            // setContact. Example: "123_45@host" gives the owner "123".
            String phone = IMUtility.getPhoneOrRoomFromJid(getXmppService().getJID());
            // the room name starts with the owner's number
            String group_owner = mJabberID.substring(0, mJabberID.indexOf("_"));
            if (group_owner != null && group_owner.equals(phone)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent mIntent = new Intent(CombineChatActivity.this, GroupPickActivity.class);
                        mIntent.setData(Uri.parse(mJabberID));
                        startActivityForResult(mIntent, REQUEST_CODE_GROUP_PICK);
                    }
                });
            } else {
                Intent intent = new Intent(CombineChatActivity.this, GroupInfoActivity.class);
                intent.setData(Uri.parse(mJabberID));
                startActivityForResult(intent, REQUEST_CODE_GROUP_INFO);
            }
        }
    };

    /**
     * Service callbacks are filtered by chat kind. Contact and roster changes refresh one-to-one
     * headers, group changes refresh the group header and status, and chat changes refresh the IM
     * badge.
     */
    @Override
    public void onContactChange() {
        if (!IMUtility.isGroupChat(mJabberID)) {
            setContact();
        }
    }

    @Override
    public void onChatChange() {
        if (!IMUtility.isGroupChat(mJabberID))
            prepareUnreadIM();
    }

    @Override
    public void onGroupChange() {
        if (IMUtility.isGroupChat(mJabberID)) {
            setContact();
            setStatus();

        }
    }

    @Override
    public void onGroupMemberChange() {

    }

    @Override
    public void onRosterChange() {
        if (!IMUtility.isGroupChat(mJabberID)) {
            setStatus();
            setContact();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(this, "CombineChatActivity onDestroy");
        getContentResolver().unregisterContentObserver(smsContentObserver);

        // Listeners are removed only if the connection was made; the service is unbound whenever
        // bindService was called. Screens without a JID never bind.
        if (mBound) {
            getXmppService().removeContactChatListeners(this);
            mBound = false;
        }
        if (mBindCalled) {
            unbindService(xmppServiceConnection);
            mBindCalled = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(this, "CombineChatActivity onPause");
        // Pairs with the setBound calls in onResume; WaviService gets the same pairing for chatId.
        if (getXmppService() != null) {
            getXmppService().setUnbound(mJabberID);
        }
        WaviService.setUnbound(chatId);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(this, "CombineChatActivity onResume");
        if (getXmppService() != null) {
            getXmppService().setBound(mJabberID);
        }
        WaviService.setBound(chatId);
        super.onResume();
    }


    /**
     * Checks whether the number is on-net. If one contact comes back, it is returned when online.
     * Several contacts are filtered to the online ones, and 0, 1 or more of those lead to an
     * error, a direct return or a picker. No contacts at all is shown as a connection failure.
     */
    private class CheckContactOnlineTask extends AsyncTask<String, Void, String> {
        private ContactInfo[] contactInfos;
        private String displayName;

        public CheckContactOnlineTask(String displayName) {
            this.displayName = displayName;
        }

        @Override
        protected void onPreExecute() {

            loadingSendDialog = new CustomNormalDialog(CombineChatActivity.this);
            loadingSendDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingSendDialog.isTitleShow(true);
            loadingSendDialog.title(getString(R.string.string_contacts_check_online));
            loadingSendDialog.setCancelable(false);
            loadingSendDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String error = null;
            try {
                // A server message from RestMessageException is shown as it is; other failures use
                // the generic connection error.
                contactInfos = WaviService.checkContactOnline(CombineChatActivity.this, params);
            } catch (RestMessageException e) {
                if (!TextUtils.isEmpty(e.getMessage()))
                    error = e.getMessage();
                else
                    error = getString(R.string.string_error_fail_to_connect);
            } catch (Exception e) {
                error = getString(R.string.string_error_fail_to_connect);
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (TextUtils.isEmpty(error)) {
                if (contactInfos != null && contactInfos.length > 0) {
                    if (contactInfos.length == 1) {
                        if (contactInfos[0].isOnline()) {
                            setOnnetResultAndReturn(contactInfos[0].getTranslatedContactNum());
                        } else {
                            showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
                        }
                    } else {
                        List<String> onlineContactNum = new ArrayList<String>(contactInfos.length);
                        for (ContactInfo info : contactInfos) {
                            if (info.isOnline())
                                onlineContactNum.add(info.getTranslatedContactNum());
                        }
                        if (onlineContactNum.size() == 0) {
                            showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
                        } else if (onlineContactNum.size() == 1) {
                            setOnnetResultAndReturn(onlineContactNum.get(0));
                        } else {
                            showOnnetSelectPopup(displayName, onlineContactNum);
                        }
                    }
                } else {
                    showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
                }

            } else {
                showOnnetErrorPopup(error);
            }
            loadingSendDialog.dismiss();

            super.onPostExecute(error);
        }
    }

    private class SendSMSTask extends AsyncTask<Void, Void, String> {
        String message;

        protected void onPreExecute() {
            // The text is captured on the main thread before the background work, and it is
            // cleared only on success.
            message = sendText.getText().toString();
            loadingSendDialog = new CustomNormalDialog(CombineChatActivity.this);
            loadingSendDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingSendDialog.isTitleShow(true);
            loadingSendDialog.title(getString(R.string.string_sms_sending));
            loadingSendDialog.setCancelable(false);
            loadingSendDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String error = null;
            try {

                // The number is chosen in this order: the SMS fragment's number, then a contact
                // lookup from phoneNumber, then "+" plus the JID's number when this is not an SMS
                // entry, then phoneNumber itself.
                String number = smsFragment.phoneNumber;
                Log.e(getApplicationContext(), "numberrun here 1");
                if (number == null) {
                    number = ContactUtility.getPhoneViaContactId(getContentResolver(), ContactUtility.getContactIdViaPhone(getContentResolver(), phoneNumber));
                    Log.e(getApplicationContext(), "number run here 2");
                }
                if (number == null && !isSms) {
                    Log.e(getApplicationContext(), "number run here 3");
                    if (mJabberID != null)
                        number = "+" + IMUtility.getPhoneNumberFromJID(mJabberID);
                }
                if (number == null) {
                    Log.e(getApplicationContext(), "number run here 4");
                    number = phoneNumber;
                }
                Log.e(getApplicationContext(), "SMS NUMBER:" + number);
                RmiResult rmiResult = WaviService.submitMessage(CombineChatActivity.this, number, message, chatId);
                // A result of 0 is success. Otherwise the server's ASCII error text is used, or a
                // generic failure message when that text is empty.
                if (rmiResult.getResult() == 0) {
                    error = null;
                } else {
                    if (rmiResult.getAsciiErrorMsg() != null && rmiResult.getAsciiErrorMsg().length() > 0)
                        error = rmiResult.getAsciiErrorMsg();
                    else
                        error = getString(R.string.string_sms_sending_failed);
                }
            } catch (RemoteException e) {
                error = getString(R.string.string_sms_sending_failed);
            } finally {
                loadingSendDialog.dismiss();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                sendText.setText("");
            } else {
                Toast.makeText(CombineChatActivity.this, error, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(error);
        }
    }
}
