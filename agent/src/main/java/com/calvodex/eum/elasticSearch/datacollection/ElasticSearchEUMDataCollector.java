/*
 * Collects monitoring data from one Elasticsearch node over its REST API and reports it as an XML
 * DOM document that is then flattened into a map. startDatacollection builds a new "DC" root
 * element and checks that /_nodes/ answers. Only when that check passes does it fetch
 * configuration, role and node statistics. Scalar results go onto the root as attributes through
 * the shared responseMap, while caches, thread pools and breakers become TABULAR child elements.
 * Every request goes through URLDataCollector using the shared config table that setProperties
 * fills from the cloned properties, so getConnection has to run before any other request. Errors
 * are written as script_availability, custom_dc_error_message and custom_dc_error_code attributes:
 * "1" marks a node that could not be reached and "0" one that answered.
 */
package com.calvodex.eum.elasticSearch.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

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
 * Implements DataCollectorInterface; all run state lives in instance fields that every method
 * reads and overwrites in place.
 */
public class ElasticSearchEUMDataCollector implements DataCollectorInterface {

    /**
     * Metric name to value pairs gathered by the get* helpers; constructResponseXML copies each
     * entry onto the root element as an attribute, writing "" for a null value.
     */
    private java.util.Map<String, Object> responseMap = new HashMap<String, Object>();
    /**
     * Root "DC" element of the current document; every status, error and metric attribute is set
     * on it, so createDocument has to run before any helper touches it.
     */
    private Element rootNode;
    private DocumentBuilder docBuilder;
    private Document doc;
    /**
     * Map returned by startDatacollection after Util.getReponseInMap has been given the finished
     * document and this map.
     */
    private HashMap<String, String> elasticSearchMap = new HashMap<String, String>();
    /**
     * Request settings passed to URLDataCollector; setProperties rewrites the target URL and
     * credentials in it before each request.
     */
    private Hashtable<String, Object> config = new Hashtable<String, Object>();
    /**
     * Result of the latest URLDataCollector call; its "responsecode" and "htmlresponse" entries
     * are read as strings.
     */
    private HashMap<String, Object> hm = new HashMap<String, Object>();
    /**
     * Role labels collected from the _cat/nodes row, each followed by a comma until getConfData
     * trims the last one.
     */
    private StringBuilder nodeType = new StringBuilder();
    private String webContent = new String();
    /**
     * Becomes "Yes" only when getConfData finds the data role; getIndicesData skips all index
     * parsing unless it is "Yes".
     */
    private String showTabs = "No";
    /**
     * HTTP status parsed in getConnection; it keeps its earlier value, 0 on a new instance, when
     * the "responsecode" entry cannot be parsed.
     */
    int responseCode;
    private String hostportURL = "";
    private JSONObject jsonObj = null;
    private List esNodes=null;
    private List esPorts=null;
    private List esDisplayNames=null;
    /**
     * cacheDetails, threadDetails and breakerDetails hold the TABULAR elements built by
     * getCacheDetails, getThreadDetails and getBreakerDetails, which constructResponseXML attaches
     * to the root.
     */
    Element cacheDetails;
    Element threadDetails;
    Element breakerDetails;
    /**
     * Clone of the caller's properties made in getConnection; setProperties reads credentials and
     * proxy settings from it and may fill in empty UserName and Password entries.
     */
    private Properties property;

    /**
     * Discovery only prepares a fresh document; the properties come back unchanged and no request
     * is made.
     */
    public java.util.Properties discover(java.util.Properties props) {

        createDocument();
        return props;
    }

    /**
     * Builds a new DOM document whose only element is the "DC" root; startDatacollection calls
     * this first on every run, so attributes set on an earlier run's root are not in the new
     * document.
     */
    private void createDocument() {
        try
        {
            docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        }
        catch(Exception e)
        {
         EUMLog.log("Exception in ElasticSearchEUMDataCollector: createDocument(): URL = "+hostportURL+" Exception: "+e.getMessage()+"doc : "+doc.toString()+" rootNode : "+rootNode.toString());
            e.printStackTrace();
        }

    }

