/*
 * Stand-in for org.linphone.core.LinphoneCallParams of the Linphone Java API: the video and
 * bandwidth choices of a call. No custom SIP headers reach the stand-in.
 */
package org.linphone.core;

public class LinphoneCallParams {

	private boolean videoEnabled;

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	/**
	 * The stand-in sends no media, so the bandwidth choice changes nothing.
	 */
	public void enableLowBandwidth(boolean enable) {
	}

	public String getCustomHeader(String name) {
		return null;
	}
}
