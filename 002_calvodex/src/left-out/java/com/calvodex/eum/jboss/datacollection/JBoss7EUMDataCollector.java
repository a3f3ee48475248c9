/*
 * Collects configuration, JVM, web, transaction, data source, messaging and deployment metrics
 * from an application server through its HTTP management API, and returns them as a flat map.
 * startDatacollection drives the flow: gethostURL works out the management URL and the server's
 * role, CheckServerStatus checks reachability and launch type, and getData runs the collectors,
 * which write attributes and TABULAR row tables under one DOM root. Every read goes through
 * getJsonResponse, which turns a failed read into an empty string or a "No Data Available" JSON
 * object that each collector checks before parsing. The instance keeps the URL, role flags, HTTP
 * connection and document in fields, so gethostURL and setHttpConnection must run before any read.
 * CheckAuthentication, getDomainControllerName and getHostControllerAndServersList are separate
 * entry points used for setup and discovery.
 */
package com.calvodex.eum.jboss.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.net.SocketTimeoutException;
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
 * Each instance builds one DOM document in its constructor and keeps its connection details and
 * role flags in fields. The public methods read and overwrite these fields, so the result of a
 * call depends on which calls came before it on the same instance.
 */
public class JBoss7EUMDataCollector implements DataCollectorInterface {
	/**
	 * Result map returned by startDatacollection. Util.getReponseInMap fills it from the DOM
	 * document, and the same map object is returned on every call.
	 */
	private HashMap<String, String> jbossMap = new HashMap<>();
	/**
	 * When true, each collector also logs a recursive read-resource dump of its area through
	 * logData. It starts false.
	 */
	private boolean dumpLog = false;
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	/**
	 * The root element "DC" of this document takes every scalar attribute and every TABULAR table
	 * the collectors produce.
	 */
	private Document doc;
	private Element rootNode;
	private String mgtUrl = "";
	private String host = "";
	private String hostCtrlName = "";
	private String domainCtrlName = "";
	private String serverName = "";
	/**
	 * Set from the LaunchType property in gethostURL. In domain mode, gethostURL then sets exactly
	 * one of isHostController and isDomainController.
	 */
	private boolean isDomain = false;
	private boolean isDomainController = false;
	private boolean isHostController = false;
	private HttpConnection httpClient = null;
	/**
	 * Used as the JDBC MaxPoolSize when the max-pool-size attribute read returns an empty string.
	 */
	private final int default_POOL_SIZE = 20;
	/**
	 * Header rows for the TABULAR tables. Each array is written as the first Row of its table, and
	 * each data row built later must give values in the same order and count. MemoryUsage has 7
	 * columns: Heap, Non-Heap and pool rows give 5 values and two "0" placeholders.
	 */
	private final String columnNames_MemoryUsage[] = {"Type","HeapUsed","HeapFree","Committed","Maximum","UsedPer","FreePer"};
	/**
	 * 13 columns. The web collectors fill the first 7 and send "0" for the 6 diff, rate and
	 * percentage columns.
	 */
	private final String columnNames_WEB[] = {"Name","RequestCount","ErrorCount","MaxTime","ProcessingTime","BytesSent","BytesReceived","BytesReceivedPerSecond","BytesSentPerSecond","RequestCountDiff","ErrorCountDiff","ProcessingTimeDiff","RequestsFailedPercentage"};
	/**
	 * 20 columns. Data source rows give 12 values, five "0" placeholders for the diff, ratio and
	 * percentage columns, then the blocking and creation totals and the wait count.
	 */
	private final String columnNames_JDBC[] = {"Name","AvailableCount","InUseConnectionCount","ConnectionCreatedCount","ConnectionDestroyedCount","MaxUsedCount","TimedOut","IdleTimeoutMinutes","CurrentSize","HitCount","MissCount","MaxPoolSize","HitCountDiff","MissCountDiff","HitRatio","ActivePercentage","MaxUsedPercentage","TotalBlockingTime","TotalCreationTime","WaitCount"};
	private final String columnNames_JMSQueue[] = {"Name","MessagesCount","InDelivery","MessagesAdded","MessagesScheduled","ConsumerCount","IsPaused","DeliveringPercentage"};
	/**
	 * 12 columns. Topic rows give 9 values and three "0" placeholders. The queue table has 8
	 * columns, the last one "0".
	 */
	private final String columnNames_JMSTopic[] = {"Name","MessagesCount","InDelivery","MessagesAdded","DurableMessagesCount","NonDurableMessagesCount","Subscriptions","DurableSubscribersCount","NonDurableSubscribersCount","DeliveringPercentage","DurableMessages","NonDurableMessages"};
	private final String columnNames_WEBAPP[] = {"Name","Enabled","RuntimeName","Context","Status","SubDeployments","Servlets","Created","Active","Expired","Rejected","Duplicates","AvgSessionAlive","CreatedDiff","ExpiredDiff","RejectedDiff","DuplicatedDiff"};
	/**
	 * 32 columns. getJPAMetrics fills the first 16 and sends "0" for all 16 diff, count and ratio
	 * columns.
	 */
	private final String columnNames_JPA[] = {"Name","SessionsOpened","SessionsClosed","ConnectionsRequested","CompletedTransactions","SuccessfulTransactions","QueryCached","QueryCacheHits","QueryCacheMissed","QueryExecuted","ExecMaxTime","SlowQuery","SecondlevelCached","SecondlevelHits","SecondlevelMissed","StatisticsEnabled","SessionOpenedDiff","SessionClosedDiff","ConnectionsDiff","CompletedDiff","SuccessfulDiff","PutCountDiff","HitCountDiff","MissCountDiff","QueryExecutionCountDiff","SecondlevelPutCount","SecondlevelHitCount","SecondlevelMissCount","PercentageClosed","TransSucceededPercentage","QueryCachehitRatio","SecondLevelHitRatio"};
	/**
	 * 11 columns for EJB rows and 8 for servlet rows. In both cases the first column is a
	 * composite name that joins the item's name with its module.
	 */
	private final String columnNames_EJB[] = {"Name","EJB","WebModule","Type","CreateCount","RemoveCount","PassiveCount","MessageCount","ReadyCount","MethodReadyCount","PooledCount"};
	private final String columnNames_SERVLET[] = {"Name","Servlet","WebModule","InvocationTotalCount","ExecutionTimeTotal","ExecutionTimeHigh","ExecutionTimeLow","ExecutionTimeAverage"};

	/**
	 * The document is built here once, so rootNode exists before gethostURL, CheckServerStatus or
	 * any collector writes to it.
	 */
	public JBoss7EUMDataCollector(){
		createDocument();
	}


