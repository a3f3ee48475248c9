package com.calvodex.eum.dns.util;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.EventTimeline;
import com.calvodex.eum.util.RoundRobin;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Adds DNSCache handling and shared settings; subclasses perform the actual query in resolveHost.
 */
public abstract class Site24x7DNSResolver implements Site24x7Resolver {
    protected String resolver = null;
    private boolean debug = false;
    private boolean cacheEnabled = true;
    /**
     * getDohResolvers reads 0 and 2 as IPv4 and any other value as IPv6; the Google and Cloudflare
     * getters treat only 1 as IPv6.
     */
    private int ip_type = 0;
    private int retryCount = 1;
    private boolean staticClient = true;
    private Duration timeout = Duration.ofSeconds(3);
    private static final int MAX_CNAME_DEPTH = 10;
    private int cnameDepth = MAX_CNAME_DEPTH;
    private EventTimeline timeline = new EventTimeline();

    public static final int SUCCESSFUL = 0; /* success */
    public static final int UNRECOVERABLE = 1; /* non-recoverable error. */
    public static final int TRY_AGAIN = 2; /* Try again */
    public static final int HOST_NOT_FOUND = 3; /* Host not known. */
    public static final int TYPE_NOT_FOUND = 4; /* Type not found. */

    /**
     * Static and shared by all instances; filled once from the conf files when the class loads.
     */
    protected static final Properties DNS_MESSAGE_RESOLVER_URLS = new Properties();
    protected static final Properties DNS_JSON_RESOLVER_URLS = new Properties();
    protected static RoundRobin msgIpv4DohResolvers = new RoundRobin();
    protected static RoundRobin msgIpv6DohResolvers = new RoundRobin();
    protected static RoundRobin jsonIpv4DohResolvers = new RoundRobin();
    protected static RoundRobin jsonIpv6DohResolvers = new RoundRobin();

    public static final int RESPONSE_PAYLOAD_JSON = 0;
    public static final int RESPONSE_PAYLOAD_DNS_MESSAGE = 1;

    private int payloadType = RESPONSE_PAYLOAD_DNS_MESSAGE;

    static {
        // Runs once per class load; a missing or rejected file leaves the matching lists empty.
        reloadResolvers();
    }

    /**
     * Creates a Site24x7Resolver for the given resolver.

     * @param resolver The resolver to use. This can be an IP address, hostname or URL, or null.
     */
    public Site24x7DNSResolver(String resolver, int port) {
        // Only the resolver string is kept; the port is not stored here.
        setResolver(resolver);
    }

    /**
     * Creates a Site24x7Resolver based on Google's DoH resolver.
     *
     * @param ipType     Which IP address type to use i.e. IPv4 or IPv6 or Preferred IPv4 or Preferred IPv6
     * @return Site24x7Resolver The Site24x7Resolver based on Google's DoH resolver.
     */
    public static Site24x7DNSResolver createDohGoogle(int ipType) {
        return new XbillDoh(getDohGoogleResolverUrl(ipType), -1);
    }

    /**
     * Creates a Site24x7Resolver based on Cloudflare's DoH resolver.
     *
     * @param ipType     Which IP address type to use i.e. IPv4 or IPv6 or Preferred IPv4 or Preferred IPv6
     * @return Site24x7Resolver The Site24x7Resolver based on Cloudflare's DoH resolver.
     */
    public static Site24x7DNSResolver createDohCloudflare(int ipType) {
        return new XbillDoh(getDohCloudflareResolverUrl(ipType), -1);
    }

    /**
     * Creates a DoH based Site24x7Resolver using the configured Cloudflare URL,
     * or a resolver from the DoH resolver list when that URL is not configured.
     *
     * @param ipType     Which IP address type to use i.e. IPv4 or IPv6 or Preferred IPv4 or Preferred IPv6
     * @return Site24x7Resolver The DoH based Site24x7Resolver.
     */
    public static Site24x7DNSResolver createXbillDohResolver(int ipType) {
        // Same as createDohCloudflare: when the cloudflare property is absent the null URL makes
        // XbillDoh take one from the DoH resolver list.
        return new XbillDoh(getDohCloudflareResolverUrl(ipType), -1);
    }

    /**
     * Creates a Site24x7Resolver with Xbill DNS lookup strategy.
     *
     * @param resolver     Which resolver to use i.e. IP address or hostname, or null
     * @return Site24x7Resolver The Site24x7Resolver based on XBill DNS, or null if it could not be created.
     */
    public static Site24x7DNSResolver createXbillResolver(String resolver, int port) {
        // Stays null when XbillResolver throws UnknownHostException, so callers chaining on the
        // result must handle null.
        Site24x7DNSResolver resolverObject = null;
        try {
            resolverObject = new XbillResolver(resolver, port);
        } catch (UnknownHostException e) {
            EUMLog.log("Failed to create XbillResolver with resolver " + resolver + " and port " + port + ": " + e.getMessage());
        }
        return resolverObject;
    }

