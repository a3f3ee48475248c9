/*
 * Resolves one host name to IP addresses by running a Lookup per query type against dnsjava
 * SimpleResolver servers, and keeps the outcome in instance fields that callers read through
 * getters afterwards. When the class loads, the static block builds the shared system resolver
 * array from the current resolver configuration. loadPublicResolvers fills a second shared array
 * and records whether it adds any server missing from the system list. Each resolve variant picks
 * a resolver set, runs its lookups, and stores the addresses, timings, last resolver used, alias
 * presence and timeline events. Callers configure an instance first (preferIPv6, useDNSCache,
 * usePublicResolvers), then call one resolve method, then read the getters.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.agent.util.ApmInsightMetricsUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EventTimeline;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DomainResolver {

    /**
     * Shared by every resolve method except resolveBothIPTypes, which takes its own logger and
     * falls back to this one; setLogger replaces it.
     */
    private Logger logger = Logger.getLogger("URL");

    /**
     * Stays null until a resolve call finds at least one address. The resolve methods assign it
     * only when they have results, so a later call that finds nothing keeps the earlier array;
     * resolveIteratively sets it to null when a lookup returns no records.
     */
    private InetAddress[] inetAddresses = null;
    /**
     * When non-null, resolve(int) and resolveBothIPTypes query only this server, unless public
     * resolvers are enabled; resolve() and resolveIteratively always build their resolver from it.
     */
    private String nameServer = null;
    private String host = null;
    /**
     * Wall-clock milliseconds around the most recent lookup; they are also exposed through
     * getDNSStartTime and getDNSEndTime.
     */
    private long dnsStartTime = 0L;
    private long dnsEndTime = 0L;
    private long dnsTime = 0L;
    private String resolverHostOrIp = null;
    /**
     * In seconds; it applies only to resolvers built from nameServer and to the iterative
     * resolver, never to the shared static arrays.
     */
    private int dnsTimeOut = 3; // 3 seconds
    /**
     * Only resolve(int) changes it, so the deprecated resolve() queries whatever type the last
     * resolve(int) call set, A by default.
     */
    private int recordType = Type.A;
    /**
     * Built once for all instances in the static block; a slot stays null when creating its
     * resolver throws UnknownHostException.
     */
    public static org.xbill.DNS.SimpleResolver[] resolvers = null;
    /**
     * Holds only the public resolvers whose creation succeeded; null until loadPublicResolvers
     * runs.
     */
    public static org.xbill.DNS.SimpleResolver[] publicResolvers = null;
    /**
     * When true, each Lookup is given DnsResolver.cache; otherwise it gets null.
     */
    private boolean useCache = Boolean.FALSE;
    /**
     * resolveBothIPTypes and resolveIteratively append to it; setEvents swaps in another timeline,
     * so events recorded earlier stay with the old one.
     */
    private EventTimeline events = new EventTimeline();
    /**
     * Read only by resolveIteratively; any value other than 1 or 2 gives IPv4 queries.
     */
    private int ip_type = 0; //0 for ipv4 (default) 1 for ipv6 2 for both
    /**
     * Set only by resolve(int), from the last resolver whose result was unsuccessful.
     */
    private String errorMsg = null;
    /**
     * Overwritten by every lookup run, so it reflects only the last lookup in a call.
     */
    private boolean isAliasFound = false;
    /**
     * The order inside these arrays decides the order of addresses in the result: AAAA records
     * always come before A records.
     */
    public static final int[] Q_TYPE_IP_V6 = {Type.AAAA};
    //IPV6/IPV4 sorted Order
    public static final int[] Q_TYPE_IP_V6_V4 = {Type.AAAA, Type.A};
    public static final int[] Q_TYPE_IP_V4 = {Type.A};
    /**
     * Becomes true only through usePublicResolvers, and only when isPublicResolverSupported is
     * true.
     */
    private boolean usePublicResolvers = false;
    /**
     * Computed by loadPublicResolvers; false until that runs.
     */
    private static boolean isPublicResolverSupported = false;

    static {
        //Load resolvers only once.
        resolvers = loadInternalNameServers();

        // Runs after the system resolvers are loaded; loadPublicResolvers streams that array, so
        // the public list can only be built once it is set.
        Util.setPublicDNSResolvers();
    }

    public DomainResolver(String host) {
        this.host = host;
    }

    public DomainResolver(String nameServer, String host) {
        this(host);
        this.nameServer = nameServer;
    }

    /**
     * dnsTimeOut is used only where a resolver is built from nameServer or by resolveIteratively.
     */
    public DomainResolver(String nameServer, String host, int dnsTimeOut) {
        this(nameServer, host);
        this.dnsTimeOut = dnsTimeOut;
    }

    /**
     * Pass 1 for AAAA only, or 2 for AAAA then A; only resolveIteratively reads the value.
     */
    public void preferIPv6(int ip_type) {
        this.ip_type = ip_type;
    }

    /**
     * Runs a single lookup against nameServer on port 53 and keeps every A and AAAA record. A
     * TextParseException for a bad host name is logged and leaves no addresses.
     */
    @Deprecated
    public void resolve() throws UnknownHostException {

        List<InetAddress> resolvedips = new ArrayList<InetAddress>();
        InetAddress address;
        org.xbill.DNS.SimpleResolver resolver;
        ARecord ar;
        int portNumber = 53;
        Record[] records;

        try {

            resolver = new org.xbill.DNS.SimpleResolver(nameServer);

            // Taken before the lookup, so getResolverHostOrIp names the server even when the query
            // fails.
            resolverHostOrIp = resolver.getAddress().getHostString();
            resolver.setPort(portNumber);
            resolver.setTimeout(Duration.ofSeconds(dnsTimeOut));
            Lookup lookup = new Lookup(host, recordType);
            lookup.setResolver(resolver);

            lookup.setCache(useCache ? DnsResolver.cache : null);

            // In probe mode a single-label host gets its search path from Util.setSearchPath.
            // Otherwise a null search path is passed, so the name is queried as given.
            if (ObjectHolder.isProbe() && !host.contains(".")) {
                Util.setSearchPath(lookup, host, nameServer, logger);
            } else {
                String searchPath[] = null;
                lookup.setSearchPath(searchPath);
            }

            dnsStartTime = System.currentTimeMillis();
            records = lookup.run();
            dnsEndTime = System.currentTimeMillis();
            ApmInsightMetricsUtil.averageMetrics("DNS-Xbill-TimeTaken", dnsEndTime - dnsStartTime);
            int resultcode = lookup.getResult();
            isAliasFound = lookup.getAliases() != null && lookup.getAliases().length > 0;

            // Result code 0 marks success here; the loop below skips records of any type other
            // than A or AAAA.
            if (resultcode == 0) { // successful
                int count = records.length;

                for (int i = 0; i < count; i++) {

                    if (records[i].getType() == Type.A || records[i].getType() == Type.AAAA) {
                        if (records[i].getType() == Type.A) {
                            ar = (ARecord) records[i];
                            address = ar.getAddress();
                        } else {
                            address = ((AAAARecord) records[i]).getAddress();
                        }

                        resolvedips.add(address);
                    }
                }
            } else {
                logger.log(Level.INFO, "Result is unsuccessfull using Resolver : "
                        + resolver.getAddress().getHostString() + ", Query Domain : "
                        + host + ", Query Record Type : " + recordType + ", Result code : "
                        + resultcode + ", Error Msg : " + lookup.getErrorString());
                // Code 2 is the "try again" result and the only failure counted in the metric.
                if (resultcode == 2) { // try again
                    ApmInsightMetricsUtil.incrementMetrics("DNS-System-Resolver-Failure");
                }

            }

        } catch (TextParseException e) {
            logger.log(Level.INFO, Util.getStackTrace(e));
        }

        // The array is replaced only when addresses were found, leaving any earlier result in
        // place otherwise.
        int count = resolvedips.size();
        if (count > 0) {
            inetAddresses = new InetAddress[count];
            for (int i = 0; i < count; i++) {
                inetAddresses[i] = resolvedips.get(i);
            }
        }

        // Shadows the field. If no lookup ran, start and end hold values from an earlier call or
        // zero; a negative difference is stored as 0.
        long dnsTime = dnsEndTime - dnsStartTime;
        setDnsTime(dnsTime < 0 ? 0 : dnsTime);
    }

    /**
     * Tries each resolver in turn and stops at the first one that yields an address. Resolver
     * precedence: public resolvers when enabled and non-empty, else a single resolver for
     * nameServer, else the shared system resolvers.
     */
    public void resolve(int recordType) throws UnknownHostException {

        this.recordType = recordType;
        List<InetAddress> resolvedips = null;
        resolvedips = new ArrayList<InetAddress>();
        org.xbill.DNS.SimpleResolver[] tempResolver = resolvers;
        if (usePublicResolvers && publicResolvers != null && publicResolvers.length > 0) {
            tempResolver = publicResolvers;
        } else {
            if (nameServer != null) {
                // Port 53 and dnsTimeOut apply only to this per-call resolver; the shared arrays
                // keep their own settings.
                tempResolver = new org.xbill.DNS.SimpleResolver[1];
                tempResolver[0] = new org.xbill.DNS.SimpleResolver(nameServer);
                tempResolver[0].setTimeout(Duration.ofSeconds(dnsTimeOut));
                tempResolver[0].setPort(53);
            }
        }
        org.xbill.DNS.SimpleResolver resolver;
        int resolverFailed = 0;

        out:
        for (int i = 0; i < tempResolver.length; i++) {
            try {
                Lookup lookup = new Lookup(host, recordType);
                resolver = tempResolver[i];
                lookup.setResolver(resolver);

                lookup.setCache(useCache ? DnsResolver.cache : null);
                resolverHostOrIp = resolver.getAddress().getHostString();
                Record[] records;
                if (ObjectHolder.isProbe() && !host.contains(".")) {
                    Util.setSearchPath(lookup, host, nameServer, logger);
                } else {
                    String searchPath[] = null;
                    lookup.setSearchPath(searchPath);
                }

                // Start and end are overwritten per resolver, so the stored time covers only the
                // last resolver tried.
                dnsStartTime = System.currentTimeMillis();
                records = lookup.run();
                dnsEndTime = System.currentTimeMillis();

                ApmInsightMetricsUtil.averageMetrics("DNS-Xbill-TimeTaken", dnsEndTime - dnsStartTime);

                int resultcode = lookup.getResult();
                isAliasFound = lookup.getAliases() != null && lookup.getAliases().length > 0;
                if (resultcode == 0) { // successful

                    int count = records.length;

                    for (int j = 0; j < count; j++) {

                        // Each record is cast by the requested type, and only A and AAAA queries
                        // add addresses; a query for any other type finishes with no addresses.
                        if (this.recordType == Type.A) {
                            resolvedips.add(((ARecord) records[j]).getAddress());
                        } else if (this.recordType == Type.AAAA) {
                            resolvedips.add(((AAAARecord) records[j]).getAddress());
                        }
                    }
                } else {
                    errorMsg = lookup.getErrorString();
                    logger.log(Level.INFO, "Result is unsuccessfull using Resolver("
                            + (i + 1) + "/" + tempResolver.length + ") : "
                            + resolver.getAddress().getHostString() + ", Query Domain : "
                            + host + ", Query Record Type : " + recordType + ", Result code : "
                            + resultcode + ", Error Msg : " + lookup.getErrorString());

                    // Example: with three system resolvers where the first two return 2 and the
                    // third succeeds, resolverFailed ends at 2, and both metrics below receive 2.
                    if (resultcode == 2) { // try again
                        resolverFailed++;
                    }

                }
            } catch (TextParseException e) {
                logger.log(Level.INFO, Util.getStackTrace(e));
            }
            // Any resolver that yields no addresses moves the loop on, whatever its result code;
            // this differs from resolveBothIPTypes.
            if (resolvedips.size() > 0) {
                break out;
            }
        }
        if (resolverFailed > 0) {
            ApmInsightMetricsUtil.incrementMetrics("DNS-System-Resolver-Failure", resolverFailed);
            ApmInsightMetricsUtil.averageMetrics("DNS-System-Resolver-Failure-Count-Avg", resolverFailed);
        }
        int count = resolvedips.size();
        if (count > 0) {
            inetAddresses = new InetAddress[count];
            for (int i = 0; i < count; i++) {
                inetAddresses[i] = resolvedips.get(i);
            }
        }

        // As in resolve(), the time comes from the last lookup actually run and is clamped at 0.
        long dnsTime = dnsEndTime - dnsStartTime;
        setDnsTime(dnsTime < 0 ? 0 : dnsTime);
    }

    /**
     * This method resolves both IPv6 and IPv4 DNS record
     *
     */
    public void resolveBothIPTypes(Logger logger) throws UnknownHostException {

        // A null logger falls back to the instance logger for this call only.
        if (logger == null) {
            logger = this.logger;
        }

        // Sums the duration of each lookup run across both query types and every resolver tried.
        // dnsStartTime and dnsEndTime instead span the whole call.
        long dnsTime = 0L;

        try {
            // Slot 0 holds the AAAA records and slot 1 the A records, in the order of
            // Q_TYPE_IP_V6_V4.
            Record[][] recordsArr = new Record[2][];
            org.xbill.DNS.SimpleResolver resolver;
            org.xbill.DNS.SimpleResolver[] tempResolver = resolvers;
            if (usePublicResolvers && publicResolvers != null && publicResolvers.length > 0) {
                tempResolver = publicResolvers;
            } else {
                if (nameServer != null) {
                    tempResolver = new org.xbill.DNS.SimpleResolver[1];
                    tempResolver[0] = new org.xbill.DNS.SimpleResolver(nameServer);
                    tempResolver[0].setTimeout(Duration.ofSeconds(dnsTimeOut));
                    tempResolver[0].setPort(53);
                }
            }

            dnsStartTime = System.currentTimeMillis();
            // One Lookup per query type is reused across resolvers, with only its resolver changed
            // before each run.
            for (int i = 0; i < Q_TYPE_IP_V6_V4.length; i++) {
                Lookup lookup = new Lookup(host, Q_TYPE_IP_V6_V4[i]);
                lookup.setCache(useCache ? DnsResolver.cache : null);

                if (ObjectHolder.isProbe() && !host.contains(".")) {
                    Util.setSearchPath(lookup, host, nameServer, logger);
                } else {
                    String searchPath[] = null;
                    lookup.setSearchPath(searchPath);
                }
                // Counted per query type, so each type reports its own metric values.
                int resolverFailureCount = 0;
                out:
                for (int j = 0; j < tempResolver.length; j++) {
                    resolver = tempResolver[j];
                    resolverHostOrIp = resolver.getAddress().getHostString();
                    lookup.setResolver(resolver);
                    Record[] records;

                    long start = System.currentTimeMillis();
                    events.addEvent(start, "dns.lookup", new String[]{host, Type.string(Q_TYPE_IP_V6_V4[i]), resolverHostOrIp});
                    records = lookup.run();
                    long end = System.currentTimeMillis();
                    dnsTime += (end - start);
                    ApmInsightMetricsUtil.averageMetrics("DNS-Xbill-TimeTaken", end - start);

                    int resultcode = lookup.getResult();
                    isAliasFound = lookup.getAliases() != null && lookup.getAliases().length > 0;
                    if (resultcode == 0) { // successful
                        // A success always ends the resolver loop, so a later resolver never
                        // overwrites this slot.
                        recordsArr[i] = records;
                        events.addEvent("dns.lookup.end", new String[]{Arrays.toString(records)});
                    } else {
                        events.addEvent("dns.lookup.failed", new String[]{String.valueOf(resultcode)});
                        logger.log(Level.INFO, "Result is unsuccessfull using Resolver("
                                + (j + 1) + "/" + tempResolver.length + ") : "
                                + resolver.getAddress().getHostString() + ", Query Domain : "
                                + host + ", Result code : " + resultcode + ", Error Msg : "
                                + lookup.getErrorString());
                        if (resultcode == 2) { // try again
                            resolverFailureCount++;
                        }
                    }
                    // Only a "try again" result without records moves on to the next resolver
                    if (resultcode != 2 || records != null && records.length != 0) {
                        // Example: the first resolver returns 2 with no records, so the second is
                        // tried; that one returns 0 and the loop stops. Any other code also stops
                        // the loop without trying further resolvers.
                        break out;
                    }
                }
                if (resolverFailureCount > 0) {
                    ApmInsightMetricsUtil.incrementMetrics("DNS-System-Resolver-Failure", resolverFailureCount);
                    ApmInsightMetricsUtil.averageMetrics("DNS-System-Resolver-Failure-Count-Avg", resolverFailureCount);
                }
            }
            dnsEndTime = System.currentTimeMillis();

            // Example: 2 AAAA records and 1 A record give an array of 3, with the two IPv6
            // addresses first.
            int addrLen = (recordsArr[0] != null ? recordsArr[0].length : 0) + (recordsArr[1] != null ? recordsArr[1].length : 0);
            if (addrLen > 0) {
                inetAddresses = new InetAddress[addrLen];
                int ind = 0;
                for (int j = 0; j < recordsArr.length; j++) {
                    for (int k = 0; recordsArr[j] != null && k < recordsArr[j].length; k++) {
                        if (recordsArr[j][k].getType() == Type.A) {
                            inetAddresses[ind] = ((ARecord) recordsArr[j][k]).getAddress();
                        } else if (recordsArr[j][k].getType() == Type.AAAA) {
                            inetAddresses[ind] = ((AAAARecord) recordsArr[j][k]).getAddress();
                        }
                        ind++;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in DomainResolver.resolveBothIPTypes : " + Util.getStackTrace(e));
        }
        setDnsTime(dnsTime < 0 ? 0 : dnsTime);

    }

    /**
     * This Method resolve the DNS Query Iteratively
     *
     * @return InetAddress[]
     */
    public InetAddress[] resolveIteratively() {
        // Queries through an IterativeResolver for nameServer, with the query types chosen by
        // ip_type, and returns the same array that getInetAddresses exposes. Example: with ip_type
        // 2, AAAA runs first; if it returns no records, the method returns null even if the A
        // query would succeed.
        try {
            LinkedList<InetAddress> recordLinkedList = new LinkedList<InetAddress>();
            IterativeResolver iterativeResolver = new IterativeResolver(nameServer);
            resolverHostOrIp = iterativeResolver.getAddress().getHostString();
            iterativeResolver.setTimeout(Duration.ofSeconds(dnsTimeOut));
            iterativeResolver.setQuestionDomainName(host);
            int lookupTypes[];
            lookupTypes = Q_TYPE_IP_V4; //IPv4 Default
            if (ip_type == 2) { //Both IPv6/IPv4 sorted order(eg:two records in AAAA, two is A)
                lookupTypes = Q_TYPE_IP_V6_V4;
            } else if (ip_type == 1) { //IPv6 like AAAA
                lookupTypes = Q_TYPE_IP_V6;
            }

            dnsStartTime = System.currentTimeMillis();
            for (int lookupType : lookupTypes) {
                Lookup lookup = new Lookup(host, lookupType);
                lookup.setCache(useCache ? DnsResolver.cache : null);
                Record[] tmpRec;

                lookup.setResolver(iterativeResolver);
                List<Name> searchPath = null;

                // In probe mode the search path comes from the system resolver configuration;
                // otherwise null is passed.
                if (ObjectHolder.isProbe()) {
                    searchPath = org.xbill.DNS.ResolverConfig.getCurrentConfig().searchPath();
                }
                lookup.setSearchPath(searchPath);
                events.addEvent("dns.lookup.iterative",
                        new String[]{host, String.valueOf(lookupType), resolverHostOrIp});
                tmpRec = lookup.run();
                dnsEndTime = System.currentTimeMillis();
                // A null result for any query type discards the records collected for earlier
                // types.
                if (tmpRec == null) {
                    events.addEvent(dnsEndTime, "dns.lookup.iterative.failed", new String[]{});
                    inetAddresses = null;
                    return inetAddresses;
                }
                for (Record record : tmpRec) {
                    // The switch follows the query type, so each record is cast to the record
                    // class that was asked for.
                    switch (lookupType) {
                        case Type.A:
                            recordLinkedList.add(((ARecord) record).getAddress());
                            break;
                        case Type.AAAA:
                            recordLinkedList.add(((AAAARecord) record).getAddress());
                            break;
                    }
                }
            }
            // Measured from before the first query to the end of the last, unlike
            // resolveBothIPTypes, which sums only the lookup runs.
            dnsTime = dnsEndTime - dnsStartTime;
            inetAddresses = recordLinkedList.toArray(new InetAddress[0]);
            events.addEvent(dnsEndTime, "dns.lookup.iterative.end", new String[]{Arrays.toString(recordLinkedList.toArray(new InetAddress[0]))});
        } catch (Exception e) {
            // On an exception, inetAddresses keeps its earlier value, and that value is what gets
            // returned.
            logger.log(Level.INFO, "Exception occured : " + e.getMessage());
            events.addEvent(dnsEndTime, "dns.lookup.iterative.failed", new String[]{});
        }
        return inetAddresses;
    }

    /**
     * Set by every resolve method from its own measurement, so it describes only the latest call.
     */
    public long getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public List<EventTimeline.EventNode> getEvents() {
        return events.getEventNodes();
    }

    public void setEvents(EventTimeline event) {
        this.events = event;
    }

    public InetAddress[] getInetAddresses() {
        return inetAddresses;
    }

    public long getDNSStartTime() {
        return dnsStartTime;
    }

    public long getDNSEndTime() {
        return dnsEndTime;
    }

    public String getResolverHostOrIp() {
        return resolverHostOrIp;
    }

    /**
     * One-way: no method turns the cache off again.
     */
    public void useDNSCache() {
        this.useCache = Boolean.TRUE;
    }

    public String getErrMsg() {
        return errorMsg;
    }

    public boolean isAliasFound() {
        return isAliasFound;
    }

    /**
     * Builds one resolver per server in the current resolver configuration, using that server's
     * numeric address string. The timeout comes from the xbill.internal.dns.timeout system
     * property, with 3 as the fallback given to Util.parseInt, and setTimeout(int) takes seconds.
     */
    public static org.xbill.DNS.SimpleResolver[] loadInternalNameServers() {
        List<InetSocketAddress> addresses = ResolverConfig.getCurrentConfig().servers();
        org.xbill.DNS.SimpleResolver[] resolvers = new org.xbill.DNS.SimpleResolver[addresses.size()];
        String[] servers = new String[addresses.size()];
        for (int i = 0; i < addresses.size(); i++) {
            // getHostAddress yields the numeric address, so SimpleResolver receives an IP rather
            // than a name.
            servers[i] = addresses.get(i).getAddress().getHostAddress();
        }
        int timeout = Util.parseInt(System.getProperty("xbill.internal.dns.timeout"), 3);
        org.xbill.DNS.SimpleResolver tempResolver = null;
        for (int i = 0; i < servers.length; i++) {
            try {
                tempResolver = new org.xbill.DNS.SimpleResolver(servers[i]);
                tempResolver.setTimeout(timeout);
                resolvers[i] = tempResolver;
            } catch (UnknownHostException ex) {
                EUMLog.log("[ DomainResolver ] Internal DNS UnknownHostException : " + servers[i]);
            }
        }
        servers = null;
        tempResolver = null;
        return resolvers;
    }

    /**
     * Builds resolvers from Constants.publicDnsResolversSet and drops any whose creation failed.
     * Support is reported only if at least one public server's host string is absent from the
     * system list. Example: with two public servers, one of them also a system server, support is
     * true; if both are system servers, it is false.
     */
    public static org.xbill.DNS.SimpleResolver[] loadPublicResolvers() {

        int timeout = Util.parseInt(System.getProperty("xbill.internal.dns.timeout"), 3);
        publicResolvers = Constants.publicDnsResolversSet.stream().map(server -> {
            org.xbill.DNS.SimpleResolver simpleResolver = null;
            try {
                simpleResolver = new org.xbill.DNS.SimpleResolver(server);
                simpleResolver.setTimeout(Duration.ofSeconds(timeout));
            } catch (UnknownHostException ex) {
                EUMLog.log("[ DomainResolver ] Public DNS UnknownHostException : " + server + " , Ex=" + ex);
            }
            return simpleResolver;
        }).filter(simpleResolver -> simpleResolver != null).toArray(org.xbill.DNS.SimpleResolver[]::new);

        if (publicResolvers != null && publicResolvers.length != 0) {
            // Reads the shared system array, so this must run after the static block has loaded
            // it.
            Set<String> systemResolvers = Arrays.stream(resolvers).map(resolver -> resolver.getAddress().getHostString()).collect(Collectors.toSet());
            Set<String> tempPublicResolvers = Arrays.stream(publicResolvers).map(resolver -> resolver.getAddress().getHostString()).collect(Collectors.toSet());

            tempPublicResolvers.removeAll(systemResolvers);

            isPublicResolverSupported = !tempPublicResolvers.isEmpty();

        } else {
            isPublicResolverSupported = false;
        }
        return publicResolvers;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * A false argument returns with no change, so this method cannot turn public resolvers off
     * once they are on. When they are unsupported, a debug event is recorded and the flag stays
     * false.
     */
    public void usePublicResolvers(boolean usePublicResolvers) {
        if (!usePublicResolvers) {
            return;
        }

        if (!isPublicResolverSupported) {
            events.addEvent("debug.dns.public.not.support", new String[]{});
            return;
        }

        this.usePublicResolvers = usePublicResolvers;

    }

    /**
     * Reflects only the last call to loadPublicResolvers.
     */
    public static final boolean isPublicResolverSupported() {
        return isPublicResolverSupported;
    }

}
