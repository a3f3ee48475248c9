package com.calvodex.eum.realbrowser.datacollection;

import com.calvodex.eum.agent.commframework.ServerCommunicationService;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.DockerDriver;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Real browser data collector. startDatacollection fetches the monitor script
 * when it is missing, runs the data collection through the queue manager, a
 * Docker container or the local RBM socket, handles retries, browser migration
 * and browser switching, and records the response metrics.
 */
public class RealBrowserDataCollector implements DiscoveryInterface {

	private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator;
	private boolean isScreenShotDC = false, storeHtmlResp= false, storeTroubleScrnSht=false, isSeleniumScript = false;
	private boolean isEditScript = false;
	private boolean isFirstDc = false;
	private int dctimeout=450;
	public static boolean isWindows = Util.isWindows();
	private static int ssType=0;
	public static AtomicInteger instanceCreationErrorCount = new AtomicInteger();
	public static AtomicLong rbmProfileCreationTime = new AtomicLong();
	public static AtomicInteger noOfRBMFirefoxSuccessfulDC = new AtomicInteger();
	public static AtomicInteger noOfRBMChromeSuccessfulDC = new AtomicInteger();
	public static AtomicInteger noOfRBMEdgeSuccessfulDC = new AtomicInteger();
	public static AtomicInteger noOfTestPlaySuccessInRetry = new AtomicInteger();
	public static AtomicInteger noOfTestPlayBack = new AtomicInteger();
	public static AtomicLong avgQueueWaitTimeRBM = new AtomicLong();
	public static AtomicLong browserWaitTimeRBM = new AtomicLong();
	public static AtomicLong dockerWaitTimeRBM = new AtomicLong();
	public static AtomicLong realBrowserDockerBrowserDCCount = new AtomicLong();
	public static AtomicLong avgDockerWaitTimeRBM = new AtomicLong();
	public static boolean preemptiveBlockingEnabled = false;
	private String monitorId,monitorType;
	public static Hashtable<String, String>probeProps = new Hashtable<>();
	public static int fireFoxAvg=0;
	public static int noOfPlayBack=0;
	private Long startTime; // in Millis
	private String userAgent = "";
	private String headerNames="";
	private String headerValues ="";
	private Long lastUpdatedTime;
	private int browserType;
	private int browserVersion = 1401;
	private Long thinkTime;
	private int pageLoadTimeout;
	private boolean captureJSErrors;
	private static String hostInfo ="";
	private boolean isWaterFallChartRequired = false, isHeadersEnabled = false;
	private boolean isTestPlayBack;
	private String effectiveQueueId = "";
	private String apiKey;
	private ArrayList<String> encryptedFiles;
	private Long collectionTime;
	private String locationId;
	private String postURL;
	private boolean isUpdatedScript = false;
	private int availability =0;
	private boolean updateScriptFromIntelligentPlay = false;
	private int errorCode = 1000;
	private int troubleErrorCode = 0;
	private int size = 6;
	private boolean troubleDueToElementError = false;
	private String encryptionKey=null;
	private boolean contentCheckTroublestatus = false,assertKeywordCheckStatus =false,aassertKeywordCheckStatus=false;
	private String keywords="",identifiers="",akeywords="",aidentifiers="";
	private String availabilityString="",unAvailabilityString="",regexString="";
	private boolean urlCheckTroublestatus = false;
	private String foundUrlString="",assertedUrlString="";
	private HashMap<String,String> errorVariables;
	private Long failedStepId;
	private int failedActionId;
	private String failedURL;
	private String reason;
	private Long responseTime = -1L;
	private String loadedUrl ="";
	private String resolvedIpFromDc = "";
	private int workerCount = -1;
	private int wtiq = -1;
	private int wtindr = -1;
	private int wtinbr = -1;
	private long cumulativeWaitTime = 0;
	private long cumulativeScreenShotTime = 0;
	private long cumulativeWaterFallChartTime = 0;
	private long cumulativeThinkTime = 0;
	private Long transactionTime = -1L;
	private Long pageLoadTime = -1L;
	private String identifierList = "";
	private Long pageLoadCount = -1L;
	private long dcTime = -1;
	private Long cumulativetransactionTIme = 0L;
	private ArrayList<Properties> steps;
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	public static HashMap<String,String> jsError = new HashMap<>();
	boolean isProbe = false;
	private int currentstatus = 1;
	private String blockDomains="";
	private String resolution = "1024,768";
	public static String proxyPacUrl = "";
	private boolean isCe = false;
	public static int rbmQ=0;
	public static int rbmworker = 0;
	private int ipType = 2;
	boolean ignoreTrust = true;
	private Boolean setHeadless = null;
	private String clusterName="";
	private String globalParam = "_sep_";
	private boolean isPollNow = Boolean.FALSE;
	private boolean disableIntelligentPlayback = Boolean.FALSE;
	private boolean isAPMKey=false;
	private String monitorKey="";

	private LinkedList<Pair<String,String>> updateConfig = new LinkedList<Pair<String, String>>();
	// When set, waterfall chart and header collection are turned off
	static boolean stopwfcdata = false;

	/**
	 * Returns getResponseHashMap() when collection completes, or when the queue reports it is full
	 * or blocks the run preemptively. Returns an empty map when the script fetch gets a non-200
	 * status or an empty body. Returns null when the script fetch throws, or when any other
	 * exception escapes collection.
	 */
	@Override
	public HashMap startDatacollection(Hashtable configuration) {
	    isProbe = ObjectHolder.isProbe();
	    Boolean changeRBMToLatest = RealBrowserDataCollector.changeRBMToLatest;
		EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
				+ ") -  HostInfo "+hostInfo.isEmpty()+" hostinfo "+hostInfo+" isProbe "+isProbe+
				" changeRBMToLatest "+changeRBMToLatest);
		// hostInfo is static, so it is resolved once and reused by every instance.
		if(hostInfo.isEmpty()) {
			hostInfo = Util.getHostInfo(ObjectHolder.isProbe());
		}
		// The flag is set before reading, so the proxy and gecko properties are read only on the
		// first run, even if reading fails.
		if(!isGeckoPropRead) {
			isGeckoPropRead=true;
			// Probes load their proxy configuration on the first run
			if(isProbe) {
				loadProxyConf();
			}
			readGeckoProp();
		}
		Socket socket = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;
		Map response = null;
		startTime = System.currentTimeMillis();
		setProperties(configuration);

		// Probes use the latest RBM only for 125+ browsers on non-Windows hosts
		if(isProbe && (browserVersion < 12501 || Util.isWindows())) {
			changeRBMToLatest = Boolean.FALSE;
		}

		// The script file name includes lastUpdatedTime, so a changed script gets a new file and
		// is fetched again.
		String filePath = SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py";
		File scriptFile = new File(filePath);

