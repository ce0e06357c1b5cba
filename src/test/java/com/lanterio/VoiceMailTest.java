/*
 * Drives voicemail and missed calls end to end. The test queues one voicemail and two missed calls
 * on the server state shared by the class rule, opens the main screen, and waits until the call
 * history provider holds three rows. It then finds the voicemail row in the history list, clicks
 * its direction icon, and polls the server state until that voicemail is reported listened.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;
import hk.belremex.dialer.start.Services;

import java.util.TreeSet;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInRule;
import standin.api.ApiState;

/** Voicemails and missed calls from the operator: the sync adds their rows; a voicemail downloads, plays, is reported listened. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Services.class)
public class VoiceMailTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() throws Exception {
		// Runs after each test because the server rule is shared by every test in the class.
		stop();
	}

	/**
	 * Reads every call history row as "type number" into a TreeSet, so the result is sorted and
	 * duplicates collapse. For example, the three queued items always print in the same order,
	 * whatever order the sync inserted them.
	 */
	private static String rows() {
		TreeSet<String> rows = new TreeSet<>();
		try (Cursor c = app().getContentResolver().query(CallHistoryProvider.CONTENT_URI, null, null, null, null)) {
			while (c.moveToNext()) rows.add(c.getString(c.getColumnIndexOrThrow("type")) + " " + c.getString(c.getColumnIndexOrThrow("phone_num")));
		}
		return rows.toString();
	}

	@Test
	public void syncAddsRows_voiceMailDownloadsPlaysListened() throws Exception {
		ready(standIn.server());
		ApiState state = standIn.server().state();
		String vm = state.queueVoiceMail(OWN, "85290001111", 5);
		state.queueMissedCall(OWN, "85290002222", false);
		state.queueMissedCall(OWN, "85290003333", true);
		MainActivityNew a = openMain().get();
		// An empty set prints "[]", which splits into one piece, so this wait continues until
		// exactly three distinct rows exist.
		until("synced rows", () -> rows().split(",").length == 3);
		assertEquals("[CFMCN 85290003333, MCN 85290002222, VM 85290001111]", rows());

		ListView list = a.findViewById(R.id.history_call_view);
		until("rows shown", () -> {
			shadowOf(list).populateItems();
			return list.getChildCount() == 3;
		});
		// The list order is not fixed, so the voicemail row is found by its number rather than by
		// position.
		int vmRow = -1;
		for (int i = 0; i < 3; i++) {
			if (rowText(list, i).contains("85290001111")) vmRow = i;
		}
		assertTrue(list.getChildAt(vmRow).findViewById(R.id.history_call_direction).performClick());
		until("reported listened", () -> state.isVoiceMailListened(vm));
	}

	/**
	 * Joins the number and name text of child i, so the voicemail number matches whichever of the
	 * two views shows it.
	 */
	private static String rowText(ListView list, int i) {
		return ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.history_call_number)).getText().toString()
				+ ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.history_call_name)).getText();
	}
}
