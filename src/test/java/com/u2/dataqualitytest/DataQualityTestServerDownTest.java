package com.u2.dataqualitytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import hk.belremex.dialer.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;

/** The profile names a test server that is down: the run ends as failed, nothing is posted. */
@RunWith(RobolectricTestRunner.class)
public class DataQualityTestServerDownTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@Before
	public void setUp() {
		DataQualityTestActivityTest.activate(standIn, "token-down");
		// Only the test server is closed, and only after the account and token are registered.
		standIn.server().testServer().close();
	}

	@Test
	public void endsInTestFailed() throws Exception {
		DataQualityTestActivity a = DataQualityTestActivityTest.run();
		assertEquals(a.getString(R.string.string_others_data_test_fail),
				((TextView) a.findViewById(R.id.main_other_data_quality_test_text1)).getText().toString());
		assertEquals(R.drawable.data_quality_test_start_button, DataQualityTestActivityTest.drawableOf(a, R.id.main_other_data_quality_test_background));
		// An empty list shows that a failed run posts nothing.
		assertTrue(standIn.server().state().dataQualityResults().isEmpty());
	}
}
