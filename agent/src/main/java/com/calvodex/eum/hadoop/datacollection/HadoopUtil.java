package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML and parsing helpers shared by the Hadoop data collectors. The response is a DC root with
 * attributes and TABULAR tables whose first Row holds the column names.
 */
public class HadoopUtil {

    public static Document getDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public static Element addRootNode(Document doc) {
        Element rootNode = doc.createElement("DC");
        doc.appendChild(rootNode);
        return rootNode;
    }

    public static Element addTabluarNode(Document doc, Element rootNode, String tableName) {
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", tableName);
        rootNode.appendChild(tabularNode);
        return tabularNode;
    }

    /**
     * One Value per entry, in list order; a null entry gives an empty Value.
     */
    public static void addRowToTableNode(Document doc, Element tabularNode, List values) {
        Element row = doc.createElement("Row");
        for (Object value : values) {
            Util.addRowElement(doc, row, value == null ? "" : value.toString());
        }
        tabularNode.appendChild(row);
    }

    public static String getDocumentInXml(Document doc) {
        return Util.getReponseInXml(doc);
    }

    /**
     * With simple (pseudo) authentication the daemon takes the user from the user.name query
     * parameter; Kerberos needs nothing in the URL.
     */
    public static String getAuthQueryParameter(String authType, String userName) {
        if ("simple".equalsIgnoreCase(authType) && userName != null && !userName.trim().isEmpty()) {
            try {
                return "?user.name=" + URLEncoder.encode(userName.trim(), "UTF-8");
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopUtil: Problem while encoding user name " + userName + " errorMsg: " + ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Both checks write the same keys, so where both failed the NameNode's values are kept.
     * Empty when neither failed.
     */
    public static Properties getCombinedProperties(Properties nameNodeProp, Properties jobTrackerProp) {
        Properties combProp = new Properties();
        if (jobTrackerProp != null) {
            combProp.putAll(jobTrackerProp);
        }
        if (nameNodeProp != null) {
            combProp.putAll(nameNodeProp);
        }
        return combProp;
    }

    public static void setAttributes(Element rootNode, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                rootNode.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String getValue(JSONObject json, String key) {
        return json.has(key) ? json.get(key).toString() : "";
    }

    /**
     * Adds the rows of the DataNode table from the NameNodeInfo LiveNodes and DeadNodes texts
     * (JSON objects keyed by datanode name), and records each datanode name in nodeList when one
     * is given.
     */
    public static void addDataNodeRows(Document doc, Element tabularNode, String liveNodes, String deadNodes, List<String> nodeList) {
        if (liveNodes != null && !liveNodes.isEmpty()) {
            JSONObject live = new JSONObject(liveNodes);
            for (Iterator<String> keys = live.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject dnDetails = live.getJSONObject(key);
                String adminState = getValue(dnDetails, "adminState");
                String state = null;
                if (adminState.equalsIgnoreCase("In Service")) {
                    state = "Live";
                } else if (adminState.equalsIgnoreCase("Decommission In Progress")) {
                    state = "Decommission In Progress";
                } else if (adminState.equalsIgnoreCase("Decommissioned")) {
                    state = "Live - Decommissioned";
                }
                ArrayList<String> data = new ArrayList<String>();
                data.add(key);
                data.add(state);
                data.add(getValue(dnDetails, "capacity"));
                data.add(getValue(dnDetails, "nonDfsUsedSpace"));
                data.add(getValue(dnDetails, "usedSpace"));
                data.add(getValue(dnDetails, "remaining"));
                addRowToTableNode(doc, tabularNode, data);
                if (nodeList != null) {
                    nodeList.add(key);
                }
            }
        }
        if (deadNodes != null && !deadNodes.isEmpty()) {
            JSONObject dead = new JSONObject(deadNodes);
            for (Iterator<String> keys = dead.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject dnDetails = dead.getJSONObject(key);
                ArrayList<String> data = new ArrayList<String>();
                data.add(key);
                data.add("true".equalsIgnoreCase(getValue(dnDetails, "decommissioned")) ? "Dead - Decommissioned" : "Dead");
                data.add("");
                data.add("");
                data.add("");
                data.add("");
                addRowToTableNode(doc, tabularNode, data);
                if (nodeList != null) {
                    nodeList.add(key);
                }
            }
        }
    }

    /**
     * Adds the rows of the NodeManager table from the RMNMInfo LiveNodeManagers text (a JSON
     * array). The datanodes of nodeList that have no live NodeManager are listed as dead.
     */
    public static void addNodeManagerRows(Document doc, Element tabularNode, String liveNodeManagers, List<String> nodeList) {
        if (liveNodeManagers != null && !liveNodeManagers.isEmpty()) {
            JSONArray liveNM = new JSONArray(liveNodeManagers);
            for (int j = 0; j < liveNM.length(); j++) {
                JSONObject node = liveNM.getJSONObject(j);
                String hostName = getValue(node, "HostName");
                nodeList.remove(hostName);
                ArrayList<String> data = new ArrayList<String>();
                data.add(hostName);
                data.add(getValue(node, "Rack"));
                data.add(getValue(node, "State"));
                data.add(getValue(node, "NodeManagerVersion"));
                if (node.has("UsedMemoryMB") && node.has("AvailableMemoryMB")) {
                    float memoryUsedPercent = (float) node.getLong("UsedMemoryMB") / (node.getLong("UsedMemoryMB") + node.getLong("AvailableMemoryMB")) * 100;
                    data.add(String.valueOf(memoryUsedPercent));
                } else {
                    data.add("");
                }
                addRowToTableNode(doc, tabularNode, data);
            }
        }
        for (String node : nodeList) {
            ArrayList<String> data = new ArrayList<String>();
            data.add(node);
            data.add("");
            data.add("Dead");
            data.add("");
            data.add("");
            addRowToTableNode(doc, tabularNode, data);
        }
    }

    /**
     * Root attributes from the JobTrackerInfo SummaryJson text: the node and job counts and the
     * map/reduce slot counts of its "slots" object.
     */
    public static HashMap<String, String> getJobTrackerSummary(String summaryJson) {
        HashMap<String, String> summary = new HashMap<String, String>();
        if (summaryJson != null && !summaryJson.isEmpty()) {
            JSONObject json = new JSONObject(summaryJson);
            for (String attr : HadoopConstants.jt_summary_attrs) {
                summary.put(attr, getValue(json, attr));
            }
            JSONObject slots = json.has("slots") ? json.getJSONObject("slots") : new JSONObject();
            for (String attr : HadoopConstants.jt_slot_attrs) {
                summary.put(attr, getValue(slots, attr));
            }
        }
        return summary;
    }

    /**
     * Adds the rows of the TaskTracker table from the JobTrackerInfo AliveNodesInfoJson and
     * BlacklistedNodesInfoJson texts (JSON arrays of trackers).
     */
    public static void addTaskTrackerRows(Document doc, Element tabularNode, String aliveNodes, String blacklistedNodes) {
        String[] nodeTexts = {aliveNodes, blacklistedNodes};
        String[] states = {"Live", "Blacklisted"};
        for (int i = 0; i < nodeTexts.length; i++) {
            if (nodeTexts[i] == null || nodeTexts[i].isEmpty()) {
                continue;
            }
            JSONArray trackers = new JSONArray(nodeTexts[i]);
            for (int j = 0; j < trackers.length(); j++) {
                JSONObject tracker = trackers.getJSONObject(j);
                JSONObject slots = tracker.has("slots") ? tracker.getJSONObject("slots") : new JSONObject();
                ArrayList<String> data = new ArrayList<String>();
                data.add(getValue(tracker, "hostname"));
                data.add(states[i]);
                data.add(getValue(tracker, "health"));
                data.add(getValue(tracker, "last_seen"));
                data.add(getValue(tracker, "failures"));
                for (String attr : HadoopConstants.jt_slot_attrs) {
                    data.add(getValue(slots, attr));
                }
                addRowToTableNode(doc, tabularNode, data);
            }
        }
    }
}
