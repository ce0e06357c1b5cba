package com.lanterio;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Static helpers around the SIP core and the network.
 */
public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
		return Arrays.asList(lc.getCalls());
	}

	/**
	 * Wifi, or a mobile network of 3G speed or better, counts as high bandwidth.
	 */
	public static boolean isHightBandwidthConnection(Context context) {
		WaviUtils.ConnectState state = WaviUtils.haveNetworkConnectionGetState(context);
		if (state == WaviUtils.ConnectState.WIFI_CONNECTED) {
			return true;
		}
		if (state != WaviUtils.ConnectState.MOBILE_CONNECTED) {
			return false;
		}
		switch (WaviUtils.getMobileSubtype(context)) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_NR:
				return true;
			default:
				return false;
		}
	}
}
