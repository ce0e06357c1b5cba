/*
 * Seeds the call-history provider directly and then drives the history list on the main screen: a
 * tap with its Call choice, and the long-press menu's save, SMS and delete entries. Each call
 * placed from the list adds a newest row, so the expected count goes from 3 to 4 to 5 and falls to
 * 4 after the delete, and the positions of older rows shift down by one each time. list() polls
 * until the adapter and the laid-out children both match the count. callBack and menu then act on
 * the latest dialog, and FarEnd's current call shows which number was dialed.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;
import hk.belremex.dialer.start.Services;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRule;

/** The call history: tap to call back (on-net numbers checked first), long-press save, SMS, delete. Block and unblock (they need the XMPP server): im.BlockTest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Services.class)
public class HistoryTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() throws Exception {
		stop();
	}

	/**
	 * Times are in milliseconds, so each seeded row lasts one second.
	 */
	private static void row(String type, String number, long time) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("phone_num", number);
		v.put("start_time", time);
		v.put("end_time", time + 1000);
		app().getContentResolver().insert(CallHistoryProvider.CONTENT_URI, v);
	}

	private static ListView list(MainActivityNew a, int rows) throws InterruptedException {
		ListView list = a.findViewById(R.id.history_call_view);
		until(rows + " history rows", () -> {
			// populateItems lays out the Robolectric ListView's children, which tap and menu need
			// because they pass getChildAt views. Checking the child count as well as the adapter
			// count means a list that has new data but no new layout is not accepted.
			shadowOf(list).populateItems();
			return list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows;
		});
		return list;
	}

	private static void tap(ListView list, int position) {
		assertTrue(list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position)));
	}

	/** Taps the row and its "Call" choice. */
	private static void callBack(ListView list, int position) throws InterruptedException {
		tap(list, position);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		shadowOf(items).populateItems();
		// This assumes Call is the first item (position 0) of the tap dialog.
		items.performItemClick(items.getChildAt(0), 0, 0);
		settle();
	}

	/** Long-presses the row and picks the menu entry. */
	private static void menu(ListView list, int position, String entry) throws InterruptedException {
		// The long-click listener is invoked directly with the row's view, position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		settle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog is taken as a plain Dialog, so its list is found by walking the
		// window's view tree.
		ListView items = findList(d.getWindow().getDecorView());
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Each adapter row is rendered and its joined text searched, so entry only needs to
			// appear in one row's text. The first matching row is clicked, and if no row matches,
			// the method throws AssertionError.
			if (texts(items.getAdapter().getView(i, null, items)).contains(entry)) {
				items.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	private static ListView findList(View v) {
		// This is a depth-first search that returns the first ListView in child order, or null
		// when the tree has none.
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	private static String texts(View v) {
		// A TextView gives its own text. A view group gives its children's texts, each followed by
		// a space. Any other view gives an empty string.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
		}
		return b.toString();
	}

	private static String remoteUser() {
		return FarEnd.getCore().getCurrentCall().getRemoteAddress().getUserName();
	}

	@Test
	public void tapCallsBack_onNetCheckedOnline_longPressSaveSmsDelete() throws Exception {
		ready(standIn.server());
		long now = System.currentTimeMillis();
		row("outgoing", "+85291234567", now);
		row("missed", "ON" + OWN, now - 60_000);          // activated: online
		row("incoming", "ON85260000000", now - 120_000);  // not activated: not online
		MainActivityNew a = openMain().get();
		ListView list = list(a, 3);

		// Position 0 is the newest seeded row, the outgoing call, so this dials its number as it
		// stands.
		callBack(list, 0);
		until("off-net call", () -> FarEnd.getCore().getCurrentCall() != null);
		assertEquals("+85291234567", remoteUser());
		FarEnd.hangUp();
		settle();

		// The first call added a row on top, so the "ON" + OWN row has moved from position 1 to 2.
		callBack(list(a, 4), 2);
		until("on-net call", () -> FarEnd.getCore().getCurrentCall() != null);
		assertEquals("ON" + OWN, remoteUser());
		FarEnd.hangUp();
		settle();

		// After the second call there are five rows, and the not-activated row sits last, at
		// position 4. Tapping it gives a popup, not a call.
		callBack(list = list(a, 5), 4);
		until("not online popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("85260000000 is not online"));
		ShadowDialog.getLatestDialog().dismiss();

		menu(list, 0, a.getString(R.string.string_dialog_savecontact));
		Intent save = started(null);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
		// Row 0 is now the call just made to "ON" + OWN. The save intent carries OWN without the
		// prefix as its "phone" extra.
		assertEquals(OWN, save.getStringExtra("phone"));
		menu(list, 0, a.getString(R.string.string_dialog_sms));
		// the stand-in's feature class 24 has follow-me SMS: a new chat opens
		until("SMS chat", () -> started(com.lanterio.im.CombineChatActivity.class) != null);
		menu(list, 0, a.getString(R.string.string_dialog_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the delete removes one row, taking the count from 5 to 4.
		list(a, 4);
	}
}
