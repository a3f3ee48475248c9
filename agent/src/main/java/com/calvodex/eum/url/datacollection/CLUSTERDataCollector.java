/*
 * Runs a multi-step HTTP check and reports it as one XML result. startDatacollection (or discover)
 * calls setProperties, which reads the Hashtable config into fields and a shared commonprops map
 * and regroups the step list into runs of equal stepid, each run sorted by mid. It then calls
 * doDataCollection, which sends each step through its own URLDataCollector and records its
 * response map. Per-group state (dynamicparams, responseParams, addResponseToUploadFileList) is
 * saved in stepWiseCommonParams and swapped in when the stepid changes. A failed step puts its
 * stepid in failedStepsIds, and later steps of that group are skipped. Finally getResponseProps
 * builds the XML; kept gzip responses may first be zipped and stored through
 * Util.storeResponseInDFS.
 */
package com.calvodex.eum.url.datacollection;

import com.google.gson.Gson;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.TimerUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one run: response lists, failedStepsIds and commonprops are added to and
 * never cleared, so each run needs a fresh instance, as main does.
 */
public class CLUSTERDataCollector implements DiscoveryInterface {

    private static Logger logger = Logger.getLogger("URL");
    boolean remoteAgent = Boolean.valueOf(false);
    private String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    private String postUrl = "www.site24x7.com";
    private String userid = "";
    private String apiKey = "";
    private String clusterName = "";
    private String headernames = "";
    private String headervalues = "";
    private String useragent = "Site24x7";
    private boolean isProxyRequired = Boolean.valueOf(false);
    private String proxyHost = "";
    private int proxyPort = 80;
    private String proxyUsername = "";
    private String proxyPassword = "";
    private String basicAuthUsername = "";
    private String basicAuthPassword = "";
    private String context = "webcluster";
    /**
     * Set from the "mid" config key; used as the prefix of every log line, as the RESULTS mid
     * attribute and inside upload file names.
     */
    private String monitorid = "-1"; //SEQ_URLID
    private long lastUpdatedTime = -1;
    private String locid = "-1";
    private String userroles = "FREEUSER";
    private boolean printlogs = Boolean.valueOf(false);
    private boolean retry = Boolean.valueOf(false);
    private int retryDelay = 5;
    private String clientToUse = "531";
    private String headersDelimitter = "_sep_";
    private String collectionTime = "";
    private String xmlresponse = "";
    private String monitortype = "WEB_CLUSTER";
    /**
     * Holds the $-prefixed query parameters of the current stepid group. It is handed to each step
     * by reference and replaced after a step by the collector's getDynamicProps when that is not
     * null.
     */
    private HashMap<String, String> dynamicparams = new HashMap<>();  //SEQ InData
    /**
     * Maps a stepid to a map with the keys "dynamicparams", "addResponseToUploadFileList" and,
     * once a step has run, "responseParams". Filled by updateStepWiseConfig, read by
     * setStepWiseCommonProperty and updated by putStepWiseCommonProperty.
     */
    private HashMap<String, HashMap<String, Object>> stepWiseCommonParams = new HashMap<>();
    /**
     * Name-to-value map used by replaceResponseVariables to fill ${name} references in the next
     * step's config.
     */
    private HashMap<String, String> responseParams = new HashMap<>();
    /**
     * Copied with putAll into every step config just before it runs, so its keys override any step
     * key of the same name.
     */
    private Hashtable<String, String> commonprops = new Hashtable<>(); //SEQ
    /**
     * Starts as the parsed "sequence" config; at the end of setProperties it is replaced by the
     * regrouped and sorted list that doDataCollection walks by index.
     */
    private ArrayList seqRequestDetails = new ArrayList<>(); //SEQ
    private int currentstatus = 1;
    private int locCurrentStatus = 1;
    private boolean isMoConfigNeeded = Boolean.valueOf(false);
    /**
     * The map returned to the caller; it ends up holding "xmlResponse", "availability",
     * "lastexecutedurl" when any step ran, and "sendHeaders" unless that key was removed.
     */
    private HashMap responseprops = new HashMap<>();
    /**
     * One response map per executed step, in run order; skipped steps add nothing, so its indexes
     * can fall behind those of seqRequestDetails.
     */
    private ArrayList seqResponseDetails = new ArrayList<>();  //SEQ OutData
    private boolean storeHtmlResp = Boolean.valueOf(false);  //SEQ
    private boolean screenshotDC = Boolean.valueOf(false);
    private boolean recheckScreenShotDC = Boolean.valueOf(false);
    private boolean isDiscovery = false;
    private boolean isSSLScreenshotRecheck = Boolean.valueOf(false);
    /**
     * setProperties adds 2000 ms to the configured value. With no "dctimeout" key this gives 1999,
     * which fails the "> 2000" check in doDataCollection, so no timeout applies; "dctimeout"=60000
     * gives a budget of 62000 ms.
     */
    private long dcTimeout = -1;

    /**
     * File name and gzip byte pairs in arrival order, created on the first kept response; the
     * oldest entries are dropped first when over capacity.
     */
    private LinkedList<Pair<String, byte[]>> filesToUpload = null;
    /**
     * Both are set only after a DFS upload; when both are non-null, getResponseInXml adds dfsfp
     * and dfsbid attributes to the last step's fragment.
     */
    private String dfsBlockId = null;
    private String dfsFilePath = null;
    private boolean isPollNow;
    private boolean isTraceRouteRequired = Boolean.valueOf(false);
    private String pollNowActions = null;

    /**
     * Stays -1 unless a failure sets it: 0 for urlSeverity 0 or 2 and 1 for urlSeverity 3. If it
     * is still -1 after a severity-2 failure, the finally block fills it from stepsSeverities.
     */
    private int finalSeverity = -1;
    private int failedStepCount = 0;
    private int totalStepCount = 0;
    private Set<String> failedStepsIds = new HashSet<>();
    private boolean addResponseToUploadFileList = false;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, the cap on the summed compressed responses kept outside
     * poll-now mode; the "stepRespCapacity" key overrides it.
     */
    private long responseQueueCapacity = 10 * 1024 * 1024;
    /**
     * The AND of every executed step's availability; it starts true, so a run with no executed
     * step reports availability "1".
     */
    private boolean isAvailable = Boolean.valueOf(true);
    /**
     * Index of the first step with urlSeverity 2 that failed any check; -1 when there is none.
     */
    private int firstFailedStep = -1;
    /**
     * Severities reported by steps with urlSeverity 0 or 2, used to pick finalSeverity when no
     * failure set it directly.
     */
    private Set<Constants.SEVERITIES> stepsSeverities = new HashSet<>();


    /**
     * Builds the XML into xmlresponse first, then stores it and the overall availability ("1" or
     * "0") in the map that is returned.
     */
    public void getResponseProps() {
        getResponseInXml();
        responseprops.put("xmlResponse", xmlresponse);
        responseprops.put("availability", isAvailable ? "1" : "0");
    }

