/*
 * Runs one monitoring request described by a property table and returns the result map, or null
 * when anything throws. execute first counts the run with checkNoOfDataCollection, then takes one
 * of two paths. When "mt" is "REALBROWSER", it copies the properties onto a new
 * RealBrowserExecutor, registers it in the static executorPool and runs it. Any other type goes to
 * WPACommonRequestHandler.startDatacollection. The static counters are shared by all instances,
 * and every maxClientSize runs checkNoOfDataCollection adds the error counters into a metrics.prop
 * file under eum.home/temp.
 */
package com.calvodex.eum.firefox.realbrowser.play;

import com.calvodex.eum.chrome.ChromeLogger;
import com.calvodex.eum.chrome.ChromeUtil;
import com.calvodex.eum.firefox.wpa.gecko.WPACommonRequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.python.core.PySystemState;

public class RealBrowserExecutorPool {

	private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");
	
	PySystemState pySystemState;
	
	/**
	 * Shared by all instances and keyed by the scriptId built in execute (monitor id, location id
	 * and collection time).
	 */
	public static HashMap<String, RealBrowserExecutor> executorPool = new HashMap<String, RealBrowserExecutor>();
	
	/**
	 * HashMap.put replaces any executor already stored under the same scriptId, so the latest
	 * registration wins.
	 */
	public static void addToRBMExecutorPool(String scriptId, RealBrowserExecutor rbmExecutor) {
		LOG.log(Level.SEVERE, "Script id added to the pool - "+scriptId);
		executorPool.put(scriptId, rbmExecutor);
	}
	
	/**
	 * Returns null for an unknown id; a key mapped to null would also yield null.
	 */
	public static RealBrowserExecutor getExecutorInstance(String script_id) {
		if(executorPool.containsKey(script_id)) {
			return executorPool.get(script_id);
		}
		return null;
	}
	
	/**
	 * Runs since the last flush; it goes back to 0 on the maxClientSize-th call, while
	 * totalNoOFDataCollection is never reset.
	 */
	public static int noOFDataCollection = 0;
	public static int totalNoOFDataCollection = 0;
	/**
	 * This class only reads, adds into the metrics file and resets these error counters.
	 */
	public static int maxClientWPACount = 0;
	public static int maxClientRBMCount = 0;
	public static int unabletobindportCount = 0;
	public static int noOfRBMChromeDCCount = 0;
	/**
	 * With 40, the flush happens on the 40th, 80th, 120th call and so on.
	 */
	public static int maxClientSize = 40;
	
