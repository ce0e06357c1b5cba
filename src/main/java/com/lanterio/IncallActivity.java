/*
 * Shows the core's current call: the other party's name and number, a timer once the call is
 * answered, and speaker and hang-up buttons. onResume registers for call events and rereads the
 * call's state. onPause unregisters, so changes made while the screen is hidden are only picked up
 * on the next resume. Events for this call start the timer on Connected and close the screen on
 * end, error or release.
 */
package com.lanterio;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.lanterio.UIUtility.InsetConfiguration;
import com.lanterio.UIUtility.InsetUsage;
import com.lanterio.contact.ContactUtility;
import com.lanterio.ui.IncallAddressText;
import com.lanterio.ui.IncallNumpad;

import hk.belremex.dialer.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * In-call screen for the current call: the other party, the call time once answered, a numpad
 * whose keys send DTMF into the call, the speaker switch and hang up. It closes when the call ends.
 */
public class IncallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {

	private LinphoneCall mCall;
	private TextView mNameView;
	private TextView mNumberView;
	private Chronometer mTimerView;
	private View mSpeakerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as the call screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main_incall_layout);

		mNameView = (TextView) findViewById(R.id.incall_caller_name);
		mNumberView = (TextView) findViewById(R.id.incall_caller_number);
		mTimerView = (Chronometer) findViewById(R.id.incall_timer);
		mSpeakerView = findViewById(R.id.incall_speaker);
		mSpeakerView.setOnClickListener(this);
		findViewById(R.id.incall_hangup).setOnClickListener(this);
		// The typed digits show in the address field; the keys send them as DTMF.
		((IncallNumpad) findViewById(R.id.incall_numpad)).setAddressWidget((IncallAddressText) findViewById(R.id.incall_address));

		UIUtility.handleInsets(findViewById(R.id.incall_top_layout), new InsetConfiguration(InsetUsage.PADDING, InsetUsage.MARGIN, InsetUsage.MARGIN, InsetUsage.MARGIN));
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneManager.addListener(this);

		// The core is null when the manager has not been created or is destroyed; with no call,
		// the screen closes.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		mCall = lc == null ? null : lc.getCurrentCall();
		if (mCall == null) {
			Log.e(this, "Couldn't find the current call");
			finish();
			return;
		}

		// On-net users carry an "ON" prefix: "ON85212345678" shows as "+85212345678".
		LinphoneAddress address = mCall.getRemoteAddress();
		String number = address.getUserName();
		// Only a leading "ON" is removed, and a plus is added only if none follows it, so
		// "ON+85212345678" keeps its single plus.
		if (number.startsWith("ON")) {
			number = number.replaceFirst("ON", "");
			if (!number.startsWith("+")) {
				number = "+" + number;
			}
		}
		String name = address.getDisplayName();
		// TextUtils.isEmpty covers a null display name too; when the contact lookup also finds
		// nothing, the name field stays empty.
		if (TextUtils.isEmpty(name)) {
			name = ContactUtility.getNameViaPhone(getContentResolver(), number);
		}
		mNameView.setText(TextUtils.isEmpty(name) ? "" : name);
		mNumberView.setText(number);
		mSpeakerView.setSelected(lc.isSpeakerEnabled());

		LinphoneCall.State state = mCall.getState();
		// A call that is still ringing or dialling hides the timer until the Connected event
		// arrives.
		if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
			startTimer();
		} else {
			mTimerView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		mTimerView.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.incall_speaker) {
			LinphoneCore lc = LinphoneManager.getLc();
			// The button state is read back from the core after toggling, so it shows what the
			// core actually reports.
			lc.enableSpeaker(!lc.isSpeakerEnabled());
			mSpeakerView.setSelected(lc.isSpeakerEnabled());
		} else if (id == R.id.incall_hangup) {
			// The screen closes at once instead of waiting for the CallEnd event.
			LinphoneManager.getInstance().terminateCall();
			finish();
		}
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// Calls are compared by reference, so events for any other call are ignored.
		if (call != mCall) {
			return;
		}
		if (state == LinphoneCall.State.Connected) {
			startTimer();
		} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
			finish();
		}
	}

	/**
	 * The call time counts from the answer.
	 */
	private void startTimer() {
		// The base is set back by the call's duration in seconds. At elapsedRealtime 500000 ms
		// with a 90 s call, the base is 410000 and the timer shows 01:30, not 00:00.
		mTimerView.setBase(SystemClock.elapsedRealtime() - mCall.getDuration() * 1000L);
		mTimerView.setVisibility(View.VISIBLE);
		mTimerView.start();
	}
}
