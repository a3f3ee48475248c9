/*
 * Runs a multi-step URL sequence check. Each step is handed to a URLDataCollector in order, and
 * values captured from earlier steps are carried into later ones. setProperties reads the shared
 * settings into commonprops and collects "$"-prefixed query parameters from every step into
 * dynamicparams. doDataCollection merges those into each step's table, runs the steps, and stops
 * at the first step that fails an availability or content check. getResponseInXml then joins the
 * XML of the steps that ran under one RESULTS element. startDatacollection calls these three in
 * that order and returns responseprops.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLSequenceDataCollector implements DataCollectorInterface {


    private Logger logger = Logger.getLogger("URL");

    /**
     * Compared against each step's "availability" result to decide whether the sequence goes on.
     */
    public static final int AVAILABLE = 1;
    public static final int UNAVAILABLE = 0;

    boolean remoteAgent = false;
    /**
     * Replaced in setProperties whenever the config supplies a non-empty reqHostIP.
     */
    private String idcLocUrl = "http://collector.example/receivemultipartdata";
    private String userid = "";
    private String headernames = "";
    private String headervalues = "";
    private String useragent = "Site24x7";
    private boolean isProxyRequired = false;
    private String proxyHost = "";
    private int proxyPort = 80;
    private String proxyUsername = "";
    private String proxyPassword = "";
    private String basicAuthUsername = "";
    private String basicAuthPassword = "";

    private String context = "urlsequence";
    private long monitorid = -1;
    private long lastUpdatedTime = -1;
    private long locid = -1;
    private String userroles = "FREEUSER";
    private boolean printlogs = false;
    private boolean retry = false;
    private int retryDelay = 5;
    /**
     * Passed to every step under the key "http".
     */
    private String clientToUse = "4";
    private String headersDelimitter = "_sep_";
    private String collectionTime = "";
    private String xmlresponse = "";
    private String monitortype = "URL-SEQ";
    /**
     * Stays null until setProperties reads at least one step, then holds parameter name to value
     * for the next step to run.
     */
    private HashMap<String, String> dynamicparams = null;

    /**
     * Settings shared by every step, copied into each step's table before that step runs.
     */
    private Hashtable commonprops = new Hashtable();
    private ArrayList seqRequestDetails = new ArrayList();
    private int currentstatus = 1;
    private HashMap responseprops = new HashMap();
    /**
     * One response map per step that ran, in order, including the step that stopped the sequence.
     */
    private ArrayList seqResponseDetails = new ArrayList();
    private boolean storeHtmlResp =false;


    public URLSequenceDataCollector() {
    }

    /**
     * getResponseInXml must run first because it is what fills xmlresponse.
     */
    public void getResponseProps() {
        getResponseInXml();
        responseprops.put("xmlResponse", xmlresponse);
    }


    public void getResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        // Only the monitor and location ids go on the root element, and the step results go inside
        // it.
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locid)).append("\"");
        sb.append(">");

        int respSize = seqResponseDetails.size();
        for (int i = 0; i < respSize; i++) {
            HashMap stepResponseMap = (HashMap) seqResponseDetails.get(i);
            // A step map without "UrlXmlresponse" adds nothing, so the output keeps the other
            // steps in their order.
            if(stepResponseMap.get("UrlXmlresponse")!=null){
                String stepResponse = (String)stepResponseMap.get("UrlXmlresponse");
                sb.append(stepResponse);
            }

        }
        sb.append("\n</RESULTS>");
        xmlresponse = sb.toString();

    }

    /**
     * The order matters: settings and dynamic parameters must exist before the steps run, and the
     * XML is built from the responses the steps produced.
     */
    public HashMap startDatacollection(Hashtable config) {
        setProperties(config);
        doDataCollection();
        getResponseProps();
        return responseprops;
    }


    public void setProperties(Hashtable config) {
        // Each lookup passes the current field value as the fallback argument, so these defaults
        // apply when a key is absent.
        monitorid = Long.parseLong(Util.getProperty(config, "mid", monitorid + ""));
        remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
        idcLocUrl = Util.getProperty(config, "idclocurl", idcLocUrl);
        String reqHostIP = Util.getProperty(config, "reqHostIP", null);
        String reqHostPort = "80";
        // Logged before any proxy adjustment, so the port shown here is always 80.
        logger.log(Level.INFO, monitorid + " :Request from  IDC_IP= " + reqHostIP + ", IDC_PORT=" + reqHostPort);

        isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.FALSE)));

        if ((reqHostIP != null) && (reqHostIP.length() > 0)) {
            if (isProxyRequired) reqHostPort = "8080";
            idcLocUrl = "http://" + reqHostIP + ":" + reqHostPort + "/receivemultipartdata";
            logger.log(Level.INFO, monitorid + " :REQ LOC URL=" + idcLocUrl);
        }
        userid = Util.getProperty(config, "uid", "");
        collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
        // Defaults to the monitor id and is later passed to URLDataCollector.shutdown, unless the
        // "context" key below overrides it.
        context = monitorid + "";

        // Without a proxy these stay at their defaults (empty host and user, port 80), which are
        // still copied into commonprops.
        if (isProxyRequired) {
            proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
            proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", proxyPort + ""));
            proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
            proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
        }
        monitortype = Util.getProperty(config, "mt", monitortype);
        context = Util.getProperty(config, "context", context);
        // printlogs is set here, before the step loop below calls getDynamicParams, which reads
        // it.
        int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
        if (logging == 1)
            printlogs = true;

        retry = Boolean.valueOf(Util.getProperty(config, "retry", String.valueOf(Boolean.FALSE)));
        retryDelay = Integer.parseInt(Util.getProperty(config, "retryDelay", retryDelay + ""));
        locid = Long.parseLong(Util.getProperty(config, "locid", locid + ""));
        lastUpdatedTime = Long.parseLong(Util.getProperty(config, "ut", lastUpdatedTime + ""));
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", currentstatus + ""));
        userroles = Util.getProperty(config, "userroles", userroles);
        storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE)));;

        commonprops.put("context", context);
        commonprops.put("isProxyRequired", String.valueOf(isProxyRequired));
        commonprops.put("idcLocUrl", String.valueOf(idcLocUrl));
        commonprops.put("isRemoteAgent", String.valueOf(remoteAgent));
        commonprops.put("storeHtmlResp", String.valueOf(storeHtmlResp));
        // Added only when present, so steps see no reqHostIP key otherwise.
        if (reqHostIP != null) {
            commonprops.put("reqHostIP", String.valueOf(reqHostIP));
        }
        commonprops.put("proxyHost", proxyHost);
        commonprops.put("ct", collectionTime);
        commonprops.put("proxyPort", String.valueOf(proxyPort));

        commonprops.put("proxyUsername", proxyUsername);
        commonprops.put("proxyPassword", proxyPassword);

        commonprops.put("mt", monitortype);
        commonprops.put("log", String.valueOf(logging));
        commonprops.put("http", clientToUse);

        commonprops.put("retry", String.valueOf(retry));
        commonprops.put("retryDelay", String.valueOf(retryDelay));

        commonprops.put("locid", String.valueOf(locid));
        commonprops.put("ut", String.valueOf(lastUpdatedTime));

        commonprops.put("currentstatus", String.valueOf(currentstatus));
        commonprops.put("userroles", userroles);
        commonprops.put("uid", userid + "");
        // The config must hold "sequence" as an ArrayList with one Hashtable per step, or the size
        // call below fails.
        seqRequestDetails = (ArrayList) config.get("sequence");
        int stepsCount = seqRequestDetails.size();
        for (int j = 0; j < stepsCount; j++) {
            Hashtable configprops = (Hashtable) seqRequestDetails.get(j);
            String queryString = Util.getProperty(configprops, "PD", "");
            String url = Util.getProperty(configprops, "a", "");
            // For step URL "u?$id=5" with PD "$tok=a", queryString becomes "$id=5&$tok=a".
            if (url.indexOf('?') != -1)
                queryString = url.substring(url.indexOf('?') + 1) + "&" + queryString;

            if (dynamicparams == null) {
                dynamicparams = new HashMap<String, String>();
            }
            // Parameters from all steps go into one map, and a later step's value replaces an
            // earlier one with the same name.
            dynamicparams.putAll(getDynamicParams(queryString));
        }
    }

    /**
     * A null input raises an exception inside the try, so it comes back as "".
     */
    private String trim(String str) {
        try {
            str = str.trim();
        } catch (Exception e) {
            str = "";
        }
        return str;
    }





    /**
     * Trims first, then returns defaultvalue for null or non-numeric input.
     */
    private int parseInt(String value,int defaultvalue){
        try{
            value=value.trim();
            int val = Integer.parseInt(value);
            return val;
        }
        catch(Exception e){
            return defaultvalue;
        }
    }

    public void doDataCollection() {
        int stepscount = 0;
        URLDataCollector urldc = null;
        try {
            stepscount = seqRequestDetails.size();
            if (stepscount > 0) {
                for (int i = 0; i < stepscount; i++) {
                    urldc = new URLDataCollector();
                    Hashtable steprequestprops = (Hashtable) seqRequestDetails.get(i);
                    // The shared settings are copied over the step's own entries, so a step key
                    // with the same name is replaced.
                    steprequestprops.putAll(commonprops);
                    steprequestprops.put("dynamicparams", dynamicparams);
                    // A new collector is made for each step, and only the last one is kept for the
                    // check in finally.
                    HashMap stepresponseprops = urldc.startDatacollection(steprequestprops);
                    // Stored before the checks, so the failing step's response still reaches the
                    // XML.
                    seqResponseDetails.add(stepresponseprops);
                    // A missing value becomes the string "null", which parses to the default 0 and
                    // so counts as UNAVAILABLE.
                    int stepAvailability = parseInt(("" + stepresponseprops.get("availability")), 0);
                    if (stepAvailability == UNAVAILABLE) {
                        logger.log(Level.INFO, monitorid + " : Stop sequence as Availability Fails : " + stepresponseprops);
                        return;
                    }
                    else if(stepAvailability == AVAILABLE){
                        if(stepresponseprops.get("availableFailedString") != null) {
                            String availFailedString = trim((String) stepresponseprops.get("availableFailedString"));
                            if (availFailedString.length() > 0) {
                                logger.log(Level.INFO, monitorid + " : Stop sequence as AvailabilityString Check Fails : " + stepresponseprops);
                                return;
                            }
                        }
                        if(stepresponseprops.get("unAvailableFailedString")!=null) {
                            String unAvailFailedString = trim((String) stepresponseprops.get("unAvailableFailedString"));
                            if (unAvailFailedString.length() > 0) {
                                logger.log(Level.INFO, monitorid + " : Stop sequence as UnAvailabilityString Check Fails : " + stepresponseprops);
                                return;
                            }
                        }
                        if(stepresponseprops.get("regExStatus")!=null) {
                            String regExStatus_val = (String) stepresponseprops.get("regExStatus");
                            String regExStatus = trim(regExStatus_val);
                            // The literal "true" in regExStatus is what stops the sequence here.
                            if (regExStatus.equals("true")) {
                                logger.log(Level.INFO, monitorid + " : Stop sequence as Regular Expression Check Fails : " + stepresponseprops);
                                return;
                            }
                        }
                    }
                    // Now Replace the Dynamic Properties in the next URL
                    if (urldc.getDynamicProps() != null) {
                        // The collector's captured values replace the whole map for the next step,
                        // and it is kept as is when the collector returns null.
                        dynamicparams = urldc.getDynamicProps();
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, monitorid + " : Exception in SEQ DoDataCollection : " + e);
            logger.log(Level.INFO, Util.getStackTrace(e));
        } finally {
            // Runs once for the whole sequence, and only if at least one step's collector was
            // created.
            if (urldc != null)
                URLDataCollector.shutdown(context);
        }
    }


    public Map<String, String> getDynamicParams(String querystring) {
        // StringTokenizer skips empty segments, so "$a=1&&$b" is read as two tokens.
        StringTokenizer tokens = new StringTokenizer(querystring, "&");
        Map<String, String> list = new Hashtable<String, String>();

        while (tokens.hasMoreTokens()) {
            String s = tokens.nextToken();
            // Only tokens starting with "$" count, so for "$x=a%20b&y=1&$z" the result is {x="a
            // b", z=""}.
            if (s.startsWith("$")) {
                // fetch the index of '='
                int i = s.indexOf('=');
                if (i != -1) {
                    // The split is at the first "=", so "$k=a=b" gives name "k" and value "a=b".
                    String paramName = s.substring(1, i);
                    String paramValue = s.substring((i + 1));
                    paramValue = URLDecoder.decode(paramValue);
                    if (printlogs)
                        logger.log(Level.INFO, monitorid + " : DYNAMICPARAM DETAILS : Name=" + paramName
                                + ", Value=" + paramValue);
                    list.put(paramName, paramValue); // Retrieve out all the dynamic parameters.
                    continue;
                }
                // A "$" token with no "=" is kept with an empty value.
                String paramName = s.substring(1);
                if (printlogs)
                    logger.log(Level.INFO, monitorid + " : DYNAMICPARAM DETAILS : Name=" + paramName
                            + ", Value=(Empty)");
                list.put(paramName, "");
            }
        }
        return list;
    }
}
