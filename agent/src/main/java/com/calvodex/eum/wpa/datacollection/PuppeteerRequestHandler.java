/*
 * Runs one website check through an external headless-browser script and turns the script's output
 * into the map the agent returns. startDatacollection (also reached through discover) calls
 * setProperties, which first rejects configurations this path cannot serve and then loads the
 * config keys into fields. doDataCollection then builds the argument list in getCommand, runs it,
 * and splits the output on marker strings to read the root XML attributes. It runs the content
 * checks on the returned HTML, zips the screenshot and optional HTML file, and fills responseMap
 * through constructDCResponse. The steps pass results to each other only through instance fields,
 * so they must run in that order.
 */
package com.calvodex.eum.wpa.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ApmInsightMetricsUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.naming.OperationNotSupportedException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovery and scheduled collection share one code path; both return the same responseMap built
 * from a single script run.
 */
public class PuppeteerRequestHandler implements DiscoveryInterface {

    /**
     * Timestamped lines added by setLogger, and by the Util checks that receive this builder, are
     * written to EUMLog as one entry in the finally block of startDatacollection.
     */
    private StringBuilder logs = new StringBuilder();
    public static final String LOG_MODULE = "HOMEPAGE";
    /**
     * Built from the eum.home system property when the class loads; if that property is unset,
     * string concatenation puts the text "null" at the start of the path.
     */
    public static final String SHELL_SCRIPT = System.getProperty("eum.home") + File.separator + "site24x7scripts"
            + File.separator + "executePuppeteer.sh";
    public static final String NODEJS_SCRIPT = System.getProperty("eum.home") + File.separator + "screenshot"
            + File.separator + "puppeteer.js";
    public static final String BROWSER_HOST = "127.0.0.1";
    /**
     * Host, port and launch timeout are passed to the script as the --host, --port and
     * --launchtimeout arguments, turned into strings.
     */
    public static final int BROWSER_PORT = 9200;
    public static final int BROWSER_LAUNCH_TIMEOUT = 30000;
    private String idcLocUrl = "https://www.collector.example/app/receivemultipartdata";
    private String postUrl = "www.collector.example";
    /**
     * Must be numeric by the time doDataCollection runs, because it goes through Long.valueOf
     * there; otherwise the resulting NumberFormatException ends in the generic catch with
     * pollstatus 0.
     */
    private String monitorid = "-1";
    /**
     * Single-letter method code: checkUnsupportedConfiguration accepts only G, P, X and J, and
     * setProperties rewrites X and J to P.
     */
    private String requestMethod = "G";
    /**
     * Body type letter; doDataCollection appends a matching Content-Type header for J, F, T and X
     * when the method is P.
     */
    private String requestBodyContent = null;
    /**
     * Header names and values are lists in which each entry ends with "_sep_", and entries pair by
     * position; doDataCollection appends to both in step.
     */
    private String headernames = "";
    private String headervalues = "";
    private String useragent = "Site24x7";
    private String queryString = null;
    private int redirectlmt = 10;
    private String basicAuthUsername = null;
    private String basicAuthPassword = null;
    /**
     * Part of every log prefix and of the base file name mid_locid_ct used for the screenshot,
     * HTML and zip files.
     */
    private String collectionTime = "-1";
    private String url = null;
    private String locationId = "-1";
    private String resolvedip = null;
    /**
     * Set by isHtmlRequired from Util.doStringAvailabilityCheckAndFormat; a non-empty value counts
     * as a failed check and adds the acontentcheck and accStr attributes.
     */
    private String availableFailedString = null;
    private String unAvailableFailedString = null;
    private String mismatchedHeaders = null;
    private String missingHeaders = null;
    private String regExString = null;
    private String md5String = null;
    private String xmd5String = null;
    private String responseHeaders = null;
    private String requestHeaders = null;
    private String htmlResponse = null;
    private String zipFile = null;
    /**
     * Passed unchanged as --timeout; setProperties supplies the current value as the fallback when
     * reading "t".
     */
    private int timeout = 30;
    /**
     * Starts at 1 and is overwritten from the script's availability attribute; the HTML checks run
     * only while it is 1.
     */
    private int availability = 1;
    private int errorcode = 0;
    private int responseCode = 0;
    /**
     * Only the value 1 makes the keyword checks case sensitive; the default -1 and any other value
     * do not.
     */
    private int caseSensitive = -1;
    /**
     * Drops to 0 only in the generic exception handler of startDatacollection.
     */
    private int pollStatus = 1;
    /**
     * Expected length from "xconlen", compared in isHtmlRequired with headcontentLength from the
     * script when the "cc" check is on.
     */
    private long xcontentLength = -1L;
    private long headcontentLength = 0L;
    private double contentLenghtCheckThreshold = -1.0;
    private boolean sendHeaders = Boolean.FALSE;
    private boolean printExtraLogs = Boolean.FALSE;
    private boolean storeHtmlResp = Boolean.FALSE;
    private boolean htmlRcaRequired = Boolean.FALSE;
    /**
     * Keys are lower-cased header names from the "rhc" JSON; values are the expected values split
     * by Util.getStrings.
     */
    private HashMap<String, ArrayList<String>> responseHeaderAssertion = null;
    private ArrayList<String> availableMatchStrings = null;
    private ArrayList<String> unAvailableMatchStrings = null;
    /**
     * Files to zip. The screenshot path is always added first, and the HTML file is added second
     * only when it was written.
     */
    private ArrayList<String> responseFiles = null;
    private boolean availabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isResponseHeaderCheckConfigured = Boolean.FALSE;
    private boolean isMd5ContentConfigured = Boolean.FALSE;
    private boolean isContentLenghtCheckConfigured = Boolean.FALSE;
    /**
     * Util.doRegExCheck result; the code treats true as the failing case, logging that the
     * expression does not match and returning true from isHtmlRequired.
     */
    private boolean regExStatus = Boolean.FALSE;
    private boolean isRegExConfigured = Boolean.FALSE;
    private boolean ignoreTrust = Boolean.TRUE;
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Config key that caused rejection (for example "forced_ips"), written by
     * constructErrorResponse as the unsprtConfig attribute.
     */
    private String unSupportedConfig = null;
    private String xmlResponse = "";
    /**
     * The single result object, filled by constructDCResponse on success, by
     * constructErrorResponse on unsupported configurations, or with only pollstatus and
     * availability after other exceptions.
     */
    private HashMap<String, Object> responseMap = new HashMap<>();

