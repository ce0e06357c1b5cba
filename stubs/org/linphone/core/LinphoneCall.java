/*
 * Stand-in for org.linphone.core.LinphoneCall of the Linphone Java API: one call of the stand-in
 * core, its state, the far end's address and the DTMF digits sent on it.
 */
package org.linphone.core;

public class LinphoneCall {

	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, CallIncomingEarlyMedia,
		Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	final boolean outgoing;
	private final LinphoneAddress remoteAddress;
	private final LinphoneCallParams remoteParams = new LinphoneCallParams();
	volatile State state;
	volatile Reason reason = Reason.None;
	volatile long connectedAt;
	final StringBuilder dtmfSent = new StringBuilder();

	LinphoneCall(LinphoneAddress remoteAddress, boolean outgoing) {
		this.remoteAddress = remoteAddress;
		this.outgoing = outgoing;
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public LinphoneCallParams getRemoteParams() {
		return remoteParams;
	}

	public Reason getReason() {
		return reason;
	}

	/**
	 * Seconds since the call was answered, 0 before.
	 */
	public int getDuration() {
		long at = connectedAt;
		return at == 0 ? 0 : (int) ((System.currentTimeMillis() - at) / 1000);
	}

	/**
	 * True while the call is neither ended nor failed.
	 */
	boolean isAlive() {
		State s = state;
		return s != State.Error && s != State.CallEnd && s != State.CallReleased;
	}
}
