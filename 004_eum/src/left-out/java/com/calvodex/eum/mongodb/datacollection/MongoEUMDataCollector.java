/*
 * Collects MongoDB server metrics for one monitor and returns them as an indented XML document
 * inside a map, and separately discovers connection, replica set and shard details. For
 * collection, createDocument builds a DOM whose root element "DC" is the shared sink,
 * getConnection opens an admin connection and pings it to set availability and response time, and
 * getData reads serverStatus and passes each section to a populate method that writes attributes
 * on that root. Raw counters are kept in the static lastCollectedData map keyed by monitor id, so
 * the next probe-mode run can turn them into per-second rates. The DOM, client and command fields
 * are overwritten on every call, so calls must run in that order and must not overlap on one
 * instance, and the clients are closed in finally blocks.
 */
package com.calvodex.eum.mongodb.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.JSONUtil;
import com.calvodex.eum.util.Util;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Serves three entry points: startDatacollection for metrics, discover for connection and topology
 * checks, and checkConnection for a plain ping test; all three rebuild or overwrite the instance
 * fields below.
 */
public class MongoEUMDataCollector implements DiscoveryInterface {


    /**
     * The DOM factory, builder and document are recreated by createDocument on each collection or
     * discovery call, discarding the previous result.
     */
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    private Document doc;
    /**
     * Root "DC" element; every populate method writes its values here as attributes, and
     * doDataConversion later reads raw counters back from it.
     */
    private Element rootNode;
    
    /**
     * Chooses the client in populateEachDBInfo: true means mongoClient (credentialed), false means
     * m; getConnection sets it on each call.
     */
    private boolean auth=true;
    /**
     * Module name passed to EUMLog in startDatacollection.
     */
    private String module="default";

    /**
     * Timestamp in milliseconds of this run, taken from the "ct" property or the current time; it
     * is stored as prevCollectionTime and used as the end of the rate interval in
     * doDataConversion.
     */
    private long collectionTime;
    /**
     * Argument list for the external mongo shell, built by getConnection and run by
     * getOplogDetails to read replication info.
     */
    String[] cmd = null;
    
    /**
     * Static and shared by all instances: maps a monitor id to the raw counter snapshot of its
     * last probe run, so each run can diff against the one before it.
     */
    public static HashMap<String, HashMap<String,Double>> lastCollectedData = new HashMap<String, HashMap<String,Double>>();

    /**
     * Result map returned by startDatacollection; only the "xmlResponse" key is filled in.
     */
    private HashMap<String, String> mongoMap =new HashMap<String, String>();
    /**
     * db1 and db both point at the admin database; db serves serverStatus, ping and replication
     * commands, db1 serves listDatabases in populateDBStats.
     */
    private DB db1 = null;
    /**
     * Client for the unauthenticated path; it stays null when credentials are used.
     */
    private Mongo m = null;
    private DB db = null;
    /**
     * Formats the database table sizes with the default locale; its text goes only into table
     * cells and is never parsed back.
     */
    private DecimalFormat twoDecPer = new DecimalFormat("#.##");

    /**
     * Key into lastCollectedData, read from the "mid" property on each collection.
     */
    private String monitorid;
    
    /**
     * Set on the authenticated path by getConnection and also by checkConnection, which reuses
     * these fields.
     */
    MongoCredential credential = null;
    MongoClient mongoClient = null;
    
