package com.calvodex.eum.dns.util;

/**
 * One line of a name server's own record listing: owner, TTL, class, type and data.
 */
public class Records {

	private String hostname = null;
	private String ttlValue = null;
	private String classType = null;
	private String recordType = null;
	private String target = null;

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setTtlValue(String ttlValue) {
		this.ttlValue = ttlValue;
	}

	public void setClassType(String classType) {
		this.classType = classType;
	}

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
