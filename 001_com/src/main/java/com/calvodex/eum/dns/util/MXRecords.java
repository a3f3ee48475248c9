package com.calvodex.eum.dns.util;

/**
 * One MX record of the domain: exchange name and address, priority, TTL and the TTL check result.
 */
public class MXRecords {

	private String mxServerName = null;
	private String mxServerIp = null;
	private String priority = null;
	private String ttl = null;
	private String status = null;

	public String getMxServerName() {
		return mxServerName;
	}

	public void setMxServerName(String mxServerName) {
		this.mxServerName = mxServerName;
	}

	public String getMxServerIp() {
		return mxServerIp;
	}

	public void setMxServerIp(String mxServerIp) {
		this.mxServerIp = mxServerIp;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getTtl() {
		return ttl;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
