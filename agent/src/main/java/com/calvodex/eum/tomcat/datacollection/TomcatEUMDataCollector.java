/*
 * Monitors a Tomcat server over HTTP and records the results as attributes and TABULAR tables
 * under a "DC" element of an in-memory DOM document. discover only runs a port check, and
 * CheckAuthentication probes the target once and returns a pass/fail Properties.
 * startDatacollection confirms the server with checkTomcatServer, then getData picks a collector
 * by configured version. Versions 3 and 4 are parsed from a line-based agent servlet response;
 * other versions use the manager status pages and jmxproxy text, parsed into JSONObjects by
 * getJsonString. The methods share the target fields, the document, dcComponents and one
 * httpConnection.
 */
package com.calvodex.eum.tomcat.datacollection;

import com.calvodex.eum.adm.discovery.ApplicationProtocolListener;
import com.calvodex.eum.adm.util.JDBCUrl;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Every public entry point overwrites the target fields and the shared httpConnection, and all
 * collectors add to one document, so calls on the same instance depend on each other; no method is
 * synchronized.
 */
public class TomcatEUMDataCollector implements DiscoveryInterface, ApplicationProtocolListener {

	/**
	 * Result map handed back by startDatacollection; Util.getReponseInMap fills it from doc, and
	 * the same instance is returned on every call.
	 */
	private HashMap<String, String> tomcatData = new HashMap<String, String>();
	/**
	 * Built once by createDocument; doc and rootNode are shared by all collectors, and nothing in
	 * this class clears rootNode, so a second collection on the same instance writes into the same
	 * document.
	 */
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;
	/**
	 * Set from the properties by startDatacollection and getConnectionDetails, then read by every
	 * collector for branching and logging.
	 */
	private String version = "";
	private String host = "";
	private String port = "";
	/**
	 * Path prefix of the manager application, given a leading "/" when non-empty; it stays empty
	 * for versions other than 5, 6 and 7, so manager requests then go to bare paths such as
	 * "/status".
	 */
	private String managerUrl = "";
	private boolean sslEnabled = false;
	/**
	 * Set by collectTomcatStatusData when the status XML held a memorypool element and MEMORYPOOL
	 * is on; collectTomcatManagerData then skips the jmxproxy memory pool query. Nothing here
	 * resets it to false.
	 */
	private boolean isMemoryPoolPresent = false;
	/**
	 * Created by setHttpConnection and shut down and set to null in the finally block of each
	 * public entry point; every private collector expects it to be set already.
	 */
	private HttpConnection httpConnection = null;

	/**
	 * Header for the MemoryUsage table; every data row built for it carries exactly these 12
	 * values in this order, the last six written as "0".
	 */
	private final String[] columnNames_MemoryUsage = { "Name", "Type", "BytesUsed", "BytesFree", "BytesCommitted", "MaximumBytes",
			"HeapUsed", "HeapFree", "Committed", "Maximum", "UsedPer", "FreePer" };
	/**
	 * Header for the WEBAPP table, 17 columns; both the agent and the manager rows supply 17
	 * values, with "0" where a value is not collected.
	 */
	private final String[] columnNames_WEBAPP = { "Context", "Status", "Total_Processing_Time", "Total_Requests", "Total_Failed_Requests",
			"Processing_Time", "Request_Count", "Failed_Requests", "Successful_Requests", "Average_Response_Time", "Requests_Per_Minute",
			"Average_Bytes_Per_Second", "No_of_Open_Sessions", "Expired_Sessions", "Rejected_Sessions", "No_of_Expired_Sessions",
			"No_of_Rejected_Sessions" };
	/**
	 * Header for the Servlet table, 12 columns; each row starts with the name built as uri + "_" +
	 * context.
	 */
	private final String[] columnNames_SERVLET = { "Name", "URI", "Context", "Total_Processing_Time", "Total_Requests", "Total_Failed_Requests",
			"Processing_Time", "Request_Count", "Failed_Requests", "Successful_Requests", "Average_Response_Time", "Average_Requests_Per_Min" };
	/**
	 * Header for the Thread table; rows supply connector name, current, maximum and busy threads,
	 * then "0" for both percentages.
	 */
	private final String[] columnNames_THREAD = { "Name", "Current_Threads", "Maximum_Threads", "Busy_Threads", "PercentageUsed", "PercentageFree" };
	/**
	 * Header for the WEB table, 13 columns; collectTomcatWebData fills the first six and writes
	 * "0" for the seven rate, diff and percentage columns.
	 */
	private final String[] columnNames_WEB = { "Name", "RequestCount", "ErrorCount", "ProcessingTime", "BytesSent", "BytesReceived", "BytesSentPerSec",
			"BytesReceivedPerSec", "RequestCountDiff", "ErrorCountDiff", "ProcessingTimeDiff", "SuccessfulRequestsPercentage", "FailedRequestsPercentage" };
	/**
	 * Header for the GCINFO table; rows carry name, collection count and time, then "0" for both
	 * rates.
	 */
	private final String[] columnNames_GCINFO = { "Name", "CollectionCount", "GcCollectionTime", "CollectionCountRate", "GcCollectionTimeRate" };
	/**
	 * Header for the JDBC table, 9 columns; the two percentage columns are written as "0".
	 */
	private final String[] columnNames_JDBC = { "Name", "DataSource", "Context", "ActiveConnections", "IdleConnections", "MaxActive",
			"MaxIdle", "PercentageActive", "PercentageIdle" };
	/**
	 * Feature switches taken from the "DCComponents" entry of the collection properties. Each key
	 * looked up (WEBAPP, SERVLET, MEMORYPOOL, THREAD, GLOBALREQUESTPROCESSOR, JDBC, STUCKTHREADS,
	 * GCINFO) is cast to boolean, so it must hold a Boolean; a missing key makes the unboxing
	 * throw.
	 */
	private Properties dcComponents = null;

	/**
	 * Creates the report document up front so rootNode exists before any method writes attributes
	 * to it.
	 */
	public TomcatEUMDataCollector() {
		createDocument();
	}

