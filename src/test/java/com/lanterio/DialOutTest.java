/*
 * Places outgoing calls from the dial pad to a FarEnd peer. One test follows a call through the
 * in-call screen (timer, DTMF, speaker, hang-up) to its history row. The other test checks the
 * busy, declined and not-found outcomes. CallsApp helpers start the main activity, click views,
 * poll with until() and read the call state. errorDialog waits on Robolectric's latest dialog, so
 * the dialogs are checked in the order the test raises them.
 */
package com.lanterio;

import static com.lanterio.CallsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
		MainActivityNew a = start(standIn.server()).get();
		TextView field = a.findViewById(R.id.main_dialer_address);
		// The assertion below shows the effect of this setup: after the field is cleared, the
		// long-pressed 0 gives the leading "+", and one erase click then removes the last of the
		// twelve dialed digits.
		assertTrue(a.findViewById(R.id.main_dialer_erase_button).performLongClick());
		assertTrue(a.findViewById(R.id.main_dialer_numpad).findViewWithTag("0").performLongClick());
		dial(a, "852912345678");
		click(a, R.id.main_dialer_erase_button);
		assertEquals("+85291234567", field.getText().toString());
		click(a, R.id.main_dialer_call_button);
		IncallActivity call = open(IncallActivity.class);
		settle();
		// The answer comes only after the in-call screen is open and settled, and the timer is
		// read only once the call reaches StreamsRunning.
		FarEnd.answer();
		until("connected", () -> state() == LinphoneCall.State.StreamsRunning);
		// the call time runs from the answer
		TextView time = call.findViewById(R.id.incall_timer);
		until("call time shows", () -> time.getVisibility() == android.view.View.VISIBLE);
		// the window manager shows the window (Robolectric's leaves it hidden, so the time would not run)
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(call.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		settle();
		// Idling the main looper for 62 seconds leaves the timer at 01:01 or 01:02, depending on
		// where inside the first second it started. The regex accepts both, and the message shows
		// the actual text if the match fails.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(62));
		assertTrue(time.getText().toString(), time.getText().toString().matches("01:0[12]"));
		((android.view.View) call.findViewById(R.id.incall_numpad)).findViewWithTag("5").performClick();
		click(call, R.id.incall_speaker);
		click(call, R.id.incall_hangup);
		// historyRow gives the row's type and number joined by a space.
		assertEquals("outgoing +85291234567", historyRow("+85291234567"));
		assertTrue(call.isFinishing());
		assertEquals("5", FarEnd.dtmf());
		assertTrue(FarEnd.getCore().isSpeakerEnabled());
		// an empty field and the call button: the last number comes back, no call
		assertTrue(a.findViewById(R.id.main_dialer_erase_button).performLongClick());
		click(a, R.id.main_dialer_call_button);
		assertEquals("+85291234567", field.getText().toString());
		// A call count of 0 on FarEnd's core shows that the call button with an empty field sent
		// nothing to the peer.
		assertEquals(0, FarEnd.getCore().getCallsNb());
	}

	@Test
	public void busyDeclinedNotFound_showMessages_retryCallsAgain() throws Exception {
		MainActivityNew a = start(standIn.server()).get();
		call(a, "85291234567");
		// Each outcome has its own reaction. "Busy" offers a retry on the positive button, which
		// rings again. "No answer" after a decline is closed with the negative button. A number
		// that is not found shows only the "Call failed" toast.
		FarEnd.busy();
		AlertDialog d = errorDialog("Busy");
		// retry calls the same number again
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("ringing again", () -> state() == LinphoneCall.State.OutgoingRinging);
		settle();
		FarEnd.decline();
		errorDialog("No answer").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		call(a, "85299999999");
		FarEnd.notFound();
		until("not found toast", () -> "Call failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static AlertDialog errorDialog(String message) throws InterruptedException {
		// Matching the exact message text, and requiring the dialog to be showing, keeps an
		// earlier dialog still held as the latest one from satisfying a later wait.
		until(message + " dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
