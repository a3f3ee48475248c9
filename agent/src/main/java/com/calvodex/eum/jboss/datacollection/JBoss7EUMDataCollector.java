/*
 * Collects health and performance data from a JBoss or WildFly server through its HTTP management
 * API and writes it as attributes and TABULAR tables on an XML DOM rooted at a DC element.
 * startDatacollection drives a run in a fixed order. gethostURL turns the monitor properties into
 * the management URL and picks standalone, host-controller or domain-controller mode.
 * CheckServerStatus builds the HTTP connection and checks reply, credentials, launch type and host
 * state. getData then reads configuration and, except for a domain controller, memory, web,
 * transaction, datasource, JMS and deployment metrics, all through getJsonResponse, which turns
 * any failure into an empty string or a no-data JSON value so readers skip what is missing.
 */
package com.calvodex.eum.jboss.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every method of an instance writes into the single DOM built by the constructor, so attributes
 * and tables from all readers land in the same document. startDatacollection hands that document
 * to Util.getReponseInMap. The fields mgtUrl, the mode flags and httpConnection must be set, in
 * that order, before any reader runs.
 */
public class JBoss7EUMDataCollector implements DataCollectorInterface {

    /**
     * Handed with doc to Util.getReponseInMap on both the success and the error path of
     * startDatacollection, then returned to the caller.
     */
    private HashMap<String, String> jbossMap = new HashMap<>();
    /**
     * Gates the logData call at the end of each metric reader, which logs the recursive management
     * resource for that area. It starts false, and the dump requests run only when it is true.
     */
    private boolean dumpLog = false;
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    /**
     * Created once in createDocument. Every reader adds attributes or TABULAR children to
     * rootNode. If createDocument failed, both stay null and the first setAttribute throws.
     */
    private Document doc;
    private Element rootNode;
    private String mgtUrl = "";
    private String host = "";
    /**
     * Set in setURLDataConnection with Boolean.parseBoolean, so anything but a case-insensitive
     * "true", including a missing property, means no proxy.
     */
    private boolean isProxyRequired = false;
    /**
     * Taken from the HostController, DomainController and ServerName properties in gethostURL.
     * HostController and ServerName default to "" when absent, and whether both are non-empty
     * decides between host-controller and domain-controller mode.
     */
    private String hostCtrlName = "";
    private String domainCtrlName = "";
    private String serverName = "";
    /**
     * Mode flags, set only by gethostURL and only ever to true there. isDomain follows LaunchType
     * "domain". Then exactly one of isHostController (host controller and server name both given)
     * or isDomainController (otherwise) is set.
     */
    private boolean isDomain = false;
    private boolean isDomainController = false;
    private boolean isHostController = false;
    /**
     * Fallback maxPoolSize when the max-pool-size read returns empty text, which getJsonResponse
     * does for a failed or undefined read.
     */
    private final int default_POOL_SIZE = 20;
    /**
     * Header rows of the TABULAR tables. Each value array passed to Util.addRowElement for a table
     * must follow the same order and count. For example, the memory rows give eight values for
     * these eight names, with UsedPer and FreePer as "0" and cid as "".
     */
    private final String[] columnNames_MemoryUsage = {"Type", "HeapUsed","HeapFree","Committed","Maximum","UsedPer","FreePer","cid"};
    private final String[] columnNames_WEB = {"Name", "RequestCount","ErrorCount","MaxTime","ProcessingTime","BytesSent","BytesReceived","BytesReceivedPerSecond","BytesSentPerSecond","RequestCountDiff","ErrorCountDiff","ProcessingTimeDiff","RequestsFailedPercentage","cid"};
    private final String[] columnNames_JDBC = {"Name", "AvailableCount","InUseConnectionCount","ConnectionCreatedCount","ConnectionDestroyedCount","MaxUsedCount","TimedOut","IdleTimeoutMinutes","CurrentSize","HitCount","MissCount","MaxPoolSize","HitCountDiff","MissCountDiff","HitRatio","ActivePercentage","MaxUsedPercentage","TotalBlockingTime","TotalCreationTime","WaitCount","cid"};
    private final String[] columnNames_JMSQueue = {"Name", "MessagesCount","InDelivery","MessagesAdded","MessagesScheduled","ConsumerCount","IsPaused","DeliveringPercentage","cid"};
    private final String[] columnNames_JMSTopic = {"Name", "MessagesCount","InDelivery","MessagesAdded","DurableMessagesCount","NonDurableMessagesCount","Subscriptions","DurableSubscribersCount","NonDurableSubscribersCount","DeliveringPercentage","DurableMessages","NonDurableMessages","cid"};
    private final String[] columnNames_WEBAPP = {"Name", "Enabled","RuntimeName","Context","Status", "SubDeployments","Servlets","Created","Active","Expired","Rejected","Duplicates","AvgSessionAlive","CreatedDiff","ExpiredDiff","RejectedDiff","DuplicatedDiff","cid"};
    private final String[] columnNames_JPA = {"Name","SessionsOpened","SessionsClosed","ConnectionsRequested","CompletedTransactions","SuccessfulTransactions","QueryCached","QueryCacheHits","QueryCacheMissed","QueryExecuted","ExecMaxTime","SlowQuery","SecondlevelCached","SecondlevelHits","SecondlevelMissed","StatisticsEnabled","SessionOpenedDiff","SessionClosedDiff","ConnectionsDiff","CompletedDiff","SuccessfulDiff","PutCountDiff","HitCountDiff","MissCountDiff","QueryExecutionCountDiff","SecondlevelPutCount","SecondlevelHitCount","SecondlevelMissCount","PercentageClosed","TransSucceededPercentage","QueryCachehitRatio","SecondLevelHitRatio","cid"};
    private final String[] columnNames_EJB ={"Name","EJB","WebModule","Type","CreateCount","RemoveCount","PassiveCount","MessageCount","ReadyCount","MethodReadyCount","PooledCount","cid"};
    private final String[] columnNames_SERVLET ={"Name","Servlet","WebModule","InvocationTotalCount","ExecutionTimeTotal","ExecutionTimeHigh","ExecutionTimeLow","ExecutionTimeAverage","cid"};

    /**
     * The DCComponents entry of the run properties, stored just before getData.
     * getDeploymentMetrics unboxes its "EJB" and "SERVLET" entries as Boolean. Both must be
     * present Boolean values, or that reader stops at its first check and its catch logs the
     * failure.
     */
    private Properties dcComponents = null;
    /**
     * Built by setURLDataConnection from the host, port, SSL, proxy and credential properties.
     * While it is null, getJsonResponse returns its failure value without sending a request.
     */
    private HttpConnection5 httpConnection = null;
    /**
     * Holds the last response only; every request overwrites it, so each caller reads status and
     * body right after its own Get.
     */
    private Response httpResponse = null;
    private String baseUrl = "";

    /**
     * Builds the DOM up front, so the error paths of startDatacollection, CheckServerStatus and
     * CheckAuthentication can write to rootNode even when nothing was collected.
     */
    public JBoss7EUMDataCollector() {
        createDocument();
    }

