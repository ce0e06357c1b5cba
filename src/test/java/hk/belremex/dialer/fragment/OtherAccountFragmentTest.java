/*
 * Robolectric test of the account tab in OtherActivity, with an activated app and one call history
 * row. The WebView must load the operator's account page with the account id and access token in
 * the query. The success URL after deletion is then passed straight to the page's WebViewClient.
 * That must empty the call history, deactivate the stored AppInfo, remove the service mode
 * preference and finish both OtherActivity and the main activity.
 */
package hk.belremex.dialer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.lanterio.ActivatedApp;
import com.lanterio.OtherActivity;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;

/** The account tab: the operator's account page, and the page's "account deleted" return. */
@RunWith(RobolectricTestRunner.class)
public class OtherAccountFragmentTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() {
		ActivatedApp.cleanUp();
	}

	@Test
	public void accountPage_accountDeletedWipesAndExits() throws Exception {
		// activate returns the AppInfo whose account id and token the loaded URL must carry.
		AppInfo ai = ActivatedApp.activate("61234573");
		// The main activity is kept so the test can check at the end that it finishes too.
		MainActivityNew main = ActivatedApp.main();
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
		ContentValues call = new ContentValues();
		call.put("type", "missed");
		call.put("start_time", 1L);
		call.put("phone_num", "98765432");
		// One missed call makes the wipe visible as a count going from 1 to 0.
		other.getContentResolver().insert(CallHistoryProvider.CONTENT_URI, call);

		WebView page = other.findViewById(R.id.main_other_account_web);
		// Only the part up to "&lan=" is compared, so the language value itself is not checked.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://admin.dialer.example/cnAppIdx.php?uid="
				+ ai.getAccountId() + "&accessToken=" + ai.getAccessToken() + "&lan="));

		// the page, once the account is deleted, goes to its success page
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://admin.dialer.example/voip.v2/cnDelSuc.php");
		Cursor c = other.getContentResolver().query(CallHistoryProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertFalse(AppDataMgr.getAppInfo(other).isActivated());
		// The preference key is read from a string resource, so the check uses the same key the
		// app stores.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(other).contains(other.getString(R.string.pref_service_mode_actual)));
		assertTrue(other.isFinishing());
		assertTrue(main.isFinishing());
	}
}
