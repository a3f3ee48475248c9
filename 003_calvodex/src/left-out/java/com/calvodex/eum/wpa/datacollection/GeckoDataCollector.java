/*
 * Hands one monitoring request, given as a property table, to the shared QueueManager and waits
 * for its result. The request goes to the queue first, then the code polls every ten seconds until
 * the queue reports it complete or the timeout is used up, then reads the queue's response. When
 * that response has no usable result, or the input is empty, or an exception occurs, an XML result
 * is built from the fields and returned in a map under "xmlResponse". The "mt" property picks
 * which of two XML layouts is built.
 */
package com.calvodex.eum.wpa.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class GeckoDataCollector implements DataCollectorInterface {

    String module = "HOMEPAGE";
    /**
     * Shared by all instances; it goes up at entry and down on each return path, so it counts
     * calls of startDatacollection still running.
     */
    public static  int wpaCount =0;
    private String osname = System.getProperty("os.name");
    private String monitorid = "";
    private String url;
    private int availability = 0;
    private int errorcode = 0;
    private int pollstatus = 0;
    private long contentlength = 0;
    private String contenttype = "";
    private long response_time = 0;
    private String imgFilePath = "";
    private String propsFilePath = "";
    private String dfsBlockId = "";
    private String dfsFilePath = "";
    private String collectionTime = "0";
    private String locationId = "";
    boolean isFromAgent = false;
    private HashMap<String, String> outputMap = new HashMap<String, String>();
    /**
     * Set again on every call from the "mt" property; false only for "SCREENSHOT". It decides both
     * whether the queue response is checked and which XML layout getResponseInXml builds.
     */
    private boolean isFireBug = true;
    Map response = new HashMap();

    public HashMap startDatacollection(Hashtable props) {

        EUMLog.log(module, "Gecko DC Called with props=" + props);


        try {
            
            wpaCount++;
            if (props != null && !props.isEmpty()) {
                Object typeobj = props.get("mt");
                // Any "mt" other than SCREENSHOT, including a missing one, takes the default path.
                if (typeobj != null && typeobj.toString().equals("SCREENSHOT")) {
                    isFireBug = false;
                } else {
                    isFireBug = true;
                }
                typeobj = props.get("mid");
                if (typeobj != null) {
                    monitorid = typeobj.toString();
                }
                Object fromToolsObj = props.get("fromTools");
                Object isRecheckObj = props.get("retry");
                // Only the exact string "true" counts; a missing key or any other value gives
                // false.
                boolean fromTools = (fromToolsObj != null) && (fromToolsObj.toString().equals("true"));
                boolean isRecheck = (isRecheckObj != null) && (isRecheckObj.toString().equals("true"));
                QueueManager queue = QueueManager.getInstance();
                // Scheduled requests go through processRequest, while tools and retry requests go
                // through processToolsRequest.
                if(!fromTools && !isRecheck) {
                    // An id that is already complete, crashed or in progress is not queued again,
                    // but the code still waits for its result below. An empty or non-numeric mid
                    // makes Long.parseLong throw, which ends in the catch block with error code
                    // 5000.
                    if (queue.isRequestComplete(Long.parseLong(monitorid)) || queue.getCrashedUrls().contains(monitorid) || queue.getInProgressIDVec().contains(monitorid)) {
                        EUMLog.log(module, "[" + monitorid + "] Request complete state while processing is " + queue.isRequestComplete(Long.parseLong(monitorid)));
                        EUMLog.log(module, "[" + monitorid + "] Crashed URL's vec while processing request is " + queue.getCrashedUrls());
                    } else {
                        EUMLog.log(module, "[" + monitorid + "] : Request from schedule=" + fromTools);
                        queue.processRequest(props);
                    }
                } else {
                    if (queue.isRequestComplete(Long.parseLong(monitorid)) || queue.getCrashedUrls().contains(monitorid) || queue.getInProgressIDVec().contains(monitorid)) {
                        EUMLog.log(module, "[" + monitorid + "] : Tools/Recheck request not added to queue. Req Comp state="+queue.isRequestComplete(Long.parseLong(monitorid))+"is CrashedUrl" +queue.getCrashedUrls().contains(monitorid));                        
                    } else {
                        EUMLog.log(module, "[" + monitorid + "] : Request from Tools="+fromTools+":isRecheck="+isRecheck);
                        queue.processToolsRequest(props);
                    }
                }
                // Timeout is in seconds: "t", default 440, or "retryDelay", default 200, for a
                // retry.
                int timeout = Integer.parseInt(Util.getProperty(props, "t", "440"));
                if(isRecheck){
                    timeout = Integer.parseInt(Util.getProperty(props, "retryDelay", "200"));
                }
                // Turns the timeout into a count of 10-second waits. For 440 the count is 44, so
                // the loop runs for i from 1 to 43 and waits at most about 430 seconds. For 200
                // the count is 20, giving 19 checks. Any timeout below 20 gives a count of 1 or
                // less, so the loop is skipped.
                int counter = (timeout * 1000) / 10000;
                boolean requestComplete = false;
                EUMLog.log(module, "[" + monitorid + "] DC Check counter is " + counter);
                for (int i = 1; i < counter; i++) {
                    EUMLog.log(module, "[" + monitorid + "] download finish called " + i);
                    if (queue.isRequestComplete(Long.parseLong(monitorid))) {
                        requestComplete = true;
                        break;
                    }
                    try {
                        // Completion is checked before each sleep, so the queue is polled right
                        // away on the first pass.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting; whatever response the
                        // queue holds is still read below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Read whether or not completion was seen, so a result that finishes during the
                // last sleep is still picked up.
                response = queue.getResponse(Long.parseLong(monitorid));
                if (isFireBug) {
                    errorcode = 0;
                    if(response!=null){
                        String pollStatusStr = (String) response.get("pollstatus");
                        if(response.get("errorcode")!=null){
                            // The queue's error code must be an Integer, while pollstatus arrives
                            // as a String. Any other type throws and ends in the catch block.
                            errorcode = (Integer) response.get("errorcode");
                        }
                        if(pollStatusStr!=null){
                            pollstatus = Integer.parseInt(pollStatusStr);
                        }
                    }
                    else if(queue.isRequestComplete(Long.parseLong(monitorid))){
                        response = queue.getResponse(Long.parseLong(monitorid));
                    }
                    else{
                        // No response and no completion gives pollstatus 0 and code 5217, which
                        // sends the call to the XML fallback below.
                        pollstatus = 0;
                        errorcode = 5217;
                    }
                    // pollstatus is a field, so a value left by an earlier call also counts here.
                    if(pollstatus == 0 || errorcode > 0) {
                        // No usable result from the queue: fall back to the XML error response.
                        response = getResponseInMap();
                    }
                }
                EUMLog.log(module, "[" + monitorid + "] ======================GECKO DC RESP RECVD=" + response + "\n================================================");

                wpaCount--;
                // In screenshot mode the queue's map is returned as it is, with no pollstatus or
                // error check.
                return (HashMap)response;
            } else {
                // Empty or null props skip the queue and return the XML built from the field
                // values alone.
                wpaCount--;
                return getResponseInMap();
            }
        } catch (Exception e) {
            EUMLog.log(module, monitorid + "Exception in Gecko DC at time=" + collectionTime + Util.getStackTrace(e));
            // Any failure above, such as a bad id or a bad number, is reported as code 5000 in the
            // XML result.
            errorcode = 5000;
            wpaCount--;
            return getResponseInMap();
        }
    }

    private String getResponseInXml() {
        if (!isFireBug) {
            return getScreenShotResponseInXml();
        }
        return getFireBugResponseInXml();
    }

    /**
     * Holds only ids and status; the RESULTS element has no children.
     */
    private String getFireBugResponseInXml() {

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" error_code=\"").append(Util.escapeXML(String.valueOf(errorcode))).append("\"");
        sb.append(" pollstatus=\"").append(Util.escapeXML(String.valueOf(pollstatus))).append("\"");
        sb.append(">");
       
        sb.append("\n</RESULTS>");

     return sb.toString();
    }

    /**
     * Fills a fixed template by replacing each uppercase token with the escaped field value. For
     * example, monitorid "42" turns mid="URLID_VALUE" into mid="42".
     */
    private String getScreenShotResponseInXml() {

        String xmlresponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC mid=\"URLID_VALUE\" ct=\"COLL_TIME\" location_Id=\"LOCATION_ID\" imgfilepath=\"IMG_FILEPATH\" propsfilepath=\"PROPS_FILEPATH\" dfsbid=\"DFS_BLOCKID\" dfsfp=\"DFS_FILEPATH\" availability=\"AVAILABILITY\" error_code=\"ERROR_CODE\" contlen=\"CONT_LEN\" conttype=\"CONT_TYPE\" response_time=\"RESPONSETIME\" >\n</DC>";
        xmlresponse = Util.findReplace(xmlresponse, "URLID_VALUE", Util.escapeXML(monitorid));
        xmlresponse = Util.findReplace(xmlresponse, "COLL_TIME", Util.escapeXML(collectionTime));
        xmlresponse = Util.findReplace(xmlresponse, "LOCATION_ID", Util.escapeXML(locationId));
        xmlresponse = Util.findReplace(xmlresponse, "IMG_FILEPATH", Util.escapeXML(imgFilePath));
        xmlresponse = Util.findReplace(xmlresponse, "PROPS_FILEPATH", Util.escapeXML(propsFilePath));
        // When isFromAgent is true, or a DFS value is null, that token stays in the output as
        // literal text.
        if (!isFromAgent) {
            if (dfsBlockId != null) {
                xmlresponse = Util.findReplace(xmlresponse, "DFS_BLOCKID", Util.escapeXML(String.valueOf(dfsBlockId)));
            }
            if (dfsFilePath != null) {
                xmlresponse = Util.findReplace(xmlresponse, "DFS_FILEPATH", Util.escapeXML(String.valueOf(dfsFilePath)));
            }
        }
        xmlresponse = Util.findReplace(xmlresponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
        xmlresponse = Util.findReplace(xmlresponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
        xmlresponse = Util.findReplace(xmlresponse, "CONT_LEN", Util.escapeXML(String.valueOf(contentlength)));
        xmlresponse = Util.findReplace(xmlresponse, "CONT_TYPE", Util.escapeXML(String.valueOf(contenttype)));
        xmlresponse = Util.findReplace(xmlresponse, "RESPONSETIME", Util.escapeXML(String.valueOf(response_time)));
        return xmlresponse;

    }

    /**
     * outputMap is one field map reused across calls; each call overwrites "xmlResponse" and
     * returns the same instance.
     */
    private HashMap<String, String> getResponseInMap() {
        outputMap.put("xmlResponse", getResponseInXml());
        return outputMap;
    }
}
