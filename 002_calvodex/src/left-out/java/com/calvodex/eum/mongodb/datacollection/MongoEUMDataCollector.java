/*
 * Collects MongoDB server metrics and discovery details for a monitoring agent, writing each value
 * as an attribute or table row of a DOM document whose root is a "DC" element. A collection call
 * builds the document, opens a client on the admin database, times a ping, reads serverStatus and
 * then fills the document section by section. In probe mode it turns raw counters into per-second
 * rates by comparing them with the previous sample, which a static map keeps per monitor id. A
 * separate discovery call checks authentication and lists replica set or shard hosts in a map
 * instead of XML. Every call closes its client in a finally block, so no connection outlives the
 * call.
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

import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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
 * Connection handles, the DOM document and the collection time are instance fields that helpers
 * share within one call, so each entry point first rebuilds the document and reconnects. Nothing
 * here guards against two calls running on the same instance at once.
 */
public class MongoEUMDataCollector implements DiscoveryInterface {

    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    /**
     * doc and rootNode are replaced by createDocument at the start of each entry point, and every
     * populate helper writes onto rootNode, so they must be created before any helper runs.
     */
    private Document doc;
    private Element rootNode;
    /**
     * Set by getConnection and read by populateEachDBInfo to choose between mongoClient
     * (authenticated) and m (unauthenticated) when opening per-database handles.
     */
    private boolean auth = true;
    private String module = "default";
    private long collectionTime;
    /**
     * Static, so it is shared by all instances; keyed by monitor id, each entry holds the raw
     * counters and collection time of that monitor's last probe-mode collection, and the entry is
     * replaced on every such collection.
     */
    public static HashMap<String, HashMap<String, Double>> lastCollectedData = new HashMap<>();
    /**
     * Held as a field, so the same map object is returned on every collection call, with its
     * "xmlResponse" entry overwritten each time.
     */
    private HashMap<String, String> mongoMap = new HashMap<>();

    /**
     * Both db and db1 point at the admin database of the same client; db runs the ping,
     * serverStatus and shard commands, db1 runs listDatabases.
     */
    private DB db1 = null;
    private Mongo m = null;
    private DB db = null;
    /**
     * twoDecPer and twoDForm use the same "#.##" pattern: at most two decimals and no trailing
     * zeros, so 1234.5678 formats as "1234.57" and 2.0 as "2".
     */
    private DecimalFormat twoDecPer = new DecimalFormat("#.##");
    private String monitorid;

    /**
     * These are assigned by getConnection and also by checkConnection, and the finally blocks of
     * all entry points close whatever client this field holds.
     */
    MongoCredential credential = null;
    MongoClient mongoClient = null;
    DecimalFormat twoDForm = new DecimalFormat("#.##");

