/*
 * Checks and polls a Spark master's REST endpoints, and builds the results into an XML DOM whose
 * root element is "DC". Status, error keys and scalar metrics are stored as attributes on that
 * root. Worker, application and memory-pool tables are added as child elements. The order of calls
 * matters: createDocument must run before getConnection, and getConnection runs before
 * getPerformanceData. getConnection fetches "/json" and keeps the body in webContent, which
 * getPerformanceData parses first and then overwrites with the "/metrics/master/json" body. The
 * shared config table is rewritten by setProperties before each request, and it reads credentials
 * from property. getWorkerNodes reuses the hostportURL that an earlier getConnection left behind.
 */
package com.calvodex.eum.apachespark.datacollection;

import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApacheSparkMasterEUMDatacollector{
	/**
	 * discover points this at the caller's Properties, so the authentication and error keys are
	 * written into the caller's own object.
	 */
	Properties returnProps = new Properties();
    /**
     * Holds scalar metrics from getWorkerAndAppDetails and getOtherMetrics until
     * constructResponseXML copies them onto rootNode. It is never cleared, so on a reused instance
     * keys that were not rewritten keep the values from the last run.
     */
    private Map < String, Object > responseMap = new HashMap < String, Object > ();
    /**
     * The "DC" root that every method writes status attributes to. setAttribute replaces any
     * earlier value, so the last error written is the one that is reported.
     */
    private Element rootNode;
    private DocumentBuilderFactory docBuilderFactory;
    private DocumentBuilder docBuilder;
    private Document doc;
    /**
     * A clone of the caller's props. setProperties reads UserName and Password from it, so it must
     * be assigned before any setProperties call.
     */
    private Properties property;
    /**
     * startDatacollection fills this through Util.getReponseInMap and returns the same instance on
     * every call.
     */
    private HashMap<String, String> sparkMap = new HashMap<String, String>();
    /**
     * Request settings passed to URLDataCollector and to getRestAPIResult. setProperties rewrites
     * all of its keys before each request, and only the "a" URL differs between endpoints.
     */
    private Hashtable<String, Object> config = new Hashtable<String, Object>();
    /**
     * The response map from URLDataCollector. getConnection reads its "responsecode" and
     * "htmlresponse" entries.
     */
    private HashMap<String, Object> hm = new HashMap<String, Object>();
    /**
     * TABULAR elements built by getWorkerDetails, getAppDetails and getMemoryPools.
     * constructResponseXML attaches them to rootNode in that order.
     */
    Element workerDetails,appDetails,memoryPools;
    /**
     * The base URL for all requests. Only getConnection assigns it, and the endpoint path is
     * appended per request.
     */
    private String hostportURL = "";
    private JSONObject jsonObj = null;
	/**
	 * The "/json" body saved by getConnection so that getPerformanceData can parse it without a
	 * second request. getPerformanceData later replaces it with the metrics body.
	 */
	private String webContent="";
	
    URLDataCollector urlDC = new URLDataCollector();
    
    /**
     * Runs only the connectivity check and no metric collection. It returns the Properties object
     * that was passed in, with authentication set to "passed" or "failed". On failure, error holds
     * the message key that getConnection left on rootNode.
     */
    public Properties discover(Properties props) {
    	returnProps = props;
        try {
            // This creates rootNode, which getConnection and both failure branches below write to
            // or read from.
            createDocument();
            boolean conn = getConnection(returnProps);
            if (!conn) {
                returnProps.put("authentication", "failed");
                returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
                return returnProps;
            }
            returnProps.put("authentication", "passed");
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: discover(): Exception: " + e.getMessage() + "\nURL = " + hostportURL + "/json");
            e.printStackTrace();
            returnProps.put("authentication", "failed");
            returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
        }
        return returnProps;
    }
    
    /**
     * Builds a new empty DOM with a "DC" root on each call, so a run never carries attributes or
     * tables over from an earlier one. On failure the error is only logged.
     */
    private void createDocument() {
        try {
            docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: createDocument(): Exception : " + e.getMessage() + " Hostport:" + hostportURL + "doc: " + doc.toString() + "rootNode: " + rootNode.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches base URL plus "/json", classifies the outcome on rootNode, and returns true only for
     * HTTP 200 with a JSON body that has a "status" key. Failures set script_availability "1",
     * except for the 200-without-status case, which sets script_health "1" and script_availability
     * "0". Each failure records a message key and custom_dc_error_code "error". Success sets
     * script_availability "0" and script_responsetime in milliseconds.
     */
    private boolean getConnection(Properties props) {
        // The props are cloned before setProperties runs, because setProperties reads the
        // credentials from this field and may add empty UserName and Password entries. The clone
        // keeps those entries out of the caller's object.
        property = (Properties) props.clone();
        hostportURL = APIDatacollectorUtil.getHostPortURL(props);
        setProperties(hostportURL,"/json");
        // The clock starts before the request, so the measured time covers the fetch and the JSON
        // parse. For example, a start of 1000 and an end of 1250 is stored as "250".
        long currTime = System.currentTimeMillis();
        int responseCode = 0;
        try {
        	urlDC = new URLDataCollector();
            hm = urlDC.startDatacollection(config);
        	// A missing or non-numeric "responsecode" leaves responseCode at 0, which falls into
        	// the generic unable-to-connect branch below.
        	try {
                responseCode = Integer.parseInt((String) hm.get("responsecode"));
            } catch (Exception exp) {
                EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection() URL = " + hostportURL + "/json | Error :" + exp.getMessage() + "HashMap from URL DataCollector: " + hm.toString());
                exp.printStackTrace();
            }
            if (responseCode != 200) {
                if (responseCode == 400) {
                    EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error400");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else if (responseCode == 404) {
                    EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error404");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else if (responseCode == 401) {
                    EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "webclient.login.loginfailed.message");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else {
                    EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.agent.unabletoconnect.message");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                }
            }
			// The body is kept in the field because getPerformanceData parses it again for worker
			// and application details.
			webContent = (String) hm.get("htmlresponse");
			jsonObj = new JSONObject(webContent);
			// Any body that is not valid JSON throws here and is reported through the catch below
			// with the authentication message key, not with the error200 key.
			if(!jsonObj.has("status")) {
				EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json | ResponseCode: "+ responseCode +" hm: " + hm.toString());
                rootNode.setAttribute("script_health", "1");
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.apachespark.discovery.error200");
                rootNode.setAttribute("custom_dc_error_code", "error");
                return false;
			}
		} catch (Exception ex) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Exception: "+ex.getMessage()+" Host: " + hostportURL + "/json |  ResponseCode: "+ responseCode +" hm: " + hm.toString());
            ex.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.host.authentication.text2");
            rootNode.setAttribute("custom_dc_error_code", "error");
            return false; 
		}
        long respTime = (System.currentTimeMillis() - currTime);
        rootNode.setAttribute("script_availability", "0");
        rootNode.setAttribute("script_responsetime", respTime + "");
        return true;
    }
    
    /**
     * Runs a full poll: a new document, the connection check, and then metric collection only if
     * the check passed. The DOM is flattened into sparkMap on every path, so error attributes
     * reach the caller as well. In the catch, cc tells a failure during collection ("0" plus the
     * responseError key) apart from a failure before the connection succeeded ("1" plus the
     * exception message).
     */
    public HashMap startDatacollection(Properties props) {
        boolean cc = false;
        try {
            createDocument();
            cc = getConnection(props);
            if (cc) {
                getPerformanceData();
            } 
        } catch (Exception ex) {
        	EUMLog.log("ApacheSparkMasterEUMDatacollector: startDatacollection(): Host: " +hostportURL+ "/json" +" |  props: " + props.toString() + "Exception: " + ex.getMessage());
        	ex.printStackTrace();
            if (cc) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", ex.getMessage());
            }
            rootNode.setAttribute("custom_dc_error_code", "error");
        }
        // This runs outside the try, so the caller gets a map even when the connection check or
        // collection failed.
        Util.getReponseInMap(doc, sparkMap);
        return sparkMap;
    }
    
    private void getPerformanceData() {        
        try {
            getWorkerAndAppDetails(webContent);
            setProperties(hostportURL,"/metrics/master/json");
            webContent = APIDatacollectorUtil.getRestAPIResult(config);
            // Passing true adds the master-only gauges. One of them is written under "activeApps",
            // so it replaces the count stored by getWorkerAndAppDetails just before, unless
            // getOtherMetrics fails before reaching that key.
            responseMap = getOtherMetrics(webContent,responseMap,true);
            getMemoryPools(webContent);
            constructResponseXML();
        } catch (Exception ex) {
        	EUMLog.log("ApacheSparkMasterEUMDatacollector: getPerformanceData(): Exception: "+ ex.getMessage() + " responseMap: " + responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
        	ex.printStackTrace();
        }
    }
    
    /**
     * Reads cluster totals from the "/json" body and builds the worker and application tables. The
     * puts after the try always run, so each key is written even when parsing fails part-way. In
     * that case every value not yet read keeps its zero or empty default.
     */
    private void getWorkerAndAppDetails(String webContent){
    	String masterURL = "";
        int totalCores = 0,usedCores = 0,activeApps = 0,completedApps = 0;
        float totalMemory = 0.0f, usedMemory = 0.0f, usedMemoryPercent = 0.0f; 
        float MBtoGB = 1024;
		try {
			jsonObj = new JSONObject(webContent);
					
			masterURL = APIDatacollectorUtil.getStringfromJSON(jsonObj,"url");
			totalCores = APIDatacollectorUtil.getIntfromJSON(jsonObj,"cores");
			usedCores = APIDatacollectorUtil.getIntfromJSON(jsonObj,"coresused");
			// Memory values are divided by 1024. For example, memory 8192 and memoryused 2048 give
			// 8.0 and 2.0.
			totalMemory = APIDatacollectorUtil.getFloatfromJSON(jsonObj,"memory")/MBtoGB;
			usedMemory = APIDatacollectorUtil.getFloatfromJSON(jsonObj,"memoryused")/MBtoGB;
			activeApps = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj,"activeapps").length();
			completedApps = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj,"completedapps").length();
			if(totalMemory > 0) {
				// The stored value is a fraction, not a percentage: 2.0 / 8.0 gives 0.25. When
				// totalMemory is 0 the value stays 0, which avoids a division by zero.
				usedMemoryPercent = usedMemory/totalMemory;
			}
			getWorkerDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj,"workers"));
			// Only "activeapps" becomes table rows. "completedapps" is used only for its count.
			getAppDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj,"activeapps"));
		} catch (Exception e) {
			EUMLog.log(	"ApacheSparkMasterEUMDatacollector: getWorkerAndAppDetails(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/json"+ " | webContent= " + webContent);
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
        responseMap.put("masterURL",masterURL);
        responseMap.put("totalCores",totalCores+"");
        responseMap.put("usedCores",usedCores+"");
        // The "#.##" format keeps at most two decimals and drops trailing zeros, so 8.0 becomes
        // "8" and 7.8125 becomes "7.81". usedMemory is written with Float.toString, so 2.0 stays
        // "2.0".
        responseMap.put("totalMemory",new DecimalFormat("#.##").format(totalMemory));
        responseMap.put("usedMemory",usedMemory+"");
        responseMap.put("usedMemoryPercent",usedMemoryPercent+"");
        responseMap.put("activeApps",activeApps+"");
        responseMap.put("completedApps",completedApps+"");
    }

    /**
     * Builds the workerDetails table. The first row holds the column names, added with the same
     * Util.addRowElement used for values, and then there is one row per worker in array order. A
     * failure on one entry stops the loop, but rows already appended stay in the table.
     */
    private void getWorkerDetails(JSONArray workerArray) {
    	double totMem = 0, usedMem = 0,usedPercent=0;
    	// currentTime is read once before the loop, so every heartbeat age is measured from the
    	// same instant.
    	long lastHeartBeatTime=0,timeSinceLastHeartBeat=0,currentTime=System.currentTimeMillis();
    	long MBtoGB = 1024;
		JSONObject json = null;
		  try {
			workerDetails = doc.createElement("TABULAR");
			workerDetails.setAttribute("tableName", "workerDetails");
			Element workerRow = doc.createElement("Row");
			Util.addRowElement(doc, workerRow, "workerId");
			Util.addRowElement(doc, workerRow, "webuiAddress");
			Util.addRowElement(doc, workerRow, "coresUsedWorker");
			Util.addRowElement(doc, workerRow, "coresFreeWorker");
			Util.addRowElement(doc, workerRow, "memoryUsedWorker");
			Util.addRowElement(doc, workerRow, "memoryFreeWorker");
			Util.addRowElement(doc, workerRow, "memoryUsedPercentWorker");
			Util.addRowElement(doc, workerRow, "timeSinceLastHeartBeat");
			Util.addRowElement(doc, workerRow, "workerState");
			workerDetails.appendChild(workerRow);
			for (int i = 0; i < workerArray.length(); i++) {
				json = (JSONObject) workerArray.get(i);
				totMem = APIDatacollectorUtil.getDoublefromJSON(json,"memory");
				usedMem = APIDatacollectorUtil.getDoublefromJSON(json,"memoryused");
				usedPercent = 0;
				if(totMem > 0) {
					// Stored as a fraction: memoryused 1024 of memory 4096 gives 0.25. A worker
					// with memory 0 reports 0.
					usedPercent = usedMem/totMem;
										
				}
				lastHeartBeatTime = APIDatacollectorUtil.getLongfromJSON(json,"lastheartbeat");
				timeSinceLastHeartBeat = currentTime-lastHeartBeatTime;
				// Seconds since the last heartbeat, or -1 when the heartbeat lies in the future
				if(timeSinceLastHeartBeat >= 0) {
					// Integer division truncates, so 500 ms becomes 0 and 65000 ms becomes 65.
					timeSinceLastHeartBeat /=1000;
				}else {
					timeSinceLastHeartBeat=-1;
				}
				workerRow = doc.createElement("Row");
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json,"id"));
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json,"webuiaddress"));
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json,"coresused"));
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json,"coresfree"));
				// Used memory is divided as a double (1536 / 1024 = 1.5), but free memory on the
				// next line uses long division (1536 / 1024 = 1).
				Util.addRowElement(doc, workerRow, (usedMem/1024)+"");
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getLongfromJSON(json,"memoryfree")/MBtoGB+"");
				Util.addRowElement(doc, workerRow, usedPercent+"");
				Util.addRowElement(doc, workerRow, timeSinceLastHeartBeat+"");
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json,"state"));
				workerDetails.appendChild(workerRow);
			} 
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerDetails(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/json"+ " | workerArray= " + workerArray.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
	}
    /**
     * Builds the appDetails table from the active applications: a header row of column names, then
     * one row per entry. A failure on one entry stops the loop, and rows already appended are
     * kept.
     */
    private void getAppDetails(JSONArray appArray) {
    	double duration = 0,MBtoGB = 1024.0;
		JSONObject json = null;
		try {
			appDetails = doc.createElement("TABULAR");
			appDetails.setAttribute("tableName", "appDetails");
			Element appRow = doc.createElement("Row");
			Util.addRowElement(doc, appRow, "appId");
			Util.addRowElement(doc, appRow, "appName");
			Util.addRowElement(doc, appRow, "appUser");
			Util.addRowElement(doc, appRow, "memoryPerSlave");
			Util.addRowElement(doc, appRow, "duration");
			Util.addRowElement(doc, appRow, "appState");
			appDetails.appendChild(appRow);
			for (int i = 0; i < appArray.length(); i++) {
				json = (JSONObject) appArray.get(i);
				duration = APIDatacollectorUtil.getLongfromJSON(json,"duration");
				// Milliseconds to minutes
				if(duration >= 0) {
					// Integer milliseconds are divided as a double, so 90000 becomes 1.5 minutes.
					// Negative durations are left unchanged, for example -1 is written as "-1.0".
					duration /=60000;
										
				}
				appRow = doc.createElement("Row");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json,"id"));
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json,"name"));
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json,"user"));
				// The value is divided by 1024.0 as a double, so 512 becomes 0.5.
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getDoublefromJSON(json,"memoryperslave")/MBtoGB+"");
				Util.addRowElement(doc, appRow, duration+"");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json,"state"));
				appDetails.appendChild(appRow);
			} 
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getAppDetails(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/json"+ " | appArray= " + appArray.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
		
	}
    
    /**
     * Reads the "gauges", "counters" and "histograms" sections of a metrics body. It adds entries
     * to the given map and returns that same map. isMaster adds the four master.* gauges. If an
     * exception occurs part-way, the keys written before it stay in the map and later keys are not
     * written for this run.
     */
    Map<String,Object> getOtherMetrics(String webContent,Map<String,Object> responseMap,boolean isMaster){
    	double max=0,used=0,usage=0;
    	
    	long bytestoMB = 1048576;
    	long bytestoGB = 1073741824;
    	JSONObject json = new  JSONObject();
    	JSONObject percentileJson = new  JSONObject();
		try {
			jsonObj = new JSONObject(webContent);
			json=APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj,"gauges");
			// sinkEnabled is "Yes" if any one of the three max gauges is present.
			if(json.has("jvm.total.max") || json.has("jvm.heap.max") || json.has("jvm.non-heap.max")) {
				responseMap.put("sinkEnabled","Yes");
			}else {responseMap.put("sinkEnabled","No");}
			responseMap.put("markSweepCount",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.PS-MarkSweep.count"),"value")+"");
			responseMap.put("markSweepTime",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.PS-MarkSweep.time"),"value")+"");
			responseMap.put("scavengeCount",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.PS-Scavenge.count"),"value")+"");
			responseMap.put("scavengeTime",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.PS-Scavenge.time"),"value")+"");
			// Byte gauges are divided by 1048576 with long division, so 268435456 becomes 256 and
			// 300000000 becomes 286 (truncated). The *.usage gauges are stored as they are.
			responseMap.put("maxHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.heap.max"),"value")/bytestoMB+"");
			responseMap.put("initHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.heap.init"),"value")/bytestoMB+"");
			responseMap.put("committedHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.heap.committed"),"value")/bytestoMB+"");
			responseMap.put("usedHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.heap.used"),"value")/bytestoMB+"");
			responseMap.put("usedHeapPercent",APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.heap.usage"),"value")+"");
			responseMap.put("maxNonHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.non-heap.max"),"value")/bytestoMB+"");
			responseMap.put("initNonHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.non-heap.init"),"value")/bytestoMB+"");
			responseMap.put("committedNonHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.non-heap.committed"),"value")/bytestoMB+"");
			responseMap.put("usedNonHeap",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.non-heap.used"),"value")/bytestoMB+"");
			responseMap.put("usedNonHeapPercent",APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.non-heap.usage"),"value")+"");
			max = APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.total.max"),"value");
			used = APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.total.used"),"value");
			// The ratio and unit conversion apply only to positive values. For example, max
			// 2147483648 and used 536870912 give usage 0.25, used 512 and max 2. With the "#.##"
			// format below these become "0.25", "512" and "2". When max or used is not positive,
			// usage stays 0.
			if(max>0) {
				if(used>0) {
					usage = used/max;
					used /= bytestoMB;
				}
				max /= bytestoGB;
			}
			responseMap.put("maxJVM",new DecimalFormat("#.##").format(max));
			responseMap.put("initJVM",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.total.init"),"value")/bytestoMB+"");
			responseMap.put("committedJVM",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.total.committed"),"value")/bytestoMB+"");
			responseMap.put("usedJVM",new DecimalFormat("#.##").format(used));
			responseMap.put("usedJVMPercent",new DecimalFormat("#.##").format(usage));
			if(isMaster) {
				responseMap.put("aliveWorkers",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"master.aliveWorkers"),"value")+"");
				responseMap.put("activeApps",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"master.apps"),"value")+"");
				responseMap.put("waitingApps",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"master.waitingApps"),"value")+"");
				responseMap.put("totalWorkers",APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"master.workers"),"value")+"");
			}
			// Counter entries carry their number under "count", not under "value" as gauges do.
			json=APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj,"counters");
			responseMap.put("fileCacheHits",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"HiveExternalCatalog.fileCacheHits"),"count")+"");
			responseMap.put("filesDiscovered",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"HiveExternalCatalog.filesDiscovered"),"count")+"");		
			responseMap.put("hiveClientCalls",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"HiveExternalCatalog.hiveClientCalls"),"count")+"");		
			responseMap.put("parallelListingJobCount",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"HiveExternalCatalog.parallelListingJobCount"),"count")+"");		
			responseMap.put("partitionsFetched",APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"HiveExternalCatalog.partitionsFetched"),"count")+"");		
			// Each histogram entry provides both a mean and a sample count, and both are stored.
			json=APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj,"histograms");
			percentileJson=APIDatacollectorUtil.getJsonObjectfromJSON(json,"CodeGenerator.compilationTime");
			responseMap.put("compilationTimeMean",APIDatacollectorUtil.getDoublefromJSON(percentileJson,"mean")+"");
			responseMap.put("compilationCount",APIDatacollectorUtil.getLongfromJSON(percentileJson,"count")+"");
			percentileJson=APIDatacollectorUtil.getJsonObjectfromJSON(json,"CodeGenerator.generatedClassSize");
			responseMap.put("generatedClassSizeMean",APIDatacollectorUtil.getDoublefromJSON(percentileJson,"mean")+"");
			responseMap.put("generatedClassCount",APIDatacollectorUtil.getLongfromJSON(percentileJson,"count")+"");
			percentileJson=APIDatacollectorUtil.getJsonObjectfromJSON(json,"CodeGenerator.generatedMethodSize");
			responseMap.put("generatedMethodSizeMean",APIDatacollectorUtil.getDoublefromJSON(percentileJson,"mean")+"");
			responseMap.put("generatedMethodCount",APIDatacollectorUtil.getLongfromJSON(percentileJson,"count")+"");
			percentileJson=APIDatacollectorUtil.getJsonObjectfromJSON(json,"CodeGenerator.sourceCodeSize");
			responseMap.put("sourceCodeSizeMean",APIDatacollectorUtil.getDoublefromJSON(percentileJson,"mean")+"");
			responseMap.put("sourceCodeCount",APIDatacollectorUtil.getLongfromJSON(percentileJson,"count")+"");
			
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getOtherMetrics(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/metrics/master/json"+ " | webContent= " + webContent);
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
		return responseMap;
    }

    /**
     * Builds the memoryPools table: a header row, then one row for each of the five fixed pool
     * names, in array order. The pool names are looked up as "jvm.pools.<name>.<field>" gauges in
     * the metrics body.
     */
    private void getMemoryPools(String webContent) {
		String memPools[] = {"Code-Cache","PS-Eden-Space","PS-Old-Gen","PS-Perm-Gen","PS-Survivor-Space"};
		long bytestoMB = 1048576;
		JSONObject json=null;
		try {
			jsonObj = new JSONObject(webContent);
			json=APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj,"gauges");
			memoryPools = doc.createElement("TABULAR");
			memoryPools.setAttribute("tableName", "memoryPools");
			Element appRow = doc.createElement("Row");
			Util.addRowElement(doc, appRow, "poolName");
			Util.addRowElement(doc, appRow, "max");
			Util.addRowElement(doc, appRow, "committed");
			Util.addRowElement(doc, appRow, "initial");
			Util.addRowElement(doc, appRow, "used");
			Util.addRowElement(doc, appRow, "utilization");
			memoryPools.appendChild(appRow);
			for (int i = 0; i < memPools.length; i++) {
				appRow = doc.createElement("Row");
				Util.addRowElement(doc, appRow, memPools[i]);
				// Sizes use the same truncating division by 1048576 as getOtherMetrics.
				// Utilization is the raw usage gauge.
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.pools."+memPools[i]+".max"),"value")/bytestoMB+"");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.pools."+memPools[i]+".committed"),"value")/bytestoMB+"");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.pools."+memPools[i]+".init"),"value")/bytestoMB+"");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.pools."+memPools[i]+".used"),"value")/bytestoMB+"");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,"jvm.pools."+memPools[i]+".usage"),"value")+"");
				memoryPools.appendChild(appRow);
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getMemoryPools(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/metrics/master/json"+ " | webContent= " + webContent);
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
	}
    
    /**
     * Copies every responseMap entry onto rootNode as an attribute, writing "" for null values.
     * Because attributes are keyed by name, the HashMap's iteration order does not affect the
     * result. The three tables are then attached in the fixed order workers, apps, memory pools.
     */
    private void constructResponseXML() {
        try {
            Iterator it = responseMap.entrySet().iterator();
            
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                rootNode.setAttribute(pair.getKey() + "", (pair.getValue() != null) ? (pair.getValue() + "") : "");
            }
            rootNode.appendChild(workerDetails);
            rootNode.appendChild(appDetails);
            rootNode.appendChild(memoryPools);
        } catch (Exception ex) {
        	EUMLog.log("ApacheSparkMasterEUMDatacollector: constructResponseXML(): Exception: "+ ex.getMessage() + " | URL: "+hostportURL+" rootNode: "+ rootNode.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }
    
    /**
     * A separate entry point that lists only workers whose state is "ALIVE". It clones props only
     * to supply credentials. The URL comes from hostportURL, which only an earlier getConnection
     * on this instance assigns. The three lists are parallel, so index i refers to the same worker
     * in each. The values are Lists, not Strings, so callers must read them with get, because
     * Properties.getProperty returns null for non-String values.
     */
    public Properties getWorkerNodes(Properties props) {
    	property = (Properties) props.clone();
        String webContent = "";
        JSONArray workerArray = new JSONArray();
		JSONObject json = new JSONObject();
		Properties workerNodes = new Properties();
		List <String> workerHosts = new ArrayList <String>();
		List <String> workerPorts = new ArrayList<String>();
		List <String> workerDisplayNames = new ArrayList<String>();
		String host = "",webUIAddress="";
		int port=0;
		try {
				setProperties(hostportURL,"/json");
				webContent = APIDatacollectorUtil.getRestAPIResult(config); // GET WORKERS DETAILS FROM /JSON URL
				jsonObj = new JSONObject(webContent);
				workerArray = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj,"workers");
				for (int i = 0; i < workerArray.length(); i++) {
					json = (JSONObject) workerArray.get(i);
					if(APIDatacollectorUtil.getStringfromJSON(json,"state").equals("ALIVE")) {
						host = APIDatacollectorUtil.getStringfromJSON(json,"host");
						webUIAddress = APIDatacollectorUtil.getStringfromJSON(json,"webuiaddress");
						// Format: http://host:port, the port follows the last ":"
						try {
							port = Integer.parseInt(webUIAddress.substring(webUIAddress.lastIndexOf(":")+1));
						}catch(NumberFormatException e) {
							port=0;
							EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerNodes():"+ e.getMessage() + " | URL: " + hostportURL + "/json " + " | webUIAddress: " + webUIAddress.toString());
							e.printStackTrace();
						}
						// Workers with no usable port or an empty host are skipped, which keeps
						// the three lists the same length.
						if(port<=0 || "".equals(host)) { continue; }
						workerHosts.add(host);
						workerPorts.add(port+"");
						// For example, host "w1" and port 8081 give "Worker_w1_8081".
						workerDisplayNames.add("Worker_"+host+"_"+port);
					}
				}
			} catch (Exception e) {
				EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerNodes():" + e.getMessage() + " | URL: " + hostportURL + "/json " + " | webContent: " + webContent.toString());
				e.printStackTrace();
			}
	        workerNodes.put("workerHosts", workerHosts);
	        workerNodes.put("workerPorts", workerPorts);
	        workerNodes.put("workerDisplayNames", workerDisplayNames);
	        return workerNodes;
    }
    /**
     * Rewrites the shared config for a request to hosturl plus restApiURL, with fixed values for
     * the remaining keys. If UserName is absent, both credentials are set to "" in the cloned
     * property. This matters because Hashtable rejects null values, so a null passed to config.put
     * would throw. A Password missing while UserName is set is sent as "".
     */
    private void setProperties(String hosturl, String restApiURL) {
        String asURI = hosturl+restApiURL;
        
        config.put("mt", "URL");
        config.put("mn", "as");
        config.put("a", asURI);
        config.put("hn", "asHeader");
        config.put("hv", "asValue");
        config.put("webContent", "yes");
        config.put("returnRespStr", "true");
        
        if ((String) property.get("UserName") == null) {
            property.setProperty("UserName", "");
            property.setProperty("Password", "");
        }
        config.put("un", (String) property.get("UserName"));
        config.put("ps", property.getProperty("Password", ""));
    }
}
