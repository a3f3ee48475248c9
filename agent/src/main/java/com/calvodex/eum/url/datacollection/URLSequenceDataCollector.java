/*
 * Runs a multi-step monitor sequence and reports the combined result as one XML document.
 * setProperties turns the config into fields, a shared property table and one Hashtable per step.
 * doDataCollection then runs each step in order through a URL, gRPC or WebSocket collector chosen
 * by the step's stepType, and carries parameters extracted from each response into later steps.
 * Each step's urlSeverity decides whether a failure stops the run. Queued HTML responses are
 * zipped and uploaded after the loop, and getResponseInXml then joins the per-step XML fragments
 * and the upload ids under one RESULTS element. Per-run lists and flags are only ever added to or
 * ANDed here, so one instance serves one run.
 */
package com.calvodex.eum.url.datacollection;

import com.google.gson.Gson;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.grpc.datacollection.GRPCDataCollector;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.wsdatacollection.WebSocketURLDataCollector;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.TimerUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A DiscoveryInterface implementation: discover and startDatacollection share one path, and
 * discover only adds a discovery flag to the RESULTS element.
 */
public class URLSequenceDataCollector implements DiscoveryInterface 
{
	private static Logger logger = Logger.getLogger("URL");
	
	/**
	 * Status codes compared with the currentstatus and locStatus config values; in finally a
	 * status of 0 removes the sendHeaders flag from the result.
	 */
	public static final int AVAILABLE = 1;
	public static final int UNAVAILABLE = 0;
	boolean remoteAgent = Boolean.FALSE;
	private String idcLocUrl = "http://www.site24x7.com/app/receivemultipartdata";
	private String postUrl = "www.site24x7.com";
	private String userid = "";
	private String apiKey = "";
    private String clusterName = "";
    private String headernames = "";
    private String headervalues = "";
	private String useragent = "Site24x7";
	private boolean isProxyRequired = Boolean.FALSE;
	private String proxyHost = "";
	private int proxyPort  =  80;
	private String proxyUsername = "";
	private String proxyPassword = "";
	private String basicAuthUsername = "";
	private String basicAuthPassword = "";
	private String context = "urlsequence";
	private String monitorid = "-1";
	private long lastUpdatedTime = -1;
	private String locid = "-1";
	private String userroles = "FREEUSER";
	private boolean printlogs = Boolean.FALSE;
	private boolean retry = Boolean.FALSE;
	private int retryDelay = 5;
	private String clientToUse = "4";
	private String headersDelimitter = "_sep_";
	private String collectionTime = "";
	private String xmlresponse = "";
	private String monitortype = "URL-SEQ";
	/**
	 * Built in setProperties from every "$name=value" token in each step's query string, handed by
	 * reference to each step, and replaced by the URL collector's dynamic props after each URL
	 * step.
	 */
	private HashMap<String, String> dynamicparams = new HashMap<>();
	/**
	 * Values extracted from the previous step's response, substituted as ${name} into the next
	 * step's string properties before it runs; starts empty, so the first step gets no
	 * substitution.
	 */
	private HashMap<String, String> responseParams = new HashMap<>();
	/**
	 * Keys copied into every step table with putAll just before the step runs, so a step key with
	 * the same name is overwritten by the shared value.
	 */
	private Hashtable<String, String> commonprops = new Hashtable<String, String>();
	/**
	 * One Hashtable per step in execution order; doDataCollection mutates these tables in place.
	 */
	private ArrayList seqRequestDetails = new ArrayList<>();
	private int currentstatus = AVAILABLE;
	private int locCurrentStatus = AVAILABLE;
	private boolean isMoConfigNeeded = Boolean.FALSE;
	private HashMap responseprops = new HashMap<>();
	/**
	 * One response map per executed step, in the same order as seqRequestDetails, so index k of
	 * both refers to the same step; finally relies on that to look up the last executed request.
	 */
	private ArrayList seqResponseDetails = new ArrayList<>();
	private boolean storeHtmlResp = Boolean.FALSE;
	private boolean screenshotDC = Boolean.FALSE;
	private boolean recheckScreenShotDC = Boolean.FALSE;
	private boolean isDiscovery = false;
	private boolean isSSLScreenshotRecheck = Boolean.FALSE;
	/**
	 * Holds the configured limit plus 2000 ms; with no "dctimeout" it becomes -1 + 2000 = 1999,
	 * which fails the "> 2000" test in the step loop, so the run has no time limit.
	 */
	private long dcTimeout = -1;

	//Poll Now Variables
	private LinkedList<Pair<String, byte[]>> filesToUpload = null;
	/**
	 * Set from the upload response in zipFilesAndUploadToDFS and spliced into the last step's XML
	 * by getResponseInXml; both stay null when nothing was uploaded.
	 */
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	private boolean isPollNow;
	private boolean isTraceRouteRequired = Boolean.FALSE;
	private String pollNowActions = null;
	/**
	 * -1 means unset; step failures set 0 or 1, and finally may derive it from stepsSeverities
	 * when only a non-stopping failure was recorded.
	 */
	private int finalSeverity = -1;
	/**
	 * Set in setProperties when any step has a content, regex, schema or "pn" check, then ANDed
	 * with storeHtmlResp.
	 */
	private boolean addResponseToUploadFileList = false;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes of queued compressed responses; outside poll now, the
	 * oldest entries are dropped once the total goes past this.
	 */
	private long responseQueueCapacity = 10 * 1024 * 1024;	// 10MB
	/**
	 * AND of every executed step's availability; one unavailable step makes the whole result "0".
	 */
	private boolean isAvailable = Boolean.TRUE;
	/**
	 * Index of the first step that failed while configured to continue (urlSeverity 2); -1 when
	 * none did.
	 */
	private int firstFailedStep = -1;
	/**
	 * Alert severities of URL steps with urlSeverity 0 or 2, reduced to the highest one in
	 * finally.
	 */
	private Set<Constants.SEVERITIES> stepsSeverities = new HashSet<Constants.SEVERITIES>();
	
	/**
	 * Renames every "<DC" and "</DC>" in a gRPC or WebSocket step's XML so its element matches URL
	 * steps, then strips any byte-order mark and every XML declaration so the fragment can sit
	 * inside RESULTS. The result is stored as UrlXmlresponse on the same map, which is returned; a
	 * null map or one without xmlResponse passes through unchanged.
	 */
	private HashMap replaceDCNodeByUrl(HashMap stepresponseprops){
		if(stepresponseprops != null && stepresponseprops.get("xmlResponse")!=null){
			String xmlResp=(String)stepresponseprops.get("xmlResponse");
			String updatedXmlResp=xmlResp.replace("<DC", "<Url").replace("</DC>", "</Url>");
			updatedXmlResp=updatedXmlResp.replace("\uFEFF","").replaceAll("<\\?xml[^>]*\\?>","");
			stepresponseprops.put("UrlXmlresponse",updatedXmlResp);
		}
		return stepresponseprops;
	}
	
