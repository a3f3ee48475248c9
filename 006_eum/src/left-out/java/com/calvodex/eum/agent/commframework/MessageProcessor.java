/*
 * Turns a server request message into a runnable handler, carries out the request and posts the
 * outcome back to the server. The two static factories read REQUEST_TYPE, look up a handler class
 * name in a fixed table and build it reflectively. They fall back to this base class when the type
 * is unmapped or construction fails. run() gathers the request id and type, calls handleMessage(),
 * whose if-chain dispatches to monitor, module, upgrade and log actions, and passes the merged
 * properties to the inner MessageDataSender for posting. Subclasses share the protected
 * requestCmd, keyvaluemsg and serverxml fields that the constructors fill.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.network.util.NetworkPluginConfig;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageProcessor implements Runnable {

	/**
	 * REQUEST_TYPE of the message as text, used for the exact string matching in handleMessage; it
	 * stays null if the constructor cannot read it.
	 */
	protected String requestCmd = null;

	/**
	 * Only the Hashtable constructor fills this, with a new document holding an empty SERVER_MSG
	 * root; the JSONObject constructor leaves it null.
	 */
	protected Document serverxml = null;

	/**
	 * The single request object the handlers read keys from: the first RequestList entry, or the
	 * object passed to the JSONObject constructor.
	 */
	protected JSONObject keyvaluemsg = null;

	/**
	 * Built once when the class initializes; keys are REQUEST_TYPE strings and values are fully
	 * qualified class names.
	 */
	private static Map<Object, String> msgProcs = loadMessageProcessors();

	/**
	 * Returns a new map on each call; request types with no entry, such as VIEW_LOGS or "5", are
	 * handled by this base class.
	 */
	public static Map<Object, String> loadMessageProcessors() {
		Map<Object, String> msgProcs = new HashMap<>();
		msgProcs.put("HOST_DISCOVERY", "com.calvodex.eum.servermonitor.datacollection.HostDiscovery");
		msgProcs.put("DISCOVER_PROCESSES_AND_SERVICES",
				"com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
		msgProcs.put("UPDATE_SERVICE_AND_PROCESS_DETAILS",
				"com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
		msgProcs.put("KILL_PROCESS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
		msgProcs.put("DISCOVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("RESET", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("ADDMONITOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("UPDATE_GLOBAL_PARAMS", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("VMWARE_ACTIONS", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("START_VM_DEEP_DISCOVERY", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("DATASTORE_REFRESH", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("POLL_NOW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("CHECK_AVAILABILITY", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("EUM_DISCOVERY", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("POST_RCA", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("RESTART", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("MODIFY_THREADPOOL", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("DISABLE_AGENT_SERVICE", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("MODIFY_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("CLEAR_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("1800", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("1900", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("START_DEEP_DISCOVERY", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("THIRDPARTY_INTEGRATION", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("START_HA_POLL", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("STOP_HA_POLL", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("START_HA_ONE_TIME_POLL", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("START_VIM_25", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("STOP_VIM_25", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

		msgProcs.put("ADDAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
		msgProcs.put("REMOVEAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
		msgProcs.put("MODAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");

		msgProcs.put("MOD_TIMEZONE", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");

		// network plugin wms message handlers

		msgProcs.put("ADDCREDENTIAL", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ADDDEVICE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ADDNETWORK", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("UPDATESITE24X7ID", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("DELETEDEVICE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("UPDATEDEVICESTATUS", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("LISTPERFORMANCEMONITOR",
				"com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ADDPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("DELETEPERFORMANCEMONITOR",
				"com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ADDDEVICETEMPLATE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ASSOCIATEDEVICETEMPLATE",
				"com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("BULKACTION", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("NEWNETWORKCALL", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("OPMDOWNLOAD", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("CHECKOPM", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("TESTPLATFORM", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("CANCELTESTPLATFORM", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("DISCOVER_HORIZONVIEW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("NETFLOWMESSAGE", "com.site24x7.probe.netflow.wms.NetflowMessageProcessor");
		
		msgProcs.put("MERAKIMESSAGE", "com.calvodex.eum.meraki.datacollection.MerakiMessageProcessor");
		msgProcs.put("NCMMESSAGE", "com.site24x7.probe.ncm.wms.NCMMessageProcessor");
		msgProcs.put("VM_RESCAN", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

		return msgProcs;
	}

	/**
	 * Expects a "content" entry holding JSON text with a RequestList array, of which only index 0
	 * is read; JSON errors are caught, but a missing content entry throws NullPointerException out
	 * of this method.
	 */
	public static MessageProcessor getMessageProcessor(Hashtable message) {
		try {
			String content = message.get("content").toString();

			JSONObject jsonmsg = new JSONObject(content);

			JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");

			JSONObject keyvaluemsg = jsonarr.getJSONObject(0);

			String requestCmd = keyvaluemsg.get("REQUEST_TYPE").toString();
			String requestCmdLog = requestCmd;
			// Only the log label is widened here, e.g. NEWNETWORKCALL with REQUEST_SUBTYPE "X"
			// logs "NEWNETWORKCALL - X"; for BULKACTION the BULKCONF ACTION is shown, or the
			// subtype when that action is NEWNETWORKCALL.
			if (requestCmd.equals("NEWNETWORKCALL") || requestCmd.equals("MERAKIMESSAGE")) {
				requestCmdLog = requestCmdLog + " - " + keyvaluemsg.optString("REQUEST_SUBTYPE");
			} else if (requestCmd.equals("BULKACTION")) {
				String action = keyvaluemsg.optJSONObject("BULKCONF").optString("ACTION");
				requestCmdLog = requestCmdLog + " - "
						+ (action.equals("NEWNETWORKCALL") ? keyvaluemsg.optString("REQUEST_SUBTYPE") : action);
			}
			EUMLog.log("SYSOUT", "WMS Req Type : " + requestCmdLog);

			String msgProcClz = msgProcs.get(requestCmd);
			// getInt also accepts numeric strings, so "2" yields 2; a missing or non-numeric id
			// throws JSONException, which skips the lookup and returns the base class.
			int reqid = keyvaluemsg.getInt("AGENT_REQUEST_ID");
			// The id is recorded before the handler class is resolved, so it is kept even when
			// construction fails and the fallback is returned.
			ObjectHolder.getInstance().addRequestIds(reqid);
			if (msgProcClz != null) {
				try {
					// The mapped class must declare a constructor taking a Hashtable; a missing
					// class, a missing constructor or an error in that constructor is printed and
					// the method falls through to the base class.
					Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
					Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(Hashtable.class);
					MessageProcessor msgProc = msgCon.newInstance(message);

					return msgProc;

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached for unmapped types and for every failure above; the base constructor parses the
		// content again on its own.
		return new MessageProcessor(message);
	}

	/**
	 * Single-object variant, logged as a failed request; it needs a constructor taking a
	 * JSONObject and, unlike the Hashtable variant, records no request id.
	 */
	public static MessageProcessor getMessageProcessor(JSONObject js) {

		try {
			String requestCmd = js.get("REQUEST_TYPE").toString();

			EUMLog.log("UPLOAD", "====== Failed WMS Req Type ====== " + requestCmd);

			String msgProcClz = msgProcs.get(requestCmd);

			if (msgProcClz != null) {

				try {
					Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
					Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(JSONObject.class);
					MessageProcessor msgProc = msgCon.newInstance(js);

					return msgProc;

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (Exception exc) {
					exc.printStackTrace();
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new MessageProcessor(js);
	}

	/**
	 * Parses the content a second time; each failure is only printed, so fields set before the
	 * failing step keep their values and the rest stay null.
	 */
	protected MessageProcessor(Hashtable message) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		String content = message.get("content").toString();

		try {
			JSONObject jsonmsg = new JSONObject(content);

			JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");

			keyvaluemsg = jsonarr.getJSONObject(0);

			requestCmd = keyvaluemsg.get("REQUEST_TYPE").toString();

			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			serverxml = docBuilder.newDocument();
			Element root = serverxml.createElement("SERVER_MSG");
			serverxml.appendChild(root);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Keeps the given object itself as keyvaluemsg and reads its REQUEST_TYPE; serverxml stays
	 * null here.
	 */
	public MessageProcessor(JSONObject js) {
		try {
			this.keyvaluemsg = js;
			requestCmd = js.get("REQUEST_TYPE").toString();

		}

		catch (JSONException jexp) {
			jexp.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches requestCmd exactly against each literal; an unmatched type returns empty Properties,
	 * and an exception in any branch sets status to SUSPEND_FAILED, whichever action failed.
	 */
	protected Properties handleMessage() {
		Properties response = new Properties();
		FileUploader uploader = null;
		try {

			// Suspends the monitor named by monid, then removes the OPM module from the module
			// list and shuts it down.
			if (requestCmd.equals("DISABLE_AGENT_SERVICE")) {
				suspendMonitor();
				enableOrDisableModule("DISABLE_MODULE", "OPM", true);
			} else if (requestCmd.equals("5")) {
				suspendMonitor();

			} else if (requestCmd.equals("4")) {
				activateMonitor();
			} else if (requestCmd.equals("3")) {
				removeMonitor();
			} else if (requestCmd.equals("ENABLE_MODULE") || requestCmd.equals("DISABLE_MODULE")) {
				enableOrDisableModule(requestCmd);
			} else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")) {
				ProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
			}

			else if (requestCmd.equals("INITIATE_STABLE_AGENT_UPGRADE")) {
				ProbeUpdator.updateAgent("INITIATE_STABLE_AGENT_UPGRADE");
			}
			
			else if (requestCmd.equals("VIEW_LOGS")) {

				// DFS_KEY and FILE_NAME are optional; the casts mean a non-string value throws
				// ClassCastException, which the catch below turns into the SUSPEND_FAILED status.
				String token = keyvaluemsg.has("DFS_KEY") ? (String) keyvaluemsg.get("DFS_KEY") : null;

				String nameOfFile = keyvaluemsg.has("FILE_NAME") ? (String) keyvaluemsg.get("FILE_NAME") : null;

				// Without FILE_NAME the one-argument uploader is used.
				uploader = nameOfFile != null ? new FileUploader(token, nameOfFile) : new FileUploader(token);

				uploader.remoteConnection();

			} else if (requestCmd.equals("UPDATE_FILE_CONFIG")) {
				ProbeUpdator.updateFileConfig(keyvaluemsg);
			} else if (requestCmd.equals("DOWNLOAD_LOGS")) {
				ProbeUpdator.viewlogs(false, System.getProperty("eum.home"));
			} 

			else if (requestCmd.equals("PATCH_UPDATE_PROBE")) {
				ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE");
			}

			else if (requestCmd.equals("NETWORK_MIB_UPLOAD")) {
				ProbeUpdator.updateAgent("NETWORK_MIB_UPLOAD");
			}
			else if (requestCmd.equals("1500")){
				/* whenever 1500 request received, just enable the OPM plugin */
				enableOrDisableModule("ENABLE_MODULE", "OPM", true);
			}else if (requestCmd.equals("1600")) {
				ProbeUpdator.updateAgent("1600");
			}
			else if (requestCmd.equals("1610")) {
				ProbeUpdator.updateAgent("1610");
			}
			else if (requestCmd.equals("WMS_REINITIALIZE")) {
				EUMLog.log("Reinitializing WMS Connectivity");
				// Passes the request type on so the adapter can reopen its server connection.
				WMSAdapter.getInstance().processReconnectRequest("WMS_REINITIALIZE");
			}else if(requestCmd.equals("TESTWMS")){
				// The only branch that writes a reply property on success; run() then posts
				// TEST=SUCCESS.
				response.setProperty("TEST","SUCCESS");
			}else if (requestCmd.equals("MONITOR_CONFIG_REFRESH")) {
				updateMonitorConfig();
			}
			

		}

		catch (Exception e) {
			response.setProperty("status", "SUSPEND_FAILED");
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Builds the same monitor key for both caches; configuration and properties are each optional
	 * and stored independently, so a message carrying one leaves the other cache entry as it was.
	 */
	private void updateMonitorConfig() {
		String monitorkey = getMonitorConfigKey();
		EUMLog.log("SYSOUT", "updating monitor config" + monitorkey);

		if (keyvaluemsg.has("configuration")) {
			JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
			Hashtable<String, Object> conf = WMSMessageProcessor.getUtilMap(jsconf);
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(monitorkey, conf);
		}
		if (keyvaluemsg.has("properties")) {
			JSONObject jsprops = keyvaluemsg.getJSONObject("properties");
			Hashtable<String, String> props = WMSMessageProcessor.getUtilMap(jsprops);
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(monitorkey, props);
		}

	}

	/**
	 * Takes the plugin code from PLUGIN_CODE and always starts or shuts down the module.
	 */
	private void enableOrDisableModule(String requestCmd) {
		
		enableOrDisableModule(requestCmd, null, true);
	}

	/**
	 * Resolves moduleName and moduleClass from the plugin modules properties under
	 * "<code>.moduleName" and "<code>.moduleClass", e.g. code "OPM" reads "OPM.moduleName"; a code
	 * with no entry gives null, which makes containsKey throw into the catch below.
	 */
	private void enableOrDisableModule(String requestCmd, String pluginCode, boolean action) {
		// Initialised to empty so the error log in the catch always has a value to print.
		String moduleClass = "", moduleName = "";
		try {
			pluginCode = pluginCode == null ? keyvaluemsg.getString("PLUGIN_CODE") : pluginCode;

			moduleName = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleName");
			moduleClass = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleClass");

			EUMLog.log(" [ENABLE - DISABLE Modle] moduleName : " + moduleName + ", class : " + moduleClass + ", action : " + action);

			Properties moduleProps = ObjectHolder.getModules();

			// Enabling adds the module only if absent and saves the list; when action is set it
			// starts the module, except that OPM starts only after a finished download and
			// otherwise triggers the "1500" agent update.
			if (requestCmd.equals("ENABLE_MODULE")) {
				if (!moduleProps.containsKey(moduleName))
					moduleProps.put(moduleName, moduleClass);
				ObjectHolder.setModules(moduleProps);
				if (action) {
					if("OPM".equals(pluginCode)) {
						if(isOPMDownloadCompleted()) {
							Starter.startModules(moduleName);
						}else {
							ProbeUpdator.updateAgent("1500");
						}
					}
					
					else {
				    Starter.startModules(moduleName);
					}
				}
				// Runs after every enable, whether or not the module was started.
				ServerCommunicationService.initiatePluginsUpdater();
				
			} else if (requestCmd.equals("DISABLE_MODULE")) {
				if (moduleProps.containsKey(moduleName))
					moduleProps.remove(moduleName);
				ObjectHolder.setModules(moduleProps);
				if (action)
					Starter.shutdownModule(moduleName);
				ScheduledFuture<?> sch = ObjectHolder.getInstance().getPluginTask();
				if (sch != null)
					sch.cancel(false);
				
				// For OPM the network plugin heartbeat task is cancelled too, only when one
				// exists.
				if("OPM".equals(pluginCode)) {
					if(NetworkPluginConfig.getPluginHeartBeatTask() != null){
					NetworkPluginConfig.cancelPluginHeartBeatTask();
					}
				}
			}
			EUMLog.log(" [ENABLE - DISABLE Modle] modules.conf updated successfully");
		} catch (Exception e) {
			EUMLog.log(" [ENABLE - DISABLE Modle] Some error occurred : " + moduleName);
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the network plugin's NetUtils, loaded through the agent class loader,
	 * to delete the network plus files if they are unused.
	 */
	public static boolean deleteNetworkPlusIfOldVersion() {
		boolean isDeleted =  false;
		try {

			ObjectHolder.getInstance();
			// NetUtils is resolved at runtime through the agent URLClassLoader, so it needs an
			// accessible no-argument constructor and a no-argument deleteNetworkPlusIfUnused
			// returning Boolean; any Throwable, including a missing class, leaves the result
			// false.
			URLClassLoader ucl = ObjectHolder.getUrlClassLoader();

			Class NetUtilsClass = ucl.loadClass("com.site24x7.probe.network.datacollection.NetUtils");
			Method method = NetUtilsClass.getDeclaredMethod("deleteNetworkPlusIfUnused");
			Object obj = NetUtilsClass.newInstance();
			isDeleted =  (Boolean) method.invoke(obj);
			
		} catch (Throwable e) {
			EUMLog.log("NETWORK"," [Message Processor] Exception occured in deleteNetworkPlusIfOldVersion ");
			e.printStackTrace();
		}
		return isDeleted;
	}
	
	/**
	 * Asks the network plugin's NetUtils whether the OPM binaries are fully downloaded.
	 * @return true when downloaded, or when the check itself fails
	 */
	public static boolean isOPMDownloadCompleted() {
		boolean downloaded =  true;
		try {
			ObjectHolder.getInstance();
			URLClassLoader ucl = ObjectHolder.getUrlClassLoader();

			// When this reflective check fails, enableOrDisableModule starts OPM directly instead
			// of asking ProbeUpdator for the download.
			Class NetUtilsClass = ucl.loadClass("com.site24x7.probe.network.datacollection.NetUtils");
			Method method = NetUtilsClass.getDeclaredMethod("isOPMDownloadCompleted");
			Object obj = NetUtilsClass.newInstance();
			downloaded =  (Boolean) method.invoke(obj);
			
		} catch (Throwable e) {
			EUMLog.log("NETWORK"," [Message Processor] Exception occured in isOPMDownloadCompleted ");
			e.printStackTrace();
		}
		return downloaded;
	}

	/**
	 * If the agent unique id ends with monid, for example id "AB123" and monid "123", the whole
	 * probe data collection is suspended; otherwise only the task under the monitor key is
	 * suspended.
	 */
	private void suspendMonitor() throws Exception {
		if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
			ObjectHolder.getInstance().getMonitorConfDetails().suspendProbeDC();
		} else {
			String monitorkey = getMonitorConfigKey();
			EUMLog.log(" SUSPEND MONITOR " + monitorkey);
			ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
		}
	}

	/**
	 * With both configuration and properties present, the monitor is rebuilt through
	 * checkAndUpdateMonitor from a one-element list whose configuration carries wmsupdate=true;
	 * with either missing, the existing task is only reactivated and the payload is ignored.
	 */
	private void activateMonitor() throws Exception {
		if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
			ObjectHolder.getInstance().getMonitorConfDetails().activateProbeDC();
		} else {
			String monitorkey = getMonitorConfigKey();

			EUMLog.log("SYSOUT", " ACTIVATE MONITOR " + monitorkey);

			if (keyvaluemsg.has("configuration") && keyvaluemsg.has("properties")) {
				HashMap monitorDetails = new HashMap();
				JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
				Hashtable<String, Object> monitorConfiguration = WMSMessageProcessor.getUtilMap(jsconf);
				monitorConfiguration.put("wmsupdate", "true");
				monitorDetails.put("configuration", monitorConfiguration);
				JSONObject jsprops = keyvaluemsg.getJSONObject("properties");
				Hashtable monitorProperties = WMSMessageProcessor.getUtilMap(jsprops);
				monitorDetails.put("properties", monitorProperties);
				ArrayList<HashMap> monitorConfigList = new ArrayList<>();
				monitorConfigList.add(monitorDetails);
				ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(monitorConfigList, "", "",
						"s24x7+", new ArrayList<String>());
			} else {
				ObjectHolder.getInstance().getMonitorConfDetails().activateTask(monitorkey);
			}
		}

	}

	/**
	 * A monid matching the end of the agent id resets both agent ids in conf/serveragent.config
	 * under eum.home, deletes report files and ends the JVM; any other monid suspends the matching
	 * task.
	 */
	private void removeMonitor() throws Exception {
		if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
			/* Delete the Probe */
			EUMLog.log("SYSOUT", "Delete Command from Server. So Going to Stop the Agent............. ");

			Properties prop = ServerAgentConstants.getAgentConfig();
			// Both ids are overwritten with the same value before the file is rewritten from these
			// properties.
			prop.put("MONAGENTID", "SITE24X7");
			prop.put("AGENTUID", "SITE24X7");
			/* Resetting the agent ids in serveragent.config */
			Util.updatePropertyFile(
					System.getProperty("eum.home") + File.separator + "conf" + File.separator + "serveragent.config",
					prop);
			EUMLog.log("SYSOUT", "Delete Command from Server. So Going to Stop the Agent [ DONE ][Shutting Down......]");
			ReportUtil.deleteAllReportFiles();
			EUMLog.log("SYSOUT", "Existing report files deleted");
			// The JVM ends here, so run() never reaches MessageDataSender and no reply is posted
			// for this request.
			System.exit(0);

		} else {
			String monitorkey = getMonitorConfigKey();
			EUMLog.log("SYSOUT", "SUSPEND MONITOR " + monitorkey);
			ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
		}
	}

	/**
	 * Hook for subclasses to read the server reply; the base version only calls toString and keeps
	 * nothing.
	 */
	protected void handleResponse(Response resp) {
		resp.toString();
	}

	@Override
	public void run() {
		// Reply fields: the request id, the raw REQUEST_TYPE as "action" and requestCmd as
		// REQUEST_TYPE; properties from handleMessage are merged last, so they replace any of
		// these with the same key.
		Properties dataprops = new Properties();
		try {
			dataprops.setProperty("AGENT_REQUEST_ID", keyvaluemsg.get("AGENT_REQUEST_ID").toString());
			dataprops.setProperty("action", keyvaluemsg.get("REQUEST_TYPE").toString());
			dataprops.setProperty("REQUEST_TYPE", requestCmd);
			Properties agentresponse = handleMessage();
			if (agentresponse != null)
				dataprops.putAll(agentresponse);
		} catch (Exception e) {
			// A failure while reading the request keys skips handleMessage, yet whatever was
			// already set is still posted below.
			e.printStackTrace();
		}
		MessageDataSender msgTransfer = new MessageDataSender(dataprops);
		// The sender runs on the current thread, not a new one.
		msgTransfer.run();
	}

	/**
	 * Inner rather than static so transferData can call the enclosing processor's handleResponse;
	 * url and headersPair come from AbstractDataSender.
	 */
	class MessageDataSender extends AbstractDataSender {
		private NVPair[] paramPair = null;

		public MessageDataSender(Properties postdata) {
			// The first three slots hold custID, agentKey and category; e.g. four reply properties
			// give an array of seven, with slots 3 to 6 filled in the properties' iteration order.
			int defaultSize = 3;
			// Appends the request endpoint path to the inherited base url.
			url += ServerAgentConstants.dah_url;
			paramPair = new NVPair[defaultSize + postdata.size()];
			paramPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			paramPair[1] = new NVPair("agentKey", ServerAgentConstants.getMonAgentID());
			paramPair[2] = new NVPair("category", String.valueOf(ServerAgentConstants.getCategory()));
			for (Map.Entry<Object, Object> entry : postdata.entrySet()) {
				paramPair[defaultSize++] = new NVPair(String.valueOf(entry.getKey()),
						String.valueOf(entry.getValue()));
			}

		}

		@Override
		public int transferData(HttpConnection conn) {
			try {
				URL urlobj = new URL(url);
				Response resp = conn.Post(urlobj.getFile(), paramPair, headersPair);
				MessageProcessor.this.handleResponse(resp);
				return resp.getStatusCode();

			} catch (Exception e) {
				e.printStackTrace();

			}

			return 0;

		}

	}

	/**
	 * Uses AGENT_KEY when present, else the agent unique id; e.g. AGENT_KEY "K1", mtype "URL",
	 * monid "42" give a key ending "_K1___URL_42". A missing mtype or monid throws JSONException
	 * to the caller.
	 */
	protected String getMonitorConfigKey() throws JSONException {
		String probekey = "";
		if (keyvaluemsg.has("AGENT_KEY")) {
			probekey = keyvaluemsg.getString("AGENT_KEY");
		} else {
			probekey = ServerAgentConstants.getAgentUniqueID();
		}

		String mt = keyvaluemsg.getString("mtype");
		String monuid = keyvaluemsg.getString("monid");
		String key = "s24x7+_" + probekey + "___" + mt + "_" + monuid;
		return key;
	}

	/**
	 * Runs one VIEW_LOGS request on the current thread; the type has no table entry, so the base
	 * class handles it with a null token and the one-argument FileUploader, then posts the reply.
	 */
	public static void main(String args[]) {
		String samplejson = "{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\",\"ACTION_TO_CALL\":\"false\",\"AGENT_KEY\":\"YOUR_AGENT_KEY\",\"RESPONSE_NEEDED\":\"YES\",\"REQUEST_TYPE\":\"VIEW_LOGS\"}]}";

		Hashtable testdata = new Hashtable();
		testdata.put("content", samplejson);
		MessageProcessor msgTest = MessageProcessor.getMessageProcessor(testdata);

		msgTest.run();
	}

}
