package com.calvodex.apminsight.framework.partition;

/**
 * One partition of the data named by lookupInfo: the time span it holds and the table that holds
 * it. As a query it names the span whose tables are wanted.
 */
public class PartitionInfo {
	private final String lookupInfo;
	private long startTime;
	private long endTime;
	private String partitionTable;
	
	public PartitionInfo(String lookupInfo) {
		this.lookupInfo = lookupInfo;
	}
	
	public String getLookupInfo() {
		return lookupInfo;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public String getPartitionTable() {
		return partitionTable;
	}
	
	public void setPartitionTable(String partitionTable) {
		this.partitionTable = partitionTable;
	}
}
