package com.u2.dataqualitytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;

/** The network test run from its screen against the stand-in operator API and test server. */
@RunWith(RobolectricTestRunner.class)
public class DataQualityTestActivityTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	static final String ACCOUNT = "85290001234";

	/** An activated account whose API server is the stand-in (api.service.example:443). */
	static void activate(StandInRule standIn, String token) {
		AppInfo info = new AppInfo();
		info.setActivated(true);
		info.setApiServer1Addr("api.service.example");
		info.setApiServerPort(443);
		info.setAccountId(ACCOUNT);
		info.setAccessToken(token);
		// The info is committed before run() builds the activity, because setUp calls activate
		// first.
		AppDataMgr.commitAppInfo(RuntimeEnvironment.getApplication(), info);
		standIn.server().state().addAccount(ACCOUNT, token);
	}

	/** Clicks start and lets the main looper run until the screen shows the end of the run. */
	static DataQualityTestActivity run() throws InterruptedException {
		DataQualityTestActivity a = Robolectric.buildActivity(DataQualityTestActivity.class).setup().get();
		View text2 = a.findViewById(R.id.main_other_data_quality_test_text2);
		a.findViewById(R.id.main_other_data_quality_test_button).performClick();
		// The deadline keeps a stuck run from looping forever; it then fails at the visibility
		// assertion below.
		long deadline = System.currentTimeMillis() + 60_000;
		while (text2.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
			// idle() runs the tasks queued on the main looper, such as results posted from worker
			// threads. The short sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle flushes any UI updates posted along with the visibility change.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the run ended", View.VISIBLE, text2.getVisibility());
		return a;
	}

	@Before
	public void setUp() {
		activate(standIn, "token-" + System.nanoTime());
	}

	@Test
	public void runsAllTestsAndShowsTheScoreThatTheServerGaveForThePostedResults() throws Exception {
		DataQualityTestActivity a = run();

		List<Map<String, Object>> posted = standIn.server().state().dataQualityResults();
		// Exactly one post means the run sent its results once.
		assertEquals(1, posted.size());
		Map<String, Object> r = posted.get(0);
		assertEquals(ACCOUNT, r.get("username"));
		assertEquals("dsip_belremex_hk", r.get("operatorId"));
		assertEquals("127.0.0.1", r.get("publicIP"));
		for (String test : new String[] {"udpDelayResult", "jitterDownResult", "bandwidthUpResult", "bandwidthDownResult"})
			assertTrue(test, r.get(test) instanceof Map);
		// the stand-in paces the down stream at 4 Mbit/s; the app measures it from the arrival times
		double down = ((Number) ((Map<?, ?>) r.get("bandwidthDownResult")).get("resultVal")).doubleValue();
		assertTrue("down " + down, down > 3_000_000 && down < 5_000_000);
		assertEquals(0.0, ((Number) ((Map<?, ?>) r.get("jitterDownResult")).get("packetLost")).doubleValue(), 0);

		int overall = ((Number) ((Map<?, ?>) r.get("score")).get("overallScore")).intValue();
		// An overall score of 4 maps to H1 and green, 3 to H2 and yellow, and any other value to
		// H3 and red. The expected text is that string formatted with the app name.
		int text = overall == 4 ? R.string.string_others_data_test_OverallScore_H1
				: overall == 3 ? R.string.string_others_data_test_OverallScore_H2 : R.string.string_others_data_test_OverallScore_H3;
		int image = overall == 4 ? R.drawable.data_quality_green_result
				: overall == 3 ? R.drawable.data_quality_yellow_result : R.drawable.data_quality_red_result;
		assertEquals(String.format(a.getString(text), a.getString(R.string.string_app_name)),
				((TextView) a.findViewById(R.id.main_other_data_quality_test_text1)).getText().toString());
		assertEquals(image, drawableOf(a, R.id.main_other_data_quality_test_background));
		assertEquals(R.drawable.data_quality_test_progress_100pc, drawableOf(a, R.id.main_other_data_quality_test_image));
		assertEquals("Hong Kong", ((TextView) a.findViewById(R.id.main_other_data_quality_test_server_location)).getText().toString());
		// Zero open sessions means the run closed every session it opened on the test server.
		assertEquals(0, standIn.server().testServer().openSessions());
	}

	static int drawableOf(DataQualityTestActivity a, int imageViewId) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
		// compared with R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}
}
