package com.calvodex.eum.url.httpclient;

/**
 * A name and a value: a header, a form field or a query parameter.
 */
public class NVPair {

	private final String name;
	private final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
