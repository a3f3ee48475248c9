/*
 * Collects health and performance figures from an Apache Solr server through its HTTP admin
 * endpoints and reports them as attributes and tables on an in-memory XML document.
 * startDatacollection builds a fresh DC root element and runs a connectivity check against the
 * cores endpoint. When the check passes, getPerformanceData finds the deployment mode, lists the
 * cores into coreNodesMap and fills each core's map from several mbeans and system endpoints. It
 * then writes the server-wide values from responseMap onto the root and turns the per-core maps
 * into cores and cache tables. Every request goes through setProperties, which rewrites one shared
 * config table, so requests run strictly one after another. discover runs only the connectivity
 * check.
 */
package com.calvodex.eum.apacheSolr.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An instance keeps per-run state in fields. responseMap, coreNodesMap and leadCoreList are
 * created once per instance and are only ever added to, so entries from an earlier run on the same
 * instance remain unless a later run overwrites them.
 */
public class ApacheSolrEUMDataCollector implements DataCollectorInterface {

	/**
	 * Holds server-wide values keyed by attribute name. constructResponseXML copies each entry
	 * onto the root element, writing a null value as an empty string.
	 */
	private Map<String, Object> responseMap = new HashMap<String, Object>();
	/**
	 * The DC element made by createDocument. Almost every step writes script_availability,
	 * custom_dc_error_message and custom_dc_error_code on it, so createDocument must run before
	 * getConnection or any collection step.
	 */
	private Element rootNode;
	private DocumentBuilderFactory docBuilderFactory;
	private DocumentBuilder docBuilder;
	/**
	 * Document that owns rootNode. startDatacollection flattens it into apacheSolrMap through
	 * Util.getReponseInMap once collection ends.
	 */
	private Document doc;
	/**
	 * Result map returned by startDatacollection, filled from doc after every run, including
	 * failed runs.
	 */
	private HashMap<String, String> apacheSolrMap = new HashMap<String, String>();

	// URL configuration and data collection objects
	private Hashtable<String, Object> config = new Hashtable<String, Object>();
	/**
	 * Holds the map from the latest URLDataCollector call. Each request replaces it, and callers
	 * read the body from its "htmlresponse" entry or the status document from its "xmlResponse"
	 * entry.
	 */
	private HashMap<String, Object> hm = new HashMap<String, Object>();
	private Map<String, String> coresMap = new HashMap<String, String>();
	/**
	 * Body of the latest response fetched through getRestAPIResult or the methods that call
	 * URLDataCollector directly.
	 */
	private String webContent = new String();
	/**
	 * Status document returned by the connectivity check. It is parsed only to read the
	 * responseCode attribute of its root element.
	 */
	private String xmlResponse = new String();
	/**
	 * HTTP status parsed in getConnection. Only 200 lets the check go on to the body test.
	 */
	int responseCode;
	private static String hostportURL = "";

	// Apache Solr configuration variables
	private static String avlProcessors = "";
	private String resourceID = "";
	private JSONArray jsonAry = null;
	/**
	 * Scratch object that nearly every parse step reassigns from a fresh parse before reading it.
	 * No method depends on the value another method left in it.
	 */
	private JSONObject jsonObj = null;
	private JSONObject objects = null;
	/**
	 * This is shared between getReplicationData, which writes it, and getQueryHandlerInfo, which
	 * copies it into the core map. getReplicationData resets it to "0" for each core.
	 */
	private String replicationRequest = "0";
	/**
	 * Either "cloud" or "standalone", set by getDeployementMode. getCores and
	 * getJVMConfigurationInfo branch on it, and getCores takes the standalone path for any other
	 * value, including the initial empty string. It is static, so it is shared across instances.
	 */
	private static String solrDeployementMode = "";
	// Apache Solr XML node objects

	Element coresNode;
	/**
	 * coresNode and cacheNode are the two TABULAR elements that createTable fills and appends to
	 * rootNode.
	 */
	Element cacheNode;

	/**
	 * Collector shared by getRestAPIResult. getConnection, getConfigurationData,
	 * getSolrConfigurationInfo and getJVMConfigurationInfo create their own local collectors
	 * instead, but every collector reads the same config table.
	 */
	URLDataCollector urlDC = new URLDataCollector();
	/**
	 * Counters that getCores writes into responseMap. Only the standalone path resets them to zero
	 * before counting. The cloud path adds to them through getTotalCoreAndLeader.
	 */
	private int totalCore;
	private int activeCore;
	private int leadCore;
	/**
	 * Names of cloud replicas that carry a leader property, added whether the property says true
	 * or not.
	 */
	private List<String> leadCoreList = new ArrayList<String>();
	/**
	 * Maps each core name to that core's metric map. getCores supplies the keys, the per-core
	 * methods in getPerformanceData fill the values, and createTable reads them. Because it is a
	 * HashMap, table row order follows hash order.
	 */
	private Map<String, Map<String, String>> coreNodesMap = new HashMap<String, Map<String, String>>();
	/**
	 * Maps a resourceid to its CPU baseline, holding ProcessCpuTime and CollectionTime (wall-clock
	 * ms) as Long values. It is static, so baselines persist across instances and across runs for
	 * getCPUPercentage.
	 */
	private static HashMap<String, HashMap> oldData = new HashMap<String, HashMap>();
	/**
	 * The properties passed to getConnection. setProperties reads UserName and Password from it
	 * and may add empty ones to it, so the caller's object is changed.
	 */
	private Properties property;

	/**
	 * Runs only the connectivity check and reports the outcome on the same mdis it receives and
	 * returns. It sets "authentication" to passed or failed and, on failure, sets "error" to the
	 * message key that getConnection left on the root.
	 */
	public Properties discover(Properties mdis) {
		try {
			// createDocument must come first because getConnection writes its status attributes on
			// rootNode.
			createDocument();
			boolean conn = getConnection(mdis);
			if (conn == false) {
				EUMLog.log("ApacheSolrEUMDataCollector:discover() "
						+ "Authentication got failed. " + "URL = "
						+ mdis.get("HostName") + ":" + mdis.get("Port")
						+ "/solr/admin/cores?wt=json");
				mdis.put("authentication", "failed");
				mdis.put("error",
						rootNode.getAttribute("custom_dc_error_message"));
				return mdis;
			}
			mdis.put("authentication", "passed");
		} catch (Exception e) {
			EUMLog.log("Exception in discover()." + "URL = "
					+ mdis.get("HostName") + ":" + mdis.get("Port")
					+ "/solr/admin/cores?wt=json " + " Exception msg = "
					+ e.getMessage());
			e.printStackTrace();
			mdis.put("authentication", "failed");
			// This catch also handles exceptions thrown by hostURL, which runs outside
			// getConnection's try. For example, a missing or non-numeric Port throws
			// NumberFormatException before any attribute is set. DOM getAttribute then returns an
			// empty string, so "error" is stored as empty.
			mdis.put("error", rootNode.getAttribute("custom_dc_error_message"));
		}
		return mdis;
	}

