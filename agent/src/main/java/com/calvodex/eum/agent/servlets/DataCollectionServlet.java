/*
 * Runs monitor data collection on request and returns the result as XML or protobuf, while keeping
 * process-wide counters about every request. A POST with protobuf content goes whole to
 * UptimeDataCollector and is answered in protobuf. Any other POST carries a configuration XML that
 * is routed by request URI to RCA, anomaly RCA, test cancellation or discovery, or else to an
 * async task, a single-monitor collection through Util.doDataCollection, or a multi-monitor run
 * whose reports come from ReportCollector. The public static fields are shared by all requests,
 * and most are updated in doPost's finally block under the class lock. AsyncDCTask runs a
 * collection on a Timer thread and posts its XML to a remote receiver; doPost also uses it to post
 * a result that finished after its timeout.
 */
package com.calvodex.eum.agent.servlets;

import com.adventnet.nms.util.XMLNode;
import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.discovery.EumAgentDiscovery;
import com.calvodex.eum.dns.util.DomainResolver;
import com.calvodex.eum.mtr.datacollection.MTRTask;
import com.calvodex.eum.rca.datacollection.RCADataCollector;
import com.calvodex.eum.rca.task.RCATask;
import com.calvodex.eum.rca.util.RCAUtil;
import com.calvodex.eum.testplatform.messageloop.TestPlatformMessageLoop;
import com.calvodex.eum.url.datacollection.UptimeDataCollector;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkStatisticsCollector;
import com.calvodex.eum.util.SecureXMLDataReader;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;
import com.calvodex.eum.wpa.QueueManager;
import com.site24x7.location_server.monitors.Website;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class DataCollectionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    static private String iplist = null;
    /**
     * Wall-clock milliseconds taken when the class is loaded.
     */
    public static long starttime = System.currentTimeMillis();
    /**
     * Number of requests currently inside doPost. Each entry adds one and each exit path subtracts
     * one, always under the class lock, so an early return that bypasses the finally block must do
     * its own decrement to keep the count balanced.
     */
    public static int activeThreads = 0;
    public long currentym = System.currentTimeMillis();

    /**
     * Starts at 0. The first request to finish sets it to 11, so only requests that begin before
     * any request has finished zero slot 11 of the hourly arrays.
     */
    public static long previous_hour = 0;
    /**
     * Three 24-slot hourly arrays; doPost reads and writes only index 11 of each.
     */
    public static int[] browser_Monitor_Count = new int[24];
    public static int[] req_Count_Per_Hr = new int[24];
    public static int[] failed_Count_Per_Hr = new int[24];

    /**
     * Per-minute up/down counters. A result adds to the current counters while current_Minute
     * equals 12; when it differs, the current count is copied into the matching last_Minute field
     * and restarts at 1.
     */
    public static int last_Minute_Down_Count = 0;
    public static int last_Minute_Up_Count = 0;
    public static int current_Minute_Down_Count = 0;
    public static int current_Minute_Up_Count = 0;
    public static int current_Minute = 12;

    /**
     * Running byte total of every XML report written back, measured with the platform default
     * charset, and the number of reports counted in that total.
     */
    public static int response_Xml_Data_Size = 0;
    public static int response_Xml_Data_Returned_Counter = 0;

    /**
     * One entry, in milliseconds, per request that reaches the end of doPost; returns inside the
     * main try block skip the append, so those requests add no entry.
     */
    public static Vector<Long> average_Response_Time_Vector = new Vector<Long>();
    public static long avg_Response_Start_Time = 0;
    public static long avg_Response_End_Time = 0;
    public static long response_Time = 0;

    /**
     * All-type totals updated in the finally block for every request that got past reading its
     * config, including RCA, discovery and async acknowledgement requests.
     */
    public static long allDCCount = 0;
    public static long allCummulativeTime = 0;
    public static float allAvgDCTime = 0;

    /**
     * Atomic because AsyncDCTask threads increment them outside the class lock: the DC count once
     * per post attempt, and the RCA count once per RCATask scheduled after an async collection.
     */
    public static AtomicLong allAsyncDCCount = new AtomicLong(0);
    public static AtomicLong allAsyncRCACount = new AtomicLong(0);

    public static long allFailureCount = 0;

    /**
     * Per-type totals for HOMEPAGE and REALBROWSER requests; each average is the cumulative
     * milliseconds divided by the count, recomputed on every request of that type.
     */
    public static long homepageDCCount = 0;
    public static long homepageCummulativeTime = 0;
    public static float avgHomepageTime = 0;
    public static long homepageFailureCount = 0;

    public static long realBrowserDCCount = 0;
    public static long realBrowserCummulativeTime = 0;
    public static float avgRealBrowserTime = 0;
    public static long realBrowserFailureCount = 0;
    public static long realBrowserChromeFailureCount = 0;

    /**
     * Queue-full and instance-error counters, keyed on the error_code attribute of the report.
     */
    public static long allDCQException = 0;
    public static long rcaDCCount = 0;
    public static long homepageDCQException = 0;
    public static long realBrowserDCQException = 0;
    public static long firefoxInstanceErrorCount = 0;

    /**
     * Updated at the end of every request's finally block, under the class lock.
     */
    public static long lastDCTime = System.currentTimeMillis();

    /**
     * These count pairs start at 1 rather than 0. Each finished request of the matching type adds
     * one to the count and its elapsed milliseconds to the paired total.
     */
    public static long dcCountURL = 1;
    public static long dcTotalTimeURL = 0;

    public static long dcCountPORT = 1;
    public static long dcTotalTimePORT = 0;

    public static long dcCountPING = 1;
    public static long dcTotalTimePING = 0;

    public static long dcCountDNS = 1;
    public static long dcTotalTimeDNS = 0;

    public static long dcCountPupScreenshot = 1;
    public static long dcTotalTimePupScreenshot = 0;

    public static AtomicLong dcCountGRPC = new AtomicLong(1);
    public static AtomicLong dcTotalTimeGRPC = new AtomicLong(0);

    /**
     * Requests whose report was empty or lacked an XML declaration, in total and per monitor type.
     */
    public static long emptyResponseCountTotal = 0;
    public static long emptyResponseCountURL = 0;
    public static long emptyResponseCountPORT = 0;
    public static long emptyResponseCountPING = 0;
    public static long emptyResponseCountDNS = 0;
    public static long emptyResponseCountHOMEPAGE = 0;
    public static long emptyResponseCountREALBROWSER = 0;

    public static AtomicLong mtrBufferOverflowCt = new AtomicLong(0);

    /**
     * Histogram of delays computed from the S247_TCP parameter; see incrementTcpTimeBucket for the
     * bucket edges.
     */
    public static int tcpLessThan5s = 0;
    public static int tcpLessThan10s = 0;
    public static int tcpLessThan15s = 0;
    public static int tcpLessThan20s = 0;
    public static int tcpLessThan30s = 0;
    public static int tcpLessThan40s = 0;
    public static int tcpLessThan50s = 0;
    public static int tcpLessThan60s = 0;
    public static int tcpGreaterThan60s = 0;
    /**
     * Count per failure kind, keyed "type_errorCode_browserType_browserVersion"; doPost fills it
     * only for REALBROWSER, HOMEPAGE and URL requests with a nonzero error code.
     */
    public static ConcurrentHashMap<String, AtomicLong> errorCodeStatsMap = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Used with matches(), so the whole monitor type must equal one alternative: "URL-SEQ" matches
     * through its own alternative, while "URLX" matches none.
     */
    public static final Pattern SAME_SENSITIVE_RESPONSE_PARAM_GROUP_1 = Pattern.compile("URL|SOAP|RESTAPI|RESTAPISEQ|WEB_CLUSTER|S3ENDPOINT|WEBSOCKET|URL-SEQ");
    /**
     * Maps a masking profile name to a map holding a compiled Pattern under "regex" and its
     * named-group list under "groups". doPost casts both values by those keys before passing them
     * to Util.replaceMatchedGroups with "***".
     */
    public static HashMap<String, HashMap<String, Object>> paramRegexGroupMap = new HashMap<String, HashMap<String, Object>>();

    static {
        // The INCOMING_XML profile covers credential and key attributes in the incoming config
        // plus the body of a PD element.
        HashMap<String, Object> regExpObj = new HashMap<String, Object>();
        // Each attribute alternative needs a leading space and quotes around the value. Its
        // character class is a union that in effect accepts any character except the double quote,
        // so the capture stops at the closing quote; the PD alternative stops at '<' and uses (?s)
        // so the body may span lines.
        regExpObj.put("regex", Pattern.compile(
                " un=\"(?<un>[[.]*[^\"]]+)\""
                + "| ps=\"(?<ps>[[.]*[^\"]]+)\""
                + "| hv=\"(?<hv>[[.]*[^\"]]+)\""
                + "| client_cert_pass=\"(?<certpass>[[.]*[^\"]]+)\""
                + "| queryString=\"(?<queryString>[[.]*[^\"]]+)\""
                + "|<PD>(?<PD>(?s)[[.]*[^<]]+)</PD>"
                + "| userName=\"(?<userName>[[.]*[^\"]]+)\""
                + "| password=\"(?<password>[[.]*[^\"]]+)\""
                + "| fuserName=\"(?<fuserName>[[.]*[^\"]]+)\""
                + "| fpassword=\"(?<fpassword>[[.]*[^\"]]+)\""
                + "| awsAcsKey=\"(?<awsAcsKey>[[.]*[^\"]]+)\""
                + "| awsSecKey=\"(?<awsSecKey>[[.]*[^\"]]+)\""
                + "| awsSesKey=\"(?<awsSesKey>[[.]*[^\"]]+)\""
                + "| s3AccesKey=\"(?<s3AccesKey>[[.]*[^\"]]+)\""
                + "| s3SecretKey=\"(?<s3SecretKey>[[.]*[^\"]]+)\""
                + "| s3SesssionToken=\"(?<s3SesssionToken>[[.]*[^\"]]+)\""
        ));
        // These names must match the pattern's named groups one for one, since they are the groups
        // handed to Util.replaceMatchedGroups.
        regExpObj.put("groups", new String[]{"un", "ps", "hv", "certpass", "queryString", "userName", "password", "PD", "fuserName", "fpassword",
            "awsAcsKey", "awsSecKey", "awsSesKey", "s3AccesKey", "s3SecretKey", "s3SesssionToken"});
        paramRegexGroupMap.put("INCOMING_XML", regExpObj);

        regExpObj = new HashMap<String, Object>();
        // Profile for logged reports of the types matched by
        // SAME_SENSITIVE_RESPONSE_PARAM_GROUP_1: header, payload and response attributes.
        regExpObj.put("regex", Pattern.compile(
                " requestHeaders=\"(?<requestHeaders>[[.]*[^\"]]+)\""
                + "| responseHeaders=\"(?<responseHeaders>[[.]*[^\"]]+)\""
                + "| requestPayload=\"(?<requestPayload>[[.]*[^\"]]+)\""
                + "| response=\"(?<response>[[.]*[^\"]]+)\""
                + "| stepResponseParams=\"(?<stepResponseParams>[[.]*[^\"]]+)\""
        ));
        regExpObj.put("groups", new String[]{"requestHeaders", "responseHeaders", "requestPayload", "response", "stepResponseParams"});
        paramRegexGroupMap.put("SAME_SENSITIVE_RESPONSE_PARAM_GROUP_1", regExpObj);

        regExpObj = new HashMap<String, Object>();
        // Java group names allow only letters and digits, so the req-hr and res-hr attributes are
        // captured under the names reqhr and reshr.
        regExpObj.put("regex", Pattern.compile(
                " req-hr=\"(?<reqhr>[[.]*[^\"]]+)\""
                + "| res-hr=\"(?<reshr>[[.]*[^\"]]+)\""
        ));
        regExpObj.put("groups", new String[]{"reqhr", "reshr"});
        paramRegexGroupMap.put("HOMEPAGE", regExpObj);

        regExpObj = new HashMap<String, Object>();
        // Profile for SCREENSHOT reports: two response-header attribute spellings.
        regExpObj.put("regex", Pattern.compile(
                " responseHeaders=\"(?<responseHeaders>[[.]*[^\"]]+)\""
                + "| rspHeaders=\"(?<rspHeaders>[[.]*[^\"]]+)\""
        ));
        regExpObj.put("groups", new String[]{"responseHeaders", "rspHeaders"});
        paramRegexGroupMap.put("SCREENSHOT", regExpObj);

        for (int i = 0; i < 24; i++) {
            req_Count_Per_Hr[i] = 0;
            failed_Count_Per_Hr[i] = 0;
            browser_Monitor_Count[i] = 0;
        }
    }

    /**
     * Rejects GET by writing the fixed ONLY_POST_ALLOWED_DC error XML. The byte count is recorded
     * before writing, and any failure is only logged.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        EUMLog.log("AGENT", "Get Request is Not Allowed in DC. So Returned Back");
        try {
            String responseXml = InvalidRequestErrorXmlResponse();
            NetworkStatisticsCollector.getInstance().addTxAgentCommunication(responseXml.length());
            response.getWriter().print(responseXml);
        } catch (Exception e) {
            EUMLog.log("AGENT", "Exception while write the Get Request is Not Allowed in DC msg : " + Util.getStackTrace(e));
        }
    }

    /**
     * Handles one data-collection POST end to end: timing, protobuf uptime batches, URI-based RCA
     * and discovery routes, async modes, single or multi-monitor collection, report
     * post-processing and optional RCA, then per-type statistics in the finally block.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        /**
         * TCP Timing
         */
        long totalDCTime = System.currentTimeMillis();
        // S247_TCP is a millisecond timestamp, so the difference from now is the delay before this
        // handler ran. For example, a value 12000 ms in the past lands in tcpLessThan15s.
        if (request != null && request.getParameter("S247_TCP") != null) {
            long tcpTime = totalDCTime - Long.parseLong(request.getParameter("S247_TCP"));
            incrementTcpTimeBucket(tcpTime);
        }

        // stats related changes
        long actualDCStartTime = -1;
        long errorCode = 0;
        int browserType = 1;
        int browserVersion = 0;

        boolean isPreRCA = false;
        boolean isSecondaryDC = false;

        long troubleCollectionTime = 0;
        boolean isEmptyResponse = false;
        HashMap responseMap = null;

        // asyncMode 2 keeps async_data so a collection that exceeds the timeout can be posted
        // through it instead of answered here.
        Integer asyncMode = 0;
        long timeout = 0;
        AsyncDCTask async_data = null;

        long requestStartTime = System.currentTimeMillis();
        // This is a single static shared by all requests, so it holds the start of whichever
        // request set it last.
        avg_Response_Start_Time = requestStartTime;

        // Slot 11 is zeroed only while previous_hour is not 11, which holds until the first
        // request's finally block sets it.
        if (previous_hour != 11) {
            req_Count_Per_Hr[11] = 0;
            failed_Count_Per_Hr[11] = 0;
        }

        response.setCharacterEncoding("UTF-8");
        String requestip = request.getRemoteAddr();
        String logPrefix = requestip;
        // Any return from here until the main try block starts must restore the thread name and
        // undo this increment itself.
        synchronized (DataCollectionServlet.class) { activeThreads += 1; }
        String currentthread = Thread.currentThread().getName();

        Long start = System.currentTimeMillis();
        String threadname = "DCServlet-" + new Date(start.longValue());
        try {
            // A tdname longer than 5 characters is used, prefixed by MONITORID when that id is
            // longer than 2. With no usable tdname the id alone is tried, and the result must
            // still exceed 5 characters. Example: tdname "worker1" and id "123" give
            // "123-worker1", while an empty tdname with id "123" keeps the default name.
            String monId = Util.trim(request.getHeader("MONITORID"));
            String customThreadName = Util.trim(request.getParameter("tdname"));
            if (customThreadName.length() > 5) {
                if (monId.length() > 2) {
                    customThreadName = monId + "-" + customThreadName;
                }
            } else if (monId.length() > 2) {
                customThreadName = monId;
            }
            if (customThreadName.length() > 5) {
                threadname = "DCServlet-" + customThreadName + "-" + new Date(start.longValue());
            }
        } catch (Exception e) {

        }
        // The thread is renamed so log lines carry the request, and is renamed back on every exit.
        Thread.currentThread().setName(threadname);

        // StringUtils.contains returns false for a null content type, so requests without one take
        // the XML path.
        if (StringUtils.contains(request.getContentType(), "protobuf") && request.getHeader("batchId") != null && request.getHeader("ct") != null) {
            EUMLog.log("AGENT", request.getHeader("batchId") + "_" + request.getHeader("ct") + " DC Started : Rust request,  Thread=" + currentthread + "(" + threadname + ")" + ", Ip="
                    + requestip + ", CustHeader:" + request.getHeader("Site24x7-Custom"));
        } else {
            EUMLog.log("AGENT", "DC Started : EUM request Thread=" + currentthread + "(" + threadname + ")" + ", Ip="
                    + requestip + ", CustHeader:" + request.getHeader("Site24x7-Custom"));
        }

        // Counted before the request type is known, so protobuf batches and requests whose config
        // cannot be read are included.
        req_Count_Per_Hr[11] += 1;
        /**
         * Uptime Related Data collection. So, based on the rust
         * content type we redirect the request to Uptime DC.
         */
        String configxml = null;
        // A protobuf request is parsed as a Website.RequestArray, collected by UptimeDataCollector
        // and answered with the serialized ResponseArray. It returns before the main try block, so
        // it records none of the finally-block statistics.
        if (StringUtils.contains(request.getContentType(), "protobuf")) {
            try {
                ServletInputStream inputStream = request.getInputStream();
                if (inputStream != null) {
                    Website.RequestArray reqArray = Website.RequestArray.parseFrom(inputStream);
                    EUMLog.log("AGENT", reqArray.getBatchId() + "_" + reqArray.getCollectionTime() + " Uptime DC req received, monitorsCount: " + reqArray.getReqArrayCount());
                    UptimeDataCollector uptime = new UptimeDataCollector();
                    Website.ResponseArray resArray = uptime.startDatacollection(reqArray);
                    if (resArray != null) {
                        response.getOutputStream().write(resArray.toByteArray());
                    } else {
                        // When the collector returns null, an empty ResponseArray is still
                        // written, echoing the batch id, collection time and rust URL of the
                        // request with no result entries.
                        resArray = Website.ResponseArray.newBuilder().setBatchId(reqArray.getBatchId()).setCollectionTime(reqArray.getCollectionTime()).setRustUrl(reqArray.getRustUrl()).build();
                        response.getOutputStream().write(resArray.toByteArray());
                    }
                    EUMLog.log("AGENT", reqArray.getBatchId() + "_" + reqArray.getCollectionTime() + " Uptime DC res returned, monitorsCount: " + resArray.getResArrayCount());
                }
            } catch (Exception e) {
                EUMLog.log("AGENT", "Exception in protobuf : " + e);
                e.printStackTrace();
            }
            // This early return undoes the rename and the activeThreads increment by hand, since
            // no finally block covers it.
            Thread.currentThread().setName(currentthread);
            synchronized (DataCollectionServlet.class) { activeThreads -= 1; }
            return;
        }

        // The urlinfo parameter takes precedence; the raw body is read only when that parameter is
        // absent or empty.
        if (request != null && request.getParameter("urlinfo") != null) {
            configxml = request.getParameter("urlinfo");
        }
        if (configxml == null || configxml.isEmpty()) {
            try {
                configxml = IOUtils.toString(request.getReader());
            } catch (IOException e1) {
                EUMLog.log("AGENT", "Exception while fetching ConfigXML from body " + Util.getStackTrace(e1));
            }
        }
        // Only a null config leaves here; an empty string goes on to parsing and fails there
        // inside the main try block.
        if (configxml == null) {
            EUMLog.log("AGENT", "Failed to retrieve config from request, returning back");
            Thread.currentThread().setName(currentthread);
            synchronized (DataCollectionServlet.class) { activeThreads -= 1; }
            return;
        }
        NetworkStatisticsCollector.getInstance().addRxAgentCommunication(configxml.length());

        // Text before the XML declaration is dropped, so "abc<?xml ..." becomes "<?xml ...". Text
        // without a declaration is kept unchanged.
        if (!configxml.startsWith("<?xml")) {
            int index = configxml.indexOf("<?xml");
            if (index != -1) {
                configxml = configxml.substring(index);
            }
        }

        boolean logging = false;
        // The match is on the literal text with a space on each side of log="1". When logging is
        // on, the config is logged through the INCOMING_XML masking profile.
        if (configxml.contains(" log=\"1\" ")) {
            logging = true;
            try {
                EUMLog.log("AGENT", "[ DataCollectorServlet ]  Incoming Config Details are " + Util.replaceMatchedGroups(configxml, "***", (Pattern) (paramRegexGroupMap.get("INCOMING_XML").get("regex")), (String[]) paramRegexGroupMap.get("INCOMING_XML").get("groups")));
            } catch (Exception e) {
            }
        }

        String typeOf = "-";
        // Every return from here on passes through the finally block, which restores the thread
        // name, decrements activeThreads and updates the statistics, so these returns must not do
        // that work themselves.
        try {
            SecureXMLDataReader x;
            x = new SecureXMLDataReader(new ByteArrayInputStream(configxml.getBytes()));
            XMLNode node = x.getRootNode();
            String rcaMonId = null;
            String rcaCollTime = "0";
            String trCollTime = "0";

            // The thread name gains the monitortype attribute, then mid, mt and the first two
            // characters of api when api is longer than 2. For example, api "abcdef" adds "ab",
            // and a two-character api adds nothing.
            threadname = "DCServlet--" + new Date(start.longValue()) + "-MonitorType:"
                    + (String) node.getAttribute("monitortype");
            Thread.currentThread().setName(threadname);
            try {
                threadname = Thread.currentThread().getName() + "--mid---" + node.getAttribute("mid") + "---mt---" + node.getAttribute("mt") + "---api----"
                        + ((node.getAttribute("api") != null && !node.getAttribute("api").toString().isEmpty() && node.getAttribute("api").toString().length() > 2) ? node.getAttribute("api").toString().substring(0, 2) : "");
                Thread.currentThread().setName(threadname);
            } catch (Exception e) {
                EUMLog.log("AGENT", "[ DataCollectorServlet ] : Exception=" + e);
                EUMLog.printStackTrace("AGENT", e);
            }

            /* Passing RCA Data to RCA Controller */
            try {
                // The route is chosen by a substring of the lower-cased URI, so "/PostRCA" is
                // handled as "/postrca".
                if (null != request.getRequestURI() && !request.getRequestURI().isEmpty()) {
                    String requestUri = request.getRequestURI().toLowerCase();
                    // postrca forwards the RCA identifiers from the config to
                    // RCADataCollector.postRCAtoDFS and writes back its "xmlResponse" entry when
                    // there is one; otherwise the body stays empty.
                    if (requestUri.contains("/postrca") || requestUri.contains("/monitoragent/postrca")) {
                        rcaMonId = (String) node.getAttribute("mid");
                        String rcaLocId = (String) node.getAttribute("locid");
                        String rcaLocIP = (String) node.getAttribute("locip");
                        rcaCollTime = (String) node.getAttribute("ct");
                        trCollTime = (String) node.getAttribute("trct");
                        String rcaAPIKey = (node.getAttribute("api") != null) ? (String) node.getAttribute("api") : "";
                        String clusterName = (node.getAttribute("s247CN") != null) ? (String) node.getAttribute("s247CN") : "";
                        String rcaPostUrl = (node.getAttribute("postUrl") != null) ? (String) node.getAttribute("postUrl") : "site24x7.com";
                        EUMLog.log("AGENT", "[ DataCollectorServlet ]  PostRCA rcaCollTime " + rcaMonId + "_" + rcaCollTime + ", trCollTime " + trCollTime);
                        HashMap map = RCADataCollector.postRCAtoDFS(rcaMonId, rcaCollTime, trCollTime, rcaLocId, rcaLocIP, rcaAPIKey, rcaPostUrl, null, true, clusterName);
                        if (map != null && !map.isEmpty() && map.containsKey("xmlResponse")) {
                            String xmlResponse = String.valueOf(map.get("xmlResponse"));
                            NetworkStatisticsCollector.getInstance().addTxAgentCommunication(xmlResponse.length());
                            response.getWriter().print(xmlResponse);
                        }
                        return;
                    } else if (requestUri.contains("/anomalyrca") || requestUri.contains("/monitoragent/anomalyrca")) {
                        String monitorType = (String) node.getAttribute("monitortype");
                        String monitorId = (String) node.getAttribute("mid");
                        String domainName = (String) node.getAttribute("domainname");
                        String apiKey = (String) node.getAttribute("apikey");
                        String anomalyTime = (String) node.getAttribute("time");
                        String rcaFunctions = (String) node.getAttribute("rcafunctions");
                        String rcaPostUrl = (node.getAttribute("postUrl") != null) ? (String) node.getAttribute("postUrl") : "site24x7.com";
                        HashMap urlMap = new HashMap();
                        urlMap.put(monitorId, domainName);
                        RCAUtil rcaUtil = new RCAUtil(monitorType, 1, urlMap, apiKey, anomalyTime, 0, configxml, rcaFunctions, true, rcaPostUrl, false);
                        rcaUtil.setUseIPv6(false);
                        rcaUtil.setAnomalyRCA(true);
                        rcaUtil.getResponsewithRCAScheduledCount();
                        return;
                    } else if (requestUri.contains("/cancelrunningtest") || requestUri.contains("/monitoragent/cancelrunningtest")) {
                        if (request.getParameter("TEST_ID") != null && request.getParameter("TEST_TIME") != null) {
                            long testId = Long.parseLong(request.getParameter("TEST_ID").toString());
                            long testTime = Long.parseLong(request.getParameter("TEST_TIME").toString());
                            if (testId > 0 && testTime > 0) {
                                TestPlatformMessageLoop tpml = TestPlatformMessageLoop.getInstance();
                                tpml.cancelThreadPool(testId, testTime);
                                return;
                            }
                        }
                    } else if (requestUri.contains("/deep_discovery")) {
                        HashMap inputConfigMap = (HashMap) XMLParser.parse(configxml).get(0);
                        Hashtable config = (Hashtable) inputConfigMap.get("configuration");
                        // putAll lets a key in properties overwrite the same key in configuration
                        // before discovery runs. The JSON array is written only when discovery
                        // finds something; an empty result gives an empty body.
                        config.putAll((Hashtable) inputConfigMap.get("properties"));
                        EumAgentDiscovery eumAgentDiscovery = new EumAgentDiscovery();
                        eumAgentDiscovery.setProps(config);
                        List<Properties> result = eumAgentDiscovery.discoverUrl();
                        if (result != null && !result.isEmpty()) {
                            String jsonString = new JSONArray(result).toString();
                            NetworkStatisticsCollector.getInstance().addTxAgentCommunication(jsonString.length());
                            response.getWriter().println(jsonString);
                            response.setContentType("application/json");
                        }
                        return;
                    }

                }
            } catch (Exception e) {
                // Any exception in the URI routing ends the request with no body; the finally
                // block still runs.
                EUMLog.log("AGENT", "[ RCA_PRE ] : " + rcaMonId + "_" + rcaCollTime + " Exception while posting RCA " + Util.getStackTrace(e));
                return;
            }

            // The async attribute only needs to be present, so even async="false" takes this path.
            if (node.getAttribute("async") != null) {
                String asyncResponse = processAsyncRequest(configxml);
                NetworkStatisticsCollector.getInstance().addTxAgentCommunication(asyncResponse.length());
                response.getWriter().print(asyncResponse);
                return;
            }
            String monitorType = (String) node.getAttribute("mt");
            // Boolean.valueOf treats a missing or non-"true" value as false.
            boolean useIPv6 = Boolean.valueOf((String) node.getAttribute("use_ipv6"));
            int rcaScheduledLocCount = 0;
            String rcaFunctions = "";
            boolean doRCA = false;
            typeOf = monitorType;

            if ("HOMEPAGE".equals(monitorType) || "REALBROWSER".equals(monitorType)) {
                browser_Monitor_Count[11] += 1;
            }

            // An rca attribute turns RCA on and gives the count used in the trigger test further
            // down. A missing rcaFN becomes the string "null" through String.valueOf.
            if (node.getAttribute("rca") != null) {
                rcaScheduledLocCount = Integer.parseInt((String) node.getAttribute("rca"));
                rcaFunctions = String.valueOf(node.getAttribute("rcaFN"));
                doRCA = true;
            }
            // A missing currentstatus gives 0, and a missing or unparsable locStatus gives 1.
            int currentstatus = node.getAttribute("currentstatus") != null ? Integer.parseInt((String) node.getAttribute("currentstatus")) : 0; //used for trouble rca
            int locationCurrentStatus = Util.parseInt((String) node.getAttribute("locStatus"), 1);
            String apikey = node.getAttribute("api") != null ? (String) node.getAttribute("api") : "";
            String collectionTime = node.getAttribute("ct") != null ? (String) node.getAttribute("ct") : "0";
            String postUrl = (node.getAttribute("postUrl") != null) ? (String) node.getAttribute("postUrl") : "site24x7.com";
            // TESTPLATFORM configs are identified by testId; every other type needs a numeric mid,
            // or parseLong throws and the request ends in the outer catch.
            long monitorId = 0;
            if (!"TESTPLATFORM".equals(monitorType)) {
                monitorId = Long.parseLong((String) node.getAttribute("mid"));
            } else {
                monitorId = Long.parseLong((String) node.getAttribute("testId"));
            }
            logPrefix = monitorType + "_" + monitorId + "_" + collectionTime + " ";
            boolean isConnErrEnabled = false;
            // urlMap maps each monitor id to its target for RCA, and also carries the extra keys
            // port, printlogs, triedIps, respCode, protocol, lastEndPnt, actions and troubleRCA.
            Vector subnodes = node.getChildNodes();
            HashMap urlMap = new HashMap();
            if (subnodes != null && !subnodes.isEmpty()) {
                for (int i = 0; i < subnodes.size(); i++) {
                    XMLNode subnode = (XMLNode) subnodes.get(i);
                    String monid = (String) subnode.getAttribute("mid");
                    // Reassigned on each child node, so the last child's conErr value is the one
                    // used.
                    isConnErrEnabled = (subnode.getAttribute("conErr") != null) ? Boolean.parseBoolean("" + subnode.getAttribute("conErr")) : false;
                    if (monitorType != null && ("POP".equals(monitorType) || "IMAP".equals(monitorType))) {
                        monid = (String) subnode.getAttribute("smtpId");
                    }
                    String url = "";
                    if (monitorType != null && "DNS".equals(monitorType)) {
                        url = (subnode.getAttribute("server") != null ? (String) subnode.getAttribute("server") : "");
                    } else {
                        // The target is attribute a when present, otherwise hn; DNS uses server,
                        // and POP and IMAP key the entry by smtpId instead of mid.
                        url = (subnode.getAttribute("a") != null ? (String) subnode.getAttribute("a") : (String) subnode.getAttribute("hn"));
                    }
                    if (subnode.getAttribute("port") != null) {
                        String rcaport = (String) subnode.getAttribute("port");
                        // A single shared port key, so with several children the last one carrying
                        // a port wins.
                        urlMap.put("port", rcaport);
                    }
                    urlMap.put(monid, url);
                }
            } else {
                // With no child nodes, the targets come from the cached configuration. Its key
                // joins a fixed prefix, the locid attribute, this server's name and port, the
                // monitor type and the monitor id, so a cache entry is found only if it was stored
                // under the same host and port.
                Map<String, Hashtable<String, Object>> configMap = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration();
                String id = "SITE24x7" + "_" + (String) node.getAttribute("locid") + "_" + request.getServerName() + "_" + request.getServerPort() + "_"
                        + monitorType + "_" + monitorId;

                if (configMap != null && configMap.get(id) != null) {
                    Hashtable configTbl = configMap.get(id);
                    if (configTbl != null && !configTbl.isEmpty()) {

                        // The request's api key is kept unless it is empty. postUrl, by contrast,
                        // is always replaced by the cached value or the built-in default host.
                        if (apikey.equals("")) {
                            apikey = (String) (configTbl.get("api") != null ? configTbl.get("api") : "");
                        }
                        postUrl = (String) (configTbl.get("postUrl") != null ? configTbl.get("postUrl") : "site24x7.com");
                        // URL-SEQ caches hold a "sequence" list; each non-empty step adds its mid
                        // and its a target to urlMap.
                        if ("URL-SEQ".equals(monitorType) && configTbl.get("sequence") != null) {
                            ArrayList seqList = (ArrayList) configTbl.get("sequence");
                            EUMLog.log("AGENT", "[ RCA_PRE ] : " + logPrefix + "URL-SEQ List :- " + seqList);
                            for (int i = 0; i < seqList.size(); i++) {
                                Hashtable seqMap = (Hashtable) seqList.get(i);
                                if (seqMap != null && !seqMap.isEmpty()) {
                                    String url = (String) seqMap.get("a");
                                    urlMap.put((String) seqMap.get("mid"), url);
                                }
                            }
                        } else {
                            String monid = (String) configTbl.get("mid");
                            String url = "";
                            if (monitorType != null && ("POP".equals(monitorType) || "IMAP".equals(monitorType))) {
                                monid = (String) configTbl.get("smtpId");
                            }
                            if (monitorType != null && "DNS".equals(monitorType)) {
                                url = (configTbl.get("server") != null ? (String) configTbl.get("server") : "");
                            } else {
                                url = (configTbl.get("a") != null ? (String) configTbl.get("a") : (String) configTbl.get("hn"));
                            }
                            urlMap.put(monid, url);
                        }
                        EUMLog.log("AGENT", "RCA_PRE : " + logPrefix + "urlMap:- " + urlMap);
                    }
                }
            }
            // Lets RCAUtil know whether this request asked for full logging.
            urlMap.put("printlogs", logging);

            // For SCREENSHOT, URL and URL-SEQ, the literal placeholders REQUEST_HOST_NAME and
            // REQUEST_HOST_IP are replaced with the XML-escaped remote host and IP before the
            // config is parsed.
            if (monitorType != null && ("SCREENSHOT".equals(monitorType) || "URL".equals(monitorType) || "URL-SEQ".equals(monitorType))) {
                try {
                    configxml = Util.findReplace(configxml, "REQUEST_HOST_NAME", Util.escapeXML(request.getRemoteHost()));
                    configxml = Util.findReplace(configxml, "REQUEST_HOST_IP", Util.escapeXML(requestip));
                } catch (Exception e) {
                    EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Exception=" + e);
                }
            }

            String rep = "";
            // One parsed entry means a direct collection here, more than one means a multi-monitor
            // run, and zero leaves rep empty, so the request is counted as an empty response.
            ArrayList<HashMap> mons = XMLParser.parse(configxml);
            boolean scheduleTroubleRCA = false;
            Hashtable config = null;
            if (mons.size() == 1) {
                HashMap propsAndConfig = mons.get(0);
                if (propsAndConfig.containsKey("properties")) {
                    Hashtable props = (Hashtable) propsAndConfig.get("properties");
                    if (propsAndConfig.containsKey("configuration")) {
                        config = (Hashtable) propsAndConfig.get("configuration");
                        if (config != null && config.size() > 0) {
                            // putAll lets properties overwrite configuration keys with the same
                            // name.
                            config.putAll(props);
                            // The normalized type goes to the collectors, while monitorType keeps
                            // the raw mt attribute for everything else in this method.
                            String mt = updateMonitorType((String) config.get("mt"), config);
                            // Converts dctimeout to milliseconds in place, so it must run only
                            // once for this config.
                            timeout = updateTimeout(config);
                            boolean discovery = Util.getBooleanValue(Util.getProperty(config, "discovery", "false"), false);
                            Util.getBooleanValue(Util.getProperty(config, "pollnow", "false"), false);

                            // 7 - monitor is under maintenance
                            if (locationCurrentStatus == Constants.MAINTENANCE) {
                                EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + " : disable Trouble RCA since monitor is in maintenance");
                                config.put("troublerca", "false");
                            }
                            // async_dc="true" answers at once with an acknowledgement XML and
                            // leaves the whole collection to an AsyncDCTask, which posts its own
                            // result.
                            if (config.get("async_dc") != null && config.get("async_dc").equals("true")) {

                                String locId = String.valueOf(config.get("locid"));
                                AsyncDCTask async_dc = new AsyncDCTask(discovery, mt, config);
                                // Both tasks run on this Timer's single thread, the cancel task
                                // after the collection because it was scheduled second.
                                // Timer.cancel does not stop a task that is already running, so
                                // the collection finishes and the thread then ends.
                                Timer timer = new Timer();
                                timer.schedule(async_dc, 0);
                                timer.schedule(new TimerTask() { public void run() { timer.cancel(); } }, 0);
                                StringBuilder resp = new StringBuilder();
                                resp.append("<?xml version=\"1.0\" standalone=\"no\"?>");
                                resp.append("\n<DC mid=\"" + monitorId + "\" ");
                                resp.append("collectionTime=\"" + collectionTime + "\" ");
                                resp.append("locid=\"" + locId + "\" ");
                                resp.append("message=\"AsyncDCTask task initiated\" ");
                                resp.append("locationCurrentStatus=\"" + locationCurrentStatus+ "\"");
                                resp.append(">\n</DC>");
                                NetworkStatisticsCollector.getInstance().addTxAgentCommunication(resp.length());
                                response.getWriter().print(resp);
                                response.getWriter().flush();
                                return;
                            }
                            try {
                                // async_dc_mode applies only to types listed in ASYNCDC_MONITORS;
                                // missing or unparsable values give 0, a synchronous collection.
                                if (Constants.ASYNCDC_MONITORS.contains(monitorType)) {
                                    asyncMode = Util.parseInt(Util.getProperty(config, "async_dc_mode", null), 0);
                                    String locId = String.valueOf(config.get("locid"));
                                    if (asyncMode > 0) {
                                        async_data = new AsyncDCTask(discovery, mt, config);
                                        // Mode 1 sends an immediate answer with availability and
                                        // rc set to 1, and the collection's own result is posted
                                        // later by the task.
                                        if (asyncMode == 1) {
                                            Timer timer = new Timer();
                                            StringBuilder resp = new StringBuilder();
                                            resp.append("<?xml version=\"1.0\" standalone=\"no\"?>");
                                            resp.append("\n<DC mid=\"" + monitorId + "\" ");
                                            resp.append("collectionTime=\"" + collectionTime + "\" ");
                                            resp.append("locid=\"" + locId + "\" ");
                                            resp.append("message=\"AsyncDataTask task initiated for " + monitorType + " monitor" + "\" ");
                                            resp.append("availability=\"1\" ");
                                            resp.append("rc=\"1\" ");
                                            resp.append("locationCurrentStatus=\"" + locationCurrentStatus+ "\" ");
                                            resp.append("mt=\"" + monitorType+ "\" ");
                                            boolean shouldSchedule = true;
                                            // A HOMEPAGE task is not started when the WPA queue is
                                            // already at its pool maximum; the answer then carries
                                            // error_code 5603 instead of 5120.
                                            if ("HOMEPAGE".equals(monitorType)) {
                                                QueueManager queue = QueueManager.getInstance();
                                                if (queue.getWPAQSize() >= QueueManager.getWpaPoolMaxSize()) {
                                                    resp.append("error_code=\"5603\"");
                                                    shouldSchedule = false;
                                                }
                                            }
                                            if (shouldSchedule) {
                                                timer.schedule(async_data, 0);
                                                resp.append("error_code=\"5120\"");
                                            }
                                            // The cancel task is scheduled even when the
                                            // collection was not, so the Timer thread always ends.
                                            timer.schedule(new TimerTask() { public void run() { timer.cancel(); } }, 0);
                                            resp.append(">\n</DC>");
                                            NetworkStatisticsCollector.getInstance().addTxAgentCommunication(resp.length());
                                            response.getWriter().print(resp);
                                            response.getWriter().flush();
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure here is logged and falls through to the synchronous
                                // collection below.
                                EUMLog.log("AGENT", "[ DataCollectorServlet ] : Exception checking for Async Data" + Util.getStackTrace(e));
                            }
                            // Set only when a collection runs in this request; a value other than
                            // -1 later adds startTime to the report.
                            actualDCStartTime = System.currentTimeMillis();
                            // Resolved IPs, response code, protocol and last endpoint are copied
                            // from the result into urlMap for a later RCA.
                            responseMap = Util.doDataCollection(discovery, mt, config);
                            if (responseMap != null) {
                                if (responseMap.containsKey("resolvedip")) {
                                    urlMap.put("triedIps", responseMap.get("resolvedip"));
                                }
                                if (responseMap.containsKey("responsecode")) {
                                    urlMap.put("respCode", responseMap.get("responsecode"));
                                }
                                if (responseMap.containsKey("protocol")) {
                                    urlMap.put("protocol", responseMap.get("protocol"));
                                }
                                if (responseMap.containsKey("lastEndPnt")) {
                                    urlMap.put("lastEndPnt", responseMap.get("lastEndPnt"));
                                }
                                // The collector decides on trouble RCA; its actions go to urlMap,
                                // and the RCAUtil below is told to run it.
                                if ((boolean) responseMap.getOrDefault("troubleRCA", false)) {
                                    urlMap.put("actions", responseMap.get("actions") );
                                    urlMap.put("troubleRCA", true);
                                    scheduleTroubleRCA = true;
                                    EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + " : " + locationCurrentStatus + " -> " + responseMap.getOrDefault("currentSeverity", "Nill") + " status change detected. So we going to take Trouble RCA");
                                }

                                // The XML report is built from the result map, and its bandwidth
                                // is logged under NORMAL_DC.
                                rep = AgentExecutor.fetchXMLResponseFromDCResult(responseMap);
                                NetworkStatisticsCollector.getInstance().logBandwidthUsage(responseMap, "NORMAL_DC");
                            } else {
                                EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + " : HashMap is NULL from Util.doDataCollection");
                            }
                        }
                    }
                }
            } else if (mons.size() > 1) {
                ArrayList<String> mids = new ArrayList<String>();
                // Several monitors are registered with the config holder, which fills mids with
                // their ids and returns a status string.
                String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(configxml, "" + request.getServerName(), ""
                        + request.getServerPort(), "SITE24x7", mids);
                EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "[ Status Of Parsing ::: ] " + status);
                if (status.equalsIgnoreCase("SUCCESS")) {
                    String key = "";
                    for (int i = 0; i < mids.size(); i++) {
                        key = "" + mids.get(i);
                        EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "MIDS == " + key);
                        // For each id this waits, checking every 2 seconds, until ReportCollector
                        // reports a result for that id.
                        while (!ReportCollector.isReportAvailable(key)) {
                            try {
                                EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "waiting . No report avaliable for : " + key);
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // For the three not-in-sync statuses, the fixed error response is written and
                // counted in the response size statistics, and the request returns.
                if (status.equalsIgnoreCase("UPDATED_CONFIGURATION_NOT_AVAILABLE") || status.equalsIgnoreCase("CONFIGURATION_NOT_AVAILABLE")
                        || status.equalsIgnoreCase("NO_PARAMETERS_NOT_AVAILABLE")) {
                    mids = new ArrayList<String>();
                    String responseString = Util.getConfigNotInSyncErrorResponse();
                    NetworkStatisticsCollector.getInstance().addTxAgentCommunication(responseString.length());
                    response.getWriter().print(responseString);

                    String response_size_computation = Util.getConfigNotInSyncErrorResponse();
                    byte[] response_size_computation_bytes = response_size_computation.getBytes();
                    response_Xml_Data_Size += response_size_computation_bytes.length;
                    response_Xml_Data_Returned_Counter += 1;
                    return;
                } else {
                    String key = "";
                    // The multi-monitor report is the concatenation of each monitor's report, in
                    // mids order.
                    for (int i = 0; i < mids.size(); i++) {
                        key = "" + mids.get(i);
                        rep = rep + ReportCollector.getReport(key);
                    }
                }
            }

            try {
                // Any text before the XML declaration is cut off. A report with no declaration,
                // like an empty one, is counted as an empty response and skips the
                // post-processing.
                if (!rep.equals("")) {
                    int index = rep.indexOf("<?xml");
                    if (index != -1) {
                        rep = rep.substring(index);
                        SecureXMLDataReader xmlData = new SecureXMLDataReader(new ByteArrayInputStream(rep.getBytes()));
                        XMLNode rootNode = xmlData.getRootNode();
                        Vector<XMLNode> childNodes = rootNode.getChildNodes();
                        String monitorid = (String) rootNode.getAttribute("mid");
                        // The MONITORID header carries the id parsed from the request, and is sent
                        // only when the report's root has a mid.
                        if (monitorid == null) {
                            monitorid = "0";
                        } else {
                            response.setHeader("MONITORID", String.valueOf(monitorId));
                        }

                        // A missing or non-numeric error_code gives 0, which the finally block
                        // treats as success.
                        errorCode = Util.parseLong("" + rootNode.getAttribute("error_code"), 0);

                        // append agent related response parameters
                        StringBuilder respExtraAttr = new StringBuilder();
                        // startTime is added only when this request ran the collection itself and
                        // the report does not already have one.
                        if (!(actualDCStartTime == -1) && rootNode != null && rootNode.getAttribute("startTime") == null) {
                            respExtraAttr.append(" startTime=\"" + actualDCStartTime + "\"");
                        }

                        // appending forward lookup dns resolver ip to response
                        if (DomainResolver.resolvers != null && DomainResolver.resolvers.length > 0) {
                            Object dnsServer = responseMap != null ? responseMap.get("nsUsed") : null;
                            if (dnsServer == null) {
                                dnsServer = DomainResolver.resolvers[0].getAddress().getAddress().getHostAddress();
                            }
                            respExtraAttr.append(" fDnsSvr=\"").append(dnsServer).append("\"");
                        }
                        if (respExtraAttr.length() > 0) {
                            // The extra attributes are inserted in front of the report's first "
                            // mid=" attribute.
                            rep = addExtraAttr(rep, respExtraAttr);
                        }

                        // For browser types, bt (default 1) and bv (default 0) feed the error
                        // statistics key.
                        if ("REALBROWSER".equals(monitorType) || "HOMEPAGE".equals(monitorType)) {
                            browserType = Util.parseInt("" + rootNode.getAttribute("bt"), 1);
                            browserVersion = Util.parseInt("" + rootNode.getAttribute("bv"), 0);
                        }

                        // For URL and RESTAPI, the browser slot of the statistics key holds the
                        // HTTP status on HTTP_ERROR and 0 otherwise. A URL failing with HTTP_ERROR
                        // and status 503 is therefore counted under "URL_<HTTP_ERROR>_503_0".
                        if ("URL".equals(monitorType) || "RESTAPI".equals(monitorType)) {
                            browserType = 0;
                            if (errorCode == Constants.HTTP_ERROR) { // No I18N
                                browserType = Util.parseInt("" + rootNode.getAttribute("responseCode"), 0);
                            }
                            if (rootNode.getAttribute("responseTime") != null) {
                                long respTime = Util.parseLong("" + rootNode.getAttribute("responseTime"), -1);
                                response.setHeader("respTime", String.valueOf(respTime));
                            }
                            // Pre-RCA is requested by the report. The primary or secondary trouble
                            // collection time (pFtct or sFtct) is chosen by the request's
                            // issecondarydc flag, and is read from the report.
                            if (rootNode.getAttribute("isprercareqd") != null) {
                                String configTroubleCollTime = "";
                                isPreRCA = Boolean.parseBoolean("" + rootNode.getAttribute("isprercareqd"));
                                if (node.getAttribute("issecondarydc") != null) {
                                    isSecondaryDC = Boolean.valueOf((String) node.getAttribute("issecondarydc"));
                                }
                                if (!isSecondaryDC) {
                                    if (node.getAttribute("pFtct") != null) {
                                        configTroubleCollTime = (String) node.getAttribute("pFtct");
                                    }
                                    if (rootNode.getAttribute("pFtct") != null) {
                                        troubleCollectionTime = Util.parseLong("" + rootNode.getAttribute("pFtct"), 0);
                                    }
                                } else {
                                    if (node.getAttribute("sFtct") != null) {
                                        configTroubleCollTime = (String) node.getAttribute("sFtct");
                                    }
                                    if (rootNode.getAttribute("sFtct") != null) {
                                        troubleCollectionTime = Util.parseLong("" + rootNode.getAttribute("sFtct"), 0);
                                    }
                                }
                                // If the request already carries a trouble collection time for
                                // this DC role, pre-RCA is switched off.
                                if (configTroubleCollTime != null && !configTroubleCollTime.isEmpty() && isPreRCA) {
                                    isPreRCA = false;
                                }
                            }
                        }

                        rootNode.getNodeName();
                        // Each Url child with an availability attribute counts as one result. Up
                        // children are all counted, but the first down child counts once and stops
                        // the scan; for example, up, up, down, up adds 2 up and 1 down, and the
                        // last child is not read.
                        if (childNodes != null && childNodes.size() > 0) {
                            for (int i = 0; i < childNodes.size(); i++) {
                                XMLNode subNode = childNodes.get(i);
                                if (subNode.getNodeName().equals("Url") && subNode.getAttribute("availability") != null) {
                                    int availability = Util.parseInt("" + subNode.getAttribute("availability"), 0);
                                    if (availability == 0) {
                                        failed_Count_Per_Hr[11] += 1;
                                        if (12 == current_Minute) {
                                            current_Minute_Down_Count += 1;
                                            break;
                                        } else {
                                            last_Minute_Down_Count = current_Minute_Down_Count;
                                            current_Minute_Down_Count = 1;
                                            current_Minute = 12;
                                            break;
                                        }
                                    }
                                    if (12 == current_Minute) {
                                        current_Minute_Up_Count += 1;
                                    } else {
                                        last_Minute_Up_Count = current_Minute_Up_Count;
                                        current_Minute_Up_Count = 1;
                                        current_Minute = 12;
                                    }
                                }
                            }
                        } else if (rootNode.getAttribute("availability") != null) {
                            int availability = Util.parseInt("" + rootNode.getAttribute("availability"), 0);
                            if (availability == 0) {
                                failed_Count_Per_Hr[11] += 1;
                                if (12 == current_Minute) {
                                    current_Minute_Down_Count += 1;
                                } else {
                                    last_Minute_Down_Count = current_Minute_Down_Count;
                                    current_Minute_Down_Count = 1;
                                    current_Minute = 12;
                                }
                            } else {
                                if (12 == current_Minute) {
                                    current_Minute_Up_Count += 1;
                                } else {
                                    last_Minute_Up_Count = current_Minute_Up_Count;
                                    current_Minute_Up_Count = 1;
                                    current_Minute = 12;
                                }
                            }
                        }

                        EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + " : urlmap - " + urlMap.toString());
                        // RCA runs only when the request enabled it, and then either when fewer
                        // than 2 locations have it scheduled or when pre-RCA is on. For example,
                        // rca="3" without pre-RCA skips it.
                        if ((rcaScheduledLocCount < 2 && doRCA) || (doRCA && isPreRCA)) {
                            // For REALBROWSER, the report's fURL replaces the target stored under
                            // the report's mid.
                            if (rootNode.getAttribute("fURL") != null && ("REALBROWSER".equals(monitorType))) {
                                urlMap.put(monitorid, rootNode.getAttribute("fURL").toString());
                            }
                            RCAUtil rcaUtil = new RCAUtil(monitorType, currentstatus, locationCurrentStatus, urlMap, apikey, collectionTime, rcaScheduledLocCount, rep, rcaFunctions, true, postUrl, isConnErrEnabled);
                            rcaUtil.setUseIPv6(useIPv6);
                            rcaUtil.setPreRCA(isPreRCA);
                            rcaUtil.setTroubleRCA(scheduleTroubleRCA);
                            if (isPreRCA) {
                                rcaUtil.setTroubleCollectionTime(String.valueOf(troubleCollectionTime));
                            }

                            if (config != null) {
                                Object obj;
                                // For RESTAPISEQ and WEB_CLUSTER, the last executed URL's map is
                                // merged into the config before RCAUtil gets it.
                                if ((monitorType.equals("RESTAPISEQ") || monitorType.equals("WEB_CLUSTER")) && (obj = (responseMap.get("lastexecutedurl"))) != null) {
                                    config.putAll((Map) obj);
                                    rcaUtil.setMonitorConfig(config);
                                } else {
                                    rcaUtil.setMonitorConfig(config);
                                }
                            }
                            // The RCAUtil output replaces the report sent back.
                            rep = rcaUtil.getResponsewithRCAScheduledCount();
                        }
                    } else {
                        isEmptyResponse = true;
                    }
                } else {
                    isEmptyResponse = true;
                }
            } catch (Exception e) {
                EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Exception occured while counting down monitors - " + e);
                EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + Util.getStackTrace(e));
            }

            // Content-Length is the report's length in bytes under the platform default charset.
            long tempTotalDCTime = System.currentTimeMillis() - totalDCTime;
            response.setHeader("totalDCTime", String.valueOf(tempTotalDCTime));
            response.setHeader("Content-Length", String.valueOf(rep.getBytes().length));

            // In mode 2, a collection that took longer than dctimeout is posted through the task
            // as a normal-DC result, and the request returns without writing a body.
            if (Constants.ASYNCDC_MONITORS.contains(monitorType) && asyncMode == 2 && async_data != null && tempTotalDCTime > timeout) {
                if (logging) {
                    EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + monitorId + "_" + collectionTime + " Printing response map for async mode " + monitorType + " datacollection : " + responseMap);
                }
                async_data.setNormalDC();
                async_data.postData(responseMap);
                return;
            }

            try {
                if (logging) {
                    // With logging on, the report is masked by the profile matching its type, and
                    // any other type is logged in full. With logging off, only whether the report
                    // is blank is logged.
                    if (SAME_SENSITIVE_RESPONSE_PARAM_GROUP_1.matcher(monitorType).matches()) {
                        EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Report Sent1 : " + Util.replaceMatchedGroups(rep, "***", (Pattern) (paramRegexGroupMap.get("SAME_SENSITIVE_RESPONSE_PARAM_GROUP_1").get("regex")), (String[]) paramRegexGroupMap.get("SAME_SENSITIVE_RESPONSE_PARAM_GROUP_1").get("groups")));
                    } else if ("HOMEPAGE".equals(monitorType)) {
                        EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Report Sent1 : " + Util.replaceMatchedGroups(rep, "***", (Pattern) (paramRegexGroupMap.get("HOMEPAGE").get("regex")), (String[]) paramRegexGroupMap.get("HOMEPAGE").get("groups")));
                    } else if ("SCREENSHOT".equals(monitorType)) {
                        EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Report Sent1 : " + Util.replaceMatchedGroups(rep, "***", (Pattern) (paramRegexGroupMap.get("SCREENSHOT").get("regex")), (String[]) paramRegexGroupMap.get("SCREENSHOT").get("groups")));
                    } else {
                        EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Report Sent1 : " + rep);
                    }
                } else {
                    EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Report Sent1 : isBlankResponse=" + StringUtils.isBlank(rep));
                }
            } catch (Exception e) {
            }

            if(rep != null) {
                NetworkStatisticsCollector.getInstance().addTxAgentCommunication(rep.length());
            }
            // The report is written, then its byte length is added to the shared response size
            // counters.
            response.getWriter().print(rep);
            String response_size_computation = rep;
            byte[] response_size_computation_bytes = response_size_computation.getBytes();
            response_Xml_Data_Size += response_size_computation_bytes.length;
            response_Xml_Data_Returned_Counter += 1;
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "Exception while get the DC Response : " + Util.getStackTrace(e));
            e.printStackTrace();
        } finally {
            // From here totalDCTime holds the elapsed time, not the start time.
            totalDCTime = System.currentTimeMillis() - totalDCTime;
            // typeOf stays "-" when the request failed before the type was read, and is null when
            // mt is missing; neither of these is recorded.
            if (typeOf != null && errorCode != 0 && ("REALBROWSER".equals(typeOf) || "HOMEPAGE".equals(typeOf) || "URL".equals(typeOf))) {
                String mapKey = typeOf + "_" + errorCode + "_" + browserType + "_" + browserVersion;

                try {
                    // The put is guarded by a lock and checked again inside it, so concurrent
                    // first failures with the same key create one counter, and later failures
                    // increment it without locking.
                    if (!errorCodeStatsMap.containsKey(mapKey)) {
                        synchronized (errorCodeStatsMap) {
                            if (!errorCodeStatsMap.containsKey(mapKey)) {
                                errorCodeStatsMap.put(mapKey, new AtomicLong(1));
                            } else {
                                errorCodeStatsMap.get(mapKey).incrementAndGet();
                            }
                        }
                    } else {
                        errorCodeStatsMap.get(mapKey).incrementAndGet();
                    }
                } catch (Exception e) {
                    EUMLog.log("DataCollectorServlet", "Exception while trying to process error code related metrics" + e);
                }
            }

            // All per-type and total counters below change together under the class lock.
            synchronized (DataCollectionServlet.class) {
            // The type must equal one of the alternatives exactly, since matches() covers the
            // whole string.
            if (typeOf != null && typeOf.matches("URL|SOAP|RESTAPI")) {
                dcCountURL += 1;
                dcTotalTimeURL += totalDCTime;
                if (isEmptyResponse) {
                    emptyResponseCountURL += 1;
                }
            } else if (typeOf != null && typeOf.matches("PORT|PORT-POP|PORT-SMTP|PORT_FTP")) {
                dcCountPORT += 1;
                dcTotalTimePORT += totalDCTime;
                if (isEmptyResponse) {
                    emptyResponseCountPORT += 1;
                }
            } else if ("PING".equals(typeOf)) {
                dcCountPING += 1;
                dcTotalTimePING += totalDCTime;
                if (isEmptyResponse) {
                    emptyResponseCountPING += 1;
                }
            } else if ("DNS".equals(typeOf)) {
                dcCountDNS += 1;
                dcTotalTimeDNS += totalDCTime;
                if (isEmptyResponse) {
                    emptyResponseCountDNS += 1;
                }
            } else if ("HOMEPAGE".equals(typeOf)) {
                homepageDCCount += 1;
                homepageCummulativeTime += totalDCTime;
                // Long division before the float store drops the fraction: 2501 ms over 2 requests
                // stores 1250.0.
                avgHomepageTime = (homepageCummulativeTime / homepageDCCount);
                if (errorCode > 0) {
                    homepageFailureCount += 1;
                    if (errorCode == Constants.DC_QUEUE_FULL) {
                        homepageDCQException += 1;
                    }
                }
                if (isEmptyResponse) {
                    emptyResponseCountHOMEPAGE += 1;
                }
            } else if ("REALBROWSER".equals(typeOf)) {
                realBrowserDCCount += 1;
                realBrowserCummulativeTime += totalDCTime;
                avgRealBrowserTime = (realBrowserCummulativeTime / realBrowserDCCount);
                if (errorCode > 0) {
                    // A failing REALBROWSER request counts under realBrowserFailureCount when bt
                    // is 1, and under realBrowserChromeFailureCount for any other bt.
                    if (browserType == 1) {
                        realBrowserFailureCount += 1;
                    } else {
                        realBrowserChromeFailureCount += 1;
                    }
                    if (errorCode == Constants.DC_QUEUE_FULL) {
                        realBrowserDCQException += 1;
                    }
                }
                if (isEmptyResponse) {
                    emptyResponseCountREALBROWSER += 1;
                }
            } else if ("SCREENSHOT".equals(typeOf) && responseMap != null && Util.getBooleanValue(String.valueOf(responseMap.get("puppeteerDC")), false)) {
                dcCountPupScreenshot += 1;
                dcTotalTimePupScreenshot += totalDCTime;
            }

            if (isEmptyResponse) {
                emptyResponseCountTotal += 1;
            }

            allDCCount += 1;
            allCummulativeTime += totalDCTime;
            // The same truncating long division as the per-type averages.
            allAvgDCTime = (allCummulativeTime / allDCCount);
            if (errorCode > 0) {
                allFailureCount += 1;
                if (errorCode == Constants.DC_QUEUE_FULL) {
                    allDCQException += 1;
                } else if (errorCode == Constants.REALBROWSER_INSTANCE_ERROR || errorCode == Constants.HOMEPAGE_INSTANCE_ERROR) {
                    firefoxInstanceErrorCount += 1;
                }
            }
            lastDCTime = System.currentTimeMillis();
            }
            EUMLog.log("AGENT", "[ DataCollectorServlet ] : " + logPrefix + "DataCollection Finished in DC Servlet, totalDCTime is " + totalDCTime + ", typeOf:"
                    + typeOf + ", errorCode is " + errorCode + ", ThreadName=" + threadname);
            Thread.currentThread().setName(currentthread);
            synchronized (DataCollectionServlet.class) { activeThreads -= 1; }
            // After the first finished request this stays 11, which stops the reset of slot 11 at
            // the start of doPost.
            if (previous_hour < 11) {
                previous_hour = 11;
            }
        }
        // Reached only when the main try block did not return, so the early routes add no
        // response-time entry.
        avg_Response_End_Time = System.currentTimeMillis();
        response_Time = avg_Response_End_Time - requestStartTime;
        average_Response_Time_Vector.add(response_Time);
    }

    /**
     * Buckets are half-open 5- or 10-second ranges, except that exactly 60000 ms falls in
     * tcpLessThan60s. A negative delay matches no bucket and is not counted.
     */
    private void incrementTcpTimeBucket(long millis) {
        if (millis >= 0 && millis < 5000) {
            tcpLessThan5s++;
        } else if (millis >= 5000 && millis < 10000) {
            tcpLessThan10s++;
        } else if (millis >= 10000 && millis < 15000) {
            tcpLessThan15s++;
        } else if (millis >= 15000 && millis < 20000) {
            tcpLessThan20s++;
        } else if (millis >= 20000 && millis < 30000) {
            tcpLessThan30s++;
        } else if (millis >= 30000 && millis < 40000) {
            tcpLessThan40s++;
        } else if (millis >= 40000 && millis < 50000) {
            tcpLessThan50s++;
        } else if (millis >= 50000 && millis <= 60000) {
            tcpLessThan60s++;
        } else if (millis > 60000) {
            tcpGreaterThan60s++;
        }
    }

    /**
     * Builds the fixed IP_BLOCKED_IN_DC error report with availability 0.
     */
    private String getIpErrorXmlResponse() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC error_code=\"").append(String.valueOf(Constants.IP_BLOCKED_IN_DC)).append("\""); // No I18N
        sb.append(" availability=\"").append(String.valueOf(0)).append("\""); // No I18N
        sb.append(" error_reason=\"").append("Request IP Blocked").append("\""); // No I18N
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Builds the fixed ONLY_POST_ALLOWED_DC error report with availability 0, used by doGet.
     */
    private String InvalidRequestErrorXmlResponse() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC error_code=\"").append(String.valueOf(Constants.ONLY_POST_ALLOWED_DC)).append("\""); // No 18N
        sb.append(" availability=\"").append(String.valueOf(0)).append("\""); // No I18N
        sb.append(" error_reason=\"").append("Method Not Supported").append("\""); // No I18N
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Parses the config and starts an MTRTask or RCATask on a one-shot Timer, returning an
     * acknowledgement XML. Any other type returns an empty string, and any exception returns a
     * DC_LOCATION_DOWN report with whatever ids were read before the failure.
     */
    private String processAsyncRequest(String configXml) {
        String monitorType = "";
        StringBuilder response = new StringBuilder();
        int errorCode = 0;
        String monitorId = "";
        String collectionTime = "";
        String locid = "";
        try {
            HashMap configMap = (HashMap) XMLParser.parse(configXml).get(0);
            Hashtable configProps = new Hashtable();
            // A fresh table is filled from configuration and then properties, so properties win on
            // duplicate keys.
            configProps.putAll((Hashtable) configMap.get("configuration"));
            configProps.putAll((Hashtable) configMap.get("properties"));
            monitorId = String.valueOf(configProps.get("mid"));
            collectionTime = String.valueOf(configProps.get("collectionTime"));
            locid = String.valueOf(configProps.get("locid"));
            monitorType = (String) configProps.get("mt");
            if (monitorType.equals("MTR")) {
                MTRTask mtrTask = new MTRTask(configProps);
                // The MTR answer is taken from the task before it is scheduled.
                response = response.append(mtrTask.getAsyncResponse());
                Timer timer = new Timer();
                timer.schedule(mtrTask, 0);
                timer.schedule(new TimerTask() { public void run() { timer.cancel(); } }, 0);
            } else if (monitorType.equals("RCA")) {
                RCATask rcaTask = new RCATask(configProps);
                Timer timer = new Timer();
                timer.schedule(rcaTask, 0);
                timer.schedule(new TimerTask() { public void run() { timer.cancel(); } }, 0);
                response.append("<?xml version=\"1.0\" standalone=\"no\"?>");
                response.append("\n<DC mid=\"" + monitorId + "\" ");
                response.append("collectionTime=\"" + collectionTime + "\" ");
                response.append("locid=\"" + locid + "\" ");
                response.append("message=\"" + monitorType + " task initiated\" ");
                response.append("error_code=\"" + errorCode + "\"");
                response.append(">\n</DC>");
            }
        } catch (Exception e) {
            // Whatever was built before the failure is discarded so that only the error report is
            // returned.
            response.setLength(0);
            errorCode = Constants.DC_LOCATION_DOWN;
            response.append("<?xml version=\"1.0\" standalone=\"no\"?>");
            response.append("\n<DC mid=\"" + monitorId + "\" ");
            response.append("collectionTime=\"" + collectionTime + "\" ");
            response.append("locid=\"" + locid + "\" ");
            response.append("message=\"" + monitorType + " task not initiated\" ");
            response.append("error_code=\"" + errorCode + "\"");
            response.append(">\n</DC>");
            EUMLog.log("AGENT", "Exception while processing ASYNC request for the Monitor Id : " + monitorId + ", configXML : " + configXml + Util.getStackTrace(e));
        }
        return response.toString();
    }

    /**
     * Maps any type beginning with DNS, Ping, LDAP or MAIL, in any letter case, to its upper-case
     * name in both the return value and the config; "DnsLookup" becomes "DNS". Other types are
     * returned unchanged, and a null type throws.
     */
    private String updateMonitorType(String mt, Hashtable config) {

        if (mt.startsWith("DNS") || mt.toLowerCase().startsWith("dns")) {
            mt = "DNS";
            config.put("mt", "DNS");
        } else if (mt.startsWith("Ping") || mt.toLowerCase().startsWith("ping")) {
            mt = "PING";
            config.put("mt", "PING");
        } else if (mt.startsWith("LDAP") || mt.toLowerCase().startsWith("ldap")) {
            mt = "LDAP";
            config.put("mt", "LDAP");
        } else if (mt.startsWith("MAIL") || mt.toLowerCase().startsWith("mail")) {
            mt = "MAIL";
            config.put("mt", "MAIL");
        }
        return mt;
    }

    /**
     * Reads dctimeout in seconds and writes it back in milliseconds: "60" becomes "60000". Without
     * it, 600000 ms is used. A second call on the same config would multiply again, so 60000 would
     * become 60000000.
     */
    private long updateTimeout(Hashtable config) {

        long timeout = 70000;

        if (config.containsKey("dctimeout")) {
            timeout = Long.parseLong("" + config.get("dctimeout")) * 1000;
        } else {
            timeout = 600000;
        }
        config.put("dctimeout", "" + timeout);
        return timeout;
    }

    /**
     * A one-shot collection run on a Timer thread, or used only for its postData. It keeps a
     * reference to the caller's config table, so run adds its RCA keys to that same object.
     */
    class AsyncDCTask extends TimerTask {

        private boolean discovery = false;
        private String monitorType;
        private Hashtable config;
        /**
         * Allows one retry per task object, because it is never reset.
         */
        private boolean isRetryDone = false;
        private String xmlResponse = "";

        AsyncDCTask(boolean discovery, String monitorType, Hashtable config) {
            this.discovery = discovery;
            this.monitorType = monitorType;
            this.config = config;
        }

        /**
         * Runs the collection, posts the result, then starts an RCATask when the config has rca
         * and the result has non-empty resolved IPs. Nothing is posted when the collector returns
         * null.
         */
        @Override
        public void run() {
            HashMap responseMap = Util.doDataCollection(this.discovery, this.monitorType,
                    this.config);
            if (responseMap != null) {
                NetworkStatisticsCollector.getInstance().logBandwidthUsage(responseMap, "ASYNC_DC");
                postData(responseMap);
                if (config.get("rca") != null) {
                    // isanomalyrca defaults to true when the config lacks it.
                    boolean isAnamolyRCA = Util.getBooleanValue(Util.getProperty(config, "isanomalyrca", String.valueOf(Boolean.TRUE)), true);
                    if (responseMap.containsKey("resolvedip") && !responseMap.get("resolvedip").toString().isEmpty()) {
                        allAsyncRCACount.getAndIncrement();
                        config.put("triedIps", responseMap.get("resolvedip"));
                        config.put("actions", config.getOrDefault("rcaFN", "T|TA|M|D|P|C" ));
                        int port = 443;
                        if (config.containsKey("a")) {
                            try {
                                URL url = new URL(String.valueOf(config.get("a")));
                                port = url.getDefaultPort();
                                if (url.getPort() != -1) {
                                    port = url.getPort();
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (config.containsKey("port")) {
                            port = Util.parseInt(String.valueOf(config.get("port")), port);
                        }
                        config.put("port", port);
                        config.put("isanomalyrca", String.valueOf(isAnamolyRCA));
                        // RCATask reads collectionTime and apikey, so ct and api are copied under
                        // those names.
                        config.put("collectionTime", config.get("ct"));
                        config.put("apikey", config.get("api"));
                        RCATask rcaTask = new RCATask(config);
                        Timer timer = new Timer();
                        timer.schedule(rcaTask, 0);
                        timer.schedule(new TimerTask() { public void run() { timer.cancel(); } }, 0);
                    }
                }

            }
        }

        /**
         * Sent as ASYNC_DC_TYPE: 0 when the task posts its own result, 1 after setNormalDC marks a
         * synchronous result that arrived too late.
         */
        int asyncDCType = 0;

        public void setNormalDC() {
            this.asyncDCType = 1;
        }

        /**
         * Sends the result's xmlResponse as form fields to the receivemonitordata path on the
         * configured postUrl host over HTTPS. A failure is retried once after 2 seconds through a
         * recursive call, and each attempt adds one to allAsyncDCCount, so a failure followed by a
         * retry adds 2.
         */
        private void postData(HashMap responseMap) {
            HttpConnection5 httpConn = null;
            String monitorId = null;
            String ct = null;
            String serverUrl = null;
            Response rsp = null;
            try {
                allAsyncDCCount.getAndIncrement();
                monitorId = (String) this.config.get("mid");
                ct = (String) this.config.get("ct");
                serverUrl = "https://" + (String) this.config.get("postUrl") + "/app/receivemonitordata";
                // Six fields for most types; ASYNCDC_MONITORS types need eight, adding
                // ASYNC_DC_TYPE and mType.
                NVPair[] formelements = new NVPair[6];
                if (Constants.ASYNCDC_MONITORS.contains(this.monitorType)) {
                    formelements = new NVPair[7];
                    formelements = new NVPair[8];
                }

                xmlResponse = (String) responseMap.get("xmlResponse");
                formelements[0] = new NVPair("MONITORID", monitorId);
                formelements[1] = new NVPair("ASYNC_DC", String.valueOf(true));
                formelements[2] = new NVPair("LOCATIONID", (String) this.config.get("locid"));
                formelements[3] = new NVPair("CONTENT", xmlResponse);
                formelements[4] = new NVPair("APIKEY", (String) this.config.get("api"));
                formelements[5] = new NVPair("COLL_TIME", ct);
                if (Constants.ASYNCDC_MONITORS.contains(this.monitorType)) {
                    formelements[6] = new NVPair("ASYNC_DC_TYPE", String.valueOf(this.asyncDCType));
                    formelements[7] = new NVPair("mType", this.monitorType);
                }

                httpConn = new HttpConnection5(serverUrl);
                httpConn.setSOTimeOut(20);
                httpConn.setContext("default");
                httpConn.setTimeout(10000);
                NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
                NVPair customClusterName = new NVPair("s247cn", (this.config.containsKey("s247CN") ? (String) this.config.get("s247CN")
                        : ""));
                NVPair[] headers = {nocacheNVpair, customClusterName};
                rsp = httpConn.Post(serverUrl, formelements, headers);
                if (rsp != null) {
                    byte[] wbresponse = rsp.getData();
                    String serverRes = new String(wbresponse);
                    EUMLog.log("AsyncDCTask", "AsyncDc  postData response from server for : " + monitorId + "_" + ct + " : " + serverRes);
                }
            } catch (Exception e) {
                EUMLog.log("AsyncDCTask", "AsyncDc : Exception in AsyncDCTask of " + monitorId + "_" + ct + " :" + Util.getStackTrace(e));
                try {
                    // The retry sets isRetryDone before sleeping, so a failing retry only logs and
                    // does not recurse again.
                    if (!isRetryDone) {
                        EUMLog.log("AsyncDCTask", "AsyncDc : Retrying again with threadsleep of 2 secs of " + monitorId + "_" + ct + " :" + Util.getStackTrace(e));
                        isRetryDone = true;
                        Thread.sleep(2000);
                        postData(responseMap);
                    } else {
                        EUMLog.log("AsyncDCTask", "AsyncDc : Already retry done" + monitorId + "_" + ct + " :" + Util.getStackTrace(e));
                    }
                } catch (Exception e1) {
                    isRetryDone = true;
                    EUMLog.log("AsyncDCTask", "Retrying once AsyncDc : Exception e1 in AsyncDCTask of " + monitorId + "_" + ct + " :" + Util.getStackTrace(e1));
                }

            } finally {
                // Both the first attempt and the retry reach here and shut down only their own
                // connection; xmlResponse is logged even when the post failed.
                EUMLog.log("AsyncDCTask", "AsyncDc  postData response Xml from agent for : " + monitorId + "_" + ct + " :" + xmlResponse);
                EUMLog.log("AsyncDCTask", "AsyncDc : " + monitorId + "_" + ct + " : Finally Block");
                try {
                    if (httpConn != null) {
                        httpConn.shutdown("default");
                    }
                } catch (Exception e) {
                    EUMLog.log("AsyncDCTask", "AsyncDc : " + monitorId + "_" + ct + " :Exception while Closing Connection.");
                }
            }
        }

    }

    /**
     * Inserts the extra attributes before the first " mid=". For example, `<DC mid="5"` with `
     * startTime="123"` becomes `<DC startTime="123" mid="5"`. The builder passed in is changed by
     * the append, and the report is returned unchanged when it has no " mid=" or is null or empty.
     * The text goes through replaceFirst, so a '$' or '\' in it would be read as a group reference
     * or escape.
     */
    private String addExtraAttr(String respXml, StringBuilder replacement) {
        if (respXml == null || respXml.isEmpty() || replacement == null) {
            return respXml;
        }
        replacement.append(" mid=");
        return respXml.replaceFirst(" mid=", replacement.toString());
    }

}
