package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WPARequestHandler  {

    /**
     * These counters are static, so all handler instances share them. The response map copies
     * whatever values they hold at the time of the call.
     */
    public static int fireFoxTime = 0;
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime=0;
    public static int firefoxInstanceErrorCount = 0;
    public static long avgWPAProfileCreationTime=0;

    private static String mod = "HOMEPAGE";
    String monitorid = "";
    String locationId = null;
    private String regExString = "";
    private boolean ismd5ContentConfigured = Boolean.FALSE;
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    String collectionTime = "" + System.currentTimeMillis();
    private int availability = 0;
    private boolean availabiltyPoller = true;
    private int errorcode = 0;
    private int responsecode = 0;
    private String reason = "";
    private long contentlength = -1;
    /**
     * The timing fields start at -1 and are written as -1 unless they are set.
     */
    private long response_time = -1;
    private long load_time = -1;
    private long dnstime = -1;
    private long connectiontime = -1;
    private long firstbytetime = -1;
    private long lastbytetime = -1;
    private String availableFailedString = "";
    private String unAvailableFailedString = "";
    private String md5String = "";
    private boolean regExStatus = Boolean.FALSE;
    private String xmlresponse = "";
    private String urlXmlresponse = "";
    private String responseHeaders = "";
    private String requestHeaders = "";
    Properties xmlProps = null;
    boolean sendHeader = false;
    private XMLNode urlDetails = null;
    private String resolvedIp = "";
    private int wpa_CurrentStatus  = 1;
    String xmlResp = "";
    String pollStatus = "0";
    private boolean isPollNow = Boolean.FALSE;

    private Map getHomePageResponseMap() {
        //Map to return the final response Map
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA inside getHomePageResponseMap method ");
        Map responsemap = new HashMap();
        if (xmlResp != null && !xmlResp.trim().equals("")) {

            // This defaults to 1 when the root has no availability attribute or parsing throws.
            // Util.parseInt is also given 1 as its fallback.
            int wpa_availability = 1;
                try {
                    String  availability_attr = getRootAttribute("availability", xmlResp);
                    if (availability_attr == null || availability_attr.isEmpty()) {
                        
                    } else {
                        wpa_availability = Util.parseInt(availability_attr, 1);
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA availability is " + wpa_availability);
                    }
                } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : catch");
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA :  Exception while Parsing the XML to get Availability : " + Util.getStackTrace(e));
                }

            boolean isStatusChange = Boolean.FALSE;
            if(wpa_availability != wpa_CurrentStatus) {
               isStatusChange = Boolean.TRUE;
            } 
            // String.valueOf turns a null locationId into the text "null".
            xmlResp=Util.findReplace(xmlResp, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
            if (ismd5ContentConfigured && md5String.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf(md5String)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf("")));
            }
            if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp=Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf(availableFailedString)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp=Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf("")));
            }
            if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp=Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf(unAvailableFailedString)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp=Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf("")));
            }
            // REGEX_STATUS has to be replaced before REGEX. Otherwise the REGEX replacement would
            // also hit inside the REGEX_STATUS marker and leave "<value>_STATUS" behind.
            if (regExStatus && regExString.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp=Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf(regExString)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp=Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf("")));
            }
            
            StringBuilder dfsdetails = null;
            
            if (dfsdetails == null) {
                dfsdetails = new StringBuilder();
            }
            dfsdetails.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
            dfsdetails.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA dfsdetails is --- " + dfsdetails);
            // The dfs attributes go in front of the first occurrence of the word "availability",
            // which is assumed to be the root attribute. colltime= is the fallback when that word
            // is absent. The replacement text contains no $ or \, so replaceFirst inserts it
            // literally.
            if (dfsdetails != null && xmlResp.contains("availability")) {
                xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
            } else if(dfsdetails != null && xmlResp.contains("colltime=")){
                xmlResp = xmlResp.replaceFirst("colltime=", dfsdetails.toString() + " colltime=");
            }
            responsemap.put("xmlResponse", xmlResp);
            Long curPollPageLoadTime=curPollPageLoadTime(xmlResp);
            if(curPollPageLoadTime!=null){
                responsemap.put("curPollPageLoadTime",curPollPageLoadTime);
            }
        }
        // Every code below 600, including 0 and negatives, is reported as 0 with pollstatus "1". A
        // code of 600 or above is passed through and pollstatus keeps its current value.
        if(errorcode < 600){
            errorcode = 0;
            pollStatus = "1";
        }
        // These keys are always present, even when xmlResp was empty and the XML branch was
        // skipped.
        responsemap.put("errorcode", errorcode);
        responsemap.put("pollerAvailabilty", availabiltyPoller);
        responsemap.put("pollstatus",pollStatus);
        responsemap.put("fireFoxTime", fireFoxTime);
        responsemap.put("noOfPlayBack", noOfPlayBack);
        responsemap.put("avgFireFoxTime", avgFireFoxTime);
        responsemap.put("firefoxInstanceErrorCount", firefoxInstanceErrorCount);
        responsemap.put("wpaProfileCreationTime", avgWPAProfileCreationTime);
        return responsemap;
    }

    /**
     * This wraps the single Url element in a RESULTS root that repeats the monitor and location
     * ids. A null id is written as "null".
     */
    private void getResponseInXml() {
        urlXmlresponse = getURLResponseInXml();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(">");
        sb.append(urlXmlresponse);
        sb.append("\n</RESULTS>");
        xmlresponse = sb.toString();

    }

    private String getNodeValue(String mainStr, String node) {
        return getNodeValue(mainStr, node, "");
    }

    /**
     * Matching is on the attribute name plus =" so a bare word elsewhere in the text is not taken.
     * Example: node "lt" searches for lt=" and returns the text up to the next quote. If there is
     * no closing quote, indexOf gives -1, substring throws, and the default is returned.
     */
    private String getNodeValue(String mainStr, String node, String defaultVal) {
        String nodeVal = defaultVal;
        int si, ei;
        try {
            node = node + "=\"";
            si = mainStr.indexOf(node);
            // keep the default when the attribute is absent
            if (si >= 0) {
                ei = mainStr.indexOf("\"", si + node.length());
                nodeVal = mainStr.substring(si + node.length(), ei);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getNodeValue excep=" + e);
        }
        return nodeVal;
    }

    /**
     * The response argument is only checked for null; the attributes are read from the xmlResp
     * field. The load time is returned only when rc is between 1 and 599 and lt is non-empty. For
     * example, rc=200 and lt=1350 gives 1350, while rc=0 gives null.
     */
    private Long curPollPageLoadTime(String response) {
        String rc_attr;
        Long responseCode = null;
        Long responseTime = null;
        if (response == null) {
            return null;
        }
        try {
            if (xmlResp != null) {
                rc_attr = getRootAttribute("rc", xmlResp);
                if (rc_attr != null && !rc_attr.isEmpty()) {
                    responseCode = Long.parseLong(rc_attr);
                }
                rc_attr = getRootAttribute("lt", xmlResp);
                // This runs before lt is parsed, so an rc of 400 or more sets availability to 0
                // even when lt is then missing or fails to parse.
                if (responseCode!= null && responseCode >= 400) {
                    availability = 0;
                }
                if (responseCode!= null && responseCode < 600 && responseCode > 0 && rc_attr != null && !rc_attr.isEmpty()) {
                    responseTime = Long.parseLong(rc_attr);
                    return responseTime;
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA curPollPageLoadTime Excep=" + e);
        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA responseCode=" + responseCode + " , responseTime=" + responseTime);

        return responseTime;

    }

    private String getURLResponseInXml() {
        StringBuilder sb = new StringBuilder("\n<Url");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        // The md5 attribute stays empty unless an md5 content check is configured
        if (ismd5ContentConfigured && md5String.length() > 0) {
            sb.append(" md5=\"").append(md5String).append("\"");
        } else {
            sb.append(" md5=\"").append("").append("\"");
        }
        // Header details are added only when urlDetails is present and either headers were
        // requested or this is a poll-now run. If reading them throws, the attributes appended so
        // far stay, and the element is still completed.
        if (urlDetails != null && (sendHeader || isPollNow)) {
            try {
                String resolvedip = (String) urlDetails.getAttribute("ip");
                String responseHeader = (String) urlDetails.getAttribute("res-hr");
                if (resolvedip != null) {
                    sb.append(" resolvedip=\"").append(resolvedip).append("\"");
                } else {
                    sb.append(" resolvedip=\"").append("").append("\"");
                }
                if (responseHeader != null) {
                    responseHeader = Util.escapeXML(responseHeader);
                    sb.append(" responseHeaders=\"").append(responseHeader.replace("<br>", "&lt;br&gt;")).append("\"");
                } else {
                    sb.append(" responseHeaders=\"").append("").append("\"");
                }

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA responseHeader is present =" + sb.toString());
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while construction url response =" + e);
            }
        }
        if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        } else {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" accStr=\"").append("").append("\"");
        }
        if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
        } else {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" uccStr=\"").append("").append("\"");
        }
        // The availability written here may already have been forced to 0 by curPollPageLoadTime
        // for a response code of 400 or more.
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" responseCode=\"").append(String.valueOf(responsecode)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorcode)).append("\"");
        sb.append(" responseTime=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" loadtime=\"").append(String.valueOf(load_time)).append("\"");
        sb.append(" dnstime=\"").append(String.valueOf(dnstime)).append("\"");
        sb.append(" connectiontime=\"").append(String.valueOf(connectiontime)).append("\"");
        sb.append(" firstbytetime=\"").append(String.valueOf(firstbytetime)).append("\"");
        sb.append(" lastbytetime=\"").append(String.valueOf(lastbytetime)).append("\"");
        sb.append(" REASON=\"").append(Util.escapeXML(reason)).append("\"");
        sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");
        // The resolvedIp field is written only for an error result that has a non-empty IP.
        if (errorcode > 0 && !resolvedIp.isEmpty()) {
            sb.append(" resolvedip=\"").append(resolvedIp).append("\"");
        }
        if (regExStatus && regExString.length() > 0) {
            sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
        } else {
            sb.append(" regex=\"").append("").append("\"");
        }
        if (requestHeaders != null && requestHeaders.trim().length() > 0) {
            sb.append(" requestHeaders=\"").append(Util.escapeXML(requestHeaders)).append("\"");
        }
        if (responseHeaders != null && responseHeaders.trim().length() > 0) {
            sb.append(" responseHeaders=\"").append(Util.escapeXML(responseHeaders)).append("\"");
        }
        sb.append(" contentLength=\"").append(String.valueOf(contentlength)).append("\"");
                        // These are written as literal markers; nothing in this class fills them
                        // in.
                        sb.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
                         sb.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");

        // Each value is cast to Long, so a property of another type throws ClassCastException. A
        // missing key is written as "null".
        if (xmlProps != null) {
            sb.append(" linkscount=\"").append(String.valueOf((Long) xmlProps.get("linkscount"))).append("\"");
            sb.append(" csscount=\"").append(String.valueOf((Long) xmlProps.get("csscount"))).append("\"");
            sb.append(" imagescount=\"").append(String.valueOf((Long) xmlProps.get("imagescount"))).append("\"");
            sb.append(" scriptcount=\"").append(String.valueOf((Long) xmlProps.get("scriptcount"))).append("\"");
            sb.append(" htmlcount=\"").append(String.valueOf((Long) xmlProps.get("htmlcount"))).append("\"");
            sb.append(" otherscount=\"").append(String.valueOf((Long) xmlProps.get("otherscount"))).append("\"");
            sb.append(" csssize=\"").append(String.valueOf((Long) xmlProps.get("csssize"))).append("\"");
            sb.append(" imagessize=\"").append(String.valueOf((Long) xmlProps.get("imagessize"))).append("\"");
            sb.append(" scriptsize=\"").append(String.valueOf((Long) xmlProps.get("scriptsize"))).append("\"");
            sb.append(" htmlsize=\"").append(String.valueOf((Long) xmlProps.get("htmlsize"))).append("\"");
            sb.append(" otherssize=\"").append(String.valueOf((Long) xmlProps.get("otherssize"))).append("\"");
            sb.append(" totalsize=\"").append(String.valueOf((Long) xmlProps.get("totalsize"))).append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }

    public String enableHeader = "";


}
