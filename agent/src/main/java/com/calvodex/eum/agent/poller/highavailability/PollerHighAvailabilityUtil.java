package com.calvodex.eum.agent.poller.highavailability;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.commframework.MonitorsConfig;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Failover (high availability) monitors: monitors of another poller location that this poller
 * takes over while that location is down. Their configuration comes with every config fetch; they
 * are polled only while the data center has asked for it (HA_START header, START_HA_POLL) and
 * stopped again on STOP_HA_POLL.
 */
public class PollerHighAvailabilityUtil {

	private static final String MODULE = "AGENT";

	private static ArrayList<HashMap> failOverMonitorConfig = new ArrayList<>();

	/**
	 * Cache keys of the failover monitors whose data collection is running.
	 */
	private static ArrayList<String> failOverMonitorKeys = new ArrayList<>();

	public static synchronized void setFailOverMonitorConfig(ArrayList<HashMap> monitors) {
		failOverMonitorConfig = monitors;
		EUMLog.log(MODULE, "[ PollerHighAvailabilityUtil ] Failover monitors count : " + monitors.size());
	}

	/**
	 * Caches and schedules the failover monitors like the poller's own ones.
	 */
	public static synchronized void startFailOverMonitorDC(long monitorsConfigFetchTime) {
		MonitorsConfig monitorsConfig = new MonitorsConfig(monitorsConfigFetchTime, failOverMonitorConfig);
		String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(monitorsConfig);
		failOverMonitorKeys = monitorsConfig.getMids();
		EUMLog.log(MODULE, "[ PollerHighAvailabilityUtil ] Started data collection for failover monitors " + failOverMonitorKeys + " status : " + status);
	}

	public static synchronized void stopFailOverMonitorDC() {
		MonitorConfDetails monitorConfDetails = ObjectHolder.getInstance().getMonitorConfDetails();
		for (String key : failOverMonitorKeys) {
			monitorConfDetails.suspendTask(key);
		}
		EUMLog.log(MODULE, "[ PollerHighAvailabilityUtil ] Stopped data collection for failover monitors " + failOverMonitorKeys);
		failOverMonitorKeys = new ArrayList<>();
	}

	/**
	 * Polls every failover monitor once; the results go out as immediate reports.
	 */
	public static synchronized void performOneTimePoll(JSONObject request) {
		try {
			EUMLog.log(MODULE, "[ PollerHighAvailabilityUtil ] One time poll of failover monitors requested : " + request);
			MonitorConfDetails monitorConfDetails = ObjectHolder.getInstance().getMonitorConfDetails();
			ArrayList<String> keys = new ArrayList<>();
			monitorConfDetails.updateHAMonitorConfig(failOverMonitorConfig, "", "", "s24x7+", keys);
			for (String key : keys) {
				if (!monitorConfDetails.checkConfProp(key)) {
					continue;
				}
				monitorConfDetails.updateCacheConfiguration(key, "pollnow", "true");
				monitorConfDetails.updateCacheProperties(key, "pollnow", "true");
				AgentExecutor agentExecutor = ObjectHolder.getInstance().getAgentExecutor();
				agentExecutor.setID(key);
				ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(agentExecutor, 0, 0);
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, "[ PollerHighAvailabilityUtil ] Exception in one time poll : " + Util.getStackTrace(e));
		}
	}
}
