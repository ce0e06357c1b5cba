/*
 * Shows a full-screen prompt for an incoming SIP call that can appear over the lock screen and
 * answer or decline it. On each resume it registers for call-state events, picks the first call
 * still ringing, and finishes if there is none. It then fills the caller's name, number and photo,
 * and picks an on-net or normal colour scheme. The buttons and the back and home keys answer or
 * decline through the shared LinphoneManager core. A screen-off broadcast and the volume or power
 * keys silence the ringing without answering. The listener added in onResume is removed in
 * onPause, and the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.lanterio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanterio.UIUtility.InsetConfiguration;
import com.lanterio.UIUtility.InsetUsage;
import com.lanterio.contact.ContactUtility;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.Reason;

public class IncomingCallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {

	private LinphoneCall mCall;
	private TextView mNameView;
	private TextView mNumberView;
	private ImageView mDirectionView;
	private TextView mStatusView;
	private ImageView mPictureView;
	private ImageView mPictureFrameView;
	private Bitmap bitmapUnknown;
	private View container;

	/**
	 * Turning the screen off silences the ring but leaves the call pending.
	 */
	private BroadcastReceiver screenoffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				LinphoneManager.getInstance().stopRingButNotAnswer();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main_incoming_layout);

		bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
		container = (ViewGroup) findViewById(R.id.main_incoming_top_layout);
		mNameView = (TextView) findViewById(R.id.incoming_caller_name);
		mNumberView = (TextView) findViewById(R.id.incoming_caller_number);
		mPictureView = (ImageView) findViewById(R.id.incoming_picture);
		mPictureFrameView = (ImageView) findViewById(R.id.incoming_picture_frame);
		mStatusView = (TextView) findViewById(R.id.incoming_status_text);
		mDirectionView = (ImageView) findViewById(R.id.incoming_direction);

		// These flags turn the screen on and show the prompt above the keyguard, so the call can
		// be handled without unlocking.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		findViewById(R.id.incoming_call_answer_button).setOnClickListener(this);
		findViewById(R.id.incoming_call_reject_button).setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean enableEncryption = prefs.getBoolean(getString(com.lanterio.main.R.string.pref_sip_encrypt_key), getResources().getBoolean(com.lanterio.main.R.bool.pref_sip_encrypt_default));
		View v = findViewById(R.id.incoming_encryption);
		if (enableEncryption) {
			v.setVisibility(View.GONE);
		}else{
			v.setVisibility(View.GONE);
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		WaviUtils.registerReceiverExported(this, screenoffReceiver, filter);
		super.onCreate(savedInstanceState);
		UIUtility.handleInsets(findViewById(R.id.main_incoming_top_layout), new InsetConfiguration(InsetUsage.PADDING, InsetUsage.MARGIN, InsetUsage.MARGIN, InsetUsage.MARGIN));

		if (Build.VERSION.SDK_INT >= 29) {
			getWindow().setNavigationBarContrastEnforced(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		LinphoneManager.addListener(this);

		// Cleared on every resume so a call from an earlier visit is never reused. Only the first
		// call found in IncomingReceived or CallIncomingEarlyMedia is taken.
		mCall = null;
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			for (LinphoneCall call : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
				if (State.IncomingReceived == call.getState() || State.CallIncomingEarlyMedia == call.getState()) {
					mCall = call;
					break;
				}
			}
		}

		if (mCall == null) {
			Log.e(this, "Couldn't find incoming call");
			finish();
			return;
		}

		LinphoneAddress address = mCall.getRemoteAddress();
		// When the SIP address has no display name, the contacts are looked up by user name, and
		// the result is written back onto the address.
		if (address.getDisplayName() == null) {
			address.setDisplayName(ContactUtility.getNameViaPhone(getContentResolver(), address.getUserName()));
		}
		String number = address.getDisplayName();
		// An empty name or the literal "anonymous" leaves the name line blank, with the number
		// still shown below.
		if (TextUtils.isEmpty(number) || number.equals("anonymous")) {
			mNameView.setText("");
		} else {
			mNameView.setText(number);
		}
		String userName = address.getUserName();
		
		// A call is on-net if the user name starts with "ON" or the remote params carry the header
		// onnet=true. A null user name or a missing header throws inside the try, and isOnNet
		// stays false.
		boolean isOnNet = false;
		try{
			isOnNet = userName.startsWith("ON");
		}catch(Exception x){}
		
		if(!isOnNet)
		{
			try{
				isOnNet = (mCall.getRemoteParams().getCustomHeader("onnet").equals("true"));
			}catch(Exception x){}
		}

		if (isOnNet) {
			// "ON85212345678" becomes "+85212345678". replaceFirst removes the first "ON" anywhere
			// in the name, and a name flagged only by the header, such as "85212345678", just
			// gains the "+".
			userName = userName.replaceFirst("ON", "");
			if (!userName.startsWith("+")) {
				userName = "+" + userName;
			}
			mNumberView.setText(userName);
			mNameView.setTextColor(getResources().getColor(R.color.color_white));
			mNumberView.setTextColor(getResources().getColor(R.color.color_white));
			mStatusView.setTextColor(getResources().getColor(R.color.color_white));
			mDirectionView.setImageResource(R.drawable.incall_onnet_logo);
			String phone = userName;
			Bitmap contactBitmap = ContactUtility.getBitmapViaPhoneLarge(getApplicationContext(), getContentResolver(), phone, bitmapUnknown);
			// The check is by reference against the fallback bitmap passed in, so a returned
			// fallback shows the stock unknown-contact drawable.
			if (contactBitmap == bitmapUnknown)
			{
				mPictureView.setImageResource(R.drawable.contact_unknown);
				mPictureFrameView.setImageResource(R.drawable.incall_onnet_knownperson_frame);
			}else{
				mPictureView.setImageBitmap(contactBitmap);
				mPictureFrameView.setImageResource(R.drawable.incall_onnet_knownperson_frame);
			}

			container.setBackgroundColor(getResources().getColor(R.color.green1));
		} else {
			mNumberView.setText(userName);
			mStatusView.setTextColor(getResources().getColor(R.color.green2));
			mNumberView.setTextColor(getResources().getColor(R.color.black1));
			mNameView.setTextColor(getResources().getColor(R.color.black1));
			mDirectionView.setImageResource(R.drawable.incall_logo);
			String phone = userName;
			Bitmap contactBitmap = ContactUtility.getBitmapViaPhoneLarge(getApplicationContext(), getContentResolver(), phone, bitmapUnknown);
			if (contactBitmap == bitmapUnknown)
			{
				mPictureView.setImageResource(R.drawable.contact_unknown);
				mPictureFrameView.setImageResource(R.drawable.incall_knownperson_frame);
			}else{
				mPictureView.setImageBitmap(contactBitmap);
				mPictureFrameView.setImageResource(R.drawable.incall_knownperson_frame);
			}

			container.setBackgroundColor(getResources().getColor(R.color.color_white));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with addListener in onResume, so state changes are only received while the
		// activity is in front.
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenoffReceiver);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each button acts on mCall and then finishes, so the prompt closes whether or not
		// accepting succeeded.
		if (id == R.id.incoming_call_answer_button) {
			answer();
			finish();
		} else if (id == R.id.incoming_call_reject_button) {
			decline();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (LinphoneManager.isInstanciated()) {
			// Back and home decline, then still reach super.onKeyDown, where back also closes the
			// activity. Volume and power only stop the ringing, and returning true consumes the
			// key.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
				decline();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_POWER) {
				LinphoneManager.getInstance().stopRingButNotAnswer();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {
		// Only the end of the displayed call closes the prompt. When any call's streams start
		// running, the core's current speaker setting is applied again.
		if (call == mCall && State.CallEnd == state) {
			finish();
		}

		if (state == State.StreamsRunning) {
			LinphoneManager.getLc().enableSpeaker(LinphoneManager.getLc().isSpeakerEnabled());
		}
	}

	private void decline() {
		// Declines with Reason.Busy.
		LinphoneManager.getLc().declineCall(mCall, Reason.Busy);
	}

	private void answer() {
		// The call params start from those the core builds for mCall. Whatever the video branch
		// chooses, the later setVideoEnabled(false) leaves video off in the params that are
		// accepted.
		LinphoneCallParams params = LinphoneManager.getLc().createCallParams(mCall);

		if (mCall != null && mCall.getRemoteParams() != null && mCall.getRemoteParams().getVideoEnabled() && LinphoneManager.isInstanciated() && LinphoneManager.getInstance().isAutoAcceptCamera()) {
			params.setVideoEnabled(true);
		} else {
			params.setVideoEnabled(false);
		}
		params.setVideoEnabled(false);
		// If the connection does not count as high bandwidth, low-bandwidth mode is requested for
		// the call.
		if (!LinphoneUtils.isHightBandwidthConnection(this)) {
			params.enableLowBandwidth(true);
			Log.d(this, "Low bandwidth enabled in call params");
		}

		// If accepting fails, a toast is shown. If it succeeds, the in-call screen opens only when
		// the main activity instance exists.
		if (!LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
			Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
		} else {
			// Only start the in-call activity once the call has been accepted
			if (!MainActivityNew.isInstanciated())
				return;
			MainActivityNew.instance().startIncallActivity(mCall);
		}
	}
}
