package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class WPARequestHandler {
	
	
	
	private static String mod = "HOMEPAGE";
	
	String monitorid = "";
	
	String apiKey = "";

	String locationId = null;

	String url = "";

	private boolean printlogs = Boolean.FALSE;

	private String proxyUserName = "";

	private String proxyPassword = "";

	private String proxyEncodedPassword = null;

	private String userName = null;

	private String password = null;

	private String encodedPassword = null;

	private String queryString = "";

	private String headerNames = "";

	private String headerValues = "";

	private String userAgent = "";

	private int timeout = 30;
	
	private boolean generateHar = false;

	private boolean useNewFFInstance = false;

	private boolean isProbe = false;

	private String availableMatchString = "";

	private ArrayList<String> availableMatchStrings = new ArrayList<String>();

	private String unAvailableMatchString = "";

	private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
		
	private int caseSensitive = -1;

	private String regExString = "";

	private boolean isRegExConfigured = Boolean.FALSE;

	private boolean ismd5ContentConfigured = Boolean.FALSE;
	
	private boolean isAvailabilityStringConfigured = Boolean.FALSE;

	private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
	
	String collectionTime = "" + System.currentTimeMillis();

	boolean remoteAgent = false;
		
	private static String block_domains =  "";
	
	String imgName = "";
		
	private String jsonStatFilePath = "";
	
	private boolean dumpLog = false;
	
	/**
	 * Timeout for page load
	 */
	private int loadTimeout = 60;
	
	/**
	 * Additional wait time
	 */
	private int addTimeout = 0;

	
	boolean sendHeader = false;
		
	boolean isEval = false;
		
	private String imagesPath =System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages"+File.separator;
	
	
	String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";

	boolean proxyRequired = false;
	
	private boolean storeHtmlResp=Boolean.FALSE;
	
	private boolean screenshotDC= Boolean.FALSE;
	
	private boolean recheckScreenShotDC= Boolean.FALSE;
	
	private long prevResponseCode = 0;
	
	private String monitorType = "SCREENSHOT";
	
	private String recvdMonitorType = "SCREENSHOT";

	
	private int wpa_CurrentStatus = 1;

	
	private boolean isHomePage = Boolean.FALSE;
	
	private boolean isURLSEQ = Boolean.FALSE;
	
	private boolean isURL = Boolean.FALSE;
	
	private int socketTimeout = 100;
	
	private String postUrl = "www.site24x7.com";
	
	private boolean fromTools = Boolean.FALSE;
	
	String reqXML = "";
	
	private ArrayList seqRequestDetails = new ArrayList();
	
	private HashMap<Long, Hashtable> seqURLRequestDetailsMap = new HashMap<Long, Hashtable>();
	
	private long userid = 0; 
	
	private long maxLinksAllowed = 500;
	
	private long maxPageSizeAllowed = 5*1024;
		
	private long waitTimeForFlashSitesBeforeClosingWindow = 10*1000;

	private int websiteType = 1;
	
	/* HTML content change related Start */
	
	private long xcontentLength = -1;
	
	private boolean iscontentChange = Boolean.FALSE;//This indicates whether content change check is required or not
	
	private double contentLenghtCheckThreshold = -1.0;//This indicates content length deviation threshold
	
	/* HTML content change related End */
		
	private String analyticsDomainsToBeBlocked="";
	
	private String completeUrlsToBeBlocked="";

	boolean isIpV6 = Boolean.FALSE;
	
	public boolean ignoreTrust = Boolean.TRUE;
	
	private boolean isPollNow = Boolean.FALSE;
	
	private boolean isMOConfigNeeded = Boolean.FALSE;
	
	public int browserType =1;
	
	public String browserFolderName = "firefoxv63";
	
	public String bv = "63.0.247";


	public int browserVersion =65;
 
	
	/**
	 * Holds username ,password
	 */
	public HashMap<String, String>  authDetails =  new HashMap<String, String>();
	
	/*
	 *  Holds header names and its value
	 */
	public String  enableHeader = ""; 

	/**
	 * Escapes a value for use inside a quoted JavaScript string literal
	 */
	private static String escapeJsString(String value) {
		// Null passes through unchanged, so callers that concatenate the result get the text
		// "null" rather than an exception.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash and both quote kinds get a backslash prefix, so a value like a'b becomes
			// a\'b and cannot end the surrounding literal.
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Method to set the properties
	 * @param config
	 */
	private void setProperties(Hashtable config){
		
		
		// Must run before the blocked-domain merge below, which reads block_domains.
		fetchBlockDomains();//Fetching the Domains to be Blocked
		
		generateHar = Boolean.valueOf(Util.getProperty(config, "generateHar", String.valueOf(Boolean.FALSE)));
		
		isProbe = Boolean.valueOf(Util.getProperty(config, "isProbe", String.valueOf(Boolean.FALSE)));
		
		isIpV6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
		
		ignoreTrust = Boolean.valueOf(Util.getProperty(config, "ignoreTrust", String.valueOf(Boolean.TRUE)));

		xcontentLength =  Long.parseLong(Util.getProperty(config, "xconlen", ""+this.xcontentLength));
		
		// The content-change flag and threshold are read only when "cc" is present. A threshold
		// that cannot be parsed falls back to -1.0.
		if(config.get("cc") != null)
		{
			iscontentChange =  Boolean.valueOf(Util.getProperty(config, "cc", String.valueOf(Boolean.FALSE)));
				
			contentLenghtCheckThreshold = Util.parseDouble(Util.getProperty(config, "cc_thld", "-1.0"), -1.0);
		}
		
		try
		{
			if(config.get("pollNow") != null) {
				isPollNow = Boolean.valueOf(Util.getProperty(config, "pollNow", String.valueOf(Boolean.FALSE)));
			}
		}
		catch(Exception exp)
		{
			
		}
		isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
		
	
		
		analyticsDomainsToBeBlocked = Util.getProperty(config, "blockDomains", "");
		
		browserVersion = Integer.parseInt(Util.getProperty(config, "bv", "65"));
		
		completeUrlsToBeBlocked =  Util.getProperty(config, "blockurls", "");
		
		// Config domains come first and the static list is appended with "|", e.g. "a.com" and
		// "b.com" give "a.com|b.com". If the config list is empty, the static list is used alone.
		if((analyticsDomainsToBeBlocked !=null && !analyticsDomainsToBeBlocked.isEmpty()) 
				&& (block_domains !=null && !block_domains.isEmpty())) {
			analyticsDomainsToBeBlocked = analyticsDomainsToBeBlocked +"|" + block_domains;
		}
		else if((analyticsDomainsToBeBlocked ==null || analyticsDomainsToBeBlocked.isEmpty()) 
				&& (block_domains !=null && !block_domains.isEmpty())) {
			analyticsDomainsToBeBlocked = block_domains;
		}
		
		websiteType =Integer.parseInt(Util.getProperty(config, "wt", "1"));
		
		monitorid = Util.getProperty(config,"mid","0");
		
		userid =Long.parseLong(Util.getProperty(config, "uid", "0"));
		
		maxLinksAllowed =Long.parseLong(Util.getProperty(config, "maxLinksAllowed", "500"));
		
		maxPageSizeAllowed =Long.parseLong(Util.getProperty(config, "maxPageSizeAllowed", "5120"));

		isEval = Boolean.parseBoolean(Util.getProperty(config, "isEval", "false"));
		
		waitTimeForFlashSitesBeforeClosingWindow = Long.parseLong(Util.getProperty(config, "waitForFlash", "0"));
		
		dumpLog = Boolean.parseBoolean(Util.getProperty(config, "log", "false"));
		
		loadTimeout = Integer.parseInt(Util.getProperty(config, "timeout", "30"));
		
		addTimeout = Integer.parseInt(Util.getProperty(config, "lpt", "0"));
	
		try{
			
		monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
		
		recvdMonitorType = Util.getProperty(config, "rmt", "SCREENSHOT");
		
		if(monitorType.equals("HOMEPAGE") || recvdMonitorType.equals("HOMEPAGE"))
		{
			isHomePage = Boolean.TRUE;
			// The current status is read only for home page monitors and defaults to 1 when absent
			// or not a number.
			wpa_CurrentStatus = Util.parseInt(Util.getProperty(config, "currentstatus",String.valueOf(1)), 1);
		}
		
		if(monitorType.equals("URL-SEQ") || recvdMonitorType.equals("URL-SEQ"))
		{
			isURLSEQ = Boolean.TRUE;
		}
		
		if(monitorType.equals("URL") || recvdMonitorType.equals("URL"))
		{
			isURL = Boolean.TRUE;
		}
		
		remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
		
		idcLocUrl = "https://"+Util.getProperty(config, "postUrl", postUrl)+"/app/receivemultipartdata";
			
		collectionTime = Util.getProperty(config, "ct", ""+System.currentTimeMillis());
		
		this.proxyUserName = Util.getProperty(config, "un", "");
		
		// The same "un"/"ps" keys are read again below as web auth credentials;
		// "proxyUsername"/"proxyPassword" are only a fallback when they are blank.
		if(proxyUserName.trim().equals("")) {
			proxyUserName = Util.getProperty(config, "proxyUsername", "");
		}
		
		this.proxyPassword = Util.getProperty(config, "ps", "");
		
		if(proxyPassword.trim().equals("")) {
			proxyPassword = Util.getProperty(config, "proxyPassword", "");
		}
		
		if (proxyUserName != null && proxyPassword != null ) {
			proxyEncodedPassword = proxyUserName + ":" + proxyPassword;
			EUMLog.log(mod, "["+monitorid +"_"+ collectionTime+"] : WPA: proxyUserName, proxyPassword, proxyEncodedPassword has been set.");
			proxyRequired = true;
		}
		
		// Reads the same "log" key as dumpLog, but as an integer; only the value 1 turns on
		// printlogs.
		int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
		if(logging == 1)
		{	
			printlogs = true;
		}
		
		locationId = Util.getProperty(config, "locid", "1");
		
		storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE)));
		
		screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE)));
		
		recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE)));
		
		apiKey = Util.getProperty(config, "api", "");
				
		setImageName();
		
		// Depends on monitorid, locationId and collectionTime already being read above, so it must
		// stay after them.
		jsonStatFilePath = imagesPath+"stat_"+monitorid+"_"+locationId+"_"+collectionTime+".json";
		
		EUMLog.log(mod, "["+monitorid +"_"+ collectionTime+ "] : WPA : jsonStatFilePath="+jsonStatFilePath);
		
		
		if(!isURLSEQ) {
		this.url =  Util.getProperty(config, "a", "");
		

		this.userName = Util.getProperty(config, "un", null);
		
		this.password = Util.getProperty(config, "ps", null);
		
		if((userName != null) && (password != null) && (userName.trim().length() >0) && (password.trim().length() >0)){
			
			authDetails.put("username", userName);
			
			authDetails.put("password", password);
			
			encodedPassword = userName + ":" + password;
			
			EUMLog.log(mod, "["+monitorid +"_"+collectionTime+"] username and password has been set ");
		}
		
		this.timeout =Integer.parseInt(Util.getProperty(config, "t", "" +this.timeout));	
		
		if(this.isHomePage) {
			// Home page monitors take the query string from "queryString"; all others use "qs".
			queryString = Util.getProperty(config, "queryString", null);
		}
		else {
		queryString = Util.getProperty(config, "qs", null);
		}
	
		
		EUMLog.log(mod,"["+monitorid +"_"+collectionTime+"] : WPA : Masked queryString@setProperties " +Util.maskData(queryString));
		
		headerNames = Util.getProperty(config, "hn", null);
		
		headerValues = Util.getProperty(config, "hv", null);
		
		userAgent = Util.getProperty(config, "ua", null);
		
		// The user agent is sent as one more header. It joins the "_sep_" lists when headers
		// exist, or becomes the only header otherwise.
		if (userAgent != null) {
			if(headerNames != null) {
				headerNames = headerNames + "_sep_User-Agent";	
				headerValues = headerValues+ "_sep_" + userAgent;
			}
			else {
				headerNames = "User-Agent";	
				headerValues =  userAgent;
			}
		}
		
		
		if(headerNames != null) {
			 
			String[] headernames = headerNames.split("_sep_") ;
			
			String[] headervalues = headerValues.split("_sep_") ;
						
			for (int header = 0; header < headernames.length; header++) {
				
				// Each header becomes a JavaScript object literal. Names and values are escaped so
				// that a quote in either cannot break the generated script.
				enableHeader = enableHeader + "{enabled: true, name: '"+escapeJsString(headernames[header])+"', value: '"+escapeJsString(headervalues[header])+"', comment: ''},  ";
			}
		}
		
		if(config.get("acc") !=null)
		{
			 availableMatchString = Util.getProperty(config, "acc", availableMatchString);
			 				
			availableMatchStrings = getStrings(availableMatchString);
			if (printlogs) {
				EUMLog.log(mod,"["+monitorid +"_"+ collectionTime +"] : WPA : Availability StringList from ("+  availableMatchString + ") is " + availableMatchStrings);
			}
			// The flag is set only when getStrings yields at least one entry, so a present but
			// empty "acc" leaves it false.
			if (availableMatchStrings.size() > 0) {	
				this.isAvailabilityStringConfigured = Boolean.TRUE;
			}

		}
			
		if(config.get("ucc") !=null)
		{
			unAvailableMatchString = Util.getProperty(config, "ucc", unAvailableMatchString);
														
			unAvailableMatchStrings = getStrings(unAvailableMatchString);
				if (printlogs) {
				EUMLog.log(mod,"["+monitorid +"_"+ collectionTime +"] : WPA : UnAvailability StringList from ("+  unAvailableMatchString + ") is " + unAvailableMatchStrings);
			}
			if(unAvailableMatchStrings.size() >0){
				this.isUnAvailabilityStringConfigured=Boolean.TRUE;
			}

		}
		
		if(config.get("md") !=null)
		{
			ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(config, "md", String.valueOf(Boolean.FALSE)));
		}
		
		this.regExString = Util.getProperty(config, "regex", this.regExString);
		// A regex made only of whitespace does not count as configured.
		if(Util.trim(this.regExString).length() > 0)
		{
			this.isRegExConfigured = Boolean.TRUE;	
		}
			
		this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", ""+this.caseSensitive));

		this.prevResponseCode =	Long.parseLong(Util.getProperty(config, "prevRespCode", "0"));		
		
		Object fromToolsObj = config.get("fromTools");
		this.fromTools = ((fromToolsObj != null) && fromToolsObj.toString().equals("true")) ? true : false;
		this.sendHeader = Boolean.parseBoolean(Util.getProperty(config, "sendheaders", "false"));
		// Requests from tools never send headers, whatever "sendheaders" says.
		if(this.fromTools){
			this.sendHeader = false;
		}
		
		// Request is built as alternating key/value tokens joined by the separator
		String SEPA = "_SEPA_";
		// Keys and values alternate, each preceded by the separator, e.g.
		// "_SEPA_URL_SEPA_<url>_SEPA_FOLDER_PATH_SEPA_<path>". A key added without its value
		// shifts every pair after it.
		this.reqXML = this.reqXML + SEPA + "URL";
		this.reqXML = this.reqXML + SEPA + this.url.trim();
		this.reqXML = this.reqXML + SEPA + "FOLDER_PATH";
		this.reqXML = this.reqXML + SEPA + imagesPath;
		this.reqXML = this.reqXML + SEPA + "FILE_NAME";
		this.reqXML = this.reqXML + SEPA + imgName;

		if((proxyEncodedPassword != null) && (proxyEncodedPassword.trim() != ""))
		{
			this.reqXML = this.reqXML + SEPA + "PROXY_AUTH";
			this.reqXML = this.reqXML + SEPA + proxyEncodedPassword.trim();
		}
		
		if((encodedPassword != null) && (encodedPassword.trim().length() >0))
		{
			this.reqXML = this.reqXML + SEPA + "WEB_AUTH";
			this.reqXML = this.reqXML + SEPA + encodedPassword.trim();
		}
		
		if((queryString != null) && (queryString.trim().length() >0))
		{			
			this.reqXML = this.reqXML + SEPA + "QUERY_STRING";
			this.reqXML = this.reqXML + SEPA + queryString.trim();
		}
	
		if( (headerNames != null) && (headerValues != null) && (headerNames.trim().length() >0) && (headerValues.trim().length() >0))
		{
			this.reqXML = this.reqXML + SEPA + "HEADERS";
			this.reqXML = this.reqXML + SEPA + headerNames;
			this.reqXML = this.reqXML + SEPA + headerValues.trim();
		}
		
		if((userAgent != null) && (userAgent.trim().length() >0))
		{
			this.reqXML = this.reqXML + SEPA + "USER_AGENT";
			this.reqXML = this.reqXML + SEPA + userAgent.trim();
		}
				
		// The previous response code is passed on only when it is 613.
		if(prevResponseCode == 613)
		{			
			this.reqXML = this.reqXML + SEPA + "PREV_RESP_CODE";
			this.reqXML = this.reqXML + SEPA + prevResponseCode;
		}
		
		this.reqXML = this.reqXML + SEPA + "MONITORID";
		this.reqXML = this.reqXML + SEPA + this.monitorid;
		
		this.reqXML = this.reqXML + SEPA + "COLL_TIME";
		this.reqXML = this.reqXML + SEPA + this.collectionTime;
		
		if(this.sendHeader)
		{
			this.reqXML = this.reqXML + SEPA + "SEND_HEADER";
			this.reqXML = this.reqXML + SEPA + sendHeader;
						
		}
		
		if(this.isHomePage)
		{
			this.reqXML = this.reqXML + SEPA + "MONT_TYPE";
			this.reqXML = this.reqXML + SEPA + "HOMEPAGE";
		}
		
		if(this.isURL)
		{
			this.reqXML = this.reqXML + SEPA + "MONT_TYPE";
			this.reqXML = this.reqXML + SEPA + "URL";
		}
		
		this.reqXML = this.reqXML + SEPA + "WAIT_TIME";
		// Five seconds below the socket timeout, in milliseconds: the default 100 gives 95000.
		this.reqXML = this.reqXML + SEPA + ((this.socketTimeout -5)*1000);
		
		this.reqXML = this.reqXML + SEPA + "MAX_LINKS_ALLOWED";
		this.reqXML = this.reqXML + SEPA + this.maxLinksAllowed;
		
		this.reqXML = this.reqXML + SEPA + "MAX_PAGE_SIZE_ALLOWED";
		this.reqXML = this.reqXML + SEPA + this.maxPageSizeAllowed;
		
		if(isEval)
		{
			this.reqXML = this.reqXML + SEPA + "IS_EVAL";
			this.reqXML = this.reqXML + SEPA + isEval;
		}
		
		this.reqXML = this.reqXML + SEPA + "WEBSITE_TYPE";		
		this.reqXML = this.reqXML + SEPA + websiteType;
		
		this.reqXML = this.reqXML + SEPA + "ANALTICS_DOMAINS";		
		this.reqXML = this.reqXML + SEPA + analyticsDomainsToBeBlocked;
				
		}
		else
		{
			// URL sequence monitors send an XML document with one Url element per step instead of
			// the token list.
			StringBuffer stepsXMLReq = new StringBuffer("");			
			seqRequestDetails = (ArrayList) config.get("sequence");
			int stepsCount = seqRequestDetails.size();
			
			for(int j=0; j<stepsCount; j++)
			{				
				stepsXMLReq.append("<Url");
				Hashtable configprops = (Hashtable)seqRequestDetails.get(j);
				
				// Each step must carry a numeric "mid". A missing or non-numeric value throws, and
				// the outer catch then skips every remaining step and setting.
				Long stepUrlId = Long.parseLong(Util.getProperty(configprops, "mid", ""));
				seqURLRequestDetailsMap.put(stepUrlId, configprops);
				stepsXMLReq.append(" mid=\"" + stepUrlId + "\"");
				
				String postData =Util.getProperty(configprops, "PD", "");
				stepsXMLReq.append(" pd=\"" + Util.escapeXML(postData) + "\"");
				
				String formSubmsnMethod = Util.getProperty(configprops, "m", "G");
				stepsXMLReq.append(" m=\"" + Util.escapeXML(formSubmsnMethod) + "\""); 
				
				String url =  Util.getProperty(configprops, "a", "");
				stepsXMLReq.append(" a=\"" + Util.escapeXML(url) + "\"");
				
				String basicAuthUsername = Util.getProperty(configprops, "un", "");
				basicAuthUsername = Util.trim(basicAuthUsername);
				stepsXMLReq.append(" un=\"" + Util.escapeXML(basicAuthUsername) + "\"");
									
				String basicAuthPassword = Util.getProperty(configprops, "ps", "");
				basicAuthPassword = Util.trim(basicAuthPassword);
				stepsXMLReq.append(" ps=\"" + Util.escapeXML(basicAuthPassword) + "\"");
									
				String headernames = Util.getProperty(configprops, "hn", "");
				headernames = Util.trim(headernames);
				stepsXMLReq.append(" hn=\"" + Util.escapeXML(headernames) + "\"");

				String headervalues = Util.getProperty(configprops, "hv", "");
				headervalues = Util.trim(headervalues);
				stepsXMLReq.append(" hv=\"" + Util.escapeXML(headervalues) + "\"");

				// Overwritten on each step, so the UC element gets the last step's user agent, or
				// "Site24x7" when that step has none.
				this.userAgent = Util.getProperty(configprops, "ua", "Site24x7");
					
					this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", ""+this.caseSensitive));
					stepsXMLReq.append(" keyword_case=\"" + Util.escapeXML("" +this.caseSensitive) + "\"");
					
					this.regExString = Util.getProperty(configprops, "regex", this.regExString);
					
					stepsXMLReq.append(" regex=\"" + Util.escapeXML(regExString) + "\"");
										
					int urlSeverity = 0;
					if(configprops.get("urlSeverity") != null) {
						urlSeverity = Util.parseInt((String)configprops.get("urlSeverity"), 0);
						// Any severity other than 1 is sent as 0.
						if(urlSeverity != 1) {
							urlSeverity = 0;
						}
					}
					stepsXMLReq.append(" urlSeverity=\"" + String.valueOf(urlSeverity) + "\"");
		
				if(configprops.get("acc") !=null)
				{
					 // The default is the current field value. The reset after each step keeps one
					 // step's match strings from leaking into the next.
					 availableMatchString = Util.getProperty(configprops, "acc", availableMatchString);
					 stepsXMLReq.append(" acc=\"" + Util.escapeXML(availableMatchString+"") + "\"");
					 					 					
				}
					
				if(configprops.get("ucc") !=null)
				{
					unAvailableMatchString = Util.getProperty(configprops, "ucc", unAvailableMatchString);
					stepsXMLReq.append(" ucc=\"" + Util.escapeXML(unAvailableMatchString+"") + "\"");					
					
				}
				
				if(configprops.get("md") !=null)
				{
					ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(configprops, "md", String.valueOf(Boolean.FALSE)));
					stepsXMLReq.append(" md=\"" + Util.escapeXML(String.valueOf(this.ismd5ContentConfigured)) + "\"");
										
				}				
				
				stepsXMLReq.append("></Url>");				
										
				// Reset the per-step match settings before the next step
				this.caseSensitive = -1;
				this.regExString = "";
				
				this.availableMatchString = "";
				this.unAvailableMatchString = "";
				this.ismd5ContentConfigured = Boolean.FALSE;
			}
			
			stepsXMLReq.append(" ct=\"" + collectionTime + "\"");
			stepsXMLReq.append(" locid=\"" + locationId + "\"");
			
			StringBuilder uc = new StringBuilder();
			uc.append("<UC");
			uc.append(" mid=\"").append(String.valueOf(this.monitorid)).append("\"");
			uc.append(" locid=\"").append(this.locationId).append("\"");
			uc.append(" ct=\"").append(this.collectionTime).append("\"");
			uc.append(" pun=\"").append(Util.escapeXML(this.proxyUserName)).append("\"");
			uc.append(" ppswd=\"").append(Util.escapeXML(this.proxyPassword)).append("\"");
			uc.append(" fp=\"").append(this.imagesPath).append("\"");
			uc.append(" ua=\"").append(Util.escapeXML(this.userAgent)).append("\"");
			uc.append(" >");
			
			this.reqXML =this.reqXML + uc.toString();
			this.reqXML =this.reqXML + stepsXMLReq.toString();
			
			this.reqXML =this.reqXML + "</UC>";
			String sep = "_SEPA_";
			
			// The request is the "XML_FILE_NAME" key followed by the XML, joined by the same
			// separator as the token format.
			this.reqXML = "XML_FILE_NAME"+sep + this.reqXML;
			
		}
		useNewFFInstance= Boolean.parseBoolean(Util.getProperty(config, "isFFNewInstance", String.valueOf(Boolean.FALSE)));	
					
				EUMLog.log(mod,"["+monitorid +"_"+ collectionTime +"] : WPA : final configString is "+getConfigString());					
					// A missing "bt" means browser type 1.
					browserType = (config.get("bt") != null) ? Util.parseInt(config.get("bt").toString(), 1) : 1;
					
					if(browserType == 1) {
					browserVersion = Util.parseInt(config.get("bv").toString(), 63);
					
						// Only version 83 switches to the firefoxv83 folder; every other version
						// keeps the firefoxv63 defaults.
						if(browserVersion == 83) {
							bv = "83.0";
							browserFolderName = "firefoxv83";	
						}
					}
						
		}
		catch(Exception e){
			EUMLog.log(mod,monitorid +"_"+collectionTime+" : WPA : setProps Excep="+e);
			e.printStackTrace();
		}
	}
}
