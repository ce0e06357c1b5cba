/*
 * Runs a foreground service whose worker thread owns the XMPP connection. onCreate and each start
 * post connectTask, connect builds the connection and logs it in, and the authenticated callback
 * posts loggedInTask to rejoin rooms and flush pending messages. Incoming stanzas, roster events
 * and receipts arrive on Smack's threads and are written to the chat, group and roster providers.
 * Outgoing messages are inserted as rows first and then transmitted on the worker; media uploads
 * run on a two-thread pool before their send. Provider writes are followed by fire* calls that
 * post ContactChatListener events to the main thread. The connection field, watchedRooms and
 * boundJids are shared across these threads.
 */
package com.lanterio.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanterio.WaviPhoneService;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;
import com.lanterio.permission.PermissionUtils;
import com.lanterio.service.WaviConstant;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rest.WaviRmiRestSvc;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

/**
 * The chat service: keeps one XMPP connection to im.example, logged in as the user's number, and
 * mirrors the conversation into the IM providers. One-to-one messages, chat states and delivery
 * receipts go to im_chats and im_roster; groups are MUC rooms on conference.im.example with an
 * im_group row each; media files travel over FTPS and are announced in a message; blocking is an
 * XEP-0016 privacy list mirrored into im_roster.block. Screens bind to it and use the XmppService
 * API; ContactChatListener callbacks always arrive on the main thread.
 */
public class XMPPService extends Service {

    private static final String TAG = "u2im.XMPPService";

    /**
     * Serves both as the XMPP service domain and, once resolved, as the host address in connect.
     */
    public static final String XMPP_DOMAIN = "im.example";
    public static final int XMPP_PORT = 5222;
    private static final String XMPP_RESOURCE = "phone";
    /** The privacy list that holds the blocked JIDs. */
    private static final String BLOCK_LIST_NAME = "blocked";

    /**
     * Differs from the phone service's id of 1, so both ongoing notifications can be shown at the
     * same time even though they share a channel.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * One id is used for every chat notification, so each new message replaces the previous
     * notification instead of adding another.
     */
    private static final int CHAT_NOTIF_ID = 3;
    /**
     * notifyIncoming calls PermissionUtils.createChannelHigh just before posting to this channel.
     */
    private static final String CHAT_NOTIFICATION_CHANNEL_ID = "belremex_notification_channel";

    /**
     * notifyIncoming checks these markers in order, and the first one that wraps the body is shown
     * in place of the body text, so a media or group-change message does not show its raw payload.
     */
    private static final String[] MARKERS = {
            IMUtility.SHARE_IMAGE_PREFIX_SUFFIX, IMUtility.SHARE_VIDEO_PREFIX_SUFFIX, IMUtility.SHARE_AUDIO_PREFIX_SUFFIX,
            IMUtility.SHARE_LOCATION_PREFIX_SUFFIX, IMUtility.PROFILE_PREFIX_SUFFIX,
            IMUtility.GROUP_CHANGE_INVITE_PREFIX_SUFFIX, IMUtility.GROUP_CHANGE_KICK_PREFIX_SUFFIX,
            IMUtility.GROUP_CHANGE_LEFT_PREFIX_SUFFIX, IMUtility.GROUP_CHANGE_NAME_PREFIX_SUFFIX,
            IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX, IMUtility.GROUP_CHANGE_DESTROY_PREFIX_SUFFIX};

    /**
     * Holds the inner API object, not the service itself. It is volatile because screens read it
     * from any thread while onCreate and onDestroy set it on the main thread.
     */
    private static volatile XmppService instance;

    /**
     * The API of the running service, or null before it is created and after it is destroyed.
     */
    public static XmppService getInstance() {
        return instance;
    }

    /**
     * Events that fire posts on the main thread. Each one only signals that something changed and
     * carries no data, so listeners re-query the providers.
     */
    public interface ContactChatListener {
        void onContactChange();

        void onChatChange();

        void onGroupChange();

        void onGroupMemberChange();

        void onRosterChange();
    }

    /**
     * Gives bound screens the same XmppService object that getInstance returns, so both routes
     * reach one API.
     */
    public static class XmppBinder extends Binder {
        private final XmppService service;

        XmppBinder(XmppService service) {
            this.service = service;
        }

        public XmppService getService() {
            return service;
        }
    }

    private final XmppService api = new XmppService();
    private final XmppBinder binder = new XmppBinder(api);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so fire can iterate on the main thread while a listener adds or removes
     * itself from inside a callback.
     */
    private final Set<ContactChatListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * JIDs of the conversations on screen. setBound and setUnbound change it, and notifyIncoming
     * reads it from Smack's threads. Because it is a set, binding the same JID twice and unbinding
     * it once clears it.
     */
    private final Set<String> boundJids = Collections.synchronizedSet(new HashSet<String>());
    /** Rooms whose kick and destroy events are watched (once per room and connection). */
    private final Set<String> watchedRooms = Collections.synchronizedSet(new HashSet<String>());
    /** Connection work and sends run here one at a time, in order. */
    private HandlerThread workerThread;
    private Handler worker;
    /** FTP transfers run here, so a slow file never holds up the messages. */
    private ExecutorService fileExecutor;
    /**
     * Null while there is no connection. It is volatile because the worker writes it while Smack
     * callbacks and the API read it. Readers copy it into a local first, so it cannot change
     * between the null check and the use.
     */
    private volatile XMPPTCPConnection connection;

