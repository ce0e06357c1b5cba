/*
 * Stand-in for org.linphone.mediastream.Log of the Linphone Java API: writes to the Android log
 * under the tag "Linphone".
 */
package org.linphone.mediastream;

public final class Log {

	private static final String TAG = "Linphone";

	private Log() {
	}

	public static void e(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append(o);
		}
		android.util.Log.e(TAG, sb.toString());
	}
}
