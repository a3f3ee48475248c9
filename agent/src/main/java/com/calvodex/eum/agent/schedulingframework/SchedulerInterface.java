package com.calvodex.eum.agent.schedulingframework;

/**
 * A task run by a ScheduleManager that reports its own timing and state.
 */
public interface SchedulerInterface {

    public long getStartTime();

    public long getEndTime();

    public long getTimeout();

    public boolean isCompleted();

    public int getStatus();

    public void shutDown();

    public Thread getRunningThread();
}
