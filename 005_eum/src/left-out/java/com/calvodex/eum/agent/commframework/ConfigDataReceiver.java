/*
 * Registers the agent with the server through a GET to the register endpoint. When the reply
 * carries an agentKey header, it applies the returned configuration and starts the agent's
 * recurring work: a probe monitor, the metric senders, the WMS connection, status updates, the
 * plugin updater and the OPM plugin download. A reply without agentKey ends the process. An
 * exception reschedules a fresh receiver.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

class ConfigDataReceiver extends AbstractDataSender {

	public String module = "AGENT";

	ConfigDataReceiver() {
		// Appends to the inherited url, so the base url must already be set when this constructor
		// runs.
		url = url + "/plus/RegisterAgent";
	}

	protected void transferData(HttpConnection conn) throws Exception  {
		URL urlobj;
		Response rsp;
		try {
			urlobj = new URL(url);
			
			params = ServerCommunicationUtil.getInstance().getRegisterAgentParams();
		
			EUMLog.log(module, "[ ====== Configuration Data Receiver ====== ]" + params);
			headersPair = ServerCommunicationUtil.getInstance().getHeadersForRegisterAgent();
			
			rsp = conn.Get(urlobj.getFile(), params.toString(), headersPair);

			// The presence of the agentKey header is the only success test here; the status code
			// is only logged, on the failure branch.
			String agentuid = rsp.getHeader("agentKey");
			if (agentuid != null) {
				// Passes the server's currenttime and tz headers to Util before the configuration
				// is parsed.
				Util.setServerAgentTimeDiff(rsp.getHeader("currenttime"), rsp.getHeader("tz"));
				byte[] rspData = rsp.getData();
				String rspDataString =  new String(rspData);

				EUMLog.log(module, "[ Configuration Data Receiver - Success ] Response String  : "+ rspDataString);
				// The parse status is only logged, so a failed parse does not stop the startup
				// steps that follow.
				String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(rspDataString, "", "", "s24x7+", new ArrayList());
				EUMLog.log(module, "[ Configuration Data Length From Server : " + rspDataString.length() + "]  -- [ Status of parse : " + status +" ]");
				
				callMetricDataSender();

				EUMLog.log("SYSOUT","[ Starting WMS Connection ]");
				WMSAdapter.initialize();
				initiateStatusUpdater();

				ServerCommunicationService.initiatePluginsUpdater();

				ServerCommunicationService.downloadPlugin("OPM");

			} else {
				EUMLog.log("AGENT","[ Configuration Data Receiver - FAILED ] - agentuid is NULL");
				EUMLog.log("AGENT","[ StatusCode : " + rsp.getStatusCode() + " ]");
				EUMLog.log("AGENT","[ Response Message Obtained -  ]" + rsp.getHttpMessage() );
				if(rsp.getData() != null) {
					EUMLog.log("AGENT",new String(rsp.getData()));
				}
				EUMLog.log("AGENT","Going to Shutdown Agent");
				// Exits with status 0 even though registration failed.
				System.exit(0);

			}

		} catch (Exception e) {
			// Any exception in the try block reaches this handler, including one thrown by a
			// startup step after a successful registration. A new receiver is then scheduled with
			// a 120000 ms delay and a 0 interval.
			EUMLog.log(module, "[ Configuration Data Receiver -  FAILED ]  [ Problem in connecting Server - Retrying after 2 Min ]");
			ServerCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), 120000L, 0L);
		}
	}

	/**
	 * Builds the id "s24x7+_" + agent unique ID + "_PROBE" (for example "s24x7+_42_PROBE"). It
	 * caches empty configuration and mt=PROBE properties under that id before the executor is
	 * scheduled.
	 */
	public void callMetricDataSender() {
		
			String mtype = "PROBE";
			String locationid = ServerAgentConstants.getAgentUniqueID();
			String id = "s24x7+_" + locationid + "_" + mtype;
			Hashtable<String,String> prop = new Hashtable<String,String>();
			Hashtable<String,Object> config = new Hashtable<String,Object>();
			prop.put("mt", mtype);
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(id,config);
			ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(id,prop);
			AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
			ae.setID(id);
			EUMLog.log("AGENT","[ Poller "+ " Data Collector ] - " + id + "  [ Starting ]");
			ObjectHolder.getInstance().getMonitorConfDetails().scheduleTask(ae,mtype);
			
			try {
				// The regular sender starts after 30 s and repeats at the probe poll time. The
				// flag is set before a second sender, built with true, is scheduled 40 s out on
				// the failed-report manager.
				ServerCommunicationService.getCommunicationScheduler().scheduleTask(new MetricDataSender(), 30000L, ServerAgentConstants.getProbeServerPollTime());
					ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.TRUE);
					ObjectHolder.getInstance().getFailedReportSenderScheduleManager().scheduleTask(new MetricDataSender(true), 40000L, 0L);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	public void initiateStatusUpdater() {
		try {
			// Starts immediately and repeats every PROBE_STATUS_UPDATE_TIME; a scheduling failure
			// is printed and startup continues.
			ObjectHolder.getInstance().getStatusUpdateScheduleManager().scheduleTask(new StatusUpdater(), 0L, ServerAgentConstants.PROBE_STATUS_UPDATE_TIME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