	/**
	 * Must run after doDataCollection, since the XML and the availability both come from state
	 * that the step loop fills.
	 */
	public void getResponseProps() {
		getResponseInXml();
		responseprops.put("xmlResponse", xmlresponse);
		responseprops.put("availability", isAvailable ? "1" : "0");
	}

	/**
	 * Builds the RESULTS document into xmlresponse from the monitor fields and every step map that
	 * carries UrlXmlresponse; steps without it are left out. The severity attribute needs both
	 * finalSeverity and firstFailedStep set, so a run stopped by a urlSeverity 0 failure
	 * (firstFailedStep stays -1) reports no severity.
	 */
	public void getResponseInXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<RESULTS");
		sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
		sb.append(" locid=\"").append(String.valueOf(locid)).append("\"");
		sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
		sb.append(" pollNow=\"").append( String.valueOf( isPollNow ) ).append( "\"" );
		if (finalSeverity != -1 && firstFailedStep != -1) {
			sb.append(" severity=\"").append(String.valueOf(finalSeverity)).append("\"");
		}
		if(isDiscovery){
            sb.append(" discovery=\"true\"");
        }
		sb.append(">");
		
		int respSize=seqResponseDetails.size();
		// Absent when finally removed it (HTML storing off or a status of 0), so headers are then
		// left out.
		boolean sendHeaders = (Boolean) responseprops.getOrDefault("sendHeaders", false);
		for(int i=0; i < respSize; i++)
		{
			HashMap stepResponseMap=(HashMap) seqResponseDetails.get(i);
			
			if(stepResponseMap.get("UrlXmlresponse")!=null)
			{
				String stepResponse=(String) stepResponseMap.get("UrlXmlresponse");

				// Upload ids go only into the last fragment, by replacing every " mid=" in it: `
				// mid="7"` becomes ` dfsfp="p" dfsbid="b" mid="7"`.
				if (i == respSize - 1 && (dfsFilePath != null && dfsBlockId != null)) {
					StringBuilder dfsInfo = new StringBuilder(" dfsfp=\"").append(dfsFilePath)
														.append("\" dfsbid=\"").append(dfsBlockId).append("\" mid=");
					stepResponse = stepResponse.replace(" mid=", dfsInfo);
				}
				
				if (sendHeaders) {
					// Fills only empty header attributes; a fragment that already has header text
					// is left as is.
					stepResponse=stepResponse.replace("requestHeaders=\"\"", "requestHeaders=\""+(String)stepResponseMap.get("requestHeaders")+"\"");
					stepResponse=stepResponse.replace("responseHeaders=\"\"", "responseHeaders=\""+(String)stepResponseMap.get("responseHeaders")+"\"");
				}
				
				// Response parameters are added only for poll now or an unavailable run, as
				// escaped JSON placed just before the availability attribute.
				if( ( isPollNow || !isAvailable ) && stepResponseMap.get( "stepResponseParams" ) != null ){
				    Gson stepResponseParam = new Gson();
				    stepResponse=stepResponse.replace(" availability=\"", " stepResponseParams=\"" + Util.escapeXML(stepResponseParam.toJson(stepResponseMap.get("stepResponseParams"))) + "\" availability=\"");
				}
				
				sb.append(stepResponse);
			}
		}
		