	/**
	 * Called once per execute, before the request type is checked, so both real-browser and WPA
	 * runs are counted.
	 */
	public void checkNoOfDataCollection() 
	{
		FileInputStream fileInputStream=null;
		FileOutputStream fileOutputStream=null;
		Properties metricsProps = new Properties();
		try { 
			
			// Both counters are incremented before the threshold check, so the 40th call itself
			// triggers the flush.
			noOFDataCollection++;
			totalNoOFDataCollection++;
			LOG.log(Level.SEVERE, "No of total DataCollection - "+totalNoOFDataCollection+" before resetting no of datacollection "+noOFDataCollection+" No of RBM client error "+maxClientRBMCount+" no of WPA max client error "+maxClientWPACount+" no of unable to bind count(WPA) "+unabletobindportCount+" no of RBM Firefox data collection "+noOfRBMChromeDCCount);
			
			// Every maxClientSize collections, add the error counters to the metrics file and reset them
			if(noOFDataCollection == maxClientSize) {
				// The run counter is reset before any file I/O, so a failure while reading or
				// writing still restarts the count, while the error counters below keep their
				// values.
				noOFDataCollection = 0;
				LOG.log(Level.SEVERE, " entered inside the if loop for maxclient check - wpa-> "+maxClientWPACount+" rbm -> "+maxClientRBMCount);
				// The file is only rewritten when at least one error counter is non-zero;
				// otherwise it is left untouched.
				if((maxClientWPACount > 0) || (maxClientRBMCount > 0) || unabletobindportCount > 0 || (noOfRBMChromeDCCount > 0)){
	    			int maxClWPA = 0,maxClRBM = 0, unableToBindPort = 0, rbmChromeDCCount = 0;
	    				// When eum.home is unset, string concatenation puts the text "null" at the
	    				// start of the path.
	    				File file = new File(System.getProperty("eum.home")+File.separator+"temp"+File.separator+"metrics.prop");
	    	    		// When the file is missing or empty, the stored totals start from zero and
	    	    		// the FileOutputStream below creates the file.
	    	    		if ((file.exists()) && (file.length() > 0)) {
							fileInputStream = new FileInputStream(file);
							metricsProps.load(fileInputStream);
							// Once the file is non-empty, maxClWpa and maxClRBM must be present
							// and numeric. Otherwise parsing throws, the outer catch logs it, and
							// the error counters below are not reset. The two keys read through
							// ChromeUtil.getProperty fall back to "0" instead.
							maxClWPA = Integer.parseInt(metricsProps.getProperty("maxClWpa"));
							maxClRBM = Integer.parseInt(metricsProps.getProperty("maxClRBM"));
							unableToBindPort = Integer.parseInt(ChromeUtil.getProperty(metricsProps,"unableTobindPortCount","0"));
							rbmChromeDCCount = Integer.parseInt(ChromeUtil.getProperty(metricsProps,"noOfRBMChromeDCCount","0"));
							try{
								fileInputStream.close();
							}catch(Exception e){
								LOG.log(Level.SEVERE, " Exception while closing the metrics file ");
							}
						}
	    	    		// Adds the counts since the last flush to the stored totals, e.g. stored
	    	    		// maxClRBM 3 plus maxClientRBMCount 2 writes 5.
	    	    		unableToBindPort = unableToBindPort+unabletobindportCount;
	    				maxClRBM = maxClRBM+maxClientRBMCount;
	    				maxClWPA = maxClWPA+maxClientWPACount;
	    				rbmChromeDCCount = rbmChromeDCCount+noOfRBMChromeDCCount;
	    				// Opening the output stream truncates the file, which is why it happens
	    				// only after the old values were loaded into metricsProps; store then
	    				// rewrites every key loaded, not only the four set here.
	    				fileOutputStream = new FileOutputStream(file);
	    				LOG.log(Level.SEVERE, "No of maxClient RBM - "+maxClRBM+" No of MaxCleint WPA "+maxClWPA);
	    			    metricsProps.put("maxClWpa",""+maxClWPA);
	    			    metricsProps.put("maxClRBM",""+maxClRBM);
	    			    metricsProps.put("unableTobindPortCount",""+unableToBindPort);
	    			    metricsProps.put("noOfRBMChromeDCCount",""+rbmChromeDCCount);
	    			    metricsProps.store(fileOutputStream, null);
				}
	    		// Reached only when reading and writing succeeded, so counts that failed to be
	    		// stored are kept and added on the next flush.
	    		maxClientWPACount = 0;
	    		maxClientRBMCount = 0;
	    		unabletobindportCount = 0;
	    		noOFDataCollection = 0;
	    		noOfRBMChromeDCCount = 0;
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Starting script execution with monitorProperties - "+e.getMessage());
		}
		finally {
			// The input stream may already have been closed after loading; closing a
			// FileInputStream again has no effect.
			try {
				if(fileOutputStream!=null) {
					fileOutputStream.close();
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, ChromeUtil.getStackTrace(e));
			}
			try {
				if(fileInputStream!=null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, ChromeUtil.getStackTrace(e));
			}
		}
	}
	
	
	
	/**
	 * Returns the executor's or handler's result map, or null when an exception is thrown.
	 */
	public Map<String, String> execute(Hashtable<Object, Object> monitorProperties) {
		
		Map<String, String> responseMap = null;
		checkNoOfDataCollection();
		RealBrowserExecutor rbm = new RealBrowserExecutor();
		
		try {
			// A missing "mt" becomes the text "null" and takes the WPA path.
			String type = ("" + monitorProperties.get("mt"));
			Boolean isSeleniumScript = false;
			if("REALBROWSER".equals(type)){
			
			
			LOG.log(Level.SEVERE, "Starting script execution with monitorProperties - "+monitorProperties);
			
			boolean isWindows = false;
			
			String monitorId = ("" + monitorProperties.get("mid"));
			rbm.setMonitorId(monitorId);
		
			if(monitorProperties.get("isWindows") != null) {
				isWindows = Boolean.parseBoolean(monitorProperties.get("isWindows").toString());
			}
			rbm.setWindows(isWindows);
			
			// bt, bv, browserFolderName, isProbe, tt, pglt, jserr, isTestPlayBack, ct, ssDc,
			// storeHtmlResp and storeTroubleScrnSht are read without null checks. A missing one
			// throws NullPointerException and a non-numeric one throws NumberFormatException; both
			// are caught below and null is returned.
			int browserType  = Integer.parseInt(monitorProperties.get("bt").toString());
			rbm.setBrowserType(browserType);
			
			String browserVersion = monitorProperties.get("bv").toString();
			
			String browserFolderName = monitorProperties.get("browserFolderName").toString();
			rbm.setBrowserVersion(browserVersion,browserFolderName);
			
			rbm.setisProbe(Boolean.parseBoolean(monitorProperties.get("isProbe").toString()));
			
			Long thinkTime = Long.parseLong(monitorProperties.get("tt").toString());
			rbm.setThinkTime(thinkTime);
			
			int pageLoadTimeout = Integer.parseInt(monitorProperties.get("pglt").toString());
			rbm.setPageLoadTimeout(pageLoadTimeout);
			
			boolean captureJSErrors = Boolean.parseBoolean(monitorProperties.get("jserr").toString());
			rbm.captureJSErros(captureJSErrors);
			
			boolean isTestPlayBack = Boolean.parseBoolean(monitorProperties.get("isTestPlayBack").toString());
			rbm.setTestPlayBack(isTestPlayBack);
			
			// A missing locId becomes the text "null" and is carried into the scriptId.
			String locId = ("" + monitorProperties.get("locId"));
			rbm.setLocId(locId);
			
			Long collectionTime = Long.parseLong(monitorProperties.get("ct").toString());
			rbm.setCollectionTime(collectionTime);
			

			if(monitorProperties.containsKey("apiKey")) {
				rbm.setApiKey(monitorProperties.get("apiKey").toString());
			}
			if(monitorProperties.containsKey("s247CN")) {
				rbm.setCustomClusterName(monitorProperties.get("s247CN").toString());
			}
			// On Windows the current time is used; otherwise dockerInitializedTime must be present
			// and numeric.
			Long dockerInitializedTime = 0L;
			if(isWindows) {
				dockerInitializedTime = System.currentTimeMillis();
			}else {
				dockerInitializedTime = Long.parseLong(monitorProperties.get("dockerInitializedTime").toString());
			}
			rbm.setDockerInitializedTime(dockerInitializedTime);
			
			// E.g. mid 123, locId 5 and ct 1000 give "123_5_1000", the key later used in
			// executorPool.
			String scriptId = monitorId+"_"+locId+"_"+collectionTime;
			rbm.setScriptId(scriptId);
			
			// Resolves to eum.home/RealBrowser/scripts/<mid>-<ut>.py; a missing ut puts "null" in
			// the name.
			String scriptFileName = System.getProperty("eum.home")+File.separator+"RealBrowser"+File.separator+"scripts"+File.separator+monitorId+"-"+monitorProperties.get("ut")+".py";
			rbm.setScriptFileName(scriptFileName);
			
			if(monitorProperties.get("globalparams") != null) {
				rbm.setGlobalParams(""+monitorProperties.get("globalparams"));
			}
			
			if(monitorProperties.get("apmHeaderDomains") != null) {
				rbm.setApmDomains(""+monitorProperties.get("apmHeaderDomains"));
			}
			
			if(monitorProperties.get("monitorKey") != null) {
				rbm.setMonitorKey(""+monitorProperties.get("monitorKey"));
			}
			
			if(monitorProperties.get("isAPMKey") != null) {
				rbm.setApmEnable(Boolean.parseBoolean(monitorProperties.get("isAPMKey").toString()));
			}
			
			if(monitorProperties.get("isSeleniumScript") != null) {
				isSeleniumScript = Boolean.parseBoolean(monitorProperties.get("isSeleniumScript").toString());
				rbm.isSeleniumScript(isSeleniumScript);
			}
			
			if(monitorProperties.get("isUpdatedScript") != null) {
				rbm.isUpdatedScript(Boolean.parseBoolean(monitorProperties.get("isUpdatedScript").toString()));
			}
			if(monitorProperties.get("isEditScript") != null) {
				boolean isEditScript = Boolean.parseBoolean(monitorProperties.get("isEditScript").toString());
				rbm.setEditScript(isEditScript);
			}
			if(monitorProperties.get("isPollNow") != null) {
				boolean isPollNow = Boolean.parseBoolean(monitorProperties.get("isPollNow").toString());
				rbm.setPollNow(isPollNow);
			}
			
			if(monitorProperties.get("isCe") != null) {
				boolean isConsoleErrorsEnabled = Boolean.parseBoolean(monitorProperties.get("isCe").toString());
				rbm.setConsoleErrorsEnabled(isConsoleErrorsEnabled);
			}
			
			if(monitorProperties.get("disableIntelligentPlayback") != null){
				boolean disableIntelligentPlayback = Boolean.parseBoolean(monitorProperties.get("disableIntelligentPlayback").toString());
				rbm.setDisableIntelligentPlayback(disableIntelligentPlayback);
			}
			
			if(monitorProperties.get("wfc") != null){
				boolean isWaterFallChartRequired = Boolean.parseBoolean(monitorProperties.get("wfc").toString());
				rbm.setWaterFallChartRequired(isWaterFallChartRequired);
			}

			if(monitorProperties.get("headerEnabled") != null){
				boolean isHeadersRequired = Boolean.parseBoolean(monitorProperties.get("headerEnabled").toString());
				rbm.setHeadersRequired(isHeadersRequired);
			}
			Boolean isScreenShotDC = Boolean.parseBoolean(monitorProperties.get("ssDc").toString());
			rbm.setScreenShotDc(isScreenShotDC);
			
			if(monitorProperties.get("scriptUpdated") != null){
				Boolean isScriptUpdated = Boolean.parseBoolean(monitorProperties.get("scriptUpdated").toString());
				rbm.setScriptUpdated(isScriptUpdated);
			}
			
			if(monitorProperties.get("scriptTimeout") != null){
				int scriptTimeOut = Integer.parseInt(monitorProperties.get("scriptTimeout").toString());
				rbm.setScriptTimeOut(scriptTimeOut);
			}
			
			if(monitorProperties.get("proxyPacUrl") != null){
				rbm.setPacProxyUrl(monitorProperties.get("proxyPacUrl").toString(),"true");
			}
			
			if(monitorProperties.get("hn") != null && monitorProperties.get("hv") != null){
				rbm.setHeaders(monitorProperties.get("hn").toString(), monitorProperties.get("hv").toString());
			}
			
			Boolean storeHTMLResponse = Boolean.parseBoolean(monitorProperties.get("storeHtmlResp").toString());
			rbm.isHTMLResponseRequired(storeHTMLResponse);
			
			Boolean storeTroubleScreenShot = Boolean.parseBoolean(monitorProperties.get("storeTroubleScrnSht").toString());
			rbm.isTroubleScreenShotRequired(storeTroubleScreenShot);
			
			// Hashtable cannot hold null values, so containsKey here behaves like the get-null
			// checks used elsewhere; currStat defaults to 0.
			if(monitorProperties.containsKey("currStat")) {
				int currentStatus = Integer.parseInt(monitorProperties.get("currStat").toString());
				rbm.setCurrentStatus(currentStatus);
			} else {
				rbm.setCurrentStatus(0);
			}
			if(monitorProperties.get("blockDomains") != null){
				// The value is cast, not converted, so a non-String value throws
				// ClassCastException and aborts the run.
				String blockDomains = (String)monitorProperties.get("blockDomains");
				rbm.setBlockDomains(blockDomains);
			}
			if(monitorProperties.get("ipType") != null){
				rbm.setIpType(monitorProperties.get("ipType").toString());
			}
			if(monitorProperties.get("ss_type") != null){
				rbm.setscreenshotType(Integer.parseInt(monitorProperties.get("ss_type").toString()));
			}
			if(monitorProperties.get("blockFullpageScreenshot") != null){
				rbm.setblockFullpageScreenshot(Boolean.parseBoolean(monitorProperties.get("blockFullpageScreenshot").toString()));
			}
			if(monitorProperties.get("postUrl") != null){
				String postUrl = (String)monitorProperties.get("postUrl");
				rbm.setPostURL(postUrl);
			}
			if (monitorProperties.get("ut") != null) {
				Long lastupdatedTime = Long.parseLong(monitorProperties.get("ut").toString());
				rbm.setLastUpdatedTime(lastupdatedTime);
			}
			
			// resolution and ua are passed on as they are, null when absent.
			String resolution = (String)monitorProperties.get("resolution");
			rbm.setResolution(resolution);
			
			String userAgent = (String)monitorProperties.get("ua");
			rbm.setUserAgent(userAgent);
			
			// The local default of true is not applied to the executor; the setter runs only when
			// the key is present.
			boolean acceptUntrustedCertificates = true;
			if(monitorProperties.get("acceptUntrustedCertificates") != null) {
				acceptUntrustedCertificates = Boolean.parseBoolean(monitorProperties.get("acceptUntrustedCertificates").toString());
				rbm.setAcceptUntrustedCertificates(acceptUntrustedCertificates);
			}
			
			// Registration comes after all parsing, so a request that fails to parse leaves
			// nothing in the pool.
			addToRBMExecutorPool(scriptId, rbm);
			// hostInfo is static on RealBrowserExecutor, so each request overwrites the value seen
			// by every executor.
			RealBrowserExecutor.hostInfo = (String) monitorProperties.get("hostInfo");
			isSeleniumScript = monitorProperties.containsKey("isSeleniumScript") ? Boolean.parseBoolean(monitorProperties.get("isSeleniumScript").toString()) : false;
			LOG.log(Level.SEVERE, "going to excecute from firefox ");
			responseMap = rbm.execute();
			
			} else {
				// Each non-real-browser type receives the whole property table unchanged.
				WPACommonRequestHandler handler = new WPACommonRequestHandler();
				responseMap = handler.startDatacollection(monitorProperties);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception occured in main method : "+e);
			e.printStackTrace();
		}
		return responseMap;
	}
	
	
	
}