    /**
     * Checks that the node answers /_nodes/ with status 200 and a body containing "cluster_name",
     * records the outcome on the root element and returns true only in that case. Statuses 400,
     * 404 and 401 each get their own message key, and any other non-200 status gets the
     * unable-to-connect key; all of these set script_availability to "1".
     */
    private boolean getConnection(Properties props) {
        // The clone has to be stored before setProperties runs, because setProperties reads
        // credentials from this field and may add empty UserName and Password entries to it; the
        // caller's props are not changed.
        this.property= (Properties)props.clone();
        // hostURL is called outside the try below, so a missing or non-numeric Port throws out of
        // this method and startDatacollection records the exception's message with availability
        // "1".
        hostportURL=hostURL(props);
        setProperties(hostportURL,"/_nodes/");
        // Timing starts before the request, so script_responsetime covers the whole /_nodes/ round
        // trip plus the status and body checks.
        long currTime = System.currentTimeMillis();
        try {
            URLDataCollector urlDC = new URLDataCollector();
            hm = urlDC.startDatacollection(config);
            try {
                // A missing or non-numeric "responsecode" is only logged here; responseCode then
                // keeps its previous value and, unless that is 200, the status branches below
                // treat the node as failed.
                responseCode = Integer.parseInt((String) hm.get("responsecode"));
            } catch (Exception exp) {
                EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): URL = " + hostportURL + "/_nodes/Exception :" + exp.getMessage());
                exp.printStackTrace();
            }
            if (responseCode != 200) {
                if (responseCode == 400) {
                    EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: " + hostportURL + " ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error400");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else if (responseCode == 404) {
                    EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: " + hostportURL + " ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error404");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else if (responseCode == 401) {
                    EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: " + hostportURL + " ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "webclient.login.loginfailed.message");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else {
                    EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: " + hostportURL + "  ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.agent.unabletoconnect.message");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                }
            } else {
                // If "htmlresponse" is absent the contains call throws NullPointerException, which
                // lands in the catch below.
                webContent = (String) hm.get("htmlresponse");
                // A 200 reply alone is not enough: a body without "cluster_name" is recorded with
                // availability "0", script_health "1" and the es.error200 message, and collection
                // stops.
                if(!webContent.contains("cluster_name")){
                    EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: " + hostportURL + "ResponseCode: " + responseCode + " hm: " + hm.toString());
                    rootNode.setAttribute("script_health", "1");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.error200");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                }
            }
        } catch (Exception ex) {
            // Any other exception, such as one raised inside URLDataCollector, is reported with
            // availability "1" and the authentication message key.
            EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: " + hostportURL+ "Exception:" + ex.getMessage() + " ResponseCode: " + responseCode + " hm: " + hm.toString());
            ex.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.host.authentication.text2");
            rootNode.setAttribute("custom_dc_error_code", "error");
            return false;
        }
        // Example: a request started at 1000 ms whose checks finish at 1042 ms gives
        // script_responsetime "42".
        long respTime = System.currentTimeMillis() - currTime;
        rootNode.setAttribute("script_availability", "0");
        rootNode.setAttribute("script_responsetime", (respTime) + "");
        return true;
    }

    /**
     * Runs one full collection: createDocument, then getConnection, then getPerformanceData only
     * if the connection check passed. constructResponseXML and Util.getReponseInMap run afterwards
     * even when an earlier step failed, and elasticSearchMap is returned.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        boolean cc = false;
        try {
            createDocument();
            // The Hashtable is cast to Properties here and in the next call; a plain Hashtable
            // argument raises ClassCastException, which the catch below reports.
            cc = getConnection((Properties) props);
            if (cc) {
                getPerformanceData((Properties) props);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            EUMLog.log("ElasticSearchEUMDataCollector: startDatacollection(): URL = " + hostportURL + "  Exception: " + exc.getMessage());
            // cc tells which stage failed. After a passed connection check the node is marked
            // reachable ("0") with the response-error key; otherwise it is marked unreachable
            // ("1") with the raw exception message as the error text.
            if (cc) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
            }
            rootNode.setAttribute("custom_dc_error_code", "error");
        }
        // Runs after the try so that partial metrics and error attributes still reach the
        // document.
        constructResponseXML();
        // Util.getReponseInMap receives the finished document together with elasticSearchMap, and
        // that same map object is returned.
        Util.getReponseInMap(doc, elasticSearchMap);
        return elasticSearchMap;
    }

    /**
     * Reads the node's statistics and hands the first node object to each helper in turn.
     * getConfData runs first because it sets showTabs, which getIndicesData checks. Each helper
     * catches its own errors, so one bad section leaves the values from the other sections in
     * place.
     */
    public void getPerformanceData(Properties props) {
        String ip = (String) props.get("HostName");
        try {
            getConfData(props);
            webContent = getRestAPIResult("/_nodes/" + ip + "/stats");
            jsonObj = new JSONObject(webContent);
            if (jsonObj.has("nodes")) {
                // The nodes value is turned into text and parsed again, the way every nested
                // object is read in this class.
                String nodeDetails = jsonObj.get("nodes").toString();
                jsonObj = new JSONObject(nodeDetails);
                Iterator<?> keys = jsonObj.keys();
                // Only the first key under "nodes" is used; if the path matches no node the object
                // is empty and no metric helper runs, leaving only getConfData's entries.
                if (keys.hasNext()) {
                    String key = (String) keys.next();
                    jsonObj = jsonObj.getJSONObject(key);
                    getIndicesData(jsonObj);
                    getJVMData(jsonObj);
                    getFileSystemDetails(jsonObj);
                    getTransportData(jsonObj);
                    getSystemData(jsonObj);
                    getCacheDetails(jsonObj);
                    getBreakerDetails(jsonObj);
                    getThreadDetails(jsonObj);
                }
            }
        } catch (Exception ex) {
            // Only errors raised outside the helpers reach this catch; availability is "0" because
            // getConnection has already succeeded.
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getPerformanceData() URL : "+hostportURL+"/_nodes/" + ip + "/stats  jsonObj : "+jsonObj.toString()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }

    }

    /**
     * Turns cumulative index counters into average times per operation, stored in responseMap as
     * strings. Each time starts at -1 and each count at 1, so a missing section yields -1.0 for
     * its average. When showTabs is not "Yes", every average is -1.0, and the get counts and the
     * indexed and deleted totals are "1.0".
     */
    private void getIndicesData(JSONObject jsonObj) {

        float percolateTime = -1;
        float warmerTime = -1;
        float flushTime = -1;
        float deletedTime = -1;
        float indexedTime = -1;
        float getTime = -1;
        float refreshTime = -1;
        float mergeTime = -1;
        float fetchTime = -1;
        float queryTime = -1;
        float percolateCount = 1;
        float warmerCount = 1;
        float flushCount = 1;
        float deletedCount = 1;
        float indexedCount = 1;
        float getMissingCount = 1;
        float getExistingCount = 1;
        float refreshCount = 1;
        float mergeCount = 1;
        float fetchCount = 1;
        float queryCount = 1;
        try {
            if (showTabs.equals("Yes")) {
                if (jsonObj.has("indices")) {
                    String indices = jsonObj.get("indices").toString();
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("search")) {
                        String search = jsonObj.get("search").toString();
                        jsonObj = new JSONObject(search);
                        if (jsonObj.has("query_total")) {
                            // Values are read through toString and Float.valueOf, so numbers sent
                            // as strings are accepted too; a non-numeric value throws
                            // NumberFormatException into the catch below, and every later field
                            // keeps its default.
                            queryCount = Float.valueOf(jsonObj.get("query_total").toString());
                        }
                        if (jsonObj.has("query_time_in_millis")) {
                            queryTime = Float.valueOf(jsonObj.get("query_time_in_millis").toString());
                        }
                        if (jsonObj.has("fetch_total")) {
                            fetchCount = Float.valueOf(jsonObj.get("fetch_total").toString());
                        }
                        if (jsonObj.has("fetch_time_in_millis")) {
                            fetchTime = Float.valueOf(jsonObj.get("fetch_time_in_millis").toString());
                        }
                    }
                    // Parses the saved indices text again because the search block replaced
                    // jsonObj with its nested object; each later section starts the same way.
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("merges")) {
                        String merges = jsonObj.get("merges").toString();
                        jsonObj = new JSONObject(merges);
                        if (jsonObj.has("total")) {
                            mergeCount = Float.valueOf(jsonObj.get("total").toString());
                        }
                        if (jsonObj.has("total_time_in_millis")) {
                            mergeTime = Float.valueOf(jsonObj.get("total_time_in_millis").toString());
                        }
                    }
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("refresh")) {
                        String refresh = jsonObj.get("refresh").toString();
                        jsonObj = new JSONObject(refresh);
                        if (jsonObj.has("total")) {
                            refreshCount = Float.valueOf(jsonObj.get("total").toString());
                        }
                        if (jsonObj.has("total_time_in_millis")) {
                            refreshTime = Float.valueOf(jsonObj.get("total_time_in_millis").toString());
                        }
                    }
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("get")) {
                        String get = jsonObj.get("get").toString();
                        jsonObj = new JSONObject(get);
                        if (jsonObj.has("exists_total")) {
                            getExistingCount = Float.valueOf(jsonObj.get("exists_total").toString());
                        }
                        if (jsonObj.has("missing_total")) {
                            getMissingCount = Float.valueOf(jsonObj.get("missing_total").toString());
                        }
                        if (jsonObj.has("time_in_millis")) {
                            getTime = Float.valueOf(jsonObj.get("time_in_millis").toString());
                        }
                    }
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("indexing")) {
                        String indexing = jsonObj.get("indexing").toString();
                        jsonObj = new JSONObject(indexing);
                        if (jsonObj.has("index_total")) {
                            indexedCount = Float.valueOf(jsonObj.get("index_total").toString());
                        }
                        if (jsonObj.has("index_time_in_millis")) {
                            indexedTime = Float.valueOf(jsonObj.get("index_time_in_millis").toString());
                        }
                        if (jsonObj.has("delete_total")) {
                            deletedCount = Float.valueOf(jsonObj.get("delete_total").toString());
                        }
                        if (jsonObj.has("delete_time_in_millis")) {
                            deletedTime = Float.valueOf(jsonObj.get("delete_time_in_millis").toString());
                        }
                    }
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("flush")) {
                        String flush = jsonObj.get("flush").toString();
                        jsonObj = new JSONObject(flush);
                        if (jsonObj.has("total")) {
                            flushCount = Float.valueOf(jsonObj.get("total").toString());
                        }
                        if (jsonObj.has("total_time_in_millis")) {
                            flushTime = Float.valueOf(jsonObj.get("total_time_in_millis").toString());
                        }
                    }
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("warmer")) {
                        String warmer = jsonObj.get("warmer").toString();
                        jsonObj = new JSONObject(warmer);
                        if (jsonObj.has("total")) {
                            warmerCount = Float.valueOf(jsonObj.get("total").toString());
                        }
                        if (jsonObj.has("total_time_in_millis")) {
                            warmerTime = Float.valueOf(jsonObj.get("total_time_in_millis").toString());
                        }
                    }
                    jsonObj = new JSONObject(indices);
                    if (jsonObj.has("percolate")) {
                        String percolate = jsonObj.get("percolate").toString();
                        jsonObj = new JSONObject(percolate);
                        if (jsonObj.has("total")) {
                            percolateCount = Float.valueOf(jsonObj.get("total").toString());
                        }
                        if (jsonObj.has("time_in_millis")) {
                            percolateTime = Float.valueOf(jsonObj.get("time_in_millis").toString());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // On failure the averages are still written below from whatever was read before the
            // exception.
            EUMLog.log("ElasticSearchEUMDataCollector: getIndicesData(): Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }

        // Example: query_total 200 and query_time_in_millis 500 give avgQueryTime "2.5"; a count
        // of 0 yields "0" instead of dividing. The division is done before the + "" turns it into
        // a string.
        responseMap.put("avgQueryTime", queryCount == 0 ? "0" : queryTime / queryCount + "");
        responseMap.put("avgFetchTime", fetchCount == 0 ? "0" : fetchTime / fetchCount + "");
        responseMap.put("avgMergeTime", mergeCount == 0 ? "0" : mergeTime / mergeCount + "");
        responseMap.put("avgRefreshTime", refreshCount == 0 ? "0" : refreshTime / refreshCount + "");
        // Get time is averaged over hits and misses together: 30 existing, 10 missing and 80 ms
        // give avgGetTime "2.0".
        responseMap.put("avgGetTime", (getMissingCount + getExistingCount) == 0 ? "0" : getTime / (getExistingCount + getMissingCount) + "");
        // Counts are floats, so they are stored with a decimal part, e.g. "30.0".
        responseMap.put("getExistingCount", getExistingCount + "");
        responseMap.put("getMissingCount", getMissingCount + "");
        responseMap.put("avgIndexTime", indexedCount == 0 ? "0" : indexedTime / indexedCount + "");
        responseMap.put("avgDeleteTime", deletedCount == 0 ? "0" : deletedTime / deletedCount + "");
        responseMap.put("indexedCountTotal", indexedCount + "");
        responseMap.put("deletedCountTotal", deletedCount + "");
        responseMap.put("avgFlushTime", flushCount == 0 ? "0" : flushTime / flushCount + "");
        responseMap.put("avgWarmerTime", warmerCount == 0 ? "0" : warmerTime / warmerCount + "");
        responseMap.put("avgPercolateTime", percolateCount == 0 ? "0" : percolateTime / percolateCount + "");
    }

    /**
     * Reads heap, non-heap, GC and buffer-pool figures from the "jvm" section. The usage ratios
     * are fractions of 1, not percentages: heap_used_in_bytes 268435456 against heap_max_in_bytes
     * 1073741824 gives usedHeapPercent "0.25" and freeHeapPercent "0.75".
     */
    private void getJVMData(JSONObject jsonObj) {
        float countMapped = 0;
        float countDirect = 0;
        float usedMapped = 0;
        float usedDirect = 0;
        float gcOldCollectionTime = 0;
        float gcOldCollectionCount = 0;
        float gcYoungCollectionTime = 0;
        float gcYoungCollectionCount = 0;
        float usedNonHeap = 0;
        float usedHeap = 0;
        // The maxima start at 1, so a missing mem block gives 0.0 used and 1.0 free instead of a
        // division by zero; a reported maximum of 0 is caught by the checks below and written as
        // "0".
        float maxNonHeap = 1;
        float maxHeap = 1;

        try {
            if (jsonObj.has("jvm")) {
                String jvm = jsonObj.get("jvm").toString();
                jsonObj = new JSONObject(jvm);
                if (jsonObj.has("mem")) {
                    String mem = jsonObj.get("mem").toString();
                    jsonObj = new JSONObject(mem);
                    if (jsonObj.has("heap_used_in_bytes")) {
                        // Byte counts are held as float, so values above 2^24 keep only about
                        // seven significant digits.
                        usedHeap = Float.valueOf(jsonObj.get("heap_used_in_bytes").toString());
                    }
                    if (jsonObj.has("heap_max_in_bytes")) {
                        maxHeap = Float.valueOf(jsonObj.get("heap_max_in_bytes").toString());
                    }
                    if (jsonObj.has("non_heap_used_in_bytes")) {
                        usedNonHeap = Float.valueOf(jsonObj.get("non_heap_used_in_bytes").toString());
                    }
                    if (jsonObj.has("non_heap_committed_in_bytes")) {
                        // The non-heap ratios use the committed size as the denominator, since the
                        // value read here is non_heap_committed_in_bytes.
                        maxNonHeap = Float.valueOf(jsonObj.get("non_heap_committed_in_bytes").toString());
                    }
                }
                // Reset to the whole jvm block before reading gc, because the mem walk replaced
                // jsonObj; the same reset precedes buffer_pools.
                jsonObj = new JSONObject(jvm);
                if (jsonObj.has("gc")) {
                    String gc = jsonObj.get("gc").toString();
                    jsonObj = new JSONObject(gc);
                    if (jsonObj.has("collectors")) {
                        String collectors = jsonObj.get("collectors").toString();
                        jsonObj = new JSONObject(collectors);
                        if (jsonObj.has("young")) {
                            String young = jsonObj.get("young").toString();
                            jsonObj = new JSONObject(young);
                            if (jsonObj.has("collection_count")) {
                                gcYoungCollectionCount = Float.valueOf(jsonObj.get("collection_count").toString());
                            }
                            if (jsonObj.has("collection_time_in_millis")) {
                                gcYoungCollectionTime = Float.valueOf(jsonObj.get("collection_time_in_millis").toString());
                            }
                        }
                        jsonObj = new JSONObject(collectors);
                        if (jsonObj.has("old")) {
                            String old = jsonObj.get("old").toString();
                            jsonObj = new JSONObject(old);
                            if (jsonObj.has("collection_count")) {
                                gcOldCollectionCount = Float.valueOf(jsonObj.get("collection_count").toString());
                            }
                            if (jsonObj.has("collection_time_in_millis")) {
                                gcOldCollectionTime = Float.valueOf(jsonObj.get("collection_time_in_millis").toString());
                            }
                        }
                    }
                }
                jsonObj = new JSONObject(jvm);
                if (jsonObj.has("buffer_pools")) {
                    String bufferPools = jsonObj.get("buffer_pools").toString();
                    jsonObj = new JSONObject(bufferPools);
                    if (jsonObj.has("direct")) {
                        String direct = jsonObj.get("direct").toString();
                        jsonObj = new JSONObject(direct);
                        if (jsonObj.has("count")) {
                            countDirect = Float.valueOf(jsonObj.get("count").toString());
                        }
                        if (jsonObj.has("used_in_bytes")) {
                            usedDirect = Float.valueOf(jsonObj.get("used_in_bytes").toString());
                        }
                    }
                    jsonObj = new JSONObject(bufferPools);
                    if (jsonObj.has("mapped")) {
                        String mapped = jsonObj.get("mapped").toString();
                        jsonObj = new JSONObject(mapped);
                        if (jsonObj.has("count")) {
                            countMapped = Float.valueOf(jsonObj.get("count").toString());
                        }
                        if (jsonObj.has("used_in_bytes")) {
                            usedMapped = Float.valueOf(jsonObj.get("used_in_bytes").toString());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        EUMLog.log("Exception in ElasticSearchEUMDataCollector: getJVMData(): Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }

        responseMap.put("usedHeapPercent", maxHeap==0 ? "0" : usedHeap / maxHeap + "");
        responseMap.put("freeHeapPercent", maxHeap==0 ? "0" : (maxHeap - usedHeap) / maxHeap + "");
        responseMap.put("usedNonHeapPercent", maxNonHeap==0 ? "0" : usedNonHeap / maxNonHeap + "");
        responseMap.put("freeNonHeapPercent", maxNonHeap==0 ? "0" : (maxNonHeap - usedNonHeap) / maxNonHeap + "");
        // GC times and counts are cumulative totals as reported, stored without averaging.
        responseMap.put("gcYoungCollectionTime", gcYoungCollectionTime + "");
        responseMap.put("gcOldCollectionTime", gcOldCollectionTime + "");
        responseMap.put("gcYoungCollectionCount", gcYoungCollectionCount + "");
        responseMap.put("gcOldCollectionCount", gcOldCollectionCount + "");
        responseMap.put("usedDirect", usedDirect + "");
        responseMap.put("usedMapped", usedMapped + "");
        responseMap.put("countDirect", countDirect + "");
        responseMap.put("countMapped", countMapped + "");
    }

    /**
     * Reads cumulative disk read and write counts and sizes from fs.total. Sizes are divided by
     * 1024 after parsing, so disk_read_size_in_bytes 2048000 is reported as diskReadSize "2000.0".
     */
    private void getFileSystemDetails(JSONObject jsonObj) {
        float diskWriteSize = 0;
        float diskReadSize = 0;
        float diskWriteCount = 0;
        float diskReadCount = 0;

        try {
            if (jsonObj.has("fs")) {
                String fs = jsonObj.get("fs").toString();
                jsonObj = new JSONObject(fs);
                if (jsonObj.has("total")) {
                    String total = jsonObj.get("total").toString();
                    jsonObj = new JSONObject(total);
                    if (jsonObj.has("disk_reads")) {
                        diskReadCount = Float.valueOf(jsonObj.get("disk_reads").toString());
                    }
                    if (jsonObj.has("disk_writes")) {
                        diskWriteCount = Float.valueOf(jsonObj.get("disk_writes").toString());
                    }
                    if (jsonObj.has("disk_read_size_in_bytes")) {
                        diskReadSize = Float.valueOf(jsonObj.get("disk_read_size_in_bytes").toString());
                    }
                    if (jsonObj.has("disk_write_size_in_bytes")) {
                        diskWriteSize = Float.valueOf(jsonObj.get("disk_write_size_in_bytes").toString());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getFileSystemDetails(): Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
        // The division also runs after a parse failure, on whatever was read so far; a value that
        // was never read stays 0.
        diskReadSize = diskReadSize / 1024;
        diskWriteSize = diskWriteSize / 1024;
        responseMap.put("diskReadCount", diskReadCount + "");
        responseMap.put("diskWriteCount", diskWriteCount + "");
        responseMap.put("diskReadSize", diskReadSize + "");
        responseMap.put("diskWriteSize", diskWriteSize + "");
    }

    /**
     * Gathers TCP opens, HTTP connections and transport traffic from three sibling sections;
     * missing fields stay 0.
     */
    private void getTransportData(JSONObject jsonObj) {
        float countReceived = 0;
        float countTransmitted = 0;
        float bytesReceived = 0;
        float bytesTransmitted = 0;
        float httpTotal = 0;
        float httpCurrent = 0;
        float tcpPassive = 0;
        float tcpActive = 0;
        try {
            // jsonObj1 keeps the node object so each section can be looked up on it after the
            // previous section replaced jsonObj.
            JSONObject jsonObj1 = jsonObj;
            if (jsonObj.has("network")) {
                String network = jsonObj.get("network").toString();
                jsonObj = new JSONObject(network);
                if (jsonObj.has("tcp")) {
                    String tcp = jsonObj.get("tcp").toString();
                    jsonObj = new JSONObject(tcp);
                    if (jsonObj.has("active_opens")) {
                        tcpActive = Float.valueOf(jsonObj.get("active_opens").toString());
                    }
                    if (jsonObj.has("passive_opens")) {
                        tcpPassive = Float.valueOf(jsonObj.get("passive_opens").toString());
                    }
                }
            }
            jsonObj = jsonObj1;
            if (jsonObj.has("http")) {
                String http = jsonObj.get("http").toString();
                jsonObj = new JSONObject(http);
                if (jsonObj.has("current_open")) {
                    httpCurrent = Float.valueOf(jsonObj.get("current_open").toString());
                }
                if (jsonObj.has("total_opened")) {
                    httpTotal = Float.valueOf(jsonObj.get("total_opened").toString());
                }
            }
            jsonObj = jsonObj1;
            if (jsonObj.has("transport")) {
                String transport = jsonObj.get("transport").toString();
                jsonObj = new JSONObject(transport);
                if (jsonObj.has("rx_count")) {
                    countReceived = Float.valueOf(jsonObj.get("rx_count").toString());
                }
                if (jsonObj.has("rx_size_in_bytes")) {
                    bytesReceived = Float.valueOf(jsonObj.get("rx_size_in_bytes").toString());
                }
                if (jsonObj.has("tx_count")) {
                    countTransmitted = Float.valueOf(jsonObj.get("tx_count").toString());
                }
                if (jsonObj.has("tx_size_in_bytes")) {
                    bytesTransmitted = Float.valueOf(jsonObj.get("tx_size_in_bytes").toString());
                }
            }
        }
        catch (Exception ex)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getTransportData(): Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
        // Byte totals are converted to KiB: tx_size_in_bytes 10240 is stored as bytesTransmitted
        // "10.0", while the counts are left as read.
        bytesTransmitted = bytesTransmitted / 1024;
        bytesReceived = bytesReceived / 1024;
        responseMap.put("tcpActive", tcpActive + "");
        responseMap.put("tcpPassive", tcpPassive + "");
        responseMap.put("httpCurrent", httpCurrent + "");
        responseMap.put("httpTotal", httpTotal + "");
        responseMap.put("bytesTransmitted", bytesTransmitted + "");
        responseMap.put("bytesReceived", bytesReceived + "");
        responseMap.put("countTransmitted", countTransmitted + "");
        responseMap.put("countReceived", countReceived + "");
    }

    /**
     * Collects descriptive values and node roles with two requests, each in its own try, so a
     * failure in one still lets the other and the final responseMap entries run. The first request
     * asks /_nodes/{HostName} with filter_path to limit the reply to the listed fields. The second
     * reads the plain-text /_cat/nodes table.
     */
    private void getConfData(Properties props) {
        String javaVendor = "";
        String javaVersion = "";
        String totalProcessors = "";
        String esHome = "";
        String esPort = "";
        String esVersion = "";
        String host = "";
        String nodeName = "";
        String clusterName = "";
        String nodeStats = "";
        JSONObject jsonObj = new JSONObject();
        // The filter_path wildcards keep cluster_name plus each node's name, version, home path,
        // processor count and JVM version and vendor.
        String attributesNeeded="cluster_name,nodes.*.name,nodes.*.version,nodes.*.settings.path.home," +
                "nodes.*.os.available_processors,nodes.*.jvm.version,nodes.*.jvm.vm_vendor";

        try {
            host = (String) props.get("HostName");
            // esPort is echoed from the properties, not read from the server.
            esPort = (String) props.get("Port");
            nodeStats = getRestAPIResult("/_nodes/" + host+"?filter_path="+attributesNeeded);
            jsonObj = new JSONObject(nodeStats);

            if (jsonObj.has("cluster_name")) {
                clusterName = jsonObj.get("cluster_name").toString();
            }

            if (jsonObj.has("nodes")) {
                String nodeDetails = jsonObj.get("nodes").toString();
                jsonObj = new JSONObject(nodeDetails);
                Iterator<?> keys = jsonObj.keys();

                // Only the first node under "nodes" is read.
                if (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject jsonObj1 = jsonObj.getJSONObject(key);

                    // jsonObj1 keeps the node object so "os" and "jvm" can be looked up on it
                    // after the settings walk replaced jsonObj.
                    jsonObj=jsonObj1;
                    if (jsonObj.has("name")) {
                        nodeName = jsonObj.get("name").toString();
                    }

                    if (jsonObj.has("version")) {
                        esVersion = jsonObj.get("version").toString();
                    }
                    if (jsonObj.has("settings")) {
                        String settings = jsonObj.get("settings").toString();
                        jsonObj = new JSONObject(settings);
                        if (jsonObj.has("path")) {
                            String path = jsonObj.get("path").toString();
                            jsonObj = new JSONObject(path);
                            if (jsonObj.has("home")) {
                                esHome = jsonObj.get("home").toString();
                            }
                        }
                    }

                    jsonObj=jsonObj1;
                    if (jsonObj.has("os")) {
                        String os = jsonObj.get("os").toString();
                        jsonObj = new JSONObject(os);

                        if (jsonObj.has("available_processors")) {
                            totalProcessors = jsonObj.get("available_processors").toString();
                        }
                    }

                    jsonObj=jsonObj1;
                    if (jsonObj.has("jvm")) {
                        String jvm=jsonObj.get("jvm").toString();
                        jsonObj=new JSONObject(jvm);
                        if(jsonObj.has("version"))
                            javaVersion = jsonObj.get("version").toString();
                        if(jsonObj.has("vm_vendor"))
                            javaVendor = jsonObj.get("vm_vendor").toString();
                    }
                }
            }
        }
        catch (Exception ex) {
            // This catch only sets the error attributes; the role lookup below still runs.
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getConfData() URL : "+hostportURL+"/_nodes/" + host + "/?filter_path="+attributesNeeded+"  NodeStats: "+nodeStats+" Exception: " + ex.getMessage()+"\n"+ex.getMessage());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
        }

        try {
            // The _cat reply is a text table, one row per node with ip, role and master columns
            // separated by spaces, so it is split on newlines instead of being parsed as JSON.
            nodeStats = getRestAPIResult("/_cat/nodes?h=ip,role,master");
            String[] nodes = nodeStats.split("\n");

            for (int i = 0; i < nodes.length; i++) {
                // A row matches when its text begins with the HostName property followed by a
                // space, so HostName has to be given in the same form as the ip column.
                if(nodes[i].startsWith(host + " ")) {
                    String[] nodesDetails = nodes[i].split(" ", 2);
                    if (nodesDetails[1].contains("*") || nodes[i].contains("m")) {
                        nodeType.append("Master,");
                    }
                    if (nodesDetails[1].contains("d")) {
                        nodeType.append("Data,");
                        // Data is the only role that turns on the index statistics in
                        // getIndicesData.
                        showTabs = "Yes";
                    }
                    if (nodesDetails[1].contains("i")) {
                        nodeType.append("Ingest,");
                    }
                    if (nodesDetails[1].contains("c")) {
                        nodeType.append("Client,");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getConfData() URL : "+hostportURL+"/_cat/nodes?h=ip,role,master  NodeStats: "+nodeStats+" Exception: " + ex.getMessage()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
        // Drops the trailing comma; when no row matched, the builder stays empty and is reported
        // as "".
        if (nodeType.length() > 0) {
            nodeType = new StringBuilder(nodeType.substring(0, nodeType.length() - 1));
        }
        responseMap.put("clusterName", clusterName);
        responseMap.put("nodeName", nodeName);
        // nodeType is stored as the StringBuilder itself; constructResponseXML turns it into text
        // with + "".
        responseMap.put("nodeType", nodeType);
        responseMap.put("host", host);
        responseMap.put("esVersion", esVersion);
        responseMap.put("esPort", esPort);
        responseMap.put("esHome", esHome);
        responseMap.put("totalProcessors", totalProcessors);
        responseMap.put("javaVersion", javaVersion);
        responseMap.put("javaVendor", javaVendor);
        responseMap.put("showTabs", showTabs);
    }

    /**
     * Builds the "cache" table: a header row naming the columns, then one row per listed cache
     * type found under "indices". Sizes use long integer division, so memory_size_in_bytes 5000000
     * is shown as totalSize "4" MiB and the remainder is dropped.
     */
    private void getCacheDetails(JSONObject jsonObj) {

        String[] cacheName = {"filter_cache", "id_cache", "fielddata", "query_cache", "request_cache"};
        try {
            cacheDetails = doc.createElement("TABULAR");
            cacheDetails.setAttribute("tableName", "cache");
            Element cacheRow = doc.createElement("Row");
            Util.addRowElement(doc, cacheRow, "cacheName");
            Util.addRowElement(doc, cacheRow, "totalSize");
            Util.addRowElement(doc, cacheRow, "evictions");
            cacheDetails.appendChild(cacheRow);
            if (jsonObj.has("indices")) {
                String indices = jsonObj.get("indices").toString();
                jsonObj = new JSONObject(indices);
                for (int i = 0; i < cacheName.length; i++) {
                    // Parsed again on every pass because a previous match replaced jsonObj with
                    // that cache's object.
                    jsonObj = new JSONObject(indices);
                    // Cache names missing from the response get no row, so the table holds only
                    // the types the server reports.
                    if (jsonObj.has(cacheName[i])) {
                        long totalSize = 0;
                        int evictions = 0;
                        String cache = jsonObj.get(cacheName[i]).toString();
                        jsonObj = new JSONObject(cache);
                        if (jsonObj.has("memory_size_in_bytes")) {
                            // getLong reads the size, getInt reads the evictions.
                            totalSize = jsonObj.getLong("memory_size_in_bytes");
                        }
                        if (jsonObj.has("evictions")) {
                            evictions = jsonObj.getInt("evictions");
                        }
                        cacheRow = doc.createElement("Row");
                        Util.addRowElement(doc, cacheRow, cacheName[i]);
                        Util.addRowElement(doc, cacheRow, (totalSize / (1024 * 1024)) + "");
                        Util.addRowElement(doc, cacheRow, evictions + "");
                        cacheDetails.appendChild(cacheRow);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getCacheDetails() Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" cacheDetails : "+cacheDetails.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }

    /**
     * Builds the "thread" table from thread_pool: a header row, then one row per pool key. Rows
     * follow the JSONObject's key iteration order, which need not match the response, and missing
     * fields default to 0.
     */
    private void getThreadDetails(JSONObject jsonObj) {

        try {
            threadDetails = doc.createElement("TABULAR");
            threadDetails.setAttribute("tableName", "thread");
            Element threadRow = doc.createElement("Row");
            Util.addRowElement(doc, threadRow, "threadName");
            Util.addRowElement(doc, threadRow, "current");
            Util.addRowElement(doc, threadRow, "queue");
            Util.addRowElement(doc, threadRow, "active");
            Util.addRowElement(doc, threadRow, "rejected");
            Util.addRowElement(doc, threadRow, "largest");
            threadDetails.appendChild(threadRow);
            if (jsonObj.has("thread_pool")) {
                String threadPool = jsonObj.get("thread_pool").toString();
                jsonObj = new JSONObject(threadPool);
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // getJSONObject throws if a pool entry is not an object; that call sits
                    // outside the inner try, so it ends the loop through the outer catch.
                    JSONObject jsonObj1 = jsonObj.getJSONObject(key);
                    // The per-pool try means a value getInt cannot read drops only that pool's row
                    // and flags the error, while later pools are still read.
                    try {
                        int current = 0;
                        int queue = 0;
                        int active = 0;
                        int rejected = 0;
                        int largest = 0;
                        if (jsonObj1.has("threads")) {
                            current = jsonObj1.getInt("threads");
                        }
                        if (jsonObj1.has("queue")) {
                            queue = jsonObj1.getInt("queue");
                        }
                        if (jsonObj1.has("active")) {
                            active = jsonObj1.getInt("active");
                        }
                        if (jsonObj1.has("rejected")) {
                            rejected = jsonObj1.getInt("rejected");
                        }
                        if (jsonObj1.has("largest")) {
                            largest = jsonObj1.getInt("largest");
                        }
                        threadRow = doc.createElement("Row");
                        // The pool key itself fills the threadName column.
                        Util.addRowElement(doc, threadRow, key);
                        Util.addRowElement(doc, threadRow, current + "");
                        Util.addRowElement(doc, threadRow, queue + "");
                        Util.addRowElement(doc, threadRow, active + "");
                        Util.addRowElement(doc, threadRow, rejected + "");
                        Util.addRowElement(doc, threadRow, largest + "");
                        threadDetails.appendChild(threadRow);
                    }
                    catch (Exception ex)
                    {
                        EUMLog.log("Exception in ElasticSearchEUMDataCollector: getThreadDetails() Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj1: "+jsonObj1.toString()+" threadDetails : "+threadDetails.toString());
                        rootNode.setAttribute("script_availability", "0");
                        rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
                        rootNode.setAttribute("custom_dc_error_code", "error");
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getThreadDetails() Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" threadDetails : "+threadDetails.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }

    /**
     * Builds the "breaker" table for the four named breakers, converting limit and estimated sizes
     * to MiB with float division. For example, limit_size_in_bytes 5000000 is shown as
     * "4.7683716".
     */
    private void getBreakerDetails(JSONObject jsonObj) {
        String[] breakerName = {"fielddata", "request", "parent", "in_flight_requests"};

        try{
            breakerDetails = doc.createElement("TABULAR");
            breakerDetails.setAttribute("tableName", "breaker");
            Element breakerRow = doc.createElement("Row");
            Util.addRowElement(doc, breakerRow, "breakerName");
            Util.addRowElement(doc, breakerRow, "limitSize");
            Util.addRowElement(doc, breakerRow, "usedSize");
            Util.addRowElement(doc, breakerRow, "tripped");
            breakerDetails.appendChild(breakerRow);
            if (jsonObj.has("breakers")) {
                String breakers = jsonObj.get("breakers").toString();
                jsonObj = new JSONObject(breakers);
                for (int i = 0; i < breakerName.length; i++) {
                    // The try sits inside the loop, so a breaker with an unparsable value loses
                    // its row while the rest are still added.
                    try {
                        jsonObj = new JSONObject(breakers);
                        if (jsonObj.has(breakerName[i])) {
                            float limitSize = 0;
                            float usedSize = 0;
                            float tripped = 0;
                            String breaker = jsonObj.get(breakerName[i]).toString();
                            jsonObj = new JSONObject(breaker);
                            if (jsonObj.has("limit_size_in_bytes")) {
                                limitSize = Float.valueOf(jsonObj.get("limit_size_in_bytes").toString());
                            }
                            if (jsonObj.has("estimated_size_in_bytes")) {
                                usedSize = Float.valueOf(jsonObj.get("estimated_size_in_bytes").toString());
                            }
                            if (jsonObj.has("tripped")) {
                                // tripped is a count but is kept as a float, e.g. "3.0".
                                tripped = Float.valueOf(jsonObj.get("tripped").toString());
                            }
                            breakerRow = doc.createElement("Row");
                            Util.addRowElement(doc, breakerRow, breakerName[i]);
                            Util.addRowElement(doc, breakerRow, ((limitSize / (1024 * 1024)) + ""));
                            Util.addRowElement(doc, breakerRow, ((usedSize / (1024 * 1024)) + ""));
                            Util.addRowElement(doc, breakerRow, tripped + "");
                            breakerDetails.appendChild(breakerRow);
                        }
                    } catch (Exception ex) {
                        EUMLog.log("Exception in ElasticSearchEUMDataCollector: getBreakerDetails() Exception : " + ex.getMessage() + " Host: " + hostportURL + "jsonObj: " + jsonObj.toString() + " breakerDetails : " + breakerDetails.toString());
                        rootNode.setAttribute("script_availability", "0");
                        rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
                        rootNode.setAttribute("custom_dc_error_code", "error");
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getBreakerDetails() Exception : "+ex.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" breakerDetails : "+breakerDetails.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }

    /**
     * Copies every responseMap entry onto the root as an attribute, then attaches the three
     * tables. Any exception is only logged, so startDatacollection still returns whatever made it
     * into the document.
     */
    private void constructResponseXML() {
        try {
            Iterator it = responseMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // Keys become attribute names as they are, so each must be a valid XML name; the
                // keys the helpers put are plain identifiers.
                rootNode.setAttribute(pair.getKey() + "", (pair.getValue() != null ? pair.getValue() + "" : ""));
            }
            // The tables are appended after all attributes are set, in the order cache, thread,
            // breaker.
            rootNode.appendChild(cacheDetails);
            rootNode.appendChild(threadDetails);
            rootNode.appendChild(breakerDetails);
        }catch(Exception ex) {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: constructResponseXML(): Host: "+hostportURL+" rootNode : "+rootNode.toString()+"\n"+ex.getMessage());
        }
    }

    /**
     * Sends one request for a path under hostportURL and returns the body text on status 200, or
     * "" otherwise; callers then fail when parsing "" and land in their own catch blocks. It also
     * overwrites the shared hm, webContent and the target URL in config.
     */
    private String getRestAPIResult(String restAPI) {
        URLDataCollector urlDC = new URLDataCollector();
        setProperties(hostportURL, restAPI);
        hm = urlDC.startDatacollection(config);
        // The "responsecode" entry has to be present; if it is missing, toString throws
        // NullPointerException to the caller.
        if (!hm.get("responsecode").toString().equals("200")) {
            // passwords are left out of the logged configuration
            Hashtable<String, Object> loggedConfig = new Hashtable<String, Object>(config);
            loggedConfig.remove("ps");
            loggedConfig.remove("proxyPassword");
            EUMLog.log("INFO","ElasticSearchClusterEUMDataCollector: getRestAPIResult(String): Host: "+hostportURL+" config : "+loggedConfig.toString()+" hm: "+hm.toString());
            return "";
        }else {
            webContent = (String) hm.get("htmlresponse");
            return webContent;
        }
    }

    private String hostURL(java.util.Hashtable props) {
        String hostName = (String) props.get("HostName");
        int port = Integer.parseInt((String) props.get("Port"));
        String protocol = "http";
        if (props.get("ssl") != null && props.get("ssl").toString().equalsIgnoreCase("true")) {
            protocol = "https";
        }
        return protocol + "://" + hostName + ":" + port;
    }

    /**
     * Fills config for one request. The target is hosturl plus restApiURL, e.g. "/_nodes/", and
     * the other entries are either fixed or copied from the property field, which getConnection
     * must set first.
     */
    private void setProperties(String hosturl,String restApiURL){
        String esURI = hosturl+restApiURL;
        config.put("mt", "URL");
        config.put("mn", "es");
        config.put("a", esURI);
        config.put("hn", "esHeader");
        config.put("hv", "esValue");
        config.put("webContent", "yes");
        config.put("returnRespStr", "true");
        // When UserName is missing, both it and Password are set to "" on the cloned properties,
        // so the request carries empty credentials.
        if (((String) property.get("UserName") == null)) {
            property.setProperty("UserName", "");
            property.setProperty("Password", "");
        }
        config.put("un", (String) property.get("UserName"));
        config.put("ps", (String) property.get("Password"));
        // Boolean.parseBoolean is true only for "true" in any case and false for null, so the
        // proxy entries are added only on an explicit "true".
        boolean isProxyRequired = Boolean.parseBoolean((String) property.get("isProxyRequired"));
        if (isProxyRequired) {
            config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
            config.put("proxyHost", property.getProperty("proxyHost"));
            config.put("proxyPort", property.getProperty("proxyPort"));
            config.put("proxyUsername", property.getProperty("proxyUsername"));
            config.put("proxyPassword", property.getProperty("proxyPassword"));
        }
    }

    /**
     * Fills OS load and process CPU values. It first writes "-" placeholders and "No" flags so
     * that missing data still leaves defined entries, and a flag turns "Yes" only when its value
     * is found.
     */
    private void getSystemData(JSONObject jsonObj) {
        try
        {
            responseMap.put("osLoad_1", "-");
            responseMap.put("osLoad_5", "-");
            responseMap.put("osLoad_15", "-");
            responseMap.put("showOSLoad", "No");

            responseMap.put("cpuPercent", "-");
            responseMap.put("showCpuPercent", "No");

            if(jsonObj != null)
            {
                if(jsonObj.has("os"))
                {
                    JSONObject os = jsonObj.getJSONObject("os");
                    JSONArray load = APIDatacollectorUtil.getJsonArrayfromJSON(os, "load_average");

                    // Example: load_average [1.2, 0.8] sets osLoad_1 to 1.2 and osLoad_5 to 0.8
                    // and leaves osLoad_15 as "-". The array values are stored as the objects get
                    // returns, not as strings.
                    if(load.length() > 0)
                    {
                        responseMap.put("osLoad_1", load.get(0));
                        responseMap.put("osLoad_5", load.length() >= 2 ? load.get(1) : "-");
                        responseMap.put("osLoad_15", load.length() >= 3 ? load.get(2) : "-");
                        responseMap.put("showOSLoad", "Yes");
                    }
                    else
                    {
                        EUMLog.log("ElasticSearchEUMDataCollector | No OS Load Data for Host: "+hostportURL+"jsonObj: "+jsonObj.toString());
                    }
                }
                else
                {
                    EUMLog.log("ElasticSearchEUMDataCollector | No OS Load Data for Host: "+hostportURL+"jsonObj: "+jsonObj.toString());
                }

                if(jsonObj.has("process"))
                {
                    JSONObject cpu = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj.getJSONObject("process"), "cpu");
                    int cpuPercent = APIDatacollectorUtil.getIntfromJSON(cpu, "percent");

                    // Only a value above -1 is accepted, so 0 counts as a valid reading while a
                    // negative one keeps the "-" placeholder.
                    if(cpuPercent > -1)
                    {
                        responseMap.put("cpuPercent", cpuPercent);
                        responseMap.put("showCpuPercent", "Yes");
                    }
                    else
                    {
                        EUMLog.log("ElasticSearchEUMDataCollector | Invalid CPU Utilization Data for Host: "+hostportURL+"jsonObj: "+jsonObj.toString());
                    }
                }
                else
                {
                    EUMLog.log("ElasticSearchEUMDataCollector | No CPU Utilization Data for Host: "+hostportURL+"jsonObj: "+jsonObj.toString());
                }
            }
            else
            {
                EUMLog.log("ElasticSearchEUMDataCollector | No node data for Host: "+hostportURL+"jsonObj: "+jsonObj.toString());
            }
        }
        catch (Exception e)
        {
            EUMLog.log("Exception in ElasticSearchEUMDataCollector: getJVMData(): Exception : "+e.getMessage()+" Host: "+hostportURL+"jsonObj: "+jsonObj.toString()+" responseMap : "+responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
    }




}
