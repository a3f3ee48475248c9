/*
 * Collects health and performance data from a Spark standalone master over HTTP and returns it as
 * attributes and tables built on one DOM root element. A run first builds a fresh document, then
 * fetches the master's /json endpoint to check that it is reachable and to time it. If that
 * succeeds, it reads cluster totals, workers and running applications from that response, then
 * fetches /metrics/master/json for JVM, garbage-collection, Hive catalog and code-generation
 * figures plus per-pool memory. Every step reports problems by writing status and message-key
 * attributes onto the shared root node instead of throwing. discover() does only the connection
 * check, and getWorkerNodes() lists the workers that report the ALIVE state.
 */
package com.calvodex.eum.apachespark.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances keep state between calls: config, responseMap and sparkMap are never cleared here, so
 * keys from an earlier run on the same instance stay unless a later run overwrites them.
 */
public class ApacheSparkMasterEUMDatacollector implements DataCollectorInterface {

	/**
	 * Points at the caller's own Properties once discover() runs, so keys written to it are
	 * visible to that caller.
	 */
	Properties returnProps = new Properties();
	/**
	 * Gathers scalar metrics from both endpoints; constructResponseXML turns each entry into a
	 * root attribute.
	 */
	private Map<String, Object> responseMap = new HashMap<>();
	private Element rootNode;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Properties property;
	private HashMap<String, String> sparkMap = new HashMap<>();
	/**
	 * Request settings read by URLDataCollector and getRestAPIResult; setProperties rewrites the
	 * same keys before each request, so only the target URL differs between calls.
	 */
	private Hashtable<String, Object> config = new Hashtable<>();
	private HashMap<String, Object> hm = new HashMap<>();
	Element workerDetails;
	Element appDetails;
	Element memoryPools;
	/**
	 * Set by getConnection; getWorkerNodes reads it without setting it, so it is the empty string
	 * until a connection attempt has run.
	 */
	private String hostportURL = "";
	private JSONObject jsonObj = null;
	/**
	 * Holds the /json body after getConnection and is replaced by the metrics body in
	 * getPerformanceData.
	 */
	private String webContent = "";
	URLDataCollector urlDC = new URLDataCollector();

