/*
 * Collects MongoDB server metrics for one monitor and returns them as an indented XML string
 * inside a map; it also answers discovery and plain connection-check requests. startDatacollection
 * builds a DOM document with a single "DC" root, opens a driver client through getConnection,
 * which pings the server and records availability and response time, and then getData runs
 * serverStatus, hostInfo and other admin commands and hands each section to a populate method that
 * writes attributes onto that root. Counters are written raw together with a "0" rate placeholder.
 * When ObjectHolder.isProbe() is true, the raw values are kept in the static lastCollectedData per
 * monitor id so the next run can turn the differences into per-second rates. The document, root
 * element, clients and auth flag live in instance fields that each entry point overwrites, so
 * createDocument has to run before anything writes to rootNode, and each entry point closes its
 * clients in a finally block.
 */
package com.calvodex.eum.mongodb.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.JSONUtil;
import com.calvodex.eum.util.Util;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bson.BsonTimestamp;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Implements DiscoveryInterface. Per-call state is kept in instance fields rather than passed
 * between methods, so the populate methods, getOplogDetails and populateEachDBInfo all depend on
 * getConnection having set db, db1, auth and the matching client field beforehand.
 */
public class MongoEUMDataCollector implements DiscoveryInterface {
  private DocumentBuilderFactory docFactory;
  private DocumentBuilder docBuilder;
  /**
   * doc and rootNode are replaced on each createDocument call; every populate method writes
   * attributes onto rootNode, and populateDBStats and addRowElement create child elements from
   * doc.
   */
  private Document doc;
  private Element rootNode;
  /**
   * Selects the client field that holds the open connection: true means mongoClient, false means
   * m. getOplogDetails and populateEachDBInfo read it to open other databases on that same client.
   */
  private boolean auth = true;
  /**
   * Used only as the module argument for the log calls in startDatacollection.
   */
  private String module = "default";

  // Collection Time Related Fields
  private long collectionTime;

  // Static Variables for past value
  public static HashMap<String, HashMap<String, Double>> lastCollectedData = new HashMap<>();

  /**
   * Holds the message of the last MongoException raised by the ping in getConnection; that method
   * searches it for SSL and Unauthorized text to pick the error key.
   */
  String error = null;
  /**
   * The same map object is returned by every startDatacollection call on an instance, with its
   * "xmlResponse" entry replaced each time.
   */
  private HashMap<String, String> mongoMap = new HashMap();

  /**
   * db1 is used only by populateDBStats for listDatabases, and db for every other admin command;
   * getConnection points both at the "admin" database of the same client.
   */
  private MongoDatabase db1 = null;
  /**
   * Client opened when authentication is off; mongoClient below is the one opened when it is on.
   */
  private MongoClient m = null;
  private MongoDatabase db = null;
  /**
   * Uses the default locale's symbols and only formats the size columns of the DBStatistics table,
   * whose text is never parsed back.
   */
  private DecimalFormat twoDecPer = new DecimalFormat("#.##");

  /**
   * Key into lastCollectedData. It is also passed as the fallback to Util.getProperty, so on a
   * fresh instance that fallback is the text "null".
   */
  private String monitorid;

