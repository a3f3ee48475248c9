/*
 * Declares what PartitionHandler needs from a partitioning strategy: parameters, current
 * partition, creating and swapping partitions, table names and the row count.
 */
package com.calvodex.apminsight.framework.partition;

public interface Partitioner {
	public PartitionParams getPartitionParams();
	public void swapPartition();
	public PartitionInfo getAvailablePartition();
	public PartitionInfo createPartition(PartitionInfo partitionInfo);
	public String[] getPartitionTables(PartitionInfo partitionInfo, Object context);
	public String[] getPartitionTables(String lookupInfo, Object context);
	public int getRowCount();
}
