/*
 * Servlet filter that decides, from the caller's address, whether an agent request may go on down
 * the chain. URIs matching the configured exclude pattern pass straight through. Every other
 * request is checked only when ObjectHolder reports the mode that serves requests; otherwise it
 * gets a fixed invalid-request XML body. The allow-list, local-grid flag and account-range pattern
 * are read once from system properties in the static block and shared by all instances. A rejected
 * request gets an XML error body and never reaches the chain.
 */
package com.calvodex.eum.agent.filters;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * Filter class to verify IP address of incoming request.
 *
 */
public class RequestVerificationFilter implements Filter {

    public static final Logger LOGGER = Logger.getLogger(RequestVerificationFilter.class.getName());
    /**
     * Pipe-separated address prefixes, each ending in a dot, e.g. "10.1.2.|10.5.6.|"; empty when
     * agent.allowedips is unset, so then no prefix matches.
     */
    private static final String ALLOWED_IPS;
    /**
     * Two-octet private prefixes for local-grid mode; the trailing pipe lets every entry be
     * matched as "|prefix|".
     */
    private static final String LOCAL_GRID_IPS = "172.20.|172.30.|172.31.|192.168.|";
    /**
     * Regex matched against the whole range id taken from the MONITORID header; null or empty
     * turns the account-range check off.
     */
    private static final String ONLY_ALLOWED_ACCOUNTS_RANGEIDS;
    private String excludedUrls = null;
    private static boolean isLocalGrid = false;

    static {
        String allowedIps = "";
        if (System.getProperty("agent.allowedips") != null) {
            allowedIps = System.getProperty("agent.allowedips");
            // Without a trailing pipe the last entry could not be matched as "|prefix|" in
            // isAllowedIP.
            if (!allowedIps.endsWith("|")) {
                allowedIps += "|";
            }
        }
        isLocalGrid = Util.getBooleanValue(System.getProperty("local.grid"), isLocalGrid);
        ALLOWED_IPS = new String(allowedIps);
        ONLY_ALLOWED_ACCOUNTS_RANGEIDS = System.getProperty("agent.allowedaccnts");
        LOGGER.log(Level.INFO, "ALLOWED IP LIST : "+ALLOWED_IPS+" isLocalGrid : "+isLocalGrid);
    }

    @Override
    public void init(FilterConfig config) {
        // Handed to SecurityUtil.isMatches in doFilter; requests whose URI matches skip every
        // check.
        this.excludedUrls = config.getInitParameter("exclude");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // filtering files
        if (SecurityUtil.isMatches(this.excludedUrls, ((HttpServletRequest) request).getRequestURI())) {
            chain.doFilter(request, response);
            return;
        }
        
        String requestip = request.getRemoteAddr();
        String monId = Util.trim(((HttpServletRequest)request).getHeader("MONITORID"));

        // In this mode a blocked request gets the 5105 body and a DC_BLOCKED_REQUESTS_IP event,
        // and the chain is not called.
        if (ObjectHolder.isSite24x7()) {
            if (!isAllowedIP(requestip, monId)) {
                LOGGER.log(Level.INFO, requestip +" Request Ip Not Allowd. So Return Back");
                try{
                    response.getWriter().print(this.getIpErrorXmlResponse());
                }catch(Exception e){
                    LOGGER.log(Level.INFO, "Exception while write the Ip Not Present msg : "+e);
                }
                AppLogEvents.addEvent("DC_BLOCKED_REQUESTS_IP", "RemoteIP: "+requestip+", MonitorId: "+monId);
                return;
            }
            chain.doFilter(request, response);
        }else{
            LOGGER.log(Level.INFO, "IP="+requestip+", Site24x7="+ObjectHolder.isSite24x7() +" : Invalid Request. Return back");
            try{
                response.getWriter().print(this.getInvalidRequestResponse());
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while write the Invalid Request msg : "+e);
            }
        }
    }

    private static boolean isAllowedIP(String ip, String monitorId){
        String timmedIp = new String(ip);
        int lastOctetIndex = ip.lastIndexOf(".");
        if(lastOctetIndex > 0) {
            timmedIp = ip.substring(0, lastOctetIndex)+".|";
        }
        // entries are '|' separated, so match on a whole entry
        if(("|"+ALLOWED_IPS).contains("|"+timmedIp)) {
            return true;
        }
        if(isLocalGrid) {
            try {
                if(ONLY_ALLOWED_ACCOUNTS_RANGEIDS != null && !ONLY_ALLOWED_ACCOUNTS_RANGEIDS.isEmpty()) {
                    // From "192.168.1.|" the text up to the second dot gives "192.168.", which is
                    // checked as "|192.168.|".
                    if(!("|"+LOCAL_GRID_IPS).contains("|"+timmedIp.substring(0,timmedIp.indexOf(".", timmedIp.indexOf(".")+1)+1)+"|")) {
                        return false;
                    }
                    long monId = Util.parseLong(monitorId, -1);
                    // Integer division by 10^12 keeps the leading digits: monitor id 3000000000123
                    // gives range id 3, which must match the pattern as a whole string.
                    long rangeId = monId / 1000000000000l;
                    if(String.valueOf(rangeId).matches(ONLY_ALLOWED_ACCOUNTS_RANGEIDS)) {
                        return true;
                    }
                    return false;
                }
                String trimmedLocalGridRequestIp = timmedIp.substring(0,timmedIp.indexOf(".", timmedIp.indexOf(".")+1)+1)+"|";
                if(!("|"+LOCAL_GRID_IPS).contains("|"+trimmedLocalGridRequestIp)) {
                    return false;
                }
                // Both the caller and this host must sit on a local-grid prefix.
                String localMachineIp = Util.trim(InetAddress.getLocalHost().getHostAddress());
                String trimmedLocalMachineIp = localMachineIp.substring(0,localMachineIp.indexOf(".", localMachineIp.indexOf(".")+1)+1)+"|";
                if(!("|"+LOCAL_GRID_IPS).contains("|"+trimmedLocalMachineIp)) {
                    return false;
                }
                return true;
            }catch(Exception e) {
                LOGGER.log(Level.INFO, "Exception in Local Grid IP Filtering : IP="+ip+" : "+e);
                return false;
            }
        }
        return false;
    }

    /**
     * Fixed XML body with error code 5105 and availability 0, written for addresses that fail
     * isAllowedIP.
     */
    public String getIpErrorXmlResponse() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC error_code=\"").append(String.valueOf(5105)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
        sb.append(" error_reason=\"").append("Request Blocked").append("\"");
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Same XML layout with error code 45004, written when the agent is not in the mode that serves
     * requests.
     */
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
