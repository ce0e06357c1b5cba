package com.lanterio.service.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lanterio.WaviUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads one voice mail to WaviUtils.getVoiceMailDirectory (named by its message id) on the
 * calling thread, then marks its call history row retrieved. The listener hears the file, or
 * null when the download failed.
 */
public class Mp3DownloadTask {

	private final Context context;
	private final String fileUrl;
	private final String fileName;
	private final String extDir;
	private FileDownloadListener listener;

	public Mp3DownloadTask(Context context, String fileUrl, String fileName, String extDir) {
		this.context = context;
		this.fileUrl = fileUrl;
		this.fileName = fileName;
		this.extDir = extDir;
	}

	public void setListener(FileDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * A failure removes the partial file, tells the listener null and is rethrown.
	 */
	public void startDownload(Uri contentUri, int timeoutMillis) throws Exception {
		File file = new File(WaviUtils.getVoiceMailDirectory(context, fileName, extDir));
		try {
			InputStream inputStream = WaviUtils.downloadFile(context, fileUrl, timeoutMillis);
			WaviUtils.saveFile(inputStream, file);
		} catch (Exception e) {
			file.delete();
			if (listener != null) {
				listener.onDownloadComplete(null, fileName);
			}
			throw e;
		}

		ContentValues cv = new ContentValues();
		cv.put("voice_mail_retrieved", 1);
		context.getContentResolver().update(contentUri, cv, "message_id=?", new String[]{fileName});

		if (listener != null) {
			listener.onDownloadComplete(file, fileName);
		}
	}
}
