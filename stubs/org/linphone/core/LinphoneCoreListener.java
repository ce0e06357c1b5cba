/*
 * Stand-in for org.linphone.core.LinphoneCoreListener of the Linphone Java API: what the core
 * reports. The core calls it only from iterate(), on the thread that iterates.
 */
package org.linphone.core;

public interface LinphoneCoreListener {

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

	void messageReceived(LinphoneCore lc, LinphoneChatMessage message);
}
