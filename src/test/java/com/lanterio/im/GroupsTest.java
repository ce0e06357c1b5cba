/*
 * Drives group chat end to end under Robolectric against a live XMPP server and a room admin REST
 * server that this class starts once and stops after all tests. The first test creates a group
 * with a picture, adds a far-end member, exchanges messages, renames it, replaces its picture and
 * destroys it. The second has the far end create a room, invite the app and watch it leave. Each
 * test's setUp connects the far-end account and registers an invitation listener before the chat
 * service starts. That listener joins any invited room, records every message body in farGot and
 * publishes the room in farRoom for the test thread to poll.
 */
package com.lanterio.im;

import static com.lanterio.im.ChatHost.chats;
import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.service.XMPPService;

import hk.belremex.dialer.R;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import rooms.RoomAdminServer;
import standin.StandInRule;

/** A group from its create screen, through the room admin REST stand-in and MUC on the real XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    @ClassRule
    public static final StandInRule standIn = ChatHost.standIn();
    private static RoomAdminServer rooms;

    private static final String FAR = "85291113333";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<XMPPService> service;
    private XMPPTCPConnection far;
    /**
     * Written by the far end's listener thread while the test thread polls it, hence a thread-safe
     * list.
     */
    private final List<String> farGot = new CopyOnWriteArrayList<>();
    /**
     * Set from the invitation listener's thread and read by until() polls; volatile makes the
     * assignment visible to the test thread.
     */
    private volatile MultiUserChat farRoom;

    @BeforeClass
    public static void startRooms() throws Exception {
        // Keystore path and password come from system properties, so the run must supply
        // standin.keystore and standin.password or this fails before any test.
        rooms = RoomAdminServer.start(Paths.get(System.getProperty("standin.keystore")),
                System.getProperty("standin.password").toCharArray(), 54290, RoomAdminServer.ADMIN, "roomadmin", 5222);
    }

    @AfterClass
    public static void stopRooms() {
        rooms.close();
    }

    @Before
    public void setUp() throws Exception {
        ChatHost.host();
        far = ChatHost.farEnd(FAR);
        // The message listener is added before join so no message delivered after joining is
        // missed; checked exceptions are rethrown unchecked because the listener lambda cannot
        // throw them.
        MultiUserChatManager.getInstanceFor(far).addInvitationListener((conn, room, inviter, reason, password, message, invite) -> {
            try {
                room.addMessageListener(m -> farGot.add(m.getBody()));
                room.join(Resourcepart.from(FAR));
                farRoom = room;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        service = ChatHost.startChat();
    }

    @After
    public void tearDown() {
        ChatHost.end(far, service);
    }

    /**
     * Counts GroupProvider rows matching the selection; try-with-resources closes the cursor even
     * when an assertion later fails.
     */
    private int groups(String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(GroupProvider.CONTENT_URI, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if there is none; it
     * finds the rename dialog's input without knowing its id.
     */
    private static EditText editTextIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editTextIn(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Each row view is inflated fresh with a null convertView and its im_contact_name text
     * compared; returns -1 when no row matches, so callers poll until the value is non-negative.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.im_contact_name);
            if (t != null && name.contentEquals(t.getText())) return i;
        }
        return -1;
    }

    @Test
    public void createWithPictureInviteTalkRenameRepictureDestroy() throws Exception {
        // The temporary directory is the file server's root, so uploaded pictures can be checked
        // as plain files; the server is closed even if the scenario throws.
        java.nio.file.Path root = java.nio.file.Files.createTempDirectory("files");
        try (files.FileServer ftps = ChatHost.fileServer(root)) {
            createInviteTalkDestroy(root);
        }
    }

    private void createInviteTalkDestroy(java.nio.file.Path root) throws Exception {
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        // Next stays disabled until a name is typed.
        assertFalse("Next before a name", create.findViewById(R.id.im_group_create_next).isEnabled());
        // Simulates a gallery pick by delivering the picture URI through onActivityResult, as the
        // picker would.
        create.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(ChatHost.gallery("g.jpg", ChatHost.picture())));
        ((EditText) create.findViewById(R.id.im_group_create_name)).setText("Team");
        create.findViewById(R.id.im_group_create_next).performClick();
        // Creation finishes asynchronously, so the test polls for the activity to finish before
        // reading its result.
        until("created", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        String room = shadowOf(create).getResultIntent().getDataString();
        assertTrue(room, room.startsWith(ChatHost.ME + "_") && room.endsWith("@conference.im.example"));
        assertEquals(1, groups("jid=? AND group_status=0", room));
        java.nio.file.Path picture = root.resolve("group/" + room.substring(0, room.indexOf('@')) + ".jpg");
        assertTrue(picture.toString(), java.nio.file.Files.size(picture) > 0);

        // the new room opens for editing: the owner picks the members
        ChatHost.onNetContact("Far End", FAR);
        // Opening a new room's chat with the flag true makes the chat start GroupPickActivity for
        // a result, which is asserted next.
        CombineChatActivity chat = Robolectric.buildActivity(CombineChatActivity.class,
                CombineChatActivity.getActivityIntent(app, android.net.Uri.parse(room), true)).setup().get();
        Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(GroupPickActivity.class.getName(), edit.getComponent().getClassName());
        GroupPickActivity pick = Robolectric.buildActivity(GroupPickActivity.class, edit).setup().get();
        ListView list = pick.findViewById(R.id.im_group_pick_list_view);
        // Both waits are needed: the contact row must exist and the room's data must be loaded
        // before the selection is made.
        until("contacts listed", () -> list.getAdapter() != null && rowOf(list, "Far End") >= 0);
        until("room loaded", pick.findViewById(R.id.im_group_pick_name)::isSelected);
        int at = rowOf(list, "Far End");
        list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
        pick.findViewById(R.id.im_group_pick_next).performClick();
        // Clicking Next sends the invitation; the far end's listener joins and sets farRoom.
        until("far joined", () -> farRoom != null);
        until("picked", pick::isFinishing);
        farRoom.sendMessage("hi group");
        // The far end's message is stored as incoming (from_me=0) under the room's JID.
        until("group message stored", () -> chats("jid=? AND from_me=0 AND message='hi group'", room) == 1);
        XMPPService.getInstance().sendMessage(room, "hello team");
        until("far got it", () -> farGot.contains("hello team"));

        // the owner renames the group from its editor
        GroupPickActivity again = Robolectric.buildActivity(GroupPickActivity.class, edit).setup().get();
        View name = again.findViewById(R.id.im_group_pick_name);
        until("editor loaded", name::isSelected);
        name.performClick();
        androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        editTextIn(rename.getWindow().getDecorView()).setText("Team B");
        rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the dialog posted to the main looper before polling for its network effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The new name travels as a room message between [group_name] markers, URL-encoded, so
        // "Team B" arrives as "Team%20B".
        until("far got the new name", () -> farGot.contains("[group_name]Team%20B[group_name]"));
        // the room's echo shows the new name in the owner's chat header, and is not stored as a message
        until("header renamed", () -> "Team B".contentEquals(((TextView) chat.findViewById(R.id.chat_header_text)).getText()));
        // Still one incoming row, the far end's "hi group": the rename echo updated the header but
        // added no message.
        assertEquals(1, chats("jid=? AND from_me=0", room));
        ListView chatList = ChatHost.mainScreen().get().findViewById(R.id.history_chat_view);
        // Row 0 of the main screen's chat list must show the new name and a last message ending
        // with the rename notice.
        until("chat list renamed", () -> {
            View row = chatList.getAdapter() == null ? null : chatList.getAdapter().getView(0, null, chatList);
            return row != null && "Team B".contentEquals(((TextView) row.findViewById(R.id.history_chat_name)).getText())
                    && ((TextView) row.findViewById(R.id.history_chat_message)).getText().toString().endsWith("The group name was changed");
        });

        // and changes its picture: uploaded over the old one, the members told to reload it
        java.nio.file.Files.delete(picture);
        again.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(ChatHost.gallery("g2.jpg", ChatHost.picture())));
        // A picture change is announced as an empty [group_image] pair, telling members to reload
        // it.
        until("far told of the picture", () -> farGot.contains("[group_image][group_image]"));
        assertTrue(java.nio.file.Files.exists(picture));

        XMPPService.getInstance().destroyGroupChat(room);
        // Checked without polling, so the status change must already be stored when
        // destroyGroupChat returns.
        assertEquals(1, groups("jid=? AND group_status=3", room));
    }

    @Test
    public void invitedByAnother_groupInfo_exitLeavesTheRoom() throws Exception {
        long created = System.currentTimeMillis();
        // Named like the app's own rooms: creator number, underscore, creation time in
        // milliseconds.
        String room = FAR + "_" + created + "@conference.im.example";
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(far).getMultiUserChat(JidCreate.entityBareFrom(room));
        muc.create(Resourcepart.from(FAR));
        // Submitting an empty form accepts the room's default configuration, so others can join.
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        muc.changeSubject("{\"createdDate\":" + created + "}");   // as the app's own rooms carry it
        // The invitation reason carries the URL-encoded name, which the app stores decoded as 'Far
        // group'.
        muc.invite(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN), "Far%20group");
        until("joined", () -> groups("jid=? AND group_status=0 AND group_name='Far group'", room) == 1);
        muc.sendMessage("welcome");
        until("group message stored", () -> chats("jid=? AND message='welcome'", room) == 1);

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(app, GroupInfoActivity.class).setData(android.net.Uri.parse(room))).setup().get();
        View exit = info.findViewById(R.id.im_group_info_exit);
        // Waits until the exit button is both shown and wired, since clicking earlier would do
        // nothing.
        until("exit offered", () -> exit.getVisibility() == View.VISIBLE && exit.hasOnClickListeners());
        exit.performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        until("left", info::isFinishing);
        // Exiting removes the group row entirely rather than changing its status.
        assertEquals(0, groups("jid=?", room));
        // Only the far end remains in the room once the app has left.
        until("far sees the app leave", () -> muc.getOccupantsCount() == 1);
    }
}
