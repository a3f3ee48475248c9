/*
 * Runs one page-load data collection by handing the monitor configuration to a browser container
 * listening on a local port, then turning its reply into a result map. startDatacollection reads
 * and checks the config and adds browser-specific keys. It then calls
 * executeWPSDataCollectionFromDockerViaSocket, which serializes the whole Hashtable over a socket
 * and blocks until a serialized Map comes back. A usable reply goes through
 * alterWPSResponseFromSocket, which stamps timing attributes into the result XML and extracts the
 * resolved IP; socket failures return a small error map instead. When there is no usable reply,
 * returnDockerErrorResponse builds a minimal RESULTS document that getResponseInMap completes. The
 * steps pass state through instance fields such as xmlResp, errorcode and pollStatus, which each
 * call overwrites.
 */
package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.DockerDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class WPSHandler {

	/**
	 * Static counters are shared by every instance; getResponseInMap copies their current values
	 * into each result map, and nothing in this class changes them.
	 */
	public static int fireFoxTime = 0;
	public static int noOfPlayBack = 0;
	public static int avgFireFoxTime = 0;
	public static int firefoxInstanceErrorCount = 0;

	/**
	 * getResponseInMap reports avgWPAProfileCreationTime under the key wpaProfileCreationTime.
	 */
	public static long wpaProfileCreationTime = 0;
	public static long avgWPAProfileCreationTime = 0;

	private Logger logger = Logger.getLogger("HOMEPAGE");
	/**
	 * This field is static, so the reassignment to "wpa" in startDatacollection changes the log
	 * tag for every instance.
	 */
	private static String mod = "HOMEPAGE";

	/**
	 * These hold defaults until startDatacollection copies the mid, locid and a config values into
	 * them; returnDockerErrorResponse embeds monitorid and locationId in its fallback XML.
	 */
	String monitorid = "";
	String url = "";
	String locationId = "1";

	private String regExString = "";
	private boolean ismd5ContentConfigured = false;
	private boolean isAvailabilityStringConfigured = false;
	private boolean isUnAvailabilityStringConfigured = false;

	/**
	 * Set at construction and replaced by the ct config value; every log line is prefixed with
	 * monitorid_collectionTime.
	 */
	String collectionTime = "" + System.currentTimeMillis();
	boolean remoteAgent = false;

	String imgName = "";

	private int availability = 0;
	private boolean availabiltyPoller = true;

	private int errorcode = 0;
	private String availableFailedString = "";
	private String unAvailableFailedString = "";
	private String md5String = "";
	private boolean regExStatus = false;

	Properties xmlProps = null;

	boolean sendHeader = false;
	boolean isEval = false;

	private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;

	/**
	 * Returned to the caller as idcLocUrl; for browser type 1 it is rebuilt from the postUrl
	 * config key, falling back to the host held in the postUrl field.
	 */
	String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
	boolean retry = true;

	private String monitorType = "HOMEPAGE";
	/**
	 * getResponseInMap compares the parsed availability against this baseline.
	 */
	private int wpa_CurrentStatus = 1;

	/**
	 * xmlResp is edited in place by alterWPSResponseFromSocket, returnDockerErrorResponse and
	 * getResponseInMap; pollStatus is taken from the reply's pollstatus entry.
	 */
	String xmlResp = "";
	String pollStatus = "0";

	private Hashtable config = new Hashtable();

	private String postUrl = "www.site24x7.com";

	String reqXML = "";

	ArrayList<String> screenShotImageFiles = new ArrayList<String>();
	ArrayList<String> htmlResponseFiles = new ArrayList<String>();

	/**
	 * Marks the start of the socket exchange and is written both as the docsttime XML attribute
	 * and into every socket error map.
	 */
	private Long dockerStartTime = 0L;

	boolean isIpV6 = false;

	public boolean ignoreTrust = true;

	/**
	 * When true, alterWPSResponseFromSocket appends monitored-object data built from
	 * allResolvedIps before the closing RESULTS tag.
	 */
	private boolean isMOConfigNeeded = false;
	private InetAddress[] allResolvedIps;

	public String enableHeader = "";

	/**
	 * A value of 1 adds screenshot and host keys to the config and reads xmlResponse from the
	 * reply; 2 or more reads xmlResp and prefixes the returned filename with a screenshot folder.
	 */
	public int browserType = 1;

	public String browserFolderName = "firefoxv101";
	public int browserVersion = 101;

	/**
	 * The config Hashtable is changed in place and then sent as a whole, so every key added here
	 * reaches the container.
	 */
	public Map startDatacollection(Hashtable<Object, Object> config) {
		mod = "wpa";
		this.config = config;

		monitorid = Util.getProperty(config, "mid", "1000");
		collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());

		locationId = Util.getProperty(config, "locid", "1");

		url = Util.getProperty(config, "a", "");

		// A missing bt, or one that Util.parseInt cannot read, is treated as browser type 1.
		browserType = config.get("bt") != null ? Util.parseInt(config.get("bt").toString(), 1) : 1;
		
		if (url == null || url.isEmpty() || !(url.startsWith("http") || url.startsWith("https"))) {
			Map emptyResponse = new HashMap();
			emptyResponse.put("errorcode", Constants.HOMEPAGE_INVALID_PROTOCOL_ERROR);
			return emptyResponse;
		}
		
		// The Url key is dropped before serialization, and forcedIps is stored back as a trimmed
		// string.
		if (config.containsKey("Url")) {
			config.remove("Url");
		}

		if (config.containsKey("forcedIps")) {
			config.put("forcedIps", config.get("forcedIps").toString().trim());
		}

		if (browserType == 1) {
			
			String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;

			// These keys are added only for browser type 1; version joins a fixed prefix with the
			// bv value.
			config.put("version", "firefox"+config.get("bv"));
			config.put("zipPath", imagesPath);
			config.put("agentRootPath", System.getProperty("eum.home"));
			config.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));

			// This line reads mid, locid and ct directly, so they must be present in the config
			// even though defaults were used for them above; e.g. mid 42, locid 3, ct 9000 gives
			// 42_3_9000.
			imgName = config.get("mid").toString() + "_" + config.get("locid").toString() + "_" + config.get("ct").toString();
			idcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/app/receivemultipartdata";
		}
		
		return executeWPSDataCollectionFromDockerViaSocket(config);

	}

	// socket programming
	private Map<String, String> executeWPSDataCollectionFromDockerViaSocket(Hashtable<Object, Object> config) {

		int defWaitTime = 440;

		// dctimeout and startTime are parsed before the try, so a missing startTime or a
		// non-numeric value throws to the caller instead of producing an error map.
		defWaitTime = Integer.parseInt(Util.getProperty(config, "dctimeout", "" + defWaitTime));

		long dcStartTime = Long.parseLong(config.get("startTime").toString());
		int waitTime = (int) (System.currentTimeMillis() - dcStartTime) / 1000;
		// The budget is in seconds: dctimeout minus the time already spent since startTime. E.g.
		// 440 with a start 40 s ago gives 400, so setSoTimeout receives 400000 ms. A budget of
		// exactly 0 means no read timeout to Java, and a negative one makes setSoTimeout throw
		// into the generic catch.
		int socketTime = defWaitTime - waitTime;

		String browserKey = Util.getProperty(config, "bv", "");

		Map response = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;

		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;

		Socket socket = null;

		Long dcTime = System.currentTimeMillis();
		dockerStartTime = dcTime;
		Integer dockerPort = null;
		Integer respErrorCode = 0;

		try {
			// A missing dockerPort defaults to -1, which the Socket constructor rejects; with no
			// reply yet, the generic catch then returns returnDockerErrorResponse.
			dockerPort = Integer.parseInt(Util.getProperty(config, "dockerPort", "-1"));

			final String host = "localhost";

			socket = new Socket(host, dockerPort);

			// Setting timeout for the socket program
			// Times will be in milliseconds

			socket.setTcpNoDelay(true);
			socket.setSoTimeout(socketTime * 1000);

			EUMLog.log(mod, monitorid + "_" + collectionTime + " Sending DC request to Docker connection on Port " + dockerPort + "_" + browserKey + " with socket timeout of " + socketTime + " seconds");
			EUMLog.log(mod, monitorid + "_" + collectionTime + "] : GD Stats  - Time taken for sending the data collection request to docker - " + (dcTime - dcStartTime) + " ms");

			bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			// The output stream is created and flushed before the ObjectInputStream because that
			// constructor blocks until it reads the peer's stream header; opening input first on
			// both ends would wait forever.
			objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(config);
			objectOutputStream.flush();

			bufferedInputStream = new BufferedInputStream(socket.getInputStream());
			objectInputStream = new ObjectInputStream(bufferedInputStream);

			try {
				// Reading continues until a non-null object arrives, so null objects from the peer
				// are skipped; only the socket timeout or end of stream ends the wait otherwise.
				do {
					response = (Map) objectInputStream.readObject();
				} while (response == null);

				EUMLog.log(mod, monitorid + "_" + collectionTime + " Received response in agent at " + System.currentTimeMillis());
			} catch (EOFException eof) {
				EUMLog.log(mod, monitorid + "_" + collectionTime + " Connection closed from the docker " + eof + " Docker Port " + dockerPort);

				// When DockerDriver.checkDockerResponse returns true for this port, the container
				// for that port and browser key is killed.
				if (DockerDriver.checkDockerResponse(dockerPort, monitorid, collectionTime.toString())) {
					DockerDriver.killDockerContainer(dockerPort, browserKey);
				}

				// A nonzero respErrorCode makes the finally block skip alterWPSResponseFromSocket,
				// so the caller gets this raw map with availability false and an empty steps list.
				respErrorCode = Constants.RBM_DOCKER_SOCKET_EOF_ERROR;

				if (response == null) {
					response = new HashMap();
				}

				response.put("availability", false);
				response.put("errorcode", Constants.RBM_DOCKER_SOCKET_EOF_ERROR);
				response.put("reason", "EOF error from the docker");
				response.put("docsttime", dockerStartTime);
				response.put("isDcDone", false);
				response.put("steps", new ArrayList());

			}
		} catch (SocketTimeoutException ste) {

			// This is raised when readObject waits longer than the socketTime budget.
			EUMLog.log(mod, monitorid + "_" + collectionTime + " Socket read timed out " + ste + " Docker Port " + dockerPort + " Socket Time " + socketTime + " seconds ");

			respErrorCode = Constants.RBM_DOCKER_SOCKET_TIMEOUT_ERROR;

			if (response == null) {
				response = new HashMap();
			}

			response.put("availability", false);
			response.put("errorcode", Constants.RBM_DOCKER_SOCKET_TIMEOUT_ERROR);
			response.put("reason", "Socket Timeout from the docker");
			response.put("docsttime", dockerStartTime);
			response.put("isDcDone", false);
			response.put("steps", new ArrayList());

		} catch (ConnectException ce) {

			// This is raised when nothing accepts connections on the port; the map has the same
			// shape as the other socket failures but its own code.
			EUMLog.log(mod, monitorid + "_" + collectionTime + " Socket read timed out " + ce + " Docker Port " + dockerPort);

			respErrorCode = Constants.RBM_DOCKER_SOCKET_CONNECTION_REFUSED_ERROR;

			if (response == null) {
				response = new HashMap();
			}

			response.put("availability", false);
			response.put("errorcode", Constants.RBM_DOCKER_SOCKET_CONNECTION_REFUSED_ERROR);
			response.put("reason", "Connection Exception from the docker");
			response.put("docsttime", dockerStartTime);
			response.put("isDcDone", false);
			response.put("steps", new ArrayList());

		} catch (Exception e) {

			// With no reply, the fallback map is returned; the finally block still runs
			// afterwards, but the returned value is already fixed. With a non-empty reply,
			// respErrorCode is still 0, so finally processes the reply as usual.
			if (response == null || response.isEmpty()) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPS Response Map is Empty ");
				return returnDockerErrorResponse();
			} else {
				EUMLog.log(mod, monitorid + "_" + collectionTime + " Exception while using socket programming of Docker " + e);
			}

		} finally {

			// dcTime first measures the whole socket exchange, then is reused to time
			// alterWPSResponseFromSocket.
			dcTime = System.currentTimeMillis() - dcTime;
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : GD Stats -  Time taken for DC inside the docker -> " + dcTime);

			if (respErrorCode == 0) {

				dcTime = System.currentTimeMillis();
				response = alterWPSResponseFromSocket(response);
				dcTime = System.currentTimeMillis() - dcTime;
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : GD Stats -  Time taken for altering the response in alterResponseFromSocket function -> " + dcTime);

			} else {
				EUMLog.log(mod, monitorid + "_" + collectionTime + " Docker Data Collection issue  -> " + respErrorCode + " Resposne " + response);
			}

			// An IOException from any close skips the remaining closes and is only logged.
			try {
				if (socket != null)
					socket.close();
				if (bufferedInputStream != null)
					bufferedInputStream.close();
				if (bufferedOutputStream != null)
					bufferedOutputStream.close();
				if (objectOutputStream != null)
					objectOutputStream.close();
				if (objectInputStream != null)
					objectInputStream.close();

			} catch (IOException e) {
				EUMLog.log(mod, monitorid + "_" + collectionTime + " Exception while closing sockets and streams " + e);
			}

			// This keeps response non-null when monitorid is set, so the cast below yields an
			// empty map rather than null.
			if (monitorid != null) {
				if (response == null) {
					response = new HashMap();
				}
			}

		}

		return (HashMap) response;
	}

	/**
	 * Builds a fresh map from the container reply. It picks the XML by browser type, moves
	 * errorcode and pollstatus into fields, stamps timing attributes, extracts the resolved IP,
	 * and adds the upload URL and collection time. Any exception, such as a reply without
	 * errorcode or pollstatus, falls back to returnDockerErrorResponse.
	 */
	private Map alterWPSResponseFromSocket(Map responseMap) {

		Map responseInMap = new HashMap();
		String ResolvedIp = "";
		try {

			if ((responseMap == null || responseMap.isEmpty())) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPS Response Map is Empty ");
				return returnDockerErrorResponse();
			}

			else {

				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPS  going to process the responseMap from Docker");

				if (responseMap.containsKey("respSentFromDocker") && responseMap.get("respSentFromDocker") != null) {
					long respReceivedFromDocker = System.currentTimeMillis();
					// A respSentFromDocker value that cannot be parsed falls back to the receive
					// time, so the logged transit time is 0.
					long respSentFromDocker = Util.parseLong(responseMap.get("respSentFromDocker").toString(), respReceivedFromDocker);
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : GD Stats -  Time taken from sending the response from docker to receiving in agent -> " + (respReceivedFromDocker - respSentFromDocker));
				}

				// If the reply lacks the XML key for this browser type, xmlResp keeps its previous
				// value, which is empty on a fresh instance.
				if (browserType >= 2 && responseMap.containsKey("xmlResp")) {
					xmlResp = responseMap.get("xmlResp").toString();
					if (responseMap.containsKey("filename") && responseMap.get("filename") != null) {
						String zipPath = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
						responseInMap.put("filename", zipPath + responseMap.get("filename"));
					}
				}

				if (browserType == 1 && responseMap.containsKey("xmlResponse")) {
					xmlResp = responseMap.get("xmlResponse").toString();
					if (responseMap.containsKey("filename") && responseMap.get("filename") != null) {
						responseInMap.put("filename", responseMap.get("filename"));
					}
				}
				errorcode = Integer.parseInt(responseMap.get("errorcode").toString());
				pollStatus = responseMap.get("pollstatus").toString();

				// The attribute goes before the first occurrence of the word availability,
				// normally the root attribute name; e.g. availability="1" becomes docsttime="5000"
				// availability="1".
				xmlResp = xmlResp.replaceFirst("availability", " docsttime=\"" + dockerStartTime + "\" availability");

				if(responseMap.containsKey("dcTime")) {
					// A dcTime value that cannot be parsed is written as -1.
					xmlResp = xmlResp.replaceFirst("availability", " dcTime=\"" + Util.parseLong(responseMap.get("dcTime").toString(),-1L) + "\" availability");
				}
				try {
					// rootIp takes priority; resolvedip is used only when it is not the literal
					// unable to resolve. A parse failure is logged and leaves resolvedip out of
					// the map.
					XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
					XMLNode node = x.getRootNode();
					if (node.getAttribute("rootIp") != null) {
						ResolvedIp = (String) node.getAttribute("rootIp");
						responseInMap.put("resolvedip", ResolvedIp);
					} else if(node.getAttribute("resolvedip") != null && !((String) node.getAttribute("resolvedip")).equals("unable to resolve")) {
						ResolvedIp = (String) node.getAttribute("resolvedip");
						responseInMap.put("resolvedip", ResolvedIp);
					}
					EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file ", ResolvedIp);
				} catch (Exception e) {
					EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file exception ", e.toString());
				}

				try {
					if (isMOConfigNeeded) {
						xmlResp = getMoDataAppendedXMLResp(xmlResp);
					}
				} catch (Exception e) {
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while writing MoConfig datas in response XML : " + Util.getStackTrace(e));
				}

				// The map carries xmlResponse plus filename and resolvedip when found; errorcode
				// and pollstatus stay in fields and are not added here.
				responseInMap.put("idcLocUrl", idcLocUrl);
				responseInMap.put("collectionTime", collectionTime);
				responseInMap.put("xmlResponse", xmlResp);

				if (xmlResp != null && xmlResp.length() > 0) {
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA xml response from the docker - size => " + xmlResp.length() + " image path => " + imagesPath + " going to delete the prop file");
				}

				return responseInMap;

			}
		} catch (Exception e) {

			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while processing WPS data from Docker" + e + " " + Util.getStackTrace(e));
			return returnDockerErrorResponse();
		}

	}

	/**
	 * Builds a minimal RESULTS document with availability 0, pollstatus 1 and the no-response
	 * error code, then passes it to getResponseInMap. The root tag starts its own line so
	 * getRootAttribute can find it.
	 */
	private Map returnDockerErrorResponse() {
		availability = 0;
		errorcode = Constants.NO_RESPONSE_FROM_DOCKER;

		xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" + "<RESULTS mid=\"" + monitorid + "\" mt=\"" + monitorType + "\" locid=\"" + locationId + "\" pollstatus=\"1\" error_code=\"" + errorcode + "\" resolvedip=\"unable to resolve\" availability=\"" + availability + "\">\r\n" + "</RESULTS>";
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " xmlResponse constructed when there is no response from docker : ");
		return getResponseInMap();
	}

	/**
	 * Fills placeholder tokens in xmlResp, inserts dfs placeholder attributes and adds the
	 * page-load time when there is one, then adds error, poll and static counter entries. When
	 * xmlResp is blank, all XML work is skipped but the status entries are still returned.
	 */
	private Map getResponseInMap() {

		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA inside getHomePageResponseMap method ");
		Map responsemap = new HashMap();

		if ((xmlResp != null) && !(xmlResp.trim().equals(""))) {

			String wpa_availabilityStr;
			// Availability defaults to 1 when the root attribute is missing or cannot be read.
			int wpa_availability = 1;
			try {

				wpa_availabilityStr = getRootAttribute("availability", xmlResp);

				if (wpa_availabilityStr != null && !wpa_availabilityStr.isEmpty()) {

					wpa_availability = Util.parseInt(wpa_availabilityStr, 1);

					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA availability is " + wpa_availability);
				}

			} catch (Exception e) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : catch");
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA :  Exception while Parsing the XML to get Availability : " + Util.getStackTrace(e));
			}

			boolean isStatusChange = false;

			if (wpa_availability != wpa_CurrentStatus) {
				isStatusChange = true;
			}

			// Each token is replaced with its XML-escaped configured value, or with false and an
			// empty string when the matching flag is off or the value is empty.
			xmlResp = Util.findReplace(xmlResp, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));

			if (ismd5ContentConfigured && md5String.length() > 0) {
				xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf(md5String)));
			} else {
				xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf("")));
			}

			if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
				xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(true)));
				xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf(availableFailedString)));
			} else {
				xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(false)));
				xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf("")));
			}

			if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
				xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(true)));
				xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf(unAvailableFailedString)));
			} else {
				xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(false)));
				xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf("")));
			}

			// REGEX_STATUS is substituted before REGEX because REGEX is its prefix and would
			// otherwise be replaced inside it.
			if (regExStatus && regExString.length() > 0) {
				xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(true)));
				xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf(regExString)));
			} else {
				xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(false)));
				xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf("")));
			}

			StringBuilder dfsdetails = null;
			if (dfsdetails == null) {
				dfsdetails = new StringBuilder();
			}
			// These attributes hold literal #...# markers, not values; they are placed before the
			// first availability, or before colltime= when availability is absent.
			dfsdetails.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
			dfsdetails.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");

			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA dfsdetails is --- " + dfsdetails);
			if (dfsdetails != null && xmlResp.contains("availability")) {
				xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
			} else if (dfsdetails != null && xmlResp.contains("colltime=")) {
				xmlResp = xmlResp.replaceFirst("colltime=", dfsdetails.toString() + " colltime=");
			}

			responsemap.put("xmlResponse", xmlResp);

			Long curPollPageLoadTime = curPollPageLoadTime(xmlResp);
			if (curPollPageLoadTime != null) {
				responsemap.put("curPollPageLoadTime", curPollPageLoadTime);
			}
		}

		// Any code below 600 is cleared to 0 and the poll is marked 1; e.g. 404 is reported as 0.
		// A code of 600 or more keeps its value and the current pollStatus.
		if (errorcode < 600) {
			errorcode = 0;
			pollStatus = "1";
		}

		responsemap.put("errorcode", errorcode);
		responsemap.put("pollerAvailabilty", availabiltyPoller);
		responsemap.put("pollstatus", pollStatus);

		responsemap.put("fireFoxTime", fireFoxTime);
		responsemap.put("noOfPlayBack", noOfPlayBack);
		responsemap.put("avgFireFoxTime", avgFireFoxTime);
		responsemap.put("firefoxInstanceErrorCount", firefoxInstanceErrorCount);
		responsemap.put("wpaProfileCreationTime", avgWPAProfileCreationTime);

		return responsemap;
	}

	/**
	 * Returns the lt root attribute as the page-load time when the rc root attribute lies between
	 * 1 and 599, and null otherwise. Both are read from the xmlResp field; the argument is only
	 * null-checked. E.g. rc=200 lt=1234 gives 1234; rc=404 lt=900 sets availability to 0 and still
	 * returns 900; rc=0 gives null.
	 */
	private Long curPollPageLoadTime(String response) {

		Long responseCode = null;
		Long responseTime = null;

		if (response == null) {
			return null;
		}

		try {
			if (xmlResp != null) {
				String rc_attr = getRootAttribute("rc", xmlResp);

				if (rc_attr != null && !rc_attr.isEmpty()) {
					responseCode = Long.parseLong(rc_attr);
				}

				// rc_attr is reused here to hold the lt value.
				rc_attr = getRootAttribute("lt", xmlResp);

				// a response code of 400 or more marks the monitor as unavailable
				if (responseCode != null && responseCode >= 400) {
					availability = 0;
				}

				if (responseCode != null && responseCode < 600 && responseCode > 0) {
					if (rc_attr != null && !rc_attr.isEmpty()) {
						responseTime = Long.parseLong(rc_attr);
						return responseTime;
					}
				}

			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA curPollPageLoadTime Excep=" + e);
		}

		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA responseCode=" + responseCode + " , responseTime=" + responseTime);

		return responseTime;

	}

	/**
	 * Inserts monitored-object data before the closing RESULTS tag, built from the host addresses
	 * in allResolvedIps and the URL's host. The flag passed is true when no IPs were resolved and
	 * the error is not a name-resolution failure. Every </RESULTS> in the string is replaced, and
	 * on any exception the input is returned unchanged.
	 */
	private String getMoDataAppendedXMLResp(String xmlResponse) {
		try {
			StringBuilder moXml = new StringBuilder();
			StringBuilder moLogs = new StringBuilder();
			ArrayList<String> allIps = null;
			if (allResolvedIps != null) {
				allIps = new ArrayList<String>();
				for (InetAddress inetAddress : allResolvedIps) {
					allIps.add(inetAddress.getHostAddress());
				}
			}
			URL loadedUrl = new URL(url);
			String fqdn = loadedUrl.getHost();
			Util.writeMoConfigXMLData(moXml, fqdn, allIps, (allResolvedIps == null && errorcode != Constants.ERR_NAME_NOT_RESOLVED), moLogs);
			moXml.append("</RESULTS>");
			xmlResponse = xmlResponse.replace("</RESULTS>", moXml);
			if (moLogs.length() != 0) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Logs of Util.writeMoConfigXMLData : " + moLogs.toString());
			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception on getting MoConfig Data : " + e);
		}
		return xmlResponse;
	}

	/**
	 * Returns the value of attr from a tag line, or null when it is absent or empty; e.g. rc on
	 * <RESULTS mid="5" rc="200"> yields 200. A value containing a space or '=' comes back only up
	 * to that character, because the line is split on both.
	 */
	private String processNode(String attr, String line) throws Exception {

		String[] allAttribs = getAttrsAsArray(line);
		for (String oneattrib : allAttribs) {
			if (oneattrib.startsWith(attr + "=")) {
				String[] kvPair = oneattrib.split("=");
				if (kvPair.length > 1 && kvPair[1] != null && !kvPair[1].isEmpty()) {
					return kvPair[1];
				}
			}
		}

		return null;
	}

	/**
	 * Strips <, />, > and double quotes, then splits on single spaces; <RESULTS mid="5" lt="12"/>
	 * gives RESULTS, mid=5 and lt=12.
	 */
	private String[] getAttrsAsArray(String line) {
		line = line.replaceAll("<", "").replaceAll("/>", "").replace("\"", "");
		line = line.replaceAll(">", "");
		return line.split(" ");
	}

	/**
	 * Scans xml line by line and parses the first line that begins with <RESULTS or <DFSR at
	 * column 0. It returns null for null or empty input, when no such line exists, or on any
	 * exception. A root tag that is indented, or shares a line with the XML declaration, is not
	 * found.
	 */
	public String getRootAttribute(String attr, String xml) {
		BufferedReader in = null;
		try {
			if (xml != null && !xml.isEmpty()) {
				in = new BufferedReader(new StringReader(xml));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.startsWith("<RESULTS") || line.startsWith("<DFSR")) {
						EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : getRootAttribute : line :" + line);
						return processNode(attr, line);
					}
				}
				in.close();
			}
			return null;
		} catch (IOException e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttribute IOException " + e);
			return null;
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttribute Exception " + e);
			return null;
		}
	}

}
