package com.lanterio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanterio.im.util.IMUtility;
import com.lanterio.main.R;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

/**
 * Owns the SIP core. It loads the account that AppDataMgr.commitLinphoneConfig wrote, registers
 * while the connect mode is on, places and answers calls, rings, writes the call history and passes
 * the core's events to the listeners on the main thread. WaviPhoneService creates and destroys it.
 */
public class LinphoneManager implements LinphoneCoreListener {

	/**
	 * The SIP account settings are missing.
	 */
	public static class LinphoneConfigException extends Exception {
		public LinphoneConfigException(String message) {
			super(message);
		}
	}

	private static final int ITERATE_INTERVAL_MS = 20;
	private static final String CALL_FAIL_SOUND_FILE = "call_fail.wav";
	/**
	 * The registrar's answer when it does not know the account.
	 */
	private static final String REGISTRATION_FORBIDDEN = "Forbidden";
	private static final long[] RING_VIBRATION = {0, 1000, 1000};

	private static LinphoneManager instance;
	/**
	 * False while a GSM call rings or is active; it is kept without a manager too.
	 */
	private static boolean sGsmIdle = true;
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();

	private final Context mContext;
	private final SharedPreferences mPref;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mCallFailSoundFile;
	private final Map<LinphoneCall, CallRecord> mCallRecords = new HashMap<LinphoneCall, CallRecord>();
	private LinphoneCore mLc;
	private boolean mDestroyed;
	private boolean mConfigLoaded;
	private Ringtone mRingtone;
	private Vibrator mVibrator;
	private int mMessageCount;

	private final Runnable mIterate = new Runnable() {
		@Override
		public void run() {
			if (!mDestroyed) {
				mLc.iterate();
				mHandler.postDelayed(this, ITERATE_INTERVAL_MS);
			}
		}
	};

	/**
	 * What the history row of a call needs and the call itself does not tell.
	 */
	private static class CallRecord {
		final boolean incoming;
		final long startTime = System.currentTimeMillis();
		boolean answered;

		CallRecord(boolean incoming) {
			this.incoming = incoming;
		}
	}

	private LinphoneManager(Context c) {
		mContext = c;
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
		mCallFailSoundFile = c.getFilesDir().getAbsolutePath() + "/" + CALL_FAIL_SOUND_FILE;
	}

	/**
	 * Creates the manager and its core once; later calls return the same manager.
	 */
	public static synchronized LinphoneManager createAndStart(Context c) {
		if (instance == null) {
			LinphoneManager manager = new LinphoneManager(c.getApplicationContext());
			manager.copyIfNotExist(R.raw.call_fail, manager.mCallFailSoundFile);
			manager.mLc = LinphoneCoreFactory.instance().createLinphoneCore(manager, manager.mContext);
			manager.mLc.setNetworkReachable(WaviUtils.haveNetworkConnection(manager.mContext));
			manager.mHandler.postDelayed(manager.mIterate, ITERATE_INTERVAL_MS);
			instance = manager;
		}
		return instance;
	}

