/*
 * Polls a Couchbase server's REST endpoints over HTTP and builds an XML DOM of cluster, node and
 * bucket statistics, which is then flattened into a map for the caller. startDatacollection first
 * probes the host and port. If that fails, it tries each node address in turn. For the first
 * address that answers, getData runs three steps in order: cluster totals go onto the root element
 * as attributes, then a node table, then a bucket table. The single HttpConnection field is
 * created by each status or authentication check and shut down in the finally block of both public
 * entry points. Every method writes into the one document and root element that the constructor
 * creates.
 */
package com.calvodex.eum.couchbase.datacollection;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CouchbaseEUMDataCollector implements DataCollectorInterface {
    /**
     * Holds the result handed back to the caller; Util.getReponseInMap fills it from the DOM in
     * the finally blocks of both public methods, so it is filled even when collection failed.
     */
    private HashMap<String, String> couchMap = new HashMap<String, String>();
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    /**
     * The document is built once per instance in the constructor, so any later collection run on
     * the same instance appends its TABULAR nodes and attributes to what earlier runs left there.
     */
    private Document doc;
    /**
     * Root "DC" element: cluster-level values and status flags go here as attributes, and each
     * table is appended to it as a TABULAR child.
     */
    private Element rootNode;
    private HttpConnection httpClient=null;//'HttpConnection' is used for creating an http connection and get response.

    public CouchbaseEUMDataCollector() {
        // The DOM must exist before any collection method runs, because they all call
        // doc.createElement and rootNode.setAttribute.
        createDocument();
    }

    //Create XML DOM to store the details which are collected from couchbase server
    private void createDocument() {
        try {
            // If building the DOM throws, the exception is only printed, and doc and rootNode stay
            // null.
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*All collection is done inside this.
	 *The server status is checked before any datacollection starts.
	 *props contains all the properties required to collect the data
	 */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        // The Hashtable argument must really be a Properties instance; otherwise the cast throws
        // and the outer catch records the generic failure message.
        Properties jbProps = null;
        String host = null;
        String port = null;
        // Stays 1 when an exception skips the timing at the end of the try block, so the logged
        // time is 1 on that path.
        long dcTime=1;
        try {
            boolean isServerUp = false;
            jbProps = (Properties) props;
            host = jbProps.getProperty("hostname");
            port = jbProps.getProperty("port");
            long starttime = System.currentTimeMillis();
            String apiUrl = "http://"+host+":"+port;
            // CheckServerStatus and setHttpConnection read the base URL back from props under
            // "apiurl", so it must be stored before the check.
            props.put("apiurl",apiUrl);
            // Probing first also creates httpClient, which getData and its helpers depend on.
            isServerUp = CheckServerStatus(props);
            EUMLog.log("DEBUG", "startDatacollection : method server status for "+apiUrl+" is ="+isServerUp);
            if(isServerUp){
                try{
                    getData(apiUrl);
                }catch(Exception ex){
                    ex.printStackTrace();
                    EUMLog.log("DEBUG", "Couchbase datacollection failed for "+host+":"+port + " due to "+ ex.getMessage());
                    String errorMsg="couchbase.datacollection.failed.reason1";
                    // The server answered the probe but parsing or extraction failed; this uses a
                    // message key that differs from the one for an unreachable server.
                    Util.setErrorMsg(rootNode, "1" ,"-1",errorMsg,errorMsg,"error");
                }
            }else{
                ArrayList<String> nodeUrls= (ArrayList<String>)jbProps.get("nodeDetails");
                int size = nodeUrls.size();
                for(int i=0; i<size;i++){
                    String hostandPort = nodeUrls.get(i);
                    String hostUrl = "http://"+ hostandPort;
                    // Overwrites "apiurl" so that the status check and the new HttpConnection
                    // target this node instead of the original host.
                    props.put("apiurl",hostUrl);
                    isServerUp = CheckServerStatus(props);
                    if(isServerUp){
                        try{
                            getData(hostUrl);
                            // Stops at the first node that is up and whose data collection
                            // finishes without throwing. If getData throws, the loop moves on to
                            // the next node.
                            break;
                        }catch(Exception ex){
                            EUMLog.log("DEBUG", "Couchbase datacollection failed else part for "+hostUrl+" due to " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // After the loop, isServerUp holds the status of the last node that was checked. The
            // error is added only when that probe failed, or when the first probe failed and the
            // list was empty.
            if(!isServerUp){
                EUMLog.log("DEBUG","Couchbase datacollection failed for "+host+":"+port);
                String errorMsg="couchbase.datacollection.failed.reason";
                Util.setErrorMsg(rootNode, "1" ,"-1",errorMsg,errorMsg,"error");
            }
            long endtime = System.currentTimeMillis();
            dcTime=endtime-starttime;
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DEBUG", "Couchbase datacollection failed for "+host+":"+port + " due to "+e.getMessage());
            String errorMsg="couchbase.datacollection.failed.reason";
            Util.setErrorMsg(rootNode, "1" ,"-1",errorMsg,errorMsg,"error");
        } finally {
            try {
                EUMLog.log("DEBUG","DataCollection time for Couchbase host : " + host+" & port : "+port + " dctime = " + dcTime);
                // Runs on every path, so error attributes written to rootNode reach couchMap. If
                // httpClient was never created, the shutdown call throws and is only logged below.
                Util.getReponseInMap(doc, couchMap);
                httpClient.shutdown("default");
                httpClient = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                EUMLog.log("DEBUG", "Couchbase exception in shutdown http connection for "+host+":"+port+" due to ::"+ex.getMessage());
            }
        }
        return couchMap;
    }

    private void getData(String url) throws Exception {
        //get the details of the couchbase cluster from the server using default API
        String clusterUrl = url + "/pools/default";
        String jsonResponse = getJsonResponse(clusterUrl,httpClient);//Get the response details from url.
        JSONObject couchResponse = new JSONObject(jsonResponse);
        String response="";
        // getJsonResponse returns {"response":"nodata"} when the request threw or returned no
        // body; this key is how that case is recognised here.
        if(couchResponse.has("response")){
            response=couchResponse.getString("response");
        }
        if("nodata".equals(response)){
            EUMLog.log("DEBUG","Couchbase datacollection failed for "+url);
            // A health value of 0 with a message key marks on the root element that the cluster
            // call returned nothing, and no tables are built.
            rootNode.setAttribute("script_health","0");
            rootNode.setAttribute("script_health_message","am.couchbase.addition.failed.reason.4");
        }
        else{
            //getting the details of the cluster
            getClusterDetails(url, couchResponse);

            //Get the details of couchbase nodes using default API
            try{
                // Kept in its own try so that a missing or malformed "nodes" array still lets the
                // bucket table be collected.
                JSONArray nodeDetails = couchResponse.getJSONArray("nodes");
                getNodeDetails(url,nodeDetails);
            }catch(Exception ex){
                EUMLog.log("DEBUG","Cannot get Nodelist for "+url+" error message "+ex.getMessage());
                ex.printStackTrace();
            }
            //get the bucket details from the couchbase server using API
            getBucketDetails(url);
        }

    }

    /*
	 * Collects for every bucket: name, type, node count, number of items, operations per second, disk fetches,
	 * used ram, RAM quota, memory utilization, data and disk usage, current connections, cache miss ratio,
	 * resident item ratio, disk drain rate and memory headroom
	 */
    private void getBucketDetails(String url){
        try{
            // The buckets endpoint returns a JSON array with one object per bucket. A nodata
            // object here is not an array, so the constructor throws and the outer catch skips the
            // whole table.
            String bucketUrl = url + "/pools/default/buckets";
            String jsonResponse = getJsonResponse(bucketUrl,httpClient);//'httpClient' is used to get data : this will return string
            JSONArray bucketList = new JSONArray(jsonResponse);
            int bucketSize = bucketList.length();
            //create tabular for bucket details
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "CouchbaseBuckets");
            rootNode.appendChild(tabularNode);
            //append columns in the tabular node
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

            tabularNode.appendChild(row);
            for(int i=0; i<bucketSize; i++){
                // Declared outside the inner try so the per-bucket error log can show which stats
                // URI was being read.
                String statsUri=null;
                try{
                    // Each bucket has its own try, so one malformed bucket is logged and skipped
                    // without a row while the other buckets are still added.
                    JSONObject bucketDetails=bucketList.getJSONObject(i);
                    String name=bucketDetails.getString("name");//getting name of the bucket

                    String type=bucketDetails.getString("bucketType");//getting type of the bucket

                    JSONObject statistics = bucketDetails.getJSONObject("basicStats");
                    String itemCount=statistics.getString("itemCount");//getting number of items of the bucket
                    String ops=statistics.getString("opsPerSec");//getting operations per second
                    String diskfetch= statistics.getString("diskFetches");//no of disk fetches
                    long diskUsed= statistics.getLong("diskUsed");//disk used
                    long dataUsed=statistics.getLong("dataUsed");//data used

                    long memUsed = statistics.getLong("memUsed");
                    JSONObject ramQuota = bucketDetails.getJSONObject("quota");
                    long quota = ramQuota.getLong("ram");
                    // Computed in float on raw bytes. For example, memUsed 268435456 and quota
                    // 1073741824 give 0.25 × 100 = 25.0; the value is written unformatted.
                    double bucketMemoryUtilization=(((float) memUsed /quota)*100);
                    //get the nodes in this bucket
                    JSONArray nodeList = bucketDetails.getJSONArray("nodes");
                    int nodes = nodeList.length();

                    //uri to get bucket statistics for the bucket to find current connections in couchbase server
                    JSONObject bucketStats=bucketDetails.getJSONObject("stats");
                    statsUri=bucketStats.getString("uri");//getting stats uri of the bucket
                    // The stats URI is a server-relative path, so it is appended to the base URL;
                    // its response is parsed with json-simple instead of org.json.
                    String bucketStatDetails = getJsonResponse(url+ statsUri, httpClient);
                    JSONParser parser=new JSONParser();
                    org.json.simple.JSONObject bucketResponse=(org.json.simple.JSONObject)parser.parse(bucketStatDetails);
                    org.json.simple.JSONObject bucketSamples = (org.json.simple.JSONObject) bucketResponse.get("op");
                    // These defaults of 1 (and 0.0 for the miss ratio) are what gets written when
                    // a sample series is missing from the stats response.
                    long curr_connections=1;
                    double cacheMissRatio=0.0;
                    long vb_active_resident_items_ratio=1, ep_diskqueue_drain=1, memHeadRoom=1;
                    long bg_fetched=1;
                    // Each series in "samples" is an array over time. The code always takes the
                    // last element as the current value, so an empty array throws and skips this
                    // bucket's row.
                    if (bucketSamples.containsKey("samples")) {
                        org.json.simple.JSONObject metrics = (org.json.simple.JSONObject) bucketSamples.get("samples");
                        if (metrics.containsKey("curr_connections")) {
                            org.json.simple.JSONArray currentConnections = (org.json.simple.JSONArray) metrics.get("curr_connections");
                            int connectionsCount = currentConnections.size();
                            // json-simple parses integral numbers as Long, so this cast assumes
                            // the latest connection sample is a whole number.
                            curr_connections = (Long) currentConnections.get(connectionsCount - 1);
                        }
                        // This must be read before the cmd_get block below, which uses bg_fetched.
                        // If the series is absent, the miss ratio is computed from the default of
                        // 1.
                        if(metrics.containsKey("ep_bg_fetched")){
                            org.json.simple.JSONArray bg_fetched_Array = (org.json.simple.JSONArray) metrics.get("ep_bg_fetched");
                            int bg_fetched_count = bg_fetched_Array.size();
                            bg_fetched = (Long) bg_fetched_Array.get(bg_fetched_count-1);
                        }
                        if(metrics.containsKey("cmd_get")){
                            org.json.simple.JSONArray cmd_get_Array = (org.json.simple.JSONArray) metrics.get("cmd_get");
                            int cmd_get_count = cmd_get_Array.size();
                            // Read through toString and parseDouble, so either an integer or a
                            // decimal sample is accepted and rounded to the nearest long.
                            long cmd_get = Math.round(Double.parseDouble(cmd_get_Array.get(cmd_get_count-1).toString()));
                            // With no gets in the latest sample, the ratio keeps 0.0 and no
                            // division is attempted.
                            if (cmd_get > 0) {
                                BigDecimal bgfetched = new BigDecimal(bg_fetched*100);
                                BigDecimal cmdget = new BigDecimal(cmd_get);
                                // The result is rounded up at two decimals, e.g. 1 background
                                // fetch over 300 gets is 100 / 300 = 0.333..., written as 0.34.
                                cacheMissRatio = bgfetched.divide(cmdget,  2, RoundingMode.CEILING).doubleValue();
                            }
                        }
                        if(metrics.containsKey("vb_active_resident_items_ratio")){
                            org.json.simple.JSONArray vb_active_resident_items_ratio_Array = (org.json.simple.JSONArray) metrics.get("vb_active_resident_items_ratio");
                            int vb_active_resident_items_ratio_count = vb_active_resident_items_ratio_Array.size();
                            // The resident ratio is rounded to a whole number, for example 99.6
                            // becomes 100.
                            vb_active_resident_items_ratio =  Math.round(Double.parseDouble(vb_active_resident_items_ratio_Array.get(vb_active_resident_items_ratio_count-1).toString()));
                        }
                        if(metrics.containsKey("ep_diskqueue_drain")){
                            org.json.simple.JSONArray ep_diskqueue_drain_Array = (org.json.simple.JSONArray) metrics.get("ep_diskqueue_drain");
                            int ep_diskqueue_drain_count = ep_diskqueue_drain_Array.size();
                            ep_diskqueue_drain = (Long) ep_diskqueue_drain_Array.get(ep_diskqueue_drain_count-1);
                        }
                        // Headroom is the high watermark minus current memory use, both taken from
                        // the latest samples. It is set only when both series exist; otherwise it
                        // keeps the default of 1 byte, which converts to ".00".
                        if(metrics.containsKey("ep_mem_high_wat")){
                            org.json.simple.JSONArray ep_mem_high_wat_Array = (org.json.simple.JSONArray) metrics.get("ep_mem_high_wat");
                            int ep_mem_high_wat_count = ep_mem_high_wat_Array.size();
                            long ep_mem_high_wat = (Long) ep_mem_high_wat_Array.get(ep_mem_high_wat_count-1);
                            if(metrics.containsKey("mem_used")){
                                org.json.simple.JSONArray mem_used_Array = (org.json.simple.JSONArray) metrics.get("mem_used");
                                int mem_used_count = mem_used_Array.size();
                                long mem_used = (Long) mem_used_Array.get(mem_used_count-1);
                                memHeadRoom = ep_mem_high_wat - mem_used;
                            }
                        }
                    }else{
                        EUMLog.log("DEBUG","Bucket statistics cannot be retrived for "+url+statsUri+" bucketsamples="+bucketSamples);
                    }

                    // Values must follow the header order built above. Byte counts are converted
                    // to MB, while utilization, connections and ratios are written as raw numbers.
                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, name);
                    addRowElement(row1, type);
                    addRowElement(row1, nodes+"");
                    addRowElement(row1, itemCount);
                    addRowElement(row1, ops);
                    addRowElement(row1, diskfetch);
                    addRowElement(row1, convertBittoValue(memUsed, "mb"));
                    addRowElement(row1, convertBittoValue(quota, "mb"));
                    addRowElement(row1, bucketMemoryUtilization+"");
                    addRowElement(row1, convertBittoValue(dataUsed, "mb"));
                    addRowElement(row1, convertBittoValue(diskUsed, "mb"));
                    addRowElement(row1, curr_connections+"");
                    addRowElement(row1, cacheMissRatio+"");
                    addRowElement(row1, vb_active_resident_items_ratio+"");
                    addRowElement(row1, ep_diskqueue_drain+"");
                    addRowElement(row1, convertBittoValue(memHeadRoom, "mb"));
                    tabularNode.appendChild(row1);
                }catch(Exception ex){
                    EUMLog.log("DEBUG","Problem in getting individual bucket statistics for "+url+statsUri+" due to "+ex.getMessage());
                    ex.printStackTrace();
                }

            }
        }catch(Exception ex){
            EUMLog.log("DEBUG", "Problem in getting bucket details for "+url+" due to "+ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Divides a byte count by 1048576 for any format other than "gb", and by 1073741824 for "gb",
     * then formats with pattern "#.00". For example, 5242880 bytes in "mb" give "5.00", and 0
     * gives ".00" because "#" allows no integer digit.
     */
    private String convertBittoValue(long value, String format){
        //two decimal places
        DecimalFormat df = new DecimalFormat("#.00");
        double mb = 0.0;
        try{
            //bytes per MB, or per GB when asked
            int convertValue = 1048576;
            if("gb".equals(format))
                convertValue = 1073741824;

            // The division is done in float, so very large byte counts lose precision before
            // formatting.
            mb = (float) value /convertValue;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return df.format(mb);
    }

    /**
     * Wraps one cell as a Value element with a text node and appends it to the row, so cells keep
     * the order of the calls.
     */
    private void addRowElement(Element row, String text){
        Element value = doc.createElement("Value");
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    private void getNodeDetails(String url, JSONArray couchNodes){
        try{
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "CouchbaseNode");
            rootNode.appendChild(tabularNode);

            // Reads the raw per-node RAM quota in bytes that getClusterDetails stored. If it was
            // never set, getAttribute gives an empty string and Long.valueOf throws.
            String perNodeValue = rootNode.getAttribute("QuotaPerNode");
            // A fallback of 1 keeps the division below defined when the attribute is missing, but
            // then the utilization is memory used in bytes times 100.
            long quotaPerNode = 1;
            try{
                quotaPerNode = Long.valueOf(perNodeValue);
            }catch(NumberFormatException num){
                EUMLog.log("DEBUG", "not able to get QuotaPerNode value from Cluster statistics "+url);
                num.printStackTrace();
            }

            // Header row with 15 columns; each node row below must write its cells in the same
            // order.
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
            addRowElement(row,"ReplicaItems");
            addRowElement(row,"ClusterMembership");
            addRowElement(row,"BackgroundFetches");
            addRowElement(row, "NodeDiskUsage");
            addRowElement(row, "custom_row_availability");
            addRowElement(row, "custom_row_message");

            tabularNode.appendChild(row);
            int count = couchNodes.length();
            DecimalFormat df = new DecimalFormat("#.00");
            for(int i =0; i<count; i++){
                int availability = 0;
                JSONObject nodeDetails = couchNodes.getJSONObject(i);
                String hostPort = nodeDetails.getString("hostname");
                String status= nodeDetails.getString("status");
                // Only a "healthy" status counts as available, written as 1. Any other status
                // gives a row of dashes with availability 0.
                if("healthy".equalsIgnoreCase(status)){
                    availability = 1;
                }

                String[] host = hostPort.split(":");
                String hostname = host[0];
                String port = host[1];

                if(availability==0){
                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, hostname);
                    addRowElement(row1, "-");//portNumber
                    addRowElement(row1, "-");//memeoryUtil
                    addRowElement(row1, "-");//swap
                    addRowElement(row1, "-");//cpu
                    addRowElement(row1, "-");//datausage
                    addRowElement(row1, "-");//diskusage
                    addRowElement(row1, "-");//memUtil
                    addRowElement(row1, "-");//actItems
                    addRowElement(row1, "-");//Replica
                    addRowElement(row1, "-");//clustermemebership
                    addRowElement(row1, "-");//bg_Fetches
                    addRowElement(row1, "-");//diskUsage
                    addRowElement(row1, availability+"");
                    addRowElement(row1, "am.webclient.couchbase.node.availability.down.text");
                    tabularNode.appendChild(row1);
                }else{
                    JSONObject systemInfo = nodeDetails.getJSONObject("systemStats" );
                    double cpuUtilization= systemInfo.getDouble("cpu_utilization_rate");

                    long swapTotal= systemInfo.getLong("swap_total");
                    long swapUsed=  systemInfo.getLong("swap_used");
                    // For example, 1073741824 bytes of swap used out of 4294967296 gives 25.0
                    // before "#.00" formatting, which gives "25.00".
                    double swapUtilization = ((float)swapUsed/swapTotal)*100;

                    long memTotal = systemInfo.getLong("mem_total");
                    long memFree = systemInfo.getLong("mem_free");
                    // Host memory in use is total minus free. For example, 8 GB total with 2 GB
                    // free gives 75.0.
                    double memUtilization = (((float)(memTotal - memFree)/memTotal)*100);

                    String bg_fetches="";
                    long nodeDiskUsage=0;
                    String activeItems ="-";
                    String replicaItems="-";
                    long docsDiskSize=0;
                    long docsDataSize=0;
                    long memoryUsed =0;
                    String membership = nodeDetails.getString("clusterMembership");
                    // Only an active member reports interestingStats. For any other membership the
                    // item counts stay "-", the byte counts stay 0 and the background fetches stay
                    // empty.
                    if(membership.equalsIgnoreCase("active")){
                        membership="Active";
                        JSONObject nodeStats= nodeDetails.getJSONObject("interestingStats");
                        activeItems = nodeStats.getString("curr_items");
                        replicaItems =nodeStats.getString("vb_replica_curr_items");
                        bg_fetches =nodeStats.getString("ep_bg_fetched");//bg Fetchs
                        // The same disk size is read twice. It is written once in MB under
                        // DiskUsage and once in GB under NodeDiskUsage.
                        nodeDiskUsage = nodeStats.getLong("couch_docs_actual_disk_size");
                        docsDiskSize = nodeStats.getLong("couch_docs_actual_disk_size");//disk usage
                        docsDataSize = nodeStats.getLong("couch_docs_data_size");//data usage
                        memoryUsed = nodeStats.getLong("mem_used");
                    }else{
                        membership="Inactive";
                    }

                    // Divides the node's mem_used bytes by the cluster's per-node quota in bytes.
                    // For example, 536870912 over 1073741824 gives 50.0, written unformatted.
                    double nodeMemoryUtilization = ((float)memoryUsed/quotaPerNode)*100;
                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, hostname);
                    addRowElement(row1, port);
                    addRowElement(row1, df.format(memUtilization));
                    addRowElement(row1, df.format(swapUtilization));
                    addRowElement(row1, df.format(cpuUtilization));
                    addRowElement(row1, convertBittoValue(docsDataSize, "mb"));
                    addRowElement(row1, convertBittoValue(docsDiskSize, "mb"));
                    addRowElement(row1, nodeMemoryUtilization+"");
                    addRowElement(row1, activeItems);
                    addRowElement(row1, replicaItems);
                    addRowElement(row1,membership);
                    addRowElement(row1,bg_fetches);
                    addRowElement(row1, convertBittoValue(nodeDiskUsage, "gb"));
                    addRowElement(row1, availability+"");
                    // The message column is left empty for available nodes; only down nodes carry
                    // a message key.
                    addRowElement(row1, "");
                    tabularNode.appendChild(row1);
                }
            }

        }catch(Exception ex){
            EUMLog.log("DEBUG","Problem in getting node details for "+url+" due to "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void getClusterDetails(String url, JSONObject couchDetails){
        try{
            // A missing "storageTotals" throws here, and the catch logs it; the root element then
            // gets none of these attributes.
            JSONObject storageDetails = couchDetails.getJSONObject("storageTotals");
            if(storageDetails.has("ram")){
                JSONObject ramDetails = storageDetails.getJSONObject("ram");
                long totalMemory = ramDetails.getLong("quotaTotal");
                long usedMemory = ramDetails.getLong("usedByData");
                // Free memory is the quota not used by data, not the host's free RAM.
                long freeMemory = totalMemory - usedMemory;
                long totalPerNode = ramDetails.getLong("quotaTotalPerNode");
                rootNode.setAttribute("TotalMemory", convertBittoValue(totalMemory, "mb"));
                rootNode.setAttribute("UsedMemory", convertBittoValue(usedMemory, "mb"));
                rootNode.setAttribute("FreeMemory", convertBittoValue(freeMemory, "mb"));
                // Stored as raw bytes, not converted, because getNodeDetails parses it back as a
                // long divisor.
                rootNode.setAttribute("QuotaPerNode", totalPerNode+"");
                // Because freeMemory is total minus used, this equals used over total. For
                // example, a quota of 4096 MB with 1024 MB used gives 25.0, and the free share
                // below is 75.0.
                double memUtilization = (((float)(totalMemory - freeMemory)/totalMemory)*100);
                double freeMemoryUtilization = 100 - memUtilization;
                rootNode.setAttribute("MemoryUtilization", memUtilization+"");
                rootNode.setAttribute("FreeMemoryUtilization", freeMemoryUtilization+"");
            }

            if(storageDetails.has("hdd")){
                JSONObject diskDetails = storageDetails.getJSONObject("hdd");
                long totalDiskSpace = diskDetails.getLong("quotaTotal");
                long otherData = diskDetails.getLong("used");
                long usedData = diskDetails.getLong("usedByData");
                long usabeFreeSpace = diskDetails.getLong("free");
                // Disk figures are reported in GB, unlike the RAM figures above, which are in MB.
                rootNode.setAttribute("TotalClusterSpace", convertBittoValue(totalDiskSpace, "gb"));
                rootNode.setAttribute("ClusterUsedDiskSpace", convertBittoValue(usedData, "gb"));
                rootNode.setAttribute("ClusterUsableFreeSpace", convertBittoValue(usabeFreeSpace, "gb"));
                rootNode.setAttribute("ClusterUsedOtherSpace", convertBittoValue(otherData, "gb"));
            }
        }catch(Exception ex){
            EUMLog.log("DEBUG", "Problem in getting cluster details for "+url+" due to "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /*This function use to get the JSON Response from the API*/
    private String getJsonResponse(String url,HttpConnection httpConnection) throws Exception{

        // Passing null for the timing properties selects the branch in the overload that returns
        // the response body.
        return getJsonResponse( url,httpConnection, null);	//'null' : No props to return

    }
    /**
     * Works in two modes. With returnProps and status 200, it records timing, sets the
     * availability attributes and returns an empty string. In every other case it returns the
     * body, or the nodata marker when there is no body or the request throws.
     */
    private String getJsonResponse(String url,HttpConnection httpConnection, Properties returnProps) throws Exception{

        String jsonResponse="";
        try {

            Response resp	=	httpConnection.Get(url,"",HTTPUtil.HEADERS);//'resp' contains response details like status code, response time,connectiontime, responseTime.
            int	status	=	resp.getStatusCode();
            try{
                if(returnProps!=null && status==200 ){
                    long responsetime=resp.getResponseTime();
                    long connectiontime=resp.getConnectionTime();
                    returnProps.setProperty("responseTime",responsetime+"");
                    returnProps.setProperty("connectiontime",connectiontime+"");
                    // Marks the script as available on the root element and uses the connection
                    // time as the response time.
                    rootNode.setAttribute("script_availability","0");
                    rootNode.setAttribute("script_responsetime",connectiontime+"");
                }else{
                    //The response will be in the byte array format.Convert it to the String.
                    jsonResponse=resp.getData()!=null ? new String(resp.getData()):"null";
                    // A null body and a body that is literally the text "null" both become the
                    // nodata marker that getData checks for.
                    if(jsonResponse.equals("null")){
                        jsonResponse="{\"response\":\"nodata\"}";
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Couchbase " + url + " cannot get jsonresponse "+e.getMessage());

            e.printStackTrace();
            // Callers such as getData always receive JSON they can parse; request failures show up
            // only as this marker.
            jsonResponse="{\"response\":\"nodata\"}";
        }
        return jsonResponse;
    }

    //checking the server running or not
    private boolean CheckServerStatus(Hashtable props){
        long connectiontime=-1;
        Properties returnProps=new Properties();
        boolean returnValue = false;
        String url = null;
        try{
            url = (String)props.get("apiurl");//'apiurl' : API to get the details of the couchbase server
            // Replaces httpClient with a new connection for the current "apiurl" each time a
            // server or fallback node is probed.
            setHttpConnection(props);
            long starttime = System.currentTimeMillis();
            getJsonResponse(url,httpClient,returnProps);//'returnProps' contains response time details.
            long endtime = System.currentTimeMillis();
            // This wall-clock measure is overwritten below by the response time reported by the
            // connection whenever one is available.
            connectiontime=endtime-starttime;
            if(returnProps!=null && returnProps.containsKey("responseTime")){
                try {
                    long responseTime= Long.parseLong(returnProps.getProperty("responseTime"));
                    connectiontime=responseTime;
                    rootNode.setAttribute("script_availability","0");
                    rootNode.setAttribute("script_responsetime",connectiontime+"");
                    returnValue = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception exp) {
            EUMLog.log("DEBUG","Cannot get response for the url "+url+" due to "+exp.getMessage());
            exp.printStackTrace();
        }
        return returnValue;
    }

    //Authentication for couchbaseserver
    public Properties CheckAuthentication(Properties props){
        String host="";
        String port="";
        long connectiontime=-1;
        host=props.getProperty("hostname");
        port=props.getProperty("port");
        Properties propsAt =new Properties();
        try{
            //Requesting '/pools/default' checks the credentials; a status code of 400 or above counts as failed
            String url = "http://"+host+":"+port;
            long starttime = System.currentTimeMillis();
            // props is changed in place, so the caller's Properties keeps the "apiurl" entry
            // afterwards.
            props.put("apiurl", url);
            setHttpConnection(props);
            Response resp = null;
            try {
                // The request path is relative; the base URL and credentials come from the
                // connection that setHttpConnection created.
                resp	=	httpClient.Get("/pools/default","",HTTPUtil.HEADERS);
            } catch (Exception exp) {
                exp.printStackTrace();
                EUMLog.log("DEBUG","Couchbase "+ url+ " In Check Authentication caught in Exception"+exp.getMessage());
                propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
                propsAt.setProperty("availability", "1");
                propsAt.put("authentication", "failed");
                // Reason 1 means the request itself threw. Reason 2 below means the server
                // answered with status 400 or above, and reason 3 means any other exception.
                propsAt.put("error", "am.couchbase.addition.failed.reason.1");
                String errormessage=exp.getMessage();
                // A null exception message is stored as an empty string, because Properties
                // rejects null values.
                if(errormessage==null)errormessage="";
                propsAt.put("errormessage",errormessage);
                return propsAt;
            }
            int	status	=	resp.getStatusCode();

            long endtime = System.currentTimeMillis();
            connectiontime=endtime-starttime;
            EUMLog.log("DEBUG","Couchbase "+ url + " Authentication success & connectiontime = "+connectiontime+" & statuscode = "+status);

            propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
            // For example, a 401 gives "failed" with the errormessage "Status Code 401", while any
            // status below 400, including redirects, counts as passed.
            if(status>=400){
                EUMLog.log("DEBUG", "Couchbase "+ url + " Status Code = "+status );
                propsAt.put("authentication", "failed");
                propsAt.setProperty("availability", "1");
                propsAt.put("error", "am.couchbase.addition.failed.reason.2");
                propsAt.put("errormessage", "Status Code "+status);
                return propsAt;
            }
            propsAt.put("authentication", "passed");
            propsAt.setProperty("availability", "0");
        }catch (Exception exp) {
            exp.printStackTrace();
            EUMLog.log("DEBUG","Couchbase addition failed for host = "+host+" Port = "+port);
            propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
            propsAt.put("authentication", "failed");
            propsAt.setProperty("availability", "1");
            propsAt.put("error", "am.couchbase.addition.failed.reason.3");
            String errormessage=exp.getMessage();
            if(errormessage==null)errormessage="";
            propsAt.put("errormessage",errormessage);
        }finally{
            try {
                // Like the finally block of startDatacollection, this copies the DOM into couchMap
                // and shuts down the connection. The shutdown error is logged if no connection was
                // made.
                Util.getReponseInMap(doc, couchMap);
                httpClient.shutdown("default");
                httpClient = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                EUMLog.log("DEBUG", "Couchbase exception in shutdown http connection for "+host+":"+port+" due to ::"+ex.getMessage());
            }
        }
        return propsAt;
    }

    //Create HttpClient to poll the stats from couchbase server
    private void setHttpConnection(Hashtable props){
        try{
            String url = (String)props.get("apiurl");
            String[] hosts=url.split("//");
            String[] hostPort=hosts[1].split(":");
            String hostname=hostPort[0];
            int port=Integer.valueOf(hostPort[1]);
            String username= "";
            String password = "";
            // Credentials are used only when both username and password are present. Otherwise
            // both are sent as empty strings.
            if(props.get("username") != null && props.get("password")!=null){
                username=(String)props.get("username");
                password=(String)props.get("password");
            }

            // If any step above throws, the exception is printed and httpClient keeps its previous
            // value, which may be null.
            httpClient=new HttpConnection(url);
            httpClient.setContext("default");
            // The timeout is 60000 ms, which is one minute.
            httpClient.setTimeout(60000L);
            //'HttpConnection' : this class is used to get response from necessary URL
            httpClient.setTargetAuthDetails(hostname,port,username,password);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
