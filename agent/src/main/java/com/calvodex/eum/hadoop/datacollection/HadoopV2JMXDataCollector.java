package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Hadoop 2.x over JMX: HDFS from the NameNode, YARN from the ResourceManager (JobTracker keys).
 */
public class HadoopV2JMXDataCollector extends HadoopJMXAbstractDatacollector {

    // datanodes not yet matched with a live NodeManager
    ArrayList<String> nodeList = new ArrayList<String>();

    @Override
    public void getPerformanceData(Properties prop) {
        // HDFS first: it fills nodeList for the NodeManager table
        if (nnServer != null) {
            try {
                HashMap<String, String> nnInfo = getMBeanAttrValue(nnServer, HadoopConstants.mbean_dfs_stat_oname, HadoopConstants.v2_dfs_stat_attrs);
                Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "v2 DataNode Details");
                HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2DataNodeAttributes());
                HadoopUtil.addDataNodeRows(doc, tabularNode, nnInfo.remove("LiveNodes"), nnInfo.remove("DeadNodes"), nodeList);
                HadoopUtil.setAttributes(rootNode, nnInfo);
                HadoopUtil.setAttributes(rootNode, getMBeanAttrValue(nnServer, HadoopConstants.mbean_v2_blocks_stat_oname, HadoopConstants.v2_block_stat_attrs));
                HadoopUtil.setAttributes(rootNode, getMBeanAttrValue(nnServer, HadoopConstants.mbean_nnfsstate_oname, HadoopConstants.v2_dn_stats_attrs));
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Problem while collecting the HDFS Data from Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        if (jtServer != null) {
            try {
                HashMap<String, String> rmInfo = getMBeanAttrValue(jtServer, HadoopConstants.mbean_rm_stat_oname, new String[]{"LiveNodeManagers"});
                Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "NodeManager Details");
                HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2NodeManagerAttributes());
                HadoopUtil.addNodeManagerRows(doc, tabularNode, rmInfo.get("LiveNodeManagers"), nodeList);
                HadoopUtil.setAttributes(rootNode, getMBeanAttrValue(jtServer, HadoopConstants.mbean_nm_stat_oname, HadoopConstants.nm_stat_attrs));
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Problem while collecting the YARN Data from JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