	/**
	 * Ends the calls and stops the core. The manager is gone afterwards.
	 */
	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		instance.mDestroyed = true;
		instance.mHandler.removeCallbacks(instance.mIterate);
		instance.stopRinging();
		instance.mLc.destroy();
		instance = null;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Null before WaviPhoneService has created the manager.
	 */
	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	public static synchronized LinphoneCore getLc() {
		return instance == null ? null : instance.mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null || instance.mDestroyed ? null : instance.mLc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	public static void setGsmIdle(boolean gsmIdle) {
		sGsmIdle = gsmIdle;
	}

	public static boolean isProximitySensorNearby(SensorEvent event) {
		return IMUtility.isProximitySensorNearby(event);
	}

	// ---- account and registration

	/**
	 * Loads the account once, then registers when the connect mode is on. With refresh a
	 * registration that is already up is renewed too.
	 */
	public void initialInitFromConf(boolean refresh) throws LinphoneConfigException {
		if (!mConfigLoaded) {
			initFromConf();
		}
		if (isConnectOn() && (refresh || getRegistrationState() != LinphoneCore.RegistrationState.RegistrationOk)) {
			performSIPregister();
		}
	}

	/**
	 * Gives the core the account from the SIP preferences, with registration off, and the
	 * microphone and playback gains.
	 */
	public void initFromConf() throws LinphoneConfigException {
		String username = getPrefString(R.string.pref_username_key, null);
		String password = getPrefString(R.string.pref_passwd_key, null);
		String domain = getPrefString(R.string.pref_domain_key, null);
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
			throw new LinphoneConfigException("No SIP account configured");
		}
		String proxy = getPrefString(R.string.pref_proxy_key, domain);
		String transportKey = getPrefString(R.string.pref_transport_key, mContext.getString(R.string.pref_transport_udp_key));
		String transport = "udp";
		if (transportKey.equals(mContext.getString(R.string.pref_transport_tcp_key))) {
			transport = "tcp";
		} else if (transportKey.equals(mContext.getString(R.string.pref_transport_tls_key))) {
			transport = "tls";
		}
		boolean srtp = mContext.getString(R.string.pref_media_encryption_key_srtp).equals(getPrefString(R.string.pref_media_encryption_key, null));

		LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
		try {
			LinphoneProxyConfig cfg = factory.createProxyConfig("sip:" + username + "@" + domain, "sip:" + proxy + ";transport=" + transport, null, false);
			mLc.clearProxyConfigs();
			mLc.clearAuthInfos();
			mLc.addAuthInfo(factory.createAuthInfo(username, password, null, domain));
			mLc.setMediaEncryption(srtp ? LinphoneCore.MediaEncryption.SRTP : LinphoneCore.MediaEncryption.None);
			mLc.addProxyConfig(cfg);
			mLc.setDefaultProxyConfig(cfg);
		} catch (LinphoneCoreException e) {
			throw new LinphoneConfigException(e.getMessage());
		}

		AppInfo info = AppDataMgr.getAppInfo(mContext);
		setMicGain(mPref.getInt(mContext.getString(R.string.pref_volume_adjustment_level_key), Integer.parseInt(mContext.getString(R.string.pref_volume_adjustment_level_default))), info);
		setPlaybackGain(mPref.getInt(mContext.getString(R.string.pref_playback_level_key), Integer.parseInt(mContext.getString(R.string.pref_playback_level_default))), info);
		mConfigLoaded = true;
	}

	public void performSIPregister() {
		LinphoneProxyConfig cfg = mLc.getDefaultProxyConfig();
		if (cfg == null) {
			Log.w("No SIP account to register");
			return;
		}
		cfg.enableRegister(true);
		mLc.refreshRegisters();
	}

	/**
	 * Unregisters. With exit the calls are ended too, as the app is closing; with removeAccount
	 * the account is dropped and the next initialInitFromConf loads it again.
	 */
	public void performSIPunregisterAndExit(boolean exit, boolean removeAccount) {
		if (exit) {
			mLc.terminateAllCalls();
		}
		LinphoneProxyConfig cfg = mLc.getDefaultProxyConfig();
		if (cfg != null) {
			cfg.enableRegister(false);
			mLc.refreshRegisters();
		}
		if (removeAccount) {
			mLc.clearProxyConfigs();
			mLc.clearAuthInfos();
			mConfigLoaded = false;
		}
	}

	public void onServiceModeChanged(boolean autoConnect) {
		if (autoConnect) {
			if (!mConfigLoaded) {
				try {
					initFromConf();
				} catch (LinphoneConfigException e) {
					Log.e(e, "Cannot connect");
					return;
				}
			}
			performSIPregister();
		} else {
			performSIPunregisterAndExit(false, false);
		}
	}

	/**
	 * The wifi-only choice changed: the network may now count as gone or back.
	 */
	public void onConnectionModeChanged() {
		onNetworkStatusChange();
	}

	/**
	 * The SIP encryption choice changed: the transport is chosen again and the account reloaded.
	 */
	public void onEncryptionModeChanged() {
		AppDataMgr.commitLinphoneConfig(mContext, AppDataMgr.getAppInfo(mContext));
		try {
			initFromConf();
		} catch (LinphoneConfigException e) {
			Log.e(e, "Cannot reload the SIP account");
			return;
		}
		if (isConnectOn()) {
			performSIPregister();
		}
	}

