package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.AMUtilsTrayIcon;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

/**
 * 
 * This Service acts as the entry point for all the communication with the
 * server is managed from this class only.
 * 
 * 
 * Details: When the service is started it either schedules the RegisterAgent
 * task, which sends the Register request to the server, or, for an already
 * registered agent, the ConfigDataReceiver task.
 * 
 * 
 */
public class ServerCommunicationService implements ServerInterface {

	/**
	 *
	 * Thread which is responsible for fetching update from application server and registration of agent
	 */
	static ScheduleManager scheduler = null;

	/*
	   Thread responsible for real time alert handling.
	*/
	static ScheduleManager alertScheduler = null;

	/**
	 * No of Thread for scheduler service.
	 */
	private static final int COMMSERVICE_THREAD = 10;
	
	private static final int ALERT_SERVICE_THREAD = 10;

	public String module = "AGENT";

	public boolean isStarted = false;

	/**
	 * It is used to initiate CommunicationService
	 */
	public ServerCommunicationService() {
		// Each new instance replaces both static schedulers, so the static getters return those of
		// the most recently built service.
		scheduler = new ScheduleManager(COMMSERVICE_THREAD);
		alertScheduler = new ScheduleManager(ALERT_SERVICE_THREAD);
	}

	/**
	 * It returns Scheduler for communication with server side including configuration resource reader..
	 * @return ScheduleManager
	 */
	public static ScheduleManager getCommunicationScheduler(){
		return scheduler;			
	}

	/**
	 * It returns Scheduler for real time alerts..
	 * @return ScheduleManager
	 */
	public static ScheduleManager getAlertScheduler(){
		return alertScheduler;
	}

	/**
	 * This method is used to initiate various sending
	 * resource based on the send operation.
	 * @param operation
	 */
	public void sendData(int operation) {
		// Only 1001 (register) and 1002 (metrics) are acted on; any other operation code does
		// nothing.
		if(operation == 1001)//Send REgistration Details To Server
			new RegisterAgent().remoteConnection();
		else if(operation == 1002)//Send collected metrics to server
			new MetricDataSender().remoteConnection();
	}

	/*
	 * This method is used to get the current status of the 
	 * service. Return the the status of started service
	 */
	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/*
	 * This method notifies the tray and sends the server
	 * down message to the server
	 */
	@Override
	public void shutDown() {

		EUMLog.log("ServerCommunicationServcie : Shutdown Called ..................");
		
		try {
			AMUtilsTrayIcon.sendMessageToTray("shutdown");						
		} catch (Exception e) {
			e.printStackTrace();
		}				
		
		String locationid = ServerAgentConstants.getAgentUniqueID();
		
		// No server-down message is sent when the id is null or one of these two fixed values.
		if(locationid != null &&  !locationid.equals("SITE24X7") && !locationid.equals("SITE24X7NEW"))
		{
			String ServerDown = Util.getServerDownXml(locationid,locationid);
			MetricDataSender senderThread = new MetricDataSender(true,ServerDown);
			senderThread.remoteConnection();
			try {
				// Shutdown is held for 3000 ms after the server-down message is handed to the
				// sender.
				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		EUMLog.log(module,"ServerCommunicationServcie : Shutdown Message Sent to Server ..................");	
	}

	/*
	 * This method is used to start the service and updates
	 * the service status to started
	 */
	@Override
	public void startServer(String[] args) throws Exception{				
		// These two ids mean the agent still has to register; any other id goes straight to
		// fetching configuration.
		if("SITE24X7".equals(ServerAgentConstants.getMonAgentID()) ||"SITE24X7NEW".equals(ServerAgentConstants.getMonAgentID()))
		{
			scheduler.scheduleTask(new RegisterAgent(), 1000, 0);			
		}	
		else
		{
			getConfigData(1);
		}
		// Set only after scheduling succeeds; an exception from scheduling the RegisterAgent task
		// leaves the service marked not started.
		isStarted = true;
	}

	/**
	 * ConfigDataReceiver
	 * Thread responsible for supplying Current Metric configuration and plugin list. 
	 * @param delayInSecs
	 */
	public void getConfigData(int delayInSecs)	{
		try {
			// Delay is given in seconds and converted to ms, e.g. getConfigData(1) runs the
			// receiver after 1000 ms.
			scheduler.scheduleTask(new ConfigDataReceiver(), delayInSecs*1000, 0);
		} catch(Exception e) {

			e.printStackTrace();
		}		
	}

	public static void initiatePluginsUpdater() {
		// Plugin updates apply only to categories 4 and 5.
		if(ServerAgentConstants.getCategory()==4||ServerAgentConstants.getCategory()==5){
			try {
				getCommunicationScheduler().scheduleTask(new PluginUpdater(true),0,-1);
				if(ObjectHolder.getModules().containsKey(ObjectHolder.getpluginModules().getProperty("OPM.moduleName"))) {
					// The repeating updater starts after 180000 ms (3 minutes) and only when the
					// OPM module is loaded; its future is kept in ObjectHolder.
					ScheduledFuture sfuture = getCommunicationScheduler().scheduleTask(new PluginUpdater(), 180000, ServerAgentConstants.pROBE_SERVER_POLLTIME);
					ObjectHolder.getInstance().setPluginTask(sfuture);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static void downloadPlugin(String pluginCode) {
		try {
			// Download only when the plugin home directory is missing and the JVM is 64-bit; a
			// missing property throws here and is only logged.
			if(!new File(ObjectHolder.getpluginModules().getProperty(pluginCode+".homeDir")).exists() && System.getProperty("sun.arch.data.model").equals("64")) {
				// download plugin
				scheduler.scheduleTask(new DataDownloader("1500", true), 1000, 0);
			}
		}catch (Exception e){
			EUMLog.log("default","ServerCommunicationServcie : downloadPlugin : some problem in initiating downloading plugin task ");
			e.printStackTrace();
		}
	}

}