	/**
	 * Replaces doc and rootNode with a new document whose only child is an empty DC element, so
	 * each run starts with no attributes. On failure the exception is logged and the old fields
	 * are left as they were.
	 */
	private void createDocument() {
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log("ApacheSolrEUMDataCollector: Exception in createDocument()."
					+ " Exception msg = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the cores endpoint once and decides reachability. A status other than 200 maps 400,
	 * 404 and 401 to their own message keys, and anything else to an unable-to-connect key. Each
	 * of these sets script_availability to 1 and returns false. A 200 response whose body lacks
	 * "numDocs" also returns false. Otherwise the method records the elapsed time and returns
	 * true.
	 */
	private boolean getConnection(Properties mdis) {
		// This must happen before setProperties, which reads UserName and Password from property.
		property = mdis;
		hostportURL = hostURL(mdis);

		setProperties(hostportURL, "/solr/admin/cores?wt=json");
		// The timer covers the fetch, the status parse and the body check. For example, a start at
		// 1000 ms and an end at 1250 ms give script_responsetime "250".
		long currTime = System.currentTimeMillis();
		try {
			
			// check corresponding monitor is Up or not.
			
			URLDataCollector urlDC = new URLDataCollector();
			// The local collector reads this.config exactly as setProperties has just left it,
			// pointing at the cores endpoint.
			hm = urlDC.startDatacollection(this.config);
			xmlResponse = (String)hm.get("xmlResponse");
			
			try {
				// The parser rejects any DOCTYPE declaration and does not expand entity references
				// in the status string it reads.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xmlResponse));
				Document doc = builder.parse(is);
				Element docElement = doc.getDocumentElement();
				// A missing attribute yields an empty string, which parseInt rejects. The
				// exception is logged, and the status checks below then run on responseCode as it
				// stands.
				String tempCode= docElement.getAttribute("responseCode");
				responseCode=Integer.parseInt(tempCode);
			} catch (Exception exp) {
				exp.printStackTrace();
				EUMLog.log("ApacheSolrEUMDataCollector: getConnection() " + "URL = "
						+ hostportURL +"/solr/admin/cores?wt=json " + "| Exception :" + exp.getMessage());
			}

			if(responseCode != 200){
				
				// The 400 check stands apart from the 404/401/else chain, but every branch
				// returns, so the result is the same as one chain.
				if(responseCode==400){
					this.rootNode.setAttribute("script_availability", "1");
					this.rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error400");
					this.rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				if (responseCode == 404) {
					this.rootNode.setAttribute("script_availability", "1");
					this.rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error404");
					this.rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				else if (responseCode == 401) {
					this.rootNode.setAttribute("script_availability", "1");
					this.rootNode.setAttribute("custom_dc_error_message", "webclient.login.loginfailed.message");
					this.rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				else{
					EUMLog.log("ApacheSolrEUMDataCollector: getConnection() : response code returned for URL : "+hostportURL +"/solr/admin/cores?wt=json is "+responseCode);
					this.rootNode.setAttribute("script_availability", "1");
					this.rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.agent.unabletoconnect.message");
					this.rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				
			}
			
			// If the body is null, contains() throws NullPointerException. The outer catch handles
			// it and reports the authentication message key.
			webContent = (String) hm.get("htmlresponse");

			if (!webContent.contains("numDocs")) {
				EUMLog.log("ApacheSolrEUMDataCollector: getConnection() "
						+ "URL = " + hostportURL +"/solr/admin/cores?wt=json "
						+ "| The response doesn't contain 'numDocs'. "
						+ "So returing test credential as false");
				// Here the server answered 200 but the body is not a cores listing. script_health
				// is set to 1 while script_availability is set to 0.
				this.rootNode.setAttribute("script_health", "1");
				this.rootNode.setAttribute("script_availability", "0");
				this.rootNode.setAttribute("custom_dc_error_message",
						"am.webclient.discovery.solr.error200");
				this.rootNode.setAttribute("custom_dc_error_code", "error");
				return false;
			}
		} catch (Exception ex) {
			// Catches any other failure during the fetch or body check, such as a null body, and
			// reports the authentication message key with script_availability 1.
			ex.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: getConnection() ..."
					+ " with the URL= " + hostportURL +"/solr/admin/cores?wt=json."
					+ "  | Exception :" + ex.getMessage());
			this.rootNode.setAttribute("script_availability", "1");
			this.rootNode
					.setAttribute("custom_dc_error_message",
							"am.webclient.discovery.host.authentication.text2");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			return false;
		}
		long respTime = System.currentTimeMillis() - currTime;
		this.rootNode.setAttribute("script_availability", "0");
		this.rootNode.setAttribute("script_responsetime", respTime + "");
		return true;
	}

	/**
	 * The Hashtable must be a Properties, because the cast below throws ClassCastException for any
	 * other type. The catch records the exception message as script_message and
	 * custom_dc_error_message. The root is flattened into apacheSolrMap on every path, so failures
	 * reach the caller as attributes.
	 */
	@Override
	public HashMap startDatacollection(@SuppressWarnings("rawtypes") Hashtable hashtable) {
		try {

			createDocument();
			Properties args = new Properties();
			args = (Properties) hashtable;
			resourceID = (String) args.get("resourceid");
			// Performance collection runs only after a passing check. Otherwise the document
			// carries only the attributes that getConnection wrote.
			boolean cc = getConnection(args);
			if (cc) {
				getPerformanceData(args);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: startDatacollection() "
					+ "... after calling all method related for data collection ..."
					+ "URL= " + hostportURL + "/solr/admin/cores?wt=json "
					+ " | Exception :" + exc.getMessage());
			this.rootNode.setAttribute("script_availability", "1");
			this.rootNode.setAttribute("script_message", exc.getMessage());
			this.rootNode.setAttribute("custom_dc_error_message",
					exc.getMessage());
			this.rootNode.setAttribute("custom_dc_error_code", "error");
		}
		Util.getReponseInMap(doc, apacheSolrMap);
		EUMLog.log("DEBUG", "ApacheSolrEUMDataCollector: "
				+ "startDatacollection() : ApacheSolrMap : "
				+ apacheSolrMap.toString());
		return apacheSolrMap;
	}

	/**
	 * Builds two TABULAR elements, "cores" and "cache". Each starts with a header Row of column
	 * names and is followed by data rows. Cells are added in the same order as the header names,
	 * so a new column must be added at the same position in both the header array and the data
	 * row.
	 */
	public void createTable() {
		try {
			coresNode = doc.createElement("TABULAR");
			coresNode.setAttribute("tableName", "cores");
			Element coresRow = doc.createElement("Row");
			// Lists 39 column names. The data row below adds the core name followed by 38 map
			// values in exactly this order.
			String[] cores_displayNames = { "coreName", "HostName", "numdocs",
					"maxdocs", "deletedocs", "state", "leader",
					"searcherWarmupTime", "searchAvgResTime", "isMaster",
					"isSlave", "indexSize", "replicationEnabled", "usedMem",
					"freeMem", "Maximum", "committedVirtualMemorySize",
					"freePhysicalMemorySize", "freeSwapSpaceSize",
					"processCpuTime", "UsedPer", "FreePer", "selectRequest",
					"selecterror", "selecttimeout", "avgResTime",
					"replicationRequest", "updateRequest", "lukeRequest",
					"commits", "rollbacks", "optimizes", "adddocs",
					"deletedocsbyid","deletedocsbyquery","docsPending","errors","noOfTransLogs","transLogsTotalSize" };
			for (String columnName : cores_displayNames) {
				Util.addRowElement(doc, coresRow, columnName);
			}
			coresNode.appendChild(coresRow);

			cacheNode = doc.createElement("TABULAR");
			cacheNode.setAttribute("tableName", "cache");
			Element cacheRow = doc.createElement("Row");
			// Lists 8 cache columns, which match the 8 cells written for each cache row below.
			String[] cache_displayNames = { "coreName", "cacheName",
					"coreCacheName", "lookups", "hits", "hitRatio", "eviction",
					"cacheSize" };
			for (String columnName : cache_displayNames) {
				Util.addRowElement(doc, cacheRow, columnName);
			}
			cacheNode.appendChild(cacheRow);

			Element rowValue;
			Map<String, String> map = null;

			// Each map holds the keys put by getCoreInfo, getReplicationData, getJVMMemUsageInfo,
			// getQueryHandlerInfo, getCacheData and getUpdateHandlerInfo. Any key that no step put
			// comes back as null here.
			for (String key : coreNodesMap.keySet()) {
				map = coreNodesMap.get(key);
				rowValue = doc.createElement("Row");
				Util.addRowElement(doc, rowValue, key);
				Util.addRowElement(doc, rowValue, map.get("HostName"));
				Util.addRowElement(doc, rowValue, map.get("numdocs"));
				Util.addRowElement(doc, rowValue, map.get("maxdocs"));
				Util.addRowElement(doc, rowValue, map.get("deletedocs"));
				Util.addRowElement(doc, rowValue, map.get("state"));
				Util.addRowElement(doc, rowValue, map.get("leader"));
				Util.addRowElement(doc, rowValue, map.get("searcherWarmupTime"));
				Util.addRowElement(doc, rowValue, map.get("searchAvgResTime"));
				Util.addRowElement(doc, rowValue, map.get("isMaster"));
				Util.addRowElement(doc, rowValue, map.get("isSlave"));
				Util.addRowElement(doc, rowValue, map.get("indexSize"));
				Util.addRowElement(doc, rowValue,
						map.get("replicationEnabled"));
				Util.addRowElement(doc, rowValue, map.get("usedMem"));
				Util.addRowElement(doc, rowValue, map.get("freeMem"));
				Util.addRowElement(doc, rowValue, map.get("Maximum"));
				Util.addRowElement(doc, rowValue,
						map.get("committedVirtualMemorySize"));
				Util.addRowElement(doc, rowValue,
						map.get("freePhysicalMemorySize"));
				Util.addRowElement(doc, rowValue,
						map.get("freeSwapSpaceSize"));
				Util.addRowElement(doc, rowValue, map.get("processCpuTime"));
				Util.addRowElement(doc, rowValue, map.get("UsedPer"));
				Util.addRowElement(doc, rowValue, map.get("FreePer"));
				Util.addRowElement(doc, rowValue, map.get("selectRequest"));
				Util.addRowElement(doc, rowValue, map.get("selecterror"));
				Util.addRowElement(doc, rowValue, map.get("selecttimeout"));
				Util.addRowElement(doc, rowValue, map.get("avgResTime"));
				Util.addRowElement(doc, rowValue,
						map.get("replicationRequest"));
				Util.addRowElement(doc, rowValue, map.get("updateRequest"));
				Util.addRowElement(doc, rowValue, map.get("lukeRequest"));
				Util.addRowElement(doc, rowValue, map.get("commits"));
				Util.addRowElement(doc, rowValue, map.get("rollbacks"));
				Util.addRowElement(doc, rowValue, map.get("optimizes"));
				Util.addRowElement(doc, rowValue, map.get("adddocs"));
				Util.addRowElement(doc, rowValue, map.get("deletedocsbyid"));
				Util.addRowElement(doc, rowValue, map.get("deletedocsbyquery"));
				Util.addRowElement(doc, rowValue, map.get("docsPending"));
				Util.addRowElement(doc, rowValue, map.get("errors"));
				Util.addRowElement(doc, rowValue, map.get("noOfTransLogs"));
				Util.addRowElement(doc, rowValue, map.get("transLogsTotalSize"));
				coresNode.appendChild(rowValue);
				// The indexes 1 to 3 match getCacheInfo's numbering: documentCache is 1,
				// filterCache is 2 and queryResultCache is 3. A cache row is written only when
				// coreCacheName<i> is present, and getCacheData puts that key even when it found
				// no stats, so a row can carry empty values.
				for (int i = 1; i <= 3; i++) {
					if (map.get("coreCacheName" + i) != null) {
						Element rowValue1 = doc.createElement("Row");
						Util.addRowElement(doc, rowValue1, key);
						Util.addRowElement(doc, rowValue1, map.get("cacheName" + i));
						Util.addRowElement(doc, rowValue1,
								map.get("coreCacheName" + i));
						Util.addRowElement(doc, rowValue1, map.get("lookups" + i));
						Util.addRowElement(doc, rowValue1, map.get("hits" + i));
						Util.addRowElement(doc, rowValue1, map.get("hitRatio" + i));
						Util.addRowElement(doc, rowValue1, map.get("eviction" + i));
						Util.addRowElement(doc, rowValue1,
								map.get("cacheSize" + i));
						cacheNode.appendChild(rowValue1);
					}
				}
			}

			// The tables are appended after every row is built, and after constructResponseXML has
			// set the root attributes.
			rootNode.appendChild(coresNode);
			rootNode.appendChild(cacheNode);
			EUMLog.log("DEBUG","ApacheSolrEUMDataCollector: createTable() rootNode: "+rootNode.toString());
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: createTable() "
					+ "Constructing Cores and Cache table. Exception="
					+ e.getMessage());
		}

	}

	/**
	 * Fills coreNodesMap with core names and each core's state and leader flag, and counts total,
	 * active and leader cores. In cloud mode it walks the cluster state. In standalone mode every
	 * core listed under status counts as active and as leader. The three counts go into
	 * responseMap on both paths, even after a failure.
	 */
	private void getCores() {
		if (solrDeployementMode.equalsIgnoreCase("cloud")) {
			try {

				// In cloud mode the response carries the cluster state as a JSON string in
				// znode.data, so it is parsed twice. If znode has no data, dataContent stays
				// empty, new JSONObject("") throws, and the catch below logs the exception.
				String webContent = getRestAPIResult("/solr/admin/zookeeper?wt=json&detail=true&path=%2Fclusterstate.json&view=graph");
				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("znode")) {

					String znodeData = jsonObj.get("znode").toString();
					jsonObj = new JSONObject(znodeData);
					String dataContent = "";

					if (jsonObj.has("data")) {

						dataContent = jsonObj.get("data").toString();
					}

					jsonObj = new JSONObject(dataContent);
					dataContent = null;
					znodeData = null;
				}

				// Each top-level key is a collection. getJSONObject throws on a non-object value,
				// which ends this whole loop through the catch. Starting at depth 0 lets
				// getTotalCoreAndLeader reach the replicas at depth 3.
				Iterator<String> keys = jsonObj.keys();

				while (keys.hasNext()) {

					String key = keys.next();

					JSONObject value = jsonObj.getJSONObject(key);

					// Now get the total number of core and leader core
					getTotalCoreAndLeader(value, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("ApacheSolrEUMDataCollector: getCores() cloud "
						+ "deployment calling API for solr cloud mode= "
						+ hostportURL
						+ "/solr/admin/zookeeper?wt=json&detail=true&path=%2Fclusterstate.json&view=graph"
						+ " | Exception=" + e.getMessage());
			}
		} else {
			leadCore = 0;
			activeCore = 0;
			totalCore = 0;
			try {
				// getting the core/leader core and Active cores
				String webContent = getRestAPIResult("/solr/admin/cores?wt=json");

				jsonObj = new JSONObject(webContent);
				String statusData = "";

				// status holds one object per core. The map key is each object's "name" field, not
				// the status key. For example, {"status":{"c1":{"name":"c1"}}} adds "c1" with
				// state active and leader true, and sets all three counts to 1.
				if (jsonObj.has("status")) {

					statusData = jsonObj.get("status").toString();
					jsonObj = new JSONObject(statusData);

					Iterator<String> keys = jsonObj.keys();

					while (keys.hasNext()) {

						String key = keys.next();
						JSONObject value = jsonObj.getJSONObject(key);
						activeCore++;
						totalCore++;
						leadCore++;
						String collectionName = value.get("name").toString();
						Map<String, String> map = new HashMap<String, String>();
						map.put("state", "active");
						map.put("leader", "true");
						coreNodesMap.put(collectionName, map);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				this.rootNode.setAttribute("script_availability", "0");
				this.rootNode
						.setAttribute("custom_dc_error_message",
								"am.webclient.discovery.solr.responseError");
				this.rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("ApacheSolrEUMDataCollector: getCores() | "
						+ "standalone deployment calling API for solr standalone mode= "
						+ hostportURL + "/solr/admin/cores?wt=json"
						+ " | Exception=" + e.getMessage());
			}
		}
		// These lines run after either path, so after an error they hold whatever was counted
		// before it.
		responseMap.put("totalCore", totalCore + "");
		responseMap.put("activeCore", activeCore + "");
		responseMap.put("leadCore", leadCore + "");
	}

	/**
	 * The order matters. The mode must be known before getCores and getJVMConfigurationInfo, which
	 * branch on it. getCores must fill coreNodesMap before getJVMMemUtilizationInfo and the
	 * per-core loop pick cores from it. constructResponseXML must run last because it reads
	 * responseMap and the finished core maps.
	 */
	public void getPerformanceData(Properties props) {

		getDeployementMode(); // set the deployment mode: standalone/cloud.
		getJVMThreadInfo(); // getJVMThreadInfo
		getCores(); // get Cores attributes :
					// cores,totalCore,leader,Replication
		// collect hostname from the hostport URL
		// to put in response
		String hostName = ""; // to get the hostname
		try {

			StringTokenizer tokens = new StringTokenizer(hostportURL, "//");
			if (tokens.hasMoreTokens()) { // http:
				hostName = tokens.nextToken();
				if (tokens.hasMoreTokens()) { // host:port
					hostName = tokens.nextToken();
					tokens = new StringTokenizer(hostName, ":");
					if (tokens.hasMoreTokens()) {

						hostName = tokens.nextToken();
					}

				}
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSolrEUMDataCollector: getPerformanceData() "
					+ hostportURL + " | Exception=" + e.getMessage());
			e.printStackTrace();
		}
		// This reads the system endpoint of whichever core coreNodesMap yields first. It also sets
		// avlProcessors, which getCPUPercentage and getSystemConfigurationInfo use.
		getJVMMemUtilizationInfo(props);

		Map<String, String> map = null;
		for (String key : coreNodesMap.keySet()) {

			map = coreNodesMap.get(key);
			// getReplicationData must run before getQueryHandlerInfo. The replicationRequest field
			// it sets is what getQueryHandlerInfo writes into the map. A core that reports no
			// replication requests gets "0".
			getCoreInfo(key, map, hostName);
			getReplicationData(key, map);
			getJVMMemUsageInfo(key, map);
			getQueryHandlerInfo(key, map);
			getCacheInfo(key, map);
			getUpdateHandlerInfo(key, map);
			// The per-core methods change map in place, so this put stores the same object again
			// under the same key.
			coreNodesMap.put(key, map);
		}
		// These two steps add server-wide values from the properties endpoint and from the first
		// core's system endpoint to responseMap.
		getJVMConfigurationInfo();
		getSolrConfigurationInfo();
		try {

			// getConfigurationData has no handler of its own, so its exceptions, such as a failed
			// JSON parse, land in this catch.
			getConfigurationData(props);
		} catch (Exception e) {
			e.printStackTrace();

			// The loop breaks after its first key, so the failure is logged once with the first
			// core's URL.
			for (Iterator<String> it = coreNodesMap.keySet().iterator(); it
					.hasNext();) {

				String key = it.next();
				EUMLog.log("DEBUG",
						"ApacheSolrEUMDataCollector:getPerformanceData() "
								+ " URL = " + hostportURL + "/solr/" + key
								+ "/admin/system?wt=json | Exception="
								+ e.getMessage());
				break;
			}

		}
		for (String key : coreNodesMap.keySet()) {
			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector:getPerformanceData() "
							+ " coreNodesMap: "
							+ key
							+ "\n"
							+ coreNodesMap.get(key));
		}
		constructResponseXML();
	}

	/**
	 * Copies every responseMap entry onto the root as an attribute named by its key, writing null
	 * values as empty strings, then builds the tables.
	 */
	private void constructResponseXML() {
		Map.Entry entry;
		Iterator entries = responseMap.entrySet().iterator();
		while (entries.hasNext()) {
			entry = (Map.Entry) entries.next();
			this.rootNode.setAttribute((entry.getKey()) + "", (entry.getValue() != null) ? entry.getValue() + "" : "");
		}
		createTable();
	}

	/**
	 * Points the shared config at hostportURL plus the given path and fetches with the field
	 * collector. The body is returned and also stored in hm and webContent. getConnection must
	 * have run first, since setProperties reads property.
	 */
	private String getRestAPIResult(String restAPI) {
		setProperties(hostportURL, restAPI);
		hm = urlDC.startDatacollection(this.config);
		webContent = (String) hm.get("htmlresponse");
		return webContent;
	}

	/**
	 * Flattens nested JSON into out. It recurses into object values and stores every other value
	 * as a string under its own key, not its path. When the same leaf name appears at two levels,
	 * whichever is reached last wins. The same out map is returned.
	 */
	public static Map<String, Object> parseCoreDetails(JSONObject json, Map<String, Object> out) throws JSONException {

		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String val = null;
			try {

				// getJSONObject throws for a value that is not an object, and the catch uses that
				// to take the leaf branch.
				JSONObject value = json.getJSONObject(key);
				parseCoreDetails(value, out);

			} catch (Exception e) {
				val = json.get(key).toString();

			}

			if (val != null) {
				out.put(key, val);
			}
		}
		return out;
	}

	/**
	 * Walks one collection's cluster state by depth: collection (0), shards (1), each shard (2),
	 * replicas (3). At depth 3 each object value is a replica, counted as a core and stored under
	 * its "core" name. If two replicas share a core name, the later map replaces the earlier one,
	 * but both are still counted.
	 */
	private void getTotalCoreAndLeader(JSONObject json, int i) {
		Iterator<String> keys = json.keys();
		String key = "";
		try {
			while (keys.hasNext()) {

				key = keys.next();
				Object obj = json.get(key);
				if (obj instanceof JSONObject) {

					JSONObject value = json.getJSONObject(key);
					// At depth 3, a nested "replicas" object is entered again at the same depth
					// rather than being read as a replica.
					if (i == 3) {
						if (key.equals("replicas")) {
							getTotalCoreAndLeader(value, i);
							continue;
						}
						Map<String, String> map = new HashMap<String, String>();
						String leader = "false";
						String core = value.get("core").toString();

						// Every replica raises totalCore. leadCore rises only when leader is
						// "true", and activeCore only when state is "active".
						totalCore++;
						if (value.has("leader")) {

							if (value.get("leader").toString().equals("true")) {
								leadCore++;
								leader = value.get("leader").toString();
							}
							leadCoreList.add(core);
						}

						if (value.has("state")) {

							if (value.get("state").toString().equals("active")) {
								activeCore++;
							}
						}

						// get("state") throws JSONException when a replica has no state, and
						// get("core") above does the same when core is missing. Either way the
						// catch ends this level.
						map.put("state", value.get("state").toString());

						map.put("leader", leader);
						coreNodesMap.put(core, map);

					} else {

						getTotalCoreAndLeader(value, i + 1);
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("ApacheSolrEUMDataCollector: getTotalCoreAndLeader()"
					+ " ...  problem in finding total cores and "
					+ "leader cores hostportURL=" + hostportURL + " | Exception="
					+ e.getMessage());
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Reads the solr-mbeans array from the mbeans response that getCoreInfo has just fetched. It
	 * takes the element at index 3 as the category object and returns totalTime divided by
	 * requests from its /select stats. For example, totalTime 1500 and requests 30 give 50.0. A
	 * missing key or zero requests returns 0.0, and a parse failure marks the root as an error and
	 * returns 0.0.
	 */
	private double getSearchAvgResponseTime(String webcontent) {
		double totalTime, requests;
		try {

			JSONObject json = new JSONObject(webContent);
			if (!json.has("solr-mbeans"))
				return 0.0;
			JSONArray jsonArrayObj = json.getJSONArray("solr-mbeans");

			json = jsonArrayObj.getJSONObject(3);
			if (!json.has("/select"))
				return 0.0;

			String selectData = json.get("/select").toString();
			json = new JSONObject(selectData);

			if (!json.has("stats"))
				return 0.0;
			String statsData1 = json.get("stats").toString();
			json = new JSONObject(statsData1);

			totalTime = (double) 0;
			requests = (double) 0;

			if (json.has("totalTime")) {
				totalTime = json.getDouble("totalTime");
			}
			if (json.has("requests")) {
				requests = json.getDouble("requests");
			}
			if (requests == 0)
				return 0.0;
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getSearchAvgResponseTime()"
					+ " ... hostportURL = " + hostportURL
					+ " | Exception=" + e.getMessage());
			return 0.0;
		}

		return (totalTime / requests);
	}

	/**
	 * Reads searcher stats from the CORE category of the core's mbeans response: numDocs, maxDoc,
	 * deletedDocs and warmupTime. Each stat is tried under its plain name first, then under the
	 * name prefixed with "SEARCHER.searcher.". The counts default to 0, and the state and leader
	 * values from getCores are put back unchanged.
	 */
	private void getCoreInfo(String key, Map<String, String> map,
			String hostName) {
		String state = map.get("state");
		String leader = map.get("leader");
		int numDocs = 0, maxDoc = 0, deletedDocs = 0;
		int warmupTime = 0;
		double searchAvgResTime = 0.0;
		try {
			webContent = getRestAPIResult("/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json");

			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector :getCoreInfo(): RestAPI: "
							+ "/solr/" + key
							+ "/admin/mbeans?stats=true&wt=json"
							+ "  : \nWebcontent: " + webContent);
			// The copy is handed to getSearchAvgResponseTime before jsonObj is reused for the CORE
			// parse.
			String anotherWebcontent = new String(webContent);
			searchAvgResTime = getSearchAvgResponseTime(anotherWebcontent);
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("solr-mbeans")) {
				JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
				// This empty object keeps the has() checks false when no CORE entry exists, so the
				// counts stay 0.
				jsonObj = new JSONObject();
				for (int i = 0; i < jsonArrayObj.length(); i++) {
					if ("CORE".equalsIgnoreCase(jsonArrayObj.get(i).toString())) {
						// solr-mbeans alternates category names and category objects, so the
						// object for a name sits at i + 1. If CORE is the last element, this call
						// throws and the catch marks an error.
						jsonObj = jsonArrayObj.getJSONObject(i + 1);
						break;
					}
				}

				if (jsonObj.has("searcher")) {
					String searcherData = jsonObj.get("searcher").toString();
					jsonObj = new JSONObject(searcherData);

					if (jsonObj.has("stats")) {
						String statsData = jsonObj.get("stats").toString();
						jsonObj = new JSONObject(statsData);
						if (jsonObj.has("numDocs")) {
							numDocs = jsonObj.getInt("numDocs");
						} else if (jsonObj.has("SEARCHER.searcher.numDocs")) {
							numDocs = jsonObj
									.getInt("SEARCHER.searcher.numDocs");
						}
						if (jsonObj.has("maxDoc")) {
							maxDoc = jsonObj.getInt("maxDoc");
						} else if (jsonObj.has("SEARCHER.searcher.maxDoc")) {
							maxDoc = jsonObj.getInt("SEARCHER.searcher.maxDoc");
						}
						if (jsonObj.has("deletedDocs")) {
							deletedDocs = jsonObj.getInt("deletedDocs");
						} else if (jsonObj
								.has("SEARCHER.searcher.deletedDocs")) {
							deletedDocs = jsonObj
									.getInt("SEARCHER.searcher.deletedDocs");
						}

						if (jsonObj.has("warmupTime")) {
							warmupTime = jsonObj.getInt("warmupTime");
						} else if (jsonObj.has("SEARCHER.searcher.warmupTime")) {
							warmupTime = jsonObj
									.getInt("SEARCHER.searcher.warmupTime");
						}

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getCoreInfo() ... "
					+ " core specific API:: " + hostportURL + "/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json " + "| Exception="
					+ e.getMessage());
		}
		// The puts come after the try, so every key exists even after a failure, holding the
		// defaults.
		map.put("HostName", hostName);
		map.put("numdocs", numDocs + "");
		map.put("maxdocs", maxDoc + "");
		map.put("deletedocs", deletedDocs + "");
		map.put("state", state);
		map.put("leader", leader);
		map.put("searcherWarmupTime", warmupTime + "");
		map.put("searchAvgResTime", searchAvgResTime + "");

	}

	/**
	 * Finds the first QUERYHANDLER or REPLICATION category whose object contains "/replication".
	 * The matched name is kept in jsonKey to build fallback stat names. For example,
	 * ["QUERYHANDLER",{"/select":…},"REPLICATION",{"/replication":…}] skips the first category and
	 * tries "REPLICATION./replication.isMaster" when the plain isMaster key is absent.
	 */
	private void getReplicationData(String key, Map<String, String> map) {
		String isMaster = "";
		String isSlave = "";
		String indexSize = "";
		String replicationEnabled = "";
		String jsonKey = "";
		replicationRequest = "0";

		try {
			String webContent = getRestAPIResult("/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json");
			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector :getReplicationData(): "
							+ "RestAPI: " + "/solr/" + key
							+ "/admin/mbeans?stats=true&wt=json"
							+ "  : \nWebcontent: " + webContent);
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("solr-mbeans")) {
				JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
				jsonObj = new JSONObject();
				for (int i = 0; i < jsonArrayObj.length(); i++) {
					if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj
							.get(i).toString())
							|| "REPLICATION".equalsIgnoreCase(jsonArrayObj
									.get(i).toString())) {
						jsonObj = jsonArrayObj.getJSONObject(i + 1);
						if (!jsonObj.has("/replication")) {
							jsonKey = "";
							continue;
						} else {
							jsonKey = jsonArrayObj.get(i).toString();
						}
						break;
					}
					// This reset runs only for non-matching elements, so after the loop jsonObj
					// either holds a category with "/replication" or has no such key.
					jsonObj = new JSONObject();
				}

				if (jsonObj.has("/replication")) {
					String replicationData = jsonObj.get("/replication").toString();
					jsonObj = new JSONObject(replicationData);

					if (jsonObj.has("stats")) {
						String statsData1 = jsonObj.get("stats").toString();
						jsonObj = new JSONObject(statsData1);
						if (jsonObj.has("isMaster")) {
							isMaster = jsonObj.get("isMaster").toString();
						} else if (jsonObj
								.has(jsonKey + "./replication.isMaster")) {
							isMaster = jsonObj.get(jsonKey
									+ "./replication.isMaster").toString();
						}
						if (jsonObj.has("isSlave")) {
							isSlave = jsonObj.get("isSlave").toString();
						} else if (jsonObj.has(jsonKey + "./replication.isSlave")) {
							isSlave = jsonObj.get(jsonKey
									+ "./replication.isSlave").toString();
						}
						if (jsonObj.has("indexSize")) {
							indexSize = jsonObj.get("indexSize").toString();
						} else if (jsonObj
								.has(jsonKey + "./replication.indexSize")) {
							indexSize = jsonObj.get(jsonKey
									+ "./replication.indexSize").toString();
						}
						if (jsonObj.has("replicationEnabled")) {
							replicationEnabled = jsonObj
									.get("replicationEnabled").toString();
						} else if (jsonObj.has(jsonKey
								+ "./replication.replicationEnabled")) {
							replicationEnabled = jsonObj.get(jsonKey
									+ "./replication.replicationEnabled").toString();
						}

						if (jsonObj.has("requests")) {
							replicationRequest = jsonObj.get("requests").toString();
						} else if (jsonObj
								.has(jsonKey + "./replication.requests")) {
							replicationRequest = jsonObj.get(jsonKey
									+ "./replication.requests").toString();
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getReplicationData() ... "
					+ " Replication data API:: " + hostportURL + "/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json "
					+ "| Exception=" + e.getMessage());
		}
		// The four values default to empty strings. replicationRequest stays in the field for
		// getQueryHandlerInfo to use.
		map.put("isMaster", isMaster);
		map.put("isSlave", isSlave);
		map.put("indexSize", indexSize);
		map.put("replicationEnabled", replicationEnabled);
	}

	/**
	 * The test is a substring search over the whole status JSON text, so "cloud" appearing in any
	 * core's key or value selects cloud mode. On failure the static mode keeps its previous value,
	 * which is empty on the first run.
	 */
	private void getDeployementMode() {

		try {
			String webContent = getRestAPIResult("/solr/admin/cores?wt=json");
			jsonObj = new JSONObject(webContent);

			String statusData = null;

			statusData = jsonObj.get("status").toString();
			if (statusData.contains("cloud")) {
				solrDeployementMode = "cloud";
			} else {
				solrDeployementMode = "standalone";
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "catch:getDeployementMode() "
					+ "URL = " + hostportURL + "/solr/admin/cores?wt=json "
					+ "| Exception=" + e.getMessage());
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
	}

	/**
	 * Reads current, peak and daemon thread counts from system.threadCount and tallies thread
	 * states from system.threadDump. All eight values go into responseMap even when they are empty
	 * or zero.
	 */
	@SuppressWarnings("unused")
	// getting different status of thread
	private void getJVMThreadInfo() {

		int t_thread_counter = 0, b_thread_counter = 0, r_thread_counter = 0, tw_thread_counter = 0, w_thread_counter = 0;
		String deamon = "", peak = "", current = "", terminated = "", blocked = "", runnable = "", timedWaiting = "", waiting = "";
		try {
			String webContent = getRestAPIResult("/solr/admin/info/threads?wt=json"); // getting different threads status

			jsonObj = new JSONObject(webContent);
			JSONArray jsonarray = null;
			JSONObject jsonObj1 = null;
			if (jsonObj.has("system")) {
				String systemData = jsonObj.get("system").toString();
				jsonObj = new JSONObject(systemData);
				// A second copy keeps the system object, because jsonObj is replaced by
				// threadCount before threadDump is read.
				jsonObj1 = new JSONObject(systemData);
				if (jsonObj.has("threadCount")) {
					String threadCountData = jsonObj.get("threadCount").toString();
					jsonObj = new JSONObject(threadCountData);

					if (jsonObj.has("current")) {

						current = jsonObj.get("current").toString();
					}

					if (jsonObj.has("peak")) {

						peak = jsonObj.get("peak").toString();
					}

					if (jsonObj.has("daemon")) {

						deamon = jsonObj.get("daemon").toString();
					}
				}
				if (jsonObj1.has("threadDump")) {

					String threadDumpData = jsonObj1.get("threadDump").toString();
					jsonarray = new JSONArray(threadDumpData);

					// Only the odd positions of threadDump are read as thread objects. For
					// example, a length of 6 reads indexes 1, 3 and 5. States other than the five
					// listed, such as NEW, are not counted.
					for (int i = 1; i < jsonarray.length(); i += 2) {

						JSONObject threadObj = jsonarray.getJSONObject(i);
						if (threadObj.has("state")) {

							String name = threadObj.get("state").toString();
							if (name.equalsIgnoreCase("WAITING")) {
								w_thread_counter++;
							} else if (name.equalsIgnoreCase("TIMED_WAITING")) {
								tw_thread_counter++;
							} else if (name.equalsIgnoreCase("RUNNABLE")) {
								r_thread_counter++;
							} else if (name.equalsIgnoreCase("BLOCKED")) {
								b_thread_counter++;
							} else if (name.equalsIgnoreCase("TERMINATED")) {
								t_thread_counter++;
							}

						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMThreadInfo() ... "
					+ " calling API for getting thread details:: " + hostportURL
					+ "/solr/admin/info/threads?wt=json | Exception="
					+ e.getMessage());
		}
		responseMap.put("wt_Threads", w_thread_counter + "");
		responseMap.put("timed_wt_Threads", tw_thread_counter + "");
		responseMap.put("runnable_Threads", r_thread_counter + "");
		responseMap.put("blocked_Threads", b_thread_counter + "");
		responseMap.put("terminated_Threads", t_thread_counter + "");
		responseMap.put("currentThread", current + "");
		responseMap.put("peakThread", peak + "");
		responseMap.put("daemonThread", deamon + "");
	}

	/**
	 * Fetches the core's system endpoint once and parses it twice. The first parse reads heap
	 * values from jvm.memory.raw, and the second reads OS values from system. Separate try blocks
	 * mean a failure in the first does not skip the second. UsedPer and FreePer are always "0".
	 */
	private void getJVMMemUsageInfo(String key, Map<String, String> map) {
		String maxMem = "";
		String totalMem = "";
		String processCPUTime = "";
		String freeSwapSpaceSize = "";
		String freePhysicalMemSize = "";
		String committedVMSize = "";
		String usedMem = "";
		String freeMem = "";
		String webContent = "";
		String anotherWebContent = "";
		try {

			webContent = getRestAPIResult("/solr/" + key
					+ "/admin/system?wt=json");
			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector :getJVMMemUsageInfo(): "
							+ "RestAPI: " + "/solr/" + key
							+ "/admin/system?wt=json" + "  : \nWebcontent: "
							+ webContent);
			// If the fetch threw, this copy stays empty, and the system parse below throws too and
			// marks the error again.
			anotherWebContent = new String(webContent);
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("jvm")) {
				String jvmData = jsonObj.get("jvm").toString();
				jsonObj = new JSONObject(jvmData);
				if (jsonObj.has("memory")) {
					String memoryData = jsonObj.get("memory").toString();
					jsonObj = new JSONObject(memoryData);
					if (jsonObj.has("raw")) {
						String rawData = jsonObj.get("raw").toString();
						jsonObj = new JSONObject(rawData);
						if (jsonObj.has("total")) {
							totalMem = jsonObj.get("total").toString();
						}
						if (jsonObj.has("free")) {
							freeMem = jsonObj.get("free").toString();
						}
						if (jsonObj.has("max")) {
							maxMem = jsonObj.get("max").toString();
						}
						if (jsonObj.has("used")) {
							usedMem = jsonObj.get("used").toString();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUsageInfo()"
					+ " JVM Memory details  URL= " + hostportURL + "/solr/" + key
					+ "/admin/system?wt=json | Exception=" + e.getMessage());
		}

		// For system response
		try {
			jsonObj = new JSONObject(anotherWebContent);
			if (jsonObj.has("system")) {
				String systemData = jsonObj.get("system").toString();
				jsonObj = new JSONObject(systemData);
				if (jsonObj.has("committedVirtualMemorySize")) {
					committedVMSize = jsonObj
							.get("committedVirtualMemorySize").toString();
				}
				if (jsonObj.has("freePhysicalMemorySize")) {
					freePhysicalMemSize = jsonObj
							.get("freePhysicalMemorySize").toString();
				}
				if (jsonObj.has("freeSwapSpaceSize")) {
					freeSwapSpaceSize = jsonObj.get("freeSwapSpaceSize").toString();
				}
				if (jsonObj.has("processCpuTime")) {
					processCPUTime = jsonObj.get("processCpuTime").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUsageInfo()"
					+ " System memory details  URL = " + hostportURL
					+ "/solr/" + key + "/admin/system?wt=json "
					+ "| Exception=" + e.getMessage());
		}
		map.put("usedMem", usedMem);
		map.put("freeMem", freeMem);
		map.put("Maximum", maxMem);
		map.put("committedVirtualMemorySize", committedVMSize);
		map.put("freePhysicalMemorySize", freePhysicalMemSize);
		map.put("freeSwapSpaceSize", freeSwapSpaceSize);
		map.put("processCpuTime", processCPUTime);
		map.put("UsedPer", "0");
		map.put("FreePer", "0");

		// These keys are server-wide, so the core processed last in getPerformanceData's loop
		// supplies the values that remain.
		responseMap.put("Total", totalMem);
		responseMap.put("Maximum", maxMem);

	}

	/**
	 * Points config at the first core's system endpoint, using a loop that breaks after one key,
	 * then passes the body to getSystemConfigurationInfo. With an empty coreNodesMap no path is
	 * set here, so the fetch uses whatever URL the previous request left in config.
	 */
	private void getConfigurationData(Properties props) {

		for (Iterator<String> it = coreNodesMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			setProperties(hostportURL, "/solr/" + key + "/admin/system?wt=json");
			break;

		}
		URLDataCollector urlDC = new URLDataCollector();
		hm = urlDC.startDatacollection(this.config);
		webContent = (String) hm.get("htmlresponse");
		getSystemConfigurationInfo(webContent);

	}

	private void getJVMMemUtilizationInfo(Properties props) {
		String processCpuTime = "";
		String totalSwapSpaceSize = "";
		String totalPhysicalMemSize = "";
		String freePhysicalMemSize = "";
		String committedVMSize = "";
		String webContent = "";
		String key1 = "";
		try {
			for (Iterator<String> it = coreNodesMap.keySet().iterator(); it.hasNext();) {

				String key = it.next();
				key1 = key;
				webContent = getRestAPIResult("/solr/" + key
						+ "/admin/system?wt=json");
				EUMLog.log("DEBUG",
						"ApacheSolrEUMDataCollector :getJVMMemUtilizationInfo(): "
								+ "RestAPI: " + "/solr/" + key
								+ "/admin/system?wt=json"
								+ "  : \nWebcontent: " + webContent);

				break;
			}
			// With no cores, webContent stays empty, so new JSONObject("") throws and the catch
			// marks the error.
			String anotherWebcontent = new String(webContent);
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("system")) {
				String systemData = jsonObj.get("system").toString();
				jsonObj = new JSONObject(systemData);
				// <JVMMemUtilizationInfo>
				if (jsonObj.has("committedVirtualMemorySize")) {
					committedVMSize = jsonObj
							.get("committedVirtualMemorySize").toString();
				}
				if (jsonObj.has("freePhysicalMemorySize")) {
					freePhysicalMemSize = jsonObj
							.get("freePhysicalMemorySize").toString();
				}
				if (jsonObj.has("totalPhysicalMemorySize")) {
					totalPhysicalMemSize = jsonObj
							.get("totalPhysicalMemorySize").toString();
				}
				if (jsonObj.has("totalSwapSpaceSize")) {
					totalSwapSpaceSize = jsonObj.get("totalSwapSpaceSize").toString();
				}
				if (jsonObj.has("processCpuTime")) {
					processCpuTime = jsonObj.get("processCpuTime").toString();
				}

			}

			// <jvm>
			jsonObj = new JSONObject(anotherWebcontent);
			if (jsonObj.has("jvm")) {
				String jvmData = jsonObj.get("jvm").toString();
				jsonObj = new JSONObject(jvmData);
				if (jsonObj.has("processors")) {
					// avlProcessors is static. It keeps its previous value when processors is
					// absent.
					avlProcessors = jsonObj.get("processors").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUtilizationInfo()"
					+ " ...  URL = " + hostportURL + "/solr/" + key1
					+ "/admin/system?wt=json " + "| Exception="
					+ e.getMessage());
		}

		// The three keys ending in Per receive the raw values read above, not computed ratios.
		responseMap.put("totalPhysicalMemorySize", totalPhysicalMemSize);
		responseMap.put("totalSwapSpaceSize", totalSwapSpaceSize);
		responseMap.put("totalPhysicalMemPer", totalPhysicalMemSize);
		responseMap.put("memUtilizationPer", committedVMSize);
		responseMap.put("freePhysicalMemPer", freePhysicalMemSize);
		// This call is made even after a failure, in which case processCpuTime may be an empty
		// string.
		getCPUPercentage(props, processCpuTime, avlProcessors);
	}

	/**
	 * Computes CPU usage as (CPU-time delta / 1,000,000 × 100) / elapsed wall ms / processors. For
	 * example, a baseline of 2,000,000,000, a current value of 5,000,000,000, 60,000 ms elapsed
	 * and 4 processors give 300,000 / 60,000 / 4 = 1.25. The result is 0 on a resource's first
	 * cycle or when the new CPU time is not larger.
	 */
	private void getCPUPercentage(Properties props, String processCPTime,
			String avlProcessors) {
		String resourceid = "-1";
		// A missing resourceid falls back to "-1", so every resource without an id shares a single
		// baseline.
		resourceid = props.containsKey("resourceid") ? props
				.getProperty("resourceid") : "-1";
		float cpuPercentage = 0;
		long processCPUTime = 0;
		if (oldData != null && oldData.containsKey(resourceid)) {
			try {
				HashMap prevData = oldData.get(resourceid);

				// Integer.parseInt on an empty avlProcessors throws, so the catch marks an error
				// and 0 is reported.
				if ((Long) prevData.get("ProcessCpuTime") < Long
						.parseLong(processCPTime)) {
					cpuPercentage = ((Long.parseLong(processCPTime) - (Long) prevData
							.get("ProcessCpuTime")) / 1000000f * 100)
							/ (System.currentTimeMillis() - (Long) prevData
									.get("CollectionTime"))
							/ Integer.parseInt(avlProcessors);
				}
				// A lower reading, such as after a server restart, reports 0 but still becomes the
				// new baseline.
				processCPUTime = Long.parseLong(processCPTime);
			} catch (Exception e) {
				EUMLog.log("DEBUG", "catch:getCPUPercentage " + "HostPort = "
						+ hostportURL + " resourceid=" + resourceid
						+ " | Exception=" + e.getMessage());

				this.rootNode.setAttribute("script_availability", "0");
				this.rootNode.setAttribute("custom_dc_error_message",
						"am.webclient.discovery.solr.responseError");
				this.rootNode.setAttribute("custom_dc_error_code", "error");
				e.printStackTrace();
			}
		} else {
			try {
				// On the first cycle a non-numeric value leaves the baseline at 0. Only a stack
				// trace is printed, with no error attribute.
				processCPUTime = Long.parseLong(processCPTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// For example, 1.25f is written as "1.25".
		responseMap.put("cpuUtilizationPer", String.valueOf(cpuPercentage));

		// The baseline is stored after the calculation, so the next cycle measures from this
		// moment. On a resource's first cycle the parsed CPU time is stored as the baseline CPU
		// time.
		HashMap currData = new HashMap();
		currData.put("ProcessCpuTime", processCPUTime);

		currData.put("CollectionTime", System.currentTimeMillis());
		oldData.put(resourceid, currData);
	}

	/**
	 * Reads the OS name and architecture from the system object of the body it receives, and
	 * copies avlProcessors, as set earlier by getJVMMemUtilizationInfo, into availableProcessor.
	 */
	private void getSystemConfigurationInfo(String webContent) {
		String arch = "";
		String osName = "";
		try {
			jsonObj = new JSONObject(webContent);

			if (jsonObj.has("system")) {
				String systemData = jsonObj.get("system").toString();
				jsonObj = new JSONObject(systemData);
				if (jsonObj.has("name")) {
					osName = jsonObj.get("name").toString();
				}
				if (jsonObj.has("arch")) {
					arch = jsonObj.get("arch").toString();
				}
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector:getSystemConfigurationInfo "
							+ "| HostPort = " + hostportURL
							+ " | Exception=" + e.getMessage());
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
		}
		responseMap.put("os_name", osName);
		responseMap.put("arch", arch);
		responseMap.put("availableProcessor", avlProcessors);

	}

	/**
	 * Parses one mbeans response three times, once each for /select, /update and /admin/luke. Each
	 * scan looks for the first category with a matching name whose object holds the handler, using
	 * the same pattern as getReplicationData. jsonKey is reset on each scan to build that scan's
	 * fallback names, such as "QUERY./select.requests". Counts default to "0", and avgResTime
	 * defaults to 0.
	 */
	private void getQueryHandlerInfo(String key, Map<String, String> map) {

		String selectRequest = "0", selecterror = "0", selecttimeout = "0";
		String updateRequest = "0", lukeRequest = "0", statsData1 = "";
		String jsonKey = "";
		long avgResTime = 0;
		JSONArray jsonArrayObj = null;

		try {
			String webContent = getRestAPIResult("/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json");
			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector :getJVMMemUtilizationInfo(): "
							+ "RestAPI: " + "/solr/" + key
							+ "/admin/mbeans?stats=true&wt=json"
							+ "  : \nWebcontent: " + webContent);
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("solr-mbeans")) {
				jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
				jsonObj = new JSONObject();
				for (int i = 0; i < jsonArrayObj.length(); i++) {
					if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj
							.get(i).toString())
							|| "QUERY".equalsIgnoreCase(jsonArrayObj
									.get(i).toString())) {
						jsonObj = jsonArrayObj.getJSONObject(i + 1);
						if (!jsonObj.has("/select")) {
							jsonKey = "";
							continue;
						} else {
							jsonKey = jsonArrayObj.get(i).toString();
						}
						break;
					}
					jsonObj = new JSONObject();
				}

				if (jsonObj.has("/select")) {
					String selectData = jsonObj.get("/select").toString();
					jsonObj = new JSONObject(selectData);

					if (jsonObj.has("stats")) {
						statsData1 = jsonObj.get("stats").toString();
						jsonObj = new JSONObject(statsData1);
						if (jsonObj.has("requests")) {
							selectRequest = jsonObj.get("requests").toString();
						} else if (jsonObj
								.has(jsonKey + "./select.requests")) {
							selectRequest = jsonObj.get(jsonKey
									+ "./select.requests").toString();
						}
						if (jsonObj.has("errors")) {
							selecterror = jsonObj.get("errors").toString();
						} else if (jsonObj
								.has(jsonKey + "./select.errors.count")) {
							selecterror = jsonObj.get(jsonKey
									+ "./select.errors.count").toString();
						}
						if (jsonObj.has("timeouts")) {
							selecttimeout = jsonObj.get("timeouts").toString();
						} else if (jsonObj.has(jsonKey
								+ "./select.timeouts.count")) {
							selecttimeout = jsonObj.get(jsonKey
									+ "./select.timeouts.count").toString();
						}
						// This is integer division. For example, totalTime 1234 and requests 10
						// give 123. The check on selectRequest skips division when the request
						// count read is "0".
						if (jsonObj.has("totalTime")
								&& !"0".equals(selectRequest)) {
							avgResTime = jsonObj.getLong("totalTime")
									/ jsonObj.getInt("requests");
						} else if (jsonObj
								.has(jsonKey + "./select.totalTime")
								&& !"0".equals(selectRequest)) {
							avgResTime = jsonObj.getLong(jsonKey
									+ "./select.totalTime")
									/ jsonObj.getInt(jsonKey
											+ "./select.requests");
						}

					}

				}
			}
			// The body is parsed again from the start, so the /select scan's changes to jsonObj do
			// not affect the /update scan.
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("solr-mbeans")) {
				jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
				jsonObj = new JSONObject();
				for (int i = 0; i < jsonArrayObj.length(); i++) {
					if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj
							.get(i).toString())
							|| "UPDATE".equalsIgnoreCase(jsonArrayObj
									.get(i).toString())
							|| "UPDATEHANDLER".equalsIgnoreCase(jsonArrayObj
									.get(i).toString())) {
						jsonObj = jsonArrayObj.getJSONObject(i + 1);
						if (!jsonObj.has("/update")) {
							jsonKey = "";
							continue;
						} else {
							jsonKey = jsonArrayObj.get(i).toString();
						}
						break;
					}
					jsonObj = new JSONObject();
				}

				if (jsonObj.has("/update")) {
					String updateData = jsonObj.get("/update").toString();
					jsonObj = new JSONObject(updateData);

					if (jsonObj.has("stats")) {
						statsData1 = jsonObj.get("stats").toString();
						jsonObj = new JSONObject(statsData1);

						if (jsonObj.has("requests")) {
							updateRequest = jsonObj.get("requests").toString();
						} else if (jsonObj
								.has(jsonKey + "./update.requests")) {
							updateRequest = jsonObj.get(jsonKey
									+ "./update.requests").toString();
						}
					}

				}
			}

			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("solr-mbeans")) {
				jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
				jsonObj = new JSONObject();
				for (int i = 0; i < jsonArrayObj.length(); i++) {
					if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj
							.get(i).toString())
							|| "ADMIN".equalsIgnoreCase(jsonArrayObj
									.get(i).toString())) {
						jsonObj = jsonArrayObj.getJSONObject(i + 1);
						if (!jsonObj.has("/admin/luke")) {
							jsonKey = "";
							continue;
						} else {
							jsonKey = jsonArrayObj.get(i).toString();
						}
						break;
					}
					jsonObj = new JSONObject();
				}
				if (jsonObj.has("/admin/luke")) {
					String lukeData = jsonObj.get("/admin/luke").toString();
					jsonObj = new JSONObject(lukeData);

					if (jsonObj.has("stats")) {
						statsData1 = jsonObj.get("stats").toString();
						jsonObj = new JSONObject(statsData1);

						if (jsonObj.has("requests")) {
							lukeRequest = jsonObj.get("requests").toString();
						} else if (jsonObj
								.has(jsonKey + "./admin/luke.requests")) {
							lukeRequest = jsonObj.get(jsonKey
									+ "./admin/luke.requests").toString();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getQueryHandlerInfo() ... "
					+ " URL = " + hostportURL + "/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json "
					+ "| Exception=" + e.getMessage());
		}
		map.put("selectRequest", selectRequest);
		map.put("selecterror", selecterror);
		map.put("selecttimeout", selecttimeout);
		map.put("avgResTime", avgResTime + "");
		// This value comes from the field that getReplicationData set for this core, which is why
		// that method must run first.
		map.put("replicationRequest", replicationRequest);
		map.put("updateRequest", updateRequest);
		map.put("lukeRequest", lukeRequest);
	}

	/**
	 * Collects three caches, numbered 1 to 3 in array order, and fetches the mbeans endpoint again
	 * for each one. getCacheData's fetch sits outside getCacheData's own try, so an exception
	 * there reaches this catch and skips the remaining caches, whose keys are then never put.
	 */
	private void getCacheInfo(String key, Map<String, String> map) {

		String[] cacheArray = { "documentCache", "filterCache",
				"queryResultCache" };
		String restAPI;
		int i = 0;

		try {
			for (String cache : cacheArray) {
				i++;
				restAPI = "/solr/" + key + "/admin/mbeans?stats=true&wt=json";
				getCacheData(cache, i, restAPI, key, map);

			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getCacheInfo() ... "
					+ " URL = " + hostportURL + "/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json "
					+ "| Exception=" + e.getMessage());
		}
	}

	/**
	 * Finds the first CACHE category whose object contains the named cache and reads five stats.
	 * Each stat is tried under its plain name first, then under a name such as
	 * "CACHE.searcher.filterCache.lookups". All seven keys get suffix i, so i = 2 for core1 gives
	 * "hits2" and coreCacheName2 = "core1_filterCache".
	 */
	private void getCacheData(String cache, int i, String restAPI, String key,
			Map<String, String> map) {
		String webContent = getRestAPIResult(restAPI);

		String lookups = "";
		String hits = "";
		String hitRatio = "";
		String eviction = "";
		String cacheSize = "";
		String jsonKey = "";

		try {
			jsonObj = new JSONObject(webContent);
			// getJSONArray throws when solr-mbeans is absent, and the catch below handles it.
			JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
			jsonObj = new JSONObject();
			for (int j = 0; j < jsonArrayObj.length(); j++) {
				if ("CACHE".equalsIgnoreCase(jsonArrayObj.get(j).toString())) {
					jsonObj = jsonArrayObj.getJSONObject(j + 1);
					if (!jsonObj.has(cache)) {
						jsonKey = "";
						continue;
					} else {
						jsonKey = jsonArrayObj.get(j).toString();
					}
					break;
				}
				jsonObj = new JSONObject();
			}
			if (jsonObj.has(cache)) {
				String particularCacheData = jsonObj.get(cache).toString();
				jsonObj = new JSONObject(particularCacheData);

				if (jsonObj.has("stats")) {
					String statsData1 = jsonObj.get("stats").toString();
					jsonObj = new JSONObject(statsData1);

					if (jsonObj.has("lookups")) {
						lookups = jsonObj.get("lookups").toString();
					} else if (jsonObj.has(jsonKey + ".searcher." + cache
							+ ".lookups")) {
						lookups = jsonObj.get(jsonKey + ".searcher."
								+ cache + ".lookups").toString();
					}
					if (jsonObj.has("hits")) {
						hits = jsonObj.get("hits").toString();
					} else if (jsonObj.has(jsonKey + ".searcher." + cache
							+ ".hits")) {
						hits = jsonObj.get(jsonKey + ".searcher." + cache
								+ ".hits").toString();
					}

					if (jsonObj.has("hitratio")) {
						hitRatio = jsonObj.get("hitratio").toString();
					} else if (jsonObj.has(jsonKey + ".searcher." + cache
							+ ".hitratio")) {
						hitRatio = jsonObj.get(jsonKey + ".searcher."
								+ cache + ".hitratio").toString();
					}

					if (jsonObj.has("evictions")) {
						eviction = jsonObj.get("evictions").toString();
					} else if (jsonObj.has(jsonKey + ".searcher." + cache
							+ ".evictions")) {
						eviction = jsonObj.get(jsonKey + ".searcher."
								+ cache + ".evictions").toString();
					}

					if (jsonObj.has("size")) {
						cacheSize = jsonObj.get("size").toString();
					} else if (jsonObj.has(jsonKey + ".searcher." + cache
							+ ".size")) {
						cacheSize = jsonObj.get(jsonKey + ".searcher."
								+ cache + ".size").toString();
					}

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getCacheData() ... "
					+ " URL = " + hostportURL + restAPI
					+ " | Exception=" + ex.getMessage());
		}
		// These puts run even when no stats were found, so createTable still writes a cache row
		// with empty values.
		map.put("cacheName" + i, cache);
		map.put("coreCacheName" + i, key + "_" + cache);
		map.put("lookups" + i, lookups);
		map.put("hits" + i, hits);
		map.put("hitRatio" + i, hitRatio);
		map.put("eviction" + i, eviction);
		map.put("cacheSize" + i, cacheSize);

	}

	/**
	 * Reads update-handler counters from the first UPDATEHANDLER or UPDATE category holding
	 * "updateHandler", with every value defaulting to "0". This loop does not reset jsonObj for
	 * non-matching elements, so when nothing matches, the has("updateHandler") check below runs on
	 * the whole response.
	 */
	private void getUpdateHandlerInfo(String key, Map<String, String> map) {
		String commits = "0";
		String rollbacks = "0";
		String optimizes = "0";
		String adddocs = "0";
		String deletedocsbyid = "0";
		String deletedocsbyquery = "0";
		String docsPending = "0";
		String errors = "0";
		String noOfTransLogs = "0";
		String transLogsTotalSize = "0";
		String jsonKey = "";

		try {
			String webContent = getRestAPIResult("/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json");
			EUMLog.log("DEBUG",
					"ApacheSolrEUMDataCollector :getUpdateHandlerInfo(): "
							+ "RestAPI: " + "/solr/" + key
							+ "/admin/mbeans?stats=true&wt=json"
							+ "  : \nWebcontent: " + webContent);
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("solr-mbeans")) {
				JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

				for (int i = 0; i < jsonArrayObj.length(); i++) {
					if ("UPDATEHANDLER".equalsIgnoreCase(jsonArrayObj
							.get(i).toString())
							|| "UPDATE".equalsIgnoreCase(jsonArrayObj
									.get(i).toString())) {
						jsonObj = jsonArrayObj.getJSONObject(i + 1);
						if (!jsonObj.has("updateHandler")) {
							jsonKey = "";
							jsonObj = new JSONObject();
							continue;
						} else {
							jsonKey = jsonArrayObj.get(i).toString();
						}
						break;
					}
				}

				if (jsonObj.has("updateHandler")) {
					String updateHandlerData = jsonObj
							.get("updateHandler").toString();
					jsonObj = new JSONObject(updateHandlerData);
					if (jsonObj.has("stats")) {
						String statsData1 = jsonObj.get("stats").toString();
						jsonObj = new JSONObject(statsData1);

						if (jsonObj.has("commits")) {
							commits = jsonObj.get("commits").toString();
						} else if (jsonObj
								.has(jsonKey + ".updateHandler.commits.count")) {
							commits = jsonObj.get(jsonKey
									+ ".updateHandler.commits.count").toString();
						}
						if (jsonObj.has("rollbacks")) {
							rollbacks = jsonObj.get("rollbacks").toString();
						} else if (jsonObj
								.has(jsonKey
										+ ".updateHandler.rollbacks.count")) {
							rollbacks = jsonObj.get(jsonKey
									+ ".updateHandler.rollbacks.count").toString();
						}

						if (jsonObj.has("optimizes")) {
							optimizes = jsonObj.get("optimizes").toString();
						} else if (jsonObj
								.has(jsonKey
										+ ".updateHandler.optimizes.count")) {
							optimizes = jsonObj.get(jsonKey
									+ ".updateHandler.optimizes.count").toString();
						}

						if (jsonObj.has("adds")) {
							adddocs = jsonObj.get("adds").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.adds")) {
							adddocs = jsonObj.get(jsonKey
									+ ".updateHandler.adds").toString();
						}

						if (jsonObj.has("deletesById")) {
							deletedocsbyid = jsonObj.get("deletesById").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.deletesById")) {
							deletedocsbyid = jsonObj.get(jsonKey + ".updateHandler.deletesById").toString();
						}

						if (jsonObj.has("deletesByQuery")) {
							deletedocsbyquery = jsonObj.get("deletesByQuery").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.deletesByQuery")) {
							deletedocsbyquery = jsonObj.get(jsonKey + ".updateHandler.deletesByQuery").toString();
						}

						if (jsonObj.has("docsPending")) {
							docsPending = jsonObj.get("docsPending").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.docsPending")) {
							docsPending = jsonObj.get(jsonKey + ".updateHandler.docsPending").toString();
						}

						if (jsonObj.has("errors")) {
							errors = jsonObj.get("errors").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.errors")) {
							errors = jsonObj.get(jsonKey + ".updateHandler.errors").toString();
						}

						if (jsonObj.has("transaction_logs_total_number")) {
							noOfTransLogs = jsonObj.get("transaction_logs_total_number").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.transaction_logs_total_number")) {
							noOfTransLogs = jsonObj.get(jsonKey + ".updateHandler.transaction_logs_total_number").toString();
						}

						if (jsonObj.has("transaction_logs_total_size")) {
							transLogsTotalSize = jsonObj.get("transaction_logs_total_size").toString();
						} else if (jsonObj.has(jsonKey + ".updateHandler.transaction_logs_total_size")) {
							transLogsTotalSize = jsonObj.get(jsonKey + ".updateHandler.transaction_logs_total_size").toString();
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getUpdateHandlerInfo() ... "
					+ " URL = " + hostportURL + "/solr/" + key
					+ "/admin/mbeans?stats=true&wt=json "
					+ "| Exception=" + e.getMessage());
		}
		map.put("commits", commits);
		map.put("rollbacks", rollbacks);
		map.put("optimizes", optimizes);
		map.put("adddocs", adddocs);
		map.put("deletedocsbyid", deletedocsbyid);
		map.put("deletedocsbyquery", deletedocsbyquery);
		map.put("docsPending", docsPending);
		map.put("errors", errors);
		map.put("noOfTransLogs", noOfTransLogs);
		map.put("transLogsTotalSize", transLogsTotalSize);
	}

	/**
	 * Fetches the first core's system endpoint and reads the top-level "mode", plus the Solr and
	 * Lucene spec versions under "lucene". This mode is reported as deployementMode and is
	 * separate from the static solrDeployementMode.
	 */
	private void getSolrConfigurationInfo() {
		String restAPI;
		String key1 = "";
		String deployementMode = "";
		String luceneSpec = "";
		String solrSpec = "";
		try {
			// The loop only sets the path for the first key and then breaks. With no cores, config
			// keeps the previous request's URL.
			for (Iterator<String> it = coreNodesMap.keySet().iterator(); it.hasNext();) {

				String key = it.next();
				key1 = key;
				restAPI = "/solr/" + key + "/admin/system?wt=json";
				setProperties(hostportURL, restAPI);
				break;
			}

			URLDataCollector urlDC = new URLDataCollector();
			hm = urlDC.startDatacollection(this.config);
			webContent = (String) hm.get("htmlresponse");
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("mode")) {
				deployementMode = jsonObj.get("mode").toString();

			}

			if (jsonObj.has("lucene")) {
				String luceneData = jsonObj.get("lucene").toString();
				jsonObj = new JSONObject(luceneData);
				if (jsonObj.has("solr-spec-version")) {
					solrSpec = jsonObj.get("solr-spec-version").toString();
				}
				if (jsonObj.has("lucene-spec-version")) {
					luceneSpec = jsonObj.get("lucene-spec-version").toString();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("ApacheSolrEUMDataCollector: getSolrConfigurationInfo()"
					+ " ...  URL = " + hostportURL + "/solr/" + key1
					+ "/admin/system?wt=json | Exception=" + e.getMessage());
		}

		responseMap.put("solr-spec", solrSpec);
		responseMap.put("lucene-spec", luceneSpec);
		responseMap.put("deployementMode", deployementMode);
	}

	/**
	 * Reads JVM and server details from system.properties on the properties endpoint.
	 * zkClientTimeout and jetty.port are read only in cloud mode, so they stay empty in standalone
	 * mode. host_name is filled from the user.name property.
	 */
	private void getJVMConfigurationInfo() {
		String hostName = "";
		String jettyPort = "";
		String javaVendor = "";
		String javaHome = "";
		String jettyHome = "";
		String zkClientTimeout = "";
		String javaVersion = "";
		String userDir = "";

		try {
			setProperties(hostportURL, "/solr/admin/info/properties?wt=json");
			URLDataCollector urlDC = new URLDataCollector();
			hm = urlDC.startDatacollection(this.config);

			webContent = (String) hm.get("htmlresponse");
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("system.properties")) {
				String systemPropertyData = jsonObj
						.get("system.properties").toString();
				jsonObj = new JSONObject(systemPropertyData);

				if (jsonObj.has("user.dir")) {
					userDir = jsonObj.get("user.dir").toString();
				}
				if (jsonObj.has("java.runtime.version")) {
					javaVersion = jsonObj.get("java.runtime.version").toString();
				}
				if (solrDeployementMode.equalsIgnoreCase("cloud")) {
					if (jsonObj.has("zkClientTimeout")) {
						zkClientTimeout = jsonObj.get("zkClientTimeout").toString();
					}
					if (jsonObj.has("jetty.port")) {
						jettyPort = jsonObj.get("jetty.port").toString();
					}

				}
				if (jsonObj.has("jetty.home")) {
					jettyHome = jsonObj.get("jetty.home").toString();
				}
				if (jsonObj.has("java.home")) {
					javaHome = jsonObj.get("java.home").toString();
				}
				if (jsonObj.has("java.specification.vendor")) {
					javaVendor = jsonObj.get("java.specification.vendor").toString();
				}
				if (jsonObj.has("user.name")) {
					hostName = jsonObj.get("user.name").toString();
				}
			}
		} catch (Exception e) {

			this.rootNode.setAttribute("script_availability", "0");
			this.rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.solr.responseError");
			this.rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMConfigurationInfo()"
					+ " ...  URL = " + hostportURL
					+ "/solr/admin/info/properties?wt=json"
					+ " | Exception=" + e.getMessage());

		}

		responseMap.put("user_dir", userDir);
		responseMap.put("version", javaVersion);
		responseMap.put("zkClientTimeout", zkClientTimeout);
		responseMap.put("jetty_home", jettyHome);
		responseMap.put("java_home", javaHome);
		responseMap.put("vendor", javaVendor);
		responseMap.put("jetty_port", jettyPort);
		responseMap.put("host_name", hostName);
	}

	private String hostURL(Hashtable props) 
	{
		String hostName = (String) props.get("HostName");
		int port = Integer.parseInt((String) props.get("Port"));
		String protocol = "http";
		if (props.get("ssl") != null && props.get("ssl").toString().equalsIgnoreCase("true")) {
			protocol = "https";
		}
		return protocol +"://"+ hostName + ":" + port;
	}

	/**
	 * Overwrites the shared config table that every collector reads, putting the URL (host plus
	 * path) and the credentials into it. A missing UserName causes empty UserName and Password to
	 * be added to the caller's properties. If UserName is present, Password must be present too,
	 * because Hashtable.put throws NullPointerException on a null value.
	 */
	private void setProperties(String hosturl, String restApiURL) {

		String solrURI = hosturl + restApiURL;
		this.config.put("mt", "URL");
		this.config.put("mn", "solr");
		this.config.put("a", solrURI);
		this.config.put("hn", "solrHeader");
		this.config.put("hv", "solrValue");
		this.config.put("webContent", "yes");
		if (((String)property.get("UserName"))==null) {
			property.setProperty("UserName", "");
			property.setProperty("Password", "");
		}
		this.config.put("un", (String)property.get("UserName"));
		this.config.put("ps", (String)property.get("Password"));
	}

}
