/*
 * Wraps one ScheduledThreadPoolExecutor that runs Runnable tasks once or repeatedly on millisecond
 * timings, and logs each scheduling request. scheduleTask chooses a one-shot, fixed-delay or
 * fixed-rate schedule from the interval and type. When the task is an AgentExecutor, it is handed
 * its own future, which is null when scheduling failed. shutDownAllThreads stops new submissions,
 * and waitingTaskAfterShutdDown can then force the pool to stop and return the tasks that never
 * started. resizePool can only grow the core thread count.
 */
package com.calvodex.eum.agent.schedulingframework;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduleManager {

    /**
     * These match the literal values 1 and 2 tested in scheduleTask; any other type with a
     * positive interval schedules nothing and yields null.
     */
    public static final int SCHEDULE_FIXED_DELAY = 1;
    public static final int SCHEDULE_FIXED_RATE = 2;

    private ScheduledThreadPoolExecutor corePool;

    private ArrayList objectList = new ArrayList();

    String module = "SCHEDULER";
    boolean shutdown = false;

    Thread t = null;

    public ScheduleManager(final int corePoolSize, final boolean timeoutNeeded) {
        corePool = new ScheduledThreadPoolExecutor(corePoolSize);
        EUMLog.log("AGENT", "[ ScheduleManager ] [ New ScheduleManager with Thread Pool Size : " + corePoolSize + " initialized]");
    }

    public ScheduleManager(final int corePoolSize) {
        this.corePool = new ScheduledThreadPoolExecutor(corePoolSize);
        EUMLog.log(this.module, "[ ScheduleManager ] [ New ScheduleManager with Thread Pool Size : " + corePoolSize + " initialized]");
    }

    /**
     * Reports the executor's approximate number of threads busy running a task right now, not how
     * many tasks are queued or scheduled.
     */
    public long getTaskCount() {
        return this.corePool.getActiveCount();
    }

    public ScheduledFuture scheduleTask(final Object obj, final long initialDelay, final long interval) throws Exception {
        // Defaults to fixed-delay scheduling.
        return this.scheduleTask(obj, initialDelay, interval, 1);
    }

    public ScheduledFuture scheduleTask(final Object obj, final long initialDelay, final long interval, final int scheduleType) throws Exception {
        ScheduledFuture schtask = null;
        try {
            EUMLog.log("AGENT", "[ ScheduleManager ] [ Task : " + obj.getClass().getSimpleName() + " - Delay : " + initialDelay + "ms - Int : " + interval + "ms ] ");
            // An interval of zero or less means the task runs once: for example, delay 500 with
            // interval 0 runs it a single time after 500 ms.
            if (interval > 0L) {
                if (scheduleType == 1) {
                    // The cast throws ClassCastException for an object that is not Runnable; it is
                    // not caught here and leaves the method after the finally block. With fixed
                    // delay, the next run starts interval ms after the previous run ends.
                    schtask = this.corePool.scheduleWithFixedDelay((Runnable)obj, initialDelay, interval, TimeUnit.MILLISECONDS);
                }
                else if (scheduleType == 2) {
                    // With fixed rate, runs are aimed at initialDelay, initialDelay + interval,
                    // initialDelay + 2 × interval and so on, regardless of how long each run
                    // takes.
                    schtask = this.corePool.scheduleAtFixedRate((Runnable)obj, initialDelay, interval, TimeUnit.MILLISECONDS);
                }
            }
            else {
                schtask = this.corePool.schedule((Runnable)obj, initialDelay, TimeUnit.MILLISECONDS);
            }
        }
        catch (RejectedExecutionException e) {
            EUMLog.log("AGENT", "[ ScheduleManager ] [ Task : " + obj.getClass().getSimpleName() + " - Delay : " + initialDelay + "ms - Int : " + interval + "ms ] [ Problem in scheduling ] " + e.getMessage());
            e.printStackTrace();
            return schtask;
        }
        finally {
            // Runs on success, on rejection and on any other exception, so an AgentExecutor is
            // always told its future, which is null when nothing was scheduled.
            if (obj instanceof AgentExecutor) {
                final AgentExecutor ae = (AgentExecutor)obj;
                ae.setFuture(schtask);
            }
        }
        return schtask;
    }

    public void shutDownAllThreads() throws Exception {
        EUMLog.log(this.module, "[ ScheduleManager ] [ Shut down Threads.. ] ");
        this.shutdown = true;
        // Stops new submissions without waiting for running tasks; later scheduleTask calls are
        // rejected and return null.
        this.corePool.shutdown();
        EUMLog.log(this.module, "[ ScheduleManager ] [ Shut down Threads.. ] [ FINISHED] ");
    }

    public List<Runnable> waitingTaskAfterShutdDown() throws Exception {
        // Interrupts running tasks and returns those that had not started; this also shuts the
        // pool down if shutDownAllThreads was not called first.
        return this.corePool.shutdownNow();
    }

    public void purgeScheduler() {
        // Removes cancelled futures from the work queue so they are not held until their due time.
        this.corePool.purge();
    }

    /**
     * Resizes the scheduler's core pool size if the requested size is greater than the current size.
     *
     * @param newPoolSize target core pool size
     * @return true if resize was applied; false when not greater than current size (skipped)
     */
    public boolean resizePool(int newPoolSize) {
        int currentPoolSize = corePool.getCorePoolSize();
        // For example, with a current size of 4, a request of 8 raises the size and returns true,
        // while 4 or 2 leaves it unchanged and returns false. A scheduled pool gains threads only
        // through its core size.
        if (newPoolSize > currentPoolSize) {
            corePool.setCorePoolSize(newPoolSize);
            EUMLog.log(module, "[ ScheduleManager ] [ Thread Pool Size increased from " + currentPoolSize + " to " + newPoolSize + " ]");
            return true;
        } else {
            EUMLog.log(module, "[ ScheduleManager ] [ resizePool skipped — requested pool size " + newPoolSize + " is not greater than current core pool size " + currentPoolSize + " ]");
            return false;
        }
    }
}
