package com.calvodex.eum.kafka.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;

import javax.management.ObjectName;

/*
 * MBeans and attributes that KafkaEUMDataCollector reads from a Kafka broker's JMX.
 */
public class KafkaConstants {

	// Broker meters: the MBean's "Count" attribute is written to the root under the given name
	public static HashMap<ObjectName, String> hashCount = new HashMap<ObjectName, String>();

	// Broker gauges: the MBean's "Value" attribute is written to the root under the given name
	public static HashMap<ObjectName, String> hashValue = new HashMap<ObjectName, String>();

	public static String[] operatingSystem = { "AvailableProcessors", "SystemLoadAverage", "ProcessCpuLoad", "SystemCpuLoad", "ProcessCpuTime",
			"CommittedVirtualMemorySize", "FreePhysicalMemorySize", "TotalPhysicalMemorySize", "FreeSwapSpaceSize", "TotalSwapSpaceSize" };

	public static String[] Threading = { "ThreadCount", "PeakThreadCount", "DaemonThreadCount", "TotalStartedThreadCount" };

	public static String[] runTime = { "Uptime", "StartTime", "VmName", "VmVendor", "VmVersion" };

	// keys of the java.lang.management.MemoryUsage composite data
	public static String[] data = { "committed", "init", "max", "used" };

	public static String[] memories = { "HeapMemoryUsage", "NonHeapMemoryUsage" };

	static {
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=MessagesInPerSec", "MessagesInPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=BytesInPerSec", "BytesInPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=BytesOutPerSec", "BytesOutPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=BytesRejectedPerSec", "BytesRejectedPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=FailedProduceRequestsPerSec", "FailedProduceRequestsPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=FailedFetchRequestsPerSec", "FailedFetchRequestsPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=TotalProduceRequestsPerSec", "TotalProduceRequestsPerSec");
		put(hashCount, "kafka.server:type=BrokerTopicMetrics,name=TotalFetchRequestsPerSec", "TotalFetchRequestsPerSec");
		put(hashCount, "kafka.server:type=ReplicaManager,name=IsrExpandsPerSec", "IsrExpandsPerSec");
		put(hashCount, "kafka.server:type=ReplicaManager,name=IsrShrinksPerSec", "IsrShrinksPerSec");
		put(hashCount, "kafka.controller:type=ControllerStats,name=LeaderElectionRateAndTimeMs", "LeaderElectionRateAndTimeMs");
		put(hashCount, "kafka.controller:type=ControllerStats,name=UncleanLeaderElectionsPerSec", "UncleanLeaderElectionsPerSec");

		put(hashValue, "kafka.server:type=ReplicaManager,name=UnderReplicatedPartitions", "UnderReplicatedPartitions");
		put(hashValue, "kafka.server:type=ReplicaManager,name=PartitionCount", "PartitionCount");
		put(hashValue, "kafka.server:type=ReplicaManager,name=LeaderCount", "LeaderCount");
		put(hashValue, "kafka.server:type=ReplicaFetcherManager,name=MaxLag,clientId=Replica", "MaxLag");
		put(hashValue, "kafka.controller:type=KafkaController,name=ActiveControllerCount", "ActiveControllerCount");
		put(hashValue, "kafka.controller:type=KafkaController,name=OfflinePartitionsCount", "OfflinePartitionsCount");
	}

	private static void put(HashMap<ObjectName, String> map, String objectName, String attr) {
		try {
			map.put(new ObjectName(objectName), attr);
		} catch (Exception e) {
			EUMLog.log("Kafka Constants : Invalid ObjectName " + objectName + " Message =" + e.getMessage());
		}
	}
}
