/*
 * Runs a Lighthouse audit of one URL for a monitor poll and returns the outcome as a map.
 * startDatacollection copies the config table into instance fields. It then either hands the run
 * to the Playwright queue, when the browser version is above 145, or builds an argument list for a
 * shell script that launches a Node script; on that path getFileName fixes the report path in the
 * shared fileName field. For non-RBM runs the report is zipped and posted as a multipart form, and
 * the XML reply fills dfsFilePath and dfsBlockId. constructXmlResponse turns those fields into the
 * returned map, so the fields carry one run's state from call to call.
 */
package com.calvodex.eum.wpa.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.PuppeteerQueueManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * Both interface entry points, discovery and regular collection, run the same collection path.
 */
public class LightHouseDataCollector implements DiscoveryInterface{
	
	/**
	 * Placeholder defaults; startDatacollection overwrites monitorId and userId from the config on
	 * every run.
	 */
	private String monitorId = "2000";
	private Long userId = 10000L;
	private static final String MOD = "HOMEPAGE";
	private String configUrl = "";
	private String chromeFlags = "\"--headless --disable-gpu\"";
	private String reportOutput = "json";
	/**
	 * Only names in this list survive isValidCategory, so any other value in the category setting
	 * is dropped before --only-categories is built.
	 */
	private ArrayList<String> categories = new ArrayList<String>(){{
		add("accessibility");add("performance");add("best-practices");add("pwa");add("seo");
	}};
	private ArrayList<String> supportedDeviceType = new ArrayList<String>(){{
		add("mobile");add("desktop");add("tablet");
	}};
	
	private String deviceType = "desktop";
	private String resolution = "1024,768";
	private String locale = "en-US";
	private String blockResources = "";
	private String onlyCategories = "";
	private String onlyAudits = "";
	private String skipAudits = "";
	private String headerNames = "";
	private String headerValues = "";
	private String clusterName = "";
	private String fileName = "";
	private String dfsFilePath;
	private String dfsBlockId;
	/**
	 * Joins the arguments in constructAndExecuteCommand before they are split apart again, and
	 * separates the header names and values that contructHeadersInJson pairs up by index.
	 */
	private static final String DELIMETER = "_sep_";
	private static final String LIGHTHOUSE = "lighthouse";
	/**
	 * Locales that checkLocale accepts as they stand; matching is exact and case-sensitive, and
	 * anything else becomes en-US.
	 */
	private static final Set<String> LIGHTHOUSE_LOCALES = new HashSet<>(Arrays.asList(
			"en-US", "en", "en-AU", "en-GB", "en-IE", "en-SG", "en-ZA", "en-IN",
			"ar-XB", "ar", "bg", "ca", "cs", "da", "de", "el",
			"en-XA", "en-XL",
			"es", "es-419", "es-AR", "es-BO", "es-BZ", "es-CL", "es-CO", "es-CR", "es-CU", "es-DO", "es-EC", "es-GT", "es-HN", "es-MX", "es-NI", "es-PA", "es-PE", "es-PR", "es-PY", "es-SV", "es-BR", "es-US", "es-UY", "es-VE",
			"fi", "fil", "fr",
			"he", "hi", "hr", "hu",
			"gsw",
			"id", "in", "it", "iw",
			"ja", "ko",
			"lt", "lv",
			"mo",
			"nl", "nb", "no",
			"pl", "pt", "pt-PT",
			"ro", "ru",
			"sk", "sl", "sr", "sr-Latn", "sv",
			"ta", "te", "th", "tl", "tr",
			"uk",
			"vi",
			"zh", "zh-HK", "zh-TW"
	));
	public static final String LOG_MODULE = "HOMEPAGE";
	/**
	 * Both script paths are resolved once, at class load, from the eum.home system property.
	 */
	public static final String SHELL_SCRIPT = System.getProperty("eum.home")+File.separator+"site24x7scripts"+File.separator+"lighthouse.sh";
	public static final String NODEJS_SCRIPT = System.getProperty("eum.home")+File.separator+"screenshot"+File.separator+"lighthouse.mjs";
	/**
	 * Stored in milliseconds after startDatacollection; the config supplies it in seconds.
	 */
	private int browserLaunchTimeout = 30000;
	private int browserVersion = 101;
	private String idcLocUrl = "https://www.collector.example/app/receivemultipartdata";
	private String headernames = "";
	private String headervalues = "";
	private String useragent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/113.0.0.0 Safari/537.36 Site24x7";
	private String basicAuthUsername="";
	private String basicAuthPassword="";
	private String collectionTime = "-1";
	private String loglevel ="error";
	private String url = null;
	private String locationId = "-1";
	/**
	 * Passed to the script as --timeout; the shown methods keep it at 30.
	 */
	private int timeout = 30;
	private boolean isRBM = false;
	/**
	 * Overridden only by the ignoreTrust config key; Util.getBooleanValue receives this default
	 * for an empty or unparsable value.
	 */
	private boolean ignoreTrust=Boolean.TRUE;
	private int cmdTimeout = 35000;
	private String userDirectoryPath="";