		sb.append("\n</RESULTS>");
		xmlresponse = sb.toString();
	}

	// Copy of the given properties without passwords and API keys, for logging
	private static String withoutSecrets(Hashtable props) {
		// The clone is shallow and only these two keys are dropped, so the caller's table keeps
		// every entry and all other values are still logged.
		Hashtable copy = (Hashtable) props.clone();
		copy.remove("proxyPassword");
		copy.remove("api");
		return copy.toString();
	}

	/**
	 * Order matters: config is logged and parsed first, screenshot modes return the Gecko
	 * collector's map without running the sequence, and otherwise the steps run before the result
	 * map is built. The flag for the screenshot recheck is set only inside doDataCollection.
	 */
	@Override
	public HashMap startDatacollection(Hashtable config) 
	{
		if(printlogs)
		{
			logger.log(Level.INFO, monitorid+" : URL-Seq Config : "+withoutSecrets(config));
		}
		setProperties(config);
		// Both screenshot flags are read by setProperties, which is why the config is parsed even
		// though the Gecko collector gets the raw config.
		if( screenshotDC || recheckScreenShotDC ) {
			GeckoDataCollector dc = new GeckoDataCollector();
			return dc.startDatacollection( config );
		}
		doDataCollection();
		if( isSSLScreenshotRecheck )
		{
			try
			{
				logger.log( Level.INFO, monitorid+"Retrying using Screenshot in URLSequenceDataCollector(615 Error)");
				GeckoDataCollector dc = new GeckoDataCollector();
				HashMap screenshotResponse = dc.startDatacollection( config );
				String screenshotXmlResp =  (String)screenshotResponse.get("xmlResponse");
				// Screenshot output is used only if it contains a Url element; RESULTS and each
				// Url then get the sequence's ct attribute, and any failure or empty answer falls
				// back to the sequence's own result.
				if(screenshotXmlResp.contains("<Url"))
				{
					screenshotXmlResp =	screenshotXmlResp.replaceAll("<RESULTS","<RESULTS ct=\"" + collectionTime + "\"");
					screenshotXmlResp = screenshotXmlResp.replaceAll("<Url","<Url ct=\"" + collectionTime+ "\"");
					screenshotResponse.put("xmlResponse",screenshotXmlResp);
					logger.log( Level.INFO, monitorid+  "RESPONSE FROM SCREENSHOT DC - URLSeq"+ screenshotResponse);
					return screenshotResponse;
				}
				else
				{
					logger.log( Level.INFO, monitorid+ "Empty Response Received in Screenshot DC" );
					getResponseProps();
					return responseprops;
				}
			}
			catch( Exception ex )
			{
				logger.log(Level.INFO, monitorid + "Exception occured in Screenshot DC");
				getResponseProps();
				return responseprops;
			}
		}
		else
		{
			getResponseProps();
			return responseprops;
		}
	}
	
	/**
	 * Field order matters here: monitorid and locid must be set before the default context is
	 * built, storeHtmlResp before the probe cache check and the shared table, and pollNow before
	 * trace route. Integer.parseInt and Long.parseLong calls throw on non-numeric values, while
	 * Util.parseInt and Util.parseLong are given defaults.
	 */
	public void setProperties(Hashtable config)
	{
		monitorid = Util.getProperty(config, "mid", ""+monitorid);
		remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
		String reqHostIP = Util.getProperty(config, "reqHostIP", null);
		// Fixed value used only in the log line below.
		String reqHostPort = "80";
		logger.log(Level.INFO, monitorid+" :Request from  IDC_IP= "+reqHostIP+", IDC_PORT="+reqHostPort);
		isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.FALSE)));
		idcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/app/receivemultipartdata" ;
		userid    = Util.getProperty(config,"uid", "");
		apiKey    = Util.getProperty(config,"api", apiKey);
		clusterName = Util.getProperty(config, "s247CN", clusterName);
		collectionTime = Util.getProperty(config,"ct",""+System.currentTimeMillis());
		
		locid = Util.getProperty(config,"locid","" + locid);
		// Default such as "5_1_<millis>" for mid 5 and locid 1; a "context" key in the config
		// replaces it a few lines below.
		context = monitorid + "_" + locid + "_" + System.currentTimeMillis();
		
		if(isProxyRequired)
		{
			proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
			proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", ""+proxyPort));
			proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
			proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
		}
		monitortype = Util.getProperty(config,"mt",monitortype);
		context = Util.getProperty(config,"context",context);
		// Only "1" turns logging on, and nothing in this class turns it back off.
		int logging = Util.parseInt( Util.getProperty(config,"log","0"),0 );
		if(logging==1)
		{
			printlogs = Boolean.TRUE;
		}
		// The current 10 MB value is passed as the fallback for a missing "stepRespCapacity".
		responseQueueCapacity = Util.parseLong( Util.getProperty(config, "stepRespCapacity", null), responseQueueCapacity );
		clientToUse = Util.getProperty(config,"http",clientToUse);
		retry =  Boolean.valueOf(Util.getProperty(config,"retry",String.valueOf(Boolean.FALSE)));
		retryDelay = Integer.parseInt(Util.getProperty(config,"retryDelay",""+retryDelay));
		lastUpdatedTime = Long.parseLong(Util.getProperty(config,"ut",""+lastUpdatedTime));
		currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", ""+currentstatus));
		locCurrentStatus = Integer.parseInt(Util.getProperty(config, "locStatus", ""+locCurrentStatus));
		userroles=Util.getProperty(config,"userroles",userroles);
		storeHtmlResp =  Boolean.valueOf(Util.getProperty(config,"storeHtmlResp",String.valueOf(Boolean.FALSE)));
				
		// Same key format as the one removed in doDataCollection's finally: agent id, monitor type
		// and monitor id. The cache lookup is given "1" as its default.
		if(ObjectHolder.isProbe())
		{
			String key =  "s24x7+"+ "_" +ServerAgentConstants.getAgentUniqueID()+"___"+monitortype + "_"+monitorid;
			if(ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(key,"storehtml", "1").equals("1")){
				storeHtmlResp = true;
			}
		}
		
		screenshotDC = Boolean.valueOf( Util.getProperty( config, "screenshotDC", String.valueOf( Boolean.FALSE ) ) );
		recheckScreenShotDC = Boolean.valueOf( Util.getProperty( config, "recheckScreenShotDC", String.valueOf( Boolean.FALSE ) ) );
		
		isMoConfigNeeded = Boolean.valueOf( Util.getProperty( config , "moConfig", String.valueOf( isMoConfigNeeded ) ) );
		commonprops.put("context",context);
		commonprops.put("isProxyRequired",String.valueOf(isProxyRequired));
		commonprops.put("idcLocUrl",String.valueOf(idcLocUrl));
		commonprops.put("postUrl",String.valueOf(Util.getProperty(config, "postUrl", postUrl)));
		commonprops.put("isRemoteAgent",String.valueOf(remoteAgent));
		// Steps always receive "false" here; the real flag travels as isGzipRespRequired below,
		// and steps with urlSeverity 1 or 2 get storeHtmlResp "false" again in the loop.
		commonprops.put("storeHtmlResp",String.valueOf(Boolean.FALSE));
		if(reqHostIP != null ){
			commonprops.put("reqHostIP",String.valueOf(reqHostIP));
		}
		commonprops.put("proxyHost",proxyHost);
		commonprops.put("ct",collectionTime);
		commonprops.put("proxyPort",String.valueOf(proxyPort));
		commonprops.put("proxyUsername",proxyUsername);
		commonprops.put("proxyPassword",proxyPassword);
		commonprops.put("mt",monitortype);
		commonprops.put("log",String.valueOf(logging));
		commonprops.put("retry",String.valueOf(retry));
		commonprops.put("retryDelay",String.valueOf(retryDelay));
		commonprops.put("locid",String.valueOf(locid));
		commonprops.put("ut",String.valueOf(lastUpdatedTime));
		commonprops.put("currentstatus",String.valueOf(currentstatus));
		commonprops.put("userroles",userroles);
		commonprops.put("uid",""+userid);
		commonprops.put("api",apiKey);
		
		// Trace route follows poll now by default, and an explicit isTraceRouteRequired key then
		// overrides it.
		isPollNow = Util.getBooleanValue( Util.getProperty( config, "pollNow", null ), isPollNow );
		isTraceRouteRequired = isPollNow;
		if( isPollNow ){
			pollNowActions = Util.getProperty( config, "pollNowActions", null );	
		}
		
		commonprops.put( "pollNow", String.valueOf( isPollNow ) );
		commonprops.put( "isGzipRespRequired", String.valueOf( storeHtmlResp) );
		
		isTraceRouteRequired = Util.getBooleanValue( Util.getProperty( config,"isTraceRouteRequired",null ), isTraceRouteRequired );
		if ( Boolean.valueOf( Util.getProperty( config, "isApmIntegrated", "false" ) ) ){
			commonprops.put( "isApmIntegrated", "true" );
		}
		if( Util.getProperty( config, "monitorKey", null ) != null){
			commonprops.put( "monitorKey", (String) config.get( "monitorKey" ) );
		}
		
		// Each JSON object becomes a Hashtable holding the JSON values as they are, so "pn" may
		// arrive as a JSONArray; the steps are appended to the existing list.
		if(config.get("sequence") instanceof String) // sequence given as a JSON string
		{
			JSONArray jsArr = new JSONArray((String) config.get("sequence"));
			for (Object obj : jsArr) {
				Hashtable ht = new Hashtable();
				JSONObject jobj =  (JSONObject)obj;
				for(String key: jobj.keySet())
				{
					ht.put(key, jobj.get(key));
				}
				seqRequestDetails.add(ht);
			}
		}
		else if(config.get("sequence") instanceof ArrayList)
		{
			// The caller's list is used directly; on a probe each step table is shallow-cloned, so
			// the putAll and put calls in the step loop change the copies, not the caller's
			// tables.
			seqRequestDetails = (ArrayList) config.get("sequence");
			if (ObjectHolder.isProbe()) {
				ArrayList tmpseqRequestDetails = new ArrayList <> ();
				for (Object obj: seqRequestDetails) {
					tmpseqRequestDetails.add(((Hashtable)obj).clone());					
				}
				seqRequestDetails = tmpseqRequestDetails;
			}
		}
		
		// Single pass over the steps before any of them runs: it collects $-parameters and decides
		// whether responses go to the upload list.
		int stepsCount = seqRequestDetails.size();
		for( int j = 0; j < stepsCount; j++ )
		{
			Hashtable configprops = (Hashtable) seqRequestDetails.get(j);
			String queryString = Util.getProperty(configprops, "PD", "");
			String url = Util.getProperty(configprops, "a", "");
			if (url.indexOf('?') != -1) {
				queryString = url.substring(url.indexOf('?')+1) + "&" + queryString;
			}
			if (dynamicparams == null) {
				dynamicparams = new HashMap<>();
			}			
			dynamicparams.putAll(getDynamicParams(queryString));
			
			if (!addResponseToUploadFileList) {
				// Any of these checks marks the response for upload; once set, the remaining steps
				// skip these tests.
				if (!((String)configprops.getOrDefault("acc","")).isEmpty() || 
						!((String)configprops.getOrDefault("ucc", "")).isEmpty() || 
						!((String)configprops.getOrDefault("regex", "")).isEmpty() || 
						!((String)configprops.getOrDefault("json_schema", "")).isEmpty() || 
						((String)configprops.getOrDefault("rbc","")).equals("G")
				) {
					addResponseToUploadFileList = true;
				}
				Object temp = configprops.getOrDefault("pn",null);
				// "pn" counts as a string when non-empty, or as a JSONArray only with more than
				// one element.
				if (!addResponseToUploadFileList && 
						temp != null && 
						(
							(temp instanceof String && !((String)temp).isEmpty())
							||
							(temp instanceof JSONArray && ((JSONArray)temp).length() > 1)
						)
				) {
					addResponseToUploadFileList = true;
				}
			}
		}
		// Uploading responses for these checks happens only when HTML storing is on.
		addResponseToUploadFileList &= storeHtmlResp;
		if(isMoConfigNeeded)
		{
			((Hashtable)seqRequestDetails.get(0)).put("moConfig","true");
		}
		
		// Example: "dctimeout" 30000 gives 32000 ms of allowed run time.
		dcTimeout = Util.parseLong( Util.getProperty(config, "dctimeout", null), dcTimeout)+ 2000 ;
	}
	
	/**
	 * Returns "" for null, because the NullPointerException from trim is caught.
	 */
	private static String trim(String text) {
		try {
			text = text.trim();
		} catch (Exception ex) {
			text = "";
		}
		return text;
	}
	
	/**
	 * Called with ""+value, so a missing entry arrives as "null" and yields the default.
	 */
	private int parseInt(String value, int defaultvalue) {
        try {
            value = value.trim();
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return defaultvalue;
        }
    }
	
	/**
	 * Runs the steps in order. Each step gets the shared props, dynamic and response parameters
	 * and poll-now settings, runs through the collector chosen by stepType, and its result map is
	 * appended. urlSeverity then decides whether a failure stops the loop. Exceptions are logged
	 * and swallowed, so finally always records sendHeaders, the last executed request and the
	 * final severity, and starts the upload that getResponseInXml later relies on.
	 */
	public void doDataCollection() {
		URLDataCollector urldc = null;
		GRPCDataCollector grpcdc = null;
		WebSocketURLDataCollector websocketdc = null;
		boolean isHtmlRCARequired = false;
		boolean sendHeaders = false;
		try {
			int stepscount = seqRequestDetails.size();
			Hashtable steprequestprops = null;
			HashMap stepresponseprops = null;
			long startTime = System.currentTimeMillis();
			if(stepscount > 0) {
				long responseQueueSize = 0L;
				List<String> domainList = new ArrayList<>();
				int i = 0;
				for (; i < stepscount; i++) {
					// Checked only before a step starts, so a running step is never cut short;
					// after 32000 ms, for example, no further step begins.
					if( dcTimeout > 2000 && ( System.currentTimeMillis() - startTime ) > dcTimeout )
					{
						logger.log( Level.INFO, "Breaking the sequence as DC timed out." );
						break;
					}
					steprequestprops = (Hashtable) seqRequestDetails.get(i);
					String stepType = Util.getProperty(steprequestprops, "stepType", "URL");
					// Shared values are merged into the step table itself, and the same live
					// dynamicparams map is put in after that.
					steprequestprops.putAll(commonprops);
					
					steprequestprops.put("dynamicparams", dynamicparams);
					// Trace route runs only for the first step on each host; later steps on an
					// already seen host get false. A URL without a protocol falls back to URI
					// parsing for the host.
					if(isPollNow && isTraceRouteRequired){						
						String domainName = "";
						try{
							URL url = new URL((String)steprequestprops.get("a"));
							domainName = url.getHost();
						}catch(Exception e){ // If the URL doesn't have a protocol.
							URI uri = new URI((String)steprequestprops.get("a"));
							domainName = uri.getHost();
						}
						if(domainList.contains(domainName)){ 
							steprequestprops.put("isTraceRouteRequired",Boolean.FALSE); 
						}else{
							domainList.add(domainName);
						}
					}
					if(isPollNow && !isTraceRouteRequired){
						steprequestprops.put("isTraceRouteRequired",Boolean.FALSE);
					}
					
					// Drop the "cr" poll now action when the step has variables set
					if( pollNowActions != null && ( ( !steprequestprops.get( "vn" ).equals( "_sep_" ) && !steprequestprops.get( "vn" ).equals( "" ) ) || ( !steprequestprops.get( "vv" ).equals( "_sep_" ) && !steprequestprops.get( "vv" ).equals( "" ) )  || ( !steprequestprops.get( "vh" ).equals( "" ) ) ) ) {
						// Example: "cr|tr" becomes "tr". The field itself is overwritten, so once
						// removed "cr" stays off for every later step too.
						ArrayList<String> pollnowActionsList = new ArrayList<> ( Arrays.asList( pollNowActions.split( "\\|" ) ) );
						if( pollnowActionsList.contains( "cr" ) ) {
							pollnowActionsList.remove( "cr" );
						}
						pollNowActions = StringUtils.join( pollnowActionsList, "|" );
					}
					if( ( isPollNow ) && ( pollNowActions != null ) )
					{
						steprequestprops.put( "pollNowActions", pollNowActions );
					}
					//setting the original urlid
					Long urlid = -1l;
					// commonprops has no "mid" key, so this reads the step's own id; unparsable
					// values give -1.
					if(steprequestprops.get("mid")!=null)
					{
						urlid= Util.parseLong((String)steprequestprops.get("mid"),-1);
					}
					
					int urlSeverity = 0;
					// Values above 3 become 1, and a missing value means 0. The branches below
					// treat 0 and 3 as stopping on failure, 2 as continuing while recording the
					// first failure, and 1 as continuing without recording it.
					if(steprequestprops.get("urlSeverity")!=null)
					{
						urlSeverity= Util.parseInt((String)steprequestprops.get("urlSeverity"),0);
						if(urlSeverity>3)
						{
							urlSeverity=1;
						}
					}
					int currentSeverity = -1;
					if(urlSeverity == 1 || urlSeverity == 2)
					{
						logger.log( Level.INFO, monitorid+"("+urlid+") : As URLSeverity Non-Critical : storeHtmlResp made as False");
						steprequestprops.put("storeHtmlResp",String.valueOf(Boolean.FALSE));
					}
										
					// Runs before the config is logged and before the delay, so the log shows the
					// substituted values.
					replaceResponseVariables(steprequestprops, responseParams);
					steprequestprops.put("responseParams", responseParams);
					if(printlogs)
					{
						logger.log(Level.INFO, monitorid+" : URL-Seq Step["+(i+1)+"] Config : "+withoutSecrets(steprequestprops));
					}
					
					// Configured in seconds and converted to milliseconds; the first step never
					// waits.
					int stepDelay = Util.parseInt( Util.getProperty( steprequestprops, "url_sleep_delay", "0" ), 0 )*1000; //In milliseconds
					if( stepDelay > 0  && i != 0)
					{
						TimerUtil.sleep( stepDelay );
						logger.log(Level.INFO, monitorid+" : URL-Seq Step["+(i+1)+"] Delayed for " +stepDelay +" seconds");
					}
					
					Set<Constants.SEVERITIES> dcSeveritySet = new HashSet<Constants.SEVERITIES>();
				    // Only the URL collector reports alert severities, so currentSeverity stays -1
				    // for gRPC and WebSocket steps.
				    if( "GRPC".equals( stepType ) )
				    {
						grpcdc = new GRPCDataCollector();
						stepresponseprops = grpcdc.startDatacollection(steprequestprops);
						stepresponseprops = replaceDCNodeByUrl(stepresponseprops);
				    }
				    else if("WEBSOCKET".equals( stepType ) )
				    {
				    	websocketdc = new WebSocketURLDataCollector();
				    	stepresponseprops = websocketdc.startDatacollection(steprequestprops);
				    	stepresponseprops = replaceDCNodeByUrl(stepresponseprops);
				    }
				    else  
				    {
				    	urldc = new URLDataCollector() ;
				    	// On a probe, the html response is kept under a common probe key
				    	if(ObjectHolder.isProbe())
				    	{
				    		urldc.setProbeHtmlRespKey("s247ProbeHtmlRespKey");
				    		ObjectHolder.getInstance().getMonitorConfDetails().setCacheProperties("s247ProbeHtmlRespKey", "storehtml", "0");
				    	}
				    	stepresponseprops = urldc.startDatacollection(steprequestprops);
				    	dcSeveritySet = urldc.getCurrentAlertSeveritySet();
						currentSeverity = URLDataCollector.getHighSeverity(dcSeveritySet);
				    }
                        // Only urlSeverity 0 or 2 steps add to the severities reduced in finally.
                        if(currentSeverity != -1 && (urlSeverity == 0 || urlSeverity == 2)){
                            Constants.SEVERITIES severity = Constants.SEVERITIES.parseToSeverities(currentSeverity);
                            if(severity != null){
                                stepsSeverities.add(severity);
                            }
                        }
                        // Operator precedence makes poll now queue every URL step's response;
                        // otherwise the upload or HTML RCA condition must hold, and for
                        // urlSeverity 1 only the last step's response is queued.
                        if ( ( "URL".equals( stepType ) ) && ( isPollNow || (addResponseToUploadFileList || (storeHtmlResp && urldc.isHtmlRCARequired())) && ( urlSeverity != 1 || i == stepscount - 1 ) ) ) {
                            if (filesToUpload == null) {
                                filesToUpload = new LinkedList<>();
                            }
                            Response urlRespObj = urldc.getResponse();
                            if (urlRespObj != null) {
                                byte[] compressedData = urlRespObj.getGzipCompressedData();
                                if (compressedData != null) {
                                    // Named "hr_<mid>_<urlid>_<locid>_<ct>" with ".html.gz" when
                                    // the data is gzip-compressed, ".html" otherwise.
                                    filesToUpload.addLast(new ImmutablePair<>(new StringBuilder(50).append("hr_").append(monitorid).append("_").append(String.valueOf(urlid)).append("_").append(locid).append("_").append(collectionTime).append(urlRespObj.isHavingGzipCompressedData() ? ".html.gz" : ".html").toString(), compressedData));
                                    responseQueueSize += compressedData.length;
                                    // Poll now responses are never dropped from the queue
                                    if (!isPollNow) {
                                        // Drops oldest first: with 10 MB capacity, queued 6 MB
                                        // then 5 MB gives 11 MB, so the 6 MB entry goes. One
                                        // response larger than the capacity is dropped by itself
                                        // too.
                                        while (responseQueueSize > responseQueueCapacity) {
                                            byte[] droppedData = filesToUpload.pop().getRight();
                                            responseQueueSize -= droppedData.length;
                                        }
                                    }
                                }
                            }
                            // Any one URL step needing HTML RCA makes the zip upload in finally
                            // happen.
                            isHtmlRCARequired |= urldc.isHtmlRCARequired();
                        }
				    seqResponseDetails.add(stepresponseprops);
					// A missing availability reads as "null", which parses to 0 and counts as
					// unavailable.
					int stepAvailability = parseInt(""+stepresponseprops.get("availability"), 0);
					isAvailable &= (stepAvailability == 1);
					logger.log(Level.INFO,monitorid+"("+urlid+") : StepAvailability="+stepAvailability+", UrlSeverity="+urlSeverity);
					if( stepAvailability == 0 )
					{
						//STOPS THE SEQUENCE EXECUTION WHEN ANY STEP AVAILIBITY GETS FAILED IN AVAILABLE MODE
						if(urlSeverity == 0)
						{
							// urlSeverity 0: final severity 0, headers are sent, and the loop
							// stops.
							finalSeverity = 0;
							int stepResponseCode = parseInt(""+stepresponseprops.get("responsecode"), -1);
							if(  ObjectHolder.isSite24x7() && !ObjectHolder.isProbe() && stepResponseCode == Constants.SSL_CONNECTION_ERROR)
							{
								isSSLScreenshotRecheck = Boolean.TRUE;
							}
							logger.log(Level.INFO,monitorid+" : Stop sequence as Availability Fails");
							sendHeaders = true;
							break;
						}
						else if(urlSeverity==3)
						{
							// urlSeverity 3 also stops the loop, but reports the step as
							// available, with the failure carried by finalSeverity 1.
							finalSeverity = 1;
							int stepResponseCode = parseInt(""+stepresponseprops.get("responsecode"), -1);

							// Mark the step as available in the XML response
							if( stepresponseprops.get("UrlXmlresponse") != null)
							{
								// Only the first availability attribute is rewritten, so the
								// fragment and the map both show "1".
								String urlXmlRequest= ((String)stepresponseprops.get("UrlXmlresponse")).replaceFirst("availability=\"\\d+\"","availability=\"1\"");
								if(urlXmlRequest != null )
								{
									 stepresponseprops.put("UrlXmlresponse",urlXmlRequest);
								}
							}
							stepresponseprops.put("availability", "1");
							if(  ObjectHolder.isSite24x7() && !ObjectHolder.isProbe() && stepResponseCode == Constants.SSL_CONNECTION_ERROR)
							{
								isSSLScreenshotRecheck = Boolean.TRUE;
							}
							logger.log(Level.INFO,monitorid+" : Stop sequence as Availability Fails");
							sendHeaders = true;
							break;
						}
						else if(urlSeverity==2)
						{
							// Only the first failing index is kept; the loop continues with
							// severity 0 and headers on.
							firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep; 
							sendHeaders = true;
							finalSeverity = 0;
						}
						logger.log(Level.INFO,monitorid+" : Sequence Continues after Availability Failed");
					}
					// RCA requests from the URL collector also turn headers on for the result.
					if( !sendHeaders && ( "URL".equals( stepType ) ) )
					{
						sendHeaders = sendHeaders || urldc.isHtmlRCARequired() || urldc.isPerfRCARequired();
					}
					if( stepAvailability == 1 )
					{
						//STOPS THE SEQUENCE EXECUTION WHEN ANY STEP AVAILIBITY-STRING CHECK GETS FAILED
						if( stepresponseprops.get("availableFailedString") != null )
						{
							// A non-empty failed-string value means the check failed;
							// whitespace-only values are trimmed and ignored.
							String availFailedString = trim( (String)stepresponseprops.get("availableFailedString"));
							if(availFailedString.length() > 0 )
							{
								if(urlSeverity == 0 || urlSeverity==3)
								{
									logger.log(Level.INFO,monitorid+" : Stop sequence as AvailabilityString Check Fails");
									break;
								}
								else if(urlSeverity==2)
								{
									firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep; 
								}
								logger.log(Level.INFO,monitorid+" : Continue sequence after AvailabilityString Check Failed");
							}
						}
						//STOPS THE SEQUENCE EXECUTION WHEN ANY STEP UNAVAILIBITY-STRING CHECK GETS FAILED
						if( stepresponseprops.get("unAvailableFailedString") != null)
						{
							String unAvailFailedString = trim((String)stepresponseprops.get("unAvailableFailedString"));
							if(unAvailFailedString.length() > 0)
							{
								if(urlSeverity==0 || urlSeverity==3)
								{
									logger.log(Level.INFO,monitorid+" : Stop sequence as UnAvailabilityString Check Fails");
									break;
								}
								else if(urlSeverity==2)
								{
									firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep; 
								}
								logger.log(Level.INFO,monitorid+" : Continue sequence after UnAvailabilityString Check Failed");
							}
						}
						//STOPS THE SEQUENCE EXECUTION WHEN ANY STEP RegExStatus GETS FAILED
						if( stepresponseprops.get("regExStatus") != null)
						{
							// The text "true" here marks a failed regex check.
							String regExStatus_val = (String)stepresponseprops.get("regExStatus");
							String regExStatus = trim(regExStatus_val);
							if(regExStatus.equals("true"))
							{
								if(urlSeverity==0 || urlSeverity==3)
								{
									logger.log(Level.INFO,monitorid+" : Stop sequence as Regular Expression Check Fails");
									break;
								}
								else if(urlSeverity==2)
								{
									firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep; 
								}
								logger.log(Level.INFO,monitorid+" : Continue sequence after Regular Expression Check Failed");
							}
						}
						//STOPS THE SEQUENCE EXECUTION WHEN ANY JSON/XML/RESPONSE-HEADER or RHC check GETS FAILED
						if( Util.getBooleanValue( String.valueOf(stepresponseprops.get("jsoncheck")), false ) || Util.getBooleanValue( String.valueOf(stepresponseprops.get("xmlcheck")), false ) || Util.getBooleanValue( String.valueOf(stepresponseprops.get("rhc")), false ) )
						{
							// Any of the JSON, XML or response-header check flags counts as a
							// failure, with the same stop and continue rules as above.
							if(urlSeverity==0 || urlSeverity==3)
							{
								logger.log(Level.INFO,monitorid+" : Stop sequence as JSON/XML/ResponseHeader Expression Check Fails");
								break;
							}
							else if(urlSeverity==2)
							{
								firstFailedStep = (firstFailedStep == -1) ? i : firstFailedStep; 
							}
							logger.log(Level.INFO,monitorid+" : Continue sequence after JSON/XML/ResponseHeader Expression Check Failed");
						}
					}
					// Parameters flow forward: a URL step replaces both maps with its collector's,
					// the other step types only the response parameters, and a null from any
					// collector keeps the previous map.
					if( ( "URL".equals( stepType ) ) )
					{
						if(urldc.getDynamicProps() != null)
						{
							dynamicparams = urldc.getDynamicProps();
						}
						if(urldc.getResponseParams() != null)
						{
							responseParams = urldc.getResponseParams();
						}
					}
					else if( "GRPC".equals( stepType ) && (grpcdc != null) && (grpcdc.getResponseParams() != null))
					{
							responseParams = grpcdc.getResponseParams();
					}
					else if( "WEBSOCKET".equals( stepType ) && (websocketdc != null) && (websocketdc.getResponseParams() != null))
					{
							responseParams = websocketdc.getResponseParams();
					}
					// May attach the map inherited from an earlier step when this step returned no
					// new parameters.
					if(!responseParams.isEmpty())
					{
						stepresponseprops.put("stepResponseParams", responseParams);
					}
				}
				// All steps ran
				if (i >= stepscount && responseQueueSize > 31457280L) {
					AppLogEvents.addEvent("POLLNOW-DC", monitorid + " : " + monitortype + " : Responce Queue Size greater then 30MB while zipping the html response");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, monitorid+" : Exception in SEQ DoDataCollection : "+e);
			logger.log(Level.INFO,Util.getStackTrace(e));
		}finally{
			if(urldc!=null)
			{
				// Shutdown runs only if at least one URL step ran, keyed by this run's context.
				URLDataCollector.shutdown(context);
			}
			responseprops.put("sendHeaders", sendHeaders);
				
			// Headers are left out when HTML storing is off or either status is 0.
			if(!storeHtmlResp || currentstatus == 0 || locCurrentStatus == 0){
				responseprops.remove("sendHeaders");
			}
			
			if( seqResponseDetails.size() > 0 )
			{
				// Index seqResponseDetails.size() - 1 picks the request of the last executed step,
				// which is where a break stopped the loop.
				responseprops.put("lastexecutedurl", seqRequestDetails.get(seqResponseDetails.size()-1));
				// A recorded non-stopping failure takes priority: it becomes the reported step,
				// and an unset severity is taken from the highest step severity.
				if(firstFailedStep != -1 && seqResponseDetails.size() > firstFailedStep ){
					finalSeverity = (finalSeverity == -1)?URLDataCollector.getHighSeverity(stepsSeverities): finalSeverity;
					responseprops.put("lastexecutedurl", seqRequestDetails.get(firstFailedStep));
				}
			}
			// On a probe, a fully available run with no HTML RCA removes the cached "storehtml"
			// flag that setProperties read.
			if(ObjectHolder.isProbe() && isAvailable && !isHtmlRCARequired){
				String key =  "s24x7+"+ "_" +ServerAgentConstants.getAgentUniqueID()+"___"+monitortype + "_"+monitorid;
				if(ObjectHolder.getInstance().getMonitorConfDetails().hasCacheProperty(key,"storehtml")) {
					ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(key, "storehtml");
				}
			}
			
			// Poll now always tries the upload, which returns at once when no files were queued.
			if (isPollNow || (filesToUpload != null && !filesToUpload.isEmpty() && isHtmlRCARequired) ) {
				String zipFileName = new StringBuilder(50).append("zip_").append(monitorid).append("_").append(locid).append("_").append(collectionTime).append(".zip").toString();
				zipFilesAndUploadToDFS(zipFileName);
			}
		}
	}
	
	/**
	 * Keeps only tokens starting with "$", with the "$" removed: "$user=a%20b&x=1&$flag" gives
	 * user "a b" and flag "". A value that fails URL decoding is kept as written, and an empty
	 * string yields an empty map.
	 */
	public Map<String, String> getDynamicParams(String querystring){
		
		StringTokenizer tokens = new StringTokenizer(querystring,"&");
		Map<String, String> dynamicParams = new Hashtable< >();
		
		while (tokens.hasMoreTokens()) {
			String s = tokens.nextToken();
			if (s.startsWith("$")) {
				int i = s.indexOf('=');
				if(i != -1) {
					String paramName = s.substring(1, i);
					String paramValue = s.substring(i + 1);
					String tempParamValue = s.substring(i + 1);
					
					try {
						paramValue = URLDecoder.decode(paramValue);
					} catch (Exception ex) {
						logger.log(Level.INFO, monitorid+" : DYNAMICPARAM DETAILS : Exception while decode("+tempParamValue+") is : "+ex);
						paramValue = tempParamValue;
					}
					
					if(printlogs) {
						logger.log(Level.INFO, monitorid+" : DYNAMICPARAM DETAILS : Name="+paramName+", Value="+paramValue);
					}
					dynamicParams.put(paramName, paramValue);
				} else {
					String paramName = s.substring(1);
					if(printlogs) {
						logger.log(Level.INFO, monitorid+" : DYNAMICPARAM DETAILS : Name="+paramName+", Value=(Empty)");
					}
					dynamicParams.put(paramName, "");
				}				
			}
		}
		return dynamicParams;
	}

	/**
	 * Sets the flag that adds discovery="true" to RESULTS, then runs the normal collection.
	 */
	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}
	
	/**
	 * Replaces ${name} in every String value of the step with values from the response map: with
	 * token "abc", "Bearer ${token}" becomes "Bearer abc". For methods P, U or A with rbc "F", PD
	 * is URL-decoded first, but that decoded form is stored only if a substitution changed it.
	 * Non-String values are skipped, and an empty map changes nothing.
	 */
	private Hashtable replaceResponseVariables(Hashtable steprequestprops,HashMap<String, String> responseList) 
	{
		if(!responseList.isEmpty()) 
		{
			StrSubstitutor substitutor = new StrSubstitutor(responseList);
			Enumeration<String> iter = steprequestprops.keys();
			boolean decodeRequire = steprequestprops.getOrDefault("m","-").toString().matches("P|U|A") && steprequestprops.getOrDefault("rbc","-").equals("F");
			while(iter.hasMoreElements())
			{
				String key = iter.nextElement();
				Object value = steprequestprops.get(key);
				if(!(value instanceof String)){
					continue;
				}
				if(key.equals("PD") && decodeRequire){
					value = URLDecoder.decode((String)value);
				}
				String replacedVal = substitutor.replace(value.toString());
				
				if(!value.equals(replacedVal)){
					steprequestprops.put(key, replacedVal);
				}
			}				
		}
		return steprequestprops;
	}
	
	/**
	 * Writes each queued response to the temp directory, zips them, uploads the zip with the
	 * monitor's identity, then deletes the written files. It returns true only when the upload
	 * gave both a block id and a file path, and those fields then appear in the XML.
	 */
	private boolean zipFilesAndUploadToDFS (String zipFileName) {

		if (filesToUpload == null || filesToUpload.isEmpty() || zipFileName == null || zipFileName.isEmpty()) {
			return Boolean.FALSE;
		}

		ArrayList<String> files = new ArrayList<> (filesToUpload.size());
		// The base directory comes from the "eum.home" or "webnms.rootdir" system property
		// depending on the ObjectHolder mode, with "temp" appended.
		String EUM_TEMP_DIR = ((ObjectHolder.isSite24x7() || ObjectHolder.isProbe()) ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir")) + File.separator + "temp" + File.separator;
		for (Pair<String, byte []> fileToZip: filesToUpload) {
			if (fileToZip.getValue() == null) {
				logger.log(Level.INFO, monitorid+" : No response found" + fileToZip.getKey());
				continue;
			}
			FileOutputStream fos = null;
			try {
				String fileName = EUM_TEMP_DIR + fileToZip.getKey();
				// A name that fails the path check is skipped without a log entry and is not
				// zipped.
				if (EUMSecurityUtil.isValidFilePath(fileName)) {
					fos = new FileOutputStream(fileName);
					fos.write(fileToZip.getValue());
					fos.flush();
					files.add(fileName);
				}
			} catch (Exception e) {
				logger.log(Level.INFO, monitorid+" : Exception on storing response (" + fileToZip.getKey() + ") : "+ Util.getStackTrace(e));
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		if(files.isEmpty()) {
			return Boolean.FALSE;
		}

		String zipAbsolutePath = EUM_TEMP_DIR + zipFileName;
		// If zipping fails, the written response files are deleted and nothing is uploaded.
		if(! Util.createZipFile(files, zipAbsolutePath) ) {
			for (String file: files) {
				if (EUMSecurityUtil.isValidFilePath(file)) {
					try {
						Files.delete(Paths.get(file));
					} catch (Exception e) {
						// ignore
					}
				}
			}
			return false;
		}
		HashMap dfsConfig = new HashMap();
		dfsConfig.put("mid", monitorid);
		dfsConfig.put("uid", userid);
		dfsConfig.put("apiKey", apiKey);
		dfsConfig.put("locationId", locid);
		dfsConfig.put("clusterName", clusterName);
		dfsConfig.put("collectionTime", collectionTime);
		dfsConfig.put("remoteAgent", remoteAgent);
		// Poll now uploads get TTL -1; others get 24.
		if(isPollNow){
			dfsConfig.put("dfsTTL", -1);
		}else{
			dfsConfig.put("dfsTTL", 24);
		}
		dfsConfig.put("idcLocUrl", idcLocUrl);
		dfsConfig.put("reCheckResponse", Boolean.TRUE);
		dfsConfig.put("monitorType", monitortype);
		dfsConfig.put("absoluteFilePath", zipAbsolutePath);
		
		try {
			StringBuilder sb = new StringBuilder();
			HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, sb);
			if(dfsResponse != null) {
				// These fields must be set before getResponseProps runs, which holds because this
				// is called from doDataCollection's finally.
				dfsBlockId = (String) dfsResponse.getOrDefault("dfsBlockId",null);
				dfsFilePath = (String) dfsResponse.getOrDefault("dfsFilePath", null);
			}
			if(printlogs) {
				logger.log(Level.INFO, monitorid+" : DFS logs : "+sb);
			}
			if( dfsResponse != null && dfsResponse.containsKey("err") ){
				logger.log( Level.INFO, "Error message from DFS upload util method : "  + dfsResponse.get("err") );
			}
			for (String file: files) {
				if (EUMSecurityUtil.isValidFilePath(file)) {
					try {
						Files.delete(Paths.get(file));
					} catch (Exception e) {
						// ignore
					}
				}
			}
			return (dfsBlockId != null && dfsFilePath != null);
		}catch(NullPointerException | InvalidParameterException e) {
			logger.log(Level.SEVERE, "Exception while storing file in DFS : " + e.getMessage());
			return false;
		}

	}
	
	/**
	 * Command-line runner: args[0] is a text file of numeric monitor ids, args[1] a serialized
	 * ArrayList of Properties, one per monitor. Each monitor whose URLID is in the first file gets
	 * its steps mapped from uppercase columns to the short step keys and runs on a new instance.
	 */
	public static void main(String[] args){

		Long seqid = 1000000158801l;
		Hashtable config = new Hashtable();
		config.put("mid", String.valueOf(seqid));
		config.put("isRemoteAgent", String.valueOf(Boolean.FALSE));
		config.put("reqHostIP", "testhost.example");
		Boolean isProxyRequired = Boolean.FALSE;
		config.put("isProxyRequired", String.valueOf(isProxyRequired));
		if(isProxyRequired){
			config.put("proxyHost","proxy.example");
			config.put("proxyPort", String.valueOf(80));
			config.put("proxyUsername", "testhost.example");
			config.put("proxyPassword", "<PROXY_PASSWORD>");
		}
		config.put("postUrl","testhost.example:8443");
		config.put("uid", "1000000000289");
		config.put("ct", String.valueOf(System.currentTimeMillis()));
		config.put("mt", "URL-SEQ");
		config.put("context",String.valueOf(seqid));
		config.put("log", "1");
		config.put("retry",String.valueOf(Boolean.FALSE));
		config.put("retryDelay","5");
		config.put("locid", "1");
		config.put("ut", String.valueOf(System.currentTimeMillis()));
		config.put("currentstatus", String.valueOf(AVAILABLE));
		config.put("userroles","ENTUSER");
		config.put("storeHtmlResp",String.valueOf(Boolean.FALSE));
		config.put("screenshotDC",String.valueOf(Boolean.FALSE));
		config.put("recheckScreenShotDC",String.valueOf(Boolean.FALSE));

		if(args.length == 2){
			try{
				ArrayList failedMonitors=new ArrayList();
				Scanner s = null;
				try {
					s = new Scanner(new File(args[0]));
					while (s.hasNextLong()) {
						failedMonitors.add(s.nextLong());
					}
				} finally {
					if (s != null) {
						s.close();
					}
				}
				ArrayList allMonitors=new ArrayList();

				FileInputStream fin=null;
				ObjectInputStream ois=null;
				try {
					fin = new FileInputStream(args[1]);
					ois = new ObjectInputStream(fin);
					allMonitors = (ArrayList)ois.readObject();
				} finally {
					fin.close();
					ois.close();
				}
				logger.log(Level.INFO, "FFFFFF="+failedMonitors.size());
				logger.log(Level.INFO, "AAAAAA="+allMonitors.size());

				int j=0;
				int nowFailedCount=0;
				for(int i=0;i<allMonitors.size();i++)
				{
					try{
						Properties props = (Properties)allMonitors.get(i);
						// Only monitors whose URLID appears in the id file are run; j counts them.
						if(failedMonitors.contains((Long)props.get("URLID")))
						{
							j++;
							logger.log(Level.INFO, "===============================================================================================");
							Long urlid=(Long)props.get("URLID");
							Long userid=(Long)props.get("USER_ID");
							config.put("uid", userid);
							config.put("mid", urlid);

							// The step tables are changed in place and then passed as the
							// "sequence" list, which setProperties uses directly when not on a
							// probe.
							ArrayList<Properties> sequence = (ArrayList<Properties>)props.get("sequence");
							for(Properties props1 : sequence)
							{
								// Each column falls back to a fixed default: user agent
								// "Site24x7", method "G", and empty strings for credentials,
								// query, headers and resolver.
								props1.put("a",props1.get("URL"));
								props1.put("mid",""+props1.get("URLID"));
								props1.put("ua","Site24x7");
								if(props1.get("USER_AGENT")!=null)
								{
									props1.put("ua", props1.get("USER_AGENT"));
								}
								props1.put("un","");
								if(props1.get("USERID")!=null)
								{
									props1.put("un", props1.get("USERID"));
								}
								props1.put("ps","");
								if(props1.get("ENC_PASSWORD")!=null)
								{
									String authPassword = trim((String)props1.get("ENC_PASSWORD"));
									props1.put("ps",authPassword);
								}
								props1.put("PD","");
								if(props1.get("QUERYSTRING")!=null)
								{
									props1.put("PD", props1.get("QUERYSTRING"));
								}
								props1.put("m","G");
								if(props1.get("METHOD")!=null)
								{
									props1.put("m", props1.get("METHOD"));
								}
								props1.put("hn","");
								if(props1.get("HEADER_NAME")!=null)
								{
									props1.put("hn", props1.get("HEADER_NAME"));
								}
								props1.put("hv","");
								if(props1.get("HEADER_VALUE")!=null)
								{
									props1.put("hv", props1.get("HEADER_VALUE"));
								}
								props1.put("customDomainResolver","");
								if(props1.get("DOMAIN_SERVER")!=null)
								{
									props1.put("customDomainResolver", props1.get("DOMAIN_SERVER"));
								}
							}


							logger.log(Level.INFO, "AFTER SEQQQQQ="+sequence);
							config.put("sequence",(ArrayList<Properties>)props.get("sequence"));
							// A fresh instance per monitor, because response lists and
							// availability build up within one instance.
							URLSequenceDataCollector f = new URLSequenceDataCollector();

							f.startDatacollection(config);
							f.getResponseInXml();

						}

					}catch(Exception e){
						logger.log(Level.INFO, "Exception in DC LOOP="+e);
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				logger.log(Level.INFO, "Exception in DC="+e);
				e.printStackTrace();
			}
		}else{
			logger.log(Level.INFO, "Invalid num of argsssss");
		}

	}
}
