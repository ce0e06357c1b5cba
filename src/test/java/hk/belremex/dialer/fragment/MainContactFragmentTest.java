package hk.belremex.dialer.fragment;

import static com.lanterio.ActivatedApp.open;
import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.lanterio.ActivatedApp;
import com.lanterio.ContactActivity;
import com.lanterio.contact.SyncAdapter;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;


import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInRule;

/** The contacts tab: the phone's contacts, the member sync, the on-net list and a contact's call, SMS and IM. */
@RunWith(RobolectricTestRunner.class)
public class MainContactFragmentTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() {
		// Runs after every test, including a failed one.
		ActivatedApp.cleanUp();
	}

	/** Her row's action view in a fresh ContactActivity, clicked; the activity's result. */
	private static android.content.Intent act(android.content.Intent started, int view) throws Exception {
		// Each call builds a new ContactActivity, so the result code and intent come only from
		// this one click.
		ContactActivity contact = open(ContactActivity.class, started);
		ListView phones = contact.findViewById(R.id.contact_detail_list);
		// until() polls until the labelled condition holds, since the adapter is set only after
		// the phones are loaded.
		until("her phones listed", () -> phones.getAdapter() != null);
		// getView builds row 0, her first phone, and the click goes to the chosen action view
		// inside it.
		phones.getAdapter().getView(0, null, phones).findViewById(view).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
		return shadowOf(contact).getResultIntent();
	}

	@Test
	public void contacts_memberSync_onNetList_callSmsImFromContact() throws Exception {
		// The member account is 852 plus her local number 98765432. The SMS and IM results below
		// expect this full form.
		standIn.server().state().addAccount("85298765432", "token-alice");
		// The test user's local number for this test.
		ActivatedApp.activate("61234572");
		MainActivityNew main = ActivatedApp.main();
		ContentResolver cr = main.getContentResolver();
		com.lanterio.im.ChatHost.savedContact("Alice", "98765432");
		com.lanterio.im.ChatHost.savedContact("Bob", "23456789");

		// the account the main screen adds for the sync, synced as the sync manager would
		AccountManager am = AccountManager.get(main);
		// The account type is hk.belremex.dialer; exactly one such account must exist before
		// syncing.
		until("sync account added", () -> am.getAccountsByType("hk.belremex.dialer").length == 1);
		Account account = am.getAccountsByType("hk.belremex.dialer")[0];
		ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);
		new SyncAdapter(main, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, client, new SyncResult());
		// The provider client is released once the sync has run.
		client.close();

		MainContactFragment contacts = null;
		// The tab is found by type among the support fragments. If several match, the last one
		// wins.
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MainContactFragment) contacts = (MainContactFragment) f;
		assertNotNull(contacts);
		ListView list = contacts.getView().findViewById(R.id.main_contact_view);
		// The adapter may be replaced while loading, so both its presence and the count of 2 are
		// checked.
		until("both contacts listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// on-net only: Alice, a member
		contacts.getView().findViewById(R.id.main_contact_action_offnet_button).performClick();
		until("members listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.main_contact_name)).getText().toString());

		// the contact, her number called
		shadowOf(list).performItemClick(0);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The contact screen is started with request code 15.
		assertEquals(15, started.requestCode);
		android.content.Intent call = act(started.intent, R.id.main_contact_detail_item_call);
		// The call result carries the number as saved, without the 852 prefix.
		assertEquals("98765432", call.getDataString());
		assertEquals(ContactActivity.CONTACT_RESULT_TYPE_CALL, call.getIntExtra(ContactActivity.CONTACT_RESULT_TYPE, -1));
		// SMS (follow-me SMS is on) and IM to her translated number
		android.content.Intent sms = act(started.intent, R.id.main_contact_detail_item_sms);
		assertEquals(ContactActivity.CONTACT_RESULT_TYPE_SMS, sms.getIntExtra(ContactActivity.CONTACT_RESULT_TYPE, -1));
		assertEquals("85298765432", sms.getDataString());
		android.content.Intent im = act(started.intent, R.id.main_contact_detail_item_im);
		assertEquals(ContactActivity.CONTACT_RESULT_TYPE_IM, im.getIntExtra(ContactActivity.CONTACT_RESULT_TYPE, -1));
		assertEquals("85298765432", im.getDataString());
	}
}
