/*
 * Stand-in for org.linphone.core.LinphoneCore of the Linphone Java API: a SIP core without audio
 * or network. It keeps the accounts, the registration and the calls in memory; every change is
 * queued and reported to the listener by iterate(), which the app calls on a timer. The far end
 * of the calls is steered through FarEnd. A registration succeeds when the proxy's host name
 * resolves and the account has credentials.
 */
package org.linphone.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	public enum MediaEncryption {
		None, SRTP
	}

	private final LinphoneCoreListener listener;
	private final List<Runnable> pending = new ArrayList<Runnable>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private LinphoneProxyConfig defaultProxyConfig;
	private LinphoneCall currentCall;
	private boolean networkReachable = true;
	private boolean speakerEnabled;
	private MediaEncryption mediaEncryption = MediaEncryption.None;
	private float microphoneGain;
	private float playbackGain;

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
		FarEnd.attach(this);
	}

	/**
	 * Reports the queued changes to the listener, in order, on the calling thread.
	 */
	public void iterate() {
		List<Runnable> due;
		synchronized (this) {
			if (pending.isEmpty()) {
				return;
			}
			due = new ArrayList<Runnable>(pending);
			pending.clear();
		}
		for (Runnable r : due) {
			r.run();
		}
	}

	/**
	 * Only ends the calls and detaches from FarEnd; the real core also stops its SIP stack and
	 * frees its native resources.
	 */
	public void destroy() {
		terminateAllCalls();
		FarEnd.detach(this);
	}

	// ---- accounts and registration

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public synchronized void clearAuthInfos() {
		authInfos.clear();
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
		proxyConfigs.add(cfg);
		register(cfg);
	}

	/**
	 * A registered account is unregistered as it is removed.
	 */
	public synchronized void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.state == RegistrationState.RegistrationOk) {
				setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
			}
		}
		proxyConfigs.clear();
		defaultProxyConfig = null;
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	/**
	 * Registers each account whose registration is enabled and unregisters the others.
	 */
	public synchronized void refreshRegisters() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			register(cfg);
		}
	}

	/**
	 * Going offline drops the registrations; they come back with the next refreshRegisters.
	 */
	public synchronized void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
		if (!reachable) {
			for (LinphoneProxyConfig cfg : proxyConfigs) {
				if (cfg.state != RegistrationState.RegistrationNone) {
					setRegistrationState(cfg, RegistrationState.RegistrationNone, "Network unreachable");
				}
			}
		}
	}

	/**
	 * The outcome is decided locally: credentials match by user name alone, with realm and domain
	 * ignored, and the proxy's host only has to resolve. The real core sends a REGISTER and waits
	 * for the server's answer.
	 */
	private void register(LinphoneProxyConfig cfg) {
		if (!cfg.registerEnabled()) {
			if (cfg.state == RegistrationState.RegistrationOk) {
				setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
			}
			return;
		}
		if (!networkReachable) {
			return;
		}
		setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
		String user = LinphoneAddress.parse(cfg.getIdentity()).getUserName();
		boolean known = false;
		for (LinphoneAuthInfo info : authInfos) {
			if (user.equals(info.username) && info.password != null && info.password.length() > 0) {
				known = true;
			}
		}
		if (!known) {
			setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Forbidden");
			return;
		}
		try {
			InetAddress.getByName(host(cfg.getProxy() != null ? cfg.getProxy() : cfg.getIdentity()));
		} catch (UnknownHostException e) {
			setRegistrationState(cfg, RegistrationState.RegistrationFailed, "io error");
			return;
		}
		setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
	}

	/**
	 * The host of "sip:host:port;transport=udp", "host:port" or "sip:user@host:port".
	 */
	private static String host(String address) {
		String hostPort = LinphoneAddress.parse(address).domain;
		if (hostPort.length() == 0) {
			hostPort = LinphoneAddress.parse(address).getUserName();
		}
		int colon = hostPort.lastIndexOf(':');
		return colon < 0 ? hostPort : hostPort.substring(0, colon);
	}

	private void setRegistrationState(final LinphoneProxyConfig cfg, final RegistrationState state, final String message) {
		cfg.state = state;
		pending.add(new Runnable() {
			@Override
			public void run() {
				listener.registrationState(LinphoneCore.this, cfg, state, message);
			}
		});
	}

	synchronized boolean isRegistered() {
		return defaultProxyConfig != null && defaultProxyConfig.state == RegistrationState.RegistrationOk;
	}

	// ---- calls

	/**
	 * Calls "sip:user@domain"; the far end starts ringing at once.
	 */
	public synchronized LinphoneCall invite(String uri) throws LinphoneCoreException {
		if (!networkReachable) {
			throw new LinphoneCoreException("Network unreachable");
		}
		if (defaultProxyConfig == null) {
			throw new LinphoneCoreException("No account");
		}
		LinphoneAddress address = LinphoneAddress.parse(uri);
		if (address.getUserName().length() == 0) {
			throw new LinphoneCoreException("Bad address: " + uri);
		}
		LinphoneCall call = new LinphoneCall(address, true);
		calls.add(call);
		currentCall = call;
		// All three outgoing states are queued at once, so the app sees the call ringing at the
		// next iterate(). With the real core, ringing follows the callee's 180 reply.
		setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
		setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		return call;
	}

	public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		acceptCallWithParams(call, createCallParams(call));
	}

	/**
	 * The params are ignored here, unlike the real core, which answers with them (video,
	 * bandwidth).
	 */
	public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("No ringing call to accept");
		}
		currentCall = call;
		setCallState(call, LinphoneCall.State.Connected, "Connected");
		setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	/**
	 * Refuses a ringing incoming call with the given reason.
	 */
	public synchronized void declineCall(LinphoneCall call, Reason reason) {
		if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
			return;
		}
		call.reason = reason;
		endCall(call, LinphoneCall.State.CallEnd, "Call terminated");
	}

	/**
	 * Hangs up; a ringing incoming call is declined.
	 */
	public synchronized void terminateCall(LinphoneCall call) {
		if (call == null || !call.isAlive()) {
			return;
		}
		if (call.state == LinphoneCall.State.IncomingReceived) {
			call.reason = Reason.Declined;
		}
		endCall(call, LinphoneCall.State.CallEnd, "Call terminated");
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
			terminateCall(call);
		}
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public synchronized int getCallsNb() {
		return calls.size();
	}

	/**
	 * The outgoing or answered call, null while only incoming calls ring.
	 */
	public synchronized LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public synchronized boolean isIncall() {
		return currentCall != null;
	}

	/**
	 * Always fresh defaults, whatever the call; the real core bases the params on the given call's
	 * current ones.
	 */
	public synchronized LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallParams();
	}

	/**
	 * The far end hears the digit on the current call (FarEnd.dtmf()).
	 */
	public synchronized void sendDtmf(char number) {
		if (currentCall != null) {
			currentCall.dtmfSent.append(number);
		}
	}

	/**
	 * Local key tones are not played: the stand-in has no audio.
	 */
	public void playDtmf(char number, int duration) {
	}

	public void stopDtmf() {
	}

	/**
	 * Only stored; the real core routes the call audio to the loudspeaker.
	 */
	public synchronized void enableSpeaker(boolean value) {
		speakerEnabled = value;
	}

	public synchronized boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public synchronized void setMediaEncryption(MediaEncryption menc) {
		mediaEncryption = menc;
	}

	public synchronized MediaEncryption getMediaEncryption() {
		return mediaEncryption;
	}

	/**
	 * Both gains are only stored and read back; the real core applies them to the microphone and
	 * playback audio.
	 */
	public synchronized void setMicrophoneGain(float gain) {
		microphoneGain = gain;
	}

	public synchronized float getMicrophoneGain() {
		return microphoneGain;
	}

	public synchronized void setPlaybackGain(float gain) {
		playbackGain = gain;
	}

	public synchronized float getPlaybackGain() {
		return playbackGain;
	}

	/**
	 * Presence is not published by the stand-in.
	 */
	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
	}

	// ---- used by FarEnd

	synchronized LinphoneCall ring(String number) {
		if (!isRegistered()) {
			throw new IllegalStateException("The app is not registered");
		}
		LinphoneCall call = new LinphoneCall(new LinphoneAddress(number, defaultProxyConfig.getDomain()), false);
		calls.add(call);
		setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	/**
	 * The latest call that has not ended, or null.
	 */
	synchronized LinphoneCall liveCall() {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).isAlive()) {
				return calls.get(i);
			}
		}
		return null;
	}

	synchronized void remoteAnswer(LinphoneCall call) {
		setCallState(call, LinphoneCall.State.Connected, "Connected");
		setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	synchronized void remoteRefuse(LinphoneCall call, Reason reason, String message) {
		call.reason = reason;
		endCall(call, LinphoneCall.State.Error, message);
	}

	synchronized void remoteHangUp(LinphoneCall call) {
		endCall(call, LinphoneCall.State.CallEnd, "Call ended");
	}

	synchronized void remoteMessage(String number, final String text) {
		String domain = defaultProxyConfig != null ? defaultProxyConfig.getDomain() : "";
		final LinphoneChatMessage message = new LinphoneChatMessage(new LinphoneAddress(number, domain), text);
		pending.add(new Runnable() {
			@Override
			public void run() {
				listener.messageReceived(LinphoneCore.this, message);
			}
		});
	}

	private void endCall(LinphoneCall call, LinphoneCall.State state, String message) {
		setCallState(call, state, message);
		setCallState(call, LinphoneCall.State.CallReleased, "Call released");
		calls.remove(call);
		if (currentCall == call) {
			currentCall = null;
		}
	}

	private void setCallState(final LinphoneCall call, final LinphoneCall.State state, final String message) {
		call.state = state;
		if (state == LinphoneCall.State.Connected) {
			call.connectedAt = System.currentTimeMillis();
		}
		pending.add(new Runnable() {
			@Override
			public void run() {
				listener.callState(LinphoneCore.this, call, state, message);
			}
		});
	}
}
