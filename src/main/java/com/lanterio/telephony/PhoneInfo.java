/*
 * Holds three strings filled in by PhoneInfoUtil.getInfo; each setter overwrites its field.
 */
package com.lanterio.telephony;

/**
 * Identifiers read from the phone. A value the platform withholds is the empty string.
 */
public class PhoneInfo {

	private String deviceId = "";
	private String subsciberId = "";
	private String phoneNumber = "";

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSubsciberId() {
		return subsciberId;
	}

	public void setSubsciberId(String subsciberId) {
		this.subsciberId = subsciberId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		// Prints name:value pairs joined by ';', with nothing after the colon for an empty value.
		return "deviceId:" + deviceId + ";subsciberId:" + subsciberId + ";phoneNumber:" + phoneNumber;
	}
}
