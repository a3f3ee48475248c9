package com.calvodex.eum.dns.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/** Resolves DNS records using the Xbill-DNS library.
 */
@SuppressWarnings("deprecation")
class XbillResolver extends Site24x7DNSResolver 
{
    SimpleResolver simpleResolver;
    
    /** Creates a new resolver for the specified DNS server
     * @param resolver the DNS server used for name lookups
     * @param port the port of the DNS server
     * @throws UnknownHostException if the server name cannot be resolved
     */
    public XbillResolver(String resolver, int port) throws UnknownHostException 
    {
    	super(resolver,port);
    	simpleResolver = new SimpleResolver(this.resolver);
    }

    @Override
	protected LookupResult resolveHost(String host, int recordType, boolean validateDnssec)
			throws Exception {
		Lookup lookup = new Lookup(host, recordType);

		lookup.setResolver(simpleResolver);
		lookup.setCache(null);

		lookup.setmaxIterations(getCnameDepth());
		
		String[] searchPath = null;
		
		lookup.setSearchPath(searchPath);

		Record[] records = lookup.run();

		LookupResult lookupResult = extractInetAddresses(records);

		lookupResult.setResult(lookup.getResult(), lookup.getErrorString());
		
		
		processLookup(lookup, lookupResult);


		return lookupResult;
	}
	
	

	/**
	 * Extracts IP Addresses from the resolved records.
	 * 
	 * @param records - DNS records.
	 * @return LookupResult object consisting of IP Addresses.
	 */
	private LookupResult extractInetAddresses(Record[] records) {

		LookupResult lookupResult = new LookupResult();
		InetAddress[] addresses;

		if (records == null || records.length == 0) {
			return lookupResult;
		}

		addresses = new InetAddress[records.length];

		for (int i = 0; i < records.length; i++) {
			if (records[i].getType() == Type.A) {
				addresses[i] = ((ARecord) records[i]).getAddress();
			} else if (records[i].getType() == Type.AAAA) {
				addresses[i] = ((AAAARecord) records[i]).getAddress();
			}
		}
		lookupResult.setAddresses(addresses);

		return lookupResult;
	}
	
	/**
	 * Copies the header flags of the lookup's response message
	 * to the output object.
	 * 
	 * @param lookup the completed lookup
	 * @param lookupResult the result receiving the flags
	 */
	private void processLookup(Lookup lookup, LookupResult lookupResult)
	{
		if ((lookup == null) || (lookupResult == null))
		{
			return;
		}
		
		Message message = lookup.getResponseMessage();
		
		lookupResult.setFlag(Flags.AD, message.getHeader().getFlag(Flags.AD));
		lookupResult.setFlag(Flags.CD, message.getHeader().getFlag(Flags.CD));
		lookupResult.setFlag(Flags.AA, message.getHeader().getFlag(Flags.AA));
		lookupResult.setFlag(Flags.RD, message.getHeader().getFlag(Flags.RD));
		lookupResult.setFlag(Flags.RA, message.getHeader().getFlag(Flags.RA));
		lookupResult.setFlag(Flags.TC, message.getHeader().getFlag(Flags.TC));
	}

	@Override
	public Site24x7DNSResolver timeout(Duration duration) {
		simpleResolver.setTimeout(duration);
		return super.timeout(duration);
		
	}

	
}
