package com.calvodex.eum.hadoop.datacollection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * URLs, MBean names and attribute lists of the Hadoop daemons that the Hadoop data collectors read.
 * The same MBeans are served as JSON by the daemons' /jmx servlet and over JMX.
 */
public class HadoopConstants {

    public static final String jmx_url = "/jmx";

    // ResourceManager REST API: {"clusterMetrics":{...}}
    public static final String apps_url = "/ws/v1/cluster/metrics";

    // NameNode (1.x and 2.x)
    public static final String mbean_dfs_stat_oname = "Hadoop:service=NameNode,name=NameNodeInfo";
    public static final String mbean_nnfsstate_oname = "Hadoop:service=NameNode,name=FSNamesystemState";

    // NameNode 2.x
    public static final String mbean_v2_blocks_stat_oname = "Hadoop:service=NameNode,name=FSNamesystem";

    // ResourceManager (2.x)
    public static final String mbean_rm_stat_oname = "Hadoop:service=ResourceManager,name=RMNMInfo";
    public static final String mbean_nm_stat_oname = "Hadoop:service=ResourceManager,name=ClusterMetrics";

    // JobTracker (1.x)
    public static final String mbean_jt_info_oname = "Hadoop:service=JobTracker,name=JobTrackerInfo";

    // LiveNodes and DeadNodes are JSON texts that fill the DataNode table, the rest are root attributes
    public static final String[] v2_dfs_stat_attrs = {"Version", "Total", "Used", "Free", "NonDfsUsedSpace", "PercentUsed", "PercentRemaining",
        "BlockPoolUsedSpace", "PercentBlockPoolUsed", "TotalBlocks", "TotalFiles", "LiveNodes", "DeadNodes"};
    public static final String[] v1_dfs_stat_attrs = {"Version", "Total", "Used", "Free", "NonDfsUsedSpace", "PercentUsed", "PercentRemaining",
        "TotalBlocks", "TotalFiles", "LiveNodes", "DeadNodes"};

    public static final String[] v2_block_stat_attrs = {"BlocksTotal", "MissingBlocks", "CorruptBlocks", "UnderReplicatedBlocks",
        "PendingReplicationBlocks", "ScheduledReplicationBlocks", "PendingDeletionBlocks", "ExcessBlocks"};

    public static final String[] v2_dn_stats_attrs = {"FSState", "NumLiveDataNodes", "NumDeadDataNodes", "NumDecomLiveDataNodes",
        "NumDecomDeadDataNodes", "NumDecommissioningDataNodes", "NumStaleDataNodes"};
    public static final String[] v1_fs_state_attrs = {"FSState", "CapacityTotal", "CapacityUsed", "CapacityRemaining", "TotalLoad", "BlocksTotal",
        "FilesTotal", "PendingReplicationBlocks", "UnderReplicatedBlocks", "ScheduledReplicationBlocks"};

    public static final String[] nm_stat_attrs = {"NumActiveNMs", "NumDecommissionedNMs", "NumLostNMs", "NumUnhealthyNMs", "NumRebootedNMs"};

    public static final String[] app_stat_attrs = {"appsSubmitted", "appsCompleted", "appsPending", "appsRunning", "appsFailed", "appsKilled",
        "reservedMB", "availableMB", "allocatedMB", "totalMB", "containersAllocated", "containersReserved", "containersPending"};

    // SummaryJson holds these and a "slots" object, AliveNodesInfoJson and BlacklistedNodesInfoJson fill the TaskTracker table
    public static final String[] jt_info_attrs = {"SummaryJson", "AliveNodesInfoJson", "BlacklistedNodesInfoJson"};
    public static final String[] jt_summary_attrs = {"nodes", "alive", "blacklisted", "jobs"};
    public static final String[] jt_slot_attrs = {"map_slots", "map_slots_used", "reduce_slots", "reduce_slots_used"};

    /**
     * Header row of the DataNode table.
     */
    public static ArrayList<String> getV2DataNodeAttributes() {
        return new ArrayList<String>(Arrays.asList("DataNode", "State", "Capacity", "NonDFSUsed", "DFSUsed", "Remaining"));
    }

    /**
     * Header row of the NodeManager table.
     */
    public static ArrayList<String> getV2NodeManagerAttributes() {
        return new ArrayList<String>(Arrays.asList("HostName", "Rack", "State", "Version", "MemoryUsedPercent"));
    }

    /**
     * Header row of the TaskTracker table.
     */
    public static ArrayList<String> getV1TaskTrackerAttributes() {
        return new ArrayList<String>(Arrays.asList("HostName", "State", "Health", "LastSeen", "Failures", "MapSlots", "MapSlotsUsed", "ReduceSlots", "ReduceSlotsUsed"));
    }
}