	/**
	 * The root node must exist before getConnection, because every outcome of that method writes
	 * attributes onto it; on failure the stored message key is copied into the "error" entry.
	 */
	public Properties discover(Properties props) {
		returnProps = props;
		try {
			createDocument();
			boolean conn = getConnection(returnProps);
			if (!conn) {
				returnProps.put("authentication", "failed");
				returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
				return returnProps;
			} else {
				returnProps.put("authentication", "passed");
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: discover(): Exception: " + e.getMessage() + "\nURL = " + hostportURL + "/json");
			e.printStackTrace();
			returnProps.put("authentication", "failed");
			returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
		}
		return returnProps;
	}

	/**
	 * Starts a new document with a "DC" root on each run, so attributes and tables from a previous
	 * run on this instance are dropped.
	 */
	private void createDocument() {
		try {
			docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);

		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: createDocument(): Exception : " + e.getMessage()
					+ " Hostport:" + hostportURL + "doc: " + doc.toString() + "rootNode: " + rootNode.toString());
			e.printStackTrace();
		}

	}

	/**
	 * The clone must happen before setProperties, which reads and may add credential defaults to
	 * property; adding them to the copy leaves the caller's Properties untouched.
	 */
	private boolean getConnection(Properties props) {
		property = (Properties) props.clone();
		hostportURL = APIDatacollectorUtil.getHostPortURL(props);
		setProperties(hostportURL, "/json");
		long currTime = System.currentTimeMillis();
		// Stays 0 if "responsecode" is missing or not a number, which sends the flow to the
		// generic unable-to-connect branch.
		int responseCode = 0;
		try {
			urlDC = new URLDataCollector();
			hm = urlDC.startDatacollection(config);

			try {
				responseCode = Integer.parseInt((String) hm.get("responsecode"));
			} catch (Exception ex) {
				EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection() URL = " + hostportURL + "/json | Error :" + ex.getMessage() + "HashMap from URL DataCollector: " + hm.toString());
				ex.printStackTrace();
			}
			// Each non-200 code maps to its own message key: 400 and 404 to their discovery
			// errors, 401 to the login failure, and any other code, including 0, to
			// unable-to-connect; all set availability 1 and return false.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL
							+ "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error400");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL
							+ "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error404");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL
							+ "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "webclient.login.loginfailed.message");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				} else {
					EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL
							+ "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message",
							"am.webclient.discovery.agent.unabletoconnect.message");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
			}

			// Reached only on 200. If the body is not valid JSON, the JSONObject constructor
			// throws and the outer catch records the authentication message key.
			webContent = (String) hm.get("htmlresponse");
			jsonObj = new JSONObject(webContent);
			if (!(jsonObj.has("status"))) /* A 200 response without a status field is not a Spark master REST response */ {
				EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL
						+ "/json | ResponseCode: " + responseCode + " hm: " + hm.toString());
				rootNode.setAttribute("script_health", "1");
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.apachespark.discovery.error200");
				rootNode.setAttribute("custom_dc_error_code", "error");
				return false;
			}

		} catch (Exception ex) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Exception: " + ex.getMessage() + " Host: "
					+ hostportURL + "/json |  ResponseCode: " + responseCode + " hm: " + hm.toString());
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.host.authentication.text2");
			rootNode.setAttribute("custom_dc_error_code", "error");
			return false;
		}
		// The time covers the fetch, the parse and the status check, e.g. a start at 1000 ms and
		// an end at 1250 ms is stored as "250".
		long respTime = System.currentTimeMillis() - currTime;
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", respTime + "");
		return true;
	}

	// The type → class dispatch hands on the monitor's configuration as a Hashtable
	public HashMap startDatacollection(Hashtable config) {
		// putAll copies every entry, so the Properties overload below sees the same keys as the
		// incoming Hashtable.
		Properties props = new Properties();
		props.putAll(config);
		return startDatacollection(props);
	}

	/**
	 * Whatever happens, the document is handed to Util.getReponseInMap together with sparkMap, and
	 * sparkMap is returned, so failures reach the caller through the error attributes.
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
			EUMLog.log("ApacheSparkMasterEUMDatacollector: startDatacollection(): Host: " + hostportURL + "/json | "
					+ "Exception: " + ex.getMessage());
			ex.printStackTrace();
			// cc tells whether the connection check had passed: after a pass the failure is marked
			// as a response error with availability 0; otherwise availability 1 and the
			// exception's own message are stored.
			if (cc) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			} else {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message", ex.getMessage());
			}
			rootNode.setAttribute("custom_dc_error_code", "error");
		}
		Util.getReponseInMap(doc, sparkMap);
		return sparkMap;
	}

	/**
	 * Order matters: the worker and app tables are built from the /json body still held in
	 * webContent before that field is replaced by the metrics response, which getOtherMetrics and
	 * getMemoryPools then both parse.
	 */
	private void getPerformanceData() {
		try {

			getWorkerAndAppDetails(webContent);/*webContent is the /json response read in getConnection()*/
			setProperties(hostportURL, "/metrics/master/json");/*set config*/
			webContent = APIDatacollectorUtil.getRestAPIResult(config); /*getRestAPIResult() fetches response from REST API*/
			// The flag is true, so the master gauges are read, and its "activeApps" value replaces
			// the count that getWorkerAndAppDetails stored earlier.
			responseMap = getOtherMetrics(webContent, responseMap, true);
			getMemoryPools(webContent);
			constructResponseXML();
		} catch (Exception ex) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getPerformanceData(): Exception: " + ex.getMessage()
					+ " responseMap: " + responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
	}

	/*
	 * 	Reads the cluster totals from the /json response into responseMap
	 * 	and builds the worker and application tables.
	 * */
	private void getWorkerAndAppDetails(String webContent) {
		/*Declare Variables*/
		String masterURL = "";
		// Each total keeps its zero default if parsing fails partway, and the responseMap writes
		// after the try always run, so a failed parse still yields every key.
		int totalCores = 0;
		int usedCores = 0;
		int activeApps = 0;
		int completedApps = 0;
		float totalMemory = 0; // in GB
		float usedMemory = 0; // in GB
		float usedMemoryPercent = 0;
		float MBtoGB = 1024.0F;
		try {
			jsonObj = new JSONObject(webContent);/*Convert webContent to jsonObj*/
			masterURL = APIDatacollectorUtil.getStringfromJSON(jsonObj, "url");
			totalCores = APIDatacollectorUtil.getIntfromJSON(jsonObj, "cores");
			usedCores = APIDatacollectorUtil.getIntfromJSON(jsonObj, "coresused");
			// The master reports memory in MB; dividing by 1024 gives GB, e.g. 4096 becomes 4.0
			// and a memoryused of 1536 becomes 1.5.
			totalMemory = APIDatacollectorUtil.getFloatfromJSON(jsonObj, "memory") / MBtoGB; // in GB
			usedMemory = APIDatacollectorUtil.getFloatfromJSON(jsonObj, "memoryused") / MBtoGB; // in GB
			activeApps = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "activeapps").length();
			completedApps = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "completedapps").length();

			// The guard avoids dividing by zero; with the numbers above, 1.5 / 4.0 * 100 gives
			// 37.5.
			if (totalMemory > 0) {
				usedMemoryPercent = (usedMemory / totalMemory) * 100;
			}
			
			// The worker and app tables are built before the totals are written, and their
			// elements are kept in fields for constructResponseXML to attach later.
			getWorkerDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "workers"));
			getAppDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "activeapps"));

		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerAndAppDetails(): Exception: "
					+ e.getMessage() + " | RestAPI: " + hostportURL + "/json | webContent= " + webContent);
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
		responseMap.put("masterURL", masterURL);
		responseMap.put("totalCores", totalCores + "");
		responseMap.put("usedCores", usedCores + "");
		// Only totalMemory is rounded to two decimals; usedMemory and the percentage are stored at
		// full float precision.
		responseMap.put("totalMemory", new DecimalFormat("#.##").format(totalMemory));
		responseMap.put("usedMemory", usedMemory + "");
		responseMap.put("usedMemoryPercent", usedMemoryPercent + "");
		responseMap.put("activeApps", activeApps + "");
		responseMap.put("completedApps", completedApps + "");
	}

	/*Builds the DOM table for worker details*/
	private void getWorkerDetails(JSONArray workerArray) {
		// The first Row holds column names, and every later Row gives values in that same order,
		// one per worker.
		double totMem = 0, usedMem = 0, usedPercent = 0;
		long lastHeartBeatTime = 0;
		long currentTime = System.currentTimeMillis();
		long MBtoGB = 1024L;
		
		JSONObject json;
		Element workerRow;
		try {
			/*dom elements*/
			workerDetails = doc.createElement("TABULAR");
			workerDetails.setAttribute("tableName", "workerDetails");
			
			workerRow = doc.createElement("Row");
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

				totMem = APIDatacollectorUtil.getDoublefromJSON(json, "memory");
				usedMem = APIDatacollectorUtil.getDoublefromJSON(json, "memoryused");
				// The percentage is only computed when the worker reports positive memory, else it is 0.
				usedPercent = 0;
				if (totMem > 0)
					usedPercent = (usedMem / totMem) * 100;

				lastHeartBeatTime = APIDatacollectorUtil.getLongfromJSON(json, "lastheartbeat");
				// For example, a current time of 10000 ms and a lastheartbeat of 4500 give 5500
				// ms, stored as 5; a heartbeat later than the current time is stored as -1.
				long timeSinceLastHeartBeat = (currentTime - lastHeartBeatTime);
				if (timeSinceLastHeartBeat >= 0) {
					timeSinceLastHeartBeat = timeSinceLastHeartBeat / 1000L;/*seconds since the last heartbeat*/
				} else {
					timeSinceLastHeartBeat = -1;
				}
						
				workerRow = doc.createElement("Row");
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "id"));
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "webuiaddress"));
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "coresused"));
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "coresfree"));
				// Used memory is divided as a double, so 1536 MB becomes 1.5, while free memory
				// below is a long divided by 1024L and truncates, so 1536 becomes 1.
				Util.addRowElement(doc, workerRow, (usedMem / 1024.0) + "");
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getLongfromJSON(json, "memoryfree") / MBtoGB + "");
				Util.addRowElement(doc, workerRow, usedPercent + "");
				Util.addRowElement(doc, workerRow, timeSinceLastHeartBeat + "");
				Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "state"));
				workerDetails.appendChild(workerRow);
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerDetails(): Exception: " + e.getMessage()
					+ " | RestAPI: " + hostportURL + "/json | workerArray= " + workerArray.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
	}

	/*Builds the DOM table for application details*/
	private void getAppDetails(JSONArray appArray) {
		// Builds the running-application table in the same header-then-rows layout as the worker
		// table.
		double duration = 0, MBtoGB = 1024.0;
		JSONObject json;
		Element appRow;
		try {
			/*dom elements*/
			appDetails = doc.createElement("TABULAR");
			appDetails.setAttribute("tableName", "appDetails");

			appRow = doc.createElement("Row");
			Util.addRowElement(doc, appRow, "appId");
			Util.addRowElement(doc, appRow, "appName");
			Util.addRowElement(doc, appRow, "appUser");
			Util.addRowElement(doc, appRow, "memoryPerSlave");
			Util.addRowElement(doc, appRow, "duration");
			Util.addRowElement(doc, appRow, "appState");
			appDetails.appendChild(appRow);
			
			for (int i = 0; i < appArray.length(); i++) {
				json = (JSONObject) appArray.get(i);

				// The long is widened to double; a non-negative value such as 90000 ms becomes 1.5
				// minutes, and a negative value is passed on unchanged.
				duration = APIDatacollectorUtil.getLongfromJSON(json, "duration");
				if (duration >= 0)
					duration = duration / 60000.0;/*minutes*/

				appRow = doc.createElement("Row");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "id"));
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "name"));
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "user"));
				Util.addRowElement(doc, appRow,
						APIDatacollectorUtil.getDoublefromJSON(json, "memoryperslave") / MBtoGB + "");
				Util.addRowElement(doc, appRow, duration + "");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "state"));
				appDetails.appendChild(appRow);
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getAppDetails(): Exception: " + e.getMessage()
					+ " | RestAPI: " + hostportURL + "/json | appArray= " + appArray.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
	}

	/* This method gets all other metrics from /metrics/master/json */
	Map<String, Object> getOtherMetrics(String webContent, Map<String, Object> responseMap, boolean isMaster) {
		// Reads the metrics body in three sections, gauges, counters and histograms, and adds flat
		// keys to the given map; isMaster controls whether the master-only gauges are read.
		double max = 0, used = 0, usage = 0;
		long bytestoMB = 1048576L;
		long bytestoGB = 1073741824L;

		JSONObject json = new JSONObject();
		JSONObject percentileJson = new JSONObject();

		try {/*jsonObj is a mix of gauges, counters and histograms; each section is read separately*/
			
			jsonObj = new JSONObject(webContent);

			json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "gauges");
			// sinkEnabled is "Yes" when at least one of the three JVM max gauges is present.
			if (json.has("jvm.total.max") || json.has("jvm.heap.max") || json.has("jvm.non-heap.max"))
				responseMap.put("sinkEnabled", "Yes");
			else
				responseMap.put("sinkEnabled", "No");
			responseMap.put("markSweepCount", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.PS-MarkSweep.count"), "value") + "");
			responseMap.put("markSweepTime", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.PS-MarkSweep.time"), "value") + "");
			responseMap.put("scavengeCount", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.PS-Scavenge.count"), "value") + "");
			responseMap.put("scavengeTime", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.PS-Scavenge.time"), "value") + "");
			// Heap and non-heap byte values are divided as longs by 1048576, so they truncate to
			// whole MB, e.g. 536870912 becomes 512.
			responseMap.put("maxHeap", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.heap.max"), "value") / bytestoMB + "");
			responseMap.put("initHeap", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.heap.init"), "value") / bytestoMB + "");
			responseMap.put("committedHeap", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.heap.committed"), "value") / bytestoMB + "");
			responseMap.put("usedHeap",
					APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.used"),
							"value") / bytestoMB + "");
			responseMap.put("usedHeapPercent",
					APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.usage"),
							"value") + "");
			responseMap.put("maxNonHeap", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.non-heap.max"), "value") / bytestoMB + "");
			responseMap.put("initNonHeap", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.non-heap.init"), "value") / bytestoMB + "");
			responseMap.put("committedNonHeap", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
					json, "jvm.non-heap.committed"), "value") / bytestoMB + "");
			responseMap.put("usedNonHeap",
					APIDatacollectorUtil.getLongfromJSON(
							APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.used"), "value") / bytestoMB + "");
			responseMap.put("usedNonHeapPercent",
					APIDatacollectorUtil.getDoublefromJSON(
							APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.usage"), "value") + "");
			
			max = APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.total.max"), "value");
			used =APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.total.used"), "value");
			// Units are converted only when max is positive, and used only when both are positive;
			// e.g. max 2147483648 and used 1073741824 give usage 0.5, used 1024 MB and max 2 GB,
			// all formatted to at most two decimals.
			if(max > 0) {
				if(used > 0) {
					usage = used / max;
					used = used/bytestoMB;
				}
				max = max/bytestoGB;
			}
			responseMap.put("maxJVM", new DecimalFormat("#.##").format(max));
			responseMap.put("initJVM", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"jvm.total.init"), "value") / bytestoMB + "");
			responseMap.put("committedJVM", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
					json, "jvm.total.committed"), "value") / bytestoMB + "");
			responseMap.put("usedJVM", new DecimalFormat("#.##").format(used));
			responseMap.put("usedJVMPercent", new DecimalFormat("#.##").format(usage));
			
			

			// These gauges are read only when the caller passes isMaster true, and activeApps here
			// replaces any earlier value under that key.
			if (isMaster) {
				responseMap.put("aliveWorkers", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"master.aliveWorkers"), "value") + "");
				responseMap.put("activeApps", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"master.apps"), "value") + "");
				responseMap.put("waitingApps", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"master.waitingApps"), "value") + "");

				responseMap.put("totalWorkers", APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
						json, "master.workers"), "value") + "");
			}
			
			/*from counters*/

			json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "counters");
			/*Hive catalog counters from metrics/master*/
			responseMap.put("fileCacheHits", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
					"HiveExternalCatalog.fileCacheHits"), "count") + "");
			responseMap.put("filesDiscovered", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
					json, "HiveExternalCatalog.filesDiscovered"), "count") + "");
			responseMap.put("hiveClientCalls", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
					json, "HiveExternalCatalog.hiveClientCalls"), "count") + "");
			responseMap.put("parallelListingJobCount", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
					json, "HiveExternalCatalog.parallelListingJobCount"), "count") + "");
			responseMap.put("partitionsFetched", APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(
					json, "HiveExternalCatalog.partitionsFetched"), "count") + "");
			/*from histograms*/
			json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "histograms");
			percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.compilationTime");
			responseMap.put("compilationTimeMean", APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean") + "");
			responseMap.put("compilationCount", APIDatacollectorUtil.getLongfromJSON(percentileJson, "count") + "");
			percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.generatedClassSize");
			responseMap.put("generatedClassSizeMean", APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean") + "");
			responseMap.put("generatedClassCount", APIDatacollectorUtil.getLongfromJSON(percentileJson, "count") + "");
			percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.generatedMethodSize");
			responseMap.put("generatedMethodSizeMean", APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean") + "");
			responseMap.put("generatedMethodCount", APIDatacollectorUtil.getLongfromJSON(percentileJson, "count") + "");
			percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.sourceCodeSize");
			responseMap.put("sourceCodeSizeMean", APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean") + "");
			responseMap.put("sourceCodeCount", APIDatacollectorUtil.getLongfromJSON(percentileJson, "count") + "");
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getOtherMetrics(): Exception: " + e.getMessage()
					+ " | RestAPI: " + hostportURL + "/metrics/master/json | webContent= " + webContent);
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
		return responseMap;
	}

	/**
	 * Adds one row per pool for the five fixed pool names, reading the gauge keys
	 * "jvm.pools.<name>.max", ".committed", ".init", ".used" and ".usage".
	 */
	private void getMemoryPools(String webContent) {
		String[] memPools = { "Code-Cache", "PS-Eden-Space", "PS-Old-Gen", "PS-Perm-Gen", "PS-Survivor-Space" };
		long bytestoMB = 1048576L;

		JSONObject json = new JSONObject();
		Element appRow;

		try {
			jsonObj = new JSONObject(webContent);
			json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "gauges");

			/*dom elements*/
			memoryPools = doc.createElement("TABULAR");
			memoryPools.setAttribute("tableName", "memoryPools");

			appRow = doc.createElement("Row");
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
				// Byte values truncate to whole MB through long division, as with the heap
				// figures; utilization is the raw usage value.
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"jvm.pools." + memPools[i] + ".max"), "value") / bytestoMB + "");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"jvm.pools." + memPools[i] + ".committed"), "value") / bytestoMB + "");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"jvm.pools." + memPools[i] + ".init"), "value") / bytestoMB + "");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"jvm.pools." + memPools[i] + ".used"), "value") / bytestoMB + "");
				Util.addRowElement(doc, appRow, APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json,
						"jvm.pools." + memPools[i] + ".usage"), "value") + "");
				memoryPools.appendChild(appRow);
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getMemoryPools(): Exception: " + e.getMessage()
					+ " | RestAPI: " + hostportURL + "/metrics/master/json | webContent= " + webContent);
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
		
	}

	/*constructs XML for DC communication, with DOM elements and tabular data*/
	/* Interate over response map and put them as XML attributes in rootnode */
	private void constructResponseXML() {
		// Every responseMap entry becomes a root attribute, with a null value written as the empty
		// string; the three tables are then attached in the order workers, apps, memory pools.
		try {
			Iterator it = responseMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				rootNode.setAttribute("" + pair.getKey(), pair.getValue() != null ? pair.getValue() + "" : "");
			}
			rootNode.appendChild(workerDetails);
			rootNode.appendChild(appDetails);
			rootNode.appendChild(memoryPools);
		} catch (Exception ex) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: constructResponseXML(): Exception: " + ex.getMessage()
					+ " | URL: " + hostportURL + " rootNode: " + rootNode.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
			rootNode.setAttribute("custom_dc_error_code", "error");

			ex.printStackTrace();
		}
	}

	/**
	 * Discovers the alive worker hosts and web UI ports from the master's /json response.
	 */
	public Properties getWorkerNodes(Properties props) {/*Constructs workernode properties*/
		// Sends its request to the hostportURL set by the last getConnection on this instance, so
		// one connection attempt has to run first for a real host to be used.
		property = (Properties) props.clone();
		String webContent = "";
		JSONArray workerArray = new JSONArray();
		JSONObject json = new JSONObject();
		Properties workerNodes = new Properties();
		List<String> workerHosts = new ArrayList<>();
		List<String> workerPorts = new ArrayList<>();
		List<String> workerDisplayNames = new ArrayList<>();
		String host = "";
		String webUIAddress = "";
		int port = 0;

		try {
			setProperties(hostportURL, "/json");
			webContent = APIDatacollectorUtil.getRestAPIResult(config);

			jsonObj = new JSONObject(webContent);
			workerArray = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "workers"); /*FOR getting workers:*/

			// A worker is listed only if its state is ALIVE, its host is non-empty and a positive
			// port can be parsed, so the three lists always stay the same length and in the same
			// order.
			for (int i = 0; i < workerArray.length(); i++) {
				json = (JSONObject) workerArray.get(i);

				/*We only add worker nodes that are already in ALIVE state*/
				if (APIDatacollectorUtil.getStringfromJSON(json, "state").equals("ALIVE")) {
					host = APIDatacollectorUtil.getStringfromJSON(json, "host");
					webUIAddress = APIDatacollectorUtil.getStringfromJSON(json, "webuiaddress");
					try {
						port = Integer.parseInt(webUIAddress.substring(webUIAddress.lastIndexOf(":") + 1));
					} catch (NumberFormatException e) {
						port = 0;
						EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerNodes():" + e.getMessage() + " | URL: "
								+ hostportURL + "/json  | webUIAddress: " + webUIAddress.toString());
						e.printStackTrace();
					}
					if (port > 0 && !"".equals(host)) {
						workerHosts.add(host);
						workerPorts.add(port + "");
						workerDisplayNames.add("Worker_" + host + "_" + port);
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerNodes():" + e.getMessage() + " | URL: "
					+ hostportURL + "/json  | webContent: " + webContent.toString());
			e.printStackTrace();
		}
		// The lists are stored even after a failure, so the caller gets empty lists rather than
		// missing keys.
		workerNodes.put("workerHosts", workerHosts);
		workerNodes.put("workerPorts", workerPorts);
		workerNodes.put("workerDisplayNames", workerDisplayNames);
		return workerNodes;
	}

	/**
	 * The full request URL is the host URL plus the endpoint path, e.g. "/json" or
	 * "/metrics/master/json".
	 */
	private void setProperties(String hosturl, String restApiURL) {
		String asURI = hosturl + restApiURL;
		config.put("mt", "URL");
		config.put("mn", "as");
		config.put("a", asURI);
		config.put("hn", "asHeader");
		config.put("hv", "asValue");
		config.put("webContent", "yes");
		config.put("returnRespStr", "true");
		// Missing credentials become empty strings, which keeps null values away from the
		// Hashtable, which rejects them; the password also falls back to empty when only the user
		// name is set.
		if (property.get("UserName") == null) {
			property.setProperty("UserName", "");
			property.setProperty("Password", "");
		}
		config.put("un", (String)property.get("UserName"));
		config.put("ps", property.getProperty("Password", ""));
	}
}
