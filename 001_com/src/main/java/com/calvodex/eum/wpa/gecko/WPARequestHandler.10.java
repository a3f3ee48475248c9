package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class WPARequestHandler {

    private Logger logger = Logger.getLogger("HOMEPAGE");
    private static String mod = "HOMEPAGE";
    String monitorid = "";
    String locationId = null;
    String url = "";

    private boolean printlogs = Boolean.FALSE;
    private String userAgent = "";

    private int timeout = 30;
    private boolean generateHar = false;
    private boolean useNewFFInstance = false;
    private boolean isProbe = false;
    private String availableMatchString = "";
    private String unAvailableMatchString = "";
    private int caseSensitive = -1;
    private String regExString = "";
    private boolean isRegExConfigured = Boolean.FALSE;
    private boolean ismd5ContentConfigured = Boolean.FALSE;

    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;

    /**
     * Fixed when the handler is created, so every file name and log tag from one instance shares
     * it.
     */
    String collectionTime = "" + System.currentTimeMillis();
    String scriptName = "generateScreenShot.sh";

    boolean remoteAgent = false;
    String imgName = "";
    private int errorcode = 0;
    private String availableFailedString = "";
    private String unAvailableFailedString = "";
    private String md5String = "";
    private boolean regExStatus = Boolean.FALSE;
    private String jsonStatFilePath = "";

    private int loadTimeout = 60;

    boolean isEval = false;

    /**
     * If eum.home is unset, the path begins with the text "null". For example eum.home=/opt/eum
     * gives /opt/eum/screenshot/screenshotImages/ with the Unix separator.
     */
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator
            + "screenshotImages" + File.separator;

    String idcLocUrl = "https://www.monitoring.example/app/receivemultipartdata";

    boolean proxyRequired = false;
    boolean retry = Boolean.TRUE;
    private boolean storeHtmlResp = Boolean.FALSE;
    private boolean screenshotDC = Boolean.FALSE;
    private boolean recheckScreenShotDC = Boolean.FALSE;
    private long prevResponseCode = 0L;
    private String monitorType = "SCREENSHOT";
    private String recvdMonitorType = "SCREENSHOT";
    private int wpa_CurrentStatus = 1;
    String xmlResp = "";
    String pollStatus = "0";
    private boolean fromTools = Boolean.FALSE;
    private HashMap<Long, Hashtable> seqURLRequestDetailsMap = new HashMap<Long, Hashtable>();
    private long maxLinksAllowed = 500L;
    /**
     * 5 * 1024 = 5120.
     */
    private long maxPageSizeAllowed = 5 * 1024L;
    private long waitTimeForFlashSitesBeforeClosingWindow = 10 * 1000L;
    ArrayList<String> screenShotImageFiles = new ArrayList<String>();
    ArrayList<String> htmlResponseFiles = new ArrayList<String>();
    private int websiteType = 1;
    boolean isIpV6 = Boolean.FALSE;

    // XPATH common Functions start

    private List<String> getChildAttributes(String attr, String xml) {
        List<String> attribs = new ArrayList<String>();
        BufferedReader in = null;
        try {
            String line = null;
            // Nothing is read unless xmlResp is non-empty. A non-empty xml argument then replaces
            // xmlResp as the source, so with an empty xmlResp the xml argument is ignored and the
            // list is empty.
            if (xmlResp != null && !xmlResp.isEmpty()) {
                in = new BufferedReader(new StringReader(xmlResp));
                if (xml != null && !xml.isEmpty()) {
                    in = new BufferedReader(new StringReader(xml));
                }

                while ((line = in.readLine()) != null) {
                    // Only lines that begin exactly with these tags count, so indented lines are
                    // skipped. A matching line without attr adds null to the list.
                    if (line.startsWith("<LINKS") || line.startsWith("<DFSR")) {
                        attribs.add(processNode(attr, line));
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getChildAttributes IOException " + e);
            e.printStackTrace();
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getChildAttributes Exception " + e);
        }
        return attribs;
    }

    private String processNode(String attr, String line) throws Exception {
        String attrvalue = null;

        String[] allAttribs = getAttrsAsArray(line);
        for (String oneattrib : allAttribs) {
            if (oneattrib.startsWith(attr + "=")) {
                // split("=") keeps only the text up to the next '=', so a value containing '=' is
                // cut short. The first attribute with a non-empty value wins, and null means it is
                // absent or empty.
                String[] kvPair = oneattrib.split("=");
                if (kvPair.length > 1 && kvPair[1] != null && !kvPair[1].isEmpty()) {
                    attrvalue = kvPair[1];
                    return attrvalue;
                }

            }

        }
        return attrvalue;

    }

    /**
     * Strips tag brackets and quotes, then splits on single spaces, and the first element is the
     * tag name. For example `<LINKS a="x" b="y"/>` gives ["LINKS", "a=x", "b=y"]. A value that
     * contains a space is split apart.
     */
    private String[] getAttrsAsArray(String line) {
        line = line.replaceAll("<", "");
        // "/>" has to go before ">" is stripped, or the slash stays on the last value (b=y/
        // instead of b=y).
        line = line.replaceAll("/>", "");
        line = line.replace("\"", "");
        line = line.replaceAll(">", "");
        String[] allAttribs = line.split(" ");
        return allAttribs;
    }

    private Map<String, String> getRootAttributeAsMap(String xml) {
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA isnide getRootAttributeAsMap method");
        Map<String, String> attribMap = new HashMap<String, String>();
        BufferedReader in = null;
        try {
            String line = null;
            // Same source rule as getChildAttributes: xml is read only when xmlResp is non-empty.
            if (xmlResp != null && !xmlResp.isEmpty()) {
                in = new BufferedReader(new StringReader(xmlResp));
                if (xml != null && !xml.isEmpty()) {
                    in = new BufferedReader(new StringReader(xml));
                }

                while ((line = in.readLine()) != null) {

                    // Every RESULTS line contributes. A later duplicate key overwrites the earlier
                    // one, and pairs with an empty key or value are dropped.
                    if (line.startsWith("<RESULTS")) {
                        String[] allAttribs = getAttrsAsArray(line);
                        for (String oneattrib : allAttribs) {

                            String[] kvPair = oneattrib.split("=");
                            if (kvPair.length > 1 && kvPair[0] != null && !kvPair[0].isEmpty() && kvPair[1] != null
                                    && !kvPair[1].isEmpty()) {

                                attribMap.put(kvPair[0], kvPair[1]);

                            }

                        }

                    }
                }
                in.close();
            }
        } catch (Exception e) {
            EUMLog.log(mod,
                    "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttributeAsMap Exception " + Util.getStackTrace(e));
        }
        return attribMap;
    }

    /**
     * Returns null, and logs it, when attr is not a key. Otherwise this matches a direct lookup by
     * equals.
     */
    private String getValueFromAttribMap(String attr, Map<String, String> rootAttributeasMap) {

        for (String name : rootAttributeasMap.keySet()) {

            String key = name.toString();
            if (attr.equals(key)) {
                String value = rootAttributeasMap.get(name).toString();
                return value;

            }

        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : getValueFromAttribMap : could not get the value of " + attr + ", returning null");
        return null;
    }
    // XPATh common functions end

    public String getConfigString() {

        // CASESENSITIVE is always written as -1, and the real field value follows as
        // caseSensitive. The string begins with ", " and includes the whole xmlResp.
        String finalConfigString = ", logger=" + logger + ", CASESENSITIVE=-1, lid=" + locationId + ", url=" + url + ", printlogs=" + printlogs
                + ", userAgent=" + userAgent + ", timeout=" + timeout + ", generateHar=" + generateHar + ", isProbe=" + isProbe
                + ", availableMatchString=" + availableMatchString + ", unAvailableMatchString=" + unAvailableMatchString
                + ", caseSensitive=" + caseSensitive + ", regExString=" + regExString + ", isRegExConfigured=" + isRegExConfigured
                + ", ismd5ContentConfigured=" + ismd5ContentConfigured + ", isAvailabilityStringConfigured=" + isAvailabilityStringConfigured
                + ", isUnAvailabilityStringConfigured=" + isUnAvailabilityStringConfigured + ", collectionTime=" + collectionTime
                + ", scriptName=" + scriptName + ", remoteAgent=" + remoteAgent + ", loadTimeout=" + loadTimeout + ", isEval=" + isEval
                + ", idcLocUrl=" + idcLocUrl + ", proxyRequired=" + proxyRequired + ", retry=" + retry + ", storeHtmlResp=" + storeHtmlResp
                + ", screenshotDC=" + screenshotDC + ", recheckScreenShotDC=" + recheckScreenShotDC + ", prevResponseCode=" + prevResponseCode
                + ", monitorType=" + monitorType + ", recvdMonitorType=" + recvdMonitorType + ", wpa_CurrentStatus=" + wpa_CurrentStatus
                + ", xmlResp=" + xmlResp + ", pollStatus=" + pollStatus + "fromTools=" + fromTools + ", maxLinksAllowed=" + maxLinksAllowed
                + ", maxPageSizeAllowed=" + maxPageSizeAllowed + ", waitTimeForFlashSitesBeforeClosingWindow="
                + waitTimeForFlashSitesBeforeClosingWindow + ", websiteType=" + websiteType + ", isIpV6=" + isIpV6 + " newFirefoxEnabled=" + useNewFFInstance;
        return finalConfigString;

    }

    /**
     * Unlike the private helpers, this reads only xml and does not depend on xmlResp. It returns
     * the attribute from the first RESULTS or DFSR line, and null when no line matches, the
     * attribute is absent or reading fails.
     */
    public String getRootAttribute(String attr, String xml) {
        BufferedReader in = null;
        try {
            String line = null;
            if (xml != null && !xml.isEmpty()) {
                in = new BufferedReader(new StringReader(xml));

                while ((line = in.readLine()) != null) {

                    if (line.startsWith("<RESULTS") || line.startsWith("<DFSR")) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : getRootAttribute : line :" + line);
                        return processNode(attr, line);
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttribute IOException " + e);
            return null;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttribute Exception " + e);
            return null;
        }
        return null;
    }

    private Map getWebAppResponseInMap() {
        Map responsemap = new HashMap();
        try {
            String tmpXmlResp = "";
            // xmlResp is expected to hold exactly three wrapper lines: the XML declaration, the
            // RESULTS opening line and the closing RESULTS line, with each step on a line of its
            // own. urlRespArray is sized length - 3, so a fourth wrapper match throws an index
            // exception into the catch, and fewer matches leave null entries at the end.
            String[] tmpUrlRespArray = xmlResp.split("\n");
            int seqStatus = 1;
            // With three lines or fewer there is no step, so xmlResp stays as it was and only
            // errorcode and pollstatus are returned.
            if (tmpUrlRespArray.length > 3) {
                String[] urlRespArray = new String[tmpUrlRespArray.length - 3];
                int j = 0;
                for (int i = 0; i < tmpUrlRespArray.length; i++) {
                    if (!tmpUrlRespArray[i].contains("</RESULTS>") && !tmpUrlRespArray[i].contains("<RESULTS")
                            && !tmpUrlRespArray[i].contains("?xml version=")) {
                        urlRespArray[j] = tmpUrlRespArray[i];
                        j++;
                    }
                }
                // These locals shadow the fields of the same names, so the instance lists are
                // never filled by this method.
                ArrayList<String> screenShotImageFiles = new ArrayList<String>();
                ArrayList<String> htmlResponseFiles = new ArrayList<String>();
                ArrayList<String> htmlFailedResponseFiles = new ArrayList<String>();
                JSONArray urlStatsArray = new JSONArray();
                for (int r = 0; r < urlRespArray.length; r++) {
                    String urlResp = urlRespArray[r];
                    // availability and mid have no default, so a missing or non-numeric value
                    // throws and the map carries only errorcode and pollstatus. The codes fall
                    // back to 0 and the size and timings to -1 instead.
                    int avail = Integer.parseInt(getNodeValue(urlResp, "availability"));
                    long responseCode = Util.parseLong(getNodeValue(urlResp, "responseCode"), 0L);
                    long errorCode = Util.parseLong(getNodeValue(urlResp, "error_code"), 0L);
                    long stepId = Long.parseLong(getNodeValue(urlResp, "mid"));
                    long contentLength = Util.parseLong(getNodeValue(urlResp, "contentLength"), -1L);
                    long responseTime = Util.parseLong(getNodeValue(urlResp, "responseTime"), -1L);
                    long dnsTime = Util.parseLong(getNodeValue(urlResp, "dnstime"), -1L);
                    long connectionTime = Util.parseLong(getNodeValue(urlResp, "connectiontime"), -1L);
                    long firstByteTime = Util.parseLong(getNodeValue(urlResp, "firstbytetime"), -1L);
                    long lastByteTime = Util.parseLong(getNodeValue(urlResp, "lastbytetime"), -1L);
                    // Example: stepId 3, location 7 and collectionTime 1000 give imagesPath +
                    // ss_3_7_1000.png, and hr_3_7_1000.html for the HTML file.
                    String imgName = imagesPath + "ss_" + stepId + "_" + locationId + "_" + collectionTime + ".png";
                    String htmlFileName = imagesPath + "hr_" + stepId + "_" + locationId + "_" + collectionTime + ".html";
                    // add the screenshot and html files of this step to the lists if they exist
                    boolean isImageFileCreated = waitForFile(imgName, 0L);
                    if (isImageFileCreated) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : SEQ : DOWN Urlid=" + stepId + ", Image(" + imgName + ") added to List");
                        screenShotImageFiles.add(imgName);
                    }

                    boolean htmlFileCreated = waitForFile(htmlFileName, 0L);
                    if (htmlFileCreated) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : SEQ : UP Urlid=" + stepId + ", Image(" + htmlFileName + ") added to List");
                        htmlResponseFiles.add(htmlFileName);
                    }
                    // seqStatus is overwritten on every step, so after the loop it holds only the
                    // last step's availability. A failed content check keeps the step at 1 and
                    // only adds its HTML file to htmlFailedResponseFiles.
                    if (avail == 1) {
                        isAvailabilityStringConfigured = Boolean
                                .parseBoolean(getNodeValue(urlResp, "acontentcheck", "false"));
                        availableFailedString = getNodeValue(urlResp, "accStr", "");
                        isUnAvailabilityStringConfigured = Boolean
                                .parseBoolean(getNodeValue(urlResp, "ucontentcheck", "false"));
                        unAvailableFailedString = getNodeValue(urlResp, "uccStr", "");
                        regExStatus = Boolean.parseBoolean(getNodeValue(urlResp, "regex_check", "false"));
                        if ((isAvailabilityStringConfigured && availableFailedString.length() > 0)
                                || (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                                || regExStatus) {
                            EUMLog.log(mod, monitorid + "_" + collectionTime + " : SEQ Content Check Failed for Step(" + stepId
                                    + "), AvailFailedString=" + availableFailedString + ", unAvailFailedString="
                                    + unAvailableFailedString);
                            if (htmlFileCreated) {
                                htmlFailedResponseFiles.add(htmlFileName);
                            }
                        }
                        seqStatus = 1;
                    } else {

                        seqStatus = 0;
                    }
                    // Only the location id and the md5 string are filled in, XML-escaped. The
                    // other placeholders are blanked.
                    urlResp = Util.findReplace(urlResp, "$LOCATION_ID$", Util.escapeXML(locationId));
                    urlResp = Util.findReplace(urlResp, "$MD5_STATUS$", Util.escapeXML(md5String));
                    urlResp = Util.findReplace(urlResp, "$ACCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$ACCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$REGEX_CHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$RESOLVED_IP$", "");
                    urlResp = Util.findReplace(urlResp, "$RESPONSE_HEADERS$", "");
                    tmpXmlResp = tmpXmlResp + urlResp + "\n";

                    JSONObject urlStats = new JSONObject();
                    urlStats.put("avail", avail);
                    urlStats.put("url", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "a", ""));
                    urlStats.put("timeout", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "t", ""));
                    urlStats.put("urlSeverity", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "urlSeverity", ""));
                    urlStats.put("responseCode", responseCode);
                    urlStats.put("errorCode", errorCode);
                    urlStats.put("urlid", stepId);
                    if (isAvailabilityStringConfigured && availableFailedString.length() > 0)
                        urlStats.put("availableFailedString", availableFailedString);
                    if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                        urlStats.put("unAvailableFailedString", unAvailableFailedString);
                    if (regExStatus) {
                        urlStats.put("regExStatus", regExStatus);
                        urlStats.put("regExString", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "regex", ""));
                    }

                    urlStats.put("contentLength", contentLength);
                    urlStats.put("dnsTime", dnsTime);
                    urlStats.put("connectionTime", connectionTime);
                    urlStats.put("firstByteTime", firstByteTime);
                    urlStats.put("lastByteTime", lastByteTime);
                    urlStats.put("responseTime", responseTime);
                    urlStatsArray.add(urlStats);

                    // These fields are shared by all steps and are cleared here so one step's
                    // content-check result does not carry into the next. A step whose availability
                    // is not 1 never reads them, so its urlStats hold no failed strings.
                    isAvailabilityStringConfigured = Boolean.FALSE;
                    availableFailedString = "";
                    isUnAvailabilityStringConfigured = Boolean.FALSE;
                    unAvailableFailedString = "";
                    regExStatus = Boolean.FALSE;
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Status=" + seqStatus + ", ScreenShotDC=" + screenshotDC
                        + ", ScreenShotSize=" + screenShotImageFiles.size() + ", HTMLSize=" + htmlFailedResponseFiles.size());
                // Creating zip file along with json stat file has images if any
                ArrayList<String> zipFileNames = new ArrayList<String>();
                zipFileNames.addAll(screenShotImageFiles);
                // The zip gets every screenshot and every HTML response, but only HTML files of
                // steps that failed a content check count toward the condition below.
                zipFileNames.addAll(htmlResponseFiles);
                int htmlFailedFilesCount = htmlFailedResponseFiles.size();
                // if screenshotDC is true or status is 0 or (status is 1 and html list is
                // greater than zero)
                if (screenshotDC || seqStatus == 0 || (seqStatus == 1 && htmlFailedFilesCount > 0)) {
                    // create json file and add it to list and create zip file
                    if (EUMSecurityUtil.isValidFilePath(jsonStatFilePath)) {
                        JSONObject dcStats = new JSONObject();
                        dcStats.put("avail", seqStatus);
                        dcStats.put("ct", collectionTime);
                        dcStats.put("urlStats", urlStatsArray);
                        File outFile = new File(jsonStatFilePath);
                        FileWriter out = new FileWriter(outFile);
                        out.write(dcStats.toString());
                        out.close();
                        zipFileNames.add(jsonStatFilePath);
                        String fileName = getFileToStore(zipFileNames);
                        // A null or blank name from getFileToStore also leaves out those three
                        // entries.
                        if (fileName != null && Util.trim(fileName).length() > 0) {
                            responsemap.put("filename", fileName);
                            responsemap.put("idcLocUrl", idcLocUrl);
                            responsemap.put("collectionTime", collectionTime);
                        }
                    }
                }
                StringBuilder dfsdetails = null;

                if (dfsdetails == null) {
                    dfsdetails = new StringBuilder();

                }

                dfsdetails.append(" dfsbid=").append("\"").append("#dfsBlockId#").append("\"");
                dfsdetails.append(" dfsfp=").append("\"").append("#dfsFilePath#").append("\"");

                StringBuilder xmlResponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
                xmlResponse.append("\n<RESULTS");
                xmlResponse.append(" mid=\"").append(monitorid).append("\"");
                xmlResponse.append(" locid=\"").append(locationId).append("\"");
                xmlResponse.append(">\n");
                xmlResponse.append(tmpXmlResp);
                xmlResponse.append("</RESULTS>");
                // xmlResp is replaced by the rebuilt document, which keeps the three-wrapper-line
                // layout expected above.
                xmlResp = xmlResponse.toString();
                // replaceFirst puts the dfs placeholders before the first "availability" text.
                // That text is in the first step line, because the header above holds only mid and
                // locid, unless one of those contains the word. For example ` availability="1"`
                // becomes `  dfsbid="#dfsBlockId#" dfsfp="#dfsFilePath#" availability="1"`.
                if (xmlResp.contains("availability") && (dfsdetails != null))
                    xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " " + "availability");
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WEBAPP : Final XML Resp to be sent= (removed)");
                responsemap.put("xmlResponse", xmlResp);
                // Codes below 600 are cleared and pollStatus is set to "1". Codes of 600 and above
                // are kept and leave pollStatus unchanged.
                if (errorcode < 600) {
                    errorcode = 0;
                    pollStatus = "1";
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : isURLSEQ excep in getResponseInMap=" + e + ", xmlresp=" + xmlResp);
        }
        // errorcode and pollstatus are always present, even after an exception. The other keys
        // depend on how far processing got.
        responsemap.put("errorcode", errorcode);
        responsemap.put("pollstatus", pollStatus);

        return responsemap;

    }

}
