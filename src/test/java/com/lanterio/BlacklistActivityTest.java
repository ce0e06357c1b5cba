package com.lanterio;

import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.ListView;

import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;

import hk.belremex.dialer.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;

/** The blocked list from the settings tab, and its search filter. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() {
		ActivatedApp.cleanUp();
	}

	private static int rows(ListView list) {
		// -1 while no adapter is set, so until keeps waiting; header and footer views are
		// subtracted to count only data rows.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void blockedList_filter() throws Exception {
		ActivatedApp.activate("61234574");
		ActivatedApp.xmppService();
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
		// Only the second number contains "2345".
		for (String number : new String[] {"85298765432", "85223456789"}) {
			ContentValues row = new ContentValues();
			row.put("jid", IMUtility.getJidFromPhoneNumber(number));
			row.put("block", 1);
			other.getContentResolver().insert(RosterProvider.CONTENT_URI, row);
		}

		other.findViewById(R.id.main_other_blacklist_layout).performClick();
		// The click only records a start request; started takes that intent and open brings the
		// activity up.
		BlacklistActivity blacklist = ActivatedApp.open(BlacklistActivity.class, ActivatedApp.started(BlacklistActivity.class));
		ListView list = blacklist.findViewById(R.id.blocklist_view);
		until("both blocked numbers listed", () -> rows(list) == 2);

		blacklist.findViewById(R.id.main_other_blacklist_search).performClick();
		((EditText) blacklist.findViewById(R.id.actionbar_search_edittext)).setText("2345");
		// The filter runs off the main thread, so the test waits for the count to drop.
		until("one number matches", () -> rows(list) == 1);
		// The first data row follows the header views.
		android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("85223456789", ((android.widget.TextView) row.findViewById(R.id.block_list_item_phone)).getText().toString());
	}
}
