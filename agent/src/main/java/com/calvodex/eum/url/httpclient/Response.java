package com.calvodex.eum.url.httpclient;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Result of one HTTP request: status, headers, body and the timing breakdown (all times in ms).
 * When the server sent the body gzip encoded, getData() gives the decoded bytes and
 * getGzipCompressedData() the bytes as received.
 */
public class Response {

	private int statusCode = 0;
	private String httpMessage = null;
	private byte[] data = null;
	private byte[] gzipData = null;
	private NVPair[] responseHeaders = new NVPair[0];
	private int contentLength = -1;
	private String originalURL = null;
	private String effectiveURL = null;
	private String ip = null;
	private InetAddress[] domainIps = null;
	private long responseTime = 0;
	private long dnsTime = 0;
	private long connectionTime = 0;
	private long sslHandshakeTime = 0;
	private long firstByteTime = 0;
	private long lastByteTime = 0;
	private long downloadTime = 0;
	private long redirectionTime = 0;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getHttpMessage() {
		return httpMessage;
	}

	public void setHttpMessage(String httpMessage) {
		this.httpMessage = httpMessage;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Body as it came over the wire when the server gzip encoded it.
	 */
	public void setGzipCompressedData(byte[] gzipData) {
		this.gzipData = gzipData;
	}

	public boolean isHavingGzipCompressedData() {
		return gzipData != null;
	}

	/**
	 * The gzip bytes the server sent, or the plain body when the server did not compress it.
	 */
	public byte[] getGzipCompressedData() {
		return gzipData != null ? gzipData : data;
	}

	public NVPair[] getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(NVPair[] responseHeaders) {
		this.responseHeaders = responseHeaders != null ? responseHeaders : new NVPair[0];
	}

	/**
	 * Header names are matched ignoring case; repeated headers are joined with ", ". Null when the
	 * header is absent.
	 */
	public String getHeader(String name) {
		StringBuilder value = null;
		for (NVPair header : responseHeaders) {
			if (header != null && header.getName() != null && header.getName().equalsIgnoreCase(name)) {
				if (value == null) {
					value = new StringBuilder(String.valueOf(header.getValue()));
				} else {
					value.append(", ").append(header.getValue());
				}
			}
		}
		return value != null ? value.toString() : null;
	}

	/**
	 * Throws NumberFormatException when the header is absent or not a number.
	 */
	public int getHeaderAsInt(String name) {
		String value = getHeader(name);
		if (value == null) {
			throw new NumberFormatException("Header " + name + " not found");
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * Names of the response headers, each once, in the order received.
	 */
	public Enumeration<String> listHeaders() {
		Set<String> names = new LinkedHashSet<String>();
		for (NVPair header : responseHeaders) {
			if (header != null && header.getName() != null) {
				names.add(header.getName());
			}
		}
		return new Vector<String>(names).elements();
	}

	/**
	 * The Content-Length the server sent, else the length of the body read.
	 */
	public int getContentLength() {
		if (contentLength >= 0) {
			return contentLength;
		}
		return data != null ? data.length : 0;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public String getOriginalURL() {
		return originalURL;
	}

	public void setOriginalURL(String originalURL) {
		this.originalURL = originalURL;
	}

	/**
	 * URL of the last request made, after redirects.
	 */
	public String getEffectiveURL() {
		return effectiveURL != null ? effectiveURL : originalURL;
	}

	public void setEffectiveURL(String effectiveURL) {
		this.effectiveURL = effectiveURL;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public InetAddress[] getDomainIps() {
		return domainIps;
	}

	public void setDomainIps(InetAddress[] domainIps) {
		this.domainIps = domainIps;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public long getDNSTime() {
		return dnsTime;
	}

	public void setDNSTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}

	public long getSSLHandshakeTime() {
		return sslHandshakeTime;
	}

	public void setSSLHandshakeTime(long sslHandshakeTime) {
		this.sslHandshakeTime = sslHandshakeTime;
	}

	public long getFirstByteTime() {
		return firstByteTime;
	}

	public void setFirstByteTime(long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}

	public long getLastByteTime() {
		return lastByteTime;
	}

	public void setLastByteTime(long lastByteTime) {
		this.lastByteTime = lastByteTime;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public long getRedirectionTime() {
		return redirectionTime;
	}

	public void setRedirectionTime(long redirectionTime) {
		this.redirectionTime = redirectionTime;
	}

	@Override
	public String toString() {
		return "Response [statusCode=" + statusCode + ", httpMessage=" + httpMessage + ", originalURL=" + originalURL
				+ ", effectiveURL=" + getEffectiveURL() + ", ip=" + ip + ", headers=" + Arrays.toString(responseHeaders)
				+ ", contentLength=" + getContentLength() + ", responseTime=" + responseTime + ", dnsTime=" + dnsTime
				+ ", connectionTime=" + connectionTime + ", sslHandshakeTime=" + sslHandshakeTime + ", firstByteTime="
				+ firstByteTime + ", downloadTime=" + downloadTime + ", redirectionTime=" + redirectionTime
				+ ", data=" + (data != null ? new String(data) : null) + "]";
	}
}