	// Creates an empty document for the future reporting.
	private void createDocument() {
		// Uses the default JAXP factory; if building fails, the stack trace is printed and doc and
		// rootNode stay null.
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
	 * Discovery only checks reachability through checkAvailability; no HTTP request to Tomcat is
	 * made here.
	 */
	public HashMap discover(Hashtable config) {
		return	checkAvailability(config);
	}

	/**
	 * Delegates to a new PortDataCollector with the same configuration and returns its map
	 * unchanged.
	 */
	private HashMap checkAvailability(Hashtable config) {
		
		return new PortDataCollector().discover(config);
	}
	
	/**
	 * Copies the properties, normalises the target fields, checks the server and collects data
	 * only when it is up; in every outcome doc is converted into tomcatData and the connection
	 * shut down. Example: version "7" with tomcatmanagerurl "manager" gives managerUrl "/manager".
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		Properties tomProps = null;

		try {
			boolean isServerUp = false;
			tomProps = new Properties();
			tomProps.putAll(props);
			version = tomProps.getProperty("version");
			port = tomProps.getProperty("port");
			host = tomProps.getProperty("host");
			// Only versions 5, 6 and 7 use the manager application; for any other version
			// managerUrl is empty and the agent servlet path is used instead.
			managerUrl = ("5".equals(version) || "6".equals(version) || "7".equals(version)) ? tomProps.getProperty("tomcatmanagerurl") : "";
			if(!managerUrl.isEmpty() && !managerUrl.startsWith("/")) {
				managerUrl = "/" + managerUrl;
			}
			// A missing sslenabled value, or any value other than "true" in some case, means plain
			// HTTP.
			sslEnabled = "true".equalsIgnoreCase(tomProps.getProperty("sslenabled"));
			// checkTomcatServer creates httpConnection and writes the availability attributes, so
			// it must run before getData, which reuses that connection.
			isServerUp = this.checkTomcatServer(tomProps);
			if(isServerUp) {
				this.getData(tomProps);
			}
			// Runs whether or not data was collected, so the availability and error attributes
			// written by checkTomcatServer still reach the caller.
			Util.getReponseInMap(doc, tomcatData);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception escaping the steps above is recorded as an error with availability "1"
			// before the conversion.
			String errorMsg = FormatUtil.getString("tomcat.datacollection.failed", new String[] { e.getMessage() });
			Util.setErrorMsg(rootNode, "1", "-1", errorMsg, errorMsg, "error");
			Util.getReponseInMap(doc, tomcatData);
		} finally {
			// The http connection is shut down in every case, including the exception scenarios.
			try {
				// A failure in shutdown is only logged, so it never changes the map returned
				// below.
				httpConnection.shutdown("default");
				EUMLog.log("DEBUG","TOMCAT shutdown http connection for " + host+":"+port);
				httpConnection = null;
				EUMLog.log("DEBUG","TOMCAT null set to http connection for " + host+":"+port);
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG","TOMCAT exception in shutdown http connection for " + host+":"+port+" due to ::"+ex.getMessage());
			}
		}

		return	tomcatData;
	}
	
	/**
	 * Probes the target once through its own connection and returns ConnectionTime, availability
	 * ("0" pass, "1" fail), authentication ("passed" or "failed") and error. It reads only props;
	 * the local version shadows the field, and only httpConnection is touched among the instance
	 * fields.
	 */
	public Properties CheckAuthentication(Properties props) {
		long connectiontime = -1L;
		Properties authProp = new Properties();
		// Kept as the "error" value when the check passes.
		String errMsg = "Authentication Details are correct";
		String ssl="";
		try {
			EUMLog.log("DEBUG","TOMCAT In Check Authentication --->"+props.getProperty("host")+":"+props.getProperty("port"));
			String version = "";
			String url = "";
			boolean isPassed = false;
			boolean isAgent = false;
			version = props.getProperty("version");
			url = props.getProperty("tomcatmanagerurl");
			ssl = props.getProperty("sslenabled");
			long starttime = System.currentTimeMillis();

			// Initializing the HTTPConnection
			setHttpConnection(props);

			Response resp = null;
			// Versions 5 to 7 request the manager status page and others request the agent
			// servlet. Example: tomcatmanagerurl "manager" becomes "/manager/status".
			if (version.equals("5") || version.equals("6") || version.equals("7")) {
				if (!url.startsWith("/")) {
					url = "/" + url;
				}
				url = url + "/status";
				resp = httpConnection.Get(url, "", HTTPUtil.HEADERS_WITH_GZIP);
			} else {
				// isAgent switches the 400, 403 and 404 messages to the agent deployment text.
				isAgent = true;
				url = "/adventnet/DataServlet";
				resp = httpConnection.Get(url, "", HTTPUtil.HEADERS_WITH_GZIP);
			}

			int respCode = resp.getStatusCode();
			long endtime = System.currentTimeMillis();
			// Wall-clock milliseconds around the request, including connection setup; stays -1 if
			// the request throws.
			connectiontime = endtime - starttime;
			EUMLog.log("DEBUG","Response Code of Tomcat Manager Application is " + respCode + " when querying the url " + resp.getOriginalURL() + " " + url);
			// A 200 alone passes manager versions; the agent servlet must also report the expected
			// agent marker and the configured Tomcat version.
			if (respCode == 200) {
				if ("5".equals(version) || "6".equals(version) || "7".equals(version)) {
					isPassed = true;
				} else {
					try {
						String dataServlet = new String(resp.getData());
						if (dataServlet.contains("AgentVersion:11500")) {
							isPassed = true;
							// Checks that the installed agent version and the given tomcat version are the same
							int indx = dataServlet.indexOf("TomcatVersion:");
							if (indx != -1) {
								// Takes the marker plus exactly one following character. Example:
								// a body containing "TomcatVersion:4" with version "3" differs, so
								// the message ends in "_sep_4_sep_3".
								String deployedVersion = dataServlet.substring(indx, indx + "TomcatVersion:".length() + 1);
								if (!deployedVersion.equals("TomcatVersion:" + version)) {
									isPassed = false;
									errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.differentversions.text");
									errMsg = errMsg.concat("_sep_" + deployedVersion.charAt(deployedVersion.length() - 1));
									errMsg = errMsg.concat("_sep_".concat(version));
								}
							} else {
								// The agent marker was found but no TomcatVersion entry.
								isPassed = false;
								errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkagendeploy.text");
							}
						} else {
							// The body lacks the agent marker.
							isPassed = false;
							errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.updatelatestversion.text");
						}
					} catch (Exception e) {
						e.printStackTrace();
						isPassed = false;
						errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkagendeploy.text");
					}
				}
			} else if (respCode == 401) {
				isPassed = false;
				errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkauthentication.text");
			} else if (respCode == 404 || respCode == 403) {
				isPassed = false;
				if (isAgent) {
					errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.deploytheagent.text");
				} else {
					errMsg = (respCode == 403) ? FormatUtil.getString("am.webclient.discovery.tomcat.managerusername.text")
							: FormatUtil.getString("am.webclient.discovery.tomcat.managerapplciation.notrunning.text");
					errMsg = errMsg.concat("_sep_".concat(url));
				}
			} else if (respCode == 400) {
				isPassed = false;
				if (isAgent) {
					errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.deploytheagent.text");
				} else {
					errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.managerapplciation.notrunning.text");
					errMsg = errMsg.concat("_sep_".concat(url));
				}
			} else if (respCode == 500) {
				isPassed = false;
				// 500 is reported as a busy server.
				errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.tomcatbusy.text");
			} else {
				isPassed = false;
				// Any other status code uses the HTTP reason text as the message.
				errMsg = resp.getHttpMessage();
			}
			// Written for both outcomes; it is still -1 only if measurement never happened.
			authProp.setProperty("ConnectionTime", Long.toString(connectiontime));
			if (isPassed) {
				authProp.setProperty("availability", "0");
				authProp.put("authentication", "passed");
			} else {
				authProp.setProperty("availability", "1");
				authProp.put("authentication", "failed");
			}
			authProp.put("error", errMsg);
			EUMLog.log("DEBUG","TOMCAT Called Check Authentication --->"+authProp);
		} catch (Exception exp) {
			exp.printStackTrace();
			// The fallback text is the exception message; concatenating "" turns a null message
			// into "null". Specific exception types replace it with localized texts, and the SSL
			// flag picks between the two socket messages.
			errMsg = exp.getMessage()+"";
			if (exp instanceof ProtocolException) {
				errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkauthentication.text");
			} else if (exp instanceof SocketException) {
				errMsg = ("true".equalsIgnoreCase(ssl)) ? FormatUtil.getString("am.webclient.discovery.tomcat.checkssl.text")
						: FormatUtil.getString("am.webclient.discovery.tomcat.checkhttp.text");
			} else if (exp instanceof UnknownHostException) {
				errMsg = FormatUtil.getString("am.webclient.rabbitmq.unknownhost");
			}
			authProp.setProperty("ConnectionTime", Long.toString(connectiontime));
			authProp.put("authentication", "failed");
			authProp.setProperty("availability", "1");
			authProp.put("error", errMsg);
		} finally {
			try {
				// Guarded because an exception can occur before or inside setHttpConnection and
				// leave the field null.
				if (httpConnection != null) {
					httpConnection.shutdown("default");
					httpConnection = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return authProp;
	}
	
	/**
	 * Decides availability from the Server response header and follow-up probes, writing
	 * script_availability and script_responsetime, or an error record, to rootNode; the returned
	 * flag gates getData. Any exception becomes an error record with availability "1" and a false
	 * result.
	 */
	private boolean checkTomcatServer(Properties props) {
		boolean isTomcatUp = false;
		boolean isTomcat = false;
		boolean isWebServer = false;
		long connectiontime = -1L;
		String errorMsg = "";
		String serverVersion = "";
		String customErrMsg = "";
		String version = "";
		String ssl = "";
		
		try {
			EUMLog.log("DEBUG","Tomcat: DISCOVERY Target =" + host + " PORT =" + port + " ManagerUrl =" + managerUrl + " SSLEnabled ="	+ sslEnabled);
			
			version = props.getProperty("version");
			ssl = props.getProperty("sslenabled");
			
			// The connection created here stays open for getData when this method returns true.
			setHttpConnection(props);
			long starttime = System.currentTimeMillis();
			Response resp = null;
			// Uses the already normalised managerUrl field, whereas CheckAuthentication normalises
			// its own copy.
			if (version.equals("5") || version.equals("6") || version.equals("7")) {
				resp = httpConnection.Get(managerUrl + "/status", "", HTTPUtil.HEADERS_WITH_GZIP);
			} else {
				resp = httpConnection.Get("/adventnet/DataServlet", "", HTTPUtil.HEADERS_WITH_GZIP);
			}
			
			int code = -1;
			code = resp.getStatusCode();
			// A missing Server header becomes "" so the checks below simply fail.
			String header = (resp.getHeader("Server") != null) ? resp.getHeader("Server") : "";
			
			long endtime = System.currentTimeMillis();
			
			try {
				// Prefers the response time measured by the connection library and falls back to
				// wall-clock time only if that call throws.
				connectiontime = resp.getResponseTime();
			} catch (Exception ex) {
				ex.printStackTrace();
				connectiontime = endtime - starttime;
			}

			// The three header checks run in order and a later match overrides serverVersion.
			// Example: a header starting "Apache-Coyote/" marks a web server and sets "5", since
			// the spaced "Apache Coyote" does not match; "Apache Tomcat/" sets "4"; "Tomcat Web
			// Server/" sets "3".
			if (header.contains("Apache") || header.contains("Tomcat")) {
				isWebServer = true;
			}
			// Tomcat identification from the Server Response Header for tomcat5,6,7
			if (header.contains("Apache-Coyote")) {
				serverVersion = "5";
				isTomcat = true;
			}
			// Tomcat identification from the Server Response Header for tomcat 4
			if (header.contains("Apache Coyote") || header.contains("Apache Tomcat")) {
				serverVersion = "4";
				isTomcat = true;
			}
			// Tomcat identification from the Server Response Header for tomcat 3
			if (header.contains("Tomcat Web Server")) {
				serverVersion = "3";
				isTomcat = true;
			}
			// isTomcat and serverVersion are only set together, so the first part holds in every
			// case and a second status request is made for each configured version 5, 6 or 7. If
			// that header names Apache or Tomcat, or either request returned 200, serverVersion
			// becomes "5" even for 6 or 7; otherwise it takes the configured version.
			if ((!isTomcat || !serverVersion.equals("")) && (version.equals("5") || version.equals("6") || version.equals("7"))) {
				Response resp1 = httpConnection.Get(managerUrl + "/status", "", HTTPUtil.HEADERS_WITH_GZIP);
				String header1 = (resp1.getHeader("Server") != null) ? resp1.getHeader("Server") : "";
				int respCode1 = resp1.getStatusCode();
				if (header1.contains("Apache") || header1.contains("Tomcat") || respCode1 == 200 || code == 200) {
					isTomcat = true;
					isWebServer = true;
					serverVersion = "5";
				} else {
					serverVersion = version;
				}
			}
			EUMLog.log("DEBUG","Tomcat-Disovery:serverVersion:" + serverVersion + " iswebserver:" + isWebServer
					+ " istomcat:" + isTomcat + " addedAsVersion: " + version + " header "+ header);
			// Both flags together give an early positive result that the version-specific probes
			// below can override.
			if(isWebServer && isTomcat) {
				EUMLog.log("DEBUG","Tomcat : Target =" + host + " PORT =" + port + " discovered as Tomcat Server");
				isTomcatUp = true;
			}
			// tomcat 3 and 4 through the agent servlet
			if ((!serverVersion.equals("") && serverVersion.equals("4")) || serverVersion.equals("3") || version.equals("4")) {
				try {
					String protocol = "true".equalsIgnoreCase(ssl) ? "https://" : "http://";
					URL url = new URL(protocol + host + ":" + port + "/adventnet/DataServlet");
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					int response = -1;
					response = con.getResponseCode();
					con.disconnect();
					EUMLog.log("DEBUG","Response Code in Tomcat Server  Discovery for " + protocol + " host " + host + " in  port " + port + " is" + response);
					// 401 still counts as up, but records script_health "1" and a custom message,
					// so availability stays "0" while an error text is reported.
					if (response == 200) {
						isTomcatUp = true;
					} else if (response == 401) {
						isTomcatUp = true; // the custom error is reported only when isTomcatUp is true
						rootNode.setAttribute("script_health", "1");
						rootNode.setAttribute("script_health_message","am.webclient.discovery.tomcat.checkauthentication.text");				
						customErrMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkauthentication.text");
					} else if(response == 400 || response == 403 || response == 404 || response == 500){
						errorMsg = "Monitoring Agent has to be deployed for collecting the data from Tomcat Server. Refer <a href=\"http://support.example/troubleshoot.html#m11\">Troubleshoot</a>";
						isTomcatUp = false;
					}else{
						isTomcatUp = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					isTomcatUp = false;
					EUMLog.log("DEBUG","Error in Tomcat Discovery for host  " + host + " in Port " + port + " due to " + e.getMessage());
				}
			} else if (!serverVersion.equals("") && ("5".equals(serverVersion) || "6".equals(serverVersion) || "7".equals(serverVersion))) {
				// for tomcat 5
				try {
					EUMLog.log("DEBUG","Inside the URL Check for Tomcat 5");
					Response resp1 = httpConnection.Get(managerUrl + "/status", "", HTTPUtil.HEADERS_WITH_GZIP);
					int respCode = resp1.getStatusCode();
					EUMLog.log("DEBUG","Response Code in Tomcat Server 5 Discovery for host " + host + " in  port " + port + " is" + respCode);
					if (respCode == 200) {
						isTomcatUp = true;
					} else if (respCode == 401) {
						isTomcatUp = true;	// the custom error is reported only when isTomcatUp is true
						rootNode.setAttribute("script_health", "1");
						rootNode.setAttribute("script_health_message","am.webclient.discovery.tomcat.checkauthentication.text");				
						customErrMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkauthentication.text");
					} else if (respCode == 400 || respCode == 403 || respCode == 404 || respCode == 500) {
						errorMsg = "Manager Application has to be running for collecting the data from Tomcat Server. Refer <a href=\"http://support.example/troubleshoot.html#m59\">Troubleshoot</a>";
						isTomcatUp = false;
					} else {
						// Unlisted codes use the HTTP reason text as the error.
						errorMsg = resp1.getHttpMessage();
						isTomcatUp = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					isTomcatUp = false;
					EUMLog.log("DEBUG","Error in Tomcat 5 Discovery for host  " + host + " in Port " + port + " due to " + e.getMessage());
				}
			}
			
			if(isTomcatUp) {
				// Availability "0" marks the server up; a custom message is added as an error
				// record that still carries availability "0".
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("script_responsetime", connectiontime+"");
				if(customErrMsg.length() > 0) {
					Util.setErrorMsg(rootNode, "0", Long.toString(connectiontime), customErrMsg, customErrMsg, "error"); // Availability stays 0 when only the custom error is reported.
					EUMLog.log("DEBUG","Tomcat Check Server status custom error message: "+customErrMsg);
				}
			} else {
				// Down: errorMsg may be empty when no branch above set it.
				Util.setErrorMsg(rootNode, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
				EUMLog.log("DEBUG","Tomcat Check Server status error message: "+errorMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The SingleClientConnManager case is only logged differently; otherwise it is handled
			// like any other exception.
			if (e instanceof IllegalStateException && e.getMessage().contains("Invalid use of SingleClientConnManager")) {
				EUMLog.log("DEBUG","TOMCAT shutdown http connection for " + host+":"+port+" due to "+ e.getMessage());
			}
			EUMLog.log("DEBUG","TOMCAT Availability check failed for  host:port " + props.getProperty("host") + ":"+ props.getProperty("port")+
					props.getProperty("tomcatmanagerurl") + " due to " + e.getMessage());
			errorMsg = e.getMessage();
			Util.setErrorMsg(rootNode, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
			isTomcatUp = false;
		}
		
		return isTomcatUp;
	}
	
	/**
	 * Builds httpConnection for https or http on host:port with context "default", the same name
	 * passed to shutdown. Credentials stay "tomcat"/"tomcat" unless both username and password are
	 * present; one alone keeps both defaults. A non-numeric port makes Integer.parseInt throw
	 * after httpConnection is assigned, leaving it without target credentials, and the exception
	 * is only printed.
	 */
	private void setHttpConnection(Properties props) {
		try {
			String url 	= null;
			String ssl 	= "";
			String host = "";
			String port = "";
			String user = "tomcat";
			String pass = "tomcat";

			ssl  = props.getProperty("sslenabled");
			port = props.getProperty("port");
			host = props.getProperty("host");
			if (props.getProperty("username") != null && props.getProperty("password") != null) {
				user = props.getProperty("username");
				pass = props.getProperty("password");
			}
			if ("true".equalsIgnoreCase(ssl)) {
				url = "https://" + host + ":" + port;
			} else {
				url = "http://" + host + ":" + port;
			}
			httpConnection = new HttpConnection(url);
			httpConnection.setContext("default");
			httpConnection.setTargetAuthDetails(host, Integer.parseInt(port), user, pass);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Data collection for different versions and calls the specific method
	private void getData(Properties props) {
		// Chooses the collector by configured version: "3" and "4" read the agent servlet, and
		// every other value goes through the manager collectors. dcComponents is loaded first
		// because the version 4 and manager collectors consult it. Errors are logged and
		// swallowed, so startDatacollection still converts whatever was written.
		try {
			EUMLog.log("DEBUG","TOMCAT : get data for tomcat " + host + ":" + port + managerUrl + " of version " + version + ", is sslenabled "	+ sslEnabled);

			// Retrieving the monitoring details
			dcComponents = (Properties) props.get("DCComponents");
			if (version.equals("3")) {
				collectTomcat3AgentData();
			} else if (version.equals("4")) {
				collectTomcat4AgentData();
			} else {
				collectTomcatManagerData();
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","TOMCAT : DC Error. " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the plain-text agent response for version 3: two header lines, a MemoryDetails
	 * section with Free:, Total: and Used: lines, then a ServerInfoStart section with Version, jdk
	 * and jdkvendor lines. Codes 401, 400, 403, 404 and 500 are only logged; any other code,
	 * including non-200 ones, is parsed.
	 */
	private void collectTomcat3AgentData() {
		StringReader charStream = null;
		BufferedReader br = null;
		int code = 200;
		try {
			long start = System.currentTimeMillis();
			Response resp = httpConnection.Get("/adventnet/DataServlet", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401) {
				EUMLog.log("DEBUG", "TOMCAT 3 responseCode:" + code + "-Authentication wrong");
			} else if (code == 400 || code == 403 || code == 404) {
				EUMLog.log("DEBUG", "TOMCAT 3 responseCode:" + code + "-Agent is not deployed");
			} else if (code == 500) {
				EUMLog.log("DEBUG", "TOMCAT 3 responseCode:" + code + "-Server is busy");
			} else {
				EUMLog.log("DEBUG", "TOMCAT 3 responseCode:" + code + ":" + resp.getHttpMessage());
				charStream = new StringReader(new String(resp.getData()));
				// The response time covers the request and the body conversion, measured before
				// parsing begins.
				long respTime = System.currentTimeMillis() - start;
				rootNode.setAttribute("Average_Response_Time", String.valueOf(respTime));
				br = new BufferedReader(charStream);
				br.readLine(); // skip version
				br.readLine(); // skip empty
				String line = br.readLine();
				// Each section marker is compared with the next line read, so the sections must
				// arrive in this order.
				if ("MemoryDetails".equals(line)) {
					// The number follows its label directly. Example: "Free:1024" gives 1024; a
					// non-numeric value throws and ends parsing, keeping attributes already set.
					long freemem = Long.parseLong(br.readLine().substring("Free:".length()));
					long totalmem = Long.parseLong(br.readLine().substring("Total:".length()));
					long usedmem = Long.parseLong(br.readLine().substring("Used:".length()));
					rootNode.setAttribute("Free_Bytes", String.valueOf(freemem));
					rootNode.setAttribute("Total_Bytes", String.valueOf(totalmem));
					rootNode.setAttribute("Used_Bytes", String.valueOf(usedmem));
					// The *_Memory attributes are placeholders written as "0".
					rootNode.setAttribute("Free_Memory", "0");
					rootNode.setAttribute("Total_Memory", "0");
					rootNode.setAttribute("Used_Memory", "0");
				}
				// Read whether or not the memory section matched.
				line = br.readLine(); // read ServerInfoStart
				if ("ServerInfoStart".equals(line)) {
					String tomcatversion = "";
					String jdk = "";
					String vendor = "";
					tomcatversion = br.readLine().substring("Version".length());
					// Keeps the text after "Version" up to the first "(". Example: "VersionX.Y
					// (build)" gives "X.Y ", trailing space included; a line without "(" throws
					// and skips the JVM attributes.
					tomcatversion = tomcatversion.substring(0, tomcatversion.indexOf("("));
					jdk = br.readLine().substring("jdk".length());
					vendor = br.readLine().substring("jdkvendor".length());
					rootNode.setAttribute("Tomcat_Version", tomcatversion);
					rootNode.setAttribute("JVM_Version", jdk);
					rootNode.setAttribute("JVM_Vendor", vendor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the version 4 agent response in a fixed order: MemoryDetails, ServerPerformance,
	 * ServerResponses, ContextDetails through ContextDataEnd, ApplicationDataStart through
	 * ApplicationDataEnd, then ServerInfoStart. Each marker consumes one line, and the context and
	 * servlet blocks read until their end marker. The first line is kept to check the agent
	 * version at the end.
	 */
	private void collectTomcat4AgentData() {
		StringReader charStream = null;
		BufferedReader br = null;
		int code = 200;
		try {
			Response resp = httpConnection.Get("/adventnet/DataServlet", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401) {
				EUMLog.log("DEBUG", "TOMCAT 4 responseCode:" + code + "-Authentication wrong");
			} else if (code == 400 || code == 403 || code == 404) {
				EUMLog.log("DEBUG", "TOMCAT 4 responseCode:" + code + "-Agent is not deployed");
			} else if (code == 500) {
				EUMLog.log("DEBUG", "TOMCAT 4 responseCode:" + code + "-Server is busy");
			} else {
				EUMLog.log("DEBUG", "TOMCAT 4 responseCode:" + code+":" + resp.getHttpMessage());
				charStream = new StringReader(new String(resp.getData()));
				br = new BufferedReader(charStream);
				String agentversion = br.readLine(); // agent version
				br.readLine(); // skip the empty line
				String line = br.readLine();
				if ("MemoryDetails".equals(line)) {
					long freemem = Long.parseLong(br.readLine().substring("Free:".length()));
					long totalmem = Long.parseLong(br.readLine().substring("Total:".length()));
					long usedmem = Long.parseLong(br.readLine().substring("Used:".length()));
					rootNode.setAttribute("Free_Bytes", String.valueOf(freemem));
					rootNode.setAttribute("Total_Bytes", String.valueOf(totalmem));
					rootNode.setAttribute("Used_Bytes", String.valueOf(usedmem));
					rootNode.setAttribute("Free_Memory", "0");
					rootNode.setAttribute("Total_Memory", "0");
					rootNode.setAttribute("Used_Memory", "0");

					// Builds a one-row MemoryUsage table from the same values, with committed and
					// maximum both taken from Total. Example: Free 100, Total 400, Used 300 gives
					// the row Heap, Heap memory, 300, 100, 400, 400.
					Element tabularNodeJvm = doc.createElement("TABULAR");
					tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
					Element jvmRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, jvmRow, columnNames_MemoryUsage);
					tabularNodeJvm.appendChild(jvmRow);
					rootNode.appendChild(tabularNodeJvm);

					Element heapRow = doc.createElement("Row");
					Util.addRowElement(doc, heapRow, new String[] { "Heap", "Heap memory", usedmem + "", freemem + "", totalmem + "", totalmem + "",
							"0", "0", "0", "0", "0", "0" });
					tabularNodeJvm.appendChild(heapRow);

				}
				line = br.readLine(); // read ServerPerformance
				if ("ServerPerformance".equals(line)) {
					String avgResTime = "";
					String avgBytes = "";
					String avgRequests = "";
					String totRequests = "";
					String totResTime = "";
					String totBytes = "";

					// Each value is the text after its label, kept as a string with any spacing.
					// Processing_Time and Requests_Count repeat the totals.
					totRequests = br.readLine().substring("Total Request:".length());
					totResTime = br.readLine().substring("Total Processing Time:".length());
					avgResTime = br.readLine().substring("Average Processing Time:".length());
					avgRequests = br.readLine().substring("Average RequestPerSecond:".length());
					avgBytes = br.readLine().substring("Average BytesPer Second:".length());
					totBytes = br.readLine().substring("Total Bytes:".length());
					rootNode.setAttribute("Total_Processing_Time", totResTime);
					rootNode.setAttribute("Total_Bytes_Send", totBytes);
					rootNode.setAttribute("Total_Requests", totRequests);

					rootNode.setAttribute("Processing_Time", String.valueOf(totResTime));
					rootNode.setAttribute("Requests_Count", String.valueOf(totRequests));
					rootNode.setAttribute("Average_Processing_Time", avgResTime);
					rootNode.setAttribute("Average_Bytes_Per_Second", avgBytes);
					rootNode.setAttribute("Average_Requests_Per_Minute", avgRequests);

				}
				// Raw per-class response counts go to XX1Count through XX5Count, while the
				// *_Responses attributes are written as "0".
				line = br.readLine(); // read ServerResponses
				if ("ServerResponses".equals(line)) {
					String xx1 = "";
					String xx2 = "";
					String xx3 = "";
					String xx4 = "";
					String xx5 = "";

					xx1 = br.readLine().substring("1XX Responses:".length());
					xx2 = br.readLine().substring("2XX Responses:".length());
					xx3 = br.readLine().substring("3XX Responses:".length());
					xx4 = br.readLine().substring("4XX Responses:".length());
					xx5 = br.readLine().substring("5XX Responses:".length());

					rootNode.setAttribute("XX1Count", xx1);
					rootNode.setAttribute("XX2Count", xx2);
					rootNode.setAttribute("XX3Count", xx3);
					rootNode.setAttribute("XX4Count", xx4);
					rootNode.setAttribute("XX5Count", xx5);

					rootNode.setAttribute("XX1_Responses", "0");
					rootNode.setAttribute("XX2_Responses", "0");
					rootNode.setAttribute("XX3_Responses", "0");
					rootNode.setAttribute("XX4_Responses", "0");
					rootNode.setAttribute("XX5_Responses", "0");
				}
				line = br.readLine(); // read ContextDetails
				// The WEBAPP table and its rows are built only when the WEBAPP switch is on.
				if ("ContextDetails".equals(line) && (boolean)dcComponents.get("WEBAPP")) {
					Element tabularNodeWebapp = doc.createElement("TABULAR");
					tabularNodeWebapp.setAttribute("tableName", "WEBAPP");
					Element webappColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, webappColRow, columnNames_WEBAPP);
					tabularNodeWebapp.appendChild(webappColRow);
					rootNode.appendChild(tabularNodeWebapp);

					line = br.readLine();
					// Each context is seven lines starting with "Context:". If the stream ends
					// first, readLine returns null and equalsIgnoreCase throws, which ends all
					// further parsing through the outer catch.
					while (!line.equalsIgnoreCase("ContextDataEnd")) { // one context per iteration until ContextDataEnd
						String context = "";
						String totRequests = "";
						String totRespTime = "";
						String avgRespTime = "";
						String reqPerSec = "";
						String avgBytesPerSec = "";
						String totBytes = "";

						context = line.substring("Context:".length());
						totRequests = br.readLine().substring("Total Request:".length());
						totRespTime = br.readLine().substring("Total Processing Time:".length());
						avgRespTime = br.readLine().substring("Average Processing Time:".length());
						reqPerSec = br.readLine().substring("Average RequestPerSecond:".length());
						avgBytesPerSec = br.readLine().substring("Average BytesPer Second:".length());
						// Total Bytes is read to keep the line position but is not written to the
						// row.
						totBytes = br.readLine().substring("Total Bytes:".length());

						Element webappRow = doc.createElement("Row");
						// Totals land in Total_Processing_Time and Total_Requests, averages in
						// Average_Response_Time, Requests_Per_Minute and Average_Bytes_Per_Second;
						// the status is "-" and the failure and session columns are "0".
						Util.addRowElement(doc, webappRow, new String[] { context, "-", totRespTime, totRequests, "0", "0", "0", "0", "0", avgRespTime,
								reqPerSec, avgBytesPerSec, "0", "0", "0", "0", "0" });
						tabularNodeWebapp.appendChild(webappRow);

						line = br.readLine(); // next context or ContextDataEnd
					}
				}
				line = br.readLine(); // read ApplicationDataStart
				if ("ApplicationDataStart".equals(line) && (boolean)dcComponents.get("SERVLET")) {
					Element tabularNodeServlet = doc.createElement("TABULAR");
					tabularNodeServlet.setAttribute("tableName", "Servlet");
					Element servletColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, servletColRow, columnNames_SERVLET);
					tabularNodeServlet.appendChild(servletColRow);
					rootNode.appendChild(tabularNodeServlet);

					line = br.readLine();
					// Each servlet is eight lines starting with "URI:".
					while (!line.equalsIgnoreCase("ApplicationDataEnd")) { // one servlet per iteration until ApplicationDataEnd
						String name = "";
						String uri = "";
						String context = "";
						String totRequests = "";
						String totRespTime = "";
						String avgRespTime = "";
						String reqPerSec = "";
						String avgBytesPerSec = "";
						String totBytes = "";

						uri = line.substring("URI:".length());
						context = br.readLine().substring("Context:".length());
						totRequests = br.readLine().substring("Total Request:".length());
						totRespTime = br.readLine().substring("Total Processing Time:".length());
						avgRespTime = br.readLine().substring("Average Processing Time:".length());
						reqPerSec = br.readLine().substring("Average RequestPerSecond:".length());
						avgBytesPerSec = br.readLine().substring("Average BytesPer Second:".length());
						totBytes = br.readLine().substring("Total Bytes:".length());

						// Example: URI "/hello" in context "/app" gives "/hello_/app".
						name = uri + "_" + context;
						Element servletRow = doc.createElement("Row");
						// Processing time and request count fill both the total and the
						// per-interval columns; the last two columns take the averages.
						Util.addRowElement(doc, servletRow, new String[] { name, uri, context, totRespTime, totRequests, "0", totRespTime, totRequests, "0",
								"0", avgRespTime, reqPerSec });
						tabularNodeServlet.appendChild(servletRow);

						line = br.readLine(); // next servlet or ApplicationDataEnd
					}
				}
				line = br.readLine(); // read ServerInfoStart
				if ("ServerInfoStart".equals(line)) {
					String tomcatversion = "";
					String jdk = "";
					String vendor = "";
					// Unlike version 3, the version text is kept whole, including anything from
					// "(" on.
					tomcatversion = br.readLine().substring("Version".length());
					jdk = br.readLine().substring("jdk".length());
					vendor = br.readLine().substring("jdkvendor".length());
					rootNode.setAttribute("Tomcat_Version", tomcatversion);
					rootNode.setAttribute("JVM_Version", jdk);
					rootNode.setAttribute("JVM_Vendor", vendor);
				}
				// Reached only if every earlier section parsed without an exception; a first line
				// without the expected agent marker adds a custom error while leaving the
				// collected data in place.
				if (agentversion != null && !agentversion.contains("AgentVersion:11500")) {
					rootNode.setAttribute("custom_dc_error_code", "error");
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.tomcat..datacollection.failed.reason.1"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the manager collectors in a fixed order; collectTomcatStatusData must precede the
	 * memory pool check because it sets isMemoryPoolPresent. Server info, status and JVM data are
	 * always collected. Each collector catches its own exceptions, so only a failed dcComponents
	 * lookup here stops the remaining steps.
	 */
	private void collectTomcatManagerData() {
		try {
			// Retrieving the server info.
			this.collectServerInfo();
			// Retrieving the server Status
			this.collectTomcatStatusData();

			// Retrieve the memory usage details if not already retrieved
			if(!isMemoryPoolPresent && (boolean)dcComponents.get("MEMORYPOOL")) {
				// The jmxproxy memory pool data is fetched only when the status XML held no
				// memorypool element.
				this.collectTomcatMemoryPoolData();
			}
			
			//Retrieve application data
			if((boolean)dcComponents.get("WEBAPP") || (boolean)dcComponents.get("SERVLET")) {
				this.collectTomcatApplicationData();
			}			

			// Retrieving the web details
			if((boolean)dcComponents.get("GLOBALREQUESTPROCESSOR")) {
				this.collectTomcatWebData();
			}

			// Retrieving the JVM Data
			this.collectTomcatJVMData();

			// Retrieving the Datasource. (JDBC)
			if((boolean)dcComponents.get("JDBC")) {
				this.collectTomcatJDBCData();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds WEBAPP rows from session Manager MBeans and Servlet rows from Servlet MBeans. Servlet
	 * counters are added into the web module with the same context, which is why WEBAPP rows are
	 * appended only after both queries.
	 */
	private void collectTomcatApplicationData() {
		int code = 200;
		try {
			// Keyed by context path; a later Manager MBean with the same context replaces the
			// earlier entry.
			HashMap<String, HashMap<String, String>> webModules = new HashMap<String, HashMap<String, String>>();
			Element tabularNodeWebapp = null;
			Response resp  = null;
			// The query is the URL-encoded pattern *:type=Manager,*.
			if((boolean)dcComponents.get("WEBAPP")) {
				// Retrieving the session manager details
				resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
				code = resp.getStatusCode();
				if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
							+ managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C* url");
				} else {
					EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C*");
					String webappData = new String(resp.getData());
					// jmxproxy output is a list of blocks, each a "Name: <object name>" line
					// followed by "attribute: value" lines. Starting one character before the
					// first "Name:" keeps the preceding newline, so splitting on "\nName: " leaves
					// the preamble as element 0 and one block per later element; hence the loop
					// starts at 1. Example: "OK\nName: a:type=Manager,context=/x\nactiveSessions:
					// 2" splits into "" and "a:type=Manager,context=/x\nactiveSessions: 2".
					if (webappData.contains("Name:")) {
						webappData = webappData.substring(webappData.indexOf("Name:") - 1);
						String[] webapps = webappData.split("\\nName: ");
						tabularNodeWebapp = doc.createElement("TABULAR");
						tabularNodeWebapp.setAttribute("tableName", "WEBAPP");
						Element webappColRow = doc.createElement("Row");
						Util.addRowElement(doc, webappColRow, columnNames_WEBAPP);
						tabularNodeWebapp.appendChild(webappColRow);
						rootNode.appendChild(tabularNodeWebapp);
						for (int i = 1; i < webapps.length; i++) {
							String obj = "";
							String attrs = "";
							String webapp = "";
							String context = "";
						
							String stateName = "-";
							String actSessions = "";
							String expSessions = "";
							String rejSessions = "";
							
							HashMap<String, String> webAppAttrs = new HashMap<String, String>();
							
							JSONObject mbeanAttrs = null;
							webapp = webapps[i];
							// The first line of a block is the object name; the rest, starting at
							// that newline, holds the attributes.
							obj = webapp.substring(0, webapp.indexOf("\n"));

							// A malformed object name throws, and the outer catch then ends the
							// whole method without adding WEBAPP rows.
							ObjectName oname = new ObjectName(obj);
							// The context key is used when present, otherwise the path key
							if (oname != null) {
								if (oname.getKeyProperty("context") != null) {
									context = oname.getKeyProperty("context").trim();
								}
								// Falls back to the path key; with neither key the context is "".
								if(context == null || context.isEmpty()){
									if (oname.getKeyProperty("path") != null) {
										context = oname.getKeyProperty("path").trim();
									}
								}
							}

							attrs = webapp.substring(webapp.indexOf("\n"));

							// Lines are split on the regex "\n" and each key is separated from its
							// value at the first ":".
							mbeanAttrs = getJsonString(attrs, "\\n", ":");

							// Attributes missing from the block are shown as "-".
							actSessions = (mbeanAttrs.has("activeSessions")) ? mbeanAttrs.getString("activeSessions") : "-";
							expSessions = (mbeanAttrs.has("expiredSessions")) ? mbeanAttrs.getString("expiredSessions") : "-";
							rejSessions = (mbeanAttrs.has("rejectedSessions")) ? mbeanAttrs.getString("rejectedSessions") : "-";
							stateName = (mbeanAttrs.has("stateName")) ? mbeanAttrs.getString("stateName") : "-";

							webAppAttrs.put("context", context);
							webAppAttrs.put("stateName", stateName);
							webAppAttrs.put("activeSessions", actSessions);
							webAppAttrs.put("expiredSessions", expSessions);
							webAppAttrs.put("rejectedSessions", rejSessions);

							webAppAttrs.put("stateName", stateName);
							// The counters start at "0" so the servlet pass can parse and add to
							// them.
							webAppAttrs.put("processingTime", "0");
							webAppAttrs.put("requestCount", "0");
							webAppAttrs.put("errorCount", "0");

							webModules.put(context, webAppAttrs);
						}
					}else {
						EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+webappData+" for "+ managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C*");
					}
				}
			}
			if((boolean)dcComponents.get("SERVLET")) {

				resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
				code = resp.getStatusCode();

				if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
							+ managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C* url");
				} else {
					EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C*");
					String servletData = new String(resp.getData());
					if (servletData.contains("Name:")) {
						servletData = servletData.substring(servletData.indexOf("Name:") - 1);
						String[] servlets = servletData.split("\\nName: ");
						Element tabularNodeServlet = doc.createElement("TABULAR");
						tabularNodeServlet.setAttribute("tableName", "Servlet");
						Element servletColRow = doc.createElement("Row");
						Util.addRowElement(doc, servletColRow, columnNames_SERVLET);
						tabularNodeServlet.appendChild(servletColRow);
						rootNode.appendChild(tabularNodeServlet);
						for (int j = 1; j < servlets.length; j++) {
							String obj = "";
							String attrs = "";
							String servlet = "";
							String name = "";
							String uri = "";
							String context = "";
							Long totRequests = 0L;
							Long totRespTime = 0L;
							Long totFailedRequest = 0L;							
							JSONObject mbeanAttrs = null;
							servlet = servlets[j];
							obj = servlet.substring(0, servlet.indexOf("\n"));

							ObjectName oname = new ObjectName(obj);

							attrs = servlet.substring(servlet.indexOf("\n"));

							mbeanAttrs = getJsonString(attrs, "\\n", ":");

							uri = oname.getKeyProperty("name");	
							context = oname.getKeyProperty("WebModule");
							// Keeps the WebModule key from its last "/" onwards so it matches a
							// Manager context. Example: "//localhost/app" gives "/app" and
							// "//localhost/" gives "/". A missing WebModule key makes this throw
							// and ends the method.
							context = context.substring(context.lastIndexOf("/"), context.length());
							
							// getLong converts the string values built by getJsonString; a missing
							// or non-numeric attribute throws and ends the method before any
							// WEBAPP row is added.
							totRequests = mbeanAttrs.getLong("requestCount");
							totRespTime = mbeanAttrs.getLong("processingTime");
							totFailedRequest = mbeanAttrs.getLong("errorCount");
							
							name = uri + "_" + context;

							// Example: two servlets with 3 and 4 requests in "/app" raise that
							// module's requestCount from 0 to 7; servlets whose context has no
							// Manager entry are not summed.
							if(webModules.containsKey(context)) {
								Long requestCounter 	= 0L;
								Long respTimeCounter 	= 0L;
								Long errorCounter 		= 0L;
								
								requestCounter 	= Long.parseLong(webModules.get(context).get("requestCount"))+totRequests;
								respTimeCounter = Long.parseLong(webModules.get(context).get("processingTime"))+totRespTime;
								errorCounter 	= Long.parseLong(webModules.get(context).get("errorCount"))+totFailedRequest;
								
								webModules.get(context).put("requestCount", requestCounter+"");
								webModules.get(context).put("processingTime", respTimeCounter+"");
								webModules.get(context).put("errorCount", errorCounter+"");
							}
							
							if((boolean)dcComponents.get("SERVLET")) {
								Element servletRow = doc.createElement("Row");
								Util.addRowElement(doc, servletRow, new String[] { name, uri, context, totRespTime+"", totRequests+"", totFailedRequest+"",
										"0", "0", "0", "0", "0", "0" });
								tabularNodeServlet.appendChild(servletRow);
							}
						}
					}else {
						EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+servletData+" for "+ managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C*");
					}
				}				
			}
		
			// has to be added at last
			if (tabularNodeWebapp != null && !webModules.isEmpty()) {
				for (HashMap<String, String> webModule : webModules.values()) {
					Element webappRow = doc.createElement("Row");
					Util.addRowElement(doc, webappRow, new String[] { webModule.get("context"), webModule.get("stateName"), webModule.get("processingTime"), webModule.get("requestCount"), webModule.get("errorCount"),
							"0", "0", "0", "0", "0", "0", "0", webModule.get("activeSessions"), webModule.get("expiredSessions"), webModule.get("rejectedSessions"), "0", "0" });
					tabularNodeWebapp.appendChild(webappRow);
				}
			}else if (code == 403) {
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.tomcat..datacollection.failed.reason.2"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieves web details with column names
	 * RequestCount, ErrorCount, ProcessingTime, BytesSent, BytesReceived,
	 * BytesSentPerSec, BytesReceivedPerSec
	 */
	private void collectTomcatWebData() {
		// Queries GlobalRequestProcessor MBeans and writes one WEB row per connector with its
		// cumulative counters; the rate and diff columns are "0". A missing attribute makes
		// getString throw, ending the method while keeping rows already appended.
		int code = 200;
		try {
			Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
						+ managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
				String tomcatwebData = new String(resp.getData());
				if (tomcatwebData.contains("Name:")) {
					tomcatwebData = tomcatwebData.substring(tomcatwebData.indexOf("Name:") - 1);
					String[] connectors = tomcatwebData.split("\\nName: ");
					Element tabularNodeWeb = doc.createElement("TABULAR");
					tabularNodeWeb.setAttribute("tableName", "WEB");
					Element webColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, webColRow, columnNames_WEB);
					tabularNodeWeb.appendChild(webColRow);
					rootNode.appendChild(tabularNodeWeb);
					for (int i = 1; i < connectors.length; i++) {
						String obj = "";
						String attrs = "";
						String connector = "";
						String name = "";
						String bytesSent = "";
						String bytesReceived = "";
						String processingTime = "";
						String errorCount = "";
						String requestCount = "";

						JSONObject mbeanAttrs = null;
						connector = connectors[i];

						obj = connector.substring(0, connector.indexOf("\n"));
						// Double quotes and carriage returns are removed before parsing the object
						// name, so a quoted key such as name="http-nio-8080" yields the plain
						// value.
						obj = obj.replaceAll("[\"\r]", "");
						ObjectName oname = new ObjectName(obj);
						attrs = connector.substring(connector.indexOf("\n"));

						mbeanAttrs = getJsonString(attrs, "\\n", ":");

						// The row name comes from the object name's name key, not from an
						// attribute.
						name = oname.getKeyProperty("name");
						bytesSent = mbeanAttrs.getString("bytesSent");
						bytesReceived = mbeanAttrs.getString("bytesReceived");
						processingTime = mbeanAttrs.getString("processingTime");
						errorCount = mbeanAttrs.getString("errorCount");
						requestCount = mbeanAttrs.getString("requestCount");
						Element webRow = doc.createElement("Row");

						// the per second and diff columns are set to 0

						Util.addRowElement(doc, webRow, new String[] { name, requestCount, errorCount, processingTime, bytesSent, bytesReceived, "0", "0",
								"0", "0", "0", "0", "0" });
						tabularNodeWeb.appendChild(webRow);
					}
				}else {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+tomcatwebData+" for "+ managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves class loading, threading, stuck thread and garbage collector data
	 */
	private void collectTomcatJVMData() {
		// Four independent queries, each in its own try so a failure skips only that part: class
		// loading and threading counts as root attributes, stuck threads when STUCKTHREADS is on
		// and the version is not "5", and GC counters when GCINFO is on.
		int code = 200;		
		try {
			Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
						+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
				String tomcatClassloadData = new String(resp.getData());
				if (tomcatClassloadData.contains("Name:")) {
					JSONObject mbeanAttrs = null;
					// For these single-MBean queries the attributes start at the first newline
					// after the Name: line, with quotes and carriage returns stripped first.
					tomcatClassloadData = tomcatClassloadData.substring(tomcatClassloadData.indexOf("Name:") - 1);
					String attrs = tomcatClassloadData.substring(tomcatClassloadData.indexOf("\n"));
					attrs = attrs.replaceAll("[\"\r]", "");
					mbeanAttrs = getJsonString(attrs, "\\n", ":");

					// getString throws if an attribute is absent, which skips the rest of this
					// block only.
					rootNode.setAttribute("LoadedClassCount", mbeanAttrs.getString("LoadedClassCount"));
					rootNode.setAttribute("UnloadedClassCount", mbeanAttrs.getString("UnloadedClassCount"));
					rootNode.setAttribute("TotalLoadedClassCount", mbeanAttrs.getString("TotalLoadedClassCount"));
									
				}else {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+tomcatClassloadData+" for "+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401 || code == 400 || code == 403 || code == 404|| code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
						+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");
				String tomcatThreadingData = new String(resp.getData());
				if (tomcatThreadingData.contains("Name:")) {
					JSONObject mbeanAttrs = null;
					tomcatThreadingData = tomcatThreadingData.substring(tomcatThreadingData.indexOf("Name:") - 1);
					String attrs = tomcatThreadingData.substring(tomcatThreadingData.indexOf("\n"));
					attrs = attrs.replaceAll("[\"\r]", "");
					mbeanAttrs = getJsonString(attrs, "\\n", ":");

					// Set the details to the rootNode
					rootNode.setAttribute("DaemonThreadCount", mbeanAttrs.getString("DaemonThreadCount"));
					rootNode.setAttribute("ThreadCount", mbeanAttrs.getString("ThreadCount"));
					rootNode.setAttribute("TotalStartedThreadCount", mbeanAttrs.getString("TotalStartedThreadCount"));
						
				}else {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+tomcatThreadingData+" for "+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

		try {
			// Retrieving the stuck thread details
			if((boolean)dcComponents.get("STUCKTHREADS") && !(version.equals("5"))){
				Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
				code = resp.getStatusCode();
				if(code == 401 || code == 400 ||  code == 403 || code == 404 || code == 500) {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "+managerUrl+"/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
					// -1 marks a failed query; 0 is written when the query answered but matched no
					// valve.
					rootNode.setAttribute("StuckThreadCount", "-1");
				}else {
					EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:"+code + ":" + resp.getHttpMessage() + " for "+managerUrl+"/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
					String tomcatStuckThreadingData = new String(resp.getData());
					if(tomcatStuckThreadingData.contains("Name:")) {
						int stuckThreadCountTot = 0;
						tomcatStuckThreadingData = tomcatStuckThreadingData.substring(tomcatStuckThreadingData.indexOf("Name:") - 1);
						// Counts are summed over every StuckThreadDetectionValve block in the
						// response.
						String[] stuckThreads = tomcatStuckThreadingData.split("\\nName: ");

						for (int i = 1; i < stuckThreads.length; i++) {
							String obj = "";
							String attrs = "";
							String stuckThread = "";
							String context = "";
							String stuckThreadCount = "0";
							JSONObject mbeanAttrs = null;
							stuckThread = stuckThreads[i];

							attrs = stuckThread.substring(stuckThread.indexOf("\n"));
							attrs = attrs.replaceAll("[\"\r]","");
							mbeanAttrs = getJsonString(attrs, "\\n", ":");
							try{
							String stuckThreadStr = mbeanAttrs.has("stuckThreadIds") ? mbeanAttrs.getString("stuckThreadIds") : "-";
							// Takes the text after " of length " (11 characters). Example: a value
							// ending in " of length 2" gives "2". A missing attribute yields "-",
							// whose substring call throws and falls back to "0".
							stuckThreadCount = stuckThreadStr.substring(stuckThreadStr.indexOf(" of length ")+11);								
							}catch (Exception ex) {
								ex.printStackTrace();
								stuckThreadCount = "0";
							}
							// A non-numeric remainder throws here, outside the inner try, so
							// StuckThreadCount is not written at all.
							stuckThreadCountTot += Integer.parseInt(stuckThreadCount);
						}
						rootNode.setAttribute("StuckThreadCount", ""+stuckThreadCountTot);
					}else {
						EUMLog.log("DEBUG", "TOMCAT "+version+" got response "+tomcatStuckThreadingData+" for "+managerUrl+"/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
						rootNode.setAttribute("StuckThreadCount", "0");
					}
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		try {
			if((boolean)dcComponents.get("GCINFO")) {
				// Retrieving the GC details
				Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector,*", "", HTTPUtil.HEADERS_WITH_GZIP);
				code = resp.getStatusCode();
				if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
					EUMLog.log("DEBUG", "TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
							+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector,*");
				} else {
					EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector,*");
					String tomcatGCData = new String(resp.getData());
					if (tomcatGCData.contains("Name:")) {
						// get the index of first name from the resp and get the substring from
						// that
						tomcatGCData = tomcatGCData.substring(tomcatGCData.indexOf("Name:") - 1);
						// Splitting on "\nName: java.lang" leaves each block starting with the
						// rest of its object name; the row name is then taken from the block's
						// Name attribute.
						String[] garbageCollectors = tomcatGCData.split("\\nName: java.lang");
						Element tabularNodeGC = doc.createElement("TABULAR");
						tabularNodeGC.setAttribute("tableName", "GCINFO");
						Element gcColRow = doc.createElement("Row");
						// add col names
						Util.addRowElement(doc, gcColRow, columnNames_GCINFO);
						tabularNodeGC.appendChild(gcColRow);
						rootNode.appendChild(tabularNodeGC);
						for (int i = 1; i < garbageCollectors.length; i++) {
							String garbageCollector = "";
							String attrs = "";
							String name = "";
							String collectionCount = "";
							String gcCollectionTime = "";
							JSONObject mbeanAttrs = null;
							garbageCollector = garbageCollectors[i];

							attrs = garbageCollector.substring(garbageCollector.indexOf("\n"));
							attrs = attrs.replaceAll("[\"\r]", "");

							mbeanAttrs = getJsonString(attrs, "\\n", ":");

							// Only entries carrying CollectionCount and CollectionTime are garbage collectors
							if (mbeanAttrs.has("CollectionCount") ) {								
								name = mbeanAttrs.getString("Name");
								collectionCount = mbeanAttrs.getString("CollectionCount");
								gcCollectionTime = mbeanAttrs.getString("CollectionTime");
								
								Element gcRow = doc.createElement("Row");
								Util.addRowElement(doc, gcRow, new String[] { name, collectionCount, gcCollectionTime, "0", "0" });
								tabularNodeGC.appendChild(gcRow);
							}
						}
					}else {
						EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+tomcatGCData+" for "+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector,*");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves Memory Pool Data with Names Eden Space,survivor Space, Perm Gen and Old Gen
	 */
	private void collectTomcatMemoryPoolData() {
		// Fallback used when the status XML had no memorypool elements, writing one MemoryUsage
		// row per pool. The Usage attribute is parsed separately because getJsonString drops every
		// line containing "{".
		int code = 200; //Sets code as 200 by default
		try {
			Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
						+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
				String tomcatMemoryData = new String(resp.getData());
				if (tomcatMemoryData.contains("Name:")) {
					// get the index of first name from the resp and get the substring from that
					tomcatMemoryData = tomcatMemoryData.substring(tomcatMemoryData.indexOf("Name:") - 1);
					String[] memoryPools = tomcatMemoryData.split("\\nName: java.lang");
					Element tabularNodeMemory = doc.createElement("TABULAR");					
					tabularNodeMemory.setAttribute("tableName", "MemoryUsage");
					Element memColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, memColRow, columnNames_MemoryUsage);
					tabularNodeMemory.appendChild(memColRow);
					rootNode.appendChild(tabularNodeMemory);
					for (int i = 1; i < memoryPools.length; i++) {
						String memoryPool = "";
						String name = "";
						String attrs = "";
						String type = "";
						Long max = 0L;
						Long free = 0L;
						Long committed = 0L;
						Long used = 0L;
						max = 0L;
						JSONObject mbeanAttrs = null;
						memoryPool = memoryPools[i];

						attrs = memoryPool.substring(memoryPool.indexOf("\n"));
						attrs = attrs.replaceAll("[\"\r]", "");
						mbeanAttrs = getJsonString(attrs, "\\n", ":");

						name = mbeanAttrs.getString("Name");
						type = mbeanAttrs.getString("Type");

						// "NON_HEAP" becomes "Non-heap" and any other type value becomes "Heap".
						if (type.equals("NON_HEAP")) {
							type = "Non-heap";
						} else {
							type = "Heap";
						}

						try {
							int usageIdx = attrs.indexOf("\nUsage: ");
							// Reads only the rest of the "Usage: " line; without that line temp
							// stays "" and no row is written.
							String temp = (usageIdx != -1) ? attrs.substring(usageIdx + "\nUsage: ".length()).split("\n")[0] : "";
							if (temp.contains("{")) {
								JSONObject mempoolAttrs = null;
								// Keeps the text between the first "{" and the last "}" and splits
								// it on "," and "=". Example: "{committed=100, init=50, max=400,
								// used=80}" gives used 80, committed 100, max 400 and free 320.
								temp = temp.substring(temp.indexOf("{") + 1, temp.lastIndexOf("}"));
								mempoolAttrs = getJsonString(temp, ",", "=");

								used = mempoolAttrs.getLong("used");
								committed = mempoolAttrs.getLong("committed");
								max = mempoolAttrs.getLong("max");
								free = max - used;
							
								Element jvmRow = doc.createElement("Row");
								Util.addRowElement(
										doc,
										jvmRow,
										new String[] { name, type, used + "", free + "", committed + "", max + "", "0", "0", "0", "0", "0", "0" });
								tabularNodeMemory.appendChild(jvmRow);
							}
						} catch (Exception e) {
							// A parse failure is logged and skips only this pool.
							EUMLog.log("DEBUG", "TOMCAT "+ version + " got error while parsing Memory usage data for "
									+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*" + " :: "+e.getMessage());
						}
					}
				}else {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+tomcatMemoryData+" for "+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one JDBC row per DataSource MBean. An unparsable object name skips that entry, and
	 * any other failure while building a row is caught per entry, so one bad data source does not
	 * stop the rest.
	 */
	private void collectTomcatJDBCData() {
		int code = 200;
		try {
			Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
			code = resp.getStatusCode();
			if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
						+ managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
				String tomcatjdbcData = new String(resp.getData());
				if (tomcatjdbcData.contains("Name:")) {
					tomcatjdbcData = tomcatjdbcData.substring(tomcatjdbcData.indexOf("Name:") - 1);
					String[] datasources = tomcatjdbcData.split("\\nName: ");
					Element tabularNodeJdbc = doc.createElement("TABULAR");
					tabularNodeJdbc.setAttribute("tableName", "JDBC");
					Element jdbcColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, jdbcColRow, columnNames_JDBC);
					tabularNodeJdbc.appendChild(jdbcColRow);
					rootNode.appendChild(tabularNodeJdbc);
					for (int i = 1; i < datasources.length; i++) {
						String obj = "";
						String attrs = "";
						String datasource = "";
						String name = "";
						String jndiName = "";
						String context = "";
						String numActive = "";
						String numIdle = "";
						String maxActive = "";
						String maxIdle = "";

						JSONObject mbeanAttrs = null;
						datasource = datasources[i];

						obj = datasource.substring(0, datasource.indexOf("\n"));
						obj = obj.replaceAll("[\"\r]", "");

						ObjectName oname = null;
						try {
							oname = new ObjectName(obj);
						} catch (Exception ex) {
							EUMLog.log("DEBUG", "TOMCAT Invalid objectname : " + obj);
							continue;
						}
						attrs = datasource.substring(datasource.indexOf("\n"));

						mbeanAttrs = getJsonString(attrs, "\\n", ":");
						try {
							// Keys and attributes are tried in lower- and upper-case spellings,
							// and maxActive falls back to maxTotal; anything not found becomes "".
							// Example: name "jdbc/db" with no context key gives the row name
							// "jdbc/db_/".
							jndiName = oname.getKeyProperty("name") != null ? oname.getKeyProperty("name") : oname.getKeyProperty("Name");
							context = oname.getKeyProperty("context") != null ? oname.getKeyProperty("context") : "/";
							name = jndiName + "_" + context;
							numActive = mbeanAttrs.has("numActive") ? mbeanAttrs.getString("numActive") : mbeanAttrs.has("NumActive") ? mbeanAttrs
									.getString("NumActive") : "";
							numIdle = mbeanAttrs.has("numIdle") ? mbeanAttrs.getString("numIdle") : mbeanAttrs.has("NumIdle") ? mbeanAttrs
									.getString("NumIdle") : "";
							maxActive = mbeanAttrs.has("maxActive") ? mbeanAttrs.getString("maxActive") : mbeanAttrs.has("maxTotal") ? mbeanAttrs
									.getString("maxTotal") : mbeanAttrs.has("MaxActive") ? mbeanAttrs.getString("MaxActive") : "";
							maxIdle = mbeanAttrs.has("maxIdle") ? mbeanAttrs.getString("maxIdle") : mbeanAttrs.has("MaxIdle") ? mbeanAttrs
									.getString("MaxIdle") : "";
							Element jdbcRow = doc.createElement("Row");
							Util.addRowElement(doc, jdbcRow, new String[] { name, jndiName, context, numActive, numIdle, maxActive, maxIdle, "0", "0" });
							tabularNodeJdbc.appendChild(jdbcRow);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " got response "+tomcatjdbcData+" for "+ managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {"CONNECTION_DETAILS": {"JDBC": [...]}} with one map per data source: sourceIp and
	 * sourcePort of the monitored Tomcat, DB_TYPE, destinationIp, destinationPort, DATABASE when
	 * known, and the URL attributes. For versions other than 5 to 7, managerUrl is empty and an
	 * empty map is returned. It overwrites the same target fields as startDatacollection.
	 */
	@Override
	public Map<String, Map<String, List<Map<String, String>>>> getConnectionDetails(Properties tomProps) {
		Map<String, Map<String, List<Map<String, String>>>> toReturn = new HashMap<>();
		try {
			version = tomProps.getProperty("version");
			port = tomProps.getProperty("port");
			host = tomProps.getProperty("host");
			managerUrl = ("5".equals(version) || "6".equals(version) || "7".equals(version)) ? tomProps.getProperty("tomcatmanagerurl") : "";
			if(!managerUrl.isEmpty() && !managerUrl.startsWith("/")) {
				managerUrl = "/" + managerUrl;
			}
			sslEnabled = "true".equalsIgnoreCase(tomProps.getProperty("sslenabled"));
			if (!"".equals(managerUrl)) {
				// Initializing the HTTPConnection
				setHttpConnection(tomProps);
				List<Map<String, String>> dataSourceList = getDataSourceList();
				Map<String, String> srcDetailsMap = new HashMap<>(2);
				srcDetailsMap.put("sourceIp", host);
				srcDetailsMap.put("sourcePort", port);
				Map<String, List<Map<String, String>>> connectionDetails = new HashMap<>();
				toReturn.put("CONNECTION_DETAILS", connectionDetails);
				List<Map<String, String>> jdbcList = new ArrayList<>();
				connectionDetails.put("JDBC", jdbcList);
				for (Map<String, String> dataSource : dataSourceList) {
					try {
						JDBCUrl jdbcUrl = new JDBCUrl(dataSource.get("url"));
						// Each entry starts from its own copy of the source details and is added
						// to the list before its other fields are filled.
						Map<String, String> jdbcMap = new HashMap<>(srcDetailsMap);
						jdbcList.add(jdbcMap);
						jdbcMap.put("DB_TYPE", jdbcUrl.getDatabaseType());
						
						String destIp = jdbcUrl.getHostIp();
						// A JDBC host of localhost, in any case, is replaced by the monitored
						// host, because localhost in the URL refers to Tomcat's own machine.
						if("localhost".equalsIgnoreCase(jdbcUrl.getHostName().toLowerCase())) {
							destIp = host;
						}
						jdbcMap.put("destinationIp", destIp);
						
						jdbcMap.put("destinationPort", Integer.toString(jdbcUrl.getPortNumber()));
						if (jdbcUrl.getDatabase() != null) {
							jdbcMap.put("DATABASE", jdbcUrl.getDatabase());
						}
						// URL attributes are copied last, so a key with the same name overwrites a
						// field set above.
						jdbcMap.putAll(jdbcUrl.getAttributes());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (httpConnection != null) {
					httpConnection.shutdown("default");
					httpConnection = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return toReturn;
	}	

	private List<Map<String, String>> getDataSourceList() {
		List<Map<String, String>> toReturn = new ArrayList<>();
		try {
			Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
			int code = resp.getStatusCode();
			if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
						+ managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C* url");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
				String tomcatjdbcData = new String(resp.getData());
				if (tomcatjdbcData.contains("Name:")) {
					tomcatjdbcData = tomcatjdbcData.substring(tomcatjdbcData.indexOf("Name:") - 1);
					String[] datasources = tomcatjdbcData.split("\\nName: ");
					for (int i = 1; i < datasources.length; i++) {
						Map<String, String> dataSourceMap = new HashMap<>();
						toReturn.add(dataSourceMap);
						String obj = "";
						String attrs = "";
						String datasource = "";
						String name = "";
						String jndiName = "";
						String context = "";
						String numActive = "";
						String numIdle = "";
						String maxActive = "";
						String maxIdle = "";

						JSONObject mbeanAttrs = null;
						datasource = datasources[i];

						obj = datasource.substring(0, datasource.indexOf("\n"));
						obj = obj.replaceAll("[\"\r]", "");

						ObjectName oname = new ObjectName(obj);
						attrs = datasource.substring(datasource.indexOf("\n"));
						mbeanAttrs = getJsonString(attrs, "\\n", ":");
						
						Iterator<String> itr = mbeanAttrs.keys();
						while(itr.hasNext()) {
							String key = itr.next();
							dataSourceMap.put(key, mbeanAttrs.getString(key));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return toReturn;
	}
			
	/*
	 * Retrieves Status from
	 * memory,memorypool and request info,There is a difference in fields collected
	 * from agent and manager if retrieved from memory pool section data will be
	 * populated in status tag if retrieved from manager further section data will
	 * be checked .Otherwise the data in status tag will be populated
	 */
	private void collectTomcatStatusData() {
		// Fetches /status?XML=true in up to two attempts, then builds the MemoryUsage and Thread
		// tables and the root-level heap and request totals from the parsed XML.
		StringReader charStream = null;
		BufferedReader br = null;
		InputSource source = null;
		Document statusDoc = null;
		int code = 200;
		try {
			// Parse the xml document, Retries added for retrieval of the appropriate data
			for (int retries = 0; retries <= 1; retries++) {
				Response resp = httpConnection.Get(managerUrl + "/status?XML=true", "", HTTPUtil.HEADERS_WITH_GZIP);
				code = resp.getStatusCode();
				if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
					EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "-Exception in reading the "
							+ managerUrl + "/status?XML=true.Retries=" + retries);
					// A 403 on either attempt records the permission error on rootNode.
					if (code == 403) {
						rootNode.setAttribute("custom_dc_error_code", "error");
						rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.tomcat..datacollection.failed.reason.2"));
					}
				} else {
					EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/status?XML=true"+" .Retries=" + retries);
					String response = new String(resp.getData());
					// The single quotes around these three pool names are removed before parsing.
					response = response.replace("'non-nmethods'", "non-nmethods");
					response = response.replace("'non-profiled nmethods'", "non-profiled nmethods");
					response = response.replace("'profiled nmethods'", "profiled nmethods");
					charStream = new StringReader(new String(response));

					source = new InputSource(charStream);
					DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
					dfactory.setValidating(false);
					// External entities and DTDs are not resolved for the server response
					dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder builder = dfactory.newDocumentBuilder();
					try {
						statusDoc = builder.parse(source);
						break;
					} catch (SAXParseException sa) {
						sa.printStackTrace();
						// Fetching the response again and parsing it without the workers section.
						resp = httpConnection.Get(managerUrl + "/status?XML=true", "", HTTPUtil.HEADERS_WITH_GZIP);
						String tomodify = new String(resp.getData());
						EUMLog.log("DEBUG","TOMCAT Inside SAXParseException " + sa.getMessage()+ ",Original Output to modify is "	+ tomodify);
						// Removes every <workers>...</workers> span; "+ 10" skips the 10
						// characters of "</workers>". Example: "a<workers>x</workers>b" becomes
						// "ab". Without any <workers> section, no second parse is tried.
						int start = tomodify.indexOf("<workers>");
						int end = tomodify.indexOf("</workers>");
						String finalcontent = "";
						int count = 0;
						if(start != -1) {
							while (start != -1) {
								if (count == 0) {
									finalcontent = finalcontent + tomodify.substring(0, start);
									finalcontent = finalcontent+ tomodify.substring(end + 10, tomodify.length());
								} else {
									String temp = finalcontent;
									String temp1 = "";
									temp1 = temp.substring(0, start);
									temp1 = temp1 + temp.substring(end + 10, temp.length());
									finalcontent = temp1;
								}
								count++;
								start = finalcontent.indexOf("<workers>");
								end = finalcontent.indexOf("</workers>");
							}
							if(finalcontent != null && !finalcontent.equals("")) {
								try {
									statusDoc = builder.parse(new InputSource(new ByteArrayInputStream(finalcontent.getBytes())));
									break;
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
						EUMLog.log("DEBUG","Inside SAX Parser Exception");
						// The pause happens only after the first failed attempt.
						if (retries == 0) {
							try {
								EUMLog.log("DEBUG", "Got SAX Parser Exception.Hence sleeping for 1 second.");
								Thread.sleep(1000);
							} catch (Exception te) {
								te.printStackTrace();
							}
						}
						if (retries == 1) {
							EUMLog.log("DEBUG","Inside SAX Parser after retires, Error while parsing xml data from Tomcat Server "
											+ version + " for " + host + ":" + port + " due to " + sa);
						}
					}
				}
			}
			
			if (statusDoc != null) {
				// Totals of the request metrics across the connectors
				Long totRequests = 0L;
				Long totResTime = 0L;
				Long totBytes = 0L;
				Long success = 0L;
				Long error = 0L;

				Element tabularNodeJvm = null;
				// Tables are created only when their switches are on, and the row code below
				// checks the same switches before appending.
				if ((boolean)dcComponents.get("MEMORYPOOL")) {
					// Retrieve the memory usage details
					tabularNodeJvm = doc.createElement("TABULAR");
					tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
					Element jvmColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, jvmColRow, columnNames_MemoryUsage);
					tabularNodeJvm.appendChild(jvmColRow);
					rootNode.appendChild(tabularNodeJvm);
				}
				
				Element tabularNodeThread = null;
				if ((boolean)dcComponents.get("THREAD")) {
					tabularNodeThread = doc.createElement("TABULAR");
					tabularNodeThread.setAttribute("tableName", "Thread");
					Element threadColRow = doc.createElement("Row");
					// add col names
					Util.addRowElement(doc, threadColRow, columnNames_THREAD);
					tabularNodeThread.appendChild(threadColRow);
					rootNode.appendChild(tabularNodeThread);					
				}
				
				Element docEle = statusDoc.getDocumentElement();
				NodeList nodeList = docEle.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					String connectorName = "";
					Node node = nodeList.item(i);
					// connectorName is set only for connector children; any other child keeps ""
					// as the name of its thread rows.
					if ("connector".equals(node.getNodeName())) {
						connectorName = ((Element) node).getAttribute("name");
						if (connectorName != null) {
							connectorName = connectorName.replace("\"", "");
						}
					}
					NodeList subNodeList = node.getChildNodes();
					for (int j = 0; j < subNodeList.getLength(); j++) {
						Node subNode = subNodeList.item(j);
						if ( ("memory".equals(subNode.getNodeName()) || "memorypool".equals(subNode.getNodeName())) && subNode.hasAttributes()) {
							
							Element memory = (Element) subNode;
							Long freeCommited = 0L;
							Long free = 0L;
							Long totalCommited = 0L;
							Long used = 0L;
							Long max = 0L;
							String name = "";
							String type = "";

							// For the heap, used is total minus free committed and free is max
							// minus used. Example: free 200, total 1000 and max 4000 give used 800
							// and free 3200, while Free_Bytes stays 200.
							if ("memory".equals(subNode.getNodeName())) {
								name = "Heap Memory";
								type = "Heap";
								freeCommited = Long.parseLong(memory.getAttribute("free"));
								totalCommited = Long.parseLong(memory.getAttribute("total"));
								used = (totalCommited - freeCommited);
								max = Long.parseLong(memory.getAttribute("max"));
								free = (max - used);

								//Fills root node values here
								rootNode.setAttribute("Free_Bytes", String.valueOf(freeCommited));
								rootNode.setAttribute("Total_Bytes", String.valueOf(totalCommited));
								rootNode.setAttribute("Used_Bytes", String.valueOf(used));
								rootNode.setAttribute("Free_Memory", "0");
								rootNode.setAttribute("Total_Memory", "0");
								rootNode.setAttribute("Used_Memory", "0");
							} else if((boolean)dcComponents.get("MEMORYPOOL")){
								// Seeing a pool marks isMemoryPoolPresent so the jmxproxy fallback
								// is skipped. The type is cut before " memory", so "Heap memory"
								// becomes "Heap".
								isMemoryPoolPresent = true;
								name = memory.getAttribute("name");
								type = memory.getAttribute("type");
								type = (type.contains(" memory")) ? type.substring(0, type.indexOf(" memory")) : type;
								used = Long.parseLong(memory.getAttribute("usageUsed"));
								totalCommited = Long.parseLong(memory.getAttribute("usageCommitted"));
								max = Long.parseLong(memory.getAttribute("usageMax"));
								free = (max - used);

							}
							if ((boolean)dcComponents.get("MEMORYPOOL")) {
								Element jvmRow = doc.createElement("Row");
								Util.addRowElement(
										doc,
										jvmRow,
										new String[] { name, type, used + "", free + "", totalCommited + "", max + "", "0", "0", "0", "0", "0", "0" });
								tabularNodeJvm.appendChild(jvmRow);						
							}
						}
						// One row per threadInfo element, labelled with its connector.
						if ((boolean)dcComponents.get("THREAD") && "threadInfo".equals(subNode.getNodeName()) && subNode.hasAttributes()) {
							String currentThreads = "";
							String busyThreads = "";
							String maxThreads = "";
							String maxSpareThreads = "";

							Element threadNode = (Element) subNode;
							currentThreads = threadNode.getAttribute("currentThreadCount");
							busyThreads = threadNode.getAttribute("currentThreadsBusy");
							maxThreads = threadNode.getAttribute("maxThreads");
							if (threadNode.hasAttribute("maxSpareThreads") && !threadNode.getAttribute("maxSpareThreads").isEmpty()) {
								maxSpareThreads = threadNode.getAttribute("maxSpareThreads");
							}

							Element threadRow = doc.createElement("Row");
							Util.addRowElement(doc, threadRow, new String[] { connectorName, currentThreads, maxThreads,  busyThreads, "0", "0" });							
							tabularNodeThread.appendChild(threadRow);
						}

						if ("requestInfo".equals(subNode.getNodeName()) && subNode.hasAttributes()) {
							Element requestInfo = (Element) subNode;


							// Sums run over all connectors, and success is recomputed from the
							// running totals. Example: 100 requests with 5 errors plus 50 with 1
							// give 150 requests, 6 errors and 144 successes.
							totRequests = totRequests + Long.parseLong(requestInfo.getAttribute("requestCount"));
							totResTime = totResTime + Long.parseLong(requestInfo.getAttribute("processingTime"));
							totBytes = totBytes + Long.parseLong(requestInfo.getAttribute("bytesSent"));
							error = error + Long.parseLong(requestInfo.getAttribute("errorCount"));
							success = totRequests - error;
						}
					}
					
					// Filling all the root node values with totReqest and totResTime
					rootNode.setAttribute("Total_Processing_Time", String.valueOf(totResTime));
					// These attributes are rewritten after every child of the status root, so the
					// values left after the last child are the totals over all connectors.
					rootNode.setAttribute("Total_Bytes_Send", String.valueOf(totBytes));
					rootNode.setAttribute("Total_Requests", String.valueOf(totRequests));
					
					// Per-interval, average and percentage attributes are written as "0"; only the
					// totals, SuccessCount and ErrorCount carry data.
					rootNode.setAttribute("Processing_Time", "0");
					rootNode.setAttribute("Requests_Count", "0");
					rootNode.setAttribute("Average_Processing_Time", "0");
					rootNode.setAttribute("Average_Bytes_Per_Second", "0");
					rootNode.setAttribute("Average_Requests_Per_Minute", "0");
					
					rootNode.setAttribute("SuccessCount", String.valueOf(success));
					rootNode.setAttribute("ErrorCount", String.valueOf(error));
					
					rootNode.setAttribute("Successful_Requests", "0");
					rootNode.setAttribute("Errors", "0");
					rootNode.setAttribute("PercentageFailed", "0");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Retrieves Version details from Server Info
	 */
	private void collectServerInfo() {
		// Scrapes the HTML status page for Tomcat version, JVM version, JVM vendor and OS name,
		// then queries jmxproxy for each value still empty. All four are written to rootNode,
		// empty if every source failed.
		StringReader charStream = null;
		BufferedReader br = null;
		int code = 200;
		try {
			String tomcatVersion = "";
			String jdk = "";
			String vendor = "";
			String hostOS = "";

			Response resp = httpConnection.Get(managerUrl + "/status", "", HTTPUtil.HEADERS_WITH_GZIP);
			charStream = new StringReader(new String(resp.getData()));
			code = resp.getStatusCode();

			if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
				EUMLog.log("DEBUG", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "-Exception in reading the "
						+ managerUrl + "/status url");
			} else {
				EUMLog.log("DEBUG","TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/status url");
				
				// The server information row follows the "OS Architecture" header cell of the status page
				br = new BufferedReader(charStream);
				String line = br.readLine();
				while (line != null) {
					// After the "OS Architecture" header cell, one line is skipped (two more if it
					// mentions Hostname), then the header row, and the next four lines are the
					// value cells in order.
					if (line.contains("OS Architecture")) {
						String tmpline = br.readLine();
						if (tmpline.contains("Hostname")) {
							tmpline = br.readLine(); //Hostname info line
							tmpline = br.readLine();
						}
						tmpline = br.readLine(); //Header row
						
						int i = 0;
						int x=-1;
						try {
							while (i < 4) {
								String s1 = br.readLine();
								// Skips the cell prefix plus one more character and cuts at
								// "</small>". Example: a line of one leading tab, the cell tag and
								// "Apache Tomcat/8.5.37</small></td>" gives "Apache
								// Tomcat/8.5.37". A failing line stops the cell loop, keeping the
								// values already read.
								s1=s1.substring(("<td class=\"row-center\"><small>").length()+1);
								x=s1.indexOf("</small>");
								s1 = s1.substring(0, x);
								if (i == 0) {
									tomcatVersion = s1;
								} else if (i == 1) {
									jdk = s1;
								} else if (i == 2) {
									vendor = s1;
								} else {
									hostOS = s1;
								}
								
								i = i + 1;
							}
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					line = br.readLine();
				}
			}
					
			// Each fallback query handles its own exceptions, so a failure there does not stop the remaining data.
			if(tomcatVersion != null && tomcatVersion.isEmpty()) {
				try {
					resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DServer", "", HTTPUtil.HEADERS_WITH_GZIP);
					code = resp.getStatusCode();
					if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
						EUMLog.log("INFO", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
								+ managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DServer");
					} else {
						EUMLog.log("INFO", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for "+managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DServer");
						String respData = new String(resp.getData());
						//Catalina:type=Server
						//Name: Tomcat Web Server/8.5.37
						//serverInfo: Apache Tomcat/8.5.37 (Ubuntu)
						tomcatVersion = getAttributeValue(respData, "serverInfo: ");
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if(jdk != null && jdk.isEmpty()) {
				try {
					resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=JMImplementation%3Atype%3DMBeanServerDelegate", "", HTTPUtil.HEADERS_WITH_GZIP);
					code = resp.getStatusCode();
					if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
						EUMLog.log("INFO", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
								+ managerUrl + "/jmxproxy?qry=JMImplementation%3Atype%3DMBeanServerDelegate");
					} else {
						EUMLog.log("INFO", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for "+managerUrl + "/jmxproxy?qry=JMImplementation%3Atype%3DMBeanServerDelegate");
						String respData = new String(resp.getData());
						// The vendor is overwritten from the same response.
						jdk = getAttributeValue(respData, "ImplementationVersion: ");
						vendor = getAttributeValue(respData, "ImplementationVendor: ");
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if(hostOS != null && hostOS.isEmpty()) {
				try {
					resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DOperatingSystem", "", HTTPUtil.HEADERS_WITH_GZIP);
					code = resp.getStatusCode();
					if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
						EUMLog.log("INFO", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the "
								+ managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DOperatingSystem");
					} else {
						EUMLog.log("INFO", "TOMCAT "+ version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for "+managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DOperatingSystem");
						String respData = new String(resp.getData());
						
						//java.lang:type=OperatingSystem
						//Name: Linux
						//AvailableProcessors: 24
						//OpenFileDescriptorCount: 68
						respData = respData.substring(respData.indexOf("java.lang:type=OperatingSystem"));
						// Cutting at the object name drops the block's own "Name: " prefix, so the
						// first "Name: " left is the attribute. Example: "Name:
						// java.lang:type=OperatingSystem\nName: Linux\n" gives "Linux".
						hostOS = getAttributeValue(respData, "Name: ");
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			
			// Written even when empty.
			rootNode.setAttribute("Tomcat_Version", tomcatVersion);
			rootNode.setAttribute("JVM_Version", jdk);
			rootNode.setAttribute("JVM_Vendor", vendor);
			rootNode.setAttribute("Host_OS", hostOS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (charStream != null) {
					charStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Creates a JSONobject from a String
	private JSONObject getJsonString(String text, String splitPattern, String keyValueSeparator) {
		// Turns "key<separator>value" pieces into a JSONObject whose values are all strings;
		// callers using getLong rely on JSONObject converting numeric strings. Example:
		// "\nrequestCount: 12\nname: x" with "\\n" and ":" gives {"requestCount":"12","name":"x"}.
		// When no piece qualifies, "{" minus its last character is "}", which fails to parse, so
		// the catch returns an empty object. Duplicate keys or a value containing a double quote
		// also end in the empty object.
		String jsonString = "{";
		try {
			String[] attrArr = text.split(splitPattern);
			for (String attribute : attrArr) {
				attribute = attribute.trim();
				// Keeps only simple "key<separator>value" pieces. Any piece containing "{", "[",
				// "=" (unless "=" is the separator) or a literal backslash-n is dropped.
				if (!attribute.isEmpty() && attribute.contains(keyValueSeparator) 
						&& !attribute.contains("{") && !attribute.contains("[") 
						&& (!attribute.contains("=") || "=".equals(keyValueSeparator)) && attribute.indexOf("\\n") == -1 ) {
					
					// The limit of 2 keeps later separators in the value, as in "url: jdbc:x:1".
					String[] keyValue = attribute.split(keyValueSeparator, 2);
					String value = keyValue[1].trim();
					// Characters outside printable ASCII, such as a trailing carriage return, are
					// removed from the value.
					value = value.replaceAll("[^\\p{Print}]", "");
					jsonString += "\"" + keyValue[0].trim() + "\":" + "\"" + value + "\"" + ",";
				}
			}
			
			jsonString = jsonString.substring(0, jsonString.length() - 1) + "}"; //removing comma at the end
			
			return new JSONObject(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "Problem in constructing the json object due to "
					+ e.getMessage() + " with the given string " + text + ",splitpattern "
					+ splitPattern + ",keyValueSeparator " + keyValueSeparator + "#"
					+ jsonString + "#");
		}
		return new JSONObject();
	}

	/**
	 * Returns the text after attributeKey up to the next newline. Example: "serverInfo: Apache
	 * Tomcat/8.5.37\n" with key "serverInfo: " gives "Apache Tomcat/8.5.37". A missing key gives
	 * "", and a key with no newline after it makes substring throw, which also returns "". A
	 * carriage return before the newline stays in the value.
	 */
	private String getAttributeValue(String response, String attributeKey){
		String value = "";
		try {
			int keyIdx = response.indexOf(attributeKey);
			if (keyIdx != -1) {
				value = response.substring(keyIdx+attributeKey.length(), response.indexOf("\n",keyIdx));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}
}
