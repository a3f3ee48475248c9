package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hadoop 1.x through the daemons' /jmx servlet: HDFS from the NameNode, MapReduce from the
 * JobTracker.
 */
public class HadoopV1RestDataCollector extends HadoopRestAbstractDatacollector {

    protected Document doc;
    protected Element rootNode;

    public HashMap startDatacollection(Properties prop) {
        try {
            doc = HadoopUtil.getDocument();
            rootNode = HadoopUtil.addRootNode(doc);

            EUMLog.log("DEBUG", "HadoopV1RestDataCollector: Datacollection started for Hadoop : NameNode ==> " + prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));

            // connects to namenode and jobtracker; a non-empty result holds the error of the check
            Properties p = CheckAuthentication(prop);
            if (p != null && !p.isEmpty()) {
                rootNode.setAttribute("script_availability", p.getProperty("script_availability"));
                rootNode.setAttribute("script_message", p.getProperty("script_message"));
                rootNode.setAttribute("custom_dc_error_message", p.getProperty("custom_dc_error_message"));
                rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
            } else {
                getPerformanceData(prop);
                rootNode.setAttribute("script_availability", "0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnection();
        }
        HashMap hm = new HashMap();
        hm.put("xmlResponse", HadoopUtil.getDocumentInXml(doc));

        EUMLog.log("DEBUG", "HadoopV1RestDataCollector: Datacollection ended for Hadoop : NameNode ==> " + prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));
        return hm;
    }

    @Override
    public void getPerformanceData(Properties prop) {
        if (nnConn != null) {
            try {
                JSONObject json = getResponse(nnConn);
                if (json != null) {
                    HashMap<String, String> nnInfo = getMBeanAttrValue(getMBean(json, HadoopConstants.mbean_dfs_stat_oname), HadoopConstants.v1_dfs_stat_attrs);
                    Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "v1 DataNode Details");
                    HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2DataNodeAttributes());
                    HadoopUtil.addDataNodeRows(doc, tabularNode, nnInfo.remove("LiveNodes"), nnInfo.remove("DeadNodes"), null);
                    HadoopUtil.setAttributes(rootNode, nnInfo);
                    HadoopUtil.setAttributes(rootNode, getMBeanAttrValue(getMBean(json, HadoopConstants.mbean_nnfsstate_oname), HadoopConstants.v1_fs_state_attrs));
                }
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopV1RestDataCollector: Problem while collecting the HDFS Data from Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        if (jtConn != null && prop.get("JobTrackerHost") != null && !prop.getProperty("JobTrackerHost").isEmpty()) {
            try {
                JSONObject json = getResponse(jtConn);
                if (json != null) {
                    HashMap<String, String> jtInfo = getMBeanAttrValue(getMBean(json, HadoopConstants.mbean_jt_info_oname), HadoopConstants.jt_info_attrs);
                    HadoopUtil.setAttributes(rootNode, HadoopUtil.getJobTrackerSummary(jtInfo.get("SummaryJson")));
                    Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "TaskTracker Details");
                    HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV1TaskTrackerAttributes());
                    HadoopUtil.addTaskTrackerRows(doc, tabularNode, jtInfo.get("AliveNodesInfoJson"), jtInfo.get("BlacklistedNodesInfoJson"));
                }
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopV1RestDataCollector: Problem while collecting the MapReduce Data from JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * The bean of the given name in a /jmx response; an empty object when it is not there.
     */
    private JSONObject getMBean(JSONObject json, String name) {
        JSONArray beans = json.getJSONArray("beans");
        for (int i = 0; i < beans.length(); i++) {
            JSONObject mbean = beans.getJSONObject(i);
            if (mbean.optString("name").equalsIgnoreCase(name)) {
                return mbean;
            }
        }
        return new JSONObject();
    }
}
