package com.calvodex.eum.dns.util;

/**
 * One A record of the domain: address, TTL and the TTL check result.
 */
public class ARecords {

	private String ip = null;
	private String ttl = null;
	private String status = null;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
