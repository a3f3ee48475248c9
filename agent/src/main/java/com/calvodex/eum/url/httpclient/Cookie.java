package com.calvodex.eum.url.httpclient;

import java.util.Date;

/**
 * A cookie the server set during the requests of a connection.
 */
public class Cookie {

	private final String name;
	private final String value;
	private final String domain;
	private final String path;
	private final Date expiryDate;
	private final boolean secure;

	public Cookie(String name, String value, String domain, String path, Date expiryDate, boolean secure) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.path = path;
		this.expiryDate = expiryDate;
		this.secure = secure;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Null for a session cookie.
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}

	public boolean isSecure() {
		return secure;
	}

	@Override
	public String toString() {
		return name + "=" + value + "; domain=" + domain + "; path=" + path + (expiryDate != null ? "; expires=" + expiryDate : "") + (secure ? "; secure" : "");
	}
}
