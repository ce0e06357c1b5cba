package com.lanterio.service.download;

import java.io.File;

/**
 * Told when a download task ends: file is the saved file (or unpacked folder), or null when the
 * download failed. The call comes from the thread that ran the download.
 */
public abstract class FileDownloadListener {

	public abstract void onDownloadComplete(File file, String messageId);
}
