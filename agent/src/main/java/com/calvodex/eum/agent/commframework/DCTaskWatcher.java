package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps track of the data collection tasks that are running. A task running longer than the
 * AgentExecutor timeout is counted as long running; one still running after the cancel limit is
 * cancelled with an interrupt, and its monitor is rescheduled by the next config update. The
 * counts go into the poller's self-monitoring report.
 */
public class DCTaskWatcher {

	private static final String MODULE = "AGENT";

	private static final long WATCH_INTERVAL = TimeUnit.MINUTES.toMillis(1);

	private static final long LONG_RUNNING_THRESHOLD = TimeUnit.MINUTES.toMillis(10);

	private static final long CANCEL_THRESHOLD = TimeUnit.MINUTES.toMillis(30);

	private static final Map<ScheduledFuture, RunningTask> RUNNING_TASKS = new ConcurrentHashMap<>();

	private static final AtomicLong totalTaskCount = new AtomicLong();
	private static final AtomicLong cancelledTaskCount = new AtomicLong();
	private static final AtomicLong totalLongRunningTaskCount = new AtomicLong();
	private static final AtomicLong cancelledLongRunningTaskCount = new AtomicLong();

	private static class RunningTask {
		private final String mid;
		private final long startTime = System.currentTimeMillis();
		private volatile boolean longRunning = false;

		RunningTask(String mid) {
			this.mid = mid;
		}
	}

	/**
	 * Starts the periodic check on the communication scheduler.
	 */
	public static void schedule() throws Exception {
		ServerCommunicationService.getCommunicationScheduler().scheduleTask(new Runnable() {
			@Override
			public void run() {
				watch();
			}
		}, WATCH_INTERVAL, WATCH_INTERVAL);
	}

	/**
	 * A task whose future is not known yet (null) is not tracked.
	 */
	public static void onTaskStart(ScheduledFuture future, String mid) {
		totalTaskCount.incrementAndGet();
		if (future != null) {
			RUNNING_TASKS.put(future, new RunningTask(mid));
		}
	}

	public static void onTaskDone(ScheduledFuture future) {
		if (future == null) {
			return;
		}
		RunningTask task = RUNNING_TASKS.remove(future);
		if (task != null && future.isCancelled()) {
			cancelledTaskCount.incrementAndGet();
			if (task.longRunning) {
				cancelledLongRunningTaskCount.incrementAndGet();
			}
		}
	}

	public static DCTaskResult getStats() {
		long activeLongRunning = 0;
		for (RunningTask task : RUNNING_TASKS.values()) {
			if (task.longRunning) {
				activeLongRunning++;
			}
		}
		return new DCTaskResult(totalTaskCount.get(), RUNNING_TASKS.size(), cancelledTaskCount.get(), totalLongRunningTaskCount.get(), activeLongRunning,
				cancelledLongRunningTaskCount.get());
	}

	private static void watch() {
		try {
			long now = System.currentTimeMillis();
			for (Map.Entry<ScheduledFuture, RunningTask> entry : RUNNING_TASKS.entrySet()) {
				RunningTask task = entry.getValue();
				long runningTime = now - task.startTime;
				if (runningTime > LONG_RUNNING_THRESHOLD && !task.longRunning) {
					task.longRunning = true;
					totalLongRunningTaskCount.incrementAndGet();
					EUMLog.log(MODULE, "[ DCTaskWatcher ] " + task.mid + " running for " + TimeUnit.MILLISECONDS.toSeconds(runningTime) + " sec");
				}
				if (runningTime > CANCEL_THRESHOLD && !entry.getKey().isDone()) {
					EUMLog.log(MODULE, "[ DCTaskWatcher ] " + task.mid + " running for " + TimeUnit.MILLISECONDS.toSeconds(runningTime) + " sec. Cancelling the task");
					entry.getKey().cancel(true);
				}
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, "[ DCTaskWatcher ] Exception while watching tasks : " + Util.getStackTrace(e));
		}
	}
}
