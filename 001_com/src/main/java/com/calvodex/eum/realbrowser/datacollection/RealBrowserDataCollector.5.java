package com.calvodex.eum.realbrowser.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.tuple.Pair;

public class RealBrowserDataCollector implements DiscoveryInterface {

	/**
	 * Read once when the class loads, so a later change to eum.home is not seen.
	 */
	private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser"
			+ File.separator + "scripts" + File.separator;

	private String monitorId;
	private String monitorType;
	private Long startTime;
	private Long lastUpdatedTime;
	private int browserType;
	private int browserVersion = 1401;
	private Long thinkTime;
	private int pageLoadTimeout;
	private boolean isTestPlayBack;
	private boolean isEditScript = false;
	private boolean isFirstDc = false;
	private boolean isMOConfigNeeded = Boolean.FALSE;
	private String apiKey;
	private Long collectionTime;
	private String locationId;
	private String idcLocURL;
	private String postURL;
	private int availability = 0;
	private boolean updateScriptFromIntelligentPlay = false;
	private int errorCode = 1000;
	private int troubleErrorCode = 0;
	private boolean troubleDueToElementError = false;
	private boolean contentCheckTroublestatus = false;
	private boolean assertKeywordCheckStatus = false;
	private boolean aassertKeywordCheckStatus = false;
	private String keywords = "";
	private String identifiers = "";
	private String akeywords = "";
	private String aidentifiers = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";
	private String regexString = "";
	private boolean urlCheckTroublestatus = false;
	private String foundUrlString = "";
	private String assertedUrlString = "";
	private HashMap<String, String> errorVariables;
	private Long failedStepId;
	private int failedActionId;
	private String failedURL;
	private String reason;
	private Long responseTime = -1L;
	private int workerCount = -1;
	private int wtiq = -1;
	private int wtindr = -1;
	private int wtinbr = -1;
	private long cumulativeWaitTime = 0L;
	private long cumulativeScreenShotTime = 0L;
	private long cumulativeThinkTime = 0L;
	private Long transactionTime = -1L;
	private Long pageLoadTime = -1L;
	private String identifierList = "";
	private Long pageLoadCount = -1L;
	private Long cumulativetransactionTIme = 0L;
	private ArrayList<Properties> steps;
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	private String jsErrors = null;
	private boolean isDiscovery = false;
	private StringBuffer xmlResponse;
	/**
	 * Static and shared by all collectors.
	 */
	public static int rbmQ = 0;
	/**
	 * Shared by all collectors and incremented from the upload path.
	 */
	public static AtomicInteger intelPlaySuccessCount = new AtomicInteger();
	private String loadedUrl = "";
	private String resolvedIpFromDc = "";
	private long dcTime = -1L;
	boolean isProbe = false;
	private String clusterName = "";
	private InetAddress[] allResolvedIps;
	private boolean isPollNow = Boolean.FALSE;
	private LinkedList<Pair<String, String>> updateConfig = new LinkedList<>();

	boolean isDataCollectinFromRBM = true;
	public boolean isResponseCapturedAfterBrowserVersionSwitched = Boolean.FALSE;

