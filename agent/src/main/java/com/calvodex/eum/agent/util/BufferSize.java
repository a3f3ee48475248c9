package com.calvodex.eum.agent.util;

/**
 * Size of the buffer a Downloader reads with.
 */
public enum BufferSize {
	KB_5(5 * 1024);

	private final int bytes;

	BufferSize(int bytes) {
		this.bytes = bytes;
	}

	public int getBytes() {
		return bytes;
	}
}
