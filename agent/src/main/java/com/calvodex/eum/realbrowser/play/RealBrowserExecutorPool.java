/*
 * Runs one monitoring data collection from a property table and keeps shared bookkeeping around
 * it. Each call to execute first counts the collection in checkNoOfDataCollection, which
 * periodically adds the static error counters into a metrics properties file and resets them. It
 * then counts the run as in flight per "bt"/"bv" pair and removes it again in a finally block. For
 * type "REALBROWSER" it fills a RealBrowserExecutor from the table, registers it in the static
 * pool by script id, and picks one of several execute calls by OS flag, probe status, "bt" and
 * "bv". Any other type goes to WPSHandler or WPARequestHandler, followed by an optional Lighthouse
 * step.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.datacollection.LightHouseDataCollector;
import com.calvodex.eum.wpa.gecko.WPARequestHandler;
import com.calvodex.eum.wpa.gecko.WPSHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.python.core.PySystemState;

public class RealBrowserExecutorPool {
	
	private final static Logger LOG = Constants.REALBROWSER_LOGS;
	
	PySystemState pySystemState;
	
	/**
	 * Keyed by script id, built in execute as "mid"_"locId"_"ct". Every access here locks on the
	 * map itself, because HashMap is not thread-safe.
	 */
	public static HashMap<String,RealBrowserExecutor> executorPool = new HashMap<>();
	
	public static void addToRBMExecutorPool(String scriptId, RealBrowserExecutor rbmExecutor){
		LOG.log(Level.SEVERE, "Script id added to the pool - "+scriptId);
		synchronized(executorPool) {
			executorPool.put(scriptId, rbmExecutor);
		}
	}
	
	//RealBrowserExecutor object for each RBM dc
	public static RealBrowserExecutor getExecutorInstance(String script_id){
		synchronized(executorPool) {
		// Both the lookup and the read happen under the same lock. An absent id falls through to
		// the null return.
		if(executorPool.containsKey(script_id)){
			return executorPool.get(script_id);
		}
		}
		return null;
	}
	
	
	/**
	 * noOFDataCollection counts up to RealBrowserAgent.maxClientSize and then returns to 0.
	 * totalNoOFDataCollection is only ever incremented in this file. The other four error counters
	 * are read and reset by checkNoOfDataCollection.
	 */
	public static int noOFDataCollection = 0;
	public static int totalNoOFDataCollection = 0;
	public static int maxClientWPACount = 0;
	public static int maxClientRBMCount = 0;
	public static int unabletobindportCount = 0;
	public static int noOfRBMChromeDCCount = 0;
	//Once maxClientSize collections are reached, adds the error counters to the metrics file and resets them
	public void checkNoOfDataCollection(){
		// The class lock makes the counter updates and the read-modify-write of metrics.prop
		// happen one caller at a time for this method.
		synchronized(RealBrowserExecutorPool.class) {
		Properties metricsProps = new Properties();
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			noOFDataCollection++;
			totalNoOFDataCollection++;
			LOG.log(Level.SEVERE, "No of total DataCollection - " + totalNoOFDataCollection + 
					" before resetting no of datacollection " + noOFDataCollection + 
					" No of RBM client error "+maxClientRBMCount+" no of WPA max client error "+maxClientWPACount+
					" no of unable to bind count(WPA) "+unabletobindportCount + " no of RBM chrome data collection "+noOfRBMChromeDCCount);
			// The test is equality, so a flush happens once per maxClientSize calls. With
			// maxClientSize 5, calls one to four only log, and the fifth enters here and sets the
			// counter back to 0.
			if(noOFDataCollection == RealBrowserAgent.maxClientSize) {
				noOFDataCollection = 0;
				LOG.log(Level.SEVERE, " entered inside the if loop for maxclient check - " +
						"wpa-> "+maxClientWPACount+" rbm -> "+maxClientRBMCount);
				// The file is read and rewritten only when at least one error counter is nonzero.
				// Otherwise only the resets below run.
				if(maxClientWPACount > 0 || maxClientRBMCount >  0 || unabletobindportCount > 0 || noOfRBMChromeDCCount > 0) {
					int maxClWPA = 0, maxClRBM = 0, unableToBindPort = 0, rbmChromeDCCount = 0;
					// The path is <eum.home>/temp/metrics.prop.
					File file = new File(System.getProperty("eum.home") + File.separator + "temp" + File.separator + "metrics.prop");
					if(file.exists()) {
						// A missing or empty file leaves all four base values at 0, so the file is
						// written with just this round's counts.
						if(file.length() > 0) {
							fileInputStream = new FileInputStream(file);
							metricsProps.load(fileInputStream);
							// These two keys have no default. If either is missing, parseInt
							// throws and the outer catch logs it. The file is not rewritten and
							// the error counters are not reset that round.
							maxClWPA = Integer.parseInt(metricsProps.getProperty("maxClWpa"));
							maxClRBM = Integer.parseInt(metricsProps.getProperty("maxClRBM"));
							unableToBindPort = Integer.parseInt(Util.getProperty(metricsProps, "unableTobindPortCount", "0"));
							rbmChromeDCCount = Integer.parseInt(Util.getProperty(metricsProps, "noOfRBMChromeDCCount", "0"));
							try {
							if(fileInputStream != null) {
								fileInputStream.close();
							}
						} catch (Exception e) {
							LOG.log(Level.SEVERE, " Exception while closing the metrics file ");
						}
						}
						}
					// Each stored total grows by this round's count. For example, a stored
					// maxClWpa of 3 plus a maxClientWPACount of 2 writes 5.
					unableToBindPort += unabletobindportCount; 
					maxClRBM += maxClientRBMCount;
					maxClWPA += maxClientWPACount;
					rbmChromeDCCount += noOfRBMChromeDCCount;
					
					// Opening the stream truncates the file. Keys loaded earlier stay in
					// metricsProps, so store writes them back together with the four updated
					// totals.
					fileOutputStream = new FileOutputStream(file);
					LOG.log(Level.SEVERE, "No of maxClient RBM - "+maxClRBM + " No of MaxCleint WPA " + maxClWPA);
					metricsProps.put("maxClWpa", ""+maxClWPA);
					metricsProps.put("maxClRBM", ""+maxClRBM);
					metricsProps.put("unableTobindPortCount", ""+unableToBindPort);
					metricsProps.put("noOfRBMChromeDCCount", ""+rbmChromeDCCount);
					metricsProps.store(fileOutputStream, null);
				}
				// These resets are reached only if the flush finished or was skipped. If it threw,
				// the counters keep growing until the next flush point, since noOFDataCollection
				// was already zeroed above.
				maxClientWPACount = 0;
				maxClientRBMCount = 0;
				unabletobindportCount = 0;
				noOFDataCollection = 0;	
				noOfRBMChromeDCCount = 0;
			}
		} catch(Exception e) {
			LOG.log(Level.SEVERE, "Starting script execution with monitorProperties - " + e.getMessage());
		} finally {
			// The input stream may already be closed above; closing a FileInputStream a second
			// time has no effect.
			try {
				if(fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, Util.getStackTrace(e));
			}
			try {
				if(fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, Util.getStackTrace(e));
			}
		}
		}
	}
	
	/**
	 * Method to log the no of parallel Data Collection
	 */
	public static ConcurrentHashMap<String, AtomicLong> parallelDCMap = new  ConcurrentHashMap<>();
	/**
	 * Total number of collections in flight across all keys of parallelDCMap.
	 */
	public static AtomicLong currentDCCount = new AtomicLong(0);
	/**
	 * Builds the key from the string forms of "bt" and "bv", for example bt 2 and bv 10101 give
	 * "2_10101". isBeforeDC true counts a run in, and false counts it out. Any exception is
	 * logged, so tracking can never stop a collection.
	 */
	private void checkParallelDataCollection(Hashtable<Object, Object> monitorProperties, Boolean isBeforeDC){
		String monitorId = "";
		String collectionTime = "";
		try{
			monitorId = "" + monitorProperties.get("mid");
			collectionTime = "" + monitorProperties.get("ct");
			String browserType = "" + monitorProperties.get("bt");
			String browserVersion = "" + monitorProperties.get("bv");
			String mapKey = browserType+"_"+browserVersion;
			if(isBeforeDC){
				currentDCCount.incrementAndGet();
				// The check without the lock skips locking for keys that already exist. The check
				// repeated under the lock stops two threads from both putting a new AtomicLong(1)
				// and losing a count.
				if(!parallelDCMap.containsKey(mapKey)) {
					synchronized(parallelDCMap) {
						if(!parallelDCMap.containsKey(mapKey)) {
							parallelDCMap.put(mapKey, new AtomicLong(1));
						} else {
							parallelDCMap.get(mapKey).incrementAndGet();
						}
					}
				} else {
					parallelDCMap.get(mapKey).incrementAndGet();
				}
				LOG.log(Level.SEVERE, monitorId +"_"+collectionTime+" Thread Before starting the docker Current Threads -> " 
						+ currentDCCount + " "+ printParallelDataCollection());
			} else{
				currentDCCount.decrementAndGet();
				// Only existing keys are decremented, and no key is ever removed, so pairs with a
				// count of 0 keep showing in the log line.
				synchronized(parallelDCMap) {
					if(parallelDCMap.containsKey(mapKey)) {
						parallelDCMap.get(mapKey).decrementAndGet();
					}
				}
				
				LOG.log(Level.SEVERE, monitorId +"_"+collectionTime+" Thread After docker Current Threads -> " + currentDCCount + " "+ printParallelDataCollection());
			}
		} catch(Exception e){
			LOG.log(Level.SEVERE, monitorId +"_"+collectionTime+" Exception while checking parallel datacollections  - "+e);
		}
	}
	
	private String printParallelDataCollection(){
		// Iterates a copy of the map so keys added meanwhile do not affect this loop. The copy
		// holds the same AtomicLong objects, so the counts it reads are still live.
		ConcurrentHashMap<String, AtomicLong> paralleldcMap = new  ConcurrentHashMap<>(parallelDCMap);
		Set<String> keySet = paralleldcMap.keySet();
		String parallelThreadPrint = "";
	     for (String key : keySet) {
	    	 String[] keyPairs = key.split("_");
	    	 // The label follows the first of the digits "1", "2", "3" found in the "bt" part,
	    	 // checked in that order. keyPairs[1] is the "bv" part, which is always present
	    	 // because every key is built with "_".
	    	 String browser = keyPairs[0].contains("1") ? "Firefox" : keyPairs[0].contains("2") ? "Chrome" : keyPairs[0].contains("3") ? "Edge" : "Invalid"; 
	         parallelThreadPrint += " Type : " + browser + " Version : " + keyPairs[1] +
	        		 " Count : " + paralleldcMap.get(key).get()+" ";
	     }
	     return parallelThreadPrint;
	}
	
	/**
	 * Makes a shallow copy without "encryptionKey" so log lines leave it out, while the caller's
	 * table keeps it.
	 */
	private static Hashtable<Object, Object> propertiesForLog(Hashtable<Object, Object> properties) {
		Hashtable<Object, Object> copy = new Hashtable<>(properties);
		copy.remove("encryptionKey");
		return copy;
	}
	
	public Map<String, String> execute(Hashtable<Object, Object> monitorProperties) {
		Map<String,String> responseMap = null;
		Hashtable<Object, Object> parallelDCProperties = null;
		// Runs before anything else, so every call counts toward the periodic flush, including
		// calls that fail later.
		checkNoOfDataCollection();
		RealBrowserExecutor rbm = new RealBrowserExecutor();
		try {
			// A missing "mt" gives the string "null", which sends the call to the non-REALBROWSER
			// branch.
			String type =  "" + monitorProperties.get("mt");
			Boolean changeRBMToLatest = false;
			if(monitorProperties.containsKey("changeRBMToLatest")){
				changeRBMToLatest = Boolean.parseBoolean(monitorProperties.get("changeRBMToLatest").toString());
			}

			// The matching decrement is in the finally block and uses this copy, so it gets the same key.
			parallelDCProperties = new Hashtable<>(monitorProperties);
			checkParallelDataCollection(parallelDCProperties, true);
			if("REALBROWSER".equals(type)){
				LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " Starting script execution with monitorProperties - "+propertiesForLog(monitorProperties));
				String monitorId = "" + monitorProperties.get("mid");
				rbm.setMonitorId(monitorId);

				// Unboxing casts such as "bt", "bv", "pglt", "jserr" and "isTestPlayBack" throw if
				// the key is missing or has another type. The catch below then leaves responseMap
				// null. Casts kept as Long or Boolean objects, such as "tt" or "ssDc", pass null
				// on unchanged.
				int browserType = (int) monitorProperties.get("bt");
				rbm.setBrowserType(browserType);

				int browserVersion = (int) monitorProperties.get("bv");
				rbm.setBrowserVersion(browserVersion);

				Long thinkTime = (Long) monitorProperties.get("tt");
				rbm.setThinkTime(thinkTime);

				String EncryptionKey = ""+monitorProperties.get("encryptionKey");
				rbm.setEncryptionKey(EncryptionKey);
				
				int pageLoadTimeout = (Integer) monitorProperties.get("pglt");
				rbm.setPageLoadTimeout(pageLoadTimeout);
				
				boolean captureJSErrors	= (boolean) (Boolean) monitorProperties.get("jserr");
                rbm.captureJSErros(captureJSErrors);
                
                boolean isTestPlayBack	= (boolean) (Boolean) monitorProperties.get("isTestPlayBack");
                rbm.setTestPlayBack(isTestPlayBack);
                
                String locId = "" + monitorProperties.get("locId");
				rbm.setLocId(locId);

				Long collectionTime = (Long) monitorProperties.get("ct");
				rbm.setCollectionTime(collectionTime);
				
				// With mid "10000", locId "3" and ct 12379234239 the id is "10000_3_12379234239".
				String scriptId = monitorId+"_"+locId+"_"+collectionTime;
				rbm.setScriptId(scriptId);
				
				String scriptFileName = (String) monitorProperties.get("sfn");
				rbm.setScriptFileName(scriptFileName);
				
				if(monitorProperties.get("globalparams") != null) {
					rbm.setGlobalParams(""+monitorProperties.get("globalparams"));
				}
				
				if(monitorProperties.get("isSeleniumScript") != null) {
					// This cast needs a Boolean object, whereas the selection flag at the routing
					// step parses the value's string form.
					boolean isSeleniumScript = (boolean) monitorProperties.get("isSeleniumScript");
					rbm.isSeleniumScript(isSeleniumScript);
				}
				
				if(monitorProperties.get("isUpdatedScript") != null) {
					rbm.isUpdatedScript(Boolean.parseBoolean(monitorProperties.get("isUpdatedScript").toString()));
				}
				
				if(monitorProperties.get("isEditScript") != null) {
					boolean isEditScript =  Boolean.parseBoolean(monitorProperties.get("isEditScript").toString());
					rbm.setEditScript(isEditScript);
				}
				
				if(monitorProperties.get("isPollNow") != null) {
					boolean isPollNow =  Boolean.parseBoolean(monitorProperties.get("isPollNow").toString());
					rbm.setPollNow(isPollNow);
				}
				
				if(monitorProperties.get("isCe") != null) {
					boolean isConsoleErrorsEnabled =  Boolean.parseBoolean(monitorProperties.get("isCe").toString());
					rbm.setConsoleErrorsEnabled(isConsoleErrorsEnabled);
				}
				
				if(monitorProperties.get("wfc") != null) {
					boolean isWaterFallChartRequired =  Boolean.parseBoolean(monitorProperties.get("wfc").toString());
					rbm.setWaterFallChartRequired(isWaterFallChartRequired);
				}
				if(monitorProperties.get("headerEnabled") != null) {
					boolean isHeadersRequired =  Boolean.parseBoolean(monitorProperties.get("headerEnabled").toString());
					rbm.setHeadersRequired(isHeadersRequired);
				}
				Boolean isScreenShotDC = (Boolean) monitorProperties.get("ssDc");
				rbm.setScreenShotDc(isScreenShotDC);

				if(monitorProperties.get("scriptUpdated") != null) {
					Boolean isScriptUpdated = (Boolean) monitorProperties.get("scriptUpdated");
					rbm.setScriptUpdated(isScriptUpdated);
				}
				
				if(monitorProperties.get("scriptTimeout") != null) {
					int scriptTimeOut = Integer.parseInt(monitorProperties.get("scriptTimeout").toString());
					rbm.setScriptTimeOut(scriptTimeOut);
				}
				if(monitorProperties.get("proxyPacUrl") != null) {
					rbm.setPacProxyUrl(monitorProperties.get("proxyPacUrl").toString(), "true");
				}
				if(monitorProperties.get("hn") != null && monitorProperties.get("hv") != null) {
					rbm.setHeaders(monitorProperties.get("hn").toString(), monitorProperties.get("hv").toString());
				}
				
				Boolean storeHTMLResponse = (Boolean) monitorProperties.get("storeHtmlResp");
				rbm.isHTMLResponseRequired(storeHTMLResponse);
				
				Boolean storeTroubleScreenShot = (Boolean) monitorProperties.get("storeTroubleScrnSht");
				rbm.isTroubleScreenShotRequired(storeTroubleScreenShot);
				
				if(monitorProperties.containsKey("currStat")){
					int currentStatus = (Integer)monitorProperties.get("currStat");
					rbm.setCurrentStatus(currentStatus);
				}else{
					rbm.setCurrentStatus(0);
				}
				
				if(monitorProperties.get("blockDomains")!=null) {
					String blockDomains =  (String) monitorProperties.get("blockDomains");
					rbm.setBlockDomains(blockDomains);
				}
				
				if(monitorProperties.get("postUrl")!=null) {
					String postUrl =  (String) monitorProperties.get("postUrl");
					rbm.setPostURL(postUrl);
				}
				
				if(monitorProperties.get("ut")!=null) {
					Long lastupdatedTime = (Long) monitorProperties.get("ut");
					rbm.setLastUpdatedTime(lastupdatedTime);
				}
				
				// When "hostInfo" is absent it goes into the table, not the executor, and the
				// execute variants below read it from there.
				if(monitorProperties.get("hostInfo")!=null) {
					rbm.setHostInformation(""+monitorProperties.get("hostInfo"));
				}else {
					monitorProperties.put("hostInfo", RealBrowserAgent.hostInfo);
					LOG.log(Level.SEVERE, "host info is null, so going to set the hostInfo for docker chrome or firefox ");
				}
				String resolution = (String)monitorProperties.get("resolution");
				rbm.setResolution(resolution);
				
				if(monitorProperties.get("ua")!=null) {
					String userAgent = (String)monitorProperties.get("ua");
					rbm.setUserAgent(userAgent);
				}
				if(monitorProperties.get("ipType")!=null) {
					rbm.setIpType(monitorProperties.get("ipType").toString());
				}
				
				// The local default of true is passed to the executor only when the key is
				// present.
				boolean acceptUntrustedCertificates = true;
				if(monitorProperties.get("acceptUntrustedCertificates")!=null) {
					acceptUntrustedCertificates = Boolean.parseBoolean(monitorProperties.get("acceptUntrustedCertificates").toString());
					rbm.setAcceptUntrustedCertificates(acceptUntrustedCertificates);
				}
				monitorProperties.put("isProbe", ObjectHolder.isProbe());
				// Registering before the run lets getExecutorInstance find this executor by script
				// id while the collection is still running.
				addToRBMExecutorPool(scriptId,rbm);

				Boolean isSeleniumScript = monitorProperties.containsKey("isSeleniumScript") ? Boolean.parseBoolean(monitorProperties.get("isSeleniumScript").toString()) : false;  
				
				LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " Browser Type and version check "+browserType+"_"+browserVersion);
				//windows agent
				if(RealBrowserAgent.isWindows) {
					monitorProperties.put("isProbe", ObjectHolder.isProbe());
					monitorProperties.put("isWindows", true);
					// Stores the string of preferedBrowserVersion with "01" appended, for example
					// 101 becomes "10101". The local int browserVersion keeps the incoming value.
					monitorProperties.put("bv", RealBrowserAgent.preferedBrowserVersion+"01");
					// Compares the stored object against boxed Integer 2 and 3, so it matches only
					// when "bt" is held as an Integer.
					if(monitorProperties.get("bt").equals(2) || monitorProperties.get("bt").equals(3)) {
						LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " going to excecute from chrome ");
						noOfRBMChromeDCCount++;
						if(monitorProperties.get("hostInfo")==null) {
							LOG.log(Level.SEVERE, "host info is null, so going to set the hostInfo for docker chrome ");
							monitorProperties.put("hostInfo", RealBrowserAgent.hostInfo);
						} 
						responseMap = rbm.executeChromeforWindows(monitorProperties);
					} else {
						LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " Starting script firefox execution with monitorProperties - "+propertiesForLog(monitorProperties));
						String imagesPath = System.getProperty("eum.home")+File.separator+"screenshot"+File.separator+"screenshotImages"+File.separator;
						monitorProperties.put("version", "firefox" + monitorProperties.get("bv"));
						monitorProperties.put("zipPath", imagesPath);
						monitorProperties.put("agentRootPath", System.getProperty("eum.home"));
						monitorProperties.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));
						responseMap = rbm.executeFirefoxforWindows(monitorProperties);
					}
				} else if(changeRBMToLatest && browserVersion >= 10101){
					LOG.log(Level.SEVERE, monitorId+"_"+monitorProperties.get("ct") + "Going to execute docker datacollection for bt -> "+browserType + " Browser Name " + ((browserType==1)?"FIREFOX":((browserType==2)?"CHROME":"EDGE")) + " bv -> "+browserVersion);
					if(browserType == 2){
						LOG.log(Level.SEVERE, "Going to excecute from chrome ");
						noOfRBMChromeDCCount++;
					} else if(browserType == 3){
						LOG.log(Level.SEVERE, "Going to excecute from Edge ");
					} else{
						LOG.log(Level.SEVERE, "Starting script docker(firefox) execution with monitorProperties - "+propertiesForLog(monitorProperties));
						String imagesPath = System.getProperty("eum.home")+File.separator+"screenshot"+File.separator+"screenshotImages"+File.separator;
						monitorProperties.put("version", "firefox" + monitorProperties.get("bv"));
						monitorProperties.put("zipPath", imagesPath);
						monitorProperties.put("agentRootPath", System.getProperty("eum.home"));
					}
					responseMap = rbm.executeViaDockerSocket(monitorProperties);
				}else if(browserType == 2 && (!ObjectHolder.isProbe || (ObjectHolder.isProbe() && (browserVersion == 8801 || browserVersion == 10101)))
						&& !isSeleniumScript){        
					LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " going to excecute from chrome ");
					noOfRBMChromeDCCount++;
					if(monitorProperties.get("hostInfo")==null) {
						LOG.log(Level.SEVERE, "host info is null, so going to set the hostInfo for docker chrome ");
						monitorProperties.put("hostInfo", RealBrowserAgent.hostInfo);
					} 
					monitorProperties.put("isProbe", ObjectHolder.isProbe());
					if(RealBrowserAgent.isWindows) {
						monitorProperties.put("isWindows", true);
						responseMap = rbm.executeChromeforWindows(monitorProperties);
					}else {
						responseMap = rbm.execute(monitorProperties);
					}
				} else if (browserType == 1 && (browserVersion == 10101 || browserVersion == 8301) 
						&& (!ObjectHolder.isProbe || browserVersion == 10101)){
					LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " Starting script docker(firefox) execution with monitorProperties - "+propertiesForLog(monitorProperties));
					String imagesPath = System.getProperty("eum.home")+File.separator+"screenshot"+File.separator+"screenshotImages"+File.separator;
					monitorProperties.put("version", "firefox" + monitorProperties.get("bv"));
					monitorProperties.put("zipPath", imagesPath);
					monitorProperties.put("agentRootPath", System.getProperty("eum.home"));
					monitorProperties.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));
					monitorProperties.put("isProbe", ObjectHolder.isProbe());
					if(RealBrowserAgent.isWindows) {
						monitorProperties.put("browserFolderName", "firefoxv101");
						monitorProperties.put("isWindows", true);
						responseMap = rbm.executeFirefoxforWindows(monitorProperties);
					}else {
						// The second argument is the "version" value set just above, for example
						// "firefox10101".
						responseMap = rbm.execute(monitorProperties,monitorProperties.get("version").toString());
					}
				} else {
					LOG.log(Level.SEVERE, monitorProperties.get("mid") + "_" + monitorProperties.get("ct") + " going to excecute from firefox ");
					// The no-argument call relies only on the setters already applied to rbm.
					responseMap = rbm.execute();
				}
			}
			else {
				// The string "101" is passed as the fallback for a missing "bv". Handlers are
				// chosen on the parsed value together with changeRBMToLatest.
				Integer browserVersion = Integer.parseInt(Util.getProperty(monitorProperties, "bv", "101"));
				if(browserVersion >= 101 && changeRBMToLatest){
					WPSHandler handler = new WPSHandler();
					responseMap = handler.startDatacollection(monitorProperties);
				}else{
					WPARequestHandler handler = new WPARequestHandler();
					responseMap = handler.startDatacollection(monitorProperties);
				}
				// Runs after either handler and may add an entry to the responseMap that handler
				// returned.
				startLightHouseDataCollection(monitorProperties, responseMap);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception occured in main method : "+e);
			e.printStackTrace();
		} finally {
			// The copy is null only when an exception came before it was made. In that case no
			// increment took place, so no decrement is done either.
			if(parallelDCProperties != null) {
				checkParallelDataCollection(parallelDCProperties, false);
			}
		}
		// Returns null when the REALBROWSER setup threw before any execute call assigned a result.
		return responseMap;
	}
	private void startLightHouseDataCollection(Hashtable<Object, Object> config,Map<String, String> responseMap){
		// "isLighthouse" must be present, because calling toString on a missing value throws. That
		// exception reaches execute's catch, which still returns the handler's responseMap, since
		// it was assigned before this call.
		Boolean isLighthouseReport =  Boolean.parseBoolean(config.get("isLighthouse").toString());

		if(isLighthouseReport){
			String respXml = responseMap.get("xmlResponse");
			// Looks for the literal attribute text availability="1" in the handler's XML response.
			// Without that match the Lighthouse step is skipped.
			Boolean availablity = respXml.contains("availability=\"1\"");
			if(availablity) {
				Long start = System.currentTimeMillis();
				// These puts change the caller's table, which is also the table execute was given.
				config.put("output", "json");
				config.put("ppDc", "true");
				config.put("isRBM", "true");
				LightHouseDataCollector ldc = new LightHouseDataCollector();
				HashMap lighthouseResponse = ldc.startDatacollection(config);
				String fileName = (String) lighthouseResponse.get("lighthouseFilname");
				// The file name is copied into the response only when it is non-null and
				// non-empty.
				if(fileName != null && !fileName.isEmpty()) {
					responseMap.put("lighthouseFilname", fileName);
				}
				// Logs the elapsed milliseconds of the Lighthouse step alone.
				LOG.log(Level.SEVERE,"Lighthouse timeout alone----"+(System.currentTimeMillis()-start));
			}
		}
	}

	/**
	 * Runs execute by hand with system properties and a sample table. No "mt" or
	 * "changeRBMToLatest" is set, so the call takes the non-REALBROWSER path through
	 * WPARequestHandler.
	 */
	public static void main(String[] args) { 
		System.setProperty("python.path", "D:"+File.separator+"Site24x7"+File.separator+"build"+File.separator+"RBM"+File.separator+"AdventNet"
				+File.separator+"Sas"+File.separator+"RealBrowser"+File.separator+"scripts");
		
		System.setProperty("eum.home", "D:"+File.separator+"Site24x7"+File.separator+"build"+File.separator+"RBM"+File.separator+"AdventNet"+File.separator+"Sas");
		// Value types match the casts in execute: Integer for "bt" and "currStat", Long for "tt"
		// and "ct", Boolean for the flags.
		Hashtable<Object, Object> monitorProperties = new Hashtable<>();
		monitorProperties.put("mid", "10000");
		monitorProperties.put("bt", 1);
		monitorProperties.put("tt", (long) 1000);
		monitorProperties.put("pglt", (Integer) 1000);
		monitorProperties.put("jserr", (Boolean) false);
		monitorProperties.put("isTestPlayBack", (Boolean) false);
		monitorProperties.put("locId", "3");
		monitorProperties.put("ct", 12379234239l);
		monitorProperties.put("sfn", "D:/Site24x7/build/RBM/AdventNet/Sas/testrun.py");
		monitorProperties.put("ssDc", (Boolean) true);
		monitorProperties.put("currStat", (Integer) 1);
		monitorProperties.put("encryptionKey", 123456789012345L);
		RealBrowserExecutorPool pool = new RealBrowserExecutorPool();
		pool.execute(monitorProperties);
	}

}