	public void onNetworkStatusChange() {
		boolean connected = WaviUtils.haveNetworkConnection(mContext);
		Log.d("Network " + (connected ? "up" : "down"));
		mLc.setNetworkReachable(connected);
		if (connected) {
			if (MainActivityNew.isInstanciated()) {
				MainActivityNew.instance().dismissConnectErrorDialog();
			}
			if (isConnectOn() && mConfigLoaded) {
				performSIPregister();
			}
		} else if (MainActivityNew.isInstanciated()) {
			MainActivityNew.instance().displayConnectErrorDialog();
		}
	}

	/**
	 * Connect mode: automatic connect, or the manual connect toggle on.
	 */
	private boolean isConnectOn() {
		return mPref.getBoolean(mContext.getString(R.string.pref_service_mode_actual), mContext.getResources().getBoolean(R.bool.pref_connect_auto_default))
				|| mPref.getBoolean(mContext.getString(R.string.pref_last_manual_mode_on), false);
	}

	private LinphoneCore.RegistrationState getRegistrationState() {
		LinphoneProxyConfig cfg = mLc.getDefaultProxyConfig();
		return cfg == null ? LinphoneCore.RegistrationState.RegistrationNone : cfg.getState();
	}

	// ---- calls

	/**
	 * Calls the number at the account's domain. The number is kept as the last one dialled. False
	 * when there is no network or the core refuses the call.
	 */
	public boolean newOutgoingCall(Context context, String number, String displayName) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		mPref.edit().putString(mContext.getString(R.string.pref_last_call_key), number).commit();
		if (!WaviUtils.haveNetworkConnection(mContext)) {
			if (MainActivityNew.isInstanciated()) {
				MainActivityNew.instance().displayConnectErrorDialog();
			}
			return false;
		}
		LinphoneProxyConfig cfg = mLc.getDefaultProxyConfig();
		if (cfg == null) {
			Log.w("No SIP account to call from");
			return false;
		}
		String to = "sip:" + number.replaceAll("[\\s\\-()]", "") + "@" + cfg.getDomain();
		try {
			LinphoneCall call = mLc.invite(to);
			if (!TextUtils.isEmpty(displayName)) {
				call.getRemoteAddress().setDisplayName(displayName);
			}
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(e, "Cannot call " + to);
			return false;
		}
	}

	/**
	 * Answers the first ringing incoming call. False when none rings.
	 */
	public boolean acceptCallIfIncomingPending() throws LinphoneCoreException {
		for (LinphoneCall call : mLc.getCalls()) {
			if (call.getState() == LinphoneCall.State.IncomingReceived) {
				mLc.acceptCall(call);
				return true;
			}
		}
		return false;
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		try {
			mLc.acceptCallWithParams(call, params);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(e, "Cannot accept the call");
			return false;
		}
	}

	/**
	 * Hangs up the current call, if any.
	 */
	public void terminateCall() {
		LinphoneCall call = mLc.getCurrentCall();
		if (call != null) {
			mLc.terminateCall(call);
		}
	}

	/**
	 * Plays the key tone unless the system setting for dial pad tones is off.
	 */
	public void playDtmf(ContentResolver r, char dtmf) {
		try {
			if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING) == 0) {
				return;
			}
		} catch (Settings.SettingNotFoundException e) {
		}
		mLc.playDtmf(dtmf, -1);
	}

	public void stopRingButNotAnswer() {
		stopRinging();
	}

	/**
	 * The app has no video.
	 */
	public boolean isAutoAcceptCamera() {
		return false;
	}

	public String getCallFailSoundFile() {
		return mCallFailSoundFile;
	}

	/**
	 * level is the position in the settings list, loudest first: position 0 is two gain units
	 * above the default, position 2 the default.
	 */
	public void setMicGain(int level, AppInfo info) {
		mLc.setMicrophoneGain(info.getMicGainDefault() + (2 - level) * info.getMicGainUnit());
	}

	public void setPlaybackGain(int level, AppInfo info) {
		mLc.setPlaybackGain(info.getPlaybackGainDefault() + (2 - level) * info.getPlaybackGainUnit());
	}

	// ---- core events, on the main thread

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		Log.d("Call state " + state + " (" + message + ")");
		if (state == LinphoneCall.State.IncomingReceived) {
			mCallRecords.put(call, new CallRecord(true));
			if (!sGsmIdle) {
				// A GSM call is up: the caller hears busy and the screens never see the call.
				lc.declineCall(call, Reason.Busy);
				return;
			}
			startRinging();
		} else if (state == LinphoneCall.State.OutgoingInit) {
			mCallRecords.put(call, new CallRecord(false));
		} else if (state == LinphoneCall.State.Connected) {
			stopRinging();
			CallRecord record = mCallRecords.get(call);
			if (record != null) {
				record.answered = true;
			}
		} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			stopRinging();
			CallRecord record = mCallRecords.remove(call);
			if (record != null) {
				writeCallHistory(call, record);
			}
		}
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
			}
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
		Log.d("Registration state " + state + " (" + message + ")");
		if (MainActivityNew.isInstanciated()) {
			if (state == LinphoneCore.RegistrationState.RegistrationOk) {
				MainActivityNew.instance().dismissConnectErrorDialog();
			} else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
				if (REGISTRATION_FORBIDDEN.equals(message)) {
					MainActivityNew.instance().displayRegisterErrorDialog();
				} else {
					MainActivityNew.instance().displayConnectErrorDialog();
				}
			}
		}
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) listener).onRegistrationStateChanged(state);
			}
		}
	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatMessage message) {
		int id = ++mMessageCount;
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnMessageReceivedListener) {
				((LinphoneSimpleListener.LinphoneOnMessageReceivedListener) listener).onMessageReceived(message.getFrom(), message, id);
			}
		}
	}

	/**
	 * One row per call: outgoing; incoming when answered; rejected when declined here; otherwise
	 * missed, which shows a badge. On-net callers keep the "ON" prefix the rows show them by.
	 */
	private void writeCallHistory(LinphoneCall call, CallRecord record) {
		String number = call.getRemoteAddress().getUserName();
		if (TextUtils.isEmpty(number)) {
			number = "anonymous";
		} else if (record.incoming && !number.startsWith("ON") && call.getRemoteParams() != null
				&& "true".equals(call.getRemoteParams().getCustomHeader("onnet"))) {
			number = "ON" + number;
		}
		String type;
		if (!record.incoming) {
			type = "outgoing";
		} else if (record.answered) {
			type = "incoming";
		} else if (call.getReason() != Reason.None) {
			type = "rejected";
		} else {
			type = "missed";
		}
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("phone_num", number);
		cv.put("start_time", record.startTime);
		cv.put("end_time", System.currentTimeMillis());
		cv.put("show_badge", type.equals("missed") ? 1 : 0);
		mContext.getContentResolver().insert(CallHistoryProvider.CONTENT_URI, cv);
		if (type.equals("missed")) {
			WaviService.syncAppBadge(mContext);
		}
	}

	// ---- ringing

	private void startRinging() {
		stopRinging();
		if (mPref.getBoolean(mContext.getString(R.string.pref_vibrate_key), mContext.getResources().getBoolean(R.bool.pref_vibrate_default))) {
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator.vibrate(RING_VIBRATION, 1);
		}
		try {
			// The settings keep a content URI or a file path.
			String ringtone = mPref.getString(mContext.getString(R.string.pref_ringtone_key), null);
			Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
			if (!TextUtils.isEmpty(ringtone)) {
				uri = ringtone.startsWith("/") ? Uri.fromFile(new File(ringtone)) : Uri.parse(ringtone);
			}
			Ringtone r = RingtoneManager.getRingtone(mContext, uri);
			r.play();
			mRingtone = r;
		} catch (Exception e) {
			Log.e(e, "Cannot play the ringtone");
		}
	}

	private void stopRinging() {
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	private String getPrefString(int key, String defaultValue) {
		return mPref.getString(mContext.getString(key), defaultValue);
	}

	private void copyIfNotExist(int resourceId, String target) {
		File file = new File(target);
		if (file.exists()) {
			return;
		}
		// both streams are closed before the catch runs, so a partial copy can be deleted
		try (InputStream in = mContext.getResources().openRawResource(resourceId);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e(e, "Cannot copy " + target);
			file.delete();
		}
	}
}
