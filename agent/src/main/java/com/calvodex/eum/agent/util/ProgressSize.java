package com.calvodex.eum.agent.util;

/**
 * Amount of data after which a Downloader logs its progress.
 */
public enum ProgressSize {
	MB_25(25L * 1024 * 1024);

	private final long bytes;

	ProgressSize(long bytes) {
		this.bytes = bytes;
	}

	public long getBytes() {
		return bytes;
	}
}
