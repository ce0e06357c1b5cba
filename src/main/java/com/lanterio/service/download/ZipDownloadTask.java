package com.lanterio.service.download;

import android.content.Context;

import com.lanterio.WaviUtils;

import java.io.File;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip whose URL holds a {lang} placeholder and unpacks it into a folder of the app's
 * storage named after the zip. setListener runs the download on the calling thread and tells the
 * listener the folder, or null when the download or unpacking failed.
 */
public class ZipDownloadTask {

	private final Context context;
	private final String url;
	private final int timeoutMillis;

	public ZipDownloadTask(Context context, String url, int timeoutMillis) {
		this.context = context;
		this.url = url;
		this.timeoutMillis = timeoutMillis;
	}

	public void setListener(FileDownloadListener listener, String lang) {
		String langUrl = url.replace("{lang}", lang);
		String name = langUrl.substring(langUrl.lastIndexOf('/') + 1).replace(".zip", "");
		File directory = new File(WaviUtils.getStorageDirectory(context), name);

		ZipInputStream inputStream = WaviUtils.downloadZipFile(context, langUrl, timeoutMillis);
		boolean done = inputStream != null && WaviUtils.unzipZipFile(inputStream, directory);

		if (listener != null) {
			listener.onDownloadComplete(done ? directory : null, lang);
		}
	}
}