    @Override
    public HashMap discover(Hashtable config) {
        // Sets the discovery flag first, then follows exactly the scheduled collection path.
        isDiscovery = Boolean.TRUE;
        return startDatacollection(config);
    }

    /*
     * Description: To start the Data collection to fetch the home page details of website
     * Param: config Hashtable
     * Return type: HashMap
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Taken before setProperties so the metric recorded in the finally block covers parsing,
        // the script run and zipping.
        long startTime = System.currentTimeMillis();
        try {
            setProperties(config);
            setLogger(monitorid + "_" + collectionTime + " : PuppeteerRequestHandler startDataCollection started.");
            doDataCollection();
        } catch (OperationNotSupportedException e) {
            setLogger(monitorid + "_" + collectionTime + " " + e);
            availability = 0;
            errorcode = Constants.SCREENSHOT_DC_NOT_SUPPORTED;
            constructErrorResponse();
        } catch (Exception e) {
            setLogger(monitorid + "_" + collectionTime + " : Exception caught during datacollection" + Util.getStackTrace(e));
            pollStatus = 0;
            responseMap.put("pollstatus", String.valueOf(pollStatus));
            responseMap.put("availability", String.valueOf(availability));
        } finally {
            // Runs on every outcome, so the log buffer is flushed and the metric is recorded even
            // when collection throws.
            setLogger("[" + monitorid + "_" + collectionTime + "] : PuppeteerRequestHandler startDataCollection finished. "
                    + "Availability : " + availability + ", "
                    + "Error code : " + errorcode + ", "
                    + "Http Status Code : " + responseCode + ", "
                    + "Resolved IP : " + resolvedip);
            EUMLog.log(LOG_MODULE, monitorid + "_" + collectionTime + " : " + logs.toString());
            ApmInsightMetricsUtil.addPuppeteerScreenshotMetrics(startTime);
        }
        return responseMap;
    }
    
    /*
     * Description: To store the received Config & set as property
     * Param: config Hashtable
     * Return type: NA
     */
    void setProperties(Hashtable config) throws OperationNotSupportedException {
        // Extra logging (log=1) also forces sendHeaders on, so headers are sent to the script and
        // returned in the map.
        int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
        if (logging == 1) {
            printExtraLogs = true;
        }
        // mid, locid and ct are read before checkUnsupportedConfiguration so that a rejection can
        // still be logged with the monitor id and collection time.
        monitorid = Util.getProperty(config, "mid", monitorid);
        locationId = Util.getProperty(config, "locid", locationId);
        // Without "ct", the collection time becomes the current epoch milliseconds as a string,
        // and that string then appears in the file names.
        collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
        checkUnsupportedConfiguration(config);
        url = Util.getProperty(config, "a", url);
        // This second read of locid uses "1" as its fallback, so when locid is absent the final
        // locationId is "1" rather than the initial "-1".
        locationId = Util.getProperty(config, "locid", "1");
        requestMethod = Util.getProperty(config, "m", requestMethod);
        requestBodyContent = Util.getProperty(config, "rbc", requestBodyContent);
        headernames = Util.getProperty(config, "hn", headernames);
        headervalues = Util.getProperty(config, "hv", headervalues);
        queryString = Util.getProperty(config, "PD", queryString);
        useragent = Util.getProperty(config, "ua", useragent);
        timeout = Util.parseInt(Util.getProperty(config, "t", null), timeout);
        redirectlmt = Util.parseInt(Util.getProperty(config, "redirectlmt", null), redirectlmt);
        if (printExtraLogs) {
            sendHeaders = true;
        } else {
            sendHeaders = Util.getBooleanValue(Util.getProperty(config, "sendheaders", null), Boolean.FALSE);
        }
        storeHtmlResp = Util.getBooleanValue(Util.getProperty(config, "storeHtmlResp", null), Boolean.FALSE);
        basicAuthUsername = Util.getProperty(config, "un", basicAuthUsername);
        basicAuthPassword = Util.getProperty(config, "ps", basicAuthPassword);
        idcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/app/receivemultipartdata";

// Response Header Check
        if (config.get("rhc") != null) {
            responseHeaderAssertion = new HashMap<String, ArrayList<String>>();
            String headerValidationStr = Util.getProperty(config, "rhc", "");
            if (!headerValidationStr.isEmpty()) {
                try {
                    JSONArray headersArr = new JSONArray(headerValidationStr);
                    for (int i = 0; i < headersArr.length(); i++) {
                        JSONObject headerObj = headersArr.getJSONObject(i);
                        responseHeaderAssertion.put(headerObj.getString("name").toLowerCase(),
                                Util.getStrings(headerObj.getString("value"), headerObj.getString("value").startsWith("\"")));
                    }
                } catch (Exception e) {
                    if (printExtraLogs) {
                        setLogger("Exception occured While get Configured Headers " + Util.getStackTrace(e));
                    }
                }
                if (responseHeaderAssertion.size() > 0) {
                    isResponseHeaderCheckConfigured = Boolean.TRUE;
                }
            }
        }

// Availability String Check
        if (config.get("acc") != null) {
            String str = Util.getProperty(config, "acc", "");
            availableMatchStrings = Util.getStrings(str, true);
            if (availableMatchStrings.size() > 0) {
                availabilityStringConfigured = Boolean.TRUE;
            }
        }

// Unavailability String Check
        if (config.get("ucc") != null) {
            String str = Util.getProperty(config, "ucc", "");
            unAvailableMatchStrings = Util.getStrings(str, true);
            if (unAvailableMatchStrings.size() > 0) {
                isUnAvailabilityStringConfigured = Boolean.TRUE;
            }
        }

        caseSensitive = Util.parseInt(Util.getProperty(config, "keyword_case", null), caseSensitive);
// Request methods X and J are sent as POST with a JSON or XML body
        if (requestMethod.equals("X") || requestMethod.equals("J")) {
            requestMethod = "P";
            if ((queryString == null) || (!queryString.contains("{")) || (!queryString.contains(":")) || (queryString.contains("="))) {
                requestBodyContent = "X";
            } else {
                requestBodyContent = "J";
            }
        }

// Regular Expression Check
        regExString = Util.getProperty(config, "regex", regExString);
        // An empty "regex" value leaves the check off, even though the key is present.
        if ((regExString != null) && (regExString.length() > 0)) {
            isRegExConfigured = Boolean.TRUE;
        }

// MD5 Content Check
        isMd5ContentConfigured = Util.getBooleanValue(Util.getProperty(config, "md", null), Boolean.FALSE);
        // The expected digest is read only when "md" is true; otherwise xmd5String stays null and
        // no MD5 mismatch can be reported.
        if (isMd5ContentConfigured) {
            xmd5String = Util.getProperty(config, "xmd5", xmd5String);
        }

// ContentLength Check
        xcontentLength = Util.parseLong(Util.getProperty(config, "xconlen", "" + xcontentLength), xcontentLength);
        isContentLenghtCheckConfigured = Util.getBooleanValue(Util.getProperty(config, "cc", null), Boolean.FALSE);
        if (isContentLenghtCheckConfigured) {
            contentLenghtCheckThreshold = Util.parseDouble((Util.getProperty(config, "cc_thld", "-1.0")), -1.0);
        }

        // An empty string is passed as the raw value, and the current ignoreTrust value is given
        // as the fallback.
        ignoreTrust = Util.getBooleanValue(Util.getProperty(config, "ignoreTrust", ""), ignoreTrust);
        setLogger(monitorid + "_" + collectionTime + " : RequestBody Type : " + requestBodyContent + ", Form Submission : " + requestMethod);
    }

