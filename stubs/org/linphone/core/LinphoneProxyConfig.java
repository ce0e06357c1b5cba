/*
 * Stand-in for org.linphone.core.LinphoneProxyConfig of the Linphone Java API: the identity
 * "sip:user@domain", the proxy that registrations go through and their state.
 */
package org.linphone.core;

public class LinphoneProxyConfig {

	private final String identity;
	private final String proxy;
	private boolean registerEnabled;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(String identity, String proxy, boolean registerEnabled) {
		this.identity = identity;
		this.proxy = proxy;
		this.registerEnabled = registerEnabled;
	}

	public String getIdentity() {
		return identity;
	}

	public String getProxy() {
		return proxy;
	}

	/**
	 * The identity's domain, e.g. "sip.service.example:5060".
	 */
	public String getDomain() {
		return LinphoneAddress.parse(identity).domain;
	}

	/**
	 * Takes effect at the core's next refreshRegisters.
	 */
	public void enableRegister(boolean enable) {
		registerEnabled = enable;
	}

	public boolean registerEnabled() {
		return registerEnabled;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
