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

	public String getNameserver() {
		return nameserver;
	}

	public void setNameserver(String nameserver) {
		this.nameserver = nameserver;
	}

	public String getMasterid() {
		return masterid;
	}

	public void setMasterid(String masterid) {
		this.masterid = masterid;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getRefresh() {
		return refresh;
	}

	public void setRefresh(String refresh) {
		this.refresh = refresh;
	}

	public String getRetry() {
		return retry;
	}

	public void setRetry(String retry) {
		this.retry = retry;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public String getMinttl() {
		return minttl;
	}

	public void setMinttl(String minttl) {
		this.minttl = minttl;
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
