/*
 * Collects health and usage figures from a Couchbase cluster through its HTTP REST API and builds
 * them into an XML DOM. The DOM's root "DC" holds cluster-wide attributes and "TABULAR" tables of
 * node and bucket rows. startDatacollection probes the configured host and falls back to the
 * listed cluster nodes. getData then fetches /pools/default and calls getClusterDetails,
 * getNodeDetails and getBucketDetails in that order, each writing into the shared document. Every
 * request goes through getJsonResponse with the httpClient field, which setHttpConnection must
 * create first. Both public entry points end by copying the document into couchMap through
 * Util.getReponseInMap and shutting the connection down.
 */
package com.calvodex.eum.couchbase.datacollection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CouchbaseEUMDataCollector implements DataCollectorInterface {

    /**
     * Map returned by both public methods; it is filled from doc by Util.getReponseInMap in their
     * finally blocks, so callers receive it even after a failure.
     */
    private HashMap<String, String> couchMap = new HashMap<String, String>();
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    /**
     * The document and its "DC" root are built only once, in the constructor, so every collector
     * method appends to the same tree, and a second collection on one instance adds its tables
     * beside those of the first.
     */
    private Document doc;
    private Element rootNode;
    /**
     * Connection shared by all request methods; setHttpConnection replaces it for each probe, and
     * the public methods' finally blocks shut it down and reset it to null, so it must be created
     * again before any further request.
     */
    private HttpConnection httpClient = null;

    /**
     * Builds the empty document up front so that error attributes can be set on rootNode even when
     * collection fails at its first step.
     */
    public CouchbaseEUMDataCollector() {
        createDocument();
    }

    private void createDocument() {
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
    	Properties jbProps = null;
        String host = null;
        String port = null;
        // Stays 1 when an exception skips the timing below, so the log in the finally block then
        // reports 1 rather than an elapsed time.
        long dcTime = 1l;
        try{
            boolean isServerUp = false;
            // The Hashtable argument must really be a Properties instance; any other type throws
            // ClassCastException, which the outer catch turns into the generic failure reason.
            jbProps = (Properties) props;
            host = jbProps.getProperty("hostname");
            port = jbProps.getProperty("port");

            long starttime = System.currentTimeMillis();
          
            String apiUrl = "http://" + host + ":" + port;
            // The probe URL travels through props because CheckServerStatus and setHttpConnection
            // read it from the "apiurl" key rather than from a parameter.
            props.put("apiurl", apiUrl);          
	        // Besides testing reachability, this call builds the httpClient that getData uses, so
	        // it must run before any getData call; it returns true only when the base URL answered
	        // with status 200.
	        isServerUp = CheckServerStatus(props);
	
	        EUMLog.log("DEBUG","startDatacollection : method server status for " + apiUrl + " is ="+ isServerUp);
	     
	        if (isServerUp) {
	            try {
	                getData(apiUrl);
	            }
	            catch (Exception ex) {
	                ex.printStackTrace();
	                EUMLog.log("DEBUG", "Couchbase datacollection failed for " + host + ":" + port + " due to " + ex.getMessage());
	                String errorMsg = "couchbase.datacollection.failed.reason1";
	                // A failure after a successful probe uses reason1, distinct from the
	                // unreachable-server key below; isServerUp stays true, so that second message
	                // is not added.
	                Util.setErrorMsg(rootNode, "1", "-1", errorMsg, errorMsg, "error");
	            }
	        }
	        else {
	        	// Fall back to the other cluster nodes until one responds
	        	ArrayList<String> nodeUrls = (ArrayList<String>) jbProps.get("nodeDetails");
	            // nodeDetails must be a list of "host:port" strings; if the key is absent, size()
	            // throws and the outer catch records the generic failure, while an empty list
	            // leaves isServerUp false.
	            int size = nodeUrls.size();
	            for(int i = 0; i < size; i++) {
	            	String hostandPort = nodeUrls.get(i);
	            	 String hostUrl = "http://" + hostandPort ;
	            	props.put("apiurl", hostUrl);          
	                // Each probe replaces httpClient with a connection for this node, so the
	                // following getData queries the same node that just answered.
	                isServerUp = CheckServerStatus(props);
            	if(isServerUp) {
            		try {
            			getData(hostUrl);
            			// Stops at the first node whose data was gathered; when getData throws,
            			// the loop moves on to the next node and isServerUp keeps the latest
            			// probe's result.
            			break;
    	            }
    	            catch (Exception ex) {
    	                EUMLog.log("DEBUG", "Couchbase datacollection failed else part for " + hostUrl + " due to " + ex.getMessage());
    	                ex.printStackTrace();
    	            }
            	}
	            }
	        }
	        // Only the final probe decides this: if node A answers but getData fails and node B is
	        // then down, isServerUp ends false and the unreachable-server error is added.
	        if (!isServerUp) {
	            EUMLog.log("DEBUG", "Couchbase datacollection failed for " + host + ":" + port);
	            String errorMsg = "couchbase.datacollection.failed.reason";
	            Util.setErrorMsg(rootNode, "1", "-1", errorMsg, errorMsg, "error");
	        }
	        long endtime = System.currentTimeMillis();
	        dcTime = endtime - starttime;
        }
        catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DEBUG", "Couchbase datacollection failed for " + host + ":" + port + " due to " + e.getMessage());
            String errorMsg = "couchbase.datacollection.failed.reason";
            Util.setErrorMsg(rootNode, "1", "-1", errorMsg, errorMsg, "error");
        }finally{
        	try{
        		EUMLog.log("DEBUG", "DataCollection time for Couchbase host : " + host + " & port : " + port + " dctime = " + dcTime);
        		// Runs on every path, failures included, so the map always reflects whatever the
        		// document holds, error attributes too.
        		Util.getReponseInMap(doc, couchMap);
        		// If no connection was ever created this throws NullPointerException, which the
        		// inner catch logs; the map was already filled on the previous line.
        		httpClient.shutdown("default");
        		httpClient = null;
        	}catch(Exception ex){
        		ex.printStackTrace();
        		EUMLog.log("DEBUG", "Couchbase exception in shutdown http connection for " + host + ":" + port + " due to ::" + ex.getMessage());
        	}
        }
        return couchMap;
    }

    private void getData(String url) throws Exception {
        String clusterUrl = url + "/pools/default";
        // A transport failure comes back as the {"response":"nodata"} marker rather than as an
        // exception.
        String jsonResponse = getJsonResponse(clusterUrl, httpClient);

        // A body that is not a JSON object, such as the empty string, makes this constructor
        // throw, and the exception propagates to startDatacollection.
        JSONObject couchResponse = new JSONObject(jsonResponse);
        String response = "";
        if(couchResponse.has("response")) {
        	 response = couchResponse.getString("response");
        }
        
        // The "nodata" marker comes from getJsonResponse when the request failed or the body was
        // null; it sets script health 0 on the root and skips every table.
        if ("nodata".equals(response)) {
            EUMLog.log("DEBUG", "Couchbase datacollection failed for " + url);
            rootNode.setAttribute("script_health", "0");
            rootNode.setAttribute("script_health_message", "am.couchbase.addition.failed.reason.4");
        }
        else {
        		// Cluster details must come first because they set the QuotaPerNode attribute that
        		// getNodeDetails reads for per-node memory utilization.
        		getClusterDetails(url, couchResponse);	
        	try {
        		// A missing or malformed "nodes" array is only logged, so bucket collection below
        		// still runs.
        		JSONArray nodeDetails = couchResponse.getJSONArray("nodes");
        		getNodeDetails(url, nodeDetails);
        	}catch(Exception ex) {
        		EUMLog.log("DEBUG", "Cannot get Nodelist for "+ url + " error message " + ex.getMessage() );
                ex.printStackTrace();
        	}
            getBucketDetails(url);
        }
    }

    private void getBucketDetails(String url) {
        try {
            String bucketUrl = url + "/pools/default/buckets";
            String jsonResponse = getJsonResponse(bucketUrl, httpClient);
            // If the request failed, the nodata marker object cannot be parsed as an array, and
            // the outer catch logs this before any table is created.
            JSONArray bucketList = new JSONArray(jsonResponse);
            int bucketSize = bucketList.length();
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "CouchbaseBuckets");
            rootNode.appendChild(tabularNode);
            // Header row; its 29 column names must stay in the same order as the 29 values added
            // to each bucket row below, and it is added even when there are no buckets.
            Element row = doc.createElement("Row");
            addRowElement(row, "BucketName");
            addRowElement(row, "Type");
            addRowElement(row, "Nodes");
            addRowElement(row, "ItemCount");
            addRowElement(row, "OpsPerSec");
            addRowElement(row, "DiskFetchesPerSec");
            addRowElement(row, "UsedRamQuota");
            addRowElement(row, "RamQuota");
            addRowElement(row, "MemoryUtilization");
            addRowElement(row, "DataUsage");
            addRowElement(row, "DiskUsage");
            
            addRowElement(row, "CurrentConnections");
            addRowElement(row, "CacheMissRatio");
            addRowElement(row, "ResidentItemRatio");
            addRowElement(row, "TotalDiskDrainRate");
            addRowElement(row, "MemoryHeadroom");
            addRowElement(row, "GetsPerSec");
            addRowElement(row, "TotalGetsPerSec");
            addRowElement(row, "SetsPerSec");
            addRowElement(row, "DeletesPerSec");
            addRowElement(row, "CASPerSec");
            addRowElement(row, "OOMPerSec");
            addRowElement(row, "DiskCreatePerSec");
            addRowElement(row, "DiskUpdatePerSec");
            addRowElement(row, "DiskReadPerSec");
            addRowElement(row, "DiskWriteQueue");
            addRowElement(row, "DiskWriteFailures");
            addRowElement(row, "DiskReadFailures");
            addRowElement(row, "DocsFragmentations");           
            
            
            tabularNode.appendChild(row);
            // Each bucket has its own try block, so a malformed bucket or a failed stats request
            // drops only that bucket's row.
            for (int i = 0; i < bucketSize; i++) {
            	// Declared outside the try block so the failure log can include the stats path.
            	String statsUri = null;
                try {
                    JSONObject bucketDetails = bucketList.getJSONObject(i);
                    String name = bucketDetails.getString("name");
                    String type = bucketDetails.getString("bucketType");
                    // The "-" placeholders remain when basicStats is absent, and the byte counters
                    // then stay 0.
                    String itemCount = "-";
                    String ops = "-";
                    String diskfetch = "-";
                    long diskUsed = 0;
                    long dataUsed = 0;
                    long memUsed = 0;
                    if (bucketDetails.optJSONObject("basicStats") != null) {
                        // Bucket's basic statistics
                        JSONObject statistics = bucketDetails.getJSONObject("basicStats");
                        itemCount = statistics.optString("itemCount", "-");
                        ops = statistics.optString("opsPerSec", "-");
                        diskfetch = statistics.optString("diskFetches", "-");
                        diskUsed = statistics.optLong("diskUsed"); // in bytes
                        dataUsed = statistics.optLong("dataUsed"); // in bytes
                        memUsed = statistics.optLong("memUsed"); // in bytes
                    }
                    JSONObject ramQuota = bucketDetails.optJSONObject("quota");
                    long quota = 0;
                    double bucketMemoryUtilization = 0;
                    if (ramQuota != null) {
                        quota = ramQuota.optLong("ram"); // in bytes
                        // Percent of the RAM quota in use, guarded against a zero quota; for
                        // example, memUsed 52428800 and quota 209715200 give 0.25 × 100 = 25.0.
                        bucketMemoryUtilization = (quota == 0) ? 0 : (((float) memUsed / quota) * 100);
                    }
                    // "nodes" and "stats" are required; getJSONArray and getJSONObject throw when
                    // either is missing, which skips this bucket.
                    JSONArray nodeList = bucketDetails.getJSONArray("nodes");
                    int nodes = nodeList.length();
                    
                    JSONObject bucketStats = bucketDetails.getJSONObject("stats");
                    
                     statsUri = bucketStats.getString("uri");
                    // statsUri is a path appended to the base URL, and its response is parsed with
                    // Gson rather than with org.json.
                    String bucketStatDetails = getJsonResponse(url +statsUri, httpClient);
                    
                    
                    JsonParser parser1 = new JsonParser();
                	JsonElement bucketResponse1 = parser1.parse(bucketStatDetails);
                	JsonObject bucketSamples1 = bucketResponse1.getAsJsonObject();
                	// The stats payload must contain an "op" object; without it bucketSamples2 is
                	// null, the has call below throws, and this bucket's row is dropped.
                	JsonObject bucketSamples2 = bucketSamples1.getAsJsonObject("op");
                	EUMLog.log("gson :" +bucketSamples2);
                	
                	
                	// When a sample series is missing, the row shows these defaults of 1, unlike
                	// the 0 defaults of the counters below.
                	long curr_connections = 1;
                	double cacheMissRatio = 0.0;
                	long vb_active_resident_items_ratio = 1;
                	double ep_diskqueue_drain = 0.0;
                	long memHeadRoom = 1;
                	long bg_fetched = 1;
                	
                	long cmd_lookup = 0;
                	long cmd_gets = 0;
                	long cmd_set = 0;
                	long delete_hits = 0;
                	long cas_hits = 0;
                	long ep_tmp_oom_errors = 0;
                	long disk_create = 0;
                	long disk_update = 0;
                	long disk_reads = 0;
                	long disk_write_queue = 0;
                	long disk_read_failures = 0;
                	long disk_write_failures = 0;
                	long couch_docs_fragmentation = 0;
                
                	if (bucketSamples2.has("samples")) {
                		
                		// Each entry in samples is an array of readings, and the code always takes
                		// the last element as the current value.
                		JsonObject metrics = (JsonObject) bucketSamples2.get("samples");	
                		
                	
                		if (metrics.has("curr_connections")) {
                			
                			JsonArray  currentConnections = metrics.getAsJsonArray("curr_connections");
                			int connectionsCount = currentConnections.size();
                			
                			// An empty array makes size()-1 equal -1, so get throws and the
                			// bucket's row is skipped; the reading is parsed from its text and
                			// rounded half up, so 12.5 becomes 13.
                			curr_connections = Math.round(Double.parseDouble(currentConnections.get(connectionsCount-1).toString()));
                		}	
                		
                		if (metrics.has("ep_bg_fetched")) {
                			
                			JsonArray  bg_fetched_Array = metrics.getAsJsonArray("ep_bg_fetched");
                			int bg_fetched_count = bg_fetched_Array.size();
                			
                			// Without an ep_bg_fetched series, bg_fetched stays 1, and that 1 then
                			// enters the miss ratio below.
                			bg_fetched = Math.round(Double.parseDouble(bg_fetched_Array.get(bg_fetched_count-1).toString()));
                		}
                		
                		if (metrics.has("cmd_get")) {
                			
                			JsonArray cmd_get_Array = metrics.getAsJsonArray("cmd_get");
                			int cmd_get_count = cmd_get_Array.size();
                			
                			long cmd_get = Math.round(Double.parseDouble(cmd_get_Array.get(cmd_get_count-1).toString()));
                			// Requiring cmd_get > 0 avoids a division by zero; otherwise the ratio
                			// stays 0.0.
                			if(cmd_get > 0) {
	                			BigDecimal bgfetched = new BigDecimal(bg_fetched * 100);
	                			BigDecimal cmdget = new BigDecimal(cmd_get);
	                			
	                			// Percentage of gets that needed a background fetch, rounded up to
	                			// two decimals; for example, bg_fetched 1 and cmd_get 3 give 100/3
	                			// = 33.333…, which CEILING turns into 33.34.
	                			cacheMissRatio =bgfetched.divide(cmdget, 2, RoundingMode.CEILING).doubleValue();
	                			
                			}
                		}
                		
                		if (metrics.has("vb_active_resident_items_ratio")) {
                			
                			JsonArray vb_active_resident_items_ratio_Array = metrics.getAsJsonArray("vb_active_resident_items_ratio");
                			int vb_active_resident_items_ratio_count = vb_active_resident_items_ratio_Array.size();
                			
                			vb_active_resident_items_ratio = Math.round(Double.parseDouble(vb_active_resident_items_ratio_Array.get(vb_active_resident_items_ratio_count-1).toString()));
                			
                		}
                		
                		
                		if (metrics.has("ep_diskqueue_drain")) {
                			
                			JsonArray ep_diskqueue_drain_Array = metrics.getAsJsonArray("ep_diskqueue_drain");
                			int ep_diskqueue_drain_count = ep_diskqueue_drain_Array.size();
                			
                			// Kept as a double, unlike the other readings, which are rounded to
                			// whole numbers.
                			ep_diskqueue_drain = ep_diskqueue_drain_Array.get(ep_diskqueue_drain_count-1).getAsDouble();
                			
                		}
                		
                		if (metrics.has("ep_mem_high_wat")) {
                			
                			JsonArray ep_mem_high_wat_Array = metrics.getAsJsonArray("ep_mem_high_wat");
                			int ep_mem_high_wat_count = ep_mem_high_wat_Array.size();
                			
                			long ep_mem_high_wat = Math.round(Double.parseDouble(ep_mem_high_wat_Array.get(ep_mem_high_wat_count-1).toString()));
                			
                			if (metrics.has("mem_used")) {
                			
                				JsonArray mem_used_Array = metrics.getAsJsonArray("mem_used");
                				int mem_used_count = mem_used_Array.size();
                				
                				long mem_used = Math.round(Double.parseDouble(mem_used_Array.get(mem_used_count-1).toString()));
                				
                				// Headroom in bytes is the high-water mark minus the memory in
                				// use, computed only when both series exist; for example,
                				// 838860800 minus 629145600 gives 209715200, later shown as
                				// 200.00, and the result goes negative when usage passes the mark.
                				memHeadRoom = ep_mem_high_wat - mem_used;
                			}
                		} 
                		
                		 // From here on each counter comes from getBucketStatsValue, which yields
                		 // 0 when its series is absent.
                		 cmd_gets = getBucketStatsValue(metrics,"cmd_get");
                		
                		 cmd_lookup = getBucketStatsValue(metrics,"cmd_lookup");
                		
                		 cmd_set = getBucketStatsValue(metrics,"cmd_set");
                		 
                		delete_hits = getBucketStatsValue( metrics,"delete_hits");
                		
                		cas_hits = getBucketStatsValue(metrics,"cas_hits");
                		
                		ep_tmp_oom_errors = getBucketStatsValue(metrics,"ep_tmp_oom_errors");
                		
                		 long vb_active_ops_create = getBucketStatsValue(metrics,"vb_active_ops_create");
                		 
                		 long vb_replica_ops_create = getBucketStatsValue(metrics,"vb_replica_ops_create");
                		 
                		 long vb_pending_ops_create = getBucketStatsValue(metrics,"vb_pending_ops_create");
                		 
                		 // Disk creates are summed over the active, replica and pending vBucket
                		 // states, and disk updates below use the same three-way sum.
                		 disk_create = vb_active_ops_create + vb_replica_ops_create + vb_pending_ops_create;
                		 
                		 long vb_active_ops_update = getBucketStatsValue(metrics,"vb_active_ops_update");
                		 
                		 long vb_replica_ops_update = getBucketStatsValue(metrics,"vb_replica_ops_update");
                		 
                		 long vb_pending_ops_update = getBucketStatsValue(metrics,"vb_pending_ops_update");
                		 
                		 disk_update = vb_active_ops_update + vb_replica_ops_update + vb_pending_ops_update;
                		 
                		 // Reads the same ep_bg_fetched series as bg_fetched above, but defaults
                		 // to 0 instead of 1 when the series is absent.
                		 disk_reads = getBucketStatsValue(metrics,"ep_bg_fetched");
                		 
                		 long ep_queue_size = getBucketStatsValue(metrics,"ep_queue_size");
                		 long ep_flusher_todo = getBucketStatsValue(metrics,"ep_flusher_todo");
                		 
                		 // Write queue length is the items still queued plus those waiting for the
                		 // flusher.
                		 disk_write_queue = ep_queue_size + ep_flusher_todo;
                		
                		 disk_write_failures = getBucketStatsValue(metrics,"ep_data_write_failed");
                		 
                		 disk_read_failures = getBucketStatsValue(metrics,"ep_data_read_failed");
                		 
                		 couch_docs_fragmentation =  getBucketStatsValue(metrics,"couch_docs_fragmentation");
                		
                		
                	}else {
                		 // Without samples, all readings keep their defaults and the row is still
                		 // added.
                		 EUMLog.log("DEBUG","Bucket statistics cannot be retrived for "+ url + statsUri + " bucketsamples="+bucketSamples2);
                	}                	
                	
                    
                    // Values must follow the header's order exactly; sizes are converted from
                    // bytes to MB text, so memHeadRoom's default of 1 byte renders as ".00".
                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, name);
                    addRowElement(row1, type);
                    addRowElement(row1, nodes + "");
                    addRowElement(row1, itemCount);
                    addRowElement(row1, ops);
                    addRowElement(row1, diskfetch);
                    addRowElement(row1, convertBittoValue(memUsed, "mb"));
                    addRowElement(row1, convertBittoValue(quota, "mb"));
                    addRowElement(row1, bucketMemoryUtilization + "");
                    addRowElement(row1, convertBittoValue(dataUsed, "mb"));
                    addRowElement(row1, convertBittoValue(diskUsed, "mb"));                  
                    addRowElement(row1, curr_connections + "");
                    addRowElement(row1, cacheMissRatio + "");
                    addRowElement(row1, vb_active_resident_items_ratio + "");
                    addRowElement(row1, ep_diskqueue_drain + "");              
                    addRowElement(row1, convertBittoValue(memHeadRoom, "mb"));
                    // The GetsPerSec column receives cmd_get and TotalGetsPerSec receives
                    // cmd_lookup, matching the header positions one to one.
                    addRowElement(row1, String.valueOf(cmd_gets));// cmd_get
                    addRowElement(row1, String.valueOf(cmd_lookup)); //cmd_lookup
                    addRowElement(row1, String.valueOf(cmd_set));//cmd_set
                    addRowElement(row1, String.valueOf(delete_hits));//cmd_delete
                    addRowElement(row1, String.valueOf(cas_hits));//cas_hits
                    addRowElement(row1, String.valueOf(ep_tmp_oom_errors));//ep_tmp_oom_errors
                    addRowElement(row1, String.valueOf(disk_create));//disk_create
                    addRowElement(row1, String.valueOf(disk_update));//disk_update
                    addRowElement(row1, String.valueOf(disk_reads));//disk_reads
                    addRowElement(row1, String.valueOf(disk_write_queue));//disk_write_queue
                    addRowElement(row1, String.valueOf(disk_write_failures));//disk_write_failures
                    addRowElement(row1, String.valueOf(disk_read_failures));//disk_read_failures
                    addRowElement(row1, String.valueOf(couch_docs_fragmentation));//couch_docs_fragmentation               
                    
                    tabularNode.appendChild(row1);
                }
                catch (Exception ex) {
                	EUMLog.log("DEBUG","Problem in getting individual bucket statistics for "+url + statsUri + " due to "+ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            EUMLog.log("DEBUG", "Problem in getting bucket details for " + url + " due to " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the named series' last reading rounded to a whole number, or 0 when the key is
     * absent; a non-array value throws ClassCastException and an empty array throws an index
     * exception, and both are left to the caller.
     */
    private long getBucketStatsValue(JsonObject metrics,String key) {
    	long toReturn = 0;
    	    
    	if (metrics.has(key)) {
			
    		JsonArray metricsValue = (JsonArray) metrics.get(key);
			int Count = metricsValue.size();
			
			toReturn = Math.round(Double.parseDouble(metricsValue.get(Count-1).toString()));
    	}
    	
    	return toReturn;	
    }
    

    /**
     * Converts a byte count to MB, or to GB when format is "gb"; any other format string means MB.
     */
    private String convertBittoValue(long value, String format) {
        // The "#.00" pattern always prints two decimals but drops a zero integer part, so 1572864
        // bytes give "1.50" and 524288 give ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        double mb = 0;
        try {
            // 1024³ is 1073741824, which still fits in an int, so neither divisor overflows; the
            // float cast keeps only about seven significant digits.
            int convertValue = 1024 * 1024; // MB
            if ("gb".equals(format)) {
                convertValue = 1024 * 1024 * 1024; // GB
            }
            mb = ((float) value / convertValue);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return df.format(mb);
    }

    /**
     * Adds New row element to the document
     *
     */
    private void addRowElement(Element row, String text) {
        // Each call adds one Value child, so a row's column count equals the number of calls made
        // on it.
        Element value = doc.createElement("Value");
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    /**
     * Gets node details
     *
     *
     * @param url Couchbase api url
     * @param couchNodes Couchbase node details in JSON format
     */
    private void getNodeDetails(String url, JSONArray couchNodes) {
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "CouchbaseNode");
            rootNode.appendChild(tabularNode);
            // Reads the raw byte quota stored by getClusterDetails; if that attribute was never
            // set, getAttribute gives "", Long.valueOf throws, and quotaPerNode stays 1, so the
            // node memory figure becomes used bytes × 100.
            String perNodeValue = rootNode.getAttribute("QuotaPerNode");
            long quotaPerNode = 1; //In byte
            try {
                quotaPerNode = Long.valueOf(perNodeValue);
            }
            catch (NumberFormatException num) {
                EUMLog.log("DEBUG", "not able to get QuotaPerNode value from Cluster statistics " + url);
                num.printStackTrace();
            }
            // Header row of 15 columns; both the down-node row and the healthy-node row below
            // supply exactly 15 values in this order.
            Element row = doc.createElement("Row");
            addRowElement(row, "ClusterNodeName");
            addRowElement(row, "ClusterNodePort");
            addRowElement(row, "MemoryUtilization");
            addRowElement(row, "SwapMemoryUtilization");
            addRowElement(row, "CPUUtilization");
            addRowElement(row, "DataUsage");
            addRowElement(row, "DiskUsage");

            addRowElement(row, "NodeMemoryUtilization");
            addRowElement(row, "ActiveItems");
            addRowElement(row, "ReplicaItems");
            addRowElement(row, "ClusterMembership");
            addRowElement(row, "BackgroundFetches");
            addRowElement(row, "NodeDiskUsage");
           
            addRowElement(row, "custom_row_availability");
    		addRowElement(row, "custom_row_message");
   		        
            tabularNode.appendChild(row);
            int count = couchNodes.length();
            DecimalFormat df = new DecimalFormat("#.00");
            // All nodes share one try block, so an exception on one node, such as a hostname
            // without a colon or a missing clusterMembership, stops the rows for every remaining
            // node as well.
            for (int i = 0; i < count; i++) {
            	int availability = 0;
                JSONObject nodeDetails = couchNodes.getJSONObject(i);
                String hostPort = nodeDetails.optString("hostname");
                String status = nodeDetails.optString("status");
                
          	  
          	  // Only a status of "healthy", in any letter case, counts as available; every other
          	  // status, including an empty one, produces the placeholder row.
          	  if("healthy".equalsIgnoreCase(status)) {
          		availability = 1;
          	  }
          	  
                // hostname is expected as "host:port"; without a colon, host[1] throws.
                String[] host = hostPort.split(":");
                String hostname = host[0];
                String port = host[1];
                
                // Unavailable nodes get dashes for every metric, port included, followed by
                // availability 0 and a message key in the last column.
                if(availability==0){
                	Element row1 = doc.createElement("Row");
                    addRowElement(row1, hostname);
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    addRowElement(row1, "-");
                    
                    addRowElement(row1, availability+"");
                    addRowElement(row1, "am.webclient.couchbase.node.availability.down.text");
                    tabularNode.appendChild(row1);
                }else{
                    JSONObject systemInfo = nodeDetails.optJSONObject("systemStats");
                    double cpuUtilization = 0;
                    double swapUtilization = 0;
                    double memUtilization = 0;
                    if (systemInfo != null) {
                        cpuUtilization = systemInfo.optDouble("cpu_utilization_rate", 0);
                        long swapTotal = systemInfo.optLong("swap_total");
                        long swapUsed = systemInfo.optLong("swap_used");
                        // Both percentages are guarded against a zero total; for example,
                        // mem_total 8589934592 and mem_free 2147483648 give (6/8) × 100, formatted
                        // as 75.00.
                        swapUtilization = (swapTotal == 0) ? 0 : (((float) swapUsed / swapTotal) * 100);
                        long memTotal = systemInfo.optLong("mem_total");
                        long memFree = systemInfo.optLong("mem_free");
                        memUtilization = (memTotal == 0) ? 0 : (((float) (memTotal - memFree) / memTotal) * 100);
                    }
                   
                    // These defaults stand for inactive nodes or nodes without interestingStats:
                    // an empty background-fetch cell, "-" item counts and zero sizes.
                    String  bg_fetches = "";
                    long nodeDiskUsage = 0;
                    String  activeItems = "-";
                    String  replicaItems = "-";
                    long docsDiskSize = 0;
                    long docsDataSize = 0;
                    long memoryUsed = 0;
                    String membership =  nodeDetails.getString("clusterMembership");
                    if (membership.equalsIgnoreCase("active")) {
                        membership = "Active";
                        
                        JSONObject nodeStats = nodeDetails.optJSONObject("interestingStats");
                        if(nodeStats != null && nodeStats.length()>0) {
                        	
                        	activeItems = nodeStats.optString("curr_items", "-");
                        	replicaItems = nodeStats.optString("vb_replica_curr_items", "-");                        	
                            bg_fetches = nodeStats.optString("ep_bg_fetched");
                            // The same couch_docs_actual_disk_size figure feeds both the MB
                            // DiskUsage column and the GB NodeDiskUsage column.
                            nodeDiskUsage = nodeStats.optLong("couch_docs_actual_disk_size");
                            docsDiskSize = nodeStats.optLong("couch_docs_actual_disk_size");
                            docsDataSize = nodeStats.optLong("couch_docs_data_size");
                            memoryUsed = nodeStats.optLong("mem_used");
                        }
                    }
                    else {
                        membership = "Inactive";
                        
                    }
                    // Memory used as a percentage of the per-node quota in bytes, not passed
                    // through df; for example, 536870912 used of a 2147483648 quota gives 25.0.
                    double nodeMemoryUtilization = ((float) memoryUsed / quotaPerNode) * 100;
                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, hostname);
                    addRowElement(row1, port);
                    addRowElement(row1, df.format(memUtilization));
                    addRowElement(row1, df.format(swapUtilization));
                    addRowElement(row1, df.format(cpuUtilization));
                    addRowElement(row1, convertBittoValue(docsDataSize, "mb"));
                    addRowElement(row1, convertBittoValue(docsDiskSize, "mb"));
                    addRowElement(row1, nodeMemoryUtilization + "");
                    addRowElement(row1, activeItems);
                    addRowElement(row1, replicaItems);
                    addRowElement(row1, membership);
                    addRowElement(row1, bg_fetches);
                    addRowElement(row1, convertBittoValue(nodeDiskUsage, "gb"));
                    // Availability is always 1 in this branch, and the message column is left
                    // empty for healthy nodes.
                    addRowElement(row1, availability+"");
                    addRowElement(row1,"");
                    tabularNode.appendChild(row1);
                }
                
            }
        }
        catch (Exception ex) {
            EUMLog.log("DEBUG", "Problem in getting node details for " + url + " due to " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Collects Couchbase cluster memory and disk space details as attributes of the root node
     *
     * @param url Couchbase api url
     * @param couchDetails Couchbase details
     */
    private void getClusterDetails(String url, JSONObject couchDetails) {
        try {
            // storageTotals is required; without it no attribute is set, QuotaPerNode included.
            JSONObject storageDetails = couchDetails.getJSONObject("storageTotals");
            if (storageDetails.has("ram")) {
                // Cluster usage - memory details
                JSONObject ramDetails = storageDetails.getJSONObject("ram");
                long totalMemory = ramDetails.optLong("quotaTotal"); // in bytes
                long usedMemory = ramDetails.optLong("usedByData"); // in bytes
                long freeMemory = totalMemory - usedMemory;
                // QuotaPerNode is stored unconverted in bytes because getNodeDetails parses it
                // back as a long.
                long totalPerNode = ramDetails.optLong("quotaTotalPerNode");
                rootNode.setAttribute("TotalMemory", convertBittoValue(totalMemory, "mb"));
                rootNode.setAttribute("UsedMemory", convertBittoValue(usedMemory, "mb"));
                rootNode.setAttribute("FreeMemory", convertBittoValue(freeMemory, "mb"));
                rootNode.setAttribute("QuotaPerNode", totalPerNode + "");
                // Because free is total minus used, this equals used over total; for example,
                // quotaTotal 4294967296 and usedByData 1073741824 give 25.0 and a free share of
                // 75.0, with TotalMemory "4096.00".
                double memUtilization = ((float) (totalMemory - freeMemory) / totalMemory) * 100;
                double freeMemoryUtilization = 100 - memUtilization;
                rootNode.setAttribute("MemoryUtilization", memUtilization + "");
                rootNode.setAttribute("FreeMemoryUtilization", freeMemoryUtilization + "");
            }
            if (storageDetails.has("hdd")) {
                // Disk figures are stored in GB; the "used" field is recorded as
                // ClusterUsedOtherSpace and "usedByData" as ClusterUsedDiskSpace.
                JSONObject diskDetails = storageDetails.getJSONObject("hdd");
                long totalDiskSpace = diskDetails.optLong("quotaTotal"); // in bytes
                long otherData = diskDetails.optLong("used"); // in bytes
                long usedData = diskDetails.optLong("usedByData"); // in bytes
                long usabeFreeSpace = diskDetails.optLong("free"); // in bytes
                rootNode.setAttribute("TotalClusterSpace", convertBittoValue(totalDiskSpace, "gb"));
                rootNode.setAttribute("ClusterUsedDiskSpace", convertBittoValue(usedData, "gb"));
                rootNode.setAttribute("ClusterUsableFreeSpace", convertBittoValue(usabeFreeSpace, "gb"));
                rootNode.setAttribute("ClusterUsedOtherSpace", convertBittoValue(otherData, "gb"));
            }
        }
        catch (Exception ex) {
            EUMLog.log("DEBUG", "Problem in getting cluster details for " + url + " due to " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Gets the JSON string response by making a GET request to the URL
     *
     * @param url API Url <http://host:port/api>
     * @param httpConnection connection used for the request
     * @throws Exception
     * @returns String format response from the REST API for Couchbase
     */
    private String getJsonResponse(String url, HttpConnection httpConnection) throws Exception {
        // Passes no returnProps, so the response body is always read and returned.
        return getJsonResponse(url, httpConnection, null);
    }

    private String getJsonResponse(String url, HttpConnection httpConnection, Properties returnProps) throws Exception {
        // Starts empty, so a probe with returnProps that gets status 200 returns "" and never
        // reads the body.
        String jsonResponse = "";
        try {
            Response resp = httpConnection.Get(url, "", HTTPUtil.HEADERS);
            int status = resp.getStatusCode();
            try {
                
                // With returnProps and status 200 only timing is recorded: the response and
                // connection times go into returnProps, and the root is marked available with the
                // connection time, which CheckServerStatus then overwrites with the response time.
                if(returnProps!=null && status==200) {
                    long responsetime = resp.getResponseTime();
                    long connectiontime = resp.getConnectionTime();
                    returnProps.setProperty("responseTime", responsetime+"");
                    returnProps.setProperty("connectiontime", connectiontime+"");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("script_responsetime", connectiontime+"");
                }
                else {
                    // Every other case reads the body; a null body, or the literal text "null",
                    // becomes the {"response":"nodata"} marker that getData checks for.
                    jsonResponse = resp.getData() != null ? new String(resp.getData()) : "null";
                    if (jsonResponse.equals("null")) {
                        jsonResponse = "{\"response\":\"nodata\"}";
                       
                    }else {
                   
                	// The body is parsed and re-serialized with Jackson into compact JSON; if this
                	// parse fails, the inner catch leaves jsonResponse holding the raw body.
                	ObjectMapper mapper = new ObjectMapper();
                	JsonFactory factory = mapper.getJsonFactory(); 
                	org.codehaus.jackson.JsonParser parser = factory.createJsonParser(jsonResponse);
                	JsonNode actualObj = mapper.readTree(parser);
                	jsonResponse = mapper.writeValueAsString(actualObj);
                	
                	EUMLog.log("CouchbaseEUMDataCollector :: getJsonResponse "+jsonResponse);
                	}
                }
                    
                    
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
        	// Any exception from the request, including a null connection, returns the nodata
        	// marker instead of propagating, so callers never see transport exceptions from here.
        	EUMLog.log("DEBUG", "Couchbase "+url+" cannot get jsonresponse "+e.getMessage()); 
        	e.printStackTrace();
            jsonResponse = "{\"response\":\"nodata\"}";
        }
        return jsonResponse;
    }

   private boolean CheckServerStatus(Hashtable props) {
        
        long connectiontime = -1l;
        Properties returnProps= new Properties();
        boolean returnValue = false;
        String url = null;
        try {
        	 url = (String)props.get("apiurl");
            // Creates the connection first; if setHttpConnection fails before building it,
            // httpClient keeps its previous value, possibly null, and the request ends in the
            // nodata marker.
            setHttpConnection(props);
            long starttime = System.currentTimeMillis();
             // The returned body is ignored; success is judged only by whether getJsonResponse
             // stored a responseTime.
             getJsonResponse(url, httpClient, returnProps);
             long endtime = System.currentTimeMillis();
            
     		connectiontime = endtime - starttime;
     		// returnProps is never null here, so the test rests on responseTime, which is present
     		// only after a status of 200.
     		if(returnProps!=null && returnProps.containsKey("responseTime")) {
                try {
                    long responseTime = Long.parseLong(returnProps.getProperty("responseTime"));
                    connectiontime = responseTime;
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("script_responsetime", connectiontime+"");
                    returnValue = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception exp) {
        	
        	EUMLog.log("DEBUG", "Cannot get response for the url " + url+" due to "+ exp.getMessage());
        	exp.printStackTrace();
        } 
       
        return returnValue;
    }
    
    
   
    /**
     * Checks that the configured host and credentials can read /pools/default and reports the
     * outcome in a new Properties. "authentication" is passed or failed, "availability" is "0" on
     * success and "1" otherwise, and ConnectionTime is in ms, -1 when the request threw. On
     * failure it also holds an "error" message key and an "errormessage" detail.
     */
    public Properties CheckAuthentication(Properties props) {

        String host = "";
        String port = "";        
        long connectiontime = -1l;
        host = props.getProperty("hostname");
        port = props.getProperty("port");      

        Properties propsAt = new Properties();       
        try {
        	String url = "http://" + host + ":" + port;
        	long starttime = System.currentTimeMillis();
            props.put("apiurl", url);
            setHttpConnection(props);
            Response resp = null;
            try {
                resp = httpClient.Get("/pools/default", "", HTTPUtil.HEADERS);
                
            }catch (Exception exp) {
            	
            	exp.printStackTrace();
            	EUMLog.log("DEBUG", "Couchbase " + url + " In Check Authentication caught in Exception" + exp.getMessage());
            	// A request that throws yields reason.1 and a ConnectionTime of -1; returning here
            	// still runs the finally block.
            	propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
            	propsAt.setProperty("availability", "1");
                propsAt.put("authentication","failed");                
              
            	propsAt.put("error","am.couchbase.addition.failed.reason.1");
            	String errormessage = exp.getMessage();
               
                // getMessage may return null, and Properties rejects null values, so "" is stored
                // instead.
                if (errormessage == null) {
                    errormessage = "";
                }               
                propsAt.put("errormessage", errormessage);               
                return propsAt;
               
            }
            int status = resp.getStatusCode();
            long endtime = System.currentTimeMillis();
     		connectiontime = endtime - starttime;
            EUMLog.log("DEBUG", "Couchbase " + url + " Authentication success & connectiontime = " + connectiontime + " & statuscode = "+status);           
            propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
            // Any status of 400 or above, such as 401 for rejected credentials, counts as failed
            // with reason.2 and the status code as detail.
            if(status >= 400) {
            	EUMLog.log("DEBUG", "Couchbase " + url + " Status Code = " +status);           
            	propsAt.put("authentication","failed");
            	propsAt.setProperty("availability", "1");            	
            	propsAt.put("error","am.couchbase.addition.failed.reason.2");
            	propsAt.put("errormessage","Status Code "+status);            	
            	return propsAt;
            }
         propsAt.put("authentication","passed"); 
            propsAt.setProperty("availability", "0");
        }  catch (Exception exp) {          
            // Other exceptions, for example a null Response from Get, end in reason.3.
            exp.printStackTrace();
            EUMLog.log("DEBUG", "Couchbase addition failed for host = " + host + " Port = " + port);
            propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));            
            propsAt.put("authentication","failed");            
            propsAt.setProperty("availability", "1");           
            propsAt.put("error","am.couchbase.addition.failed.reason.3");
            String errormessage = exp.getMessage();
            if (errormessage == null) {
                errormessage = "";
            }            
            propsAt.put("errormessage", errormessage);
        } finally{
        	try{
        		// Like startDatacollection, this copies the document into couchMap and closes the
        		// connection, although the value returned is propsAt.
        		Util.getReponseInMap(doc, couchMap);
        		httpClient.shutdown("default");
        		httpClient = null;
        	}catch(Exception ex){
        		ex.printStackTrace();
        		EUMLog.log("DEBUG", "Couchbase exception in shutdown http connection for " + host + ":" + port + " due to ::" + ex.getMessage());
        	}
        }
        
        return propsAt;
    }

   private void setHttpConnection(Hashtable props){
        try {    
        	String url = (String)props.get("apiurl");
            String[] hosts = url.split("//");
            String[] hostPort = hosts[1].split(":");
            String hostname = hostPort[0];
            int port = Integer.valueOf(hostPort[1]);
            String username = "";
            String password = "";
            // Credentials are used only when both are present; otherwise empty strings are passed.
            if (props.get("username") != null && props.get("password") != null) {
                username = (String) props.get("username");
                password = (String) props.get("password");
            }
            httpClient = new HttpConnection(url);
            // The context name "default" matches the shutdown("default") calls in the public
            // methods' finally blocks.
            httpClient.setContext("default");
            // 60000 ms, one minute.
            httpClient.setTimeout(60000L);
            httpClient.setTargetAuthDetails(hostname, port, username, password);
        }catch(Exception e){
        	// Failures are only printed, so an error before the new connection is built leaves
        	// httpClient unchanged.
        	e.printStackTrace();
        }
    }
   
    
}
