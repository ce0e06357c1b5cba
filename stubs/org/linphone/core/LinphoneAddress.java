/*
 * Stand-in for org.linphone.core.LinphoneAddress of the Linphone Java API: a SIP address
 * "sip:user@domain" with an optional display name.
 */
package org.linphone.core;

public class LinphoneAddress {

	private final String userName;
	final String domain;
	private String displayName;

	LinphoneAddress(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	/**
	 * "sip:user@host:port;params" or "user@host" gives user and "host:port"; a text without '@'
	 * is all user name.
	 */
	static LinphoneAddress parse(String uri) {
		String s = uri.trim();
		if (s.startsWith("sip:")) {
			s = s.substring(4);
		} else if (s.startsWith("sips:")) {
			s = s.substring(5);
		}
		int semicolon = s.indexOf(';');
		if (semicolon >= 0) {
			s = s.substring(0, semicolon);
		}
		int at = s.indexOf('@');
		if (at < 0) {
			return new LinphoneAddress(s, "");
		}
		return new LinphoneAddress(s.substring(0, at), s.substring(at + 1));
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}
}