    protected abstract LookupResult resolveHost(String host, int type, boolean dnssecOk) throws Exception;

    private void setResolver(String url) {
        this.resolver = url;
    }

    /**
     * Resolves a DNS record for a given host and type.
     *
     * @param domain the domain name to resolve.
     * @param lookupType    the type of DNS record to resolve e.g. Type.A, Type.AAAA, Type.CNAME, Type.TXT, Type.MX etc.
     * @param dnssecOk whether DNSSEC validation is requested; such lookups bypass the cache
     * @return LookupResult containing resolved IP addresses
     * @throws Exception if lookup fails
     */
    @Override
    public LookupResult lookup(String domain, int lookupType, boolean dnssecOk) throws Exception {
        LookupResult result = null;

        // DNSSEC lookups skip both the cache read and the cache write, so their flags always come
        // from a live response.
        if (cacheEnabled && (!dnssecOk)) {
            LookupResult cached = DNSCache.get(domain, lookupType);
            if (cached != null) {
                EUMLog.log("Cache hit for "+domain +" type="+lookupType);
                result = cached.clone();
                // A cache hit always reports SUCCESSFUL with "cache hit", whatever code the
                // original lookup had.
                result.setResult(SUCCESSFUL, "cache hit");
                return result;
            }
        }

        result = resolveHost(domain,  lookupType,  dnssecOk);

        if (cacheEnabled && (!dnssecOk)) {
        	// Runs after every non-DNSSEC lookup, whether or not it succeeded; LookupResult
        	// decides what is stored.
        	result.cacheResult();
        }

        return result;
    }

    public Site24x7DNSResolver debug(boolean flag){
        debug = flag;
        return this;
    }