    /**
     * Two-decimal format with English symbols, so its output always uses a dot and can be parsed
     * back with Double.valueOf, as the populate methods do when rounding: 12.3456 becomes "12.35"
     * and then 12.35.
     */
    DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Runs one collection: build the document, connect and ping, read metrics if the connection
     * worked, close the clients, add the identity and availability attributes, and return the
     * serialized XML under "xmlResponse". Any exception that reaches the outer catch marks the
     * monitor down with error code 12400 and the exception message.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap startDatacollection(Hashtable props) {
        // Filled with this run's raw counters by updateLastCollectedValue and stored for the next
        // run.
        HashMap<String, Double> previous_value = new HashMap<String, Double>();
        HashMap<String, Double> oldData = new HashMap<String, Double>();
        try {
            // The current field value is passed as the fallback, so a call without "mid" uses the
            // previous monitor id.
            monitorid = Util.getProperty(props,"mid",monitorid+"");
            // Long.parseLong throws on a non-numeric "ct", which goes to the outer catch.
            collectionTime = Long.parseLong(Util.getProperty(props,"ct",System.currentTimeMillis()+""));
            createDocument();
            // Returns "" on success and null on failure; on failure the error attributes are
            // already written on the root.
            String cc = getConnection(props);
            if(cc!=null){
                try{
                	// On the first run for a monitor the map holds no entry and get returns null;
                	// doDataConversion treats null as no previous sample and writes no rates.
                	oldData = lastCollectedData.get(monitorid);
                }catch(NullPointerException e){
                	EUMLog.log(module,"Last collected data is null for Memcache Monitor :"+monitorid);
                }catch(Exception e){
                	EUMLog.log(module,"Exception while getting Last collected data for Memcache MonitorID :"+monitorid);
                }
                
            getData(previous_value,oldData);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            // script_availability "1" means down here; setProperties later inverts it into
            // availability "0".
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message",exc.getMessage());
            rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_code", "error");
            rootNode.setAttribute("error_code", String.valueOf(12400));
        }
        finally{
        	// Close whichever client was opened, even when collection threw, so no connection
        	// outlives the call.
        	if (m != null) {
        		m.close();
            }
        	if(mongoClient != null) {
        		mongoClient.close();
        	}
        }
        // Runs after the try block so the availability and responseTime it derives also cover the
        // failure case.
        setProperties(props);
        return getReponseInMap();
    }

    /**
     * Creates a fresh document with an empty "DC" root; it must run before getConnection, which
     * writes error attributes on that root. If the XML parser cannot be built, the error is only
     * printed and rootNode keeps its old value.
     */
    private void createDocument(){
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();

            // root elements
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens either a credentialed MongoClient or a plain Mongo connection to the admin database,
     * builds the shell command for oplog details, then pings to measure response time. Returns ""
     * when the ping works and null otherwise, after writing availability, response time and an
     * error code on the root. The port is parsed before any try block, so a non-numeric or missing
     * port throws to the caller.
     */
    private String getConnection(Hashtable props){
        String workingdir = (String) props.get("workingdirectory");
        String hostName = (String) props.get("hostname");
        int port = Integer.parseInt((String) props.get("port"));
        // The shell binary is mongo.exe on Windows and mongo elsewhere; when os.name is null the
        // Windows name is kept.
        String osCommand="mongo.exe";
        String osname=System.getProperty("os.name");
        if(osname != null && !osname.startsWith("Windows")) {
        	osCommand = "mongo";
        }
        try {
            // Only the exact strings "Yes" or "true" select the credential path; checkConnection
            // accepts only "Yes".
            if(props.get("authreq")!=null&&(props.get("authreq").equals("Yes")||props.get("authreq").equals("true"))){
                try {
                    String user = (String) props.get("username");
                    String pass = (String) props.get("password");
                    // Credentials are always checked against the admin database; a missing
                    // password throws here and ends in error code 12401 with the localized
                    // authentication message.
                    credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());
                    mongoClient = new MongoClient(new ServerAddress(hostName, port), Arrays.asList(credential));

                    db = mongoClient.getDB("admin");
                    db1 = mongoClient.getDB("admin");
                    
                    // The shell lives at <workingdirectory>/working/classes/<binary> and is asked
                    // to evaluate db.printReplicationInfo() quietly; getOplogDetails parses its
                    // output lines.
                    cmd = new String[] {workingdir+File.separator+"working"+File.separator+"classes"+File.separator+osCommand,
                            "--host="+hostName, "--port=" +port,"--u="+user,"--p="+pass,
                            "--eval="+"db.printReplicationInfo()","--quiet"};
                    auth=true;
                } catch (Exception e) {
                    // Failure to create the credentialed client is reported as down with code
                    // 12401, unlike the unauthenticated path below, which uses 12400.
                    rootNode.setAttribute("script_availability","1");
                    rootNode.setAttribute("script_responsetime","-1");
                    rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("error_code", String.valueOf(12401));
                    return null;
                }
            }else{
                auth=false;
                try {
                    m = new Mongo(hostName, port);
                    db = m.getDB("admin");
                    db1 = m.getDB("admin");
                    
                    // Same shell command without user and password arguments.
                    cmd = new String[] {workingdir+File.separator+"working"+File.separator+"classes"+File.separator+osCommand,
                            "--host="+hostName, "--port=" +port,
                            "--eval="+"db.printReplicationInfo()","--quiet"};
                	
                } catch (Exception e) {
                	e.printStackTrace();
                    rootNode.setAttribute("script_availability","1");
                    rootNode.setAttribute("script_responsetime","-1");
                    rootNode.setAttribute("custom_dc_error_message", e.getMessage());
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("error_code", String.valueOf(12400));
                    return null;
                }
            } 
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try{ 
        // Response time is the wall-clock time of the ping command: a ping started at 1000 ms and
        // finished at 1012 ms gives "12"; availability "0" means up.
        long currTime = System.currentTimeMillis();
        db.command("ping").toString();
        long respTime = System.currentTimeMillis()-currTime;
        rootNode.setAttribute("script_availability","0");
        rootNode.setAttribute("script_responsetime",respTime+"");
        // The empty string only signals success; callers test for null and never read the value.
        return ""; 
        }catch(MongoException me){
        	me.printStackTrace();
            rootNode.setAttribute("script_availability","1");
            rootNode.setAttribute("script_responsetime",-1+"");
            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
            rootNode.setAttribute("custom_dc_error_code", "error");
            rootNode.setAttribute("error_code", String.valueOf(12400));
        	return null;
        }
        
    }

    /**
     * Checks that the server can be reached and returns "authentication" passed or failed, copied
     * identity properties, and on success the raw serverStatus, listshards and getShardMap
     * replies. When "discoverchildren" is set it also writes related hosts into the caller's
     * props: replica set peers for mongod, or shard and config hosts for mongos. It expects any
     * "listshards" and "getShardMap" JSON text in props under the same keys it puts in its result,
     * and removes them from props.
     */
    @SuppressWarnings("unchecked")
    public HashMap discover(Hashtable props) {
    	try {
	        HashMap returnProps = new HashMap();
	        
	        createDocument();
	        String conn = getConnection(props);
	        // Runs before the connection check so a failed result still carries availability,
	        // error message and error code from the root.
	        setProperties(props, returnProps);
	        if (conn == null) {
	            returnProps.put("authentication", "failed");
	            returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
	            return returnProps;
	        }
	
	        // A second ping whose reply is parsed; an "ok" value of 0 means the server answered
	        // but refused, which is reported as an unable-to-connect message built from host and
	        // port.
	        String ping = db.command("ping").toString();
	        Hashtable pingHash = (Hashtable) getObject(ping);
	        if (((Double) pingHash.get("ok")).doubleValue() == 0) {
	            returnProps.put("authentication", "failed");
	            returnProps.put("error", FormatUtil.getString("am.webclient.discovery.unabletoconnect.message",
	                    new String[]{(String) props.get("hostname"), (String) props.get("port")}));
	            return returnProps;
	        } else {
	            returnProps.put("authentication", "passed");
	            String discoverCluster = (String) props.get("discoverchildren");
	            // Accepts "Yes" or "true" in any letter case.
	            if ("Yes".equalsIgnoreCase(discoverCluster) || "true".equalsIgnoreCase(discoverCluster)) {
	                String ss = db.command("serverStatus").toString();
	                returnProps.put("serverStatus", ss);
	                // Parsed with JSONUtil.getObject rather than this class's getObject; the keys
	                // read below are "process" and "repl".
	                Hashtable ssHash = (Hashtable) JSONUtil.getObject(ss);
	                String process = (String) ssHash.get("process");
	                EUMLog.log("inside discover children");
	                // For mongod, the replica set peers are repl.hosts minus this server's own
	                // "me" entry: hosts [h1:1, h2:2] with me h1:1 gives [h1:1] removed, leaving
	                // [h2:2]; the list is changed in place and stored under props "hosts".
	                if (process.equals("mongod")) {
	                    Hashtable replHash = (Hashtable) ssHash.get("repl");
	                    if ((replHash != null) && (replHash.get("hosts") != null)) {
	                        ArrayList hosts = (ArrayList) replHash.get("hosts");
	                        if (replHash.get("me") != null) {
	                            String me = (String) replHash.get("me");
	                            hosts.remove(me);
	                        }
	                        props.put("hosts", hosts);
	                    }
	        			// A mongod has no shard data, so the shard replies passed in props are
	        			// dropped.
	        			props.remove("listshards");
	        			props.remove("getShardMap");
	                } else if (process.equals("mongos")) {
	                	try {
	                		String ls = (String) props.remove("listshards");
		                    Hashtable lsHash = (Hashtable) JSONUtil.getObject(ls);
		                    EUMLog.log("lsHash = " +lsHash);
		                    
		                    HashMap<String, ArrayList> shardHash = new HashMap<String, ArrayList>(); 
		                    
		                    ArrayList hosts = new ArrayList();
		                    ArrayList shards = (ArrayList) lsHash.get("shards");
		                    Iterator itt = shards.iterator();
		                    while (itt.hasNext()) {
		                        Hashtable eachShard = (Hashtable) itt.next();
		                        EUMLog.log("eachShard = " +eachShard);    
		                        String host = (String) eachShard.get("host");
		                        EUMLog.log("each host = " +host);    
		                        int ind = host.indexOf("/");
		                        if (ind != -1) {
		                        	String shname = host.substring(0, ind);
		                        	String rs = host.substring(ind+1);
		                        	String r1[] = rs.split(",");
		                        	
		                        	ArrayList replSet = new ArrayList();
		                        	int size = r1.length;
		                        	for (int i=0; i<size; i++) {
		                        		hosts.add(r1[i]);
		                        		replSet.add(r1[i]);
		                        	}
		                        	
		                        	shardHash.put(shname, replSet);
		                        	
		                        } else {
		                        	hosts.add(host);
		                        }
		                    }
		                    
		                    
		                    // The config server string from getShardMap's map.config is appended
		                    // after all shard hosts.
		                    String gs = (String) props.remove("getShardMap");
		                    Hashtable gsHash = (Hashtable) JSONUtil.getObject(gs);
		                    EUMLog.log("gsHash = " +gsHash);
		                    Hashtable map = (Hashtable) gsHash.get("map");
		                    String config = (String) map.get("config");
		                    EUMLog.log("config = " +config);
		                    hosts.add(config);
		                    
		                    
		                    EUMLog.log("shardReplHash = " +shardHash);
		                    
		                    props.put("hosts", hosts);
		                    
		                    // Both the flat host list and the per-shard replica map are handed
		                    // back through props, not through the returned map.
		                    props.put("shardReplHash", shardHash);
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                        EUMLog.log("MongoEUMDataCollector issue in Mongos Message : "+e.getMessage()+", Host ="+props.get("hostname"), ", Port ="+props.get("port"));
	                	}
	                
	                    
	                }
	            }
	            
	            // Both shard commands run for any process type; an exception is logged and the key
	            // is simply left out of the result.
	            try {
	                String ls = db.command("listshards").toString();
	                returnProps.put("listshards", ls);
	            } catch (Exception e) {
	            	e.printStackTrace();
	                EUMLog.log("MongoEUMDataCollector issue in List Shards : "+e.getMessage()+", Host ="+props.get("hostname"), ", Port ="+props.get("port"));
	            }

	            try {
	                String gs = db.command("getShardMap").toString();
	                returnProps.put("getShardMap", gs);
	            } catch (Exception e) {
	            	e.printStackTrace();
	                EUMLog.log("MongoEUMDataCollector issue in List Shards : "+e.getMessage()+", Host ="+props.get("hostname"), ", Port ="+props.get("port"));
	            }
	            
	            return returnProps;
	        }
    	} finally {
    		// Runs on every exit, including the early failure returns, so both possible clients
    		// are closed.
    		if (m != null) {
    			m.close();
    		}
    		if (mongoClient != null) {
    			mongoClient.close();
    		}
    	}
    }

    /**
     * Delegates to a new PortDataCollector's discover with the same properties and returns its map
     * as is.
     */
    private HashMap checkAvailability(Hashtable config) {
    	PortDataCollector dservlet = new PortDataCollector();
    	HashMap toreturn = dservlet.discover(config);
    	return toreturn;
    }

    /**
     * Returns true only when a ping to the admin database answers with an "ok" value of 1, and
     * false for a bad port, a credential failure, any exception or any other ok value. Only
     * "authreq" equal to "Yes" selects credentials. The unauthenticated client is a local
     * variable, but the credentialed one is written to the shared fields, and both are closed
     * before returning.
     */
    public boolean checkConnection(String hostname, String port, Properties props) {
    	Mongo m = null;
    	int pp=0;
    	try {
    	pp = Integer.parseInt(port);
    	}catch(NumberFormatException ex){
    		ex.printStackTrace();
    		return false;
    	}
        try {
            DB db =null;
            
            if(props.get("authreq")!=null && props.getProperty("authreq").equals("Yes")){
                String user = props.getProperty("username");
                String pass = props.getProperty("password");

                try {
                	credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());
                    mongoClient = new MongoClient(new ServerAddress(hostname, pp), Arrays.asList(credential));
                    db = mongoClient.getDB("admin");
                    
                } catch (Exception e) {
                    return false;
                }
            }else{
                m = new Mongo(hostname, pp);
                db = m.getDB("admin");
            }

            String ping = db.command("ping").toString();
            Hashtable pingHash = (Hashtable) getObject(ping);
            if (((Double) pingHash.get("ok")).doubleValue() != 1) {
                return false;
            } else {
     
                return true;
            }

        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
        finally {
            if (m != null) {
            	m.close();
        }
            if (mongoClient != null) {
            	mongoClient.close();
            }
        }

    }

    /**
     * Turns JSON text into plain Java collections: text starting with "{" becomes a Hashtable,
     * text starting with "[" becomes an ArrayList, and anything else, including text with leading
     * spaces, is returned unchanged. Any parse error, or a null input, yields null, which callers
     * then cast and dereference.
     */
    private Object getObject(String jstr) {
        try { 
            if(jstr.startsWith("{")) {
                return getObject(new JSONObject(jstr));
            }
            else if(jstr.startsWith("[")) {
                return getObject(new JSONArray(jstr));
            }
            else {
                return jstr; 
            }
        } catch(Exception exp) {
            return null;
        }
    }

    /**
     * Converts each member recursively; JSON null stays as the JSONObject.NULL sentinel, which
     * fits Hashtable because Hashtable refuses null values. Numbers keep the type the JSON parser
     * chose, which is why callers cast to Integer, Long or Double.
     */
    private Hashtable getObject(JSONObject jo) throws Exception {
        Hashtable ht = new Hashtable();
        Iterator it = jo.keys();
        while(it.hasNext()) {
            String key = (String)it.next();
            Object value = jo.get(key);
             if(value instanceof JSONObject) {
                ht.put(key, getObject((JSONObject)value));
            }
             else if(value instanceof JSONArray) {
                ht.put(key, getObject((JSONArray)value));
            }
            else {
                ht.put(key, value);
            }
        }
        return ht;
    }

    /**
     * Same conversion for arrays, keeping element order.
     */
    private ArrayList getObject(JSONArray ja) throws Exception {
        ArrayList al = new ArrayList();
        for(int i = 0; i < ja.length(); i++){
            Object value = ja.get(i);
            if(value instanceof JSONObject) {
                al.add(getObject((JSONObject)value));
            }
            else if(value instanceof JSONArray) {
                al.add(getObject((JSONArray)value));
            }
            else {
                al.add(value);
            }
        }
        return al;
    }


    /**
     * Reads serverStatus once and fans its sections out to the populate methods, then runs the
     * oplog shell, builds the database table, adds shard details for mongos, and in probe mode
     * turns raw counters into rates. If serverStatus fails, ssHash stays empty, so every section
     * is null and most populate methods write nothing.
     */
    private void getData(HashMap<String, Double> previous_value,HashMap<String, Double> oldData) {
        Hashtable ssHash = new Hashtable();
        try{
            String ss = db.command("serverStatus").toString();
            ssHash = (Hashtable) getObject(ss);
        }catch(Exception e){
            e.printStackTrace();
        }
        String host="";
        // Fallback version when serverStatus has none, so the character checks below still find a
        // major and minor digit.
        String version = "4.0";
        String process="";

        if(ssHash.get("host")!=null){
            host=(String)ssHash.get("host");
        }
        if(ssHash.get("version")!=null){
            version=(String)ssHash.get("version");
        }
        // Major and minor are read as single characters at positions 0 and 2: "3.6.8" gives '3'
        // and '6' and is cut to "3.6" for the version attribute.
        char major = version.charAt(0);
        char minor = version.charAt(2);
        version = version.substring(0,3);
        if(ssHash.get("process") != null){
            process = (String)ssHash.get("process");
        }
        // Normalizes any process name containing "mongod", such as "mongod.exe", to "mongod".
        if(process!=null && process.contains("mongod")){
            process="mongod";
        }
        // Stays -1.0 when serverStatus has no uptime; otherwise it is rounded to two decimals, and
        // populatePageFaults divides by it.
        Double uptime=-1.0;
        try {
            Hashtable localTime= (Hashtable)ssHash.get("localTime");
            
            if(ssHash.get("uptime")!=null){
                uptime = (Double)ssHash.get("uptime");
                uptime = Double.valueOf(twoDForm.format(uptime));
            }
            rootNode.setAttribute("hostname", host);
            rootNode.setAttribute("version", version);
            if(ssHash.get("process") != null) {
                rootNode.setAttribute("process", process);
            }
            if(ssHash.get("pid") != null){
                rootNode.setAttribute("pid", ssHash.get("pid").toString());
            }
            rootNode.setAttribute("localTime", localTime.toString());
            rootNode.setAttribute("uptime", uptime+"");
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // Each section is null when serverStatus lacks it; the populate methods return early on
        // null.
        Hashtable cacheHash = (ssHash.get("wiredTiger")!=null)?(Hashtable)ssHash.get("wiredTiger"):null;
        Hashtable operationHash = (ssHash.get("metrics")!=null)?(Hashtable) ssHash.get("metrics"):null;
        Hashtable locksHash=(ssHash.get("locks")!=null)?(Hashtable)ssHash.get("locks"):null;
        Hashtable opLatencyHash=(ssHash.get("opLatencies")!=null)?(Hashtable)ssHash.get("opLatencies"):null;
        Hashtable  globalLockHash=(ssHash.get("globalLock")!=null)?(Hashtable)ssHash.get("globalLock"):null;
        Hashtable memHash=(ssHash.get("mem")!=null)?(Hashtable)ssHash.get("mem"):null;
        Hashtable extraHash=(ssHash.get("extra_info")!=null)?(Hashtable)ssHash.get("extra_info"):null;
        Hashtable connHash=(ssHash.get("connections")!=null)?(Hashtable)ssHash.get("connections"):null;
        Hashtable bgFlushHash=(ssHash.get("backgroundFlushing")!=null)?(Hashtable)ssHash.get("backgroundFlushing"):null;
       
        Hashtable networkHash=(ssHash.get("network")!=null)?(Hashtable)ssHash.get("network"):null;
        Hashtable opsHash=(ssHash.get("opcounters")!=null)?(Hashtable)ssHash.get("opcounters"):null;
        Hashtable assertsHash=(ssHash.get("asserts")!=null)?(Hashtable)ssHash.get("asserts"):null;
        Hashtable durHash=(ssHash.get("dur")!=null)?(Hashtable)ssHash.get("dur"):null;
        Hashtable replHash=(ssHash.get("repl")!=null)?(Hashtable)ssHash.get("repl"):null;
        Hashtable replOpsHash=(ssHash.get("opcountersRepl")!=null)?(Hashtable)ssHash.get("opcountersRepl"):null;
        
        // sharded / not sharded operation counters
        Hashtable opshardHash=(ssHash.get("ops")!=null)?(Hashtable)ssHash.get("ops"):null;
        
        Hashtable indexHash=(ssHash.get("indexCounters")!=null)?(Hashtable)ssHash.get("indexCounters"):null;
        
       
       
        // The counter methods write "...Raw" attributes plus "0" placeholders, and must run before
        // doDataConversion, which reads those raw values back and overwrites the placeholders.
        populateCache(cacheHash);
        populateOperations(operationHash);
        populateLocks(locksHash);
        populateOpLatency(opLatencyHash);
        populateGlobalLock(globalLockHash);
        populateMemoryUsage(memHash,extraHash);
        populateConnections(connHash);
        populateBackgroundFlush(bgFlushHash);
        // Gets the whole serverStatus because cursor data sits at the top level or under metrics
        // depending on the version.
        populateCursors(ssHash);
        populateNetwork(networkHash);
        populateOpCounters(opsHash);
		
		populateAsserts(assertsHash);
        populateDurability(durHash);
        populateReplications(replHash);
        populateReplOpCounters(replOpsHash);
		
		populateShardOpCounters(opshardHash);
		// Uses the uptime read above to turn total page faults into an average per second.
		populatePageFaults(extraHash,uptime);
        getOplogDetails();
        // True for any major above '2' and for 2.6 or later: "2.6" and "4.0" pass, "2.4" does not.
        if(major>'2'||(major=='2'&&minor>='6')){
        	populateIndexCounters(indexHash);
        }
		
		populateDBStats();
        // For mongos, lists every shard host as "[{rs0/h1:1},{h2:2}]" with the trailing comma
        // removed, and records the config server from getShardMap; a failure here is only printed.
        if(process.equals("mongos")) {
        	try {
                String ls = db.command("listshards").toString();
                Hashtable lsHash = (Hashtable) getObject(ls);
                
                StringBuffer hosts = new StringBuffer();
                hosts.append("[");
                
                ArrayList shards = (ArrayList) lsHash.get("shards");
                Iterator itt = shards.iterator();
                int count =1;
                while (itt.hasNext()) {
                    Hashtable eachShard = (Hashtable) itt.next();
                    String h = (String) eachShard.get("host");
                    hosts.append("{").append(h).append("}").append(",");
                    count++ ;
                }
                if(hosts.toString().endsWith(",")){
                    hosts.deleteCharAt(hosts.length() - 1);
                }
                hosts.append("]");
                
                rootNode.setAttribute("sharding.listShards",hosts.toString());
                rootNode.setAttribute("listShardCount",Integer.toString(count)); 
                String gs = db.command("getShardMap").toString();
                Hashtable gsHash = (Hashtable) getObject(gs);
                Hashtable map = (Hashtable) gsHash.get("map");
                String config = (String) map.get("config");
                rootNode.setAttribute("sharding.configServer", config);
                
            }catch(Exception e) {
            	e.printStackTrace();
            }
        }else {
        	// Non-mongos servers report zero shards.
        	rootNode.setAttribute("listShardCount", "0");
        }
	// Order matters: first snapshot this run's raw counters, then compute rates against the
	// previous snapshot, then replace the stored snapshot so the next run diffs against this one.
	if(ObjectHolder.isProbe()){
        	updateLastCollectedValue(previous_value);
        	doDataConversion(oldData);
        	lastCollectedData.put(monitorid, previous_value);
        }
    }

    /**
     * Reads the "cache" subsection of the wiredTiger section; page counts are written as given.
     * This method has no try block, so a non-numeric value throws out of getData into
     * startDatacollection's error handling.
     */
    private void populateCache(Hashtable cacheHash){
        if(cacheHash == null){
            return;
        }
        cacheHash = (cacheHash.get("cache")!=null)?(Hashtable)cacheHash.get("cache"):null;
        if(cacheHash != null){
            // Byte counts are converted to MB by dividing by 1024*1024. Most are truncated to
            // whole MB: 5,000,000 gives 4. CacheMaxBytesConfigured and CacheBytesWritten keep the
            // fraction: 5,000,000 gives 4.76837158203125. A missing key gives "-1".
            rootNode.setAttribute("CacheMaxBytesConfigured", cacheHash.get("maximum bytes configured")!=null?((Number)cacheHash.get("maximum bytes configured")).doubleValue()/(1024*1024)+"":"-1");
            rootNode.setAttribute("CacheCurrentBytes", cacheHash.get("bytes currently in the cache")!=null?((Number)cacheHash.get("bytes currently in the cache")).longValue()/(1024*1024)+"":"-1");
            rootNode.setAttribute("CacheDirtyBytes", cacheHash.get("tracked dirty bytes in the cache")!=null?((Number)cacheHash.get("tracked dirty bytes in the cache")).longValue()/(1024*1024)+"":"-1");
            rootNode.setAttribute("CacheDirtyPages", cacheHash.get("tracked dirty pages in the cache")!=null?(Number)cacheHash.get("tracked dirty pages in the cache")+"":"-1");
            rootNode.setAttribute("CachePagesRead", cacheHash.get("pages read into cache")!=null?(Number)cacheHash.get("pages read into cache")+"":"-1");
            rootNode.setAttribute("CachePagesWritten", cacheHash.get("pages written from cache")!=null?(Number)cacheHash.get("pages written from cache")+"":"-1");
            rootNode.setAttribute("CacheUnModifiedPagesEvicted", cacheHash.get("unmodified pages evicted")!=null?(Number)cacheHash.get("unmodified pages evicted")+"":"-1");
            rootNode.setAttribute("CacheThreadsPage", cacheHash.get("pages evicted by application threads")!=null?(Number)cacheHash.get("pages evicted by application threads")+"":"-1");
            rootNode.setAttribute("CacheBytesRead", cacheHash.get("bytes read into cache")!=null?((Number)cacheHash.get("bytes read into cache")).longValue()/(1024*1024)+"":"-1");
            rootNode.setAttribute("CacheBytesWritten", cacheHash.get("bytes written from cache")!=null?((Number)cacheHash.get("bytes written from cache")).doubleValue()/(1024*1024)+"":"-1");
        }
    }

    /**
     * Writes the replication buffer count from metrics.repl.buffer and two values from
     * metrics.operation: scanAndOrder into OperationScan and writeConflicts into OperationOrder.
     * Values are cast to Integer, and with no try block an exception here ends getData.
     */
    private void populateOperations(Hashtable operationHash){
        if(operationHash == null){
            return;
        }
        Hashtable replHash = (operationHash.get("repl")!=null)?(Hashtable)operationHash.get("repl"):null;
        operationHash = (operationHash.get("operation")!=null)?(Hashtable)operationHash.get("operation"):null;
        if(replHash != null){
            Hashtable bufferHash = (replHash.get("buffer")!=null)?(Hashtable)replHash.get("buffer"):null;
            if(bufferHash != null){
                rootNode.setAttribute("ReplicationBufferCount",bufferHash.get("count")!=null?(Integer)bufferHash.get("count")+"":"-1");
            }
        }
        if(operationHash!=null){
            rootNode.setAttribute("OperationScan",operationHash.get("scanAndOrder")!=null?(Integer)operationHash.get("scanAndOrder")+"":"-1");
            rootNode.setAttribute("OperationOrder",operationHash.get("writeConflicts")!=null?(Integer)operationHash.get("writeConflicts")+"":"-1");
        }
    }

    /**
     * Reads acquireCount for the Global and Database lock levels and writes the "r" and "w"
     * counts, each level only when present; a missing count gives "-1".
     */
    private void populateLocks(Hashtable locksHash){
        if(locksHash == null){
            return;
        }
        Hashtable globalLock = (locksHash.get("Global")!=null)?(Hashtable)locksHash.get("Global"):null;
        globalLock=(globalLock!=null)?(globalLock.get("acquireCount")!=null)?(Hashtable)globalLock.get("acquireCount"):null:null;
        Hashtable databaseLock =(locksHash.get("Database")!=null)?(Hashtable)locksHash.get("Database"):null;
        databaseLock=(databaseLock!=null)?(databaseLock.get("acquireCount")!=null)?(Hashtable)databaseLock.get("acquireCount"):null:null;
        if(globalLock != null){
            rootNode.setAttribute("GlobalReadLock",globalLock.get("r")!=null?(Integer)globalLock.get("r")+"":"-1");
            rootNode.setAttribute("GlobalWriteLock",globalLock.get("w")!=null?(Integer)globalLock.get("w")+"":"-1");
        }
        if(databaseLock != null){
            rootNode.setAttribute("DatabaseReadLock",databaseLock.get("r")!=null?(Integer)databaseLock.get("r")+"":"-1");
            rootNode.setAttribute("DatabaseWriteLock",databaseLock.get("w")!=null?(Integer)databaseLock.get("w")+"":"-1");
        }
    }

    /**
     * Divides each latency by 3,600,000 and then by 1000 using long division, so 7,200,000,000
     * becomes 2000 and then "2"; smaller values round down to "0".
     */
    private void populateOpLatency (Hashtable opLatencyHash){
        if(opLatencyHash == null){
            return;
        }
        Hashtable opLatencyRead = (opLatencyHash.get("reads")!=null)?(Hashtable)opLatencyHash.get("reads"):null;
        Hashtable opLatencyWrite = (opLatencyHash.get("writes")!=null)?(Hashtable)opLatencyHash.get("writes"):null;
        Long opRead = (opLatencyRead!=null&&opLatencyRead.get("latency")!=null)?((Number)opLatencyRead.get("latency")).longValue()/3600000:-1;
        long opWrite = (opLatencyWrite.get("latency")!=null)?((Number)opLatencyWrite.get("latency")).longValue()/3600000:-1;
        rootNode.setAttribute("OutputLatencyRead", opRead/1000+"");
        rootNode.setAttribute("OutputLatencyWrite",opWrite/1000 +"");
    }

    /**
     * Runs the mongo shell built in getConnection, with stderr merged into stdout, and copies
     * three kinds of lines onto the root with spaces in the key replaced by underscores.
     * "configured oplog size: 990MB" gives configured_oplog_size "990", "log length start to end:
     * 3600secs (1hrs)" gives "3600", and the first and last event time lines keep the text between
     * the colon and " (". The ProcessBuilder is built outside the try, so cmd must already be set.
     */
    private void getOplogDetails() {
        
        ProcessBuilder ps = new ProcessBuilder(cmd);
        ps.redirectErrorStream(true);
        
        

        try {
            Process pr = ps.start();
            // Set as soon as the process starts; any later exception, including a failed start or
            // an output line with no colon that makes substring throw, switches it to "false".
            rootNode.setAttribute("MongoClient", "true");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
                String line;

                while ((line = in.readLine()) != null) {

                    String key=line.substring(0,line.indexOf(":"));//this will have key name.
                    if(key.equals("configured oplog size")){
                        rootNode.setAttribute(key.replace(" ","_"),line.substring(line.indexOf(":")+1,line.indexOf("MB")).replace(" ",""));
                    }else if(key.equals("log length start to end")){
                        rootNode.setAttribute(key.replace(" ","_"),line.substring(line.indexOf(":")+1,line.indexOf("secs")).replace(" ",""));
                    }else if(key.equals("oplog last event time")||key.equals("oplog first event time")) {
                        rootNode.setAttribute(key.replace(" ", "_"), line.substring(line.indexOf(":") + 1, line.indexOf(" (")).trim());
                    }
                }
                // Waits only after all output has been read, so the child cannot block on a full
                // output pipe.
                pr.waitFor();
            }
        } catch (Exception e) {
            rootNode.setAttribute("MongoClient", "false");
            e.printStackTrace();
        }
        
    }


    /**
     * Copies this run's collection time and every raw counter attribute from the root into the map
     * that becomes the next run's oldData. The keys must match those read by doDataConversion, or
     * later rates will diff against a missing value.
     */
    private void updateLastCollectedValue(HashMap<String, Double> previous_value){
    	try {
	        previous_value.put("prevCollectionTime", (double) collectionTime);
	       
	        previous_value.put("flushesRaw",Util.fetchDoubleValueFromRootNode(rootNode,"flushesRaw"));
            previous_value.put("bytesInRaw", Util.fetchDoubleValueFromRootNode(rootNode,"bytesInRaw"));
            previous_value.put("bytesOutRaw", Util.fetchDoubleValueFromRootNode(rootNode,"bytesOutRaw"));
            previous_value.put("numRequestsRaw", Util.fetchDoubleValueFromRootNode(rootNode,"numRequestsRaw"));
            previous_value.put("bytesRaw", Util.fetchDoubleValueFromRootNode(rootNode,"bytesRaw"));
            previous_value.put("insertRaw", Util.fetchDoubleValueFromRootNode(rootNode,"insertRaw"));
            previous_value.put("queryRaw", Util.fetchDoubleValueFromRootNode(rootNode,"queryRaw"));
            previous_value.put("updateRaw", Util.fetchDoubleValueFromRootNode(rootNode,"updateRaw"));
            previous_value.put("deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode,"deleteRaw"));
            previous_value.put("commandRaw", Util.fetchDoubleValueFromRootNode(rootNode,"commandRaw"));
            previous_value.put("regularRaw",Util.fetchDoubleValueFromRootNode(rootNode,"regularRaw"));
            previous_value.put("warningRaw", Util.fetchDoubleValueFromRootNode(rootNode,"warningRaw"));
            previous_value.put("messageRaw", Util.fetchDoubleValueFromRootNode(rootNode,"messageRaw"));
            previous_value.put("userRaw", Util.fetchDoubleValueFromRootNode(rootNode,"userRaw"));
            previous_value.put("rolloverRaw", Util.fetchDoubleValueFromRootNode(rootNode,"rolloverRaw"));
            previous_value.put("repl.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode,"repl.insertRaw"));
            previous_value.put("repl.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode,"repl.queryRaw"));
            previous_value.put("repl.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode,"repl.updateRaw"));
            previous_value.put("repl.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode,"repl.deleteRaw"));
            previous_value.put("repl.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode,"repl.commandRaw"));
            previous_value.put("shard.notSharded.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.insertRaw"));
            previous_value.put("shard.notSharded.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.queryRaw"));
            previous_value.put("shard.notSharded.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.updateRaw"));
            previous_value.put("shard.notSharded.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.deleteRaw"));
            previous_value.put("shard.notSharded.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.commandRaw"));
            previous_value.put("shard.sharded.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.insertRaw"));
            previous_value.put("shard.sharded.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.queryRaw"));
            previous_value.put("shard.sharded.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.updateRaw"));
            previous_value.put("shard.sharded.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.deleteRaw"));
            previous_value.put("shard.sharded.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.commandRaw"));
            previous_value.put("indexCounters.accesses", Util.fetchDoubleValueFromRootNode(rootNode,"indexCounters.accesses"));
            previous_value.put("indexCounters.hits", Util.fetchDoubleValueFromRootNode(rootNode,"indexCounters.hits"));
            previous_value.put("indexCounters.misses", Util.fetchDoubleValueFromRootNode(rootNode,"indexCounters.misses"));
            previous_value.put("page_faults", Util.fetchDoubleValueFromRootNode(rootNode,"page_faults"));

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
  /**
   * Turns each raw counter into a rate: difference from the previous snapshot divided by the whole
   * seconds between runs, written over the "0" placeholder. For example, a difference of 600 over
   * an interval of 300,000 ms (300 s) gives 2.0. A negative difference, such as after a server
   * restart resets counters, is written as -1. Index counters and page faults get the plain
   * difference instead of a rate. With no previous sample or a zero previous time it returns at
   * once and the placeholders remain.
   */
  private void doDataConversion(HashMap<String, Double> oldData) {
    
    try {
    	if(oldData == null || oldData.isEmpty()) {
    		return;
    	}
    	
    	// Unboxing throws if the snapshot lacks prevCollectionTime; the catch below then skips all
    	// conversions.
    	double prevCt = oldData.get("prevCollectionTime");
        if(prevCt == 0) {
        	return;
        }
       
        // Integer seconds: 299,500 ms becomes 299.
        long timeintervalSec = (this.collectionTime - (long)prevCt)/1000;

        // ops/sec
        
        //flushesRaw
        double flushesRaw= Util.fetchDoubleValueFromRootNode(rootNode,"flushesRaw");        
        double flushesDiff=Util.getDiffDoubleValue(flushesRaw,oldData.get("flushesRaw"));
        double numWritesPerSec= (flushesDiff<0)?-1:flushesDiff/timeintervalSec;
        rootNode.setAttribute("NumWritesToDisk", numWritesPerSec+"");
        
        //bytesInRaw
        double bytesInRaw= Util.fetchDoubleValueFromRootNode(rootNode,"bytesInRaw");        
        double bytesInDiff=Util.getDiffDoubleValue(bytesInRaw,oldData.get("bytesInRaw"));
        double bytesInPerSec= (bytesInDiff<0)?-1:bytesInDiff/timeintervalSec;
        rootNode.setAttribute("bytesIn", bytesInPerSec+"");
        
        //bytesOutRaw
        double bytesOutRaw= Util.fetchDoubleValueFromRootNode(rootNode,"bytesOutRaw");        
        double bytesOutDiff=Util.getDiffDoubleValue(bytesOutRaw,oldData.get("bytesOutRaw"));
        double bytesOutPerSec= (bytesOutDiff<0)?-1:bytesOutDiff/timeintervalSec;
        // The outbound byte rate replaces the "0" placeholder for "bytesOut" set in
        // populateNetwork.
        rootNode.setAttribute("bytesOut", bytesOutPerSec+"");
        
        //numRequestsRaw
        double numRequestsRaw= Util.fetchDoubleValueFromRootNode(rootNode,"numRequestsRaw");        
        double numRequestsDiff=Util.getDiffDoubleValue(numRequestsRaw,oldData.get("numRequestsRaw"));
        double reqPerSec= (numRequestsDiff<0)?-1:numRequestsDiff/timeintervalSec;
        rootNode.setAttribute("numRequests", reqPerSec+"");
        
        //bytesRaw
        double bytesRaw= Util.fetchDoubleValueFromRootNode(rootNode,"bytesRaw");        
        double bytesRawDiff=Util.getDiffDoubleValue(bytesRaw,oldData.get("bytesRaw"));
        double bytesPerSec= (bytesRawDiff<0)?-1:bytesRawDiff/timeintervalSec;
        rootNode.setAttribute("bytes", bytesPerSec+"");
        
        //insertRaw
        double insertRaw= Util.fetchDoubleValueFromRootNode(rootNode,"insertRaw");        
        double insertDiff=Util.getDiffDoubleValue(insertRaw,oldData.get("insertRaw"));
        double insertPerSec= (insertDiff<0)?-1:insertDiff/timeintervalSec;
        rootNode.setAttribute("insert", insertPerSec+"");

        //queryRaw
        double queryRaw= Util.fetchDoubleValueFromRootNode(rootNode,"queryRaw");        
        double queryDiff=Util.getDiffDoubleValue(queryRaw,oldData.get("queryRaw"));
        double queryPerSec= (queryDiff<0)?-1:queryDiff/timeintervalSec;
        rootNode.setAttribute("query", queryPerSec+"");
        
        //updateRaw
        double updateRaw= Util.fetchDoubleValueFromRootNode(rootNode,"updateRaw");        
        double updateDiff=Util.getDiffDoubleValue(updateRaw,oldData.get("updateRaw"));
        double updatePerSec= (updateDiff<0)?-1:updateDiff/timeintervalSec;
        rootNode.setAttribute("update", updatePerSec+"");        
        
        //deleteRaw
        double deleteRaw= Util.fetchDoubleValueFromRootNode(rootNode,"deleteRaw");        
        double deleteDiff=Util.getDiffDoubleValue(deleteRaw,oldData.get("deleteRaw"));
        double deletePerSec= (deleteDiff<0)?-1:deleteDiff/timeintervalSec;
        rootNode.setAttribute("delete", deletePerSec+"");  
        
        //commandRaw
        double commandRaw= Util.fetchDoubleValueFromRootNode(rootNode,"commandRaw");        
        double commandDiff=Util.getDiffDoubleValue(commandRaw,oldData.get("commandRaw"));
        double commandPerSec= (commandDiff<0)?-1:commandDiff/timeintervalSec;
        rootNode.setAttribute("command", commandPerSec+"");   
        
        //regularRaw
        double regularRaw= Util.fetchDoubleValueFromRootNode(rootNode,"regularRaw");        
        double regularDiff=Util.getDiffDoubleValue(regularRaw,oldData.get("regularRaw"));
        double regularPerSec= (regularDiff<0)?-1:regularDiff/timeintervalSec;
        rootNode.setAttribute("regular", regularPerSec+"");
        
        //warningRaw
        double warningRaw= Util.fetchDoubleValueFromRootNode(rootNode,"warningRaw");        
        double warningDiff=Util.getDiffDoubleValue(warningRaw,oldData.get("warningRaw"));
        double warningPerSec= (warningDiff<0)?-1:warningDiff/timeintervalSec;
        rootNode.setAttribute("warning", warningPerSec+"");
        
        //messageRaw
        double messageRaw= Util.fetchDoubleValueFromRootNode(rootNode,"messageRaw");        
        double messageDiff=Util.getDiffDoubleValue(messageRaw,oldData.get("messageRaw"));
        double messagePerSec= (messageDiff<0)?-1:messageDiff/timeintervalSec;
        rootNode.setAttribute("message", messagePerSec+"");
        
        //userRaw
        double userRaw= Util.fetchDoubleValueFromRootNode(rootNode,"userRaw");        
        double userDiff=Util.getDiffDoubleValue(userRaw,oldData.get("userRaw"));
        double userPerSec= (userDiff<0)?-1:userDiff/timeintervalSec;
        rootNode.setAttribute("user", userPerSec+"");
        
        //rolloverRaw
        double rolloverRaw= Util.fetchDoubleValueFromRootNode(rootNode,"rolloverRaw");        
        double rolloverDiff=Util.getDiffDoubleValue(rolloverRaw,oldData.get("rolloverRaw"));
        double rolloverPerSec= (rolloverDiff<0)?-1:rolloverDiff/timeintervalSec;
        rootNode.setAttribute("rollover", rolloverPerSec+"");
        
        //repl.insertRaw
        double replinsertRaw= Util.fetchDoubleValueFromRootNode(rootNode,"repl.insertRaw");        
        double replinsertDiff=Util.getDiffDoubleValue(replinsertRaw,oldData.get("repl.insertRaw"));
        double replinsertPerSec= (replinsertDiff<0)?-1:replinsertDiff/timeintervalSec;
        rootNode.setAttribute("repl.insert", replinsertPerSec+"");
        
        //repl.queryRaw
        double replqueryRaw= Util.fetchDoubleValueFromRootNode(rootNode,"repl.queryRaw");        
        double replqueryDiff=Util.getDiffDoubleValue(replqueryRaw,oldData.get("repl.queryRaw"));
        double replqueryPerSec= (replqueryDiff<0)?-1:replqueryDiff/timeintervalSec;
        rootNode.setAttribute("repl.query", replqueryPerSec+"");
        
        //repl.updateRaw
        double replupdateRaw= Util.fetchDoubleValueFromRootNode(rootNode,"repl.updateRaw");        
        double replupdateDiff=Util.getDiffDoubleValue(replupdateRaw,oldData.get("repl.updateRaw"));
        double replupdatePerSec= (replupdateDiff<0)?-1:replupdateDiff/timeintervalSec;
        rootNode.setAttribute("repl.update", replupdatePerSec+"");
        
        //repl.deleteRaw
        double repldeleteRaw= Util.fetchDoubleValueFromRootNode(rootNode,"repl.deleteRaw");        
        double repldeleteDiff=Util.getDiffDoubleValue(repldeleteRaw,oldData.get("repl.deleteRaw"));
        double repldeletePerSec= (repldeleteDiff<0)?-1:repldeleteDiff/timeintervalSec;
        rootNode.setAttribute("repl.delete", repldeletePerSec+"");
        
        //repl.commandRaw data
        double replcommandRaw= Util.fetchDoubleValueFromRootNode(rootNode,"repl.commandRaw");        
        double replcommandDiff=Util.getDiffDoubleValue(replcommandRaw,oldData.get("repl.commandRaw"));
        double replcommandPerSec= (replcommandDiff<0)?-1:replcommandDiff/timeintervalSec;
        rootNode.setAttribute("repl.command", replcommandPerSec+"");
        
      //shard.notSharded.insertRaw
        double shardnotShardedinsertRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.insertRaw");        
        double shardnotShardedinsertDiff=Util.getDiffDoubleValue(shardnotShardedinsertRaw,oldData.get("shard.notSharded.insertRaw"));
        double shardnotShardedinsertPerSec= (shardnotShardedinsertDiff<0)?-1:shardnotShardedinsertDiff/timeintervalSec;
        rootNode.setAttribute("shard.notSharded.insert", shardnotShardedinsertPerSec+"");
        
      //shard.notSharded.queryRaw 
        double shardnotShardedqueryRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.queryRaw");        
        double shardnotShardedqueryDiff=Util.getDiffDoubleValue(shardnotShardedqueryRaw,oldData.get("shard.notSharded.queryRaw"));
        double shardnotShardedqueryPerSec= (shardnotShardedqueryDiff<0)?-1:shardnotShardedqueryDiff/timeintervalSec;
        rootNode.setAttribute("shard.notSharded.query", shardnotShardedqueryPerSec+"");
        
      //shard.notSharded.updateRaw
        double shardnotShardedupdateRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.updateRaw");        
        double shardnotShardedupdateDiff=Util.getDiffDoubleValue(shardnotShardedupdateRaw,oldData.get("shard.notSharded.updateRaw"));
        double shardnotShardedupdatePerSec= (shardnotShardedupdateDiff<0)?-1:shardnotShardedupdateDiff/timeintervalSec;
        rootNode.setAttribute("shard.notSharded.update", shardnotShardedupdatePerSec+"");
        
      //shard.notSharded.deleteRaw
        double shardnotShardeddeleteRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.deleteRaw");        
        double shardnotShardeddeleteDiff=Util.getDiffDoubleValue(shardnotShardeddeleteRaw,oldData.get("shard.notSharded.deleteRaw"));
        double shardnotShardeddeletePerSec= (shardnotShardeddeleteDiff<0)?-1:shardnotShardeddeleteDiff/timeintervalSec;
        rootNode.setAttribute("shard.notSharded.delete", shardnotShardeddeletePerSec+"");
        
      //shard.notSharded.commandRaw
        double shardnotShardedcommandRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.notSharded.commandRaw");        
        double shardnotShardedcommandDiff=Util.getDiffDoubleValue(shardnotShardedcommandRaw,oldData.get("shard.notSharded.commandRaw"));
        double shardnotShardedcommandPerSec= (shardnotShardedcommandDiff<0)?-1:shardnotShardedcommandDiff/timeintervalSec;
        rootNode.setAttribute("shard.notSharded.command", shardnotShardedcommandPerSec+"");
        
      //shard.sharded.insertRaw
        double shardshardedinsertRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.insertRaw");        
        double shardshardedinsertDiff=Util.getDiffDoubleValue(shardshardedinsertRaw,oldData.get("shard.sharded.insertRaw"));
        double shardshardedinsertPerSec= (shardshardedinsertDiff<0)?-1:shardshardedinsertDiff/timeintervalSec;
        rootNode.setAttribute("shard.sharded.insert", shardshardedinsertPerSec+"");
        
      //shard.sharded.queryRaw
        double shardshardedqueryRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.queryRaw");        
        double shardshardedqueryDiff=Util.getDiffDoubleValue(shardshardedqueryRaw,oldData.get("shard.sharded.queryRaw"));
        double shardshardedqueryPerSec= (shardshardedqueryDiff<0)?-1:shardshardedqueryDiff/timeintervalSec;
        rootNode.setAttribute("shard.sharded.query", shardshardedqueryPerSec+"");
        
      //shard.sharded.updateRaw
        double shardshardedupdateRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.updateRaw");        
        double shardshardedupdateDiff=Util.getDiffDoubleValue(shardshardedupdateRaw,oldData.get("shard.sharded.updateRaw"));
        double shardshardedupdatePerSec= (shardshardedupdateDiff<0)?-1:shardshardedupdateDiff/timeintervalSec;
        rootNode.setAttribute("shard.sharded.update", shardshardedupdatePerSec+"");
        
      //shard.sharded.deleteRaw
        double shardshardeddeleteRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.deleteRaw");        
        double shardshardeddeleteDiff=Util.getDiffDoubleValue(shardshardeddeleteRaw,oldData.get("shard.sharded.deleteRaw"));
        double shardshardeddeletePerSec= (shardshardeddeleteDiff<0)?-1:shardshardeddeleteDiff/timeintervalSec;
        rootNode.setAttribute("shard.sharded.delete", shardshardeddeletePerSec+"");
        
      //shard.sharded.commandRaw
        double shardshardedcommandRaw= Util.fetchDoubleValueFromRootNode(rootNode,"shard.sharded.commandRaw");        
        double shardshardedcommandDiff=Util.getDiffDoubleValue(shardshardedcommandRaw,oldData.get("shard.sharded.commandRaw"));
        double shardshardedcommandPerSec= (shardshardedcommandDiff<0)?-1:shardshardedcommandDiff/timeintervalSec;
        rootNode.setAttribute("shard.sharded.command", shardshardedcommandPerSec+"");      
        
        //index counters and page faults
        double indexCountersaccesses= Util.fetchDoubleValueFromRootNode(rootNode,"indexCounters.accesses");        
        double indexCountersaccessesDiff=Util.getDiffDoubleValue(indexCountersaccesses,oldData.get("indexCounters.accesses"));
        rootNode.setAttribute("indexCounters.accesses.counter", indexCountersaccessesDiff+"");
        
        double indexCountershits= Util.fetchDoubleValueFromRootNode(rootNode,"indexCounters.hits");        
        double indexCountershitsDiff=Util.getDiffDoubleValue(indexCountershits,oldData.get("indexCounters.hits"));
        rootNode.setAttribute("indexCounters.hits.counter", indexCountershitsDiff+"");
        
        double indexCountersmisses= Util.fetchDoubleValueFromRootNode(rootNode,"indexCounters.misses");        
        double indexCountersmissesDiff=Util.getDiffDoubleValue(indexCountersmisses,oldData.get("indexCounters.misses"));
        rootNode.setAttribute("indexCounters.misses.counter", indexCountersmissesDiff+"");
        
        double pagefaults= Util.fetchDoubleValueFromRootNode(rootNode,"page_faults");        
        double pagefaultsDiff=Util.getDiffDoubleValue(pagefaults,oldData.get("page_faults"));
        rootNode.setAttribute("page_faults_derived", pagefaultsDiff+"");

    } catch (Exception e) {
    	e.printStackTrace();
    }
}

