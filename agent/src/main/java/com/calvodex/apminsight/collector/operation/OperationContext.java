package com.calvodex.apminsight.collector.operation;

/**
 * What a report says about itself besides its data: the agent instance that sent it and the time
 * span it covers.
 */
public class OperationContext {

    private final long reportStartTime;
    private final long reportEndTime;
    private final long instanceId;

    public OperationContext(long reportStartTime, long reportEndTime, long instanceId) {
	this.reportStartTime = reportStartTime;
	this.reportEndTime = reportEndTime;
	this.instanceId = instanceId;
    }

    public long getReportStartTime() {
	return reportStartTime;
    }

    public long getReportEndTime() {
	return reportEndTime;
    }

    public long getInstanceId() {
	return instanceId;
    }
}
