/*
 * Runs one website-defacement collection for a monitor and posts the result back over HTTPS.
 * startDatacollection first loads the config into fields and into commonprops, a table shared with
 * every link. doDataCollection then optionally sends the links to a docker batch executor in
 * chunks, and passes each link to a WebpageDefacementDataCollector, folding the results into
 * availability, defaced-link and assertion state. getResponseInXML wraps the per-link XML in a DC
 * element, which postCallForStoreResponse sends; discover only sets a flag so each link is
 * discovered instead. The fields carry state between these steps and are never reset, so
 * setProperties must run first and one instance serves one run.
 */
package com.calvodex.eum.websitedefacement.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.TimerUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.DefacementBrowserExecutor;
import com.calvodex.eum.websitedefacement.PuppeteerExecutor;
import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebsiteDefacementDataCollector  implements DiscoveryInterface {
	
	/**
	 * Ends with a separator so file names can be appended directly, as writeJSONFile does.
	 */
	private static final String DEFACEMENT_RESPONSE_DIRECTORY = WebsiteDefacementUtil.DEFACEMENT_DIRECTORY+File.separator+"temp_response"+File.separator;
	
	/**
	 * Links per docker batch; setProperties replaces it from defacement.properties, falling back
	 * to 10 when the value is missing or unparseable.
	 */
	private int dockerBatchChunkSize=10;

    //Custom Properties starts
    private String monitorid = "";
    private String userid="";
    private String apiKey = "";
    /**
     * Filled only in site-scan runs that produced content assertions; it stays null otherwise,
     * which startDatacollection checks before adding it.
     */
    private Hashtable owaspDfsResp;

    private String clusterName = "";
    private boolean isRemoteAgent = Boolean.FALSE;
    private boolean isEumTest = Boolean.FALSE;
    private boolean isSiteScan = Boolean.FALSE;

    private String postUrl = "";
    /**
     * Starts at 1 and drops to 0 when any link reports availability 0; only the browserMode 2
     * override raises it again.
     */
    private int availability = 1;
    /**
     * Parsed from the config's ct entry. The fallback text is this field's value, which is "null"
     * on first use, so a config without ct makes parsing throw and startDatacollection logs and
     * returns an empty map.
     */
    private Long collectionTime;
    
    //Proxy Credentials
    private boolean isProxyRequired = Boolean.FALSE;
    private String proxyHost = "";
    private int proxyPort = 3128;
    private String proxyUsername = "";
    private String proxyPassword = "";

    private String locationId = "";
    /**
     * Comma-separated link ids, each followed by a comma, e.g. "4,9,".
     */
    private StringBuffer defacedLinkIds = new StringBuffer();
    private int defacedLinkCount=0;

    private Boolean isDiscovery = Boolean.FALSE;
    /**
     * Allows exactly one retry of the post; cleared after the first retry and never set back.
     */
    private Boolean recheckPostCall=Boolean.TRUE;
    private boolean isMOConfigNeeded = Boolean.FALSE;
    /**
     * Copied into every link's config, so each WebpageDefacementDataCollector sees the
     * monitor-level settings.
     */
    private Hashtable<String, String> commonprops = new Hashtable<String, String>();
    
    /**
     * Hashtables from the config's sequence entry; only the first one supplies browserMode and
     * domainUrl.
     */
    private ArrayList linkConfigDetails = new ArrayList();
    private ArrayList<HashMap> linkResponseArr = new ArrayList<HashMap>();
    private int currentstatus = 1;

    private Boolean discoverDomains = Boolean.FALSE;
    private Boolean printlogs=Boolean.FALSE;
	private String trustedDomains="(.*).google.com,www.googletagmanager.com,www.google-analytics.com";
	private String ignoredDomains="";
	private String domainUrl="";
	/**
	 * Mode 2 gets special handling: a log line, an availability override and an UPDATE-CONFIG
	 * entry switching to 3.
	 */
	private int browserMode=3;
    //Custom Properties Ends
  
	@Override
	public HashMap startDatacollection(Hashtable config) {
		// Returned even when the post fails, since postCallForStoreResponse's result is ignored;
		// an exception leaves it empty or partly filled.
		HashMap responseMap = new HashMap();
		try{
	        Long startTime = System.currentTimeMillis();
			setProperties(config);

			if(printlogs){
				// keep credentials out of the log
				Hashtable logConfig = new Hashtable(config);
				logConfig.remove("api");
				logConfig.remove("proxyPassword");
				WebsiteDefacementUtil.log(monitorid+" Website Defacement DataCollection started : "+logConfig);
			}
			doDataCollection();
			String xmlResponse = getResponseInXML();
			if(printlogs){
				WebsiteDefacementUtil.log(monitorid+" XMLResponse "+xmlResponse);
			}
			responseMap.put("xmlResponse", xmlResponse);
			if(isSiteScan && owaspDfsResp!=null && owaspDfsResp.size()>0){
			/* Large assertion data is stored in DFS; only the storage response is sent */
                responseMap.put("owaspDfsResp", new JSONObject(owaspDfsResp).toString());
            }
			
			WebsiteDefacementUtil.log(monitorid +" DATA COLLECTION COMPLETED FOR DEFACEMENT MONITOR. Time taken : "+(System.currentTimeMillis() - startTime));

			postCallForStoreResponse(responseMap);

		}catch (Exception ex) {
            WebsiteDefacementUtil.log(monitorid + " Exception while doing Data Collection  ", ex);
        }
		return responseMap;
	}

	//Send The Data Which We Have Collected
	private HashMap postCallForStoreResponse(HashMap responseMap) {
		HttpClientInterface conn = null;
		// Host comes from postUrl; isSiteScan selects the product-specific form of the path.
		String path = "https://" + postUrl + WebsiteDefacementUtil.getProductSpecificPath("/app/defacementDcCallBack",isSiteScan);
		LinkedList<NVPair> formelements = new LinkedList<>();
		try {
			conn = new HttpConnection5(path);
			conn.setSOTimeOut(120);
			conn.setTimeout(30000L);

			conn.setContext("default");
            NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
            // Combines monitor id and collection time, e.g. monitor 123 with ct 1700 gives
            // "123-1700".
            NVPair customNVPair = new NVPair("Site24x7-Custom", monitorid + "-" + collectionTime);
            NVPair customClusterName = new NVPair("s247cn", clusterName);
            NVPair[] headers = new NVPair[]{noCacheNVPair, customNVPair, customClusterName};
			formelements.add(new NVPair("apiKey", apiKey));
			formelements.add(new NVPair("key", monitorid));
			formelements.add(new NVPair("ct", collectionTime.toString()));
			// Requires xmlResponse in the map; without it the call throws, and the catch returns
			// null.
			formelements.add(new NVPair("response",responseMap.get("xmlResponse").toString()));
			if(responseMap.containsKey("owaspDfsResp")){
				formelements.add(new NVPair("owaspDfsResp",(String) responseMap.get("owaspDfsResp")));
			}
            formelements.add(new NVPair("isDiscovery", String.valueOf(isDiscovery)));
			if(isEumTest){
			    formelements.add(new NVPair("eumTest", String.valueOf(true)));
            }
			Response rsp = conn.Post(path, formelements.toArray(new NVPair[0]),headers);
			int statusCode = rsp.getStatusCode();

			// First non-200 waits 2 s, clears the flag and calls itself once; a second non-200
			// falls through to the null return below. Because the flag is a field, later calls on
			// this instance get no retry.
			if(recheckPostCall && (statusCode != 200)){
				WebsiteDefacementUtil.log("Issue On Post Call "+path+" on first attempt"+monitorid);
				TimerUtil.sleep(2000L);
				recheckPostCall=Boolean.FALSE;
				return postCallForStoreResponse(responseMap);
			}

			if(statusCode != 200){
				WebsiteDefacementUtil.log(" Issue On Post Call url "+ path + " on 2nd attempt"+monitorid);
				return null;
			}
			WebsiteDefacementUtil.log(" DC Response Successfully Posted to" + path + " and mid = "+monitorid+"response :"+responseMap);
		}catch (Exception e) {
			WebsiteDefacementUtil.log("WebsiteDefacement:exception while connecting to the servlet:: ",e);
			return null;
		}finally {
			try {
				if (conn != null) {
					// Runs for each attempt, including the one that recursed, so every connection
					// opened here is shut down.
					conn.shutdown("default");
				}
			} catch(Exception e) {
				WebsiteDefacementUtil.log("WebsiteDefacement:Exception while closing the connection :: ",e);
			}
		}
		return responseMap;
	}

	
	/**
	 * Every commonprops entry is set here, before doDataCollection copies the table into each
	 * link.
	 */
	private void setProperties(Hashtable config){
    	monitorid=(String) config.get("mid");
        userid = (String) config.get("uid");
        clusterName = Util.getProperty(config, "s247CN", clusterName);
        apiKey = Util.getProperty(config, "api", apiKey);
        // Presence of the key alone sets these flags, whatever its value.
        isEumTest = config.containsKey("eumTest");
        isSiteScan = config.containsKey("siteScan");
        isRemoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
        discoverDomains = Boolean.valueOf(Util.getProperty(config, "discoverDomains", String.valueOf(Boolean.FALSE)));
        postUrl = Util.getProperty(config,"postUrl",postUrl);
        // A non-numeric currentstatus throws NumberFormatException.
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", ""+currentstatus));
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(isMOConfigNeeded)));
        
        commonprops.put("monitorid", monitorid);
		commonprops.put("uid",userid);
		commonprops.put("api",apiKey);
        commonprops.put("monitorid", monitorid);
        commonprops.put("isRemoteAgent", String.valueOf(isRemoteAgent));
        commonprops.put("postUrl", postUrl);
        commonprops.put("currentstatus", ""+currentstatus);
		commonprops.put("discoverDomains", String.valueOf(discoverDomains));
		commonprops.put("siteScan", String.valueOf(isSiteScan));
        
		//Proxy Credentials
        isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.FALSE)));
        commonprops.put("isProxyRequired", String.valueOf(isProxyRequired));
		ignoredDomains = Util.getProperty(config, "ignoredDomains", ignoredDomains);
        commonprops.put("ignoredDomains", String.valueOf(ignoredDomains));
        // Proxy fields are read and shared only when a proxy is required; otherwise no proxy keys
        // reach commonprops.
        if(isProxyRequired) {
            proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
            proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", ""+proxyPort));
            proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
            proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
            
            commonprops.put("proxyHost",proxyHost);
            commonprops.put("proxyPort",String.valueOf(proxyPort));
            commonprops.put("proxyUsername",proxyUsername);
            commonprops.put("proxyPassword",proxyPassword);
        }
        
		locationId  = Util.getProperty(config,"locid","");
		collectionTime = Long.parseLong(Util.getProperty(config, "ct", ""+collectionTime));
		
		commonprops.put("locid",locationId);
		commonprops.put("ct",collectionTime.toString());
		
		// Only the value 1 turns logging on; unparseable text counts as 0.
		int logging = Util.parseInt(Util.getProperty(config,"log","0"), 0);
		if(logging==1){
			printlogs=true;
		}
		commonprops.put("printlogs", String.valueOf(printlogs));
		
		// The config must carry a sequence list; a missing one makes size() throw.
		linkConfigDetails=(ArrayList) config.get("sequence");
		if(linkConfigDetails.size()>0) {
			// Browser mode and domain URL come from the first link only and apply to the whole
			// run.
			browserMode=Integer.parseInt(Util.getProperty((Hashtable) linkConfigDetails.get(0),"browserMode",""+browserMode));
			domainUrl=Util.getProperty((Hashtable) linkConfigDetails.get(0), "a", domainUrl);
		}

		// Read from conf/defacement.properties under the eum.home system property.
		Properties defacementProps = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"defacement.properties");

		if(defacementProps.containsKey("trusteddomains")){
			trustedDomains = defacementProps.getProperty("trusteddomains", "(.*).google.com,www.googletagmanager.com,www.google-analytics.com");
		}
		commonprops.put("trustedDomains", trustedDomains);

		dockerBatchChunkSize = Util.parseInt(defacementProps.getProperty("dockerBatchChunkSize", "10"), 10);
	}

	/**
	 * Any exception stops the remaining steps but is only logged, so startDatacollection still
	 * builds XML from whatever state was reached.
	 */
	public void doDataCollection() {
		File htmlBasedAssertionsFile=null;
		try{
			WebsiteDefacementUtil.log("WebsiteDefacement: " + monitorid +" Data Collection Initiated");
			if(browserMode== 2){
				WebsiteDefacementUtil.log(monitorid +" Website Defacement DataCollection Mode - PUPPETEER_MODE_WITHOUT_ALERT ");
			}

			createTempFolder(DEFACEMENT_RESPONSE_DIRECTORY);

			//create puppeteer instance
			new PuppeteerExecutor();
			
			Map<String,List<String>> contentBasedAssertions = new HashMap<String,List<String>>();
			ArrayList execTime = new ArrayList();
			long exctStart=System.currentTimeMillis();

			// docker batch flow, run in chunks of links

			if (WebsiteDefacementUtil.useDockerFlow(browserMode) && !linkConfigDetails.isEmpty()) {

				DefacementBrowserExecutor pwExecutor = new DefacementBrowserExecutor();

				int totalLinks = linkConfigDetails.size();
				// Ceiling division: 25 links with chunk size 10 give (25+9)/10 = 3 chunks covering
				// 0..9, 10..19 and 20..24.
				int totalChunks = (totalLinks + dockerBatchChunkSize - 1) / dockerBatchChunkSize;
				for (int chunkStart = 0; chunkStart < totalLinks; chunkStart += dockerBatchChunkSize) {
					int chunkEnd = Math.min(chunkStart + dockerBatchChunkSize, totalLinks);
					int chunkIndex = (chunkStart / dockerBatchChunkSize) + 1;
					try {
						// Copies the subList so the JSON array is built from an independent list.
						ArrayList chunkLinks = new ArrayList(linkConfigDetails.subList(chunkStart, chunkEnd));

						JSONObject tssSpec = new JSONObject();
						tssSpec.put("mt", "WEBSITEDEFACEMENT");
						tssSpec.put("monitorid", monitorid);
						tssSpec.put("monitorType", "WEBSITEDEFACEMENT");
						tssSpec.put("mid", monitorid);
						tssSpec.put("browser", "chromium-" + browserMode);
						tssSpec.put("locationId", locationId);
						tssSpec.put("collectionTime", collectionTime);
						tssSpec.put("ct", collectionTime);
						tssSpec.put("responseDir", DEFACEMENT_RESPONSE_DIRECTORY);
						tssSpec.put("timeout", 45000);
						tssSpec.put("isSiteScan", isSiteScan);
						tssSpec.put("ignoredDomains", ignoredDomains == null ? "" : ignoredDomains);
						tssSpec.put("links", new JSONArray(chunkLinks));

						int chunkCount = chunkLinks.size();
						// Allows 30 s per link, clamped between 60 s and 480 s: 1 link gives
						// 60000, 10 give 300000, 20 give 480000.
						int wsTimeoutMs = Math.max(60_000, Math.min(30_000 * chunkCount, 480_000));

						if (totalChunks > 1) {
							StringBuilder chunkStartMsg = new StringBuilder(monitorid).append(" defacement docker batch chunk ").append(chunkIndex).append("/").append(totalChunks).append(" links ").append(chunkStart).append("..").append(chunkEnd - 1).append(" wsTimeoutMs=").append(wsTimeoutMs);
							WebsiteDefacementUtil.log(chunkStartMsg.toString());
						}

						long chunkStartMs = System.currentTimeMillis();
						pwExecutor.executeBatchViaDocker(Long.parseLong(monitorid), tssSpec.toString(), wsTimeoutMs, chunkIndex, totalChunks);
						StringBuilder chunkDoneMsg = new StringBuilder(monitorid).append(" defacement docker batch chunk ").append(chunkIndex).append("/").append(totalChunks)
								.append(" responseTimeMs=").append(System.currentTimeMillis() - chunkStartMs);

						WebsiteDefacementUtil.log(chunkDoneMsg.toString());
					} catch (Exception bex) {
						WebsiteDefacementUtil.log(monitorid + " Failed to run defacement batch chunk " + chunkIndex + "/" + totalChunks, bex);
					}
				}
			}

			// Every link passes through this loop whether or not the docker batch ran.
			for(int i=0;i<linkConfigDetails.size();i++){
				long startTime = System.currentTimeMillis();
				Hashtable linkConfigMap = (Hashtable) linkConfigDetails.get(i);
				// Mutates the link's own Hashtable, adding the common properties and the current
				// assertion map.
				linkConfigMap.putAll(commonprops);
				linkConfigMap.put("htmlBasedAssertions",contentBasedAssertions);
				WebpageDefacementDataCollector webpageDC = new WebpageDefacementDataCollector();
				HashMap respMap = new HashMap();
				if (isDiscovery) {
					respMap = webpageDC.discover(linkConfigMap);
				}else{
					respMap = webpageDC.startDatacollection(linkConfigMap);
				}
				// Each link may return an updated assertion map, which becomes the map handed to
				// the next link.
				if (respMap.containsKey("htmlBasedAssertions")) {
					contentBasedAssertions = (Map<String,List<String>>) respMap.get("htmlBasedAssertions");
				}
				if(respMap.containsKey("availability")){
					int linkAvailability = Util.parseInt((String)respMap.get("availability"),1);
					int linkErrorCode = Util.parseInt((String)respMap.get("error_code"),0);
					if(linkAvailability==0){
						//adding deface ids in case of link failure exclude error_code=11001 (deface not configured error codes)
						if(linkErrorCode!=Constants.DEFACEMENT_REFERENCE_FILE_NOT_FOUND){
							defacedLinkIds.append(linkConfigMap.get("linkid")).append(",");
							defacedLinkCount++;
						}
						if(availability==1){
							availability=0;
						}
					}
				}

				execTime.add((System.currentTimeMillis() - startTime));
				linkResponseArr.add(respMap);

				// Progress is logged only above 10 links, about every tenth link and at the last:
				// 25 links give a step of ceil(2.5) = 3, so logs at i = 0, 3, 6 … 24.
				if((linkConfigDetails.size()>10) && (i%Math.ceil(linkConfigDetails.size()/10.0)==0 || i==linkConfigDetails.size()-1)){
					WebsiteDefacementUtil.log(monitorid+" Links - "+String.format("%.2f", ((double)(i+1)/linkConfigDetails.size()*100.0))+" % Completed");
				}
			}

			// Site-scan assertions are written to a temp file, uploaded, and the file is deleted
			// after the upload call returns.
			if(isSiteScan && !contentBasedAssertions.isEmpty()){
				
				JSONObject htmlBasedAssertionsJSON = new JSONObject(contentBasedAssertions);
				htmlBasedAssertionsFile=writeJSONFile(htmlBasedAssertionsJSON.toString());
				
				String idcLocURL = "https://"+ postUrl + WebsiteDefacementUtil.getProductSpecificPath("/app/receivemultipartdata",isSiteScan);
				
				owaspDfsResp = WebsiteDefacementUtil.storeResponseInDFS(htmlBasedAssertionsFile,userid,monitorid,locationId,collectionTime,idcLocURL,isRemoteAgent,apiKey,clusterName,3);
				deleteFile(htmlBasedAssertionsFile); // Delete the file using file path
			}
			
			// In mode 2 the reported availability is forced back to 1, while the defaced ids stay
			// recorded.
			if(availability==0 && browserMode==2){//overide avail in case of puppeteer called
				availability=1;
			}
			AppLogEvents.addEvent("DEFACEMENT",
					monitorid+" avail="+availability+" exctTime="+execTime.toString()+
							" totalExctTime="+(System.currentTimeMillis()-exctStart)+
							" defacedLinks="+(defacedLinkIds.length()>0?defacedLinkIds.toString():"null")
					);
		} catch (Exception ex) {
			WebsiteDefacementUtil.log(monitorid+" Exception occured while doing datacollection - WebsiteDefacement Monitor",ex);
		}
	}
	
	private void deleteFile(File file) {
		// Deletes only a non-null file whose path passes validation.
		if (file != null && EUMSecurityUtil.isValidFilePath(file.getAbsolutePath())) {
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	private File writeJSONFile(String data) {
		File outFile = null;
		// Name pattern owasp_1_<userid>_<monitorid>.html in the response directory; the content is
		// the JSON text.
		String path = DEFACEMENT_RESPONSE_DIRECTORY + "owasp_1_" + userid + "_" + monitorid + ".html";
		try {
			// An invalid path or a write failure returns null instead of a file.
			if (!EUMSecurityUtil.isValidFilePath(path)) {
				// Return null to keep flow as is
				return null;
			}
			outFile = new File(path);
			FileWriter out = new FileWriter(outFile);
			out.write(data);
			out.close();
		} catch (Exception ex) {
			WebsiteDefacementUtil.log(monitorid + "_" + userid + " Exception while constructing JSON Object ", ex);
			return null;
		}
		return outFile;
	}

	/**
	 * Builds a DC element with mid, locid, availability and ct. The defaced ids and count are
	 * added only when availability is 0. Link XML follows in link order, skipping links without
	 * xmlResponse.
	 */
	private String getResponseInXML() {

		StringBuilder xmlResponse = new StringBuilder();
		xmlResponse.append( "<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlResponse.append("\n<DC");
		xmlResponse.append( " mid=" +"\""+String.valueOf(monitorid)+"\"");
		xmlResponse.append( " locid=" +"\""+String.valueOf(locationId)+"\"");
		xmlResponse.append( " availability=" +"\""+availability+"\"");
		xmlResponse.append( " ct=" + "\""+String.valueOf(collectionTime)+"\"");
		if(availability==0){
			xmlResponse.append( " defacedLinkIds=" + "\""+defacedLinkIds+"\"");
			xmlResponse.append( " defacedLinkCount=" + "\""+defacedLinkCount+"\"");
		}
		xmlResponse.append(">");

		int respSize = linkResponseArr.size();
		for(int i=0;i<respSize;i++) {
			HashMap stepResponseMap = linkResponseArr.get(i);
			if (stepResponseMap.get("xmlResponse") != null) {
				String stepResponse = (String) stepResponseMap.get("xmlResponse");
				xmlResponse.append(stepResponse);
			}
		}
		// Tells the receiver to store browserMode 3 for later runs.
		if(browserMode==2){
			xmlResponse.append("\n<UPDATE-CONFIG");
			xmlResponse.append( " name="+"\""+"browserMode"+"\"");
			xmlResponse.append( " value="+"\""+3+"\"");
			xmlResponse.append("/>");
		}
		// Uses the host of the first link's URL; a malformed URL is logged and the closing tag is
		// still written.
		if (isMOConfigNeeded) {
			try {
				String fqdn = "";
				URL url = new URL(domainUrl);
				fqdn = url.getHost();
				StringBuilder logs = new StringBuilder();
				Util.writeMoConfigXMLData(xmlResponse, fqdn, null, true, logs);
				if (logs.length() != 0) {
					WebsiteDefacementUtil.log("Exception on Util.writeMoConfigXMLData : "+logs.toString());
				}
			} catch (Exception e) {
				WebsiteDefacementUtil.log("Exception while getting MOConfig Data : ", e);
			}
		}
		xmlResponse.append("\n</DC>");
		return xmlResponse.toString();
	}

	/**
	 * mkdir creates only the last path level, so the parent directory must already exist.
	 */
	protected boolean createTempFolder(String foldername) {
		boolean status = false;
		try {
			File f = new File(foldername);
			if (!f.exists()) {
				f.mkdir();
				WebsiteDefacementUtil.log(foldername+" is created for Defacement Monitoring.");
			}
			status = true;
		} catch (Exception e) {
			WebsiteDefacementUtil.log("Exception while creating folder("+foldername+") is " + status  ,e);
		}
		WebsiteDefacementUtil.log("Folder("+foldername+") Creation Status = " + status);
		return status;
	}

	@Override
	public HashMap discover(Hashtable config) {
		// The flag stays set on this instance, so every link in the run calls discover.
		isDiscovery= Boolean.TRUE;
		return startDatacollection(config);
	}
}
