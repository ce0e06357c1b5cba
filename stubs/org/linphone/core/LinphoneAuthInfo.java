/*
 * Stand-in for org.linphone.core.LinphoneAuthInfo of the Linphone Java API: the credentials of
 * one SIP account, made by LinphoneCoreFactory.createAuthInfo.
 */
package org.linphone.core;

public class LinphoneAuthInfo {

	final String username;
	final String password;
	final String domain;

	LinphoneAuthInfo(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}
}
