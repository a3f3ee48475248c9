/*
 * Restricts which remote addresses may reach the servlets behind this filter, using a
 * pipe-separated allow list of address prefixes built at class load from system properties. An
 * updateDCIps call can later extend that list. doFilter passes excluded URIs straight through and
 * rejects every other request outright unless ObjectHolder.isSite24x7() holds. Otherwise it checks
 * the caller's address with isAllowedIP. Rejected callers get a small XML error document instead
 * of the downstream response.
 */
package com.calvodex.eum.agent.filters;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Util;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestVerificationFilter implements Filter {

    public static final Logger LOGGER = Logger.getLogger(RequestVerificationFilter.class.getName());
    
    // Isolated Local Grid IP Ranges
    private static final String LOCAL_GRID_IPS = "172.20.|172.30.|172.31.|192.168.|10.65.|10.62.|";
    
    /**
     * Read as a regular expression that the range id derived from the MONITORID header must match;
     * null or empty turns the account check off.
     */
    private static final String ONLY_ALLOWED_ACCOUNTS_RANGEIDS;

    /**
     * Volatile so that a replacement written by updateDCIps is seen by request threads already
     * running doFilter.
     */
    private volatile static String allowedIps;
    
    /**
     * Fixed part of the allow list; updateDCIps always rebuilds from it, so each call replaces the
     * previously added addresses rather than appending to them.
     */
    private static final String BASE_ALLOWED_IPS;
    
    private String excludedUrls = null;

    private static boolean isLocalGrid = false;
    
    static {
        String sysAllowedIps = "";
        if (System.getProperty("agent.allowedips") != null) {
            sysAllowedIps = System.getProperty("agent.allowedips");
            // Entries are matched with a leading and trailing pipe, so the list must end in one
            // for its last entry to match.
            if (!sysAllowedIps.endsWith("|")) {
                sysAllowedIps = sysAllowedIps + "|";
            }
        }
        isLocalGrid = Util.getBooleanValue(System.getProperty("local.grid"), isLocalGrid);
        BASE_ALLOWED_IPS = new String(sysAllowedIps);
        allowedIps = BASE_ALLOWED_IPS;
        ONLY_ALLOWED_ACCOUNTS_RANGEIDS = System.getProperty("agent.allowedaccnts");
        LOGGER.log(Level.INFO, "ALLOWED IP LIST : "+allowedIps+" isLocalGrid : "+isLocalGrid);
    }
    
   // package private access - hidden for external access
    static void updateDCIps(String s247dcips) {
        // No separator is added here, so the base part already ending in a pipe is what keeps the
        // two parts distinct.
        allowedIps =  BASE_ALLOWED_IPS + s247dcips;
        LOGGER.log(Level.INFO, "ALLOWED IP LIST updated : " + allowedIps);
    }
    
    public static String getBaseAllowedIps() {
        return BASE_ALLOWED_IPS;
    }
 
    @Override
    public void init(FilterConfig config) {
        // May be null, in which case the exclusion check gets a null pattern.
        excludedUrls = config.getInitParameter("exclude");
        DCIpRefreshTask.init();
    }
    @Override
    public void destroy() {
        // Nothing to release
    }
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Excluded URIs skip every IP and mode check below.
        if (SecurityUtil.isMatches(excludedUrls, ((HttpServletRequest) request).getRequestURI())) {
            chain.doFilter(request, response);
            return;
        }
        String requestip = request.getRemoteAddr();
        String monId = Util.trim(((HttpServletRequest) request).getHeader("MONITORID"));
        if (ObjectHolder.isSite24x7()) {
            if (!isAllowedIP(requestip, monId)) {
                LOGGER.log(Level.INFO, requestip +" Request Ip Not Allowd. So Return Back");
                try {
                    response.getWriter().print(getIpErrorXmlResponse(requestip));
                } catch (Exception e) {
                    LOGGER.log(Level.INFO,"Exception while write the Ip Not Present msg : "+e);
                }
                AppLogEvents.addEvent("DC_BLOCKED_REQUESTS_IP", "RemoteIP: " + requestip + ", MonitorId: " + monId);
                return;
            } else {
                chain.doFilter(request, response);
            }
        } else {
            // Outside Site24x7 mode no request is ever passed down the chain; only the error body
            // is written.
            LOGGER.log(Level.INFO, "IP="+requestip+", Site24x7="+ObjectHolder.isSite24x7()+" : Invalid Request. Return back");
            try {
                response.getWriter().print(getInvalidRequestResponse());
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Exception while write the Invalid Request msg : "+e);
            }
        }
    }
    
    private static boolean isAllowedIP(String ip, String monitorId) {

        String timmedIp =  new String(ip);
        int lastOctetIndex = ip.lastIndexOf(".");
        if (lastOctetIndex > 0) {
            timmedIp = ip.substring(0, lastOctetIndex) + ".|";
        }
        // Prefixing the list with a pipe lets the first entry match too, and the pipe on each side
        // stops "0.1.2.|" from matching inside "10.1.2.|".
        if (("|" + allowedIps).contains("|" + timmedIp) || allowedIps.contains(":" + timmedIp)) {
            return true;
        } else if (isLocalGrid) {
            try {
                if (ONLY_ALLOWED_ACCOUNTS_RANGEIDS != null && !ONLY_ALLOWED_ACCOUNTS_RANGEIDS.isEmpty()) {
                   // Keeps only the first two octets, e.g. "172.20.5.|" becomes "172.20.|", and
                   // requires that prefix to be in the local grid ranges.
                   if (!("|" + LOCAL_GRID_IPS).contains("|" + timmedIp.substring(0,
                           timmedIp.indexOf(".", timmedIp.indexOf(".")+1)+1)+"|")) {
                       return false;
                   }
                   // A missing or unparsable header gives -1, which divides to range id 0, so it
                   // only passes if the pattern accepts "0".
                   long monId = Util.parseLong(monitorId, -1L);
                   // Integer division by 10^12 keeps the leading digits, e.g. 3000000000123 gives
                   // 3.
                   long rangeId = monId / 1000000000000L;
                   if (String.valueOf(rangeId).matches(ONLY_ALLOWED_ACCOUNTS_RANGEIDS)) {
                       return true;
                   } else {
                       return false;
                   }
                } else {
                    // Restricting Request IP : check if request IP starting with only 172, 192 etc. else return false
                    String trimmedLocalGridRequestIp = timmedIp.substring(0, 
                            timmedIp.indexOf(".", timmedIp.indexOf(".")+1)+1)+"|";
                    if (!("|" + LOCAL_GRID_IPS).contains("|" + trimmedLocalGridRequestIp)) {
                        return false; // This blocks any Global IP (like 8.8.8.8) immediately
                    }

                    // Checking enviorment IP : Enviorment also required same restricted IP
                    // isLocalGrid is true - check enviorment where tomcat is running
                    // for isolation : tomcat and request both should be from restricted ip
                    String localMachineIp = Util.trim(InetAddress.getLocalHost().getHostAddress());
                    // Same two-octet reduction as for the request address; in this branch the host
                    // running the server must also sit in a local grid range.
                    String trimmedLocalMachineIp = localMachineIp.substring(0, localMachineIp.indexOf(".", localMachineIp.indexOf(".")+1)+1)+"|";
                    if (!("|" + LOCAL_GRID_IPS).contains("|" + trimmedLocalMachineIp)) return false; 
                }
                return true;
            } catch (Exception e) {
                // Any failure, such as the local host lookup or an out-of-range substring, is
                // treated as a rejection.
                LOGGER.log(Level.INFO, "Exception in Local Grid IP Filtering : IP="+ip+" : "+e);
                return false;
            }
        }
        return false;
    }
    
    public String getIpErrorXmlResponse(String requestIp) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC error_code=\"").append(String.valueOf(5105)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
        sb.append(" error_reason=\"").append("Request Blocked").append("\"");
        // The caller's address is escaped because it is written into an attribute value.
        sb.append(" request_ip=\"").append(Util.escapeXML(requestIp)).append("\"");
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }
    
    public String getInvalidRequestResponse() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC error_code=\"").append(String.valueOf(45004)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
        sb.append(" error_reason=\"").append("Invalid Location Request").append("\"");
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }
    
}