    /**
     * Creates an empty document whose single root element DC receives all collected attributes and
     * tables. Exceptions are only printed, which leaves doc and rootNode null.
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

    //Get Host URL--read props
    public String gethostURL(Properties returnProps) {
        // Returns the management URL of the monitored target. As side effects it sets mgtUrl, the
        // three name fields, the mode flags and the root attributes ct, mid, mt, locid and
        // availability. For a domain host controller with hostCtrlName "hc1" and serverName "s1"
        // the result is mgtUrl + "/host/hc1/server/s1". For a domain controller it is mgtUrl +
        // "/host/" + domainCtrlName, and for standalone it is mgtUrl alone.
        String host = "";
        String port = "";
        String serverPath = "";
        String hostPath = "";
        String sslenabled = "false";
        host = returnProps.getProperty("host");
        port = returnProps.getProperty("port");
        domainCtrlName = returnProps.getProperty("DomainController");
        hostCtrlName = (returnProps.getProperty("HostController") != null) ? returnProps.getProperty("HostController") : "";
        serverName = (returnProps.getProperty("ServerName") != null) ? returnProps.getProperty("ServerName") : "";
        sslenabled = returnProps.getProperty("sslenabled");
        // ct, mid, mt and locid are read with get().toString(), so each must be present. A missing
        // one throws NullPointerException, which startDatacollection catches and reports as a
        // failed collection with error_code 25010.
        String ct  = returnProps.get("ct").toString();
        rootNode.setAttribute("ct", ct);
        rootNode.setAttribute("mid", returnProps.get("mid").toString());
        rootNode.setAttribute("mt", returnProps.get("mt").toString());
        rootNode.setAttribute("locid", returnProps.get("locid").toString());
        // availability starts at "1". The failure branches of CheckServerStatus and the catch in
        // startDatacollection overwrite it with "0".
        rootNode.setAttribute("availability", "1");
        mgtUrl = "http://" + host + ":" + port + "/management";
        // Only the exact text "true" switches mgtUrl to https. Requests go through httpConnection,
        // whose scheme setURLDataConnection picks with Boolean.parseBoolean. Here the scheme only
        // shows in log text, because getJsonResponse keeps just the path from /management on.
        if ("true".equals(sslenabled)) {
            mgtUrl = "https://" + host + ":" + port + "/management";
        }

        // LaunchType "domain" in any letter case selects domain mode. Any other value, including
        // null, leaves standalone mode, where no path is appended.
        if ("domain".equalsIgnoreCase(returnProps.getProperty("LaunchType"))) {
            isDomain = true;
        }

        if (isDomain) {
            // HostController and ServerName must both be non-empty to address one managed server.
            // Otherwise the target is the domain controller host named by domainCtrlName.
            if ((!"".equalsIgnoreCase(hostCtrlName)) && (!"".equalsIgnoreCase(serverName))) {
                isHostController = true;
                serverPath = "/host/" + hostCtrlName + "/server/" + serverName;
            } else {
                isDomainController = true;
                serverPath = "/host/" + domainCtrlName;
            }
        }
        EUMLog.log("DEBUG","JBOSS7 gethostURL :: " +mgtUrl + serverPath);
        return mgtUrl + serverPath;
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
        // Entry point of a collection run. It resolves the target URL and runs CheckServerStatus,
        // which writes availability and error attributes itself, and collects metrics only when
        // that returns true. Any exception not caught by the helpers replaces the outcome with
        // availability "0", error_code 25010 and a localized failure message that carries the
        // exception text.
        Properties jbProps = null;
        boolean isServerUp = false;
        try {
            // The Hashtable must really be a Properties instance, because the helpers read it with
            // getProperty. Any other Hashtable fails this cast and ends in the catch below.
            jbProps = (Properties) props;
            String jbossUrl = gethostURL(jbProps);
            isServerUp = CheckServerStatus(jbossUrl, jbProps);
            if (isServerUp) {
                // Stored only when the server is up, because only getDeploymentMetrics, reached
                // through getData, reads it.
                dcComponents = (Properties) props.get("DCComponents");				
                getData();
            }
            // Runs whether or not metrics were collected, so a down server still yields the
            // availability and error attributes that CheckServerStatus wrote.
            Util.getReponseInMap(doc, jbossMap);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = FormatUtil.getString("jboss.datacollection.failed", new String[]{e.getMessage(), ""});

            Util.setErrorMsg(rootNode, "0", "-1", errorMsg, errorMsg, "error");
            rootNode.setAttribute("availability", "0");
            rootNode.setAttribute("error_code", String.valueOf(25010));
            Util.getReponseInMap(doc, jbossMap);
        }
        return jbossMap;
    }

    /**
     * Checks a monitor configuration and returns a Properties result with authentication "passed"
     * or "failed", availability, ConnectionTime in milliseconds (or -1 when no response arrived)
     * and, on failure, an error text. It first tests the management root for an HTTP error status,
     * then compares the server's launch-type with the configured LaunchType. When isFromDiscovery
     * is "true", it adds DeepDiscoveryProps with the datasource connection URLs. It also sets
     * error_code on rootNode for each failure.
     */
    public Properties CheckAuthentication(Properties props) {
        String host = "";
        String user = "";
        String pass = "";
        String port = "";
        String sslenabled = "false";
        long connectiontime = -1;
        host = props.getProperty("host");
        user = props.getProperty("username");
        port = props.getProperty("port");
        sslenabled = props.getProperty("sslenabled");
        Properties propsAt = new Properties();
        try {
            // Used only for the launch-type query and the discovery read. The first probe below
            // requests "/management" directly on the connection.
            String url = "http://" + host + ":" + port + "/management";
            if ("true".equals(sslenabled)) {
                url = "https://" + host + ":" + port + "/management";
            }
            EUMLog.log("DEBUG","JBOSS7 In Check Authentication --->" + url + (user) + " for host:port" + host + ":" + port);
            // The timer starts before the connection is built, so ConnectionTime covers
            // setURLDataConnection as well as the round trip.
            long starttime = System.currentTimeMillis();
            setURLDataConnection(props);           
            try{  				
				// If setURLDataConnection returned early for an empty host or port and no earlier
				// call built a connection, httpConnection is null and this call throws. The catch
				// then reports failure with ConnectionTime -1 and error_code 25010.
				httpResponse = httpConnection.Get("/management", "", null);           
            }catch(Exception exp){
            	exp.printStackTrace();
            	EUMLog.log("DEBUG","JBOSS7 In Check Authentication caught in Exception" + exp.getMessage());
            	propsAt.setProperty("ConnectionTime", Long.toString(connectiontime));
				propsAt.setProperty("availability", "0");
				rootNode.setAttribute("error_code", String.valueOf(25010));
				propsAt.put("authentication", "failed");
				propsAt.put("error", exp.getMessage() != null ? exp.getMessage(): "Could not get JBoss server connection, please check the monitor configurations provided");
				return propsAt;
            }
            EUMLog.log("DEBUG","JBOSS7 In Check Authentication got response");
            int status = httpResponse.getStatusCode();
            String respString = httpResponse.getData() != null ? new String(httpResponse.getData()) : "null";
            long endtime = System.currentTimeMillis();
            connectiontime = (endtime - starttime);
            EUMLog.log("DEBUG","JBOSS7 Check Authentication - response code " + status + " took " + connectiontime + " ms. Response " + respString);
            propsAt.setProperty("ConnectionTime", Long.toString(connectiontime));
            // Any status of 400 or more fails. 401 and 403 get the localized credentials message
            // and error_code 25011. Other statuses get a message naming the status and 25010.
            // Lower statuses, including redirects, go on to the launch-type check.
            if (status >= 400) {
                propsAt.put("authentication", "failed");
				propsAt.setProperty("availability", "0");
                if (status == 401 || status == 403) {
                    propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.7"));
                    rootNode.setAttribute("error_code", String.valueOf(25011));
                } else {
                    propsAt.put("error", "JBoss management API returned HTTP status " + status + ", please check the monitor configurations provided");
                    rootNode.setAttribute("error_code", String.valueOf(25010));
                }
                return propsAt;
            }

            // Read with returnJson false, so a plain-text error page comes back as is. A body that
            // contains "401" and "unauthorized" in any case counts as an authentication failure,
            // even though the first probe passed.
            String launchType = this.getJsonResponse(url + "?operation=attribute&name=launch-type", false);
            if (launchType.contains("401") && launchType.toLowerCase().contains("unauthorized")) {
                propsAt.put("authentication", "failed");
                propsAt.setProperty("availability", "0");
                propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.7"));
                rootNode.setAttribute("error_code", String.valueOf(25011));
                EUMLog.log("DEBUG","JBOSS7 Check Authentication - Authentication failure detected from launchType response: " + launchType);
                return propsAt;
            }
            // The attribute arrives as a JSON string such as "STANDALONE" with its quotes, so the
            // quotes are stripped. STANDALONE is then mapped to "False", the value the
            // configuration uses for standalone, while DOMAIN is compared case-insensitively with
            // "domain".
            launchType = launchType.replaceAll("\"", "");
			launchType = (launchType.equals("STANDALONE")) ? "False" : launchType;
            // LaunchType must be present in props. A null value throws here, and the outer catch
            // reports a generic failure.
            if (!props.getProperty("LaunchType").equalsIgnoreCase(launchType)) {
                propsAt.put("authentication", "failed");
				propsAt.setProperty("availability", "0");
                propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.8"));
                rootNode.setAttribute("error_code", String.valueOf(25013));
                EUMLog.log("DEBUG","JBOSS7 Check Authentication - jboss server lauchtype not same : " + launchType + " for props " + props.getProperty("LaunchType"));               
            } else {
                propsAt.put("authentication", "passed");
				propsAt.setProperty("availability", "1");
                // Set on props, not on propsAt, so the caller's own configuration changes when
                // authentication passes.
                props.setProperty("showCustomAttribute", "false");
                try{
                	// Deep discovery failures are only printed, so authentication still passes
                	// when the datasource read fails.
                	boolean fromDisc = Boolean.valueOf(props.getProperty("isFromDiscovery","false"));
            		if(fromDisc){
            			propsAt.put("DeepDiscoveryProps", getJdbcConnectionDetails(url));
            		}
                }catch(Exception ex){
                	ex.printStackTrace();
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            // Any other exception fails authentication. The exception message is used when it has
            // one, otherwise a fixed hint about the credentials.
            propsAt.setProperty("ConnectionTime", Long.toString(connectiontime));
            propsAt.put("authentication", "failed");
			propsAt.setProperty("availability", "0");
			rootNode.setAttribute("error_code", String.valueOf(25010));
            propsAt.put("error", exp.getMessage() != null ? exp.getMessage() : "Could not add JBoss server, please check the credentials provided");
        }
        return propsAt;
    }

    /**
     * Used by startDatacollection, which needs only the DOM side effects and no separate status
     * map.
     */
    private boolean CheckServerStatus(String url, Properties props) {
        return CheckServerStatus(url, props, null);
    }

    /**
     * Decides whether the target is usable and records the outcome on rootNode (availability,
     * error_code and a message) and, when hm is non-null, in hm through the static setErrorMsg.
     * The checks run in order: a non-empty response from url, no 401 text, a launch type matching
     * LaunchType, and in domain mode a host state that exists and is not STOPPED. An empty reply
     * in domain mode is probed further to tell a missing host from a missing server. The call also
     * builds httpConnection, which every later read needs.
     */
    public boolean CheckServerStatus(String url, Properties props, HashMap hm) {
        String host = "";
        String user = "";
        String port = "";
        String pass = "";
        String servername = "";
        String errorMsg = "";
        String hostController = "";
        String domainController = "";
        long connectiontime = -1;
        host = props.getProperty("host");
        user = props.getProperty("username");
        port = props.getProperty("port");
        servername = props.getProperty("ServerName");
        Properties returnProps = new Properties();
        try {
            EUMLog.log("DEBUG","JBOSS7 In Check Server status --->" + url + "\t user : " + user + " for host-port:" + host + ":" + port + " server " + servername);
            // Building the connection here makes this the call that prepares httpConnection for
            // getData on a normal run.
            setURLDataConnection(props);
            long starttime = System.currentTimeMillis();
            // With returnJson false, a failed management result comes back as "", which routes to
            // the else branch below. returnProps receives the response and connection times from
            // the HTTP layer.
            String serverresponse = getJsonResponse(url, false, returnProps);
            EUMLog.log("DEBUG","JBOSS7 response in Check Server status :" + serverresponse);
            long endtime = System.currentTimeMillis();
            connectiontime = (endtime - starttime);
            // The HTTP layer's responseTime, when present and numeric, replaces the wall-clock
            // measure. A non-numeric value is printed and the wall-clock figure stays. returnProps
            // is never null here, so only the key test matters.
            if (returnProps != null && returnProps.containsKey("responseTime")) {
                try {
                    long responseTime = Long.parseLong(returnProps.getProperty("responseTime"));
                    connectiontime = responseTime;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Anything other than "" or "{}" counts as a reply, including a plain-text error page,
            // which is why the 401 text test follows.
            if (serverresponse != null && !serverresponse.equals("") && !serverresponse.equals("{}")) {
                //检查认证状态
                if (serverresponse.contains("401") && serverresponse.toLowerCase().contains("unauthorized")) {
                    // A 401 page is not JSON and passes the emptiness test, so authentication
                    // failure is detected from the text. The result is availability "0" and
                    // error_code 25011 on rootNode, and the same status in hm.
                    errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.5");
                    Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, "Authentication failed: 401 Unauthorized", "error");
                    if (hm != null) {
                        setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, "Authentication failed: 401 Unauthorized", "error");
                    }
                    rootNode.setAttribute("availability", "0");
                    rootNode.setAttribute("error_code", String.valueOf(25011));
                    EUMLog.log("DEBUG","JBOSS7 Check Server status - Authentication failure detected from response: " + serverresponse);
                    return false;
                }

                EUMLog.log("DEBUG","JBOSS7 launchType url :" + mgtUrl + "?operation=attribute&name=launch-type");
                // launch-type is read from the management root, not from url, and the same 401
                // text test applies to it.
                String launchType = this.getJsonResponse(mgtUrl + "?operation=attribute&name=launch-type", false);
                EUMLog.log("DEBUG","JBOSS7  server lauchtype : " + launchType + " for props " + props.getProperty("LaunchType"));
                if (launchType.contains("401") && launchType.toLowerCase().contains("unauthorized")) {
                    errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.5");
                    Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, "Authentication failed: 401 Unauthorized", "error");
                    if (hm != null) {
                        setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, "Authentication failed: 401 Unauthorized", "error");
                    }
                    rootNode.setAttribute("availability", "0");
                    rootNode.setAttribute("error_code", String.valueOf(25011));
                    EUMLog.log("DEBUG","JBOSS7 Check Server status - Authentication failure detected from launchType response: " + launchType);
                    return false;
                }

                // Same normalisation as in CheckAuthentication: the quoted STANDALONE becomes
                // "False", so a standalone server matches LaunchType "False" and a domain matches
                // "domain".
                launchType = launchType.replaceAll("\"", "");
                launchType = (launchType.equals("STANDALONE")) ? "False" : launchType;
                // A mismatch is reported with error_code 25013 and returns false, so getData never
                // reads paths built for the wrong mode.
                if (!props.getProperty("LaunchType").equalsIgnoreCase(launchType)) {
                    errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.8");
                    Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                    if (hm != null) {
                        setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                    }
                    rootNode.setAttribute("availability", "0");
                    rootNode.setAttribute("error_code", String.valueOf(25013));
                    EUMLog.log("DEBUG","JBOSS7 Check Server status - jboss server lauchtype not same : " + launchType + " for props " + props.getProperty("LaunchType"));
                    return false;
                }

                // Domain mode only. With no DomainController name, the host-state check is skipped
                // and the target is treated as up.
                if (launchType.equalsIgnoreCase("DOMAIN")) {
                    if (SecurityUtil.isEmpty(domainCtrlName)) {
                        return true;
                    }
                    // The host-controller host is checked, unless serverName is "", in which case
                    // the domain controller's host is checked. For hostCtrlName "hc1" the request
                    // is mgtUrl + "/host/hc1?operation=attribute&name=host-state".
                    String serverStateUrl = mgtUrl + "/host/" + hostCtrlName + "?operation=attribute&name=host-state";
                    if ("".equals(serverName)) {
                        serverStateUrl = mgtUrl + "/host/" + domainCtrlName + "?operation=attribute&name=host-state";
                    }
                    String serverstate = this.getJsonResponse(serverStateUrl, false);
                    serverstate = serverstate.replaceAll("\"", "");

                    // An empty state means the read failed, which is reported as a missing host
                    // controller with error_code 25014. A STOPPED state gets the localized stopped
                    // message and 25012. Any other state falls through to success.
                    if (serverstate.equals("")) {
                        String hostName = "".equals(serverName) ? domainCtrlName : hostCtrlName;
                        errorMsg = "Host Controller '" + hostName + "' not found on the domain";
                        Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                        if (hm != null) {
                            setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                        }
                        rootNode.setAttribute("availability", "0");
                        rootNode.setAttribute("error_code", String.valueOf(25014));
                        EUMLog.log("DEBUG","JBOSS7 Check Server status - Host Controller not found :: " + hostName);
                        return false;
                    } else if (serverstate.equalsIgnoreCase("STOPPED")) {
                        errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.9");
                        Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                        if (hm != null) {
                            setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                        }
                        rootNode.setAttribute("availability", "0");
                        rootNode.setAttribute("error_code", String.valueOf(25012));
                        EUMLog.log("DEBUG","JBOSS7 Check Server status - Server has been stopped :: " + servername);
                        return false;
                    }
                }

                // Success path: rootNode gets script_availability "0", the measured response time
                // and availability "1". hm, if given, receives availability "1" and the localized
                // success message marked "information".
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("script_responsetime", "" + connectiontime);
                if (hm != null) {
                    setErrorMsg(hm, "1", Long.toString(connectiontime), FormatUtil.getString("am.datacollection.success"), FormatUtil.getString("am.datacollection.success"), "information");
                }
                rootNode.setAttribute("availability", "1");
                return true;
            } else {
                //null/empty response: try verifying host controller exists
                if (isDomain && (isHostController || isDomainController)) {
                    // An empty server reply in domain mode is looked into further. If launch-type
                    // is readable, the management API works, so the configured host and then the
                    // server are suspected. In standalone mode, or when launch-type is unreadable,
                    // the code falls through to the generic no-response error with 25010.
                    String launchTypeCheck = this.getJsonResponse(mgtUrl + "?operation=attribute&name=launch-type", false);
                    if (launchTypeCheck != null && !launchTypeCheck.equals("")) {
                        //management API is accessible, but server response has failed/error attribute
                        //verify the host/server exists on the management API
                        String hostName = isHostController ? hostCtrlName : domainCtrlName;
                        // The host is checked with host-state. If the host exists and this is a
                        // host controller, the server name must be the unknown part, so that case
                        // is reported as a missing server. A domain controller whose host exists
                        // falls through to the generic no-response error.
                        String hostCheckUrl = mgtUrl + "/host/" + hostName + "?operation=attribute&name=host-state";
                        String hostCheckResponse = this.getJsonResponse(hostCheckUrl, false);
                        EUMLog.log("DEBUG","JBOSS7 Check Server status - host controller verify response: " + hostCheckResponse + " for host: " + hostName);
                        if (hostCheckResponse == null || hostCheckResponse.equals("")) {
                            errorMsg = "Host Controller '" + hostName + "' not found on the domain";
                            Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                            if (hm != null) {
                                setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                            }
                            rootNode.setAttribute("availability", "0");
                            rootNode.setAttribute("error_code", String.valueOf(25014));
                            EUMLog.log("DEBUG","JBOSS7 Check Server status - Host Controller '" + hostName + "' not found");
                            return false;
                        } else if (isHostController) {
                            //host controller exists but server name mismatch
                            errorMsg = "Server '" + serverName + "' not found on Host Controller '" + hostCtrlName + "'";
                            Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                            if (hm != null) {
                                setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
                            }
                            rootNode.setAttribute("availability", "0");
                            rootNode.setAttribute("error_code", String.valueOf(25014));
                            EUMLog.log("DEBUG","JBOSS7 Check Server status - Server '" + serverName + "' not found on Host Controller '" + hostCtrlName + "'");
                            return false;
                        }
                    }
                }
                // Generic outcome when no usable reply came back: the localized reason, a fixed
                // hint about connectivity and port as the detail text, availability "0" and
                // error_code 25010.
                errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.6");
                Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, "No response from JBoss management API, please check connectivity and port", "error");
                if (hm != null) {
                    setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, "No response from JBoss management API, please check connectivity and port", "error");
                }
                rootNode.setAttribute("availability", "0");
                rootNode.setAttribute("error_code", String.valueOf(25010));
                EUMLog.log("DEBUG","JBOSS7 Check Server status - empty/null response: " + serverresponse);
                return false;
            }
        } catch (Exception exp) {
            // Unexpected exceptions are recorded like other failures, with error_code 25010 and
            // connectiontime as measured so far, or -1 if the first request never finished.
            exp.printStackTrace();
            errorMsg = FormatUtil.getString("jboss.datacollection.failed", new String[]{exp.getMessage(), ""});
            Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
            if (hm != null) {
                setErrorMsg(hm, "0", Long.toString(connectiontime), errorMsg, errorMsg, "error");
            }
            rootNode.setAttribute("availability", "0");
            rootNode.setAttribute("error_code", String.valueOf(25010));
        }
        return false;
    }

    /**
     * Builds httpConnection from the host, port, sslenabled, proxy and credential properties, and
     * records isProxyRequired and baseUrl. With an empty host or port it logs and returns without
     * touching httpConnection or baseUrl. Exceptions are printed only. One thrown after the
     * connection is created leaves that connection in place without the later settings.
     */
    private void setURLDataConnection(Properties props) {
		try {
			String ssl = "";
			String host = "";
			String port = "";
			String user = "admin";
			String pass = "admin";
			ssl = props.getProperty("sslenabled");
			port = props.getProperty("port");
			host = props.getProperty("host");
			if (host == null || host.trim().isEmpty() || port == null || port.trim().isEmpty()) {
				EUMLog.log("DEBUG","JBOSS7 setURLDataConnection failed: host or port is null/empty. host=" + host + ", port=" + port);
				return;
			}
			isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyRequired"));
			// Boolean.parseBoolean accepts "true" in any case. null or any other text gives http.
			String protocol = Boolean.parseBoolean(ssl) ? "https" : "http";
			baseUrl = protocol + "://" + host + ":" + port;
			EUMLog.log("DEBUG",baseUrl);
			httpConnection = new HttpConnection5(baseUrl);
			httpConnection.setContext("default");
			httpConnection.setTimeout(60000L);
			if (isProxyRequired) {
				String proxyHost = props.getProperty("proxyHost", "");
				// A missing or non-numeric proxyPort falls back to 80. proxyHost, proxyUser and
				// proxyPassword default to "".
				int proxyPort = 80;
				try {
					proxyPort = Integer.parseInt(props.getProperty("proxyPort", "80"));
				} catch (NumberFormatException e) {
					//use default
				}
				String proxyUser = props.getProperty("proxyUser", "");
				String proxyPassword = props.getProperty("proxyPassword", "");
				httpConnection.setProxyDetails(proxyHost, proxyPort, proxyUser, proxyPassword);
			}
			String username = props.getProperty("username");
			String password = props.getProperty("password");
			// Target authentication is set only when both username and password exist. Otherwise
			// requests go out without credentials. A non-numeric port throws NumberFormatException
			// here into the catch, after the connection was already created.
			if (username != null && password != null) {
				httpConnection.setTargetAuthDetails(host, Integer.parseInt(port), username, password);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Collects everything for the current target in a fixed order. Configuration is always read.
     * The six metric readers run only for a standalone server or a managed server under a host
     * controller, not for a domain controller. Each reader catches its own exceptions, so one
     * failing area does not stop the next, and each appends its TABULAR elements to rootNode in
     * this call order.
     */
    private void getData() {
        String serverPath = "";
        try {
            // serverPath repeats the choice made in gethostURL, so mgtUrl + serverPath equals the
            // URL that gethostURL returned.
            if (isDomain) {
                HashMap<String, String> dcDetaile = new HashMap<String, String>();
                String serverGroup = "";
                if (isDomainController) {
                    serverPath = "/host/" + domainCtrlName;
                } else {
                    serverPath = "/host/" + hostCtrlName + "/server/" + serverName;
                }

            }

            EUMLog.log("DEBUG","getData() : JBOSS7 URL :" + mgtUrl + serverPath);
            getJbossConf(mgtUrl + serverPath);
            if (!(isDomain && (isDomainController))) {
                EUMLog.log("DEBUG","getData() : JBOSS7 Collecting data for standalone and hostcontroller servers. ");
                getMemoryUsage(mgtUrl + serverPath);
                getWebMetrics(mgtUrl + serverPath);
                getTransactionsMetrics(mgtUrl + serverPath);
                getDatasourcesMetrics(mgtUrl + serverPath);
                getJMSMetrics(mgtUrl + serverPath);
                getDeploymentMetrics(mgtUrl + serverPath);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 : getData() ::DC Error for " + mgtUrl + serverPath+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads configuration attributes, one request each, and returns them in a map keyed by the
     * names getJbossConf copies to rootNode. Most reads use returnJson false, so a failed
     * attribute becomes "", and a JSON string's quotes are stripped afterwards. ServerName and the
     * mode-specific keys are put as they are read. The common keys are put together at the end, so
     * an exception before that point leaves only the early keys. mgtUrl, the mode flags and
     * httpConnection must be set beforehand.
     */
    public HashMap getJbossConfData(String url) {
        HashMap<String, String> configmap = new HashMap<String, String>();
        try {
            String osName = "";
            String urlOut1 = "";
            String managementattr = "";
            String launchType = "";
            String servername = "";
            String productName = "";
            String processType = "";
            String version = "";
            String codename = "";
            String serverstate = "";
            String runningmode = "";
            String hostname = "";
            String socBindGroup = "";
            // Defaults used when an attribute is not read: remotingPort 4447 for the JMX port, and
            // suspendState RUNNING, which a domain controller keeps because it never reads
            // suspend-state.
            String remotingPort = "4447";
            String availableProcessors = "";
            String suspendState = "RUNNING";
            launchType = this.getJsonResponse(mgtUrl + "?operation=attribute&name=launch-type", false);
            launchType = launchType.replaceAll("\"", "");

            // product-version is tried first, and release-version only when it comes back empty.
            // version is never null, because getJsonResponse returns "" on failure.
            version = this.getJsonResponse(url + "?operation=attribute&name=product-version", false);
            if (version == null || version.isEmpty()) {
                version = this.getJsonResponse(url + "?operation=attribute&name=release-version", false);
            }
            version = version.replaceAll("\"", "");

            codename = this.getJsonResponse(url + "?operation=attribute&name=release-codename", false);
            codename = codename.replaceAll("\"", "");

            runningmode = this.getJsonResponse(url + "?operation=attribute&name=running-mode", false);
            runningmode = runningmode.replaceAll("\"", "");

            productName = this.getJsonResponse(url + "?operation=attribute&name=product-name", false);
            // An empty product-name is replaced by the localized text for the key "JBoss".
            if (productName == null || productName.isEmpty()) {
                productName = FormatUtil.getString("JBoss");
            } else {
            	productName= productName.replaceAll("\"", "");
            }

            // The target's own name attribute. In host-controller mode ServerName is overwritten
            // later with the configured serverName.
            servername = this.getJsonResponse(url + "?operation=attribute&name=name", false);
            servername = servername.replaceAll("\"", "");
            configmap.put("ServerName", servername);
            availableProcessors = this.getJsonResponse(url + "/core-service/platform-mbean/type/operating-system?operation=attribute&name=available-processors", false);
            availableProcessors = availableProcessors.replaceAll("\"", "");
            osName = this.getJsonResponse(url + "/core-service/platform-mbean/type/operating-system?operation=attribute&name=name", false);
            osName = osName.replaceAll("\"", "");
			try {
				// A domain controller reads host-name from host-environment; every other mode
				// reads it from server-environment. A failure only logs and leaves hostname as it
				// was.
				if (isDomain && isDomainController) {
					hostname = this.getJsonResponse(url + "/core-service/host-environment?operation=attribute&name=host-name", false);
				} else {
					hostname = this.getJsonResponse(url + "/core-service/server-environment?operation=attribute&name=host-name", false);
				}
				hostname = hostname.replaceAll("\"", "");
			} catch (Exception e) {
				EUMLog.log("DEBUG","JBOSS7 Error while getting jboss server HostName details due to :" + e.getMessage());
			}

			try {
				// The remoting port becomes the JMXPort attribute. When the JMX connector does not
				// use the management endpoint, WildFly products read the port attribute and others
				// read bound-port; when it does, port is read. A host controller looks the
				// connector up under its host path rather than under url.
				String mgtNativeForJmx = "false";
				if (isHostController) {
					mgtNativeForJmx = this.getJsonResponse(mgtUrl + "/host/" + hostCtrlName + "/subsystem/jmx/remoting-connector/jmx?operation=attribute&name=use-management-endpoint", false);
				} else {
					mgtNativeForJmx = this.getJsonResponse(url + "/subsystem/jmx/remoting-connector/jmx?operation=attribute&name=use-management-endpoint", false);
				}
				String temp = this.getJsonResponse(url + "?read-resource&include-runtime=true", true);
				// Takes the first socket-binding-group child of the target's full resource. With
				// none, get(0) throws and the catch sets 4447.
				socBindGroup = this.getChildNames(temp, "socket-binding-group").get(0).toString();
				if (!mgtNativeForJmx.equals("true")) {
					if (productName.indexOf("WildFly") != -1) {
						remotingPort = this.getJsonResponse(url + "/socket-binding-group/" + socBindGroup + "/socket-binding/remoting?operation=attribute&name=port", false);
					} else {
						remotingPort = this.getJsonResponse(url + "/socket-binding-group/" + socBindGroup + "/socket-binding/remoting?operation=attribute&name=bound-port", false);
					}
				} else {
					remotingPort = this.getJsonResponse(url + "/socket-binding-group/" + socBindGroup + "/socket-binding/remoting?operation=attribute&name=port", false);
				}
				// A read that fails without an exception returns "", and 4447 is used then too.
				if (remotingPort.isEmpty()) {
					remotingPort = "4447";
				}
			} catch (Exception e) {
				remotingPort = "4447";
				EUMLog.log("DEBUG","JBOSS7 Error while getting jboss server remoting port details due to :" + e.getMessage());
			}

            // Domain mode reads process type, host state and the master flag from a controller's
            // host: the domain controller's own host, or hostCtrlName. So ServerState carries
            // host-state here, not server-state.
            if (isDomain) {
                String hostCtrlHost = "";
                String ismaster = "";
                String serverGroupslist = "";
                if (isDomainController) {
                    processType = this.getJsonResponse(mgtUrl + "?operation=attribute&name=process-type", false);
                    serverstate = this.getJsonResponse(mgtUrl + "/host/" + domainCtrlName + "?operation=attribute&name=host-state", false);
                    ismaster = this.getJsonResponse(mgtUrl + "/host/" + domainCtrlName + "?operation=attribute&name=master", false);
                    configmap.put("DomainControllerName", servername);

                    managementattr = this.getJsonResponse(mgtUrl + "?read-resource&include-runtime=true", true);
                    JSONArray serverGroup = this.getChildNames(managementattr, "server-group");
                    // A domain controller lists every server-group child joined with commas, for
                    // example main-group,other-group. A managed server reports its single
                    // server-group attribute.
                    serverGroupslist = convertJsonArrayToString(serverGroup);
                } else {
                    processType = this.getJsonResponse(url + "?operation=attribute&name=process-type", false);
                    serverstate = this.getJsonResponse(mgtUrl + "/host/" + hostCtrlName + "?operation=attribute&name=host-state", false);
                    ismaster = this.getJsonResponse(mgtUrl + "/host/" + hostCtrlName + "?operation=attribute&name=master", false);
                    serverGroupslist = this.getJsonResponse(url + "?operation=attribute&name=server-group", false);
                    serverGroupslist = serverGroupslist.replaceAll("\"", "");
                    suspendState = this.getJsonResponse(url + "?operation=attribute&name=suspend-state", false);
                    suspendState = suspendState.replaceAll("\"", "");
                    configmap.put("HostControllerName", hostCtrlName);
                    configmap.put("ServerName", serverName);
                }
                configmap.put("ServerGroup", serverGroupslist);
                processType = processType.replaceAll("\"", "");
                serverstate = serverstate.replaceAll("\"", "");
                ismaster = ismaster.replaceAll("\"", "");
                configmap.put("Ismaster", ismaster);

            } else {
                // Standalone mode reads process-type, server-state and suspend-state straight from
                // the target URL.
                processType = this.getJsonResponse(url + "?operation=attribute&name=process-type", false);
                processType = processType.replaceAll("\"", "");

                serverstate = this.getJsonResponse(url + "?operation=attribute&name=server-state", false);
                serverstate = serverstate.replaceAll("\"", "");
                suspendState = this.getJsonResponse(url + "?operation=attribute&name=suspend-state", false);
                suspendState = suspendState.replaceAll("\"", "");
            }
            configmap.put("LaunchType", launchType);
            configmap.put("ProcessType", processType);
            configmap.put("Version", version);
            configmap.put("ReleaseCodename", codename);
            configmap.put("ServerState", serverstate);
            configmap.put("RunningMode", runningmode);
            configmap.put("HostName", hostname);
            configmap.put("JMXPort", remotingPort);
            configmap.put("ProductName", productName);
            configmap.put("AvailableProcessors", availableProcessors);
            configmap.put("osName", osName);
            configmap.put("SuspendState", suspendState);
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss server configuration details due to :" + e.getMessage());
            e.printStackTrace();
        }
        return configmap;
    }

    /**
     * Copies the configuration into rootNode attributes, choosing keys by mode. A domain
     * controller gets DomainControllerName. A host controller gets HostControllerName and
     * SuspendState. Both domain modes get Ismaster and ServerGroup, standalone gets SuspendState,
     * and every mode gets the common keys.
     */
    private void getJbossConf(String url) {
        try {
            HashMap<String, String> configmap = getJbossConfData(url);
            rootNode.setAttribute("JMXPort", configmap.get("JMXPort"));
            if (isDomain) {
                if (isDomainController) {
                    rootNode.setAttribute("DomainControllerName", configmap.get("DomainControllerName"));
                } else {
                    rootNode.setAttribute("HostControllerName", configmap.get("HostControllerName"));
                    rootNode.setAttribute("SuspendState", configmap.get("SuspendState"));
                }
                rootNode.setAttribute("Ismaster", configmap.get("Ismaster"));
                rootNode.setAttribute("ServerGroup", configmap.get("ServerGroup"));
            } else {
                rootNode.setAttribute("SuspendState", configmap.get("SuspendState"));
            }
            rootNode.setAttribute("LaunchType", configmap.get("LaunchType"));
            rootNode.setAttribute("ProcessType", configmap.get("ProcessType"));
            rootNode.setAttribute("Version", configmap.get("Version"));
            rootNode.setAttribute("ReleaseCodename", configmap.get("ReleaseCodename"));
            rootNode.setAttribute("ServerState", configmap.get("ServerState"));
            rootNode.setAttribute("RunningMode", configmap.get("RunningMode"));
            rootNode.setAttribute("ServerName", configmap.get("ServerName"));
            rootNode.setAttribute("HostName", configmap.get("HostName"));
            rootNode.setAttribute("AvailableProcessors", configmap.get("AvailableProcessors"));
            rootNode.setAttribute("osName", configmap.get("osName"));
            rootNode.setAttribute("ProductName", configmap.get("ProductName"));
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss server configuration details due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the platform memory, memory-pool, threading and class-loading resources. Heap figures
     * go both to root attributes and to a MemoryUsage table with a Heap row, a Non-Heap row and
     * one row per memory pool; thread and class counts become root attributes. Each of the three
     * resources is skipped on its own when it reports no data. A missing attribute throws to the
     * end of the method and skips every step after it.
     */
    private void getMemoryUsage(String url) {
        try {
            String memory = "";
            String threadusage = "";
            String classloading = "";
            int objPenFin = 0;
            long used = 0;
            long hfreePer = 0;
            //Heap memory attributes
            long hinit = 0;
            long hused = 0;
            long hcommitted = 0;
            long hmax = 0;
            //Non Heap memory attributes
            long nhinit = 0;
            long nhused = 0;
            long nhcommitted = 0;
            long nhmax = 0;
            long hfree = 0;
            long nhfree = 0;
            //Memory pool usage attributes
            long minit = 0;
            long mused = 0;
            long mcommitted = 0;
            long mmax = 0;
            long mfree = 0;
            //Get Heap Memory
            memory = this.getJsonResponse(url + "/core-service/platform-mbean/type/memory?read-resource&include-runtime=true", true);
            // Read with returnJson true, so a failed request parses as the no-data object and
            // takes the logging branch instead of throwing.
            JSONObject memObj = new JSONObject(memory);
            if (memObj.has("response") && memObj.get("response").equals("No Data Available")) {
                EUMLog.log("DEBUG","JBOSS7 Memory Usage not available : " + memObj);
            } else {
                objPenFin = memObj.getInt("object-pending-finalization-count");
                JSONObject heapInfo = memObj.getJSONObject("heap-memory-usage");
                JSONObject nonheapInfo = memObj.getJSONObject("non-heap-memory-usage");
                hinit = convertBytestoMB(heapInfo.getLong("init"));//In MB
                // used keeps raw bytes for HeapSizeCurrent, while the table cells use MB.
                used = heapInfo.getLong("used");
                hused = convertBytestoMB(heapInfo.getLong("used"));//In MB
                hcommitted = convertBytestoMB(heapInfo.getLong("committed"));//In MB
                hmax = convertBytestoMB(heapInfo.getLong("max"));//In MB
                // Free heap is max minus used in MB. For example, max 1024 and used 256 give 768,
                // and the percentage is 768*100/1024 = 75 with integer division. An undefined used
                // value gives -1.
                hfree = hused < 0 ? -1 : (hmax - hused);//In MB
                hfreePer = hfree*100/hmax;
                nhinit = convertBytestoMB(nonheapInfo.getLong("init"));
                nhused = convertBytestoMB(nonheapInfo.getLong("used"));
                nhcommitted = convertBytestoMB(nonheapInfo.getLong("committed"));
                nhmax = convertBytestoMB(nonheapInfo.getLong("max"));
                nhfree = nhused < 0 ? -1 : (nhmax - nhused);
                rootNode.setAttribute("ObjectPendingFinalization", ("" + objPenFin));
                rootNode.setAttribute("HeapSizeCurrent", ("" + used));
                rootNode.setAttribute("MAXFREEMEMORY", ("" + hfree));
                rootNode.setAttribute("MAXFREEMEMORYPERCENTAGE", ("" + hfreePer));

                // The table and its header row are attached before the data rows, so a failure in
                // the pool loop still leaves the heap rows in the document.
                Element tabularNodeJvm = doc.createElement("TABULAR");
                tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
                Element row = doc.createElement("Row");
                Util.addRowElement(doc, row, columnNames_MemoryUsage);
                tabularNodeJvm.appendChild(row);
                rootNode.appendChild(tabularNodeJvm);

                Element heapRow = doc.createElement("Row");
                // UsedPer and FreePer are written as "0" and cid as "", which fills all eight
                // header columns.
                Util.addRowElement(doc, heapRow, new String[]{"Heap", checkAndGetLongValueAsString(hused), checkAndGetLongValueAsString(hfree), checkAndGetLongValueAsString(hcommitted), checkAndGetLongValueAsString(hmax), "0", "0", ""});
                tabularNodeJvm.appendChild(heapRow);
                Element nonheapRow = doc.createElement("Row");
                Util.addRowElement(doc, nonheapRow, new String[]{"Non-Heap", checkAndGetLongValueAsString(nhused), checkAndGetLongValueAsString(nhfree), checkAndGetLongValueAsString(nhcommitted), checkAndGetLongValueAsString(nhmax), "0", "0", ""});
                tabularNodeJvm.appendChild(nonheapRow);

                // Pool names come from the keys of the name child, and each pool is requested by
                // name. A pool with no data is skipped rather than written as zeros.
                String memoryPools = this.getJsonResponse(url + "/core-service/platform-mbean/type/memory-pool?read-resource&include-runtime=true", true);
                JSONArray memoryPoolArr = this.getChildNames(memoryPools, "name");
                for (int c = 0; c < memoryPoolArr.length(); c++) {
                    String memoryPool = this.getJsonResponse(url + "/core-service/platform-mbean/type/memory-pool/name/" + memoryPoolArr.getString(c) + "?read-resource&include-runtime=true", true);
                    JSONObject memPoolObj = new JSONObject(memoryPool);
                    if (memPoolObj.has("response") && memPoolObj.get("response").equals("No Data Available")) {
                    	continue;
                    }
                    JSONObject metaUsage = memPoolObj.getJSONObject("usage");
                    minit = convertBytestoMB(metaUsage.getLong("init"));
                    mused = convertBytestoMB(metaUsage.getLong("used"));
                    mcommitted = convertBytestoMB(metaUsage.getLong("committed"));
                    mmax = convertBytestoMB(metaUsage.getLong("max"));
                    // Same free rule as the heap. A pool with no max, whose -1 bytes convert to
                    // -1, gets a negative free value, which prints as "-".
                    mfree = mused < 0 ? -1 : (mmax - mused);
                    Element metaSpaceRow = doc.createElement("Row");
                    Util.addRowElement(doc, metaSpaceRow, new String[]{memoryPoolArr.getString(c), checkAndGetLongValueAsString(mused), checkAndGetLongValueAsString(mfree), checkAndGetLongValueAsString(mcommitted), checkAndGetLongValueAsString(mmax), "0", "0", ""});
                    tabularNodeJvm.appendChild(metaSpaceRow);
                }
            }
            //GET Thread Usage
            int livethcount = 0;
            int peakthcount = 0;
            int daemonthcount = 0;
            long totstartedth = 0;
            // All four thread counts are read before any attribute is set, so one missing count
            // leaves none of them written. Class loading below follows the same rule.
            threadusage = this.getJsonResponse(url + "/core-service/platform-mbean/type/threading?read-resource&include-runtime=true", true);
            JSONObject threadObj = new JSONObject(threadusage);
            if (threadObj.has("response") && threadObj.get("response").equals("No Data Available")) {
                EUMLog.log("DEBUG","JBOSS7 Thread Usage not available : " + threadObj);
            } else {
                livethcount = threadObj.getInt("thread-count");
                peakthcount = threadObj.getInt("peak-thread-count");
                totstartedth = threadObj.getLong("total-started-thread-count");
                daemonthcount = threadObj.getInt("daemon-thread-count");
                rootNode.setAttribute("LiveThreadCount", ("" + livethcount));
                rootNode.setAttribute("DaemonThreadCount", ("" + daemonthcount));
                rootNode.setAttribute("PeakThreadCount", ("" + peakthcount));
                rootNode.setAttribute("TotalStartedThreadCount", ("" + totstartedth));
            }
            //GET Class Loading Metrics
            int loadedclasscount = 0;
            int totloadedclasscount = 0;
            int unloadedclasscount = 0;
            classloading = this.getJsonResponse(url + "/core-service/platform-mbean/type/class-loading?read-resource&include-runtime=true", true);
            JSONObject classloadObj = new JSONObject(classloading);
            if (classloadObj.has("response") && classloadObj.get("response").equals("No Data Available")) {
                EUMLog.log("DEBUG","JBOSS7 Class loading metrics not available : " + classloadObj);
            } else {
                loadedclasscount = classloadObj.getInt("loaded-class-count");
                totloadedclasscount = classloadObj.getInt("total-loaded-class-count");
                unloadedclasscount = classloadObj.getInt("unloaded-class-count");
                rootNode.setAttribute("LoadedClassCount", ("" + loadedclasscount));
                rootNode.setAttribute("TotalLoadedClassCount", ("" + totloadedclasscount));
                rootNode.setAttribute("UnloadedClassCount", ("" + unloadedclasscount));
            }
            if (dumpLog) {
                try {
                    logData(url + "/core-service/platform-mbean?read-resource&include-runtime=true&recursive", "Core-Platform_mbean");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting memory usage metrics due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Formats a value for a table cell. Any negative value, such as the -1 used for undefined
     * sizes, prints as "-"; others print as decimal text, for example 512 becomes "512".
     */
    private String checkAndGetLongValueAsString(long value) {
        try {
            if (value < 0) {
                return "-";
            } else {
                return "" + value;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "-";
        }
    }

    /**
     * Converts bytes to whole MB by integer division by 1048576, for example 536870912 becomes 512
     * and 1572864 becomes 1. Any negative input, which the platform's memory usage uses for an
     * undefined size, returns -1.
     */
    private long convertBytestoMB(long value) {
        try {
            if (value < 0) {
                return -1;
            } else {
                return value / (1024 * 1024);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Fills the WEB table with one row per HTTP connector or listener. It checks which subsystem
     * the target's root resource lists. With web, each connector reports camelCase counters.
     * Otherwise, with undertow, each server holds ajp, http and https listeners with hyphenated
     * counters. Each counter is read in its own try, so a missing one keeps its current value
     * instead of dropping the row. Rows with an empty name are not written, and the diff and
     * percentage columns are written as "0".
     */
    private void getWebMetrics(String url) {
        try {
            String connector = "";
            String webconnector = "";
            JSONArray connectorarr = new JSONArray();
            Element tabularNodeWeb = doc.createElement("TABULAR");
            tabularNodeWeb.setAttribute("tableName", "WEB");
            Element row = doc.createElement("Row");
            Util.addRowElement(doc, row, columnNames_WEB);
            tabularNodeWeb.appendChild(row);
            rootNode.appendChild(tabularNodeWeb);

            String mngoutput = this.getJsonResponse(url + "?read-resource&include-runtime=true", true);
            JSONObject SubsysObj = new JSONObject(mngoutput);
            JSONObject subsys = new JSONObject();
            // A root resource without a subsystem child leaves subsys empty, so neither branch
            // runs and the table keeps only its header.
            if (!SubsysObj.isNull("subsystem")) {
                subsys = SubsysObj.getJSONObject("subsystem");
            }
            String name = "";
            String webconnectorName = "web";
            long requestCount = 0;
            long errorCount = 0;
            long maxTime = 0;
            long processingTime = 0;
            long bytesSent = 0;
            long bytesRecieved = 0;
            //Connector metrics from the web subsystem
            if (subsys.has("web")) {
                //获取Web信息
                connector = this.getJsonResponse(url + "/subsystem/web?read-resource&include-runtime=true", true);
                connectorarr = getChildNames(connector, "connector");

                // Each connector is fetched by name, and one reporting no data is skipped. The
                // counters are reset before reading, so values never carry over from one connector
                // to the next.
                for (int c = 0; c < connectorarr.length(); c++) {
                    webconnector = this.getJsonResponse(url + "/subsystem/web/connector/" + connectorarr.getString(c) + "?read-resource&include-runtime=true", true);
                    JSONObject webObj = new JSONObject(webconnector);
                    if (webObj.has("response") && webObj.get("response").equals("No Data Available")) {
                    	continue;
                    }
                    try {
                        name = "";
                        requestCount = 0;
                        errorCount = 0;
                        maxTime = 0;
                        processingTime = 0;
                        bytesSent = 0;
                        bytesRecieved = 0;
                        // The row name comes from the connector's own name attribute. If it is
                        // missing, the surrounding try logs the error and the empty name skips the
                        // row.
                        name = webObj.getString("name");
                        try {
                            requestCount = webObj.getLong("requestCount");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            errorCount = webObj.getLong("errorCount");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            maxTime = webObj.getLong("maxTime");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            processingTime = webObj.getLong("processingTime");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            bytesSent = webObj.getLong("bytesSent");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            bytesRecieved = webObj.getLong("bytesReceived");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        EUMLog.log("DEBUG","JBOSS7 Problem while iterating web metrics due to :" + ex.getMessage());
                        ex.printStackTrace();
                    }
                    if (!name.trim().equals("")) {
                        Element webRow = doc.createElement("Row");
                        Util.addRowElement(doc, webRow, new String[]{name, "" + requestCount, "" + errorCount, "" + maxTime, "" + processingTime, "" + bytesSent, "" + bytesRecieved, "0", "0", "0", "0", "0", "0", ""});
                        tabularNodeWeb.appendChild(webRow);
                    }
                }
                //Listener metrics from the undertow subsystem
            } else if (subsys.has("undertow")) {
                String undertowdata = "";
                JSONArray undertowServerarr = new JSONArray();
                JSONObject UnderSerObj = new JSONObject();
                // Listener kinds queried under every undertow server. getChildNames returns an
                // empty array for a kind the server does not define, so that kind adds no rows.
                String[] webListners = {"ajp-listener", "http-listener", "https-listener"};
                webconnectorName = "undertow";
                undertowdata = this.getJsonResponse(url + "/subsystem/undertow?read-resource&include-runtime=true", true);
                undertowServerarr = this.getChildNames(undertowdata, "server");

                for (int c = 0; c < undertowServerarr.length(); c++) {
                    String undertowconnector = this.getJsonResponse(url + "/subsystem/undertow/server/" + undertowServerarr.getString(c) + "?read-resource&include-runtime=true", true);
                    UnderSerObj = new JSONObject(undertowconnector);
                    for (int i = 0; i < webListners.length; i++) {
                        connectorarr = getChildNames(undertowconnector, webListners[i]);
                        for (int a = 0; a < connectorarr.length(); a++) {
                            webconnector = this.getJsonResponse(url + "/subsystem/undertow/server/" + undertowServerarr.getString(c) + "/" + webListners[i] + "/" + connectorarr.getString(a) + "?read-resource&include-runtime=true", true);
                            EUMLog.log("DEBUG", url + "/subsystem/undertow/server/" + undertowServerarr.getString(c) + "/" + webListners[i] + "/" + connectorarr.getString(a) + "?read-resource&include-runtime=true");
                            JSONObject webObj = new JSONObject(webconnector);
                            if (webObj.has("response") && webObj.get("response").equals("No Data Available")) {
                            	continue;
                            }

                            try {
                                // Here the row name is the listener's key in the server resource
                                // rather than a reported attribute.
                                name = connectorarr.getString(a);
                                try {
                                    requestCount = webObj.getLong("request-count");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    errorCount = webObj.getLong("error-count");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    maxTime = webObj.getLong("max-processing-time");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    processingTime = webObj.getLong("processing-time");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    bytesSent = webObj.getLong("bytes-sent");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    bytesRecieved = webObj.getLong("bytes-received");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception ex) {
                                EUMLog.log("DEBUG","JBOSS7 Problem while iterating web metrics due to :" + ex.getMessage());
                                ex.printStackTrace();
                            }
                            if (!name.trim().equals("")) {
                                Element webRow = doc.createElement("Row");
                                Util.addRowElement(doc, webRow, new String[]{name, "" + requestCount, "" + errorCount, "" + maxTime, "" + processingTime, "" + bytesSent, "" + bytesRecieved, "0", "0", "0", "0", "0", "0", ""});
                                tabularNodeWeb.appendChild(webRow);
                            }
                        }
                    }
                }
            }
            // The dump follows the branch used above: the web connector resource, or the whole
            // undertow subsystem.
            if (dumpLog) {
                try {
                    if (!"undertow".equalsIgnoreCase(webconnectorName)) {
                        logData(url + "/subsystem/web/connector?read-resource&include-runtime=true&recursive", "Web Connector");
                    } else {
                        logData(url + "/subsystem/undertow?read-resource&include-runtime=true&recursive", "undertow Connector");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting web metrics due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies the transactions subsystem counters to root attributes. All nine counters are read
     * before any attribute is set, so one missing counter throws to the catch and none are
     * written. The Current_ and percentage attributes are written as "0".
     */
    private void getTransactionsMetrics(String url) {
        try {
            String trans = "";
            trans = this.getJsonResponse(url + "/subsystem/transactions?read-resource&include-runtime=true", true);
            long total = 0;
            long commited = 0;
            long aborted = 0;
            long timedOut = 0;
            long applications = 0;
            long resources = 0;
            long nested = 0;
            long heuristics = 0;
            long inflight = 0;
            JSONObject transObj = new JSONObject(trans);
            if (transObj.has("response") && transObj.get("response").equals("No Data Available")) {
                EUMLog.log("DEBUG","JBOSS7 Transactions metrics not available : " + transObj);
            } else {
                total = transObj.getLong("number-of-transactions");
                commited = transObj.getLong("number-of-committed-transactions");
                aborted = transObj.getLong("number-of-aborted-transactions");
                timedOut = transObj.getLong("number-of-timed-out-transactions");
                applications = transObj.getLong("number-of-application-rollbacks");
                resources = transObj.getLong("number-of-resource-rollbacks");
                nested = transObj.getLong("number-of-nested-transactions");
                heuristics = transObj.getLong("number-of-heuristics");
                inflight = transObj.getLong("number-of-inflight-transactions");
                rootNode.setAttribute("Total", ("" + total));
                rootNode.setAttribute("Commited", ("" + commited));
                rootNode.setAttribute("Aborted", ("" + aborted));
                rootNode.setAttribute("TimedOut", ("" + timedOut));
                rootNode.setAttribute("Nested", ("" + nested));
                rootNode.setAttribute("Heuristics", ("" + heuristics));
                rootNode.setAttribute("Inflight", ("" + inflight));
                rootNode.setAttribute("Applications", ("" + applications));
                rootNode.setAttribute("Resources", ("" + resources));
                rootNode.setAttribute("Current_Total", "0");
                rootNode.setAttribute("Current_Commited", "0");
                rootNode.setAttribute("Current_Aborted", "0");
                rootNode.setAttribute("Current_TimedOut", "0");
                rootNode.setAttribute("Current_Nested", "0");
                rootNode.setAttribute("Current_Heuristics", "0");
                rootNode.setAttribute("Current_Inflight", "0");
                rootNode.setAttribute("Current_Applications", "0");
                rootNode.setAttribute("Current_Resources", "0");
                rootNode.setAttribute("CommitedPercentage", "0");
                rootNode.setAttribute("AbortedPercentage", "0");
                rootNode.setAttribute("TimedOutPercentage", "0");
            }
            if (dumpLog) {
                try {
                    logData(url + "/subsystem/transactions?read-resource&include-runtime=true&recursive", "Transactions");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting transaction metrics due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fills the JDBC table with one row per data-source and then one per xa-data-source. For each
     * it reads pool statistics, JDBC statement-cache statistics and idle-timeout-minutes, and when
     * pool statistics exist also max-pool-size. Missing statistics leave zeros, WaitCount prints
     * "-" when not reported, and the diff and ratio columns are "0". Any exception except the
     * max-pool-size parse ends the method, so the remaining data sources get no rows.
     */
    private void getDatasourcesMetrics(String url) {
        try {
            String datasources = "";
            String datasourcepool = "";
            String datasourcejdbc = "";
            String idleTimeOutInMins = "0l";
            JSONArray datasourcesarr = new JSONArray();
            JSONArray xadatasourcesarr = new JSONArray();
            Element tabularNodeJdbc = doc.createElement("TABULAR");
            tabularNodeJdbc.setAttribute("tableName", "JDBC");
            Element row = doc.createElement("Row");
            Util.addRowElement(doc, row, columnNames_JDBC);
            tabularNodeJdbc.appendChild(row);
            rootNode.appendChild(tabularNodeJdbc);
            // Both name lists come from one read of the datasources subsystem. A kind that is
            // absent yields an empty array and an empty loop.
            datasources = this.getJsonResponse(url + "/subsystem/datasources?read-resource&include-runtime=true", true);
            datasourcesarr = this.getChildNames(datasources, "data-source");
            xadatasourcesarr = this.getChildNames(datasources, "xa-data-source");
            //DataSource Metrics
            for (int ds = 0; ds < datasourcesarr.length(); ds++) {
                String dsname = "";
                idleTimeOutInMins = "0l";
                //JDBC metrics
                long averageBlockingTime = 0;
                long averageCreationTime = 0;
                long maxCreationTime = 0;
                long maxWaitTime = 0;
                long totalBlockingTime = 0;
                long totalCreationTime = 0;
                long addCount = 0;
                long accessCount = 0;
                long delCount = 0;
                long cachehitratio = 0;
                int maxPoolSize = 0;
                int activeCount = 0;
                int availableCount = 0;
                int createdCount = 0;
                int destroyedCount = 0;
                int maxUsedCount = 0;
                int timedOut = 0;
                int currentSize = 0;
                int missCount = 0;
                int hitCount = 0;
                int waitCount = -1;
                //Get Data Source details
                String dsname1 = datasourcesarr.getString(ds);
                // Names that contain a slash are percent-encoded for the URL path, for example
                // java:/ExampleDS becomes java%3A%2FExampleDS. A name with a colon but no slash is
                // used as is.
                dsname1 = dsname1.contains("/") ? dsname1.replaceAll(":", "%3A").replaceAll("/", "%2F") : dsname1;
                datasourcepool = this.getJsonResponse(url + "/subsystem/datasources/data-source/" + dsname1 + "/statistics/pool?read-resource&include-runtime=true", true);
                datasourcejdbc = this.getJsonResponse(url + "/subsystem/datasources/data-source/" + dsname1 + "/statistics/jdbc?read-resource&include-runtime=true", true);
                // Read as raw text, so the cell shows whatever the server returns, or "0" when the
                // read fails.
                idleTimeOutInMins = this.getJsonResponse(url + "/subsystem/datasources/data-source/" + dsname1 + "?operation=attribute&name=idle-timeout-minutes", false);
                if (idleTimeOutInMins.length() < 1) {
                    idleTimeOutInMins = "0";
                }
                JSONObject dspoolObj = new JSONObject(datasourcepool);
                JSONObject dsjdbcObj = new JSONObject(datasourcejdbc);
                // The row shows the unencoded name, not the URL form.
                dsname = datasourcesarr.getString(ds);


                //Get Max pool size from Data Source Configuration
                //Pool Metrics
                if (!(dspoolObj.has("response") && dspoolObj.get("response").equals("No Data Available"))) {
                    availableCount = dspoolObj.getInt("AvailableCount");
                    activeCount = dspoolObj.getInt("ActiveCount");
                    averageBlockingTime = dspoolObj.getLong("AverageBlockingTime");
                    averageCreationTime = dspoolObj.getLong("AverageCreationTime");
                    createdCount = dspoolObj.getInt("CreatedCount");
                    destroyedCount = dspoolObj.getInt("DestroyedCount");
                    maxCreationTime = dspoolObj.getLong("MaxCreationTime");
                    maxUsedCount = dspoolObj.getInt("MaxUsedCount");
                    maxWaitTime = dspoolObj.getLong("MaxWaitTime");
                    timedOut = dspoolObj.getInt("TimedOut");
                    totalBlockingTime = dspoolObj.getLong("TotalBlockingTime");
                    totalCreationTime = dspoolObj.getLong("TotalCreationTime");
                    // WaitCount is optional. Without it waitCount stays -1, which the row prints
                    // as "-".
                    if (dspoolObj.has("WaitCount")) {
                        waitCount = dspoolObj.getInt("WaitCount");
                    }
                    String maxSize = this.getJsonResponse(url + "/subsystem/datasources/data-source/" + dsname1 + "?operation=attribute&name=max-pool-size", false);
                    try {
                        // An empty reply uses default_POOL_SIZE, 20. A non-numeric reply is
                        // treated as an expression object: its EXPRESSION_VALUE has every "$"
                        // removed when it starts with one, the rest is parsed as JSON and the
                        // named key is read. If that fails, maxPoolSize stays 0.
                        maxPoolSize = maxSize != null && maxSize.length() > 0 ? Integer.parseInt(maxSize) : default_POOL_SIZE;
                    } catch (Exception ex) {
                        //max-pool-size is given as an expression
                        JSONObject dsmaxsizeObj = new JSONObject(maxSize);
                        String maxSz = dsmaxsizeObj.getString("EXPRESSION_VALUE");
                        maxSz = maxSz.trim().startsWith("$") ? maxSz.replace("$", "") : maxSz;
                        EUMLog.log("DEBUG","JBOSS7 jdbcpool metrics JSON url::" + url + " dsname1::" + dsname1 + " maxSz::" + maxSz);
                        try {
                            JSONObject dsmaxObj = new JSONObject(maxSz);
                            maxPoolSize = dsmaxObj.getInt("datasource.personal.max-pool-size");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    EUMLog.log("DEBUG","JBOSS7 jdbcpool metrics JSON url::" + url + " dsname1::" + dsname1 + " maxSize::" + maxSize + " maxPoolSize::" + maxPoolSize);
                }


                //Statistics/JDBC Metrics
                if (!(dsjdbcObj.has("response") && dsjdbcObj.get("response").equals("No Data Available"))) {
                    // Statement-cache counters. Only the current size, hit count and miss count go
                    // into the row.
                    currentSize = dsjdbcObj.getInt("PreparedStatementCacheCurrentSize");
                    missCount = dsjdbcObj.getInt("PreparedStatementCacheMissCount");
                    hitCount = dsjdbcObj.getInt("PreparedStatementCacheHitCount");
                    addCount = dsjdbcObj.getLong("PreparedStatementCacheAddCount");
                    accessCount = dsjdbcObj.getLong("PreparedStatementCacheAccessCount");
                    delCount = dsjdbcObj.getLong("PreparedStatementCacheDeleteCount");
                }
                Element dsRow = doc.createElement("Row");
                // 21 values in header order. activeCount fills InUseConnectionCount, the five diff
                // and percentage columns are "0", and a waitCount of -1 becomes "-".
                Util.addRowElement(doc, dsRow, new String[]{dsname, ("" + availableCount), ("" + activeCount), ("" + createdCount), ("" + destroyedCount),
                    ("" + maxUsedCount), ("" + timedOut), ("" + idleTimeOutInMins), ("" + currentSize), ("" + hitCount), ("" + missCount), ("" + maxPoolSize), "0", "0", "0", "0", "0", ("" + totalBlockingTime), ("" + totalCreationTime), waitCount == -1 ? "-" : (("" + waitCount)), ""});
                tabularNodeJdbc.appendChild(dsRow);
            }
            //XA-DataSource Metrics
            for (int ds = 0; ds < xadatasourcesarr.length(); ds++) {
                // Same steps as the data-source loop on the xa-data-source path, except that a
                // non-numeric max-pool-size is only printed and leaves maxPoolSize at 0.
                String dsname = "";
                idleTimeOutInMins = "0l";
                //JDBC metrics
                long averageBlockingTime = 0;
                long averageCreationTime = 0;
                long maxCreationTime = 0;
                long maxWaitTime = 0;
                long totalBlockingTime = 0;
                long totalCreationTime = 0;
                long addCount = 0;
                long accessCount = 0;
                long delCount = 0;
                long cachehitratio = 0;
                int maxPoolSize = 0;
                int activeCount = 0;
                int availableCount = 0;
                int createdCount = 0;
                int destroyedCount = 0;
                int maxUsedCount = 0;
                int timedOut = 0;
                int currentSize = 0;
                int missCount = 0;
                int hitCount = 0;
                int waitCount = -1;
                //Get Data Source details
                String dsname2 = xadatasourcesarr.getString(ds);
                dsname2 = dsname2.contains("/") ? dsname2.replaceAll(":", "%3A").replaceAll("/", "%2F") : dsname2;
                datasourcepool = this.getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + dsname2 + "/statistics/pool?read-resource&include-runtime=true", true);
                datasourcejdbc = this.getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + dsname2 + "/statistics/jdbc?read-resource&include-runtime=true", true);
                idleTimeOutInMins = this.getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + dsname2 + "?operation=attribute&name=idle-timeout-minutes", false);
                if (idleTimeOutInMins.length() < 1) {
                    idleTimeOutInMins = "0";
                }
                JSONObject dspoolObj = new JSONObject(datasourcepool);
                JSONObject dsjdbcObj = new JSONObject(datasourcejdbc);
                dsname = xadatasourcesarr.getString(ds);
                //Get Max pool size from Data Source Configuration
                //Pool Metrics
                if (!(dspoolObj.has("response") && dspoolObj.get("response").equals("No Data Available"))) {
                    availableCount = dspoolObj.getInt("AvailableCount");
                    activeCount = dspoolObj.getInt("ActiveCount");
                    averageBlockingTime = dspoolObj.getLong("AverageBlockingTime");
                    averageCreationTime = dspoolObj.getLong("AverageCreationTime");
                    createdCount = dspoolObj.getInt("CreatedCount");
                    destroyedCount = dspoolObj.getInt("DestroyedCount");
                    maxCreationTime = dspoolObj.getLong("MaxCreationTime");
                    maxUsedCount = dspoolObj.getInt("MaxUsedCount");
                    maxWaitTime = dspoolObj.getLong("MaxWaitTime");
                    timedOut = dspoolObj.getInt("TimedOut");
                    totalBlockingTime = dspoolObj.getLong("TotalBlockingTime");
                    totalCreationTime = dspoolObj.getLong("TotalCreationTime");
                    if (dspoolObj.has("WaitCount")) {
                        waitCount = dspoolObj.getInt("WaitCount");
                    }
                    String maxSize = this.getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + dsname2 + "?operation=attribute&name=max-pool-size", false);
                    try {
                        maxPoolSize = maxSize != null && maxSize.length() > 0 ? Integer.parseInt(maxSize) : default_POOL_SIZE;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                //Statistics/JDBC Metrics
                if (!(dsjdbcObj.has("response") && dsjdbcObj.get("response").equals("No Data Available"))) {
                    currentSize = dsjdbcObj.getInt("PreparedStatementCacheCurrentSize");
                    missCount = dsjdbcObj.getInt("PreparedStatementCacheMissCount");
                    hitCount = dsjdbcObj.getInt("PreparedStatementCacheHitCount");
                    addCount = dsjdbcObj.getLong("PreparedStatementCacheAddCount");
                    accessCount = dsjdbcObj.getLong("PreparedStatementCacheAccessCount");
                    delCount = dsjdbcObj.getLong("PreparedStatementCacheDeleteCount");
                }
                Element xadsRow = doc.createElement("Row");
                Util.addRowElement(doc, xadsRow, new String[]{dsname, ("" + availableCount), ("" + activeCount), ("" + createdCount), ("" + destroyedCount),
                    ("" + maxUsedCount), ("" + timedOut), ("" + idleTimeOutInMins), ("" + currentSize), ("" + hitCount), ("" + missCount), ("" + maxPoolSize), "0", "0", "0", "0", "0", ("" + totalBlockingTime), ("" + totalCreationTime), waitCount == -1 ? "-" : (("" + waitCount)), ""});
                tabularNodeJdbc.appendChild(xadsRow);
            }
            if (dumpLog) {
                try {
                    logData(url + "/subsystem/datasources?read-resource&include-runtime=true&recursive", "Data Sources");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting datasources metrics due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fills the JMSQueue and JMSTopic tables from two messaging layouts, messaging/hornetq-server
     * and messaging-activemq/server, each under a server named default. Both are requested. The
     * layout the server lacks returns no data and gives empty name arrays, so only the other
     * contributes rows. Queues and topics that report no data still get a row of zeros.
     */
    private void getJMSMetrics(String url) {
        try {
            String[] jmsdestinations = {"", ""};
            JSONArray jmsqueuesarr = new JSONArray();
            JSONArray jmstopicsarr = new JSONArray();
            Element tabularNodeJmsQ = doc.createElement("TABULAR");
            tabularNodeJmsQ.setAttribute("tableName", "JMSQueue");
            Element row1 = doc.createElement("Row");
            Util.addRowElement(doc, row1, columnNames_JMSQueue);
            tabularNodeJmsQ.appendChild(row1);
            rootNode.appendChild(tabularNodeJmsQ);
            Element tabularNodeJmsTopic = doc.createElement("TABULAR");
            tabularNodeJmsTopic.setAttribute("tableName", "JMSTopic");
            Element row2 = doc.createElement("Row");
            Util.addRowElement(doc, row2, columnNames_JMSTopic);
            tabularNodeJmsTopic.appendChild(row2);
            rootNode.appendChild(tabularNodeJmsTopic);
            // returnJson true makes a missing subsystem the no-data value rather than an
            // exception, so the loop below just finds no children.
            jmsdestinations[0] = this.getJsonResponse(url + "/subsystem/messaging/hornetq-server/default?read-resource&include-runtime=true", true);
            jmsdestinations[1] = this.getJsonResponse(url + "/subsystem/messaging-activemq/server/default?read-resource&include-runtime=true", true);
            // jmsURL[i] must stay aligned with jmsdestinations[i], because each destination's path
            // is built from the same index.
            String jmsURL[] = {"/subsystem/messaging/hornetq-server/default/", "/subsystem/messaging-activemq/server/default/"};
            for (int i = 0; i < jmsdestinations.length; i++) {
                jmsqueuesarr = this.getChildNames(jmsdestinations[i], "jms-queue");
                jmstopicsarr = this.getChildNames(jmsdestinations[i], "jms-topic");
                //JMS Queue Metrics
                for (int jq = 0; jq < jmsqueuesarr.length(); jq++) {
                    String jqname = "";
                    long msgsCount = 0;
                    long msgsAdded = 0;
                    long msgsScheduled = 0;
                    int deliveryCount = 0;
                    int consumerCount = 0;
                    boolean isPaused = false;
                    String jmsqueue = this.getJsonResponse(url + jmsURL[i] + "jms-queue/" + jmsqueuesarr.getString(jq) + "?read-resource&include-runtime=true", true);
                    JSONObject jqueObj = new JSONObject(jmsqueue);
                    jqname = jmsqueuesarr.getString(jq);
                    if (!(jqueObj.has("response") && jqueObj.get("response").equals("No Data Available"))) {
                        msgsCount = jqueObj.getLong("message-count");
                        deliveryCount = jqueObj.getInt("delivering-count");
                        msgsAdded = jqueObj.getLong("messages-added");
                        msgsScheduled = jqueObj.getLong("scheduled-count");
                        consumerCount = jqueObj.getInt("consumer-count");
                        isPaused = jqueObj.getBoolean("paused");
                    }
                    Element jmsqRow = doc.createElement("Row");
                    // Nine values for the nine queue columns. DeliveringPercentage is "0" and
                    // IsPaused prints as true or false.
                    Util.addRowElement(doc, jmsqRow, new String[]{jqname, ("" + msgsCount), ("" + deliveryCount), ("" + msgsAdded), ("" + msgsScheduled), ("" + consumerCount), ("" + isPaused), "0", ""});
                    tabularNodeJmsQ.appendChild(jmsqRow);
                }
                for (int jt = 0; jt < jmstopicsarr.length(); jt++) {
                    String jtname = "";
                    long msgsCount = 0;
                    long msgsAdded = 0;
                    int deliveryCount = 0;
                    int durableCount = 0;
                    int nondurableCount = 0;
                    int subscriptCount = 0;
                    int durableSubsCount = 0;
                    int nondurableSubsCount = 0;
                    String jmstopic = this.getJsonResponse(url + jmsURL[i] + "jms-topic/" + jmstopicsarr.getString(jt) + "?read-resource&include-runtime=true", true);
                    JSONObject jtopicObj = new JSONObject(jmstopic);
                    jtname = jmstopicsarr.getString(jt);
                    if (!(jtopicObj.has("response") && jtopicObj.get("response").equals("No Data Available"))) {
                        msgsCount = jtopicObj.getLong("message-count");
                        deliveryCount = jtopicObj.getInt("delivering-count");
                        msgsAdded = jtopicObj.getLong("messages-added");
                        durableCount = jtopicObj.getInt("durable-message-count");
                        nondurableCount = jtopicObj.getInt("non-durable-message-count");
                        subscriptCount = jtopicObj.getInt("subscription-count");
                        durableSubsCount = jtopicObj.getInt("durable-subscription-count");
                        nondurableSubsCount = jtopicObj.getInt("non-durable-subscription-count");
                        nondurableCount = jtopicObj.getInt("non-durable-message-count");
                    }
                    Element jmstrow = doc.createElement("Row");
                    // Thirteen values for the topic header. The three columns after
                    // NonDurableSubscribersCount are "0" and cid is "".
                    Util.addRowElement(doc, jmstrow, new String[]{jtname, ("" + msgsCount), ("" + deliveryCount), ("" + msgsAdded), ("" + durableCount), ("" + nondurableCount), ("" + subscriptCount), ("" + durableSubsCount), ("" + nondurableSubsCount), "0", "0", "0", ""});
                    tabularNodeJmsTopic.appendChild(jmstrow);
                }
            }
            if (dumpLog) {
                try {
                    logData(url + "/subsystem/messaging?read-resource&include-runtime=true&recursive", "Messaging");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting jms messaging metrics due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fills the WEBAPP and JPA tables, and the EJB and SERVLET tables when DCComponents enables
     * them, by walking each deployment of the target. For each deployment it reads status, picks
     * the web or undertow subsystem for session and servlet counters, adds JPA and EJB rows from
     * the deployment and each subdeployment, and writes one WEBAPP row. dcComponents must hold
     * Boolean EJB and SERVLET entries, since they are unboxed directly.
     */
    private void getDeploymentMetrics(String url) {
        try {
            String webapp = "";
            JSONArray webapparr = new JSONArray();
            Element tabularNodeDep = doc.createElement("TABULAR");
            tabularNodeDep.setAttribute("tableName", "WEBAPP");
            Element row1 = doc.createElement("Row");
            Util.addRowElement(doc, row1, columnNames_WEBAPP);
            tabularNodeDep.appendChild(row1);
            rootNode.appendChild(tabularNodeDep);//<TABULAR>
            Element tabularNodeJpa = doc.createElement("TABULAR");
            tabularNodeJpa.setAttribute("tableName", "JPA");
            Element row2 = doc.createElement("Row");
            Util.addRowElement(doc, row2, columnNames_JPA);
            tabularNodeJpa.appendChild(row2);
            rootNode.appendChild(tabularNodeJpa);//<TABULAR>
            Element tabularNodeServlet = doc.createElement("TABULAR");
            // Both table elements exist either way, so rows can be built, but each is attached to
            // rootNode only when its flag is true.
            Element tabularNodeEjb = doc.createElement("TABULAR");
            tabularNodeEjb.setAttribute("tableName", "EJB");
            tabularNodeServlet.setAttribute("tableName", "SERVLET");
            if ((Boolean) dcComponents.get("EJB")) {
                Element row3 = doc.createElement("Row");
                Util.addRowElement(doc, row3, columnNames_EJB);
                tabularNodeEjb.appendChild(row3);
                rootNode.appendChild(tabularNodeEjb);//<TABULAR>
            }
            if ((Boolean) dcComponents.get("SERVLET")) {
                Element row4 = doc.createElement("Row");
                Util.addRowElement(doc, row4, columnNames_SERVLET);
                tabularNodeServlet.appendChild(row4);
                rootNode.appendChild(tabularNodeServlet);//<TABULAR>
            }
            // Deployment names are the keys of the target's deployment child. With none, the loop
            // does not run and only header rows remain.
            webapp = this.getJsonResponse(url + "?read-resource&include-runtime=true", true);
            webapparr = this.getChildNames(webapp, "deployment");
            for (int dep = 0; dep < webapparr.length(); dep++) {
                String depname = "";
                String depStatus = "";
                String depruntimeName = "";
                String webModule = "-";
                boolean depEnabled = false;
                int subdeployments = 0;
                int servletsCount = 0;
                //Sessions
                int expSession = 0;
                int rejSession = 0;
                int maxActiveSession = 0;
                int created = 0;
                int active = 0;
                int duplicates = 0;
                int avgSessionAliveTime = 0;
                // A deployment with no data is skipped without a row. Then enabled, status and
                // runtime-name are required; a missing one throws out of the loop, so the
                // remaining deployments are not processed.
                String depmetrics = this.getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "?read-resource&include-runtime=true", true);
                JSONObject depObj = new JSONObject(depmetrics);
                JSONObject subsysObj = new JSONObject();
                JSONArray subsysarr = new JSONArray();
                JSONArray subdeparr = new JSONArray();
                if (depObj.has("response") && depObj.get("response").equals("No Data Available")) {
                	continue;
                }
                depname = webapparr.getString(dep);
                depEnabled = depObj.getBoolean("enabled");
                depStatus = depObj.getString("status");
                depruntimeName = depObj.getString("runtime-name");
                // Default context taken from the name: shop.war gives /shop, my.app.ear gives
                // /my.app, and app gives /app. It is replaced by context-root when session data
                // exists.
                webModule = depname.contains(".") ? "/" + depname.substring(0, depname.lastIndexOf(".")) : "/" + depname;
                if (depObj.isNull("subdeployment")) {
                    subdeployments = 0;
                } else {
                    // The subdeployment count is the number of keys under subdeployment, and
                    // subdeparr lists the same keys for the loop further down.
                    subdeployments = depObj.getJSONObject("subdeployment").length();
                    subdeparr = getChildNames(depmetrics, "subdeployment");
                }
                if (!depObj.isNull("subsystem")) {
                    subsysObj = depObj.getJSONObject("subsystem");
                    subsysarr = getChildNames(depmetrics, "subsystem");
                }
                // web is preferred when both are listed. undertow is used only when web is absent.
                if (subsysObj.has("web") || subsysObj.has("undertow")) {
                    try {
                        String webSubObj = "web";
                        if ((!subsysObj.has("web")) && subsysObj.has("undertow")) {
                            webSubObj = "undertow";
                        }
                        String webSub = this.getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/" + webSubObj + "?read-resource&include-runtime=true", true);
                        JSONObject webObj = new JSONObject(webSub);
                        JSONArray servletsarr = new JSONArray();
                        // Without active-sessions, the session counters stay 0, webModule keeps
                        // its derived value and no servlet rows are made.
                        if (!webObj.has("active-sessions")) {
                            EUMLog.log("DEBUG","JBOSS7 sessions and servlets metrics not available for deployment: " + depname);
                        } else {
                            webModule = "" + webObj.getString("context-root");
                            expSession = webObj.getInt("expired-sessions");
                            rejSession = webObj.getInt("rejected-sessions");
                            maxActiveSession = webObj.getInt("max-active-sessions");
                            created = webObj.getInt("sessions-created");
                            active = webObj.getInt("active-sessions");
                            // duplicates is -1 when the attribute is absent and prints as -1 in
                            // the row.
                            duplicates = webObj.has("duplicated-session-ids") ? webObj.getInt("duplicated-session-ids") : -1;
                            avgSessionAliveTime = webObj.getInt("session-avg-alive-time");
                            //Web Module - servlet
                            if (!webObj.isNull("servlet")) {
                                webModule = "" + webObj.getString("context-root");
                                // Servlets is counted for the WEBAPP row even when SERVLET
                                // collection is off.
                                servletsCount = webObj.getJSONObject("servlet").length();
                                servletsarr = getChildNames(webSub, "servlet");
                                if ((Boolean) dcComponents.get("SERVLET")) {
                                    for (int ser = 0; ser < servletsarr.length(); ser++) {
                                        int invocationCount = 0;
                                        long execTimeTot = 0;
                                        long execTimeHigh = 0;
                                        long execTimeLow = 0;
                                        long execTimeAvg = 0;
                                        String servletName = "";
                                        String servlet = this.getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/" + webSubObj + "/servlet/" + servletsarr.getString(ser) + "?read-resource&include-runtime=true", true);
                                        JSONObject servletObj = new JSONObject(servlet);
                                        if (servletObj.has("response") && servletObj.get("response").equals("No Data Available")) {
                                        	continue;
                                        }
                                        servletName = servletsarr.getString(ser);
                                        // Each counter is read under its camelCase name when
                                        // present, otherwise under the hyphenated name, so both
                                        // subsystems' naming is covered. A servlet missing both
                                        // names throws to the catch and ends the servlet loop for
                                        // this deployment.
                                        invocationCount = servletObj.has("requestCount") ? servletObj.getInt("requestCount") : servletObj.getInt("request-count");
                                        execTimeTot = servletObj.has("processingTime") ? servletObj.getLong("processingTime") : servletObj.getLong("total-request-time");
                                        execTimeHigh = servletObj.has("maxTime") ? servletObj.getLong("maxTime") : servletObj.getLong("max-request-time");
                                        // A Long.MAX_VALUE high or low time is reported as 0, not
                                        // as a 19-digit number.
                                        execTimeHigh = execTimeHigh == Long.MAX_VALUE ? 0 : execTimeHigh;
                                        execTimeLow = servletObj.has("min-time") ? servletObj.getLong("min-time") : servletObj.getLong("min-request-time");
                                        execTimeLow = execTimeLow == Long.MAX_VALUE ? 0 : execTimeLow;
                                        Element servletRow = doc.createElement("Row");
                                        // The row name joins servlet and context, for example
                                        // Hello with /shop gives Hello_/shop. ExecutionTimeAverage
                                        // stays 0.
                                        Util.addRowElement(doc, servletRow, new String[]{servletName + "_" + webModule, servletName, webModule, "" + invocationCount, "" + execTimeTot, "" + execTimeHigh, "" + execTimeLow, "" + execTimeAvg, ""});
                                        tabularNodeServlet.appendChild(servletRow);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Element depRow = doc.createElement("Row");
                // 18 values for the WEBAPP header. The four diff columns are "0".
                Util.addRowElement(doc, depRow, new String[]{depname, "" + depEnabled, depruntimeName, webModule, depStatus, "" + subdeployments, "" + servletsCount, "" + created, "" + active, "" + expSession, "" + rejSession, "" + duplicates, "" + avgSessionAliveTime, "0", "0", "0", "0", ""});
                tabularNodeDep.appendChild(depRow);//<TABULAR>

                //JPA  metrics
                if (subsysObj.has("jpa")) {
                    // getJPAMetrics returns one row per persistence unit, held in a wrapper element.
                    Element jpaDepRow = getJPAMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/jpa");
                    // appendChild moves a node out of its current parent, so the loop empties the
                    // wrapper one child at a time and ends when nothing is left. The wrapper
                    // itself never joins the document.
                    if (jpaDepRow != null) {
                        while (jpaDepRow.getFirstChild() != null) tabularNodeJpa.appendChild(jpaDepRow.getFirstChild());//<TABULAR>
                    } else {
                        EUMLog.log("DEBUG","JBOSS7 JPA not available for deployment: " + depname);
                    }
                }
                //EJB3 Metrics
                if (subsysObj.has("ejb3")) {
                    // EJB rows are moved only when the EJB flag is true. Otherwise they are
                    // dropped, and the same not-available message is logged as for an empty
                    // result.
                    Element ejbDepRow = getEJBMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/ejb3", webapparr.getString(dep));
                    if (ejbDepRow != null && (Boolean) dcComponents.get("EJB")) {
                        while (ejbDepRow.getFirstChild() != null) tabularNodeEjb.appendChild(ejbDepRow.getFirstChild());//<TABULAR>
                    } else {
                        EUMLog.log("DEBUG","JBOSS7 EJB3 not available for deployment: " + depname);
                    }
                }
                //SubDeployment Metrics+JPA+EJB
                if (!depObj.isNull("subdeployment")) {
                    // Each subdeployment is fetched, and its own jpa and ejb3 subsystems are read.
                    // EJB rows keep the parent deployment's name as their module.
                    for (int subdep = 0; subdep < subdeparr.length(); subdep++) {
                        String subdepmetrics = this.getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "?read-resource&include-runtime=true", true);
                        JSONObject subdepObj = new JSONObject(subdepmetrics);
                        //Deployment/subsystem/jpa metrics
                        if (!(subdepObj.isNull("subsystem") || !subdepObj.getJSONObject("subsystem").has("jpa"))) {
                            // Reached only when the subdeployment has a subsystem child that
                            // contains jpa. The ejb3 test below follows the same pattern.
                            Element jpaSubDepRow = getJPAMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "/subsystem/jpa");
                            if (jpaSubDepRow != null) {
                                while (jpaSubDepRow.getFirstChild() != null) tabularNodeJpa.appendChild(jpaSubDepRow.getFirstChild());//<TABULAR>
                            } else {
                                EUMLog.log("DEBUG","JBOSS7 JPA not available for sub deployment: " + depname + ":" + subdeparr.getString(subdep));
                            }
                        }
                        //Deployment/subsystem/ejb3 metrics
                        if (!(subdepObj.isNull("subsystem") || !subdepObj.getJSONObject("subsystem").has("ejb3"))) {
                            Element ejbSubDepRow = getEJBMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "/subsystem/ejb3", webapparr.getString(dep));
                            if (ejbSubDepRow != null && (Boolean) dcComponents.get("EJB")) {
                                while (ejbSubDepRow.getFirstChild() != null) tabularNodeEjb.appendChild(ejbSubDepRow.getFirstChild());//<TABULAR>
                            } else {
                                EUMLog.log("DEBUG","JBOSS7 EJB3 not available for deployment: " + depname);
                            }
                        }
                    }
                }
                // With dumpLog set, each subsystem of the deployment is dumped. For a deployment
                // with no subsystem child, each subdeployment is dumped instead.
                if (dumpLog) {
                    try {
                        if (!depObj.isNull("subsystem")) {
                            for (int sub = 0; sub < subsysarr.length(); sub++) {
                                logData(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/" + subsysarr.getString(sub) + "?read-resource&include-runtime=true&recursive", "Subsystem_" + webapparr.getString(dep) + "_" + subsysarr.getString(sub));
                            }
                        } else if (!depObj.isNull("subdeployment")) {
                            for (int subdep = 0; subdep < subdeparr.length(); subdep++) {
                                logData(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "?read-resource&include-runtime=true&recursive", "SubDeployment_" + webapparr.getString(dep) + "_" + subdeparr.getString(subdep));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting deployment metrics due to :" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads each Hibernate persistence unit under the given jpa subsystem path. The row of every
     * unit with data is collected under one wrapper element, which is returned, or null when no
     * unit has data.
     */
    private Element getJPAMetrics(String url) {
        // jpaRow only records whether any row was made. The rows themselves go into jpaRows, so
        // the test at the end reports whether any unit had data.
        Element jpaRow = null;
        Element jpaRows = doc.createElement("Rows");
        try {
            int connectCount = 0;
            int scloseCount = 0;
            int sopenCount = 0;
            int transCompleted = 0;
            int transSuccessful = 0;
            int qputCount = 0;
            int qhitCount = 0;
            int qmissCount = 0;
            int qexecCount = 0;
            int qexecmaxtime = 0;
            int cacheputCount = 0;
            int cachehitCount = 0;
            int cachemissCount = 0;
            boolean statisticsEnabled = false;
            String qexecmaxtimeQry = "";
            String jpa = "";

            String jpaSub = this.getJsonResponse(url + "?read-resource&include-runtime=true", true);
            JSONObject jpaPU = new JSONObject(jpaSub);
            if (!(jpaPU.has("response") && jpaPU.get("response").equals("No Data Available"))) {
                // Unit names come from the keys of hibernate-persistence-unit. If that key is
                // absent, getJSONObject throws and no rows result.
                JSONArray jpaArr = jpaPU.getJSONObject("hibernate-persistence-unit").names();
                for (int i = 0; i < jpaArr.length(); i++) {
                    String puName = jpaArr.getString(i);
                    // # is percent-encoded for the URL path, for example app.war#pu becomes
                    // app.war%23pu. The row shows the original name.
                    puName = puName.contains("#") ? puName.replaceAll("#", "%23") : puName;
                    jpa = this.getJsonResponse(url + "/hibernate-persistence-unit/" + puName + "?read-resource&include-runtime=true", true);
                    JSONObject jpaObj = new JSONObject(jpa);
                    if (jpaObj.has("response") && jpaObj.get("response").equals("No Data Available")) {
                        continue;
                    }
                    // Every attribute is required. A missing one throws out of the loop, but rows
                    // already added are still returned, because jpaRow is already set.
                    statisticsEnabled = jpaObj.getBoolean("enabled");
                    sopenCount = jpaObj.getInt("session-open-count");
                    scloseCount = jpaObj.getInt("session-close-count");
                    connectCount = jpaObj.getInt("connect-count");
                    transCompleted = jpaObj.getInt("completed-transaction-count");
                    transSuccessful = jpaObj.getInt("successful-transaction-count");
                    qputCount = jpaObj.getInt("query-cache-put-count");
                    qhitCount = jpaObj.getInt("query-cache-hit-count");
                    qmissCount = jpaObj.getInt("query-cache-miss-count");
                    qexecCount = jpaObj.getInt("query-execution-count");
                    qexecmaxtime = jpaObj.getInt("query-execution-max-time");
                    qexecmaxtimeQry = jpaObj.getString("query-execution-max-time-query-string");
                    // A query text equal to "null" prints as "-" in the SlowQuery column.
                    qexecmaxtimeQry = qexecmaxtimeQry.equals("null") ? "-" : qexecmaxtimeQry;
                    cacheputCount = jpaObj.getInt("second-level-cache-put-count");
                    cachehitCount = jpaObj.getInt("second-level-cache-hit-count");
                    cachemissCount = jpaObj.getInt("second-level-cache-miss-count");
                    jpaRow = doc.createElement("Row");
                    // 33 values: the name, fourteen counters and texts, the statistics flag,
                    // sixteen "0" for the diff, second-level and ratio columns, and an empty cid.
                    Util.addRowElement(doc, jpaRow, new String[]{jpaArr.getString(i), "" + sopenCount, "" + scloseCount, "" + connectCount, "" + transCompleted, "" + transSuccessful, "" + qputCount, "" + qhitCount, "" + qmissCount, "" + qexecCount, "" + qexecmaxtime, "" + qexecmaxtimeQry, "" + cacheputCount, "" + cachehitCount, "" + cachemissCount, "" + statisticsEnabled, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", ""});
                    jpaRows.appendChild(jpaRow);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DEBUG","JBOSS7 Problem while getting jpa persistance unit metrics due to :" + e.getMessage());
        }
        return jpaRow == null ? null : jpaRows;
    }

    /**
     * Reads EJB pool counters for each bean type under the ejb3 path. The row of every bean that
     * reports pool-create-count is collected under one wrapper element, which is returned, or
     * null when there is none. Only the create and remove counts are read; the other count
     * columns stay -1.
     */
    private Element getEJBMetrics(String url, String deployment) {
        // As in getJPAMetrics, ejbRow only marks that some row exists; the rows are collected in
        // ejbRows.
        Element ejbRow = null;
        Element ejbRows = doc.createElement("Rows");
        try {
            String ejb3 = this.getJsonResponse(url + "?read-resource&include-runtime=true", true);
            JSONObject ejb3Sub = new JSONObject(ejb3);
            if (!(ejb3Sub.has("response") && ejb3Sub.get("response").equals("No Data Available"))) {
                String ejbModule = "";
                String name = "";
                String ejbName = "";
                String ejbType = "";
                ejbModule = deployment;
                int c = 0;
                // ejbTypes and ejbTypesApm are parallel arrays. c advances for every type, present
                // or not, so ejbTypesApm[c] always names the type being read.
                String[] ejbTypes = {"stateless-session-bean", "stateful-session-bean", "entity-bean", "message-driven-bean"};
                String[] ejbTypesApm = {"Stateless Session Bean", "Stateful Session Bean", "Entity Bean", "Message Driven Bean"};
                for (String type : ejbTypes) {
                    if (!ejb3Sub.isNull(type)) {
                        ejbType = ejbTypesApm[c];
                        int createcount = -1;
                        int removeCount = -1;
                        int passiveCount = -1;
                        int messageCount = -1;
                        int readyCount = -1;
                        int methodreadyCount = -1;
                        int pooledCount = -1;
                        // Bean names are the keys under the type. Each bean is requested on its
                        // own, and one that fails is printed and skipped.
                        JSONArray ejbarr = ejb3Sub.getJSONObject(type).names();
                        for (int e = 0; e < ejbarr.length(); e++) {
                            try {
                                String ejbData = this.getJsonResponse(url + "/" + type + "/" + ejbarr.getString(e) + "?read-resource&include-runtime=true", true);
                                ejbName = ejbarr.getString(e);
                                JSONObject ejb = new JSONObject(ejbData);
                                if (ejb.has("pool-create-count")) {
                                    EUMLog.log("DEBUG","JBOSS7 EJB3 metrics JSON url::" + url + " type::" + type + " ejbarr.getString(e)::" + ejbarr.getString(e) + " ejb:::" + ejb);
                                    try {
                                        // A count is -1 when the attribute is JSON null or the
                                        // text "null". A conversion failure is printed, and the
                                        // counts keep the values they held before the attempt.
                                        createcount = !ejb.isNull("pool-create-count") && !ejb.getString("pool-create-count").equals("null") ? ejb.getInt("pool-create-count") : -1;
                                        removeCount = !ejb.isNull("pool-remove-count") && !ejb.getString("pool-remove-count").equals("null") ? ejb.getInt("pool-remove-count") : -1;
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }
                                    // The row name joins bean and deployment, for example
                                    // OrderBean in shop.war gives OrderBean_shop.war. The passive,
                                    // message, ready, method-ready and pooled counts are written
                                    // as -1.
                                    name = ejbName + "_" + ejbModule;
                                    ejbRow = doc.createElement("Row");
                                    Util.addRowElement(doc, ejbRow, (new String[]{name, ejbName, ejbModule, ejbType, "" + createcount, "" + removeCount, "" + passiveCount, "" + messageCount, "" + readyCount, "" + methodreadyCount, "" + pooledCount, ""}));
                                    ejbRows.appendChild(ejbRow);
                                } else {
                                    EUMLog.log("DEBUG","JBOSS7 EJB3 metrics not available for ejb " + ejbName + " -deployment: " + deployment);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    c++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DEBUG","JBOSS7 Problem while getting ejb metrics due to :" + e.getMessage());
        }
        return ejbRow == null ? null : ejbRows;
    }

    /**
     * Returns the keys of the object stored under forParent in jsonStr; for example, a host object
     * holding a and b gives the names a and b. It returns an empty array for the no-data value,
     * for a forParent that is absent or JSON null, and for a parse failure, so loops over the
     * result simply do nothing.
     */
    private JSONArray getChildNames(String jsonStr, String forParent) {
        JSONArray hostarr = new JSONArray();
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // && binds tighter than ||, so the test is the no-data check or forParent being
            // missing or null. isNull is true in both of those cases.
            if (jobj.has("response") && jobj.get("response").equals("No Data Available") || jobj.isNull(forParent)) {
                EUMLog.log("DEBUG","JBOSS7 get child names not present for parent: " + forParent + " in " + jsonStr);
            } else {
                // A forParent value that is not an object fails this cast and ends in the catch
                // with an empty array.
                hostarr = ((JSONObject) jobj.get(forParent)).names();
                EUMLog.log("DEBUG","JBOSS7 get child names : " + hostarr + " for parent:" + forParent);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 get child names failed for parent: " + forParent + " in " + jsonStr + " due to " + e.getMessage());
            e.printStackTrace();
        }
        return hostarr;
    }

    /**
     * Shorthand that skips capturing the timing values.
     */
    private String getJsonResponse(String url, boolean returnJson) {
        return getJsonResponse(url, returnJson, null);
    }

    /**
     * Performs one GET and normalises the result. With returnJson true, the caller gets the body
     * as JSON text or the no-data value {'response':No Data Available}; with false, it gets the
     * body as text, or "" on failure. A failure is a JSON body with failure-description or
     * rolled-back, a missing body, a missing connection or any exception. A non-JSON body counts
     * as failure only when JSON is wanted.
     */
    private String getJsonResponse(String url, boolean returnJson, Properties returnProps) {
        String jsonResponse = "";
        try {
			if (httpConnection == null) {
				EUMLog.log("DEBUG","JBOSS7 getJsonResponse failed: httpConnection is null for url: " + url);
				// A null connection gives the failure value without a request, so readers keep
				// running and produce empty or zero results.
				return returnJson ? "{'response':No Data Available}" : "";
			}
            boolean isfailed = false;

            // Spaces are encoded as %20. The host part is dropped by keeping the text from
            // /management on, because httpConnection already holds scheme, host and port. A URL
            // without /management is sent as given.
            url = url.replaceAll(" ", "%20");
            String query = url.indexOf("/management") != -1 ? url.substring(url.indexOf("/management"), url.length()) : url;
            EUMLog.log("DEBUG","JBOSS7 getJsonResponse : httpConnection query: " + query);
			httpResponse = httpConnection.Get(query, "", null);
			// The status code is only logged; failure is judged from the body. A 401 HTML page
			// requested with returnJson false therefore comes back as raw text, which the 401 text
			// checks rely on.
			int status = httpResponse.getStatusCode();
            try {
                // Timing is copied only when returnProps is given, as CheckServerStatus does.
                if (httpResponse != null && returnProps != null) {
                    long responsetime = httpResponse.getResponseTime();
                    long connectiontime = httpResponse.getConnectionTime();
                    returnProps.setProperty("responseTime", "" + responsetime);
                    returnProps.setProperty("connectiontime", "" + connectiontime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing body is replaced by a synthetic failed management result, so it takes the
            // same failure path as a real one.
            jsonResponse = httpResponse.getData() != null ? new String(httpResponse.getData()) : "null";
            if (jsonResponse.equals("null")) {
                jsonResponse = "{'outcome' : 'failed', 'failure-description' : 'Dummy: null returned', 'rolled-back' : true}";
            }

            // Only text that starts with { is parsed. An attribute reply such as a quoted string
            // or a number passes through unchanged when returnJson is false, which is why callers
            // strip quotes.
            if (jsonResponse.startsWith("{")) {
                JSONObject checkResponse = new JSONObject(jsonResponse);
                if (checkResponse.has("failure-description") || checkResponse.has("rolled-back")) {
                    isfailed = true;
                }
                if (isfailed && returnJson) {
                    EUMLog.log("DEBUG","JBOSS7 respones failed for url 1: " + url + " and the response is: " + jsonResponse + " responsecode:" + status);
                    jsonResponse = "{'response':No Data Available}";
                } else if (isfailed && !returnJson) {
                    EUMLog.log("DEBUG","JBOSS7 respones failed for url 2: " + url + " and the response is: " + jsonResponse + " responsecode:" + status);
                    jsonResponse = "";
                }
            } else if (returnJson) {
                //For no data
                EUMLog.log("DEBUG","JBOSS7 respones failed for url 3: " + url + " and the response is: " + jsonResponse + " responsecode:" + status);
                jsonResponse = "{'response':No Data Available}";
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 respones failed for url 4: " + url + " Err:" + e.getMessage());
            e.printStackTrace();
            EUMLog.log("DEBUG","JBOSS7 respones failed for url 4: " + url + " Err:" + e.toString());
            // Any exception, including a body that starts with { but is not valid JSON, ends in
            // the same failure value for the requested form.
            if (returnJson) {
                jsonResponse = "{'response':No Data Available}";
            } else {
                jsonResponse = "";
            }
        }
        return jsonResponse;
    }

    /**
     * Maps each host under the domain root to the names of its server-config children; for
     * example, host hc1 with servers s1 and s2 gives hc1 mapped to [s1, s2]. It reads mgtUrl, not
     * jbossUrl, so mgtUrl and the connection must be set first. On failure, the hosts collected so
     * far are returned.
     */
    public Map getHostControllerAndServersList(String jbossUrl, Properties returnProps) {
        Map<String, ArrayList> hcServersList = new HashMap<String, ArrayList>();
        try {
            String managementattr = "";
            managementattr = this.getJsonResponse(mgtUrl + "?read-resource&include-runtime=true", true);
            JSONArray hostarr = this.getChildNames(managementattr, "host");
            String hostattr = "";
            for (int h = 0; h < hostarr.length(); h++) {
                hostattr = this.getJsonResponse(mgtUrl + "/host/" + hostarr.getString(h) + "?read-resource&include-runtime=true", true);
                JSONArray serverconfig = getChildNames(hostattr, "server-config");
                ArrayList Serverslist = new ArrayList();
                for (int s = 0; s < serverconfig.length(); s++) {
                    Serverslist.add(serverconfig.getString(s));
                }
                hcServersList.put(hostarr.getString(h), Serverslist);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss host controller Server details due to :" + e.getMessage());
            e.printStackTrace();
        }
        return hcServersList;
    }

    /**
     * Logs the recursive resource at url between two marker lines that name mgtUrl, serverName,
     * hostCtrlName and the title, so each dump can be matched to its target. A failed read logs
     * the no-data value.
     */
    public void logData(String url, String title) {
        try {
            String jsonResponse = "";
            String headerFooter = "******************|MgtUrl-" + mgtUrl + "|S-" + serverName + "|HC-" + hostCtrlName + "|MDL-" + title + "|***********************************";
            jsonResponse = this.getJsonResponse(url, true);
            EUMLog.log("DEBUG","\n" + headerFooter + "\n" + jsonResponse + "\n" + headerFooter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the connection-url of each data-source, but not of xa-data-sources, under url into
     * a list stored under JDBCConnectionUrl. A data source that fails to read is skipped, and a
     * failure while listing them leaves the list empty. The key is present in every case.
     */
    private Properties getJdbcConnectionDetails(String url) {
    	List<String>connections=new ArrayList<>();
    	try{
    		String connectionUrl="";
      		String datasources = "";
      		JSONArray datasourcesarr = new JSONArray();
      		datasources = this.getJsonResponse(url+ "/subsystem/datasources?read-resource&include-runtime=true", true);
      		datasourcesarr = this.getChildNames(datasources, "data-source");    		
      		for (int ds = 0; ds < datasourcesarr.length(); ds++) {
				try {
					String dsname = datasourcesarr.getString(ds);
					// Same slash and colon encoding as in getDatasourcesMetrics, for example
					// java:/ExampleDS becomes java%3A%2FExampleDS.
					dsname = dsname.contains("/") ? dsname.replaceAll(":","%3A").replaceAll("/", "%2F") : dsname;
					JSONObject datasourceDetails = new JSONObject(this.getJsonResponse(url+ "/subsystem/datasources/data-source/" + dsname+ "?read-resource&include-runtime=true", true));
					connectionUrl = datasourceDetails.getString("connection-url");
					connections.add(connectionUrl);	    		
				}catch(Exception e){
					e.printStackTrace();
				}
      		}	
    	}catch(Exception ex){    		
    		ex.printStackTrace();
    	}
    	Properties deepDiscoveryProps = new Properties();
	    deepDiscoveryProps.put("JDBCConnectionUrl",connections);	   
	    EUMLog.log("DEBUG","#ADDM DeepDiscovery# JBOSS Deep Discovery Process Result-"+deepDiscoveryProps);
	    return deepDiscoveryProps;
    }
    
    /**
     * Finds the domain controller by asking every host under the root for its master attribute,
     * and returns the first one that answers true. It returns "" when none does or the read fails.
     * It sets mgtUrl and builds httpConnection itself, so it can run before gethostURL.
     */
    public String getDomainControllerName(Properties props){
    	String host = "";
    	String port = "";
        String sslenabled = "false";
        String domainControllerName = "";
        host = props.getProperty("host");
        port = props.getProperty("port");
        sslenabled = props.getProperty("sslenabled");
        
        mgtUrl = "http://" + host + ":" + port + "/management";
        if ("true".equals(sslenabled)) {
            mgtUrl = "https://" + host + ":" + port + "/management";
        }
        setURLDataConnection(props);
        try {
        	String managementattr = this.getJsonResponse(mgtUrl + "?read-resource&include-runtime=true", true);
        	JSONArray hostarr = this.getChildNames(managementattr, "host");
        	for (int h = 0; h < hostarr.length(); h++) {        		
        		 EUMLog.log("DEBUG","JBOSS7  ismaster URL   :" + mgtUrl + "/host/" + hostarr.getString(h) + "?operation=attribute&name=master");
                 String serverRole = this.getJsonResponse(mgtUrl + "/host/" + hostarr.getString(h) + "?operation=attribute&name=master", false);
        		 serverRole = serverRole.replaceAll("\"", ""); 
        		 EUMLog.log("DEBUG","JBOSS7  serverRole   :" + serverRole + " for host :" + hostarr.getString(h));
        		 // The attribute arrives quoted or bare depending on the reply, so quotes are
        		 // stripped first and the comparison ignores case.
        		 if("true".equalsIgnoreCase(serverRole)){       			 
       			   domainControllerName = hostarr.getString(h);
       			   break;
        		 }
        	}
        }catch (Exception e) {        	
        	EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss Domain controller Name due to :" + e.getMessage());
        	e.printStackTrace();
        }
        EUMLog.log("DEBUG","JBOSS7 Domain controller Name   :" + domainControllerName);
        return domainControllerName;
    }
	
	/**
	 * Joins the names with commas and no spaces, for example [main, other] gives main,other. A
	 * null array gives "", and so does a failure partway through.
	 */
	private String convertJsonArrayToString(JSONArray servergroups) {
        try {
            StringBuilder servergroupsList = new StringBuilder();
            if (servergroups != null) {
                for (int i = 0; i < servergroups.length(); i++) {
                    if (i == 0) {
                        servergroupsList.append(servergroups.getString(i));
                    } else {
                        servergroupsList.append(",").append(servergroups.getString(i));
                    }
                }
            }
            return servergroupsList.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes a check outcome into a result map under six keys. availability repeats
     * scriptAvailability, and the callers pass "error" or "information" as the last argument,
     * which is stored under custom_dc_error_code.
     */
    public static void setErrorMsg(HashMap hm, String scriptAvailability, String responseTime, String scriptMsg, String customeErrmsg, String errorCode) {
        hm.put("script_availability", scriptAvailability);
        hm.put("script_responsetime", responseTime);
        hm.put("script_message", scriptMsg);
        hm.put("custom_dc_error_message", customeErrmsg);
        hm.put("custom_dc_error_code", errorCode);
        hm.put("availability", scriptAvailability);

    }
}
