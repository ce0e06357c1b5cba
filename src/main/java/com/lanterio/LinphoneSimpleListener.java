package com.lanterio;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

/**
 * Marker for the listeners that LinphoneManager.addListener takes. A screen implements the nested
 * interfaces of the events it wants; LinphoneManager calls them on the main thread.
 */
public interface LinphoneSimpleListener {

	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		/**
		 * message is the core's reason text, e.g. "User is busy." or "Call ended".
		 */
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	interface LinphoneOnMessageReceivedListener extends LinphoneSimpleListener {
		void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id);
	}

	interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
	}
}