    protected boolean debug(){
        return debug;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public Site24x7DNSResolver useCache(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public Site24x7DNSResolver ipType(int ipType) {
        this.ip_type = ipType;
        return this;
    }

    public Site24x7DNSResolver staticClient(){
        this.staticClient = true;
        return this;
    }

    protected boolean isStaticClient(){
    	return staticClient;
    }

    protected int getIpType() {
        return ip_type;
    }

    public Site24x7DNSResolver timeout(Duration duration){
    	this.timeout = duration;
        return this;
    }

    protected Duration getTimeout() {
        return timeout;
    }

    public Site24x7DNSResolver retryCount(int retryPolicy) {
    	this.retryCount = retryPolicy;
        return this;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    public Site24x7DNSResolver payloadType(int responsePayloadType) {
    	this.payloadType = responsePayloadType;
        return this;
    }

    protected int getPayloadType() {
        return payloadType;
    }

    protected int getCnameDepth(){
    	return cnameDepth;
    }

    /**
     * Keys containing "_v6" go to the IPv6 list and all others to IPv4; values are trimmed.
     * stringPropertyNames is a Set, so rotation order need not follow file order. Properties.load
     * adds to the existing map instead of replacing it.
     */
    private static void reloadResolvers() {
        String absPath = Constants.EUM_DIR + File.separator + "conf" + File.separator + "doh_message_resolvers.properties";
        if (EUMSecurityUtil.isValidFilePath(absPath) && (new File(absPath)).exists()) {
            try (FileReader reader = new FileReader(absPath)) {
                DNS_MESSAGE_RESOLVER_URLS.load(reader);
                Iterator<String> iter = DNS_MESSAGE_RESOLVER_URLS.stringPropertyNames().iterator();
                List<String> tempIpv4Resolvers = new ArrayList<>();
                List<String> tempIpv6Resolvers = new ArrayList<>();
                String key;
                String url;
                while (iter.hasNext()) {
                    key = iter.next();
                    url = DNS_MESSAGE_RESOLVER_URLS.getProperty(key).trim();
                    if (key.contains("_v6")) {
                        tempIpv6Resolvers.add(url);
                    } else {
                        tempIpv4Resolvers.add(url);
                    }
                }
                // The lists are replaced only after the whole file has been read; an exception
                // before this point leaves them as they were.
                msgIpv4DohResolvers.load(tempIpv4Resolvers.toArray(new String[0]));
                msgIpv6DohResolvers.load(tempIpv6Resolvers.toArray(new String[0]));
            } catch (Exception e) {
                EUMLog.log("Failed to load DoH resolver URLs from properties file: " + e);
            }
        }

        // Handled the same way as the message file, but the Google and Cloudflare getters read
        // only the message properties.
        absPath = Constants.EUM_DIR + File.separator + "conf" + File.separator + "doh_json_resolvers.properties";
        if (EUMSecurityUtil.isValidFilePath(absPath) && (new File(absPath)).exists()) {
            try (FileReader reader = new FileReader(absPath)) {
                DNS_JSON_RESOLVER_URLS.load(reader);
                Iterator<String> iter = DNS_JSON_RESOLVER_URLS.stringPropertyNames().iterator();
                List<String> tempIpv4Resolvers = new ArrayList<>();
                List<String> tempIpv6Resolvers = new ArrayList<>();
                String key;
                String url;
                while (iter.hasNext()) {
                    key = iter.next();
                    url = DNS_JSON_RESOLVER_URLS.getProperty(key).trim();
                    if (key.contains("_v6")) {
                        tempIpv6Resolvers.add(url);
                    } else {
                        tempIpv4Resolvers.add(url);
                    }
                }
                jsonIpv4DohResolvers.load(tempIpv4Resolvers.toArray(new String[0]));
                jsonIpv6DohResolvers.load(tempIpv6Resolvers.toArray(new String[0]));
            } catch (Exception e) {
                EUMLog.log("Failed to load DoH resolver URLs from properties file: " + e);
            }
        }
    }

    /**
     * Any payload type other than RESPONSE_PAYLOAD_JSON selects the dns-message lists.
     */
    public static RoundRobin getIpv4DohResolvers(int payloadType) {
        if (payloadType == RESPONSE_PAYLOAD_JSON) {
            return jsonIpv4DohResolvers;
        }

        return msgIpv4DohResolvers;
    }

    public static RoundRobin getIpv6DohResolvers(int payloadType) {
        if (payloadType == RESPONSE_PAYLOAD_JSON) {
            return jsonIpv6DohResolvers;
        }
        return msgIpv6DohResolvers;
    }

    public static RoundRobin getDohResolvers(int ipType, int payloadType){
        if (ipType == 0 || ipType == 2){
            return getIpv4DohResolvers(payloadType);
        }
        return getIpv6DohResolvers(payloadType);
    }

    /**
     * Polls at most size() times for a URL not in triedResolvers, then returns the next poll
     * anyway. Example: three resolvers, all tried, gives three rejected polls and then the fourth
     * poll's URL.
     */
    protected String getDohRandomResolverUrl(Set<String> triedResolvers) {
        RoundRobin roundRobinResolver = Site24x7DNSResolver.getDohResolvers(getIpType(), getPayloadType());
        String url;
        int attempt = roundRobinResolver.size();
        while (attempt > 0) {
            url = roundRobinResolver.poll();
            if (triedResolvers == null || !triedResolvers.contains(url)) {
                return url;
            }
            attempt--;
        }
        return roundRobinResolver.poll();
    }

    /**
     * Only ipType 1 selects the "_v6" key; null is returned when the key is absent from the file.
     */
    public static String getDohGoogleResolverUrl(int ipType) {
        if (ipType == 1) {
            return DNS_MESSAGE_RESOLVER_URLS.getProperty("google_v6");
        }
        return DNS_MESSAGE_RESOLVER_URLS.getProperty("google");
    }

    public static String getDohCloudflareResolverUrl(int ipType) {
        if (ipType == 1) {
            return DNS_MESSAGE_RESOLVER_URLS.getProperty("cloudflare_v6");
        }
        return DNS_MESSAGE_RESOLVER_URLS.getProperty("cloudflare");
    }

    public static boolean isAuthoritative(String hostName, int type, String dnsServer, int port) {
        try {
            // A null from createXbillResolver raises NullPointerException here, and the catch
            // turns it into false.
            LookupResult result = createXbillResolver(dnsServer, port).lookup(hostName, type, false);
            return result.isAuthoritative();
        } catch (Exception e) {
            // any lookup failure is treated as not authoritative
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        // The cache is off, so both lookups below go to the resolver.
        Site24x7DNSResolver s247DnsResolver = Site24x7DNSResolver.createXbillResolver(null, -1).useCache(false);
        LookupResult lookupResult;
        lookupResult = s247DnsResolver.lookup("www.monitor-host.example", 1, false);
        InetAddress[] result = lookupResult.getAddresses();

        EUMLog.log("Resolved www.google.com using Google DoH: " + Arrays.toString(result) + "(" + result.length + ") addresses found. result code: " + lookupResult.getResultCode() + " error string: " + lookupResult.getErrorString());
        lookupResult = s247DnsResolver.lookup("www.monitor-host.example", 1, false);
        result = lookupResult.getAddresses();

        EUMLog.log("Resolved www.google.com using Google DoH: " + Arrays.toString(result) + "(" + result.length + ") addresses found. result code: " + lookupResult.getResultCode() + " error string: " + lookupResult.getErrorString());
    }
}
