/*
 * Finds an InetAddress for this machine, preferring a private address. getInetAddressOfLocalHost
 * first asks InetAddress.getLocalHost. If that gives a loopback or link-local address, or throws,
 * it scans the network interfaces instead. A static runner timeout is also held here and set
 * through a package-private setter.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class S247PollerUtility {
    /**
     * Null until setPollerUtilRunnerTimeout is called.
     */
    private static Long pollerUtilRunnerTimeout = null;
    private S247PollerUtility() {
    }

    static void setPollerUtilRunnerTimeout(Long timeout) {
        pollerUtilRunnerTimeout = timeout;
    }

    // Returns the first private (RFC 1918) address found, otherwise the last address seen
    private static InetAddress getLocalHostInetAddressFromNetworkInterfaces() throws Exception {
        InetAddress inetAddress = null;
        Pattern localIpAddressPattern = Pattern.compile("(^10\\..*)"
                + "|(^172\\.1[6-9]\\..*)|(^172\\.2[0-9]\\..*)|(^172\\.3[0-1]\\..*)"
                + "|(^192\\.168\\..*)");
        for (Enumeration<NetworkInterface> eNum = NetworkInterface.getNetworkInterfaces(); eNum.hasMoreElements();) {
            NetworkInterface ni = eNum.nextElement();
            for (Enumeration<InetAddress> iNets = ni.getInetAddresses(); iNets.hasMoreElements();) {
                inetAddress = iNets.nextElement();
                String ipAddress = inetAddress.getHostAddress().trim();
                if (localIpAddressPattern.matcher(ipAddress).matches()) {
                    EUMLog.log("NetworkInterface : HostName=" + inetAddress.getHostName() + " IPAddress="
                            + inetAddress.getHostAddress());
                    return inetAddress;
                }
            }
        }
        // With no private match, this is the last address enumerated, which may be loopback or
        // IPv6.
        return inetAddress;
    }

     static InetAddress getInetAddressOfLocalHost() {
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getLocalHost();
            if (inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
                return getLocalHostInetAddressFromNetworkInterfaces();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return getLocalHostInetAddressFromNetworkInterfaces();
            } catch (Exception s) {
                s.printStackTrace();
            }
        }
        return inetAddress;
    }
}
