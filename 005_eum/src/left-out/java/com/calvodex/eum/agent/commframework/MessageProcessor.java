/*
 * Receives agent requests as JSON, picks a processor class for each request type, carries out the
 * request and posts the outcome back to the server. The static getMessageProcessor factories read
 * REQUEST_TYPE, look it up in msgProcs and build the mapped subclass by reflection, falling back
 * to this base class. run then calls handleMessage, which subclasses may override, and always
 * passes the collected properties to the inner MessageDataSender. requestCmd and keyvaluemsg are
 * set once by a constructor and then read by every handler.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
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

public class MessageProcessor implements Runnable{

	protected String requestCmd = null;
	protected Document serverxml = null;
	protected JSONObject keyvaluemsg = null;
	/**
	 * Maps each REQUEST_TYPE to a fully qualified class name; several types share one class. A
	 * type with no entry is handled by this base class's handleMessage.
	 */
	private static Map<Object, String> msgProcs = loadMessageProcessors();;

	public static Map<Object, String> loadMessageProcessors() {
		Map<Object, String> msgProcs = new HashMap<Object, String>();
		msgProcs.put("HOST_DISCOVERY", "com.calvodex.eum.servermonitor.datacollection.HostDiscovery");
		msgProcs.put("DISCOVER_PROCESSES_AND_SERVICES", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
		msgProcs.put("UPDATE_SERVICE_AND_PROCESS_DETAILS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
		msgProcs.put("KILL_PROCESS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor"); 
		msgProcs.put("DISCOVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("RESET", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("ADDMONITOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("POLL_NOW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("RESTART", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("MODIFY_THREADPOOL", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("DISABLE_AGENT_SERVICE", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
		msgProcs.put("ADDAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
		msgProcs.put("REMOVEAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
		msgProcs.put("MODAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
		msgProcs.put("MOD_TIMEZONE", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
		msgProcs.put("ADDCREDENTIAL", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ADDDEVICE", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("ADDNETWORK", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("UPDATESITE24X7ID", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("DELETEDEVICE", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
		msgProcs.put("UPDATEDEVICESTATUS", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
		return msgProcs;
	}

	/**
	 * Uses only the first element of RequestList. The request id is recorded before the class
	 * lookup, so it is kept even for unmapped types; a JSON failure before that line skips it. If
	 * the class cannot be loaded, lacks a constructor taking a Hashtable, or that constructor
	 * throws, the error is printed and a base MessageProcessor is returned instead.
	 */
	public static MessageProcessor getMessageProcessor(Hashtable message) {
		try {
			String content = message.get("content").toString();
			JSONObject jsonmsg = new JSONObject(content);
			JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
			JSONObject keyvaluemsg = (JSONObject) jsonarr.getJSONObject(0);
			String requestCmd = keyvaluemsg.getString("REQUEST_TYPE");
			EUMLog.log("WMS Req Type : "+requestCmd);
			String msgProcClz = msgProcs.get(requestCmd);
			// getInt accepts a numeric string here, so "2" in the sample yields 2.
			int reqid = keyvaluemsg.getInt("AGENT_REQUEST_ID");
			ObjectHolder.getInstance().addRequestIds(reqid);
			
			if (msgProcClz != null) {

				try {
					Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
					Constructor<MessageProcessor> msgCon = msgClz.	getDeclaredConstructor(Hashtable.class);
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
		return new MessageProcessor(message);
	}
	
	/**
	 * Takes one already extracted request object rather than the wrapped RequestList, and does not
	 * record a request id. Mapped classes need a constructor taking a JSONObject; every failure
	 * falls back to the base class.
	 */
	public static MessageProcessor getMessageProcessor(JSONObject js){
	try {
			String requestCmd = js.getString("REQUEST_TYPE");
			EUMLog.log("UPLOAD","====== Failed WMS Req Type ====== "+requestCmd);
			String msgProcClz = msgProcs.get(requestCmd);
			if (msgProcClz != null) {

				try {
					Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
					Constructor<MessageProcessor> msgCon = msgClz.	getDeclaredConstructor(JSONObject.class);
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
	 * Prepares serverxml as an empty document holding only a SERVER_MSG root. If JSON parsing
	 * fails first, serverxml stays null and requestCmd may be null, which handleMessage turns into
	 * a SUSPEND_FAILED status.
	 */
	protected MessageProcessor(Hashtable message) {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		String content = message.get("content").toString();

		try {
			JSONObject jsonmsg = new JSONObject(content);
			JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
			keyvaluemsg = (JSONObject) jsonarr.getJSONObject(0);
			requestCmd = keyvaluemsg.getString("REQUEST_TYPE");
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			serverxml = docBuilder.newDocument();
			Element root = serverxml.createElement("SERVER_MSG");
			serverxml.appendChild(root);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception exc) {		
			exc.printStackTrace();
		} 	
	}
	
		public MessageProcessor(JSONObject js) {
		 
			try {
			// Assigned before getString, so keyvaluemsg is kept even when REQUEST_TYPE is missing
			// and requestCmd stays null.
			keyvaluemsg = js;
			requestCmd = js.getString("REQUEST_TYPE");
			
			} catch (JSONException jexp) {
				jexp.printStackTrace();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	

	/**
	 * Returns the properties to merge into the reply; types matching no branch give an empty set.
	 * Any exception thrown by a branch, whichever it is, is reported as status SUSPEND_FAILED.
	 */
	protected Properties handleMessage() {
		Properties response = new Properties();
		FileUploader uploader = null;
		try {
			if (requestCmd.equals("5") || requestCmd.equals("DISABLE_AGENT_SERVICE")) {
				suspendMonitor();
			} else if (requestCmd.equals("4")) { 
				activateMonitor();
			} else if (requestCmd.equals("3")) {
				removeMonitor();
			} else if (requestCmd.equals("ENABLE_MODULE") || requestCmd.equals("DISABLE_MODULE")) {
				enableOrDisableModule(requestCmd);
			} else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")) {
				ProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
			} else if (requestCmd.equals("VIEW_LOGS")) {
					// DFS_KEY and FILE_NAME are optional; the single-argument FileUploader is used
					// when no file name is given.
					String token = keyvaluemsg.has("DFS_KEY") ? 
										(String)keyvaluemsg.get("DFS_KEY")  : null;
					String nameOfFile= keyvaluemsg.has("FILE_NAME") ?
										(String)keyvaluemsg.get("FILE_NAME") : null;
					uploader = nameOfFile != null ? 
									new FileUploader(token, nameOfFile)
											: new FileUploader(token);
					uploader.remoteConnection();
			} else if (requestCmd.equals("DOWNLOAD_LOGS")) {
				ProbeUpdator.viewlogs(false, System.getProperty("eum.home"));
			} else if (requestCmd.equals("PATCH_UPDATE_PROBE")) { 
				ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE");
			}else if(requestCmd.equals("1500")){
				// The OPM plugin is registered without starting it (action false) before the agent
				// update runs.
				enableOrDisableModule("ENABLE_MODULE","OPM",false);
				ProbeUpdator.updateAgent("1500");
			}else if(requestCmd.equals("WMS_REINITIALIZE")){
				EUMLog.log("Reinitializing WMS Connectivity");
				WMSAdapter.processReconnectRequest("WMS_REINITIALIZE");
			}else if(requestCmd.equals("TESTWMS")){	
				response.setProperty("TEST","SUCCESS");
			}
		} catch (Exception exc) {
			response.setProperty("status","SUSPEND_FAILED");
		}

		return response;
	}

	private void enableOrDisableModule(String requestCmd) {
		enableOrDisableModule(requestCmd, null, true);
	}
	
	/**
	 * With a null pluginCode, the code comes from PLUGIN_CODE in the message. Errors are logged
	 * and swallowed here, so a failed module change never reaches handleMessage's SUSPEND_FAILED
	 * path. A missing plugin entry gives a null moduleName, and the Properties put or remove then
	 * throws and lands in that catch.
	 */
	private void enableOrDisableModule(String requestCmd, String pluginCode, boolean action) {
		String moduleClass = "";
		String moduleName = "";
		try {
			pluginCode = pluginCode == null ? keyvaluemsg.getString("PLUGIN_CODE") : pluginCode;
			// Plugin entries are keyed by code plus suffix; for code OPM the lookups are
			// "OPM.moduleName" and "OPM.moduleClass".
			moduleName = ((Properties) ObjectHolder.getpluginModules()).getProperty(pluginCode + ".moduleName");
			moduleClass = ((Properties) ObjectHolder.getpluginModules()).getProperty(pluginCode + ".moduleClass");

			EUMLog.log(" [ENABLE - DISABLE Modle] moduleName : " + moduleName + ", class : " + moduleClass + ", action : " + action);
			Properties moduleProps = (Properties) ObjectHolder.getModules();

			if (requestCmd.equals("ENABLE_MODULE")) {
				// A module already listed keeps its existing class mapping.
				if (!moduleProps.containsKey(moduleName)) {
					moduleProps.put(moduleName, moduleClass);
				}
				ObjectHolder.setModules(moduleProps);
				if (action) {
					Starter.startModules(moduleName);
				}
				ServerCommunicationService.
					initiatePluginsUpdater();
			} else if (requestCmd.equals("DISABLE_MODULE")) {
				if (moduleProps.containsKey(moduleName)) {
					moduleProps.remove(moduleName);
				}
				ObjectHolder.setModules(moduleProps);
				if (action) {
					Starter.shutdownModule(moduleName);
				}
				ScheduledFuture<?> sch =  ObjectHolder.getInstance().getPluginTask();
				if(sch != null) {
					// cancel(false) lets a plugin task that is already running finish rather than
					// interrupting it.
					sch.cancel(false);
				}
			}
			EUMLog.log(" [ENABLE - DISABLE Modle] modules.conf updated successfully");
		} catch (Exception e) {
			EUMLog.log(" [ENABLE - DISABLE Modle] Some error occurred : " + moduleName);
			e.printStackTrace();
		}
	}

	/**
	 * If the agent's unique id ends with monid, the request targets the agent itself and all probe
	 * data collection is suspended; otherwise only the task named by getMonitorConfigKey is.
	 * Exceptions propagate to handleMessage.
	 */
	private void suspendMonitor() throws Exception {
		if (ServerAgentConstants.getAgentUniqueID().
                						endsWith(keyvaluemsg.getString("monid"))) {
			ObjectHolder.getInstance().getMonitorConfDetails().suspendProbeDC();
		} else {
			String monitorkey = getMonitorConfigKey();
			EUMLog.log(" SUSPEND MONITOR " + monitorkey );
				ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
		}
	}

	private void activateMonitor() throws Exception {
		if (ServerAgentConstants.getAgentUniqueID().
                						endsWith(keyvaluemsg.getString("monid"))) {
			ObjectHolder.getInstance().getMonitorConfDetails().activateProbeDC();
		} else {
			String monitorkey = getMonitorConfigKey();
			EUMLog.log(" ACTIVATE MONITOR " + monitorkey );
			ObjectHolder.getInstance().getMonitorConfDetails().activateTask(monitorkey);
		}
	}

	/**
	 * For the agent itself, two config entries are overwritten and saved to
	 * conf/serveragent.config under eum.home, then the JVM exits with status 0, so run never sends
	 * a reply. For another monitor the task is suspended, not removed.
	 */
	private void removeMonitor() throws Exception {
		EUMLog.log("Delete Command from Server. So Going to Stop the Agent............. " );
		 if (ServerAgentConstants.getAgentUniqueID().
                                       endsWith(keyvaluemsg.getString("monid"))) {
 			 Properties prop = ServerAgentConstants.getAgentConfig();
 			 prop.put("MONAGENTID","SITE24X7");
 			 prop.put("AGENTUID","SITE24X7");
 	 		Util.updatePropertyFile(
						System.getProperty("eum.home") +
						File.separator + "conf"  + File.separator +
						"serveragent.config" , prop);
 			EUMLog.log("Delete Command from Server. So Going to Stop the Agent [ DONE ][Shutting Down......]");
 			System.exit(0);
		 }else {
			 String monitorkey = getMonitorConfigKey();
			 EUMLog.log(" SUSPEND MONITOR " + monitorkey );
			 ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
		 }
	}

	/**
	 * Hook for subclasses that need the server's reply; here the response is only turned into a
	 * string and discarded.
	 */
	protected void handleResponse(Response resp) {
		resp.toString();
	}

	
	/**
	 * If reading AGENT_REQUEST_ID or REQUEST_TYPE fails, handleMessage is skipped but the partly
	 * filled properties are still posted. Keys from handleMessage overwrite the three set here
	 * when names match.
	 */
	public void run() {
		Properties dataprops = new Properties();
		try {
			dataprops.setProperty("AGENT_REQUEST_ID", keyvaluemsg.getString("AGENT_REQUEST_ID"));
			dataprops.setProperty("action", keyvaluemsg.getString("REQUEST_TYPE"));
			// Properties rejects null values, so a null requestCmd throws here and is caught
			// below.
			dataprops.setProperty("REQUEST_TYPE", requestCmd);
			Properties agentresponse = handleMessage();
			if(agentresponse != null)
				dataprops.putAll(agentresponse);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MessageDataSender msgTransfer = new MessageDataSender(dataprops);
		msgTransfer.run();
	}

	/**
	 * Throws JSONException when mtype or monid is absent. With AGENT_KEY k, mtype t and monid m,
	 * the key is the fixed prefix, then k, three underscores, t, one underscore and m.
	 */
	protected String getMonitorConfigKey() throws JSONException {
		String probekey = "";
		if (keyvaluemsg.has("AGENT_KEY")) {
			probekey = keyvaluemsg.getString("AGENT_KEY");
		}else {
			probekey = ServerAgentConstants.getAgentUniqueID();
		}
		String mt = keyvaluemsg.getString("mtype");
		String monuid = keyvaluemsg.getString("monid");
		String key = "s24x7+_" + probekey
				+ "___" + mt + "_" + monuid;
		return key;
	}

	/**
	 * Sends the reply synchronously from the calling thread; url and headersPair come from
	 * AbstractDataSender.
	 */
	class MessageDataSender extends AbstractDataSender {
		private NVPair[] paramPair = null;

		public MessageDataSender(Properties postdata) {
			super();
			int defaultSize = 3;
			url = url + "/plus/DataAgentHandlerServlet";
			// Three fixed agent-identity pairs come first, then one pair per property; four
			// properties give seven pairs, with the loop filling indices 3 to 6.
			paramPair = new NVPair[defaultSize + postdata.size()];
			paramPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			paramPair[1] = new NVPair("agentKey", ServerAgentConstants.getMonAgentID());
			paramPair[2] = new NVPair("category", String.valueOf(ServerAgentConstants.getCategory()));
			for (Map.Entry<Object, Object> entry : postdata.entrySet()) {
				paramPair[defaultSize++] = new NVPair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}

		public void transferData(HttpConnection conn) {
			Response resp;
			try {
				URL urlobj = new URL(url);
				// Only the path and query of url are passed, since the connection already holds
				// the host.
				resp = conn.Post(urlobj.getFile(), paramPair, headersPair);
				// Hands the reply to the enclosing processor, so a subclass's handleResponse
				// override receives it.
				MessageProcessor.this.handleResponse(resp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

	/**
	 * Runs one sample VIEW_LOGS request through the factory and executes it on the current thread.
	 */
	public static void main(String[] args) {
		String samplejson = "{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\",\"ACTION_TO_CALL\":\"false\",\"AGENT_KEY\":\"<AGENT_KEY>\",\"RESPONSE_NEEDED\":\"YES\",\"REQUEST_TYPE\":\"VIEW_LOGS\"}]}";
		Hashtable testdata = new Hashtable();
		testdata.put("content", samplejson);

		MessageProcessor msgTest = getMessageProcessor(testdata);
		msgTest.run();
	}
}
