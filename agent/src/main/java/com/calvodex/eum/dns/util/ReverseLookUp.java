package com.calvodex.eum.dns.util;

/**
 * The PTR answer for one address of the domain.
 */
public class ReverseLookUp {

	private String ipAddress = null;
	private String reverseLookUpAddress = null;
	private String ttl = null;
	private String resolvedLookUpName = null;

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setReverseLookUpAddress(String reverseLookUpAddress) {
		this.reverseLookUpAddress = reverseLookUpAddress;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public void setResolvedLookUpName(String resolvedLookUpName) {
		this.resolvedLookUpName = resolvedLookUpName;
	}
}
