package com.lanterio.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanterio.WaviUtils;

/**
 * Reads the device id, the subscriber id (IMSI) and the line number. From Android Q on the IMSI
 * is closed to ordinary apps and the device id is the ANDROID_ID; a value that can't be read is
 * left empty, and callers keep their stored value then.
 */
public class PhoneInfoUtil {

	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static PhoneInfo getInfo(Context context) {
		PhoneInfo info = new PhoneInfo();
		try {
			info.setDeviceId(WaviUtils.getCombineDeviceId(context));
		} catch (Exception e) {
			// before Q the IMEI part needs READ_PHONE_STATE
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return info;
		}
		try {
			String subscriberId = tm.getSubscriberId();
			if (subscriberId != null) {
				info.setSubsciberId(subscriberId);
			}
		} catch (Exception e) {
			// SecurityException without READ_PHONE_STATE, and always from Q on
		}
		try {
			String number = tm.getLine1Number();
			if (number != null) {
				info.setPhoneNumber(number);
			}
		} catch (Exception e) {
			// SecurityException without the phone number permission
		}
		return info;
	}
}
