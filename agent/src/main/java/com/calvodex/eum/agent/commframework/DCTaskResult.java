package com.calvodex.eum.agent.commframework;

/**
 * Counts of data collection tasks, as taken by DCTaskWatcher.getStats().
 */
public class DCTaskResult {

	private final long totalTaskCount;
	private final long activeTaskCount;
	private final long cancelledTaskCount;
	private final long totalLongRunningTaskCount;
	private final long activeLongRunningTaskCount;
	private final long cancelledLongRunningTaskCount;

	DCTaskResult(long totalTaskCount, long activeTaskCount, long cancelledTaskCount, long totalLongRunningTaskCount, long activeLongRunningTaskCount, long cancelledLongRunningTaskCount) {
		this.totalTaskCount = totalTaskCount;
		this.activeTaskCount = activeTaskCount;
		this.cancelledTaskCount = cancelledTaskCount;
		this.totalLongRunningTaskCount = totalLongRunningTaskCount;
		this.activeLongRunningTaskCount = activeLongRunningTaskCount;
		this.cancelledLongRunningTaskCount = cancelledLongRunningTaskCount;
	}

	public long getTotalTaskCount() {
		return totalTaskCount;
	}

	public long getActiveTaskCount() {
		return activeTaskCount;
	}

	public long getCancelledTaskCount() {
		return cancelledTaskCount;
	}

	public long getTotalLongRunningTaskCount() {
		return totalLongRunningTaskCount;
	}

	public long getActiveLongRunningTaskCount() {
		return activeLongRunningTaskCount;
	}

	public long getCancelledLongRunningTaskCount() {
		return cancelledLongRunningTaskCount;
	}
}
