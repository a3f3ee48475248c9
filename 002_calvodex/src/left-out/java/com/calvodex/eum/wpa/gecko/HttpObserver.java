/*
 * Records per-URL timing and header data for HTTP requests made from one named top-level browser
 * window, driven by Gecko observer notifications. On "http-on-modify-request" it may add
 * User-Agent and Proxy-Authorization headers, then creates or reuses a WPAResponse keyed by the
 * channel's current URL. On "http-on-examine-response" it stamps end and first-byte times on that
 * entry and reads the response headers. Requests are dropped unless their source window's top
 * window name equals windowName, so setWindowName decides which traffic is kept. The response map
 * is shared with NetProgressListener, which writes further timings into the same entries.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.interfaces.nsIChannel;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIInterfaceRequestor;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIWebProgress;
import org.mozilla.xpcom.Mozilla;

public class HttpObserver implements nsIObserver
{
    String module = "GECKO";
    /**
     * Keyed by the current URL (channel.getURI, not the original URI), so a repeated URL reuses
     * one entry; insertion order keeps entries in first-request order, and the map is synchronized
     * because NetProgressListener also writes to it.
     */
    Map urlVsResponse = Collections.synchronizedMap(new LinkedHashMap());
    String windowName = "";
    String userAgent = "";
    /**
     * Rebuilt by setWindowName as "[name] ".
     */
    String idStamp = "[]";
    String currentRedirectedUrl = null;
    private String proxyAuthorization = null;
    String basicAuthentication = null;
    String xWindowName = null;
    HashMap hosts = new HashMap();
    nsIDOMWindow domWindow = null;
    String domain=null;
    public void observe(nsISupports aSubject, String aTopic, String aData) {

        nsIChannel channel = (nsIChannel) aSubject.queryInterface("{c63a055a-a676-4e71-bf3c-6cfa11082018}");
        String oUrl = "";
        String cUrl = "";
        long responseStatus = 0;
        nsIHttpChannel httpChannel = null;
        // If reading the URIs or the HTTP interface fails, the exception is only logged; oUrl and
        // cUrl keep whatever was read (empty if nothing), and any later failure is caught by the
        // outer handler.
        if (channel != null) {
            try {
                nsIURI originalURI = channel.getOriginalURI();
                oUrl = originalURI.getSpec();
                nsIURI URI = channel.getURI();
                cUrl = URI.getSpec();
                httpChannel = (nsIHttpChannel) channel.queryInterface("{9277fe09-f0cc-4cd9-bbce-581dd94b0260}");
            } catch (Exception e) {
                EUMLog.log(module, "Exception is " + e);
            }
        }
        try {
            nsIDOMWindow srcwindow = getSourceWindow(channel);
            String tempWin = null;
            if (srcwindow != null) {
                // Uses the top window's name, so requests from frames count for the window that
                // contains them.
                srcwindow = (nsIDOMWindow) srcwindow.getTop();
                tempWin = srcwindow.getName();
            }
            // A request with no resolvable window, or whose top window name is not exactly
            // windowName, is ignored for both topics.
            if (tempWin == null) {
                return;
            }
            if (!tempWin.equals(windowName)) {
                return;
            }
            if (aTopic.equals("http-on-modify-request")) {
                if (oUrl.equals("http://web-proxy/proxy.pac")) {
                    return;
                }
                if(domain==null){
                    domain=channel.getURI().getHost();
                    domain=domain.replace("www.", "");
                    domain=domain.replace(".com", "");
                    domain=domain.replaceAll("\\.","|");
                    domain=".*("+domain+").*";
                    EUMLog.log(module,"Domain pattern is##########"+domain);
                }
                 try {
                     // The User-Agent override applies only to hosts matching the domain pattern,
                     // and only when a non-empty agent was set.
                     if(userAgent!=null && !userAgent.equals("") && domain!=null && channel.getURI().getHost().matches(domain)){
                         httpChannel.setRequestHeader("User-Agent",userAgent,true);

                     }
                    if (proxyAuthorization != null && !proxyAuthorization.equals("")) {
                        httpChannel.setRequestHeader("Proxy-Authorization",proxyAuthorization,true);
                        httpChannel.setRequestHeader("Pragma", "no-cache",true);

                    }
                 } catch (Exception e) {
                     EUMLog.log(module, "Exception while setting request headers is " + e);
                 }

                WPAResponse resp = null;
                long curTime = System.currentTimeMillis();
                // A reused entry keeps its earlier start and phase times; only URL, host and
                // request headers are refreshed. A new entry starts with every timestamp equal to
                // now, so phases never reported later show zero duration.
                if (urlVsResponse.containsKey(cUrl)) {
                    resp = (WPAResponse) urlVsResponse.get(cUrl);
                } else {
                    resp = new WPAResponse();
                    resp.setStartTime(curTime);
                    resp.setEndTime(curTime);
                    resp.connectingTime=curTime;
                    resp.resolvingTime=curTime;
                    resp.firstbyteTime=curTime;
                    resp.waitingForTime=curTime;

                }
                resp.setURL(cUrl);
                resp.host = channel.getURI().getHost();
                // Collects each distinct host as a key; the values stay null.
                if (!hosts.containsKey(resp.host)) {
                    hosts.put(resp.host, null);
                }            
                resp.readRequestHdr(channel);
                urlVsResponse.put(cUrl, resp);
                return;
            }
            if (aTopic.equals("http-on-examine-response")) {               
                WPAResponse resp = null;
                long curTime = System.currentTimeMillis();
                responseStatus = httpChannel.getResponseStatus();
                if (urlVsResponse.containsKey(cUrl)) {
                    // A 407 response drops the entry, so the next modify-request for that URL
                    // creates a fresh one with a new start time.
                    if (responseStatus == 407) {
                        urlVsResponse.remove(cUrl);
                        return;
                    }
                } else {
                    return;
                }           
                resp = (WPAResponse) urlVsResponse.get(cUrl);             
                // NetProgressListener may later move endTime and firstbyteTime on as progress and
                // status events arrive.
                resp.setEndTime(curTime);
                resp.firstbyteTime=curTime;
                  
                resp.updateResponseTime();
                resp.readResponseHdr(channel);
                return;
            }
        } catch (Exception e) {
            EUMLog.log(module, "Exception in Observer " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * True exactly for status 301 or 302.
     */
    private boolean isRedirectedUrl(WPAResponse resp) {

        if (resp.getResponseStatus() == 301 || resp.getResponseStatus() == 302) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * First asks the channel's notification callbacks for the window; if that gives nothing, falls
     * back to the load group's callbacks, taking the window from their web progress. Any exception
     * outside the inner try is logged and null is returned.
     */
    private nsIDOMWindow getSourceWindow(nsIChannel channel) {
        nsIDOMWindow win = null;
        nsIWebProgress progress = null;
        try {
            if (channel != null && channel.getNotificationCallbacks() != null) {
                nsIInterfaceRequestor ir = (nsIInterfaceRequestor) channel.getNotificationCallbacks().queryInterface("{033a1470-8b2a-11d3-af88-00a024ffc08c}");
                try {
                    win = (nsIDOMWindow) ir.getInterface("{a6cf906b-15b3-11d2-932e-00805f8add32}");
                } catch (Exception e) {
                }
            }

            if (win == null && channel != null && channel.getLoadGroup().getNotificationCallbacks() != null) {
                progress = (nsIWebProgress) channel.getLoadGroup().getNotificationCallbacks().getInterface("{570f39d0-efd0-11d3-b093-00a024ffc08c}");
                win = (nsIDOMWindow) progress.getDOMWindow();
            }

            return win;
        } catch (Exception e) {
            EUMLog.log(module, "Problem in getSourceWindow for url" + channel.getOriginalURI().getSpec() + "Exec" + e.getMessage());
            return null;
        }
    }


    /**
     * Same window lookup as observe performs inline; returns null when no window is found.
     */
    private String getSourceWindowName(nsIChannel channel) {
        nsIDOMWindow win = getSourceWindow(channel);
        if (win != null) {
            win = (nsIDOMWindow) win.getTop();
            return win.getName();
        } else {
            return null;
        }

    }


    /**
     * Returns the live shared map, so callers see later updates made by both listeners.
     */
    public Map getResponseMap() {
        return urlVsResponse;
    }

    public void setWindowName(String name) {
        windowName = name;
        idStamp = "[" + windowName + "] ";
    }

    public void setUserAgent(String agent) {
        userAgent = agent;
    }

    public void setProxyAuthorization(String pxyAuth) {
        proxyAuthorization = pxyAuth;
    }

    public void setBasicAuth(String basicAuth) {
        basicAuthentication = basicAuth;
    }

    /**
     * Tries the load group's group observer first, then the channel's notification callbacks; an
     * exception in the first attempt falls through to the second, one in the second returns null.
     */
    public nsIWebProgress getWebProgress(nsIHttpChannel channel) {
        nsIWebProgress progress = null;

        try {
            if (channel != null && channel.getLoadGroup() != null && channel.getLoadGroup().getGroupObserver() != null) {
                progress = (nsIWebProgress) channel.getLoadGroup().getGroupObserver().queryInterface("{570f39d0-efd0-11d3-b093-00a024ffc08c}");
                return progress;
            }
        } catch (Exception e) {
        }

        try {
            if (channel != null && channel.getNotificationCallbacks() != null) {
                progress = (nsIWebProgress) channel.getNotificationCallbacks().queryInterface("{570f39d0-efd0-11d3-b093-00a024ffc08c}");
                return progress;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Returns itself for the one IID checked here and leaves every other request to
     * Mozilla.queryInterface.
     */
    public nsISupports queryInterface(String aIID) {
        if (aIID.equals("{db242e01-e4d9-11d2-9dde-000064657374}"))
            return this;
        return Mozilla.queryInterface(this, aIID);
    }

    public void setXWinName(String name) {
        xWindowName = name;
    }

    public void setDomWindow(nsIDOMWindow win) {
        domWindow = win;
    }
}
