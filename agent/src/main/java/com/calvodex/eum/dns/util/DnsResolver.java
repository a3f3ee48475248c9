package com.calvodex.eum.dns.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

/**
 * Asks one given name server for the A or AAAA records of a host, bypassing the system resolver.
 */
public class DnsResolver {

    /** Shared answer cache, also used by DomainResolver when its DNS cache is turned on. */
    public static Cache cache = new Cache(DClass.IN);

    private int resultCode = -1;

    /**
     * Returns the addresses found, or null when the server gave none; getResultCode() then tells
     * why (the Lookup result codes).
     */
    public InetAddress[] resolve(String nameServer, String host, int type) throws UnknownHostException, TextParseException {
        Lookup lookup = new Lookup(host, type);
        lookup.setResolver(new SimpleResolver(nameServer));
        lookup.setCache(cache);
        String[] searchPath = null;
        lookup.setSearchPath(searchPath);
        Record[] records = lookup.run();
        resultCode = lookup.getResult();
        if (resultCode != Lookup.SUCCESSFUL || records == null) {
            return null;
        }
        List<InetAddress> addresses = new ArrayList<>();
        for (Record record : records) {
            if (record instanceof ARecord) {
                addresses.add(((ARecord) record).getAddress());
            } else if (record instanceof AAAARecord) {
                addresses.add(((AAAARecord) record).getAddress());
            }
        }
        return addresses.isEmpty() ? null : addresses.toArray(new InetAddress[0]);
    }

    public int getResultCode() {
        return resultCode;
    }
}
