package com.calvodex.eum.realbrowser.datacollection;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RealBrowserDataCollector implements DiscoveryInterface {

    /**
     * If eum.home is unset, the path starts with the text "null".
     */
    private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator;
	private String monitorId;
	private String monitorType;
	private Long lastUpdatedTime;
	private int dctimeout = 450;
	private String effectiveQueueId = "";
	private boolean printLogs;
	private Long collectionTime;
	private String locationId;
	private int errorCode = 1000;
	private int failedActionId;
	private int currentstatus = 1;
	/**
	 * These are shared by all collectors and refreshed after each queued request.
	 */
	public static int rbmQ = 0;
	public static int rbmworker = 0;
	private LinkedList<Pair<String, String>> updateConfig = new LinkedList<>();
	private LinkedList<Integer> triedVersions;
	public static final Set<Integer> SAAS_ERRORS_TO_ALERT;
	public static final Set<Integer> TEMPLATE_CHANGE_SUSPECTED_ERR_CODE;

	private int callTraceDepthThreshold = 2;
	private int saasScriptVersion = -1;
	private String saasApp = null;
	private MonitorConfDetails.LocalPersistence saasLocalPersistence = null;
	private LinkedList<String> failedActionIds = null;

    // Analyses a failed data collection and decides whether to retry it,
    // check the SaaS script with Site24x7, or report the failure as is.
    private Map analyseFailure(Hashtable configuration, Map response, int callTraceDepth, int flags) {
		if(response != null && !response.isEmpty()) {
			try {
				if(response.get("errorVariables") != null) {
					// The failCode falls back to -1. A non-String value throws, and the method
					// returns null.
					int failCode = Util.parseInt((String)((HashMap)response.get("errorVariables")).getOrDefault("failCode", null), -1);
					// errorCode here is the field, which starts at 1000, not the response's code.
					// The response's code is declared as a local below and hides the field from
					// there on.
					if (errorCode > 0 && SAAS_ERRORS_TO_ALERT.contains(failCode)) {
						// An alertable SaaS failure clears any pending UI-change-suspected status
						// so the alert goes out.
						if(saasLocalPersistence.getConfig(monitorId + "_status") != null && saasLocalPersistence.getConfig(monitorId + "_status").equals(String.valueOf(5428))) {
							saasLocalPersistence.removeConfig(monitorId + "_status");
							saasLocalPersistence.flush();
						}
						return response;
					}
				}
				int errorCode = Integer.parseInt(String.valueOf(response.get("errorCode")));
				// Success, or a code outside the template-change set, is returned unchanged. A
				// status of "0" is cleared only on success.
				if(errorCode == 0 || ! TEMPLATE_CHANGE_SUSPECTED_ERR_CODE.contains(errorCode)) {
					if(saasLocalPersistence.getConfig(monitorId + "_status") != null) {
						switch (saasLocalPersistence.getConfig(monitorId + "_status")) {
							case "0":
								if(errorCode == 0) {
									saasLocalPersistence.removeConfig(monitorId + "_status");
								}
								break;
							default:
								break;
						}
						saasLocalPersistence.flush();
					}
					return response;
				}

				// 1. Check if the saas status is UI_change_suspected and in 1 hour interval
				if(String.valueOf(5428).equals(saasLocalPersistence.getConfig(monitorId + "_status"))) {
					// The window is 3600000 ms, one hour. A missing refresh time defaults to now,
					// so the elapsed time is 0 and the cached path is taken.
					if (System.currentTimeMillis() - Util.parseLong(saasLocalPersistence.getConfig(monitorId + "_status_refresh_time"), System.currentTimeMillis()) < 3600000) {
						String[] tempStringArr = saasLocalPersistence.hasConfig(monitorId + "_fail_config") ? saasLocalPersistence.getConfig(monitorId + "_fail_config").split("_sep_") : new String[0];
						// _fail_config holds four parts: app, version, error code and failed
						// action id. The fallback of saasScriptVersion + 1 means an unparsable
						// stored version never matches.
						if(tempStringArr.length == 4 && saasApp.equals(tempStringArr[0]) && saasScriptVersion == Util.parseInt(tempStringArr[1], saasScriptVersion + 1)) {
							// The run is reported as available with 5428 instead of down, without
							// running again.
							response.put("availability", 1);
							response.put("errorCode", 5428);
							return response;
						}
					} else {
						// The refresh time is stored before Site24x7 is asked. Calls in the next
						// hour then reuse the cached 5428 even if this check fails or finds no
						// template.
						saasLocalPersistence.writeConfig(monitorId + "_status_refresh_time", String.valueOf(System.currentTimeMillis()));
						saasLocalPersistence.flush();
						JSONObject tempJson = new JSONObject();
						tempJson.put("app_name", saasApp);
						tempJson.put("app_version", saasScriptVersion);
						tempJson.put("saas_action", "check_new_template");
						JSONObject site24x7JsonResponse = checkWithSite24x7(tempJson.toString());
						if(site24x7JsonResponse != null && site24x7JsonResponse.has("template")) {
							// The candidate template goes to a temp script. It is saved as the
							// monitor's own script only after a successful run.
							try (FileWriter fileWriter = new FileWriter(SCRIPT_DIRECTORY + monitorId + "-temp.py")) {
								fileWriter.write(getEncryptedResponse(site24x7JsonResponse.getString("template")));
							} catch (Exception e) {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Unable to write the script in disk. So returning now...");
								response.put("errorCode", 5427);
								response.put("availability", 0);
								return response;
							}
							configuration.put("sfn", SCRIPT_DIRECTORY + monitorId + "-temp.py");
							configuration.put("startTime", System.currentTimeMillis());
							QueueManager qm = QueueManager.getInstance();
							EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] -  doing retry DC");
							qm.processToolsRequest(configuration);
							rbmQ = qm.getRbmQSize();
							rbmworker = qm.getRbmWorkerSize();
							// With the default dctimeout of 450 this is 90.
							int counter = dctimeout / 5;
							Map tempResponse =
									RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
											effectiveQueueId, Boolean.valueOf(true), counter, qm, false);

							// A second, short wait is made only when the first returned nothing
							// and the monitor is still in progress.
							if (tempResponse == null && qm.getInProgressIDVec().contains(monitorId)) {
								tempResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
										effectiveQueueId, Boolean.valueOf(true), 5, qm, true);
							}

							// Values are compared as the strings "true" and "0". A missing key
							// throws, and the outer catch returns null.
							if(tempResponse != null && tempResponse.get("availability").equals("true") && tempResponse.get("errorCode").equals("0")) {
								saasApp = site24x7JsonResponse.getString("appName");
								saasScriptVersion = site24x7JsonResponse.getInt("version");
								configuration.put("saasApp", saasApp);
								configuration.put("saasVer", saasScriptVersion);
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("s24x7+_" + locationId + "___" + monitorType + "_" + monitorId, "saasApp", saasApp);
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("s24x7+_" + locationId + "___" + monitorType + "_" + monitorId, "saasVer", String.valueOf(saasScriptVersion));
								if(Util.isNotEmpty(saasApp)) {
									saasLocalPersistence.writeConfig(monitorId + "_saas_app", saasApp);
								}
								if(saasScriptVersion >= -1) {
									saasLocalPersistence.writeConfig(monitorId+ "_saas_script_version", String.valueOf(saasScriptVersion));
								}
								try (FileWriter fileWriter = new FileWriter(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py")) {
									fileWriter.write(getEncryptedResponse(site24x7JsonResponse.getString("template")));
								} catch (Exception e) {
									EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Unable to write the script in disk. So returning now...");
								}
								updateConfig.add(new ImmutablePair("saasApp", saasApp));
								updateConfig.add(new ImmutablePair("saasVer", String.valueOf(saasScriptVersion)));
								return response;
							}
							response.put("availability", 1);
							response.put("errorCode", 5428);
							return response;
						}
					}
				}

				String failedActionId = (String)response.get("failedActionId");
				addToFailedActions(failedActionId);

				Map retryResponse = null;
				boolean checkWithSite24x7 = false;

				//2. Retry if the retry flag is set, on the first call or while the current status is 1
				if ((flags & 1) == 1 && (callTraceDepth == 0 || (callTraceDepth > 0 && currentstatus == 1))) {

					QueueManager qm = QueueManager.getInstance();
					EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] : doing retry DC");
					configuration.put("startTime", System.currentTimeMillis());
					qm.processToolsRequest(configuration);
					rbmQ = qm.getRbmQSize();
					rbmworker = qm.getRbmWorkerSize();
					int counter = dctimeout / 5;
					retryResponse =
							RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
									effectiveQueueId, Boolean.valueOf(true), counter, qm, false);

					if (retryResponse == null && qm.getInProgressIDVec().contains(monitorId)) {
						retryResponse =
								RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
										effectiveQueueId, Boolean.valueOf(true), 5, qm, true);
					}

					if(retryResponse != null) {
						errorCode = Integer.parseInt(String.valueOf(retryResponse.get("errorCode")));
						if(retryResponse.get("errorVariables") != null) {
							if(SAAS_ERRORS_TO_ALERT.contains(Util.parseInt((String)((HashMap)retryResponse.get("errorVariables")).getOrDefault("failCode", null), -1))) {
								return retryResponse;
							}
						}
						if(errorCode == 0 || ! TEMPLATE_CHANGE_SUSPECTED_ERR_CODE.contains(errorCode)) {
							return retryResponse;
						}
						failedActionId = (String)response.get("failedActionId");
						addToFailedActions(failedActionId);

						// Both sides fall back to different defaults, -1 and -2, so a failed
						// action id missing from both responses never counts as a match.
						if(response.getOrDefault("failedActionId", -1) == retryResponse.getOrDefault("failedActionId", -2)) {
							checkWithSite24x7 = true;
						}

						// This parses the first response's errorCode, not the retry's. It is -1
						// when the code is missing or not a number.
						int retryErrorCode = Util.parseInt(String.valueOf(response.get("errorCode")), -1);
						if(TEMPLATE_CHANGE_SUSPECTED_ERR_CODE.contains(retryErrorCode)) {
							checkWithSite24x7 = true;
						}
					}
				}

				// 3. If multiple action fails return from here
				if((flags & 4) == 0 && failedActionIds.stream().distinct().count() > 1) {
					EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - As multiple actions are failed, we are returning here");
					return retryResponse;
				}

				// 4. Check with site24x7 if failed action same as last slot dc or callTraceDepth > 0
				if ((flags & 2) == 2 && (checkWithSite24x7 || callTraceDepth > 0)) {

					JSONObject tempJson = new JSONObject();
					tempJson.put("app_name", saasApp);
					tempJson.put("app_version", saasScriptVersion);
					tempJson.put("response", new JSONObject(response).toString());

					//add the retry response when a retry was made
					if(retryResponse != null) {
						tempJson.put("retry_response", new JSONObject(retryResponse).toString());
					}
					if(triedVersions != null) {
						tempJson.put("tried_version", triedVersions.toString());
					}
					// Only the request carries the incremented id. The stored counter changes only
					// on PROCESSING.
					int checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), -1);
					if(checkId > -1) {
						checkId++;
						tempJson.put("checkId", checkId);
					}
					Iterator<String> iterator = tempJson.keys();
					while(iterator.hasNext()) {
						String key = iterator.next();
						EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Site24x7 request : " + key + " : " + tempJson.get(key));
					}
					JSONObject site24x7JsonResponse = checkWithSite24x7(tempJson.toString());
					if (printLogs) {
						EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Site24x7 check response : " + site24x7JsonResponse);
					}
					// A null check result throws here, and the method returns null.
					EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - SAAS Action received : " + site24x7JsonResponse.optString("saas_action"));

					switch (site24x7JsonResponse.optString("saas_action")) {
						case "RETRY_VER":

							// 4.1 if callTraceDepth reaches threshold stop here
							if (callTraceDepth >= callTraceDepthThreshold) {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - As we breached recursive call threshold, we are stopping here");
								response.put("errorCode", 5426);
								response.put("availability", 0);
								return response;
							}

							JSONArray templates = site24x7JsonResponse.getJSONArray("templates");
							JSONArray versions = site24x7JsonResponse.getJSONArray("versions");
							Map tempResponse = null;
							boolean isAltVerWorked = false;

							for (int i = 0; i < templates.length(); i++) {

								try (FileWriter fileWriter = new FileWriter(
										SCRIPT_DIRECTORY + monitorId + "-temp.py")) {
									fileWriter.write(getEncryptedResponse(templates.getString(i)));
								} catch (Exception e) {
									EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime
											+ "] - Unable to write the script in disk. So returning now...");
									response.put("errorCode", 5427);
									response.put("availability", 0);
									return response;
								}

								if(triedVersions == null) {
									triedVersions = new LinkedList<>();
									// The list is seeded with the current script_version. A
									// missing or non-numeric value throws, and the catch below
									// makes the method return null.
									triedVersions.add(Integer.parseInt(Util.getProperty(configuration, "script_version", null)));
								}

                                // A version at or below the head of the list goes to the front, a
                                // higher one to the back. The list is sent as tried_version in
                                // later checks.
                                if(versions.getInt(i) <= triedVersions.get(0)) {
									triedVersions.addFirst(versions.getInt(i));
								} else {
									triedVersions.addLast(versions.getInt(i));
								}

								// 4.2 if callTraceDepth below threshold, do retry on template which is received
								configuration.put("sfn", SCRIPT_DIRECTORY + monitorId + "-temp.py");
								// This flag stays in configuration for every later queued run that
								// reuses this map.
								configuration.put("isTestPlayBack", "true");
								QueueManager qm = QueueManager.getInstance();
								EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] -  doing retry DC");
								qm.processToolsRequest(configuration);
								rbmQ = qm.getRbmQSize();
								rbmworker = qm.getRbmWorkerSize();
								int counter = dctimeout / 5;
								tempResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType,
										monitorId + "_" + collectionTime, effectiveQueueId, Boolean.valueOf(true), counter, qm,
										false);

								if (tempResponse == null && qm.getInProgressIDVec().contains(monitorId)) {
									tempResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType,
											monitorId + "_" + collectionTime, effectiveQueueId, Boolean.valueOf(true), 5, qm,
											true);
								}

								if (tempResponse != null && tempResponse.get("availability").equals("true") && tempResponse.get("errorCode").equals("0")) {
									// The working template replaces the monitor's script, and the
									// new script_version is queued in updateConfig.
									ReportUtil.moveFile(SCRIPT_DIRECTORY + monitorId + "-temp.py", SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
									if(updateConfig == null) {
										updateConfig = new LinkedList<>();
									}
									updateConfig.add(new ImmutablePair("script_version", String.valueOf(versions.getInt(i))));
									isAltVerWorked = true;
									break;
								}
							}

							if(isAltVerWorked) {
								return response;
							} else {
								// The recursive call passes flags 2, so it does not retry. Because
								// depth is now above 0, it always asks Site24x7 again, until
								// callTraceDepthThreshold is reached.
								callTraceDepth++;
								return analyseFailure(configuration, response, callTraceDepth, 2);
							}

						case "MARK_DOWN":
							checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), -1);
							if(checkId > -1) {
								saasLocalPersistence.removeConfig(monitorId + "_check");
							}
							// Status "0" is cleared only when a later collection returns errorCode
							// 0.
							saasLocalPersistence.writeConfig(monitorId + "_status", String.valueOf(0));
							saasLocalPersistence.flush();
							return response;

						case "UI_CHANGE_SUSPECTED":
							checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), -1);
							if(checkId > -1) {
								saasLocalPersistence.removeConfig(monitorId + "_check");
								saasLocalPersistence.flush();
							}
							saasLocalPersistence.writeConfig(monitorId + "_status", String.valueOf(5428));
							// The fields are joined with _sep_. An app name containing _sep_
							// yields more than four parts, so the cached path is never taken.
							saasLocalPersistence.writeConfig(monitorId + "_fail_config", saasApp + "_sep_"  + saasScriptVersion + "_sep_"  + response.get("errorCode") + "_sep_" + response.get("failedActionId"));
							saasLocalPersistence.writeConfig(monitorId + "_status_refresh_time", String.valueOf(System.currentTimeMillis()));
							saasLocalPersistence.flush();
							response.put("availability", 1);
							response.put("errorCode", 5428);
                            return response;

						case "PROCESSING":
							// The first PROCESSING answer records when checking began. The counter
							// rises on each answer after that.
							checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), 0);
							if(checkId == 0) {
								saasLocalPersistence.writeConfig(monitorId+"_check_time", String.valueOf(System.currentTimeMillis()));
							}
							saasLocalPersistence.writeConfig(monitorId+"_check", String.valueOf(++checkId));
							saasLocalPersistence.flush();

                            // While Site24x7 is processing, the run is reported as available with
                            // no error.
                            response.put("availability", 1);
							response.put("errorCode", 0);
							return response;

						default:
							// An unknown saas_action yields null.
							return null;
					}
				}
				return response;
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - analyseFailure : Exception : " + e);
			}
		}
		// An empty or null response, or any exception, ends here with null.
		return null;
	}
}
