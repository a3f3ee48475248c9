/*
 * Classifies an address, given as text or as an InetAddress, as private, loopback, link-local,
 * wildcard or unique-local. The text form first matches lowercased prefixes, then parses the
 * second octet for 172.x. Any other text is resolved and passed to the InetAddress form. That form
 * uses the JDK address tests and also treats IPv6 addresses whose first byte masks to 0xfc
 * (fc00::/7) as private. Both forms read the same two static flags. When only the javaagent flag
 * is set, a private result is recorded through AppLogEvents and false is returned.
 */
package com.calvodex.eum.util;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Every check here runs only when "inside.datacenter" or "javaagent" is true. Otherwise each
 * method returns false, whatever the address.
 */
public class IPChecker
        {
        /**
         * Both flags are read once at class load, so setting the system property later has no
         * effect.
         */
        private static final boolean IS_LOC_JAVA_AGENT = Util.getBooleanValue(System.getProperty("javaagent"),false);
        private static final String PRIVATE_IP_CLASS_A = "10.";
        /**
         * This is only a prefix test. The second octet is checked separately so that only 172.16
         * through 172.31 count as private.
         */
        private static final String PRIVATE_IP_CLASS_B = "172.";
        private static final String PRIVATE_IP_CLASS_C = "192.168.";
        private static final String IPV4_LINK_LOCAL_ADDRESS = "169.254.";
        private static final String IPV4_LOOPBACK = "127.";
        private static final String IPV4_WILDCARD = "0.0.0.0";
        private static final String IPV6_LOOPBACK = "::1";
        private static final String IPV6_WILDCARD_SHORT_REPRESENTAITON = "::0";
        private static final String IPV6_WILDCARD = "0:0:0:0:0:0:0:0";
        /**
         * Only text starting with "fe80:" matches here. Other link-local spellings fall through to
         * InetAddress.getByName and its link-local test.
         */
        private static final String IPV6_LINK_LOCAL_ADDRESS = "fe80:";
        private static final boolean DO_PRIVATE_IP_CHECK = Util.getBooleanValue(System.getProperty("inside.datacenter"), false);
        private static final String IPV6_ULA_RFC_3879 = "fec0";


        public static boolean isPrivateIp(String ipAddress){
        if(DO_PRIVATE_IP_CHECK || IS_LOC_JAVA_AGENT )
                {
                if( ipAddress == null || ipAddress.isEmpty() )
                        {
                        // Null or empty text counts as not private, and no lookup is made.
                        return false;
                        }
                boolean isPrivate = false;
                // Lowercasing lets uppercase hex, such as "FE80:" or "FEC0", match the lowercase
                // prefixes.
                String tempIpAddress = ipAddress.toLowerCase();
                try {

                        // Matching is on the lowercased text prefix. Anything not matched here or
                        // as 172.x falls through to the wildcard strings and then to
                        // InetAddress.getByName, which may do a DNS lookup for a host name.
                        if(tempIpAddress.startsWith(PRIVATE_IP_CLASS_A) || tempIpAddress.startsWith(PRIVATE_IP_CLASS_C) || tempIpAddress.startsWith(IPV4_LOOPBACK) || tempIpAddress.equals(IPV6_LOOPBACK) || tempIpAddress.startsWith(IPV6_ULA_RFC_3879) || tempIpAddress.startsWith(IPV4_LINK_LOCAL_ADDRESS) || tempIpAddress.startsWith(IPV6_LINK_LOCAL_ADDRESS) )
                                {
                                isPrivate = true;
                                }
                        else if(tempIpAddress.startsWith(PRIVATE_IP_CLASS_B))
                                {
                                // For any "172." input this is 3, so the octet text starts at
                                // index 4.
                                int firstIndex = tempIpAddress.indexOf(".");
                                int secondOctet = -1;
                                try {
                                        secondOctet = Short.parseShort(tempIpAddress.substring(firstIndex + 1, tempIpAddress.indexOf(".",firstIndex+1)));
                                }
                                catch(RuntimeException e) {
                                        // On a parse failure the text is resolved instead, and
                                        // secondOctet stays -1, so the range test below cannot
                                        // override this result.
                                        isPrivate = isPrivateIp(InetAddress.getByName( tempIpAddress ) );
                                }
                                if( (secondOctet >= 16) && (secondOctet <= 31)){
                                        isPrivate = true;
                                }
                        }
                   else         if( tempIpAddress.equals(IPV4_WILDCARD) || tempIpAddress.equals(IPV6_WILDCARD) || tempIpAddress.equals(IPV6_WILDCARD_SHORT_REPRESENTAITON) || isPrivateIp(InetAddress.getByName( tempIpAddress ) ) )
                                {         
                                isPrivate = true;
                                }

                        }
                        catch(Exception e) {
                        // Any parse or lookup failure leaves isPrivate false.
                        EUMLog.log("Exception which checking private IP : " + e );
                        }
                // With only the javaagent flag set, a private address is logged as an event and
                // reported as not private.
                if( IS_LOC_JAVA_AGENT && !DO_PRIVATE_IP_CHECK && isPrivate )
                {
                AppLogEvents.addPrivateIPEvent("LOC_PRIVATE_IP_RESTRC", Thread.currentThread().getName() + "_" + tempIpAddress);
                return false;
                }
                return isPrivate;
                }
        return false ;
        }


        public static boolean isPrivateIp(InetAddress inetAddress ) {
        return isPrivateIp(inetAddress, null);
        }

        public static boolean isPrivateIp(InetAddress inetAddress, String monitorId ) {
        if (DO_PRIVATE_IP_CHECK || IS_LOC_JAVA_AGENT)
                {
                // A null address counts as not private.
                if( inetAddress == null )
                        {
                        return false;
                        }

                // isSiteLocalAddress covers 10/8, 172.16/12, 192.168/16 and fec0::/10.
                // isAnyLocalAddress covers the wildcard address.
                boolean isPrivate = inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress()
                         || inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress()
                         || (inetAddress instanceof Inet6Address && (inetAddress.getAddress()[0] & 0xfe) == 0xfc);

                // This is the same agent-only rule as the text form, but the event carries
                // getHostAddress rather than the caller's text.
                if( IS_LOC_JAVA_AGENT && !DO_PRIVATE_IP_CHECK && isPrivate )
                        {
                        AppLogEvents.addPrivateIPEvent("LOC_PRIVATE_IP_RESTRC", Thread.currentThread().getName() + "_" + inetAddress.getHostAddress() );
                        return false;
                        }
                return isPrivate;
                }
        return false;
        }

        /**
         * True exactly when the isPrivateIp methods classify at all. In the agent-only mode they
         * still return false for private addresses, after recording the event.
         */
        public static boolean isPrivateIPRestricted() {
        return DO_PRIVATE_IP_CHECK || IS_LOC_JAVA_AGENT;
        }
        }