    /**
     * Writes a RESULTS root element carrying the run totals, then appends each step's
     * UrlXmlresponse fragment after patching it by plain text replacement. Steps whose map has no
     * fragment add nothing.
     */
    public void getResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");

        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");  //SEQ_URLID
        sb.append(" locid=\"").append(String.valueOf(locid)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append(" pollNow=\"").append(String.valueOf(isPollNow)).append("\"");
        sb.append(" failedClusterCount=\"").append(String.valueOf(failedStepCount)).append("\"");
        sb.append(" totalClusterCount=\"").append(String.valueOf(totalStepCount)).append("\"");
        // failedClusterIds holds the failed stepids as JSON array text, e.g. ["s1","s2"]; it is
        // XML-escaped because the quotes would otherwise end the attribute.
        sb.append(" failedClusterIds=\"").append(Util.escapeXML(new JSONArray(failedStepsIds).toString())).append("\"");
        // Requires both values, so a urlSeverity-0 failure alone (finalSeverity 0, firstFailedStep
        // -1) writes no severity attribute.
        if (finalSeverity != -1 && firstFailedStep != -1) {
            sb.append(" severity=\"").append(String.valueOf(finalSeverity)).append("\"");
        }
        if (isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        sb.append(">");

        int respSize = seqResponseDetails.size();
        // Reads the flag written by doDataCollection's finally block; if that key was removed
        // there, headers are not sent.
        boolean sendHeaders = (Boolean) responseprops.getOrDefault("sendHeaders", false);
        for (int i = 0; i < respSize; i++) {
            HashMap stepResponseMap = (HashMap) seqResponseDetails.get(i);
            if (stepResponseMap.get("UrlXmlresponse") != null) {
                String stepResponse = (String) stepResponseMap.get("UrlXmlresponse");
                // Only the last fragment gets the DFS location. String.replace puts the dfsfp and
                // dfsbid attributes in front of every " mid=" in that fragment.
                if ((i == respSize - 1) && (dfsFilePath != null && dfsBlockId != null)) {
                    final StringBuilder dfsInfo = new StringBuilder(" dfsfp=\"").append(dfsFilePath).append("\" dfsbid=\"").append(dfsBlockId).append("\" mid=");
                    stepResponse = stepResponse.replace(" mid=", dfsInfo);
                }
                // Fills the empty requestHeaders="" and responseHeaders="" placeholders with the
                // step map's values, which are inserted as they are.
                if (sendHeaders) {
                    stepResponse = stepResponse.replace("requestHeaders=\"\"", "requestHeaders=\"" + (String) stepResponseMap.get("requestHeaders") + "\"");
                    stepResponse = stepResponse.replace("responseHeaders=\"\"", "responseHeaders=\"" + (String) stepResponseMap.get("responseHeaders") + "\"");
                }
                // Only in poll-now mode or when the run is unavailable: the step's response
                // parameters are turned into JSON by Gson, escaped, and inserted as an attribute
                // just before availability.
                if ((isPollNow || !isAvailable) && stepResponseMap.get("stepResponseParams") != null) {
                    Gson stepResponseParam = new Gson();
                    stepResponse = stepResponse.replace(" availability=\"", " stepResponseParams=\"" + Util.escapeXML(stepResponseParam.toJson(stepResponseMap.get("stepResponseParams"))) + "\" availability=\"");
                }
                sb.append(stepResponse);
            }
        }

        sb.append("\n</RESULTS>");
        xmlresponse = sb.toString();
    }

    @Override
    public HashMap startDatacollection(Hashtable config) {
        if (this.printlogs) {
            this.logger.log(Level.INFO, monitorid + " : App Cluster Monitor Config : " + config.toString());
        }
        setProperties(config);
        doDataCollection();
        // Set during doDataCollection when a stopping step (urlSeverity 0 or 3) returns
        // Constants.SSL_CONNECTION_ERROR and the ObjectHolder checks for that platform and
        // non-probe mode hold.
        if (isSSLScreenshotRecheck) {
            try {
                logger.log(Level.INFO, monitorid + "Retrying using Screenshot in ClusterDataCollector(615 Error)");

                GeckoDataCollector dc = new GeckoDataCollector();
                HashMap screenshotResponse = dc.startDatacollection(config);
                String screenshotXmlResp = (String) screenshotResponse.get("xmlResponse");
                // The Gecko result is used only if it holds a "<Url" element; ct attributes are
                // added to RESULTS and to each Url element so both results carry this run's
                // collection time.
                if (screenshotXmlResp.contains("<Url")) {
                    screenshotXmlResp = screenshotXmlResp.replaceAll("<RESULTS", "<RESULTS ct=\"" + collectionTime + "\"");
                    screenshotXmlResp = screenshotXmlResp.replaceAll("<Url", "<Url ct=\"" + collectionTime + "\"");
                    screenshotResponse.put("xmlResponse", screenshotXmlResp);
                    logger.log(Level.INFO, monitorid + "RESPONSE FROM SCREENSHOT DC - Cluster" + screenshotResponse);
                    return screenshotResponse;
                } else {
                    logger.log(Level.INFO, monitorid + "Empty Response Received in Screenshot DC");
                    getResponseProps();
                    return responseprops;
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, monitorid + "Exception occured in Screenshot DC");
                getResponseProps();
                return responseprops;
            }
        } else {
            getResponseProps();
            return responseprops;
        }
    }

    /**
     * Reads each config key with the current field as fallback, copies the shared values into
     * commonprops, then parses "sequence" and regroups the steps by stepid. It must run before
     * doDataCollection, which reads every field it sets.
     */
    public void setProperties(Hashtable config) {
        this.monitorid = Util.getProperty(config, "mid", "" + monitorid); //SEQ_URLID
        this.remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.valueOf(false))));

        String reqHostIP = Util.getProperty(config, "reqHostIP", null);
        // The port is fixed at "80" and appears only in the log line below.
        final String reqHostPort = "80";
        this.logger.log(Level.INFO, monitorid + " :Request from  IDC_IP= " + reqHostIP + ", IDC_PORT=" + reqHostPort);

        this.isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.valueOf(false))));
        this.idcLocUrl = ("https://" + Util.getProperty(config, "postUrl", this.postUrl) + "/app/receivemultipartdata");
        this.userid = Util.getProperty(config, "uid", "");
        this.apiKey = Util.getProperty(config, "api", this.apiKey);
        this.clusterName = Util.getProperty(config, "s247CN", this.clusterName);
        this.collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());
        this.locid = Util.getProperty(config, "locid", "" + this.locid);

        // The default context is mid_locid_millis, e.g. "100_1_1700"; a "context" config key
        // replaces it. doDataCollection passes it to the last collector's shutdown.
        context = monitorid + "_" + locid + "_" + System.currentTimeMillis(); //SEQ_URLID
        if (this.isProxyRequired) {
            this.proxyHost = Util.getProperty(config, "proxyHost", this.proxyHost);
            this.proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", "" + this.proxyPort));
            this.proxyUsername = Util.getProperty(config, "proxyUsername", this.proxyUsername);
            this.proxyPassword = Util.getProperty(config, "proxyPassword", this.proxyPassword);
        }
        this.monitortype = Util.getProperty(config, "mt", this.monitortype);
        this.context = Util.getProperty(config, "context", this.context);

        int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
        if (logging == 1) {
            this.printlogs = true;
        }
        // A missing key passes null, with the current capacity as the fallback value.
        responseQueueCapacity = Util.parseLong(Util.getProperty(config, "stepRespCapacity", null), responseQueueCapacity);
        this.clientToUse = Util.getProperty(config, "http", this.clientToUse);

        this.retry = Boolean.valueOf(Util.getProperty(config, "retry", String.valueOf(Boolean.valueOf(false))));
        this.retryDelay = Integer.parseInt(Util.getProperty(config, "retryDelay", "" + this.retryDelay));

        this.lastUpdatedTime = Long.parseLong(Util.getProperty(config, "ut", "" + this.lastUpdatedTime));
        this.currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", "" + this.currentstatus));
        this.locCurrentStatus = Integer.parseInt(Util.getProperty(config, "locStatus", "" + this.locCurrentStatus));
        this.userroles = Util.getProperty(config, "userroles", this.userroles);
        this.storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.valueOf(false))));
        // In probe mode a cached "storehtml" value of "1" for this agent, type and monitor turns
        // on response storing; because the lookup defaults to "1", a missing entry turns it on
        // too. doDataCollection removes the entry after an available run that needed no HTML RCA.
        if (ObjectHolder.isProbe()) {
            String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___" + this.monitortype + "_" + this.monitorid;
            if (ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(key, "storehtml", "1").equals("1")) {
                this.storeHtmlResp = true;
            }
        }

        this.screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE)));
        this.recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE)));
        this.isMoConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(isMoConfigNeeded)));

        this.commonprops.put("context", this.context);
        this.commonprops.put("isProxyRequired", String.valueOf(this.isProxyRequired));
        this.commonprops.put("idcLocUrl", String.valueOf(this.idcLocUrl));
        this.commonprops.put("postUrl", String.valueOf(Util.getProperty(config, "postUrl", this.postUrl)));
        this.commonprops.put("isRemoteAgent", String.valueOf(this.remoteAgent));
        // Every step gets storeHtmlResp "false" through commonprops; this collector's own setting
        // reaches the steps as isGzipRespRequired instead.
        this.commonprops.put("storeHtmlResp", String.valueOf(Boolean.valueOf(false)));
        if (reqHostIP != null) {
            this.commonprops.put("reqHostIP", String.valueOf(reqHostIP));
        }
        this.commonprops.put("proxyHost", this.proxyHost);
        this.commonprops.put("ct", this.collectionTime);
        this.commonprops.put("proxyPort", String.valueOf(this.proxyPort));
        this.commonprops.put("proxyUsername", this.proxyUsername);
        this.commonprops.put("proxyPassword", this.proxyPassword);
        this.commonprops.put("mt", this.monitortype);
        this.commonprops.put("log", String.valueOf(logging));
        this.commonprops.put("retry", String.valueOf(this.retry));
        this.commonprops.put("retryDelay", String.valueOf(this.retryDelay));
        this.commonprops.put("locid", String.valueOf(this.locid));
        this.commonprops.put("ut", String.valueOf(this.lastUpdatedTime));
        this.commonprops.put("currentstatus", String.valueOf(this.currentstatus));
        this.commonprops.put("userroles", this.userroles);
        this.commonprops.put("uid", "" + userid);
        this.commonprops.put("api", apiKey);
        // Trace route follows the pollNow flag unless an "isTraceRouteRequired" key is given,
        // which is read afterwards and overrides it.
        this.isPollNow = (Util.getBooleanValue(Util.getProperty(config, "pollNow", null), isPollNow));
        this.isTraceRouteRequired = isPollNow;
        if (isPollNow) {
            pollNowActions = Util.getProperty(config, "pollNowActions", null);
        }
        this.commonprops.put("pollNow", String.valueOf(isPollNow));

        this.commonprops.put("isGzipRespRequired", String.valueOf(this.storeHtmlResp));

        this.isTraceRouteRequired = Util.getBooleanValue(Util.getProperty(config, "isTraceRouteRequired", null), isTraceRouteRequired);

        if (Boolean.valueOf(Util.getProperty(config, "isApmIntegrated", "false"))) {
            this.commonprops.put("isApmIntegrated", "true");
        }

        if (Util.getProperty(config, "monitorKey", null) != null) {
            // Copied only when present, so steps never see a null monitorKey.
            this.commonprops.put("monitorKey", (String) config.get("monitorKey"));
        }
        // A JSON string is converted object by object into Hashtables; values come from
        // JSONObject.get, so they may be JSONArray or number objects, not only strings.
        if (config.get("sequence") instanceof String) {
            JSONArray jsArr = new JSONArray((String) config.get("sequence"));
            for (Object obj : jsArr) {
                Hashtable ht = new Hashtable();
                JSONObject jobj = (JSONObject) obj;
                for (String key : jobj.keySet()) {
                    ht.put(key, jobj.get(key));
                }
                this.seqRequestDetails.add(ht);
            }
        } else if (config.get("sequence") instanceof ArrayList) {
            // An ArrayList is used as given; in probe mode each step Hashtable is shallow-cloned
            // so the later put and putAll calls change the copies and not the caller's maps.
            seqRequestDetails = (ArrayList) config.get("sequence");
            if (ObjectHolder.isProbe()) { // Clone each step config
                ArrayList tmpseqRequestDetails = new ArrayList();
                for (Object obj : this.seqRequestDetails) {
                    tmpseqRequestDetails.add(((Hashtable) obj).clone());
                }
                seqRequestDetails = tmpseqRequestDetails;
            }
        }

        // Groups consecutive steps with equal stepid, sorts each group by mid and appends it. A
        // stepid that comes back after another stepid forms a new run, which reuses the stored map
        // and replaces its dynamicparams and flag.
        int stepsCount = this.seqRequestDetails.size();
        ArrayList seqSortedArrayList = new ArrayList();
        ArrayList tempArrayList = new ArrayList<>();
        String tempStepId = null;
        for (int j = 0; j < stepsCount; j++) {
            Hashtable configprops = (Hashtable) this.seqRequestDetails.get(j);
            String queryString = Util.getProperty(configprops, "PD", "");
            String url = Util.getProperty(configprops, "a", "");
            String stepId = Util.getProperty(configprops, "stepid", null);
            if (tempStepId == null) {
                tempStepId = stepId;
            }
            if (url.indexOf('?') != -1) {
                queryString = url.substring(url.indexOf('?') + 1) + "&" + queryString;
            }

            // On a stepid change, the finished group's map and flag are saved first, and then both
            // are reset. Every step then merges its $-parameters into its group's map.
            if (tempStepId.equals(stepId)) {
                if (dynamicparams == null) {
                    dynamicparams = new HashMap<>();
                }
                dynamicparams.putAll(getDynamicParams(queryString));
                tempArrayList.add(configprops);
            } else {
                seqSortedArrayList.addAll(updateStepWiseConfig(tempArrayList, tempStepId));
                tempArrayList = new ArrayList<>();
                tempArrayList.add(configprops);
                dynamicparams = new HashMap<>();
                dynamicparams.putAll(getDynamicParams(queryString));
                addResponseToUploadFileList = false;
                tempStepId = stepId;

            }

            // Set at most once per group: any step with a non-empty acc, ucc, regex or
            // json_schema, with rbc "G", or with pn as a non-empty string or a JSONArray of two or
            // more elements makes the group's responses eligible for upload.
            if (!addResponseToUploadFileList) {
                if (!((String) configprops.getOrDefault("acc", "")).isEmpty()
                        || !((String) configprops.getOrDefault("ucc", "")).isEmpty()
                        || !((String) configprops.getOrDefault("regex", "")).isEmpty()
                        || !((String) configprops.getOrDefault("json_schema", "")).isEmpty()
                        || ((String) configprops.getOrDefault("rbc", "")).equals("G")) {
                    addResponseToUploadFileList = true;
                }

                Object temp = configprops.getOrDefault("pn", null);
                if (!addResponseToUploadFileList && temp != null
                        && ((temp instanceof String && !((String) temp).isEmpty())
                        || (temp instanceof JSONArray && ((JSONArray) temp).length() > 1))) {
                    addResponseToUploadFileList = true;
                }
            }
            
            // The last step also flushes its group, since no later stepid change would do it; with
            // zero steps the loop never runs and the list stays empty.
            if(j == stepsCount-1){
                seqSortedArrayList.addAll(updateStepWiseConfig(tempArrayList,tempStepId));
            }
        }
        this.seqRequestDetails = seqSortedArrayList;
        // After the loop the field holds only the last group's flag; the per-group values were
        // already ANDed with storeHtmlResp in updateStepWiseConfig.
        addResponseToUploadFileList &= storeHtmlResp;
        // Only the first step in the sorted order is marked.
        if (isMoConfigNeeded) {
            ((Hashtable) this.seqRequestDetails.get(0)).put("moConfig", "true");
        }
        dcTimeout = Util.parseLong(Util.getProperty(config, "dctimeout", null), dcTimeout) + 2000l;
    }

    /**
     * Saves the current dynamicparams map and upload flag under stepId and sorts the group in
     * place by numeric mid, so "4" runs before "30". Each mid must be a numeric String, or
     * Long.parseLong throws and setProperties ends with that exception.
     */
    private ArrayList updateStepWiseConfig(ArrayList tempArrayList, String stepId) {
        HashMap<String, Object> stepWiseProps = stepWiseCommonParams.get(stepId) == null ? new HashMap<>() : stepWiseCommonParams.get(stepId);

        // The field's map itself is stored; this works because a group change assigns a new
        // HashMap to the field instead of clearing the stored one.
        stepWiseProps.put("dynamicparams", dynamicparams);
        stepWiseProps.put("addResponseToUploadFileList", addResponseToUploadFileList && storeHtmlResp);
        stepWiseCommonParams.put(stepId, stepWiseProps);

        // Order the step's configs by their mid
        Collections.sort(tempArrayList, new Comparator<Hashtable>() {
            @Override

            public int compare(Hashtable t1, Hashtable t2) {
                Long urlId1 = Long.parseLong((String) t1.get("mid"));
                Long urlId2 = Long.parseLong((String) t2.get("mid"));
                return urlId1.compareTo(urlId2);
            }
        });
        return tempArrayList;
    }

    /**
     * A null input throws inside the try and comes back as "", so callers can test length()
     * directly.
     */
    private static String trim(String str) {
        try {
            str = str.trim();
        } catch (Exception e) {
            str = "";
        }
        return str;
    }

    /**
     * Callers pass "" + object, so a missing value arrives as "null" and returns the default, as
     * does any non-numeric text.
     */
    private int parseInt(String value, int defaultvalue) {
        try {
            value = value.trim();
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultvalue;
        }
    }

    /**
     * Runs the steps in order, skips steps of failed groups, applies each step's urlSeverity to
     * decide whether a failed check stops its group, and keeps responses for upload. The finally
     * block always sets the totals, shuts down the last collector, sets sendHeaders and
     * lastexecutedurl and may start the zip upload.
     */
    public void doDataCollection() {
        URLDataCollector urldc = null;
        boolean isHtmlRCARequired = false;
        boolean sendHeaders = false;
        // Distinct stepids seen, skipped steps included; its size becomes totalClusterCount.
        Set<String> totalStepIds = new HashSet<>();
        int lastExecutedIndex = -1;
        try {
            int stepscount = this.seqRequestDetails.size();
            long startTime = System.currentTimeMillis();
            if (stepscount > 0) {
                long responseQueueSize = 0;
                List<String> domainList = new ArrayList<>();
                String tempStep = null;
                for (int i = 0; i < stepscount; i++) {
                    // Checked before each step, so a step already running is not cut short; the
                    // return still runs the finally block.
                    if(dcTimeout > 2000 && (System.currentTimeMillis() - startTime) > dcTimeout) {
                        logger.log(Level.INFO,"Breaking the sequence as DC timed out.");
                        // the cleanup in finally still runs
                        return;
                    }
                    boolean isUrlFailed = false;
                    // A new collector per step; only the last one created is shut down in finally,
                    // with context.
                    urldc = new URLDataCollector();
                    // Before each step the probe cache's "storehtml" under the shared key is reset
                    // to "0" and the collector is given that key.
                    if (ObjectHolder.isProbe()) {
                        urldc.setProbeHtmlRespKey("s247ProbeHtmlRespKey");
                        ObjectHolder.getInstance().getMonitorConfDetails().setCacheProperties("s247ProbeHtmlRespKey", "storehtml", "0");
                    }
                    Hashtable steprequestprops = (Hashtable) this.seqRequestDetails.get(i);

                    String stepId = Util.getProperty(steprequestprops, "stepid", null);
                    totalStepIds.add(stepId);
                    if(failedStepsIds.contains(stepId)){ //skip the step if parent step failed.
                        continue;
                    }
                    // tempStep keeps the first stepid, so the first group loads its stored state
                    // once, while every step of a later group reloads its group's stored state
                    // before running.
                    if (tempStep == null){
                        tempStep = stepId;
                        setStepWiseCommonProperty(stepId);
                    }
                    if(!tempStep.equals(stepId)){
                        setStepWiseCommonProperty(stepId);
                    }
                    // Shared values override step keys of the same name, and dynamicparams is
                    // passed by reference.
                    steprequestprops.putAll(this.commonprops);
                    steprequestprops.put("dynamicparams", this.dynamicparams);
                    // Trace route stays on only for the first step of each host; later steps to a
                    // seen host get it off. If the URI fallback also fails, its exception reaches
                    // the outer catch and ends the run.
                    if (isPollNow && isTraceRouteRequired) {
                        String domainName = "";
                        try {
                            URL url = new URL((String) steprequestprops.get("a"));
                            domainName = url.getHost();
                        } catch (Exception e) {
                            URI uri = new URI((String) steprequestprops.get("a"));
                            domainName = uri.getHost();
                        }
                        if (domainList.contains(domainName)) {
                            steprequestprops.put("isTraceRouteRequired", Boolean.FALSE);
                        } else {
                            domainList.add(domainName);

                        }
                    }
                    if (isPollNow && !isTraceRouteRequired) {
                        steprequestprops.put("isTraceRouteRequired", Boolean.FALSE);
                    }

                    // A step with any of vn, vv or vh set (not empty and not "_sep_") takes "cr"
                    // out of the "|"-separated list, e.g. "cr|tr" becomes "tr". The field is
                    // rewritten, so the removal holds for every later step.
                    if (pollNowActions != null) {
                        if ((steprequestprops.get("vn").equals("_sep_") || steprequestprops.get("vn").equals("")) && (steprequestprops.get("vv").equals("_sep_")
                                || steprequestprops.get("vv").equals("")) && steprequestprops.get("vh").equals("")) {

                        } else {
                            ArrayList<String> pollnowActionsList = new ArrayList<String>(Arrays.asList(pollNowActions.split("\\|")));
                            if (pollnowActionsList.contains("cr")) {
                                pollnowActionsList.remove("cr");
                            }
                            pollNowActions = StringUtils.join(pollnowActionsList, "|");
                        }
                    }

                    if (isPollNow && pollNowActions != null) {
                        steprequestprops.put("pollNowActions", pollNowActions);
                    }

                    // The step's mid, or -1 when it is missing or not numeric; used in logs and
                    // upload file names.
                    Long urlid = -1L;
                    if (steprequestprops.get("mid") != null) {
                        urlid = Util.parseLong((String) steprequestprops.get("mid"), -1L);
                    }
                    // Defaults to 0; values above 3 become 1. Below, 0 and 3 stop the group on a
                    // failed check, 1 and 2 let it continue, and only 2 records firstFailedStep.
                    int urlSeverity = 0;
                    if (steprequestprops.get("urlSeverity") != null) {
                        urlSeverity = Util.parseInt((String) steprequestprops.get("urlSeverity"), 0);
                        if (urlSeverity > 3) {
                            urlSeverity = 1;
                        }
                    }
                    if (urlSeverity == 1 || urlSeverity == 2) {
                        logger.log(Level.INFO, monitorid + "(" + urlid + ") : As URLSeverity Non-Critical : storeHtmlResp made as False");
                        steprequestprops.put("storeHtmlResp", String.valueOf(Boolean.valueOf(false)));
                    }

                    // ${name} references are filled from the response values gathered so far; the
                    // map is then passed on by reference.
                    steprequestprops = replaceResponseVariables(steprequestprops, responseParams);
                    steprequestprops.put("responseParams", this.responseParams);
                    if (printlogs) {
                        logger.log(Level.INFO, monitorid + " : Cluster Monitor Step[" + (i + 1) + "] Config : " + steprequestprops.toString());
                    }
                    // The delay is given in seconds, e.g. "3" gives 3000 ms, and the first step
                    // never waits.
                    int stepDelay = Util.parseInt(Util.getProperty(steprequestprops, "url_sleep_delay", "0"), 0) * 1000;
                    if (stepDelay > 0 && i != 0) {
                    	TimerUtil.sleep(stepDelay);
                        logger.log(Level.INFO, monitorid + " : Cluster Monitor Step[" + (i + 1) + "] Delayed for " + stepDelay + " seconds");
                    }
                    HashMap stepresponseprops = urldc.startDatacollection(steprequestprops);
                    // Only severities of steps with urlSeverity 0 or 2 are collected for the
                    // fallback finalSeverity.
                    Set<Constants.SEVERITIES> dcSeveritySet = urldc.getCurrentAlertSeveritySet();
                    int currentSeverity = URLDataCollector.getHighSeverity(dcSeveritySet);
                    if (currentSeverity != -1 && (urlSeverity == 0 || urlSeverity == 2)) {
                        Constants.SEVERITIES severity = Constants.SEVERITIES.parseToSeverities(currentSeverity);
                        if (severity != null) {
                            stepsSeverities.add(severity);
                        }
                    }
                    // In poll-now mode every response is kept. Otherwise a response is kept when
                    // its group qualifies or the collector needs HTML RCA while storing is on, and
                    // a urlSeverity-1 step qualifies only if it is the last step.
                    if (isPollNow || ((addResponseToUploadFileList || (storeHtmlResp && urldc.isHtmlRCARequired()))
                            && (urlSeverity != 1 || (i == stepscount - 1)))) {
                        if (filesToUpload == null) {
                            filesToUpload = new LinkedList<>();
                        }
                        Response urlRespObj = urldc.getResponse();
                        if (urlRespObj != null) {
                            byte[] compressedData = urlRespObj.getGzipCompressedData();
                            if (compressedData != null) {
                                // The name is hr_mid_urlid_locid_ct plus ".html.gz" or ".html",
                                // e.g. "hr_100_7_1_1700.html.gz".
                                filesToUpload.addLast(new ImmutablePair<String, byte[]>(new StringBuilder(50).append("hr_").
                                        append(monitorid).append("_").
                                        append(String.valueOf(urlid)).
                                        append("_").append(locid).append("_").
                                        append(collectionTime).append(urlRespObj.isHavingGzipCompressedData() ? ".html.gz" : ".html").toString(), compressedData));
                                responseQueueSize += compressedData.length;
                                if (!isPollNow) {
                                    // Outside poll-now mode the oldest entries are dropped until
                                    // the total fits. With cap 10485760, 9 MB queued and a new 3
                                    // MB entry, entries are dropped from the head; a single entry
                                    // over the cap is dropped too, leaving 0.
                                    while (responseQueueSize > responseQueueCapacity) {
                                        responseQueueSize -= filesToUpload.pop().getRight().length;
                                    }
                                }
                            }
                        }
                        // Collected only for steps whose response was considered for upload; the
                        // finally block uses it to decide on the zip upload and the probe cache
                        // cleanup.
                        isHtmlRCARequired |= urldc.isHtmlRCARequired();
                    }
                    seqResponseDetails.add(stepresponseprops);
                    lastExecutedIndex = i;
                    // A missing "availability" key reads as "null", parses to 0 and counts as
                    // unavailable.
                    int stepAvailability = parseInt("" + stepresponseprops.get("availability"), 0);
                    isAvailable &= stepAvailability == 1;
                    logger.log(Level.INFO, monitorid + "(" + urlid + ") : StepAvailability=" + stepAvailability + ", UrlSeverity=" + urlSeverity);
                    if (stepAvailability == 0) {
                        // A critical step: the run gets severity 0, its group is marked failed so
                        // its remaining steps are skipped, and headers are sent.
                        if (urlSeverity == 0) {
                            finalSeverity = 0;
                            int stepResponseCode = parseInt("" + stepresponseprops.get("responsecode"), -1);
                            if (ObjectHolder.isSite24x7() && !ObjectHolder.isProbe()
                                    && stepResponseCode == Constants.SSL_CONNECTION_ERROR) {
                                isSSLScreenshotRecheck = Boolean.valueOf(true);

                            }
                            logger.log(Level.INFO, monitorid + " : Stop sequence as Availability Fails");
                            sendHeaders = true;
                            failedStepsIds.add(stepId); // Parent's child steps failed.
                            isUrlFailed = true;
                        } else if (urlSeverity == 3) {
                            finalSeverity = 1;
                            int stepResponseCode = parseInt("" + stepresponseprops.get("responsecode"), -1);
                            if (stepresponseprops.get("UrlXmlresponse") != null) {
                                // replaceFirst uses a regular expression, so only the first
                                // availability attribute with a numeric value is changed.
                                String urlXmlRequest = ((String) stepresponseprops.get("UrlXmlresponse")).replaceFirst("availability=\"\\d+\"", "availability=\"1\"");
                                if (urlXmlRequest != null) {
                                    stepresponseprops.put("UrlXmlresponse", urlXmlRequest);
                                }
                            }
                            stepresponseprops.put("availability", "1");
                            if (ObjectHolder.isSite24x7() && !ObjectHolder.isProbe()
                                    && stepResponseCode == Constants.SSL_CONNECTION_ERROR) {
                                isSSLScreenshotRecheck = Boolean.valueOf(true);

                            }
                            logger.log(Level.INFO, monitorid + " : Stop sequence as Availability Fails");
                            sendHeaders = true;
                            isUrlFailed = true;
                            failedStepsIds.add(stepId); // Parent's child steps failed.
                        } else {
                            // Steps with severity 1 or 2 let the group continue; only 2 marks the
                            // first failed step, sends headers and sets severity 0.
                            if (urlSeverity == 2) {
                                firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep;
                                sendHeaders = true;
                                finalSeverity = 0;
                            }
                            logger.log(Level.INFO, monitorid + " : Sequence Continues after Availability Failed");
                        }
                    }
                    // Once true the flag stays true; otherwise it is set when the collector asks
                    // for HTML or performance RCA.
                    if (!sendHeaders) {
                        sendHeaders = (sendHeaders || (urldc.isHtmlRCARequired() || urldc.isPerfRCARequired()));
                    }
                    // Content checks count only on an available step: a non-empty trimmed
                    // availability or unavailability failure string, a regExStatus of "true", or a
                    // true jsoncheck, xmlcheck or rhc flag is a failure, handled by the same
                    // severity rule.
                    if (stepAvailability == 1) {
                        if (stepresponseprops.get("availableFailedString") != null) {
                            String availFailedString = trim((String) stepresponseprops.get("availableFailedString"));
                            if (availFailedString.length() > 0) {
                                if (urlSeverity == 0 || urlSeverity == 3) {
                                    logger.log(Level.INFO, monitorid + " : Stop sequence as AvailabilityString Check Fails");
                                    isUrlFailed = true;
                                    failedStepsIds.add(stepId); // Parent's child steps failed.
                                } else {
                                    if (urlSeverity == 2) {
                                        firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep;
                                    }
                                    logger.log(Level.INFO, monitorid + " : Continue sequence after AvailabilityString Check Failed");
                                }
                            }
                        }
                        if (stepresponseprops.get("unAvailableFailedString") != null) {
                            String unAvailFailedString = trim((String) stepresponseprops.get("unAvailableFailedString"));
                            if (unAvailFailedString.length() > 0) {
                                if (urlSeverity == 0 || urlSeverity == 3) {
                                    logger.log(Level.INFO, monitorid + " : Stop sequence as UnAvailabilityString Check Fails");
                                    isUrlFailed = true;
                                    failedStepsIds.add(stepId); // Parent's child steps failed.
                                } else {
                                    if (urlSeverity == 2) {
                                        firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep;
                                    }
                                    logger.log(Level.INFO, monitorid + " : Continue sequence after UnAvailabilityString Check Failed");
                                }
                            }
                        }
                        if (stepresponseprops.get("regExStatus") != null) {
                            String regExStatus_val = (String) stepresponseprops.get("regExStatus");
                            String regExStatus = trim(regExStatus_val);
                            if (regExStatus.equals("true")) {
                                if (urlSeverity == 0 || urlSeverity == 3) {
                                    logger.log(Level.INFO, monitorid + " : Stop sequence as Regular Expression Check Fails");
                                    isUrlFailed = true;
                                    failedStepsIds.add(stepId); // Parent's child steps failed.
                                } else {
                                    if (urlSeverity == 2) {
                                        firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep;
                                    }
                                    logger.log(Level.INFO, monitorid + " : Continue sequence after Regular Expression Check Failed");
                                }
                            }
                        }
                        // String.valueOf turns a missing key into the text "null", which is passed
                        // to the parser with false as the fallback.
                        if (Util.getBooleanValue(String.valueOf(stepresponseprops.get("jsoncheck")), false) || Util.getBooleanValue(String.valueOf(stepresponseprops.get("xmlcheck")), false) || Util.getBooleanValue(String.valueOf(stepresponseprops.get("rhc")), false)) {
                            if (urlSeverity == 0 || urlSeverity == 3) {
                                logger.log(Level.INFO, monitorid + " : Stop sequence as JSON/XML/ResponseHeader Expression Check Fails");
                                isUrlFailed = true;
                                failedStepsIds.add(stepId); // Parent's child steps failed.
                            } else {
                                if (urlSeverity == 2) {
                                    firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep;
                                }
                                logger.log(Level.INFO, monitorid + " : Continue sequence after JSON/XML/ResponseHeader Expression Check Failed");
                            }
                        }
                    }
                    // The next step sees this step's dynamic properties; new response values are
                    // saved for the stepid and become the current substitution map.
                    if (urldc.getDynamicProps() != null) {
                        this.dynamicparams = urldc.getDynamicProps();
                    }
                    if(urldc.getResponseParams() != null){
                        putStepWiseCommonProperty(stepId, urldc.getResponseParams());
                    }
                    stepresponseprops.put("isUrlFailed", isUrlFailed);
                }
                // 31457280 = 30 * 1024 * 1024 bytes; passing it only adds an app log event. It can
                // happen in poll-now mode, where nothing is dropped.
                if (responseQueueSize > 31457280L) {
                    AppLogEvents.addEvent("POLLNOW-DC", monitorid + " : " + monitortype + " : Responce Queue Size greater then 30MB while zipping the html response");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, monitorid + " : Exception in SEQ DoDataCollection : " + e);
            logger.log(Level.INFO, Util.getStackTrace(e));
        } finally {
            // Counts come from the sets, so a stepid counts once however many of its steps failed.
            failedStepCount = failedStepsIds.size();
            totalStepCount = totalStepIds.size();

            if (urldc != null) {
                urldc.shutdown(context);
            }
            responseprops.put("sendHeaders", sendHeaders);
            // The key is removed when storing is off or either status is 0; getResponseInXml then
            // uses its default of false.
            if (!storeHtmlResp || currentstatus == 0 || locCurrentStatus == 0) {
                responseprops.remove("sendHeaders");
            }
            // lastexecutedurl is normally the last executed step's config; when a severity-2 step
            // failed and was reached, it is that step's config instead, and finalSeverity falls
            // back to the highest collected severity.
            if (seqResponseDetails.size() > 0) {
                responseprops.put("lastexecutedurl", this.seqRequestDetails.get(lastExecutedIndex));
                if (firstFailedStep != -1 && lastExecutedIndex >= firstFailedStep) {
                    finalSeverity = (finalSeverity == -1) ? URLDataCollector.getHighSeverity(stepsSeverities) : finalSeverity;
                    responseprops.put("lastexecutedurl", this.seqRequestDetails.get(firstFailedStep));
                }
            }
            // A fully available probe run that needed no HTML RCA removes the cached "storehtml"
            // flag that may have forced storing in setProperties.
            if (ObjectHolder.isProbe()) {
                if (isAvailable && !isHtmlRCARequired) {
                    String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___" + this.monitortype + "_" + this.monitorid;
                    if (ObjectHolder.getInstance().getMonitorConfDetails().hasCacheProperty(key, "storehtml")) {
                        ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(key, "storehtml");
                    }
                }
            }

            // Poll-now mode always tries the zip, which returns false when nothing was collected.
            // The archive is named zip_mid_locid_ct.zip, e.g. "zip_100_1_1700.zip".
            if (isPollNow || (filesToUpload != null && !filesToUpload.isEmpty() && isHtmlRCARequired)) {
                zipFilesAndUploadToDFS(new StringBuilder(50).append("zip_").append(monitorid).append("_")
                        .append(locid).append("_").append(collectionTime).append(".zip").toString());
            }
        }
    }

    /**
     * Loads the saved state of stepId into the current fields, with empty maps and false for
     * absent keys. With no saved entry the lookup is null and the exception is only logged,
     * leaving the fields unchanged.
     */
    public void setStepWiseCommonProperty(String stepId) {
            try {
                HashMap<String, Object> stepWiseProps = stepWiseCommonParams.get(stepId);
                this.dynamicparams = ((stepWiseProps.containsKey("dynamicparams")) ? (HashMap<String, String>) stepWiseProps.get("dynamicparams") : new HashMap<>());
                this.responseParams = ((stepWiseProps.containsKey("responseParams")) ? (HashMap<String, String>) stepWiseProps.get("responseParams") : new HashMap<>());
                addResponseToUploadFileList = (stepWiseProps.containsKey("addResponseToUploadFileList")) ? (boolean) stepWiseProps.get("addResponseToUploadFileList") : false;

            } catch (Exception e) {
                this.logger.log(Level.INFO, monitorid + " : Exception in setStepWiseCommon Property SEQ DoDataCollection : " + e);
            }
    }

    /**
     * Saves the step's new response values for its stepid and makes them the current map; a stepid
     * with no saved entry only logs the exception.
     */
    public void putStepWiseCommonProperty(String stepId, HashMap<String, String> updatedResponseParams) {
        try {
            HashMap<String, Object> stepWiseProps = stepWiseCommonParams.get(stepId);
            stepWiseProps.put("responseParams",updatedResponseParams);
            stepWiseCommonParams.put(stepId,stepWiseProps);
            this.responseParams = updatedResponseParams;

        } catch (Exception e) {
            this.logger.log(Level.INFO, monitorid + " : Exception in putStepWiseCommon Property SEQ DoDataCollection : " + e);
        }
    }

    /**
     * Collects parameters whose name starts with "$", without the "$". For example
     * "$user=a%20b&x=1&$flag" gives user="a b" and flag="", while x is ignored. Empty tokens are
     * skipped, a repeated name keeps its last value, and a value that cannot be URL-decoded is
     * kept as it is.
     */
    public Map<String, String> getDynamicParams(String querystring) {
        StringTokenizer tokens = new StringTokenizer(querystring, "&");
        Map<String, String> dynamicParams = new Hashtable();
        while (tokens.hasMoreTokens()) {
            String s = tokens.nextToken();
            if (s.startsWith("$")) // Is Dynamic Param
            {
                int i = s.indexOf('=');
                if (i != -1) {
                    String paramName = s.substring(1, i);
                    String paramValue = s.substring(i + 1);
                    String tempParamValue = s.substring(i + 1);
                    try {
                        paramValue = URLDecoder.decode(paramValue);
                    } catch (Exception e) {
                        this.logger.log(Level.INFO, monitorid + " : DYNAMICPARAM DETAILS : Exception while decode(" + tempParamValue + ") is : " + e);
                        paramValue = tempParamValue;
                    }
                    if (this.printlogs) {
                        this.logger.log(Level.INFO, monitorid + " : DYNAMICPARAM DETAILS : Name=" + paramName + ", Value=" + paramValue);
                    }
                    dynamicParams.put(paramName, paramValue);
                } else {
                    String paramName = s.substring(1);
                    if (this.printlogs) {
                        this.logger.log(Level.INFO, monitorid + " : DYNAMICPARAM DETAILS : Name=" + paramName + ", Value=(Empty)");
                    }
                    dynamicParams.put(paramName, "");
                }
            }
        }
        return dynamicParams;
    }

    @Override
    public HashMap discover(Hashtable config) {
        this.isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Replaces ${name} references in every config value using StrSubstitutor; e.g. responseParams
     * {token=abc} turns "Bearer ${token}" into "Bearer abc", and unknown names stay as they are.
     * With an empty map the config is returned unchanged.
     */
    private Hashtable replaceResponseVariables(Hashtable steprequestprops, HashMap<String, String> responseList){
        if(!responseList.isEmpty()){
            StrSubstitutor str = new StrSubstitutor(responseList);
            Enumeration<String> iter = steprequestprops.keys();
            // PD is URL-decoded before substitution only when the method m is P, U or A and rbc is
            // "F".
            boolean decodeRequire = (steprequestprops.getOrDefault("m","-").toString().matches("P|U|A") && steprequestprops.getOrDefault("rbc", "-").equals("F")) ? true : false;
            while (iter.hasMoreElements()){
                String key = iter.nextElement();
                Object value = steprequestprops.get(key);
                if(key.equals("PD") && decodeRequire){
                    value = URLDecoder.decode((String)value);
                }
                String replacedVal = str.replace(value.toString());
                // A String value is written back only when substitution changed it. A PD that was
                // URL-decoded above but holds no ${...} reference therefore keeps its original
                // encoded form. Putting to an existing key during the enumeration adds no entry.
                if(value instanceof String && !value.equals(replacedVal)){
                    steprequestprops.put(key,replacedVal);
                }
            }
        }

        return steprequestprops;
    }

    /**
     * Writes each collected response into a temp directory, zips them, stores the zip through
     * Util.storeResponseInDFS and deletes the written response files. Returns true only when the
     * store returned both a block id and a file path.
     */
    private boolean zipFilesAndUploadToDFS(String zipFileName) {
        if (filesToUpload != null && !filesToUpload.isEmpty()) {
            if (zipFileName != null && !zipFileName.isEmpty()) {
                final ArrayList<String> files = new ArrayList<>(filesToUpload.size());
                // The temp directory is under the "webnms.rootdir" system property when neither
                // ObjectHolder platform check holds, otherwise under "eum.home".
                final String EUM_TEMP_DIR = (!ObjectHolder.isSite24x7() && !ObjectHolder.isProbe() ? System.getProperty("webnms.rootdir") : System.getProperty("eum.home")) + File.separator + "temp" + File.separator;

                for (Pair<String, byte[]> fileToZip : filesToUpload) {
                    if (fileToZip.getValue() == null) {
                        logger.log(Level.INFO, (monitorid + " : No response found") + fileToZip.getKey());
                        continue;
                    }
                    FileOutputStream fos = null;
                    try {
                        String fileName = EUM_TEMP_DIR + fileToZip.getKey();
                        fos = new FileOutputStream(fileName);
                        fos.write(fileToZip.getValue());
                        fos.flush();
                        files.add(fileName);
                    } catch (Exception e) {
                        logger.log(Level.INFO, monitorid + " : Exception on storing response (" + fileToZip.getKey() + ") : " + Util.getStackTrace(e));
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // If no response could be written, there is nothing to zip and no upload happens.
                if (files.isEmpty()) {
                    return Boolean.FALSE;
                }
                final String zipAbsolutePath = EUM_TEMP_DIR + zipFileName;
                if (Util.createZipFile(files, zipAbsolutePath)) {
                    final HashMap dfsConfig = new HashMap();
                    dfsConfig.put("mid", monitorid);
                    dfsConfig.put("uid", userid);
                    dfsConfig.put("apiKey", apiKey);
                    dfsConfig.put("locationId", locid);
                    dfsConfig.put("collectionTime", collectionTime);
                    dfsConfig.put("remoteAgent", remoteAgent);
                    // dfsTTL is -1 for poll-now uploads and 24 otherwise.
                    if (isPollNow) {
                        dfsConfig.put("dfsTTL", -1);
                    } else {
                        dfsConfig.put("dfsTTL", 24);
                    }
                    dfsConfig.put("idcLocUrl", idcLocUrl);
                    dfsConfig.put("reCheckResponse", Boolean.TRUE);
                    dfsConfig.put("monitorType", monitortype);
                    dfsConfig.put("clusterName", clusterName);
                    dfsConfig.put("absoluteFilePath", zipAbsolutePath);
                    try {
                        StringBuilder sb = new StringBuilder();
                        final HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, sb);
                        if (dfsResponse != null) {
                            dfsBlockId = (String) dfsResponse.getOrDefault("dfsBlockId", null);
                            dfsFilePath = (String) dfsResponse.getOrDefault("dfsFilePath", null);
                        }
                        if (printlogs) {
                            logger.log(Level.INFO, (monitorid + " : DFS logs : ") + sb);
                        }
                        // An "err" key in the store result is only logged; the ids read above
                        // still decide the return value.
                        if (dfsResponse.containsKey("err")) {
                            logger.log(Level.INFO, "Error message from DFS upload util method : " + dfsResponse.get("err"));
                        }
                        for (String file : files) {
                            try {
                                Files.delete(Paths.get(file));
                            } catch (Exception e) {
                            }
                        }
                        return ((dfsBlockId != null) && (dfsFilePath != null));
                    } catch (NullPointerException | InvalidParameterException e) {
                        logger.log(Level.SEVERE, "Exception while storing file in DFS : " + e.getMessage());
                    }
                } else {
                    for (String file : files) {
                        try {
                            Files.delete(Paths.get(file));
                        } catch (Exception e) {
                        }
                    }
                }

            }
        }
        return Boolean.FALSE;
    }

    /**
     * Runs collections from files: args[0] lists numeric monitor ids as text, args[1] names an
     * object-stream file. For each listed monitor whose URLID is in the failed list, its steps are
     * mapped to step keys and run through a fresh collector. Any other number of arguments only
     * logs a message.
     */
    public static void main(String[] args) {
        Long seqid = 1000000158801L;
        Hashtable config = new Hashtable();
        config.put("mid", String.valueOf(seqid));
        config.put("isRemoteAgent", String.valueOf(Boolean.valueOf(false)));
        config.put("reqHostIP", "testhost.example");
        Boolean isProxyRequired = Boolean.valueOf(false);
        config.put("isProxyRequired", String.valueOf(isProxyRequired));
        if (isProxyRequired) {
            config.put("proxyHost", "web-proxy");
            config.put("proxyPort", String.valueOf(80));
            config.put("proxyUsername", "proxyuser");
            config.put("proxyPassword", "<proxy-password>");
        }

        config.put("postUrl", "testhost.example:8443");
        config.put("uid", "1000000000289");
        config.put("ct", String.valueOf(System.currentTimeMillis()));
        config.put("mt", "WEB_CLUSTER");
        config.put("context", String.valueOf(seqid));
        config.put("log", "1");
        config.put("retry", String.valueOf(Boolean.valueOf(false)));
        config.put("retryDelay", "5");
        config.put("locid", "1");
        config.put("ut", String.valueOf(System.currentTimeMillis()));
        config.put("currentstatus", String.valueOf(1));
        config.put("userroles", "ENTUSER");
        config.put("storeHtmlResp", String.valueOf(Boolean.valueOf(false)));
        config.put("screenshotDC", String.valueOf(Boolean.valueOf(false)));
        config.put("recheckScreenShotDC", String.valueOf(Boolean.valueOf(false)));

        if (args.length == 2) {
            try {
                //args[0] -- failed urls file
                ArrayList failedMonitors = new ArrayList();
                Scanner s = null;
                try {
                    s = new Scanner(new File(args[0]));
                    while (s.hasNextLong()) {
                        failedMonitors.add(s.nextLong());
                    }
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }

                //args[1] -- all urls values - file - ObjectOutputStream
                ArrayList allMonitors = new ArrayList();
                FileInputStream fin2 = null;
                ObjectInputStream ois2 = null;
                try {
                    fin2 = new FileInputStream(args[1]);
                    ois2 = new ObjectInputStream(fin2);
                } finally {
                    fin2.close();
                    ois2.close();
                }

                logger.log(Level.INFO, "FFFFFF=" + failedMonitors.size());
                logger.log(Level.INFO, "AAAAAA=" + allMonitors.size());
                int j = 0;
                int failmonSize = failedMonitors.size();
                int nowFailedCount = 0;
                for (int i = 0; i < allMonitors.size(); i++) {
                    try {
                        Properties props = (Properties) allMonitors.get(i);
                        if (failedMonitors.contains((Long) props.get("URLID"))) {
                            j++;
                            logger.log(Level.INFO, "===============================================================================================");
                            Long urlid = (Long) props.get("URLID");
                            Long userid = (Long) props.get("USER_ID");
                            config.put("uid", userid);
                            config.put("mid", urlid);

                            ArrayList<Properties> sequence = (ArrayList) props.get("sequence");
                            // Copies upper-case column values onto the short step keys: URL to a,
                            // URLID to mid, USER_AGENT to ua, USERID to un, ENC_PASSWORD to ps,
                            // QUERYSTRING to PD, METHOD to m, HEADER_NAME and HEADER_VALUE to hn
                            // and hv, DOMAIN_SERVER to customDomainResolver, each with an empty or
                            // fixed default.
                            for (Properties props1 : sequence) {
                                props1.put("a", props1.get("URL"));
                                props1.put("mid", "" + props1.get("URLID"));
                                props1.put("ua", "Site24x7");
                                if (props1.get("USER_AGENT") != null) {
                                    props1.put("ua", props1.get("USER_AGENT"));
                                }

                                props1.put("un", "");
                                if (props1.get("USERID") != null) {
                                    props1.put("un", props1.get("USERID"));
                                }
                                props1.put("ps", "");
                                if (props1.get("ENC_PASSWORD") != null) {
                                    String authPassword = trim((String) props1.get("ENC_PASSWORD"));
                                    props1.put("ps", authPassword);
                                }
                                props1.put("PD", "");
                                if (props1.get("QUERYSTRING") != null) {
                                    props1.put("PD", props1.get("QUERYSTRING"));
                                }
                                props1.put("m", "G");
                                if (props1.get("METHOD") != null) {
                                    props1.put("m", props1.get("METHOD"));
                                }
                                props1.put("hn", "");
                                if (props1.get("HEADER_NAME") != null) {
                                    props1.put("hn", props1.get("HEADER_NAME"));
                                }
                                props1.put("hv", "");
                                if (props1.get("HEADER_VALUE") != null) {
                                    props1.put("hv", props1.get("HEADER_VALUE"));
                                }
                                props1.put("customDomainResolver", "");
                                if (props1.get("DOMAIN_SERVER") != null) {
                                    props1.put("customDomainResolver", props1.get("DOMAIN_SERVER"));
                                }
                            }
                            logger.log(Level.INFO, "AFTER SEQQQQQ=" + sequence);
                            config.put("sequence", (ArrayList) props.get("sequence"));

                            CLUSTERDataCollector f = new CLUSTERDataCollector();
                            f.startDatacollection(config);
                            f.getResponseInXml();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception in DC LOOP=" + e);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in DC=" + e);
                e.printStackTrace();
            }
        } else {
            logger.log(Level.INFO, "Invalid num of argsssss");
        }
    }

}