    /**
     * Runs one collection: reads the monitor id and collection time, builds the document,
     * connects, gathers metrics only if the connection succeeded, and always returns the
     * serialized XML in a map. Failures are reported inside the XML as attributes rather than
     * thrown.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        HashMap<String, Double> previous_value = new HashMap<>();
        //Last Collected Data for Derived Information
        HashMap<String, Double> oldData = new HashMap<>();
        try {
            // The default is the id from the previous call on this instance; on a fresh instance
            // the field is null, and concatenation turns it into the text "null".
            monitorid = Util.getProperty(props, "mid", "" + monitorid);
            // "ct" is expected to be milliseconds as text; a non-numeric value throws into the
            // outer catch and the response reports error 12400.
            collectionTime = Long.parseLong(Util.getProperty(props, "ct", (System.currentTimeMillis() + "")));
            createDocument();
            // A null result means getConnection has already written its own availability and error
            // attributes, so metric gathering is skipped but the document is still returned.
            String cc = getConnection(props);
            if (cc != null) {
                try {
                    // HashMap.get returns null for a monitor with no previous sample instead of
                    // throwing; doDataConversion treats a null or empty map as a first sample and
                    // leaves the rate placeholders at 0.
                    oldData = lastCollectedData.get(monitorid);
                } catch (NullPointerException e) {
                    EUMLog.log(module, "Last collected data is null for Memcache Monitor :" + monitorid);
                } catch (Exception e) {
                    EUMLog.log(module, "Exception while getting Last collected data for Memcache MonitorID :" + monitorid);
                }
                // previous_value starts empty and is filled and stored by getData only when the
                // agent runs in probe mode.
                getData(previous_value, oldData);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Any uncaught failure marks the monitor down: script_availability "1", response time
            // -1 and error code 12400, with the exception message (which can be null) as the error
            // text.
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_code", "error");
            rootNode.setAttribute("error_code", String.valueOf(12400));
        } finally {
            // Only one of the two clients is normally open, so both closes are guarded;
            // per-database handles opened later in getData come from these clients, so all
            // collection must finish before this point.
            if (m != null) {
                m.close();
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
        // Runs after both success and failure paths so availability and responseTime are derived
        // from whatever script attributes the connection or error handling left on the root.
        setProperties(props);
        return getReponseInMap();
    }

    /**
     * Builds a new empty document with a single "DC" root; if the builder cannot be created the
     * error is printed and doc and rootNode keep their earlier values.
     */
    private void createDocument() {
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            // root elements
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the client, binds db and db1 to the admin database and pings it, returning "" on
     * success and null on any failure. The success path sets script_availability "0" and the ping
     * time in milliseconds; the failure paths set availability "1", response time -1 and an error
     * code.
     */
    private String getConnection(Hashtable props) {
        String hostName = (String) props.get("hostname");
        // The port is parsed outside the try blocks, so a missing or non-numeric port throws to
        // the caller: startDatacollection turns it into error 12400, while discover has no catch
        // and lets it propagate.
        int port = Integer.parseInt((String) props.get("port"));
        try {
            // Only the exact strings "Yes" or "true" turn on authentication; any other value,
            // including "yes", takes the unauthenticated branch.
            if ((props.get("authreq") != null) && ((props.get("authreq").equals("Yes")) || props.get("authreq").equals("true"))) {
                try{
                    String user = (String) props.get("username");
                    String pass = (String) props.get("password");
                    // Credentials are checked against the admin database. Any failure while
                    // building the client, including a null password, is reported as error 12401
                    // with script_availability "1" (down).
                    credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());
                    mongoClient = new MongoClient(new ServerAddress(hostName, port), Arrays.asList(credential));
                    db = mongoClient.getDB("admin");
                    db1 = mongoClient.getDB("admin");
                    // Read later by populateEachDBInfo, which opens every per-database handle from
                    // mongoClient when this is true.
                    auth = true;
                }catch(Exception e){
              		rootNode.setAttribute("script_availability", "1");
              		rootNode.setAttribute("script_responsetime", "-1");
            		rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
            		rootNode.setAttribute("custom_dc_error_code", "error");
            		rootNode.setAttribute("error_code", String.valueOf(12401));
            		return null;
                }
            } else {
                // With auth false, per-database handles come from m, so m must stay open until
                // data collection ends.
                auth = false;
                try{
                    m = new Mongo(hostName, port);
                    db = m.getDB("admin");
                    db1 = m.getDB("admin");
                } catch (Exception e) {
                	e.printStackTrace();
	                rootNode.setAttribute("script_availability", "1");
	                rootNode.setAttribute("script_responsetime", "-1");
	                rootNode.setAttribute("custom_dc_error_message", e.getMessage());
	                rootNode.setAttribute("custom_dc_error_code", "error");
	                rootNode.setAttribute("error_code", String.valueOf(12400));
	                return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Response time is the wall-clock time of one ping round trip in milliseconds; a ping
            // that takes 14 ms gives script_responsetime "14".
            long currTime = System.currentTimeMillis();
            db.command("ping").toString();
            long respTime = System.currentTimeMillis() - currTime;
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("script_responsetime", (respTime) + "");
            // Callers check the result only for null, so this non-null marker is what signals a
            // working connection.
            return "";
        } catch (MongoException me) {
            me.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
            rootNode.setAttribute("custom_dc_error_code", "error");
            rootNode.setAttribute("error_code", String.valueOf(12400));
            return null;
        }
    }

    /**
     * Checks that the server can be reached and authenticated and, when asked, lists the other
     * hosts to discover, returning everything in a map with "authentication" set to "passed" or
     * "failed". It also writes "hosts" and, for a router, "shardReplHash" back into the caller's
     * props table.
     */
    public HashMap discover(Hashtable props) {
        HashMap returnProps = null;
        try {
            returnProps = new HashMap();
            createDocument();
            String conn = getConnection(props);
            // Called before the connection check so that a failed result still carries the
            // availability and error code attributes that getConnection wrote.
            setProperties(props, returnProps);
            if (conn == null) {
                returnProps.put("authentication", "failed");
                // The error text is whatever getConnection left in custom_dc_error_message, such
                // as the localized authentication message or the exception text.
                returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
                return returnProps;
            }
        
            String ping = db.command("ping").toString();
            // The ping reply is turned into a Hashtable by getObject and its "ok" value is cast to
            // Double, so 0.0 means the server refused the command even though the connection
            // opened.
            Hashtable pingHash = (Hashtable) getObject(ping);
            if (((Double) pingHash.get("ok")).doubleValue() == 0.0D) {
                returnProps.put("authentication", "failed");
                returnProps.put("error", FormatUtil.getString("am.webclient.discovery.unabletoconnect.message", new String[]{(String) props.get("hostname"), (String) props.get("port")}));
                return returnProps;
            }
            returnProps.put("authentication", "passed");
            String discoverCluster = (String) props.get("discoverchildren");
            // Host listing runs only when "discoverchildren" is "Yes" or "true", compared ignoring
            // case.
            if ("Yes".equalsIgnoreCase(discoverCluster) || "true".equalsIgnoreCase(discoverCluster)) {
                String ss = db.command("serverStatus").toString();
                // The raw serverStatus JSON is also returned under "serverStatus" for the caller.
                returnProps.put("serverStatus", ss);
                Hashtable ssHash = (Hashtable) JSONUtil.getObject(ss);
                String process = (String) ssHash.get("process");
                EUMLog.log("inside discover children");
                // Unlike getData, which treats any process name containing "mongod" as "mongod",
                // this branch needs the exact name.
                if (process.equals("mongod")) {
                    Hashtable replHash = (Hashtable) ssHash.get("repl");
                    if (replHash != null && replHash.get("hosts") != null) {
                        ArrayList hosts = (ArrayList) replHash.get("hosts");
                        if (replHash.get("me") != null) {
                            String me = (String) replHash.get("me");
                            // Removes this server's own address from the replica set host list, so
                            // "hosts" holds only the other members.
                            hosts.remove(me);
                        }
                        props.put("hosts", hosts);
                    }
                    // A data node never uses shard information, so any stale shard JSON passed in
                    // props is dropped here.
                    props.remove("listshards");
                    props.remove("getShardMap");
                } else if (process.equals("mongos")) {
                    try {
                        // The router branch reads the listshards and getShardMap JSON from the
                        // input props, in the same form this method puts into its result under
                        // those keys; a missing entry makes the parse fail and the branch is
                        // logged and skipped.
                        String ls = (String) props.remove("listshards");
                        Hashtable lsHash = (Hashtable) JSONUtil.getObject(ls);
                        EUMLog.log("lsHash = " + lsHash);
                        HashMap<String, ArrayList> shardHash = new HashMap<String, ArrayList>();
                        ArrayList hosts = new ArrayList();
                        ArrayList shards = (ArrayList) lsHash.get("shards");
                        Iterator itt = shards.iterator();
                        while (itt.hasNext()) {
                            Hashtable eachShard = (Hashtable) itt.next();
                            EUMLog.log("eachShard = " + eachShard);
                            String host = (String) eachShard.get("host");
                            EUMLog.log("each host = " + host);
                            // a host of the form "shardName/host1,host2" is a replica set shard
                            int ind = host.indexOf("/");
                            // For a host of "rs0/a:27017,b:27017", shname is "rs0", both addresses
                            // join hosts, and shardHash maps "rs0" to [a:27017, b:27017]; a plain
                            // "c:27017" only joins hosts.
                            if (ind != -1) {
                                String shname = host.substring(0, ind);
                                String rs = host.substring(ind + 1);
                                String[] r1 = rs.split(",");
                                ArrayList replSet = new ArrayList();
                                int size = r1.length;
                                for (int i = 0; i < size; i++) {
                                    hosts.add(r1[i]);
                                    replSet.add(r1[i]);
                                }
                                shardHash.put(shname, replSet);
                            } else {
                                hosts.add(host);
                            }
                        }

                        String gs = (String) props.remove("getShardMap");
                        Hashtable gsHash = (Hashtable) JSONUtil.getObject(gs);
                        EUMLog.log("gsHash = " + gsHash);
                        Hashtable map = (Hashtable) gsHash.get("map");
                        // The config server string from the shard map's "map" section is appended
                        // after all shard hosts, so it is always the last entry in "hosts".
                        String config = (String) map.get("config");
                        EUMLog.log("config = " + config);
                        hosts.add(config);
                        EUMLog.log("shardReplHash = " + shardHash);
                        props.put("hosts", hosts);
                        props.put("shardReplHash", shardHash);
                    } catch (Exception e) {
                        e.printStackTrace();
                        EUMLog.log("MongoEUMDataCollector issue in Mongos Message : " + e.getMessage() + ", Host =" + props.get("hostname"), ", Port =" + props.get("port"));
                    }
                }
            }
            try {
                // Runs whether or not host listing was requested or the server is a router; a
                // failure just leaves "listshards" out of the result.
                String ls = db.command("listshards").toString();
                returnProps.put("listshards", ls);
            } catch (Exception e) {
                e.printStackTrace();
                EUMLog.log("MongoEUMDataCollector issue in List Shards : " + e.getMessage() + ", Host =" + props.get("hostname"), ", Port =" + props.get("port"));
            }
            try {
                // A failure leaves "getShardMap" out of the result and is logged the same way as
                // the listshards failure.
                String gs = db.command("getShardMap").toString();
                returnProps.put("getShardMap", gs);
            } catch (Exception e) {
                e.printStackTrace();
                EUMLog.log("MongoEUMDataCollector issue in List Shards : " + e.getMessage() + ", Host =" + props.get("hostname"), ", Port =" + props.get("port"));
            }
            
            return returnProps;
        } finally {
            // Closes the client opened by getConnection even when the method returns early or
            // throws.
            if (m != null) {
                m.close();
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }

    }

    private HashMap checkAvailability(Hashtable config) {
        HashMap toreturn = null;//toreturn has the host availability status
        toreturn = new PortDataCollector().discover(config);
        return toreturn;
    }

    /**
     * Independent yes-or-no reachability check: returns true only when a ping on the admin
     * database reports ok equal to 1.0, and false on a bad port, a failed connection or any
     * exception.
     */
    public boolean checkConnection(String hostname, String port, Properties props) {
        int pp = 0;
        try {
            pp = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return false;
        }
        Mongo m1 = null;
        try {
            DB db1 = null;
            // Unlike getConnection, only "Yes" enables authentication here; "true" takes the
            // unauthenticated branch.
            if (props.get("authreq") != null && props.getProperty("authreq").equals("Yes")) {
                String user = props.getProperty("username");
                String pass = props.getProperty("password");
                try{
                    // Writes into the shared credential and mongoClient fields, so the finally
                    // block closes this client, and a later call on the same instance will see
                    // that field still set.
                    credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());
                    mongoClient = new MongoClient(new ServerAddress(hostname, pp), Arrays.asList(credential));
                    db1 = mongoClient.getDB("admin");
                }catch(Exception e){
                    // Returning from inside the try still runs the finally block, which closes
                    // mongoClient if it was created.
                    return false;
                }
            } else {
                m1 = new Mongo(hostname, pp);
                db1 = m1.getDB("admin");
            }
            String ping = db1.command("ping").toString();
            // If the ping text cannot be parsed, getObject returns null and the unboxing throws,
            // which the catch turns into false.
            Hashtable pingHash = (Hashtable) getObject(ping);
            if (((Double) pingHash.get("ok")).doubleValue() == 1.0D) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        } finally {
            if (m1 != null) {
                m1.close();
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
    }

    /**
     * Turns JSON text into plain Java collections: text starting with "{" becomes a Hashtable,
     * text starting with "[" becomes an ArrayList, any other text is returned unchanged, and a
     * parse error gives null. For example "{\"ok\":1.0}" becomes a Hashtable holding ok=1.0.
     */
    private Object getObject(String jstr) {
        try {
            if (jstr.startsWith("{")) {
                return getObject(new JSONObject(jstr));
            }
            if (jstr.startsWith("[")) {
                return getObject(new JSONArray(jstr));
            } else {
                return jstr;
            }
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * Copies every key of the object, recursing into nested objects and arrays, so the result
     * holds only Hashtables, ArrayLists and the leaf values produced by the JSON parser; the
     * numeric type of a leaf decides which casts later succeed.
     */
    private Hashtable getObject(JSONObject jo) throws Exception {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        Iterator it = jo.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = jo.get(key);
            if (value instanceof JSONObject) {
                ht.put(key, getObject((JSONObject) value));
            } else if (value instanceof JSONArray) {
                ht.put(key, getObject((JSONArray) value));
            } else {
                ht.put(key, value);
            }
        }

        return ht;
    }

    /**
     * Converts an array element by element in index order, recursing the same way as the object
     * version.
     */
    private ArrayList getObject(JSONArray ja) throws Exception {
        ArrayList al = new ArrayList();
        for (int i = 0; i < ja.length(); i++) {
            Object value = ja.get(i);
            if (value instanceof JSONObject) {
                al.add(getObject((JSONObject) value));
            } else if (value instanceof JSONArray) {
                al.add(getObject((JSONArray) value));
            } else {
                al.add(value);
            }
        }

        return al;
    }

    /**
     * Reads serverStatus once and hands each of its sections to a populate helper, then adds
     * database statistics, shard details for a router and, in probe mode, derived rates. Most
     * helpers return quietly when their section is missing, so each metric group is optional.
     */
    private void getData(HashMap<String, Double> previous_value, HashMap<String, Double> oldData) {

        String host = "";
        // When serverStatus has no version the defaults act as "4.0", so the version checks below
        // and in populateCursors pick the newer layouts.
        String version = "4.0";
        String process = "";
        Double uptime = -1.0;
        Hashtable ssHash = new Hashtable();
        try {
            // If serverStatus fails, ssHash stays empty: most helpers then return at once, while
            // populateReplications still sets replicacount 0 and runs its own command, and
            // populateDBStats still runs.
            String ss = db.command("serverStatus").toString();
            ssHash = (Hashtable) getObject(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ssHash.get("host") != null) {
            host = (String) ssHash.get("host");
        }

        if (ssHash.get("version") != null) {
            version = (String) ssHash.get("version");
        }
        // For "3.6.8", major is '3', minor is '6' and the reported version becomes "3.6"; both
        // characters are compared as characters, not numbers.
        char major = version.charAt(0);
        char minor = version.charAt(2);
        version = version.substring(0, 3);

        if (ssHash.get("process") != null) {
            process = (String) ssHash.get("process");
        }
        // Any process name containing "mongod" is reported as "mongod"; other names such as
        // "mongos" are kept as they are.
        if (process != null && process.contains("mongod")) {
            process = "mongod";
        }
        
        try {
            Hashtable localTime = (Hashtable) ssHash.get("localTime");
            if (ssHash.get("uptime") != null) {
                uptime = (Double) ssHash.get("uptime");
                // Rounds uptime to two decimals by formatting and parsing it back; without an
                // uptime value it stays -1.0, which populatePageFaults then divides by.
                uptime = Double.valueOf(twoDForm.format(uptime));
            }
            rootNode.setAttribute("hostname", host);
            rootNode.setAttribute("version", version);
            rootNode.setAttribute("process", process);
            // A missing localTime makes toString throw after hostname, version and process are
            // set, so only the uptime attribute is lost.
            rootNode.setAttribute("localTime", localTime.toString());
            rootNode.setAttribute("uptime", uptime + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each serverStatus section is looked up once; a missing section is passed on as null and
        // its helper writes nothing for it.
        Hashtable globalLockHash = ssHash.get("globalLock") != null ? (Hashtable) ssHash.get("globalLock") : null;
        Hashtable memHash = ssHash.get("mem") != null ? (Hashtable) ssHash.get("mem") : null;
        Hashtable extraHash = ssHash.get("extra_info") != null ? (Hashtable) ssHash.get("extra_info") : null;
        Hashtable connHash = ssHash.get("connections") != null ? (Hashtable) ssHash.get("connections") : null;
        Hashtable bgFlushHash = ssHash.get("backgroundFlushing") != null ? (Hashtable) ssHash.get("backgroundFlushing") : null;
        Hashtable networkHash = ssHash.get("network") != null ? (Hashtable) ssHash.get("network") : null;
        Hashtable opsHash = ssHash.get("opcounters") != null ? (Hashtable) ssHash.get("opcounters") : null;
        Hashtable assertsHash = ssHash.get("asserts") != null ? (Hashtable) ssHash.get("asserts") : null;
        Hashtable durHash = ssHash.get("dur") != null ? (Hashtable) ssHash.get("dur") : null;
        Hashtable replHash = ssHash.get("repl") != null ? (Hashtable) ssHash.get("repl") : null;
        Hashtable replOpsHash = ssHash.get("opcountersRepl") != null ? (Hashtable) ssHash.get("opcountersRepl") : null;
        Hashtable opshardHash = ssHash.get("ops") != null ? (Hashtable) ssHash.get("ops") : null;
        Hashtable indexHash = ssHash.get("indexCounters") != null ? (Hashtable) ssHash.get("indexCounters") : null;

        // Every populate helper must run before updateLastCollectedValue and doDataConversion,
        // because both read the raw counters back from the root attributes.
        populateGlobalLock(globalLockHash);

        populateMemoryUsage(memHash, extraHash);

        populateConnections(connHash);
        populateBackgroundFlush(bgFlushHash);
        populateCursors(ssHash);
        populateNetwork(networkHash);
        populateOpCounters(opsHash);
        populateAsserts(assertsHash);
        populateDurability(durHash);
        populateReplications(replHash);
        populateReplOpCounters(replOpsHash);
        populateShardOpCounters(opshardHash);
        populatePageFaults(extraHash, uptime);
        // Index counters are read only for version 2.6 or later: "2.4" and "1.8" skip them, while
        // "2.6" and "3.0" read them.
        if (!(major <= '2' && (major != '2' || minor < '6'))) {
            populateIndexCounters(indexHash);
        }
        populateDBStats();

        // Only a router reports its shard list; for shards with hosts "a" and "b" the attributes
        // are "[{a},{b}]" and a count of 2, plus the config server from getShardMap.
        if (process.equals("mongos")) {
            try {
                String ls = db.command("listshards").toString();
                Hashtable lsHash = (Hashtable) getObject(ls);
                StringBuffer hosts = new StringBuffer();
                hosts.append("[");
                ArrayList shards = (ArrayList) lsHash.get("shards");
                Iterator itt = shards.iterator();
                int count = 0;
                while (itt.hasNext()) {
                    Hashtable eachShard = (Hashtable) itt.next();
                    String h = (String) eachShard.get("host");
                    hosts.append("{").append(h).append("}").append(",");
                    count++;
                }
                if (hosts.toString().endsWith(",")) {
                    // Removes the comma after the last entry; with no shards the value is just
                    // "[]" and the count is 0.
                    hosts.deleteCharAt(hosts.length() - 1);
                }
                hosts.append("]");
                rootNode.setAttribute("sharding.listShards", hosts.toString());
                rootNode.setAttribute("listShardCount", Integer.toString(count));

                String gs = db.command("getShardMap").toString();
                Hashtable gsHash = (Hashtable) getObject(gs);
                Hashtable map = (Hashtable) gsHash.get("map");
                String config = (String) map.get("config");
                rootNode.setAttribute("sharding.configServer", config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A non-router always reports a shard count of 0 so the attribute is present on every
            // collection.
            rootNode.setAttribute("listShardCount", "0");
        }
        /* Adding attributes fetched from data to previous collection value to be used for calculating datas in next collection */
        if (ObjectHolder.isProbe()) {
            updateLastCollectedValue(previous_value);
            doDataConversion(oldData);
            lastCollectedData.put(monitorid, previous_value);
        }

    }

    /**
     * Copies each raw counter from the root attributes, plus the collection time, into the map
     * that the next collection reads as oldData. The keys must match those doDataConversion looks
     * up; one try covers them all, so a failure stops the copy and later keys are missing from the
     * stored baseline.
     */
    private void updateLastCollectedValue(HashMap<String, Double> previous_value) {
        try {
            previous_value.put("prevCollectionTime", (double) collectionTime);
            previous_value.put("flushesRaw", Util.fetchDoubleValueFromRootNode(rootNode, "flushesRaw"));
            previous_value.put("bytesInRaw", Util.fetchDoubleValueFromRootNode(rootNode, "bytesInRaw"));
            previous_value.put("bytesOutRaw", Util.fetchDoubleValueFromRootNode(rootNode, "bytesOutRaw"));
            previous_value.put("numRequestsRaw", Util.fetchDoubleValueFromRootNode(rootNode, "numRequestsRaw"));
            previous_value.put("bytesRaw", Util.fetchDoubleValueFromRootNode(rootNode, "bytesRaw"));
            previous_value.put("insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "insertRaw"));
            previous_value.put("queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "queryRaw"));
            previous_value.put("updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "updateRaw"));
            previous_value.put("deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "deleteRaw"));
            previous_value.put("commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "commandRaw"));
            previous_value.put("regularRaw", Util.fetchDoubleValueFromRootNode(rootNode, "regularRaw"));
            previous_value.put("warningRaw", Util.fetchDoubleValueFromRootNode(rootNode, "warningRaw"));
            previous_value.put("messageRaw", Util.fetchDoubleValueFromRootNode(rootNode, "messageRaw"));
            previous_value.put("userRaw", Util.fetchDoubleValueFromRootNode(rootNode, "userRaw"));
            previous_value.put("rolloverRaw", Util.fetchDoubleValueFromRootNode(rootNode, "rolloverRaw"));
            previous_value.put("repl.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.insertRaw"));
            previous_value.put("repl.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.queryRaw"));
            previous_value.put("repl.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.updateRaw"));
            previous_value.put("repl.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.deleteRaw"));
            previous_value.put("repl.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.commandRaw"));

            previous_value.put("shard.notSharded.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.insertRaw"));
            previous_value.put("shard.notSharded.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.queryRaw"));
            previous_value.put("shard.notSharded.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.updateRaw"));
            previous_value.put("shard.notSharded.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.deleteRaw"));
            previous_value.put("shard.notSharded.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.commandRaw"));

            previous_value.put("shard.sharded.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.insertRaw"));
            previous_value.put("shard.sharded.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.queryRaw"));
            previous_value.put("shard.sharded.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.updateRaw"));
            previous_value.put("shard.sharded.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.deleteRaw"));
            previous_value.put("shard.sharded.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.commandRaw"));

            previous_value.put("indexCounters.accesses", Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.accesses"));
            previous_value.put("indexCounters.hits", Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.hits"));
            previous_value.put("indexCounters.misses", Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.misses"));

            previous_value.put("page_faults", Util.fetchDoubleValueFromRootNode(rootNode, "page_faults"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces each 0 rate placeholder with a per-second rate, computed as the counter difference
     * from the previous sample divided by the seconds between the two collections. Index counters
     * and page faults get plain differences instead of rates. One try covers every metric, so an
     * exception, such as a key missing from oldData, stops all later metrics in this call.
     */
    private void doDataConversion(HashMap<String, Double> oldData){
        try{
            if (oldData != null && !oldData.isEmpty()) {
                // Throws if the previous map lacks "prevCollectionTime"; the catch then leaves
                // every placeholder at 0.
                double prevCt = oldData.get("prevCollectionTime").doubleValue();
                //a previous collection time of 0 means there is nothing to derive values from
                if (prevCt != 0) {
                        // Long division keeps whole seconds: collections at 100000 ms and 165500
                        // ms give an interval of 65 s.
                        long timeintervalSec = (collectionTime - (long) prevCt) / 1000L;
                        double flushesRaw = Util.fetchDoubleValueFromRootNode(rootNode, "flushesRaw");
                        double flushesDiff = Util.getDiffDoubleValue(flushesRaw, oldData.get("flushesRaw").doubleValue());
                        // Any negative difference from Util.getDiffDoubleValue is reported as -1
                        // instead of a rate; a difference of 300 flushes over 60 s gives 5.0.
                        double numWritesPerSec = flushesDiff < 0 ? -1 : flushesDiff / timeintervalSec;
                        rootNode.setAttribute("NumWritesToDisk", numWritesPerSec + "");

                        double bytesInRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesInRaw");
                        double bytesInDiff = Util.getDiffDoubleValue(bytesInRaw, oldData.get("bytesInRaw").doubleValue());
                        double bytesInPerSec = bytesInDiff < 0 ? -1 : bytesInDiff / timeintervalSec;
                        rootNode.setAttribute("bytesIn", bytesInPerSec + "");

                        double bytesOutRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesOutRaw");
                        double bytesOutDiff = Util.getDiffDoubleValue(bytesOutRaw, oldData.get("bytesOutRaw").doubleValue());
                        double bytesOutPerSec = bytesOutDiff < 0 ? -1 : bytesOutDiff / timeintervalSec;
                        // The bytesOut rate replaces the 0 set for "bytesOut" in
                        // populateNetwork.
                        rootNode.setAttribute("bytesOut", bytesOutPerSec + "");

                        double numRequestsRaw = Util.fetchDoubleValueFromRootNode(rootNode, "numRequestsRaw");
                        double numRequestsDiff = Util.getDiffDoubleValue(numRequestsRaw, oldData.get("numRequestsRaw").doubleValue());
                        double reqPerSec = numRequestsDiff < 0 ? -1 : numRequestsDiff / timeintervalSec;
                        rootNode.setAttribute("numRequests", reqPerSec + "");

                        double bytesRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesRaw");
                        double bytesRawDiff = Util.getDiffDoubleValue(bytesRaw, oldData.get("bytesRaw").doubleValue());
                        double bytesPerSec = bytesRawDiff < 0 ? -1 : bytesRawDiff / timeintervalSec;
                        rootNode.setAttribute("bytes", bytesPerSec + "");

                        //OpCounters
                        double insertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "insertRaw");
                        // The five operation counters use the same difference-over-interval rule;
                        // an insert difference of 1200 over 60 s becomes "insert" 20.0.
                        double insertDiff = Util.getDiffDoubleValue(insertRaw, oldData.get("insertRaw").doubleValue());
                        double insertPerSec = insertDiff < 0 ? -1 : insertDiff / timeintervalSec;
                        rootNode.setAttribute("insert", insertPerSec + "");

                        double queryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "queryRaw");
                        double queryDiff = Util.getDiffDoubleValue(queryRaw, oldData.get("queryRaw").doubleValue());
                        double queryPerSec = queryDiff < 0 ? -1 : queryDiff / timeintervalSec;
                        rootNode.setAttribute("query", queryPerSec + "");

                        double updateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "updateRaw");
                        double updateDiff = Util.getDiffDoubleValue(updateRaw, oldData.get("updateRaw").doubleValue());
                        double updatePerSec = updateDiff < 0 ? -1 : updateDiff / timeintervalSec;
                        rootNode.setAttribute("update", updatePerSec + "");

                        double deleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "deleteRaw");
                        double deleteDiff = Util.getDiffDoubleValue(deleteRaw, oldData.get("deleteRaw").doubleValue());
                        double deletePerSec = deleteDiff < 0 ? -1 : deleteDiff / timeintervalSec;
                        rootNode.setAttribute("delete", deletePerSec + "");

                        double commandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "commandRaw");
                        double commandDiff = Util.getDiffDoubleValue(commandRaw, oldData.get("commandRaw").doubleValue());
                        double commandPerSec = commandDiff < 0 ? -1 : commandDiff / timeintervalSec;
                        rootNode.setAttribute("command", commandPerSec + "");

                        //Asserts
                        double regularRaw = Util.fetchDoubleValueFromRootNode(rootNode, "regularRaw");
                        // Assertion rates follow the same rule and replace the 0 values that
                        // populateAsserts wrote.
                        double regularDiff = Util.getDiffDoubleValue(regularRaw, oldData.get("regularRaw").doubleValue());
                        double regularPerSec = regularDiff < 0 ? -1 : regularDiff / timeintervalSec;
                        rootNode.setAttribute("regular", regularPerSec + "");

                        double warningRaw = Util.fetchDoubleValueFromRootNode(rootNode, "warningRaw");
                        double warningDiff = Util.getDiffDoubleValue(warningRaw, oldData.get("warningRaw").doubleValue());
                        double warningPerSec = warningDiff < 0 ? -1 : warningDiff / timeintervalSec;
                        rootNode.setAttribute("warning", warningPerSec + "");

                        double messageRaw = Util.fetchDoubleValueFromRootNode(rootNode, "messageRaw");
                        double messageDiff = Util.getDiffDoubleValue(messageRaw, oldData.get("messageRaw").doubleValue());
                        double messagePerSec = messageDiff < 0 ? -1 : messageDiff / timeintervalSec;
                        rootNode.setAttribute("message", messagePerSec + "");

                        double userRaw = Util.fetchDoubleValueFromRootNode(rootNode, "userRaw");
                        double userDiff = Util.getDiffDoubleValue(userRaw, oldData.get("userRaw").doubleValue());
                        double userPerSec = userDiff < 0 ? -1 : userDiff / timeintervalSec;
                        rootNode.setAttribute("user", userPerSec + "");

                        double rolloverRaw = Util.fetchDoubleValueFromRootNode(rootNode, "rolloverRaw");
                        double rolloverDiff = Util.getDiffDoubleValue(rolloverRaw, oldData.get("rolloverRaw").doubleValue());
                        double rolloverPerSec = rolloverDiff < 0 ? -1 : rolloverDiff / timeintervalSec;
                        rootNode.setAttribute("rollover", rolloverPerSec + "");

                        //Replication
                        double replinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.insertRaw");
                        // Replicated operation rates overwrite the placeholders from
                        // populateReplOpCounters; if that section was missing, the raw values and
                        // baseline are whatever Util.fetchDoubleValueFromRootNode reads for absent
                        // attributes.
                        double replinsertDiff = Util.getDiffDoubleValue(replinsertRaw, oldData.get("repl.insertRaw").doubleValue());
                        double replinsertPerSec = replinsertDiff < 0 ? -1 : replinsertDiff / timeintervalSec;
                        rootNode.setAttribute("repl.insert", replinsertPerSec + "");

                        double replqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.queryRaw");
                        double replqueryDiff = Util.getDiffDoubleValue(replqueryRaw, oldData.get("repl.queryRaw").doubleValue());
                        double replqueryPerSec = replqueryDiff < 0 ? -1 : replqueryDiff / timeintervalSec;
                        // The replicated query rate replaces the "repl.query" 0 placeholder, like
                        // the other repl attributes.
                        rootNode.setAttribute("repl.query", replqueryPerSec + "");

                        double replupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.updateRaw");
                        double replupdateDiff = Util.getDiffDoubleValue(replupdateRaw, oldData.get("repl.updateRaw").doubleValue());
                        double replupdatePerSec = replupdateDiff < 0 ? -1 : replupdateDiff / timeintervalSec;
                        rootNode.setAttribute("repl.update", replupdatePerSec + "");

                        double repldeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.deleteRaw");
                        double repldeleteDiff = Util.getDiffDoubleValue(repldeleteRaw, oldData.get("repl.deleteRaw").doubleValue());
                        double repldeletePerSec = repldeleteDiff < 0 ? -1 : repldeleteDiff / timeintervalSec;
                        rootNode.setAttribute("repl.delete", repldeletePerSec + "");

                        double replcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.commandRaw");
                        double replcommandDiff = Util.getDiffDoubleValue(replcommandRaw, oldData.get("repl.commandRaw").doubleValue());
                        double replcommandPerSec = replcommandDiff < 0 ? -1 : replcommandDiff / timeintervalSec;
                        rootNode.setAttribute("repl.command", replcommandPerSec + "");

                        //shard.notSharded
                        double shardnotShardedinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.insertRaw");
                        // Unsharded and sharded operation rates come from the router "ops" section
                        // through the same rule, in two groups of five.
                        double shardnotShardedinsertDiff = Util.getDiffDoubleValue(shardnotShardedinsertRaw, oldData.get("shard.notSharded.insertRaw").doubleValue());
                        double shardnotShardedinsertPerSec = shardnotShardedinsertDiff < 0 ? -1 : shardnotShardedinsertDiff / timeintervalSec;
                        rootNode.setAttribute("shard.notSharded.insert", shardnotShardedinsertPerSec + "");

                        double shardnotShardedqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.queryRaw");
                        double shardnotShardedqueryDiff = Util.getDiffDoubleValue(shardnotShardedqueryRaw, oldData.get("shard.notSharded.queryRaw").doubleValue());
                        double shardnotShardedqueryPerSec = shardnotShardedqueryDiff < 0 ? -1 : shardnotShardedqueryDiff / timeintervalSec;
                        rootNode.setAttribute("shard.notSharded.query", shardnotShardedqueryPerSec + "");

                        double shardnotShardedupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.updateRaw");
                        double shardnotShardedupdateDiff = Util.getDiffDoubleValue(shardnotShardedupdateRaw, oldData.get("shard.notSharded.updateRaw").doubleValue());
                        double shardnotShardedupdatePerSec = shardnotShardedupdateDiff < 0 ? -1 : shardnotShardedupdateDiff / timeintervalSec;
                        rootNode.setAttribute("shard.notSharded.update", shardnotShardedupdatePerSec + "");

                        double shardnotShardeddeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.deleteRaw");
                        double shardnotShardeddeleteDiff = Util.getDiffDoubleValue(shardnotShardeddeleteRaw, oldData.get("shard.notSharded.deleteRaw").doubleValue());
                        double shardnotShardeddeletePerSec = shardnotShardeddeleteDiff < 0 ? -1 : shardnotShardeddeleteDiff / timeintervalSec;
                        rootNode.setAttribute("shard.notSharded.delete", shardnotShardeddeletePerSec + "");

                        double shardnotShardedcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.commandRaw");
                        double shardnotShardedcommandDiff = Util.getDiffDoubleValue(shardnotShardedcommandRaw, oldData.get("shard.notSharded.commandRaw").doubleValue());
                        double shardnotShardedcommandPerSec = shardnotShardedcommandDiff < 0 ? -1 : shardnotShardedcommandDiff / timeintervalSec;
                        rootNode.setAttribute("shard.notSharded.command", shardnotShardedcommandPerSec + "");

                        //shard.sharded
                        double shardshardedinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.insertRaw");
                        double shardshardedinsertDiff = Util.getDiffDoubleValue(shardshardedinsertRaw, oldData.get("shard.sharded.insertRaw").doubleValue());
                        double shardshardedinsertPerSec = shardshardedinsertDiff < 0 ? -1 : shardshardedinsertDiff / timeintervalSec;
                        rootNode.setAttribute("shard.sharded.insert", shardshardedinsertPerSec + "");

                        double shardshardedqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.queryRaw");
                        double shardshardedqueryDiff = Util.getDiffDoubleValue(shardshardedqueryRaw, oldData.get("shard.sharded.queryRaw").doubleValue());
                        double shardshardedqueryPerSec = shardshardedqueryDiff < 0 ? -1 : shardshardedqueryDiff / timeintervalSec;
                        rootNode.setAttribute("shard.sharded.query", shardshardedqueryPerSec + "");

                        double shardshardedupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.updateRaw");
                        double shardshardedupdateDiff = Util.getDiffDoubleValue(shardshardedupdateRaw, oldData.get("shard.sharded.updateRaw").doubleValue());
                        double shardshardedupdatePerSec = shardshardedupdateDiff < 0 ? -1 : shardshardedupdateDiff / timeintervalSec;
                        rootNode.setAttribute("shard.sharded.update", shardshardedupdatePerSec + "");

                        double shardshardeddeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.deleteRaw");
                        double shardshardeddeleteDiff = Util.getDiffDoubleValue(shardshardeddeleteRaw, oldData.get("shard.sharded.deleteRaw").doubleValue());
                        double shardshardeddeletePerSec = shardshardeddeleteDiff < 0 ? -1 : shardshardeddeleteDiff / timeintervalSec;
                        rootNode.setAttribute("shard.sharded.delete", shardshardeddeletePerSec + "");

                        double shardshardedcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.commandRaw");
                        double shardshardedcommandDiff = Util.getDiffDoubleValue(shardshardedcommandRaw, oldData.get("shard.sharded.commandRaw").doubleValue());
                        double shardshardedcommandPerSec = shardshardedcommandDiff < 0 ? -1 : shardshardedcommandDiff / timeintervalSec;
                        rootNode.setAttribute("shard.sharded.command", shardshardedcommandPerSec + "");

                       //index counters
                        double  indexCountersaccesses = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.accesses");
                        // Index counter values stay as differences without dividing by time: 1500
                        // accesses now and 1000 before give "indexCounters.accesses.counter" 500.
                        double  indexCountersaccessesDiff = Util.getDiffDoubleValue( indexCountersaccesses, oldData.get("indexCounters.accesses").doubleValue());
                        rootNode.setAttribute("indexCounters.accesses.counter",  indexCountersaccessesDiff+"" );

                        double  indexCountershits = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.hits");
                        double  indexCountershitsDiff = Util.getDiffDoubleValue( indexCountershits, oldData.get("indexCounters.hits").doubleValue());
                        rootNode.setAttribute("indexCounters.hits.counter",  indexCountershitsDiff+"" );

                        double  indexCountersmisses = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.misses");
                        double  indexCountersmissesDiff = Util.getDiffDoubleValue( indexCountersmisses, oldData.get("indexCounters.misses").doubleValue());
                        rootNode.setAttribute("indexCounters.misses.counter",  indexCountersmissesDiff+"" );

                        //page faults
                        double pagefaults = Util.fetchDoubleValueFromRootNode(rootNode, "page_faults");
                        // Page faults are also a plain difference, replacing the
                        // "page_faults_derived" 0 that populatePageFaults wrote.
                        double pagefaultsDiff = Util.getDiffDoubleValue(pagefaults, oldData.get("page_faults").doubleValue());
                        rootNode.setAttribute("page_faults_derived", pagefaultsDiff+"");
                    }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the raw page fault count, a 0 placeholder for the derived difference and, when faults
     * exist, an average per second over the whole uptime.
     */
    private void populatePageFaults(Hashtable extraHash, Double uptime) {
        if (extraHash == null) {
            return;
        }
        try {
            // The count must be an Integer; any other type throws and the catch prints it, leaving
            // all three attributes unset.
            Integer pagefault = (Integer) extraHash.get("page_faults");
            rootNode.setAttribute("page_faults", pagefault + "");
            rootNode.setAttribute("page_faults_derived", "0");
            double pagefaultpersec;
            // Only a positive count gets a per-second value: 500 faults over an uptime of 250 s
            // gives "2".
            if (pagefault > 0) {
                pagefaultpersec = pagefault / uptime;
                rootNode.setAttribute("page_faults_persec", twoDForm.format(pagefaultpersec));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reports global lock total and lock time in seconds together with the current queue and
     * active client counts.
     */
    private void populateGlobalLock(Hashtable globalLockHash) {
        if (globalLockHash == null) {
            return;
        }
        try {
            Double totalTimeDouble = 0.0D, lockTimeDouble = 0.0D;
            try {
                // The lock times may arrive as Double, Long or Integer, and each branch ends up as
                // a double; a missing or other-typed value leaves the 0.0 default after the inner
                // catch prints it.
                totalTimeDouble = (globalLockHash.get("totalTime") instanceof Double) ? (Double) globalLockHash.get("totalTime") : (globalLockHash.get("totalTime") instanceof Long) ? ((Long) globalLockHash.get("totalTime")).longValue() : ((Integer) globalLockHash.get("totalTime")).intValue();
                if (globalLockHash.get("lockTime") != null) {
                    lockTimeDouble = (globalLockHash.get("lockTime") instanceof Double) ? (Double) globalLockHash.get("lockTime") : (globalLockHash.get("lockTime") instanceof Long) ? ((Long) globalLockHash.get("lockTime")).longValue() : ((Integer) globalLockHash.get("lockTime")).intValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing currentQueue or activeClients section throws before any attribute is
            // written, so the whole lock group is skipped.
            Hashtable currQHash = (Hashtable) globalLockHash.get("currentQueue");
            Integer currQTotalInt = (Integer) currQHash.get("total");
            Integer currQReaderInt = (Integer) currQHash.get("readers");
            Integer currQWriterInt = (Integer) currQHash.get("writers");

            Hashtable activeClientsHash = (Hashtable) globalLockHash.get("activeClients");
            Integer activeCTotalInt = (Integer) activeClientsHash.get("total");
            Integer activeCReaderInt = (Integer) activeClientsHash.get("readers");
            Integer activeCWriterInt = (Integer) activeClientsHash.get("writers");

            double totalTime = totalTimeDouble.doubleValue();
            double lockTime = lockTimeDouble.doubleValue();
            // The times are divided by one million and rounded, so 2500000 becomes 2.5.
            totalTime = Double.valueOf(twoDForm.format(totalTime / 1000000D));
            lockTime = Double.valueOf(twoDForm.format(lockTime / 1000000D));

            rootNode.setAttribute("globalLock.totalTime", totalTime + "");
            rootNode.setAttribute("globalLock.lockTime", lockTime + "");
            rootNode.setAttribute("globalLock.currentQ.total", currQTotalInt.intValue() + "");
            rootNode.setAttribute("globalLock.currentQ.readers", currQReaderInt.intValue() + "");
            rootNode.setAttribute("globalLock.currentQ.writers", currQWriterInt.intValue() + "");
            rootNode.setAttribute("globalLock.activeClients.total", activeCTotalInt.intValue() + "");
            rootNode.setAttribute("globalLock.activeClients.readers", activeCReaderInt.intValue() + "");
            rootNode.setAttribute("globalLock.activeClients.writers", activeCWriterInt.intValue() + "");

        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log(e.getMessage());
           }
    }

    /**
     * Reports resident and virtual memory, a total from extra_info "ramMB" or, failing that,
     * "mapped", and free memory and usage percentages when both used and total are positive.
     */
    private void populateMemoryUsage(Hashtable memHash, Hashtable extraHash) {
        if (memHash == null) {
            return;
        }
        try {
            Integer usedMemInt = (Integer) memHash.get("resident");
            Integer usedVirtualMemInt = (Integer) memHash.get("virtual");
            Integer totalMemMappedInt = (Integer) memHash.get("mapped");

            long totalMem = -1L;
            // extraHash may be null when serverStatus has no extra_info; the lookup then throws
            // and only the error message is logged, leaving the memory group unset.
            if (extraHash.get("ramMB") != null) {
                Integer totalMemInt = (Integer) extraHash.get("ramMB");
                totalMem = totalMemInt.longValue();
            }

            long usedMem = usedMemInt.longValue();
            long usedVirtualMem = usedVirtualMemInt.longValue();

            if (totalMem == -1L && totalMemMappedInt != null) {
                totalMem = totalMemMappedInt.longValue();
            }

            double usedMemMB = -1.0, usedVirtualMemMB = -1.0, totalMemMB = -1.0;

            if (usedMem != -1L) {
                usedMemMB = Double.valueOf(twoDForm.format(usedMem));
                rootNode.setAttribute("usedmemory", usedMemMB + "");
            }

            if (usedVirtualMem != -1L) {
                usedVirtualMemMB = Double.valueOf(twoDForm.format(usedVirtualMem));
                rootNode.setAttribute("usedvirtualmemory", usedVirtualMemMB + "");
            }

            if (totalMem != -1L) {
                totalMemMB = Double.valueOf(twoDForm.format(totalMem));
                rootNode.setAttribute("totalmemory", totalMemMB + "");
            }
            // With used 512 and total 2048, free is 1536, used is 25.0 percent and free is 75.0
            // percent; the free percentage is 100 minus the rounded used percentage.
            if (usedMemMB > 0 && totalMemMB > 0) {
                rootNode.setAttribute("freememory", totalMemMB - usedMemMB + "");

                double usedMemInPer = 0.0D, freeMemInPer;
                usedMemInPer = (usedMemMB * 100) / totalMemMB;
                usedMemInPer = Double.valueOf(twoDForm.format(usedMemInPer));
                freeMemInPer = 100 - usedMemInPer;
                rootNode.setAttribute("usedmemoryinper", usedMemInPer + "");
                rootNode.setAttribute("freememoryinper", freeMemInPer + "");
            }

        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies current and available connection counts; if either is missing or not an Integer, the
     * message is logged and neither attribute is set.
     */
    private void populateConnections(Hashtable connHash) {

        if (connHash == null) {
            return;
        }
        try {
            Integer usedConnInt = (Integer) connHash.get("current");
            Integer availConnInt = (Integer) connHash.get("available");
            rootNode.setAttribute("usedConnections", usedConnInt.intValue() + "");
            rootNode.setAttribute("availableConnections", availConnInt.intValue() + "");
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Reports the raw flush count for rate calculation plus total, average and last flush times;
     * total and last are divided by 1000 before formatting.
     */
    private void populateBackgroundFlush(Hashtable bgFlushHash) {

        if (bgFlushHash == null) {
            return;
        }
        try {
            Integer flushesInt = (Integer) bgFlushHash.get("flushes");
            Integer totalMSInt = (Integer) bgFlushHash.get("total_ms");
            Double avgMSDouble = (Double) bgFlushHash.get("average_ms");
            Integer lastMSInt = (Integer) bgFlushHash.get("last_ms");
            Hashtable lastFinish = (Hashtable) bgFlushHash.get("last_finished");
            long totalMS = totalMSInt.longValue();
            double avgMS = avgMSDouble;
            long lastMS = lastMSInt.longValue();

            // totalMS is a long, so dividing by 1000 keeps whole seconds: 1500 ms gives 1.0.
            double totalTimeInSec = Double.valueOf(twoDForm.format(totalMS / 1000));
            avgMS = Double.valueOf(twoDForm.format(avgMS));
            double lastTimeInSec = Double.valueOf(twoDForm.format(lastMS / 1000));
            rootNode.setAttribute("flushesRaw", flushesInt.longValue() + "");
            //*******************To be calculated
            rootNode.setAttribute("NumWritesToDisk", 0 + "");
            rootNode.setAttribute("total_ms", totalTimeInSec + "");
            rootNode.setAttribute("average_ms", avgMS + "");
            rootNode.setAttribute("last_ms", lastTimeInSec + "");
            rootNode.setAttribute("last_finished", lastFinish.toString());
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Reports open and timed-out cursor counts, reading them from "cursors" for version 2.4 or
     * earlier and from "metrics.cursor" otherwise.
     */
    private void populateCursors(Hashtable ssHash) {
        try {
            String version = "4.0";
            if (ssHash.get("version") != null) {
                version = ssHash.get("version").toString();
            }
            char major = version.charAt(0);
            char minor = version.charAt(2);

            Integer totalOpenInt = -1, timedOutInt = -1;

            Hashtable cursorsHash = (Hashtable) ssHash.get("cursors");
            if (cursorsHash == null) {
                // Returns before the version check, so even the newer layout needs a top-level
                // "cursors" section to be reported.
                return;
            }
            // "2.4" and "1.8" take the old layout; "2.6" and "3.0" read metrics.cursor.open.total.
            if (major <= '2' && (major != '2' || minor <= '4')) {
                totalOpenInt = (Integer) cursorsHash.get("totalOpen");
            } else {
                Hashtable metrictable = (Hashtable) ssHash.get("metrics");
                cursorsHash = (Hashtable) metrictable.get("cursor");
                Hashtable openHash = (Hashtable) cursorsHash.get("open");
                totalOpenInt = (Integer) openHash.get("total");
            }
            try {
                // Reads "timedOut" from whichever table cursorsHash now points to, so on newer
                // servers it comes from metrics.cursor.
                timedOutInt = (Integer) cursorsHash.get("timedOut");
                rootNode.setAttribute("totalOpen", totalOpenInt.intValue() + "");
                rootNode.setAttribute("timedout", timedOutInt.intValue() + "");
            } catch (Exception e) {
                EUMLog.log(e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports traffic counters in kilobytes and the request count, each with a 0 rate placeholder
     * that doDataConversion replaces.
     */
    private void populateNetwork(Hashtable networkHash) {
        if (networkHash == null) {
            return;
        }
        try {
            Double bytesOutInt = 0.0, bytesInInt = 0.0, numReqInt = 0.0;
            long bytesOut = 0, bytesIn = 0, numReq = 0;
            try {
                // Each counter may be Double, Long or Integer and each branch yields a double; any
                // other type throws into the fallback below.
                bytesOutInt = networkHash.get("bytesOut") instanceof Double ? (Double) networkHash.get("bytesOut") : (networkHash.get("bytesOut") instanceof Long) ? ((Long) networkHash.get("bytesOut")).longValue() : ((Integer) networkHash.get("bytesOut")).intValue();
                bytesInInt = networkHash.get("bytesIn") instanceof Double ? (Double) networkHash.get("bytesIn") : (networkHash.get("bytesIn") instanceof Long) ? ((Long) networkHash.get("bytesIn")).longValue() : ((Integer) networkHash.get("bytesIn")).intValue();
                numReqInt = networkHash.get("numRequests") instanceof Double ? (Double) networkHash.get("numRequests") : (networkHash.get("numRequests") instanceof Long) ? ((Long) networkHash.get("numRequests")).longValue() : ((Integer) networkHash.get("numRequests")).intValue();
                bytesOut = bytesOutInt.longValue();
                bytesIn = bytesInInt.longValue();
                numReq = numReqInt.longValue();
            } catch (Exception ex) {
                // The fallback takes the text between the first ("  and the following "), of each
                // value and parses it as a long; if that also fails, all three counters stay 0 and
                // the raw values are logged.
                try {
                    String s = networkHash.get("bytesOut").toString();
                    bytesOut = Long.parseLong(s.substring(s.indexOf("(\"") + 2, s.indexOf("\")," )));
                    s = networkHash.get("bytesIn").toString();
                    bytesIn = Long.parseLong(s.substring(s.indexOf("(\"") + 2, s.indexOf("\")," )));
                    s = networkHash.get("numRequests").toString();
                    numReq = Long.parseLong(s.substring(s.indexOf("(\"") + 2, s.indexOf("\")," )));
                } catch (Exception e) {
                    e.printStackTrace();
                    EUMLog.log("Value of Bytes out =" + networkHash.get("bytesOut") + "Value of Bytes in =" + networkHash.get("bytesIn") + "Value of numRequests =" + networkHash.get("numRequests"));
                }
            }
            long bytes = -1L;
            double bytesOutKB = -1, bytesInKB = -1, bytesKB = -1;

            // Long division by 1024 keeps whole kilobytes: 5000 bytes become 4.0.
            if (bytesOut != -1) {
                bytesOutKB = bytesOut / 1024L;
                bytesOutKB = Double.valueOf(twoDForm.format(bytesOutKB));
                rootNode.setAttribute("bytesOutRaw", bytesOutKB + "");
                //*******************************To be calculated
                rootNode.setAttribute("bytesOut", 0 + "");
                // bytesRaw is the sum of bytes out and bytes in, converted to kilobytes once at
                // the end: 3000 out plus 2000 in gives 4.0.
                bytes = bytesOut;
            }

            if (bytesIn != -1) {
                bytesInKB = bytesIn / 1024L;
                bytesInKB = Double.valueOf(twoDForm.format(bytesInKB));
                rootNode.setAttribute("bytesInRaw", bytesInKB + "");
                //******************************To be calculated
                rootNode.setAttribute("bytesIn", 0 + "");

                if (bytes != -1) {
                    bytes = bytes + bytesIn;
                } else {
                    bytes = bytesIn;
                }
            }

            if (bytes != -1) {
                bytesKB = bytes / 1024L;
                bytesKB = Double.valueOf(twoDForm.format(bytesKB));
                rootNode.setAttribute("bytesRaw", bytesKB + "");
                //******************************To be calculated
                rootNode.setAttribute("bytes", 0 + "");
            }

            // The request count is stored without scaling.
            if (numReq != -1) {
                rootNode.setAttribute("numRequestsRaw", numReq + "");
                //*****************************To be Calculated
                rootNode.setAttribute("numRequests", 0 + "");
            }

        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }

    }

    /**
     * Copies the five operation counters as raw values with 0 rate placeholders; all five must be
     * Integers or none are written.
     */
    private void populateOpCounters(Hashtable opsHash) {

        if (opsHash == null) {
            return;
        }
        try {
            Integer insertInt = (Integer) opsHash.get("insert");
            Integer queryInt = (Integer) opsHash.get("query");
            Integer updateInt = (Integer) opsHash.get("update");
            Integer deleteInt = (Integer) opsHash.get("delete");
            Integer commandInt = (Integer) opsHash.get("command");

            rootNode.setAttribute("insertRaw", insertInt.longValue() + "");
            rootNode.setAttribute("queryRaw", queryInt.longValue() + "");
            rootNode.setAttribute("updateRaw", updateInt.longValue() + "");
            rootNode.setAttribute("deleteRaw", deleteInt.longValue() + "");
            rootNode.setAttribute("commandRaw", commandInt.longValue() + "");
            //****************************** To be calculated
            rootNode.setAttribute("insert", 0 + "");
            rootNode.setAttribute("query", 0 + "");
            rootNode.setAttribute("update", 0 + "");
            rootNode.setAttribute("delete", 0 + "");
            rootNode.setAttribute("command", 0 + "");
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }

    }

    /**
     * Copies the five assertion counters as raw values with 0 rate placeholders; the server's
     * "msg" and "rollovers" keys are stored as "messageRaw" and "rolloverRaw".
     */
    private void populateAsserts(Hashtable assertsHash) {

        if (assertsHash == null) {
            return;
        }
        try {
            Integer regularInt = (Integer) assertsHash.get("regular");
            Integer warningInt = (Integer) assertsHash.get("warning");
            Integer msgInt = (Integer) assertsHash.get("msg");
            Integer userInt = (Integer) assertsHash.get("user");
            Integer rollOverInt = (Integer) assertsHash.get("rollovers");

            rootNode.setAttribute("regularRaw", regularInt.longValue() + "");
            rootNode.setAttribute("warningRaw", warningInt.longValue() + "");
            rootNode.setAttribute("messageRaw", msgInt.longValue() + "");
            rootNode.setAttribute("userRaw", userInt.longValue() + "");
            rootNode.setAttribute("rolloverRaw", rollOverInt.longValue() + "");
            //*********************************** To be calculated
            rootNode.setAttribute("regular", 0 + "");
            rootNode.setAttribute("warning", 0 + "");
            rootNode.setAttribute("message", 0 + "");
            rootNode.setAttribute("user", 0 + "");
            rootNode.setAttribute("rollover", 0 + "");
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Reports journaling counters and the timeMs phase times; any missing field throws before the
     * first attribute, so the group is written whole or not at all.
     */
    private void populateDurability(Hashtable durHash) {

        if (durHash == null) {
            return;
        }
        try {
            Integer commitsInt = (Integer) durHash.get("commits");
            Double journaledMBDouble = (Double) durHash.get("journaledMB");
            Double writeToDFDouble = (Double) durHash.get("writeToDataFilesMB");
            Double compressionDouble = (Double) durHash.get("compression");
            Integer commitsInWLockInt = (Integer) durHash.get("commitsInWriteLock");
            Integer earlyCommitsInt = (Integer) durHash.get("earlyCommits");

            Hashtable timeMSHash = (Hashtable) durHash.get("timeMs");
            Integer dtInt = (Integer) timeMSHash.get("dt");
            Integer prepLBInt = (Integer) timeMSHash.get("prepLogBuffer");
            Integer writeToJInt = (Integer) timeMSHash.get("writeToJournal");
            Integer writeToDFInt = (Integer) timeMSHash.get("writeToDataFiles");
            Integer remapPVInt = (Integer) timeMSHash.get("remapPrivateView");

            int commits = commitsInt.intValue();
            double journaledMB = journaledMBDouble.doubleValue();
            double writeToDF = writeToDFDouble.doubleValue();
            double compression = compressionDouble.doubleValue();
            int commitsInWLock = commitsInWLockInt.intValue();
            int earlyCommits = earlyCommitsInt.intValue();

            long dt = dtInt.longValue();
            long prepLogBuff = prepLBInt.longValue();
            long writeToJournal = writeToJInt.longValue();
            long writeToDataFile = writeToDFInt.longValue();
            long remapPrivateView = remapPVInt.longValue();

            journaledMB = Double.valueOf(twoDForm.format(journaledMB));
            writeToDF = Double.valueOf(twoDForm.format(writeToDF));
            compression = Double.valueOf(twoDForm.format(compression));
            // Each phase time is a long divided by 1000, so whole seconds only: 2999 ms becomes
            // 2.0.
            double dtInSec = Double.valueOf(twoDForm.format(dt / 1000));
            double prepLogBuffInSec = Double.valueOf(twoDForm.format(prepLogBuff / 1000));
            double writeToJInSec = Double.valueOf(twoDForm.format(writeToJournal / 1000));
            double writeToDFInSec = Double.valueOf(twoDForm.format(writeToDataFile / 1000));
            double remapPVInSec = Double.valueOf(twoDForm.format(remapPrivateView / 1000));

            rootNode.setAttribute("commits", commits + "");
            rootNode.setAttribute("journaledMB", journaledMB + "");
            rootNode.setAttribute("writeToDatFilesMB", writeToDF + "");
            rootNode.setAttribute("compression", compression + "");
            rootNode.setAttribute("commitsInWriteLock", commitsInWLock + "");
            rootNode.setAttribute("earlyCommits", earlyCommits + "");
            rootNode.setAttribute("timeMS.dt", dtInSec + "");
            rootNode.setAttribute("timeMS.prepLogBuffer", prepLogBuffInSec + "");
            rootNode.setAttribute("timeMS.writeToJournal", writeToJInSec + "");
            rootNode.setAttribute("timeMS.writeToDataFiles", writeToDFInSec + "");
            rootNode.setAttribute("timeMS.remapPrivateView", remapPVInSec + "");
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Reports this node's replica set role and members from serverStatus "repl", then uses
     * replSetGetStatus to report the primary's last write time and how many minutes this node
     * trails it.
     */
    private void populateReplications(Hashtable replHash) {

        if (replHash == null) {
            // A server without a "repl" section reports 0 members and skips the replSetGetStatus
            // query.
            rootNode.setAttribute("replicacount", 0 + "");
            return;
        }
        try {
            if (replHash.get("setName") != null) {
                String name = (String) replHash.get("setName");
                rootNode.setAttribute("ReplicationName", name);
            }
            if (replHash.get("ismaster") != null) {
                Boolean primary = (Boolean) replHash.get("ismaster");
                rootNode.setAttribute("IsMaster", primary.toString());
            }
            if (replHash.get("secondary") != null) {
                Boolean secondary = (Boolean) replHash.get("secondary");
                rootNode.setAttribute("IsSecondary", secondary.toString());
            }
            if (replHash.get("primary") != null) {
                String primary = (String) replHash.get("primary");
                rootNode.setAttribute("PrimaryNode", primary);
            }
            if (replHash.get("hosts") != null) {
                ArrayList hosts = (ArrayList) replHash.get("hosts");
                rootNode.setAttribute("NodesinReplicaset", hosts.toString());
                // The member count is the size of the "hosts" list, so it includes this node.
                rootNode.setAttribute("replicacount", Integer.toString(hosts.size()));
            }
            if (replHash.get("me") != null) {
                String me = (String) replHash.get("me");
                rootNode.setAttribute("ThisNode", me);
            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
        try {
            // Any failure, such as the command being refused on a server outside a replica set, is
            // logged and leaves the write time and lag attributes unset.
            String replStat = db.command("replSetGetStatus").toString();
            Hashtable replStatHash = (Hashtable) getObject(replStat);

            ArrayList members = (ArrayList) replStatHash.get("members");
            if (members != null) {
                long ctSecs = System.currentTimeMillis() / 1000;
                long primaryts = -1, tslong;
                // Finds the first member whose state is "primary" and takes its optime seconds
                // from "$ts", or from a nested "ts" table when "$ts" is absent.
                for (int i = 0; i < members.size(); i++) {
                    Hashtable mem = (Hashtable) members.get(i);
                    String stateStr = (String) mem.get("stateStr");
                    if (stateStr == null || !stateStr.equalsIgnoreCase("primary")) {
                        continue;
                    }
                    Hashtable optime = (Hashtable) mem.get("optime");
                    Integer ts1 = (Integer) optime.get("$ts");
                    if (ts1 == null) {
                        Hashtable ts = (Hashtable) optime.get("ts");
                        ts1 = (Integer) ts.get("$ts");
                    }
                    primaryts = ts1.longValue();
                    break;
                }
                // The optime is in seconds, so it is multiplied by 1000 for the Timestamp.
                Timestamp primaryWriteTime = new Timestamp(primaryts * 1000);
                rootNode.setAttribute("PrimaryWriteTime", primaryWriteTime.toString());
                String thisNode = rootNode.getAttribute("ThisNode");
                // p1 is the primary's age in seconds; diff below is this node's age, so diff minus
                // p1 equals the primary optime minus this node's optime.
                long p1 = ctSecs - primaryts;
                if (primaryts != -1) {
                    for (int i = 0; i < members.size(); i++) {
                        Hashtable mem = (Hashtable) members.get(i);
                        String memName = (String) mem.get("name");
                        String stateStr = (String) mem.get("stateStr");
                        // Only the member whose name equals ThisNode from serverStatus is
                        // examined; if "me" was absent, ThisNode is empty and no member matches.
                        if (thisNode.equals(memName)) {
                            // this node is the primary, so there is no lag to report
                            if (stateStr != null && stateStr.equalsIgnoreCase("primary")) {
                                rootNode.setAttribute("ThisNodeWriteTime", "-");
                                rootNode.setAttribute("ReplicationLag", "-");
                                return;
                            }
                            tslong = -1L;
                            try {
                                Hashtable optime = (Hashtable) mem.get("optime");
                                Integer ts = (Integer) optime.get("$ts");
                                if (ts == null) {
                                    // When "$ts" is missing the time is parsed from the text of
                                    // "ts", taking the part between "(" and the first ","; if that
                                    // is not a number, ten characters after its first "=" are
                                    // parsed instead.
                                    String temp = optime.get("ts").toString();
                                    String temp2 = null;
                                    try {
                                        temp2 = temp.substring(temp.indexOf("(") + 1, temp.indexOf(","));
                                        ts = Integer.parseInt(temp2);
                                    } catch (Exception e) {
                                        ts = Integer.parseInt(temp2.substring(temp2.indexOf("=") + 1, temp2.indexOf("=") + 11));
                                    }
                                }
                                tslong = ts.longValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If every parse fails, tslong stays -1 and that value is used for
                            // both the write time and the lag.
                            Timestamp tsp = new Timestamp(tslong * 1000);
                            rootNode.setAttribute("ThisNodeWriteTime", tsp.toString());
                            long diff = ctSecs - tslong;
                            if (diff == p1) {
                                rootNode.setAttribute("ReplicationLag", "0");
                            } else {
                                // Long division keeps whole minutes: a primary optime of 1000 and
                                // this node's of 880 differ by 120 s, giving a lag of 2.0.
                                double min = (diff - p1) / 60L;
                                min = Double.valueOf(twoDForm.format(min));
                                rootNode.setAttribute("ReplicationLag", min + "");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies index access, hit and miss counts with 0 counter placeholders, and the miss ratio;
     * each key is written only if present, but an unexpected type stops the remaining keys.
     */
    private void populateIndexCounters(Hashtable opIndex) {
        if (opIndex == null) {
            return;
        }
        try {
            if (opIndex.get("accesses") != null) {
                rootNode.setAttribute("indexCounters.accesses", ((Integer) opIndex.get("accesses")) + "");
                rootNode.setAttribute("indexCounters.accesses.counter", 0 + "");
            }
            if (opIndex.get("hits") != null) {
                rootNode.setAttribute("indexCounters.hits", ((Integer) opIndex.get("hits")) + "");
                rootNode.setAttribute("indexCounters.hits.counter", 0 + "");
            }
            if (opIndex.get("misses") != null) {
                rootNode.setAttribute("indexCounters.misses", ((Integer) opIndex.get("misses")) + "");
                rootNode.setAttribute("indexCounters.misses.counter", 0 + "");
            }
            if (opIndex.get("missRatio") != null) {
                rootNode.setAttribute("indexCounters.missRatio", ((Double) opIndex.get("missRatio")) + "");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Copies replicated operation counters as raw values with 0 rate placeholders; all five must
     * be Integers or none are written.
     */
    private void populateReplOpCounters(Hashtable replOpsHash) {
        if (replOpsHash == null) {
            return;
        }
        try {
            Integer insertInt = (Integer) replOpsHash.get("insert");
            Integer queryInt = (Integer) replOpsHash.get("query");
            Integer updateInt = (Integer) replOpsHash.get("update");
            Integer deleteInt = (Integer) replOpsHash.get("delete");
            Integer commandInt = (Integer) replOpsHash.get("command");

            rootNode.setAttribute("repl.insertRaw", insertInt.longValue() + "");
            rootNode.setAttribute("repl.queryRaw", queryInt.longValue() + "");
            rootNode.setAttribute("repl.updateRaw", updateInt.longValue() + "");
            rootNode.setAttribute("repl.deleteRaw", deleteInt.longValue() + "");
            rootNode.setAttribute("repl.commandRaw", commandInt.longValue() + "");
            //****************************To be calculated
            rootNode.setAttribute("repl.insert", 0 + "");
            rootNode.setAttribute("repl.query", 0 + "");
            rootNode.setAttribute("repl.update", 0 + "");
            rootNode.setAttribute("repl.delete", 0 + "");
            rootNode.setAttribute("repl.command", 0 + "");
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Copies router operation counters for unsharded and sharded traffic, each group written only
     * when present; a bad value in the first group also skips the second.
     */
    private void populateShardOpCounters(Hashtable opshardHash) {
        if (opshardHash == null) {
            return;
        }
        try {
            Hashtable notShardedHash = (Hashtable) opshardHash.get("notSharded");
            Hashtable shardedHash = (Hashtable) opshardHash.get("sharded");
            if (notShardedHash != null) {
                Integer insertInt = (Integer) notShardedHash.get("insert");
                Integer queryInt = (Integer) notShardedHash.get("query");
                Integer updateInt = (Integer) notShardedHash.get("update");
                Integer deleteInt = (Integer) notShardedHash.get("delete");
                Integer commandInt = (Integer) notShardedHash.get("command");

                rootNode.setAttribute("shard.notSharded.insertRaw", insertInt.longValue() + "");
                rootNode.setAttribute("shard.notSharded.queryRaw", queryInt.longValue() + "");
                rootNode.setAttribute("shard.notSharded.updateRaw", updateInt.longValue() + "");
                rootNode.setAttribute("shard.notSharded.deleteRaw", deleteInt.longValue() + "");
                rootNode.setAttribute("shard.notSharded.commandRaw", commandInt.longValue() + "");
                //**********************************To be calculated
                rootNode.setAttribute("shard.notSharded.insert", 0 + "");
                rootNode.setAttribute("shard.notSharded.query", 0 + "");
                rootNode.setAttribute("shard.notSharded.update", 0 + "");
                rootNode.setAttribute("shard.notSharded.delete", 0 + "");
                rootNode.setAttribute("shard.notSharded.command", 0 + "");
            }
            if (shardedHash != null) {
                Integer insertInt = (Integer) shardedHash.get("insert");
                Integer queryInt = (Integer) shardedHash.get("query");
                Integer updateInt = (Integer) shardedHash.get("update");
                Integer deleteInt = (Integer) shardedHash.get("delete");
                Integer commandInt = (Integer) shardedHash.get("command");

                rootNode.setAttribute("shard.sharded.insertRaw", insertInt.longValue() + "");
                rootNode.setAttribute("shard.sharded.queryRaw", queryInt.longValue() + "");
                rootNode.setAttribute("shard.sharded.updateRaw", updateInt.longValue() + "");
                rootNode.setAttribute("shard.sharded.deleteRaw", deleteInt.longValue() + "");
                rootNode.setAttribute("shard.sharded.commandRaw", commandInt.longValue() + "");
                //**********************************To be calculated
                rootNode.setAttribute("shard.sharded.insert", 0 + "");
                rootNode.setAttribute("shard.sharded.query", 0 + "");
                rootNode.setAttribute("shard.sharded.update", 0 + "");
                rootNode.setAttribute("shard.sharded.delete", 0 + "");
                rootNode.setAttribute("shard.sharded.command", 0 + "");

            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }

    }

    /**
     * Appends a "DBStatistics" table with a header row and one row per database from
     * listDatabases; if listing fails only the header row remains.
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

            // Uses db1, bound to the admin database in getConnection, because listDatabases runs
            // against admin.
            String dbases = db1.command("listDatabases").toString();
            Hashtable dbtable = (Hashtable) getObject(dbases);
            ArrayList dblist = (ArrayList) dbtable.get("databases");
            Iterator itt = dblist.iterator();
            while (itt.hasNext()) {
                Hashtable eachDB = (Hashtable) itt.next();
                String name = (String) eachDB.get("name");
                populateEachDBInfo(name, tabularNode);
            }
        } catch (Exception exc) {
        	exc.printStackTrace();
        }
    }

    /**
     * Builds one row from a database's dbstats: sizes become megabytes, index size kilobytes, and
     * missing counts become "-1". The row is appended only after every value is read, so a failure
     * omits just this database and the loop in populateDBStats moves on.
     */
    private void populateEachDBInfo(String dbname, Element tabularNode) {
        try {
            Element row = doc.createElement("Row");

            DB dbcon = null;
            // Opens the database from the same client getConnection made, so the connection must
            // still be open here.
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
            // dataSize may be Double, Long or Integer and defaults to 0; 3145728 bytes give "3"
            // megabytes.
            Double dsizeL = (eachDB.get("dataSize") != null) ? (eachDB.get("dataSize") instanceof Double ? (Double) eachDB.get("dataSize") : (eachDB.get("dataSize") instanceof Long) ? ((Long) eachDB.get("dataSize")).longValue() : ((Integer) eachDB.get("dataSize")).intValue()) : 0;
            String dsize = twoDecPer.format(dsizeL / (1024.0 * 1024.0));
            String index = (eachDB.get("indexes") != null) ? String.valueOf(eachDB.get("indexes")) : "-1";
            Double indexsizeL = (eachDB.get("indexSize") != null) ? (eachDB.get("indexSize") instanceof Double ? (Double) eachDB.get("indexSize") : (eachDB.get("indexSize") instanceof Long) ? ((Long) eachDB.get("indexSize")).longValue() : ((Integer) eachDB.get("indexSize")).intValue()) : 0;
            // Index size is divided by 1024 only, so 2048 bytes give "2" kilobytes.
            String indexsize = twoDecPer.format(indexsizeL / 1024.0);
            Double filesizeL = -1.0;
            if (eachDB.get("fileSize") != null) {
                filesizeL = eachDB.get("fileSize") instanceof Double ? (Double) eachDB.get("fileSize") : eachDB.get("fileSize") instanceof Long ? ((Long) eachDB.get("fileSize")).longValue() : ((Integer) eachDB.get("fileSize")).intValue();
            }
            String filesize = twoDecPer.format(filesizeL / (1024.0 * 1024.0));

            // Cells must be added in the same order as the header row built in populateDBStats.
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
            EUMLog.log("Unable to get DB Statistics for database " + dbname + ", Message =" + dbexc.getMessage());
            dbexc.printStackTrace();
        }
    }

    /**
     * Appends one "Value" child holding the text as a text node, so special characters are escaped
     * when the document is serialized.
     */
    protected void addRowElement(Element row, String text) {
        Element value = doc.createElement("Value");
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    /**
     * Serializes the whole document to indented XML; when the "agent.probe" system property is
     * "true" the table data is reformatted by Util.formatTabularData first. On failure it returns
     * whatever had been written so far.
     */
    private String getReponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            String isProbe = System.getProperty("agent.probe");
            if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
                Util.formatTabularData(doc);
            }
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return sw.toString();
        }
    }

    /**
     * Stores the XML under "xmlResponse" in the shared mongoMap field and returns that same map.
     */
    private HashMap<String, String> getReponseInMap() {
        mongoMap.put("xmlResponse", getReponseInXml());
        return mongoMap;
    }

    /**
     * Copies the identifying properties onto the root and converts the internal script attributes
     * into the reported ones.
     */
    private void setProperties(Hashtable props) {
        try {
            if (props.containsKey("mid")) {
                rootNode.setAttribute("mid", (String) props.get("mid"));
            }
            if (props.containsKey("locid")) {
                rootNode.setAttribute("locid", (String) props.get("locid"));
            }
            if (props.containsKey("ct")) {
                rootNode.setAttribute("ct", (String) props.get("ct"));
            }
            if (props.containsKey("mt")) {
                rootNode.setAttribute("mt", (String) props.get("mt"));
            }
            if (rootNode.hasAttribute("script_availability")) {
                // The value is inverted: script_availability "0" (ping succeeded) gives
                // availability "1", and "1" gives "0".
                rootNode.setAttribute("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");
            }
            if (rootNode.hasAttribute("script_responsetime")) {
                rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the identifying properties, availability and any error message and code into the
     * discovery result map instead of onto the document.
     */
    private void setProperties(Hashtable props, HashMap returnprops) {
        try {
            if (props.containsKey("mid")) {
                returnprops.put("mid", (String) props.get("mid"));
            }
            if (props.containsKey("locid")) {
                returnprops.put("locid", (String) props.get("locid"));
            }
            if (props.containsKey("ct")) {
                returnprops.put("ct", (String) props.get("ct"));
            }
            if (props.containsKey("mt")) {
                returnprops.put("mt", (String) props.get("mt"));
            }
            if (rootNode.hasAttribute("script_availability")) {
                returnprops.put("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");
            }
            if (rootNode.hasAttribute("custom_dc_error_message")) {
                returnprops.put("custom_dc_error_message",(rootNode.getAttribute("custom_dc_error_message")));
            }
            if (rootNode.hasAttribute("error_code")) {
                returnprops.put("error_code",(rootNode.getAttribute("error_code")));
            }
            // Every discovery result is marked with "discovery" "true", whether authentication
            // passed or failed.
            returnprops.put("discovery","true");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
