/*
 * Collects health and capacity metrics from a Hadoop 2 NameNode and resource manager over REST and
 * builds them into one XML document, which is returned under the key "xmlResponse".
 * startDatacollection creates the document, checks authentication, then calls getPerformanceData,
 * which runs getHDFSData, getYARNData and getApplicationsData in that order. Each of them reads
 * the JSON "beans" array or cluster metrics and writes scalar values as root attributes or
 * per-node rows into tabular nodes. The collector shares doc, rootNode and nodeList across these
 * calls, and getHDFSData must run before getYARNData because the YARN table relies on the datanode
 * hosts that getHDFSData records.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HadoopV2RestDataCollector extends HadoopRestAbstractDatacollector {

    /**
     * Created afresh on each startDatacollection call; every helper below writes into this
     * document, so they must not run before it exists.
     */
    protected Document doc;
    /**
     * Scalar metrics from every MBean land here as attributes, so two MBeans yielding the same
     * attribute name leave only the value written last.
     */
    protected Element rootNode;
    /**
     * Host names of live and dead datanodes seen by getHDFSData; getYARNData removes those that
     * report a live NodeManager and lists the rest as dead.
     */
    ArrayList nodeList = new ArrayList();


    /**
     * Always returns a map with the XML, even after a failure, because any exception is only
     * printed and the document built so far is still serialized.
     */
    public HashMap startDatacollection(Properties prop) {
        try {
            doc = HadoopUtil.getDocument();

            // adds root node
            rootNode = HadoopUtil.addRootNode(doc);

            EUMLog.log("DEBUG", "HadoopV2RESTDataCollector: Datacollection started for Hadoop : NameNode ==> " + prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));

            // check authentication, connect to namenode and jobtracker
            Properties p = CheckAuthentication(prop);

            // A non-empty result from the authentication check is treated as a failure report: its
            // four values are copied onto the root and no metrics are collected.
            if (p != null && !p.isEmpty()) {
                rootNode.setAttribute("script_availability", p.getProperty("script_availability"));
                rootNode.setAttribute("script_message", p.getProperty("script_message"));
                rootNode.setAttribute("custom_dc_error_message", p.getProperty("custom_dc_error_message"));
                rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
            } else {
                // get performance data
                getPerformanceData(prop);

                // Availability "0" is set only on the path where metrics were gathered, after
                // getPerformanceData returns; a failure inside it is logged there and does not
                // change this value.
                rootNode.setAttribute("script_availability","0");
            }
        } catch (Exception e) {
            // Swallowed here so the finally block still closes connections and the partial XML is
            // still returned.
            e.printStackTrace();
        } finally {
            // close connection
            closeConnection();
        }
        // Built after the finally block, so a document is serialized whether or not collection
        // succeeded.
        HashMap hm = new HashMap();

        // get result XML
        hm.put("xmlResponse", HadoopUtil.getDocumentInXml(doc));

        EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Datacollection ended for Hadoop : NameNode ==> " + prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));

        return hm;
    }

    /**
     * Collects the metrics from the NameNode and JobTracker connections
     */
    @Override
    public void getPerformanceData(Properties prop) {
        // nnConn and jtConn are not declared in this class, so they come from the superclass and
        // are expected to be opened by the authentication check; a null connection skips that
        // whole section.
        if (nnConn != null) {
            getHDFSData(prop);
        }

        // Both YARN sections need an open connection and a non-empty JobTrackerHost;
        // getApplicationsData opens its own connection, separate from jtConn.
        if (jtConn != null && prop.get("JobTrackerHost") != null && !prop.getProperty("JobTrackerHost").isEmpty()) {
            getYARNData(prop);
            getApplicationsData(prop);
        }
    }

    /**
     * Scans the NameNode JMX beans and handles three MBean names, each in its own try block so a
     * bad attribute in one check does not skip the others for the same bean.
     */
    private void getHDFSData(Properties prop) {
        JSONObject json = null;
        try {
            // get response from namenode url
            json = getResponse(nnConn);

            if (json != null) {
                JSONArray jsonary = json.getJSONArray("beans");

                // loops all the elements inside the mbean
                for (int i = 0; i < jsonary.length(); i++) {
                    JSONObject MBean = jsonary.getJSONObject(i);
                    try {
                        // For the DFS statistics bean, LiveNodes and DeadNodes become rows of a
                        // datanode table; every other attribute becomes a root attribute.
                        if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_dfs_stat_oname)) {
                            // get values from the MBean for given key attributes
                            HashMap<String, String> dfsData = getMBeanAttrValue(MBean, HadoopConstants.v2_dfs_stat_attrs);
                            Iterator it = dfsData.keySet().iterator();

                            //adding tabular node in the XML
                            Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "v2 DataNode Details");

                            // The first row written is the header, so data rows follow in the
                            // order live and dead nodes are iterated.
                            HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2DataNodeAttributes());

                            while (it.hasNext()) {
                                String attrName = it.next().toString();

                                if (attrName.equals("LiveNodes")) {
                                    // The LiveNodes value arrives as a JSON text keyed by datanode
                                    // name, so it is parsed into an object before its keys are
                                    // walked.
                                    JSONObject LiveNodes = new JSONObject(dfsData.get(attrName).toString());

                                    for (Iterator<String> keys = LiveNodes.keys(); keys.hasNext(); ) {
                                        String key = keys.next();
                                        ArrayList<String> data = new ArrayList<String>();
                                        data.add(key);
                                        // Recorded so getYARNData can later tell which datanodes
                                        // have no live NodeManager.
                                        nodeList.add(key);
                                        JSONObject DNDetails = LiveNodes.getJSONObject(key);
                                        String state = null;

                                        // Maps the admin state to a display state; any other state
                                        // leaves the state cell null.
                                        if (DNDetails.getString("adminState").equalsIgnoreCase("In Service")) {
                                            state = "Live";
                                        } else if (DNDetails.getString("adminState").equalsIgnoreCase("Decommission In Progress")) {
                                            state = "Decommission In Progress";
                                        } else if (DNDetails.getString("adminState").equalsIgnoreCase("Decommissioned")) {
                                            state = "Live - Decommissioned";
                                        }

                                        data.add(state);
                                        // Capacity, non-DFS used, used and remaining are copied as
                                        // their JSON text, with no unit conversion.
                                        data.add(DNDetails.get("capacity").toString());
                                        data.add(DNDetails.get("nonDfsUsedSpace").toString());
                                        data.add(DNDetails.get("usedSpace").toString());
                                        data.add(DNDetails.get("remaining").toString());

                                        HadoopUtil.addRowToTableNode(doc, tabularNode, data);
                                        data.clear();
                                    }
                                } else if (attrName.equals("DeadNodes")) {
                                    JSONObject DeadNodes = new JSONObject(dfsData.get(attrName).toString());

                                    for (Iterator<String> keys = DeadNodes.keys(); keys.hasNext(); ) {
                                        String key = keys.next();
                                        ArrayList<String> data = new ArrayList<String>();
                                        data.add(key);
                                        nodeList.add(key);
                                        JSONObject DNDetails = DeadNodes.getJSONObject(key);
                                        String state = null;
                                        // The decommissioned flag is compared as text, so a
                                        // boolean true or the string "true" both match.
                                        if (DNDetails.get("decommissioned").toString().equalsIgnoreCase("true")) {
                                            state = "Dead - Decommissioned";
                                        } else {
                                            state = "Dead";
                                        }
                                        data.add(state);
                                        // Dead nodes carry no space figures, so four blank cells
                                        // keep the row the same six-cell width as live rows.
                                        data.add("");
                                        data.add("");
                                        data.add("");
                                        data.add("");

                                        HadoopUtil.addRowToTableNode(doc, tabularNode, data);
                                        data.clear();
                                    }
                                } else {
                                    // add data against attributes
                                    rootNode.setAttribute(attrName, dfsData.get(attrName).toString());
                                }
                            }
                        }
                    } catch (Exception exc) {
                        EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing JSONOject Data " + HadoopConstants.mbean_dfs_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
                        exc.printStackTrace();
                    }
                    try {
                        // Block statistics are copied only as root attributes, with no table.
                        if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_v2_blocks_stat_oname)) {
                            // get values from the blocks MBean for given key attributes
                            HashMap<String, String> blockData = getMBeanAttrValue(MBean, HadoopConstants.v2_block_stat_attrs);
                            Iterator it = blockData.keySet().iterator();

                            while (it.hasNext()) {
                                String attName = it.next().toString();

                                // add data against attributes
                                rootNode.setAttribute(attName, blockData.get(attName).toString());
                            }
                        }
                    } catch (Exception exc) {
                        EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing JSONOject Data " + HadoopConstants.mbean_v2_blocks_stat_oname + " in Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + exc.getMessage());
                        exc.printStackTrace();
                    }
                    try {
                        // The NameNode state bean adds datanode counts and similar values as root
                        // attributes.
                        if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_nnfsstate_oname)) {
                            // get values from the namenode state MBean for given key attributes
                            HashMap<String, String> datanodeData = getMBeanAttrValue(MBean, HadoopConstants.v2_dn_stats_attrs);
                            Iterator it = datanodeData.keySet().iterator();

                            while (it.hasNext()) {
                                String attName = it.next().toString();

                                // add data against attributes
                                rootNode.setAttribute(attName, datanodeData.get(attName).toString());
                            }
                        }
                    } catch (Exception exc) {
                        EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing JSONOject Data " + HadoopConstants.mbean_nnfsstate_oname + " errorMsg: " + exc.getMessage());
                        exc.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while collecting the HDFS Data from Namenode: " + prop.getProperty("NameNodeHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Scans the resource manager JMX beans for the resource-manager bean, which yields a
     * NodeManager table, and the NodeManager statistics bean, which yields root attributes.
     */
    private void getYARNData(Properties prop) {
        JSONObject json = null;
        try {
            json = getResponse(jtConn);

            if (json != null) {
                JSONArray jsonary = json.getJSONArray("beans");

                // loops all the elements inside the mbean
                for (int i = 0; i < jsonary.length(); i++) {
                    JSONObject MBean = jsonary.getJSONObject(i);
                    try {
                        if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_rm_stat_oname)) {
                            // LiveNodeManagers is a JSON array held as a string, so it is parsed
                            // before iteration.
                            JSONArray liveNM = new JSONArray(MBean.getString("LiveNodeManagers"));
                            //adding tabular node in the XML
                            Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "NodeManager Details");

                            HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2NodeManagerAttributes());

                            for (int j = 0; j < liveNM.length(); j++) {
                                JSONObject node = liveNM.getJSONObject(j);
                                ArrayList data = new ArrayList();
                                data.add(node.getString("HostName"));
                                // Removes only the first matching entry; a host name added twice
                                // by getHDFSData keeps one copy and is later listed as dead.
                                if (nodeList.contains(node.getString("HostName")))
                                    nodeList.remove(node.getString("HostName"));
                                data.add(node.getString("Rack"));
                                data.add(node.getString("State"));
                                data.add(node.getString("NodeManagerVersion"));
                                if (node.has("UsedMemoryMB") && node.has("AvailableMemoryMB")) {
                                    // The cast makes this float division; without it the long
                                    // division would give 0 for anything under 100 percent.
                                    // Example: used 2048 and available 6144 give 2048 / 8192 * 100
                                    // = 25.0. If both are 0 the result is NaN and "NaN" is
                                    // written.
                                    float memoryUsedPercent = (float) node.getLong("UsedMemoryMB") / (node.getLong("UsedMemoryMB") + node.getLong("AvailableMemoryMB")) * 100;
                                    data.add(String.valueOf(memoryUsedPercent));
                                } else {
                                    data.add("");
                                }

                                HadoopUtil.addRowToTableNode(doc, tabularNode, data);
                                data.clear();
                            }

                            // datanodes without a live node manager are listed as dead
                            if (!nodeList.isEmpty()) {
                                for (int j = 0; j < nodeList.size(); j++) {
                                    ArrayList<String> data = new ArrayList<String>();
                                    data.add(nodeList.get(j).toString());
                                    data.add("");
                                    data.add("Dead");
                                    data.add("");
                                    data.add("");
                                    // Five cells, matching the width of the live NodeManager rows
                                    // above.
                                    HadoopUtil.addRowToTableNode(doc, tabularNode, data);
                                }
                            }
                        }

                    } catch (Exception exc) {
                        EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing JSONOject Data " + HadoopConstants.mbean_rm_stat_oname + " in JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + exc.getMessage());
                        exc.printStackTrace();
                    }

                    try {
                        // Its attributes are written onto the same root as the HDFS values, so
                        // matching names overwrite earlier ones.
                        if (MBean.getString("name").equalsIgnoreCase(HadoopConstants.mbean_nm_stat_oname)) {
                            // get values from the node manager MBean for given key attributes
                            HashMap<String, String> nmData = getMBeanAttrValue(MBean, HadoopConstants.nm_stat_attrs);
                            Iterator it = nmData.keySet().iterator();

                            while (it.hasNext()) {
                                String attName = it.next().toString();

                                // add data against attributes
                                rootNode.setAttribute(attName, nmData.get(attName).toString());
                            }

                        }
                    } catch (Exception exc) {
                        EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while accessing JSONOject Data " + HadoopConstants.mbean_nm_stat_oname + " in JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + exc.getMessage());
                        exc.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while collecting the YARN Data from JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Fetches cluster metrics from the applications REST path on the JobTracker host, adding an
     * authentication query parameter built from the auth type and user name.
     */
    private void getApplicationsData(Properties prop) {
        JSONObject json = null;
        HttpURLConnection conn = null;
        try {
            String url = getURL(prop, "JobTracker");
            url += HadoopConstants.apps_url + HadoopUtil.getAuthQueryParameter(prop.getProperty("JobTrackerWebAuthType"), prop.getProperty("UserName"));

            conn = getConnection(url);
            json = getResponse(conn);
        } catch (Exception ex) {
            // A failure here leaves json null; the next block then throws a NullPointerException,
            // which its catch logs.
            ex.printStackTrace();
        } finally {
            // Disconnected in finally because this connection is opened here rather than being one
            // of the shared connections.
            if(conn!=null) conn.disconnect();
        }

        try {
            // A JSON null value prints as "null", so this skips a response without metrics; a
            // missing key throws and is logged below.
            if (!json.get("clusterMetrics").toString().equalsIgnoreCase("null")) {
                // get values from clusterMetrics for given key attributes
                HashMap<String, String> datanodeData = getMBeanAttrValue(new JSONObject(json.get("clusterMetrics").toString()), HadoopConstants.app_stat_attrs);
                Iterator it = datanodeData.keySet().iterator();


                while (it.hasNext()) {
                    String attName = it.next().toString();

                    // add data against attributes
                    rootNode.setAttribute(attName, datanodeData.get(attName).toString());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "HadoopV2RestDataCollector: Problem while collecting the Applications Data from JobTracker: " + prop.getProperty("JobTrackerHost") + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Builds a collector and a sample property set for a host with a NameNode on port 50070 and a
     * resource manager on port 8088 using simple authentication.
     */
    public static void main(String[] args) {
        new HadoopV2RestDataCollector();

        Properties prop = new Properties();
        prop.put("nameNodeHost", "hadoop-node.example");
        prop.put("nameNodePort", "50070");
        prop.put("isSSLEnabled", "false");
        prop.put("jobTrackerHost", "hadoop-node.example");
        prop.put("jobTrackerPort", "8088");
        prop.put("isAuthReqForNameNode", "true");
        prop.put("authType", "simple");
        prop.put("nameNodeUserName", "hduser");
        prop.put("isMapreduceEnabled", "true");
    }

}
