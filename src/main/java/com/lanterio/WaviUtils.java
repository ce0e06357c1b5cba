/*
 * Collects static helpers used across the app: clipboard copy, search-match highlighting, device
 * identifiers, network state, file and zip download, zip extraction, FTPS upload, storage paths,
 * and version-dependent receiver registration and service start. Several helpers report failure
 * with a fallback value (false, null, an empty string, -1 or NOT_CONNECTED) instead of throwing.
 * downloadFile, saveFile and uploadFile let their exceptions reach the caller. The download
 * helpers return open streams that the caller passes to unzipZipFile or saveFile, which read them
 * to the end and close them.
 */
package com.lanterio;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.lanterio.service.rest.RestService;
import com.lanterio.utility.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class WaviUtils {
	/**
	 * Result of haveNetworkConnectionGetState; Wi-Fi takes priority when both networks are
	 * connected.
	 */
	public enum ConnectState {
		WIFI_CONNECTED, MOBILE_CONNECTED, NOT_CONNECTED
	}

	/**
	 * Returns false instead of throwing on any exception, such as a null clipboard service.
	 */
	public static boolean copyToClipboard(Context context, String text) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("simple text", text));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Colours every case-insensitive occurrence of numberSearch inside contactName. A null or
	 * empty name gives an empty result, and an empty search gives the plain name. Example: name
	 * "Banana" with search "an" finds matches at 1 and 3, giving spans [1,3) and [3,5); the next
	 * search from 4 returns -1 and ends the loop.
	 */
	public static SpannableString getSpannableString(String contactName, String numberSearch, int color) {

		if (TextUtils.isEmpty(contactName))
			return new SpannableString("");

		if (TextUtils.isEmpty(numberSearch))
			return new SpannableString(contactName);

		SpannableString spannableString = new SpannableString(contactName);
		String lowerCaseName = contactName.toLowerCase();
		String lowerCaseSearch = numberSearch.toLowerCase();
		int length = lowerCaseSearch.length();

		if (length > 0) {
			if (lowerCaseName.contains(lowerCaseSearch)) {

				int index = lowerCaseName.indexOf(lowerCaseSearch);
				while (index > -1) {
					ForegroundColorSpan style = new ForegroundColorSpan(color);
					spannableString.setSpan(style, index, index + length, 0);
					// Searching from index + 1 rather than index + length also finds overlapping
					// matches, so "aaa" with "aa" gets spans starting at 0 and 1.
					index = lowerCaseName.indexOf(lowerCaseSearch, index + 1);
				}
			}
		}
		return spannableString;
	}

	/**
	 * On Android 10 and later, returns only the ANDROID_ID, or an empty string if it is null.
	 * Earlier versions join the telephony device ID and the ANDROID_ID with a hyphen and
	 * substitute empty strings for nulls, so two nulls give "-".
	 */
	public static String getCombineDeviceId(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return value != null ? value : "";
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return (deviceId == null ? "" : deviceId) + "-" + (androidId != null ? androidId : "");
		}
	}

	/**
	 * Returns the single letter "E" when the platform reports echo cancellation as available,
	 * otherwise an empty string.
	 */
	public static String getAcousticEchoCancelerAvailable() {
		return AcousticEchoCanceler.isAvailable() ? "E" : "";
	}

	/**
	 * Scans all network entries for connected WIFI and MOBILE types. A connected Wi-Fi network
	 * returns WIFI_CONNECTED. A connected mobile network counts only when the wifi-only preference
	 * is false; its default comes from a boolean resource. Any exception, including a missing
	 * service, yields NOT_CONNECTED.
	 */
	public static ConnectState haveNetworkConnectionGetState(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
			boolean wifiConnected = false;
			boolean mobileConnected = false;
			for (NetworkInfo i : networkInfo) {
				if (i.getTypeName().equalsIgnoreCase("WIFI")) {
					if (i.isConnected())
						wifiConnected = true;
				}
				if (i.getTypeName().equalsIgnoreCase("MOBILE")) {
					if (i.isConnected())
						mobileConnected = true;
				}
			}
			if (wifiConnected) {
				return ConnectState.WIFI_CONNECTED;
			}
			if (mobileConnected) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				Boolean isOnlyOverWifi = sharedPref.getBoolean(
						context.getResources().getString(R.string.pref_wifi_only_key),
						context.getResources().getBoolean(R.bool.pref_wifi_only_default));
				if (!isOnlyOverWifi) {
					return ConnectState.MOBILE_CONNECTED;
				}
			}
		} catch (Exception ignored) {
		}
		return ConnectState.NOT_CONNECTED;
	}

	public static boolean haveNetworkConnection(Context context) {
		return haveNetworkConnectionGetState(context) != ConnectState.NOT_CONNECTED;
	}

	/**
	 * Returns a zip stream over the response, or null when the URL is malformed or the connection
	 * fails. The caller must close the stream or hand it to unzipZipFile, which closes it.
	 */
	public static ZipInputStream downloadZipFile(Context context, String url, int timeoutMillis) {

		try {
			// Validates the address before connecting.
			new URL(url);
			InputStream inputStream = RestService.createConnection(context, url, timeoutMillis).getInputStream();
			return new ZipInputStream(new BufferedInputStream(inputStream));

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Extracts every entry under destinationDirectory and closes the stream whether it succeeds or
	 * fails. Returns false if the directory can't be created, an entry resolves outside it, or any
	 * read or write fails; entries written before the failure stay on disk.
	 */
	public static boolean unzipZipFile(ZipInputStream inputStream, File destinationDirectory) {
		if (!destinationDirectory.exists()) {
			if (!destinationDirectory.mkdirs()) {
				return false;
			}
		}

		try {
			ZipEntry zipEntry;
			String uncompressedFilePath;
			while ((zipEntry = inputStream.getNextEntry()) != null) {
				// Zip entry names use forward slashes, so joining with "/" keeps nested names such
				// as "a/b.txt" under the destination.
				uncompressedFilePath = destinationDirectory + "/" + zipEntry.getName();
				// For better security - path traversal check
				File f = new File(uncompressedFilePath);
				ensureZipPathSafety(f, destinationDirectory.getPath());
				if (zipEntry.isDirectory()) {
					if (!f.isDirectory() || !f.exists()) {
						f.mkdirs();
					}
					continue;
				} else {
					// Missing parent folders are created because a zip can list a file without, or
					// before, its directory entry.
					String unzipDirectory = new File(uncompressedFilePath).getParent() + File.separator;
					File unzipDirectoryFile = new File(unzipDirectory);
					if (!unzipDirectoryFile.exists())
						unzipDirectoryFile.mkdirs();
				}

				byte[] buffer = new byte[4096];
				FileOutputStream fileOutput = new FileOutputStream(uncompressedFilePath);
				// The buffered stream closes only the output file after each entry. The zip stream
				// stays open so getNextEntry can continue, since read returns -1 at the end of the
				// current entry only.
				try (BufferedOutputStream outBuf = new BufferedOutputStream(fileOutput, buffer.length)) {
					int count = 0;
					while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
						outBuf.write(buffer, 0, count);
					}
					outBuf.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
			return false;
		}
		// On success the zip stream is closed after every entry has been extracted.
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Throws when the canonical output path is neither the destination itself nor inside it.
	 * Example: destination /data/files with entry "../x" resolves to /data/x, which fails the
	 * prefix test. Appending the separator also rejects a sibling path such as /data/files2.
	 */
	private static void ensureZipPathSafety(final File outputFile,
			final String destinationDirPath) throws Exception {
		final String destDirCanonicalPath = (new File(destinationDirPath)).getCanonicalPath();
		final String outputFilePath = outputFile.getCanonicalPath();

		if (!outputFilePath.equals(destDirCanonicalPath)
				&& !outputFilePath.startsWith(destDirCanonicalPath + File.separator)) {
			throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s",
					destDirCanonicalPath));
		}
	}

	private static String directory;

	/**
	 * Deletes files and subdirectories depth first, then the directory itself. The result reflects
	 * only that final delete, so it is false when the path never existed. When listFiles returns
	 * null, as it does for a plain file, the method returns true at once without deleting
	 * anything.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return path.delete();
	}

	/**
	 * Unlike downloadZipFile, lets connection errors propagate and returns the raw stream, which
	 * the caller must close.
	 */
	public static InputStream downloadFile(Context context, String url, int timeoutMillis) throws Exception {
		return RestService.createConnection(context, url, timeoutMillis).getInputStream();
	}

	/**
	 * Creates missing parent directories, then copies the stream into the file in 1 KB chunks. The
	 * try-with-resources closes both streams even on failure. Errors are thrown, so any normal
	 * return is true.
	 */
	public static boolean saveFile(InputStream inputStream, File filepath) throws Exception {
		File dir = filepath.getParentFile();
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new Exception("Error creating directory");
			}
		}
		FileOutputStream fos = new FileOutputStream(filepath);
		try (inputStream; fos) {
			int length;
			byte[] buffer = new byte[1024];
			while ((length = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
		}
		return true;
	}

	/**
	 * Logs in to an FTPS server, stores the local file in binary passive mode under the given
	 * remote path, and deletes the local file only when the store succeeds. Returns false if the
	 * directory reply lacks 250 or the store fails. A failed connect throws before the try block,
	 * so no cleanup runs for it.
	 */
	public static boolean uploadFile(String sourceFileUri, String ftpServer, int port, String user, String password,
			String remoteDirectoryPath) throws SocketException, FileNotFoundException, IOException {

		// Uses an FTPS client. The session is only used when the reply after changing to the
		// login directory (".") contains "250".
		FTPClient client = new FTPSClient();
		client.connect(ftpServer, port);
		try {
			client.login(user, password);
			client.changeWorkingDirectory(".");
			String reply = client.getReplyString();
			if (reply.contains("250")) {
				client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

				BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(sourceFileUri));
				client.enterLocalPassiveMode();
				boolean uploadSuccess;
				try {
					uploadSuccess = client.storeFile(remoteDirectoryPath, buffIn);
				} finally {
					buffIn.close();
				}
				// Disconnecting here leaves isConnected false, so the finally block does not log
				// out a second time.
				client.logout();
				client.disconnect();
				if (uploadSuccess) {
					File file = new File(sourceFileUri);
					file.delete();
					return true;
				}
			}
		} finally {
			// Covers the early-return and exception paths: logout errors are ignored so that
			// disconnect still runs.
			if (client.isConnected()) {
				try {
					client.logout();
				} catch (IOException ignored) {
				}
				client.disconnect();
			}
		}
		return false;
	}

	public static String getStorageDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Builds <files>/voice_mail/<msisdn>.mp3 with colons replaced by underscores, so "a:b" gives
	 * voice_mail/a_b.mp3.
	 */
	public static String getVoiceMailDirectory(Context context, String msisdn, String fileId) {
		String fName = msisdn.replaceAll(":", "_");
		return getStorageDirectory(context) + "/voice_mail/" + fName + ".mp3";
	}

	/**
	 * Returns "zh" for a Chinese default locale and "en" for every other language.
	 */
	public static String getLocaleLanguage() {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			return language;
		}
		return "en";
	}

	/**
	 * Returns the SSID the platform reports for the current Wi-Fi connection, or an empty string
	 * if the service or connection info is unavailable.
	 */
	public static String getWifiSSID(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			return wifiInfo.getSSID();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the subtype of the active network, or -1 when there is none (the null info throws
	 * and is caught) or any other error occurs.
	 */
	public static int getMobileSubtype(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			return networkInfo.getSubtype();
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean shouldDownloadVoicemail(Context context, boolean isVoicemailNotification) {
		return false;
	}

	/**
	 * On API 26 and later, passes RECEIVER_NOT_EXPORTED to the three-argument overload; older
	 * versions lack that overload and register without a flag.
	 */
	@SuppressWarnings("deprecation")
	public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Same version split as registerReceiverNotExported, but with RECEIVER_EXPORTED so broadcasts
	 * from other apps are accepted.
	 */
	@SuppressWarnings("deprecation")
	public static void registerReceiverExported(Context context, BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * On API 26 and later uses startForegroundService, after which the started service must call
	 * startForeground promptly; earlier versions use plain startService.
	 */
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

}
