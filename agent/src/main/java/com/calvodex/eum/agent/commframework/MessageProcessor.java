/*
 * Routes JSON requests received by the agent to a handler and posts each result back over HTTP.
 * getMessageProcessor reads the first entry of "RequestList", or takes a bare request object. It
 * looks up that entry's REQUEST_TYPE in the static msgProcs table and builds the mapped subclass
 * by reflection through its Hashtable or JSONObject constructor. When the type is unmapped or
 * construction fails, it builds this base class instead. run then collects the request id and
 * type, calls handleMessage (the base version covers module, upgrade, log and monitor-state
 * requests), and posts the merged properties through the inner MessageDataSender, which passes the
 * HTTP response to handleResponse. The msgProcs table and the upgrade flag are static, so every
 * instance and thread shares them.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.commframework.pollerupgrade.OnPremisePollerRollbackExecutor;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.network.util.NetworkPluginConfig;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.poller.midserver.MidServerHandler;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance carries one request. The constructor parses it once into the fields below, and run
 * later handles and reports it.
 */
public class MessageProcessor implements Runnable {

    /**
     * REQUEST_TYPE of the request, converted with toString. It stays null when the constructor
     * could not parse the content.
     */
    protected String requestCmd = null;
    /**
     * Only the Hashtable constructor sets this, to an empty document whose single node is the
     * SERVER_MSG root. Instances built from a JSONObject see null here.
     */
    protected Document serverxml = null;
    /**
     * The single request object being handled. Only index 0 of RequestList is read, so any later
     * entries in the same message are ignored.
     */
    protected JSONObject keyvaluemsg = null;
    /**
     * Built once at class initialisation. Keys are REQUEST_TYPE strings and values are fully
     * qualified class names, so lookups pass the request type as a String.
     */
    private static Map<Object, String> msgProcs = loadMessageProcessors();
    /**
     * Static so that one flag guards upgrades across every instance and thread, not only within a
     * single request.
     */
    private static AtomicBoolean isPollerUpgradeInProgress = new AtomicBoolean(false);

