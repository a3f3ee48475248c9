/*
 * Site24x7DNSResolver that answers lookups by running the package's Lookup over DNS-over-HTTPS
 * through an XbillDohResolver. With a null resolver URL it takes one from the configured DoH list.
 * resolveHost runs the lookup with no search path and no Lookup cache, turns A and AAAA records
 * into addresses, and copies the result code and six header flags into the LookupResult. The
 * ipType and timeout overrides pass the setting to the DoH resolver and then store it in the base
 * class.
 */
package com.calvodex.eum.dns.util;

import java.net.InetAddress;
import java.time.Duration;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

class XbillDoh extends Site24x7DNSResolver {
	XbillDohResolver xbillDohResolver = null;
	public XbillDoh(String resolver, int port) {
			super(resolver, port);
			if(this.resolver==null) {
				// The create methods pass null when their URL property is missing; null tried-set
				// means the first polled list entry is used.
				this.resolver = getDohRandomResolverUrl(null);
			}
			this.xbillDohResolver = new XbillDohResolver(this.resolver);
		// Marks the resolver's HTTP client as a single-host static client.
		xbillDohResolver.staticResolver();
	}

	@Override
	protected LookupResult resolveHost(String host, int type, boolean dnssecOk)
			throws Exception {
		Lookup lookup = new Lookup(host, type);
		lookup.setResolver(xbillDohResolver);
		// Caching is left to Site24x7DNSResolver.lookup, which uses DNSCache and skips it for
		// DNSSEC lookups.
		lookup.setCache(null);
		lookup.setmaxIterations(getCnameDepth());
		String [] searchPath = null;
		lookup.setSearchPath(searchPath);
        Record [] records = lookup.run();
        LookupResult lookupResult = extractInetAddresses(records);
        lookupResult.setResult(lookup.getResult(), lookup.getErrorString());
        processLookup(lookup, lookupResult);
		return lookupResult;
	}

	private LookupResult extractInetAddresses(Record [] records){
		LookupResult lookupResult = new LookupResult();
		InetAddress[] addresses;
		if(records==null || records.length==0) {
			return lookupResult;
		}
		// The array has one slot per record; slots of records other than A or AAAA, such as CNAME,
		// stay null.
		addresses = new InetAddress[records.length];
		for (int i=0; i<records.length; i++) {
			if (records[i].getType() == Type.A) {
				addresses[i] = ((ARecord)records[i]).getAddress();
			} else if (records[i].getType() == Type.AAAA) {
				addresses[i] = ((AAAARecord)records[i]).getAddress();
			}
		}
		lookupResult.setAddresses(addresses);
		return lookupResult;
	}

	private void processLookup(Lookup lookup, LookupResult lookupResult){
        if(lookup==null || lookupResult==null){
            return;
        }
        // Each of the six flags is read from the header of the lookup's response message.
        Message message = lookup.getResponseMessage();
        lookupResult.setFlag(Flags.AA, message.getHeader().getFlag(Flags.AA));
        lookupResult.setFlag(Flags.TC, message.getHeader().getFlag(Flags.TC));
        lookupResult.setFlag(Flags.RA, message.getHeader().getFlag(Flags.RA));
        lookupResult.setFlag(Flags.RD, message.getHeader().getFlag(Flags.RD));
        lookupResult.setFlag(Flags.AD, message.getHeader().getFlag(Flags.AD));
        lookupResult.setFlag(Flags.CD, message.getHeader().getFlag(Flags.CD));
	}
	
	@Override
    public Site24x7DNSResolver ipType(int ipType){
		// Forwarded first; the DoH resolver may take a new URL and always builds a new HTTP
		// client.
		xbillDohResolver.ipType(ipType);
		return super.ipType(ipType);
	}

	@Override
    public Site24x7DNSResolver timeout(Duration duration){
        // The DoH resolver also sets its socket idle timeout three seconds longer than this
        // duration.
        xbillDohResolver.setTimeout(duration);
    	return super.timeout(duration);
    }
}
