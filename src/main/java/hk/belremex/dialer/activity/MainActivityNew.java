/*
 * Runs the three-tab home screen (call history with a keypad, chat history, contacts) and sends
 * SIP call events and XMPP roster and chat events to it. onCreate hands off to LauncherActivity
 * when LinphoneManager is not running. Otherwise it starts the XMPP and phone services and binds
 * to XMPPService. The layout, tabs, fragments, popup menu and listener registrations are all built
 * in onServiceConnected, so the fragment and view fields stay null until that binding completes.
 * onResume registers this activity as a Linphone listener, opens a call screen if a call already
 * exists, and syncs call history, SMS and contacts on a worker thread. Call-end reasons become
 * dialogs, toasts and a disconnect tone, and outgoing calls are checked against a blocked-number
 * map loaded from the roster provider.
 */
package hk.belremex.dialer.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.custom.PopupMenu;
import com.google.android.material.tabs.TabLayout;
import com.lanterio.ContactActivity;
import com.lanterio.HotelActivity;
import com.lanterio.IncallActivity;
import com.lanterio.IncomingCallActivity;
import com.lanterio.LinphoneManager;
import com.lanterio.LinphoneSimpleListener;
import com.lanterio.LocationReceiver;
import com.lanterio.Log;
import com.lanterio.OtherActivity;
import com.lanterio.SearchActivity;
import com.lanterio.UIUtility;
import com.lanterio.WaviPhoneService;
import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.ChatCreateActivity;
import com.lanterio.im.CombineChatActivity;
import com.lanterio.im.GroupCreateActivity;
import com.lanterio.im.SmsCreateActivity;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.launcher.LauncherActivity;
import com.lanterio.service.WaviService;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;
import hk.belremex.dialer.fragment.HistoryCallFragment;
import hk.belremex.dialer.fragment.HistoryChatFragment;
import hk.belremex.dialer.fragment.MainContactFragment;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.OnlineStatus;

/**
 * The Linphone call, message and registration interfaces are what LinphoneManager.addListener in
 * onResume needs. The XMPP contact and chat callbacks are registered in onServiceConnected.
 * ContactPicked supplies setAddresGoToDialerAndCall, and the click and dismiss interfaces serve
 * the header icons and the add popup.
 */