    /**
     * Returns a new map on each call. Types absent from it, such as "3", "4", "5", ENABLE_MODULE
     * or VIEW_LOGS, fall through to the base class and are handled in handleMessage. The class
     * names are only strings until dispatch, when Class.forName resolves them; a misspelt name
     * therefore shows up as a printed exception and the base-class fallback.
     */
    public static Map<Object, String> loadMessageProcessors() {
        Map<Object, String> msgProcs = new HashMap<>();
        msgProcs.put("HOST_DISCOVERY", "com.calvodex.eum.servermonitor.datacollection.HostDiscovery");
        msgProcs.put("DISCOVER_PROCESSES_AND_SERVICES", "com.calvodex.eum.servermonitor.datacollection.MessageProcessor");
        msgProcs.put("UPDATE_SERVICE_AND_PROCESS_DETAILS", "com.calvodex.eum.servermonitor.datacollection.MessageProcessor");
        msgProcs.put("DISCOVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("RESET", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("ADDMONITOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("UPDATE_GLOBAL_PARAMS", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("VMWARE_ACTIONS", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("VEEAM_ACTIONS", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("INSTALL_SERVER_AGENT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("START_VM_DEEP_DISCOVERY", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("DATASTORE_REFRESH", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("ZERTO_INITIATE_ALERTS_COLLECTOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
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
        msgProcs.put("REACHABILITY_CHECK", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("THREADDUMP", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("DEBUG_ADMIN_CONSOLE_REQUEST", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("UNMONITORED_VMS_RESET_REQUEST", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        
	msgProcs.put("UPDATE_CLUSTER_ID", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        // Network device requests go to a processor in another package. Because the name is
        // resolved only when such a request arrives, that class is not loaded before then.
        msgProcs.put("ADDCREDENTIAL", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDDEVICE", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDNETWORK", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("UPDATESITE24X7ID", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("DELETEDEVICE", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("UPDATEDEVICESTATUS", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor"); 
        msgProcs.put("LISTPERFORMANCEMONITOR", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDPERFORMANCEMONITOR", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("DELETEPERFORMANCEMONITOR", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDDEVICETEMPLATE","com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ASSOCIATEDEVICETEMPLATE","com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("BULKACTION","com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");       
        msgProcs.put("NEWNETWORKCALL", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("OPMDOWNLOAD", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("CHECKOPM", "com.calvodex.eum.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("TESTPLATFORM", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("CANCELTESTPLATFORM", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("DISCOVER_HORIZONVIEW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
	msgProcs.put("VM_RESCAN", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        
        //Agent - Deploy MID Server
        msgProcs.put("DEPLOY_MID_SERVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("START_MID_SERVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("STOP_MID_SERVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("UNDEPLOY_MID_SERVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("UPDATE_CONFIG_MID_SERVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("MID_SERVER_LB_CONFIG", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
	msgProcs.put("MID_SERVER_UPDATE_DC_CONFIG", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

	// Like every entry here, this class must extend MessageProcessor and declare a Hashtable
	// constructor, plus a JSONObject constructor for the bare-object path.
	msgProcs.put("ENTERPRISE_APP_ACTIONS","com.calvodex.eum.enterpriseapp.wms.EnterpriseAppMessageProcessor");
	
        return msgProcs;

    }

    /**
     * Expects the raw message under the "content" key. A missing key causes a NullPointerException
     * rather than a JSONException, so it is not caught here and reaches the caller.
     */
    public static MessageProcessor getMessageProcessor(Hashtable message) {
        try {
            String content = message.get("content").toString();
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
            JSONObject keyvaluemsg = jsonarr.getJSONObject(0);
            // get().toString() accepts the type as a JSON string or number; for example a numeric
            // 1500 becomes "1500" and matches the string keys.
            String requestCmd = keyvaluemsg.get("REQUEST_TYPE").toString();
            String requestCmdLog = requestCmd;
            // Adds detail to the log line only. For example, NEWNETWORKCALL with REQUEST_SUBTYPE
            // "X" logs "NEWNETWORKCALL - X". A BULKACTION logs its BULKCONF ACTION, or the subtype
            // when that action is itself NEWNETWORKCALL.
            if (requestCmd.equals("NEWNETWORKCALL") || requestCmd.equals("MERAKIMESSAGE")) {
                requestCmdLog = requestCmdLog + " - " + keyvaluemsg.optString("REQUEST_SUBTYPE");
            } else if (requestCmd.equals("BULKACTION")) {
                String action = keyvaluemsg.optJSONObject("BULKCONF").optString("ACTION");
                requestCmdLog = requestCmdLog + " - " + (action.equals("NEWNETWORKCALL") ? keyvaluemsg.optString("REQUEST_SUBTYPE") : action);
            }
            EUMLog.log("SYSOUT", "WMS Req Type : " + requestCmdLog);
            String msgProcClz = msgProcs.get(requestCmd);
            // org.json getInt also parses numeric strings such as "2". The id is registered before
            // the handler class is resolved, so it is recorded even when the base class ends up
            // handling the request. If the id is missing, the JSONException skips the registration
            // and falls through to the base class.
            int reqid = keyvaluemsg.getInt("AGENT_REQUEST_ID");
            ObjectHolder.getInstance().addRequestIds(reqid);
            if (msgProcClz != null) {
                try {
                    // The mapped class must declare a constructor taking a Hashtable. Any failure
                    // while loading the class or calling that constructor is printed, and control
                    // drops to the fallback below.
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
        // The base processor is built from the same message, so unmapped or unbuildable request
        // types are still answered through handleMessage and run.
        return new MessageProcessor(message);
    }

    /**
     * Bare-object variant, logged under the UPLOAD category as a failed request. The mapped class
     * needs a JSONObject constructor here. Unlike the Hashtable path, it does not register the
     * request id with ObjectHolder.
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
                    return msgCon.newInstance(js);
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
     * Parses the content again rather than reusing what getMessageProcessor extracted. Every
     * exception is swallowed so that an instance always results. A JSON failure stops before the
     * document is created, which leaves requestCmd, keyvaluemsg and serverxml null as far as the
     * parse got.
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
     * Keeps the caller's object by reference, so later changes to js are visible through
     * keyvaluemsg. requestCmd stays null when REQUEST_TYPE is absent.
     */
    public MessageProcessor(JSONObject js) {
        try {
            keyvaluemsg = js;
            requestCmd = js.get("REQUEST_TYPE").toString();
        } catch (JSONException jexp) {
            jexp.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the type against each branch in order and runs the first match. A type with no
     * match returns an empty Properties. Any exception from any branch sets status to
     * SUSPEND_FAILED. The method is protected so that the mapped subclasses can replace it with
     * their own handling.
     */
    protected Properties handleMessage() {
        Properties response = new Properties();
        FileUploader uploader = null;
        try {
            // Suspends first, then removes the OPM module and shuts it down through the same path
            // as a DISABLE_MODULE request.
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
                // Both upgrade variants go through initiateProbeUpgrade, so a second request that
                // arrives during an upgrade is skipped rather than run twice.
                initiateProbeUpgrade("INITIATE_AGENT_UPGRADE");
            } else if (requestCmd.equals("INITIATE_STABLE_AGENT_UPGRADE")) {
                initiateProbeUpgrade("INITIATE_STABLE_AGENT_UPGRADE");
            } else if( requestCmd.equals("ROLLBACK_UPGRADE")) {
            	OnPremisePollerRollbackExecutor.execute();
            } else if (requestCmd.equals("VIEW_LOGS")) {
                // DFS_KEY and FILE_NAME are optional and default to null. A non-string value fails
                // the cast, and the catch below reports that failure. When FILE_NAME is present,
                // the two-argument uploader is used.
                String token = keyvaluemsg.has("DFS_KEY") ? (String) keyvaluemsg.get("DFS_KEY") : null;
                String nameOfFile = keyvaluemsg.has("FILE_NAME") ? (String) keyvaluemsg.get("FILE_NAME") : null;
                uploader = nameOfFile != null ? new FileUploader(token, nameOfFile) : new FileUploader(token);
                uploader.remoteConnection();
            } else if (requestCmd.equals("ZIP_LOGS")) {
                ProbeUpdator.zipLogs();
            } else if (requestCmd.equals("UPLOAD_LOGS")) {
                // Missing TICKET_ID or EMAIL_ID reach uploadLogs as null.
                String ticketId = keyvaluemsg.has("TICKET_ID") ? (String) keyvaluemsg.get("TICKET_ID") : null;
                String emailId = keyvaluemsg.has("EMAIL_ID") ? (String) keyvaluemsg.get("EMAIL_ID") : null;
                ProbeUpdator.uploadLogs(emailId, ticketId);
            } else if (requestCmd.equals("UPDATE_FILE_CONFIG")) {
                ProbeUpdator.updateFileConfig(keyvaluemsg);
            } else if (requestCmd.equals("DOWNLOAD_LOGS")) {
                // Log location comes from the eum.home system property. When it is unset, the call
                // receives null.
                ProbeUpdator.viewlogs(false, System.getProperty("eum.home"));
            } else if (requestCmd.equals("PATCH_UPDATE_PROBE")) {
                ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE");
            } else if (requestCmd.equals("NETWORK_MIB_UPLOAD")) {
               ProbeUpdator.updateAgent("NETWORK_MIB_UPLOAD");
            } else if (requestCmd.equals("1500")) {
                enableOrDisableModule("ENABLE_MODULE", "OPM", true);
            } else if (requestCmd.equals("1600")) {
                ProbeUpdator.updateAgent("1600");
            } else if (requestCmd.equals("1610")) {
                ProbeUpdator.updateAgent("1610");
            } else if (requestCmd.equals("ENABLE_SYNTHETIC_BROWSER_MODULE") || requestCmd.equals("DISABLE_SYNTHETIC_BROWSER_MODULE")) {
                enableOrDisableSyntheticBrowserModule(requestCmd);
            } else if (requestCmd.equals("RESET_RBM_MODULE_DOWNLOAD_COUNTER")) {
                RealBrowserUtil.resetRbmPluginDownloadRetryCounter();
            } else if (requestCmd.equals("RESET_BROWSER_MIGRATION_START_TIME")) {
                RealBrowserUtil.resetBrowserMigrationStartTime();
            } else if (requestCmd.equals("ENABLE_SYNTHETIC_BROWSER_MIGRATION")) {
                RealBrowserUtil.enableSyntheticBrowserMigration();
            } else if (requestCmd.equals("DISABLE_SYNTHETIC_BROWSER_MIGRATION")) {
                RealBrowserUtil.disableSyntheticBrowserMigration();
            } else if (requestCmd.equals("ENABLE_FORCE_SYNTHETIC_BROWSER_MIGRATION")) {
                RealBrowserUtil.enableForceSyntheticBrowserMigration();
            } else if (requestCmd.equals("DISABLE_FORCE_SYNTHETIC_BROWSER_MIGRATION")) {
                RealBrowserUtil.disableForceSyntheticBrowserMigration();
            } else if (requestCmd.equals("REFRESH_BROWSER_DETAILS")) {
                RealBrowserUtil.refreshBrowserDetails();
            } else if (requestCmd.equals("REFRESH_PROBE_DETAILS")) {
                // Migration status and both timestamps are reset before refreshProbeDetails runs,
                // so the refresh starts from empty migration state and a zero last-fetch time.
                ServerCommunicationService.monitorMigrationStatus.clear();
                ServerCommunicationService.migrationStartTime = 0L;
                RealBrowserUtil.lastFetchedProbeDetailsTime = 0L;
                RealBrowserUtil.refreshProbeDetails();
            } else if (requestCmd.equals("WMS_REINITIALIZE")) {
                EUMLog.log("Reinitializing WMS Connectivity");
                WMSAdapter.getInstance().processReconnectRequest("WMS_REINITIALIZE");
            } else if (requestCmd.equals("TESTWMS")) {
                // The only response property for this type. After run merges it, the post carries
                // TEST=SUCCESS back with the request id.
                response.setProperty("TEST", "SUCCESS");
            }
	    else if(requestCmd.equals("MONITOR_CONFIG_REFRESH")) {
	      updateMonitorConfig();
	    }

        } catch (Exception e) {
            // The same status is set whichever branch threw, including branches that have nothing
            // to do with suspending.
            response.setProperty("status", "SUSPEND_FAILED");
            e.printStackTrace();
        }
        return response;
    }

    /**
     * compareAndSet lets exactly one thread enter. A concurrent request is logged and dropped, not
     * queued. The finally block clears the flag even if updateAgent throws, so one failed upgrade
     * does not block later ones.
     */
    private void initiateProbeUpgrade(String action) {
        if (isPollerUpgradeInProgress.compareAndSet(false, true)) {
            try {
                ProbeUpdator.updateAgent(action);
            } finally{
                isPollerUpgradeInProgress.set(false);
            }
        }else{
            EUMLog.log("Skipping stable probe upgrade due to previous upgrade is in progress, action: " +action);
        }
    }

    /**
     * The key comes from AGENT_KEY or this agent's id, plus mtype and monid. A missing mtype or
     * monid throws JSONException into handleMessage's catch. The configuration and properties
     * caches are replaced independently, so a request carrying only one of them leaves the other
     * cached entry as it was.
     */
    private void updateMonitorConfig() {
        String monitorkey = getMonitorConfigKey();
        EUMLog.log("SYSOUT", "starting to update monitor config"+monitorkey);
        if(keyvaluemsg.has("configuration")) {
          JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
          Hashtable<String, Object> conf = WMSMessageProcessor.getUtilMap(jsconf);
          ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(monitorkey, conf);
        } else {
          EUMLog.log("SYSOUT", "Configuration not found"+monitorkey);
        }
        if(keyvaluemsg.has("properties")) {
          JSONObject jsprops = keyvaluemsg.getJSONObject("properties");
          Hashtable<String, String> props = WMSMessageProcessor.getUtilMap(jsprops);
          ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(monitorkey, props);
        } else {
          EUMLog.log("SYSOUT", "Properties not found"+monitorkey);
        }
    }


    /**
     * On enable, the status is written, both flags are set and then the plugin download starts. On
     * disable, the download process id is read before the flags change, and an OS-specific
     * force-kill command is built for that id.
     */
    private void enableOrDisableSyntheticBrowserModule(String requestCmd) {
        if (requestCmd.equals("ENABLE_SYNTHETIC_BROWSER_MODULE")) {

            ServerCommunicationService.updateRBMStatus("enabled", "true");
            ServerCommunicationService.rbmModuleEnabled = true;
            ServerCommunicationService.fetchBrowserDetails = true;

            ServerCommunicationService.downLoadRBMPlugin();
        } else {

            //Handling case when browser download was in progress and got disabled
            Long processid = ServerCommunicationService.rbmModuleDownloadProcessId;
            ServerCommunicationService.updateRBMStatus("enabled", "false");
            ServerCommunicationService.rbmModuleEnabled = false;

            String executeCommand = "";
            if (Util.isWindows())
                executeCommand = "taskkill /F /PID " + processid;
            else
                executeCommand = "kill -9 " + processid;
            EUMLog.log("AGENT", "[ Message Processor -  RBM_MODULE - Killing the existing downloading process : " + processid);
            try {
                int exitCode = 0;
                // The kill runs only for a positive id. Otherwise no process is started and
                // exitCode keeps its initial 0.
                if (processid > 0) {
                    Process process = Runtime.getRuntime().exec(executeCommand);
                    // waitFor blocks the handling thread until the kill command exits, so
                    // exitValue is read only after the process has ended.
                    process.waitFor();
                    exitCode = process.exitValue();
                }

                if (exitCode == 0)
                    EUMLog.log("AGENT", "[ Message Processor -  RBM_MODULE  - Existing Process with PID " + processid + " killed successfully.");
                else
                    EUMLog.log("AGENT", "[ Message Processor -  RBM_MODULE  - Failed to kill Existing process with PID " + processid + ".");
            } catch (IOException | InterruptedException e) {
                EUMLog.log("AGENT", "[ Message Processor -  RBM_MODULE - InterruptedException - while killing Existing Script" + Util.getStackTrace(e));
            }

        }
    }

    /**
     * Takes the plugin code from the request's PLUGIN_CODE and always starts or stops the module.
     */
    private void enableOrDisableModule(String requestCmd) {
        enableOrDisableModule(requestCmd, null, true);
    }

    /**
     * When pluginCode is null it is read from the request. The module name and class are then
     * looked up as "<code>.moduleName" and "<code>.moduleClass" in the plugin-modules properties;
     * for example, OPM reads OPM.moduleName. Every caller here passes action as true. An unknown
     * code yields a null name, and Properties rejects null keys, so the catch below logs the error
     * and the module list is left unchanged.
     */
    private void enableOrDisableModule(String requestCmd, String pluginCode, boolean action) {
        String moduleClass = "";
        String moduleName = "";
        try {
            pluginCode = (pluginCode == null) ? keyvaluemsg.getString("PLUGIN_CODE") : pluginCode;
            moduleName = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleName");
            moduleClass = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleClass");
            EUMLog.log(" [ENABLE - DISABLE Modle] moduleName : " + moduleName + ", class : " + moduleClass + ", action : " + action);
            Properties moduleProps = ObjectHolder.getModules();
            // The class is added only if the name is absent, so an existing mapping keeps its
            // class. setModules is called even when nothing changed. For OPM, an incomplete
            // download triggers updateAgent("1500") instead of starting the module; any other
            // plugin is started directly.
            if (requestCmd.equals("ENABLE_MODULE")) {
                if (!moduleProps.containsKey(moduleName)) {
                    moduleProps.put(moduleName, moduleClass);
                }
                ObjectHolder.setModules(moduleProps);
                if (action) {
                    if ("OPM".equals(pluginCode) && !isOPMDownloadCompleted()) {
                        ProbeUpdator.updateAgent("1500");
                    } else {
                        Starter.startModules(moduleName);
                    }
                }
                //start thread updater
                ServerCommunicationService.initiatePluginsUpdater();

            } else if (requestCmd.equals("DISABLE_MODULE")) {
                // After the module is removed and shut down, the plugin updater task is cancelled
                // with cancel(false), which lets a run already in progress finish. For OPM, the
                // network heartbeat task is also cancelled.
                if (moduleProps.containsKey(moduleName)) {
                    moduleProps.remove(moduleName);
                }
                ObjectHolder.setModules(moduleProps);
                if (action) {
                    // Shutdown plugin Module
                    Starter.shutdownModule(moduleName);
                }
                //stop thread updater
                ScheduledFuture<?> sch = ObjectHolder.getInstance().getPluginTask();
                if (sch != null)
                    sch.cancel(false);
                if ("OPM".equals(pluginCode) && NetworkPluginConfig.getPluginHeartBeatTask() != null) {
                    NetworkPluginConfig.cancelPluginHeartBeatTask();
                }
            }
            EUMLog.log(" [ENABLE - DISABLE Modle] modules.conf updated successfully");
        } catch (Exception e) {
            EUMLog.log(" [ENABLE - DISABLE Modle] Some error occurred : " + moduleName);
            e.printStackTrace();
        }
    }

    /**
     * The network classes are loaded through the URLClassLoader held by ObjectHolder rather than
     * this class's loader, then called by reflection on a new instance. That requires a public
     * no-argument constructor. The getInstance result is discarded. Catching Throwable means a
     * missing class or linkage error returns false.
     */
    public static boolean deleteNetworkPlusIfOldVersion() {
        boolean isDeleted = false;
        try {
            ObjectHolder.getInstance();
            URLClassLoader ucl = ObjectHolder.getUrlClassLoader();
            Class NetUtilsClass = ucl.loadClass("com.site24x7.probe.network.datacollection.NetUtils");
            Method method = NetUtilsClass.getDeclaredMethod("deleteNetworkPlusIfUnused");
            Object obj = NetUtilsClass.newInstance();
            isDeleted = (Boolean) method.invoke(obj);
        } catch (Throwable e) {
            EUMLog.log("NETWORK", " [Message Processor] Exception occured in deleteNetworkPlusIfOldVersion ");
            e.printStackTrace();
        }
        return isDeleted;
    }

    /**
     * Defaults to true, so any reflection failure reports the download as complete.
     * enableOrDisableModule then starts the OPM module instead of requesting a download.
     */
    public static boolean isOPMDownloadCompleted() {
        boolean downloaded = true;
        try {
            ObjectHolder.getInstance();
            URLClassLoader ucl = ObjectHolder.getUrlClassLoader();
            Class NetUtilsClass = ucl.loadClass("com.site24x7.probe.network.datacollection.NetUtils");
            Method method = NetUtilsClass.getDeclaredMethod("isOPMDownloadCompleted");
            Object obj = NetUtilsClass.newInstance();
            downloaded = (Boolean) method.invoke(obj);
        } catch (Throwable e) {
            EUMLog.log("NETWORK", " [Message Processor] Exception occured in isOPMDownloadCompleted ");
            e.printStackTrace();
        }
        return downloaded;
    }

    /**
     * When the request's monid is a suffix of this agent's unique id, the request targets the
     * agent itself. For example, id "AB123" with monid "123" suspends the whole probe. On a
     * MID_SERVER resource, the MID server is stopped before data collection is suspended. Any
     * other monid suspends only the matching monitor task.
     */
    private void suspendMonitor() throws Exception {
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
                MidServerHandler.handleRequest(MidServerHandler.RequestType.STOP, null);
            }

            ObjectHolder.getInstance().getMonitorConfDetails().suspendProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log(" SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    /**
     * Self-targeted requests reactivate probe data collection. For other monitors, a request
     * carrying both configuration and properties is rebuilt into a one-entry list tagged
     * wmsupdate=true. That list goes to checkAndUpdateMonitor with the same prefix
     * getMonitorConfigKey uses. With either part missing, only the existing task is reactivated by
     * key.
     */
    private void activateMonitor() throws Exception {
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().activateProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log("SYSOUT", " ACTIVATE MONITOR " + monitorkey);

            if(keyvaluemsg.has("configuration") && keyvaluemsg.has("properties")) {
              HashMap monitorDetails = new HashMap();
              JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
              Hashtable<String, Object> monitorConfiguration = WMSMessageProcessor.getUtilMap(jsconf);
              monitorConfiguration.put("wmsupdate", "true");
              monitorDetails.put("configuration", monitorConfiguration);
              JSONObject jsprops = keyvaluemsg.getJSONObject("properties");
              Hashtable monitorProperties = WMSMessageProcessor.getUtilMap(jsprops);
              monitorDetails.put("properties", monitorProperties);
              ArrayList<HashMap> monitorConfigList = new ArrayList();
              monitorConfigList.add(monitorDetails);
              ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(monitorConfigList,"","","s24x7+", new ArrayList());
            }else{
                ObjectHolder.getInstance().getMonitorConfDetails().activateTask(monitorkey);
            }
        }
    }

    /**
     * For the agent itself, both ids in serveragent.config are overwritten and all report files
     * deleted before System.exit(0), because nothing after that call runs. Any other monitor is
     * only suspended, not removed.
     */
    private void removeMonitor() throws Exception {
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            EUMLog.log("SYSOUT","Delete Command from Server. So Going to Stop the Agent............. ");
            Properties prop = ServerAgentConstants.getAgentConfig();
            prop.put("MONAGENTID","SITE24X7");
            prop.put("AGENTUID","SITE24X7");
            Util.updatePropertyFile(System.getProperty("eum.home")+ File.separator  + "conf" + File.separator + "serveragent.config", prop);
            EUMLog.log("SYSOUT","Delete Command from Server. So Going to Stop the Agent [ DONE ][Shutting Down......]");
            ReportUtil.deleteAllReportFiles();
            EUMLog.log("SYSOUT","Existing report files deleted");
            System.exit(0);
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log("SYSOUT","SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    /**
     * The base version ignores the response, since its toString result is discarded. Subclasses
     * can override it, because MessageDataSender.transferData calls it after every successful
     * post.
     */
    protected void handleResponse(Response resp) {
        resp.toString();
    }

    @Override
    public void run() {
        Properties dataprops = new Properties();
        try {
            // If AGENT_REQUEST_ID or REQUEST_TYPE is missing, or the content could not be read,
            // the exception skips handleMessage entirely, but whatever was collected is still
            // posted. Handler properties are added last and overwrite keys of the same name.
            dataprops.setProperty("AGENT_REQUEST_ID", keyvaluemsg.get("AGENT_REQUEST_ID").toString());
            // action and REQUEST_TYPE come from different reads of the same field. The first takes
            // the raw JSON value and the second the string kept by the constructor.
            dataprops.setProperty("action", keyvaluemsg.get("REQUEST_TYPE").toString());
            dataprops.setProperty("REQUEST_TYPE", requestCmd);
            Properties agentresponse = handleMessage();
            if (agentresponse != null) {
                dataprops.putAll(agentresponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // run is called directly, not on a new thread, so the post completes on this thread before
        // run returns.
        MessageDataSender msgTransfer = new MessageDataSender(dataprops);
        msgTransfer.run();
    }

    /**
     * Builds the fixed prefix, then "_" + agent key + "___" + mtype + "_" + monid. For example,
     * AGENT_KEY "K1", mtype "URL" and monid "42" give the prefix followed by "_K1___URL_42".
     * Without AGENT_KEY, this agent's unique id takes its place.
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
        return "s24x7+" + "_" + probekey + "___" + mt + "_" + monuid;
    }

    /**
     * An inner, non-static class, so transferData can reach the enclosing instance's
     * handleResponse. It posts to the PLUS_POLLER data center at dah_url.
     */
    class MessageDataSender extends AbstractDataSender {

        private NVPair[] paramPair = null;

        public MessageDataSender(Properties postdata) {
            super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.dah_url);
            // Three fixed identity pairs come first, then one pair per property; defaultSize
            // doubles as the running index. For example, four properties give seven pairs, with
            // the properties at indexes 3 to 6 in Hashtable iteration order.
            int defaultSize = 3;
            paramPair = new NVPair[defaultSize + postdata.size()];
            paramPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            paramPair[1] = new NVPair("agentKey", ServerAgentConstants.getMonAgentID());
            paramPair[2] = new NVPair("category", String.valueOf(ServerAgentConstants.getCategory()));
            for (Map.Entry<Object, Object> entry : postdata.entrySet()) {
                paramPair[defaultSize++] = new NVPair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        @Override
        public int transferData(HttpClientInterface conn) {
            try {
                // url and headersPair are inherited from AbstractDataSender. The HTTP status is
                // returned, and any exception returns 0, so a failed post reports status 0.
                Response resp = conn.Post(url.getFile(), paramPair, headersPair);
                MessageProcessor.this.handleResponse(resp);
                return resp.getStatusCode();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Wraps a one-entry RequestList in the Hashtable shape getMessageProcessor expects and runs it
     * on the current thread, ending in a real post. VIEW_LOGS is not in msgProcs, so the base
     * class handles it with a null token and no file name.
     */
    public static void main(String args[]) {
        String samplejson = "{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\",\"ACTION_TO_CALL\":\"false\",\"AGENT_KEY\":\"YOUR_AGENT_KEY\",\"RESPONSE_NEEDED\":\"YES\",\"REQUEST_TYPE\":\"VIEW_LOGS\"}]}";
        Hashtable testdata = new Hashtable();
        testdata.put("content", samplejson);
        MessageProcessor msgTest = MessageProcessor.getMessageProcessor(testdata);
        msgTest.run();
    }

}