	/**
	 * If the DOM factory or builder throws, the stack trace is printed and doc and rootNode remain
	 * null.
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

	public String gethostURL( Properties returnProps){
		String host = "";
		String port = "";
		String serverPath = "";
		String hostPath = "";
		String sslenabled = "false";
		host = returnProps.getProperty("host");
		port = returnProps.getProperty("port");
		domainCtrlName = returnProps.getProperty("DomainController");
		// A missing HostController or ServerName is stored as "", which makes the check below
		// route the instance to the domain controller path.
		hostCtrlName = returnProps.getProperty("HostController")!= null ?returnProps.getProperty("HostController") : "";
		serverName =  returnProps.getProperty("ServerName")!= null ?returnProps.getProperty("ServerName") : "";
		sslenabled =  returnProps.getProperty("sslenabled");
		// Here only the exact lowercase value "true" switches to https, whereas setHttpConnection
		// accepts any case.
		mgtUrl = "http://" + host + ":" + port +"/management";
	        if("true".equals(sslenabled)){
	        	mgtUrl = "https://" + host + ":" + port +"/management";
	        }
		// isDomain is only ever set to true here. The comparison ignores case, so "DOMAIN" and
		// "domain" both select domain mode.
		if("domain".equalsIgnoreCase(returnProps.getProperty("LaunchType"))) {
					isDomain = true;
					}
		if(isDomain) {
			    // Both names must be non-empty to monitor a single managed server. If either is
			    // blank, the domain controller host is monitored instead.
			    if(!"".equalsIgnoreCase(hostCtrlName) && !"".equalsIgnoreCase(serverName)) {
			    	isHostController = true;
			    	serverPath ="/host/"+hostCtrlName+"/server/"+serverName;
			    }else {
			    	isDomainController = true;
			    	serverPath ="/host/"+domainCtrlName;
			    }
		}
		EUMLog.log("DEBUG","JBOSS7 gethostURL :: "+mgtUrl+serverPath);
		return mgtUrl+serverPath;
	}

	@Override
	public HashMap startDatacollection(Hashtable props) {
		Properties jbProps = null;
		try {
			String host = "";
			String port = "";
			String serverPath = "";
			String hostPath = "";
			String sslenabled = "false";
			boolean isServerUp = false;
				// The table must really be a Properties instance. Any other Hashtable throws
				// ClassCastException here, which ends in the catch below.
				jbProps = (Properties) props;
				String jbossUrl = gethostURL(jbProps);
				// When the check fails, CheckServerStatus has already written the failure
				// availability and message onto rootNode, so only the conversion into the map
				// follows.
				isServerUp = CheckServerStatus(jbossUrl,jbProps);
				if(isServerUp) {
					getData();
				}
				// This conversion runs on both the success and the failure path, so the map always
				// reflects whatever the document holds at that point.
				Util.getReponseInMap(doc, jbossMap);
		} catch (Exception e) {
			e.printStackTrace();
			String errorMsg = FormatUtil.getString("jboss.datacollection.failed", new String[] {e.getMessage()});
			Util.setErrorMsg(rootNode,"1","-1",
					errorMsg,errorMsg,
					"error");
			Util.getReponseInMap(doc, jbossMap);
		}
		return jbossMap;
	}

	/**
	 * Validates the connection settings before a monitor is added. It returns a new Properties
	 * with "authentication" (passed or failed), "availability" ("0" on success, "1" on failure),
	 * "ConnectionTime" in ms (-1 when the first request threw) and an "error" text on failure.
	 * When the isFromDiscovery property is set, it also returns the data source connection URLs.
	 */
	public Properties CheckAuthentication(Properties props)  {
		String host = "";
		String user ="";
		String pass ="";
		String port = "";
		String sslenabled="false";
		long connectiontime = -1l;
                host = props.getProperty("host");
				user = props.getProperty("username");
				pass = props.getProperty("password");
				port = props.getProperty("port");
				sslenabled = props.getProperty("sslenabled");
		Properties propsAt = new Properties();
		try {
			// The absolute URL is used only for the launch-type read and discovery.
			// getJsonResponse cuts it down to the /management path before sending.
			String url = "http://"+host+":"+port+"/management";
	        	if("true".equals(sslenabled)){
	        		url = "https://"+host+":"+port+"/management";
	        	}
			EUMLog.log("DEBUG","JBOSS7 In Check Authentication --->"+ url+user + " for host:port"+host+":"+port);
			long starttime = System.currentTimeMillis();
			// Replaces the shared httpClient with one built from these properties, so later reads
			// on this instance use these credentials.
			setHttpConnection(props);
			Response resp = null;
			try{
				// The first GET of the management root. Any exception here, such as a refused
				// connection, is reported as an authentication failure with ConnectionTime -1.
				resp = httpClient.Get("/management", "", HTTPUtil.HEADERS_WITH_GZIP);
			}catch(Exception exp){
				exp.printStackTrace();
				EUMLog.log("DEBUG","JBOSS7 In Check Authentication caught in Exception"+exp.getMessage());
				propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
				propsAt.setProperty("availability", "1");
				propsAt.put("authentication", "failed");
				propsAt.put("error", exp.getMessage() != null? exp.getMessage() : "Could not get JBoss server connection, please check the monitor configurations provided");
				return propsAt;
			}

			EUMLog.log("DEBUG","JBOSS7 In Check Authentication got response");
			int status = resp.getStatusCode();
			// A null body is turned into the text "null" for the log message only.
			String respString = resp.getData() != null ? new String(resp.getData()) : "null";
			long endtime = System.currentTimeMillis();
			connectiontime = endtime - starttime;
			EUMLog.log("DEBUG","JBOSS7 Check Authentication - response code " + status + " took " + connectiontime + " ms. Response " + respString );
			propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
                        // Any HTTP error status counts as failure, for example 401 for rejected
                        // credentials. ConnectionTime has already been recorded by this point.
                        if(status >= 400 ){
                                propsAt.put("authentication", "failed");
                                propsAt.setProperty("availability", "1");
				propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.7"));
				return propsAt;
                        }
			// Attribute reads return the JSON value text, so a string attribute arrives in quotes
			// and the quotes are removed next. A failed read gives "", which can never match the
			// configured LaunchType.
			String launchType = getJsonResponse(url+"?operation=attribute&name=launch-type",httpClient,false);
			launchType = launchType.replaceAll("\"", "");
			// A STANDALONE server is mapped to "False" so it can be compared with the LaunchType
			// property. DOMAIN stays as it is, and the comparison ignores case.
			launchType = launchType.equals("STANDALONE") ? "False" : launchType;
			// A missing LaunchType property throws NullPointerException here, which the outer
			// catch reports as a failure.
			if(!props.getProperty("LaunchType").equalsIgnoreCase(launchType)){
				propsAt.put("authentication", "failed");
				propsAt.setProperty("availability", "1");
				propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.8"));
				EUMLog.log("DEBUG","JBOSS7 Check Authentication - jboss server lauchtype not same : " + launchType + " for props "+props.getProperty("LaunchType"));
			}else{
				propsAt.put("authentication", "passed");
				propsAt.setProperty("availability", "0");
				// This changes the caller's own properties object, not the result being returned.
				props.setProperty("showCustomAttribute", "false");
				try{
					// A failure while gathering discovery details is only printed. The "passed"
					// result set above is kept.
					boolean fromDisc = Boolean.valueOf(props.getProperty("isFromDiscovery", "false"));
					if(fromDisc){
						propsAt.put("DeepDiscoveryProps", getJdbcConnectionDetails(url));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		catch(Exception exp){
			exp.printStackTrace();
			propsAt.setProperty("ConnectionTime",Long.toString(connectiontime));
			propsAt.put("authentication", "failed");
			propsAt.setProperty("availability", "1");
			propsAt.put("error",exp.getMessage() != null? exp.getMessage() : "Could not add JBoss server, please check the credentials provided");
		}
		return propsAt;
	}
	/**
	 * Same check without a separate status map. Only rootNode receives the outcome.
	 */
	private boolean CheckServerStatus(String url,Properties props) {
	    return CheckServerStatus(url, props, null);
	}

	/**
	 * Returns true when the monitored resource answers with a non-empty body, the launch type
	 * matches LaunchType, and, in domain mode, the host state is neither STOPPED nor empty. Each
	 * outcome writes availability ("0" or "1") and the measured time onto rootNode, and into hm
	 * through setErrorMsg when hm is not null.
	 */
	public boolean CheckServerStatus(String url,Properties props,HashMap hm) {
		String host = "";
		String user ="";
		String port = "";
		String pass ="";
		String servername = "";
		String errorMsg = "";
		String hostController = "";
		String domainController = "";
		long connectiontime = -1l;
			host = props.getProperty("host");
			user = props.getProperty("username");
			port = props.getProperty("port");
			servername = props.getProperty("ServerName");
			Properties returnProps = new Properties();
		try {
			EUMLog.log("DEBUG","JBOSS7 In Check Server status --->"+ url+"\t user : "+user + " for host-port:"+host+":"+port + " server "+servername);
			// A new connection is built for every status check from the current properties.
			setHttpConnection(props);
			long starttime = System.currentTimeMillis();
			// Passing returnProps makes getJsonResponse copy the Response's own timing into it.
			String serverresponse = getJsonResponse(url,httpClient,false, returnProps);
			long endtime = System.currentTimeMillis();
			connectiontime = endtime - starttime;
			// returnProps is never null here. When a response arrived, its responseTime replaces
			// the wall-clock measurement. If the value cannot be parsed, the wall-clock time is
			// kept.
			if(returnProps != null && returnProps.containsKey("responseTime")) {
				try {
					long responseTime = Long.parseLong(returnProps.getProperty("responseTime"));
					connectiontime = responseTime ;
				}catch(Exception e) {
					e.printStackTrace();
				}
				
			}
			// A failed attribute-style read returns "". Together with an empty object "{}", this
			// is treated as unreachable and falls through to the reason-7 failure below.
			if(serverresponse !=null &&!serverresponse.equals("") && !serverresponse.equals("{}")){
				EUMLog.log("DEBUG","JBOSS7 launchType url :"+mgtUrl+"?operation=attribute&name=launch-type" );
				// The launch type is read from the management root (mgtUrl), not from the server
				// path in url, because the attribute lives on the root resource.
				String launchType = getJsonResponse(mgtUrl+"?operation=attribute&name=launch-type",httpClient,false);
				launchType = launchType.replaceAll("\"", "");
				launchType = launchType.equals("STANDALONE") ? "False" : launchType;
				if(!props.getProperty("LaunchType").equalsIgnoreCase(launchType)){
					errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.8");
					Util.setErrorMsg(rootNode,"1",
							Long.toString(connectiontime),
							errorMsg,errorMsg,
							"error");
					if(hm!=null) {
	                    setErrorMsg(hm,"1",
	                            Long.toString(connectiontime),
	                            errorMsg, errorMsg,
	                            "error");
	                }
					EUMLog.log("DEBUG","JBOSS7 Check Server status - jboss server lauchtype not same : " + launchType + " for props "+props.getProperty("LaunchType"));
					return false;
				}
				if(launchType.equalsIgnoreCase("DOMAIN")){
				 String serverStateUrl = mgtUrl+"/host/"+hostCtrlName+"?operation=attribute&name=host-state";
				 // An empty serverName means this instance monitors the domain controller, the
				 // same rule gethostURL applies, so that host's state is queried instead.
				 if("".equals(serverName)){
				 	serverStateUrl = mgtUrl+"/host/"+domainCtrlName+"?operation=attribute&name=host-state";
				 }
				 String serverstate = getJsonResponse(serverStateUrl,httpClient,false);
				 serverstate = serverstate.replaceAll("\"", "");
				// An empty state is also treated as stopped, because a failed read returns "".
				if(serverstate.equalsIgnoreCase("STOPPED") || 
                   serverstate.equals("")){
					errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.9");	
					Util.setErrorMsg(rootNode,"1",
							Long.toString(connectiontime),
							errorMsg,errorMsg,
							"error");
					if(hm!=null) {
						setErrorMsg(hm,"1",
	                            Long.toString(connectiontime),
	                            errorMsg, errorMsg,
	                            "error");
	                }
					EUMLog.log("DEBUG","JBOSS7 Check Server status - Server has been stopped :: "+servername);
					return false;
				 }
				}
				// The success path records availability "0" and the response time. The hm map gets
				// the localized success message with code "information".
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("script_responsetime", connectiontime+"");
				if(hm!=null) {
					setErrorMsg(hm,"0",
							Long.toString(connectiontime),
                            FormatUtil.getString("am.datacollection.success"), 
                            FormatUtil.getString("am.datacollection.success"),
                            "information");
                }
				return true;
			}
			// Reached when the status read returned nothing usable.
			errorMsg=FormatUtil.getString("jboss.datacollection.failed.reason.7");
			Util.setErrorMsg(rootNode,"1",
					Long.toString(connectiontime),
					errorMsg,errorMsg,
					"error");
            if(hm!=null) {
				setErrorMsg(hm,"1",
                        Long.toString(connectiontime),
                        errorMsg, errorMsg,
                        "error");
            }
            EUMLog.log("DEBUG","JBOSS7 Check Server status response: "+serverresponse);
			return false;
		} catch (Exception exp) {
			exp.printStackTrace();
			errorMsg = FormatUtil.getString("jboss.datacollection.failed", new String[] {exp.getMessage()});
			Util.setErrorMsg(rootNode,"1",
					Long.toString(connectiontime),
					errorMsg,errorMsg,
					"error");
			if(hm!=null) {
                setErrorMsg(hm,"1",
                        Long.toString(connectiontime),
                        errorMsg, errorMsg,
                        "error");
            }
			return false;
		}
	}

	private void setHttpConnection(Properties props) {
		try {
			String url=null;
			String ssl="";
			String host="";
			String port="";
			String user = "admin";
			String pass = "admin";
			ssl = props.getProperty("sslenabled");
			port=props.getProperty("port");
			host=props.getProperty("host");
			if(props.getProperty("username") != null && props.getProperty("password") != null){
				user = props.getProperty("username");
				pass = props.getProperty("password");
			}
			if("true".equalsIgnoreCase(ssl)){
				url="https://"+host+":"+port;
			}
			else{
				url="http://"+host+":"+port;
			}

			httpClient = new HttpConnection(url);
			httpClient.setContext("default");
			httpClient.setTargetAuthDetails(host, Integer.parseInt(port), user, pass);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Runs the collectors for the role that gethostURL chose. Configuration is read for every
	 * role. The JVM, web, transaction, data source, messaging and deployment collectors run only
	 * for standalone servers and host-controller servers, and never when this instance monitors
	 * the domain controller.
	 */
	private void getData(){
		String serverPath = "";
		try{
			// The path is rebuilt from the same fields gethostURL used, so both methods point at
			// the same resource. For a standalone server it stays empty and the management root is
			// used.
			if(isDomain) {
			    HashMap<String, String> serversList = new HashMap<String, String>();
			    String serverGroup = "";
			    if(isDomainController){
			        serverPath ="/host/"+domainCtrlName;
			    }else{

			    	serverPath ="/host/"+hostCtrlName+"/server/"+serverName;
			    }
		    }
		    EUMLog.log("DEBUG","getData() : JBOSS7 URL :"+mgtUrl+serverPath);
			// Configuration is read first, so its root attributes are set even if a later
			// collector throws.
			getJbossConf(mgtUrl+serverPath);
			if( !(isDomain && isDomainController)){
				EUMLog.log("DEBUG","getData() : JBOSS7 Collecting data for standalone and hostcontroller servers. ");
			getMemoryUsage(mgtUrl+serverPath);
			getWebMetrics(mgtUrl+serverPath);
			getTransactionsMetrics(mgtUrl+serverPath);
			getDatasourcesMetrics(mgtUrl+serverPath);
			getJMSMetrics(mgtUrl+serverPath);
			getDeploymentMetrics(mgtUrl+serverPath);
			}
		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 : getData() ::DC Error for "+mgtUrl+serverPath+   e.getMessage() );
			e.printStackTrace();
		}
	}

         /**
          * Reads configuration attributes one by one and returns them keyed by name (LaunchType,
          * Version, ServerState, JMXPort and so on). Every value has its JSON quotes removed. If
          * an exception escapes, the map holds only the entries put before it.
          */
         public HashMap getJbossConfData(String url){
	    HashMap<String, String> configmap = new HashMap<String, String>();
		try{
			String osName="";
			String launchType="";
			String servername="";
			String productName=""; 
			String processType="";
			String version="";
			String codename="";
			String serverstate="";
			String runningmode="";
			String hostname="";
			String socBindGroup="";
			String remotingPort="4447";
			String availableProcessors="";
			String suspendState="RUNNING";
						// Getting the launch type
			launchType = getJsonResponse(mgtUrl+"?operation=attribute&name=launch-type",httpClient,false);
			launchType = launchType.replaceAll("\"", "");
						// Getting JBoss Version details
			version=getJsonResponse(url+"?operation=attribute&name=product-version",httpClient,false);
			// getJsonResponse never returns null, so in practice this falls back to
			// release-version only when the product-version read failed and returned "".
			if(version==null||version.isEmpty())
				version=getJsonResponse(url+"?operation=attribute&name=release-version",httpClient,false);
			version=version.replaceAll("\"", "");
			
			codename=getJsonResponse(url+"?operation=attribute&name=release-codename",httpClient,false);
			codename=codename.replaceAll("\"", "");
			
			runningmode=getJsonResponse(url+"?operation=attribute&name=running-mode",httpClient,false);
			runningmode=runningmode.replaceAll("\"", "");
			
			productName=getJsonResponse(url+"?operation=attribute&name=product-name",httpClient,false);
			// An empty product name is replaced with the localized text for the key "JBoss".
			if(productName == null || productName.isEmpty()){
				productName = FormatUtil.getString("JBoss");
			}else{
				productName = productName.replaceAll("\"", "");
			}
			// Getting Server name and os details.
			servername=getJsonResponse(url+"?operation=attribute&name=name",httpClient,false);
			servername=servername.replaceAll("\"", "");
			configmap.put("ServerName", servername);
			availableProcessors=getJsonResponse(url+"/core-service/platform-mbean/type/operating-system?operation=attribute&name=available-processors",httpClient,false);
			availableProcessors=availableProcessors.replaceAll("\"", "");

			osName=getJsonResponse(url+"/core-service/platform-mbean/type/operating-system?operation=attribute&name=name",httpClient,false);
			osName=osName.replaceAll("\"", "");
			
			// Getting HostName of the system.
			try{
				// The host name of a managed or standalone server comes from server-environment.
				// The domain controller's host resource exposes it under host-environment instead.
				if(!isDomain) {
					hostname=getJsonResponse(url+"/core-service/server-environment?operation=attribute&name=host-name",httpClient,false);
				}else {
					if(isDomainController) {
					hostname=getJsonResponse(url+"/core-service/host-environment?operation=attribute&name=host-name",httpClient,false);
					}else {
					hostname=getJsonResponse(url+"/core-service/server-environment?operation=attribute&name=host-name",httpClient,false);
					}
				}
				
				hostname=hostname.replaceAll("\"", "");
			}catch(Exception e){
				EUMLog.log("DEBUG","JBOSS7 Error while getting jboss server HostName details due to :"+e.getMessage());
			}
			// Getting remoting port.
			try{
				String mgtNativeForJmx = "false";
				// A host-controller server reads the JMX setting from its host controller's own
				// subsystem under /host/<hc>. The other roles read it from the monitored path.
				if(isHostController)
				mgtNativeForJmx=getJsonResponse(mgtUrl+"/host/"+hostCtrlName+"/subsystem/jmx/remoting-connector/jmx?operation=attribute&name=use-management-endpoint",httpClient, false);
				else
				mgtNativeForJmx=getJsonResponse(url+"/subsystem/jmx/remoting-connector/jmx?operation=attribute&name=use-management-endpoint",httpClient,false);

				String temp=getJsonResponse(url+"?read-resource&include-runtime=true",httpClient,true);
				// The first child name under socket-binding-group is used as the binding group. If
				// there are none, get(0) throws and the catch below falls back to 4447.
				socBindGroup=getChildNames(temp, "socket-binding-group").get(0).toString();
				// The configured "port" attribute is read when the JMX connector uses the
				// management endpoint or the product name contains the literal checked here.
				// Otherwise the runtime "bound-port" is read.
				if(mgtNativeForJmx.equals("true") || productName.indexOf("WildFly") != -1)
					remotingPort=getJsonResponse(url+"/socket-binding-group/"+socBindGroup+"/socket-binding/remoting?operation=attribute&name=port",httpClient,false);
				else
					remotingPort=getJsonResponse(url+"/socket-binding-group/"+socBindGroup+"/socket-binding/remoting?operation=attribute&name=bound-port",httpClient,false);
				// A read that fails without an exception returns "", and 4447 is used then too.
				if(remotingPort.isEmpty())
					remotingPort="4447";
			}catch(Exception e){
				// 4447 is also restored when an exception occurs.
				remotingPort="4447";
				EUMLog.log("DEBUG","JBOSS7 Error while getting jboss server remoting port details due to :"+e.getMessage());
			}

			if(isDomain){
			String hostCtrlHost = "";
			String isMaster = "";
			String serverGroupslist = "";
			if(isDomainController){
				// On the domain controller, process type comes from the root, host state and
				// master flag from the controller's host, and the server groups are all
				// server-group children of the root joined with commas. DomainControllerName takes
				// the server name read above.
				processType=getJsonResponse(mgtUrl+"?operation=attribute&name=process-type",httpClient,false);
				serverstate=getJsonResponse(mgtUrl+"/host/"+domainCtrlName+"?operation=attribute&name=host-state",httpClient,false);
				isMaster=getJsonResponse(mgtUrl+"/host/"+domainCtrlName+"?operation=attribute&name=master",httpClient,false);
                configmap.put("DomainControllerName", servername);
				String managementattr = getJsonResponse(mgtUrl+"?read-resource&include-runtime=true",httpClient, true);
				JSONArray servergroups = getChildNames(managementattr,"server-group");
				serverGroupslist = convertJsonArrayToString(servergroups);
			}else {
				// On a host-controller server, process type, server group and suspend state come
				// from the server path, while host state and master flag come from its host
				// controller.
				processType=getJsonResponse(url+"?operation=attribute&name=process-type",httpClient,false);
				serverstate=getJsonResponse(mgtUrl+"/host/"+hostCtrlName+"?operation=attribute&name=host-state",httpClient,false);
				isMaster=getJsonResponse(mgtUrl+"/host/"+hostCtrlName+"?operation=attribute&name=master",httpClient,false);
				serverGroupslist=getJsonResponse(url+"?operation=attribute&name=server-group",httpClient,false);
                serverGroupslist = serverGroupslist.replaceAll("\"", "");
				suspendState = getJsonResponse(url+"?operation=attribute&name=suspend-state",httpClient,false);
				suspendState = suspendState.replaceAll("\"", "");
				configmap.put("HostControllerName", hostCtrlName);
				configmap.put("ServerName", serverName);
			}
                        // ServerGroup is set in both domain branches. Standalone servers have no
                        // entry for it.
                        configmap.put("ServerGroup", serverGroupslist);
			processType = processType.replaceAll("\"", "");
			serverstate = serverstate.replaceAll("\"", "");
			isMaster= isMaster.replaceAll("\"","");
			configmap.put("IsMaster",isMaster);
			}else{
			// A standalone server reports server-state rather than host-state, and has no master
			// or server-group entries.
			processType=getJsonResponse(url+"?operation=attribute&name=process-type",httpClient,false);
			processType = processType.replaceAll("\"", "");
			serverstate=getJsonResponse(url+"?operation=attribute&name=server-state",httpClient,false);
			serverstate=serverstate.replaceAll("\"", "");
            suspendState = getJsonResponse(url+"?operation=attribute&name=suspend-state",httpClient,false);
			suspendState = suspendState.replaceAll("\"", "");
			}
			// These keys are written for every role. For the domain controller, SuspendState keeps
			// its initial "RUNNING" because it is never read there.
			configmap.put("LaunchType", launchType);
                        configmap.put("ProcessType", processType);
			configmap.put("Version",version);
			configmap.put("ReleaseCodename",codename);
			configmap.put("ServerState",serverstate);
			configmap.put("RunningMode",runningmode);
			configmap.put("HostName",hostname);
			configmap.put("JMXPort",remotingPort);
			configmap.put("ProductName",productName);
			configmap.put("AvailableProcessors",availableProcessors);
			configmap.put("osName",osName);
            configmap.put("SuspendState",suspendState);
		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss server configuration details due to :"+e.getMessage());
			e.printStackTrace();
		}
	        return configmap;
	}
        
         /**
          * Copies the configuration map onto rootNode, choosing attributes by role. The domain
          * controller gets DomainControllerName but no SuspendState. Host-controller servers get
          * HostControllerName and SuspendState. Both domain roles also get IsMaster and
          * ServerGroup. Standalone servers get SuspendState only.
          */
         private void getJbossConf(String url){
	      try{
                HashMap<String, String> configmap = getJbossConfData(url);
                rootNode.setAttribute("JMXPort",configmap.get("JMXPort"));
                if(isDomain){
                    if(isDomainController){
                        rootNode.setAttribute("DomainControllerName",configmap.get("DomainControllerName"));	
                    }else{
                        rootNode.setAttribute("HostControllerName",configmap.get("HostControllerName"));
						rootNode.setAttribute("SuspendState",configmap.get("SuspendState"));
                    }
                    rootNode.setAttribute("IsMaster",configmap.get("IsMaster"));
                    rootNode.setAttribute("ServerGroup",configmap.get("ServerGroup"));
				}else
					rootNode.setAttribute("SuspendState",configmap.get("SuspendState"));
				rootNode.setAttribute("LaunchType",configmap.get("LaunchType"));
				rootNode.setAttribute("ProcessType",configmap.get("ProcessType"));
				rootNode.setAttribute("Version",configmap.get("Version"));
				rootNode.setAttribute("ReleaseCodename",configmap.get("ReleaseCodename"));
				rootNode.setAttribute("ServerState",configmap.get("ServerState"));
				rootNode.setAttribute("RunningMode",configmap.get("RunningMode"));
				rootNode.setAttribute("ServerName",configmap.get("ServerName"));
				rootNode.setAttribute("HostName",configmap.get("HostName"));
				rootNode.setAttribute("AvailableProcessors",configmap.get("AvailableProcessors"));
				rootNode.setAttribute("osName",configmap.get("osName"));
				rootNode.setAttribute("ProductName",configmap.get("ProductName"));
	    	}catch(Exception e){
			  EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss server configuration details due to :"+e.getMessage());
			  e.printStackTrace();
		   }	    
         }
	

	/**
	 * Builds the MemoryUsage table (Heap, Non-Heap and one row per memory pool) and the thread and
	 * class-loading root attributes from three platform-mbean reads. Each read checks the "No Data
	 * Available" sentinel on its own, so a missing memory section still lets the thread and class
	 * data be written.
	 */
	private void getMemoryUsage(String url){
		try{
			String memory="";
			String threadusage="";
			String classloading="";


			int loadedclasscount=0;
			int totloadedclasscount=0;
			int unloadedclasscount=0;

			int livethcount=0;
			int peakthcount=0;
			int daemonthcount=0;
			long hfree=0,nhfree=0,mfree=0;
			long hfreePer =0;
			long totstartedth=0;
			long hinit=0;
			long hused=0;
			long hcommitted=0;
			long hmax=0,nhinit=0,nhused=0,nhcommitted=0,nhmax=0,minit=0,mused=0,mcommitted=0,mmax=0;
			int objPenFin;
			long used;

			// returnJson is true, so a failed read comes back as the sentinel object rather than
			// "" and can always be parsed here.
			memory=getJsonResponse(url+"/core-service/platform-mbean/type/memory?read-resource&include-runtime=true",httpClient, true);
			JSONObject memObj = new JSONObject(memory);
			if(memObj.has("response") && (memObj.get("response").equals("No Data Available"))){
				EUMLog.log("DEBUG","JBOSS7 Memory Usage not available : " + memObj );
			}else {
						// If any of these keys is missing, getInt or getJSONObject throws into the
						// method's catch, and the thread and class-loading reads below are
						// skipped.
						objPenFin =memObj.getInt("object-pending-finalization-count");
			JSONObject heapInfo = memObj.getJSONObject("heap-memory-usage");
			JSONObject nonheapInfo = memObj.getJSONObject("non-heap-memory-usage");
			// All memory figures are whole megabytes, except HeapSizeCurrent, which is written
			// from the raw byte count held in used.
			hinit = convertBytestoMB(heapInfo.getLong("init"));
			used = heapInfo.getLong("used");
			hused = convertBytestoMB(heapInfo.getLong("used"));
			hcommitted = convertBytestoMB(heapInfo.getLong("committed"));
			hmax =convertBytestoMB( heapInfo.getLong("max"));
			// Worked example: hmax 1024 and hused 256 give hfree 768 and hfreePer 768*100/1024 =
			// 75. Integer division truncates, so 333 free of 1000 gives 33. An unknown used value
			// (-1) gives hfree -1.
			hfree = hused < 0 ? -1 : hmax - hused;
			hfreePer = hfree * 100 / hmax ;
			nhinit =convertBytestoMB( nonheapInfo.getLong("init"));
			nhused =convertBytestoMB( nonheapInfo.getLong("used"));
			nhcommitted =convertBytestoMB( nonheapInfo.getLong("committed"));
			// The java.lang.management API reports max as -1 when it is undefined, which is common
			// for non-heap memory. Then nhmax is -1 and nhfree comes out negative, for example -1
			// - 50 = -51, and both are shown as "-".
			nhmax =convertBytestoMB(nonheapInfo.getLong("max"));
			nhfree =  nhused < 0 ? -1 : nhmax - nhused ;
			rootNode.setAttribute("ObjectPendingFinalization", objPenFin +"");
			rootNode.setAttribute("HeapSizeCurrent", used + "");
			rootNode.setAttribute("MAXFREEMEMORY", hfree + "");
			rootNode.setAttribute("MAXFREEMEMORYPERCENTAGE", hfreePer + "");

			// The table and its header row are attached to the root before any data row, so a
			// failure partway through leaves a header-only or partial table.
			Element tabularNodeJvm= doc.createElement("TABULAR");
			tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
			Element row = doc.createElement("Row");
			Util.addRowElement(doc, row, columnNames_MemoryUsage);
			tabularNodeJvm.appendChild(row);
			rootNode.appendChild(tabularNodeJvm);

			Element heapRow = doc.createElement("Row");
			// The last two columns, UsedPer and FreePer, are sent as "0" placeholders.
			Util.addRowElement( doc, heapRow,new String[]{"Heap", checkAndGetLongValueAsString(hused), checkAndGetLongValueAsString(hfree),checkAndGetLongValueAsString(hcommitted), checkAndGetLongValueAsString(hmax),"0","0"} );
			tabularNodeJvm.appendChild(heapRow);

			//Non-Heap
			Element nonheapRow = doc.createElement("Row");
			Util.addRowElement( doc, nonheapRow,new String[]{"Non-Heap", checkAndGetLongValueAsString(nhused), checkAndGetLongValueAsString(nhfree),checkAndGetLongValueAsString(nhcommitted), checkAndGetLongValueAsString(nhmax),"0","0"} );
			tabularNodeJvm.appendChild(nonheapRow);

			String memoryPools = getJsonResponse(url+"/core-service/platform-mbean/type/memory-pool?read-resource&include-runtime=true",httpClient, true);
			// Pool names are the child keys under "name" in the memory-pool resource.
			JSONArray memoryPoolArr = getChildNames(memoryPools,"name");
			for(int c = 0 ; c < memoryPoolArr.length(); c++){
				// The pool name is inserted as it is. getJsonResponse encodes spaces, so "Eden
				// Space" is sent as Eden%20Space.
				String memoryPool = getJsonResponse(url+"/core-service/platform-mbean/type/memory-pool/name/"+memoryPoolArr.getString(c)+"?read-resource&include-runtime=true",httpClient, true);
				JSONObject memPoolObj = new JSONObject(memoryPool);
				if(memPoolObj.has("response") && (memPoolObj.get("response").equals("No Data Available"))){
					continue;
				}
				JSONObject metaUsage = memPoolObj.getJSONObject("usage");
				minit = convertBytestoMB(metaUsage.getLong("init"));
				mused = convertBytestoMB(metaUsage.getLong("used"));
				mcommitted = convertBytestoMB(metaUsage.getLong("committed"));
				mmax = convertBytestoMB(metaUsage.getLong("max"));
				// Same free-space rule as for heap: max minus used, or -1 when used is unknown.
				mfree = mused < 0 ? -1 : mmax - mused ;

				Element metaSpaceRow = doc.createElement("Row");
				Util.addRowElement( doc, metaSpaceRow,new String[]{memoryPoolArr.getString(c),checkAndGetLongValueAsString(mused), checkAndGetLongValueAsString(mfree), checkAndGetLongValueAsString(mcommitted),checkAndGetLongValueAsString(mmax),"0","0"} );
				tabularNodeJvm.appendChild(metaSpaceRow);
			}

			}

			// Thread counts are read even if memory data was unavailable.
			threadusage = getJsonResponse(url+"/core-service/platform-mbean/type/threading?read-resource&include-runtime=true",httpClient, true);
			JSONObject threadObj = new JSONObject(threadusage);
			if(threadObj.has("response") && (threadObj.get("response").equals("No Data Available"))){
				EUMLog.log("DEBUG","JBOSS7 Thread Usage not available : " + threadObj );
			}else{
				livethcount = threadObj.getInt("thread-count");
				peakthcount = threadObj.getInt("peak-thread-count");
				totstartedth = threadObj.getLong("total-started-thread-count");
				daemonthcount = threadObj.getInt("daemon-thread-count");

				rootNode.setAttribute("LiveThreadCount", livethcount+"");
				rootNode.setAttribute("DaemonThreadCount", daemonthcount+"");
				rootNode.setAttribute("PeakThreadCount", peakthcount+"");
				rootNode.setAttribute("TotalStartedThreadCount", totstartedth+"");

			}

			classloading = getJsonResponse(url+"/core-service/platform-mbean/type/class-loading?read-resource&include-runtime=true",httpClient, true);
			JSONObject classloadObj = new JSONObject(classloading);
			if(classloadObj.has("response") && (classloadObj.get("response").equals("No Data Available"))){
				EUMLog.log("DEBUG","JBOSS7 Class loading metrics not available : " + classloadObj );
			}else{
				loadedclasscount = classloadObj.getInt("loaded-class-count");
				totloadedclasscount = classloadObj.getInt("total-loaded-class-count");
				unloadedclasscount = classloadObj.getInt("unloaded-class-count");
				rootNode.setAttribute("LoadedClassCount", loadedclasscount+"");
				rootNode.setAttribute("TotalLoadedClassCount", totloadedclasscount+"");
				rootNode.setAttribute("UnloadedClassCount", unloadedclasscount+"");
			}
			// The recursive dump runs only when dumpLog is true, and its failures do not affect
			// the collected data.
			if( dumpLog){
				try{
					logData(url+"/core-service/platform-mbean?read-resource&include-runtime=true&recursive","Core-Platform_mbean");
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting memory usage metrics due to :"+e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Renders a value for a table cell, with any negative value shown as "-". For example -1 gives
	 * "-" and 512 gives "512".
	 */
	private String checkAndGetLongValueAsString(long value){
		try{
			if(value < 0){
				return "-";
			}
			return value + "";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "-";
	}
	/**
	 * Bytes to whole megabytes by integer division. 536870912 gives 512 and 1572863 gives 1
	 * (truncated). Any negative input, such as an undefined max of -1, gives -1.
	 */
	private long convertBytestoMB(long value){
		try{
			if(value < 0){
				return -1;
			}
			return value / (1024 * 1024);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Fills the WEB table with one row per connector or listener. It reads the server resource to
	 * see which web subsystem exists: for "web" it walks connectors, for "undertow" it walks
	 * servers, then listener types, then listeners. Each counter is read in its own try, so one
	 * missing key leaves just that counter at its earlier value.
	 */
	private void getWebMetrics(String url){
		try{
			String webconnectorName="";
			JSONArray connectorarr = new JSONArray();
			String connector="";
			Element tabularNodeWeb=doc.createElement("TABULAR");
			tabularNodeWeb.setAttribute("tableName","WEB");

			Element row = doc.createElement("Row");
			Util.addRowElement(doc, row, columnNames_WEB);
			tabularNodeWeb.appendChild(row);
			rootNode.appendChild(tabularNodeWeb);

			// If the server resource has no "subsystem" object, subsys stays empty and the table
			// keeps only its header row.
			String mngoutput = getJsonResponse(url+"?read-resource&include-runtime=true",httpClient, true);
			JSONObject SubsysObj = new JSONObject(mngoutput);
			JSONObject subsys = new JSONObject();
			if(!SubsysObj.isNull("subsystem")){
				subsys = SubsysObj.getJSONObject("subsystem");
			}
			String name="";
			webconnectorName="web";
    		long requestCount = 0,errorCount=0,maxTime=0,processingTime=0,bytesSent=0,bytesRecieved=0;

			// When both subsystem keys are present, the "web" branch is used.
			if(subsys.has("web")){
				connector = getJsonResponse(url+"/subsystem/web?read-resource&include-runtime=true",httpClient, true);
				connectorarr = getChildNames(connector,"connector");
				for(int c = 0 ; c < connectorarr.length(); c++){
					String webconnector = getJsonResponse(url+"/subsystem/web/connector/"+connectorarr.getString(c)+"?read-resource&include-runtime=true",httpClient, true);
					JSONObject webObj = new JSONObject(webconnector);
					if(webObj.has("response") && (webObj.get("response").equals("No Data Available"))){
						continue;
					}
					try{
						// Everything is reset for each connector so that values from the previous
						// connector do not carry into this row.
						name = ""; requestCount = 0; errorCount = 0; maxTime = 0; processingTime = 0; bytesSent = 0; bytesRecieved = 0;
						// If "name" is missing, getString throws, name stays "" and the check
						// below skips the row.
						name = webObj.getString("name");
						try{
						requestCount = webObj.getLong("requestCount");
						}catch(Exception e){e.printStackTrace();}
						try{
						errorCount = webObj.getLong("errorCount");
						}catch(Exception e){e.printStackTrace();}
						try{
						maxTime = webObj.getLong("maxTime");
						}catch(Exception e){e.printStackTrace();}
						try{
						processingTime = webObj.getLong("processingTime");
						}catch(Exception e){e.printStackTrace();}
						try{
						bytesSent = webObj.getLong("bytesSent");
						}catch(Exception e){e.printStackTrace();}
						try{
						bytesRecieved = webObj.getLong("bytesReceived");
						}catch(Exception e){e.printStackTrace();}
					}catch(Exception ex){
						EUMLog.log("DEBUG","JBOSS7 Problem while iterating web metrics due to :"+ex.getMessage());
                        ex.printStackTrace();
					}
					if(name.trim().equals("")){
						continue;
					}
					Element webRow = doc.createElement("Row");
					// The 7 read values are followed by six "0" placeholders, giving the 13 WEB
					// columns.
					Util.addRowElement(doc, webRow, new String[]{name,requestCount+"", errorCount+"", maxTime+"", processingTime+"", bytesSent+"", bytesRecieved+"","0","0","0","0","0","0"});
					tabularNodeWeb.appendChild(webRow);
				}
			}
			else if(subsys.has("undertow")){
				webconnectorName="undertow";
				 // Only these three listener types are read under each server.
				 String[] webListners ={"ajp-listener","http-listener","https-listener"};
				 String undertowdata = getJsonResponse(url+"/subsystem/undertow?read-resource&include-runtime=true",httpClient, true);
				 JSONArray undertowServerarr = getChildNames(undertowdata,"server");
				 for(int c = 0 ; c < undertowServerarr.length(); c++){
					 String undertowconnector = getJsonResponse(url +"/subsystem/undertow/server/"+undertowServerarr.getString(c)+"?read-resource&include-runtime=true",httpClient, true);
					 JSONObject undertowconnectorObj = new JSONObject(undertowconnector);
					 for(int i=0;i<webListners.length;i++){
						 // The child keys for one listener type in this server's read-resource
						 // output are that type's listener names.
						 connectorarr=getChildNames(undertowconnector,webListners[i]);
						for(int a = 0 ; a < connectorarr.length(); a++){
							String webconnector = getJsonResponse(url +"/subsystem/undertow/server/"+undertowServerarr.getString(c)+"/"+webListners[i]+"/"+connectorarr.getString(a)+"?read-resource&include-runtime=true",httpClient, true);
							EUMLog.log("DEBUG", url +"/subsystem/undertow/server/"+undertowServerarr.getString(c)+"/"+webListners[i]+"/"+connectorarr.getString(a)+"?read-resource&include-runtime=true");
							JSONObject webObj = new JSONObject(webconnector);
							if(webObj.has("response") && (webObj.get("response").equals("No Data Available"))){
								continue;
							}
						try{
							// Here the row name is the listener name from the path, not a field of
							// the response.
							name = connectorarr.getString(a);
							try{
							requestCount = webObj.getLong("request-count");
							}catch(Exception e){e.printStackTrace();}
							try{
							errorCount = webObj.getLong("error-count");
							}catch(Exception e){e.printStackTrace();}
							try{
							maxTime = webObj.getLong("max-processing-time");
							}catch(Exception e){e.printStackTrace();}
							try{
							processingTime = webObj.getLong("processing-time");
							}catch(Exception e){e.printStackTrace();}
							try{
							bytesSent = webObj.getLong("bytes-sent");
							}catch(Exception e){e.printStackTrace();}
							try{
							bytesRecieved = webObj.getLong("bytes-received");
							}catch(Exception e){e.printStackTrace();}
						}catch(Exception ex){
							EUMLog.log("DEBUG","JBOSS7 Problem while iterating web metrics due to :"+ex.getMessage());
                            ex.printStackTrace();
						}
						if(name.trim().equals("")){
							continue;
						}
						Element webRow = doc.createElement("Row");
						// The same 13-column layout as connector rows: 7 values followed by six
						// "0" placeholders.
						Util.addRowElement(doc, webRow, new String[]{name,requestCount+"", errorCount+"", maxTime+"", processingTime+"", bytesSent+"", bytesRecieved+"","0","0","0","0","0","0"});
						tabularNodeWeb.appendChild(webRow);
						 }
					 }
				 }
			}

			if(dumpLog){
				try{
					// The dump path follows the subsystem that was detected, so each subsystem
					// gets its own dump.
					if(!"undertow".equalsIgnoreCase(webconnectorName)){
					logData(url+"/subsystem/web/connector?read-resource&include-runtime=true&recursive","Web Connector");
					}else{
						logData(url+"/subsystem/undertow?read-resource&include-runtime=true&recursive","undertow Connector");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting web metrics due to :"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the transaction subsystem counters as root attributes. The Current_* and percentage
	 * attributes are always "0" here.
	 */
	private void getTransactionsMetrics(String url){
		try{
			String trans ="";
			trans = getJsonResponse(url+"/subsystem/transactions?read-resource&include-runtime=true",httpClient, true);

			long total=0;
			long commited=0;
			long aborted=0;
			long timedOut=0;
			long applications=0;
			long resources=0;
			long nested=0;
			long heuristics=0;
			long inflight=0;

			JSONObject transObj = new JSONObject(trans);
			if(transObj.has("response") && (transObj.get("response").equals("No Data Available"))){
				EUMLog.log("DEBUG","JBOSS7 Transactions metrics not available : " + transObj );
			}else{
				// All nine reads come before any setAttribute, so a missing key throws to the
				// catch and none of the transaction attributes is written.
				total = transObj.getLong("number-of-transactions");
				commited = transObj.getLong("number-of-committed-transactions");
				aborted = transObj.getLong("number-of-aborted-transactions");
				timedOut = transObj.getLong("number-of-timed-out-transactions");
				applications = transObj.getLong("number-of-application-rollbacks");
				resources = transObj.getLong("number-of-resource-rollbacks");
				nested = transObj.getLong("number-of-nested-transactions");
				heuristics = transObj.getLong("number-of-heuristics");
				inflight = transObj.getLong("number-of-inflight-transactions");

				rootNode.setAttribute("Total", total + "");
				rootNode.setAttribute("Commited", commited + "");
				rootNode.setAttribute("Aborted", aborted + "");
				rootNode.setAttribute("TimedOut", timedOut + "");
				rootNode.setAttribute("Nested", nested + "");
				rootNode.setAttribute("Heuristics", heuristics + "");
				rootNode.setAttribute("Inflight", inflight + "");
				rootNode.setAttribute("Applications", applications + "");
				rootNode.setAttribute("Resources", resources + "");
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
			if( dumpLog){
				try{
					logData(url+"/subsystem/transactions?read-resource&include-runtime=true&recursive","Transactions");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting transaction metrics due to :"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fills the JDBC table with one row per regular data source, then one per XA data source. Each
	 * source needs four reads: pool statistics, JDBC statistics, idle timeout and max pool size. A
	 * statistics section that returns the sentinel leaves its columns at their defaults (0, or "-"
	 * for the wait count).
	 */
	private void getDatasourcesMetrics(String url){
		try{
			String datasources ="";
			JSONArray datasourcesarr = new JSONArray();
			JSONArray xadatasourcesarr = new JSONArray();

			Element tabularNodeJdbc= doc.createElement("TABULAR");
			tabularNodeJdbc.setAttribute("tableName", "JDBC");
			Element row = doc.createElement("Row");
			Util.addRowElement(doc, row, columnNames_JDBC);
			tabularNodeJdbc.appendChild(row);
			rootNode.appendChild(tabularNodeJdbc);
			datasources = getJsonResponse(url+"/subsystem/datasources?read-resource&include-runtime=true",httpClient, true);
			datasourcesarr = getChildNames(datasources,"data-source");
			xadatasourcesarr = getChildNames(datasources,"xa-data-source");
			for(int ds = 0 ; ds < datasourcesarr.length(); ds++){
				String dsname="";
				String idleTimeOutInMins = "0l";
				long averageBlockingTime=0, averageCreationTime=0, maxCreationTime=0, maxWaitTime=0, totalBlockingTime=0, totalCreationTime=0, addCount=0, accessCount=0, delCount=0,cachehitratio=0;
				int maxPoolSize=0, activeCount=0, availableCount=0, createdCount=0, destroyedCount=0, maxUsedCount=0, timedOut=0, currentSize=0, missCount=0, hitCount=0, waitCount = -1;
				String dsname1 = datasourcesarr.getString(ds);
				// Names that contain "/" have ":" and "/" percent-encoded so they form one path
				// segment. For example java:/ExampleDS becomes java%3A%2FExampleDS. A name with
				// ":" but no "/" is sent unchanged.
				dsname1 = (dsname1.contains("/"))? dsname1.replaceAll(":", "%3A").replaceAll("/", "%2F") : dsname1;
				String datasourcepool = getJsonResponse(url+"/subsystem/datasources/data-source/"+dsname1+"/statistics/pool?read-resource&include-runtime=true",httpClient, true);
				String datasourcejdbc = getJsonResponse(url+"/subsystem/datasources/data-source/"+dsname1+"/statistics/jdbc?read-resource&include-runtime=true",httpClient, true);
				idleTimeOutInMins = getJsonResponse(url+"/subsystem/datasources/data-source/"+dsname1+"?operation=attribute&name=idle-timeout-minutes",httpClient, false);
				// A failed attribute read returns "", which is shown as "0".
				if (idleTimeOutInMins.length() < 1) {
					idleTimeOutInMins = "0";
				}

				JSONObject dspoolObj = new JSONObject(datasourcepool);
				JSONObject dsjdbcObj = new JSONObject(datasourcejdbc);

				dsname = datasourcesarr.getString(ds);
				// Pool statistics are read unless the response is the "No Data Available"
				// sentinel.
				if(!dspoolObj.has("response") || !(dspoolObj.get("response").equals("No Data Available"))){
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
				// WaitCount is optional. When it is missing, waitCount stays -1 and the row shows
				// "-".
				if(dspoolObj.has("WaitCount")){
					waitCount = dspoolObj.getInt("WaitCount");
				}

				//getting maxPoolSize separately as it will return expression, if it is a variable.
				String maxSize = getJsonResponse(url+"/subsystem/datasources/data-source/"+dsname1+"?operation=attribute&name=max-pool-size",httpClient, false);
				// An empty read result uses default_POOL_SIZE (20). A non-numeric value is handled
				// in the catch, where the attribute is treated as JSON with an EXPRESSION_VALUE
				// field. Its "$" is removed, the rest is parsed as JSON, and a fixed key is read
				// from it. If that inner parse fails, maxPoolSize stays 0.
				try{
					maxPoolSize = maxSize.length() > 0 ?  Integer.parseInt(maxSize) : default_POOL_SIZE;
				}catch(Exception ex){
					JSONObject dsmaxsizeObj = new JSONObject(maxSize);	
					String maxSz = dsmaxsizeObj.getString("EXPRESSION_VALUE");
					maxSz=maxSz.trim().startsWith("$") ?  maxSz.replace("$","") : maxSz;
					EUMLog.log("DEBUG","JBOSS7 jdbcpool metrics JSON url::"+url+ " dsname1::" + dsname1 + " maxSz::"+maxSz);
					try{
						JSONObject dsmaxObj = new JSONObject(maxSz);
					maxPoolSize = dsmaxObj.getInt("datasource.personal.max-pool-size");
					}catch (Exception e) {
						e.printStackTrace();
					}

				}
				EUMLog.log("DEBUG","JBOSS7 jdbcpool metrics JSON url::"+url+ " dsname1::" + dsname1 + " maxSize::"+maxSize + " maxPoolSize::"+maxPoolSize);
				}

				if(!dsjdbcObj.has("response") || !(dsjdbcObj.get("response").equals("No Data Available"))){
				currentSize = dsjdbcObj.getInt("PreparedStatementCacheCurrentSize");
				missCount = dsjdbcObj.getInt("PreparedStatementCacheMissCount");
				hitCount = dsjdbcObj.getInt("PreparedStatementCacheHitCount");
				addCount = dsjdbcObj.getLong("PreparedStatementCacheAddCount");
				accessCount = dsjdbcObj.getLong("PreparedStatementCacheAccessCount");
				delCount = dsjdbcObj.getLong("PreparedStatementCacheDeleteCount");
				}

				Element dsRow = doc.createElement("Row");
				// Column order follows columnNames_JDBC. ActiveCount fills the
				// InUseConnectionCount column, and the five "0" values stand in for the diff,
				// ratio and percentage columns.
				Util.addRowElement(doc, dsRow, new String[]{dsname, availableCount+"", activeCount+"", createdCount+"", destroyedCount+"",
						maxUsedCount + "", timedOut+"", idleTimeOutInMins+"", currentSize+"", hitCount+"", missCount+"", maxPoolSize+"","0","0","0","0","0",totalBlockingTime+"",totalCreationTime+"",waitCount == -1 ? "-": waitCount+""});
				tabularNodeJdbc.appendChild(dsRow);
			}

			// XA data sources go through the same steps under the xa-data-source path. Here a
			// non-numeric max-pool-size is only printed and maxPoolSize stays 0.
			for(int ds = 0 ; ds < xadatasourcesarr.length(); ds++){
                String dsname="";
				String idleTimeOutInMins = "0l";
                long averageBlockingTime=0, averageCreationTime=0, maxCreationTime=0, maxWaitTime=0, totalBlockingTime=0, totalCreationTime=0, addCount=0, accessCount=0, delCount=0,cachehitratio=0;
                int maxPoolSize=0, activeCount=0, availableCount=0, createdCount=0, destroyedCount=0, maxUsedCount=0, timedOut=0, currentSize=0, missCount=0, hitCount=0, waitCount = -1;
                String dsname2 = xadatasourcesarr.getString(ds);
                dsname2 = (dsname2.contains("/"))? dsname2.replaceAll(":", "%3A").replaceAll("/", "%2F") : dsname2;
				String datasourcepool = getJsonResponse(url+"/subsystem/datasources/xa-data-source/"+dsname2+"/statistics/pool?read-resource&include-runtime=true",httpClient, true);
				String datasourcejdbc = getJsonResponse(url+"/subsystem/datasources/xa-data-source/"+dsname2+"/statistics/jdbc?read-resource&include-runtime=true",httpClient, true);
				idleTimeOutInMins = getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + dsname2 + "?operation=attribute&name=idle-timeout-minutes", httpClient, false);
				if (idleTimeOutInMins.length() < 1) {
					idleTimeOutInMins = "0";
				}

                JSONObject dspoolObj = new JSONObject(datasourcepool);
                JSONObject dsjdbcObj = new JSONObject(datasourcejdbc);

                dsname = xadatasourcesarr.getString(ds);
                if(!dspoolObj.has("response") || !(dspoolObj.get("response").equals("No Data Available"))){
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
                if(dspoolObj.has("WaitCount")){
                    waitCount = dspoolObj.getInt("WaitCount");
                }

                String maxSize = getJsonResponse(url+"/subsystem/datasources/xa-data-source/"+dsname2+"?operation=attribute&name=max-pool-size",httpClient, false);
                try{
                    maxPoolSize = maxSize.length() > 0 ?  Integer.parseInt(maxSize) : default_POOL_SIZE;
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                }

				if(!dsjdbcObj.has("response") || !(dsjdbcObj.get("response").equals("No Data Available"))){
                currentSize = dsjdbcObj.getInt("PreparedStatementCacheCurrentSize");
                missCount = dsjdbcObj.getInt("PreparedStatementCacheMissCount");
                hitCount = dsjdbcObj.getInt("PreparedStatementCacheHitCount");
                addCount = dsjdbcObj.getLong("PreparedStatementCacheAddCount");
                accessCount = dsjdbcObj.getLong("PreparedStatementCacheAccessCount");
                delCount = dsjdbcObj.getLong("PreparedStatementCacheDeleteCount");
                }

                Element xadsRow = doc.createElement("Row");
                Util.addRowElement(doc, xadsRow, new String[]{dsname, availableCount+"", activeCount+"", createdCount+"", destroyedCount+"",
                        maxUsedCount + "", timedOut+"", idleTimeOutInMins+"", currentSize+"", hitCount+"", missCount+"", maxPoolSize+"","0","0","0","0","0",totalBlockingTime+"",totalCreationTime+"",waitCount == -1 ? "-": waitCount+""});

				tabularNodeJdbc.appendChild(xadsRow);
			}


			if( dumpLog){
				try{
				   logData(url+"/subsystem/datasources?read-resource&include-runtime=true&recursive","Data Sources");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting datasources metrics due to :"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fills the JMSQueue and JMSTopic tables. It reads destinations under two messaging subsystem
	 * paths, an older "messaging" one and a newer "messaging-activemq" one. jmsdestinations[i] and
	 * jmsURL[i] refer to the same subsystem, so a queue found in the read at index i is fetched
	 * under the path at index i.
	 */
	private void getJMSMetrics(String url){
		try{
			String jmsdestinations[] = {"",""};
			JSONArray jmsqueuesarr = new JSONArray();
			JSONArray jmstopicsarr = new JSONArray();

			Element tabularNodeJmsQ= doc.createElement("TABULAR");
			tabularNodeJmsQ.setAttribute("tableName", "JMSQueue");
			Element row1 = doc.createElement("Row");
			Util.addRowElement(doc, row1, columnNames_JMSQueue);
			tabularNodeJmsQ.appendChild(row1);
			rootNode.appendChild(tabularNodeJmsQ);

			Element tabularNodeJmsTopic= doc.createElement("TABULAR");
			tabularNodeJmsTopic.setAttribute("tableName", "JMSTopic");
			Element row2 = doc.createElement("Row");
			Util.addRowElement(doc, row2, columnNames_JMSTopic);
			tabularNodeJmsTopic.appendChild(row2);
			rootNode.appendChild(tabularNodeJmsTopic);

			jmsdestinations[0] = getJsonResponse(url+"/subsystem/messaging/hornetq-server/default?read-resource&include-runtime=true",httpClient, true);
			// Usually only one of the two subsystems exists. The other read returns the sentinel,
			// and getChildNames gives an empty array for it, so no rows come from it.
			jmsdestinations[1] = getJsonResponse(url+"/subsystem/messaging-activemq/server/default?read-resource&include-runtime=true",httpClient, true);
			String jmsURL[] = {"/subsystem/messaging/hornetq-server/default/","/subsystem/messaging-activemq/server/default/"};
			for(int i=0;i<jmsdestinations.length;i++){
				jmsqueuesarr = getChildNames(jmsdestinations[i],"jms-queue");
				jmstopicsarr = getChildNames(jmsdestinations[i],"jms-topic");

				for(int jq = 0 ; jq < jmsqueuesarr.length(); jq++){
					String jqname="";
					long msgsCount=0,  msgsAdded=0, msgsScheduled=0;
					int deliveryCount=0, consumerCount=0;
					boolean isPaused = false;

					String jmsqueue = getJsonResponse(url+jmsURL[i] +"jms-queue/"+jmsqueuesarr.getString(jq)+"?read-resource&include-runtime=true",httpClient, true);
					JSONObject jqueObj = new JSONObject(jmsqueue);

					jqname = jmsqueuesarr.getString(jq);
					// A destination whose read returns the sentinel still gets a row, with zero
					// counts and isPaused false.
					if(!jqueObj.has("response") || !(jqueObj.get("response").equals("No Data Available"))){
					msgsCount = jqueObj.getLong("message-count");
					deliveryCount = jqueObj.getInt("delivering-count");
					msgsAdded = jqueObj.getLong("messages-added");
					msgsScheduled = jqueObj.getLong("scheduled-count");
					consumerCount = jqueObj.getInt("consumer-count");
					isPaused = jqueObj.getBoolean("paused");
					}
					Element jmsqRow = doc.createElement("Row");
					// The final "0" is the DeliveringPercentage placeholder.
					Util.addRowElement(doc, jmsqRow, new String[]{jqname,msgsCount+"", deliveryCount+"",msgsAdded+"", msgsScheduled+"",consumerCount+"", isPaused+"","0"});
					tabularNodeJmsQ.appendChild(jmsqRow);
				}
				for(int jt = 0 ; jt < jmstopicsarr.length(); jt++){
					String jtname="";
					long msgsCount=0,  msgsAdded=0;
					int deliveryCount=0, durableCount=0, nondurableCount=0, subscriptCount=0, durableSubsCount=0, nondurableSubsCount=0;
					String jmstopic = getJsonResponse(url+jmsURL[i] +"jms-topic/"+jmstopicsarr.getString(jt)+"?read-resource&include-runtime=true",httpClient, true);
					JSONObject jtopicObj = new JSONObject(jmstopic);
					jtname = jmstopicsarr.getString(jt);
					if(!jtopicObj.has("response") || !(jtopicObj.get("response").equals("No Data Available"))){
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
					// The last three "0" values stand in for DeliveringPercentage, DurableMessages
					// and NonDurableMessages.
					Util.addRowElement(doc, jmstrow, new String[]{jtname,msgsCount+"",deliveryCount+"",msgsAdded+"",durableCount+"",nondurableCount+"",subscriptCount+"",durableSubsCount+"",nondurableSubsCount+"","0","0","0"});
					tabularNodeJmsTopic.appendChild(jmstrow);
				}
			}
			if( dumpLog){
				try{
					logData(url+"/subsystem/messaging?read-resource&include-runtime=true&recursive","Messaging");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting jms messaging metrics due to :"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Creates the WEBAPP, JPA, EJB and SERVLET tables up front, then handles each deployment. It
	 * writes a WEBAPP row, servlet rows from the web subsystem, and JPA and EJB rows from
	 * getJPAMetrics and getEJBMetrics for the deployment and each of its subdeployments. All four
	 * tables always exist, even when there are no deployments.
	 */
	private void getDeploymentMetrics(String url){
		try{
			String webapp="";
			JSONArray webapparr = new JSONArray();

			Element tabularNodeDep= doc.createElement("TABULAR");
			tabularNodeDep.setAttribute("tableName", "WEBAPP");
			Element row1 = doc.createElement("Row");
			Util.addRowElement(doc, row1, columnNames_WEBAPP);
			tabularNodeDep.appendChild(row1);
			rootNode.appendChild(tabularNodeDep);

			Element tabularNodeJpa= doc.createElement("TABULAR");
			tabularNodeJpa.setAttribute("tableName", "JPA");
			Element row2 = doc.createElement("Row");
			Util.addRowElement(doc, row2, columnNames_JPA);
			tabularNodeJpa.appendChild(row2);
			rootNode.appendChild(tabularNodeJpa);

			Element tabularNodeEjb= doc.createElement("TABULAR");
			tabularNodeEjb.setAttribute("tableName", "EJB");
			Element row3 = doc.createElement("Row");
			Util.addRowElement(doc, row3, columnNames_EJB);
			tabularNodeEjb.appendChild(row3);
			rootNode.appendChild(tabularNodeEjb);

			Element tabularNodeServlet= doc.createElement("TABULAR");
			tabularNodeServlet.setAttribute("tableName", "SERVLET");
			Element row4 = doc.createElement("Row");
			Util.addRowElement(doc, row4, columnNames_SERVLET);
			tabularNodeServlet.appendChild(row4);
			rootNode.appendChild(tabularNodeServlet);

			webapp = getJsonResponse(url+"?read-resource&include-runtime=true",httpClient, true);
			// Deployment names are the child keys of "deployment" in the server's read-resource
			// output.
			webapparr = getChildNames(webapp,"deployment");

			for(int dep = 0 ; dep < webapparr.length(); dep++){
			    String depname="";
				String depStatus = "";
				String depruntimeName="";
				String webModule="-";
				boolean depEnabled = false;
			    int subdeployments=0,servletsCount=0;
				int expSession=0,rejSession=0,maxActiveSession=0,created=0,active=0,duplicates=0,avgSessionAliveTime=0;

				String depmetrics = getJsonResponse(url+"/deployment/"+webapparr.getString(dep)+"?read-resource&include-runtime=true",httpClient, true);
			    JSONObject depObj = new JSONObject(depmetrics);
			    JSONObject subsysObj = new JSONObject();
			    JSONArray subsysarr = new JSONArray();
			    JSONArray subdeparr = new JSONArray();

			    // A deployment whose read returns the sentinel gets no rows in any table. Only the
			    // dump below still runs for it.
			    if(!depObj.has("response") || !(depObj.get("response").equals("No Data Available"))){

					depname = webapparr.getString(dep);
					depEnabled = depObj.getBoolean("enabled");
					depStatus = depObj.getString("status");
					depruntimeName = depObj.getString("runtime-name");
					// Default web module from the deployment name: shop.war gives /shop, a.b.ear
					// gives /a.b (text before the last dot), and a name without a dot gets a
					// leading "/". A context-root read later replaces it.
					webModule = depname.contains(".") ? "/"+depname.substring(0,depname.lastIndexOf(".")) : "/"+depname;

					if(!depObj.isNull("subdeployment")){
						 // The subdeployment count is the number of keys in the subdeployment
						 // object.
						 subdeployments =  depObj.getJSONObject("subdeployment").length();
						 subdeparr = getChildNames(depmetrics, "subdeployment");
					}else{
						 subdeployments = 0;
					}
					if(!depObj.isNull("subsystem")){
						 subsysObj = depObj.getJSONObject("subsystem");
						 subsysarr = getChildNames(depmetrics, "subsystem");
					}
					// Session and servlet data are read only from a "web" or "undertow" subsystem
					// on the deployment, with "web" preferred when both exist.
					if(subsysObj.has("web") || subsysObj.has("undertow")){
						try{
							 String webSubObj="web";
							 if(!subsysObj.has("web") && subsysObj.has("undertow")){
								webSubObj="undertow";
							 }
							 String webSub = getJsonResponse(url+"/deployment/"+webapparr.getString(dep)+"/subsystem/"+webSubObj+"?read-resource&include-runtime=true",httpClient, true);
							 JSONObject webObj = new JSONObject(webSub);
							 JSONArray servletsarr = new JSONArray();
							 // active-sessions decides whether session data exists. Without it,
							 // the session columns stay 0 and webModule keeps the value derived
							 // from the name.
							 if(webObj.has("active-sessions")){

							 webModule = webObj.getString("context-root") + "";
							 expSession = webObj.getInt("expired-sessions");
							 rejSession = webObj.getInt("rejected-sessions");
							 maxActiveSession = webObj.getInt("max-active-sessions");
							 created = webObj.getInt("sessions-created");
							 active = webObj.getInt("active-sessions");
							 // When duplicated-session-ids is missing, the Duplicates column shows
							 // -1.
							 duplicates = webObj.has("duplicated-session-ids") ? webObj.getInt("duplicated-session-ids") : -1;
							 avgSessionAliveTime = webObj.getInt("session-avg-alive-time");

							if(!webObj.isNull("servlet")){
								webModule = webObj.getString("context-root") + "";
								 servletsCount =  webObj.getJSONObject("servlet").length();
								 servletsarr = getChildNames(webSub, "servlet");
								 for(int ser = 0 ; ser < servletsarr.length() ; ser++){
									 int invocationCount = 0;
									 long execTimeTot = 0,execTimeHigh = 0,execTimeLow = 0,execTimeAvg = 0;
									 String servletName = "";
									 String servlet = getJsonResponse(url+"/deployment/"+webapparr.getString(dep)+"/subsystem/"+webSubObj+"/servlet/"+servletsarr.getString(ser)+"?read-resource&include-runtime=true",httpClient, true);
									 JSONObject servletObj = new JSONObject(servlet);
									 if(servletObj.has("response") && (servletObj.get("response").equals("No Data Available"))){
										continue;
									 }
									 servletName = servletsarr.getString(ser);
									 // Each timing field is read under its camelCase key if
									 // present, otherwise under its hyphenated key. If neither
									 // exists, the exception goes to the catch below, the
									 // remaining servlets are skipped, and the WEBAPP row is still
									 // written.
									 invocationCount = servletObj.has("requestCount") ? servletObj.getInt("requestCount") : servletObj.getInt("request-count"); 
									 execTimeTot = servletObj.has("processingTime") ? servletObj.getLong("processingTime") : servletObj.getLong("total-request-time");
									 execTimeHigh = servletObj.has("maxTime") ? servletObj.getLong("maxTime") : servletObj.getLong("max-request-time");
									 // A value equal to Long.MAX_VALUE is reported as 0. The same
									 // rule applies to the low value.
									 execTimeHigh = execTimeHigh == Long.MAX_VALUE ? 0 : execTimeHigh;
									 execTimeLow = servletObj.has("min-time") ? servletObj.getLong("min-time") : servletObj.getLong("min-request-time");
									 execTimeLow = execTimeLow == Long.MAX_VALUE ? 0 : execTimeLow;
									 Element servletRow = doc.createElement("Row");
									 // The row name joins servlet and module, for example
									 // Faces_/shop. ExecutionTimeAverage is always 0 because
									 // execTimeAvg is never assigned.
									 Util.addRowElement(doc, servletRow, new String[]{servletName+"_"+webModule,servletName,webModule,invocationCount+"",execTimeTot+"",execTimeHigh+"",execTimeLow+"",execTimeAvg+""});
									 tabularNodeServlet.appendChild(servletRow);
								}
							}
							 }else{
								EUMLog.log("DEBUG", "JBOSS7 sessions and servlets metrics not available for deployment: " + depname);
							 }
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					Element depRow = doc.createElement("Row");
					// Written after the web section, so the Context column carries the
					// context-root when one was read.
					Util.addRowElement(doc, depRow, new String[]{depname,depEnabled+"",depruntimeName,webModule, depStatus, subdeployments + "" , servletsCount+"", created+"", active+"", expSession+"", rejSession+"", duplicates+"", avgSessionAliveTime+"", "0", "0", "0", "0"});
					tabularNodeDep.appendChild(depRow);

					if(subsysObj.has("jpa")){
						// getJPAMetrics returns a "Rows" container or null. Each appendChild moves
						// a child node out of the container, so the loop drains it until
						// getFirstChild returns null.
						Element jpaDepRow = getJPAMetrics(url+"/deployment/"+webapparr.getString(dep)+"/subsystem/jpa");
						if(jpaDepRow != null){
							while(jpaDepRow.getFirstChild() != null) tabularNodeJpa.appendChild(jpaDepRow.getFirstChild());
						}else{
							EUMLog.log("DEBUG", "JBOSS7 JPA not available for deployment: " + depname);
						}
					}
					if(subsysObj.has("ejb3")){
						// The EJB module column uses the top-level deployment name, even for beans
						// found in subdeployments.
						Element ejbDepRow = getEJBMetrics(url+"/deployment/"+webapparr.getString(dep)+"/subsystem/ejb3", webapparr.getString(dep));
						if(ejbDepRow != null){
							while(ejbDepRow.getFirstChild() != null) tabularNodeEjb.appendChild(ejbDepRow.getFirstChild());
						}else{
							EUMLog.log("DEBUG", "JBOSS7 EJB3 not available for deployment: " + depname);
						}
					}
					// sub deployments
					if(!depObj.isNull("subdeployment")){
						for(int subdep = 0 ; subdep < subdeparr.length() ; subdep++){
							// Each subdeployment is read separately, and its JPA and EJB rows go
							// into the same tables as the parent's rows.
							String subdepmetrics = getJsonResponse(url+"/deployment/"+webapparr.getString(dep)+"/subdeployment/"+subdeparr.getString(subdep)+"?read-resource&include-runtime=true",httpClient, true);
							JSONObject subdepObj = new JSONObject(subdepmetrics);
							if(!subdepObj.isNull("subsystem") && subdepObj.getJSONObject("subsystem").has("jpa")){
									Element jpaSubDepRow = getJPAMetrics(url+"/deployment/"+webapparr.getString(dep)+"/subdeployment/"+subdeparr.getString(subdep)+"/subsystem/jpa");
									if(jpaSubDepRow != null){
										while(jpaSubDepRow.getFirstChild() != null) tabularNodeJpa.appendChild(jpaSubDepRow.getFirstChild());
									}else{
										EUMLog.log("DEBUG", "JBOSS7 JPA not available for sub deployment: " + depname + ":"+subdeparr.getString(subdep));
									}
							}
							if(!subdepObj.isNull("subsystem") && subdepObj.getJSONObject("subsystem").has("ejb3")){
									Element ejbSubDepRow = getEJBMetrics(url+"/deployment/"+webapparr.getString(dep)+"/subdeployment/"+subdeparr.getString(subdep)+"/subsystem/ejb3", webapparr.getString(dep));
									if(ejbSubDepRow != null){
										while(ejbSubDepRow.getFirstChild() != null) tabularNodeEjb.appendChild(ejbSubDepRow.getFirstChild());
									}else{
										EUMLog.log("DEBUG", "JBOSS7 EJB3 not available for deployment: " + depname);
									}
							}
						}
					}
			    }

				 if( dumpLog){
					 try{
						// Subsystem dumps are preferred. Subdeployment dumps run only when the
						// deployment has no subsystem object.
						if(!depObj.isNull("subsystem")){
							for(int sub = 0 ; sub < subsysarr.length() ; sub++){
									 logData(url+"/deployment/"+webapparr.getString(dep)+"/subsystem/"+subsysarr.getString(sub)+"?read-resource&include-runtime=true&recursive","Subsystem_"+webapparr.getString(dep)+"_"+subsysarr.getString(sub) );
							}
						}else if(!depObj.isNull("subdeployment")){
							for(int subdep = 0 ; subdep < subdeparr.length() ; subdep++){
									 logData(url+"/deployment/"+webapparr.getString(dep)+"/subdeployment/"+subdeparr.getString(subdep)+"?read-resource&include-runtime=true&recursive","SubDeployment_"+webapparr.getString(dep)+"_"+subdeparr.getString(subdep) );
							}
					     }
					}catch(Exception e){
						e.printStackTrace();
					}
			    }
			}//end of deployment loop
		}catch(Exception e){
			EUMLog.log("DEBUG","JBOSS7 Problem while getting deployment metrics due to :"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a "Rows" element with one JPA row per persistence unit, or null when the subsystem
	 * read returned the sentinel or no row was built before an exception.
	 */
	private Element getJPAMetrics(String url){
		Element jpaRow = null;
		Element jpaRows = doc.createElement("Rows");
		try{
            int connectCount = 0,scloseCount = 0,sopenCount = 0, transCompleted = 0, transSuccessful = 0, qputCount = 0, qhitCount = 0, qmissCount = 0,qexecCount = 0, qexecmaxtime = 0;
            int cacheputCount = 0, cachehitCount = 0, cachemissCount = 0;
            boolean statisticsEnabled = false;
            String qexecmaxtimeQry="";

            String jpaSub = getJsonResponse(url+"?read-resource&include-runtime=true",httpClient, true);
            JSONObject jpaPU = new JSONObject(jpaSub);
            if(jpaPU.has("response") && (jpaPU.get("response").equals("No Data Available"))){
            	return null;
            }
		    // Unit names are the keys of hibernate-persistence-unit. If that key is missing,
		    // getJSONObject throws and the method returns null, because no row exists yet.
		    JSONArray jpaArr = jpaPU.getJSONObject("hibernate-persistence-unit").names();
		    for(int i = 0 ; i < jpaArr.length() ; i++){
		    	String puName = jpaArr.getString(i);
				// "#" is percent-encoded so it is not read as a URL fragment. For example
				// shop.war#orders becomes shop.war%23orders. The row itself keeps the unencoded
				// name.
				puName = (puName.contains("#"))? puName.replaceAll("#", "%23") : puName;
		    	String jpa = getJsonResponse(url+"/hibernate-persistence-unit/"+puName+"?read-resource&include-runtime=true",httpClient, true);
		    	JSONObject jpaObj = new JSONObject(jpa);
		    	if(jpaObj.has("response") && (jpaObj.get("response").equals("No Data Available"))){
            		continue;
            	}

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
					// The literal text "null" for the slowest query is shown as "-".
					qexecmaxtimeQry = qexecmaxtimeQry.equals("null") ? "-" : qexecmaxtimeQry;
		            cacheputCount = jpaObj.getInt("second-level-cache-put-count");
		            cachehitCount = jpaObj.getInt("second-level-cache-hit-count");
		            cachemissCount = jpaObj.getInt("second-level-cache-miss-count");
					jpaRow = doc.createElement("Row");
					// The 16 read values, including the slowest-query text in the SlowQuery column
					// and the enabled flag last, are followed by 16 "0" placeholders, giving 32
					// columns.
					Util.addRowElement(doc, jpaRow, new String[]{jpaArr.getString(i), sopenCount+"", scloseCount+"", connectCount+"", transCompleted+"", transSuccessful + "", qputCount+"", qhitCount+"", qmissCount+"", qexecCount+"",
														  qexecmaxtime+"", qexecmaxtimeQry+"", cacheputCount+"", cachehitCount+"", cachemissCount+"", statisticsEnabled+"", "0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0"});
					jpaRows.appendChild(jpaRow);

		    }
		}catch(Exception e){
			e.printStackTrace();
			EUMLog.log("DEBUG","JBOSS7 Problem while getting jpa persistance unit metrics due to :"+e.getMessage());
		}

		return jpaRow == null ? null : jpaRows;
	}

	/**
	 * Returns a "Rows" element with one EJB row per bean that reports pool-create-count, across
	 * the four bean types, or null when the subsystem read returned the sentinel or no bean
	 * produced a row. Each bean's failure is caught on its own, so one bad bean does not stop the
	 * others.
	 */
	private Element getEJBMetrics(String url, String deployment){
		Element ejbRow = null;
		Element ejbRows = doc.createElement("Rows");
		try{
		    String ejb3 = getJsonResponse(url+"?read-resource&include-runtime=true",httpClient, true);
		    JSONObject ejb3Sub = new JSONObject(ejb3);
		    if(ejb3Sub.has("response") && (ejb3Sub.get("response").equals("No Data Available"))){
            	return null;
            }

		    String ejbModule="";
		    ejbModule = deployment;

		    int c=0;
		    // The two arrays are parallel, and c indexes the display name. It is increased on the
		    // skip path as well, so a missing stateless section still maps the next type to
		    // "Stateful Session Bean".
		    String[] ejbTypes = {"stateless-session-bean","stateful-session-bean","entity-bean","message-driven-bean"};
		    String [] ejbTypesApm = {"Stateless Session Bean","Stateful Session Bean","Entity Bean","Message Driven Bean"};

		    for (String type : ejbTypes) {
		    	if(ejb3Sub.isNull(type)){
		    		// keep the display name index aligned with ejbTypes
		    		c++;
	    			continue;
	    		}
	    		String ejbName = "";
                        String name ="";
	    		String ejbType = "";
	    	    ejbType = ejbTypesApm[c];
		    	c++;
				int createcount = -1, removeCount = -1, passiveCount = -1, messageCount=-1, readyCount = -1, methodreadyCount = -1, pooledCount = -1;
		    	JSONArray ejbarr = ejb3Sub.getJSONObject(type).names();
		    	for(int e = 0 ; e < ejbarr.length() ; e++){
		    	   try{
		    		String ejbData = getJsonResponse(url+"/"+type+"/"+ejbarr.getString(e)+"?read-resource&include-runtime=true",httpClient, true);
					ejbName = ejbarr.getString(e);
		    		JSONObject ejb = new JSONObject(ejbData);
		    		// pool-create-count marks a bean with pool statistics. Beans without it are
		    		// logged and get no row.
		    		if(ejb.has("pool-create-count")){
						EUMLog.log("DEBUG", "JBOSS7 EJB3 metrics JSON url::"+url+" type::" + type+" ejbarr.getString(e)::"+ejbarr.getString(e)+" ejb:::"+ejb);
						try{
							// A JSON null or the text "null" is shown as -1. For example a bean
							// with no pool gives CreateCount -1.
							createcount = (!ejb.isNull("pool-create-count") && !ejb.getString("pool-create-count").equals("null"))? ejb.getInt("pool-create-count"): -1;
							removeCount = (!ejb.isNull("pool-remove-count") && !ejb.getString("pool-remove-count").equals("null"))? ejb.getInt("pool-remove-count"): -1;
						}catch(Exception exc){
							exc.printStackTrace();
						}
						// The row name joins bean and module, for example OrderBean_shop.war.
						name = ejbName+"_"+ejbModule;
						ejbRow = doc.createElement("Row");
			    		// Only the create and remove counts are read. Passive, message, ready,
			    		// method-ready and pooled counts are always -1 here.
			    		Util.addRowElement(doc, ejbRow, new String[]{name, ejbName,ejbModule,ejbType,createcount+"", removeCount+"", passiveCount+"",messageCount+"",readyCount+"",methodreadyCount+"",pooledCount+""});
			    		ejbRows.appendChild(ejbRow);
					}else{
						EUMLog.log("DEBUG", "JBOSS7 EJB3 metrics not available for ejb "+ejbName+" -deployment: "+deployment);
					}
	    		}catch(Exception ex){
	    			ex.printStackTrace();
	    		}
			}
	    }}catch(Exception e){
	    	e.printStackTrace();
	    	EUMLog.log("DEBUG","JBOSS7 Problem while getting ejb metrics due to :"+e.getMessage());
	    }

	    return ejbRow == null ? null : ejbRows;
	}

	/**
	 * Returns the child keys of the forParent object in a JSON response. The grouping is
	 * (sentinel) OR (forParent null or missing), and either case returns an empty array. An
	 * unparseable input, such as "" from an attribute read, also ends with the empty array it
	 * started with, through the catch.
	 */
	private JSONArray getChildNames(String jsonStr,String forParent){
		JSONArray hostarr=new JSONArray();
		try {
	    	JSONObject jobj = new JSONObject(jsonStr);
	    	if(jobj.has("response") && (jobj.get("response").equals("No Data Available")) || jobj.isNull(forParent)){
	    		EUMLog.log("DEBUG","JBOSS7 get child names not present for parent: "+forParent+" in " +jsonStr);
	    		return new JSONArray();
	    	}
			hostarr = jobj.getJSONObject(forParent).names();
			EUMLog.log("DEBUG","JBOSS7 get child names : "+hostarr +" for parent:"+forParent);
		}catch (Exception e) {
			EUMLog.log("DEBUG","JBOSS7 get child names failed for parent: "+forParent+" in " +jsonStr+" due to "+e.getMessage());
			e.printStackTrace();
		}
		return hostarr;
	}


	private String getJsonResponse(String url, HttpConnection httpConnection, boolean returnJson) {
		return getJsonResponse(url, httpConnection, returnJson, null); 
	}
	/**
	 * Sends a GET and normalizes the result. With returnJson true, any failure becomes the object
	 * {'response':No Data Available}. With it false, any failure becomes "". A response counts as
	 * failed when its body is null, when it is a JSON object with failure-description or
	 * rolled-back, or when the call throws. The HTTP status is only logged.
	 */
	private String getJsonResponse(String url, HttpConnection httpConnection, boolean returnJson, Properties returnProps) {
		String jsonResponse="";
		try {

			boolean isfailed = false;
			// Only spaces are encoded, for example a pool named Eden Space becomes Eden%20Space.
			// Other characters must be encoded by the caller.
			url = url.replaceAll(" ", "%20");
			String query = url.indexOf("/management")!= -1 ? url.substring(url.indexOf("/management"), url.length()) : url;
			Response resp = httpConnection.Get(query, "",HTTPUtil.HEADERS_WITH_GZIP );
			int status = resp.getStatusCode();
			try {
				// When returnProps is given, the response's timing is copied into it.
				// CheckServerStatus uses responseTime from it.
				if(resp != null && returnProps != null ) {
					long responsetime = resp.getResponseTime();
					long connectiontime = resp.getConnectionTime();
					returnProps.setProperty("responseTime",	(responsetime+""));
					returnProps.setProperty("connectiontime", connectiontime+"");
					}
			}catch(Exception e) {
				e.printStackTrace();
			}
			// A null body is replaced with an object that has failure-description and rolled-back,
			// so the check below classifies it as failed.
			jsonResponse = resp.getData() != null ? new String(resp.getData()): "null";
			if(jsonResponse.equals("null")){
				jsonResponse = "{'outcome' : 'failed', 'failure-description' : 'Dummy: null returned', 'rolled-back' : true}";
			}
		    // Non-object bodies are returned as they are for attribute reads, such as a quoted
		    // string or a bare number. For resource reads (returnJson true) they become the
		    // sentinel, since callers parse the result as an object.
		    if(jsonResponse.startsWith("{")){
				JSONObject checkResponse = new JSONObject(jsonResponse);
				if(checkResponse.has("failure-description") || checkResponse.has("rolled-back")){
					isfailed = true;
				}
				if(isfailed && returnJson){
					EUMLog.log("DEBUG","JBOSS7 respones failed for url 1: "+url + " and the response is: "+jsonResponse+ " responsecode:"+status);
					// org.json accepts single quotes and unquoted values, so this text parses to
					// an object whose "response" is the string No Data Available. That is the
					// value every caller compares against.
					jsonResponse = "{'response':No Data Available}";
				}else if(isfailed && !returnJson){
					EUMLog.log("DEBUG","JBOSS7 respones failed for url 2: "+url + " and the response is: "+jsonResponse+ " responsecode:"+status);
					jsonResponse = "";
				}
		    }else{
			    	if(returnJson){
			    		EUMLog.log("DEBUG","JBOSS7 respones failed for url 3: "+url + " and the response is: "+jsonResponse+ " responsecode:"+status);
			    		jsonResponse = "{'response':No Data Available}";
			    	}
		    }
	    }catch(SocketTimeoutException soce){
	    	EUMLog.log("DEBUG","JBOSS7 respones failed for url 4: "+url + " and due to socket time out exception as we set socket read time out. Err:"+soce.getMessage());
	    	if(returnJson){
				jsonResponse = "{'response':No Data Available}";
				}else{
					jsonResponse="";
				}
	    }catch (Exception e) {
			e.printStackTrace();
			if(returnJson){
				jsonResponse = "{'response':No Data Available}";
			}else{
				jsonResponse="";
			}
		}
		return jsonResponse;
	}

	/**
	 * Maps each host name under the management root to the list of its server-config names. The
	 * parameters are not read: it uses the mgtUrl and httpClient fields, so those must already be
	 * set. An exception partway through returns the hosts gathered so far.
	 */
	public Map getHostControllerAndServersList(String jbossUrl,Properties returnProps){
	    Map<String, ArrayList> hcServersList = new HashMap<>();
	    try{
		    String managementattr = getJsonResponse(mgtUrl+"?read-resource&include-runtime=true",httpClient, true);
		    JSONArray hostarr = getChildNames(managementattr,"host");
		    for(int h=0; h<hostarr.length(); h++){
		    	String hostattr = getJsonResponse(mgtUrl+"/host/"+hostarr.getString(h)+"?read-resource&include-runtime=true",httpClient, true);
		    	JSONArray serverconfig = getChildNames(hostattr,"server-config");
			 	ArrayList Serverslist = new ArrayList();
						for(int s = 0 ; s < serverconfig.length() ; s++){
		          		  	Serverslist.add(serverconfig.getString(s));
		          			}
	    	hcServersList.put(hostarr.getString(h),Serverslist);
	    		}
		    }catch(Exception e){
		  	EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss host controller Server details due to :"+e.getMessage());
		  	e.printStackTrace();
	   	   }
	return hcServersList;
	}

	/**
	 * Logs the sentinel-normalized read of url between two identical header lines. The header
	 * names the management URL, server, host controller and title, so that dumps from several
	 * servers can be told apart.
	 */
	public void logData(String url, String title){
		try{
			String jsonResponse="";

			String headerFooter = "******************|MgtUrl-"+mgtUrl+"|S-"+serverName+"|HC-"+hostCtrlName+"|MDL-"+title+"|***********************************";
			jsonResponse = getJsonResponse(url, httpClient, true);
			EUMLog.log("DEBUG","\n"+ headerFooter+ "\n"+jsonResponse + "\n"+ headerFooter);
		}catch(Exception e){
		  	e.printStackTrace();
	   	}
	}

	/**
	 * Collects connection-url for each regular (non-XA) data source. A source whose read fails or
	 * has no such field is skipped. The list is stored as an object value under JDBCConnectionUrl
	 * and is empty when nothing was found.
	 */
	private Properties getJdbcConnectionDetails(String url){
		List<String> connections = new ArrayList<>();
		try {
			String connectionUrl ="";
			String datasources ="";
			JSONArray datasourcesarr = new JSONArray();

			datasources = getJsonResponse(url+"/subsystem/datasources?read-resource&include-runtime=true",httpClient, true);
			datasourcesarr = getChildNames(datasources,"data-source");
			for(int ds = 0 ; ds < datasourcesarr.length(); ds++){
				try {
					String dsname = datasourcesarr.getString(ds);
					// The same name encoding as in getDatasourcesMetrics, so names containing "/"
					// resolve to one path segment.
					dsname = (dsname.contains("/"))? dsname.replaceAll(":", "%3A").replaceAll("/", "%2F") : dsname;
					JSONObject datasourceDetails = new JSONObject(getJsonResponse(url+"/subsystem/datasources/data-source/"+dsname+"?read-resource&include-runtime=true",httpClient, true));
					connectionUrl = datasourceDetails.getString("connection-url");
					connections.add(connectionUrl);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

		Properties deepDiscoveryProps = new Properties();
		deepDiscoveryProps.put("JDBCConnectionUrl", connections);
		EUMLog.log("DEBUG","#ADDM DeepDiscovery# JBOSS Deep Discovery Process Result-"+deepDiscoveryProps);
		return deepDiscoveryProps;
	}
	/**
	 * Finds the domain controller: the first host under the management root whose master attribute
	 * is "true" after the quotes are removed, or "" if there is none. As side effects it sets
	 * mgtUrl and replaces httpClient from props, so later reads on this instance use them.
	 */
	public String getDomainControllerName(Properties props){
		String host = "";
		String port = "";
		String sslenabled = "false";
		String domainControllerName ="";

		host = props.getProperty("host");
		port = props.getProperty("port");
		sslenabled =  props.getProperty("sslenabled");

	    mgtUrl = "http://" + host + ":" + port +"/management";
	    if("true".equals(sslenabled)){
	    	mgtUrl = "https://" + host + ":" + port +"/management";
	    }
	    setHttpConnection(props);
	    try{
		    String managementattr = getJsonResponse(mgtUrl+"?read-resource&include-runtime=true",httpClient, true);
	            JSONArray hostarr = getChildNames(managementattr,"host");
                	for(int h=0; h<hostarr.length(); h++){
	                    	EUMLog.log("DEBUG","JBOSS7  isMaster URL   :"+mgtUrl+"/host/"+hostarr.getString(h)+"?operation=attribute&name=master");
				String serverRole = getJsonResponse(mgtUrl+"/host/"+hostarr.getString(h)+"?operation=attribute&name=master",httpClient,false);
				serverRole=serverRole.replaceAll("\"", "");
				EUMLog.log("DEBUG","JBOSS7  serverRole   :"+serverRole +" for host :"+hostarr.getString(h));
				if("true".equalsIgnoreCase(serverRole)){
					domainControllerName = hostarr.getString(h);
					break;
				}	
	    	}

		}catch(Exception e){
		  	EUMLog.log("DEBUG","JBOSS7 Problem while getting jboss Domain controller Name due to :"+e.getMessage());
		  	e.printStackTrace();
	   	   }
        	EUMLog.log("DEBUG","JBOSS7 Domain controller Name   :"+domainControllerName);

	return domainControllerName;
	}

	/**
	 * Joins the array items with commas and no spaces. For example ["main-group","other-group"]
	 * gives main-group,other-group. A null array gives "", and an exception also gives "".
	 */
	private String convertJsonArrayToString(JSONArray servergroups){
		try{
			StringBuilder servergroupsList = new StringBuilder();
			if(servergroups !=null){
			for(int i=0;i<servergroups.length();i++){
				if(i==0)
				servergroupsList.append(servergroups.getString(i));
				else
				servergroupsList.append(",").append(servergroups.getString(i));
			}
		}
			return servergroupsList.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Writes the five status keys into a plain map, the same values Util.setErrorMsg writes on the
	 * DOM root. CheckServerStatus calls it when it is given a map.
	 */
	public static void setErrorMsg(HashMap hm,String scriptAvailability,String responseTime,String scriptMsg,String customeErrmsg,String errorCode) {
        hm.put("script_availability",scriptAvailability);
        hm.put("script_responsetime",responseTime);
        hm.put("script_message",scriptMsg);
        hm.put("custom_dc_error_message",customeErrmsg);
        hm.put("custom_dc_error_code",errorCode);
    }
}
