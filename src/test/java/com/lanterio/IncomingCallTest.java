/*
 * Feeds incoming calls from FarEnd into the app and checks what the user sees and what is stored.
 * A contact inserted through ContactsContract supplies the caller's name on the ringing screen.
 * Three calls from the same number are answered, rejected and left to ring out, and each is
 * checked by the type word in its history row. Only the missed call is expected to set the
 * show_badge flag that badges() counts, and selecting the first tab must clear it. The second test
 * destroys the main activity before the ring and still expects the incoming screen to open.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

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

import standin.StandInRule;

/** Incoming calls: the caller's name, answer, decline, missed; their rows and the missed-call badge; a call after the main screen closed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Services.class)
public class IncomingCallTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	private static final String CALLER = "+85298765432";

	@After
	public void tearDown() throws Exception {
		stop();
	}

	@Test
	public void answerDeclineMissed_rowsAndBadge() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		ContentValues v = new ContentValues();
		// An empty raw contact supplies the id, and the name and the number are attached as data
		// rows under that id, so both belong to one contact.
		long raw = ContentUris.parseId(a.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, v));
		insertData(a, raw, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Alice");
		insertData(a, raw, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, CALLER);

		FarEnd.ring(CALLER);
		IncomingCallActivity ringing = open(IncomingCallActivity.class);
		// Nothing further is started after the opened screen, so the ring launched the incoming
		// screen only once.
		assertNull("one incoming call screen", started(IncomingCallActivity.class));
		assertEquals("Alice", ((TextView) ringing.findViewById(R.id.incoming_caller_name)).getText().toString());
		click(ringing, R.id.incoming_call_answer_button);
		open(IncallActivity.class);
		settle();
		FarEnd.hangUp();
		assertEquals("incoming " + CALLER, historyRow(CALLER));

		FarEnd.ring(CALLER);
		click(open(IncomingCallActivity.class), R.id.incoming_call_reject_button);
		// until is used because the row type is checked by polling lastRow rather than read once.
		until("rejected row", () -> ("rejected " + CALLER).equals(lastRow(CALLER)));

		FarEnd.ring(CALLER);
		// The caller hangs up before any answer, which should give a "missed" row. The answered
		// and rejected rows carry no badge, so the badge count for CALLER is 1.
		settle();
		FarEnd.hangUp();
		until("missed row", () -> ("missed " + CALLER).equals(lastRow(CALLER)));
		assertEquals(1, badges(a));
		// the calls tab clears the badge
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
		settle();
		assertEquals(0, badges(a));
	}

	@Test
	public void callAfterMainScreenClosed_opensIncomingScreen() throws Exception {
		start(standIn.server()).pause().stop().destroy();
		FarEnd.ring("+85298760000"); // not CALLER: the app caches the names it looked up
		open(IncomingCallActivity.class);
		FarEnd.hangUp();
	}

	private static void insertData(MainActivityNew a, long raw, String mime, String column, String value) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, mime);
		v.put(column, value);
		a.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}

	private static int badges(MainActivityNew a) {
		// The number is passed as a selection argument, and the cursor is closed by
		// try-with-resources.
		try (Cursor c = a.getContentResolver().query(CallHistoryProvider.CONTENT_URI, null, "show_badge=1 AND phone_num=?", new String[] {CALLER}, null)) {
			return c.getCount();
		}
	}
}
