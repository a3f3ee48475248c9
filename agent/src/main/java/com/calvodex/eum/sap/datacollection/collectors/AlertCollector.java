/*
 * Reads CCMS alerts from SAP in two calls and records them as attributes on the XML root element.
 * It first fetches the node tree of the fixed monitor named by CCMS_SET and MONITOR, then copies
 * the nodes whose object name differs from their short name into ROOT_NODES and asks for alert
 * data. The returned alerts are deduplicated by unique number, capped at MAX_ALERTS_PER_POLL,
 * serialized into one JSON array and stored with a count. Any exception is only logged, and the
 * attributes are then left unset.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertCollector implements SAPMetricCollector {

    private static final String CCMS_SET = "SAP CCMS Monitor Templates";
    private static final String MONITOR = "Entire System";
    private static final int DEFAULT_ALERT_MINUTES = 1440; // 24 h
    private static final int MAX_ALERTS_PER_POLL = 100;

    @Override
    public String getName() {
        return "Alerts";
    }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        try {
            String username = connection.getUsername();

            // Discover the nodes of the CCMS monitor tree
            JCoFunction treeFn = connection.getFunction("BAPI_SYSTEM_MON_GETTREE");
            // MS_NAME and MONI_NAME together pick the monitor set and monitor whose tree is read;
            // the alert call later reuses the nodes from this tree.
            JCoStructure monName = treeFn.getImportParameterList().getStructure("MONITOR_NAME");
            monName.setValue("MS_NAME", CCMS_SET);
            monName.setValue("MONI_NAME", MONITOR);
            treeFn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);

            connection.execute(treeFn);

            JCoStructure treeRet = treeFn.getExportParameterList().getStructure("RETURN");
            // When this check fails, the method returns before any attribute is written, so root
            // then carries no alert_count at all rather than zero.
            if (!CCMSMetricCollector.isSuccess(treeRet)) {
                EUMLog.log("DEBUG", "SAP: Alerts — GETTREE failed: " + treeRet.getString("MESSAGE"));
                return;
            }

            JCoTable treeNodes = treeFn.getTableParameterList().getTable("TREE_NODES");

            // Fetch alerts for those nodes
            JCoFunction alertFn = connection.getFunction("BAPI_SYSTEM_MT_GETALERTDATA");
            alertFn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);
            // The window is always 600 minutes, since min(1440, 600) = 600; DEFAULT_ALERT_MINUTES
            // never widens it.
            alertFn.getImportParameterList().setValue("LAST_X_MINUTES", Math.min(DEFAULT_ALERT_MINUTES, 600));

            alertFn.getTableParameterList().setValue("TREE_NODES", treeNodes);

            JCoTable rootNodes = alertFn.getTableParameterList().getTable("ROOT_NODES");
            // Only nodes whose trimmed OBJECTNAME is non-empty and differs from MTNAMESHRT become
            // root nodes; each is appended as a new row before copyTID fills it.
            for (int i = 0; i < treeNodes.getNumRows(); i++) {
                treeNodes.setRow(i);
                String shortName = treeNodes.getString("MTNAMESHRT").trim();
                String objName = treeNodes.getString("OBJECTNAME").trim();
                if (!shortName.equals(objName) && objName != null && !objName.isEmpty()) {
                    rootNodes.appendRow();
                    CCMSMetricCollector.copyTID(treeNodes, rootNodes);
                }
            }
            alertFn.execute(connection.getDestination());

            JCoStructure alertRet = alertFn.getExportParameterList().getStructure("RETURN");
            // An error here is only logged; ALERT_DATA is still read, so whatever rows it holds
            // are reported.
            if (!CCMSMetricCollector.isSuccess(alertRet)) {
                EUMLog.log("DEBUG", "SAP: Alerts — GETALERTDATA error: " + alertRet.getString("MESSAGE"));
            }

            JCoTable alerts = alertFn.getTableParameterList().getTable("ALERT_DATA");
            // Rows repeating an ALUNIQNUM already seen are skipped and not counted, so count
            // equals the number of distinct alerts kept.
            Set<String> seen = new HashSet<>();
            int count = 0;
            JSONArray alertArray = new JSONArray();
            for (int i = 0; i < alerts.getNumRows(); i++) {
                JSONObject alertObj = new JSONObject();
                // The cap is checked before row i is read, so alert_overflow is set only when a
                // row remains after 100 alerts were kept; exactly 100 rows in total leave it
                // unset.
                if (count >= MAX_ALERTS_PER_POLL) {
                    root.setAttribute("alert_overflow", "true");
                    break;
                }

                alerts.setRow(i);
                String uniqNum = alerts.getString("ALUNIQNUM");
                if (!seen.contains(uniqNum)) {
                    seen.add(uniqNum);

                    alertObj.put("sysid", (alerts.getString("ALSYSID")));
                    alertObj.put("segment", (alerts.getString("MSEGNAME")));
                    alertObj.put("unique_num", (uniqNum));
                    alertObj.put("index", (alerts.getString("ALINDEX")));
                    alertObj.put("date", String.valueOf(alerts.getDate("ALERTDATE")));
                    alertObj.put("time", String.valueOf(alerts.getDate("ALERTTIME")));
                    alertObj.put("shortname", (alerts.getString("FIELDNAME")));
                    alertObj.put("object", (alerts.getString("OBJECTNAME")));
                    alertObj.put("status", (alerts.getString("STATUS")));
                    alertObj.put("message", (alerts.getString("MSG")));
                    alertObj.put("value", (alerts.getString("VALUE")));
                    alertObj.put("severity", (alerts.getString("SEVERITY")));
                    alertArray.put(alertObj);
                    count++;
                }
            }

            // Both attributes are written only after the loop ends, so an exception anywhere above
            // leaves the earlier state of root unchanged.
            root.setAttribute("alerts_json", alertArray.toString());
            root.setAttribute("alert_count", String.valueOf(count));
            EUMLog.log("DEBUG", "SAP: Alerts collected. Count=" + count);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Failed to collect Alerts. " + e.getMessage());
        }
    }
}
