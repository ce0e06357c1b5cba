/*
 * Stand-in control (no part of the Linphone Java API): the far end of the stand-in core's calls,
 * steered by the tests and the start. Each method acts on the latest call that has not ended and
 * is reported to the app at the core's next iterate(). Callable from any thread.
 */
package org.linphone.core;

public final class FarEnd {

	private static LinphoneCore core;
	private static LinphoneCall lastCall;

	private FarEnd() {
	}

	static synchronized void attach(LinphoneCore lc) {
		core = lc;
	}

	static synchronized void detach(LinphoneCore lc) {
		if (core == lc) {
			core = null;
		}
	}

	/**
	 * Rings the app with an incoming call from the number (user part of the SIP address, e.g.
	 * "+85291234567" or "ON85291234567"). The app must be registered.
	 */
	public static synchronized LinphoneCall ring(String number) {
		lastCall = core().ring(number);
		return lastCall;
	}

	/** The called party answers the ringing outgoing call. */
	public static synchronized void answer() {
		core().remoteAnswer(ringingOutgoing());
	}

	/** The called party is busy (486). */
	public static synchronized void busy() {
		core().remoteRefuse(ringingOutgoing(), Reason.Busy, "User is busy.");
	}

	/** The called party declines (603). */
	public static synchronized void decline() {
		core().remoteRefuse(ringingOutgoing(), Reason.Declined, "Call declined.");
	}

	/** The called number does not exist (404). */
	public static synchronized void notFound() {
		core().remoteRefuse(ringingOutgoing(), Reason.NotFound, "User not found.");
	}

	/** The far end hangs up: ends an answered call, or gives up ringing the app. */
	public static synchronized void hangUp() {
		core().remoteHangUp(live());
	}

	/** The number sends the app a SIP text message. */
	public static synchronized void message(String number, String text) {
		core().remoteMessage(number, text);
	}

	/** The DTMF digits the far end heard on the latest call. */
	public static synchronized String dtmf() {
		return lastCall == null ? "" : lastCall.dtmfSent.toString();
	}

	/** The running stand-in core, or null. */
	public static synchronized LinphoneCore getCore() {
		return core;
	}

	private static LinphoneCore core() {
		if (core == null) {
			throw new IllegalStateException("No SIP core is running");
		}
		return core;
	}

	private static LinphoneCall live() {
		LinphoneCall call = core().liveCall();
		if (call == null) {
			throw new IllegalStateException("No call");
		}
		lastCall = call;
		return call;
	}

	private static LinphoneCall ringingOutgoing() {
		LinphoneCall call = live();
		if (!call.outgoing || call.state != LinphoneCall.State.OutgoingRinging) {
			throw new IllegalStateException("No outgoing call is ringing");
		}
		return call;
	}
}
