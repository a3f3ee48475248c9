package com.calvodex.eum.url.httpclient;

import java.io.File;

/**
 * A file part of a multipart/form-data request, given as a file or as bytes. A part given as
 * bytes is sent with the part name as its file name.
 */
public class MultipartNVPair {

	private final String name;
	private final File file;
	private final byte[] data;

	public MultipartNVPair(String name, File file) {
		this.name = name;
		this.file = file;
		this.data = null;
	}

	public MultipartNVPair(String name, byte[] data) {
		this.name = name;
		this.file = null;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null for a part given as bytes.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Null for a part given as a file.
	 */
	public byte[] getData() {
		return data;
	}

	public String getFileName() {
		return file != null ? file.getName() : name;
	}
}
