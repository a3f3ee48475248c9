package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.network.datacollection.NetUtils;
import com.calvodex.eum.network.datacollection.RestoreConfigData;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

/**
 * The network plugin module (OPMSERVER): on start it restores the network-management server's
 * configuration, starts its database and server, and from then on the plugin's tasks run on the
 * network scheduler. getIsStarted tells whether that server is running; isStarted whether this
 * module has started.
 */
public class MEOpmanagerController implements ServerInterface {

	private static final String MODULE = "NETWORK";
	// one thread each for NetworkDataSender, UploadConfigData and IDUpdator
	private static final int NETWORK_SCHEDULER_POOL_SIZE = 3;

	private static ScheduleManager networkScheduler = null;
	private static boolean isStarted = false;

	private boolean moduleStarted = false;

	public static synchronized ScheduleManager getNetworkScheduler() {
		if (networkScheduler == null) {
			networkScheduler = new ScheduleManager(NETWORK_SCHEDULER_POOL_SIZE);
		}
		return networkScheduler;
	}

	public static boolean getIsStarted() {
		return isStarted;
	}

	public static void setIsStarted(boolean started) {
		isStarted = started;
	}

	@Override
	public void startServer(String[] args) throws Exception {
		EUMLog.log(MODULE, "[ MEOpmanagerController ] Network module starting");
		ObjectHolder.pollerStatus.put("OPM_STARTING", String.valueOf(System.currentTimeMillis()));
		try {
			// restores the backup, starts the database and the server, and schedules the sender
			new RestoreConfigData().run();
		} finally {
			ObjectHolder.pollerStatus.remove("OPM_STARTING");
			ObjectHolder.pollerStatus.put("OPM", String.valueOf(isStarted));
		}
		moduleStarted = true;
		EUMLog.log(MODULE, "[ MEOpmanagerController ] Network module started, network server running : " + isStarted);
	}

	@Override
	public boolean isStarted() {
		return moduleStarted;
	}

	@Override
	public void shutDown() {
		try {
			EUMLog.log(MODULE, "[ MEOpmanagerController ] Network module shutting down");
			synchronized (MEOpmanagerController.class) {
				if (networkScheduler != null) {
					networkScheduler.shutDownAllThreads();
					networkScheduler = null;
				}
			}
			if (isStarted) {
				NetUtils.stopOpManager();
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
		}
		ObjectHolder.pollerStatus.put("OPM", String.valueOf(isStarted));
		moduleStarted = false;
	}
}
