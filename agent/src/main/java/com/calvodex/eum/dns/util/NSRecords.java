package com.calvodex.eum.dns.util;

/**
 * One NS record of the domain: server name and address, TTL and the TTL check result.
 */
public class NSRecords {

	private String nameServerName = null;
	private String nameServerIp = null;
	private String ttl = null;
	private String status = null;

	public void setNameServerName(String nameServerName) {
		this.nameServerName = nameServerName;
	}

	public void setNameServerIp(String nameServerIp) {
		this.nameServerIp = nameServerIp;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
