package com.calvodex.eum.dns.util;

/**
 * The SOA record of the domain; status is the check result of the retry value.
 */
public class SOARecords {

	private String nameserver = null;
	private String masterid = null;
	private String serial = null;
	private String refresh = null;
	private String retry = null;
	private String expire = null;
	private String minttl = null;
	private String ttl = null;
	private String status = null;

	public void setNameserver(String nameserver) {
		this.nameserver = nameserver;
	}

	public void setMasterid(String masterid) {
		this.masterid = masterid;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setRefresh(String refresh) {
		this.refresh = refresh;
	}

	public void setRetry(String retry) {
		this.retry = retry;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public void setMinttl(String minttl) {
		this.minttl = minttl;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
