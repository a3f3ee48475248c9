/*
 * Resolves host names to addresses, through either the JVM resolver or dnsjava depending on the
 * useDNSJava system property, and records resolution time and failure counts in APM metrics.
 * Helpers then split the resulting arrays or lists into IPv4 or IPv6 addresses, turn them into
 * address strings, or sort them so one family comes first. The class holds no state and cannot be
 * instantiated.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ApmInsightMetricsUtil;
import com.calvodex.eum.dns.util.SystemResolverConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.hc.core5.net.InetAddressUtils;
import org.xbill.DNS.Address;

public class GenericUtils {

    public static final Pattern IPV4_WILDCARD_PATTERN = Pattern.compile("^0\\.0\\.0\\.0$");

    private GenericUtils() {

    }

    /**
     * Defaults to putting IPv6 addresses first.
     */
    public static void sortInetAddressess(Object inetAddrList) {
        sortInetAddressess(inetAddrList, true);
    }

    @SuppressWarnings("unchecked")
    public static void sortInetAddressess(Object inetAddrList, boolean ipv6First) {
        // Ranks IPv4 as 0 and IPv6 as 1, so natural order puts IPv4 first and the reversed
        // comparator puts IPv6 first.
        class IACompartor implements Comparator<InetAddress> {
            @Override
            public int compare(InetAddress o1, InetAddress o2) {
                int rank1 = 0;
                int rank2 = 0;
                if (InetAddressUtils.isIPv6Address(o1.getHostAddress())) {
                    rank1 = 1;
                }
                if (InetAddressUtils.isIPv6Address(o2.getHostAddress())) {
                    rank2 = 1;
                }
                return rank1 == rank2 ? 0 : (rank1 < rank2 ? -1 : 1);
            }
        }
        if (ipv6First) {
            if (inetAddrList instanceof List) {
                Collections.sort((List<InetAddress>) inetAddrList, Collections.reverseOrder(new IACompartor()));
            } else {
                Arrays.sort((InetAddress[]) inetAddrList, Collections.reverseOrder(new IACompartor()));
            }

        } else {
            if (inetAddrList instanceof List) {
                Collections.sort((List<InetAddress>) inetAddrList, new IACompartor());
            } else {
                Arrays.sort((InetAddress[]) inetAddrList, new IACompartor());
            }
        }
    }


    public static List<InetAddress> resolveHostReturnAsList(String host) throws UnknownHostException {
        InetAddress[] inetAddresses = resolveHost(host);
        List<InetAddress> inetAddressesList = new ArrayList<InetAddress>();
        // Copying into an ArrayList gives the caller a list that can grow or shrink, which the
        // fixed-size Arrays.asList view cannot.
        inetAddressesList.addAll(Arrays.asList(inetAddresses));
        return inetAddressesList;
    }

    public static InetAddress[] resolveHost(String host) throws UnknownHostException {
        // Read on every call, so the property can be switched at run time; any value other than
        // true, ignoring case, keeps the JVM resolver.
        boolean useDNSJava = Boolean.valueOf(System.getProperty("useDNSJava", "false"));
        long start = System.currentTimeMillis();
        try {
            InetAddress[] inetAddresses;
            if (useDNSJava) {
                inetAddresses = Address.getAllByName(host);
            } else {
                inetAddresses = InetAddress.getAllByName(host);
            }
            long end = System.currentTimeMillis();
            // Successful lookups are recorded in milliseconds.
            ApmInsightMetricsUtil.averageMetrics("DNS-Inet-TimeTaken", end - start);
            return inetAddresses;
        } catch (UnknownHostException e) {
            // Failures are measured in whole seconds, truncated, to compare with the system DNS
            // timeout. Example: with a 5 second timeout and 17 seconds spent, 17 / 5 counts 3
            // failed attempts; a failure within the timeout records nothing. The exception is
            // rethrown either way.
            long timeTaken = (System.currentTimeMillis() - start) / 1000; // converting to seconds
            if (timeTaken > SystemResolverConfig.getSystemDNSTimeout()) {
                long failedCount = timeTaken / SystemResolverConfig.getSystemDNSTimeout();
                ApmInsightMetricsUtil.incrementMetrics("DNS-System-Resolver-Failure", failedCount);
                ApmInsightMetricsUtil.averageMetrics("DNS-System-Resolver-Failure-Count-Avg", failedCount);
            }
            throw e;
        }
    }


    /**
     * Keeps only addresses whose text form is IPv6, in their original order; if none match, the
     * result is an empty array.
     */
    public static InetAddress[] getOnlyIPv6InetAddressess(InetAddress[] inetAddr) {
        List<InetAddress> inet6List = new ArrayList<InetAddress>();
        for (InetAddress ia : inetAddr) {
            if (InetAddressUtils.isIPv6Address(ia.getHostAddress())) {
                inet6List.add(ia);
            }
        }
        return inet6List.toArray(new InetAddress[inet6List.size()]);
    }


    /**
     * List form of the same filter; it returns a new list and leaves the input untouched.
     */
    public static List<InetAddress> getOnlyIPv6InetAddressess(List<InetAddress> inetAddr) {
        List<InetAddress> inet6List = new ArrayList<InetAddress>();
        for (InetAddress ia : inetAddr) {
            if (InetAddressUtils.isIPv6Address(ia.getHostAddress())) {
                inet6List.add(ia);
            }
        }
        return inet6List;
    }

    public static InetAddress[] getOnlyIPv4InetAddressess(InetAddress[] inetAddr) {
        List<InetAddress> inet4List = new ArrayList<InetAddress>();
        for (InetAddress ia : inetAddr) {
            if (isIPv4Address(ia.getHostAddress())) {
                inet4List.add(ia);
            }
        }
        return inet4List.toArray(new InetAddress[inet4List.size()]);
    }

    public static boolean isIPv4Address(String ipAddress) {
        // Library check first; the wildcard pattern is tried only when that check rejects the
        // text.
        return InetAddressUtils.isIPv4Address(ipAddress) || IPV4_WILDCARD_PATTERN.matcher(ipAddress).matches();
    }


    public static List<InetAddress> getOnlyIPv4InetAddressess(List<InetAddress> inetAddr) {
        List<InetAddress> inet4List = new ArrayList<InetAddress>();
        for (InetAddress ia : inetAddr) {
            if (isIPv4Address(ia.getHostAddress())) {
                inet4List.add(ia);
            }
        }
        return inet4List;
    }

    public static void printIPAddr(InetAddress[] addresses, Log log) {
        // The message string is built even when debug logging is off.
        log.debug("List of IPs=" + Arrays.asList(addresses));
    }

    /**
     * Resolves the domain, keeps the IPv4 results and returns their text forms; an unknown host
     * surfaces as the UnknownHostException rethrown by resolveHost.
     */
    public static ArrayList<String> getIpv4AddressesForDomain(String domain) throws Exception {
        ArrayList<String> ipv4List = new ArrayList<String>();
        InetAddress[] inetAddress = resolveHost(domain);
        InetAddress[] ipv4InetAddress = getOnlyIPv4InetAddressess(inetAddress);
        for (int i = 0; i < ipv4InetAddress.length; i++) {
            ipv4List.add(ipv4InetAddress[i].getHostAddress());
        }
        return ipv4List;
    }

    public static ArrayList<String> getIpv6AddressesForDomain(String domain) throws Exception {
        ArrayList<String> ipv6List = new ArrayList<String>();
        InetAddress[] inetAddress = resolveHost(domain);
        InetAddress[] ipv6InetAddress = getOnlyIPv6InetAddressess(inetAddress);
        for (int i = 0; i < ipv6InetAddress.length; i++) {
            ipv6List.add(ipv6InetAddress[i].getHostAddress());
        }
        return ipv6List;
    }
}
