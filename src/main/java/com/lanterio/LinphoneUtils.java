package com.lanterio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

	public static boolean haveNetworkConnection(Context context) {
		return WaviUtils.haveNetworkConnection(context);
	}

	/**
	 * Like haveNetworkConnection, but mobile data counts even when the wifi-only preference is on.
	 */
	public static boolean haveNetworkConnectionIgnoreWifiOnly(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (NetworkInfo i : connManager.getAllNetworkInfo()) {
				if ((i.getTypeName().equalsIgnoreCase("WIFI") || i.getTypeName().equalsIgnoreCase("MOBILE")) && i.isConnected()) {
					return true;
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * 0 when the length is within [min, max]; otherwise how many characters are missing (negative)
	 * or too many (positive).
	 */
	public static int checkLength(String input, int min, int max) {
		int length = input.length();
		if (length < min) {
			return length - min;
		}
		if (length > max) {
			return length - max;
		}
		return 0;
	}

	public static String replaceNonDigits(String input) {
		return input.replaceAll("\\D", "");
	}

	/**
	 * The contact's thumbnail photo, or the given bitmap itself when the contact has none.
	 */
	public static Bitmap openBitmap(ContentResolver resolver, long contactId, Bitmap defaultBitmap) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Bitmap bitmap = null;
		try {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
			if (input != null) {
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			}
		} catch (Exception ignored) {
		}
		return bitmap != null ? bitmap : defaultBitmap;
	}

	/**
	 * The contact's largest photo, scaled down by powers of two until neither side exceeds
	 * maxSize, or the given bitmap when the contact has none.
	 */
	public static Bitmap openBitmapLarge(ContentResolver resolver, long contactId, Bitmap defaultBitmap, int maxSize) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Bitmap bitmap = null;
		try {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, true);
			if (input != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int count;
				while ((count = input.read(chunk)) != -1) {
					buffer.write(chunk, 0, count);
				}
				input.close();
				byte[] data = buffer.toByteArray();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sampleSize = 1;
				while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
					sampleSize *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} catch (Exception ignored) {
		}
		return bitmap != null ? bitmap : defaultBitmap;
	}
}
