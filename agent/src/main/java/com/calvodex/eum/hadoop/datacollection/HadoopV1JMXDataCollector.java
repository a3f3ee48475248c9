package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Hadoop 1.x over JMX: HDFS from the NameNode, MapReduce from the JobTracker.
 */
public class HadoopV1JMXDataCollector extends HadoopJMXAbstractDatacollector {

    @Override
    public void getPerformanceData(Properties prop) {
        if (nnServer != null) {
            try {
                HashMap<String, String> nnInfo = getMBeanAttrValue(nnServer, HadoopConstants.mbean_dfs_stat_oname, HadoopConstants.v1_dfs_stat_attrs);
                Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "v1 DataNode Details");
                HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2DataNodeAttributes());
                HadoopUtil.addDataNodeRows(doc, tabularNode, nnInfo.remove("LiveNodes"), nnInfo.remove("DeadNodes"), null);
                HadoopUtil.setAttributes(rootNode, nnInfo);
                HadoopUtil.setAttributes(rootNode, getMBeanAttrValue(nnServer, HadoopConstants.mbean_nnfsstate_oname, HadoopConstants.v1_fs_state_attrs));
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while collecting the HDFS Data from Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        if (jtServer != null) {
            try {
                HashMap<String, String> jtInfo = getMBeanAttrValue(jtServer, HadoopConstants.mbean_jt_info_oname, HadoopConstants.jt_info_attrs);
                HadoopUtil.setAttributes(rootNode, HadoopUtil.getJobTrackerSummary(jtInfo.get("SummaryJson")));
                Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "TaskTracker Details");
                HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV1TaskTrackerAttributes());
                HadoopUtil.addTaskTrackerRows(doc, tabularNode, jtInfo.get("AliveNodesInfoJson"), jtInfo.get("BlacklistedNodesInfoJson"));
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopV1JMXDataCollector: Problem while collecting the MapReduce Data from JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
