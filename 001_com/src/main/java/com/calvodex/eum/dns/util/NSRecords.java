package com.calvodex.eum.dns.util;

/**
 * One NS record of the domain: server name and address, TTL and the TTL check result.
 */
public class NSRecords {

	private String nameServerName = null;
	private String nameServerIp = null;
	private String ttl = null;
	private String status = null;

	public String getNameServerName() {
		return nameServerName;
	}

	public void setNameServerName(String nameServerName) {
		this.nameServerName = nameServerName;
	}

	public String getNameServerIp() {
		return nameServerIp;
	}

	public void setNameServerIp(String nameServerIp) {
		this.nameServerIp = nameServerIp;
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
