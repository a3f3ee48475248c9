/*
 * Runs one monitor collection: it reads the monitor id, URL, location, post URL and request flags
 * from the config table, hands the request to the shared QueueManager, then polls the queue every
 * ten seconds until it reports completion or the timeout runs out. When the queue's response map
 * carries an xmlResponse entry, that map is returned as it is. Otherwise its error code, poll
 * status and availability are copied into this object's fields, and getResponseInMap builds XML
 * from them. The static wpaCount and the RBMConsoleUtil counters are shared by all instances, and
 * setRBMConsoleMetrics runs in the finally block on every exit.
 */
package com.calvodex.eum.wpa.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class GeckoDataCollector implements DataCollectorInterface {
    String module = "HOMEPAGE";
    public static int wpaCount = 0;
    private String osname = System.getProperty("os.name");
    private String monitorid = "";
    private String url;
    private int availability = 0;
    private int errorcode = 0;
    private int pollstatus = 0;
    private long contentlength = 0;
    private String contenttype = "";
    private long response_time = 0;
    private String collectionTime = "0";
    private String locationId = "";
    private String postURL = "";
    boolean isFromAgent = false;

 
    
   
    private HashMap<String,String> outputMap = new HashMap<>();
    
   
    /**
     * Selects the RESULTS-style XML over the DC-style XML; once set, it stays true for later calls
     * on the same instance.
     */
    private boolean isFireBug = false;
   
	Map response = new HashMap();

 
	
    @Override
    public HashMap startDatacollection(Hashtable config) {
    	EUMLog.log(module, "Gecko DC Called with props="+config);

        long starttime = System.currentTimeMillis();
        config.put("startTime", starttime);
        
        try {            
        	synchronized (GeckoDataCollector.class) { wpaCount++; }
            if (config != null && !config.isEmpty()) {
               
                if (config.containsKey("a")) {
                    url = (String) config.get("a");
                }
                // The defaults are SCREENSHOT and URL, so the RESULTS format is picked only when
                // HOMEPAGE arrives under either key.
                String monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
                String recvdMonitorType = Util.getProperty(config, "rmt", "URL");
                if(monitorType.equals("HOMEPAGE")|| recvdMonitorType.equals("HOMEPAGE")){
                	isFireBug = Boolean.TRUE;
                }
    
                Object typeobj = config.get("mid");
                if (typeobj != null) {
                    monitorid = typeobj.toString();
                }
                Object locationobj = config.get("locid");
                if (locationobj != null) {
               
                    locationId = locationobj.toString();
                }
                
                Object posturlobj = config.get("postUrl");
                if (posturlobj != null) {
                
                    postURL = posturlobj.toString();
                }
                
                
                Object fromToolsObj = config.get("fromTools");
                Object isRecheckObj = config.get("retry");
                // A flag counts as set only when its text is exactly "true"; a missing key or
                // "TRUE" leaves it false.
                boolean fromTools = fromToolsObj != null && fromToolsObj.toString().equals("true");
                boolean isRecheck = isRecheckObj != null && isRecheckObj.toString().equals("true");
                QueueManager queue = QueueManager.getInstance();
                if(isRecheck){
                	EUMLog.log(module, "["+monitorid+"] :GDC:RECHECK:queue.getInProgressIDVec="+queue.getInProgressIDVec()+" , queue.getCrashedUrls="+queue.getCrashedUrls());
                }
               
                
                // Scheduled requests go to processRequest, and tools or recheck requests go to
                // processToolsRequest. A monitor that is already complete, crashed or in progress
                // is not queued again, but the method still waits and returns whatever the queue
                // holds for it.
                if(!fromTools && !isRecheck){                  
	                if(!queue.isRequestComplete(monitorid) && !queue.getCrashedUrls().contains(monitorid) && !queue.getInProgressIDVec().contains(monitorid)){
		                EUMLog.log(module,"["+monitorid+"] : Request from schedule="+fromTools);
		                queue.processRequest(config);
	                }else{
	                	EUMLog.log(module,"["+monitorid+"] Request complete state while processing is "+queue.isRequestComplete(monitorid));
	                	EUMLog.log(module,"["+monitorid+"] Crashed URL's vec while processing request is "+queue.getCrashedUrls());
	                }
                }else{
                	if(!queue.isRequestComplete(monitorid) && !queue.getCrashedUrls().contains(monitorid) && !queue.getInProgressIDVec().contains(monitorid)){
    	                EUMLog.log(module,"["+monitorid+"] : Request from Tools="+fromTools+":isRecheck="+isRecheck );
    	                queue.processToolsRequest(config);
                	}else{
                		EUMLog.log(module,"["+monitorid+"] : Tools/Recheck request not added to queue. Req Comp state="+queue.isRequestComplete(monitorid)+"is CrashedUrl"+queue.getCrashedUrls().contains(monitorid));
                	}
                }
                // The timeout is in seconds. The default 440 gives a counter of 440*1000/10000 =
                // 44, and a recheck uses retryDelay instead (default 200, giving 20).
                int timeout = Integer.parseInt(Util.getProperty(config,"t","440"));
                
                if(isRecheck){
                	timeout = Integer.parseInt(Util.getProperty(config,"retryDelay","200"));
                }
                
                EUMLog.log(module,"["+monitorid+"] GDC: timeout ="+timeout);
                
                // Values below 200 are raised to 250, so 199 becomes 250 (counter 25) while 200
                // stays 200 (counter 20).
                if(timeout < 200){
                	timeout = 250;
                }
                
                // poll the queue every 10 seconds until the timeout elapses
                int counter = timeout*1000/10000;
                boolean requestComplete = false;
                
                EUMLog.log(module,"["+monitorid+"] DC Check counter is "+counter);
                // Starting at 1 gives counter-1 checks, each made before a ten-second sleep: a
                // counter of 44 yields 43 checks and about 430 seconds of waiting. An interrupt
                // restores the thread's flag and stops the wait early.
                for(int i=1;i<counter;i++){
                EUMLog.log(module,"["+monitorid+"] download finish called "+i);
                if(queue.isRequestComplete(monitorid))
					{
                	requestComplete = true;	
                	break;
					}
                try{
                Thread.sleep(10000L);
                }catch(InterruptedException e)
                {
                Thread.currentThread().interrupt();
                break;
                }
                }
                response =queue.getResponse(monitorid);
                
                EUMLog.log(module,"["+monitorid+"] : isFireBug="+isFireBug+" : ======================GECKO DC RESP RECVD="+response+"\n================================================");
              if(response != null){
            	  
            	  
            	  // pollstatus is read as a String and parsed, while errorcode and availability
            	  // are cast to Integer. Other types throw, and the catch below turns that into
            	  // error 5101.
            	  String pollStatusStr = (String)response.get("pollstatus");
            	  if (response.get("errorcode") != null)
						errorcode = (Integer) response.get("errorcode");
			if (pollStatusStr != null)
				pollstatus = Integer.parseInt(pollStatusStr);
		    if(response.get("availability") != null)
			 availability = (Integer) response.get("availability");
		    
		    if(response.get("xmlResponse") == null)
            	  response = getResponseInMap();
              }
              else if(queue.isRequestComplete(monitorid))
            	  response= queue.getResponse(monitorid);
               else {
					pollstatus = 0;
					errorcode = 5603;
					response = getResponseInMap();
				}
                synchronized (GeckoDataCollector.class) { wpaCount--; }
                return (HashMap) response;
            }else{
            	return getResponseInMap();
            }

        } catch (Exception e) {
        	// A full queue arrives as an exception whose message is DC_QUEUE_FULL and is reported
        	// as 5603, the same code a timeout gets. Any other failure is reported as 5101.
        	if("DC_QUEUE_FULL".equals(e.getMessage())){
        		EUMLog.log(module,monitorid+"DC_QUEUE_FULL"+" Exception thrown from Queue Manager "+collectionTime);
        		pollstatus = 0;
				errorcode = 5603;
				synchronized (GeckoDataCollector.class) { wpaCount--; }
				return getResponseInMap();
        	}else{
	        	EUMLog.log(module,monitorid+"Exception in Gecko DC at time="+collectionTime+Util.getStackTrace(e));
	            errorcode = 5101;
	            synchronized (GeckoDataCollector.class) { wpaCount--; }
	            return getResponseInMap();
        	}
        }
        finally{
        	// Setting errorcode to 5603 here matters because setRBMConsoleMetrics reads the field
        	// on the next line.
        	if(response == null){
        		EUMLog.log(module,monitorid+":GDC: In final");
        		pollstatus = 0;
				errorcode = 5603;
				response= getResponseInMap();
        	}
        	setRBMConsoleMetrics(starttime);
        }
        
    }
    /**
     * Adds this call's elapsed milliseconds and one call to the console totals. A monitor with a
     * non-zero error code enters the down set and is counted the first time only; a repeat failure
     * of the same id changes nothing there. Long.parseLong throws on an empty or non-numeric
     * monitor id, and that is caught and logged, so the later updates are skipped.
     */
    private void setRBMConsoleMetrics(long starttime) {
		try {
			RBMConsoleUtil.wpaDCTime.addAndGet(System.currentTimeMillis()
					- starttime);
			RBMConsoleUtil.wpaDCCount.incrementAndGet();
			if (errorcode != 0 && RBMConsoleUtil.wpaDownMonitors != null
					&& !RBMConsoleUtil.wpaDownMonitors.contains(Long.parseLong(monitorid))) {
				RBMConsoleUtil.wpaDownMonitorCount.incrementAndGet();
				RBMConsoleUtil.monitorErrorCodeMapper.put(Long
						.parseLong(monitorid), errorcode);
				RBMConsoleUtil.wpaDownMonitors.add(Long.parseLong(monitorid));
			}
			// Counts every 5603 call, queue-full and timed-out alike, even when the monitor is
			// already in the down set.
			if (errorcode == 5603)// if dc queue is full errorcode set to 5603
				RBMConsoleUtil.dcQueueFullCount.incrementAndGet();
			// The console's location id and post URL are filled only while they still refer to ""
			// (compared with ==), so the first non-empty values seen are kept.
			if (locationId != null && !locationId.isEmpty()
					&& RBMConsoleUtil.locationId == "") {
				RBMConsoleUtil.locationId = locationId;
			}
			if (postURL != null && !postURL.isEmpty()
					&& RBMConsoleUtil.serverPostURL == "") {
				RBMConsoleUtil.serverPostURL = postURL;
			}
		} catch (Exception e) {
			EUMLog.log(module, "GeckoDataCollector(" + monitorid
					+ ") : Exception while setting RBMMetrics - "
					+ e.getMessage());
			EUMLog.log(module, "GeckoDataCollector(" + monitorid + ") :"
					+ Util.getStackTrace(e));

		}
	}
    private String getResponseInXml() {
		if (!isFireBug) {
			return getScreenShotResponseInXml();
		}
		return getFireBugResponseInXml();
	}
	/**
	 * The RESULTS element carries poll status but no availability, collection time or content
	 * fields. The queue sizes are read live from QueueManager when the XML is built.
	 */
	private String getFireBugResponseInXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<RESULTS");
		sb.append(" mid=").append("\"").append(String.valueOf(monitorid))
				.append("\"");
		sb.append(" locid=").append("\"").append(String.valueOf(locationId))
				.append("\"");
		sb.append(" rbmQSize=").append("\"")
				.append(
						String.valueOf(QueueManager.getInstance()
								.getRbmQSize())).append("\"");
		sb.append(" wpaQSize=").append("\"")
				.append(
						String.valueOf(QueueManager.getInstance()
								.getWPAQSize())).append("\"");
		sb.append(" error_code=").append("\"").append(
				Util.escapeXML(String.valueOf(errorcode))).append("\"");
		sb.append(" pollstatus=").append("\"").append(
				Util.escapeXML(String.valueOf(pollstatus))).append("\"");
		sb.append(">");
		sb.append("\n</RESULTS>");
		return sb.toString();
	}

	private String getScreenShotResponseInXml() {
		// Each uppercase placeholder is replaced in turn by its XML-escaped value; the two queue
		// sizes are plain integers and are inserted without escaping.
		String xmlresponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
				+ "<DC mid=\"URLID_VALUE\" ct=\"COLL_TIME\" location_Id=\"LOCATION_ID\" rbmQSize=\"RBM_QUEUE_SIZE\" wpaQSize=\"WPA_QUEUE_SIZE\" availability=\"AVAILABILITY\" error_code=\"ERROR_CODE\" contlen=\"CONT_LEN\" conttype=\"CONT_TYPE\" response_time=\"RESPONSETIME\" >\n"
				+ "</DC>";

		xmlresponse = Util.findReplace(xmlresponse, "URLID_VALUE", Util.escapeXML(monitorid));
		xmlresponse = Util.findReplace(xmlresponse, "COLL_TIME", Util.escapeXML(collectionTime));
		xmlresponse = Util.findReplace(xmlresponse, "LOCATION_ID", Util.escapeXML(locationId));
		xmlresponse = Util.findReplace(xmlresponse, "RBM_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getRbmQSize()));
		xmlresponse = Util.findReplace(xmlresponse, "WPA_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getWPAQSize()));
		xmlresponse = Util.findReplace(xmlresponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
		xmlresponse = Util.findReplace(xmlresponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
		xmlresponse = Util.findReplace(xmlresponse, "CONT_LEN", Util.escapeXML(String.valueOf(contentlength)));
		xmlresponse = Util.findReplace(xmlresponse, "CONT_TYPE", Util.escapeXML(String.valueOf(contenttype)));
		xmlresponse = Util.findReplace(xmlresponse, "RESPONSETIME", Util.escapeXML(String.valueOf(response_time)));
		return xmlresponse;
	}
    /**
     * The pattern must match the whole code, so 613 matches but 61 or 6130 does not. Example: a
     * generic failure sets 5101 with availability 0, and if the network check then fails the code
     * becomes 2104. A code outside the list, such as 0, leads to a check of the local service for
     * url, and a failed check calls notifyNetworkUp. A listed code with the network up, or with
     * non-zero availability, is left as it is.
     */
    private HashMap<String, String> getResponseInMap() {

		// network-related error codes: verify the network before reporting them
		if (availability == 0
				&& String
						.valueOf(errorcode)
						.matches(
								"5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
				&& !NetworkSanityChecker.getInstance()
						.isNetworkAvailable()) {

			errorcode = 2104;

		} else if (!String
				.valueOf(errorcode)
				.matches(
						"5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
				&& !NetworkSanityChecker.getInstance().checkLocalService(url)) {

			NetworkSanityChecker.getInstance().notifyNetworkUp();
		}

		// The XML is built after the rewrite above, so it reports 2104 rather than the earlier
		// code.
		outputMap.put("xmlResponse", getResponseInXml());

		return outputMap;
	}
}
