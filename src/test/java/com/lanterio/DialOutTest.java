package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import hk.belremex.dialer.start.Services;
import standin.StandInRule;

/** Dial out from the dial pad: the in-call screen, DTMF, speaker, hang up, the history row; refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Services.class)
public class DialOutTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	@After
	public void tearDown() throws Exception {
		stop();
	}

	@Test
	public void dialPad_call_incall_dtmf_hangUp_historyRow() throws Exception {
		ActivityController<MainActivityNew> main = start(standIn.server());
		MainActivityNew a = main.get();
		TextView field = a.findViewById(R.id.main_dialer_address);
		assertTrue(a.findViewById(R.id.main_dialer_erase_button).performLongClick());
		assertTrue(a.findViewById(R.id.main_dialer_numpad).findViewWithTag("0").performLongClick());
		dial(a, "852912345678");
		click(a, R.id.main_dialer_erase_button);
		assertEquals("+85291234567", field.getText().toString());
		click(a, R.id.main_dialer_call_button);
		IncallActivity call = open(IncallActivity.class);
		FarEnd.answer();
		until("connected", () -> state() == LinphoneCall.State.StreamsRunning);
		((android.view.View) call.findViewById(R.id.incall_numpad)).findViewWithTag("5").performClick();
		click(call, R.id.incall_speaker);
		click(call, R.id.incall_hangup);
		assertEquals("outgoing +85291234567", historyRow());
		assertTrue(call.isFinishing());
		assertEquals("5", FarEnd.dtmf());
		assertTrue(FarEnd.getCore().isSpeakerEnabled());
		// an empty field and the call button: the last number comes back, no call
		assertTrue(a.findViewById(R.id.main_dialer_erase_button).performLongClick());
		click(a, R.id.main_dialer_call_button);
		assertEquals("+85291234567", field.getText().toString());
		assertEquals(0, FarEnd.getCore().getCallsNb());
	}
}
