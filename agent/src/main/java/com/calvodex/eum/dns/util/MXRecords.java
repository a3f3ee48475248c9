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

	public void setMxServerName(String mxServerName) {
		this.mxServerName = mxServerName;
	}

	public void setMxServerIp(String mxServerIp) {
		this.mxServerIp = mxServerIp;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
