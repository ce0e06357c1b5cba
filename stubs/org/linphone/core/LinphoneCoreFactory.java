/*
 * Stand-in for org.linphone.core.LinphoneCoreFactory of the Linphone Java API: makes the
 * stand-in core and its account objects.
 */
package org.linphone.core;

public class LinphoneCoreFactory {

	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	/**
	 * The context is not used: the stand-in plays no audio.
	 */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) {
		return new LinphoneCore(listener);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
		return new LinphoneAuthInfo(username, password, domain);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
		if (identity == null || !identity.startsWith("sip:") || identity.indexOf('@') < 0) {
			throw new LinphoneCoreException("Bad identity: " + identity);
		}
		return new LinphoneProxyConfig(identity, proxy, enableRegister);
	}
}
