/*
 * Sends one report of installation, startup and runtime measures to the server's /Agent endpoint
 * each time run is called. Nothing is sent unless METrackerUtil reports an agent id other than
 * "-1" and collection is enabled. Install and first-start times come from
 * conf/InstallTimeLog.properties and current-run times from METrackerUtil, along with heap use in
 * megabytes and the OS name. Any failure, including a missing properties file, is logged and the
 * report is skipped.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.metrack.util.METrackerUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class EUMMetrackDataPusher implements Runnable {

    @Override
    public void run() {
	EUMLog.log("METRACK", "EUMMetrackDataPusher :: Scheduler started :: Agent id :: " + METrackerUtil.getAgentId());
	if (!"-1".equals(METrackerUtil.getAgentId()) && METrackerUtil.getCollectMETrackData()) {
	    EUMLog.log("METRACK", "EUMMetrackDataPusher :: Going to push metrack data!");
	    FileInputStream fis = null;
	    try {
		Properties installTimeProps = new Properties();
		fis = new FileInputStream(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "InstallTimeLog.properties");
		installTimeProps.load(fis);

		// Uses the host, port and API key that initAllServer in the server manager copied into
		// Util.
		final String url = "https://" + Util.hostname + ":" + Util.portNo + "/Agent";
		URLConnector connector = new URLConnector(Util.setProperties(Util.apiKey), "AGENT", "METRACK", 2, 2);
		connector.setMethod("POST");
		StringBuilder params = new StringBuilder();
		params.append("method=metrackDataPush&");
		params.append("agentid=").append(METrackerUtil.getAgentId()).append("&");
		params.append("CollectionTime=").append(System.currentTimeMillis()).append("&");
		// Each time value goes through Util.parseLong with -1 as the fallback argument.
		params.append("InstallationStartTime=").append(Util.parseLong(installTimeProps.getProperty("InstallStartTime"), -1)).append("&");
		params.append("InstallationEndTime=").append(Util.parseLong(installTimeProps.getProperty("InstallEndTime"), -1)).append("&");
		params.append("AgentFirstStartedTime=").append(Util.parseLong(installTimeProps.getProperty("eumFirstStartupTime"), -1)).append("&");
		params.append("AgentFirstSuccessfullyStartedTime=").append(Util.parseLong(installTimeProps.getProperty("eumFirstStartupEndTime"), -1)).append("&");
		params.append("APMFirstConnectivityTime=").append(Util.parseLong(installTimeProps.getProperty("apmFirstConnectivityTime"), -1)).append("&");
		params.append("AgentStartedTime=").append(Util.parseLong("" + METrackerUtil.getAgentStartupTime(), -1)).append("&");
		params.append("AgentSuccessfullyStartedTime=").append(Util.parseLong("" + METrackerUtil.getAgentStartEndTime(), -1)).append("&");
		params.append("APMConnectivityTime=").append(Util.parseLong("" + METrackerUtil.getApmConnectivityTime(), -1)).append("&");
		params.append("MemoryConsumption=").append(getUsedMemory()).append("&");
		params.append("OSType=").append(getOSType());

		connector.send(url, params.toString());
	    } catch (Exception ex) {
		EUMLog.log("METRACK", "EUMMetrackDataPusher :: Exception in pushing METRACK data :: Message :: " + ex.getMessage());
		ex.printStackTrace();
	    } finally {
		if (fis != null) {
		    try {
			fis.close();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	} else {
	    EUMLog.log("METRACK", "EUMMetrackDataPusher :: Data not pushed to AppManager!");
	}
    }

    private String getUsedMemory() {
	// Stays "-1" if reading the heap figures throws.
	String usedMemory = "-1";
	try {
	    Runtime heap = Runtime.getRuntime();
	    long total = heap.totalMemory();
	    // Each figure is cut to whole MiB before subtracting: a total of 268435456 bytes gives
	    // 256, free of 100663296 gives 96, so used is 160.
	    total = total / (1024 * 1024);
	    long free = heap.freeMemory();
	    free = free / (1024 * 1024);
	    long used = total - free;
	    usedMemory = String.valueOf(used);
	} catch (Exception ex) {
	    EUMLog.log("METRACK", "EUMMetrackDataPusher :: Exception in getting memory data :: Message :: " + ex.getMessage());
	}
	return usedMemory;
    }

    private String getOSType() {
	return System.getProperty("os.name");
    }
}
