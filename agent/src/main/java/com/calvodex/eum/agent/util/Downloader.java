package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies a stream into a file, logging progress each time another progress size of data is
 * written. Runnable so that it can be run as a scheduled task and cancelled: an interrupt stops
 * the copy, and the download then counts as failed.
 */
public class Downloader implements Runnable {

	private static final String LOG_MODULE = "DOWNLOAD";
	private static final String LOG_PREFIX = "[Downloader] : ";

	private BufferSize bufferSize = BufferSize.KB_5;
	private ProgressSize progressSize = ProgressSize.MB_25;
	private InputStream inputStream = null;
	private File destinationFile = null;
	private volatile boolean downloaded = false;

	public Downloader(InputStream inputStream, File destinationFile) {
		this.inputStream = inputStream;
		this.destinationFile = destinationFile;
	}

	public Downloader(BufferSize bufferSize, ProgressSize progressSize, InputStream inputStream, File destinationFile) {
		this(inputStream, destinationFile);
		this.bufferSize = bufferSize;
		this.progressSize = progressSize;
	}

	@Override
	public void run() {
		downloaded = false;
		long startTime = System.currentTimeMillis();
		long totalBytes = 0;
		long nextProgress = progressSize.getBytes();
		EUMLog.log(LOG_MODULE, LOG_PREFIX + "Download started to " + destinationFile.getAbsolutePath());
		try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
			byte[] buffer = new byte[bufferSize.getBytes()];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				if (Thread.currentThread().isInterrupted()) {
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "Download interrupted after " + totalBytes + " bytes");
					return;
				}
				fos.write(buffer, 0, read);
				totalBytes += read;
				if (totalBytes >= nextProgress) {
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "Downloaded " + (totalBytes / (1024 * 1024)) + " MB in " + (System.currentTimeMillis() - startTime) + " ms");
					nextProgress += progressSize.getBytes();
				}
			}
			fos.flush();
			downloaded = true;
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Download completed : " + totalBytes + " bytes in " + (System.currentTimeMillis() - startTime) + " ms");
		} catch (Exception e) {
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception while downloading after " + totalBytes + " bytes : " + Util.getStackTrace(e));
		}
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
