/*
 * Declares collection steps for events, tasks, task-chained events and sessions, each of which may
 * throw any exception.
 */
package com.calvodex.eum.vmware.metrics;

public interface MetricsCollector {

    public void collectEvents() throws Exception;

    public void collectTasks() throws Exception;

    public void collectTaskAndChainEvents() throws Exception;

    public void collectSessions() throws Exception;

}