	@Override
	public HashMap startDatacollection(Hashtable config) {
		// The mid and ct keys must be present, because toString runs on them before any try block.
		monitorId = config.get("mid").toString();
		collectionTime = config.get("ct").toString();
		// A missing uid yields 10000; storeFileInDfs posts the report only when this is above
		// zero.
		userId = Long.parseLong(Util.getProperty(config, "uid", "10000"));
		url = (String)config.get("a");
		reportOutput = Util.getProperty(config, "output", "json");
		isRBM = Boolean.parseBoolean(Util.getProperty(config, "isRBM", "false"));
		// The config value is in seconds, and cmdTimeout is taken before the conversion. Example:
		// timeout 30 gives cmdTimeout (30+5)*1000 = 35000 ms and browserLaunchTimeout 30000 ms, so
		// the command gets five seconds more than the browser launch.
		browserLaunchTimeout = Integer.parseInt(Util.getProperty(config, "timeout", "30"));
		cmdTimeout = (browserLaunchTimeout+5)*1000;
		browserLaunchTimeout = browserLaunchTimeout*1000;
		// RBM runs ignore any configured user agent and send the fixed short one.
		if(isRBM)
		{
			useragent="Site24x7";
		}else {
			useragent = Util.getProperty(config, "ua", useragent);
		}
		deviceType = Util.getProperty(config, "device", "desktop");
		headerNames = Util.getProperty(config, "hn", "");
		headerValues = Util.getProperty(config, "hv", "");
		// The validated locale is written back into config so that the Playwright flow, which
		// reads the table, gets the same value as the Node command.
		locale = Util.getProperty(config, "locale", "en-US");
		locale = checkLocale(locale);
		config.put("locale", locale);
		loglevel = Util.getProperty(config, "loglevel", "error");
		blockResources = Util.getProperty(config, "blockDomains", "");
		onlyCategories = Util.getProperty(config, "category", "").trim();
		skipAudits = Util.getProperty(config, "skipAudits", "");
		onlyAudits = Util.getProperty(config, "onlyAudits", "");
		clusterName = Util.getProperty(config, "s247CN", "");
		basicAuthUsername = Util.getProperty(config, "un", basicAuthUsername);
		basicAuthPassword = Util.getProperty(config, "ps", basicAuthPassword);
		// Read from the same hn and hv keys as headerNames and headerValues; the lowercase pair
		// feeds getCommand and the camelCase pair feeds contructHeadersInJson.
		headernames = Util.getProperty(config, "hn", headernames);
		headervalues = Util.getProperty(config, "hv", headervalues);
		resolution = Util.getProperty(config, "resolution", resolution);
		ignoreTrust = Util.getBooleanValue(Util.getProperty(config, "ignoreTrust", ""), ignoreTrust);
		
		// Ends with a separator because getCommand passes it as --scrshtpath and
		// startNodeDataCollection appends a profile directory name to it.
		userDirectoryPath=System.getProperty("eum.home")+File.separator+"screenshot"+File.separator+"lighthouse"+File.separator;
		File userDirectory = new File(userDirectoryPath);
		userDirectory.mkdirs();
		String idcLocUrl = Util.getProperty(config, "postUrl","collector.example");
		if (!idcLocUrl.startsWith("http")) {
			idcLocUrl = "https://" + Util.getProperty(config, "postUrl",
					"collector.example") + "/app/receivemultipartdata";
		}else {
			idcLocUrl = Util.getProperty(config, "postUrl",
					"collector.example") + "/app/receivemultipartdata";
		}
		String apiKey = Util.getProperty(config, "api", "");
		locationId = Util.getProperty(config, "locid", "");
		// An unparsable or missing bv falls back to 101, which keeps the run on the local Node
		// script.
		browserVersion = Util.parseInt(Util.getProperty(config, "bv", String.valueOf(101)), 101);
		// newer browser versions run Lighthouse through the Playwright queue instead of the local node script
		boolean usePlaywrightLighthouse = browserVersion > 145;
		EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse : browserVersion=" + browserVersion + " usePlaywright=" + usePlaywrightLighthouse);
		// Failures in either runner are only logged, and the upload and response steps still run.
		// Both check the report file on disk, so a failed run ends with availability 0, or with an
		// empty map for RBM.
		try {
			// Any exception thrown here skips both runners and lands in the same catch.
			RBMUtility.checkUnsupportedConfiguration(config);
			if (usePlaywrightLighthouse) {
				startPlaywrightDataCollection(config);
			} else {
				startPuppeteerDataCollection();
			}
		} catch (Exception e) {
			EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse : Exception during data collection="
					+ Util.getStackTrace(e));
		}