		if (!scriptFile.exists()) {
			EUMLog.log("REALBROWSERDC", "RBMDataCollector - Script file not present in Agent");

			HttpClientInterface con=null;
			FileWriter fileWriter = null;
			try {
				String postUrl = "app/getRealBrowserScript";
				EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
						+ ") - Post Url for the data collection is " + postURL + postUrl);
				con = new HttpConnection5(postURL + postUrl);
				con.setContext("default");
				if (ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded()) {
					con = setConnectionProxy(con);
				}
				con.setSOTimeOut(120);
				con.setTimeout(30000l);
				NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
				NVPair customNVPair = new NVPair("Site24x7-Custom", monitorId + "-" + collectionTime);
				NVPair customClusterName = new NVPair("s247cn", clusterName);
				NVPair[] headers = null;
				headers = new NVPair[] { noCacheNVPair, customNVPair, customClusterName };
				List<NVPair> formElements = new LinkedList<>();
				if (isTestPlayBack) {
					formElements.add(new NVPair("apiKey", apiKey));
					formElements.add(new NVPair("ct", lastUpdatedTime.toString()));
					formElements.add(new NVPair("getScriptFromRedis", String.valueOf(Boolean.TRUE)));
					isTestPlayBack = false;
				} else {
					formElements.add(new NVPair("apiKey", apiKey));
					formElements.add(new NVPair("key", monitorId));
					EUMLog.log("REALBROWSERDC",
							"RBMDataCollectort(" + monitorId + ") : location id is == " + locationId);
					formElements.add(new NVPair("lID", locationId));
				}
				if (monitorType.equals("SAAS_APPLICATION")) {
					formElements.add(new NVPair("saas_action", "get_script"));
				}
				Response rsp = con.Post(postUrl, formElements.toArray(new NVPair[formElements.size()]), headers);
				String response1 = "";
				if (rsp != null) {
					byte[] wbresponse = rsp.getData();
					if (wbresponse != null)
						response1 = new String(wbresponse);
				}
				if (rsp.getStatusCode() == 200 && response1.length() > 0) {
					if (ObjectHolder.isProbe() && monitorType.equals("SAAS_APPLICATION")) {
						saasApp = rsp.getHeader("S247-saas-app-name");
						saasScriptVersion = rsp.getHeaderAsInt("S247-saas-script-version");
						configuration.put("saasApp", saasApp);
						configuration.put("saasVer", saasScriptVersion);
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(
								"s24x7+_" + locationId + "___" + monitorType + "_"
										+ monitorId,
								"saasApp", saasApp);
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(
								"s24x7+_" + locationId + "___" + monitorType + "_"
										+ monitorId,
								"saasVer", String.valueOf(saasScriptVersion));
						if (Util.isNotEmpty(saasApp))
							saasLocalPersistence.writeConfig(monitorId + "_saas_app", saasApp);
						if (saasScriptVersion >= -1)
							saasLocalPersistence.writeConfig(monitorId + "_saas_script_version",
									String.valueOf(saasScriptVersion));
					}
					fileWriter = new FileWriter(filePath);
					isUpdatedScript = true;
					response1 = getEncryptedResponse(response1);
					fileWriter.write(response1);
				}

				else {
					EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
							+ ") : Unexpected Status Code while getting script====> " + rsp.getStatusCode());
					// A non-200 status or an empty body returns an empty map, while an exception
					// returns null. Callers can tell the two apart.
					return new HashMap();
				}
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
						+ ") : Exception while getting script file from site24x7 server - returning null "
						+ Util.getStackTrace(e));
				return null;
			} finally {
				try {
					if (con != null) {
						con.shutdown("default");
					}
					if (fileWriter != null)
						fileWriter.close();
					File file = new File(filePath);
					if (file.exists() && file.length() == 0l) {
						EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
								+ ")" + "[Script Size Zero Error - " + locationId + " ] script file size is zero");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		FileInputStream fileInputStream = null;
		try {
		    if(!isTestPlayBack) {
                // Not done for test playback runs
                if(ObjectHolder.isProbe() && isScreenShotDC && isWfcEnabledForOnPremise){
                    isHeadersEnabled = true;
                    isWaterFallChartRequired = true;
                }
                // Gecko properties decide whether waterfall chart and headers are collected
                if(isGeckoPropRead) {
                    EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
                            + ") gecko prop is read and check the values : isScreenShotFromGecko==> " + isScreenShotFromGecko
                            + " isScreenShotFromGecko=" + isScreenShotFromGecko);
                    // No waterfall chart for old Chrome versions
                    if (browserType == 2 && browserVersion< 8801) {
                        isHeadersEnabled = false;
                        isWaterFallChartRequired = false;
                    }
                    if(isWaterFallChartRequired && stopwfcdata) {
                        isHeadersEnabled = false;
                        isWaterFallChartRequired = false;
                    }
                }
            }

			EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
					+ ") waterfall chart properties for monitor id " + monitorId + " bt=>" + browserType + " browserVersion "+browserVersion + " ssdc=>" + isScreenShotDC
					+ " : isScreenShotFromGecko==> " + isScreenShotFromGecko + " isScreenShotFromGecko=" + isScreenShotFromGecko
					+ " waterfallchartRequired " + isWaterFallChartRequired + " isHeadersRequired "
					+ isHeadersEnabled + " isWaterFallChartFromGecko " + isWaterFallChartFromGecko);

			// Without the queue manager, versions below 10101 use the local RBM socket instead of
			// a container.
			if(!Constants.useQueueManagerForRealBrowser && browserVersion<10101){
				changeRBMToLatest=Boolean.FALSE;
			}

			Hashtable monitorProperties = new Hashtable();
			monitorProperties.put("mt", "REALBROWSER");
			monitorProperties.put("mid", monitorId);
			monitorProperties.put("ut", lastUpdatedTime);
			monitorProperties.put("ct", collectionTime);
			monitorProperties.put("locId", locationId);
			monitorProperties.put("bt", browserType);
			monitorProperties.put("bv", browserVersion);
			monitorProperties.put("tt", thinkTime);
			monitorProperties.put("pglt", pageLoadTimeout);
			monitorProperties.put("jserr", captureJSErrors);
			monitorProperties.put("wfc", isWaterFallChartRequired);
			monitorProperties.put("wfc", isWaterFallChartRequired);
			monitorProperties.put("headerEnabled", isHeadersEnabled);
			monitorProperties.put("apiKey", apiKey);
			monitorProperties.put("s247CN", clusterName);
			monitorProperties.put("isTestPlayBack", isTestPlayBack);
			monitorProperties.put("isFirstDc", isFirstDc);
			monitorProperties.put("sfn", SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
			monitorProperties.put("ssDc", isScreenShotDC);
			monitorProperties.put("isSeleniumScript", isSeleniumScript);
			monitorProperties.put("storeHtmlResp", storeHtmlResp);
			monitorProperties.put("storeTroubleScrnSht", storeTroubleScrnSht);
			monitorProperties.put("currStat",currentstatus);
			monitorProperties.put("blockDomains", blockDomains);
			monitorProperties.put("resolution", resolution);
			monitorProperties.put("postUrl",postURL);
			monitorProperties.put("startTime",System.currentTimeMillis());
			monitorProperties.put("ua",this.userAgent);
			monitorProperties.put("isEditScript", isEditScript);
			monitorProperties.put("isUpdatedScript",isUpdatedScript);
			monitorProperties.put("hostInfo",hostInfo);
			monitorProperties.put("globalparams",globalParam);
			monitorProperties.put("dctimeout",dctimeout);
			monitorProperties.put("isPollNow",isPollNow);
			// A poll-now run on a probe gets its own queue id of monitor, location and collection
			// time. This keeps it apart from scheduled runs, which are tracked by monitorId.
			if(isProbe && isPollNow){
				monitorProperties.put("queueId",monitorId+"_"+locationId+"_"+collectionTime);
			}
			monitorProperties.put("isDocMetrics",true);
			monitorProperties.put("isProbe",isProbe);
			monitorProperties.put("encryptionKey",encryptionKey);
			monitorProperties.put("ss_type",ssType);
			monitorProperties.put("isCe",isCe);
			if(disableIntelligentPlayback) {
				monitorProperties.put("disableIntelligentPlayback", disableIntelligentPlayback);
			}
			if(changeRBMToLatest) {
				monitorProperties.put("changeRBMToLatest", changeRBMToLatest);
			}
			monitorProperties.put("blockFullpageScreenshot",blockFullpageScreenshot);
			monitorProperties.put("ipType",ipType);
			if(setHeadless != null) {
			    monitorProperties.put("setHeadless",setHeadless);
            }
			if(!proxyPacUrl.isEmpty() && isProbe) {
				EUMLog.log("REALBROWSERDC", "RBMDataCollector ("+ monitorId + "_" + collectionTime + ") >>>> Identified as probe, trying to set pac");
				monitorProperties.put("proxyPacUrl",proxyPacUrl);
			}

			monitorProperties.put("acceptUntrustedCertificates",ignoreTrust);

			if(!headerNames.isEmpty() && !headerValues.isEmpty()) {
				monitorProperties.put("hn",headerNames);
				monitorProperties.put("hv",headerValues);
			}

			if(isAPMKey) {
				monitorProperties.put("isAPMKey", isAPMKey);
				monitorProperties.put("monitorKey", monitorKey);
				monitorProperties.put("apmHeaderDomains", apmHeaderDomains);
			}

			EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
					+ ") : Setting the start time for the monitor = "+monitorProperties.get("startTime"));

			if (Constants.useQueueManagerForRealBrowser) {
				QueueManager queue = QueueManager.getInstance();
				Boolean isMonitorAddedInTheQueue = true;
				// Test playback, first collection and poll-now runs go through the tools request
				// path without the duplicate checks below.
				if(!isTestPlayBack && !isFirstDc && !isPollNow) {

					// A scheduled run is queued only when no earlier request for the monitor is
					// still incomplete, crashed or in progress. Otherwise it only waits on the
					// existing one.
					if (!queue.isRequestComplete(monitorId) && !queue.getCrashedUrls().contains(monitorId) && !queue.getInProgressIDVec().contains(monitorId)) {

						if(!isProbe && preemptiveBlockingEnabled && monitorProperties.containsKey("avgDcTime")){
							checkPreemptiveDCBlock(monitorProperties, monitorId,""+collectionTime, dctimeout,avgQueueWaitTimeRBM.get(),avgDockerWaitTimeRBM.get(),"REALBROWSERDC");
						}

						EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
								+ ")Adding the monitor into queue "+"startTime is "+monitorProperties.getOrDefault("startTime",System.currentTimeMillis()));
						queue.processRequest(monitorProperties);
					} else {
						if (queue.getCrashedUrls().contains(monitorId)) {
							// A crashed monitor is queued again only if it could be removed from
							// the crash queue. That outcome is passed to the wait, which uses it
							// as isMonitorAddedInTheQueue.
							isMonitorAddedInTheQueue = queue.removeMonitorFromCrashQueue(monitorId);
							if (isMonitorAddedInTheQueue) {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
										+ ") going to add the monitor after removing it from the crash Queue "+"startTime is "+monitorProperties.getOrDefault("startTime",System.currentTimeMillis()));
								queue.processRequest(monitorProperties,true);
							} else {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
										+ ")"+" monitor couldn't be added to the queue again ");
							}
						}
						EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime +
								"] Request complete state while processing is "+queue.isRequestComplete(monitorId)+" Crashed URL's vec while processing request is "+queue.getCrashedUrls());
					}
				}else{
					EUMLog.log("REALBROWSERDC", "RBMDataCollector ("+monitorId+"_"+collectionTime+") : Request from Test PlayBack= "+isTestPlayBack+" startTime is "+monitorProperties.getOrDefault("startTime",System.currentTimeMillis()));
					queue.processToolsRequest(monitorProperties);
				}
				rbmQ=queue.getRbmQSize();
				rbmworker=queue.getRbmWorkerSize();

				int counter = 1;
				// Each wait check covers a fixed slice of dctimeout, so the check count is
				// dctimeout / 5. With the default 450 this gives 90 checks. The in-progress wait
				// below uses 5 checks and logs it as 25 seconds.
				counter = (dctimeout / 5);
				EUMLog.log("REALBROWSERDC", "RBMDataCollector ["+monitorId+"_"+collectionTime+"] "+" is monitor added to the queue "+isMonitorAddedInTheQueue+ " dctimeout is=> "+dctimeout+ " DC Check counter is "+counter);

				String effectiveQueueId = monitorId;
				if(isProbe && isPollNow){
					effectiveQueueId = monitorId+"_"+locationId+"_"+collectionTime;
				}

				response = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId+"_"+collectionTime, effectiveQueueId, isMonitorAddedInTheQueue, counter, queue,false);

				// Test playback and first-collection retries are done only on location agents, and
				// only while more than half of dctimeout remains.
				if ((isTestPlayBack || isFirstDc) && !isProbe) {
					noOfTestPlayBack.incrementAndGet();
					// The time left is dctimeout minus the seconds already spent on this run. With
					// 450 and 100 s elapsed, 350 remain. That is more than 450 / 2 = 225, so the
					// retry is allowed.
					int newDcTimeOut = dctimeout - (int) (System.currentTimeMillis() - startTime) / 1000;
					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Inside the test play back result new Dctime out is  " + newDcTimeOut);
					if (newDcTimeOut > (dctimeout / 2)) {
						boolean browserVersionChanged = false;
						int newBrowserVersion = browserVersion;
						int newBrowserType = browserType;
						if (response != null && response.get("availability") != null) {
							availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
							// The retry uses the other browser: type 1 becomes 2, and any other
							// type becomes 1. Versions below 10101 get a fixed default for the new
							// type, because the old version number belongs to the old browser.
							newBrowserType = browserType == 1 ? 2 : 1;
							if (browserVersion < 10101) {
								newBrowserVersion = newBrowserType == 1 ? 8301 : 8801;
							}
							browserVersionChanged = true;
						}

						// The field is set from the response only when it carries availability.
						// Otherwise it keeps its earlier value, which is 0 on a fresh instance, so
						// a missing response also leads to the retry.
						if (availability == 0) {
							try {
								Map newResponse = null;
								if (!queue.isRequestComplete(effectiveQueueId) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)) {
									// The retry gets the remaining time less 15 seconds, and its
									// check count is derived from the same value. For example, 350
									// remaining gives a 335 s timeout and 67 checks.
									monitorProperties.put("dctimeout", newDcTimeOut - 15);
									monitorProperties.put("bt", newBrowserType);
									monitorProperties.put("bv", newBrowserVersion);
									EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "going to add the test play back mon in the queue again. ");
									queue.processRequest(monitorProperties, true);
									newResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (newDcTimeOut - 15) / 5, queue,true);
								} else{
									EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"seems monitor is alrady in the processing queue ");
									if(queue.getInProgressIDVec().contains(monitorId)) {
										browserVersionChanged = false;
										EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"seems monitor is alrady in the process wait for some time to get the response : waiting time 25 sec");
										newResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, 5, queue,true);
									}
								}
								if (newResponse != null && newResponse.get("availability") != null) {
									int newAvailability = Boolean.parseBoolean(newResponse.get("availability").toString()) ? 1 : 0;
									// The retry result replaces the first one only if it is up, or
									// if there was no first response at all. A failed retry never
									// hides the original failure.
									if (newAvailability == 1 || response == null) {
										if (newAvailability == 1) {
											noOfTestPlaySuccessInRetry.incrementAndGet();
										}
										response = newResponse;
										if (browserVersionChanged) {
											browserType = newBrowserType;
										}
									}
								}
							} catch (Exception e) {
								EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Exception while retrying in test play " + Util.getStackTrace(e));
							}
						}
					}
				}

				//Browser Migration for Probes.
				if(isProbe){
					boolean migrationApproved = false;
					// This default is kept when no installed browser list is available. In that
					// case skipMigration stays false and migration targets version 101.
					String preferedBrowserVersion = "101";

					// Any recorded status counts as done, whether success, force-success or
					// failed. Once a monitor has a status, migration is never attempted again for
					// it in this process, and later runs fall to the failed branch.
					Boolean migrationDCDone = ServerCommunicationService.monitorMigrationStatus.containsKey(monitorId);

					if(ServerCommunicationService.browserMigrationEnabled && !migrationDCDone){
						RealBrowserUtil.fetchAllProbeDetails();
						migrationApproved = RealBrowserUtil.isMigrationApprovedByAllPollers(monitorId);
					}else if(ServerCommunicationService.forceBrowserMigrationEnabled && !migrationDCDone){
						migrationApproved = true;
					}

					if(migrationApproved){
						EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"All Pollers approved for migrating " + monitorId);
						Boolean skipMigration=false;
						ArrayList<Integer> availableBrowserLists = new ArrayList<>();
						if(isWindows){
							availableBrowserLists.addAll(RealBrowserUtil.installedBrowserListonWindows());
						}else{
							availableBrowserLists.addAll(RealBrowserUtil.installedBrowserList(ServerCommunicationService.browserDetails));
						}
						Collections.sort(availableBrowserLists);
						// The version is compared by its first three digits, so 12501 is compared
						// as 125 against installed major versions.
						String trimmedBv = (""+browserVersion).length() > 3 ? (""+browserVersion).substring(0,3) : ""+browserVersion;
						if(!availableBrowserLists.isEmpty()){
							Integer latestBrowserVersionAvailable = availableBrowserLists.get(availableBrowserLists.size() -1);
							// Migration goes ahead only when an installed browser is newer than
							// the current one. Otherwise the monitor stays on its version.
							if(latestBrowserVersionAvailable > Integer.parseInt(trimmedBv)) {
								preferedBrowserVersion = String.valueOf(latestBrowserVersionAvailable);
							}else{
								skipMigration = true;
							}
						}
						if(!skipMigration) {
							// Forced migration only records the new version in the configuration
							// and the cache. No extra collection runs for it.
							if(isProbe && !isTestPlayBack && ServerCommunicationService.forceBrowserMigrationEnabled && !trimmedBv.equals(preferedBrowserVersion)){
								EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] " + "Going to Force Migrate for " + monitorId +" : " + browserVersion +" -> "+ preferedBrowserVersion + "01");
								// "01" is appended only for versions of 101 or below (101 becomes
								// 10101). Higher versions are stored as they are.
								updateConfig.add(new ImmutablePair<>("bv", preferedBrowserVersion + (Integer.parseInt(preferedBrowserVersion)>101?"":"01")));
								ServerCommunicationService.monitorMigrationStatus.put(monitorId, "force-success");
								String key = "s24x7+_"+ServerAgentConstants.getAgentUniqueID()+"___"+monitorType+"_"+monitorId;
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bv", ""+preferedBrowserVersion);
							}
							if(isProbe && !isTestPlayBack && ServerCommunicationService.browserMigrationEnabled && !ServerCommunicationService.forceBrowserMigrationEnabled) {
								Map migrateResponse = null;
								int tempErrorCode = response.containsKey("errorCode") ? Integer.parseInt(String.valueOf(response.get("errorCode"))) : 0;

								if (!queue.isRequestComplete(effectiveQueueId) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)) {
									monitorProperties.put("dctimeout", dctimeout - 5);
									monitorProperties.put("bv", Integer.parseInt(preferedBrowserVersion + (Integer.parseInt(preferedBrowserVersion)>101?"":"01")));
									// The newest RBM is used for the migration run only for 125
									// and above (12501) on non-Windows hosts. This matches the
									// rule applied at the start of the run.
									if(Long.parseLong(preferedBrowserVersion+"01")>=12501 && !isWindows){
										changeRBMToLatest=Boolean.TRUE;
										monitorProperties.put("changeRBMToLatest",changeRBMToLatest);
									}else{
										changeRBMToLatest=Boolean.FALSE;
										monitorProperties.put("changeRBMToLatest",changeRBMToLatest);
									}
									try {
										queue.processRequest(monitorProperties, true);
									} catch (Exception ex) {
										throw new RuntimeException(ex);
									}
									migrateResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (dctimeout - 5) / 5, queue, true);
									if (migrateResponse != null) {
										if (migrateResponse.containsKey("errorCode")) {
											tempErrorCode = Integer.parseInt(String.valueOf(migrateResponse.get("errorCode")));
											// skippingRetriesForErrorcode is matched as "|code|",
											// so each code must be delimited by pipes on both
											// sides. A code is never matched as a substring of a
											// longer code.
											if (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) {
												EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Skipping retry screenshotDc response for error code " + migrateResponse.get("errorCode").toString());
												EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Migration failed " + migrateResponse.get("errorCode").toString());
												ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
											} else {
												EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Going to update the new Retried response for the DC: " + migrateResponse.get("errorCode").toString());
												response = migrateResponse;
												EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Successful Browser switch -> Before switching -> Browser Type =>" + browserType + " Browser Version => " + browserVersion +
														"After switching -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
												browserVersion = Integer.parseInt(preferedBrowserVersion+"01");

												if(ObjectHolder.isProbe()){
													String key = "s24x7+_"+ ServerAgentConstants.getAgentUniqueID()
															+"___"+monitorType+"_"+monitorId;
													ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bv", ""+browserVersion);
												}

												ServerCommunicationService.monitorMigrationStatus.put(monitorId,"success");
												updateConfig.add(new ImmutablePair<>("bv", preferedBrowserVersion + (Integer.parseInt(preferedBrowserVersion)>101?"":"01")));
											}
										}else{
											EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Monitor is throwing error after trying migrationDC");
											EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Migration failed: errorCode key missing from response");
											ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
										}
									}else{
										EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Monitor migration response is null");
										EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Migration failed: response was null");
										ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
									}
								}
							}
						}
					}else{
						EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"All Pollers don't sync with browsers for migrating " + monitorId);
						ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
					}
				}
				// Browser version switching
				if (!isEditScript && !RealBrowserUtil.alreadyBrowserSwitchedMonitors.contains(monitorId) && enableBrowserVersionSwitching
						&& ((isProbe && (!isWindows)) || (!isProbe && RealBrowserUtil.isFileForBrowserSwitchingLocationAgentPresent))) {
					try {
						// The switch is attempted when there is no response, when the response has
						// no error code, or when the code is one RealBrowserUtil treats as a
						// browser failure.
						boolean isBrowserSwitchedRetryNeed = response == null || !response.containsKey("errorCode") || (response.containsKey("errorCode") && RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(response.get("errorCode").toString())));
						// Probes get the full dctimeout for the switched run. Location agents get
						// only what is left of it, and the switch needs more than half the timeout
						// remaining.
						int switchedDcTimeOut = isProbe ? dctimeout : (dctimeout - (int) (System.currentTimeMillis() - startTime) / 1000);
						EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Inside Browser Version Switching check new Dctime out is  "+switchedDcTimeOut);
						if (isBrowserSwitchedRetryNeed && (switchedDcTimeOut > (dctimeout / 2))) {
							setAvailableBrowserVersion();
							EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "going to do Browser Switched Retry Needed -> isBrowserVersionSwitched =>" + isBrowserVersionSwitched);
							EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Invalid response is printed to verify =>" + response);
							numberOfBrowserSwitches.incrementAndGet();

							if (isBrowserVersionSwitched) {
								try {
									Map switchedResponse = null;
									if (!queue.isRequestComplete(effectiveQueueId) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)) {
										monitorProperties.put("dctimeout", switchedDcTimeOut - 5);
										monitorProperties.put("bt", switchedBrowserType);
										monitorProperties.put("bv", switchedBrowserVersion);
										// Switched versions of 10101 and above run on the latest
										// RBM. Older ones do not.
										if (switchedBrowserVersion < 10101) {
											monitorProperties.put("changeRBMToLatest", Boolean.FALSE);
										} else {
											monitorProperties.put("changeRBMToLatest", Boolean.TRUE);
										}
										EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "going to add monitor in the queue again with switched Browser versions -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
										queue.processRequest(monitorProperties, true);
										switchedResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (switchedDcTimeOut - 5) / 5, queue,true);
									}
									// The monitor is recorded whether or not the switched run
									// succeeds, so a switch is attempted at most once per monitor
									// in this process.
									RealBrowserUtil.alreadyBrowserSwitchedMonitors.add(monitorId);
									if (switchedResponse != null) {
										if (switchedResponse.containsKey("errorCode") && !(RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(switchedResponse.get("errorCode").toString())))) {
											numberOfSuccessfulBrowserSwitches.incrementAndGet();
											response = switchedResponse;
											EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Successful Browser switch -> Before switching -> Browser Type =>" + browserType + " Browser Version => " + browserVersion +
													"After switching -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
											browserType = switchedBrowserType;
											browserVersion = switchedBrowserVersion;

											isResponseCapturedAfterBrowserVersionSwitched = Boolean.TRUE;

											if(ObjectHolder.isProbe()){
												String key = "s24x7+_"+ ServerAgentConstants.getAgentUniqueID()
														+"___"+monitorType+"_"+monitorId;
												ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bv", ""+browserVersion);
												ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bt", ""+browserType);
											}
										} else {
											EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Monitor is throwing error even after switching the browser version -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion + " Response => " + switchedResponse);
										}
									}
								} catch (Exception e) {
									EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Exception while retrying with switched browser version " + e);
								}
							}
						}
						if (!isBrowserSwitchedRetryNeed) {
							// Monitors that did not need a switch are recorded too, so the check
							// is not repeated on later runs.
							RealBrowserUtil.alreadyBrowserSwitchedMonitors.add(monitorId);
						}
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC","[" + monitorId + "_" + collectionTime + "] " + "Exception while trying to switch browser version " + e);
					}
				} else if (isProbe && !isWindows){ // Debug logging for browser switch failures
					try {
						if (response == null || !response.containsKey("errorCode") || (RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(response.get("errorCode").toString())))) {
							EUMLog.log("REALBROWSERDC","[" + monitorId + "_" + collectionTime + "] " + "This is valid case of Browser Switching but failed printing all the data for debug - RBM Response "+response+" Present in Browser Switched Monitors "+RealBrowserUtil.alreadyBrowserSwitchedMonitors.contains(monitorId)+" enableBrowserVersionSwitching "+enableBrowserVersionSwitching+" Available Browsers "+availableBrowserVersions+" Error code present "+(response!=null && response.containsKey("errorCode"))+" Error Code "+((response!=null && response.containsKey("errorCode")) ? response.get("errorCode").toString() : "NA"));
						}
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC","[" + monitorId + "_" + collectionTime + "] " + "Exception while trying to debug browser switch data " + e);
					}
				}

				if(response != null && response.get("availability") != null) {
					availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
				}

				// This is an up-transition screenshot retry. It runs when the previous status was
				// down (0), this run is up, and no .zip screenshot came back. It also requires
				// that the queue holds no pending, crashed or in-progress request for the same id.
				if(isProbe && isDownSSRetryForRBMPoller && currentstatus == 0 && availability == 1 && (response.get("screenShotfilePath") == null || ((String) response.get("screenShotfilePath")).isEmpty() || !((String) response.get("screenShotfilePath")).endsWith(".zip")) && (!queue.isRequestComplete(effectiveQueueId)) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)){
					EUMLog.log("REALBROWSERDC","["+monitorId +"_"+ collectionTime+"]" + " Going to Perform Up Screenshot Retry");
					monitorProperties.put("dctimeout", dctimeout-5);
					isScreenShotDC = true;
					monitorProperties.put("ssDc",isScreenShotDC);
					EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"] " + "New Up transition detected, triggering ssDc for uptime screenshot RCA");
					try {
						queue.processRequest(monitorProperties, true);
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
					Map upSsDcResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (dctimeout-5) / 5, queue,true);
					if (upSsDcResponse != null) {
						EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"]" + " Uptime ssDc response received successfully");
                        EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"]" + " Going to decide to update either upSsDcResponse or lastPerformedDc before upSsDc");
                        Object errorVal = upSsDcResponse.get("errorCode");
                        int tempErrorCode = (errorVal != null) ? Util.parseInt(errorVal.toString(), 0) : 0;

                        // Codes in the skip list, or in the range 45001 to 45100, keep the
                        // original response instead of the screenshot run.
                        boolean skipDc = (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) ||
                                (tempErrorCode >= 45001 && tempErrorCode <= 45100);

                        if (!skipDc) {
                            response = upSsDcResponse;
                            EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "]" + " Uptime ssDc response got updated and replaced the old non-ssDC");
                        } else {
                            EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "]" + " Uptime ssDc response got error, so going to update the monitor with no upscreenshot");
                        }
                    } else {
						EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"]" + " Uptime ssDc response is null");
					}
				}

				if (isProbe && isDownSSRetryForRBMPoller && response != null && response.containsKey("errorCode") &&
						(response.get("screenShotfilePath") == null || ((String) response.get("screenShotfilePath")).isEmpty() || !((String) response.get("screenShotfilePath")).endsWith(".zip"))) {

					int tempErrorCode = Integer.parseInt(String.valueOf(response.get("errorCode")));
					boolean isSkipError = (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|")))
							|| (tempErrorCode >= 45001 && tempErrorCode <= 45100);

					boolean hasContentCheckError = response.containsKey("contentCheckError");
					// The set allows only one screenshot retry per queue id while the monitor
					// stays failing. The entry is removed once a run is up without a content check
					// error, which allows a retry on the next failure.
					boolean alreadyRetried = RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.contains(effectiveQueueId);

					boolean doRetry = false;

					if (hasContentCheckError && !alreadyRetried) {
						RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.add(effectiveQueueId);
						doRetry = true;
					} else if (currentstatus == 1 && availability == 0 && !alreadyRetried) {
						RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.add(effectiveQueueId);
						doRetry = true;
					} else if (!hasContentCheckError && alreadyRetried && availability == 1) {
						RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.remove(effectiveQueueId);
					}

					// Only regular runs of a monitor that was up before are retried, and only when
					// this run is down or has a content check error.
					if (!isTestPlayBack && !isFirstDc && (currentstatus == 1) && (availability == 0 || hasContentCheckError)
							&& doRetry && !isSkipError) {

						Map retryResponse = null;
						if (!queue.isRequestComplete(effectiveQueueId) &&
								!queue.getCrashedUrls().contains(effectiveQueueId) &&
								!queue.getInProgressIDVec().contains(effectiveQueueId)) {

							monitorProperties.put("dctimeout", dctimeout - 5);
							isScreenShotDC = true;
							monitorProperties.put("ssDc", isScreenShotDC);
							EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"WPA dfsdetails"+(" is")+", hasContentCheckError:"+hasContentCheckError + " CurrentStatus:" + currentstatus);
							try {
								queue.processRequest(monitorProperties, true);
							} catch (Exception ex) {
								throw new RuntimeException(ex);
							}
							retryResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (dctimeout - 5) / 5, queue,true);

							if (retryResponse != null) {
								if (retryResponse.containsKey("errorCode")) {
									tempErrorCode = Integer.parseInt(String.valueOf(retryResponse.get("errorCode")));

									if (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) {
										EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " +
												"Skipping retry screenshotDc response for error code " +
												retryResponse.get("errorCode").toString());
									} else {
										EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " +
												"Going to update the new Retried response for the DC: " +
												retryResponse.get("errorCode").toString());
										response = retryResponse;
									}
								} else {
									EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " +
											"Monitor is throwing error after retrying for screenshotDc");
								}
							} else {
								EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"retrying response is null.");
							}
						}
					}
				}
			}
			else if(changeRBMToLatest){
			    try {
                    String key = Integer.toString(browserVersion);
                    Integer dockerPort = DockerDriver.getInstance().createContainerInstance(monitorId, collectionTime.toString(), key);
                    // A port is used only when it is positive. Otherwise the run is reported as
                    // error 45007 with the same fields a failed playback returns.
                    if (dockerPort != null && !dockerPort.toString().isEmpty() && dockerPort > 0) {
                        RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
                        monitorProperties.put("dockerPort", dockerPort);
                        response = executorPool.execute(monitorProperties);
                        DockerDriver.killDocker(dockerPort, monitorId, collectionTime.toString(), key);
                    } else {
                        EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + " : DC didn't happened due to unavailability of Docker Port " + dockerPort);
                        response = new HashMap();
                        response.put("errorCode", 45007);
                        response.put("availability", false);
                        response.put("errorVariables", new HashMap());
                        response.put("failedStepId", 0l);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "Docker Socket Not Available");
                        response.put("steps", new ArrayList());
                    }
                }catch (Exception e){
                    EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + " : DC didn't happened due to exception while sending to Docker Port " + e);
                }
			}
			else{
				String serverDir = System.getProperty("eum.home");
				// Port 9595 is used unless conf/rbmprops.conf exists, is non-empty and sets
				// "port". A non-numeric value there throws and ends the run through the outer
				// catch.
				int port = 9595;
				File file = new File(serverDir + File.separator + "conf" + File.separator + "rbmprops.conf");
				if (file.exists() && file.length() > 0l) {
					fileInputStream = new FileInputStream(file);
					Properties rbmProps = new Properties();
					rbmProps.load(fileInputStream);
					String rbmPort = rbmProps.getProperty("port");
					port = Integer.parseInt(rbmPort);
				}

				try {
					socket = new Socket("localhost", port);
					// The socket read timeout is 180000 ms (3 minutes) for scheduled runs and 30 *
					// 10 * 1000 = 300000 ms (5 minutes) for test playback.
					int timeout = 180000;
					if (monitorProperties.containsKey("isTestPlayBack")) {
						if ("true".equals(String.valueOf(monitorProperties.get("isTestPlayBack")))) {
							// 5 minutes socket timeout during test playback
							timeout = 30 * 10 * 1000;
						}
					}
					socket.setSoTimeout(timeout);

					bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
					objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
					objectOutputStream.writeObject(monitorProperties);
					objectOutputStream.flush();
					// Objects are read until a non-null map arrives. Each pass wraps the socket
					// stream in a new ObjectInputStream.
					do {
						bufferedInputStream = new BufferedInputStream(socket.getInputStream());
						objectInputStream = new ObjectInputStream(bufferedInputStream);
						response = (Map) objectInputStream.readObject();
					} while (response == null);
					//recejved the output
					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Response received in RealBrowserWorker is " + response);
				} catch (Exception e) {
					String errMsg = "";
					if (e.getMessage() != null) {
						if(response == null) {
							response = new HashMap();
						}
						errMsg = e.getMessage();
					}

					// Only a read timeout is turned into the 9012 playback timeout response. Other
					// exceptions leave the response as it was.
					if (errMsg.indexOf("Read timed out") != -1) {
						int errorcode = 9012;
						response.put("errorCode", errorcode);
						response.put("availability", false);
						response.put("errorVariables", new HashMap());
						response.put("failedStepId", 0l);
						response.put("failedActionId", 0);
						response.put("failedURL", "");
						response.put("reason", "Script Playback Timedout");
						response.put("steps", new ArrayList());
					}
				}
			}

			if(response.containsKey("isDcDone")) {
				isDataCollectinFromRBM = Boolean.parseBoolean(response.get("isDcDone").toString());
			}

			EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] " + "- Start DataCollection(output) : " + response);
			//need to check the error code and availability and write the response.
			if (response != null && monitorType.equals("SAAS_APPLICATION")) {
				if (saasLocalPersistence == null)
					saasLocalPersistence = ObjectHolder.getInstance().getMonitorConfDetails()
							.getLocalPersistence("saas");
				// Saved SaaS check data expires 70 minutes (4,200,000 ms) after its check time. A
				// missing check time defaults to now, so nothing is cleared in that case.
				if ((System.currentTimeMillis() - Util.parseLong(
						saasLocalPersistence.getConfig(monitorId + "_check_time"), System.currentTimeMillis())) > 70
								* 60000) {
					saasLocalPersistence.removeConfig(monitorId + "_check");
					saasLocalPersistence.removeConfig(monitorId + "_check_time");
					saasLocalPersistence.removeConfig(monitorId + "_failedActions");
					saasLocalPersistence.flush();
				}
				if (response.get("availability") != null) {
					availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
				}
				// A change from down to up drops all saved SaaS state for the monitor.
				if (currentstatus == 0 && availability == 1) {
					saasLocalPersistence.clear(monitorId);
				}
				if (availability == 0) {
					response = analyseFailure((Hashtable)monitorProperties.clone(), response, 0, 3);
				}
				if (response == null) {
					EUMLog.log("REALBROWSERDC", "Unhandled case : response received null : " + response);
				}
			}
			if (response != null && response.get("availability") != null) {
				if(response.get("firefoxAvg")!=null && response.get("noOfPlayBack")!=null){
					fireFoxAvg=Integer.parseInt(response.get("firefoxAvg").toString());
					noOfPlayBack=Integer.parseInt(response.get("noOfPlayBack").toString());
				}
				if(response.get("instanceCreationErrorCount")!=null){
					instanceCreationErrorCount.addAndGet(Integer.parseInt(response.get("instanceCreationErrorCount").toString()));
				}
				if(response.get("rbmProfileCreationTime")!=null) {
					rbmProfileCreationTime.addAndGet(Long.parseLong(response.get("rbmProfileCreationTime").toString()));
				}
				if (response.get("availability") != null) {
					availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
				} else {
					availability = 0; // Considering it as 0 if we are not able to decide
				}

				if(response.get("updateScriptFromIntelligentPlay")!=null){
					updateScriptFromIntelligentPlay = Boolean.parseBoolean(response.get("updateScriptFromIntelligentPlay").toString());
                }
				if(response.get("errorCode")!=null){
					errorCode=Integer.parseInt(response.get("errorCode").toString());
					// Responses with 9013 are not counted in the per-browser success counters. Any
					// other code, including 0, is counted.
					if(errorCode!=9013) {
						if (browserType == 1)
							noOfRBMFirefoxSuccessfulDC.getAndAdd(1);
						else if (browserType == 2)
							noOfRBMChromeSuccessfulDC.getAndAdd(1);
						else if(browserType == 3)
							noOfRBMEdgeSuccessfulDC.getAndAdd(1);
					}
				}
				//Probe Props for Screenshot
				if ((ObjectHolder.isProbe()) && !isTestPlayBack) {
					// On probes, a later screenshot is allowed only when this run had no error, or
					// failed with 9011 or 9012.
					if(errorCode>0 && (errorCode!=9011 && errorCode!=9012)){
						probeProps.put(monitorId,"doNotTakeScreenShot");
					}else{
						probeProps.put(monitorId,"takeScreenShot");
					}
				}
				// Element errors 5416 and 5418 are reported as trouble rather than down.
				// Availability is forced to 1, the code moves to troubleErrorCode, and errorCode
				// becomes 0, so the checks after this see an up run.
				if (!isTestPlayBack && availability == 0 && (errorCode == 5416 || errorCode == 5418)) { // Element errors are reported as trouble instead of down
					troubleDueToElementError = true;
					availability = 1;
					troubleErrorCode = errorCode;
					errorCode = 0;
				}
				// Failure details are read for down runs and for element-error trouble. If parsing
				// the ids fails, failedStepId and failedActionId keep their earlier values.
				if (availability == 0 || troubleDueToElementError) {
					errorVariables = (HashMap<String, String>) (response.get("errorVariables"));
					try {
						failedStepId = Long.parseLong(response.get("failedStepId").toString());
						failedActionId = Integer.parseInt(response.get("failedActionId").toString());
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC",monitorId+"Avoiding exception while getting failed step id or action id ");
					}
					failedURL = (String) response.get("failedURL");
					reason = (String) response.get("reason");
				}

				Boolean urlCheckFailed = false;
				if (availability == 1 && response.containsKey("urlCheckError") && Boolean.parseBoolean(response.get("urlCheckError").toString())) {
					urlCheckFailed = true;
				} else if (availability == 1 && ((response.containsKey("assertKeyCheckFailed") && Boolean.parseBoolean(response.get("assertKeyCheckFailed").toString())) || (response.containsKey("aassertKeyCheckFailed") && Boolean.parseBoolean(response.get("aassertKeyCheckFailed").toString())))) {
					urlCheckFailed = true;
				}


				String screenShotfile = (String) response.get("screenShotfilePath");
				String contentfile = (String) response.get("contentfilePath");
				encryptedFiles = (ArrayList<String>) response.get("filesforDFS");
				// When the HTML response is stored, the content file goes to DFS instead of the
				// screenshot. Element-error trouble with a screenshot and trouble screenshots
				// enabled always uses the screenshot branch.
				if (contentfile != null && storeHtmlResp && availability == 1 && !(troubleDueToElementError && storeTroubleScrnSht && screenShotfile != null)) {
					Hashtable dfsDetails = new Hashtable();
					if(encryptedFiles != null && !encryptedFiles.isEmpty()){
						dfsDetails = storeFileInDFS(new File(contentfile), encryptedFiles);
					} else {
						dfsDetails = storeFileInDFS(new File(contentfile));
					}
					dfsBlockId = (String) dfsDetails.get("dfsBlockId");
					dfsFilePath = (String) dfsDetails.get("dfsFilePath");
				} else if ((isScreenShotDC || isTestPlayBack || availability == 0
						|| (troubleDueToElementError && storeTroubleScrnSht) || urlCheckFailed)
						&& screenShotfile != null) {
					Hashtable dfsDetails = new Hashtable();
					if(encryptedFiles != null && !encryptedFiles.isEmpty()){
						dfsDetails = storeFileInDFS(new File(screenShotfile), encryptedFiles);
					} else {
						dfsDetails = storeFileInDFS(new File(screenShotfile));
					}
					dfsBlockId = (String) dfsDetails.get("dfsBlockId");
					dfsFilePath = (String) dfsDetails.get("dfsFilePath");
				}
				if (response.get("responseTime") != null) {
					transactionTime = Long.parseLong(response.get("responseTime").toString());
				}
				if (response.get("pageloadtime") != null) {
					pageLoadTime = Long.parseLong(response.get("pageloadtime").toString());
				}
				if (response.get("identifierList") != null) {
					identifierList = response.get("identifierList").toString();
				}
				if (response.get("pageloadcount") != null) {
					pageLoadCount = Long.parseLong(response.get("pageloadcount").toString());
				}
				if (response.get("jserr") != null) {
					// The JS error text is kept only for error codes 5407 to 5414.
					if(errorCode>=5407 && errorCode<=5414)
						jsError.put(monitorId,(String)response.get("jserr"));
				}
				if (response.containsKey("dcTime")) {
					dcTime = Util.parseLong(response.get("dcTime").toString(), -1);
				}
				if (response.get("url") != null) {
					loadedUrl = (String) response.get("url");
				}
				// resolvedip takes precedence, and rootIp is used only when resolvedip is absent.
				if (response.get("resolvedip") != null) {
					resolvedIpFromDc = response.get("resolvedip").toString().trim();
					EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_"
							+ collectionTime + ") : resolvedip received from DC response = " + resolvedIpFromDc);
				} else if (response.get("rootIp") != null) {
					resolvedIpFromDc = response.get("rootIp").toString().trim();
					EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_"
							+ collectionTime + ") : resolvedip fallback from rootIp in DC response = " + resolvedIpFromDc);
				}
				steps = (ArrayList<Properties>) response.get("steps");

				if (response.containsKey("contentCheckError") && Boolean.parseBoolean(response.get("contentCheckError").toString())) {
					contentCheckTroublestatus = true;
					availabilityString = (String) response.get("accStr");
					unAvailabilityString = (String) response.get("uccStr");
					regexString = (String) response.get("regStr");
				}
				if (response.containsKey("keywords")) {
					assertKeywordCheckStatus = true;
					keywords = response.get("keywords").toString();
					identifiers = response.get("identifiers").toString();
				}
				if (response.containsKey("akeywords")) {
					aassertKeywordCheckStatus = true;
					akeywords = response.get("akeywords").toString();
					aidentifiers = response.get("aidentifiers").toString();
				}

				if (response.containsKey("urlCheckError") && Boolean.parseBoolean(response.get("urlCheckError").toString())) {
					urlCheckTroublestatus = true;
					foundUrlString = (String) response.get("availUrl");
					assertedUrlString = (String) response.get("assUrl");
				}
				if (response.containsKey("wtinq")) {
					wtiq = Integer.parseInt(response.get("wtinq").toString());
				}

				if (response.containsKey("workerCount")) {
					workerCount = Integer.parseInt(response.get("workerCount").toString());
				}
				if (response.containsKey("ctt")) {
					cumulativeThinkTime = Long.parseLong(response.get("ctt").toString());
				}
				if (response.containsKey("cwt")) {
					cumulativeWaitTime = Long.parseLong(response.get("cwt").toString());
				}
				if (response.containsKey("cst")) {
					cumulativeScreenShotTime = Long.parseLong(response.get("cst").toString());
				}
				if(response.containsKey("wfct")) {
					cumulativeWaterFallChartTime = Long.parseLong(response.get("wfct").toString());
				}
				// The per-step response time is the transaction time split evenly over the steps.
				// For example, 12000 ms over 4 steps gives 3000 ms. When there are no steps or no
				// positive transaction time, responseTime keeps -1.
				if (steps.size() > 0 && transactionTime > 0) {
					responseTime = transactionTime / steps.size();
					cumulativetransactionTIme = (cumulativeScreenShotTime+transactionTime);
				}

				// Adding the data for to calculate the real browser + docker wait time
				Long dockerMetricsCollectionTime = System.currentTimeMillis();
				try {
					if (response.containsKey("docsttime") && response.containsKey("dcsttime") && response.containsKey("docinittime")) {
					    // The container wait is docinittime minus docsttime, and the browser wait
					    // is dcsttime minus docinittime. For docsttime 1000, docinittime 3500 and
					    // dcsttime 5000 this gives 2500 ms and 1500 ms. wtindr becomes 2 and
					    // wtinbr becomes 1, because the integer division truncates.
					    long dockerDiff = Long.parseLong(response.get("docinittime").toString()) - Long.parseLong(response.get("docsttime").toString());
						long browserDiff = Long.parseLong(response.get("dcsttime").toString()) - Long.parseLong(response.get("docinittime").toString());
						// Skip negative differences, e.g. from host/container clock skew
						if (dockerDiff < 0 || browserDiff < 0) {
							EUMLog.log("REALBROWSERDC", monitorId + "_" + collectionTime + " : RBM docker metrics skipped - negative diff. dockerDiff=" + dockerDiff + "ms browserDiff=" + browserDiff + "ms (possible host/container clock skew)");
						} else {
							browserWaitTimeRBM.getAndAdd(browserDiff);
							dockerWaitTimeRBM.getAndAdd(dockerDiff);
							realBrowserDockerBrowserDCCount.getAndIncrement();
							wtindr = (int) (dockerDiff / 1000);
							wtinbr = (int) (browserDiff / 1000);
							String mapKey = "REALBROWSER_" + browserType + "_" + browserVersion;
							Util.updateDockerStatsMap(mapKey, dockerDiff, browserDiff);
						}
					} else {
						EUMLog.log("REALBROWSERDC", monitorId + "_" + collectionTime + " : RBM docker metrics skipped - missing keys. docsttime=" + response.containsKey("docsttime") + " dcsttime=" + response.containsKey("dcsttime") + " docinittime=" + response.containsKey("docinittime"));
					}
				}catch(Exception e){
					EUMLog.log("REALBROWSERDC", monitorId + "_" + collectionTime + " : Exception while trying to collect RBM docker metrics " + e );
				}
				EUMLog.log("REALBROWSERDC", "RBMDataCollector ["+ monitorId +"_"+collectionTime + "] :isScreenshotFromGecko=> " + isScreenShotFromGecko+ " Cumutaltive Transaction time =>" + cumulativetransactionTIme +" CumulativeScreenshotTime " + cumulativeScreenShotTime +" cumulativeWaterFallChartTime "+cumulativeWaterFallChartTime+ " and no of Steps " + steps.size()
						+" totaltimeforScreenshotAndWaterfallchart "+(cumulativeWaterFallChartTime+cumulativeScreenShotTime)+ " Total Time taken to collect RBM Docker Metrics " + (System.currentTimeMillis()-dockerMetricsCollectionTime));
			} else {
				EUMLog.log("REALBROWSERDC","RBMDataCollector ["+monitorId+"_"+collectionTime+"] : Received response is either null or does not have availability attribute");
			}
			return getResponseHashMap();
		} catch(Exception e) {
			// Exceptions whose message is exactly DC_QUEUE_FULL or DC_PREEMPTIVE_BLOCK are
			// reported as 5603 or 45014, instead of a null result.
			if(e.getMessage() != null && e.getMessage().equals("DC_QUEUE_FULL")){
				EUMLog.log("REALBROWSERDC",monitorId+"_"+collectionTime +" "+e.getMessage());
				errorCode=5603;
				return getResponseHashMap();
			}else if(e.getMessage() != null && e.getMessage().equals("DC_PREEMPTIVE_BLOCK")){
				EUMLog.log("REALBROWSERDC",monitorId+"_"+collectionTime +" "+e.getMessage());
				errorCode=45014;
				return getResponseHashMap();
			}
			EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : Exception occured in dodatacollection - "+Util.getStackTrace(e));
			return null;
		} finally {
			try {
				if(fileInputStream!=null){
					fileInputStream.close();
				}
				if(socket!=null) {
					socket.close();
				}
				if(bufferedOutputStream != null){
					bufferedOutputStream.close();
				}
				if(objectOutputStream!=null){
					objectOutputStream.close();
				}
				if(bufferedInputStream!=null){
					bufferedInputStream.close();
				}
				if(objectInputStream!=null){
					objectInputStream.close();
				}
				// Test playback scripts are deleted after each run, so the next test playback
				// fetches the script again.
				if (isTestPlayBack) {
					File testPlayScript = new File(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
					if (testPlayScript.exists()) {
						EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime + ") :Deleting temp testPlayScript file \"" + testPlayScript.getAbsolutePath() + "\". Status : " + testPlayScript.delete());
					}
				}
				// Console metrics are updated for every run that reaches collection, including
				// runs that fail. Early returns from the script fetch skip this.
				setRBMConsoleMetrics(startTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
