/*
 * Carries out commands sent to the agent. handleMessage picks a branch by the inherited requestCmd
 * and reads that branch's arguments from the inherited keyvaluemsg JSON object. Branches change
 * the monitor configuration and property caches that ObjectHolder holds under monitor key strings,
 * hand an AgentExecutor set to one key to the data-collection schedule manager, rewrite agent
 * property files, or pass the payload to other components, some loaded by class name. Most
 * branches return null and log or print failures instead of throwing. Reset and thread-pool
 * changes first stop all data collection, then schedule a configuration receiver to rebuild the
 * monitors after a delay.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.commframework.poller.DeepDiscoveryTask;
import com.calvodex.eum.agent.commframework.poller.VMwareDeepDiscoveryTask;
import com.calvodex.eum.agent.poller.highavailability.PollerHighAvailabilityUtil;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.thirdparty.ThirdPartyOnpremiseNotifier;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.discovery.EumAgentDiscovery;
import com.calvodex.eum.poller.midserver.MidServerHandler;
import com.calvodex.eum.poller.midserver.MidServerInterface;
import com.calvodex.eum.rca.datacollection.RCADataCollector;
import com.calvodex.eum.testplatform.datacollection.TestPlatformDataCollector;
import com.calvodex.eum.testplatform.messageloop.TestPlatformMessageLoop;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.MonitorsUtil;
import com.calvodex.eum.util.ThreadDump;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;
import com.calvodex.eum.vmware.adminconsole.DebugConsoleRequestProcessor;
import com.calvodex.eum.vmware.util.VmSDKActionController;
import com.calvodex.eum.vservers.util.VMWareAPIUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMSMessageProcessor extends MessageProcessor {
	/**
	 * Names used as message keys or cache flags. REACHABILITY_CHECK and UPTIME_MONITOR are flag
	 * names written into cached properties, while MONITOR_TYPE, CONFIGURATION and PROPERTIES are
	 * keys read from incoming messages.
	 */
	private static final String REACHABILITY_CHECK = "reachabilityCheck";
	private static final String NO_CACHE = "nocache";
	private static final String UNKNOWN = "unknown";
	private static final String MONITOR_TYPE = "mt";
	/**
	 * Prefix that starts each monitor key built here; several methods also write the same text as
	 * a literal.
	 */
	private static final String SITE24X7_PREFIX = "s24x7+";
	private static final String CONFIGURATION = "configuration";
	private static final String PROPERTIES = "properties";
	private static final String UPTIME_MONITOR = "uptime_monitor";
	public WMSMessageProcessor(Hashtable message) {
		super(message);
	}
	public WMSMessageProcessor(JSONObject message) {
		super(message);
	}
	@Override
	protected Properties handleMessage() {
		// DISCOVER and ADDMONITOR share addMonitor and differ only in the discovery flag. A
		// command matching no branch falls through to the final return null and is ignored without
		// a log line.
		if("DISCOVER".equals(requestCmd)){
			return addMonitor(true);
		} else if("ADDMONITOR".equals(requestCmd)){
			return addMonitor(false);
		} else if("UPDATE_GLOBAL_PARAMS".equals(requestCmd)) {
			try {
				// The GLOBAL_PARAM object goes to the global parameter config as it is; a missing
				// key or failed update is only logged, and the method still returns null.
				String status = ObjectHolder.getInstance().getGlobalParameterConfig().updateGlobalParams(keyvaluemsg.getJSONObject("GLOBAL_PARAM"));
				EUMLog.log("Global Params Config status : "+status);
			} catch (Exception e) {
				EUMLog.log("Exception while updating global param config : "+e.getMessage());
			}
			return null;
		}else if("RESET".equals(requestCmd)) {
			resetAll(requestCmd);
			return null;
		} else if("POLL_NOW".equals(requestCmd) || "CHECK_AVAILABILITY".equals(requestCmd)){
			return scheduleNow();
		} else if("EUM_DISCOVERY".equals(requestCmd)){
			return discoverUrl();
		} else if("RESTART".equals(requestCmd)) {
			// RESTART, INSTALL_SERVER_AGENT and DISABLE_AGENT_SERVICE have no return of their own
			// and reach the final return null after the call.
			ProbeUpdator.restartAgent();
		} else if("INSTALL_SERVER_AGENT".equals(requestCmd)) {
			ProbeUpdator.checkAndInstallServerAgent(true);
		} else if("MODIFY_THREADPOOL".equals(requestCmd)) {
			try {
				// THREAD_SIZE is passed on unconverted; modifyThreadPoolSize casts it to Integer,
				// so a value sent as text fails inside that method and is printed there.
				return modifyThreadPoolSize(keyvaluemsg.get("THREAD_SIZE"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else if("DISABLE_AGENT_SERVICE".equals(requestCmd)) {
			ProbeUpdator.shutDownAgent();
		} else if("MODIFY_FAILED_DATA_LIMIT".equals(requestCmd)) {
			try {
				return modifyAgentFailedDataProp(keyvaluemsg.get("DATA_LIMIT"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else if("CLEAR_FAILED_DATA_LIMIT".equals(requestCmd)) {
			try {
				return clearAgentFailedDataProp();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else if(requestCmd.equals("1800")) {
			try {
				LoggerUtil.ROOT_LOGGER.info("Deleting report files from old reports directory");
				// Each cleanup has its own try, so a failure while clearing the first directory
				// does not keep the second cleanup from running.
				removeReportFiles((String)keyvaluemsg.get("FILE_LIST") , "report");
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				LoggerUtil.ROOT_LOGGER.info("Deleting report files from new reports directory");
                ReportUtil.deleteAllReportFiles();
			}catch(Exception e) {
				LoggerUtil.ROOT_LOGGER.error("Exception deleting report files from the new reports directory");
				LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
			}
		} else if(requestCmd.equals("1900")) {
			try {
				removeReportFiles((String)keyvaluemsg.get("FILE_LIST") , "network_report");
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else if ("START_DEEP_DISCOVERY".equals(requestCmd)) {
			EUMLog.logDeepDiscovery("Deep discovery request has been received: " + requestCmd);
			DeepDiscoveryTask discoveryTask = DeepDiscoveryTask.getInstance();
			try {
				// The task object is a single shared instance, so a request that arrives while a
				// discovery is running is dropped with a log line, not queued.
				if (!discoveryTask.isTaskRunning()) {
					// A missing CONFIG object throws JSONException here, which the catch below
					// prints and logs.
					discoveryTask.beginTask(keyvaluemsg.getJSONObject("CONFIG"));
				} else {
					EUMLog.logDeepDiscovery("Deep discovery task could not be initalized. Reason: another discovery task is already running.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.logDeepDiscovery("Deep discovery task could not be initalized. Experienced Exception: " + e.getMessage());
			}
		}else if("THIRDPARTY_INTEGRATION".equals(requestCmd)){
			EUMLog.log("DEBUG","Testing TPT : "+requestCmd);
			sendNotificationToThirdpartyService();
		}else if("START_VM_DEEP_DISCOVERY".equals(requestCmd)) {
			EUMLog.logDeepDiscovery("Deep discovery request has been received: " + requestCmd);
			VMwareDeepDiscoveryTask discoveryTask = VMwareDeepDiscoveryTask.getInstance();
			try {
				if (!discoveryTask.isTaskRunning()) {
					discoveryTask.beginTask(keyvaluemsg.getJSONObject("CONFIG"));
				} else {
					EUMLog.logDeepDiscovery("VMware Deep discovery task could not be initalized. Reason: another discovery task is already running.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.logDeepDiscovery("VMware Deep discovery task could not be initalized. Experienced Exception: " + e.getMessage());
			}
		} else if("START_VIM_25".equals(requestCmd)) {
			// The condition reduces to "property set and not equal to true". An unset property or
			// "true" takes the else branch, which writes false to both conf/vmware_monitoring.conf
			// and the system property; any other value, such as "false", only logs.
			if((System.getProperty("DISABLE_VIM_25") != null) && (System.getProperty("DISABLE_VIM_25") == null || !System.getProperty("DISABLE_VIM_25").equals("true"))) {
				EUMLog.log("AGENT","vim25 jar is already running");
			}else {
				Properties probeProp = Util.getFileAsProperties("."+File.separator+"conf"+File.separator+"vmware_monitoring.conf");
				probeProp.setProperty("DISABLE_VIM_25", "false");
				Util.updatePropertyFile("."+File.separator+"conf" + File.separator +"vmware_monitoring.conf", probeProp);
				System.setProperty("DISABLE_VIM_25","false");
			}
		} else if("STOP_VIM_25".equals(requestCmd)) {
			// Mirror of the start branch: it reduces to "property set and not equal to false". An
			// unset property or "false" goes to the else branch and both stores become true;
			// "true" or any other value only logs.
			if((System.getProperty("DISABLE_VIM_25") != null) && (System.getProperty("DISABLE_VIM_25") == null || !System.getProperty("DISABLE_VIM_25").equals("false"))) {
				EUMLog.log("AGENT","vim25 jar is not running");
			}else {
				Properties probeProp = Util.getFileAsProperties("."+File.separator+"conf"+File.separator+"vmware_monitoring.conf");
				probeProp.setProperty("DISABLE_VIM_25", "true");
				Util.updatePropertyFile("."+File.separator+"conf" + File.separator +"vmware_monitoring.conf", probeProp);
				System.setProperty("DISABLE_VIM_25","true");
			}
		} else if("VM_RESCAN".equals(requestCmd)){
			// nothing to do for this request
		}else if("VMWARE_ACTIONS".equals(requestCmd)) {
			try {
				String mt="VMWAREVM";
				String mid = (String) keyvaluemsg.get("MID");
				String operation = (String) keyvaluemsg.get("OPERATION");
				String uuid = (String) keyvaluemsg.get("UUID");
				// The cache key comes from the message mid and the fixed type, so these actions
				// work only for monitors already in both caches.
				String finalMid = Util.getMonitorId(mid, mt);
				Hashtable<String, String> prop = ObjectHolder.getInstance().
						getMonitorConfDetails().getCacheProperties().get(finalMid);
				Hashtable<String, Object> config = ObjectHolder.getInstance().
						getMonitorConfDetails().getCacheConfiguration().get(finalMid);
				// Properties are copied over the configuration, so on a shared key the property
				// value wins. A missing cache entry makes config or prop null, and the
				// NullPointerException goes to the catch below.
				config.putAll(prop);
				String hostName = (String)config.get("HostName");
				String port = (String)config.get("Port");
				String userName = (String)config.get("UserName");
				String password = (String)config.get("Password");
				String vmName = (String)config.get("vmName");
				// When the entry carries a vcenterHostName, the SDK URL targets that host instead
				// of HostName; port and credentials stay those of the entry.
				if(config.containsKey("vcenterHostName")) {
					hostName = (String)config.get("vcenterHostName");
				}
				URL url = VMWareAPIUtil.constructSdkUrl(hostName, port);
				EUMLog.log("URL","Processing WMS Action: "+requestCmd +" for "+finalMid+"success.");
				// The operation must match exactly in lower case; any other value does nothing,
				// and a missing OPERATION throws and is printed below.
				if(operation.equals("poweron")) {
					VmSDKActionController.switchOnVirtualMachine(url, userName, password, vmName, uuid);
				}else if(operation.equals("poweroff")) {
					VmSDKActionController.switchOffVirtualMachine(url, userName, password, vmName, uuid);
				}else if(operation.equals("restart")) {
					VmSDKActionController.restartVirtualMachine(url, userName, password, vmName, uuid);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else if ("VEEAM_ACTIONS".equals(requestCmd)) {
			try {
				String mid = (String) keyvaluemsg.get("MID");
				String operation = (String) keyvaluemsg.get("OPERATION");
				JSONArray uuidArray = keyvaluemsg.getJSONArray("UUID");
				// The action class is resolved by name at run time, so this module compiles
				// without it. If it is absent, ClassNotFoundException lands in the catch and no
				// action runs; UUID must be a JSON array or getJSONArray throws first.
				Class<?> veeamRetryClass = Class.forName("com.site24x7.probe.veeam.util.VeeamActions");
				Constructor<?> retryConstructor = veeamRetryClass.getConstructor(String.class);
				Object veeamConnection = retryConstructor.newInstance(mid);
				Method retryBackupJobMethod = veeamRetryClass.getMethod("actionExecutor", JSONArray.class, String.class);
				retryBackupJobMethod.invoke(veeamConnection, uuidArray, operation);
			} catch (Exception e) {
				EUMLog.log("VEEAM", "Exception ocuured in WMS request to Veeam Actions:");
				e.printStackTrace();
			}
		}else if ("DATASTORE_REFRESH".equals(requestCmd)) {
			// nothing to do for this request
		}else if ("ZERTO_INITIATE_ALERTS_COLLECTOR".equals(requestCmd)) {
			try {
				String mt = (String) keyvaluemsg.get("mtype");
				String mid = (String) keyvaluemsg.get("mid");
	
				EUMLog.log("VEEAM", "Received ZERTO_INITIATE_ALERTS_COLLECTOR WMS request for monitor: " + mid);
	
				String finalMid = Util.getMonitorId(mid, mt);
	
				Hashtable<String, String> prop = ObjectHolder.getInstance()
						.getMonitorConfDetails().getCacheProperties().get(finalMid);
				Hashtable<String, Object> config = ObjectHolder.getInstance()
						.getMonitorConfDetails().getCacheConfiguration().get(finalMid);
	
				// Both cache entries must exist; if either is missing, collection is skipped with
				// a log line, not an exception.
				if (config != null && prop != null) {
					// A fresh map keeps the cached tables unchanged. Configuration goes in first
					// and properties second, so properties win on shared keys.
					Hashtable<String, Object> mergedConfig = new Hashtable<>();
					mergedConfig.putAll(config);
					mergedConfig.putAll(prop);
	
					// Loaded by name like the action class above; a constructor taking a String
					// and a Hashtable and a no-argument scheduleCollection method must exist, or
					// reflection throws into the catch.
					Class<?> zertoAlertsClass = Class.forName("com.site24x7.probe.framework.runtime.ZertoAlertsCollector");
					Constructor<?> zertoConstructor = zertoAlertsClass.getConstructor(String.class, Hashtable.class);
					Object zertoCollector = zertoConstructor.newInstance(mid, mergedConfig);
	
					Method scheduleMethod = zertoAlertsClass.getMethod("scheduleCollection");
					scheduleMethod.invoke(zertoCollector);
	
					EUMLog.log("VEEAM", "Scheduled Zerto alerts collection for monitor: " + mid + ", finalMid: " + finalMid);
				} else {
					EUMLog.log("VEEAM", "Config not found for monitor: " + mid + ", finalMid: " + finalMid + ". Alerts collection skipped.");
				}
			} catch (Exception e) {
				EUMLog.log("VEEAM", "Exception in ZERTO_INITIATE_ALERTS_COLLECTOR: " + e.getMessage());
				e.printStackTrace();
			}
		} else if("TESTPLATFORM".equals(requestCmd)) {
			EUMLog.log("SYSOUT","requestCmd Entered :"+ "TESTPLATFORM");
			try {
					EUMLog.log("SYSOUT", "keyvaluemsg Entered :"+keyvaluemsg);
					// Only JSONException is caught in this branch, so a ClassCastException from
					// the parsed XML leaves handleMessage.
					if (keyvaluemsg.get("requestXML") != null) {
						String requestXML = keyvaluemsg.getString("requestXML");
						if (requestXML != null && !requestXML.isEmpty()) {
							ArrayList requestMapList = XMLParser.parse(requestXML);
							if (requestMapList != null && requestMapList.size() > 0) {
								// Only the first parsed record is used; any later records are
								// ignored.
								HashMap requestMap = (HashMap) requestMapList.get(0);
								Hashtable props = new Hashtable();
								if (requestMap.containsKey(PROPERTIES)) {
									// This is the same table held in the parsed map, so the merge
									// below also changes it there.
									props = (Hashtable) requestMap.get(PROPERTIES);
								}
								if (requestMap.containsKey(CONFIGURATION)) {
									// Configuration values are merged over properties, so
									// configuration wins on shared keys. With neither section
									// present, props stays empty and no collection starts.
									props.putAll((Hashtable) requestMap.get(CONFIGURATION));
								}
								if (props != null && props.size() > 0) {
									TestPlatformDataCollector tpdc = new TestPlatformDataCollector();
									tpdc.startDatacollection(props);
								}
							}
						}
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if("CANCELTESTPLATFORM".equals(requestCmd)) {
			try{
	    		// Both values are read as numbers. A missing value throws, the catch
	    		// prints it, and nothing is cancelled.
	    		Long testId = ((Number)keyvaluemsg.get("TEST_ID")).longValue();
	    		Long testTime = ((Number)keyvaluemsg.get("TEST_TIME")).longValue();
	    		// Zero or negative values are treated as absent and nothing is cancelled.
	    		if(testId > 0L && testTime > 0L) {
	    			TestPlatformMessageLoop tpml = TestPlatformMessageLoop.getInstance();
	    			tpml.cancelThreadPool(testId, testTime);
	    		}
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    	}
		} 
		else if("START_HA_POLL".equals(requestCmd)) {
			EUMLog.log("AGENT","[ Reconciling poller before starting HA polling ]");

			// The command name goes to resetAll, which passes it to the configuration receiver it
			// schedules after stopping all data collection.
			resetAll(requestCmd);
			
		} 
		else if("STOP_HA_POLL".equals(requestCmd)) {
			EUMLog.log("STOP_HA_POLL request received. Stopping DC for failover monitors");
			
			PollerHighAvailabilityUtil.stopFailOverMonitorDC();
		}
		else if("START_HA_ONE_TIME_POLL".equals(requestCmd)) {
			
			PollerHighAvailabilityUtil.performOneTimePoll(keyvaluemsg);
			
		}
		else if("POST_RCA".equals(requestCmd)) {
			// optString returns an empty string for a missing key, so absent fields reach the RCA
			// post as empty strings, not null.
			String rcaMonKey = keyvaluemsg.optString("mid");
    		String rcaLocKey = keyvaluemsg.optString("AGENT_KEY");
    		String rcaCollTime = keyvaluemsg.optString("ct");
    		String trCollTime = keyvaluemsg.optString("trct");
    		String rcaAPIKey = keyvaluemsg.optString("api");
    		String rcaPostUrl = keyvaluemsg.optString("postUrl");
    		String rcaClusterName = keyvaluemsg.optString("s247CN");
    		
    		EUMLog.log("AGENT","[ DataCollectorServlet ]  PostRCA rcaCollTime "+ rcaMonKey+"_"+rcaCollTime+", trCollTime "+trCollTime);
			RCADataCollector.postRCAtoDFS(rcaMonKey, rcaCollTime, trCollTime, rcaLocKey, "", rcaAPIKey, rcaPostUrl, null, true, rcaClusterName);
		}
		else if("REACHABILITY_CHECK".equals(requestCmd)) {
			doReachabilityCheck();
		} else if("THREADDUMP".equals(requestCmd)) {
			ThreadDump.threadDump();
		} else if ("DEBUG_ADMIN_CONSOLE_REQUEST".equals(requestCmd)) {
			try{
				JSONObject val = keyvaluemsg.getJSONObject("REQUEST_ASSOCIATED_DATA");

				String agentKey  = keyvaluemsg.optString("AGENT_KEY");
				Long mid = val.getLong("mid");
				String mtype = val.getString("mtype");
				String action = val.getString("action");
				String monkey = val.getString("monkey");
				
				// Example: AGENT_KEY A1, mtype URL and monkey 42 give s24x7+_A1___URL_42. A
				// missing mid, mtype, action or monkey throws, and the catch logs it.
				String confKey = SITE24X7_PREFIX+"_"+agentKey+"___"+mtype+"_"+monkey;
				DebugConsoleRequestProcessor processor = new DebugConsoleRequestProcessor();
				processor.processRequest(mid,mtype,action,confKey);
			} catch(Exception e) {
				EUMLog.log("Error processing DEBUG_ADMIN_CONSOLE_REQUEST : "+e);
			}
		} else if("UNMONITORED_VMS_RESET_REQUEST".equals(requestCmd)) {
			try{
				JSONObject val = keyvaluemsg.getJSONObject("REQUEST_ASSOCIATED_DATA");
				// Same key shape with the type fixed to VMWAREESX. Setting refreshVMsList in the
				// cached properties is the only effect here; nothing is scheduled.
				String confKey = SITE24X7_PREFIX+"_"+keyvaluemsg.optString("AGENT_KEY")+"___"+"VMWAREESX_"+val.getString("monkey");
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(confKey, "refreshVMsList", "true");
			} catch(Exception e) {
				EUMLog.log("Error processing UNMONITORED_VMS_RESET_REQUEST : "+e);
			}
		} else if ("DEPLOY_MID_SERVER".equals(requestCmd)){
			EUMLog.log("MIDSERVER", "[Deploy] mid server request received");
			// CONFIGURATION is read as a string holding JSON and parsed before the try, so a
			// missing or malformed value throws out of handleMessage instead of reaching
			// MidServerInterface.log. The START, UPDATE_CONFIG and LB_CONFIG branches work the
			// same way.
			JSONObject config = new JSONObject(keyvaluemsg.getString(CONFIGURATION));
			try {
				MidServerHandler.handleRequest(MidServerHandler.RequestType.DEPLOY, config);
			} catch (Exception e) {
				MidServerInterface.log("Error while processing mid server request "+MidServerHandler.RequestType.DEPLOY, e);
			}
		}
		else if ("START_MID_SERVER".equals(requestCmd)){
			EUMLog.log("MIDSERVER", "[Start] mid server request received");
			JSONObject config = new JSONObject(keyvaluemsg.getString(CONFIGURATION));
			try {
				MidServerHandler.handleRequest(MidServerHandler.RequestType.START, config);
			} catch (Exception e) {
				MidServerInterface.log("Error while processing mid server request : "+MidServerHandler.RequestType.START, e);
			}
		}
		else if ("UPDATE_CONFIG_MID_SERVER".equals(requestCmd)){
			EUMLog.log("MIDSERVER", "[Update configuration] mid server request received");
			JSONObject config = new JSONObject(keyvaluemsg.getString(CONFIGURATION));
			try {
				MidServerHandler.handleRequest(MidServerHandler.RequestType.UPDATE_CONFIGURATION, config);

			} catch (Exception e) {
				MidServerInterface.log("Error while processing mid server request : "+MidServerHandler.RequestType.UPDATE_CONFIGURATION, e);
			}
		}
		else if ("STOP_MID_SERVER".equals(requestCmd)){
			EUMLog.log("MIDSERVER", "[Stop] mid server request received");
			try {
				// Stop and undeploy send no configuration; the handler gets null.
				MidServerHandler.handleRequest(MidServerHandler.RequestType.STOP, null);
			} catch (Exception e) {
				MidServerInterface.log("Error while processing mid server request : "+MidServerHandler.RequestType.STOP, e);
			}
		}
		else if ("UNDEPLOY_MID_SERVER".equals(requestCmd)){
			EUMLog.log("MIDSERVER", "[Undeploy] mid server request received");
			try {
				MidServerHandler.handleRequest(MidServerHandler.RequestType.UNDEPLOY, null);
			} catch (Exception e) {
				MidServerInterface.log("Error while processing mid server request : "+MidServerHandler.RequestType.UNDEPLOY, e);
			}
		} 
		else if ("MID_SERVER_LB_CONFIG".equals(requestCmd)) {
			EUMLog.log("MIDSERVER", "[Load Balance Config] mid server request received");
			JSONObject config = new JSONObject(keyvaluemsg.getString(CONFIGURATION));
			try {
				MidServerHandler.handleRequest(MidServerHandler.RequestType.LB_CONFIG, config);
			} catch (Exception e) {
				MidServerInterface.log("Error while processing mid server request : "+MidServerHandler.RequestType.LB_CONFIG, e);
			}
		} else if ("MID_SERVER_UPDATE_DC_CONFIG".equals(requestCmd)) {
			EUMLog.log("MIDSERVER", "[Update DC Config] mid server request received");
			// Here CONFIGURATION and PROPERTIES must be JSON objects, not strings as in the
			// branches above, and nothing is caught, so a wrong shape throws out of handleMessage.
			JSONObject jsonProps = keyvaluemsg.getJSONObject(PROPERTIES);
			JSONObject jsonConfig = keyvaluemsg.getJSONObject(CONFIGURATION);
			Hashtable props = getUtilMap(jsonProps);
			Hashtable config = getUtilMap(jsonConfig);
			String locationId = ServerAgentConstants.getAgentUniqueID();
			// Example: agent unique id L7 gives s24x7+_L7_MID_SERVER.
			String id = SITE24X7_PREFIX + "_" + locationId + "_MID_SERVER";
			// Both cache entries are replaced whole, not merged, so keys absent from this message
			// disappear from the cache.
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(id, config);
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(id, props);
			EUMLog.log("MIDSERVER", "[Update DC Config] updated config and properties in cache for monitor " + id);
		}
		else if("UPDATE_CLUSTER_ID".equals(requestCmd)) {
			try {
				String newClusterID = keyvaluemsg.getString("s247cn");
				// The s247cn value goes to the cluster header; a missing key is only logged.
				OnPremisePollerUtil.setClusterHeader(newClusterID);
			} catch (Exception e) {
				EUMLog.log("Error processing UPDATE_CLUSTER_ID : "+e);
			}
		}
		return null;
	}

	/**
	 * Builds a one-off monitor entry from the message, marks it as a reachability and uptime
	 * check, and schedules data collection for it. Any failure, such as a missing properties
	 * object or locid, is printed and nothing is scheduled.
	 */
	private void doReachabilityCheck() {
		try{
			Hashtable properties = getUtilMap(keyvaluemsg.getJSONObject(PROPERTIES));
			Hashtable configuration = getUtilMap(keyvaluemsg.getJSONObject(CONFIGURATION));
			// nocache is set to 1 on the configuration for this one-off entry.
			configuration.put(NO_CACHE,"1");
			String mid = (String)properties.get("mid");
			String monitorType = (String)properties.get(MONITOR_TYPE);
			// A missing or empty mt becomes unknown, so the key is still well formed.
			if(monitorType == null || (monitorType != null && monitorType.equals(""))) {
    			monitorType = UNKNOWN;
    		}
			// The two empty arguments leave those key parts blank; locid is required, since
			// toString on a missing value throws.
			String id = MonitorsUtil.constructMonitorKey(SITE24X7_PREFIX,properties.get("locid").toString(),"","",monitorType, mid);

			AgentExecutor agentExecutor = ObjectHolder.getInstance().getAgentExecutor();
			agentExecutor.setID(id);
			
			// Both caches and flags are written before scheduling, so the executor finds them when
			// it runs for this key.
			ObjectHolder.getInstance().getMonitorConfDetails().setCachedConfiguration(id, configuration);
			ObjectHolder.getInstance().getMonitorConfDetails().setCachedProperties(id, properties);
			
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(id, REACHABILITY_CHECK, "true");
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(id, UPTIME_MONITOR, "true");
			
			ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(agentExecutor, 0, 0);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * THIRDPARTY_DETAILS must be a string holding a JSON object. When it is missing, optString
	 * gives an empty string, the JSONObject constructor throws JSONException, and nothing is sent.
	 */
	public void sendNotificationToThirdpartyService(){
		try {
			String tptDetails = keyvaluemsg.optString("THIRDPARTY_DETAILS");
    	    JSONObject tptJson = new JSONObject(tptDetails);
			EUMLog.log("DEBUG","Testing TPT : tptJson :"+tptJson);
			ThirdPartyOnpremiseNotifier notifier = new ThirdPartyOnpremiseNotifier();
			notifier.sendNotification(tptJson);
		} catch (JSONException e) {
			EUMLog.log("DEBUG","Exception in sendNotificationToThirdpartyService in WMSMessageProcessor");
			e.printStackTrace();
		}
	}
	/**
	 * Changes the data-collection thread pool size. The value must be an Integer, or the cast
	 * throws and the catch prints it. The new size is saved to EUMServer.properties under eum.home
	 * and to ObjectHolder, then all data collection is stopped, the calling thread sleeps 30
	 * seconds, and a configuration receiver is scheduled to rebuild every monitor with the new
	 * pool. Always returns null.
	 */
	public static Properties modifyThreadPoolSize(Object object) {
		Properties props = null;
		try {
			EUMLog.log("Received Command to Increase Thread Pool Size");
			props = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties");
			if(props != null){
				props.setProperty("agent.threadpoolsize", String.valueOf(((Integer)object).intValue()));
			}
			Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties", props);
			ObjectHolder.setThreadPoolSize(((Integer)object).intValue());
			// Stopping all collection before the wait and the rescheduled receiver lets the
			// monitors be rebuilt from scratch with the new pool size.
			ObjectHolder.getInstance().getMonitorConfDetails().shutDownAllDC();
			Thread.sleep(30000);
			EUMLog.log("Thread Pool Size modified and set to "+ObjectHolder.getThreadPoolSize());
			ConfigDataReceiverExecutor.scheduleConfigReceiver(new ConfigDataReceiver(),30000);//Reset all monitors with new threadpoolsize
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The whole message, flattened to a map, becomes the discovery input. Only the start of the
	 * asynchronous discovery is guarded; its exceptions are logged without detail.
	 */
	private Properties discoverUrl(){
		Hashtable config = new Hashtable();
		config.putAll(keyvaluemsg.toMap());
		EumAgentDiscovery eumAgentDiscovery = new EumAgentDiscovery();
		eumAgentDiscovery.setProps(config);
		try{
		eumAgentDiscovery.asyncDiscover();
		}
		catch(Exception e){
			EUMLog.log("DEBUG","Exception in discoverUrl in WMSMessageProcessor");
		}
		
		return null;
	}
	/**
	 * Starts collection for one monitor on request. CHECK_AVAILABILITY registers the configuration
	 * carried in the message and flags it check_avail_poll. POLL_NOW builds the key of a monitor
	 * the agent already holds and sets its pollnow flags. Both then schedule the shared executor
	 * with that key.
	 */
	private Properties scheduleNow() {
		try {
			String mid = (String)keyvaluemsg.get("mid");
			String mt = (String)keyvaluemsg.get("mt");
    		if(mt == null || (mt != null && mt.equals(""))) {
    			mt = UNKNOWN;
			}
    		String id = "";
			AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
			if(requestCmd.equals("CHECK_AVAILABILITY")) {
				ArrayList<String> mids=new ArrayList<>();
    			HashMap<String,Hashtable> propAndConf=new HashMap<String,Hashtable>();
    			JSONObject jsprops = keyvaluemsg.getJSONObject(PROPERTIES);
	    		JSONObject jsconf = keyvaluemsg.getJSONObject(CONFIGURATION);
	    		Hashtable props = getUtilMap(jsprops);
	    		Hashtable conf = getUtilMap(jsconf);
	    		propAndConf.put(PROPERTIES, props);
	    		propAndConf.put(CONFIGURATION, conf);
	    		ArrayList<HashMap> propAndConfList=new ArrayList<HashMap>();
	    		propAndConfList.add(propAndConf);
	    		// The key takes mid and locid from the properties object but mt from the top-level
	    		// message. Example: locid 5, mid 9 and no mt give a key built from 5, unknown and
	    		// 9.
	    		id = MonitorsUtil.constructMonitorKey("s24x7+",props.get("locid").toString(),"","",mt,props.get("mid").toString());
	            ae.setID(id);
	            // The entry is registered before the flag is set, so updateCacheProperties finds
	            // it under the same key.
	            ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(propAndConfList, "", "", "s24x7+", mids);
	            ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+id, "check_avail_poll", "true");
    		}else {
				// Example: agent unique id L7, mt URL and mid 9 give s24x7+_L7___URL_9.
				id = "s24x7+_"+ServerAgentConstants.getAgentUniqueID()+"___"+mt+"_"+mid;
	            ae.setID(id);
			}
            if(requestCmd.equals("POLL_NOW")) {
            	// The flag is written in both spellings, pollnow and pollNow, and in both caches.
            	ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+id, "pollnow", "true");
    			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+id, "pollnow", "true");
    			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+id, "pollNow", "true");
    			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+id, "pollNow", "true");
            }
			ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, 0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Registers one monitor from the message's properties and configuration objects. Missing
	 * objects throw JSONException into the catch, and nothing is added.
	 */
	private Properties addMonitor(boolean discover) {
		try
		{
			HashMap<String,String> map = new HashMap<String, String>();
			Iterator iter = keyvaluemsg.keys();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				String value = keyvaluemsg.get(key).toString();
				map.put(key, value);
			}
			JSONObject jsprops = keyvaluemsg.getJSONObject(PROPERTIES);
    		JSONObject jsconf = keyvaluemsg.getJSONObject(CONFIGURATION);
    		Hashtable props = getUtilMap(jsprops);
    		String monType = (String)props.get("mt");
    		if(discover) {
    			// Set only for DISCOVER, so the discovery path can be told apart from ADDMONITOR.
    			props.put("discovery","true");
    		}
    		Hashtable conf = getUtilMap(jsconf);
    		// Every monitor added through this path carries wmsupdate=true in its configuration.
    		conf.put("wmsupdate", "true");
    		HashMap details = new HashMap();
    		details.put(PROPERTIES,props);
    		details.put(CONFIGURATION,conf);
    		// The key comes from the top-level mtype or mt and monid or mid, not from the
    		// properties object, so both must name the same monitor for the REALBROWSER updates
    		// below to hit the entry just added.
    		String key = getMonitorConfigKey();
    		ArrayList<HashMap> config = new ArrayList<HashMap>(); 
    		config.add(details);
    		ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(config, "", "", "s24x7+",new ArrayList<String>());
    		EUMLog.log("New monitor addition from WMS Discovery "+key);
    		if("REALBROWSER".equals(monType)){
    			if(conf.get("ssDcDefault") != null) {
	    			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(key,"ssDcDefault",""+conf.get("ssDcDefault"));
	    			EUMLog.log("WMSMessageProcessor - REALBROWSER ssDcDefault updated to "+conf.get("ssDcDefault")+" for "+key);
    			}
    			// String concatenation turns a missing value into "null", so only the exact text
    			// true starts collection.
    			if("true".equals(""+conf.get("pollNow"))) {
    				// ssDc is set before scheduling so the run sees it.
    				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(key,"ssDc","true");
    				AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                    ae.setID(key);
                    ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, 0);
                    EUMLog.log("WMSMessageProcessor - REALBROWSER pollNow: immediate DC scheduled for "+key);
    			}
    		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Same as resetAll(null): the receiver is built without a request name.
	 */
	public static void resetAll() {
		resetAll(null);
	}
	
	/**
	 * Stops all data collection, then schedules a configuration receiver 30000 later to reload the
	 * monitors. Exceptions are printed, not thrown, so callers get no sign of failure.
	 */
	public static void resetAll(String wmsRequest) {
		try {
			EUMLog.log("AGENT","[  Shutting down Data Collection - Reset All Request Received ]");
    		ObjectHolder.getInstance().getMonitorConfDetails().shutDownAllDC();
    		EUMLog.log("AGENT","[ Configuration Receiver Action Starts ]");
    		// With a request name, the receiver is built with that name; without one, the
    		// no-argument constructor is used.
    		if (wmsRequest == null) {
    	    	ConfigDataReceiverExecutor.scheduleConfigReceiver(new ConfigDataReceiver(),30000);
    		} else {
    			ConfigDataReceiverExecutor.scheduleConfigReceiver(new ConfigDataReceiver(wmsRequest),30000);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Unlike resetAll, nothing is stopped first; a receiver built with true is scheduled 2000
	 * later.
	 */
	public static void updateConfig() {
		try {
			EUMLog.log("AGENT","[ Request received to trigger Update Config ]");
    		ConfigDataReceiverExecutor.scheduleConfigReceiver(new ConfigDataReceiver(true),2000);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	/**
	 * Turns a JSON object into a Hashtable whose values are strings. Keys that MonitorsUtil
	 * reports as encoded are URL-decoded; each object in a sequence array is decoded key by key;
	 * CHILD_IDS ends up as a parsed JSONObject. A JSONException on one key is printed and the loop
	 * moves to the next key.
	 */
	@SuppressWarnings("unchecked")
	protected static Hashtable getUtilMap(JSONObject jsconf) {
		Iterator piter = jsconf.keys();
		Hashtable map = new Hashtable();
		while (piter.hasNext()) {
			try {
				String key = (String)piter.next();
				String value = jsconf.get(key).toString();
				if(key.equals("sequence")){
					// The sequence value is parsed back into an array so that each step's fields
					// can be decoded in place before it is serialized again.
					JSONArray sequenceArray = new JSONArray(value);
					for(int i=0; i < sequenceArray.length(); i++) {
						JSONObject sequenceObject = sequenceArray.getJSONObject(i);
						Iterator sequenceIterator = sequenceObject.keys();
						while (sequenceIterator.hasNext()) {
							String confKey = (String)sequenceIterator.next();
		                    if(MonitorsUtil.isDecodingRequired(confKey)){
		                    	String confValue = sequenceObject.get(confKey).toString();
								// The one-argument decode uses the platform default charset and
								// turns plus signs into spaces, so a%20b+c becomes "a b c".
								confValue = URLDecoder.decode(confValue);
		                        sequenceObject.put(confKey, confValue);
		                    }
						}
					}
					value = sequenceArray.toString();
				}
				else if(MonitorsUtil.isDecodingRequired(key))
					value = URLDecoder.decode(value);
				// The string is stored first, so if CHILD_IDS fails to parse below, its string
				// form stays in the map.
				map.put(key, value);
				// The match ignores case, so child_ids is also converted.
				if(key.equalsIgnoreCase("CHILD_IDS")){
					JSONObject json = new JSONObject(value);
					map.put(key, json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	/**
	 * Builds the cache key of the monitor named in the message. mtype is preferred over mt and
	 * monid over mid; if neither of a pair is present, getString throws JSONException.
	 */
	@Override
	protected String getMonitorConfigKey() throws JSONException {
		String probekey = ServerAgentConstants.getMonAgentID();
		String mt="";
		if (keyvaluemsg.has("mtype")) {
			mt = keyvaluemsg.getString("mtype");
		} else {
			mt = keyvaluemsg.getString("mt");
		}
		String monuid ="";
		if (keyvaluemsg.has("monid")) {
			monuid = keyvaluemsg.getString("monid");
		} else {
			monuid =keyvaluemsg.getString("mid");
		}
		// Example: agent id P9, mtype REALBROWSER and mid 123 give s24x7+_P9___REALBROWSER_123.
		String key = "s24x7+"+"_"+probekey+"___"+mt+"_"+monuid;
		return key;
	}

	/**
	 * Saves the failed-data limit as agent.savefaileddata in EUMServer.properties and in
	 * ObjectHolder. The value must be an Integer or the cast throws. Unlike the thread-pool
	 * change, collection is not stopped.
	 */
	public static Properties modifyAgentFailedDataProp(Object object) {
		Properties props = null;
		try {
			EUMLog.log("Received Command to Update Agent Failed Data Limit to store");
			props = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties");
			if(props != null){
				props.setProperty("agent.savefaileddata", String.valueOf(((Integer)object).intValue()));
			}
			Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties", props);
			ObjectHolder.setFailedDataLimit(((Integer)object).intValue());
			EUMLog.log("Failed Data Limit modified and set to "+ObjectHolder.getFailedDataLimit());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Properties clearAgentFailedDataProp() {
		Properties props = null;
		try {
			EUMLog.log("Received Command to clear Agent Failed Data Limit to store");
			props = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties");
			// The key is removed only when present; the file is rewritten either way.
			if(props != null && props.containsKey("agent.savefaileddata")){
				props.remove("agent.savefaileddata");
			}
			Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties", props);
			// The in-memory limit becomes -1 after the property is removed.
			ObjectHolder.setFailedDataLimit(-1);
			EUMLog.log("Failed Data Limit modified and set to "+ObjectHolder.getFailedDataLimit());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Deletes report files under eum.home/directory. An asterisk empties the directory. Otherwise
	 * only regular files whose names exactly match an entry in the comma-separated list are
	 * removed, and subdirectories are left alone.
	 */
	private void removeReportFiles(String fileStr, String directory) {
		try {
			EUMLog.log("SYSOUT","---- Going to remove Report Files from "+directory+" directory ----");
			String reportDirectory=new StringBuilder(System.getProperty("eum.home")).append(File.separator).append(directory).toString();
			File reportsDir = new File(reportDirectory);
			// list returns null when the directory does not exist, so the length call throws and
			// the catch logs the failure before anything is deleted.
			EUMLog.log("SYSOUT","---- Report Files to delete : "+fileStr+" : Length : "+reportsDir.list().length+"----");
			if(fileStr.equals("*")) {
				// cleanDirectory removes everything inside the directory, subdirectories included,
				// but keeps the directory itself.
				FileUtils.cleanDirectory(reportsDir);
			}else {
				// Whitespace around commas is dropped, so "a.pdf , b.pdf" gives a.pdf and b.pdf;
				// names must match case and extension exactly.
				ArrayList<String> files = new ArrayList<String>(Arrays.asList(fileStr.split("\\s*,\\s*")));
				File[] reports = reportsDir.listFiles();
				for(File report:reports) {
					if(report.isFile() && report.exists() && (files.contains(report.getName()))) {
						report.delete();
					}
				}
			}
			EUMLog.log("SYSOUT","---- Report Files Successfully deleted ----");
		}catch(Exception e) {
			e.printStackTrace();
			EUMLog.log("SYSOUT","---- Exception occured while deleting report files ----");
		}
	}

	public static void main(String[] args) {
	}
}
