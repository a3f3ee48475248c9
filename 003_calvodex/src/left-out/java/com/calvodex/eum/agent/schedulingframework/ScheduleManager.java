/*
 * Wraps a ScheduledThreadPoolExecutor so callers can run Runnable tasks after a millisecond delay,
 * either once or repeatedly. Both constructors build the pool from the given core size.
 * scheduleTask casts the passed object to Runnable and submits it. shutDownAllThreads stops new
 * submissions, and waitingTaskAfterShutdDown halts the pool and hands back unstarted tasks.
 */
package com.calvodex.eum.agent.schedulingframework;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduleManager 
{

	private ScheduledThreadPoolExecutor corePool;
	private ArrayList objectList = new ArrayList();

	String module = "SCHEDULER";
	boolean shutdown = false;
	Thread t = null;

	public ScheduleManager(int corePoolSize, boolean timeoutNeeded) 
	{
	 	corePool = new ScheduledThreadPoolExecutor(corePoolSize);
		EUMLog.log(module, "[ ScheduleManager ] [ New ScheduleManager with Thread Pool Size : " + corePoolSize + " initialized]");

	}

	public ScheduleManager(int corePoolSize) 
	{
		corePool = new ScheduledThreadPoolExecutor(corePoolSize);
		EUMLog.log(module, "[ ScheduleManager ] [ New ScheduleManager with Thread Pool Size : " + corePoolSize + " initialized]");
	}

	/**
	 * An interval of zero or less runs the task once; a positive interval repeats it, timing each
	 * gap from the end of one run. A rejection, such as after shutdown, is logged and swallowed,
	 * but a non-Runnable obj throws ClassCastException uncaught.
	 */
	public void scheduleTask(Object obj, long initialDelay, long interval) throws Exception 
	{
		try 
		{
			EUMLog.log("AGENT", "[ ScheduleManager ] [Scheduling the new  Task ] ");
			if (interval > 0)
				this.corePool.scheduleWithFixedDelay((Runnable) obj, initialDelay, interval, TimeUnit.MILLISECONDS);
			else
				this.corePool.schedule((Runnable) obj, initialDelay, TimeUnit.MILLISECONDS);
		} 
		catch (RejectedExecutionException e)
		{
			EUMLog.log("AGENT", "[ ScheduleManager ] [ Problem in scheduling ] "+e.getMessage());
			e.printStackTrace();
		}
	}

	public void shutDownAllThreads() throws Exception 
	{
		EUMLog.log(module, "[ ScheduleManager ] [ Shut down Threads.. ] ");
		shutdown = true;
		corePool.shutdown();
		EUMLog.log(module, "[ ScheduleManager ] [ Shut down Threads.. ] [ FINISHED] ");
	}

	/**
	 * shutdownNow tries to interrupt running tasks and returns those still queued.
	 */
	public List<Runnable> waitingTaskAfterShutdDown() throws Exception 
	{
		return this.corePool.shutdownNow();
	}
}