    /**
     * Delivered on mainHandler, so fireContactChange adds one more hop to the main thread before
     * listeners run.
     */
    private final ContentObserver contactObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            fireContactChange();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground before the slower setup, so a start through
        // startForegroundService is covered early.
        startForeground(NOTIFICATION_ID, createNotification());
        workerThread = new HandlerThread("xmpp");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        // Two threads, so one slow transfer never blocks the other, and neither blocks the worker.
        fileExecutor = Executors.newFixedThreadPool(2);
        // The second argument is true, so changes to any URI under Contacts reach the observer,
        // not just changes to the table URI.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        // Published before the connect is posted, so getInstance works while the connection is
        // still coming up; API calls that need the connection throw IllegalStateException until
        // login.
        instance = api;
        worker.post(connectTask);
    }

    /**
     * Every start may come through startForegroundService, so each one goes to the foreground.
     * A start (from a screen, the boot or alive receivers, or an offline-message push) also
     * reconnects when the connection is down; a logged-in connection is kept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification());
        worker.post(connectTask);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so screens stop reaching an API whose worker is about to quit.
        instance = null;
        getContentResolver().unregisterContentObserver(contactObserver);
        // The field is taken and cleared on the main thread, so a task still running on the worker
        // sees null and requireConnection fails there.
        final XMPPTCPConnection c = connection;
        connection = null;
        // Drops queued connects and sends. Only the disconnect posted next still runs, because
        // quitSafely lets messages that are already due finish.
        worker.removeCallbacksAndMessages(null);
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (c != null) {
                    c.disconnect();
                }
            }
        });
        workerThread.quitSafely();
        // Transfers already queued still finish; new ones are refused.
        fileExecutor.shutdown();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Same channel and look as the phone service's notification; tapping it opens the main screen.
     */
    private Notification createNotification() {
        PermissionUtils.createChannelLow(this);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivityNew.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, WaviPhoneService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_notification_status_green)
                .setContentTitle(getString(R.string.string_app_name))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    // ------------------------------------------------------------------------------------------
    // connection

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // Failures are only logged. The next onStartCommand posts another attempt.
            try {
                connect();
            } catch (Exception e) {
                Log.e(TAG, "connect failed: " + e);
            }
        }
    };

    /**
     * Read fresh from AppDataMgr on each call; it is null before activation. It serves as the
     * sender column, as our room nickname and as the test for our own echoes in rooms.
     */
    private String getMyNumber() {
        AppInfo appInfo = AppDataMgr.getAppInfo(this);
        return appInfo == null ? null : appInfo.getMsisdn();
    }

    /**
     * Logs in as <msisdn>@im.example with the device id as password (the account the operator
     * server creates on activation). Does nothing before activation has given a number, or while
     * a connection is up; Smack's reconnection manager brings a dropped connection back.
     */
    private void connect() throws Exception {
        // There are three cases. A logged-in connection is left as it is. A connection that is
        // connected but not logged in, such as one whose login failed, retries login on the same
        // socket. Anything else is disconnected and replaced with a new connection.
        XMPPTCPConnection current = connection;
        if (current != null) {
            if (current.isAuthenticated()) {
                return;
            }
            if (current.isConnected()) {
                current.login();
                return;
            }
            current.disconnect();
            connection = null;
        }
        AppInfo appInfo = AppDataMgr.getAppInfo(this);
        // Without both the number and the device id there is no account to log into, so nothing is
        // built and connection stays null.
        if (appInfo == null || TextUtils.isEmpty(appInfo.getMsisdn()) || TextUtils.isEmpty(appInfo.getDeviceId())) {
            return;
        }
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(XMPP_DOMAIN)
                // resolved by the platform resolver (the server name carries no SRV records)
                .setHostAddress(InetAddress.getByName(XMPP_DOMAIN))
                .setPort(XMPP_PORT)
                .setUsernameAndPassword(appInfo.getMsisdn(), appInfo.getDeviceId())
                .setResource(XMPP_RESOURCE)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build();
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        // A sync listener, so messages are handled one at a time in arrival order and their chat
        // rows are stored in that order.
        c.addSyncStanzaListener(messageListener, new StanzaTypeFilter(Message.class));
        // Runs on every login, including logins after an automatic reconnection, so rooms are
        // rejoined and pending messages resent each time the session comes back.
        c.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection conn, boolean resumed) {
                worker.post(loggedInTask);
            }
        });
        Roster roster = Roster.getInstanceFor(c);
        // Subscription requests are approved without asking the user.
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        roster.addRosterListener(rosterListener);
        DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(c);
        // Receipts are returned for every message that asks for one, and every outgoing message
        // asks for one; receiptListener counts the replies.
        receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receipts.autoAddDeliveryReceiptRequests();
        receipts.addReceiptReceivedListener(receiptListener);
        MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(c);
        // Smack rejoins rooms after a reconnect on its own. joinActiveRooms also runs then, and
        // joinRoom returns early for a room that is already joined.
        mucManager.setAutoJoinOnReconnect(true);
        mucManager.addInvitationListener(invitationListener);
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
        // A new connection has no room status listeners yet, so clearing the set lets joinRoom add
        // one again for each room.
        watchedRooms.clear();
        // Set before connect and login, so if either throws, the half-built connection stays in
        // the field; the next connect then either retries the login or disconnects it.
        connection = c;
        c.connect();
        c.login();
    }

    private XMPPTCPConnection requireConnection() {
        XMPPTCPConnection c = connection;
        if (c == null || !c.isAuthenticated()) {
            throw new IllegalStateException("XMPP not logged in");
        }
        return c;
    }

    /**
     * Posted from the authenticated callback onto the worker, so it queues behind any connect or
     * send already posted. Rooms are joined before the resend, so pending room messages find their
     * room joined.
     */
    private final Runnable loggedInTask = new Runnable() {
        @Override
        public void run() {
            try {
                joinActiveRooms();
                resendPending();
            } catch (Exception e) {
                Log.e(TAG, "after login: " + e);
            }
        }
    };

    /** Joins every room whose im_group row is active, asking for what was said since its last message. */
    private void joinActiveRooms() {
        Cursor cursor = getContentResolver().query(GroupProvider.CONTENT_URI, new String[]{GroupProvider.GroupConstants.JID},
                GroupProvider.GroupConstants.GROUP_STATUS + "=?", new String[]{String.valueOf(GroupProvider.GroupConstants.GROUP_STATUS_JOINED)}, null);
        if (cursor == null) {
            return;
        }
        List<String> rooms = new ArrayList<>();
        while (cursor.moveToNext()) {
            rooms.add(cursor.getString(0));
        }
        cursor.close();
        // Each room is joined separately, so one refused room does not stop the rest.
        for (String room : rooms) {
            try {
                joinRoom(room);
            } catch (XMPPException.XMPPErrorException e) {
                // item-not-found or gone means the room no longer exists. registration-required or
                // forbidden means the room refuses us, so the row is marked removed. Any other
                // error leaves the row active, and the join is tried again after the next login.
                XMPPError.Condition condition = e.getXMPPError().getCondition();
                if (condition == XMPPError.Condition.item_not_found || condition == XMPPError.Condition.gone) {
                    setGroupStatus(room, GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED);
                } else if (condition == XMPPError.Condition.registration_required || condition == XMPPError.Condition.forbidden) {
                    setGroupStatus(room, GroupProvider.GroupConstants.GROUP_STATUS_KICKED);
                }
            } catch (Exception e) {
                Log.e(TAG, "join " + room + ": " + e);
            }
        }
    }

    /**
     * Joins the room unless we are in it. A room that no longer exists gives an
     * XMPPErrorException item_not_found rather than being made anew by the join.
     */
    private MultiUserChat joinRoom(String roomJid) throws Exception {
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(requireConnection());
        MultiUserChat muc = manager.getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        // Already in the room on this connection, so there is no history request and no second
        // status listener.
        if (muc.isJoined()) {
            return muc;
        }
        // This disco#info query is the step that throws for a missing room, before any join is
        // sent.
        manager.getRoomInfo(muc.getRoom());
        // Our number is the nickname, which lets onGroupMessage recognise our own messages when
        // the room echoes them back.
        MucEnterConfiguration.Builder enter = muc.getEnterConfigurationBuilder(Resourcepart.from(getMyNumber()));
        // Example: a last stored message at 1,000 ms asks for history since 1,001 ms, so that
        // message is not delivered again. With no row, or with 0, no limit is sent and the room's
        // default history comes back; storeIncoming then drops the stanzas it already holds.
        long since = 0;
        Cursor cursor = getContentResolver().query(GroupProvider.CONTENT_URI, new String[]{GroupProvider.GroupConstants.LAST_MESSAGE_TIME},
                GroupProvider.GroupConstants.JID + "=?", new String[]{roomJid}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                since = cursor.getLong(0);
            }
            cursor.close();
        }
        if (since > 0) {
            enter.requestHistorySince(new Date(since + 1));
        }
        muc.join(enter.build());
        // add returns false for a room already watched on this connection, so each room gets at
        // most one listener per connection.
        if (watchedRooms.add(roomJid)) {
            muc.addUserStatusListener(new RoomStatusListener(roomJid));
        }
        return muc;
    }

    /** Kicked from or destroyed under us: the room row shows it, and the input closes. */
    private class RoomStatusListener extends DefaultUserStatusListener {
        private final String roomJid;

        RoomStatusListener(String roomJid) {
            this.roomJid = roomJid;
        }

        @Override
        public void kicked(Jid actor, String reason) {
            // Being kicked, being banned and losing membership are all stored as removed;
            // setGroupStatus also fires onGroupChange.
            setGroupStatus(roomJid, GroupProvider.GroupConstants.GROUP_STATUS_KICKED);
        }

        @Override
        public void banned(Jid actor, String reason) {
            setGroupStatus(roomJid, GroupProvider.GroupConstants.GROUP_STATUS_KICKED);
        }

        @Override
        public void membershipRevoked() {
            setGroupStatus(roomJid, GroupProvider.GroupConstants.GROUP_STATUS_KICKED);
        }

        @Override
        public void roomDestroyed(MultiUserChat alternateMUC, String reason) {
            setGroupStatus(roomJid, GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED);
        }
    }

    private final InvitationListener invitationListener = new InvitationListener() {
        @Override
        public void invitationReceived(XMPPConnection conn, final MultiUserChat room, EntityJid inviter, final String reason,
                                       String password, Message message, MUCUser.Invite invitation) {
            // Handled on the worker, so the join and the provider writes stay in order with
            // connects and sends.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    String roomJid = room.getRoom().toString();
                    try {
                        joinRoom(roomJid);
                    } catch (Exception e) {
                        Log.e(TAG, "join on invitation " + roomJid + ": " + e);
                        return;
                    }
                    // the inviter puts the group's name in the reason
                    String name = TextUtils.isEmpty(reason) ? IMUtility.getPhoneOrRoomFromJid(roomJid) : Uri.decode(reason);
                    // An existing row, such as one for a group left or removed earlier, is
                    // reactivated and renamed. A row is inserted only when none matched, with the
                    // current time as its last message time, so a later rejoin asks only for
                    // history after the invitation.
                    ContentValues values = new ContentValues();
                    values.put(GroupProvider.GroupConstants.GROUP_NAME, name);
                    values.put(GroupProvider.GroupConstants.GROUP_STATUS, GroupProvider.GroupConstants.GROUP_STATUS_JOINED);
                    if (getContentResolver().update(GroupProvider.CONTENT_URI, values, GroupProvider.GroupConstants.JID + "=?", new String[]{roomJid}) == 0) {
                        values.put(GroupProvider.GroupConstants.JID, roomJid);
                        values.put(GroupProvider.GroupConstants.LAST_MESSAGE_TIME, System.currentTimeMillis());
                        getContentResolver().insert(GroupProvider.CONTENT_URI, values);
                    }
                    ContactUtility.removeRoomNameMap(IMUtility.getPhoneOrRoomFromJid(roomJid));
                    fireGroupChange();
                }
            });
        }
    };

    // ------------------------------------------------------------------------------------------
    // roster

    private final RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            entriesUpdated(addresses);
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
            // Null while the service is being destroyed; the event is then ignored.
            XMPPTCPConnection c = connection;
            if (c == null) {
                return;
            }
            Roster roster = Roster.getInstanceFor(c);
            for (Jid address : addresses) {
                RosterEntry entry = roster.getEntry(address.asBareJid());
                ContentValues values = new ContentValues();
                // Only the first roster group is kept. An entry with no groups, or one no longer
                // in the roster, stores null.
                List<RosterGroup> groups = entry == null ? null : entry.getGroups();
                values.put("roster_group", groups == null || groups.isEmpty() ? null : groups.get(0).getName());
                upsertRoster(address.asBareJid().toString(), values);
            }
            fireRosterChange();
        }

        // Deleted roster entries keep their rows, so the alias and block columns survive.
        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
        }

        @Override
        public void presenceChanged(Presence presence) {
            ContentValues values = new ContentValues();
            // Available presences store the ordinal of their mode, so the stored value depends on
            // the order of Smack's Presence.Mode enum; unavailable presences store -1.
            values.put("status_mode", presence.isAvailable() ? presence.getMode().ordinal() : -1);
            values.put("status_message", presence.getStatus());
            upsertRoster(presence.getFrom().asBareJid().toString(), values);
            fireRosterChange();
        }
    };

    /** Updates the roster row of jid, or adds one; the other columns (alias, block) are kept. */
    private void upsertRoster(String jid, ContentValues values) {
        ContentResolver resolver = getContentResolver();
        // Updates first, so a matching row keeps its other columns. An insert would replace the
        // whole row, because the provider's insert replaces any row with the same JID.
        if (resolver.update(RosterProvider.CONTENT_URI, values, "jid=?", new String[]{jid}) == 0) {
            ContentValues insert = new ContentValues(values);
            insert.put("jid", jid);
            // A new row starts unblocked unless the caller set block.
            if (!insert.containsKey("block")) {
                insert.put("block", 0);
            }
            resolver.insert(RosterProvider.CONTENT_URI, insert);
        }
    }

    // ------------------------------------------------------------------------------------------
    // incoming

    private final StanzaListener messageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            try {
                Message message = (Message) stanza;
                // error means a send of ours bounced, found by its stanza id. groupchat means a
                // room message. Every other type goes down the one-to-one path.
                switch (message.getType()) {
                    case error:
                        markFailed(message.getStanzaId());
                        break;
                    case groupchat:
                        onGroupMessage(message);
                        break;
                    default:
                        onChatMessage(message);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "incoming message: " + e);
            }
        }
    };

    private void markFailed(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return;
        }
        // Only outgoing rows with that packet id are touched, so an incoming row with the same id
        // is left alone.
        ContentValues values = new ContentValues();
        values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, ChatProvider.ChatConstants.DS_FAILED);
        if (getContentResolver().update(ChatProvider.CONTENT_URI, values, ChatProvider.ChatConstants.PACKET_ID + "=? AND "
                + ChatProvider.ChatConstants.DIRECTION + "=?", new String[]{pid, String.valueOf(ChatProvider.ChatConstants.OUTGOING)}) > 0) {
            fireChatChange();
        }
    }

    private void onChatMessage(Message message) {
        if (message.getFrom() == null) {
            return;
        }
        String from = message.getFrom().asBareJid().toString();
        if (IMUtility.isGroupChat(from)) {
            // a private message through a room (e.g. a member's delivery receipt): nothing to store
            return;
        }
        // A chat state is stored whether or not the message has a body. Composing stores the
        // current time; any other state stores 0.
        ChatStateExtension state = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        if (state != null) {
            ContentValues values = new ContentValues();
            values.put("last_typing", state.getChatState() == ChatState.composing ? System.currentTimeMillis() : 0);
            upsertRoster(from, values);
            fireRosterChange();
        }
        String body = message.getBody();
        if (TextUtils.isEmpty(body)) {
            return;
        }
        // A profile announcement updates the roster alias and is also stored as an ordinary
        // message below.
        if (isMarked(body, IMUtility.PROFILE_PREFIX_SUFFIX)) {
            onProfileChanged(from, unmark(body, IMUtility.PROFILE_PREFIX_SUFFIX));
        }
        storeIncoming(from, null, message, body);
    }

    private void onGroupMessage(Message message) {
        if (message.getFrom() == null) {
            return;
        }
        String room = message.getFrom().asBareJid().toString();
        // The resource of the room JID is the sender's nickname, which is used as the sender's
        // number.
        Resourcepart nick = message.getFrom().getResourceOrNull();
        String body = message.getBody();
        // the room's subject is not stored
        if (TextUtils.isEmpty(body) || nick == null) {
            return;
        }
        String sender = nick.toString();
        // Our nickname is our number, so this matches our own messages echoed by the room.
        if (sender.equals(getMyNumber())) {
            // our own message coming back from the room is not stored again; a name or picture set here is applied from it
            if (!isMarked(body, IMUtility.GROUP_CHANGE_NAME_PREFIX_SUFFIX) && !isMarked(body, IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX)) {
                return;
            }
        } else if (!storeIncoming(room, sender, message, body)) {
            return;
        }
        String roomNumber = IMUtility.getPhoneOrRoomFromJid(room);
        if (isMarked(body, IMUtility.GROUP_CHANGE_NAME_PREFIX_SUFFIX)) {
            ContentValues values = new ContentValues();
            // The new name arrives URL-encoded inside the marker and is decoded here, the same way
            // the invitation reason is decoded.
            values.put(GroupProvider.GroupConstants.GROUP_NAME, Uri.decode(unmark(body, IMUtility.GROUP_CHANGE_NAME_PREFIX_SUFFIX)));
            getContentResolver().update(GroupProvider.CONTENT_URI, values, GroupProvider.GroupConstants.JID + "=?", new String[]{room});
            ContactUtility.removeRoomNameMap(roomNumber);
            fireGroupChange();
        } else if (isMarked(body, IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX)) {
            downloadGroupImage(room);
        } else if (isMarked(body, IMUtility.GROUP_CHANGE_KICK_PREFIX_SUFFIX)) {
            // Only a kick naming our own number marks the group as removed; a kick of anyone else
            // just refreshes the member list.
            if (unmark(body, IMUtility.GROUP_CHANGE_KICK_PREFIX_SUFFIX).equals(getMyNumber())) {
                setGroupStatus(room, GroupProvider.GroupConstants.GROUP_STATUS_KICKED);
            }
            fireGroupMemberChange();
        } else if (isMarked(body, IMUtility.GROUP_CHANGE_DESTROY_PREFIX_SUFFIX)) {
            setGroupStatus(room, GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED);
        } else if (isMarked(body, IMUtility.GROUP_CHANGE_INVITE_PREFIX_SUFFIX) || isMarked(body, IMUtility.GROUP_CHANGE_LEFT_PREFIX_SUFFIX)) {
            fireGroupMemberChange();
        } else if (isMarked(body, IMUtility.PROFILE_PREFIX_SUFFIX)) {
            // The sender's number is turned into a JID, so the roster row is keyed the same way as
            // for one-to-one profile messages.
            onProfileChanged(IMUtility.getJidFromPhoneNumber(sender), unmark(body, IMUtility.PROFILE_PREFIX_SUFFIX));
        }
    }

    /**
     * Adds the incoming row (a media message gets a pending file and its download starts), updates
     * the room's last message, notifies. False when the stanza was stored before (a room's
     * history repeats what we have).
     */
    private boolean storeIncoming(String jid, String sender, Message message, String body) {
        DelayInformation delay = DelayInformation.from(message);
        // Delayed stanzas, such as offline messages or room history, keep their original send
        // time, so replayed messages sort where they were sent.
        long date = delay != null ? delay.getStamp().getTime() : System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(ChatProvider.ChatConstants.DATE, date);
        values.put(ChatProvider.ChatConstants.DIRECTION, ChatProvider.ChatConstants.INCOMING);
        values.put(ChatProvider.ChatConstants.JID, jid);
        // In a one-to-one chat the sender is the number taken from the JID.
        values.put(ChatProvider.ChatConstants.SENDER, sender != null ? sender : IMUtility.getPhoneNumberFromJID(jid));
        values.put(ChatProvider.ChatConstants.MESSAGE, body);
        values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, ChatProvider.ChatConstants.DS_NEW);
        if (!TextUtils.isEmpty(message.getStanzaId())) {
            values.put(ChatProvider.ChatConstants.PACKET_ID, message.getStanzaId());
        }
        int fileType = getFileType(body);
        if (fileType >= 0) {
            values.put(ChatProvider.ChatConstants.FILE_TYPE, fileType);
            // The file name is the body with its marker removed, which is the remote path. unmark
            // removes every occurrence, so a marker inside the path would be removed as well.
            values.put(ChatProvider.ChatConstants.FILE_NAME, unmark(body, fileType == ChatProvider.ChatConstants.FILE_TYPE_IMAGE ? IMUtility.SHARE_IMAGE_PREFIX_SUFFIX
                    : fileType == ChatProvider.ChatConstants.FILE_TYPE_VIDEO ? IMUtility.SHARE_VIDEO_PREFIX_SUFFIX : IMUtility.SHARE_AUDIO_PREFIX_SUFFIX));
            values.put(ChatProvider.ChatConstants.FILE_STATUS, ChatProvider.ChatConstants.FILE_STATUS_NEW);
        }
        Uri row;
        try {
            row = getContentResolver().insert(ChatProvider.CONTENT_URI, values);
        } catch (Exception e) {
            // the stanza id is already stored
            return false;
        }
        if (IMUtility.isGroupChat(jid)) {
            updateGroupLastMessage(jid, sender, date, ChatProvider.ChatConstants.INCOMING, body);
        }
        // If the provider returns no URI, no download starts and the file status stays new.
        if (fileType >= 0 && row != null) {
            download(values.getAsString(ChatProvider.ChatConstants.FILE_NAME), row, body);
        }
        fireChatChange();
        notifyIncoming(jid, sender, body);
        return true;
    }

    /**
     * Sets the alias and clears the number's entry in ContactUtility's profile name map. It then
     * fetches the picture on the file pool. onRosterChange fires once now for the name and again
     * when the download ends, whatever the result.
     */
    private void onProfileChanged(String jid, String nickname) {
        ContentValues values = new ContentValues();
        values.put("alias", nickname);
        upsertRoster(jid, values);
        final String number = IMUtility.getPhoneNumberFromJID(jid);
        ContactUtility.removeProfileNameMap(number);
        fileExecutor.execute(new Runnable() {
            @Override
            public void run() {
                IMUtility.downloadFileFtp(XMPPService.this, String.format(IMUtility.FTP_PROFILE_BITMAP_PATH, number),
                        number + ".jpg", IMUtility.PROFILE_PREFIX_SUFFIX);
                ContactUtility.removeProfileBitmapMap(number);
                fireRosterChange();
            }
        });
        fireRosterChange();
    }

    private void downloadGroupImage(final String room) {
        final String roomNumber = IMUtility.getPhoneOrRoomFromJid(room);
        fileExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only a 200 result clears the room's bitmap map entry and fires an event; any
                // other result leaves things as they are.
                if (IMUtility.downloadFileFtp(XMPPService.this, String.format(IMUtility.FTP_GROUP_BITMAP_PATH, roomNumber), null,
                        IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX + IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX) == 200) {
                    ContactUtility.removeRoomBitmapMap(roomNumber);
                    fireGroupChange();
                }
            }
        });
    }

    private final ReceiptReceivedListener receiptListener = new ReceiptReceivedListener() {
        @Override
        public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
            // the provider counts one more receipt on the row (a room's message gets one from each member)
            ContentValues values = new ContentValues();
            values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, ChatProvider.ChatConstants.DS_ACKED);
            // Only outgoing rows with the receipt's id are updated. A receipt for an unknown id
            // changes nothing and fires no event.
            if (getContentResolver().update(ChatProvider.CONTENT_URI, values, ChatProvider.ChatConstants.PACKET_ID + "=? AND "
                    + ChatProvider.ChatConstants.DIRECTION + "=?", new String[]{receiptId, String.valueOf(ChatProvider.ChatConstants.OUTGOING)}) > 0) {
                fireChatChange();
            }
        }
    };

    private void notifyIncoming(String jid, String sender, String body) {
        // Compared with the bare JID stored in the row, so setBound must be given the bare JID:
        // the person's JID, or the room's JID for a group.
        if (boundJids.contains(jid)) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // im_mute_list is a JSON array of JIDs in the default preferences. A value that does
            // not parse mutes nothing.
            JSONArray muteList = new JSONArray(pref.getString("im_mute_list", "[]"));
            for (int i = 0; i < muteList.length(); i++) {
                if (jid.equals(muteList.getString(i))) {
                    return;
                }
            }
        } catch (JSONException e) {
        }
        String number = IMUtility.getPhoneOrRoomFromJid(jid);
        String title;
        if (IMUtility.isGroupChat(jid)) {
            title = ContactUtility.getNameViaRoom(getContentResolver(), jid, number);
        } else {
            title = ContactUtility.getNameViaPhone(getContentResolver(), number);
        }
        if (TextUtils.isEmpty(title)) {
            title = number;
        }
        String text = body;
        // Example: an image message shows the image marker itself as its text, not the path
        // between the markers.
        for (String marker : MARKERS) {
            if (isMarked(body, marker)) {
                text = marker;
                break;
            }
        }
        // In a room, the sender's number is put in front of the text.
        if (sender != null) {
            text = sender + ": " + text;
        }
        PermissionUtils.createChannelHigh(this);
        Intent intent = new Intent(this, MainActivityNew.class);
        intent.setData(Uri.parse(getPackageName() + "/chat?no=" + number));
        // Each conversation's data URI makes a distinct PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes an existing one for the same conversation.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHAT_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_notification_vmmcn)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(CHAT_NOTIF_ID, builder.build());
    }

    // ------------------------------------------------------------------------------------------
    // outgoing

    private Uri insertOutgoing(String jid, String body, String pid, int status, ContentValues extra) {
        // The row is written before any network work, so the message shows at once. extra, which
        // holds the file columns, is added last and can override the defaults above.
        ContentValues values = new ContentValues();
        values.put(ChatProvider.ChatConstants.DATE, System.currentTimeMillis());
        values.put(ChatProvider.ChatConstants.DIRECTION, ChatProvider.ChatConstants.OUTGOING);
        values.put(ChatProvider.ChatConstants.JID, jid);
        values.put(ChatProvider.ChatConstants.SENDER, getMyNumber());
        values.put(ChatProvider.ChatConstants.MESSAGE, body);
        values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, status);
        values.put(ChatProvider.ChatConstants.PACKET_ID, pid);
        if (extra != null) {
            values.putAll(extra);
        }
        Uri row = getContentResolver().insert(ChatProvider.CONTENT_URI, values);
        if (IMUtility.isGroupChat(jid)) {
            updateGroupLastMessage(jid, getMyNumber(), values.getAsLong(ChatProvider.ChatConstants.DATE), ChatProvider.ChatConstants.OUTGOING, body);
        }
        fireChatChange();
        return row;
    }

    /**
     * Puts the message on the wire (a chat to a person, a groupchat to a room, which is joined
     * first when needed) and sets the row to sent, or to pending when there is no connection
     * (it goes out after the next login), or to failed.
     */
    private void transmit(String jid, String body, String pid, Uri row) {
        int status;
        ContentValues values = new ContentValues();
        try {
            XMPPTCPConnection c = requireConnection();
            Message message;
            if (IMUtility.isGroupChat(jid)) {
                // Only a room whose row is active gets the message. A room that was left, removed
                // or destroyed, or one without a row, fails at once with IllegalArgumentException.
                if (getGroupStatus(jid) != GroupProvider.GroupConstants.GROUP_STATUS_JOINED) {
                    throw new IllegalArgumentException("not in the room " + jid);
                }
                // A join refused by the room throws XMPPErrorException, which marks the row
                // failed.
                MultiUserChat muc = joinRoom(jid);
                message = muc.createMessage();
                // The number of receipts to expect: the occupants minus ourselves. Example: 4
                // occupants give 3; a count of 0 would give -1 and is held at 0.
                values.put(ChatProvider.ChatConstants.COUNT_SENT, Math.max(muc.getOccupantsCount() - 1, 0));
            } else {
                message = new Message(JidCreate.entityBareFrom(jid), Message.Type.chat);
            }
            // The row's packet id goes on the stanza, so receipts and error bounces can be matched
            // back to the row.
            message.setStanzaId(pid);
            message.setBody(body);
            c.sendStanza(message);
            status = ChatProvider.ChatConstants.DS_SENT_OR_READ;
        } catch (IllegalStateException e) {
            // not logged in
            status = ChatProvider.ChatConstants.DS_PENDING;
        } catch (IllegalArgumentException | XMPPException.XMPPErrorException e) {
            // a room we left, or one that refused us
            status = ChatProvider.ChatConstants.DS_FAILED;
        } catch (Exception e) {
            // Any other failure, such as a dropped socket, is logged and left pending for the next
            // login.
            Log.e(TAG, "send to " + jid + ": " + e);
            status = ChatProvider.ChatConstants.DS_PENDING;
        }
        values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, status);
        // row is null for the leave and destroy announcements, which are not stored; for those
        // only the event fires.
        if (row != null) {
            // a receipt may have come back before this update: it is kept
            getContentResolver().update(row, values, ChatProvider.ChatConstants.DELIVERY_STATUS + "<>?",
                    new String[]{String.valueOf(ChatProvider.ChatConstants.DS_ACKED)});
        }
        fireChatChange();
    }

    /** Sends the messages left pending while there was no connection (a media one once its file is uploaded). */
    private void resendPending() {
        // Selects outgoing pending rows that are plain text (no file type) or whose upload has
        // completed. A media row whose upload is unfinished is left for upload to send.
        Cursor cursor = getContentResolver().query(ChatProvider.CONTENT_URI,
                new String[]{ChatProvider.ChatConstants._ID, ChatProvider.ChatConstants.JID, ChatProvider.ChatConstants.MESSAGE, ChatProvider.ChatConstants.PACKET_ID},
                ChatProvider.ChatConstants.DIRECTION + "=? AND " + ChatProvider.ChatConstants.DELIVERY_STATUS + "=? AND (" + ChatProvider.ChatConstants.FILE_TYPE + " IS NULL OR "
                        + ChatProvider.ChatConstants.FILE_STATUS + "=?)",
                new String[]{String.valueOf(ChatProvider.ChatConstants.OUTGOING), String.valueOf(ChatProvider.ChatConstants.DS_PENDING),
                        String.valueOf(ChatProvider.ChatConstants.FILE_STATUS_COMPLETED)}, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            transmit(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    Uri.withAppendedPath(ChatProvider.CONTENT_URI, cursor.getString(0)));
        }
        cursor.close();
    }

    /** Uploads the file; once it is on the server, the message that names it is sent. */
    private void upload(final File file, final Uri row, final String jid, final String body, final String pid) {
        // Marked as processing at once on the calling thread, before the pool picks up the job.
        setFileStatus(row, ChatProvider.ChatConstants.FILE_STATUS_PROCESSING, null);
        fileExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // the body is "[image]pic/DD/name[image]"; the upload takes the path between the markers
                if (IMUtility.uploadFileFtp(XMPPService.this, file, body) == 200) {
                    setFileStatus(row, ChatProvider.ChatConstants.FILE_STATUS_COMPLETED, null);
                    // The send goes back to the worker, so it stays in order with other sends and
                    // connection work.
                    worker.post(new Runnable() {
                        @Override
                        public void run() {
                            transmit(jid, body, pid, row);
                        }
                    });
                } else {
                    // A failed upload also fails the delivery, so resendPending does not pick the
                    // row up; retryUploadFile sets it pending again.
                    setFileStatus(row, ChatProvider.ChatConstants.FILE_STATUS_FAILED, ChatProvider.ChatConstants.DS_FAILED);
                }
            }
        });
    }

    private void download(final String remotePath, final Uri row, final String body) {
        setFileStatus(row, ChatProvider.ChatConstants.FILE_STATUS_PROCESSING, null);
        fileExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // body is passed on because it tells downloadFileFtp which kind of file, and so
                // which folder, this is.
                int result = IMUtility.downloadFileFtp(XMPPService.this, remotePath, null, body);
                if (result == 200) {
                    setFileStatus(row, ChatProvider.ChatConstants.FILE_STATUS_COMPLETED, null);
                } else if (result != 0) { // 0: the same file is being fetched already
                    setFileStatus(row, ChatProvider.ChatConstants.FILE_STATUS_FAILED, null);
                }
            }
        });
    }

    /**
     * A null deliveryStatus leaves that column alone. The update has no where clause, so row must
     * name a single row.
     */
    private void setFileStatus(Uri row, int fileStatus, Integer deliveryStatus) {
        ContentValues values = new ContentValues();
        values.put(ChatProvider.ChatConstants.FILE_STATUS, fileStatus);
        if (deliveryStatus != null) {
            values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, deliveryStatus);
        }
        getContentResolver().update(row, values, null, null);
        fireChatChange();
    }

    // ------------------------------------------------------------------------------------------
    // groups and blocking helpers

    private void updateGroupLastMessage(String room, String sender, long time, int direction, String text) {
        // An update only, so a room without a row gets no last message.
        ContentValues values = new ContentValues();
        values.put(GroupProvider.GroupConstants.LAST_MESSAGE_SENDER, sender);
        values.put(GroupProvider.GroupConstants.LAST_MESSAGE_TIME, time);
        values.put(GroupProvider.GroupConstants.LAST_MESSAGE_DIRECTION, direction);
        values.put(GroupProvider.GroupConstants.LAST_MESSAGE_TEXT, text);
        getContentResolver().update(GroupProvider.CONTENT_URI, values, GroupProvider.GroupConstants.JID + "=?", new String[]{room});
        fireGroupChange();
    }

    /** The room's group_status, -1 without a row. */
    private int getGroupStatus(String room) {
        int status = -1;
        Cursor cursor = getContentResolver().query(GroupProvider.CONTENT_URI, new String[]{GroupProvider.GroupConstants.GROUP_STATUS},
                GroupProvider.GroupConstants.JID + "=?", new String[]{room}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(0);
            }
            cursor.close();
        }
        return status;
    }

    /** 0 active, 1 left, 2 removed, 3 destroyed. */
    private void setGroupStatus(String room, int status) {
        ContentValues values = new ContentValues();
        values.put(GroupProvider.GroupConstants.GROUP_STATUS, status);
        getContentResolver().update(GroupProvider.CONTENT_URI, values, GroupProvider.GroupConstants.JID + "=?", new String[]{room});
        fireGroupChange();
    }

    /** The deny items of the block list; an unknown list is an empty one. */
    private List<PrivacyItem> readBlockList(PrivacyListManager manager) throws Exception {
        List<PrivacyItem> items = new ArrayList<>();
        PrivacyList list;
        try {
            list = manager.getPrivacyList(BLOCK_LIST_NAME);
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() == XMPPError.Condition.item_not_found) {
                return items;
            }
            throw e;
        }
        for (PrivacyItem item : list.getItems()) {
            // Only deny items of type jid count. Allow items and items of other types are dropped
            // here, so writeBlockList does not write them back.
            if (item.getType() == PrivacyItem.Type.jid && !item.isAllow()) {
                items.add(item);
            }
        }
        return items;
    }

    /** Stores the JIDs as the active and default block list; none left removes the list. */
    private void writeBlockList(PrivacyListManager manager, List<String> jids) throws Exception {
        if (jids.isEmpty()) {
            // The list is released as active and default before the delete, since XEP-0016 does
            // not allow removing a list that is still in use.
            manager.declineActiveList();
            manager.declineDefaultList();
            try {
                manager.deletePrivacyList(BLOCK_LIST_NAME);
            } catch (XMPPException.XMPPErrorException e) {
                // no such list: item-not-found, or bad-request from prosody
                XMPPError.Condition condition = e.getXMPPError().getCondition();
                if (condition != XMPPError.Condition.item_not_found && condition != XMPPError.Condition.bad_request) {
                    throw e;
                }
            }
            return;
        }
        List<PrivacyItem> items = new ArrayList<>();
        // Orders start at 1 and follow the order of jids. Example: two JIDs get orders 1 and 2. No
        // stanza-kind filters are set, so under XEP-0016 each item applies to every kind of
        // stanza.
        long order = 1;
        for (String jid : jids) {
            items.add(new PrivacyItem(PrivacyItem.Type.jid, jid, false, order++));
        }
        // updatePrivacyList replaces the whole list. The list is then made active for this session
        // and default for the account.
        manager.updatePrivacyList(BLOCK_LIST_NAME, items);
        manager.setActiveListName(BLOCK_LIST_NAME);
        manager.setDefaultListName(BLOCK_LIST_NAME);
    }

    private List<String> blockedJids(PrivacyListManager manager) throws Exception {
        List<String> jids = new ArrayList<>();
        for (PrivacyItem item : readBlockList(manager)) {
            jids.add(item.getValue());
        }
        return jids;
    }

    private void setRosterBlock(String jid, int block) {
        ContentValues values = new ContentValues();
        values.put("block", block);
        upsertRoster(jid, values);
    }

    private static boolean isMarked(String body, String marker) {
        // Example: with a marker of length n, the body needs at least 2n characters. The bare
        // marker (length n) fails, while the marker twice (2n) passes with an empty payload.
        return body.length() >= 2 * marker.length() && body.startsWith(marker) && body.endsWith(marker);
    }

    private static String unmark(String body, String marker) {
        // Removes every occurrence, not just the two ends.
        return body.replace(marker, "");
    }

    /** The file type of a media message, -1 for any other. */
    private static int getFileType(String body) {
        if (isMarked(body, IMUtility.SHARE_IMAGE_PREFIX_SUFFIX)) {
            return ChatProvider.ChatConstants.FILE_TYPE_IMAGE;
        } else if (isMarked(body, IMUtility.SHARE_VIDEO_PREFIX_SUFFIX)) {
            return ChatProvider.ChatConstants.FILE_TYPE_VIDEO;
        } else if (isMarked(body, IMUtility.SHARE_AUDIO_PREFIX_SUFFIX)) {
            return ChatProvider.ChatConstants.FILE_TYPE_AUDIO;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // listeners

    private interface Event {
        void fire(ContactChatListener listener);
    }

    /**
     * Posts one runnable per event, so events fired from one thread reach listeners on the main
     * thread in that order. The listener set is read when the runnable runs, not when the event is
     * fired.
     */
    private void fire(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ContactChatListener listener : listeners) {
                    event.fire(listener);
                }
            }
        });
    }

    private void fireContactChange() {
        fire(new Event() {
            @Override
            public void fire(ContactChatListener listener) {
                listener.onContactChange();
            }
        });
    }

    private void fireChatChange() {
        fire(new Event() {
            @Override
            public void fire(ContactChatListener listener) {
                listener.onChatChange();
            }
        });
    }

    private void fireGroupChange() {
        fire(new Event() {
            @Override
            public void fire(ContactChatListener listener) {
                listener.onGroupChange();
            }
        });
    }

    private void fireGroupMemberChange() {
        fire(new Event() {
            @Override
            public void fire(ContactChatListener listener) {
                listener.onGroupMemberChange();
            }
        });
    }

    private void fireRosterChange() {
        fire(new Event() {
            @Override
            public void fire(ContactChatListener listener) {
                listener.onRosterChange();
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // the API the screens use

    public class XmppService {

        public void addContactChatListeners(ContactChatListener listener) {
            listeners.add(listener);
        }

        public void removeContactChatListeners(ContactChatListener listener) {
            listeners.remove(listener);
        }

        /** The user's own bare JID, <msisdn>@im.example, known before the login completes. */
        public String getJID() {
            String number = getMyNumber();
            return TextUtils.isEmpty(number) ? null : IMUtility.getJidFromPhoneNumber(number);
        }

        public boolean isAuthenticated() {
            XMPPTCPConnection c = connection;
            return c != null && c.isAuthenticated();
        }

        /** The conversation on screen: its messages raise no notification. */
        public void setBound(String jid) {
            // A null JID is ignored.
            if (jid != null) {
                boundJids.add(jid);
            }
        }

        public void setUnbound(String jid) {
            boundJids.remove(jid);
        }

        /**
         * Stores the message as an outgoing row at once and sends it in the background, to a
         * person or to a room.
         */
        public void sendMessage(final String jid, final String body) {
            // A throwaway Message supplies a fresh stanza id. It becomes the row's packet id and
            // later the id of the sent stanza.
            final String pid = new Message().getStanzaId();
            // The row stays new until transmit runs on the worker and sets it to sent, pending or
            // failed.
            final Uri row = insertOutgoing(jid, body, pid, ChatProvider.ChatConstants.DS_NEW, null);
            worker.post(new Runnable() {
                @Override
                public void run() {
                    transmit(jid, body, pid, row);
                }
            });
        }

        /**
         * Stores the outgoing media row, uploads the file to remotePath over FTPS and then sends
         * body, which names it. fileType: 0 audio, 1 video, 2 image.
         */
        public void sendFile(String jid, String body, String remotePath, File file, int fileType) throws Exception {
            // Checked before anything is stored, so a missing file leaves no row.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            String pid = new Message().getStanzaId();
            ContentValues extra = new ContentValues();
            extra.put(ChatProvider.ChatConstants.FILE_NAME, remotePath);
            extra.put(ChatProvider.ChatConstants.FILE_TYPE, fileType);
            extra.put(ChatProvider.ChatConstants.FILE_STATUS, ChatProvider.ChatConstants.FILE_STATUS_NEW);
            // Stored as pending with file status new. Until the upload completes, resendPending
            // skips the row because its file status is not completed.
            Uri row = insertOutgoing(jid, body, pid, ChatProvider.ChatConstants.DS_PENDING, extra);
            if (row == null) {
                throw new IllegalStateException("no row for " + remotePath);
            }
            upload(file, row, jid, body, pid);
        }

        /** Uploads the file of a failed or pending outgoing row again, then sends its message. */
        public void retryUploadFile(File file, Uri chatRowUri, String toJid, String body) {
            // The row's own packet id is reused, so a receipt for the eventual send matches the
            // row. A new id is made only when the row has none.
            String pid = null;
            Cursor cursor = getContentResolver().query(chatRowUri, new String[]{ChatProvider.ChatConstants.PACKET_ID}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pid = cursor.getString(0);
                }
                cursor.close();
            }
            if (pid == null) {
                pid = new Message().getStanzaId();
            }
            ContentValues values = new ContentValues();
            // Set back to pending, because a failed upload left the row failed.
            values.put(ChatProvider.ChatConstants.DELIVERY_STATUS, ChatProvider.ChatConstants.DS_PENDING);
            getContentResolver().update(chatRowUri, values, null, null);
            upload(file, chatRowUri, toJid, body, pid);
        }

        /** Downloads the file of an incoming row again; body is its message, which tells the folder. */
        public void retryDownloadFile(String remotePath, Uri chatRowUri, String body) {
            download(remotePath, chatRowUri, body);
        }

        public ChatManager getChatManager() {
            return ChatManager.getInstanceFor(requireConnection());
        }

        public ChatStateManager getChatStateManager() {
            return ChatStateManager.getInstance(requireConnection());
        }

        /** The blocked JIDs: the deny items of the privacy list, each with getValue() = bare JID. */
        public List<PrivacyItem> getBlockedUser() throws Exception {
            return readBlockList(PrivacyListManager.getInstanceFor(requireConnection()));
        }

        public void blockUser(String jid) throws Exception {
            // The server list is written only when the JID is new, but the roster row is set to
            // blocked either way.
            PrivacyListManager manager = PrivacyListManager.getInstanceFor(requireConnection());
            List<String> jids = blockedJids(manager);
            if (!jids.contains(jid)) {
                jids.add(jid);
                writeBlockList(manager, jids);
            }
            setRosterBlock(jid, 1);
            fireRosterChange();
        }

        public void unblockUser(String jid) throws Exception {
            PrivacyListManager manager = PrivacyListManager.getInstanceFor(requireConnection());
            List<String> jids = blockedJids(manager);
            if (jids.remove(jid)) {
                writeBlockList(manager, jids);
            }
            setRosterBlock(jid, 0);
            fireRosterChange();
        }

        public void unblockUserAll() throws Exception {
            // An empty list releases and deletes the server list. Every locally blocked row is
            // then cleared in one update.
            writeBlockList(PrivacyListManager.getInstanceFor(requireConnection()), new ArrayList<String>());
            ContentValues values = new ContentValues();
            values.put("block", 0);
            getContentResolver().update(RosterProvider.CONTENT_URI, values, "block=?", new String[]{"1"});
            fireRosterChange();
        }

        /** Makes im_roster.block what the server's block list says. */
        public void syncBlockList() throws Exception {
            // All local flags are cleared first and then set for the server's JIDs. A blocked JID
            // without a roster row gets one through upsertRoster.
            List<String> jids = blockedJids(PrivacyListManager.getInstanceFor(requireConnection()));
            ContentValues values = new ContentValues();
            values.put("block", 0);
            getContentResolver().update(RosterProvider.CONTENT_URI, values, "block=?", new String[]{"1"});
            for (String jid : jids) {
                setRosterBlock(jid, 1);
            }
            fireRosterChange();
        }

        /**
         * Creates the room <myNumber>_<millis> on the room server with the name (URL-encoded) and
         * a subject that carries the creation time, joins it and adds its im_group row. Returns
         * the room's JID.
         */
        public String createGroup(String name) throws Exception {
            // Called only to fail early when not logged in; the room itself is created through the
            // REST call below.
            requireConnection();
            long created = System.currentTimeMillis();
            // Example: a creation time of 42 ms gives the room number <myNumber>_42, which is
            // turned into a conference JID.
            String roomJid = IMUtility.getConferenceJidFromRoomNumber(getMyNumber() + "_" + created);
            String subject = new JSONObject().put("createdDate", created).toString();
            new WaviRmiRestSvc("", WaviConstant.REST_TIMEOUT_MILI).invokeCreateRoom(XMPPService.this, roomJid, Uri.encode(name), subject, getJID());
            ContentValues values = new ContentValues();
            values.put(GroupProvider.GroupConstants.JID, roomJid);
            values.put(GroupProvider.GroupConstants.GROUP_NAME, name);
            values.put(GroupProvider.GroupConstants.GROUP_STATUS, GroupProvider.GroupConstants.GROUP_STATUS_JOINED);
            values.put(GroupProvider.GroupConstants.LAST_MESSAGE_TIME, created);
            // Inserted before the join, so joinRoom reads the creation time as the last message
            // time and asks only for history after it.
            getContentResolver().insert(GroupProvider.CONTENT_URI, values);
            joinRoom(roomJid);
            fireGroupChange();
            return roomJid;
        }

        /** Announces the new member and invites them; the invitation carries the group's name. */
        public void inviteGroupChat(String roomJid, String phone) throws Exception {
            // The announcement is queued on the worker through sendMessage, but the invite goes
            // out from the calling thread right away, so the invite can arrive first.
            MultiUserChat muc = joinRoom(roomJid);
            sendMessage(roomJid, IMUtility.GROUP_CHANGE_INVITE_PREFIX_SUFFIX + phone + IMUtility.GROUP_CHANGE_INVITE_PREFIX_SUFFIX);
            String name = ContactUtility.getNameViaRoom(getContentResolver(), roomJid, IMUtility.getPhoneOrRoomFromJid(roomJid));
            muc.invite(JidCreate.entityBareFrom(IMUtility.getJidFromPhoneNumber(phone)), Uri.encode(name));
            fireGroupMemberChange();
        }

        /** Announces the removal and puts the member out of the room if they are in it. */
        public void kickGroupChat(String roomJid, String phone) throws Exception {
            MultiUserChat muc = joinRoom(roomJid);
            sendMessage(roomJid, IMUtility.GROUP_CHANGE_KICK_PREFIX_SUFFIX + phone + IMUtility.GROUP_CHANGE_KICK_PREFIX_SUFFIX);
            try {
                // The member is kicked by nickname, which is their phone number.
                muc.kickParticipant(Resourcepart.from(phone), null);
            } catch (XMPPException.XMPPErrorException e) {
                // not in the room now: the owners list already keeps them out
            }
            fireGroupMemberChange();
        }

        /** Announces leaving, drops the user from the room's owners on the room server, leaves. */
        public void leaveGroupChat(String roomJid) throws JSONException, XMPPException.XMPPErrorException, Exception {
            MultiUserChat muc = joinRoom(roomJid);
            // Sent from the calling thread with no row. transmit checks the row's status first, so
            // a room whose row is not active gets no announcement, and the leave goes on
            // regardless.
            transmit(roomJid, IMUtility.GROUP_CHANGE_LEFT_PREFIX_SUFFIX + getMyNumber() + IMUtility.GROUP_CHANGE_LEFT_PREFIX_SUFFIX,
                    new Message().getStanzaId(), null);
            new WaviRmiRestSvc("", WaviConstant.REST_TIMEOUT_MILI).invokeKickUserFromRoom(XMPPService.this, roomJid, getJID());
            muc.leave();
            setGroupStatus(roomJid, GroupProvider.GroupConstants.GROUP_STATUS_LEFT);
        }

        /**
         * Announces the end and destroys the room. An XMPPErrorException item_not_found (no such
         * room) or forbidden (not an owner) comes back to the caller.
         */
        public void destroyGroupChat(String roomJid) throws XMPPException.XMPPErrorException, Exception {
            XMPPTCPConnection c = requireConnection();
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
            // Announces only if the room is already joined here; unlike the other group actions,
            // it does not join first.
            if (muc.isJoined()) {
                transmit(roomJid, IMUtility.GROUP_CHANGE_DESTROY_PREFIX_SUFFIX + getMyNumber() + IMUtility.GROUP_CHANGE_DESTROY_PREFIX_SUFFIX,
                        new Message().getStanzaId(), null);
            }
            muc.destroy(null, null);
            // Reached only when destroy succeeded, since its exceptions go to the caller.
            setGroupStatus(roomJid, GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED);
        }
    }
}
