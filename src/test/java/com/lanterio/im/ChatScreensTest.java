package com.lanterio.im;

import static com.lanterio.im.ChatHost.chats;
import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.WaviService;

import com.lanterio.ContactActivity;
import com.lanterio.WaviPhoneService;
import com.lanterio.ContactIMActivity;
import com.lanterio.ContactSMSActivity;
import com.lanterio.SearchActivity;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import files.FileServer;
import hk.belremex.dialer.start.Maps;
import standin.StandInRule;

/** The chat list tab and a one-to-one conversation, run from their screens against the real XMPP server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Maps.class, Maps.Places.class})
public class ChatScreensTest {
    @ClassRule
    public static final StandInRule standIn = ChatHost.standIn();

    // The far end's number; tests pass it as the chat's number, the contact's number and the
    // expected data of result intents.
    private static final String FAR = "85291112222";
    // Bare JID of the far end, used as the jid argument in every roster and chat selection below.
    private static final String FAR_JID = FAR + "@" + ChatHost.DOMAIN;
    private final Application app = RuntimeEnvironment.getApplication();
    // Controller of the running chat service, kept only so tearDown can hand it to ChatHost.end.
    private ServiceController<XMPPService> service;
    private XMPPTCPConnection far;
    // Bodies the far end received, in arrival order; a copy-on-write list because Smack adds to it
    // on its own thread while the test thread streams over it inside until lambdas.
    private final List<String> farGot = new CopyOnWriteArrayList<>();
    // Latched by the stanza listener: it only ever ORs in true, so one composing notice keeps it
    // set; volatile so the polling thread sees the write.
    private volatile boolean farSawComposing;

    @Before
    public void setUp() throws Exception {
        // Order matters: host, then the far connection and both listeners, and only then the
        // service, so anything the app sends once running already finds the listeners in place.
        ChatHost.host();
        far = ChatHost.farEnd(FAR);
        // The far end answers every message with a delivery receipt; the one-to-one test waits for
        // its sent row's read column to reach 2.
        DeliveryReceiptManager.getInstanceFor(far).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // Echo: each body is recorded and answered with "re: " in front, e.g. "hello far" comes
        // back as "re: hello far", the row the one-to-one test waits for.
        ChatManager.getInstanceFor(far).addIncomingListener((from, message, chat) -> {
            farGot.add(message.getBody());
            try {
                chat.send("re: " + message.getBody());
            } catch (Exception e) {
                // The listener cannot throw a checked exception, so a failed reply is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        // Sees every message stanza, bodiless typing notices included; the instanceof test is
        // false when the stanza has no chat-state extension, so only an explicit composing state
        // sets the flag.
        far.addAsyncStanzaListener(st -> farSawComposing |= st.getExtension(ChatStateManager.NAMESPACE) instanceof ChatStateExtension
                && ((ChatStateExtension) st.getExtension(ChatStateManager.NAMESPACE)).getChatState() == ChatState.composing,
                org.jivesoftware.smack.filter.StanzaTypeFilter.MESSAGE);
        // The app's chat service started last; every test works through it.
        service = ChatHost.startChat();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so each test starts with a fresh far
        // connection and service.
        ChatHost.end(far, service);
    }

    /** Tab 1 of the main screen (the tab it opens on): the row, its unread badge and the app badge, then reading it. */
    @Test
    public void chatList_fromTheMainScreen_unreadBadge_openAndRead() throws Exception {
        // Registers a badge receiver first, so the app's unread-count broadcasts have somewhere to
        // go and appBadge can read them back.
        homeScreenTakesBadges();
        ChatManager.getInstanceFor(far).chatWith(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN)).send("hi there");
        // Exactly one incoming unread row for the far end before the screen opens, so the list has
        // one row with a count of one.
        until("received", () -> chats("jid=? AND from_me=0 AND read=0", FAR_JID) == 1);
        org.robolectric.android.controller.ActivityController<MainActivityNew> screen = ChatHost.mainScreen();
        MainActivityNew main = screen.get();
        ListView list = main.findViewById(R.id.history_chat_view);
        // The list fills asynchronously; poll until its adapter exists and holds the one chat.
        until("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hi there", ((TextView) row.findViewById(R.id.history_chat_message)).getText().toString());
        assertEquals("1", badge(row));
        assertEquals(1, appBadge());

        // A click on the row starts the conversation for a result; the shadow records the intent
        // rather than launching it.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CombineChatActivity.class.getName(), open.getComponent().getClassName());
        // The main screen is paused while the chat is open and resumed after, as it would be on a
        // device.
        screen.pause();
        // The recorded intent is built into the real chat screen; opening it is what marks the
        // incoming row read.
        org.robolectric.android.controller.ActivityController<CombineChatActivity> chat = Robolectric.buildActivity(CombineChatActivity.class, open).setup();
        until("read", () -> chats("jid=? AND from_me=0 AND read=0", FAR_JID) == 0);
        chat.pause().stop();
        screen.resume();
        // A fresh row view on each poll, since the adapter's data changes once the row is read.
        until("row badge gone", () -> badge(list.getAdapter().getView(0, null, list)) == null);
        assertEquals(0, appBadge());
    }

    /** Bob "Hello", Cat "hi", Bob "lunch?": Bob's row shows his newest message and comes above Cat's. */
    @Test
    public void chatList_newestMessageAndChatFirst() throws Exception {
        // Two more far ends, needed only to send; they are disconnected in the finally block even
        // if a send fails.
        XMPPTCPConnection bob = ChatHost.farEnd("85291115555");
        XMPPTCPConnection cat = ChatHost.farEnd("85291116666");
        try {
            // sendToMe waits until each message is stored before the next goes, so the arrival
            // order is fixed: "Hello", "hi", "lunch?".
            sendToMe(bob, "Hello");
            sendToMe(cat, "hi");
            sendToMe(bob, "lunch?");
        } finally {
            bob.disconnect();
            cat.disconnect();
        }
        // The main screen is built only after all three messages are stored.
        ListView list = ChatHost.mainScreen().get().findViewById(R.id.history_chat_view);
        List<String> shown = new java.util.ArrayList<>();
        // Each poll rebuilds the shown texts from scratch; it stops once the other chat's "hi" is
        // listed.
        until("listed", () -> {
            shown.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.history_chat_message)).getText().toString());
            }
            return shown.contains("hi");
        });
        // One row per chat: the first sender's older "Hello" is replaced by "lunch?", and that
        // chat, the newest, comes before the one showing "hi". On failure the message prints the
        // list.
        assertTrue(shown.toString(), !shown.contains("Hello") && shown.indexOf("lunch?") >= 0 && shown.indexOf("lunch?") < shown.indexOf("hi"));
    }

    // Counts every incoming row before the send and waits for exactly one more, so a send that
    // stores nothing, or two rows, keeps it waiting.
    private static void sendToMe(XMPPTCPConnection from, String text) throws Exception {
        int before = chats("from_me=0");
        ChatManager.getInstanceFor(from).chatWith(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN)).send(text);
        until("received " + text, () -> chats("from_me=0") == before + 1);
    }

    /** A home screen that takes badge counts (the broadcast ShortcutBadger sends where the launcher has no own way). */
    private void homeScreenTakesBadges() {
        // Registers a fake home activity with the MAIN, HOME and DEFAULT filter so it resolves as
        // the launcher, plus a receiver for the badge-count broadcast.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("home.example", "home.example.Home");
        pm.addActivityIfNotPresent(home);
        android.content.IntentFilter main = new android.content.IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, main);
        ComponentName badges = new ComponentName("home.example", "home.example.Badges");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new android.content.IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count last sent to the home screen. */
    private int appBadge() {
        // Walks the broadcasts from newest to oldest and returns the first badge_count found; e.g.
        // counts 1 then 0 sent give 0. Without any it returns -1, which fails both badge asserts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    /** The text of the row's unread badge, or null when it is hidden. */
    private static String badge(View v) {
        // A BadgeView gives its text only when visible. Any other view is searched depth first
        // through its children, and the first non-null text wins, so a hidden badge lets the
        // search go on to siblings.
        if (v instanceof com.readystatesoftware.viewbadger.BadgeView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            String s = badge(((android.view.ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    @Test
    public void oneToOne_typingSendReplyReadTick() throws Exception {
        // Last argument 0 here for the XMPP conversation; the SMS tests pass 1.
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
        ((EditText) chat.findViewById(R.id.combine_chat_edit)).setText("hello far");
        until("far end sees typing", () -> farSawComposing);
        chat.findViewById(R.id.combine_chat_button).performClick();
        // The far end received the message, which also triggers its "re: " reply and its receipt.
        until("far end got it", () -> farGot.contains("hello far"));
        until("reply stored", () -> chats("jid=? AND from_me=0 AND message='re: hello far'", FAR_JID) == 1);
        // The app's own sent row reaches read value 2 once the far end's receipt arrives.
        until("read receipt", () -> chats("jid=? AND from_me=1 AND read=2", FAR_JID) == 1);
        ListView history = chat.findViewById(R.id.combine_chat_list);
        // At least the sent message and the reply are listed.
        until("reply shown", () -> history.getAdapter() != null && history.getAdapter().getCount() >= 2);
        // A bodiless message with only a composing state, sent from the far end to the app.
        Message typing = new Message(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN), Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        far.sendStanza(typing);
        // The app records the notice as a last_typing time on the far end's roster row.
        until("typing", () -> rows(RosterProvider.CONTENT_URI, "jid=? AND last_typing>0", FAR_JID) == 1);
        TextView status = chat.findViewById(R.id.chat_header_subtext);
        // The chat header's subtext then shows the app's typing string.
        until("typing shown", () -> chat.getString(R.string.string_history_chat_typing).contentEquals(status.getText()));
    }

    @Test
    public void newChat_picksAnOnNetContact_andOpensItsChat() throws Exception {
        // Puts the far end in the contacts as an on-net contact, so it appears in the new-chat
        // list.
        ChatHost.onNetContact("Far End", FAR);
        ChatCreateActivity create = Robolectric.buildActivity(ChatCreateActivity.class).setup().get();
        ListView list = create.findViewById(R.id.im_chat_create_list_view);
        int first = list.getHeaderViewsCount();
        // Headers, then exactly the one contact, then footers; the contact row is at the first
        // index after the headers.
        until("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == first + 1 + list.getFooterViewsCount());
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("Far End", ((TextView) row.findViewById(R.id.im_contact_name)).getText().toString());
        // the blank row below the list picks nothing
        list.performItemClick(list.getAdapter().getView(first + 1, null, list), first + 1, 0);
        assertFalse(create.isFinishing());
        // Picking the contact finishes the screen with a result naming the conversation to open,
        // its data being the plain number.
        list.performItemClick(row, first, 0);
        assertTrue(create.isFinishing());
        Intent open = shadowOf(create).getResultIntent();
        assertEquals(CombineChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(FAR, open.getDataString());
    }

    @Test
    public void newSms_picksAContact_andOpensItsSmsTab() throws Exception {
        ChatHost.onNetContact("Far End", FAR);
        SmsCreateActivity create = Robolectric.buildActivity(SmsCreateActivity.class).setup().get();
        ListView list = create.findViewById(R.id.im_chat_create_list_view);
        int first = list.getHeaderViewsCount();
        // At least one row between headers and footers; the contact is taken as the last of them.
        until("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > first + list.getFooterViewsCount());
        int last = list.getAdapter().getCount() - 1 - list.getFooterViewsCount();
        View row = list.getAdapter().getView(last, null, list);
        assertEquals("Far End", ((TextView) row.findViewById(R.id.im_contact_name)).getText().toString());
        list.performItemClick(row, last, 0);
        assertTrue(create.isFinishing());
        Intent open = shadowOf(create).getResultIntent();
        // The result carries the number as SMS_NUMBER and entry position 1.
        assertEquals(FAR, open.getStringExtra("SMS_NUMBER"));
        assertEquals(1, open.getIntExtra("ENTRY_POSITION", 0));
    }

    @Test
    public void profile_nicknameGoesToEveryChat_andTheFarEndsComesIn() throws Exception {
        // A nickname travels as a message with the name between two "[profile]" markers; the app
        // stores it as the far end's roster alias.
        ChatManager.getInstanceFor(far).chatWith(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN)).send("[profile]Far Nick[profile]");
        until("far nickname", () -> rows(RosterProvider.CONTENT_URI, "jid=? AND alias='Far Nick'", FAR_JID) == 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.im_profile_name)).setText("Me Nick");
        // Saving sends the user's own nickname to the far end in the same marker format, and
        // closes the screen.
        profile.findViewById(R.id.im_profile_save).performClick();
        until("saved", profile::isFinishing);
        until("far end got it", () -> farGot.contains("[profile]Me Nick[profile]"));
    }

    /** A profile photo from the gallery, turned on the rotate screen, goes up by FTPS as profile/<number>.jpg when saved. */
    @Test
    public void profilePhoto_pickedRotatedSaved_upByFtps() throws Exception {
        // A fresh temporary folder served by the file server; try-with-resources shuts the server
        // down at the end.
        Path root = Files.createTempDirectory("files");
        try (FileServer files = ChatHost.fileServer(root)) {
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            // The gallery's answer is fed straight in; the profile screen answers by starting the
            // rotate screen for a result.
            profile.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(ChatHost.gallery("me.jpg", ChatHost.picture())));
            org.robolectric.shadows.ShadowActivity.IntentForResult rotate = shadowOf(profile).getNextStartedActivityForResult();
            RotateImageActivity rotation = Robolectric.buildActivity(RotateImageActivity.class, rotate.intent).setup().get();
            rotation.findViewById(R.id.im_rotate_image_clockwise).performClick();
            rotation.findViewById(R.id.im_rotate_image_send).performClick();
            // The rotate screen's result code goes back to the profile screen through the shadow,
            // with the intent it was started with.
            shadowOf(profile).receiveResult(rotate.intent, shadowOf(rotation).getResultCode(), null);
            profile.findViewById(R.id.im_profile_save).performClick();
            until("saved", profile::isFinishing);
            android.graphics.BitmapFactory.Options up = new android.graphics.BitmapFactory.Options();
            // Reads only the uploaded picture's size, without decoding its pixels.
            up.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(root.resolve("profile/" + ChatHost.ME + ".jpg").toString(), up);
            assertEquals("turned a quarter", 48 + "x" + 64, up.outWidth + "x" + up.outHeight);
        }
    }

    /** The chat header opens the contact (IM hidden: the chat is open); its buttons' results go up through the chat. */
    @Test
    public void contactFromChatHeader_callOnNetSms_goBackThroughTheChat() throws Exception {
        ChatHost.onNetContact("Far End", FAR);
        standIn.server().state().addAccount(FAR, "far-token"); // the far end has activated: CheckContactOnline finds it online
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
        View header = chat.getSupportActionBar().getCustomView().findViewById(R.id.header_text_area);
        // A one-element array so the lambda can store what it found; the header is clicked on each
        // poll until a start is recorded.
        org.robolectric.shadows.ShadowActivity.IntentForResult[] opened = {null};
        until("contact opened", () -> {
            header.performClick();
            return (opened[0] = shadowOf(chat).getNextStartedActivityForResult()) != null;
        });
        assertEquals(ContactIMActivity.class.getName(), opened[0].intent.getComponent().getClassName());
        View row = contactRow(opened[0].intent, "Far End");
        // The contact screen opened from the chat keeps its IM button invisible.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.main_contact_detail_item_im).getVisibility());
        // The call result is type 0, SMS type 1, on-net type 0 again; each press uses a fresh
        // contact screen.
        assertEquals("91112222", press(opened[0].intent, R.id.main_contact_detail_item_call, 0).getDataString());
        Intent sms = press(opened[0].intent, R.id.main_contact_detail_item_sms, 1);
        assertEquals(FAR, sms.getDataString());
        Intent onNet = press(opened[0].intent, R.id.main_contact_detail_item_onnet, 0);
        assertEquals("ON" + FAR, onNet.getDataString());
        // The chat receives the on-net result and passes it on: it finishes with the same data.
        shadowOf(chat).receiveResult(opened[0].intent, Activity.RESULT_OK, onNet);
        assertTrue(chat.isFinishing());
        assertEquals("ON" + FAR, shadowOf(chat).getResultIntent().getDataString());
    }

    /** A contact picture kept as a file goes to the viewer through the app's FileProvider, with a read grant. */
    @Test
    public void contactPicture_opensInAViewer() throws Exception {
        // The picture sits where the app keeps profile pictures, under the number's name; its
        // folder is created first.
        File picture = new File(IMUtility.getExternalStorage(app) + IMUtility.PROFILE_BITMAP_FOLDER + FAR + ".jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), ChatHost.picture());
        Activity contact = Robolectric.buildActivity(ContactIMActivity.class, ContactIMActivity.getContactActivityIntent(app, FAR, true)).setup().get();
        Intent[] view = {null};
        until("viewer opened", () -> {
            contact.findViewById(R.id.contact_detail_image).performClick();
            return (view[0] = shadowOf(contact).getNextStartedActivity()) != null;
        });
        // The viewer gets a content URI from the app's FileProvider authority, not a file path.
        assertEquals("content://hk.belremex.dialer.im.provider.IMMedia/profiles/" + FAR + ".jpg", view[0].getDataString());
        // The read-grant bit must be set in the flags.
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void search_findsTheContact_andItsChatOpens() throws Exception {
        ChatHost.onNetContact("Far End", FAR);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edittext)).setText("Far");
        ListView found = search.findViewById(R.id.search_list);
        // One contact found, plus footers.
        until("found", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1 + found.getFooterViewsCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult details = shadowOf(search).getNextStartedActivityForResult();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, details.intent).setup().get();
        ListView numbers = contact.findViewById(R.id.contact_detail_list);
        // Clicks the first row whose IM button exists and handles the click (performClick returns
        // true only when a listener ran).
        until("chat chosen", () -> {
            for (int i = 0; numbers.getAdapter() != null && i < numbers.getAdapter().getCount(); i++) {
                View im = numbers.getAdapter().getView(i, null, numbers).findViewById(R.id.main_contact_detail_item_im);
                if (im != null && im.performClick()) return true;
            }
            return false;
        });
        // The contact screen's result goes back to the search screen, which then starts the chat
        // with the number as data.
        shadowOf(search).receiveResult(details.intent, Activity.RESULT_OK, shadowOf(contact).getResultIntent());
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(CombineChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(FAR, chat.getDataString());
    }

    /** Typed and cleared before its query answers: no crash, nothing listed; typed again after a clear: found again. */
    @Test
    public void search_clearedWhileQuerying_thenTypedAgain_findsTheContact() throws Exception {
        ChatHost.onNetContact("Far End", FAR);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText text = search.findViewById(R.id.search_edittext);
        ListView found = search.findViewById(R.id.search_list);
        text.setText("Far");
        text.setText("");
        // Gives a late answer to the cleared query time to arrive, then runs whatever it posted,
        // before checking that the list is empty.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing listed for an empty field", found.getAdapter() == null || found.getAdapter().getCount() == found.getFooterViewsCount());
        // Two rounds, to show a clear does not stop later searches from working.
        for (int i = 0; i < 2; i++) {
            text.setText("Far");
            until("found", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1 + found.getFooterViewsCount());
            text.setText("");
            // Cleared again: only footers remain.
            assertEquals(found.getFooterViewsCount(), found.getAdapter().getCount());
        }
    }

    /**
     * The chat header opens it only for a chat with neither JID nor number, and then it has no
     * number and closes at once; so it is opened with its own intent. SMS is hidden here.
     */
    @Test
    public void smsContact_callOnNetIm() throws Exception {
        ChatHost.onNetContact("Far End", FAR);
        standIn.server().state().addAccount(FAR, "far-token");
        // Opened with its own intent, as the test's doc explains, not from a chat header.
        Intent open = ContactSMSActivity.getContactActivityIntent(app, FAR);
        View row = contactRow(open, "Far End");
        // On this screen the SMS button is gone, not just invisible.
        assertEquals(View.GONE, row.findViewById(R.id.main_contact_detail_item_sms).getVisibility());
        assertEquals("91112222", press(open, R.id.main_contact_detail_item_call, 0).getDataString());
        // Here the IM result is type 2 with the number as data.
        assertEquals(FAR, press(open, R.id.main_contact_detail_item_im, 2).getDataString());
        assertEquals("ON" + FAR, press(open, R.id.main_contact_detail_item_onnet, 0).getDataString());
    }

    /** Opens the contact screen, waits for its name and first number row, and returns that row. */
    private View contactRow(Intent open, String name) throws Exception {
        // Builds whatever activity the intent names, through reflection, so both contact screens
        // share this helper.
        Activity contact = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        until("name shown", () -> name.contentEquals(((TextView) contact.findViewById(R.id.contact_detail_name)).getText()));
        ListView numbers = contact.findViewById(R.id.contact_detail_list);
        until("numbers listed", () -> numbers.getAdapter() != null && numbers.getAdapter().getCount() > 0);
        return numbers.getAdapter().getView(0, null, numbers);
    }

    /** Presses a button of the first number row on a fresh contact screen; the result it closes with, of that type. */
    private Intent press(Intent open, int button, int type) throws Exception {
        // Each press needs a fresh screen, because the previous one finished with its result.
        View row = contactRow(open, "Far End");
        // The row's context is the contact activity that inflated it.
        Activity contact = (Activity) row.getContext();
        row.findViewById(button).performClick();
        until("closed with a result", contact::isFinishing);
        Intent result = shadowOf(contact).getResultIntent();
        // Default -1, so a result without a type fails here.
        assertEquals(type, result.getIntExtra("CONTACT_RESULT_TYPE", -1));
        return result;
    }

    @Test
    public void chatMenu_blockUnblockMuteDelete() throws Exception {
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
        org.jivesoftware.smack.chat2.Chat toMe = ChatManager.getInstanceFor(far).chatWith(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN));
        // Blocking sets block=1 on the far end's roster row.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.im_action_block));
        until("blocked", () -> rows(RosterProvider.CONTENT_URI, "jid=? AND block=1", FAR_JID) == 1);
        // Sent while blocked; "after" goes later on the same connection, so once "after" is stored
        // this one has had its turn and must have left no row.
        toMe.send("while blocked");
        assertTrue(shadowOf(chat).clickMenuItem(R.id.im_action_unblock));
        until("unblocked", () -> rows(RosterProvider.CONTENT_URI, "jid=? AND block=0", FAR_JID) == 1);
        toMe.send("after");
        until("after stored", () -> chats("jid=? AND message='after'", FAR_JID) == 1);
        assertEquals(0, chats("jid=? AND message='while blocked'", FAR_JID));

        assertTrue(shadowOf(chat).clickMenuItem(R.id.im_action_notification));
        androidx.appcompat.app.AlertDialog mute = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Position 1 of the mute dialog's list; afterwards the far end's JID must be in the
        // im_mute_list preference.
        mute.getListView().performItemClick(mute.getListView().getAdapter().getView(1, null, mute.getListView()), 1, 1);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("im_mute_list", "").contains(FAR_JID));

        assertTrue(shadowOf(chat).clickMenuItem(R.id.im_action_delete));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the delete posted to the main looper before counting; afterwards no row of
        // the conversation is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chats("jid=?", FAR_JID));
    }

    @Test
    public void smsTab_showsFetchedSms_andSendsThroughTheOperator() throws Exception {
        standIn.server().state().queueSms(FAR, ChatHost.ME, "sms in");
        WaviService.syncSMS(app, "New SMS");
        String chatId;
        // Only the fetched SMS is there; its chat id is read so the chat screen can open that
        // thread.
        try (Cursor c = app.getContentResolver().query(SmsHistoryProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            chatId = c.getString(c.getColumnIndexOrThrow(SmsHistoryProvider.SmsHistoryConstants.CHAT_ID));
        }
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, FAR, FAR, chatId, 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.findViewById(R.id.combine_chat_edit)).setText("sms out");
        chat.findViewById(R.id.combine_chat_button).performClick();
        until("submitted", () -> standIn.server().state().sentSms().stream().anyMatch(m -> "sms out".equals(m.get("msgContent"))));
        // Two rows in the thread: the fetched one and the sent one.
        until("stored", () -> rows(SmsHistoryProvider.CONTENT_URI, "chatId=?", chatId) == 2);
    }

    /** New SMS to "hello" (no digits): the operator refuses it, the app says so and keeps no sent row. */
    @Test
    public void sms_toANumberWithoutDigits_refusedAndShown() throws Exception {
        // No JID and the letters-only "hello" as the SMS number.
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, null, "hello", null, 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.findViewById(R.id.combine_chat_edit)).setText("sms out");
        chat.findViewById(R.id.combine_chat_button).performClick();
        until("refusal shown", () -> "Please enter a valid phone number".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Null selection counts every row: nothing was stored.
        assertEquals(0, rows(SmsHistoryProvider.CONTENT_URI, null));
    }

    /**
     * A file of the kind ("audio", "video") picked for the request code goes up by FTPS and is
     * announced to the far end; one the far end announces in <kind>/01/ comes down.
     */
    private void upAndDown(CombineChatActivity chat, Path root, int requestCode, String kind, String ext) throws Exception {
        // E.g. "[audio]"; bodies carry a path between two such markers.
        String marker = "[" + kind + "]";
        File picked = File.createTempFile("picked", ext);
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // The picked file is handed in as the picker's answer for the given request code.
        chat.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        until(kind + " announced", () -> farGot.stream().anyMatch(b -> b.startsWith(marker + kind + "/")));
        // Stripping both markers leaves the path on the file server, e.g.
        // "[audio]audio/x.m4a[audio]" gives "audio/x.m4a", which must exist under root.
        String sent = farGot.stream().filter(b -> b.startsWith(marker)).findFirst().get();
        assertTrue(sent, Files.exists(root.resolve(sent.replace(marker, ""))));
        // A file put on the server by hand, then announced by the far end in the same marker
        // format.
        String farFile = kind + "/01/far" + ext;
        Files.createDirectories(root.resolve(kind + "/01"));
        Files.write(root.resolve(farFile), new byte[]{4, 5});
        ChatManager.getInstanceFor(far).chatWith(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN)).send(marker + farFile + marker);
        // The app stores an incoming row with that file name and waits for file_status 2.
        until(kind + " downloaded", () -> chats("jid=? AND from_me=0 AND file_name=? AND file_status=2", FAR_JID, farFile) == 1);
    }

    @Test
    public void attachments_audioUpAndDownByFtps_photo_location() throws Exception {
        Path root = Files.createTempDirectory("files");
        try (FileServer files = ChatHost.fileServer(root)) {
            CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                    CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
            // Request code 2 for audio; the video test uses 3.
            upAndDown(chat, root, 2, "audio", ".m4a");

            // a photo picked in the gallery (a content URI), shown for rotation, then sent
            Uri gallery = ChatHost.gallery("p.jpg", ChatHost.picture());
            // Request code 1 for a gallery photo; the chat then starts the rotate screen.
            chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(gallery));
            org.robolectric.shadows.ShadowActivity.IntentForResult rotate = shadowOf(chat).getNextStartedActivityForResult();
            RotateImageActivity rotation = Robolectric.buildActivity(RotateImageActivity.class, rotate.intent).setup().get();
            rotation.findViewById(R.id.im_rotate_image_send).performClick();
            // The rotate screen's code goes back under the request code the chat started it with.
            chat.onActivityResult(rotate.requestCode, shadowOf(rotation).getResultCode(), null);
            until("photo announced", () -> farGot.stream().anyMatch(b -> b.startsWith("[image]pic/")));

            // the attach dialog's location: the device's fix on the map, shared, goes as a location message
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = pickLocation(chat);
            LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup().get();
            TextView point = map.findViewById(R.id.map_coordinate);
            // Registers the place the shadowed geocoder reports at these coordinates, before the
            // fix is given.
            Maps.Places.at(22.3, 114.17, "HK", "Nathan Road, Kowloon");
            until("the fix on the map", () -> {
                // The fix is set again on every poll until the coordinate field shows text.
                Maps.position(22.3, 114.17);
                return point != null && point.length() > 0;
            });
            map.findViewById(R.id.map_share).performClick();
            chat.onActivityResult(pick.requestCode, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
            // The location goes as latitude,longitude with six decimals between "[location]"
            // markers: 22.3 becomes "22.300000".
            until("location sent", () -> farGot.contains("[location]22.300000,114.170000[location]"));
            // The chat shows the geocoder's place for the fix.
            untilShown(chat, "Nathan Road, Kowloon");
        }
    }

    /** The location screen lists the places the places search knows within 1 km of the fix; the tapped one is shared, named by the geocoder's nearest place. */
    @Test
    public void location_nearbyPlacesListed_tappedOneShared() throws Exception {
        Maps.Places.at(22.2819, 114.1582, "HK", "Queen's Road Central");
        Maps.Places.at(22.2855, 114.1588, "HK", "IFC Mall"); // newer, 400 m away
        standIn.server().state().addPlace("Queen's Road Central", 22.2819, 114.1582);
        standIn.server().state().addPlace("IFC Mall", 22.2855, 114.1588);
        standIn.server().state().addPlace("Tsim Sha Tsui", 22.2988, 114.1722); // about 2 km away
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = pickLocation(chat);
        LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup().get();
        ListView list = map.findViewById(R.id.map_list);
        until("places listed", () -> {
            // Fix at the second place; the list waits for its adapter.
            Maps.position(22.2855, 114.1588);
            return list.getAdapter() != null;
        });
        // Two places within reach, the far one left out; the second row is the second place.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("IFC Mall", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());
        // Loading has finished: the progress view is gone.
        assertEquals(View.GONE, map.findViewById(R.id.map_progress).getVisibility());
        // Tapping the first row shares its coordinates: 22.2819 becomes "22.281900".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        chat.onActivityResult(pick.requestCode, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        until("location sent", () -> farGot.contains("[location]22.281900,114.158200[location]"));
        untilShown(chat, "Queen's Road Central");
    }

    private static void untilShown(CombineChatActivity chat, String text) throws Exception {
        ArrayList<View> shown = new ArrayList<>();
        until(text + " shown", () -> {
            // Adds every view in the chat window that matches the text; the poll ends as soon as
            // one is found.
            chat.getWindow().getDecorView().findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        });
    }

    /** The attach dialog's Location (location permission granted): the location screen the chat opens for a result. */
    private org.robolectric.shadows.ShadowActivity.IntentForResult pickLocation(CombineChatActivity chat) {
        // Both location permissions are granted so no permission request comes between the click
        // and the map.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        chat.findViewById(R.id.im_file_button).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    @Test
    public void videoAndVoiceNote_upAndDownByFtps() throws Exception {
        Path root = Files.createTempDirectory("files");
        try (FileServer files = ChatHost.fileServer(root)) {
            CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                    CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
            upAndDown(chat, root, 3, "video", ".mp4");

            // a voice note: the record popup, a long press on its button, the finger lifted in place
            chat.findViewById(R.id.im_voice_button).performClick();
            // The record popup is private, so it is reached by reflection.
            java.lang.reflect.Field popup = CombineChatActivity.class.getDeclaredField("recordPopup");
            popup.setAccessible(true);
            View record = ((com.lanterio.ui.ChatRecordPopup) popup.get(chat)).getRecordImage();
            // Down at (5,5), a long press, then up at the same point 10 ms later: a recording that
            // is neither cancelled nor moved.
            record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertTrue(record.performLongClick());
            record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            until("voice note announced", () -> farGot.stream().anyMatch(b -> b.startsWith("[audio]audio/") && b.endsWith(".m4a[audio]")));
            // The first "[audio]" body is the voice note: the earlier upAndDown here sent video.
            String note = farGot.stream().filter(b -> b.startsWith("[audio]")).findFirst().get();
            assertTrue(note, Files.exists(root.resolve(note.replace("[audio]", ""))));
        }
    }

    /** The camera branch: the app names a file for the camera app, which writes it and answers OK. */
    @Test
    public void camera_photoAndVideo_upByFtps() throws Exception {
        Path root = Files.createTempDirectory("files");
        try (FileServer files = ChatHost.fileServer(root)) {
            CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                    CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
            // Entry 0 is the photo camera, entry 1 the video camera; each photo goes through the
            // rotate screen.
            camera(chat, 0, android.provider.MediaStore.ACTION_IMAGE_CAPTURE, ChatHost.picture());
            org.robolectric.shadows.ShadowActivity.IntentForResult rotate = shadowOf(chat).getNextStartedActivityForResult();
            RotateImageActivity rotation = Robolectric.buildActivity(RotateImageActivity.class, rotate.intent).setup().get();
            rotation.findViewById(R.id.im_rotate_image_send).performClick();
            shadowOf(chat).receiveResult(rotate.intent, shadowOf(rotation).getResultCode(), null);
            until("photo announced", () -> farGot.stream().anyMatch(b -> b.startsWith("[image]pic/")));
            String photo = farGot.stream().filter(b -> b.startsWith("[image]")).findFirst().get();
            assertTrue(photo, Files.exists(root.resolve(photo.replace("[image]", ""))));

            camera(chat, 1, android.provider.MediaStore.ACTION_VIDEO_CAPTURE, new byte[]{1, 2, 3});
            until("video announced", () -> farGot.stream().anyMatch(b -> b.startsWith("[video]video/")));
            String video = farGot.stream().filter(b -> b.startsWith("[video]")).findFirst().get();
            assertTrue(video, Files.exists(root.resolve(video.replace("[video]", ""))));

            // the next start of the main screen clears Medias, where the camera wrote; the sent video still opens
            Robolectric.buildService(WaviPhoneService.class, new Intent(app, WaviPhoneService.class)).create().startCommand(0, 1);
            until("phone service ready", WaviPhoneService::isReady);
            Robolectric.buildActivity(MainActivityNew.class, new Intent(app, MainActivityNew.class)).setup();
            // Opening the main screen empties the Medias folder.
            until("camera files cleared", () -> app.getExternalFilesDir("Medias").list().length == 0);
            // The video's row, file_type 1 with file_status 2, is still stored.
            until("video stored", () -> chats("jid=? AND file_type=1 AND file_status=2", FAR_JID) == 1);
            ListView history = chat.findViewById(R.id.combine_chat_list);
            while (shadowOf(chat).getNextStartedActivity() != null) ;
            for (int i = 0; i < history.getAdapter().getCount(); i++) {
                View row = history.getAdapter().getView(i, null, history);
                // Clicks each row whose holder has a video file.
                if (((IMFragment.ViewHolder) row.getTag()).videoFile != null) history.performItemClick(row, i, 0);
            }
            Intent opened = shadowOf(chat).getNextStartedActivity();
            assertTrue("nothing opened", opened != null);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The video opens in a viewer as an mp4, though the camera's file is gone.
            assertEquals("video/mp4", opened.getType());
        }
    }

    /** Picks the camera entry of the attach dialog and answers as the camera app: writes the file it was given, then OK. */
    private void camera(CombineChatActivity chat, int entry, String action, byte[] content) throws Exception {
        chat.findViewById(R.id.im_file_button).performClick();
        androidx.appcompat.app.AlertDialog choose = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, entry, entry);
        // The camera intent must carry an output URI under the app's media authority.
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(action, capture.getAction());
        Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("hk.belremex.dialer.im.provider.IMMedia", out.getAuthority());
        // the file behind the uri (the provider shares the app's external Medias folder)
        Files.write(new File(app.getExternalFilesDir("Medias"), out.getLastPathSegment()).toPath(), content);
        // The camera's answer: OK and no data, since the file is already written.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void wallpaper_fromTheGallery_thenRemoved() throws Exception {
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, FAR, null, null, 0)).setup().get();
        android.widget.ImageView wallpaper = chat.findViewById(R.id.im_wallpaper);
        // The wallpaper file the app keeps for this chat.
        File file = new File(IMUtility.getExternalStorage(app) + "DIRECT-TX_wallpaper/" + FAR + ".jpg");
        assertTrue(shadowOf(chat).clickMenuItem(R.id.im_action_wallpaper));
        androidx.appcompat.app.AlertDialog choose = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Item 1 of the wallpaper dialog is the gallery; item 2 removes it.
        choose.getListView().performItemClick(null, 1, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        chat.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(ChatHost.gallery("w.jpg", ChatHost.picture())));
        // The file exists as soon as onActivityResult returns; showing it may take longer.
        assertTrue(file.exists());
        until("shown", () -> wallpaper.getDrawable() != null);

        assertTrue(shadowOf(chat).clickMenuItem(R.id.im_action_wallpaper));
        choose = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 2, 2);
        // Removal deletes the file at once and then clears the view.
        assertTrue(!file.exists());
        until("cleared", () -> wallpaper.getDrawable() == null);
    }

    private int rows(android.net.Uri uri, String selection, String... args) {
        // Count of matching rows; try-with-resources closes the cursor. A null selection counts
        // all.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
