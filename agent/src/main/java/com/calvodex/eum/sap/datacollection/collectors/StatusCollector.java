/*
 * Reads CCMS status values for two monitors of one template set and writes each value as an
 * attribute on the root element. For each monitor, BAPI_SYSTEM_MON_GETTREE returns the node tree.
 * Then every node of metric class 102 is passed by its TID to BAPI_SYSTEM_MTE_GETSMVALUE, and the
 * returned value is stored under prefix_shortname. Both calls send the connection's username as
 * the external user name. Response checking and TID copying go through
 * CCMSMetricCollector.isSuccess and copyTID.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects OS and System Status values from CCMS.
 * Only nodes of metric class 102 are read; their values are written
 * as root-level attributes (e.g. os_status_Free_Swap_Space).
 */
public class StatusCollector implements SAPMetricCollector {

    /**
     * This set name is sent as MS_NAME in every tree request, for both monitors.
     */
    private static final String CCMS_SET = "SAP CCMS Monitor Templates";

    // Monitor names and the prefix used in XML output
    private static final String[][] MONITORS = {
        {"Operating System",      "os_status"},
        {"Entire System",         "sys_status"}
    };

    @Override
    public String getName() { return "StatusValues"; }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        // The username is read once and reused for every tree and value call across both monitors.
        String username = connection.getUsername();

        // Each monitor runs in its own call with its own try block, so a failure for "Operating
        // System" still lets "Entire System" be collected.
        for (String[] mon : MONITORS) {
            collectStatus(connection, root, mon[0], mon[1], username);
        }
    }

    /**
     * Node failures are handled inside the loop and only counted. An exception from the tree call
     * or the row access aborts just this monitor, with a single log line.
     */
    private void collectStatus(SAPConnection connection, Element root,
                                String monitorName, String prefix, String username) {
        try {
            // Get monitor tree
            JCoFunction treeFn = connection.getFunction("BAPI_SYSTEM_MON_GETTREE");
            JCoStructure monName = treeFn.getImportParameterList()
                .getStructure("MONITOR_NAME");
            monName.setValue("MS_NAME", CCMS_SET);
            monName.setValue("MONI_NAME", monitorName);
            treeFn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);

            connection.execute(treeFn);

            JCoStructure ret = treeFn.getExportParameterList().getStructure("RETURN");
            // When RETURN does not pass isSuccess, the monitor adds no attributes and nothing is
            // logged.
            if (!CCMSMetricCollector.isSuccess(ret)) {
                return;
            }

            JCoTable nodes = treeFn.getTableParameterList().getTable("TREE_NODES");

            int count = 0;
            int mteFetchErrors = 0;
            String lastMteFetchError = null;
            for (int i = 0; i < nodes.getNumRows(); i++) {
                nodes.setRow(i);
                String mtClass = nodes.getString("MTCLASS").trim();

                // Only metric class 102
                if (!"102".equals(mtClass)) continue;

                try {
                    // A new function object is obtained for each node, so no input from the
                    // previous node remains on it.
                    JCoFunction fn = connection.getFunction("BAPI_SYSTEM_MTE_GETSMVALUE");
                    CCMSMetricCollector.copyTID(nodes,
                        fn.getImportParameterList().getStructure("TID"));
                    fn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);
                    connection.execute(fn);

                    JCoStructure smRet = fn.getExportParameterList().getStructure("RETURN");
                    String type = smRet.getString("TYPE");
                    // A RETURN type of E or A skips the node silently; it is neither counted as a
                    // value nor as a fetch error.
                    if ("E".equals(type) || "A".equals(type)) continue;

                    JCoStructure valueStruct = fn.getExportParameterList().getStructure("VALUE");
                    String value;
                    try {
                        value = valueStruct.getString("SMSGVAL");
                    } catch (JCoRuntimeException fieldEx) {
                        // Field not found by name — fallback to index 0
                        EUMLog.log("DEBUG", "StatusValues: SMSGVAL field not found by name, falling back to index 0. " + fieldEx.getMessage());
                        // When the lookup by name throws, the structure's first field is used
                        // instead.
                        value = valueStruct.getString(0);
                    }

                    // MTNAMESHRT is the short metric name; non-alphanumeric characters
                    // are replaced with '_' to form a valid XML attribute name.
                    String shortName = nodes.getString("MTNAMESHRT").trim();
                    // For example, prefix "os_status" with short name "Free Swap Space" gives
                    // "os_status_Free_Swap_Space". Because attributes are set on root, two short
                    // names that sanitize to the same text (such as "A-B" and "A B") overwrite
                    // each other, and the later node wins.
                    root.setAttribute(prefix + "_" + shortName.replaceAll("[^a-zA-Z0-9_]", "_"), value);
                    count++;
                } catch (Exception e) {
                    // Per-node failure: log it and keep going so remaining nodes still get collected.
                    EUMLog.log("DEBUG", "StatusValues: MTE fetch error for node " + i + ": " + e.getMessage());
                    // Only the count and the last message are kept, and they feed the single
                    // summary log line after the loop.
                    mteFetchErrors++;
                    lastMteFetchError = e.getMessage();
                }
            }
            EUMLog.log("DEBUG", "SAP: StatusValues — " + monitorName + " collected " + count + " values.");
            if (mteFetchErrors > 0) {
                EUMLog.log("DEBUG", "SAP: StatusValues — " + monitorName
                        + " skipped " + mteFetchErrors + " MTE node(s); those attributes will be absent."
                        + " Last error: [" + lastMteFetchError + "]");
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: StatusValues — Failed for " + monitorName + ". " + e.getMessage());
        }
    }
}
