/*
 * Stand-in for org.linphone.core.LinphoneChatMessage of the Linphone Java API: a SIP text message
 * received from the far end.
 */
package org.linphone.core;

public class LinphoneChatMessage {

	private final LinphoneAddress from;
	private final String text;

	LinphoneChatMessage(LinphoneAddress from, String text) {
		this.from = from;
		this.text = text;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public String getText() {
		return text;
	}
}