		// RBM runs skip the upload; their caller receives the report path from
		// constructXmlResponse instead.
		if(!isRBM)
		{
			try {
				// Has its own try so that a failure while logging cannot prevent the upload that
				// follows.
				File reportFile = fileName != null && !fileName.trim().isEmpty() ? new File(fileName) : null;
				EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse : Pre-DFS upload output check -> fileName="
						+ fileName + ", exists=" + (reportFile != null && reportFile.exists()) + ", size="
						+ (reportFile != null && reportFile.exists() ? reportFile.length() : -1) + ", idcLocUrl="
						+ idcLocUrl + ", reportOutput=" + reportOutput);
			} catch(Exception preDfsLogEx) {
				EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse : Exception while logging pre-DFS output="
						+ Util.getStackTrace(preDfsLogEx));
			}
			storeFileInDfs(apiKey, locationId, idcLocUrl);
		}
		// Built after the upload because the availability flag and the DFS fields come from
		// setDFSDetails.
		return constructXmlResponse();
	}

	/**
	 * Trims before the lookup, so "de " returns "de"; null, blank and unlisted values such as
	 * "de-DE" all return "en-US".
	 */
	private String checkLocale(String locale) {
		if(locale==null || locale.trim().isEmpty()) {
			return "en-US";
		}
		String trimmed = locale.trim();
		if(LIGHTHOUSE_LOCALES.contains(trimmed)) {
			return trimmed;
		}
		return "en-US";
	}

	private void startPuppeteerDataCollection() throws Exception {
		startNodeDataCollection(NODEJS_SCRIPT, "puppeteer");
	}

	/**
	 * Tags the config as a Lighthouse job and resolves a queue timeout in seconds. It tries t
	 * first, then dctimeout, converting dctimeout from milliseconds when it exceeds 1000. Example:
	 * no t and dctimeout 60000 gives 60; dctimeout 20 is raised to the 30-second floor; neither
	 * key gives 440. The result is written back under both keys.
	 */
	private void startPlaywrightDataCollection(Hashtable config) throws Exception {
		config.put("mt", "LIGHTHOUSE");
		config.put("startTime", String.valueOf(System.currentTimeMillis()));
		int queueTimeoutSec = Util.parseInt(Util.getProperty(config, "t", null), -1);
		if (queueTimeoutSec <= 0) {
			int dcTimeoutRaw = Util.parseInt(Util.getProperty(config, "dctimeout", null), -1);
			if (dcTimeoutRaw > 0) {
				queueTimeoutSec = dcTimeoutRaw > 1000 ? (dcTimeoutRaw / 1000) : dcTimeoutRaw;
			}
		}
		if (queueTimeoutSec <= 0) {
			queueTimeoutSec = 440;
		}
		if (queueTimeoutSec < 30) {
			queueTimeoutSec = 30;
		}
		config.put("t", String.valueOf(queueTimeoutSec));
		config.put("dctimeout", String.valueOf(queueTimeoutSec));
		EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse : Routing via Playwright website docker with queueTimeoutSec=" + queueTimeoutSec + " bv=" + browserVersion + " dctimeout=" + Util.getProperty(config, "dctimeout", "NA"));
		Map response = PuppeteerQueueManager.getInstance().startPlaywrightLighthouseDataCollection(config);
		if (response == null) {
			throw new Exception("Playwright LIGHTHOUSE website flow returned null response. queueTimeoutSec=" + queueTimeoutSec);
		}
		// The key is read with this exact spelling. A non-blank path becomes fileName, which the
		// upload and response steps then use; otherwise the error code is taken from either
		// spelling of its key and the run fails.
		Object lighthouseFileObj = response.get("lighthouseFilname");
		if (lighthouseFileObj != null && !lighthouseFileObj.toString().trim().isEmpty()) {
			fileName = lighthouseFileObj.toString();
			EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse : Playwright report file path=" + fileName);
			return;
		}
		Object errorCodeObj = response.get("errorCode") != null ? response.get("errorCode") : response.get("errorcode");
		throw new Exception("Playwright LIGHTHOUSE website flow did not return lighthouse file path. errorCode=" + errorCodeObj + ", response=" + response);
	}

	/**
	 * Runs the shell wrapper with cmdTimeout as the limit, and a null process is turned into an
	 * exception for startDatacollection to log. After a run, the per-run profile directory under
	 * userDirectoryPath is removed; its name is matched literally, including its spelling, and a
	 * deletion failure is only logged.
	 */
	private void startNodeDataCollection(String nodeScript, String runnerName) throws Exception {
		CmdExecutor cmdExe=new CmdExecutor(getCommand(nodeScript).toArray(new String[0]), true, monitorId,cmdTimeout,Boolean.TRUE);
		cmdExe.useBashScript();
		CMDProcess cmdProcess= cmdExe.executeTask();
		if(cmdProcess==null)
		{
			throw new Exception("Command Execution failed for " + runnerName + " lighthouse");
		}
		try
		{
			String directoryName = userDirectoryPath+"ligthouse_"+monitorId+"_"+collectionTime;
			File directory = new File(directoryName);
			Util.deleteDirectory(directory);
			EUMLog.log(LOG_MODULE,"deleted lighthouse profile="+directoryName);
		}catch (Exception e) {
			EUMLog.log(LOG_MODULE,"Exception while deleting directory="+Util.getStackTrace(e));
		}
	}
	
	/**
	 * Emits the shell script, the Node script and then flag/value pairs, each value as its own
	 * argument. Building the list has side effects: isValidCategory may rewrite onlyCategories,
	 * getFileName sets fileName, and a mobile device overwrites the resolution field.
	 */
	private LinkedList<String> getCommand(String nodeScript) {
		LinkedList<String> command = new LinkedList<>();
		command.add(SHELL_SCRIPT); command.add(nodeScript);
		command.add("--launchtimeout"); command.add(String.valueOf(browserLaunchTimeout));
		command.add("--locId"); command.add(locationId);
		command.add("--mid"); command.add(monitorId);
		command.add("--ct"); command.add(collectionTime);
		command.add("--locale"); command.add(locale);
		command.add("--url");command.add(url);
		command.add("--timeout");command.add(String.valueOf(timeout));
		command.add("--scrshtpath");command.add(userDirectoryPath);
		command.add("--headernames");command.add(headernames);
		command.add("--headervalues");command.add(headervalues);
		command.add("--useragent");command.add(useragent);
		command.add("--ignoretrust");command.add(String.valueOf(ignoreTrust));
		command.add("--device");command.add(deviceType);
		command.add("--loglevel");command.add(loglevel);
		// Skipped when no configured category survives filtering, so the script then runs every
		// category.
		if (!onlyCategories.isEmpty() && isValidCategory()) {
			command.add("--only-categories"); command.add(onlyCategories);
		}
		if (!skipAudits.isEmpty()) {
			command.add("--skip-audits"); command.add(skipAudits);
		}
		if (!blockResources.isEmpty()) {
			command.add("--blocked-url-patterns"); command.add(blockResources.trim());
		}
		if (!onlyAudits.isEmpty()) {
			command.add("--only-audits"); command.add(onlyAudits.trim());
		}
		command.add("--output"); command.add(reportOutput.trim());
		// getFileName runs here, so on this path fileName is set only once the command is being
		// built.
		command.add("--output-path"); command.add(getFileName());
		command.add("--resolution");
		
		// Mobile always uses 390,844, whatever resolution was configured; other device types keep
		// the config value or the 1024,768 default.
		if(deviceType.equals("mobile")) {
			resolution = "390,844";
		}
		command.add(resolution);
		// Credentials are sent only with a non-empty user name, and a null password goes out as an
		// empty argument.
		if (basicAuthUsername != null && !basicAuthUsername.isEmpty()) {
			command.add("--user");
			command.add(basicAuthUsername);
			command.add("--pass");
			command.add(basicAuthPassword == null ? "" : basicAuthPassword);
		}
		return command;
	}
	
	
	/**
	 * For non-RBM runs, the placeholders in the XML template are replaced with escaped values, and
	 * the DFS fields are also returned as plain entries; availability is 1 when the report reached
	 * the file store (a block id came back). For RBM runs, the map holds the report
	 * path only when that file exists and is non-empty, otherwise the map is empty.
	 */
	private HashMap constructXmlResponse() {
		HashMap responseMap=new HashMap();
		if(!isRBM) {
		// availability is fixed here from whether setDFSDetails stored a block id. Each
		// placeholder token is distinct, so each findReplace below fills exactly one attribute
		// with an XML-escaped value.
		String xmlresponse="<?xml version=\"1.0\" standalone=\"no\"?>\n<DC mid=\"URLID_VALUE\" ct=\"COLL_TIME\" locid=\"LOCATION_ID\" availability=\"" + (dfsBlockId != null ? 1 : 0) + "\" dfsBlockId=\"DFS_BLOCK_ID\" dfsFilePath=\"DFS_FILE_PATH\" >\n</DC>" ;
			xmlresponse = Util.findReplace(xmlresponse,"URLID_VALUE",
					Util.escapeXML(""+monitorId));
			xmlresponse = Util.findReplace(xmlresponse,"COLL_TIME",
					Util.escapeXML(collectionTime));
			xmlresponse = Util.findReplace(xmlresponse,"LOCATION_ID",
					Util.escapeXML(locationId));
			xmlresponse = Util.findReplace(xmlresponse,"DFS_BLOCK_ID",
					Util.escapeXML(dfsBlockId));
			xmlresponse = Util.findReplace(xmlresponse,"DFS_FILE_PATH",
					Util.escapeXML(dfsFilePath));
			responseMap.put("dfsBlockId", dfsBlockId);
			responseMap.put("dfsFilePath", dfsFilePath);
			responseMap.put("xmlResponse", xmlresponse);
			EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "Final xmlresponse" +responseMap);
		}else {
			EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "fileName"  +fileName);
			// For a failed run fileName may be empty; File("") does not exist, so the map stays
			// empty.
			File f = new File(fileName);
			if(f.exists() && f.length() > 0){
				EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "fileexists----->"+fileName);
				responseMap.put("lighthouseFilname", fileName);
			}					
		}
		return responseMap;
	}
	
	/**
	 * Zips the report, posts it with monitor metadata as a multipart form, and hands the XML reply
	 * to setDFSDetails. The finally block deletes whatever f points to at that moment, the report
	 * or the zip, but only when its canonical path lies under the Lighthouse report directory.
	 */
	private void storeFileInDfs(String apiKey, String locationId, String idcLocUrl) {
		EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "Going to storeFileInDFS  , userid="+userId+", monitorid="+monitorId+"locationId="+locationId+" , filePath="+fileName+" , collectionTime="+collectionTime);
		Hashtable dfsData = new Hashtable();
		File f=null;
		HttpClientInterface con = null;
		try {
			// Seven fixed form fields at indexes 0 to 6; a probe agent adds FROM_POLLER at index
			// 7.
			int size = 7;
			if (ObjectHolder.isProbe()) {
				size = size + 1;
			}
			f=new File(fileName);				
			// A missing or empty report skips the zip and the post, so the DFS fields stay unset
			// and availability is 0.
			if (f.exists() && f.length() > 0) {
				ArrayList<String> fileNames = new ArrayList<String>();
				fileNames.add(fileName);
				String zipFileName = Constants.EUM_DIR_FILEOBJ.getCanonicalPath()+File.separator+"temp"+File.separator+"lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".zip";
				// When zipping fails nothing is posted; the raw report is deleted only after a
				// successful zip.
				if (Util.createZipFile(fileNames, zipFileName)) {
					try {
						if(f!=null && f.getCanonicalPath().startsWith(Constants.LIGHTHOUSE_JSON_DIRECTORY))
							f.delete();
					} catch(Exception e) {
						EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "Exception while deleting json file="+Util.getStackTrace(e));
					}
					// From here f is the zip, so the finally-block cleanup applies to the zip
					// rather than the report.
					f = new File(zipFileName);
					EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" + ",File Dets-->absPath="+f.getAbsolutePath()+", name="+f.getName()+" , path="+f.getPath()+" , LEN="+f.length()+" , ToStr="+f.toString()+", exists="+f.exists()+", parentFile="+f.getParentFile()+",absFile="+f.getAbsoluteFile()+" , URI="+f.toURI()+" , URL="+f.toURL());
		
					if(userId > 0) {
						EUMLog.log(LOG_MODULE, "["+monitorId+"] :LightHouse : " +"entering else part");
						NVPair formelements[]= new NVPair[size];
						formelements[0] = new NVPair("APIKEY", apiKey);
						formelements[1] = new NVPair("USERID", String.valueOf(userId));
						formelements[2] = new NVPair("MONITORID", ""+monitorId);
						formelements[3] = new NVPair("LOCATIONID", ""+locationId);
						formelements[4] = new NVPair("COLL_TIME", ""+collectionTime);
						formelements[5] = new NVPair("mType","LIGHTHOUSE");
						formelements[6] = new NVPair("DFS_FILE_TTL", String.valueOf(1));
						if (ObjectHolder.isProbe()) {
							formelements[7] = new NVPair("FROM_POLLER", "TRUE");
						}
						
						MultipartNVPair multipart[] = new MultipartNVPair[1];
						multipart[0] = new MultipartNVPair("ZIP_FILE", f);
						con=new HttpConnection5(idcLocUrl);
						con.setSOTimeOut(120);
						con.setTimeout(30000L);
						// The same context name is passed to shutdown in the finally block to
						// release this connection.
						con.setContext("default");
						NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
						NVPair customClusterName = new NVPair("s247cn", clusterName);
						NVPair headers[] = {nocacheNVpair,customClusterName};
						EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" + " just before posting -->LocUrl="+idcLocUrl+", formelements="+formelements+",headers="+headers+"multipart = "+multipart[0]);
						// the API key element is left out of the log
						EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" + " just before posting formelements -->"+formelements[1]+", "+formelements[2]+", "+formelements[3]+", "+formelements[4]);
						Response rsp = null;
						rsp=con.PostMultipart(idcLocUrl, formelements ,multipart, headers);
						EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "  Response = "+rsp);
		
						String xmlResp;
						if(rsp!=null)
						{
							byte wbresponse[]=rsp.getData();
							if(wbresponse!=null){
								EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :"+ " RECVD="+wbresponse+", STR="+rsp.toString());
								// Decoded with the platform default charset, because no charset is
								// given.
								xmlResp = new String(wbresponse);
								EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" + " STRNG RESP from ReceiveMultiPartServlet ="+xmlResp);
			
								if(xmlResp!=null && wbresponse!=null)
								{
									xmlResp = new String(wbresponse);
									EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" + "STRNG RESP from ReceiveMultiPartServlet ="+xmlResp+"\n. So Returned Back in getDFSDetails");
									// Only a non-null body reaches the parser; a null response or
									// empty data leaves the DFS fields as they were.
									setDFSDetails(xmlResp);
								}
							}
						}
					}
		}
		}
		}catch (Exception e) {
			EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "Exception while storeHtmlResponseInDFS="+e);
			EUMLog.log(LOG_MODULE, Util.getStackTrace(e));
		}finally {
			try {
				if(f!=null && f.exists() && f.getCanonicalPath().startsWith(Constants.LIGHTHOUSE_JSON_DIRECTORY))
					f.delete();
			} catch(Exception e) {
				EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "Exception while deleting file="+Util.getStackTrace(e));
			}
		
			try {
				if(con!=null)
					con.shutdown("default");
			} catch(Exception e) {
				EUMLog.log(LOG_MODULE, "["+monitorId+"_" + collectionTime + "] :LightHouse :" +  "Exception while Closing Connection. Exp="+Util.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Requires the reply to begin exactly with "<?xml"; leading whitespace makes it fail the
	 * check. A root without a "failed" attribute counts as success, and dfsfp and dfsbid are
	 * copied independently, so a reply carrying only one sets only that field. Parse errors are
	 * logged and leave both fields unchanged.
	 */
	private void setDFSDetails(String xmlResp) {
		try {
			if (xmlResp == null)
				return;
			if (!xmlResp.startsWith("<?xml")) {
				EUMLog.log(LOG_MODULE, "<?xml tag is not present in reponse=" + xmlResp+"\n. So Returned Back in getDFSDetails");
				return;
			}
			XMLDataReader x=new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes())); 
		
			XMLNode rootnode=x.getRootNode();
			
			String monitorid = ""+rootnode.getAttribute("mid");
			
			if(rootnode.getAttribute("failed") == null){
				if(rootnode.getAttribute("dfsfp")!=null){
					dfsFilePath=rootnode.getAttribute("dfsfp").toString();
				}
				if(rootnode.getAttribute("dfsbid")!=null){
					dfsBlockId=rootnode.getAttribute("dfsbid").toString();
				}
				EUMLog.log(LOG_MODULE,"dfsFilePath="+dfsFilePath+", dfsBlockId="+dfsBlockId);
			}else{
				// saving the file failed 
				Object reason = rootnode.getAttribute("failed_reason");
				if(reason!=null){
					EUMLog.log(LOG_MODULE,monitorid + " :File saving Failed. Reason=" + reason);
				}
			}			
		}catch(Exception e){
			EUMLog.log(LOG_MODULE,"Exception while parsing dfs details="+Util.getStackTrace(e));
		}
	}
	
	/**
	 * Builds the command as one string of --flag=value parts, each followed by the separator, then
	 * splits it into the argument array. A value that itself contains the separator text therefore
	 * becomes several arguments.
	 */
	private void constructAndExecuteCommand() {

		StringBuilder commandLine  = new StringBuilder();
		String lightHouseParams = System.getProperty("eum.home")+File.separator+"site24x7scripts"+File.separator+"lighthouse.sh";
		commandLine.append(lightHouseParams).append(DELIMETER);
		commandLine.append(configUrl).append(DELIMETER);
		commandLine.append("--chrome-flags=").append(chromeFlags).append(DELIMETER);
		commandLine.append("--max-wait-for-load=").append(browserLaunchTimeout).append(DELIMETER);		
		// Extra headers are added only when both the name and value lists are non-empty; the JSON
		// holds only the pairs that contructHeadersInJson keeps.
		if(!headerNames.isEmpty() && !headerValues.isEmpty()) {
			commandLine.append("--extra-headers=").append(contructHeadersInJson()).append(DELIMETER);
		}
		if(!locale.isEmpty()) {
			commandLine.append("--locale=").append(locale).append(DELIMETER);
		}
		if (!deviceType.isEmpty()) {
			commandLine.append("--device=").append(deviceType).append(DELIMETER);
		} 
		if (!onlyCategories.isEmpty() && isValidCategory()) {
			commandLine.append("--only-categories=").append(onlyCategories).append(DELIMETER);
		}

		if(!skipAudits.isEmpty()) {
			commandLine.append("--skip-audits=").append(skipAudits).append(DELIMETER);
		}

		if(!onlyAudits.isEmpty()) {
			commandLine.append("--only-audits=").append(onlyAudits).append(DELIMETER);
		}

		if(!blockResources.isEmpty()) {
			// The patterns are wrapped in literal quote characters inside a single argument.
			commandLine.append("--blocked-url-patterns=\"").append(blockResources.trim()).append("\"").append(DELIMETER);
		}
		
		commandLine.append("--output=").append(reportOutput).append(DELIMETER);
		commandLine.append("--output-path=").append(getFileName()).append(DELIMETER);

		// String.split drops trailing empty strings, so the separator after the last part adds no
		// empty argument.
		String[] parameters = commandLine.toString().split(DELIMETER);
		EUMLog.log(LOG_MODULE,monitorId+"_"+collectionTime+": Final lightouse params :=====>"+parameters);
		CmdExecutor executeLighthouse = new CmdExecutor(parameters,false);
		executeLighthouse.executeTask();
	}

	/**
	 * Keeps the comma-separated tokens found in categories and rewrites onlyCategories to them,
	 * returning whether any survived. Tokens are not trimmed and matching is case-sensitive.
	 * Example: "seo,foo,performance" becomes "seo,performance" and returns true; "seo,
	 * performance" keeps only "seo"; "foo" returns false and leaves onlyCategories unchanged.
	 */
	private boolean isValidCategory() {
		String[] values = onlyCategories.trim().split(",");
		String temp = "";
		for(String val : values) {
			if(!val.isEmpty() && categories.contains(val)) {
				temp += val+",";
			}
		}
		if(!temp.isEmpty() ) {
			onlyCategories = temp.substring(0, temp.length() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Pairs names and values by position after splitting both on the separator. Names without a
	 * matching value, and pairs where either side is blank, are skipped. Example: names "A_sep_B"
	 * with values "1" gives {"A":"1"}.
	 */
	private String contructHeadersInJson() {

		JSONObject headersObject = new JSONObject();
		String[] headertokens = headerNames.split("_sep_");
		String[] valuetokens = headerValues.split("_sep_");
		String headername = "";
		String headervalue = "";



		for (int i = 0; i < headertokens.length; i++) {
			headername = headertokens[i];
			if (i < valuetokens.length) {
				headervalue = valuetokens[i];
				if (headername != null && headervalue != null
						&& headername.trim().length() > 0
						&& headervalue.trim().length() > 0) {
					headersObject.put(headername, headervalue);


				}
			}
		}		
		return headersObject.toString();
	}

	private String getFileName() {
		// Resets to the directory on every call so repeated calls do not keep appending names.
		fileName = Constants.LIGHTHOUSE_JSON_DIRECTORY;
		// The extension follows reportOutput, compared case-sensitively, and any unlisted value
		// gets .json. Example: monitor 123, location 5, time 1700 and output html give
		// lighthouse_123_5_1700.html.
		if(reportOutput.equals("json")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".json";
		}else if (reportOutput.equals("html")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".html";
		}else if (reportOutput.equals("csv")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".csv";
		}else if (reportOutput.equals("xlsx")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".xlsx";
		}else if (reportOutput.equals("audit")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".audit";
		}else if (reportOutput.equals("domhtml")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".domhtml";
		}else if (reportOutput.equals("console")) {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".console";
		}else {
			fileName += "lighthouse_"+monitorId+"_"+locationId+"_"+collectionTime+".json";
		}
	
		return fileName;
	}

	/**
	 * A new monitor's first poll (discovery) is an ordinary data collection.
	 */
	@Override
	public HashMap discover(Hashtable config) {
		return startDatacollection(config);
	}

}