    void checkUnsupportedConfiguration(Hashtable config) throws OperationNotSupportedException {
        String url = Util.getProperty(config, "a", null);
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            String requestMethod = Util.getProperty(config, "m", this.requestMethod);
            if (!(requestMethod.equals("G") || requestMethod.equals("P") || requestMethod.equals("X") || requestMethod.equals("J"))) {
                unSupportedConfig = "m";
                throw new OperationNotSupportedException("Request Method (" + requestMethod + ") is not supported.");
            }
            if (!Util.getProperty(config, "forced_ips", "").isEmpty()) {
                unSupportedConfig = "forced_ips";
                throw new OperationNotSupportedException("Forced IP is not supported.");
            }
            if (Util.getBooleanValue(Util.getProperty(config, "enabledns", null), Boolean.FALSE)) {
                unSupportedConfig = "enabledns";
                throw new OperationNotSupportedException("Query Authoritative Name Server is not supported.");
            } else if (!Util.getProperty(config, "client_cert", "").isEmpty()) {
                unSupportedConfig = "client_cert";
                throw new OperationNotSupportedException("Client Certificate Authentication is not supported.");
            }
            if (Util.getBooleanValue(Util.getProperty(config, "use_ipv6", null), Boolean.FALSE)) {
                unSupportedConfig = "use_ipv6";
                throw new OperationNotSupportedException("Prefer IPv6 is not supported.");
            } else if (!Util.getProperty(config, "ssl_protocol", "").isEmpty()) {
                unSupportedConfig = "ssl_protocol";
                throw new OperationNotSupportedException("Preferable SSL Protocol is not supported.");
            }
        } else {
            unSupportedConfig = "a";
            throw new OperationNotSupportedException("Invalid Url Protocol (" + url + ")");
        }
    }

    private void doDataCollection() throws Exception {
        String rawOutput = "";
        Hashtable<String, String> attribasMap = new Hashtable<>();
        // File.mkdir creates only the last folder level and its result is ignored, so the
        // screenshot folder must already have its parent.
        String filePath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
        File f = new File(filePath);
        f.mkdir();
        // Base path .../screenshotImages/mid_locid_ct, the same value getCommand passes as
        // --scrshtpath. Derived names insert a prefix after the separator: for mid 100, locid 3
        // and ct 1700 they are ss_100_3_1700.png, hr_100_3_1700.html and zip_100_3_1700.zip.
        filePath = filePath + monitorid + "_" + locationId + "_" + collectionTime;
// Header addition given in Request Body Content
        if (requestMethod.equals("P") && requestBodyContent != null) {
            if (requestBodyContent.equals("J")) {
                headernames = headernames + "Content-Type_sep_";
                headervalues = headervalues + "application/json; charset=UTF-8_sep_";
            } else if (requestBodyContent.equals("F")) {
                headernames = headernames + "Content-Type_sep_";
                headervalues = headervalues + "application/x-www-form-urlencoded_sep_";
            } else if (requestBodyContent.equals("T")) {
                headernames = headernames + "Content-Type_sep_";
                headervalues = headervalues + "text/plain; charset=UTF-8_sep_";
            } else if (requestBodyContent.equals("X")) {
                headernames = headernames + "Content-Type_sep_";
                headervalues = headervalues + "text/xml; charset=UTF-8_sep_";
            }
        }

        if (printExtraLogs) {
            setLogger(monitorid + "_" + collectionTime + " ::> headernames is " + Util.maskData(headernames) + " ::> headervalues is " + Util.maskData(headervalues));
        }
        // An empty or null user agent from the config falls back to the default agent string
        // before it is passed to the script.
        if (useragent == null || useragent.isEmpty()) {
            useragent = "Site24x7";
        }

        CmdExecutor cmdExe = new CmdExecutor(getCommand().toArray(new String[0]), true, Long.valueOf(monitorid), 10 * 1000L, Boolean.TRUE);
        cmdExe.useBashScript();
        CMDProcess cmdProcess = cmdExe.executeTask();
        // A null process means the script could not be run, and the generic handler in
        // startDatacollection reports pollstatus 0.
        if (cmdProcess == null) {
            throw new Exception("Command Execution failed");
        }
        rawOutput = cmdProcess.getFormattedOutput();

        responseFiles = new ArrayList<String>();
        // The screenshot is queued for zipping before the output is validated, so even a failed
        // run tries to include it.
        responseFiles.add(filePath.replace(File.separator + monitorid + "_", File.separator + "ss_" + monitorid + "_") + ".png");
// Parse rawOutput & Construct response
        String[] outPutArray = rawOutput.split("_RESPSPLITTER_");
        if (rawOutput == null || rawOutput.isEmpty() || outPutArray.length < 2) {
            setLogger(monitorid + "_" + collectionTime + " : Puppeteer DC RAW output is not proper ===> " + rawOutput);
            rawOutput = "<?xml version=\"1.0\" standalone=\"no\"?>";
            rawOutput = rawOutput + "<Url locid=\"" + locationId + "\" mid=\"" + monitorid + "\" availability=\"0\" responseCode=\"0\" ct=\"" + collectionTime + "\" resolvedip=\"RESOLVED_IP\" error_code=\"5114\" ></Url>";
            rawOutput = "data constructed from java_RESPSPLITTER_" + rawOutput + "_RESPSPLITTER_data constructed from java ";
            setLogger(monitorid + "_" + collectionTime + " : So, custom output constructed=====> " + rawOutput);
            outPutArray = rawOutput.split("_RESPSPLITTER_");
        }

        xmlResponse = outPutArray[1];
        attribasMap = getAttribasMap(xmlResponse);
        // Each value replaces the current field only when its attribute exists, passed as the
        // fallback or default; for example, XML without error_code keeps errorcode 0.
        errorcode = Util.parseInt(attribasMap.getOrDefault("error_code", null), errorcode);
        availability = Util.parseInt(attribasMap.getOrDefault("availability", null), availability);
        responseCode = Util.parseInt(attribasMap.getOrDefault("responseCode", null), responseCode);
        resolvedip = attribasMap.getOrDefault("resolvedip", resolvedip);
        responseHeaders = attribasMap.getOrDefault("responseHeaders", responseHeaders);
        requestHeaders = attribasMap.getOrDefault("requestHeaders", requestHeaders);

        setLogger("[" + monitorid + "_" + collectionTime + "] :  isResponseHeaderCheckConfigured " + isResponseHeaderCheckConfigured);
        // Response headers from the script are parsed and compared against the expected values;
        // the missing and mismatched names found here become XML attributes in
        // constructDCResponse.
        if (isResponseHeaderCheckConfigured && responseHeaderAssertion != null) {
            HashMap<String, String> result = Util.doResponseHeaderCheck(Util.parseResponseHeader(responseHeaders), responseHeaderAssertion, logs);
            mismatchedHeaders = result.get("mismatchHeaders");
            missingHeaders = result.get("missingHeaders");
            setLogger("[" + monitorid + "_" + collectionTime + "] :  missingHeaders " + Util.maskData(missingHeaders));
            setLogger("[" + monitorid + "_" + collectionTime + "] :  mismatchedHeaders " + Util.maskData(mismatchedHeaders));
        }
        // Must be set before isHtmlRequired, whose content-length check compares this value with
        // xcontentLength.
        headcontentLength = Util.parseLong(attribasMap.getOrDefault("contentLength", null), headcontentLength);

        // Content checks, and therefore the acc, ucc, regex and md5 attributes, apply only to an
        // available page. The HTML file is written only when a check failed, storeHtmlResp is on,
        // the page is non-empty and the path passes EUMSecurityUtil.isValidFilePath.
        if (availability == 1) {
            htmlRcaRequired = isHtmlRequired(rawOutput);
            setLogger(monitorid + "_" + collectionTime + " : htmlRcaRequired is =====>" + htmlRcaRequired);
            if (htmlRcaRequired && storeHtmlResp && htmlResponse != null && !htmlResponse.isEmpty()) {
                String htmlFileName = filePath.replace(File.separator + monitorid + "_", File.separator + "hr_" + monitorid + "_") + ".html";
                File htmlFile = new File(htmlFileName);
                if (EUMSecurityUtil.isValidFilePath(htmlFile.getAbsolutePath())) {
                    FileWriter fw = new FileWriter(htmlFile);
                    fw.write(htmlResponse);
                    fw.close();
                    responseFiles.add(htmlFileName);
                }

            }

        }
        // If zipping succeeds, every queued source file is deleted and zipFile is set. If it
        // fails, the files stay and "filename" in the map is null.
        String zipFileName = filePath.replace(File.separator + monitorid + "_", File.separator + "zip_" + monitorid + "_") + ".zip";
        setLogger("[" + monitorid + "_" + collectionTime + "] : zipfileCreation param " + responseFiles.toString() + ", " + zipFileName);
        boolean zipfileStatus = Util.createZipFile(responseFiles, zipFileName);
        setLogger("[" + monitorid + "_" + collectionTime + "] : zipfileStatus " + zipfileStatus);
        if (zipfileStatus) {
            setLogger("[" + monitorid + "_" + collectionTime + "] : puppeteer Zip File(" + zipFileName + ") Creation success");
            zipFile = zipFileName;
            for (String file : responseFiles) {
                Util.deleteFile(file, ObjectHolder.getInstance().getLogger(LOG_MODULE));
            }
        } else {
            setLogger("[" + monitorid + "_" + collectionTime + "] : puppeteer Zip File(" + zipFileName + ") Creation failed");
        }

        constructDCResponse(attribasMap);

    }

    /**
     * Collects extra attributes, each with a leading space, and puts them in place of the literal
     * ADDITIONAL_ATTRIBUTES="$ADDITIONAL_ATTRIBUTES$" in the script XML; XML without that
     * placeholder passes through unchanged. It then copies timings and status into responseMap. It
     * relies on fields that isHtmlRequired and the header check set earlier.
     */
    private void constructDCResponse(Hashtable<String, String> attribasMap) {
        StringBuilder additionalXmlAttr = new StringBuilder();
        if (md5String != null && !md5String.isEmpty()) {
            additionalXmlAttr.append(" md5=\"").append(md5String).append("\"");
        }

        if (isResponseHeaderCheckConfigured) {
            if (missingHeaders != null && !missingHeaders.isEmpty()) {
                responseMap.put("missingHeaders", missingHeaders);
                additionalXmlAttr.append(" missingHeaders=\"").append(Util.escapeXML(missingHeaders)).append("\"");
            }
            if (mismatchedHeaders != null && !mismatchedHeaders.isEmpty()) {
                responseMap.put("mismatchHeaders", mismatchedHeaders);
                additionalXmlAttr.append(" mismatchHeaders=\"").append(Util.escapeXML(mismatchedHeaders)).append("\"");
            }
            // rhc="true" marks any header failure, added once even when both the missing and the
            // mismatched lists are present.
            if ((missingHeaders != null && !missingHeaders.isEmpty()) || (mismatchedHeaders != null && !mismatchedHeaders.isEmpty())) {
                additionalXmlAttr.append(" rhc=\"true\"");
            }
        }
        if (availabilityStringConfigured && availableFailedString != null && availableFailedString.length() > 0) {
            additionalXmlAttr.append(" acontentcheck=\"true\"");
            additionalXmlAttr.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        }
        if (isUnAvailabilityStringConfigured && unAvailableFailedString != null && unAvailableFailedString.length() > 0) {
            additionalXmlAttr.append(" ucontentcheck=\"true\"");
            additionalXmlAttr.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
        }

        // regex_check is always written, as true or false, while the expression itself is added
        // only when regExStatus is true.
        additionalXmlAttr.append(" regex_check=\"").append(regExStatus).append("\"");
        if ((regExStatus) && (regExString != null) && (regExString.length() > 0)) {
            additionalXmlAttr.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
        }
        xmlResponse = xmlResponse.replace("ADDITIONAL_ATTRIBUTES=\"$ADDITIONAL_ATTRIBUTES$\"", additionalXmlAttr.toString());

        // Most values are strings, but headcontentlength is stored as a boxed long. Timing keys
        // are copied straight from the XML attributes, so an absent attribute is stored as null.
        responseMap.put("availability", String.valueOf(availability));
        responseMap.put("reason", attribasMap.get("REASON"));
        responseMap.put("responsetime", attribasMap.get("responseTime"));
        responseMap.put("loadtime", attribasMap.get("loadtime"));
        responseMap.put("dnstime", attribasMap.get("dnstime"));
        responseMap.put("sslhandshaketime", attribasMap.get("sslhandshaketime"));
        responseMap.put("connectiontime", attribasMap.get("connectiontime"));
        responseMap.put("firstbytetime", attribasMap.get("firstbytetime"));
        responseMap.put("lastbytetime", attribasMap.get("lastbytetime"));
        responseMap.put("mid", String.valueOf(monitorid));
        responseMap.put("responsecode", attribasMap.get("responseCode"));
        responseMap.put("error_code", String.valueOf(errorcode));
        responseMap.put("collectionTime", collectionTime);
        responseMap.put("resolvedip", resolvedip);
        responseMap.put("headcontentlength", headcontentLength);
        // Request and response headers are returned only for a down monitor or when sendHeaders is
        // on, for example through log=1.
        if (availability == 0 || sendHeaders) {
            responseMap.put("requestHeaders", requestHeaders);
            responseMap.put("responseHeaders", responseHeaders);
        }
        responseMap.put("locationId", String.valueOf(locationId));
        // These two values are literal tokens placed in the map as they are; nothing here replaces
        // them.
        responseMap.put("dfsbid", "#dfsBlockId#");
        responseMap.put("dfsfp", "#dfsFilePath#");
        responseMap.put("xmlResponse", xmlResponse);
        responseMap.put("pollstatus", String.valueOf(pollStatus));
        responseMap.put("idcLocUrl", idcLocUrl);
        responseMap.put("puppeteerDC", "true");
        responseMap.put("ishtmlrcareqd", String.valueOf(htmlRcaRequired));
        responseMap.put("filename", zipFile);

    }

    /**
     * Used only for unsupported configurations; the result is a bare Url element such as
     * availability="0", the error code and unsprtConfig="forced_ips", and the map holds just this
     * XML and the puppeteerDC flag.
     */
    private void constructErrorResponse() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<Url availability=\"").append(availability).append("\" error_code=\"").append(errorcode).append("\" ");
        if (unSupportedConfig != null && !unSupportedConfig.isEmpty()) {
            sb.append("unsprtConfig=\"").append(unSupportedConfig).append("\" ");
        }
        sb.append(">\n</Url>");
        xmlResponse = sb.toString();
        responseMap.put("puppeteerDC", "true");
        responseMap.put("xmlResponse", xmlResponse);
    }

    /*
     * Description: To run the configured content checks on the page source and tell whether the html response is needed
     * Param: output String
     * Return type: boolean
     */
    boolean isHtmlRequired(String output) {
        String[] htmlOutputArray = output.split("_HTMLRESPONSESPLITTER_");
        if (htmlOutputArray.length > 1) {
            htmlResponse = htmlOutputArray[1];
            setLogger("[" + monitorid + "_" + collectionTime + "] : Html Response length is : " + htmlResponse.length());
            if (htmlResponse != null && !htmlResponse.isEmpty()) {

                if (availabilityStringConfigured) {
                    // A non-empty result is treated as a failure in the final condition;
                    // caseSensitive must equal 1 for case-sensitive matching.
                    availableFailedString = Util.doStringAvailabilityCheckAndFormat(htmlResponse, availableMatchStrings, (caseSensitive == 1), true, logs);
                }
                if (isUnAvailabilityStringConfigured) {
                    unAvailableFailedString = Util.doStringAvailabilityCheckAndFormat(htmlResponse, unAvailableMatchStrings, (caseSensitive == 1), false, logs);
                }

                if (isRegExConfigured) {
// Reg Ex Expression Check

                    regExStatus = Util.doRegExCheck(regExString, htmlResponse, logs);
                    if (regExStatus) {
                        setLogger("[" + monitorid + "_" + collectionTime + "] : Given regular Expression - \"" + regExString + "\" doesnt Match");
                    }
                }

                if (isMd5ContentConfigured) {
// Md5 String is generated
                    md5String = Util.getMD5String(htmlResponse);
                }
                setLogger("[" + monitorid + "_" + collectionTime + "] : availableFailedString:" + availableFailedString);
                setLogger("[" + monitorid + "_" + collectionTime + "] : (availabilityStringConfigured && availableFailedString!=null && availableFailedString.length()>0):" + (availabilityStringConfigured && availableFailedString != null && availableFailedString.length() > 0));
                setLogger("[" + monitorid + "_" + collectionTime + "] : (isUnAvailabilityStringConfigured && unAvailableFailedString!= null && unAvailableFailedString.length()>0):" + (isUnAvailabilityStringConfigured && unAvailableFailedString != null && unAvailableFailedString.length() > 0));
                setLogger("[" + monitorid + "_" + collectionTime + "] : unAvailableFailedString:" + unAvailableFailedString);
                setLogger("[" + monitorid + "_" + collectionTime + "] : isMd5ContentConfigured:" + isMd5ContentConfigured);
                setLogger("[" + monitorid + "_" + collectionTime + "] : md5String:" + md5String);
                setLogger("[" + monitorid + "_" + collectionTime + "] : xmd5String:" + xmd5String);
                setLogger("[" + monitorid + "_" + collectionTime + "] : (isMd5ContentConfigured && md5String!=null && xmd5String!=null && !md5String.equals(xmd5String) && xmd5String.length()>0):" + (isMd5ContentConfigured && md5String != null && xmd5String != null && !md5String.equals(xmd5String) && xmd5String.length() > 0));
                setLogger("[" + monitorid + "_" + collectionTime + "] : regExStatus:" + regExStatus);
                setLogger("[" + monitorid + "_" + collectionTime + "] : isContentLenghtCheckConfigured " + isContentLenghtCheckConfigured);
                setLogger("[" + monitorid + "_" + collectionTime + "] : xcontentLength " + xcontentLength);
                setLogger("[" + monitorid + "_" + collectionTime + "] : headContentLength " + headcontentLength);
                // Checks combine with OR, so one failure is enough; the content-length helper is
                // called only when "cc" is enabled, because evaluation stops at the first true
                // operand.
                if ((availabilityStringConfigured && availableFailedString != null && availableFailedString.length() > 0)
                        || (isUnAvailabilityStringConfigured && unAvailableFailedString != null && unAvailableFailedString.length() > 0)
                        || (isMd5ContentConfigured && md5String != null && xmd5String != null && !md5String.equals(xmd5String) && xmd5String.length() > 0)
                        || regExStatus || (isContentLenghtCheckConfigured && Util.isContentLengthChanged(xcontentLength, headcontentLength, contentLenghtCheckThreshold, (monitorid + "_" + collectionTime), printExtraLogs, LOG_MODULE))) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Each option and its value are separate list entries, starting with the shell script and then
     * the Node.js script it runs. --sendheaders is also true when a header check is set, because
     * that check needs the response headers. --sendresponse is true whenever any content check
     * needs the page source or storeHtmlResp is on.
     */
    private LinkedList<String> getCommand() {
        LinkedList<String> command = new LinkedList<>();
        command.add(SHELL_SCRIPT);
        command.add(NODEJS_SCRIPT);
        command.add("--host");
        command.add(BROWSER_HOST);
        command.add("--port");
        command.add(String.valueOf(BROWSER_PORT));
        command.add("--launchtimeout");
        command.add(String.valueOf(BROWSER_LAUNCH_TIMEOUT));
        command.add("--locId");
        command.add(locationId);
        command.add("--mid");
        command.add(monitorid);
        command.add("--ct");
        command.add(collectionTime);
        command.add("--url");
        command.add(url);
        command.add("--method");
        command.add(requestMethod);
        command.add("--timeout");
        command.add(String.valueOf(timeout));
        command.add("--sendheaders");
        command.add(String.valueOf(sendHeaders || isResponseHeaderCheckConfigured));
        command.add("--scrshtpath");
        // Must stay identical to the base path in doDataCollection, which derives the ss_
        // screenshot name from it when building the zip list.
        command.add(System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator + monitorid + "_" + locationId + "_" + collectionTime);
        command.add("--headernames");
        command.add(headernames);
        command.add("--headervalues");
        command.add(headervalues);
        command.add("--useragent");
        command.add(useragent);
// send html response
        command.add("--sendresponse");
        command.add(String.valueOf(storeHtmlResp || availabilityStringConfigured || isUnAvailabilityStringConfigured || isMd5ContentConfigured || isContentLenghtCheckConfigured || (regExString != null && !regExString.isEmpty())));
        command.add("--ignoretrust");
        command.add(String.valueOf(ignoreTrust));
        command.add("--redrLmt");
        command.add(String.valueOf(redirectlmt));
        // --data is left out for a null or empty query string, so GET requests without a body send
        // no data option.
        if (queryString != null && !queryString.isEmpty()) {
            command.add("--data");
            command.add(queryString);
        }

        // To Add User and Password
        if (basicAuthUsername != null && !basicAuthUsername.isEmpty()) {
            command.add("--user");
            command.add(basicAuthUsername);
            command.add("--pass");
            command.add(basicAuthPassword == null ? "" : basicAuthPassword);
        }
        return command;
    }

    /*
     * Description: To create the Attribute Map for the received xml
     * Param: xmlResponse String
     * Return type: Hashtable
     */
    public Hashtable<String, String> getAttribasMap(String xmlResponse) {
        try {
            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResponse.getBytes()));
            XMLNode dcNode = x.getRootNode();
            return (Hashtable<String, String>) dcNode.getAttributeList();
        } catch (Exception e) {
            setLogger(monitorid + "_" + collectionTime + " : Exception in getAtrribasMap : " + e);
            return new Hashtable<>();
        }
    }

    /**
     * Each entry starts on a new line with the Date.toString form of the current time.
     */
    private void setLogger(String msg) {
        logs.append("\n" + new Date(System.currentTimeMillis()) + " : " + msg);
    }

}
