package com.calvodex.eum.agent.metrack.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Install and usage figures that EUMMetrackDataPusher sends to the APM server: the agent id the
 * server gave, whether the server wants the figures, start and connectivity times. First-time
 * figures are kept in conf/InstallTimeLog.properties.
 */
public class METrackerUtil {

	private static final String MODULE = "METRACK";

	private static final String INSTALL_TIME_LOG_FILE = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "InstallTimeLog.properties";

	private static final String METRACKER_PROPERTIES_FILE = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "MEtracker.properties";

	private static String agentId = "-1";

	private static boolean collectMETrackData = false;

	private static Long apmConnectivityTime = null;

	/**
	 * Nothing in the agent records when its start completed, so this stays unset and is sent as
	 * -1.
	 */
	private static Long agentStartEndTime = null;

	public static String getAgentId() {
		return agentId;
	}

	public static void setAgentId(String id) {
		agentId = id;
	}

	public static boolean getCollectMETrackData() {
		return collectMETrackData;
	}

	public static void setCollectMETrackData(boolean collect) {
		collectMETrackData = collect;
	}

	public static Long getApmConnectivityTime() {
		return apmConnectivityTime;
	}

	public static void setApmConnectivityTime(long time) {
		apmConnectivityTime = time;
	}

	/**
	 * Start time of this agent process.
	 */
	public static Long getAgentStartupTime() {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	public static Long getAgentStartEndTime() {
		return agentStartEndTime;
	}

	/**
	 * Writes key=value into InstallTimeLog.properties; with onlyFirstTime an existing value is
	 * kept.
	 */
	public static synchronized void updateFirstStartupDetails(String key, String value, boolean onlyFirstTime) {
		try {
			Properties props = load(INSTALL_TIME_LOG_FILE);
			if (onlyFirstTime && props.containsKey(key)) {
				return;
			}
			props.setProperty(key, value);
			store(props, INSTALL_TIME_LOG_FILE);
		} catch (Exception e) {
			EUMLog.log(MODULE, "METrackerUtil :: Exception while updating " + key + " :: " + e.getMessage());
		}
	}

	/**
	 * Takes the meTrackerKey attribute of the APM server's response and keeps it in
	 * MEtracker.properties.
	 */
	public static synchronized void parseResponseForMetrackerKey(String response) {
		try {
			ArrayList nodes = XMLParser.parse(response);
			if (nodes == null || nodes.isEmpty()) {
				return;
			}
			Hashtable props = (Hashtable) ((HashMap) nodes.get(0)).get("properties");
			if (props != null && props.containsKey("meTrackerKey")) {
				Properties metrackerProps = load(METRACKER_PROPERTIES_FILE);
				metrackerProps.setProperty("meTrackerKey", "" + props.get("meTrackerKey"));
				store(metrackerProps, METRACKER_PROPERTIES_FILE);
				EUMLog.log(MODULE, "METrackerUtil :: meTrackerKey updated");
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, "METrackerUtil :: Exception while parsing response for meTrackerKey :: " + e.getMessage());
		}
	}

	private static Properties load(String file) throws Exception {
		Properties props = new Properties();
		if (new File(file).exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private static void store(Properties props, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}
}
