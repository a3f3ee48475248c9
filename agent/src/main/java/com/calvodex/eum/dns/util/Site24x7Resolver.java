package com.calvodex.eum.dns.util;

/**
 * Common lookup contract; Site24x7DNSResolver wraps it with caching and subclasses supply the
 * transport.
 */
public interface Site24x7Resolver {
	/**
	 * Resolves a DNS record for a given symbolicName and type.
	 *
	 * @param symbolicName the symbolicName to resolve.
	 * @param type the type of DNS record to resolve e.g. Type.A, Type.AAAA, Type.CNAME, Type.TXT, Type.MX etc.
	 * @param dnssecOk whether DNSSEC validation is requested
	 * @return LookupResult object
	 * @throws Exception if lookup fails.
	 */
	public LookupResult lookup(String symbolicName, int type, boolean dnssecOk) throws Exception;
}
