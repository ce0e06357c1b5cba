/*
 * Tests number blocking against a real chat server. Each test starts the chat service logged in as
 * the activated number plus a logged-in far-end account. It then blocks from the history
 * long-press menu, the contacts tab, the blacklist screen or the account-deleted page, and checks
 * the roster block flag. Where messages are sent, it also checks that a message sent while blocked
 * never arrives and one sent after unblocking does. Helpers search view trees, drive the
 * long-press dialog and press dialog buttons through a private field.
 */
package com.lanterio.im;

import static com.lanterio.im.ChatHost.chats;
import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.CustomNormalDialog;
import com.lanterio.ActivatedApp;
import com.lanterio.BlacklistActivity;
import com.lanterio.ContactPickActivity;
import com.lanterio.OtherActivity;
import com.lanterio.RecentCallActivity;
import com.lanterio.WaviPhoneService;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.custom.PopupMenu;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;

/** Blocking a number (the server's privacy list and im_roster.block) from the call history, the contacts tab and the blocked list; unblock-all. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {
    /**
     * ChatHost.standIn() sets the property that turns on chat account provisioning before the rule
     * is built, so activation in setUp also creates the chat account.
     */
    @ClassRule
    public static final StandInRule standIn = ChatHost.standIn();

    private static final String FAR = "85291113333";
    /**
     * The JID's local part is the bare number, while history rows below store "+" plus FAR. The
     * block checks rely on the app mapping that stored number to this JID.
     */
    private static final String FAR_JID = FAR + "@" + ChatHost.DOMAIN;
    private static final String CALLER_JID = "85291114444@" + ChatHost.DOMAIN;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<XMPPService> service;
    private XMPPTCPConnection far;

    @Before
    public void setUp() throws Exception {
        // host() runs first so the providers exist and cached statics are cleared before the far
        // end connects and startChat activates and logs in.
        ChatHost.host();
        far = ChatHost.farEnd(FAR);
        service = ChatHost.startChat();
    }

    @After
    public void tearDown() throws Exception {
        // end skips null arguments, so a setUp that failed partway still releases what it made.
        ChatHost.end(far, service);
    }

    /**
     * Counts roster rows for the JID whose block column is 1; a null cursor counts as 0.
     */
    private static int blocked(String jid) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(RosterProvider.CONTENT_URI, null, "jid=? AND block=1", new String[] {jid}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The far end sends text to the activated number (the server drops it while the far end is blocked). */
    private void say(String text) throws Exception {
        // Messages go to the activated number's bare JID, so anything delivered appears in
        // im_chats under FAR_JID.
        ChatManager.getInstanceFor(far).chatWith(JidCreate.entityBareFrom(ChatHost.ME + "@" + ChatHost.DOMAIN)).send(text);
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Depth-first, pre-order search. A view matches when it has the type and either text is
        // null or its text equals text exactly; the TextView cast means a text is only asked for
        // TextView types. The first match wins, and null is returned when none is found.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Long-presses the history row and picks the menu entry (CustomListDialog). */
    private static void menu(ListView list, String entry) throws InterruptedException {
        // Calls the long-click listener directly for position 0, so every caller must have its
        // target row first.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Idling lets the dialog the listener posts be shown before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The first ListView in the dialog holds the entries. Each entry view is built fresh with
        // no convertView and searched for a TextView equal to the wanted label.
        ListView items = find(d.getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (find(items.getAdapter().getView(i, null, items), TextView.class, entry) != null) {
                // The view is null; the item click listener receives position i and id i.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Presses OK (the right button) on the latest dialog, once it is up. */
    private static void ok() {
        // Idling first makes the confirmation dialog the latest one. The button is read by the
        // private field name mTvBtnRight, so renaming that field breaks this helper.
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<View>getField(ShadowDialog.getLatestDialog(), "mTvBtnRight").performClick();
    }

    @Test
    public void history_longPressBlock_serverDrops_thenUnblock() throws Exception {
        // A history row is inserted directly: incoming, the number with a leading "+", and an end
        // one second after the start.
        ContentValues v = new ContentValues();
        v.put("type", "incoming");
        v.put("phone_num", "+" + FAR);
        v.put("start_time", System.currentTimeMillis());
        v.put("end_time", System.currentTimeMillis() + 1000);
        app.getContentResolver().insert(CallHistoryProvider.CONTENT_URI, v);
        // The phone service is created and started and must report ready before the main screen is
        // built.
        Robolectric.buildService(WaviPhoneService.class, new Intent(app, WaviPhoneService.class)).create().startCommand(0, 1);
        until("phone service ready", WaviPhoneService::isReady);
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, new Intent(app, MainActivityNew.class)).setup().get();
        ListView list = main.findViewById(R.id.history_call_view);
        // populateItems lays out the adapter's rows; the wait needs exactly the one inserted row.
        until("history row", () -> {
            shadowOf(list).populateItems();
            return list.getChildCount() == 1;
        });

        menu(list, main.getString(R.string.string_dialog_block));
        // Blocking completes asynchronously, so the test waits for the roster flag rather than
        // asserting.
        until("blocked", () -> blocked(FAR_JID) == 1);
        say("while blocked");
        // Ten 100 ms rounds let the list pick up the new block state, so the next long press
        // offers unblock instead of block.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the list re-reads the block state
        shadowOf(list).populateItems();
        menu(list, main.getString(R.string.string_dialog_unblock));
        until("unblocked", () -> blocked(FAR_JID) == 0);
        say("after");
        until("message after unblocking", () -> chats("jid=? AND message=?", FAR_JID, "after") == 1);
        // This is checked only after "after" has arrived; both messages were sent in order, so the
        // earlier one would be present by now if it had been delivered.
        assertEquals(0, chats("jid=? AND message=?", FAR_JID, "while blocked"));
    }

    @Test
    public void blacklist_addTypedNumber_thenUnblockFromList() throws Exception {
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        ListView list = blacklist.findViewById(R.id.blocklist_view);
        // This menu item opens a dialog with a text field. The formatted "+852 9111-3333" must be
        // reduced to the bare FAR digits for the block check to see FAR_JID.
        blacklist.onClick(PopupMenu.MENUITEM.ITEM3, null);
        ((CustomNormalDialog) ShadowDialog.getLatestDialog()).editText.setText("+852 9111-3333");
        ok();
        until("blocked", () -> blocked(FAR_JID) == 1);
        // Header views come before data rows, so the first data row sits at the header count. The
        // count subtracts headers and footers: one header, one row and one footer give 3 - 1 - 1 =
        // 1.
        int first = list.getHeaderViewsCount();
        until("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() - first - list.getFooterViewsCount() == 1);
        say("while blocked");

        // Clicking the listed row opens a confirmation dialog, which ok() accepts.
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        ok();
        until("unblocked", () -> blocked(FAR_JID) == 0);
        until("list empty", () -> list.getAdapter().getCount() - first - list.getFooterViewsCount() == 0);
        say("after");
        until("message after unblocking", () -> chats("jid=? AND message=?", FAR_JID, "after") == 1);
        assertTrue(chats("jid=? AND message=?", FAR_JID, "while blocked") == 0);
    }

    @Test
    public void contactsTab_longPressBlock_thenUnblock() throws Exception {
        // onNetContact saves a contact with an on-net profile row, which the contacts tab lists as
        // one row.
        ChatHost.onNetContact("Carol", FAR);
        Robolectric.buildService(WaviPhoneService.class, new Intent(app, WaviPhoneService.class)).create().startCommand(0, 1);
        until("phone service ready", WaviPhoneService::isReady);
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, new Intent(app, MainActivityNew.class)).setup().get();
        ListView list = main.findViewById(R.id.main_contact_view);
        until("contact row", () -> {
            shadowOf(list).populateItems();
            return list.getChildCount() == 1;
        });
        // The row's tag has contactPhone filled in only after a lookup; opening the menu before
        // that would leave no number to block.
        until("row's number", () -> {
            shadowOf(list).populateItems();
            return ReflectionHelpers.getField(list.getChildAt(0).getTag(), "contactPhone") != null;
        });

        menu(list, main.getString(R.string.string_dialog_block));
        until("blocked", () -> blocked(FAR_JID) == 1);
        // Each poll rebinds the rows so the tag's isBlock field reflects the roster change.
        until("row marked blocked", () -> {
            shadowOf(list).populateItems();
            return ReflectionHelpers.<Boolean>getField(list.getChildAt(0).getTag(), "isBlock");
        });
        menu(list, main.getString(R.string.string_dialog_unblock));
        until("unblocked", () -> blocked(FAR_JID) == 0);
        // Checks the service's own blocked list as well as the roster table.
        assertTrue(XMPPService.getInstance().getBlockedUser().isEmpty());
    }

    /** Picks row 0 of the list once its number is looked up, then confirms. */
    private static void pick(android.app.Activity screen, int listId, int confirmId) throws InterruptedException {
        ListView list = screen.findViewById(listId);
        until("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
        View[] row = {null};
        // Each retry builds a new row view with no convertView and stores it, so row[0] is the
        // view whose phoneNo was found set.
        until("row's number", () -> ReflectionHelpers.getField((row[0] = list.getAdapter().getView(0, null, list)).getTag(), "phoneNo") != null);
        list.performItemClick(row[0], 0, 0);
        screen.findViewById(confirmId).performClick();
        until("picked and closed", screen::isFinishing);
    }

    @Test
    public void blacklist_addFromContactsAndRecentCalls() throws Exception {
        ChatHost.onNetContact("Carol", FAR);
        ContentValues call = new ContentValues();
        call.put("type", "incoming");
        // This number maps to CALLER_JID. It is a recent call but not a contact, so the second
        // pick must come from the recent calls list.
        call.put("phone_num", "+85291114444");
        call.put("start_time", System.currentTimeMillis());
        app.getContentResolver().insert(CallHistoryProvider.CONTENT_URI, call);
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class).setup().get();

        blacklist.onClick(PopupMenu.MENUITEM.ITEM1, null);
        // The pick screen is built from the intent the blacklist started, so its result returns to
        // the blacklist.
        pick(ActivatedApp.open(ContactPickActivity.class, ActivatedApp.started(ContactPickActivity.class)),
                R.id.contact_pick_list, R.id.contact_pick_confirm);
        until("contact blocked", () -> blocked(FAR_JID) == 1);
        blacklist.onClick(PopupMenu.MENUITEM.ITEM2, null);
        pick(ActivatedApp.open(RecentCallActivity.class, ActivatedApp.started(RecentCallActivity.class)),
                R.id.recent_call_list, R.id.recent_call_confirm);
        until("caller blocked", () -> blocked(CALLER_JID) == 1);

        ListView list = blacklist.findViewById(R.id.blocklist_view);
        // One listed row is expected from each source, footers excluded.
        until("both listed", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        assertEquals(2, XMPPService.getInstance().getBlockedUser().size());
    }

    /** The account page's "account deleted" return clears the blocks at the server before the wipe. */
    @Test
    public void accountDeleted_unblocksAll() throws Exception {
        // The block is set through the service directly, before any screen exists.
        XMPPService.getInstance().blockUser(FAR_JID);
        Robolectric.buildService(WaviPhoneService.class, new Intent(app, WaviPhoneService.class)).create().startCommand(0, 1);
        until("phone service ready", WaviPhoneService::isReady);
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, new Intent(app, MainActivityNew.class)).setup().get();
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        android.webkit.WebView page = other.findViewById(R.id.main_other_account_web);
        // The account page reports a deletion by loading its delete-success address. Handing that
        // address to the page's WebViewClient must finish the main screen and leave no block in
        // the roster or in the service.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://admin.dialer.example/voip.v2/cnDelSuc.php");
        assertTrue(main.isFinishing());
        assertEquals(0, blocked(FAR_JID));
        assertTrue(XMPPService.getInstance().getBlockedUser().isEmpty());
    }
}