  /**
   * Built against the "admin" authentication database. getMongoClientConnection reads it when auth
   * is true, so it has to be set before that call, as getConnection and checkConnection do.
   */
  MongoCredential credential = null;
  MongoClient mongoClient = null;
  /**
   * English symbols keep '.' as the decimal mark, so strings made here can be parsed back by
   * Double.valueOf. For example, 12345.678 formats to "12345.68".
   */
  DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));

  /**
   * Reads the monitor id and collection time, builds the document, connects and, on success,
   * collects metrics with the previous snapshot for this monitor. Any exception is reported as
   * script_availability "1" with code 12400 and the exception message. The clients are closed,
   * then setProperties copies the identity props and availability before the XML is serialized
   * into the returned map.
   */
  @Override
  public HashMap startDatacollection(Hashtable props) {
    // previous_value is filled by updateLastCollectedValue and stored for the next run; oldData is
    // the snapshot the previous run stored for this monitor.
    HashMap<String, Double> previous_value = new HashMap<>();
    HashMap<String, Double> oldData = new HashMap<>();
    try{
      monitorid = Util.getProperty(props, "mid", monitorid + "");
      // The collection time is in epoch milliseconds, and doDataConversion uses it as the end of
      // the rate interval. A non-numeric "ct" throws here and goes to the catch below.
      collectionTime = Long.parseLong(Util.getProperty(props, "ct", System.currentTimeMillis()+""));
      // Has to run before getConnection because that method's failure paths write error attributes
      // onto rootNode.
      createDocument();
      String cc = getConnection(props);
      // null means the connection failed and getConnection has already written the error
      // attributes, so collection is skipped; "" means ping and hostInfo both succeeded.
      if(cc != null){
        try{
          // HashMap.get returns null for a monitor with no stored snapshot, and doDataConversion
          // then treats null as having no prior sample.
          oldData = lastCollectedData.get(monitorid);
        }catch (NullPointerException e){
          EUMLog.log(module,"Last collected data is null for MongoDB Monitor :"+monitorid);
        }catch (Exception e){
          EUMLog.log(module,"Exception while getting Last collected data for MongoDB MonitorID :"+monitorid);
        }
        getData(previous_value,oldData);
      }
    }catch(Exception exc){
      // Reached for failures that getConnection and the populate methods do not handle themselves,
      // such as a bad "ct" value.
      exc.printStackTrace();
      rootNode.setAttribute("script_availability","1");
      rootNode.setAttribute("script_responsetime","-1");
      rootNode.setAttribute("script_message",exc.getMessage());
      rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
      rootNode.setAttribute("custom_dc_error_code", "error");
      // A single generic code is used for every failure that reaches this catch; the more specific
      // codes 12401 and 12403 come only from getConnection.
      rootNode.setAttribute("error_code", String.valueOf(12400));
    }finally{
      // Only one of the two client fields is set per connection, depending on auth, so both are
      // checked.
      if(m != null) m.close();
      if(mongoClient != null) mongoClient.close();
    }
    // Runs after the finally so that the availability and responseTime mapping sees the final
    // script_availability value, including one written by the catch.
    setProperties(props);
    return getReponseInMap();
  }

  /**
   * Builds a fresh DOM document with a single "DC" root element. A failure is only printed, and
   * any field not yet reassigned keeps its value from the previous call.
   */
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

  /**
   * Returns "" when a client was opened and both ping and hostInfo succeeded, and null otherwise,
   * after writing script_availability "1", a message key or text, and an error code onto rootNode.
   * The port is parsed before the try blocks, so a missing or non-numeric "port" throws
   * NumberFormatException to the caller.
   */
  private String getConnection(Hashtable props){
    String hostName = (String) props.get("hostname");
    int port = Integer.parseInt((String) props.get("port"));
    try {
      // Authentication is used when "authreq" is exactly "Yes" or "true"; any other value, or no
      // value, opens an unauthenticated client.
      if(props.get("authreq") != null && (props.get("authreq").equals("Yes") || props.get("authreq").equals("true"))) {
        try {
          auth = true;
          String user = (String) props.get("username");
          String pass = (String) props.get("password");
          // A null password throws NullPointerException here, which the catch below reports as an
          // authentication failure.
          credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());
          // Creating the client is not the check that the server answers; the ping further down
          // is.
          mongoClient = getMongoClientConnection(props, hostName, port, auth);
          db = mongoClient.getDatabase("admin");
          db1 = mongoClient.getDatabase("admin");
        } catch (Exception e) {
          rootNode.setAttribute("script_availability","1");
          rootNode.setAttribute("script_responsetime","-1");
          rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
          rootNode.setAttribute("custom_dc_error_code", "error");
          rootNode.setAttribute("error_code", String.valueOf(12401));
          return null;
        }
      }else {
        // Without credentials the client is stored in m instead of mongoClient, and auth is set to
        // false so that later database lookups pick m.
        auth = false;
        try {
          m = getMongoClientConnection(props, hostName, port, auth);
          db = m.getDatabase("admin");
          db1 = m.getDatabase("admin");
        } catch (Exception e) {
          e.printStackTrace();
          rootNode.setAttribute("script_availability","1");
          rootNode.setAttribute("script_responsetime","-1");
          // Unlike the authenticated branch, this writes the raw exception text instead of a
          // message key, for example the "Unable to create the SSL context" text from a failed SSL
          // setup.
          rootNode.setAttribute("custom_dc_error_message",e.getMessage());
          rootNode.setAttribute("custom_dc_error_code", "error");
          rootNode.setAttribute("error_code", String.valueOf(12400));
          return null;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    String errMsg ="";
    try {
      // The response time spans both round trips. If ping and hostInfo together take 35 ms,
      // script_responsetime is "35".
      long currTime = System.currentTimeMillis();
      db.runCommand(new org.bson.Document("ping", 1));
      db.runCommand(new org.bson.Document("hostInfo", 1));
      long respTime = System.currentTimeMillis() - currTime;
      // script_availability "0" means reachable here; setProperties later derives the separate
      // "availability" attribute from it.
      rootNode.setAttribute("script_availability","0");
      rootNode.setAttribute("script_responsetime",respTime+"");
      return "";
    } catch (MongoException me) {
      error = me.getMessage();
      // Only timeouts are checked for SSL text. A handshake failure selects the first SSL key, any
      // other SSLException the second, and other timeouts fall through to the generic handling
      // below.
      if(me instanceof MongoTimeoutException){
        if(error.contains("SSLHandshakeException")){
          errMsg = "am.webclient.mongodb.host.ssl.text";
        }else if(error.contains("SSLException")){
          errMsg = "am.webclient.mongodb.host.ssl.text2";
        }
        // "".contains(errMsg) is true only for an empty errMsg, so this branch runs only when one
        // of the SSL keys was chosen. Unlike the generic path, it writes the key itself, not
        // FormatUtil.getString of it, with code 12403.
        if(!"".contains(errMsg)){
          rootNode.setAttribute("script_availability","1");
          rootNode.setAttribute("script_responsetime","-1");
          rootNode.setAttribute("custom_dc_error_message",errMsg);
          rootNode.setAttribute("custom_dc_error_code", "error");
          rootNode.setAttribute("error_code", String.valueOf(12403));
          return null;
        }
      }
      // The default key covers unreachable servers and other command failures. Only a
      // MongoCommandException carrying error 13 (Unauthorized) switches to the authentication key,
      // and both paths use code 12400.
      errMsg = "am.webclient.discovery.host.authentication.text2";
      if(me instanceof MongoCommandException && error.contains("Command failed with error 13 (Unauthorized)")){
        errMsg = "am.webclient.discovery.host.authentication.text";
      }
      me.printStackTrace();
      rootNode.setAttribute("script_availability","1");
      rootNode.setAttribute("script_responsetime","-1");
      rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString(errMsg));
      rootNode.setAttribute("custom_dc_error_code", "error");
      rootNode.setAttribute("error_code", String.valueOf(12400));
      return null;
    }
  }

  /**
   * Builds client settings for a single host, attaches the credential field when auth is true, and
   * adds TLS when "sslenabled" parses as true. Boolean.parseBoolean ignores case and treats null
   * as false. It returns a new client that the caller stores and closes; the client fields are not
   * set here.
   */
  public MongoClient getMongoClientConnection(Hashtable props,String hostName, int port, boolean auth){
    // This local variable hides the field of the same name, so the caller must assign the returned
    // client itself.
    MongoClient mongoClient = null;

    // The host list always holds exactly one ServerAddress built from the given host name and
    // port.
    MongoClientSettings.Builder settingsBuilder = MongoClientSettings.builder()
        .applyToClusterSettings(builder -> builder.hosts(Arrays.asList(new ServerAddress(hostName, port))));

    if(auth){
      // Reads the credential field, which the caller must set just before this call.
      settingsBuilder.credential(credential);
    }
    if(Boolean.parseBoolean((String)props.get("sslenabled"))){
      try{
        String keyStore = (String)props.get("keystore");
        String keyStorePassword = (String)props.get("keystorepassword");
        // The store type follows the am.fips.isEnabled system property: BCFKS when it is "true",
        // JKS otherwise. The same type is used for both the key store and the trust store.
        String keystoreType = Boolean.parseBoolean(System.getProperty("am.fips.isEnabled", "false")) ? "BCFKS" : "JKS";
        KeyStore ks = KeyStore.getInstance(keystoreType);
        // try-with-resources closes the file stream even when load fails, for example on a wrong
        // keystore password.
        try (FileInputStream ksIn = new FileInputStream(keyStore)) {
          ks.load(ksIn, keyStorePassword.toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyStorePassword.toCharArray());

        // The same keystore file is loaded a second time as the trust store, so the server's
        // certificate chain has to be verifiable from entries in that one file.
        KeyStore ts = KeyStore.getInstance(keystoreType);
        try (FileInputStream tsIn = new FileInputStream(keyStore)) {
          ts.load(tsIn, keyStorePassword.toCharArray());
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null as the SecureRandom makes the SSLContext use its default randomness source.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        settingsBuilder.applyToSslSettings(builder ->
            builder.enabled(true)
                .context(sslContext)
        );
      }catch(NoSuchAlgorithmException ne){
        ne.printStackTrace();
        EUMLog.log("MongoEUMDataCollector :: CheckAuthentication :: Error creating the ssl context due to this error: " + ne.getMessage());
        throw new IllegalStateException("Unable to create the SSL context", ne);
      }
      catch(Exception e){
        // Here the error attributes are written and the failure is rethrown, so no client is built
        // without the SSL context. rootNode must already exist when this path runs.
        e.printStackTrace();
        EUMLog.log("MongoEUMDataCollector :: CheckAuthentication :: Connection failed due to this Error: "+e.getMessage());
        rootNode.setAttribute("script_availability","1");
        rootNode.setAttribute("script_responsetime","-1");
        rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.mongodb.host.keystore.text"));
        rootNode.setAttribute("custom_dc_error_code", "error");
        rootNode.setAttribute("error_code", String.valueOf(12400));
        throw new IllegalStateException("Unable to create the SSL context", e);
      }
    }

    // Reached when SSL is off or its setup succeeded; every SSL failure has already thrown, so no
    // client is built without the requested TLS context.
    MongoClientSettings settings = settingsBuilder.build();
    mongoClient = MongoClients.create(settings);
    return mongoClient;
  }

  /**
   * Checks the connection and fills a result map with "authentication" set to passed or failed, an
   * "error" message on failure, "discovery" "true" and the identity props. When child discovery is
   * requested, it also writes "hosts" and, for a mongos, "shardReplHash" back into the caller's
   * props. Both clients are closed in the finally.
   */
  public HashMap discover(Hashtable props){
    try{
      HashMap returnProps = new HashMap();
      createDocument();
      String conn = getConnection(props);
      // Called right after getConnection so that availability, error message and error code from a
      // failed connection are copied into returnProps.
      setProperties(props,returnProps);
      if(conn == null){
        returnProps.put("authentication","failed");
        returnProps.put("error",rootNode.getAttribute("custom_dc_error_message"));
        return returnProps;
      }
      // A second ping, separate from the one in getConnection. getObject turns its JSON into a
      // Hashtable, and the cast below expects org.json to give "ok" as a BigDecimal.
      org.bson.Document ping = db.runCommand(new org.bson.Document("ping", 1));
      Hashtable pingHash = (Hashtable) getObject(ping.toJson());
      // An "ok" of 0 is reported as failed with an unable-to-connect message filled with the host
      // name and port strings from props.
      if(((BigDecimal) pingHash.get("ok")).doubleValue()==0){
        returnProps.put("authentication","failed");
        returnProps.put("error",FormatUtil.getString("am.webclient.discovery.unabletoconnect.message", new String[] {(String) props.get("hostname"),(String) props.get("port")}));
        return returnProps;
      }else{
        returnProps.put("authentication","passed");
        String discoverCluster = (String)props.get("discoverchildren");
        // Unlike authreq, this flag is matched case-insensitively, so "YES" and "True" also enable
        // child discovery.
        if("Yes".equalsIgnoreCase(discoverCluster) || "true".equalsIgnoreCase(discoverCluster)){
          org.bson.Document ss = db.runCommand(new org.bson.Document("serverStatus",1));
          // The raw serverStatus JSON is returned even when the process is neither mongod nor
          // mongos.
          returnProps.put("serverStatus", ss.toJson());
          Hashtable ssHash = (Hashtable) JSONUtil.getObject(ss.toJson());
          String process = (String) ssHash.get("process");
          EUMLog.log("inside discover children");
          // For a mongod, the replica set peers become the child hosts. ArrayList.remove(Object)
          // drops the first entry equal to "me", so hosts [a:1, b:2, c:3] with me a:1 gives [b:2,
          // c:3].
          if(process.equals("mongod")){
            Hashtable replHash = (Hashtable) ssHash.get("repl");
            if(replHash != null && replHash.get("hosts") != null){
              ArrayList hosts = (ArrayList) replHash.get("hosts");
              if(replHash.get("me")!=null){
                String me = (String) replHash.get("me");
                hosts.remove(me);
              }
              props.put("hosts",hosts);
            }
            // The shard strings in props are not used for a mongod, so they are removed to keep
            // them out of the caller's props.
            props.remove("listshards");
            props.remove("getShardMap");
          }else if(process.equals("mongos")){
            try{
              // Expects the caller to pass a listshards JSON string in props; remove both reads it
              // and takes it out. A missing value makes the parse below fail, which the catch only
              // logs.
              String ls = (String) props.remove("listshards");
              Hashtable lsHash = (Hashtable) JSONUtil.getObject(ls);
              EUMLog.log("lsHash = " + lsHash);
              HashMap<String, ArrayList> shardHash = new HashMap();
              ArrayList hosts = new ArrayList();
              ArrayList shards = (ArrayList) lsHash.get("shards");
              Iterator itt = shards.iterator();
              while(itt.hasNext()){
                Hashtable eachShard = (Hashtable) itt.next();
                EUMLog.log("eachShard = " + eachShard);
                String host = (String) eachShard.get("host");
                EUMLog.log("each host = " + host);
                // A shard host of the form "rs0/h1:1,h2:2" adds h1:1 and h2:2 to hosts and maps
                // rs0 to [h1:1, h2:2]. A host with no slash is added to hosts alone, with no
                // shardHash entry.
                int ind = host.indexOf("/");
                if(ind != -1){
                  String shname = host.substring(0,ind);
                  String rs = host.substring(ind+1);
                  String[] r1 = rs.split(",");
                  ArrayList replSet = new ArrayList();
                  int size = r1.length;
                  for(int i=0;i<size;i++){
                    hosts.add(r1[i]);
                    replSet.add(r1[i]);
                  }
                  shardHash.put(shname,replSet);
                }else hosts.add(host);
              }
              String gs = (String) props.remove("getShardMap");
              Hashtable gsHash = (Hashtable) JSONUtil.getObject(gs);
              EUMLog.log("gsHash = " + gsHash);
              Hashtable map = (Hashtable) gsHash.get("map");
              String config = (String) map.get("config");
              EUMLog.log("config = " + config);
              // The config server string from getShardMap's map.config is appended as one more
              // host entry, without splitting on commas.
              hosts.add(config);
              EUMLog.log("shardReplHash = " + shardHash);
              props.put("hosts",hosts);
              props.put("shardReplHash",shardHash);
            }catch (Exception e){
              e.printStackTrace();
              EUMLog.log("MongoEUMDataCollector issue in Mongos Message : "+e.getMessage()+", Host ="+props.get("hostname"),", Port ="+props.get("port"));
            }
          }
        }
        // Runs on every successful discovery, whatever the process type. On a server that rejects
        // the command, the failure is only logged and "listshards" is absent from the result.
        try{
          org.bson.Document ls = db.runCommand(new org.bson.Document("listshards",1));
          returnProps.put("listshards", ls.toJson());
        }catch (Exception e){
          e.printStackTrace();
          EUMLog.log("MongoEUMDataCollector issue in List Shards : "+e.getMessage()+", Host ="+props.get("hostname"),", Port ="+props.get("port"));
        }
        try{
          // Same pattern for getShardMap; its JSON, when present, is the shape the mongos branch
          // reads back through props.
          org.bson.Document gs = db.runCommand(new org.bson.Document("getShardMap",1));
          returnProps.put("getShardMap", gs.toJson());
        }catch (Exception e){
          e.printStackTrace();
          EUMLog.log("MongoEUMDataCollector issue in List Shards : "+e.getMessage()+", Host ="+props.get("hostname"),", Port ="+props.get("port"));
        }
      }
      return returnProps;
    }finally{
      if(m != null) m.close();
      if(mongoClient != null) mongoClient.close();
    }
  }

  /**
   * Delegates the whole check to a new PortDataCollector's discover with the given config.
   */
  private HashMap checkAvailability(Hashtable config){
    return new PortDataCollector().discover(config);
  }

  /**
   * Returns true only when the ping reply's "ok" equals 1. A non-numeric port, any connection or
   * command failure, or any other "ok" value gives false. Here only an "authreq" of exactly "Yes"
   * enables credentials, and the credential and mongoClient fields are overwritten as a side
   * effect.
   */
  public boolean checkConnection(String hostname, String port, Properties props) {
    int pp = 0;
    MongoClient m1;
    try {
      pp = Integer.parseInt(port);
      // m1 is assigned inside this try, and the catch returns, so m1 is definitely assigned when
      // the finally below reads it.
      m1 = null;
    } catch (NumberFormatException ex) {
      ex.printStackTrace();
      return false;
    }
    try {
      MongoDatabase db1 = null;
      if(props.get("authreq") != null && props.getProperty("authreq").equals("Yes")) {
        String user = props.getProperty("username");
        String pass = props.getProperty("password");
        auth = true;
        credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());
        mongoClient = getMongoClientConnection(props,hostname,pp,auth);
        db1 = mongoClient.getDatabase("admin");
      }else {
        auth = false;
        m1 = getMongoClientConnection(props,hostname,pp,auth);
        //Database set to admin as no other database is specified.
        db1 = m1.getDatabase("admin");
      }
      // Uses a local db1, not the field, so this check does not change the database that getData
      // would use.
      org.bson.Document ping = db1.runCommand(new org.bson.Document("ping", 1));
      Hashtable pingHash = (Hashtable) getObject(ping.toJson());
      if(((BigDecimal) pingHash.get("ok")).doubleValue()!=1){
        return false;
      }else return true;
    } catch (Exception ee) {
      ee.printStackTrace();
      return false;
    }finally{
      if(m1 != null) m1.close();
      if(mongoClient != null) mongoClient.close();
    }
  }

  /**
   * Strings starting with '{' become a Hashtable and strings starting with '[' become an
   * ArrayList; any other string is returned unchanged. A parse failure returns null. Leading
   * whitespace means neither bracket is seen, so the caller's Hashtable cast would fail.
   */
  private Object getObject(String jstr) {
    try {
      if (jstr.startsWith("{")) {
        return getObject(new JSONObject(jstr));
      } else if (jstr.startsWith("[")) {
        return getObject(new JSONArray(jstr));
      }
      return jstr;
    } catch (Exception exp) {
    }
    return null;
  }

  /**
   * Converts recursively: nested objects become Hashtables, arrays become ArrayLists, and scalars
   * stay as org.json parsed them. A JSON null arrives as JSONObject.NULL rather than null, so
   * Hashtable.put never receives a null value.
   */
  private Hashtable getObject(JSONObject jo) throws Exception {
    Hashtable ht = new Hashtable();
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
   * Keeps element order, so an index in the JSON array is the same index in the list.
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
   * Runs serverStatus and hostInfo, writes the header attributes, splits serverStatus into
   * sections and passes each one to its populate method, then adds oplog, index, database and
   * shard data. A failed command leaves an empty Hashtable, so every section lookup yields null
   * and the populate methods skip it. The probe snapshot comes last because it reads the raw
   * attributes written by the populate methods.
   */
  private void getData(HashMap<String,Double> previous_value,HashMap<String,Double> oldData){
    org.bson.Document ss = null;
    Hashtable ssHash = new Hashtable();
    try{
      ss = db.runCommand(new org.bson.Document("serverStatus",1));
      ssHash = (Hashtable) getObject(ss.toJson());
    }catch (Exception e){
      e.printStackTrace();
    }
    org.bson.Document hostInfo = null;
    Hashtable hostInfoHash = new Hashtable();
    try{
      hostInfo = db.runCommand(new org.bson.Document("hostInfo", 1));
      hostInfoHash = (Hashtable) getObject(hostInfo.toJson());
    }catch (Exception e){
      e.printStackTrace();
    }
    String host = "";
    // "4.0" is the fallback when serverStatus has no version, which also sends
    // populateIndexCounters and populateCursors down their newer-version paths.
    String version = "4.0";
    String process = "";
    if(ssHash.get("host") != null){
      host = (String) ssHash.get("host");
    }
    if(ssHash.get("version") != null){
      version = (String) ssHash.get("version");
    }
    // Reads single characters at positions 0 and 2: "4.4.6" gives major '4', minor '4' and version
    // "4.4". The comparisons further down compare characters, not numbers.
    char major = version.charAt(0);
    char minor = version.charAt(2);
    version = version.substring(0,3);
    if(ssHash.get("process") != null){
      process = (String) ssHash.get("process");
    }
    // Every process name containing "mongod" is grouped under "mongod"
    if(process != null && process.contains("mongod")) process = "mongod";
    Double uptime = -1.0;
    try {
      // localTime comes from the extended JSON date object, so the attribute holds the Hashtable's
      // toString rather than a formatted date. If it is missing, toString throws, and uptime is
      // not written while the attributes set before it remain.
      Hashtable localTime = (Hashtable) ssHash.get("localTime");
      if(ssHash.get("uptime") != null){
        // Uptime is kept to two decimals through twoDForm. It stays -1.0 when absent, and that
        // value is later passed to populatePageFaults as the divisor.
        uptime = ((BigDecimal) ssHash.get("uptime")).doubleValue();
        uptime = Double.valueOf(twoDForm.format(uptime));
      }
      rootNode.setAttribute("hostname", host );
      rootNode.setAttribute("version", version);
      if(ssHash.get("process") != null){
        rootNode.setAttribute("process", process);
      }
      if(ssHash.get("pid") != null){
        rootNode.setAttribute("pid",ssHash.get("pid").toString());
      }
      rootNode.setAttribute("localTime", localTime.toString());
      rootNode.setAttribute("uptime", uptime+"");
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Each section is null when serverStatus lacks it; every populate method except
    // populateCursors, which reads ssHash itself, checks for null first.
    Hashtable cacheHash = (ssHash.get("wiredTiger") != null) ? (Hashtable) ssHash.get("wiredTiger") : null;
    Hashtable operationHash = (ssHash.get("metrics") != null) ? (Hashtable) ssHash.get("metrics") : null;
    Hashtable locksHash = (ssHash.get("locks") != null) ? (Hashtable) ssHash.get("locks") : null;
    Hashtable opLatencyHash = (ssHash.get("opLatencies") != null) ? (Hashtable) ssHash.get("opLatencies") : null;
    Hashtable globalLockHash = (ssHash.get("globalLock") != null) ? (Hashtable) ssHash.get("globalLock") : null;
    Hashtable memHash = (ssHash.get("mem") != null) ? (Hashtable) ssHash.get("mem") : null;
    Hashtable extraHash = (ssHash.get("extra_info") != null) ? (Hashtable) ssHash.get("extra_info") : null;
    Hashtable connHash = (ssHash.get("connections") != null) ? (Hashtable) ssHash.get("connections") : null;
    Hashtable bgFlushHash = (ssHash.get("backgroundFlushing") != null) ? (Hashtable) ssHash.get("backgroundFlushing") : null;
    Hashtable networkHash = (ssHash.get("network") != null) ? (Hashtable) ssHash.get("network") : null;
    Hashtable opsHash = (ssHash.get("opcounters") != null) ? (Hashtable) ssHash.get("opcounters") : null;
    Hashtable assertsHash = (ssHash.get("asserts") != null) ? (Hashtable) ssHash.get("asserts") : null;
    Hashtable durHash = (ssHash.get("dur") != null) ? (Hashtable) ssHash.get("dur") : null;
    Hashtable replHash = (ssHash.get("repl") != null) ? (Hashtable) ssHash.get("repl") : null;
    Hashtable replOpsHash = (ssHash.get("opcountersRepl") != null) ? (Hashtable) ssHash.get("opcountersRepl") : null;
    Hashtable opshardHash = (ssHash.get("ops") != null) ? (Hashtable) ssHash.get("ops") : null;
    Hashtable indexHash = (ssHash.get("indexCounters")!= null)?(Hashtable)ssHash.get("indexCounters") : null;
    // The only value taken from hostInfo; populateMemoryUsage uses system.memSizeMB as the last
    // fallback for total memory.
    Hashtable systemHash = (hostInfoHash.get("system")!= null) ? (Hashtable) hostInfoHash.get("system") : null;

    populateCache(cacheHash);
    populateOperations(operationHash);

    populateLocks(locksHash);
    populateOpLatency(opLatencyHash);
    populateGlobalLock(globalLockHash);
    populateMemoryUsage(memHash, extraHash, systemHash);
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
    // Page faults per second are derived from the uptime read above rather than from the interval
    // between collections.
    populatePageFaults(extraHash, uptime);
    // Uses the normalized process name, so any process name containing "mongod" also reads the
    // oplog.
    if(process.contains("mongod")) getOplogDetails();
    //indexHash is read only for version 2.6 and above
    if((major > '2') || (major == '2' && minor >= '6'))
      populateIndexCounters(indexHash);

    // Runs for every process type; it writes a child TABULAR element rather than root attributes.
    populateDBStats();
    // Shard listing runs only for a mongos. A failure after some attributes are written leaves
    // those attributes in place and skips the rest.
    if(process.equals("mongos")) {
      try{
        org.bson.Document ls = db.runCommand(new org.bson.Document("listshards",1));
        Hashtable lsHash = (Hashtable) getObject(ls.toJson());
        StringBuffer hosts = new StringBuffer();
        hosts.append("[");
        ArrayList shards = (ArrayList) lsHash.get("shards");
        Iterator itt = shards.iterator();
        // count starts at 0 and grows once per shard, so two shards give a listShardCount of "2".
        int count = 0;
        while(itt.hasNext()){
          Hashtable eachShard = (Hashtable) itt.next();
          String h = (String) eachShard.get("host");
          // Each shard host is wrapped in braces. Shards "rs0/a:1,b:2" and "rs1/c:3" give
          // "[{rs0/a:1,b:2},{rs1/c:3}]", with the inner commas left as they are.
          hosts.append("{").append(h).append("}").append(",");
          count++;
        }
        // With no shards nothing was appended after "[", so no comma is removed and the result is
        // "[]".
        if(hosts.toString().endsWith(",")){
          hosts.deleteCharAt(hosts.length()-1);		//Removing the last comma
        }
        hosts.append("]");
        rootNode.setAttribute("sharding.listShards", hosts.toString());
        rootNode.setAttribute("listShardCount", Integer.toString(count));
        org.bson.Document gs = db.runCommand(new org.bson.Document("getShardMap",1));
        Hashtable gsHash = (Hashtable) getObject(gs.toJson());
        Hashtable map = (Hashtable) gsHash.get("map");
        String config = (String) map.get("config");
        rootNode.setAttribute("sharding.configServer", config);
      }catch (Exception e){
        e.printStackTrace();
      }
    }else{
      // Non-mongos servers always report zero shards so that the attribute is present.
      rootNode.setAttribute("listShardCount", "0");
    }
    // Snapshot and rate conversion run only in probe mode; otherwise the rate attributes keep
    // their "0" placeholders.
    if(ObjectHolder.isProbe()){
      // The snapshot is taken before conversion. doDataConversion overwrites only the rate
      // attributes and the .counter and page_faults_derived attributes, not the raw ones read
      // here.
      updateLastCollectedValue(previous_value);
      doDataConversion(oldData);
      // The static map is shared by all instances, and this replaces the previous snapshot for the
      // monitor id.
      lastCollectedData.put(monitorid,previous_value);
    }
  }

  /**
   * Parses the entry's string form, so Integer, Long and BigDecimal values all work: Integer 42
   * gives 42.0. It returns -1 when the key is absent or the text does not parse. table must not be
   * null; a null table throws NullPointerException to the caller's catch.
   */
  private double process(Hashtable table, String in) {
    double val = -1;
    if (table.get(in) != null) {
      try {
        val = Double.parseDouble(table.get(in)+"");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return val;
  }

  /**
   * Reads the wiredTiger cache section. Byte counts are cast to int and then divided by 1024*1024
   * as integers, so 268435456 bytes gives "256". A missing byte metric gives -1/1048576, which is
   * "0", while a missing page count gives "-1".
   */
  private void populateCache(Hashtable cacheHash) {
    try{
      Hashtable cache;
      if(cacheHash == null){
        return;
      }
      cache = (cacheHash.get("cache") != null) ? (Hashtable) cacheHash.get("cache") : null;

      if(cache != null){
        // Casting a double above Integer.MAX_VALUE to int saturates at 2147483647, so any byte
        // value beyond that gives 2047 here.
        rootNode.setAttribute("CacheMaxBytesConfigured", (int) process(cache, "maximum bytes configured")/(1024 * 1024) + "");
        rootNode.setAttribute("CacheCurrentBytes", (int) process(cache, "bytes currently in the cache")/(1024 * 1024) + "");
        rootNode.setAttribute("CacheDirtyBytes", (int) process(cache, "tracked dirty bytes in the cache")/ (1024*1024)+ "");
        rootNode.setAttribute("CacheDirtyPages", String.valueOf((int) process(cache, "tracked dirty pages in the cache")));
        rootNode.setAttribute("CachePagesRead", String.valueOf((int) process(cache, "pages read into cache")));
        rootNode.setAttribute("CachePagesWritten", String.valueOf((int) process(cache, "pages written from cache")));
        rootNode.setAttribute("CacheUnModifiedPagesEvicted", String.valueOf((int) process(cache, "unmodified pages evicted")));
        rootNode.setAttribute("CacheThreadsPage", String.valueOf((int) process(cache, "pages evicted by application threads")));
        rootNode.setAttribute("CacheBytesRead", (int) process(cache, "bytes read into cache")/ (1024*1024) + "");
        rootNode.setAttribute("CacheBytesWritten", (int) process(cache, "bytes written from cache")/(1024*1024) + "");
      }
    } catch (Exception exe){
      exe.printStackTrace();
    }
  }

  /**
   * Reads metrics.repl.buffer.count and two metrics.operation counters, each cast to long, with -1
   * for a missing key. Note that OperationOrder holds writeConflicts.
   */
  private void populateOperations(Hashtable operationHash) {
    try{
      Hashtable repl;
      Hashtable operation;

      if(operationHash == null) {
        return;
      }
      // Each subsection is optional; a missing one just leaves its attributes unwritten.
      repl = (operationHash.get("repl") != null) ? (Hashtable) operationHash.get("repl") : null;
      operation = (operationHash.get("operation") != null) ? (Hashtable) operationHash.get("operation") : null;

      if((repl != null)){
        Hashtable buffer = (repl.get("buffer") != null) ? (Hashtable) repl.get("buffer") : null;
        if(buffer != null){
          rootNode.setAttribute("ReplicationBufferCount", String.valueOf((long) process(buffer, "count")));
        }
      }
      if((operation != null)){
        rootNode.setAttribute("OperationScan", String.valueOf((long) process(operation, "scanAndOrder")));
        rootNode.setAttribute("OperationOrder", String.valueOf((long) process(operation, "writeConflicts")));
      }
    } catch (Exception exe){
      exe.printStackTrace();
    }}

  /**
   * Reads the read ("r") and write ("w") acquire counts for the Global and Database locks. Each
   * lock type needs both its section and its acquireCount to exist before its two attributes are
   * written.
   */
  private void populateLocks(Hashtable locksHash) {
    try {
      Hashtable globalLock;
      Hashtable databaseLock;
      if(locksHash == null){
        return;
      }
      globalLock = (locksHash.get("Global") != null) ? (Hashtable) locksHash.get("Global") : null;
      globalLock = globalLock != null ? ((globalLock.get("acquireCount") != null) ? (Hashtable) globalLock.get("acquireCount") : null) : null;
      databaseLock = (locksHash.get("Database") != null) ? (Hashtable) locksHash.get("Database") : null;
      databaseLock = databaseLock != null ? ((databaseLock.get("acquireCount") != null) ? (Hashtable) databaseLock.get("acquireCount") : null) : null;

      if (globalLock != null) {
        rootNode.setAttribute("GlobalReadLock", String.valueOf((long) process(globalLock, "r")));
        rootNode.setAttribute("GlobalWriteLock", String.valueOf((long) process(globalLock, "w")));
      }
      if (databaseLock != null) {
        rootNode.setAttribute("DatabaseReadLock", String.valueOf((long) process(databaseLock, "r")));
        rootNode.setAttribute("DatabaseWriteLock", String.valueOf((long) process(databaseLock, "w")));
      }
    } catch (Exception exe) {
      exe.printStackTrace();
    }}

  /**
   * Divides each latency by 3600000 and then by 1000, both times with long division. A latency of
   * 7,200,000,000 gives 2000 and then "2", and anything below 3,600,000,000 gives "0". A missing
   * reads or writes section makes process throw, and neither attribute is written.
   */
  private void populateOpLatency(Hashtable opLatencyHash) {
    try {
      Hashtable opLatencyRead;
      Hashtable opLatencyWrite;
      if(opLatencyHash == null){
        return;
      }
      opLatencyRead = (opLatencyHash.get("reads") != null) ? (Hashtable) opLatencyHash.get("reads") : null;
      opLatencyWrite = (opLatencyHash.get("writes") != null) ? (Hashtable) opLatencyHash.get("writes") : null;

      long opRead = (long) process(opLatencyRead, "latency")/3600000;
      long opWrite = (long) process(opLatencyWrite, "latency")/3600000;
      rootNode.setAttribute("OutputLatencyRead", opRead/1000 + "");
      rootNode.setAttribute("OutputLatencyWrite", opWrite/1000 + "");
    } catch (Exception exe) {
      exe.printStackTrace();
    }
  }

  /**
   * Reads the oplog size from collStats on local.oplog.rs and the first and last entries in
   * natural order. It writes their times, the configured size in MiB and the window between them
   * in seconds. Failures, for example on a server without an oplog, are logged and leave these
   * attributes unset.
   */
  private void getOplogDetails(){
    try {
      MongoDatabase localDb;
      // The "local" database is opened on the same client that getConnection stored, chosen by the
      // auth flag.
      if(auth) localDb = mongoClient.getDatabase("local");
      else localDb = m.getDatabase("local");
      // scale 1 makes collStats report sizes in bytes.
      org.bson.Document document = localDb.runCommand(new org.bson.Document("collStats", "oplog.rs").append("scale", 1).append("maxSize", 1));
      //Finding the First Log event
      org.bson.Document first = localDb.runCommand(new org.bson.Document("find", "oplog.rs").append("sort", new org.bson.Document("$natural", 1)).append("limit", 1));
      //Finding the Last log event
      org.bson.Document last = localDb.runCommand(new org.bson.Document("find", "oplog.rs").append("sort", new org.bson.Document("$natural", -1)).append("limit", 1));
      double logSizeMB = 0;
      // maxSize can arrive as a Double, Long or Integer, so each type is unboxed separately; any
      // other type fails the cast and goes to the catch.
      logSizeMB = document.get("maxSize") instanceof Double ? (Double)document.get("maxSize"):
          (document.get("maxSize") instanceof Long ? (Long)document.get("maxSize") : (Integer)document.get("maxSize"));
      // Converts bytes to MiB: 1073741824 bytes gives 1024, formatted below as "1024.00".
      logSizeMB = logSizeMB/1048576;
      // Each find returns its single entry as element 0 of cursor.firstBatch; an empty oplog makes
      // get(0) throw into the catch.
      org.bson.Document firstOplogEntry = first.get("cursor", org.bson.Document.class).getList("firstBatch", org.bson.Document.class).get(0);
      BsonTimestamp fts = firstOplogEntry.get("ts", BsonTimestamp.class);
      // Getting the last Document in the OpLog
      org.bson.Document lastOplogEntry = last.get("cursor", org.bson.Document.class).getList("firstBatch", org.bson.Document.class).get(0);
      BsonTimestamp lts = lastOplogEntry.get("ts", BsonTimestamp.class);

      // BsonTimestamp.getTime is whole seconds since the epoch.
      int tfirstseconds = fts.getTime();
      int tlastseconds = lts.getTime();
      // Finding the difference that would be the Log Window
      double timeDiff = tlastseconds-tfirstseconds ;
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss");
      // The 1000L literal keeps the multiplication in long; an int product of epoch seconds times
      // 1000 would overflow.
      Date result = new Date(tfirstseconds*1000L);
      // The offset is taken for the current instant in the JVM's zone and appended to both times,
      // in the +hhmm form that pattern "Z" produces.
      SimpleDateFormat sdf = new SimpleDateFormat("Z");
      sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
      String gmtOffset = sdf.format(new Date(System.currentTimeMillis()));
      rootNode.setAttribute("oplog_first_event_time", simpleDateFormat.format(result)+" GMT"+gmtOffset);
      result= new Date(tlastseconds*1000L);
      rootNode.setAttribute("oplog_last_event_time",simpleDateFormat.format(result)+" GMT"+gmtOffset);
      rootNode.setAttribute("configured_oplog_size",String.format("%.2f", logSizeMB));
      rootNode.setAttribute("log_length_start_to_end",timeDiff+" ");
    }catch (Exception e){
      e.printStackTrace();
      EUMLog.log("Error occured while fetching oplog details" + e.getMessage());
    }
  }

  /**
   * Stores collectionTime and each raw attribute under the same keys that doDataConversion reads.
   * The index counters and page_faults are stored as they are, since their derived values are
   * plain differences. What an absent attribute stores depends on
   * Util.fetchDoubleValueFromRootNode.
   */
  private void updateLastCollectedValue(HashMap<String, Double> previous_value){
    try {
      previous_value.put("prevCollectionTime", (double)collectionTime);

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
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Needs a non-empty snapshot with a nonzero prevCollectionTime; otherwise the "0" placeholders
   * stay. Each rate is the Util.getDiffDoubleValue result divided by the interval, or -1 when that
   * result is negative. For example, 60 s between runs with insertRaw 3800 then 5000 gives 1200/60
   * = 20.0.
   */
  private void doDataConversion(HashMap<String, Double> oldData){
    try{
      if(oldData!=null && !oldData.isEmpty()) {
        double prevCt = oldData.get("prevCollectionTime");
        if(prevCt != 0) {
          // The interval is in whole seconds by long division, so runs less than a second apart
          // give 0, and every rate becomes Infinity, or NaN when the difference is 0.
          long timeintervalSec = ((collectionTime - (long)prevCt) / 1000);
          double flushesRaw = Util.fetchDoubleValueFromRootNode(rootNode, "flushesRaw");
          double flushesDiff = Util.getDiffDoubleValue(flushesRaw, oldData.get("flushesRaw"));
          double numWritesPerSec = flushesDiff < 0 ? -1 : (flushesDiff / timeintervalSec);
          rootNode.setAttribute("NumWritesToDisk",numWritesPerSec+"");
          double bytesInRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesInRaw");
          double bytesInDiff = Util.getDiffDoubleValue(bytesInRaw, oldData.get("bytesInRaw"));
          double bytesInPerSec = bytesInDiff < 0 ? -1 : (bytesInDiff / timeintervalSec);
          rootNode.setAttribute("bytesIn", bytesInPerSec+"");
          double	bytesOutRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"bytesOutRaw");
          double	bytesOutDiff	=	Util.getDiffDoubleValue(bytesOutRaw,	oldData.get("bytesOutRaw"));
          double bytesOutPerSec	=	bytesOutDiff	<	0	?	-1	:	(bytesOutDiff	/	timeintervalSec);
          // The bytesOut rate replaces the 0 written for bytesOut by populateNetwork.
          rootNode.setAttribute("bytesOut",	bytesOutPerSec	+	"");
          double	numRequestsRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"numRequestsRaw");
          double	numRequestsDiff	=	Util.getDiffDoubleValue(numRequestsRaw,	oldData.get("numRequestsRaw"));
          double reqPerSec = numRequestsDiff < 0 ? -1 : (numRequestsDiff / timeintervalSec);
          rootNode.setAttribute("numRequests", reqPerSec+"");
          double	bytesRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"bytesRaw");
          double	bytesRawDiff	=	Util.getDiffDoubleValue(bytesRaw,	oldData.get("bytesRaw"));
          double	bytesPerSec	=	bytesRawDiff	<	0	?	-1	:	(bytesRawDiff	/	timeintervalSec);
          rootNode.setAttribute("bytes",	bytesPerSec	+	"");
          double	insertRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"insertRaw");
          double	insertDiff	=	Util.getDiffDoubleValue(insertRaw,	oldData.get("insertRaw"));
          double	insertPerSec	=	insertDiff	<	0	?	-1	:	(insertDiff	/	timeintervalSec);
          rootNode.setAttribute("insert",	insertPerSec	+	"");
          double	queryRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"queryRaw");
          double	queryDiff	=	Util.getDiffDoubleValue(queryRaw,	oldData.get("queryRaw"));
          double	queryPerSec	=	queryDiff	<	0	?	-1	:	(queryDiff	/	timeintervalSec);
          rootNode.setAttribute("query",	queryPerSec	+	"");
          double	updateRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"updateRaw");
          double	updateDiff	=	Util.getDiffDoubleValue(updateRaw,	oldData.get("updateRaw"));
          double	updatePerSec	=	updateDiff	<	0	?	-1	:	(updateDiff	/	timeintervalSec);
          rootNode.setAttribute("update",	updatePerSec	+	"");
          double	deleteRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"deleteRaw");
          double	deleteDiff	=	Util.getDiffDoubleValue(deleteRaw,	oldData.get("deleteRaw"));
          double	deletePerSec	=	deleteDiff	<	0	?	-1	:	(deleteDiff	/	timeintervalSec);
          rootNode.setAttribute("delete",	deletePerSec	+	"");
          double	commandRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"commandRaw");
          double	commandDiff	=	Util.getDiffDoubleValue(commandRaw,	oldData.get("commandRaw"));
          double	commandPerSec	=	commandDiff	<	0	?	-1	:	(commandDiff	/	timeintervalSec);
          rootNode.setAttribute("command",	commandPerSec	+	"");
          double	regularRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"regularRaw");
          double	regularDiff	=	Util.getDiffDoubleValue(regularRaw,	oldData.get("regularRaw"));
          double	regularPerSec	=	regularDiff	<	0	?	-1	:	(regularDiff	/	timeintervalSec);
          rootNode.setAttribute("regular",	regularPerSec	+	"");
          double	warningRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"warningRaw");
          double	warningDiff	=	Util.getDiffDoubleValue(warningRaw,	oldData.get("warningRaw"));
          double	warningPerSec	=	warningDiff	<	0	?	-1	:	(warningDiff	/	timeintervalSec);
          rootNode.setAttribute("warning",	warningPerSec	+	"");
          double	messageRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"messageRaw");
          double	messageDiff	=	Util.getDiffDoubleValue(messageRaw,	oldData.get("messageRaw"));
          double	messagePerSec	=	messageDiff	<	0	?	-1	:	(messageDiff	/	timeintervalSec);
          rootNode.setAttribute("message",	messagePerSec	+	"");
          double	userRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"userRaw");
          double	userDiff	=	Util.getDiffDoubleValue(userRaw,	oldData.get("userRaw"));
          double	userPerSec	=	userDiff	<	0	?	-1	:	(userDiff	/	timeintervalSec);
          rootNode.setAttribute("user",	userPerSec	+	"");
          double	rolloverRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"rolloverRaw");
          double	rolloverDiff	=	Util.getDiffDoubleValue(rolloverRaw,	oldData.get("rolloverRaw"));
          double	rolloverPerSec	=	rolloverDiff	<	0	?	-1	:	(rolloverDiff	/	timeintervalSec);
          rootNode.setAttribute("rollover",	rolloverPerSec	+	"");
          double	replinsertRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"repl.insertRaw");
          double	replinsertDiff	=	Util.getDiffDoubleValue(replinsertRaw,	oldData.get("repl.insertRaw"));
          double	replinsertPerSec	=	replinsertDiff	<	0	?	-1	:	(replinsertDiff	/	timeintervalSec);
          rootNode.setAttribute("repl.insert",	replinsertPerSec	+	"");
          double	replqueryRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"repl.queryRaw");
          double	replqueryDiff	=	Util.getDiffDoubleValue(replqueryRaw,	oldData.get("repl.queryRaw"));
          double	replqueryPerSec	=	replqueryDiff	<	0	?	-1	:	(replqueryDiff	/	timeintervalSec);
          rootNode.setAttribute("repl.query",	replqueryPerSec	+	"");
          double	replupdateRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"repl.updateRaw");
          double	replupdateDiff	=	Util.getDiffDoubleValue(replupdateRaw,	oldData.get("repl.updateRaw"));
          double	replupdatePerSec	=	replupdateDiff	<	0	?	-1	:	(replupdateDiff	/	timeintervalSec);
          rootNode.setAttribute("repl.update",	replupdatePerSec	+	"");
          double	repldeleteRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"repl.deleteRaw");
          double	repldeleteDiff	=	Util.getDiffDoubleValue(repldeleteRaw,	oldData.get("repl.deleteRaw"));
          double	repldeletePerSec	=	repldeleteDiff	<	0	?	-1	:	(repldeleteDiff	/	timeintervalSec);
          rootNode.setAttribute("repl.delete",	repldeletePerSec	+	"");
          double	replcommandRaw	=	Util.fetchDoubleValueFromRootNode(rootNode,	"repl.commandRaw");
          double	replcommandDiff	=	Util.getDiffDoubleValue(replcommandRaw,	oldData.get("repl.commandRaw"));
          double	replcommandPerSec	=	replcommandDiff	<	0	?	-1	:	(replcommandDiff	/	timeintervalSec);
          rootNode.setAttribute("repl.command",	replcommandPerSec	+	"");
          double shardnotShardedinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.insertRaw");
          double shardnotShardedinsertDiff = Util.getDiffDoubleValue(shardnotShardedinsertRaw, oldData.get("shard.notSharded.insertRaw"));
          double shardnotShardedinsertPerSec = shardnotShardedinsertDiff < 0 ? -1 : (shardnotShardedinsertDiff / timeintervalSec);
          rootNode.setAttribute("shard.notSharded.insert", shardnotShardedinsertPerSec+"");
          double shardnotShardedqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.queryRaw");
          double shardnotShardedqueryDiff = Util.getDiffDoubleValue(shardnotShardedqueryRaw, oldData.get("shard.notSharded.queryRaw"));
          double shardnotShardedqueryPerSec = shardnotShardedqueryDiff < 0 ? -1 : (shardnotShardedqueryDiff / timeintervalSec);
          rootNode.setAttribute("shard.notSharded.query", shardnotShardedqueryPerSec+"");
          double shardnotShardedupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.updateRaw");
          double shardnotShardedupdateDiff = Util.getDiffDoubleValue(shardnotShardedupdateRaw, oldData.get("shard.notSharded.updateRaw"));
          double shardnotShardedupdatePerSec = shardnotShardedupdateDiff < 0 ? -1 : (shardnotShardedupdateDiff / timeintervalSec);
          rootNode.setAttribute("shard.notSharded.update", shardnotShardedupdatePerSec+"");
          double shardnotShardeddeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.deleteRaw");
          double shardnotShardeddeleteDiff = Util.getDiffDoubleValue(shardnotShardeddeleteRaw, oldData.get("shard.notSharded.deleteRaw"));
          double shardnotShardeddeletePerSec = shardnotShardeddeleteDiff < 0 ? -1 : (shardnotShardeddeleteDiff / timeintervalSec);
          rootNode.setAttribute("shard.notSharded.delete", shardnotShardeddeletePerSec+"");
          double shardnotShardedcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.commandRaw");
          double shardnotShardedcommandDiff = Util.getDiffDoubleValue(shardnotShardedcommandRaw, oldData.get("shard.notSharded.commandRaw"));
          double shardnotShardedcommandPerSec = shardnotShardedcommandDiff < 0 ? -1 : (shardnotShardedcommandDiff / timeintervalSec);
          rootNode.setAttribute("shard.notSharded.command", shardnotShardedcommandPerSec+"");
          double shardshardedinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.insertRaw");
          double shardshardedinsertDiff = Util.getDiffDoubleValue(shardshardedinsertRaw, oldData.get("shard.sharded.insertRaw"));
          double shardshardedinsertPerSec = shardshardedinsertDiff < 0 ? -1 : (shardshardedinsertDiff / timeintervalSec);
          rootNode.setAttribute("shard.sharded.insert",	shardshardedinsertPerSec	+	"");
          double shardshardedqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.queryRaw");
          double shardshardedqueryDiff = Util.getDiffDoubleValue(shardshardedqueryRaw, oldData.get("shard.sharded.queryRaw"));
          double shardshardedqueryPerSec = shardshardedqueryDiff < 0 ? -1 : (shardshardedqueryDiff / timeintervalSec);
          rootNode.setAttribute("shard.sharded.query", shardshardedqueryPerSec+"");
          double shardshardedupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.updateRaw");
          double shardshardedupdateDiff = Util.getDiffDoubleValue(shardshardedupdateRaw, oldData.get("shard.sharded.updateRaw"));
          double shardshardedupdatePerSec = shardshardedupdateDiff < 0 ? -1 : (shardshardedupdateDiff / timeintervalSec);
          rootNode.setAttribute("shard.sharded.update", shardshardedupdatePerSec+"");
          double shardshardeddeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.deleteRaw");
          double shardshardeddeleteDiff = Util.getDiffDoubleValue(shardshardeddeleteRaw, oldData.get("shard.sharded.deleteRaw") );
          double shardshardeddeletePerSec = shardshardeddeleteDiff < 0 ? -1 : (shardshardeddeleteDiff / timeintervalSec);
          rootNode.setAttribute("shard.sharded.delete", shardshardeddeletePerSec+"");
          double shardshardedcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.commandRaw");
          double shardshardedcommandDiff = Util.getDiffDoubleValue(shardshardedcommandRaw, oldData.get("shard.sharded.commandRaw"));
          double shardshardedcommandPerSec = shardshardedcommandDiff < 0 ? -1 : (shardshardedcommandDiff / timeintervalSec);
          rootNode.setAttribute("shard.sharded.command", shardshardedcommandPerSec+"");
          // The index counters are written as plain differences, not per-second rates, and a
          // negative difference is kept instead of being replaced by -1.
          double indexCountersaccesses = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.accesses");
          double indexCountersaccessesDiff = Util.getDiffDoubleValue(indexCountersaccesses, oldData.get("indexCounters.accesses"));
          rootNode.setAttribute("indexCounters.accesses.counter", indexCountersaccessesDiff+"");
          double indexCountershits = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.hits");
          double indexCountershitsDiff = Util.getDiffDoubleValue(indexCountershits, oldData.get("indexCounters.hits"));
          rootNode.setAttribute("indexCounters.hits.counter", indexCountershitsDiff+"");
          double indexCountersmisses = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.misses");
          double indexCountersmissesDiff = Util.getDiffDoubleValue(indexCountersmisses, oldData.get("indexCounters.misses"));
          rootNode.setAttribute("indexCounters.misses.counter", indexCountersmissesDiff+"");
          // Replaces the "0" placeholder that populatePageFaults wrote with the change since the
          // previous run.
          double pagefaults = Util.fetchDoubleValueFromRootNode(rootNode, "page_faults");
          double pagefaultsDiff = Util.getDiffDoubleValue(pagefaults, oldData.get("page_faults"));
          rootNode.setAttribute("page_faults_derived", pagefaultsDiff+"");
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }}

  /**
   * Writes the raw extra_info.page_faults count and a "0" placeholder for its derived value. When
   * the count is positive it also writes faults per second of uptime: 900 faults over 3600 s gives
   * "0.25". With the -1.0 fallback uptime, that rate comes out negative.
   */
  private void populatePageFaults(Hashtable extraHash, Double uptime) {

    if(extraHash == null){
      return;
    }

    try{
      // A value that is not an Integer fails this cast and the catch skips all three attributes. A
      // missing value unboxes to null at the comparison below, after the first two attributes are
      // already written.
      Integer pagefault = (Integer)extraHash.get("page_faults");
      rootNode.setAttribute("page_faults", (pagefault)+"");
      rootNode.setAttribute("page_faults_derived", "0");
      if(pagefault > 0){
        double pagefaultpersec = pagefault/uptime;
        rootNode.setAttribute("page_faults_persec", (twoDForm.format(pagefaultpersec)));
      }
    }catch(Exception exc){
      exc.printStackTrace();
    }
  }

  /**
   * Converts globalLock totalTime and lockTime by dividing by 1,000,000 and rounding to two
   * decimals: 123456789 gives 123.46. It also writes the reader and writer counts of currentQueue
   * and activeClients. A missing currentQueue or activeClients throws before any attribute is
   * written.
   */
  private void populateGlobalLock(Hashtable globalLockHash) {
    if(globalLockHash == null){
      return;
    }

    try {
      Double totalTimeDouble = 0.0;
      Double lockTimeDouble= 0.0;
      try {
        // totalTime can arrive as a BigDecimal, Long or Integer. Any failure here leaves both
        // times at 0.0, and the queue and client counts are still written.
        totalTimeDouble = globalLockHash.get("totalTime") instanceof BigDecimal ?
            ((BigDecimal) globalLockHash.get("totalTime")).doubleValue() :
            (globalLockHash.get("totalTime") instanceof Long ? ((Long) globalLockHash.get("totalTime")).doubleValue() : ((Integer) globalLockHash.get("totalTime")).doubleValue());
        //lockTime may be absent from serverStatus
        if(globalLockHash.get("lockTime") != null){
          lockTimeDouble = globalLockHash.get("lockTime") instanceof BigDecimal ?
              ((BigDecimal) globalLockHash.get("lockTime")).doubleValue() :
              (globalLockHash.get("lockTime") instanceof Long ? ((Long) globalLockHash.get("lockTime")).doubleValue() : ((Integer) globalLockHash.get("lockTime")).doubleValue());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      Hashtable currQHash = (Hashtable) globalLockHash.get("currentQueue");
      Integer currQTotalInt = (Integer) currQHash.get("total");
      Integer currQReaderInt = (Integer) currQHash.get("readers");
      Integer currQWriterInt = (Integer) currQHash.get("writers");
      Hashtable activeClientsHash = (Hashtable) globalLockHash.get("activeClients");
      Integer activeCTotalInt = (Integer) activeClientsHash.get("total");
      Integer activeCReaderInt = (Integer) activeClientsHash.get("readers");
      Integer activeCWriterInt = (Integer) activeClientsHash.get("writers");
      double totalTime = totalTimeDouble;
      double lockTime = lockTimeDouble;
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
    } catch(Exception e) {
      e.printStackTrace();
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * Writes mem bits, resident, virtual and mapped, then total memory taken from extra_info.ramMB,
   * else mem.mapped, else hostInfo system.memSizeMB. When used and total are both positive it adds
   * free memory and percentages: used 512 of total 2048 gives 25.0 used and 75.0 free.
   */
  private void populateMemoryUsage(Hashtable memHash, Hashtable extraHash, Hashtable systemHash) {
    if(memHash == null){
      return;
    }
    try{
      // bits goes through process, so it is -1 when absent; the other three are cast directly, and
      // a missing one is written as the text "null".
      Integer usedBitsInt = (int) process(memHash, "bits");
      Integer usedMemInt = (Integer) memHash.get("resident");
      Integer usedVirtualMemInt = (Integer) memHash.get("virtual");
      Integer totalMemMappedInt = (Integer) memHash.get("mapped");

      rootNode.setAttribute("MemoryBits", usedBitsInt+"");
      rootNode.setAttribute("MemoryResident", usedMemInt+"");
      rootNode.setAttribute("MemoryVirtual", usedVirtualMemInt+"");
      rootNode.setAttribute("MemoryMapped", totalMemMappedInt+"");

      long totalMem = -1;
      // extraHash is dereferenced without a null check, so a serverStatus without extra_info
      // throws here and only the four Memory attributes above remain.
      if(extraHash.get("ramMB") != null){
        Integer totalMemInt = (Integer) extraHash.get("ramMB");
        totalMem = totalMemInt.longValue();
      }
      long usedMem = usedMemInt.longValue();
      long usedVirtualMem = usedVirtualMemInt.longValue();

      if(totalMem == -1 && totalMemMappedInt != null){
        totalMem = totalMemMappedInt.longValue();
      }

      if(totalMem == -1 && systemHash != null){
        Integer memSizeMB = (Integer) systemHash.get("memSizeMB");
        totalMem = memSizeMB.longValue();
      }

      double usedMemMB = -1;
      double usedVirtualMemMB = -1;
      double totalMemMB = -1;

      if(usedMem != -1) {
        // Formatting a whole number with "#.##" leaves it unchanged, so 512 becomes 512.0.
        usedMemMB = Double.valueOf(twoDForm.format(usedMem));
        rootNode.setAttribute("usedmemory", usedMemMB+"");
      }
      if(usedVirtualMem != -1) {
        usedVirtualMemMB = Double.valueOf(twoDForm.format(usedVirtualMem));
        rootNode.setAttribute("usedvirtualmemory", usedVirtualMemMB+"");
      }
      if(totalMem != -1) {
        totalMemMB = Double.valueOf(twoDForm.format(totalMem));
        rootNode.setAttribute("totalmemory", totalMemMB+"");
      }
      if(usedMemMB > 0 && totalMemMB>0) {
        rootNode.setAttribute("freememory", (totalMemMB-usedMemMB)+"");
        double usedMemInPer = 0;
        usedMemInPer = ((usedMemMB*100)/totalMemMB);
        usedMemInPer = Double.valueOf(twoDForm.format(usedMemInPer));
        double freeMemInPer = 100 - usedMemInPer;
        rootNode.setAttribute("usedmemoryinper", usedMemInPer+"");
        rootNode.setAttribute("freememoryinper", freeMemInPer+"");
      }
    } catch (Exception e) {
      EUMLog.log(e.getMessage());
    }

  }

  /**
   * Writes current and available connection counts; a missing or non-Integer value makes the catch
   * skip the rest.
   */
  private void populateConnections(Hashtable connHash) {
    if(connHash == null){
      return;
    }
    try{
      Integer usedConnInt = (Integer) connHash.get("current");
      Integer availConnInt = (Integer) connHash.get("available");

      rootNode.setAttribute("usedConnections", usedConnInt.intValue()+"");
      rootNode.setAttribute("availableConnections", availConnInt.intValue()+"");
    } catch (Exception e) {
      EUMLog.log(e.getMessage());
    }

  }

  /**
   * Reads backgroundFlushing. total_ms and last_ms are divided by 1000 with long division before
   * formatting, so 2500 gives "2.0" seconds under an attribute still named _ms, while average_ms
   * stays in milliseconds, rounded to two decimals. flushesRaw is the counter that
   * doDataConversion turns into NumWritesToDisk.
   */
  private void populateBackgroundFlush(Hashtable bgFlushHash) {
    if(bgFlushHash == null){
      return;
    }
    try{
      Integer flushesInt = (Integer) bgFlushHash.get("flushes");
      Integer totalMSInt = (Integer) bgFlushHash.get("total_ms");
      Double avgMSDouble = ((BigDecimal) bgFlushHash.get("average_ms")).doubleValue();
      Integer lastMSInt = (Integer) bgFlushHash.get("last_ms");
      Hashtable lastFinish = (Hashtable) bgFlushHash.get("last_finished");
      long totalMS = totalMSInt.longValue();
      double avgMS = avgMSDouble;
      long lastMS = lastMSInt.longValue();
      double totalTimeInSec = Double.valueOf(twoDForm.format(totalMS/1000));
      avgMS = Double.valueOf(twoDForm.format(avgMS));
      double lastTimeInSec = Double.valueOf(twoDForm.format(lastMS/1000));
      rootNode.setAttribute("flushesRaw", flushesInt.longValue()+"");
      rootNode.setAttribute("NumWritesToDisk", "0");
      rootNode.setAttribute("total_ms", totalTimeInSec+"");
      rootNode.setAttribute("average_ms", avgMS+"");
      rootNode.setAttribute("last_ms", lastTimeInSec+"");
      rootNode.setAttribute("last_finished", lastFinish.toString());
    } catch (Exception e) {
      EUMLog.log(e.getMessage());
    }

  }

  /**
   * Reads the open cursor total and the timed-out count. For servers up to 2.4 it uses the
   * top-level cursors section; otherwise it uses metrics.cursor, for example for version "3.6.3".
   * timedOut is read from whichever section was chosen.
   */
  private void populateCursors(Hashtable ssHash) {
    try{
      String version = "4.0";
      if(ssHash.get("version") != null){
        version = ssHash.get("version").toString();
      }
      char major = version.charAt(0);
      char minor = version.charAt(2);
      Integer totalOpenInt = -1;
      Integer timedOutInt = -1;
      Hashtable cursorsHash = (Hashtable) ssHash.get("cursors");
      // True when major is below '2', or when major is '2' and minor is at most '4'.
      if((major <= '2') && ((major != '2') || (minor <= '4'))){
        //Code for MongoDB version 2.4 and below
        totalOpenInt = (Integer) cursorsHash.get("totalOpen");
      }else{
        //Code for MongoDB version 2.6 and above
        Hashtable metrictable = (Hashtable) ssHash.get("metrics");
        cursorsHash = (Hashtable) metrictable.get("cursor");
        Hashtable openHash = (Hashtable) cursorsHash.get("open");
        totalOpenInt = (Integer) openHash.get("total");
      }
      try{

        // cursorTimeout and timedout carry the same value. A missing timedOut throws here, so
        // totalOpen is not written either.
        timedOutInt = (Integer) cursorsHash.get("timedOut");
        rootNode.setAttribute("cursorTimeout", timedOutInt.intValue()+"");

        rootNode.setAttribute("totalOpen", totalOpenInt.intValue()+"");
        rootNode.setAttribute("timedout", timedOutInt.intValue()+"");
      } catch (Exception e) {
        EUMLog.log(e.getMessage());
      }
    }catch(Exception ex){ex.printStackTrace();}
  }

  /**
   * Reads bytesOut, bytesIn and numRequests, accepting BigDecimal, Long or Integer values. If any
   * of them fails, all three are re-read by parsing the text between the first ("  and the first
   * "), in each value's string form. Raw values are written for doDataConversion, together with
   * "0" rate placeholders.
   */
  private void populateNetwork(Hashtable networkHash) {
    if(networkHash == null){
      return;
    }
    try{
      Double bytesOutInt = 0.0;
      Double bytesInInt = 0.0;
      Double numReqInt = 0.0;
      long bytesOut = 0;
      long bytesIn = 0;
      long numReq = 0;
      try{
        bytesOutInt = networkHash.get("bytesOut") instanceof BigDecimal ?
            ((BigDecimal) networkHash.get("bytesOut")).doubleValue() :
            (networkHash.get("bytesOut") instanceof Long ? ((Long) networkHash.get("bytesOut")).doubleValue() : ((Integer) networkHash.get("bytesOut")).doubleValue());
        bytesInInt = networkHash.get("bytesIn") instanceof BigDecimal ?
            ((BigDecimal) networkHash.get("bytesIn")).doubleValue() :
            (networkHash.get("bytesIn") instanceof Long ? ((Long) networkHash.get("bytesIn")).doubleValue() : ((Integer) networkHash.get("bytesIn")).doubleValue());
        numReqInt = networkHash.get("numRequests") instanceof BigDecimal ?
            ((BigDecimal) networkHash.get("numRequests")).doubleValue() :
            (networkHash.get("numRequests") instanceof Long ? ((Long) networkHash.get("numRequests")).doubleValue() : ((Integer) networkHash.get("numRequests")).doubleValue());
        bytesOut = bytesOutInt.longValue();
        bytesIn = bytesInInt.longValue();
        numReq = numReqInt.longValue();
      }catch (Exception ex){
        try{
          String s = networkHash.get("bytesOut").toString();
          bytesOut = Long.parseLong(s.substring(s.indexOf("(\"")+2,s.indexOf("\"),")));
          s = networkHash.get("bytesIn").toString();
          bytesIn = Long.parseLong(s.substring(s.indexOf("(\"")+2,s.indexOf("\"),")));
          s = networkHash.get("numRequests").toString();
          numReq = Long.parseLong(s.substring(s.indexOf("(\"")+2,s.indexOf("\"),")));
        }catch (Exception e){
          e.printStackTrace();
          EUMLog.log("Value of Bytes out =" + networkHash.get("bytesOut") + "Value of Bytes in =" + networkHash.get("bytesIn") + "Value of numRequests =" + networkHash.get("numRequests"));
        }
      }
      long bytes = -1;
      double bytesOutKB = -1;
      double bytesInKB = -1;
      double bytesKB = -1;
      if(bytesOut != -1) {
        // bytesOut/1024 is long division, so 10,000 bytes gives 9, stored as 9.0.
        bytesOutKB = bytesOut/1024;
        bytesOutKB = Double.valueOf(twoDForm.format(bytesOutKB));
        rootNode.setAttribute("bytesOutRaw", bytesOutKB+"");
        rootNode.setAttribute("bytesOut", "0");
        bytes = bytesOut;
      }
      if(bytesIn != -1) {
        bytesInKB = bytesIn/1024;
        bytesInKB = Double.valueOf(twoDForm.format(bytesInKB));
        rootNode.setAttribute("bytesInRaw", bytesInKB+"");
        rootNode.setAttribute("bytesIn", "0");
        // The total is summed in bytes before dividing, so 10,000 out and 5,000 in give bytesRaw
        // 14.0 while the two parts give 9.0 and 4.0.
        if(bytes != -1) bytes += bytesIn;
        else bytes = bytesIn;
      }
      if(bytes != -1) {
        bytesKB = bytes/1024;
        bytesKB = Double.valueOf(twoDForm.format(bytesKB));
        rootNode.setAttribute("bytesRaw", bytesKB+"");
        rootNode.setAttribute("bytes", "0");
      }
      if(numReq != -1) {
        // numRequestsRaw is written as a plain count, not converted to KiB.
        rootNode.setAttribute("numRequestsRaw", numReq+"");
        rootNode.setAttribute("numRequests", "0");
      }
    } catch (Exception e) {
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * Writes the five opcounters as raw values and sets their rate attributes to "0". An entry that
   * is missing or not an Integer makes the catch skip all ten attributes.
   */
  private void populateOpCounters(Hashtable opsHash) {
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
    } catch(Exception e) {
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * Maps the asserts fields msg to messageRaw and rollovers to rolloverRaw; the other three keep
   * their names. Rate placeholders are written the same way as for the opcounters.
   */
  private void populateAsserts(Hashtable assertsHash) {
    if(assertsHash == null){
      return;
    }
    try{
      Integer regularInt = (Integer) assertsHash.get("regular");
      Integer warningInt = (Integer) assertsHash.get("warning");
      Integer msgInt = (Integer) assertsHash.get("msg");
      Integer userInt = (Integer) assertsHash.get("user");
      Integer rollOverInt = (Integer) assertsHash.get("rollovers");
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
    } catch(Exception e) {
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * Reads the dur section: commit counts, MB values rounded to two decimals, and the timeMs
   * durations divided by 1000 with long division, so 1500 gives 1.0 seconds. The attribute key
   * writeToDatFilesMB is spelled as it stands. Any missing field skips the whole block.
   */
  private void populateDurability(Hashtable durHash) {
    if(durHash == null){
      return;
    }
    try{
      Integer commitsInt = (Integer) durHash.get("commits");
      Double journaledMBDouble = ((BigDecimal) durHash.get("journaledMB")).doubleValue();
      Double writeToDFDouble = ((BigDecimal) durHash.get("writeToDataFilesMB")).doubleValue();
      Double compressionDouble = ((BigDecimal) durHash.get("compression")).doubleValue();
      Integer commitsInWLockInt = (Integer) durHash.get("commitsInWriteLock");
      Integer earlyCommitsInt = (Integer) durHash.get("earlyCommits");
      Hashtable timeMSHash = (Hashtable) durHash.get("timeMs");
      Integer dtInt = (Integer) timeMSHash.get("dt");
      Integer prepLBInt = (Integer) timeMSHash.get("prepLogBuffer");
      Integer writeToJInt = (Integer) timeMSHash.get("writeToJournal");
      Integer writeToDFInt = (Integer) timeMSHash.get("writeToDataFiles");
      Integer remapPVInt = (Integer) timeMSHash.get("remapPrivateView");
      int commits = commitsInt;
      double journaledMB = Double.valueOf(twoDForm.format(journaledMBDouble));
      double writeToDF = Double.valueOf(twoDForm.format(writeToDFDouble));
      double compression = Double.valueOf(twoDForm.format(compressionDouble));
      int commitsInWLock = commitsInWLockInt;
      int earlyCommits = earlyCommitsInt;
      long dt = dtInt.longValue();
      long prepLogBuff = prepLBInt.longValue();
      long writeToJournal = writeToJInt.longValue();
      long writeToDataFile = writeToDFInt.longValue();
      long remapPrivateView = remapPVInt.longValue();
      double dtInSec = Double.valueOf(twoDForm.format(dt/1000));
      double prepLogBuffInSec = Double.valueOf(twoDForm.format(prepLogBuff/1000));
      double writeToJInSec = Double.valueOf(twoDForm.format(writeToJournal/1000));
      double writeToDFInSec = Double.valueOf(twoDForm.format(writeToDataFile/1000));
      double remapPVInSec = Double.valueOf(twoDForm.format(remapPrivateView/1000));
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
    } catch(Exception e) {
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * With no repl section it writes replicacount "0" and MongoClient "false". Otherwise it writes
   * the set name, role flags, primary, member hosts and this node from serverStatus, then reads
   * replSetGetStatus to report the primary's last write time and this node's replication lag.
   */
  private void populateReplications(Hashtable replHash) {
    if(replHash == null){
      rootNode.setAttribute("replicacount","0");
      rootNode.setAttribute("MongoClient","false");
      return;
    }
    rootNode.setAttribute("MongoClient","true");

    try {

      if(replHash.get("setName") != null){
        String name = (String) replHash.get("setName");
        rootNode.setAttribute("ReplicationName", name);
      }
      if(replHash.get("ismaster") != null){
        Boolean primary = (Boolean) replHash.get("ismaster");
        rootNode.setAttribute("IsMaster", primary.toString());
      }
      if(replHash.get("secondary") != null){
        Boolean secondary = (Boolean) replHash.get("secondary");
        rootNode.setAttribute("IsSecondary", secondary.toString());
      }
      if(replHash.get("primary") != null){
        String primary = (String) replHash.get("primary");
        rootNode.setAttribute("PrimaryNode", primary);
      }
      if(replHash.get("hosts") != null){
        ArrayList hosts = (ArrayList) replHash.get("hosts");
        rootNode.setAttribute("NodesinReplicaset", hosts.toString());
        // replicacount is written only when the hosts list exists, and counts every entry in it,
        // including this node.
        rootNode.setAttribute("replicacount",Integer.toString(hosts.size()));
      }
      if(replHash.get("me")!=null){
        String me = (String)replHash.get("me");
        rootNode.setAttribute("ThisNode", me);
      }
    } catch (Exception e) {
      EUMLog.log(e.getMessage());
    }
    try{
      org.bson.Document replStat = db.runCommand(new org.bson.Document("replSetGetStatus",1));
      Hashtable replStatHash = (Hashtable)getObject(replStat.toJson());
      // Optimes arrive as extended JSON, so each member's optime.ts is a Hashtable holding
      // $timestamp with its seconds under "t".
      ArrayList members = (ArrayList) replStatHash.get("members");
      if(members != null){
        // Lag is this node's optime behind the primary's, in seconds, both read against the
        // agent's clock. ReplicationLag is "0" only when this node's optime second equals the
        // primary's.
        long ctSecs = System.currentTimeMillis()/1000;
        long primaryts = -1;
        for(int i=0;i<members.size();i++){
          Hashtable mem = (Hashtable) members.get(i);
          String stateStr = (String) mem.get("stateStr");
          // Only the first member whose stateStr is "primary" (any case) is used. If none exists,
          // primaryts stays -1, PrimaryWriteTime shows the time for -1 s, and the lag loop is
          // skipped.
          if(stateStr == null || !stateStr.equalsIgnoreCase("primary")) continue;
          Hashtable optime = (Hashtable) mem.get("optime");
          Hashtable ts = (Hashtable) optime.get("ts");
          Hashtable ts2 = (Hashtable) ts.get("$timestamp");
          Integer ts1 = (Integer) ts2.get("t");
          primaryts = ts1.longValue();
          break;
        }
        Timestamp primaryWriteTime = new Timestamp(primaryts*1000);
        rootNode.setAttribute("PrimaryWriteTime", primaryWriteTime.toString());
        // getAttribute returns "" when ThisNode was never set, so no member name matches and
        // neither write time nor lag is written.
        String thisNode = rootNode.getAttribute("ThisNode");
        long p1 = ctSecs - primaryts;
        if(primaryts != -1){

          for(int i=0;i<members.size();i++){
            Hashtable mem = (Hashtable) members.get(i);
            String memName = (String) mem.get("name");
            String stateStr = (String) mem.get("stateStr");
            if(thisNode.equals(memName)){
              // The primary has no lag to itself, so both attributes are "-".
              if(stateStr != null && stateStr.equalsIgnoreCase("primary")){
                rootNode.setAttribute("ThisNodeWriteTime", "-");
                rootNode.setAttribute("ReplicationLag","-");
                break;
              }
              // Stays -1 when this member has no readable optime, which gives a write time of -1 s
              // and a large lag.
              long tslong = -1;
              try{
                Hashtable optime = (Hashtable) mem.get("optime");
                Hashtable ht = (Hashtable) optime.get("ts");
                Hashtable ts2 = (Hashtable) ht.get("$timestamp");
                Integer ts = (Integer) ts2.get("t");
                tslong = ts.longValue();
              }catch (Exception e){
                e.printStackTrace();
              }
              Timestamp tsp = new Timestamp(tslong*1000);
              rootNode.setAttribute("ThisNodeWriteTime", tsp.toString());
              long diff = ctSecs - tslong;
              if(diff == p1){
                rootNode.setAttribute("ReplicationLag","0");
              }else{
                // (diff - p1)/60 is long division, so lag is whole minutes: 150 s gives 2.0.
                double min = (diff - p1)/60;
                min = Double.valueOf(twoDForm.format(min));
                rootNode.setAttribute("ReplicationLag",min+"");
              }
            }
          }
        }
      }
    }catch (Exception e){
      EUMLog.log("MongoEUMDataCollector :: populateReplications :: Error while getting Replication details : "+e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Copies the accesses, hits and misses counters when present, each with a ".counter" placeholder
   * of "0" that doDataConversion replaces with the difference since the previous run. missRatio is
   * copied as a double.
   */
  private void populateIndexCounters(Hashtable opIndex) {
    if(opIndex == null) return;

    try {
      if(opIndex.get("accesses")!=null){
        rootNode.setAttribute("indexCounters.accesses", ((Integer)opIndex.get("accesses"))+"");
        rootNode.setAttribute("indexCounters.accesses.counter", "0");
      }
      if(opIndex.get("hits")!=null){
        rootNode.setAttribute("indexCounters.hits",((Integer)opIndex.get("hits"))+"");
        rootNode.setAttribute("indexCounters.hits.counter", "0");
      }
      if(opIndex.get("misses")!=null){
        rootNode.setAttribute("indexCounters.misses",((Integer)opIndex.get("misses"))+"");
        rootNode.setAttribute("indexCounters.misses.counter", "0");
      }
      if(opIndex.get("missRatio")!=null)
        rootNode.setAttribute("indexCounters.missRatio",((BigDecimal)opIndex.get("missRatio")).doubleValue()+"");
    }catch (Exception exc){
      exc.printStackTrace();
    }
  }

  /**
   * Same layout as populateOpCounters, read from opcountersRepl and written under "repl." keys.
   */
  private void populateReplOpCounters(Hashtable replOpsHash) {
    if(replOpsHash == null){
      return;
    }
    try{
      Integer insertInt = (Integer) replOpsHash.get("insert");
      Integer queryInt = (Integer) replOpsHash.get("query");
      Integer updateInt = (Integer) replOpsHash.get("update");
      Integer deleteInt = (Integer) replOpsHash.get("delete");
      Integer commandInt = (Integer) replOpsHash.get("command");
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
    } catch(Exception e) {
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * Reads the notSharded and sharded counters under ops; each group is written only when present,
   * and a failure in the first skips the second.
   */
  private void populateShardOpCounters(Hashtable opshardHash) {
    if(opshardHash == null){
      return;
    }
    try{
      Hashtable notShardedHash = (Hashtable) opshardHash.get("notSharded");
      Hashtable shardedHash = (Hashtable) opshardHash.get("sharded");
      // These zeros are overwritten before any use; each group reads its own five values.
      Integer insertInt = 0;
      Integer queryInt = 0;
      Integer updateInt = 0;
      Integer deleteInt = 0;
      Integer commandInt = 0;
      if(notShardedHash != null){
        insertInt = (Integer) notShardedHash.get("insert");
        queryInt = (Integer) notShardedHash.get("query");
        updateInt = (Integer) notShardedHash.get("update");
        deleteInt = (Integer) notShardedHash.get("delete");
        commandInt = (Integer) notShardedHash.get("command");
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
        insertInt = (Integer) shardedHash.get("insert");
        queryInt = (Integer) shardedHash.get("query");
        updateInt = (Integer) shardedHash.get("update");
        deleteInt = (Integer) shardedHash.get("delete");
        commandInt = (Integer) shardedHash.get("command");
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
    } catch(Exception e) {
      EUMLog.log(e.getMessage());
    }
  }

  /**
   * Adds a TABULAR element named DBStatistics whose first row holds eight column headers, then one
   * row per database from listDatabases. The header row is appended first, so a listDatabases
   * failure leaves a table with only headers.
   */
  private void populateDBStats(){
    try{
      Element tabularNode = doc.createElement("TABULAR");
      tabularNode.setAttribute("tableName", "DBStatistics");
      rootNode.appendChild(tabularNode);
      Element row = doc.createElement("Row");
      addRowElement(row,"Database Name");
      addRowElement(row,"Collections");
      addRowElement(row,"Objects");
      addRowElement(row,"AvgObjSize");
      addRowElement(row,"DataSize");
      addRowElement(row,"Indexes");
      addRowElement(row,"IndexSize");
      addRowElement(row,"FileSize");
      tabularNode.appendChild(row);

      // Uses db1; each database's own statistics are read in populateEachDBInfo on the client
      // selected by auth.
      org.bson.Document dbases = db1.runCommand(new org.bson.Document("listDatabases", 1));
      Hashtable dbtable = (Hashtable)getObject(dbases.toJson());
      ArrayList dblist = (ArrayList)dbtable.get("databases");
      Iterator itt = dblist.iterator();
      while(itt.hasNext()){
        Hashtable eachDB = (Hashtable) itt.next();
        String name = (String) eachDB.get("name");
        populateEachDBInfo(name,tabularNode);
      }

    }catch (Exception exc){
      exc.printStackTrace();
    }
  }

  /**
   * Runs dbstats on one database and appends a row whose eight values follow the header order.
   * Missing counts become "-1". dataSize and fileSize are converted from bytes to MiB, while
   * indexSize is divided only by 1024. 5242880 bytes of data gives "5", and 1572864 gives "1.5".
   * The row is appended only after every value is read, so a failing database is logged and left
   * out while the others remain.
   */
  private void populateEachDBInfo(String dbname, Element tabularNode) {

    try{
      Element row = doc.createElement("Row");
      MongoDatabase dbcon = null;
      if(auth){
        dbcon = mongoClient.getDatabase(dbname);
      }else	dbcon = m.getDatabase(dbname);
      org.bson.Document dbstat = dbcon.runCommand(new org.bson.Document("dbstats", 1));		//Get DB Statistics
      Hashtable eachDB = (Hashtable)getObject(dbstat.toJson());
      String numColl = eachDB.get("collections")!=null?String.valueOf(eachDB.get("collections")):"-1";
      String object = eachDB.get("objects")!=null?String.valueOf(eachDB.get("objects")):"-1";
      String avgobjsize = eachDB.get("avgObjSize")!=null?String.valueOf(eachDB.get("avgObjSize")):"-1";
      Double dsizeL = eachDB.get("dataSize")!=null ? (eachDB.get("dataSize") instanceof BigDecimal ?
          ((BigDecimal) eachDB.get("dataSize")).doubleValue() :
          (eachDB.get("dataSize") instanceof Long ? ((Long) eachDB.get("dataSize")).doubleValue() : ((Integer) eachDB.get("dataSize")).doubleValue())):0;
      String dsize = twoDecPer.format(dsizeL/1048576);
      String index = eachDB.get("indexes")!=null?String.valueOf(eachDB.get("indexes")):"-1";
      Double indexsizeL = eachDB.get("indexSize")!=null ? (eachDB.get("indexSize") instanceof BigDecimal ?
          ((BigDecimal) eachDB.get("indexSize")).doubleValue() :
          (eachDB.get("indexSize") instanceof Long ? ((Long) eachDB.get("indexSize")).doubleValue() : ((Integer) eachDB.get("indexSize")).doubleValue())):0;
      // indexSize is divided by 1024, not 1048576, so this column is in KiB while the data and
      // file columns are in MiB.
      String indexsize = twoDecPer.format(indexsizeL/1024);
      Double filesizeL = -1.0;
      if(eachDB.get("fileSize")!=null)
        filesizeL = (eachDB.get("fileSize") instanceof BigDecimal ?
            ((BigDecimal) eachDB.get("fileSize")).doubleValue() :
            (eachDB.get("fileSize") instanceof Long ? ((Long) eachDB.get("fileSize")).doubleValue() : ((Integer) eachDB.get("fileSize")).doubleValue()));
      String filesize = twoDecPer.format(filesizeL/1048576);

      addRowElement(row,dbname);
      addRowElement(row,numColl);
      addRowElement(row,object);
      addRowElement(row,avgobjsize);
      addRowElement(row,dsize);
      addRowElement(row,index);
      addRowElement(row,indexsize);
      addRowElement(row,filesize);

      tabularNode.appendChild(row);
    }catch (Exception dbexc){
      EUMLog.log("Unable to get DB Statistics for database "+dbname +", Message ="+dbexc.getMessage());
      dbexc.printStackTrace();
    }
  }

  /**
   * Wraps the text in a Value element under the given row; the serializer escapes special
   * characters when the document is written out.
   */
  protected void addRowElement(Element row,String text){
    Element value = doc.createElement("Value");
    Text col = doc.createTextNode(text);
    value.appendChild(col);
    row.appendChild(value);
  }


  /**
   * When the agent.probe system property is "true" (any case), Util.formatTabularData runs on the
   * document first. The document is then serialized with indentation through the transformer
   * factory from SecurityUtil. On failure, whatever reached the writer is returned, possibly an
   * empty string.
   */
  private String getReponseInXml() {
    StringWriter sw = new StringWriter();
    try {
      String isProbe = System.getProperty("agent.probe");
      if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
        Util.formatTabularData(doc);
      }
      TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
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
   * Serializes the current document into the shared mongoMap and returns that same map.
   */
  private HashMap<String, String> getReponseInMap() {
    mongoMap.put("xmlResponse", getReponseInXml());
    return mongoMap;
  }

  /**
   * Copies mid, locid, ct and mt from props onto the root as strings, derives "availability" from
   * script_availability, and copies the response time. A non-String prop value fails the cast, and
   * the catch skips the attributes that follow.
   */
  private void setProperties(Hashtable props){
    try{
      if(props.containsKey("mid")){
        rootNode.setAttribute("mid", (String)props.get("mid"));
      }
      if(props.containsKey("locid")){
        rootNode.setAttribute("locid", (String)props.get("locid"));
      }
      if(props.containsKey("ct")){
        rootNode.setAttribute("ct", (String)props.get("ct"));
      }
      if(props.containsKey("mt")){
        rootNode.setAttribute("mt", (String)props.get("mt"));
      }
      if(rootNode.hasAttribute("script_availability")){
        rootNode.setAttribute("availability",rootNode.getAttribute("script_availability") == "1" ? "0" : "1");
      }
      if(rootNode.hasAttribute("script_responsetime")){
        rootNode.setAttribute("responseTime",rootNode.getAttribute("script_responsetime"));
      }

    }catch(Exception e){e.printStackTrace();}
  }

  /**
   * The discovery variant puts the same identity props into the result map, adds the error message
   * and code left by getConnection when present, and always sets "discovery" to "true".
   */
  private void setProperties(Hashtable props, HashMap returnprops){
    try{
      if(props.containsKey("mid")){
        returnprops.put("mid", (String)props.get("mid"));
      }
      if(props.containsKey("locid")){
        returnprops.put("locid", (String)props.get("locid"));
      }
      if(props.containsKey("ct")){
        returnprops.put("ct", (String)props.get("ct"));
      }
      if(props.containsKey("mt")){
        returnprops.put("mt", (String)props.get("mt"));
      }
      if(rootNode.hasAttribute("script_availability")){
        returnprops.put("availability", rootNode.getAttribute("script_availability") == "1" ? "0" : "1");
      }
      if(rootNode.hasAttribute("custom_dc_error_message")){
        returnprops.put("custom_dc_error_message",rootNode.getAttribute("custom_dc_error_message"));
      }
      if(rootNode.hasAttribute("error_code")){
        returnprops.put("error_code",rootNode.getAttribute("error_code"));
      }
      returnprops.put("discovery","true");
    }catch(Exception e){e.printStackTrace();}
  }

}
