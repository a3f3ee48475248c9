package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

/**
 * Stops the scheduled data collection of one monitor; scheduled by AgentExecutor when the first
 * (discovery) poll of a monitor finds it down.
 */
public class TaskSuspender implements Runnable {

	private final String mid;

	public TaskSuspender(String mid) {
		this.mid = mid;
	}

	@Override
	public void run() {
		try {
			boolean status = ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(mid);
			EUMLog.log("AGENT", mid + " TaskSuspender : task suspended : " + status);
		} catch (Exception e) {
			EUMLog.log("AGENT", mid + " TaskSuspender : exception while suspending task : " + e.getMessage());
		}
	}
}
