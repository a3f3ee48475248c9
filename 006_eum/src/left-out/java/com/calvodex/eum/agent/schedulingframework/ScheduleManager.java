package com.calvodex.eum.agent.schedulingframework;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ScheduleManager manages tasks. Using ScheduleManager Tasks can be scheduled
 * at fixed intervals with repetition or without any repetition.
 * 
 */
public class ScheduleManager {
  /**
   * These are the schedule types scheduleTask accepts. Any other value with a positive interval
   * schedules nothing and returns null.
   */
  public static final int SCHEDULE_FIXED_DELAY = 1;
  public static final int SCHEDULE_FIXED_RATE = 2;
  private ScheduledThreadPoolExecutor corePool;
  private ArrayList objectList = new ArrayList();
  String module = "SCHEDULER";
  boolean shutdown = false;
  Thread t = null;
  public ScheduleManager(int corePoolSize,boolean timeoutNeeded) {
    corePool = new ScheduledThreadPoolExecutor(corePoolSize);
    EUMLog.log("AGENT", "[ ScheduleManager ] [ New ScheduleManager with Thread Pool Size : " + corePoolSize + " initialized]");
  }
  public ScheduleManager(int corePoolSize) {
    corePool = new ScheduledThreadPoolExecutor(corePoolSize);
    EUMLog.log(module,"[ ScheduleManager ] [ New ScheduleManager with Thread Pool Size : " + corePoolSize + " initialized]");
  }
  /**
   * @return the number of active objects currently executing
   */
  public long getTaskCount() {
    // This counts threads currently running a task, not tasks waiting in the queue. The executor
    // reports it only as an approximation.
    return corePool.getActiveCount();
  }
  /***
   * Schedules obj for execution with interval after initial delay
   * :: Default is SCHEDULE_FIXED_DELAY :: The next execution begins after the termination of previous execution
   * i.e Next execution time=end time of current execution
   */
  public ScheduledFuture scheduleTask(Object obj, long initialDelay, long interval) throws Exception {
	return scheduleTask(obj, initialDelay, interval, SCHEDULE_FIXED_DELAY);
  }
  /***
   * Schedules obj for execution with interval after initial delay
   * :: SCHEDULE_FIXED_DELAY :: The next execution begins after the termination of previous execution
   * i.e Next execution time=end time of current execution
   * :: SCHEDULE_FIXED_RATE :: The next execution(execution rate, interval) begins when previous job starts execution and not dependent on end time of previous execution
   * i.e execution rate, interval is fixed
   * A non-positive interval runs obj once after the initial delay.
   */
  @SuppressWarnings("unchecked")
  public ScheduledFuture scheduleTask(Object obj, long initialDelay, long interval, int scheduleType) throws Exception{
	ScheduledFuture schtask = null;
    try {
    	// obj must be a Runnable. Otherwise the cast throws ClassCastException, which is not
    	// caught here and reaches the caller.
    	EUMLog.log("AGENT", "[ ScheduleManager ] [ Task : " + obj.getClass().getSimpleName() + " - Delay : " + initialDelay + "ms - Int : " + interval + "ms ] ");
	      if(interval > 0) {
	    	  if(scheduleType == SCHEDULE_FIXED_DELAY)
	    		  schtask = corePool.scheduleWithFixedDelay((Runnable) obj, initialDelay, interval, TimeUnit.MILLISECONDS);
	    	  else if(scheduleType == SCHEDULE_FIXED_RATE)
	    		  schtask = corePool.scheduleAtFixedRate((Runnable) obj, initialDelay, interval, TimeUnit.MILLISECONDS);
	      } else {
	    	  schtask = corePool.schedule((Runnable) obj, initialDelay, TimeUnit.MILLISECONDS);
	      }
	} catch (RejectedExecutionException e) {
		EUMLog.log("AGENT", "[ ScheduleManager ] [ Task : " + obj.getClass().getSimpleName() + " - Delay : " + initialDelay + "ms - Int : " + interval + "ms ] [ Problem in scheduling ] " + e.getMessage());
	      e.printStackTrace();
	}
    // This is null when the task was rejected, for example after shutdown, or when the schedule
    // type was unknown. Callers must check it before cancelling.
    return schtask;
  }
  /**
   * Starts an orderly shut down of the pool; already submitted tasks may still
   * run but no new tasks are accepted
   */
  public void shutDownAllThreads() throws Exception {
	EUMLog.log(module, "[ ScheduleManager ] [ Shut down Threads.. ] ");
	shutdown = true;
    corePool.shutdown();
    EUMLog.log(module,"[ ScheduleManager ] [ Shut down Threads.. ] [ FINISHED] ");
  }
  /**
   * Shuts the pool down immediately and returns the tasks that were still
   * waiting to run
   */
  public List<Runnable> waitingTaskAfterShutdDown() throws Exception {
	  // Interrupts running tasks and empties the queue. The returned list holds the tasks that
	  // never started.
	  return corePool.shutdownNow();
  }
  /**
   * Removes all tasks that may have been canceled
   */
  public void purgeScheduler() {
	// Without this, cancelled tasks stay in the queue until their delay expires.
	corePool.purge();
  }
}