public class MainActivityNew extends AppCompatActivity implements ContactPicked,
                                                               LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
                                                               LinphoneSimpleListener.LinphoneOnMessageReceivedListener,
                                                               LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener,
                                                               XMPPService.ContactChatListener, View.OnClickListener, PopupMenu.OnItemClickListener, PopupWindow.OnDismissListener
{
    /**
     * Intent extra key that onActivityResult reads from contact, chat, SMS and SMS-create results
     * to get the phone number to use.
     */
    private static final String SMS_NUMBER                             = "SMS_NUMBER";
    /**
     * Request codes for the combined chat screen: 18 opens it in chat mode and 19 in SMS mode.
     * onActivityResult handles both together with CONTACT_ACTIVITY_REQ_CODE.
     */
    public static final int CHAT_ACTIVITY_REQ_CODE = 18;
    public static final int SMS_ACTIVITY_REQ_CODE = 19;
    private static final int PERMISSIONS_MICROPHONE = 1;
    /**
     * SIP reason texts that onCallStateChanged compares with equals against the message sent with
     * a call state. Only an exact match selects the specific dialog or toast; any other wording
     * falls through to the generic failed-call toast and tone.
     */
    private static final String SIP_ERROR_404 = "User not found.";
    private static final String SIP_ERROR_415 = "Incompatible media parameters.";
    private static final String SIP_ERROR_480 = "User is temporarily unavailable.";
    private static final String SIP_ERROR_484 = "Address Incomplete";
    private static final String SIP_ERROR_486 = "User is busy.";
    private static final String SIP_ERROR_603 = "Call declined.";
    /**
     * Normal-end messages: when a call ends with one of these, onCallStateChanged shows nothing
     * and plays no tone.
     */
    private static final String CALL_TERMINATED = "Call terminated";
    private static final String CALL_RELEASED   = "Call released";
    private static final String CALL_ENDED      = "Call ended";
    private static final String CHAT_BADGE_SELECTION = "read=? AND from_me=?";
    private static final String SMS_BADGE_SELECTION = "read=? AND type=?";
    /**
     * With the argument "1", this selects every call-history row whose badge flag is still set, so
     * the update clears all call badges at once.
     */
    private static final String CALL_HISTORY_BADGE_SELECTION = "show_badge=?";
    /**
     * Roster rows with block=1 are the blocked contacts; getBlockUsers reads only their jid
     * column.
     */
    private static final String ROSTER_SELECTION = "block=1";
    /**
     * checkIntent reads column 0 of this projection from a content URI and treats the value as the
     * number to dial.
     */
    private static final String[] MIME_PROJECTION = new String[]{ "data3" };
    private static final String[] SMS_BADGE_PROJECTION = new String[] {"_id"};
    private static final String[] CHAT_BADGE_PROJECTION = new String[] {"_id"};
    private static final String[] CALL_HISTORY_BADGE_PROJECTION = new String[] {"COUNT(*) AS _count"};
    private static final String[] ROSTER_PROJECTION = {
        "jid"
    };
    /**
     * Assigned in onServiceConnected after the views exist. The dialog runnables posted below use
     * it as their context, and instance() throws while it is null.
     */
    private static MainActivityNew instance = null;
    private PopupMenu popupMenu;
    /**
     * Null until the XMPPService binding completes; getXmppService falls back to the static
     * XMPPService.getInstance() until then.
     */
    private XMPPService.XmppService xmppServiceApi;
    /**
     * Guarded by synchronized on this activity in playCallDisconnectTone. It is non-null only
     * while a tone is being prepared or played, so a second call end during playback does not
     * start another tone.
     */
    private MediaPlayer             busyToneMediaPlayer;
    /**
     * Short-lived holder in checkIntent. It is set to null once the number has been passed to the
     * call fragment.
     */
    private String                  numberToDial;
    private HistoryCallFragment historyCallFragment;
    public HistoryChatFragment historyChatFragment;
    private MainContactFragment mainContactFragment;
    /**
     * Created during activity construction on the main thread, so its posted runnables run on the
     * UI thread. That is what lets the listener callbacks below touch dialogs and tabs.
     */
    private Handler mHandler = new Handler();
    /**
     * All UI construction happens in onServiceConnected, not in onCreate, so the screen appears
     * only once the XMPPService binding succeeds and xmppServiceApi is available to the code that
     * follows.
     */
    private ServiceConnection xmppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            xmppServiceApi = ((XMPPService.XmppBinder)service).getService();
            // The content view is set here, so findViewById calls made before binding completes
            // would find nothing.
            setContentView(R.layout.main_activity_layout);
            ViewPager viewPager = (ViewPager) findViewById(R.id.main_activity_pager);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Returning false never consumes the touch, so the pager still handles swipes itself.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }});
            // The adapter must be in place before setupWithViewPager so that one tab is created
            // per fragment.
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
            // Each tab gets its selected icon while the other two get plain ones.
            // pref_call_or_chat is set true when the call tab is chosen and false when it is left,
            // so the next start knows whether to open on the call tab.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab1_selected));
                        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab2));
                        tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab3));
                        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).edit();
                        preferenceEditor.putBoolean(getString(R.string.pref_call_or_chat), true);
                        preferenceEditor.commit();
                        // The observer is removed around the badge update and registered again
                        // afterwards, so this activity's own write is made while it is not
                        // listening.
                        getContentResolver().unregisterContentObserver(callHistoryContentObserver);
                        ContentValues values = new ContentValues();
                        // Sets show_badge to 0 on every call-history row where it is 1, which
                        // marks all call badges as seen when the call tab opens. syncAppBadge then
                        // recomputes the app badge.
                        values.put("show_badge", 0);
                        getContentResolver().update(CallHistoryProvider.CONTENT_URI, values, CALL_HISTORY_BADGE_SELECTION, new String[] {String.valueOf(1)});
                        WaviService.syncAppBadge(MainActivityNew.this);
                        getContentResolver().registerContentObserver(CallHistoryProvider.CONTENT_URI, true, callHistoryContentObserver);
                    } else if (tab.getPosition() == 1) {
                        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab1));
                        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab2_selected));
                        tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab3));
                    } else {
                        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab1));
                        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab2));
                        tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab3_selected));
                    }
                }
                // Only leaving the call tab clears the flag, so the remembered state is just "call
                // tab or not". After leaving the contacts tab, the next start opens on the chat
                // tab.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).edit();
                        preferenceEditor.putBoolean(getString(R.string.pref_call_or_chat), false);
                        preferenceEditor.commit();
                    }
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // Restores the starting tab from pref_call_or_chat and defaults to the chat tab (index
            // 1) when the key is unset. After setupWithViewPager, tab 0 is already current, so
            // select() on it fires onTabReselected instead of onTabSelected. That is why the icons
            // and the badge clearing are repeated here. The observer is registered further down,
            // so it is not re-registered in this branch.
            if (PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).getBoolean(getString(R.string.pref_call_or_chat), false)) {
                tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab1_selected));
                tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab2));
                tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab3));
                tabLayout.getTabAt(0).select();
                getContentResolver().unregisterContentObserver(callHistoryContentObserver);
                ContentValues values = new ContentValues();
                values.put("show_badge", 0);
                getContentResolver().update(CallHistoryProvider.CONTENT_URI, values, CALL_HISTORY_BADGE_SELECTION, new String[] {String.valueOf(1)});
                WaviService.syncAppBadge(MainActivityNew.this);
            } else {
                tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab1));
                tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab2_selected));
                tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab3));
                tabLayout.getTabAt(1).select();
            }
            // The popup is created once; onClick(View) passes it the current tab before each show.
            popupMenu = new PopupMenu(MainActivityNew.this, R.layout.popup_menu_main_add_icon, 1);
            popupMenu.setOnDismissListener(MainActivityNew.this);
            popupMenu.setOnItemClickListener(MainActivityNew.this);

            ImageView search = (ImageView) findViewById(R.id.main_activity_search);
            ImageView add = (ImageView) findViewById(R.id.main_activity_add);
            ImageView setting = (ImageView) findViewById(R.id.main_activity_setting);
            ImageView hotel = (ImageView) findViewById(R.id.main_activity_hotel);
            // Overlay shown behind the open popup. Tapping it closes the popup, and onDismiss and
            // the menu-item handler hide it again.
            main_activity_header_background = findViewById(R.id.main_activity_header_background);
            add.setOnClickListener(MainActivityNew.this);
            search.setOnClickListener(MainActivityNew.this);
            setting.setOnClickListener(MainActivityNew.this);
            hotel.setOnClickListener(MainActivityNew.this);
            main_activity_header_background.setOnClickListener(MainActivityNew.this);
            // Set after every view lookup and listener, so the posted dialog code that uses
            // instance as its context sees a built screen.
            instance = MainActivityNew.this;

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Any page change hides the call tab's keypad, so it never stays open behind
                    // another page.
                    historyCallFragment.hideKeypad();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The launch intent is handled here, not in onCreate, because checkIntent needs
            // historyCallFragment and tabLayout, which only exist after setupViewPager.
            checkIntent(getIntent());
            LocationReceiver.setLocationReceiverAlarm(MainActivityNew.this);
            // Subscribes to roster, group, chat and contact changes (onRosterChange and the other
            // callbacks below); onDestroy removes the subscription.
            xmppServiceApi.addContactChatListeners(MainActivityNew.this);
            //Prepare ContentObserver for get notify of unhandled call.
            getContentResolver().registerContentObserver(CallHistoryProvider.CONTENT_URI, true, callHistoryContentObserver);
            // One-time flag. The block list is synced from the server and the flag is cleared only
            // when syncBlockList does not throw, so a failure leaves the flag set and the sync is
            // tried again on the next binding.
            if (PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).getBoolean("IM_SECOND_BLOCK_SYNC_KEY", false)) {
                try {
                    xmppServiceApi.syncBlockList();
                    PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this)
                        .edit()
                        .putBoolean("IM_SECOND_BLOCK_SYNC_KEY", false)
                        .commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Applies the system-bar insets as margins on all four sides of the root view, so
            // content stays clear of the status and navigation bars.
            UIUtility.handleInsets(
                findViewById(R.id.main_activity_root),
                new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN));
            // setNavigationBarContrastEnforced exists only from API 29, hence the version check.
            if (Build.VERSION.SDK_INT >= 29) {
                getWindow().setNavigationBarContrastEnforced(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * Shared by the exit confirmation and the post-register error dialog. It exits without
     * resetting, so XMPPService stays started.
     */
    private DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            exit(false);
        }
    };
    /**
     * Registered in onServiceConnected on the call-history URI including descendants, and
     * unregistered in onDestroy; onChange only calls the base class.
     */
    private ContentObserver callHistoryContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };
    private ContentObserver smsHistoryContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };
    /**
     * Each field holds at most one live dialog of its kind, because every display method dismisses
     * the previous one before showing another. onDestroy checks whether connectErrorDialog or
     * registerErrorDialog is non-null to decide how to exit.
     */
    private AlertDialog     registerErrorDialog;
    private AlertDialog     connectErrorDialog;
    private AlertDialog     callErrorDialog;
    private AlertDialog     postRegisterCheckErrorDialog;
    private AlertDialog     postRegisterCheckReconnectDialog;
    private AlertDialog     postRegisterCheckWarningDialog;
    private View            main_activity_header_background;
    /**
     * Separate main-thread handler used only to post the log-upload toasts, so those callbacks can
     * arrive from any thread.
     */
    private Handler uploadLogFileHandler = new Handler();
    private View loadingView;
    /**
     * Loaded in onCreate from R.array.colors and public so that other classes can read the colour
     * list.
     */
    public int[] mMaterialColors;
    /**
     * Keyed by the phone number derived from each blocked roster JID. getBlockUsers replaces the
     * whole map from a worker thread, so checkBlock always walks whichever map was assigned last.
     */
    private Map<String, BlockedUser> blockedUser = new HashMap<>();
    /**
     * Public so other classes can read the selected tab. Index 0 is call history, 1 is chat
     * history and 2 is contacts.
     */
    public TabLayout tabLayout;

    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart by code
     * alone, so these must stay distinct from each other and from 18 and 19 above.
     */
    public static final int CALL_ACTIVITY_REQ_CODE = 10;
    public static final int PREFERENCE_AUDIO_REQ_CODE = 12;
    public static final int CALL_FORWARD_REQ_CODE = 13;
    public static final int OFFLINE_CALL_FORWARD_REQ_CODE = 14;
    public static final int CONTACT_ACTIVITY_REQ_CODE = 15;
    public static final int CREATE_CHAT_ACTIVITY_REQ_CODE = 16;
    public static final int CREATE_GROUP_CHAT_ACTIVITY_REQ_CODE = 17;
    public static final int CREATE_SMS_ACTIVITY_REQ_CODE = 20;


    /**
     * Throws instead of returning null, so callers that run before onServiceConnected fail at
     * once; check isInstanciated() first when that can happen.
     */
    public  static final MainActivityNew instance() {
        if (instance != null) {
            return instance;
        }

        throw new RuntimeException("MainActivity not instantiated yet");
    }

    public static final boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Prefers the bound API and falls back to the static service instance while the binding is
     * still pending.
     */
    public XMPPService.XmppService getXmppService() {
        if (xmppServiceApi != null) {
            return xmppServiceApi;
        }else {
            return XMPPService.getInstance();
        }

    }

    /**
     * Only prepares services and background work; the visible UI is built later in
     * onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this, getClass().getName(), " onCreate");
        // Without a running LinphoneManager nothing below can work. The intent's action, type,
        // data and shared text are copied into a LauncherActivity intent, this activity finishes,
        // and the return skips all remaining setup.
        if (!LinphoneManager.isInstanciated()) {
            Log.e(this, "No service running: avoid crash by starting the launcher", getClass().getName());
            Intent intent = getIntent();
            Intent newIntent = new Intent(this, LauncherActivity.class);
            newIntent.setAction(intent.getAction());
            newIntent.setType(intent.getType());
            newIntent.setData(intent.getData());
            newIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
            startActivity(newIntent);
            finish();
            return;
        }
        // The block map starts loading early on its own thread, so checkBlock usually has data by
        // the time calls can be placed.
        getBlockUsers();
        mMaterialColors = getResources().getIntArray(R.array.colors);
        Intent xmppService = new Intent(this, XMPPService.class);
        // From Android O a service started while the app may be in the background has to be
        // started as a foreground service; older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceUtil.startForegroundService(this, xmppService);
        }
        else {
            startService(new Intent(xmppService));
        }
        // Bound through the application context, and onDestroy unbinds through the same context.
        // BIND_AUTO_CREATE creates the service if it is not yet running.
        getApplicationContext().bindService(xmppService, xmppServiceConnection, Context.BIND_AUTO_CREATE);
        WaviUtils.startForegroundService(this, new Intent(Intent.ACTION_MAIN)
                .setClass(this, WaviPhoneService.class));
        // On every creation, a background thread deletes each entry directly inside the app's
        // external Medias folder. Subfolders are not walked into, and a missing folder or a failed
        // listing ends the thread quietly.
        Thread mediaClean = new Thread() {
            @Override
            public void run() {
                File mediaFolder = getExternalFilesDir("Medias");
                if (mediaFolder == null || !mediaFolder.exists())return;
                File[] tempFiles = mediaFolder.listFiles();
                if (tempFiles == null) return;
                for(File tempFile : tempFiles){
                    tempFile.delete();
                }
            }
        };
        mediaClean.start();
    }

    /**
     * Handles three kinds of data URI: a content URI whose first column holds a number, a URI
     * whose last path segment starts with "dial", and one whose last segment starts with "chat".
     * For the second and third, the number comes from the "no" query parameter.
     */
    private void checkIntent(Intent intent) {
        try {
            String action = intent.getAction();
            String type = intent.getType();
            Uri dataUri = intent.getData();
            if (dataUri != null) {
                if ("content".equals(dataUri.getScheme())) {
                    Cursor cursor = getContentResolver().query(dataUri, MIME_PROJECTION, null, null, null);
                    if (cursor != null) {
                        // Only the first row is used; the cursor is closed whether or not a row
                        // was found.
                        if (cursor.moveToNext()) {
                            numberToDial = cursor.getString(0);
                            if (numberToDial != null && historyCallFragment != null) {
                                // A number with no plus anywhere gets one in front, so 12345678
                                // becomes +12345678; a number that already contains + is kept as
                                // is.
                                if(!numberToDial.contains("+")) {
                                    numberToDial = "+" + numberToDial;
                                }
                                historyCallFragment.setNumberToDial(numberToDial);
                                numberToDial = null;
                                // Jumps to the call tab and opens the keypad with the number
                                // filled in, ready to dial.
                                tabLayout.getTabAt(0).select();
                                historyCallFragment.showKeypad();
                            }
                        }
                        cursor.close();
                    }
                } else {
                    // A URI without path segments returns null here; the exception from startsWith
                    // is then absorbed by the catch below.
                    String path = dataUri.getLastPathSegment();
                    if (path.startsWith("dial")) {
                        // In a query string + decodes to a space, so every + is first
                        // percent-encoded as %2B. getQueryParameter then returns a real plus: a
                        // query of no=+123 gives "+123", not " 123".
                        String scanned = dataUri.toString().replaceAll("[+]", "%2B");
                        numberToDial = Uri.parse(scanned).getQueryParameter("no");
                        if (numberToDial != null && historyCallFragment != null) {
                            if(!numberToDial.contains("+")) {
                                numberToDial = "+" + numberToDial;
                            }
                            historyCallFragment.setNumberToDial(numberToDial);
                            numberToDial = null;
                            // Unlike the content branch, the tab switch and keypad are posted to
                            // run after the current message instead of immediately.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tabLayout.getTabAt(0).select();
                                    historyCallFragment.showKeypad();
                                }
                            });
                        }
                    } else if (path.startsWith("chat")) {
                        String scanned = dataUri.toString().replaceAll("[+]", "%2B");
                        String chatUser = Uri.parse(scanned).getQueryParameter("no");
                        // An empty or missing "no" parameter opens nothing. Otherwise the value
                        // itself becomes the chat activity's data URI.
                        if (!TextUtils.isEmpty(chatUser)) {
                            Intent chatActivity = new Intent(this, CombineChatActivity.class);
                            chatActivity.setData(Uri.parse(chatUser));
                            startActivityForResult(chatActivity, CHAT_ACTIVITY_REQ_CODE);
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Adds an account of the app's own type for the contacts authority. addAccountExplicitly
     * returns false when the account already exists, and that branch requests an expedited manual
     * sync. onResume calls this on a worker thread, so every resume after the first asks for a
     * sync.
     */
    private void syncContact() {
        // Create the dummy account
        String PHAIM_ACCOUNT_TYPE = "hk.belremex.dialer";
        String ACCOUNT_NAME = "Belremex";
        Account mAccount = new Account(ACCOUNT_NAME, PHAIM_ACCOUNT_TYPE);
        AccountManager mAccountManager = AccountManager.get(this);
        boolean newAccount = mAccountManager.addAccountExplicitly(mAccount,null,null);
        if (newAccount) {
            // First creation only marks the account as syncable and turns on automatic sync; no
            // sync is forced at that moment.
            ContentResolver.setIsSyncable(mAccount, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, true);
        } else {
            // The account already exists: request an immediate sync instead
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(mAccount, ContactsContract.AUTHORITY, extras);
        }
    }

    /**
     * What each item does depends on the tab. On the call (0) and contacts (2) tabs, ITEM3 opens
     * the system contacts list and ITEM4 starts SMS creation. On the chat tab (1), ITEM1 creates a
     * chat, ITEM2 a group and ITEM4 an SMS. Any other item only hides the overlay.
     */
    @Override
    public void onClick(PopupMenu.MENUITEM item, String text) {
        main_activity_header_background.setVisibility(View.GONE);
        if (tabLayout.getSelectedTabPosition() == 0 || tabLayout.getSelectedTabPosition() == 2) {
            if (item.compareTo(PopupMenu.MENUITEM.ITEM3) == 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(intent);
            }else if (item.compareTo(PopupMenu.MENUITEM.ITEM4) == 0) {
                startActivityForResult(new Intent(MainActivityNew.this, SmsCreateActivity.class), CREATE_SMS_ACTIVITY_REQ_CODE);
            }
        }else {
            if (item.compareTo(PopupMenu.MENUITEM.ITEM1) == 0) {
                Intent intent = new Intent(MainActivityNew.this, ChatCreateActivity.class);
                startActivityForResult(intent, CREATE_CHAT_ACTIVITY_REQ_CODE);
            }else if (item.compareTo(PopupMenu.MENUITEM.ITEM2) == 0) {
                startActivityForResult(new Intent(MainActivityNew.this, GroupCreateActivity.class), CREATE_GROUP_CHAT_ACTIVITY_REQ_CODE);
            }else if (item.compareTo(PopupMenu.MENUITEM.ITEM4) == 0) {
                startActivityForResult(new Intent(MainActivityNew.this, SmsCreateActivity.class), CREATE_SMS_ACTIVITY_REQ_CODE);
            }
        }

    }


    /**
     * These listeners are attached in onServiceConnected after setupViewPager, so
     * historyCallFragment is set by the time any click arrives. Each branch hides the keypad
     * first.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_activity_search) {
            historyCallFragment.hideKeypad();
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        }else if (v.getId() == R.id.main_activity_add){
            historyCallFragment.hideKeypad();
            main_activity_header_background.setVisibility(View.VISIBLE);
            // The current tab index also decides, in onClick(MENUITEM, String), what each chosen
            // item does.
            popupMenu.mode(tabLayout.getSelectedTabPosition());
            popupMenu.showLocation(R.id.main_activity_add, 1);
        }else if (v.getId() == R.id.main_activity_setting) {
            historyCallFragment.hideKeypad();
            Intent intent = new Intent(this, OtherActivity.class);
            startActivity(intent);
        }else if (v.getId() == R.id.main_activity_hotel) {
            historyCallFragment.hideKeypad();
            Intent intent = new Intent(this, HotelActivity.class);
            startActivity(intent);
        }else if (v.getId() == R.id.main_activity_header_background) {
            historyCallFragment.hideKeypad();
            popupMenu.dismiss();
            main_activity_header_background.setVisibility(View.GONE);
        }
    }

    /**
     * The order in which fragments are added fixes the tab indexes used throughout the class. If
     * the order changes, the position checks in the tab listener, the popup handler, checkIntent
     * and onActivityResult change meaning.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        if (viewPager != null) {
            adapter.addFragment(historyCallFragment = new HistoryCallFragment());
            adapter.addFragment(historyChatFragment = new HistoryChatFragment());
            adapter.addFragment(mainContactFragment = new MainContactFragment());
            viewPager.setAdapter(adapter);
            // A limit of 3 is more than the two neighbours any page can have, so all three
            // fragments stay attached while the pager is alive.
            viewPager.setOffscreenPageLimit(3);
        }
    }

    /**
     * Returns, by position, the fragment instances built in setupViewPager; getCount is the list
     * size, three here.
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
     * Publishes the given presence status with an empty text; nothing happens when LinphoneManager
     * is not instantiated.
     */
    private void refreshStatus(OnlineStatus status) {
        if (LinphoneManager.isInstanciated()) {
            LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            core.setPresenceInfo(0 /* no min expire*/, "", status);
        }
    }

    /**
     * Runs when the audio preference screen returns. It re-reads the configuration (configuration
     * errors are ignored) and unregisters from SIP. It registers again only when the actual
     * service-mode preference, defaulting to pref_connect_auto_default, says to connect
     * automatically.
     */
    private void reloadConfig() {

        try {
            LinphoneManager.getInstance().initFromConf();
        } catch (LinphoneManager.LinphoneConfigException lce) {
        }
        LinphoneManager.getInstance().performSIPunregisterAndExit(false, false);
        boolean isConnectAuto = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_service_mode_actual), getResources().getBoolean(R.bool.pref_connect_auto_default));
        if (isConnectAuto) {
            LinphoneManager.getInstance().performSIPregister();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(this, getClass().getName(), " onResume");
        // Removing before adding keeps repeated resumes from adding this activity as a listener a
        // second time.
        LinphoneManager.removeListener(this);
        LinphoneManager.addListener(this);
        try {
            LinphoneManager.getInstance().initialInitFromConf(false);
        } catch (Exception ex) {

        }
        // A ringing call (IncomingReceived or early media) wins over calls[0]. For example, with
        // an active call at index 0 and a ringing call at index 1, the incoming-call screen opens.
        // Otherwise the state of the first call leads to IncallActivity.
        LinphoneCall[] calls = LinphoneManager.getLc().getCalls();
        if (calls.length > 0) {
            LinphoneCall firstCall = null;
            for (LinphoneCall call : calls) {
                if (LinphoneCall.State.IncomingReceived == call.getState() || LinphoneCall.State.CallIncomingEarlyMedia == call.getState()) {
                    firstCall = call;
                    break;
                }
            }
            if (firstCall == null) {
                firstCall = calls[0];
            }
            LinphoneCall.State state = firstCall.getState();
            if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.CallIncomingEarlyMedia) {
                startActivity(new Intent(this, IncomingCallActivity.class));
            } else {
                startActivity(new Intent(this, IncallActivity.class));
            }
        }
        // Marks the user Online each time the screen comes to the foreground.
        refreshStatus(OnlineStatus.Online);

        // Each sync runs even if the one before it throws RemoteException, and syncContact runs
        // last. The thread is started on every resume.
        Thread syncContentThread = new Thread() {
            @Override
            public void run() {
                try {
                    WaviService.syncCallHistory(MainActivityNew.this, null);
                } catch (RemoteException rex){

                }
                try {
                    WaviService.syncSMS(MainActivityNew.this, null);
                } catch (RemoteException rex){

                }
                syncContact();
            }
        };
        syncContentThread.start();
    }

    /**
     * checkIntent runs before super. Dial links are dropped while historyCallFragment is still
     * null, that is, before the binding has built the UI.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        checkIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.d(this, getClass().getName(), " onPause");
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        Log.d(this, getClass().getName(), " onLowMemory");
        super.onLowMemory();
    }

    @Override
    protected void onStart() {
        Log.d(this, getClass().getName(), " onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(this, getClass().getName(), " onStop");
        super.onStop();
    }

    /**
     * Clears the contact caches, removes the observers and the XMPP listener, unbinds, and then
     * reconciles the service-mode preferences. It finishes by exiting if a connect or register
     * error dialog was still open.
     */
    @Override
    protected void onDestroy() {
        Log.d(this, getClass().getName(), " onDestroy");
        ContactUtility.clearContactEntry();
        ContactUtility.clearRoomBitmapMap();
        ContactUtility.clearRoomNameMap();
        ContactUtility.clearProfileBitmapMap();
        ContactUtility.clearProfileNameMap();
        try {
            getContentResolver().unregisterContentObserver(smsHistoryContentObserver);
        } catch (Exception ex) {

        }
        try {
            getContentResolver().unregisterContentObserver(callHistoryContentObserver);
        } catch (Exception ex) {

        }
        try {
            if (xmppServiceApi != null) {
                xmppServiceApi.removeContactChatListeners(MainActivityNew.this);
            }
            getApplicationContext().unbindService(xmppServiceConnection);
        } catch (Exception ex) {

        }
        if (postRegisterCheckErrorDialog != null) {
            postRegisterCheckErrorDialog.dismiss();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();
        // Both service-mode keys fall back to the same default. When the display key differs from
        // the actual key, the display value is written as the actual value and the location alarm
        // is set up again.
        boolean actualMode = prefs.getBoolean(res.getString(R.string.pref_service_mode_actual), res.getBoolean(R.bool.pref_connect_auto_default));
        boolean displayMode = prefs.getBoolean(res.getString(R.string.pref_service_mode_display), res.getBoolean(R.bool.pref_connect_auto_default));
        if (displayMode != actualMode) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(res.getString(R.string.pref_service_mode_actual), displayMode);
            e.commit();
            LocationReceiver.setLocationReceiverAlarm(this);
        }
        LinphoneManager.removeListener(this);
        // A connect error dialog still open leads to exit(false). A register error dialog
        // additionally resets the app info and calls exit(true), which also stops XMPPService.
        if (connectErrorDialog != null) {
            connectErrorDialog.dismiss();
            connectErrorDialog = null;
            exit(false);
        }
        if (registerErrorDialog != null) {
            registerErrorDialog.dismiss();
            registerErrorDialog = null;
            try {
                WaviService.resetAppInfo(this);
            } catch (Exception ex) {

            }
            exit(true);
        }
        super.onDestroy();
    }

    /**
     * Results are dispatched by request code. Every branch except the audio-preference one acts
     * only on RESULT_OK, and super is called last in every case that does not return early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PREFERENCE_AUDIO_REQ_CODE) {
            reloadConfig();
        }else if(requestCode == CONTACT_ACTIVITY_REQ_CODE || requestCode == CHAT_ACTIVITY_REQ_CODE || requestCode == SMS_ACTIVITY_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                String uri = intent.getDataString();
                String number = intent.getStringExtra(SMS_NUMBER);
                // CONTACT_RESULT_TYPE selects a call, a chat (mode 0) or an SMS (mode 1). A
                // missing extra gives -1, which matches no case, so nothing happens.
                int type = intent.getIntExtra("CONTACT_RESULT_TYPE", -1);
                switch (type) {
                    // call
                    case ContactActivity.CONTACT_RESULT_TYPE_CALL:
                        setAddresGoToDialerAndCall(uri, null, null);
                        break;
                    // chat
                    case ContactActivity.CONTACT_RESULT_TYPE_IM:
                        startActivityForResult(CombineChatActivity.getActivityIntent(MainActivityNew.this, uri, number, null, 0), CHAT_ACTIVITY_REQ_CODE);
                        break;
                    // sms
                    case ContactActivity.CONTACT_RESULT_TYPE_SMS:
                        startActivityForResult(CombineChatActivity.getActivityIntent(MainActivityNew.this, uri, number, null, 1), SMS_ACTIVITY_REQ_CODE);
                        break;
                }
            }
        }else if(requestCode == CREATE_CHAT_ACTIVITY_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // A result without a data URI opens nothing; otherwise the picked contact opens in
                // a one-to-one chat (false), unlike the group branch below.
                Uri contact = intent.getData();
                if (contact == null) {
                    return;
                }
                startActivityForResult(CombineChatActivity.getActivityIntent(MainActivityNew.this, contact, false), CHAT_ACTIVITY_REQ_CODE);
            }
        }else if(requestCode == CREATE_SMS_ACTIVITY_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                String number = intent.getStringExtra(SMS_NUMBER);
                // Switches to the chat tab and lets the chat list open an existing conversation.
                // When enterChat returns false, a new SMS chat is opened with a JID built from the
                // number with every + removed, so +123 becomes getJidFromPhoneNumber("123").
                tabLayout.getTabAt(1).select();
                boolean isSuccess = historyChatFragment.enterChat(number);
                if (!isSuccess) {
                    Intent smsIntent = CombineChatActivity.getActivityIntent(MainActivityNew.this, IMUtility.getJidFromPhoneNumber(number.replace("+", "")), number, null, 1);
                    startActivityForResult(smsIntent, SMS_ACTIVITY_REQ_CODE);
                }
            }
        }else if(requestCode == CREATE_GROUP_CHAT_ACTIVITY_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                Uri contact = intent.getData();
                if (contact == null) {
                    return;
                }
                startActivityForResult(CombineChatActivity.getActivityIntent(MainActivityNew.this, contact, true), CHAT_ACTIVITY_REQ_CODE);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * The dialog cannot be cancelled by tapping outside it. Only OK exits, through
     * exitDialogListener, and Cancel just closes it.
     */
    public void onExitPressed() {
        new AlertDialog.Builder(this).setMessage(R.string.string_confirm_exit).setCancelable(false).setPositiveButton(R.string.string_button_ok, exitDialogListener).setNegativeButton(R.string.string_button_cancel, null).show();
    }

    /**
     * Stops the logcat capture and commits has_initialize_key synchronously. It then unregisters
     * SIP (errors ignored), finishes, and stops WaviPhoneService. XMPPService is stopped only when
     * isResetServer is true.
     */
    public void exit(boolean isResetServer) {
        Log.stopLogcat();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("has_initialize_key", true).commit();
        try {
            LinphoneManager.getInstance().performSIPunregisterAndExit(true, false);
        } catch (Exception ex) {

        }
        finish();
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, WaviPhoneService.class));
        if (isResetServer) {
            stopService(new Intent(Intent.ACTION_MAIN).setClass(this, XMPPService.class));
        }
    }

    /**
     * Posted to the main handler, so callers on any thread can raise the toast; it uses the
     * application context.
     */
    private void displayCallErrorToast(final String callErrorMessage, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), callErrorMessage, duration).show();
            }
        });
    }

    /**
     * Shown only when the actual service mode is automatic connection. Any dialog already showing
     * is replaced, and exceptions while building or showing are swallowed.
     */
    public void displayConnectErrorDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isConnectAuto = PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).getBoolean(getString(R.string.pref_service_mode_actual), getResources().getBoolean(R.bool.pref_connect_auto_default));
                    if (isConnectAuto) {
                        if (connectErrorDialog != null) {
                            connectErrorDialog.dismiss();
                            connectErrorDialog = null;
                        }
                        connectErrorDialog = new AlertDialog.Builder(instance).setMessage(R.string.string_error_network_disconnected).setCancelable(false).setPositiveButton(R.string.string_button_ok, null).show();
                    }
                }catch (Exception ex) {

                }
            }
        });
    }

    /**
     * A restored connection clears both the connect error and the post-register warning dialogs.
     */
    public void dismissConnectErrorDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connectErrorDialog != null) {
                        connectErrorDialog.dismiss();
                        connectErrorDialog = null;
                    }
                    if (postRegisterCheckWarningDialog != null) {
                        postRegisterCheckWarningDialog.dismiss();
                        postRegisterCheckWarningDialog = null;
                    }

                }catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Replaces any earlier register error dialog. Its OK button resets the app info, ignoring
     * failures, and then calls exit(true), which also stops XMPPService.
     */
    public void displayRegisterErrorDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (registerErrorDialog != null) {
                        registerErrorDialog.dismiss();
                        registerErrorDialog = null;
                    }
                    registerErrorDialog = new AlertDialog.Builder(instance).setMessage(R.string.string_error_no_user_found).setCancelable(false).setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                WaviService.resetAppInfo(MainActivityNew.this);
                            } catch (Exception ex) {

                            }
                            exit(true);
                        }
                    }).show();
                }catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Retry redials callerName through setAddresGoToDialerAndCall, so the block check and the
     * one-call-at-a-time rule apply again; OK only closes the dialog.
     */
    public void displayCallErrorDialog(final String message, final String callerName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callErrorDialog != null) {
                        callErrorDialog.dismiss();
                        callErrorDialog = null;
                    }
                    callErrorDialog = new AlertDialog.Builder(instance).setMessage(message).setCancelable(false).setNegativeButton(R.string.string_button_ok, null).setPositiveButton(R.string.string_outgoing_fail_dialog_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAddresGoToDialerAndCall(callerName, null, null);
                        }
                    }).show();
                }catch (Exception e) {

                }
            }
        });
    }
    /**
     * Same as the two-argument version plus a title; onCallStateChanged uses this form for
     * declined, busy and unavailable calls.
     */
    public void displayCallErrorDialog(final String title, final String message, final String callerName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callErrorDialog != null) {
                        callErrorDialog.dismiss();
                        callErrorDialog = null;
                    }
                    callErrorDialog = new AlertDialog.Builder(instance).setTitle(title).setMessage(message).setCancelable(false).setNegativeButton(R.string.string_button_ok, null).setPositiveButton(R.string.string_outgoing_fail_dialog_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAddresGoToDialerAndCall(callerName, null, null);
                        }
                    }).show();
                }catch (Exception e) {

                }
            }
        });
    }

    /**
     * Runs on its own thread because the file read and the synchronous prepare() block. The lock
     * on the activity lets concurrent call-end events create at most one player. The completion
     * listener releases the player so the next tone can play, and any exception releases a
     * half-built player.
     */
    private void playCallDisconnectTone() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (MainActivityNew.this) {
                    if (busyToneMediaPlayer == null) {
                        busyToneMediaPlayer = new MediaPlayer();
                        busyToneMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                synchronized (MainActivityNew.this) {
                                    busyToneMediaPlayer.release();
                                    busyToneMediaPlayer = null;
                                }
                            }
                        });
                        busyToneMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        // Uses the voice-call stream, so the tone follows the in-call volume
                        // rather than the media volume.
                        busyToneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        File file = new File(LinphoneManager.getInstance().getCallFailSoundFile());
                        // The stream is closed as soon as setDataSource returns, because
                        // MediaPlayer keeps its own reference to the descriptor.
                        FileInputStream fis = new FileInputStream(file);
                        try {
                            busyToneMediaPlayer.setDataSource(fis.getFD());
                        } finally {
                            fis.close();
                        }
                        busyToneMediaPlayer.prepare();
                    }
                    }
                } catch (Exception e) {
                    synchronized (MainActivityNew.this) {
                        if (busyToneMediaPlayer != null) {
                            busyToneMediaPlayer.release();
                            busyToneMediaPlayer = null;
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Forwards the service-mode change to LinphoneManager; any exception is printed and then
     * ignored.
     */
    public void onServiceModeChanged(final boolean isConnectAuto) {
        try {
            LinphoneManager.getInstance().onServiceModeChanged(isConnectAuto);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onConnectionModeChanged() {
        try {
            LinphoneManager.getInstance().onConnectionModeChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards to LinphoneManager; exceptions are ignored without logging.
     */
    public void onEncryptionModeChanged() {
        try {
            LinphoneManager.getInstance().onEncryptionModeChanged();
        } catch (Exception ex) {

        }
    }

    /**
     * Replaces any earlier warning dialog. dismissConnectErrorDialog also closes this dialog once
     * the connection is back.
     */
    public void onPostRegisterCheckWarning(int errorType, final String errorMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (postRegisterCheckWarningDialog != null) {
                        postRegisterCheckWarningDialog.dismiss();
                        postRegisterCheckWarningDialog = null;
                    }
                    postRegisterCheckWarningDialog = new AlertDialog.Builder(instance).setMessage(errorMessage).setCancelable(false).setPositiveButton(R.string.string_button_ok, null).show();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dropped entirely when automatic connection is on; otherwise it shows the message with an OK
     * button that does nothing beyond closing the dialog.
     */
    public void onPostRegisterCheckReconnect(int errorType, final String errorMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isConnectAuto = PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).getBoolean(getString(R.string.pref_service_mode_actual), getResources().getBoolean(R.bool.pref_connect_auto_default));
                if (isConnectAuto) {
                    return;
                }
                try{
                    if (postRegisterCheckReconnectDialog != null) {
                        postRegisterCheckReconnectDialog.dismiss();
                        postRegisterCheckReconnectDialog = null;
                    }
                    postRegisterCheckReconnectDialog = new AlertDialog.Builder(instance).setMessage(errorMessage).setCancelable(false).setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Unlike the warning dialog, OK here goes through exitDialogListener, so acknowledging the
     * error exits the app. onDestroy dismisses this dialog if it is still showing.
     */
    public void onPostRegisterCheckError(int errorType, final String errorMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (postRegisterCheckErrorDialog != null) {
                        postRegisterCheckErrorDialog.dismiss();
                        postRegisterCheckErrorDialog = null;
                    }
                    postRegisterCheckErrorDialog = new AlertDialog.Builder(instance).setMessage(errorMessage).setCancelable(false).setPositiveButton(R.string.string_button_ok, exitDialogListener).show();
                }catch (Exception ex) {
                }
            }
        });
    }

    public void onDebugFlagChanged(boolean isSave) {

    }

    /**
     * The three log-upload callbacks post their toasts through uploadLogFileHandler, so they can
     * be called from any thread.
     */
    public  void onLogFileNotExist() {
        uploadLogFileHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityNew.this, R.string.Debug_Mode_No_Log_File, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public  void onLogFileUploadStart() {
        uploadLogFileHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityNew.this, R.string.Debug_Mode_Ready_Upload, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Shows the success toast or the failure toast according to isSuccess.
     */
    public  void onLogFileUploadComplete(final boolean isSuccess) {
        uploadLogFileHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isSuccess) {
                    Toast.makeText(MainActivityNew.this, R.string.Debug_Mode_Upload_Failed, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(MainActivityNew.this, R.string.Debug_Mode_Upload_Success, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void setLoadingViewVisble(int visibility) {
        try{
            loadingView.setVisibility(visibility);
        }catch (Exception ex) {

        }
    }
    /**
     * Runs however the popup closes, so the overlay never outlives the menu.
     */
    @Override
    public void onDismiss() {
        main_activity_header_background.setVisibility(View.GONE);
    }

    /**
     * Places a call only when the number is not blocked and no call exists yet. In every other
     * case it returns without any message to the user.
     */
    @Override
    public void setAddresGoToDialerAndCall(String number, String name, Uri photo) {
        if (!checkBlock(number)) {
            boolean isOutgoingAllowed = LinphoneManager.getLc().getCallsNb() == 0;
            if (isOutgoingAllowed) {
                LinphoneManager.getInstance().newOutgoingCall(this, number, name);
            }
        }
    }

    @Override
    public void goToDialer() {

    }

    /**
     * Blocked-contact record. name falls back to the number when the contacts lookup finds no
     * name.
     */
    private class BlockedUser {
        String number;
        String name;
        String mJabberId;
    }

    @Override
    public void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id) {

    }

    /**
     * Registration changes go only to the call fragment, and only after it exists.
     */
    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
        if (historyCallFragment != null) {
            historyCallFragment.onRegistrationStateChanged(state);
        }
    }

    /**
     * Group, chat and contact changes rebuild the chat list; contact changes also refresh the
     * contact names in the contacts and call tabs.
     */
    @Override
    public void onGroupChange() {
        if (historyChatFragment != null) {
            historyChatFragment.prepareList();
        }
    }
    @Override
    public void onGroupMemberChange() {
    }


    @Override
    public void onContactChange() {
        if (historyChatFragment != null) {
            historyChatFragment.prepareList();
        }
        if (mainContactFragment != null) {
            mainContactFragment.invalidateContact();
        }
        if (historyCallFragment != null) {
            historyCallFragment.invalidateContact();
        }
    }

    @Override
    public void onChatChange() {
        if (historyChatFragment != null) {
            historyChatFragment.prepareList();
        }
    }

    /**
     * The block map reload runs on a worker thread and returns at once, so checkBlock keeps using
     * the old map until the new one is assigned.
     */
    @Override
    public void onRosterChange() {
        getBlockUsers();
        if (historyCallFragment != null) {
            historyCallFragment.invalidateContact();
        }
        if (historyChatFragment != null) {
            historyChatFragment.prepareList();
        }
        if (mainContactFragment != null) {
            mainContactFragment.invalidateContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Opens the call screen with VideoEnabled set to false, under CALL_ACTIVITY_REQ_CODE.
     */
    public void startIncallActivity(LinphoneCall currentCall) {
        Intent intent = new Intent(this, IncallActivity.class);
        intent.putExtra("VideoEnabled", false);
        startActivityForResult(intent, CALL_ACTIVITY_REQ_CODE);
    }

    /**
     * Builds a new map from the blocked roster rows and assigns it only after every row has been
     * read, so readers never see a half-filled map. Two JIDs that give the same number keep the
     * last row. On any exception the stack trace is printed and the previous map stays.
     */
    private void getBlockUsers() {
        Thread blocklistThread = new Thread() {
            @Override
            public void run() {
                try {
                    Cursor blockCursor = getContentResolver().query(RosterProvider.CONTENT_URI, ROSTER_PROJECTION, ROSTER_SELECTION, null, null);
                    if (blockCursor != null) {
                        Map<String, BlockedUser> blockList = new HashMap<>(blockCursor.getCount());
                        int jidIndex = blockCursor.getColumnIndex("jid");
                        try {
                        while (blockCursor.moveToNext()){
                            BlockedUser currentBlock = new BlockedUser();
                            currentBlock.number = IMUtility.getPhoneNumberFromJID(blockCursor.getString(jidIndex));
                            // The name is found by number through two lookups, number to contact
                            // id and contact id to name.
                            currentBlock.name = ContactUtility.getNameViaContactId(getContentResolver(), ContactUtility.getContactIdViaPhone(getContentResolver(), currentBlock.number));
                            currentBlock.mJabberId = blockCursor.getString(jidIndex);
                            if (TextUtils.isEmpty(currentBlock.name)) {
                                currentBlock.name = currentBlock.number;
                            }
                            blockList.put(currentBlock.number, currentBlock);
                        }
                        } finally {
                            blockCursor.close();
                        }
                        blockedUser = blockList;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        blocklistThread.start();
    }

    /**
     * Removes everything from the first @, then every + and every "ON". When both the blocked key
     * and the result have at least 8 characters, only their last 8 are compared; otherwise the
     * whole strings must match. For example, "+4412345678@domain" becomes "4412345678", whose last
     * 8 characters "12345678" match a blocked "12345678". Null or empty input is never blocked.
     */
    public boolean checkBlock(final String sip) {
        if (!TextUtils.isEmpty(sip)) {
            String modifiedSip = sip.contains("@") ? sip.substring(0, sip.indexOf("@")) : sip;
            modifiedSip = modifiedSip.replace("+", "").replace("ON", "");
            for (Map.Entry<String, BlockedUser> entry : blockedUser.entrySet()) {
                String blockNumber = entry.getKey();
                if (blockNumber.length() >= 8 && modifiedSip.length() >= 8) {
                    String modifiedBlockNumber = blockNumber.substring(blockNumber.length() - 8, blockNumber.length());
                    String modifiedSip8 = modifiedSip.substring(modifiedSip.length() - 8, modifiedSip.length());
                    if (TextUtils.equals(modifiedSip8, modifiedBlockNumber)) {
                        return true;
                    }
                }else {
                    if (TextUtils.equals(modifiedSip, blockNumber)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * IncomingReceived opens the incoming-call screen and OutgoingInit opens the call screen.
     * CallEnd, Error and CallReleased turn the message into user feedback, and CallReleased also
     * restores the call tab.
     */
    @Override
    public void onCallStateChanged(final LinphoneCall call, LinphoneCall.State state, final String message) {
        if (state == LinphoneCall.State.IncomingReceived) {
            startActivity(new Intent(this, IncomingCallActivity.class));
        } else if (state == LinphoneCall.State.OutgoingInit) {
            startIncallActivity(call);
        } else if(state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
            LinphoneAddress address = call.getRemoteAddress();
            String callerName = "";
            // Feedback is given only when a message and a remote user name are both present;
            // callerName is what the dialog's retry button dials.
            if (message != null && address != null && address.getUserName() != null) {
                callerName = new String(address.getUserName());
                // 603 and 486 show a dialog and play the tone; 480 shows a dialog with no tone.
                // 415, 404, 484 and any unrecognised message show a toast and play the tone, and
                // the normal-end messages do nothing.
                if (message.equals(SIP_ERROR_603)) {
                    displayCallErrorDialog(getString(R.string.string_outgoing_fail_dialog_title), getString(R.string.string_outgoing_noanswer_state), callerName);
                    playCallDisconnectTone();
                }else if (message.equals(SIP_ERROR_486)) {
                    displayCallErrorDialog(getString(R.string.string_outgoing_fail_dialog_title), getString(R.string.string_outgoing_busy_state), callerName);
                    playCallDisconnectTone();
                }else if (message.equals(SIP_ERROR_480)) {
                    displayCallErrorDialog(getString(R.string.string_outgoing_fail_dialog_title), getString(R.string.string_outgoing_noanswer_state), callerName);
                }else if (message.equals(SIP_ERROR_415)) {
                    displayCallErrorToast(getString(R.string.error_incompatible_media), Toast.LENGTH_LONG);
                    playCallDisconnectTone();
                }else if (message.equals(SIP_ERROR_404)) {
                    displayCallErrorToast(getString(R.string.string_outgoing_failed), Toast.LENGTH_LONG);
                    playCallDisconnectTone();
                }else if (message.equals(SIP_ERROR_484)) {
                    displayCallErrorToast(getString(R.string.string_outgoing_failed), Toast.LENGTH_LONG);
                    playCallDisconnectTone();
                }else if (message.equals(CALL_ENDED) || message.equals(CALL_TERMINATED) || message.equals(CALL_RELEASED)) {
                }else {
                    displayCallErrorToast(getString(R.string.string_outgoing_failed), Toast.LENGTH_LONG);
                    playCallDisconnectTone();
                }
            }
            if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
            }
            // Posted to the main thread. If the call tab was last chosen, it becomes selected
            // again and all call badges are cleared, repeating the steps from onServiceConnected,
            // including leaving the observer unregistered afterwards.
            if (state == LinphoneCall.State.CallReleased) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PreferenceManager.getDefaultSharedPreferences(MainActivityNew.this).getBoolean(getString(R.string.pref_call_or_chat), false)) {
                            tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab1_selected));
                            tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab2));
                            tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab3));
                            tabLayout.getTabAt(0).select();
                            getContentResolver().unregisterContentObserver(callHistoryContentObserver);
                            ContentValues values = new ContentValues();
                            values.put("show_badge", 0);
                            getContentResolver().update(CallHistoryProvider.CONTENT_URI, values, CALL_HISTORY_BADGE_SELECTION, new String[] {String.valueOf(1)});
                            WaviService.syncAppBadge(MainActivityNew.this);
                        }
                    }
                });
            }
        }
    }
}