    /**
     * Writes the total page faults from extra_info, a "0" placeholder for the difference that
     * doDataConversion fills in, and, when faults are positive, the average per second over
     * uptime: 500 faults over 1000.0 seconds gives "0.5". A non-Integer value throws, is printed,
     * and writes nothing.
     */
    private void populatePageFaults(Hashtable extraHash,Double uptime){
        if(extraHash==null){
            return;
        }
        try{
            Integer pagefault = (Integer)extraHash.get("page_faults");
            rootNode.setAttribute("page_faults",pagefault+"");
            rootNode.setAttribute("page_faults_derived", "0");
            if(pagefault>0){
                double pagefaultpersec=pagefault/uptime;
                rootNode.setAttribute("page_faults_persec",twoDForm.format(pagefaultpersec));
            }
        }catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Converts globalLock totalTime and lockTime to whole units of a million, rounded to two
     * decimals (123,456,789 gives 123.46), and copies the current queue and active client counts.
     * All reads come before any write, so a missing currentQueue or activeClients section writes
     * none of these attributes.
     */
    private void populateGlobalLock (Hashtable globalLockHash){
        if(globalLockHash==null){
            return;
        }
        try{
            Double totalTimeDouble= 0.0;
            Double lockTimeDouble= 0.0;
            try {
            	// The parsed number may be a Double, Long or Integer depending on its size, so
            	// each type is checked before widening; a missing lockTime keeps 0.0.
            	totalTimeDouble= globalLockHash.get("totalTime") instanceof Double?(Double)globalLockHash.get("totalTime"):globalLockHash.get("totalTime") instanceof Long?(Long)globalLockHash.get("totalTime"):(double)(Integer)globalLockHash.get("totalTime");
                if(globalLockHash.get("lockTime") !=null) {
                	lockTimeDouble= globalLockHash.get("lockTime") instanceof Double?(Double)globalLockHash.get("lockTime"):globalLockHash.get("lockTime") instanceof Long?(Long)globalLockHash.get("lockTime"):(double)(Integer)globalLockHash.get("lockTime");
                }
            } catch(Exception e) {
            	e.printStackTrace();
            }
            Hashtable currQHash = (Hashtable)globalLockHash.get("currentQueue");
            Integer currQTotalInt =(Integer)currQHash.get("total");
            Integer currQReaderInt =(Integer)currQHash.get("readers");
            Integer currQWriterInt=(Integer)currQHash.get("writers");
            Hashtable activeClientsHash = (Hashtable)globalLockHash.get("activeClients");
            Integer activeCTotalInt=(Integer)activeClientsHash.get("total");
            Integer activeCReaderInt=(Integer)activeClientsHash.get("readers");
            Integer activeCWriterInt=(Integer)activeClientsHash.get("writers");
            double totalTime = (double)totalTimeDouble;
            double lockTime =  (double)lockTimeDouble;
            totalTime = Double.valueOf(twoDForm.format(totalTime/1000000));
            lockTime = Double.valueOf(twoDForm.format(lockTime/1000000));
            rootNode.setAttribute("globalLock.totalTime", totalTime+"");
            rootNode.setAttribute("globalLock.lockTime", lockTime+"");
            rootNode.setAttribute("globalLock.currentQ.total", currQTotalInt.intValue()+"");
            rootNode.setAttribute("globalLock.currentQ.readers", currQReaderInt.intValue()+"");
            rootNode.setAttribute("globalLock.currentQ.writers", currQWriterInt.intValue()+"");
            rootNode.setAttribute("globalLock.activeClients.total", activeCTotalInt.intValue()+"");
            rootNode.setAttribute("globalLock.activeClients.readers", activeCReaderInt.intValue()+"");
            rootNode.setAttribute("globalLock.activeClients.writers", activeCWriterInt.intValue()+"");

        }catch(Exception e){
            e.printStackTrace();
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies bits, resident, virtual and mapped from the mem section, takes the total from
     * extra_info.ramMB or else mapped, and derives free memory and percentages. Example: resident
     * 512 with total 2048 gives freememory 1536.0, usedmemoryinper 25.0 and freememoryinper 75.0.
     * When extra_info is absent, the lookup throws after the four raw attributes are written, and
     * the derived ones are skipped.
     */
    private void populateMemoryUsage(Hashtable memHash,Hashtable extraHash){
        if(memHash==null){
            return;
        }
        try{
            Integer usedBitsInt = (Integer)memHash.get("bits");
            Integer usedMemInt=(Integer)memHash.get("resident");
            Integer usedVirtualMemInt=(Integer)memHash.get("virtual");
            Integer totalMemMappedInt=(Integer)memHash.get("mapped");

            rootNode.setAttribute("MemoryBits", usedBitsInt+"");
            rootNode.setAttribute("MemoryResident", usedMemInt+"");
            rootNode.setAttribute("MemoryVirtual", usedVirtualMemInt+"");
            rootNode.setAttribute("MemoryMapped", totalMemMappedInt+"");
            long totalMem = -1;
            if(extraHash.get("ramMB")!=null){
                Integer totalMemInt=(Integer)extraHash.get("ramMB");
                totalMem=totalMemInt;
            }
            long usedMem=usedMemInt;
            long usedVirtualMem=usedVirtualMemInt;
            if(totalMem==-1&&totalMemMappedInt!=null){
                totalMem=totalMemMappedInt;
            }
            
            double usedMemMB=-1;
            double usedVirtualMemMB=-1;
            double totalMemMB=-1;
            if(usedMem!=-1){
                usedMemMB =(double)usedMem;
                usedMemMB =Double.valueOf(twoDForm.format(usedMemMB));
                rootNode.setAttribute("usedmemory", usedMemMB+"");
            }
            
            if(usedVirtualMem!=-1){
                usedVirtualMemMB=(double)usedVirtualMem;
                usedVirtualMemMB = Double.valueOf(twoDForm.format(usedVirtualMemMB));
                rootNode.setAttribute("usedvirtualmemory", usedVirtualMemMB+"");
            }
            
            if(totalMem != -1){
                totalMemMB = (double)totalMem;
                totalMemMB= Double.valueOf(twoDForm.format(totalMemMB));
                rootNode.setAttribute("totalmemory", totalMemMB+"");
            }
            
            // Percentages are only written when both used and total are positive, which avoids
            // dividing by zero.
            if((usedMemMB ) >0 && (totalMemMB) >0) {
                rootNode.setAttribute("freememory", (totalMemMB - usedMemMB)+"");
                double usedMemInPer = 0;
                        usedMemInPer = (usedMemMB * 100)/totalMemMB;
                        usedMemInPer=Double.valueOf(twoDForm.format(usedMemInPer));
                double freeMemInPer = 100-usedMemInPer;
                rootNode.setAttribute("usedmemoryinper", usedMemInPer+"");
                rootNode.setAttribute("freememoryinper",freeMemInPer+"");
            }
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }

    }

    /**
     * Copies the current and available connection counts; a missing key throws, is logged, and
     * leaves one or both unset.
     */
    private void populateConnections(Hashtable connHash){
        if(connHash==null){
            return;
        }
        try{
            Integer usedConnInt=(Integer)connHash.get("current");
            Integer availConnInt=(Integer)connHash.get("available");
            rootNode.setAttribute("usedConnections", usedConnInt.intValue()+"");
            rootNode.setAttribute("availableConnections", availConnInt.intValue()+"");
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Keeps the flush count as the raw counter for the NumWritesToDisk rate and converts total and
     * last flush times with long division before formatting: total_ms 2500 becomes "2.0", so these
     * attributes hold whole seconds despite their names.
     */
    private void populateBackgroundFlush(Hashtable bgFlushHash){
        if(bgFlushHash == null){
            return;
        }
        try{
            Integer flushesInt=(Integer) bgFlushHash.get("flushes");
            Integer totalMSInt = (Integer) bgFlushHash.get("total_ms");
            Double avgMSDouble=(Double) bgFlushHash.get("average_ms");
            Integer lastMSInt=(Integer)bgFlushHash.get("last_ms");
            Hashtable lastFinish = (Hashtable) bgFlushHash.get("last_finished");
            long totalMS = (long) totalMSInt;
            double avgMS = (double) avgMSDouble;
            long lastMS = (long)lastMSInt;
            double totalTimeInSec= Double.valueOf(twoDForm.format(totalMS/1000));
            avgMS = Double.valueOf(twoDForm.format(avgMS));
            double lastTimeInSec = Double.valueOf(twoDForm.format(lastMS/1000));
            rootNode.setAttribute("flushesRaw", flushesInt.longValue()+"");
            rootNode.setAttribute("NumWritesToDisk", "0");
            rootNode.setAttribute("total_ms",totalTimeInSec+"");
            rootNode.setAttribute("average_ms", avgMS +"");
            rootNode.setAttribute("last_ms", lastTimeInSec+"");
            rootNode.setAttribute("last_finished", lastFinish.toString());
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Up to version 2.4 the open count and timeout count come from the top-level cursors section;
     * later versions read open.total and timedOut from metrics.cursor. "2.4.9" takes the first
     * path and "3.0" the second. The timeout count is written twice, as cursorTimeout and
     * timedout.
     */
    private void populateCursors(Hashtable ssHash){
    	try {
    		String version="4.0";
    		if(ssHash.get("version")!=null){
    		version = ssHash.get("version").toString();
    		}
    		char major = version.charAt(0);
            char minor = version.charAt(2);
            Integer totalOpenInt = -1;
            Integer timedOutInt = -1;
            Hashtable cursorsHash=(Hashtable)ssHash.get("cursors");
            // up to 2.4 the cursor stats are top level, later ones are under metrics
            if(major<='2'&&(major!='2'||minor<='4')){
            	totalOpenInt = (Integer)cursorsHash.get("totalOpen");
            } else {
            	Hashtable metrictable = (Hashtable)ssHash.get("metrics");
            	cursorsHash = (Hashtable)metrictable.get("cursor");
            	Hashtable openHash = (Hashtable) cursorsHash.get("open");
            	totalOpenInt=(Integer)openHash.get("total");
            }
            
            
            try {
                 timedOutInt=(Integer)cursorsHash.get("timedOut");
                rootNode.setAttribute("cursorTimeout", timedOutInt.intValue()+"");
                rootNode.setAttribute("totalOpen", totalOpenInt.intValue()+"");
                rootNode.setAttribute("timedout", timedOutInt.intValue()+"");
            } catch(Exception e) {
            	EUMLog.log(e.getMessage());
            }
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * Reads bytesIn, bytesOut and numRequests, stores them as raw counters (bytes in KB) with "0"
     * rate placeholders for doDataConversion, and adds a combined in-plus-out byte total. Byte
     * counts use long division by 1024, so out 5000 and in 3000 give bytesOutRaw 4.0, bytesInRaw
     * 2.0 and bytesRaw 7.0 (8000 / 1024).
     */
    private void populateNetwork(Hashtable networkHash){

        if(networkHash == null) {
            return;
        }
        try{
            //Large Data Values
            Double bytesOutInt= (double) 0;
            Double bytesInInt=(double)0;
            Double numReqInt=(double)0;
            long bytesOut = 0;
            long bytesIn = 0;
            long numReq = 0;
            try {
                // The parsed number may be a Double, Long or Integer depending on its size, so
                // each type is checked before converting to long.
                bytesOutInt= networkHash.get("bytesOut") instanceof Double?(Double)networkHash.get("bytesOut"):networkHash.get("bytesOut") instanceof Long?(Long)networkHash.get("bytesOut"):(double)(Integer)networkHash.get("bytesOut");
                bytesInInt= networkHash.get("bytesIn")instanceof Double?(Double)networkHash.get("bytesIn"):networkHash.get("bytesIn") instanceof Long?(Long)networkHash.get("bytesIn"):(double)(Integer)networkHash.get("bytesIn");
                numReqInt= networkHash.get("numRequests") instanceof Double?(Double)networkHash.get("numRequests"):networkHash.get("numRequests") instanceof Long?(Long)networkHash.get("numRequests"):(double)(Integer) networkHash.get("numRequests");
                bytesOut=bytesOutInt.longValue();
                bytesIn=bytesInInt.longValue();
                numReq=numReqInt.longValue();
            } catch(Exception ex) {
                 
                // Fallback for values whose text wraps the number: it parses the characters
                // between the first (" and the first "), in each value's text; if that fails too,
                // the counts stay 0 and the raw values are logged.
                try{
                    String s= networkHash.get("bytesOut").toString();
                    bytesOut= Long.parseLong(s.substring(s.indexOf("(\"")+2,s.indexOf("\"),")));
                    s= networkHash.get("bytesIn").toString();
                    bytesIn= Long.parseLong(s.substring(s.indexOf("(\"")+2,s.indexOf("\"),")));
                    s= networkHash.get("numRequests").toString();
                    numReq= Long.parseLong(s.substring(s.indexOf("(\"")+2,s.indexOf("\"),")));
                }catch(Exception e){
                    e.printStackTrace();
                    EUMLog.log("Value of Bytes out =" +networkHash.get("bytesOut") +"Value of Bytes in ="+networkHash.get("bytesIn")+"Value of numRequests ="+networkHash.get("numRequests"));
                }
            }
            long bytes = -1;
            double bytesOutKB=-1,bytesInKB=-1,bytesKB=-1;
            if(bytesOut!=-1){
                bytesOutKB=(double)(bytesOut/1024);
                bytesOutKB=Double.valueOf(twoDForm.format(bytesOutKB));
                rootNode.setAttribute("bytesOutRaw", bytesOutKB+"");
                rootNode.setAttribute("bytesOut", "0");
                bytes=bytesOut;
            }
            if(bytesIn!=-1){
                bytesInKB=(double)(bytesIn/1024);
                bytesInKB=Double.valueOf(twoDForm.format(bytesInKB));
                rootNode.setAttribute("bytesInRaw", bytesInKB+"");
                rootNode.setAttribute("bytesIn", "0");
                if(bytes != -1) {
                    bytes= bytes+bytesIn;
                }
                else {
                    bytes=bytesIn;
                }
            }
            if(bytes !=-1) {
                bytesKB= (double)(bytes/1024);
                bytesKB= Double.valueOf(twoDForm.format(bytesKB));
                rootNode.setAttribute("bytesRaw", bytesKB+"");
                rootNode.setAttribute("bytes", "0");
            }
            if(numReq!=-1){
                rootNode.setAttribute("numRequestsRaw", numReq+"");
                rootNode.setAttribute("numRequests", "0");
            }
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies the five opcounters as raw values and resets each rate to "0" until doDataConversion
     * replaces it. Every value is cast to Integer before any attribute is written, so a missing
     * key or a Long value writes nothing for this section.
     */
    private void populateOpCounters(Hashtable opsHash){
        if(opsHash == null){
            return;
        }
        try{
            Integer insertInt = (Integer) opsHash.get("insert");
            Integer queryInt = (Integer) opsHash.get("query");
            Integer updateInt = (Integer) opsHash.get("update");
            Integer deleteInt = (Integer) opsHash.get("delete");
            Integer commandInt = (Integer) opsHash.get("command");
            rootNode.setAttribute("insertRaw", insertInt.longValue()+"");
            rootNode.setAttribute("queryRaw", queryInt.longValue()+"");
            rootNode.setAttribute("updateRaw", updateInt.longValue()+"");
            rootNode.setAttribute("deleteRaw", deleteInt.longValue()+"");
            rootNode.setAttribute("commandRaw", commandInt.longValue()+"");
            rootNode.setAttribute("insert", "0");
            rootNode.setAttribute("query", "0");
            rootNode.setAttribute("update", "0");
            rootNode.setAttribute("delete", "0");
            rootNode.setAttribute("command", "0");
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies the five assert counters as raw values, mapping msg to messageRaw and rollovers to
     * rolloverRaw, with "0" rate placeholders; as with opcounters, one bad value writes nothing.
     */
    private void populateAsserts(Hashtable assertsHash){
        if(assertsHash == null){
            return;
        }
        try{
            Integer regularInt=(Integer)assertsHash.get("regular");
            Integer warningInt=(Integer)assertsHash.get("warning");
            Integer msgInt=(Integer) assertsHash.get("msg");
            Integer userInt=(Integer)assertsHash.get("user");
            Integer rollOverInt=(Integer)assertsHash.get("rollovers");
            rootNode.setAttribute("regularRaw", regularInt.longValue()+"");
            rootNode.setAttribute("warningRaw", warningInt.longValue()+"");
            rootNode.setAttribute("messageRaw", msgInt.longValue()+"");
            rootNode.setAttribute("userRaw", userInt.longValue()+"");
            rootNode.setAttribute("rolloverRaw", rollOverInt.longValue()+"");
            rootNode.setAttribute("regular", "0");
            rootNode.setAttribute("warning", "0");
            rootNode.setAttribute("message", "0");
            rootNode.setAttribute("user", "0");
            rootNode.setAttribute("rollover", "0");
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies the journaling section: commit counts as given, MB values rounded to two decimals,
     * and the timeMs values turned into seconds by long division, so dt 2500 gives "2.0". The
     * attribute names keep the spelling used here, including "writeToDatFilesMB".
     */
    private void populateDurability(Hashtable durHash){
        if(durHash == null){
            return;
        }
        try{
            Integer commitsInt=(Integer) durHash.get("commits");
            Double journaledMBDouble=(Double)durHash.get("journaledMB");
            Double writeToDFDouble=(Double) durHash.get("writeToDataFilesMB");
            Double compressionDouble=(Double) durHash.get("compression");
            Integer commitsInWLockInt=(Integer)durHash.get("commitsInWriteLock");
            Integer earlyCommitsInt=(Integer) durHash.get("earlyCommits");

            Hashtable timeMSHash =(Hashtable) durHash.get("timeMs");
            Integer dtInt =(Integer)timeMSHash.get("dt");
            Integer prepLBInt=(Integer) timeMSHash.get("prepLogBuffer");
            Integer writeToJInt=(Integer) timeMSHash.get("writeToJournal");
            Integer writeToDFInt=(Integer) timeMSHash.get("writeToDataFiles");
            Integer remapPVInt=(Integer) timeMSHash.get("remapPrivateView");


            int commits = (int)commitsInt;
            double journaledMB = Double.valueOf(twoDForm.format((double)journaledMBDouble));
            double writeToDF = Double.valueOf(twoDForm.format((double)writeToDFDouble));
            double compression = Double.valueOf(twoDForm.format((double)compressionDouble));
            int commitsInWLock = (int)commitsInWLockInt;
            int earlyCommits = (int)earlyCommitsInt;

            long dt = (long)dtInt;
            long prepLogBuff = (long)prepLBInt;
            long writeToJournal = (long)writeToJInt;
            long writeToDataFile = (long)writeToDFInt;
            long remapPrivateView = (long)remapPVInt;

            double dtInSec = Double.valueOf(twoDForm.format((double)(dt/1000)));
            double prepLogBuffInSec = Double.valueOf(twoDForm.format((double)(prepLogBuff/1000)));
            double writeToJInSec = Double.valueOf(twoDForm.format((double)(writeToJournal/1000)));
            double writeToDFInSec = Double.valueOf(twoDForm.format((double)(writeToDataFile/1000)));
            double remapPVInSec = Double.valueOf(twoDForm.format((double)(remapPrivateView/1000)));

            rootNode.setAttribute("commits", commits+"");
            rootNode.setAttribute("journaledMB", journaledMB+"");
            rootNode.setAttribute("writeToDatFilesMB", writeToDF+"");
            rootNode.setAttribute("compression", compression+"");
            rootNode.setAttribute("commitsInWriteLock", commitsInWLock+"");
            rootNode.setAttribute("earlyCommits", earlyCommits+"");
            rootNode.setAttribute("timeMS.dt", dtInSec+"");
            rootNode.setAttribute("timeMS.prepLogBuffer", prepLogBuffInSec+"");
            rootNode.setAttribute("timeMS.writeToJournal", writeToJInSec+"");
            rootNode.setAttribute("timeMS.writeToDataFiles", writeToDFInSec+"");
            rootNode.setAttribute("timeMS.remapPrivateView", remapPVInSec+"");

        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Writes the replica set identity from serverStatus repl, then uses replSetGetStatus to find
     * the primary's last write and this node's lag. Without a repl section it only records zero
     * replicas. The second part finds the first member whose stateStr is primary and takes its
     * optime seconds; when no member is primary, primaryts stays -1 and the per-node step is
     * skipped.
     */
    private void populateReplications(Hashtable replHash){
        if(replHash == null){
        	rootNode.setAttribute("replicacount", "0");
            return;
        }
        try{
            if(replHash.get("setName") != null){
                String name=(String)replHash.get("setName");
                rootNode.setAttribute("ReplicationName", name);
            }
            if(replHash.get("ismaster")!=null){
                Boolean primary=(Boolean) replHash.get("ismaster");
                rootNode.setAttribute("IsMaster", primary+"");
            }
            if(replHash.get("secondary")!=null){
                Boolean secondary=(Boolean)replHash.get("secondary");
                rootNode.setAttribute("IsSecondary",secondary+"");
            }
            if(replHash.get("primary")!=null){
                String primary=(String)replHash.get("primary");
                rootNode.setAttribute("PrimaryNode", primary);
            }
            if(replHash.get("hosts")!=null){
                ArrayList hosts = (ArrayList) replHash.get("hosts");
                rootNode.setAttribute("NodesinReplicaset", hosts.toString());
                rootNode.setAttribute("replicacount",Integer.toString(hosts.size()));
            }
            if(replHash.get("me")!=null){
                String me=(String)replHash.get("me");
                rootNode.setAttribute("ThisNode", me);
            }
        }catch(Exception e){
            EUMLog.log(e.getMessage());
        }
        try {
            // Every exception from here on, such as a server not running as a replica set, is only
            // logged.
            String replStat = db.command("replSetGetStatus").toString();
            Hashtable replStatHash = (Hashtable) getObject(replStat);

            ArrayList members = (ArrayList) replStatHash.get("members");
            if (members != null) {
                long ctSecs = System.currentTimeMillis();
                ctSecs /= 1000;
                long primaryts = -1;
                int i = 0;
                while (i < members.size()) {
                    Hashtable mem = (Hashtable) members.get(i);
                    String stateStr = (String) mem.get("stateStr");
                    if (stateStr != null) {
                        if (stateStr.equalsIgnoreCase("primary")) {
                            Hashtable optime = (Hashtable) mem.get("optime");
                            Integer ts1 = (Integer) optime.get("$ts");
                            if (ts1 == null) {
                                Hashtable ts = (Hashtable) optime.get("ts");
                                ts1 = (Integer) ts.get("$ts");
                            }
                            primaryts = (long) ts1;
                            break;
                        }

                    }
                    i++;
                }

                // Optime seconds are turned into milliseconds for the timestamp text.
                Timestamp primaryWriteTime = new Timestamp(primaryts * 1000);
                rootNode.setAttribute("PrimaryWriteTime", primaryWriteTime.toString());
                // Members are matched by name against the ThisNode attribute written above; if
                // "me" was absent the attribute is empty and no member matches.
                String thisNode = rootNode.getAttribute("ThisNode");
                long p1 = ctSecs - primaryts;
                if (primaryts != -1) {
                    for (int i1 = 0; i1 < members.size(); i1++) {
                        long tslong = -1;
                        Hashtable mem = (Hashtable) members.get(i1);
                        String memName = (String) mem.get("name");
                        String stateStr = (String) mem.get("stateStr");
                        if (thisNode.equals(memName)) {
                            if (stateStr != null) {
                                // When this node is the primary, lag and write time have no
                                // meaning and are written as "-".
                                if (stateStr.equalsIgnoreCase("primary")) {
                                    rootNode.setAttribute("ThisNodeWriteTime", "-");
                                    rootNode.setAttribute("ReplicationLag", "-");
                                    return;
                                }
                            }
                            try {
                                Hashtable optime = (Hashtable) mem.get("optime");
                                Integer ts = (Integer) optime.get("$ts");
                                if (ts == null) {
                                    // Fallback when optime has no "$ts": the number between "("
                                    // and "," in the ts text, so "Timestamp(12345, 1)" gives
                                    // 12345; failing that, ten characters after the first "=" are
                                    // parsed.
                                    String temp = optime.get("ts").toString();
                                    String temp2 = null;
                                    try {
                                        temp2 = temp.substring(temp.indexOf("(") + 1, temp.indexOf(","));
                                        ts = Integer.parseInt(temp2);
                                    } catch (Exception e) {
                                        ts = Integer.parseInt(temp2.substring(temp2.indexOf("=") + 1, temp2.indexOf("=") + 11));
                                    }
                                }
                                tslong = (long) ts;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If every parse above failed, tslong is still -1 when the timestamp
                            // is built.
                            Timestamp tsp = new Timestamp(tslong * 1000);
                            rootNode.setAttribute("ThisNodeWriteTime", tsp.toString());
                            long diff = ctSecs - tslong;
                            // Equal ages mean this node's last write is as recent as the
                            // primary's, so the lag is "0"; otherwise the age in seconds is turned
                            // into whole minutes, so 150 seconds gives "2.0".
                            if (diff == p1) {
                                rootNode.setAttribute("ReplicationLag", "0");
                            } else {
                                double min = diff / 60;
                                min = Double.valueOf(twoDForm.format(min));
                                rootNode.setAttribute("ReplicationLag", min + "");
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            EUMLog.log(e.getMessage());
        }
    }
    
  //for version 2.6 onwards
	private void populateIndexCounters(Hashtable opIndex){
    	
		// Copies accesses, hits and misses from indexCounters as raw values with "0" counter
		// placeholders, which doDataConversion replaces with the difference since the last run;
		// missRatio is copied as given. Each key is written only when present.
		if(opIndex==null){
    		return;
    	}
    	try{
    		if(opIndex.get("accesses")!=null){
    			rootNode.setAttribute("indexCounters.accesses",(Integer)opIndex.get("accesses")+"");
    			rootNode.setAttribute("indexCounters.accesses.counter", "0");
        	}
    		if(opIndex.get("hits")!=null){
        		rootNode.setAttribute("indexCounters.hits",(Integer)opIndex.get("hits")+"");
        		rootNode.setAttribute("indexCounters.hits.counter", "0");
        	}
    		if(opIndex.get("misses")!=null){
        		rootNode.setAttribute("indexCounters.misses",(Integer)opIndex.get("misses")+"");
        		rootNode.setAttribute("indexCounters.misses.counter","0");
        	}
        	if(opIndex.get("missRatio")!=null){
        		rootNode.setAttribute("indexCounters.missRatio",(Double)opIndex.get("missRatio")+"");
        	}
    		
    	}catch(Exception exc)
    	{
    		exc.printStackTrace();
    	}
    	
    }

    /**
     * Same as populateOpCounters for the opcountersRepl section, under "repl." names.
     */
    private void populateReplOpCounters(Hashtable replOpsHash){
    	if(replOpsHash == null){
            return;
        }
        try{
        	Integer insertInt = (Integer)replOpsHash.get("insert");
            Integer queryInt = (Integer)replOpsHash.get("query");
            Integer updateInt = (Integer)replOpsHash.get("update");
            Integer deleteInt = (Integer)replOpsHash.get("delete");
            Integer commandInt = (Integer)replOpsHash.get("command");
            rootNode.setAttribute("repl.insertRaw", insertInt.longValue()+"");
            rootNode.setAttribute("repl.queryRaw", queryInt.longValue()+"");
            rootNode.setAttribute("repl.updateRaw", updateInt.longValue()+"");
            rootNode.setAttribute("repl.deleteRaw", deleteInt.longValue()+"");
            rootNode.setAttribute("repl.commandRaw", commandInt.longValue()+"");
            rootNode.setAttribute("repl.insert", "0");
            rootNode.setAttribute("repl.query", "0");
            rootNode.setAttribute("repl.update", "0");
            rootNode.setAttribute("repl.delete", "0");
            rootNode.setAttribute("repl.command", "0");
        }catch(Exception e){
        	EUMLog.log(e.getMessage());
        }
    	
    }

    /**
     * Handles the notSharded and sharded subsections of ops independently when either is absent,
     * but both share one try, so a bad notSharded value also skips the sharded one.
     */
    private void populateShardOpCounters(Hashtable opshardHash){
    	if(opshardHash == null){
            return;
        }
    	try{
    		Hashtable notShardedHash = (Hashtable) opshardHash.get("notSharded");
    		Hashtable shardedHash =(Hashtable) opshardHash.get("sharded");
    		if(notShardedHash != null){
    			Integer insertInt = (Integer)notShardedHash.get("insert");
    			Integer queryInt = (Integer)notShardedHash.get("query");
    			Integer updateInt = (Integer)notShardedHash.get("update");
    			Integer deleteInt = (Integer)notShardedHash.get("delete");
    			Integer commandInt = (Integer)notShardedHash.get("command");
        		rootNode.setAttribute("shard.notSharded.insertRaw", insertInt.longValue()+"");
        		rootNode.setAttribute("shard.notSharded.queryRaw", queryInt.longValue()+"");
        		rootNode.setAttribute("shard.notSharded.updateRaw", updateInt.longValue()+"");
        		rootNode.setAttribute("shard.notSharded.deleteRaw", deleteInt.longValue()+"");
        		rootNode.setAttribute("shard.notSharded.commandRaw", commandInt.longValue()+"");
        		rootNode.setAttribute("shard.notSharded.insert", "0");
        		rootNode.setAttribute("shard.notSharded.query", "0");
        		rootNode.setAttribute("shard.notSharded.update", "0");
        		rootNode.setAttribute("shard.notSharded.delete", "0");
        		rootNode.setAttribute("shard.notSharded.command", "0");
    		}
    		
    		if(shardedHash != null){
    			Integer insertInt = (Integer)shardedHash.get("insert");
    			Integer queryInt = (Integer)shardedHash.get("query");
    			Integer updateInt = (Integer)shardedHash.get("update");
    			Integer deleteInt = (Integer)shardedHash.get("delete");
    			Integer commandInt = (Integer)shardedHash.get("command");
        		rootNode.setAttribute("shard.sharded.insertRaw", insertInt.longValue()+"");
        		rootNode.setAttribute("shard.sharded.queryRaw", queryInt.longValue()+"");
        		rootNode.setAttribute("shard.sharded.updateRaw", updateInt.longValue()+"");
        		rootNode.setAttribute("shard.sharded.deleteRaw", deleteInt.longValue()+"");
        		rootNode.setAttribute("shard.sharded.commandRaw", commandInt.longValue()+"");
        		rootNode.setAttribute("shard.sharded.insert", "0");
        		rootNode.setAttribute("shard.sharded.query", "0");
        		rootNode.setAttribute("shard.sharded.update", "0");
        		rootNode.setAttribute("shard.sharded.delete", "0");
        		rootNode.setAttribute("shard.sharded.command", "0");
    		}
    		
    	}catch(Exception e){
    		EUMLog.log(e.getMessage());
    	}
    	
    }
    
    /**
     * Adds a "DBStatistics" TABULAR element whose first row holds eight column titles, then one
     * row per database from listDatabases on db1. The table and header are attached before the
     * command runs, so a failure still leaves an empty table with headers.
     */
    private void populateDBStats() {
    	
    	try {
    		
    		Element tabularNode = doc.createElement("TABULAR");
    		tabularNode.setAttribute("tableName", "DBStatistics");
    		rootNode.appendChild(tabularNode);
    		Element row = doc.createElement("Row");
    		
    		addRowElement(row, "Database Name");
    		addRowElement(row, "Collections");
    		addRowElement(row, "Objects");
    		addRowElement(row, "AvgObjSize");
    		addRowElement(row, "DataSize");
    		addRowElement(row, "Indexes");
    		addRowElement(row, "IndexSize");
    		addRowElement(row, "FileSize");
    		tabularNode.appendChild(row);
    		
    		String dbases = db1.command("listDatabases").toString();
            Hashtable dbtable = (Hashtable) getObject(dbases);
            
            ArrayList dblist = (ArrayList)dbtable.get("databases");
            Iterator itt = dblist.iterator();
            
            while (itt.hasNext()) {
            	Hashtable eachDB = (Hashtable)itt.next();
            	
            	String name =(String)eachDB.get("name");
            	
            	populateEachDBInfo(name, tabularNode);
            	
            }
            
    	}catch(Exception exc) {
    		exc.printStackTrace();
    	}
		
		
	}
    

    /**
     * Builds one table row from the database's dbstats reply, in header order. Counts are copied
     * as text or "-1", dataSize and fileSize are converted from bytes to MB and indexSize is
     * divided by 1024, all with twoDecPer: a dataSize of 5,242,880 gives "5" and an indexSize of
     * 2048 gives "2". A failure is logged and the database simply gets no row.
     */
    private void populateEachDBInfo(String dbname, Element tabularNode)  {
    	
    	try {
			Element row = doc.createElement("Row");

			DB dbcon = null;

			// Uses the client that getConnection opened, as recorded in auth.
			if (auth) {
				dbcon = mongoClient.getDB(dbname);
			} else {
				dbcon = m.getDB(dbname);
			}
			
			String dbstat = dbcon.command("dbstats").toString();
			Hashtable eachDB = (Hashtable) getObject(dbstat);

			String numColl = (eachDB.get("collections") != null) ? String.valueOf(eachDB.get("collections")) : "-1";
			String object = (eachDB.get("objects") != null) ? String.valueOf(eachDB.get("objects")) : "-1";

			String avgobjsize = (eachDB.get("avgObjSize") != null) ? String.valueOf(eachDB.get("avgObjSize")) : "-1";

			// The parsed number may be a Double, Long or Integer depending on its size; a missing
			// dataSize counts as 0.
			Double dsizeL = (eachDB.get("dataSize") != null) ? (eachDB.get("dataSize") instanceof Double)
							? (Double) eachDB.get("dataSize") : (eachDB.get("dataSize") instanceof Long)?(double)(Long) eachDB.get("dataSize"):(double)(Integer)eachDB.get("dataSize") : 0;
			String dsize = twoDecPer.format(((double) dsizeL / (1024 * 1024)));
			

			String index = (eachDB.get("indexes") != null) ? String.valueOf(eachDB.get("indexes")) : "-1";
			Double indexsizeL = (eachDB.get("indexSize") != null)
					? (eachDB.get("indexSize") instanceof Double) ? (Double) eachDB.get("indexSize") : (eachDB.get("indexSize") instanceof Long)?(double)(Long)eachDB.get("indexSize"):(double)(Integer)eachDB.get("indexSize")
					: 0;
			String indexsize = twoDecPer.format(((double) indexsizeL / (1024)));

			Double filesizeL =-1D;
			if(eachDB.get("fileSize")!=null) {
				filesizeL =(eachDB.get("fileSize")instanceof Double) ? (Double)eachDB.get("fileSize") : (eachDB.get("fileSize") instanceof Long)?(double)(Long)eachDB.get("fileSize"):(double)(Integer)eachDB.get("fileSize");
			}
			String filesize = twoDecPer.format(((double) filesizeL / (1024 * 1024)));

			addRowElement(row, dbname);
			addRowElement(row, numColl);
			addRowElement(row, object);
			addRowElement(row, avgobjsize);
			addRowElement(row, dsize);
			addRowElement(row, index);
			addRowElement(row, indexsize);
			addRowElement(row, filesize);
			
			tabularNode.appendChild(row);
			
		} catch (Exception dbexc) {
			EUMLog.log("Unable to get DB Statistics for database "+dbname+", Message ="+dbexc.getMessage());
			dbexc.printStackTrace();
		}

    	
    }
    
    /**
     * Appends a Value element holding the text to the row; call order sets the column order.
     */
    protected void addRowElement(Element row, String text){
        Element value = doc.createElement("Value");
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }
 
    /**
     * Serializes the whole document as indented XML. When the agent.probe system property is
     * "true", Util.formatTabularData first changes the document's tables. On failure it returns
     * whatever text was written so far, possibly empty.
     */
    private String getReponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            String isProbe = System.getProperty("agent.probe");

            if(isProbe != null && isProbe.equalsIgnoreCase("true")){
        		Util.formatTabularData(doc);
        	}
        	
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sw.toString();
    }
    
    /**
     * Stores the XML in the mongoMap field under "xmlResponse" and returns that same map, so each
     * call overwrites the previous response.
     */
    private HashMap<String,String> getReponseInMap() {
        
        mongoMap.put("xmlResponse",getReponseInXml());
       return mongoMap;
    }

    /**
     * Copies mid, locid, ct and mt from the properties onto the root and derives the final
     * availability and responseTime. script_availability "1" becomes availability "0" and any
     * other value becomes "1". A non-String property value throws, is printed, and skips the
     * remaining steps.
     */
    private void setProperties(Hashtable props){
        try {
            if (props.containsKey("mid"))
                rootNode.setAttribute("mid", (String) props.get("mid") );
            if (props.containsKey("locid"))
                rootNode.setAttribute("locid", (String) props.get("locid") );
            if (props.containsKey("ct"))
                rootNode.setAttribute("ct", (String) props.get("ct"));
            if (props.containsKey("mt"))
                rootNode.setAttribute("mt", (String) props.get("mt") );
            if(rootNode.hasAttribute("script_availability")){        
                rootNode.setAttribute("availability", "1".equals(rootNode.getAttribute("script_availability"))?"0":"1");
            }
            
            if(rootNode.hasAttribute("script_responsetime")){
                rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Discovery version of the above: copies the same identity properties, the inverted
     * availability, the error message and error code into the result map, and always marks it with
     * discovery "true".
     */
    private void setProperties(Hashtable props, HashMap returnprops){
        try {
            if (props.containsKey("mid"))
                returnprops.put("mid",(String)props.get("mid"));
            if (props.containsKey("locid"))
                returnprops.put("locid", (String) props.get("locid"));
            if (props.containsKey("ct"))
                returnprops.put("ct", (String) props.get("ct"));
            if (props.containsKey("mt"))
                returnprops.put("mt", (String)props.get("mt"));
            if(rootNode.hasAttribute("script_availability")){
                returnprops.put("availability","1".equals(rootNode.getAttribute("script_availability"))?"0":"1");
            }
            if(rootNode.hasAttribute("custom_dc_error_message")) {
                returnprops.put("custom_dc_error_message",rootNode.getAttribute("custom_dc_error_message"));
            }
            if(rootNode.hasAttribute("error_code")) {
                returnprops.put("error_code",rootNode.getAttribute("error_code"));
            }
            returnprops.put("discovery", "true");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