	/*
	 * Builds the XML response of a data collection, for test playback and for
	 * normal collection. Returns null if building fails.
	 */
	public String getResponseInXml() {
		try {
			// The buffer is rebuilt on each call. Fields changed while building, such as
			// availability, stay changed.
			xmlResponse = new StringBuffer("");
			if (isTestPlayBack) {
				xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");
				xmlResponse.append("\n<DC mid=\"" + monitorId + "\" ");
				xmlResponse.append("locid=\"" + locationId + "\" ");
				xmlResponse.append("rbmQStart=\"" + rbmQ + "\" ");
				xmlResponse.append("rbmQSize=\"" + QueueManager.getInstance().getRbmQSize() + "\" ");
				xmlResponse.append("wpaQSize=\"" + QueueManager.getInstance().getWPAQSize() + "\" ");
				xmlResponse.append("wtinq=\"" + wtiq + "\" ");
				xmlResponse.append("wtindr=\"" + wtindr + "\" ");
				xmlResponse.append("wtinbr=\"" + wtinbr + "\" ");
				xmlResponse.append("workerCount=\"" + workerCount + "\" ");
				xmlResponse.append("ctt=\"" + cumulativeThinkTime + "\" ");
				xmlResponse.append("cwt=\"" + cumulativeWaitTime + "\" ");
				xmlResponse.append("cst=\"" + cumulativeScreenShotTime + "\" ");
				if(isPollNow) {
					xmlResponse.append("pollNow=\"true\" ");
				}
				xmlResponse.append("ct=\"" + collectionTime + "\" ");
				xmlResponse.append("availability=\"" + availability + "\" ");
				xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
				xmlResponse.append("responseTime=\"" + responseTime + "\" ");
				xmlResponse.append("loadTime=\"" + pageLoadTime + "\" ");
				xmlResponse.append("pageloadcount=\"" + pageLoadCount + "\" ");
				xmlResponse.append("bt=\"" + browserType + "\" ");
				xmlResponse.append("bv=\"" + browserVersion + "\" ");
				if (isResponseCapturedAfterBrowserVersionSwitched) {
					xmlResponse.append("browserSwitched=\"true\" ");
				}
				// Inverse of availability: 1 gives 0, and any other value gives 1.
				xmlResponse.append("script_availability=\"" + ((availability == 1) ? 0 : 1) + "\" ");
				xmlResponse.append("testPlayBack=\"true\" ");
				xmlResponse.append("mt=\"REALBROWSER\" ");
				xmlResponse.append("startTime=\"" + startTime + "\" ");
				if (isDiscovery) {
					xmlResponse.append(" discovery=\"true\" ");
				}
				// The value goes through its string form with -1 as the fallback for
				// Util.parseLong.
				xmlResponse.append("script_responsetime=\"" + Util.parseLong("" + responseTime, -1L) + "\" ");
				xmlResponse.append("error_code=\"" + errorCode + "\" ");
				if (availability == 0 || troubleDueToElementError) {
					if (errorVariables != null && !errorVariables.isEmpty()) {
						// Test playback sends thinkTime under the name thinkTime. Normal
						// collection sends the same value as timeout.
						xmlResponse.append("thinkTime=\"" + thinkTime + "\" ");
						xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
						for (Map.Entry<String, String> entry : errorVariables.entrySet()) {
							xmlResponse.append(
									Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
						}
					}
					xmlResponse.append("fSId=\"" + failedStepId + "\" ");
					xmlResponse.append("fAId=\"" + failedActionId + "\" ");
					xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
					xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");
				}
				// DFS attributes are written only when both the block id and the file path are
				// non-empty.
				if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
					xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
					xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
				}

				if (assertKeywordCheckStatus) {
					xmlResponse.append("kmf=\"true\" ");
					xmlResponse.append("keywords=\"" + Util.escapeXML(keywords) + "\" ");
					xmlResponse.append("identifiers=\"" + Util.escapeXML(identifiers) + "\" ");
				}
				if (aassertKeywordCheckStatus) {
					xmlResponse.append("akmf=\"true\" ");
					xmlResponse.append("akeywords=\"" + Util.escapeXML(akeywords) + "\" ");
					xmlResponse.append("aidentifiers=\"" + Util.escapeXML(aidentifiers) + "\" ");
				}

				xmlResponse.append(">");
				/*
				 * For Steps start node
				 */
				if (steps != null) {
					for (Properties stepProperties : steps) {
						xmlResponse.append("\n\t<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
						if (stepProperties.get("candidate") != null) {
							xmlResponse.append(
									"candidate=\"" + Util.escapeXML(stepProperties.get("candidate").toString()) + "\" ");
						}
						if (stepProperties.get("fwcandidate") != null) {
							xmlResponse.append("fwcandidate=\""
									+ Util.escapeXML(stepProperties.get("fwcandidate").toString()) + "\" ");
						}
						if (stepProperties.get("intelligentPlayCandidates") != null) {
							xmlResponse.append("intelligentPlayCandidates=\""
									+ Util.escapeXML(stepProperties.get("intelligentPlayCandidates").toString())
									+ "\" ");
						}
						if (stepProperties.get("stepURL") != null) {
							xmlResponse
									.append("surl=\"" + Util.escapeXML(stepProperties.get("stepURL").toString()) + "\" ");
						}
						xmlResponse.append("respTime=\"" + stepProperties.get("responseTime") + "\" ");
						// Each check defaults to passed when its status is absent. A present
						// status must be a Boolean, or the cast fails and the method returns null.
						boolean accStatus = true;
						if (stepProperties.get("availableTextStatus") != null) {
							accStatus = ((Boolean) (stepProperties.get("availableTextStatus"))).booleanValue();
						}
						xmlResponse.append("acc=\"" + accStatus + "\" ");
						if (!accStatus) {
							// A missing keyword is concatenated as the text "null".
							xmlResponse.append("accStr=\"" + Util.escapeXML("" + stepProperties.get("failedAvailableKeyWord")) + "\" ");
						}
						boolean uccStatus = true;
						if (stepProperties.get("unAvailableTextStatus") != null) {
							uccStatus = ((Boolean) (stepProperties.get("unAvailableTextStatus"))).booleanValue();
						}
						xmlResponse.append("ucc=\"" + uccStatus + "\" ");
						if (!uccStatus) {
							xmlResponse.append("uccStr=\"" + Util.escapeXML("" + stepProperties.get("failedUnavailableKeyWord")) + "\" ");
						}
						boolean regStatus = true;
						if (stepProperties.get("regexStatus") != null) {
							regStatus = ((Boolean) (stepProperties.get("regexStatus"))).booleanValue();
						}
						xmlResponse.append("reg=\"" + regStatus + "\" ");
						if (!regStatus) {
							xmlResponse.append("regStr=\"" + Util.escapeXML("" + stepProperties.get("failedRegex")) + "\" ");
						}
						boolean assUrlStatus = true;
						if (stepProperties.get("availableLocationStatus") != null) {
							assUrlStatus = ((Boolean) (stepProperties.get("availableLocationStatus"))).booleanValue();
						}
						xmlResponse.append("aurlStatus=\"" + assUrlStatus + "\" ");
						if (!assUrlStatus) {
							xmlResponse.append("furlStr=\"" + Util.escapeXML("" + stepProperties.get("failedAvailableLocation")) + "\" ");
							xmlResponse.append("aurlStr=\"" + Util.escapeXML("" + stepProperties.get("assertedLocation")) + "\" ");
						}
						if (stepProperties.get("removecmds") != null) {
							xmlResponse.append("removecmds=\"" 
								+ Util.escapeXML("" + stepProperties.get("removecmds")) + "\" ");
						}
						xmlResponse.append("/>");
					}
				}
				/*
				 * For Steps end node
				 */
				xmlResponse.append("\n</DC>");
			} else {

				xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");

				HttpClientInterface con = null;
				// Script and zip share one base name. For example, monitor 12 with lastUpdatedTime
				// 1700 uses 12-1700.py and 12-1700.zip in SCRIPT_DIRECTORY.
				String scriptFileName = SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py";
				File file = null;
				try {
					// Upload the script updated by intelligent play; not done for SAAS application monitors
					if (availability != 0 && updateScriptFromIntelligentPlay && isfileExist(scriptFileName) && !monitorType.equals("SAAS_APPLICATION"))
					{
						// Replacing the encrypted script name with the decrypted script name
						ArrayList<String> fileNames = new ArrayList<>();
						scriptFileName = getDecrptedScript(scriptFileName);
						// An empty decrypted name skips the whole upload, including the temp
						// cleanup and the success count.
						if(!scriptFileName.trim().isEmpty())
						{
							fileNames.add(scriptFileName);
							Util.createZipFile(fileNames,
									SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".zip");
							file = new File(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".zip");

							NVPair[] formelements = new NVPair[3];
							formelements[0] = new NVPair("updateScript", "true");
							formelements[1] = new NVPair("mID", monitorId);
							formelements[2] = new NVPair("apiKey", apiKey);
							MultipartNVPair[] multipart = new MultipartNVPair[1];
							multipart[0] = new MultipartNVPair("script", file);

							con = new HttpConnection5(postURL + "app/getRealBrowserScript");
							con.setSOTimeOut(120);
							con.setContext("default");
							con.setTimeout(30000L);

							// The no-cache request header field disables caching along the request path
							NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
							// Cluster name header
							NVPair customClusterName = new NVPair("s247cn", clusterName);
							NVPair[] headers = { nocacheNVpair, customClusterName };

							EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
									+ ") : just before posting -->LocUrl=" + idcLocURL + ", formelements="
									+ formelements + ", headers=" + headers + ", File Size " + file.length());
							Response rsp = null;
							rsp = con.PostMultipart("app/getRealBrowserScript", formelements, multipart, headers);
							
							if (rsp != null) {
								EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
									+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName + ") : Receieved Response="
									+ rsp.toString());
								byte[] wbresponse = rsp.getData();
								if (wbresponse != null) {
									EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
										+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName
										+ ") : Response Body=" + new String(wbresponse));
								}
							}
							// Removes the copy under the temp subfolder with the same base name.
							// The script in SCRIPT_DIRECTORY is not deleted here.
							Util.deleteFile(SCRIPT_DIRECTORY + "temp/" + monitorId + "-" + lastUpdatedTime + ".py", null);
							// Counts every post that finished without an exception, even when the
							// response was null or had no body.
							intelPlaySuccessCount.getAndAdd(1);
						}
					}
				} catch (Exception e) {
					EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
							+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName + ") : Exception while updating script - "
							+ Util.getStackTrace(e));
				} finally {
					try {
						// The connection is shut down even when the post throws. A failure here is
						// only logged.
						if (con != null) {
							con.shutdown("default");
						}
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC",Util.getStackTrace(e));
					}

					// getCanonicalPath can throw inside this finally block. Such an exception
					// skips the local handlers and reaches the outer catch, so the method returns
					// null.
					if (file != null && file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
						EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
							+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName + ") : Deleting temp Zip file \""
							+ file.getAbsolutePath() + "\". Status : " + file.delete());
					}
				}
				xmlResponse.append("\n<DC mid=\"" + monitorId + "\" ");
				// IP priority is the value from the DC response, then a lookup of loadedUrl for
				// http or https URLs only, else the literal "unable to resolve". The source stays
				// java_fallback in both of the last two cases.
				String resolvedIpForXml = "unable to resolve";
				String resolvedIpSource = "java_fallback";
				if (resolvedIpFromDc != null && !resolvedIpFromDc.isEmpty()) {
					// Prefer dynamically resolved IP from data collection response.
					resolvedIpForXml = resolvedIpFromDc;
					resolvedIpSource = "dc_response";
				} else if (loadedUrl != null && !loadedUrl.trim().isEmpty() && (loadedUrl.startsWith("http://")
						|| loadedUrl.startsWith("https://"))) {
					resolvedIpForXml = resolveIp(loadedUrl);
				} else {
					EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
							+ ") : skipped resolveIp fallback due to invalid/empty loadedUrl: " + loadedUrl);
				}
				EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
						+ ") : resolvedip for XML = " + resolvedIpForXml
						+ " (source=" + resolvedIpSource + "), loadedUrl=" + loadedUrl);
				xmlResponse.append("resolvedip=\"" + resolvedIpForXml + "\" ");
				xmlResponse.append("locid=\"" + locationId + "\" ");
				xmlResponse.append("dcTime=\"" + dcTime + "\" ");
				xmlResponse.append("rbmQStart=\"" + rbmQ + "\" ");
				xmlResponse.append("rbmQSize=\"" + QueueManager.getInstance().getRbmQSize() + "\" ");
				xmlResponse.append("wpaQSize=\"" + QueueManager.getInstance().getWPAQSize() + "\" ");
				xmlResponse.append("wtinq=\"" + wtiq + "\" ");
				xmlResponse.append("wtindr=\"" + wtindr + "\" ");
				xmlResponse.append("wtinbr=\"" + wtinbr + "\" ");
				xmlResponse.append("workerCount=\"" + workerCount + "\" ");
				xmlResponse.append("ctt=\"" + cumulativeThinkTime + "\" ");
				xmlResponse.append("cwt=\"" + cumulativeWaitTime + "\" ");
				xmlResponse.append("cst=\"" + cumulativeScreenShotTime + "\" ");
				xmlResponse.append("cts=\"" + cumulativetransactionTIme + "\" ");
				// Normal collection also marks testPlayBack while editing a script or on the first
				// collection of a probe.
				if (isEditScript || (isProbe && isFirstDc)) {
					xmlResponse.append("testPlayBack=\"true\" ");
				}
				if (isPollNow) {
					xmlResponse.append("pollNow=\"true\" ");
				}
				xmlResponse.append("ct=\"" + collectionTime + "\" ");
				xmlResponse.append("availability=\"" + availability + "\" ");
				xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
				xmlResponse.append("loadTime=\"" + pageLoadTime + "\" ");
				if (identifierList.length() > 0) {
					xmlResponse.append("identifierList=\"" + identifierList + "\" ");
				}
				xmlResponse.append("pageloadcount=\"" + pageLoadCount + "\" ");
				xmlResponse.append("responseTime=\"" + responseTime + "\" ");
				xmlResponse.append("bt=\"" + browserType + "\" ");
				xmlResponse.append("bv=\"" + browserVersion + "\" ");
				if (isResponseCapturedAfterBrowserVersionSwitched) {
					xmlResponse.append("browserSwitched=\"true\" ");
				}
				xmlResponse.append("startTime=\"" + startTime + "\" ");
				// No steps collected while not collecting data from RBM marks the monitor down
				if (steps != null && steps.isEmpty() && !isDataCollectinFromRBM) {
					availability = 0;
					xmlResponse.append("error_code=\"5114\" ");
				} else {
					// A null step list with availability 0 reports 5114 unless errorCode is 5603.
					// For example, errorCode 5401 is sent as 5114, while 5603 is sent unchanged.
					xmlResponse.append("error_code=\"" + 
						(steps == null && availability == 0 && errorCode != 5603 ? 5114 : errorCode) + "\" ");
				}

				// Failure details are written only for an unavailable run or an element-error
				// trouble.
				if (availability == 0 || troubleDueToElementError) {
					if (errorVariables != null && !errorVariables.isEmpty()) {
						xmlResponse.append("timeout=\"" + thinkTime + "\" ");
						xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
						for (Map.Entry<String, String> entry : errorVariables.entrySet()) {
							xmlResponse.append(
									Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
						}
					}
					xmlResponse.append("fSId=\"" + failedStepId + "\" ");
					xmlResponse.append("fAId=\"" + failedActionId + "\" ");
					xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
					xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");

					// Only these six trouble codes add a flag. Any other code adds none.
					if (troubleDueToElementError) {
						if (troubleErrorCode == 5408) {
							xmlResponse.append("utlewdn=\"" + true + "\" ");
							
						} else if (troubleErrorCode == 5410) {
							xmlResponse.append("utlewndn=\"" + true + "\" ");
						} else if (troubleErrorCode == 5412) {
							xmlResponse.append("envwdn=\"" + true + "\" ");
						} else if (troubleErrorCode == 5414) {
							xmlResponse.append("envndn=\"" + true + "\" ");
						} else if (troubleErrorCode == 5416) {
							xmlResponse.append("envkec=\"" + true + "\" ");
						} else if (troubleErrorCode == 5418) {
							xmlResponse.append("envaec=\"" + true + "\" ");
						}
					}
				}
				if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
					xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
					xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
				}
				if (jsErrors != null) {
					xmlResponse.append("jserr=\"" + Util.escapeXML(jsErrors) + "\" ");
				}
				if (assertKeywordCheckStatus) {
					xmlResponse.append("kmf=\"true\" ");
					xmlResponse.append("keywords=\"" + Util.escapeXML(keywords) + "\" ");
					xmlResponse.append("identifiers=\"" + Util.escapeXML(identifiers) + "\" ");
				}
				if (aassertKeywordCheckStatus) {
					xmlResponse.append("akmf=\"true\" ");
					xmlResponse.append("akeywords=\"" + Util.escapeXML(akeywords) + "\" ");
					xmlResponse.append("aidentifiers=\"" + Util.escapeXML(aidentifiers) + "\" ");
				}
				// Each content-check string is written only when it is non-empty.
				if (contentCheckTroublestatus) {
					if (availabilityString != null && !availabilityString.isEmpty()) {
						xmlResponse.append("acc=\"true\" accStr=\"" + Util.escapeXML(availabilityString) + "\" ");
					}
					if (unAvailabilityString != null && !unAvailabilityString.isEmpty()) {
						xmlResponse
								.append("ucc=\"true\" uccStr=\"" + Util.escapeXML(unAvailabilityString) + "\" ");
					}
					if (regexString != null && !regexString.isEmpty()) {
						xmlResponse.append("reg=\"true\" regStr=\"" + Util.escapeXML(regexString) + "\" ");
					}
				}
				// Each URL-check string is written only when it is non-empty.
				if (urlCheckTroublestatus) {
					if (foundUrlString != null && !foundUrlString.isEmpty()) {
						xmlResponse.append("assloc=\"true\" availUrl=\"" + Util.escapeXML(foundUrlString) + "\" ");
					}
					if (assertedUrlString != null && !assertedUrlString.isEmpty()) {
						xmlResponse.append("assUrl=\"" + Util.escapeXML(assertedUrlString) + "\" ");
					}
				}

				xmlResponse.append(">");

				/*
				 * For Steps start node
				 */
				if (steps != null) {
					for (Properties stepProperties : steps) {
						xmlResponse.append("\n<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
						xmlResponse.append("locid=\"" + locationId + "\" ");
						xmlResponse.append("ct=\"" + collectionTime + "\" ");
						// Every step is reported as available, whatever the overall result.
						// transactionTime and responseTime both carry the step's responseTime.
						xmlResponse.append("availability=\"" + 1 + "\" ");
						xmlResponse.append("transactionTime=\"" + stepProperties.get("responseTime") + "\" ");
						xmlResponse.append("responseTime=\"" + stepProperties.get("responseTime") + "\" ");
						xmlResponse.append("bt=\"" + browserType + "\" ");
						if (stepProperties.get("apmKey") != null) {
							xmlResponse.append("apmKey=\"" + stepProperties.get("apmKey").toString() + "\" ");
						}
						if (stepProperties.get("failedAvailableKeyWord") != null) {
							xmlResponse.append("tbp=\""
									+ Util.escapeXML(stepProperties.get("failedAvailableKeyWord").toString())
									+ "\" ");
							xmlResponse.append("acc=\"true\" ");
						}
						if (stepProperties.get("failedUnavailableKeyWord") != null) {
							xmlResponse.append("tnbp=\""
									+ Util.escapeXML(stepProperties.get("failedUnavailableKeyWord").toString())
									+ "\" ");
							xmlResponse.append("ucc=\"true\" ");
						}
						if (stepProperties.get("failedRegex") != null) {
							xmlResponse.append("rbp=\"" + Util.escapeXML(stepProperties.get("failedRegex").toString())
									+ "\" ");
							xmlResponse.append("reg=\"true\" ");
						}
						if (stepProperties.get("finalAssertStatus") != null) {
							xmlResponse.append(
									"keyword_status=\"" + stepProperties.get("finalAssertStatus") + "\" ");
						}
						if (stepProperties.get("failedAvailableLocation") != null) {
							xmlResponse.append("assloc=\"true\" ");
							// Requires assertedLocation whenever failedAvailableLocation is set.
							// Otherwise toString throws, the outer catch handles it, and the whole
							// method returns null.
							xmlResponse.append(
									"aurl=\"" + Util.escapeXML(stepProperties.get("assertedLocation").toString())
											+ "\" ");
							xmlResponse.append("furl=\""
									+ Util.escapeXML(stepProperties.get("failedAvailableLocation").toString()) + "\" ");
						}
						if (stepProperties.get("urlAssertStatus") != null) {
							xmlResponse.append("assertUrl_status=\"" + stepProperties.get("urlAssertStatus") + "\" ");
						}
						// dnsL and fbt have no default, so a missing value is written as "null".
						// pagelt and inp fall back to -1.
						xmlResponse.append("dnstime=\"" + stepProperties.get("dnsL") + "\" ");
						xmlResponse.append("firstbytetime=\"" + stepProperties.get("fbt") + "\" ");
						xmlResponse.append("loadTime=\"" + stepProperties.getOrDefault("pagelt", "-1") + "\" ");
						xmlResponse.append("inpTime=\"" + stepProperties.getOrDefault("inp", "-1") + "\" ");

						// Vitals are sent only from browser version 10101 upward. The default of
						// 1401 is below that, so a collector left at the default omits lcp, cls
						// and fcp.
						if (browserVersion >= 10101) {
							xmlResponse.append("lcpTime=\"" + stepProperties.getOrDefault("lcp", "-1") + "\" ");
							xmlResponse.append("clsScore=\"" + stepProperties.getOrDefault("cls", "-1") + "\" ");
							xmlResponse.append("fcpTime=\"" + stepProperties.getOrDefault("fcp", "-1") + "\" ");

							// The fid attributes are written only when the step has an fid key.
							if (stepProperties.containsKey("fid")) {
								xmlResponse.append("fid=\"" + stepProperties.getOrDefault("fid", "-1") + "\" ");
								xmlResponse.append("fideve=\"" + stepProperties.getOrDefault("fideve", "") + "\" ");
								xmlResponse.append("fidele=\"" + stepProperties.getOrDefault("fidele", "") + "\" ");
							}
						}
						xmlResponse.append("/>");
					}
				}
				/*
				 * For Steps end node
				 */

				/*
				 * StartNode for Update Config
				 */
				if (updateConfig != null && !updateConfig.isEmpty()) {
					// One UPDATE-CONFIG element per pair, in list order.
					for (Pair<String, String> configPair : updateConfig) {
						xmlResponse.append("\n<UPDATE-CONFIG name=\"" + configPair.getKey() + "\" value=\""
								+ configPair.getValue() + "\"/>");
					}
				}
				/*
				 * EndNode for Update Config
				 */
				
				/*
				* Start node for MO conf
				*/
				if (isMOConfigNeeded && !loadedUrl.isEmpty()) {
					try {
						// A malformed loadedUrl is caught below, so only the MO part is skipped
						// and the rest of the XML is kept.
						String fqdn = new URL(loadedUrl).getHost();
						// Stays null when no IPs were resolved. It is an empty list when the
						// resolved array is empty.
						ArrayList<String> allIps = null;
						if (allResolvedIps != null) {
							allIps = new ArrayList<String>();
							for (InetAddress inetAddress : allResolvedIps) {
								allIps.add(inetAddress.getHostAddress());
							}
						}	
						StringBuilder logs = new StringBuilder();
						StringBuilder moXml = new StringBuilder();
						// The flag is true only when nothing was resolved and errorCode is not
						// 5401.
						Util.writeMoConfigXMLData(moXml,fqdn,allIps,
								allResolvedIps == null && errorCode != 5401, logs);
						xmlResponse.append(moXml.toString());
						if(logs.length() != 0) {
							EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime + 
								") : Logs of  Util.writeMoConfigXMLData : " + logs.toString());
						}
							
					} catch (Exception e) {
					   	EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime + 
					   		") : Exception on getting MoConfg data : " + e);
					}
				}
				/*
				* End node for MO conf
				*/
				xmlResponse.append("\n</DC>");
			}
			EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
				+ ") : Response in XML  : " + xmlResponse);
			return xmlResponse.toString();
		} catch (Exception e) {
			EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
					+ ") : Exception occured in getReponseInXml - " + Util.getStackTrace(e));
			// Any exception yields null, and the partial XML stays in xmlResponse.
			return null;
		}
	}

}
