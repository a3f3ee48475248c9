/*
 * Reads CCMS performance values for the update subsystem in two passes over one monitor tree. It
 * first calls BAPI_SYSTEM_MON_GETTREE for a fixed monitor set and monitor, stopping early if
 * RETURN is not a success. It then walks the returned TREE_NODES; for each node of interest it
 * calls BAPI_SYSTEM_MTE_GETPERFCURVAL with that node's TID and writes ALRELEVVAL to the root as an
 * upd_ attribute. The first pass matches nodes by short name alone, and the second matches short
 * name and object name pairs. Both calls send the connection's user name, and a failed value is
 * counted and logged rather than stopping the run.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects Update Request metrics using BAPI_SYSTEM_MON_GETTREE + BAPI_SYSTEM_MTE_GETPERFCURVAL.
 * Uses metrics from the "Entire System" monitor:
 *   Per-metric fields (upd_ prefix):
 *     UpdateErrors     -> upd_UpdateErrors
 *     UpdateQueueLen   -> upd_UpdateQueueLen
 *     UpdateRecords    -> upd_UpdateRecords
 *     CancelledUpdates -> upd_CancelledUpdates
 *   U1/U2 performance fields (upd_ prefix):
 *     Utilisation (U1)   -> upd_PerformanceU1_Utilisation
 *     Utilisation (U2)   -> upd_PerformanceU2_Utilisation
 *     ResponseTime (U1)  -> upd_PerformanceU1_ResponseTime
 *     ResponseTime (U2)  -> upd_PerformanceU2_ResponseTime
 */
public class UpdateRequestCollector implements SAPMetricCollector {

    /**
     * These two names fill MS_NAME and MONI_NAME of the MONITOR_NAME import structure.
     */
    private static final String CCMS_SET  = "SAP CCMS Monitor Templates";
    private static final String MONITOR   = "Entire System";
    /**
     * Matched against the trimmed MTNAMESHRT of every tree node; each matching node is fetched, so
     * if a name sits on several nodes upd_<name> holds the value from the last fetch that
     * succeeds.
     */
    private static final String[] COUNTERS = {
        "UpdateErrors", "UpdateQueueLen", "UpdateRecords", "CancelledUpdates"
    };

    // U1/U2 performance counters to collect: {MTNAMESHRT, OBJECTNAME}
    private static final String[][] U_PERF_COUNTERS = {
        {"Utilisation",  "PerformanceU1"},
        {"Utilisation",  "PerformanceU2"},
        {"ResponseTime", "PerformanceU1"},
        {"ResponseTime", "PerformanceU2"},
    };

    /**
     * Like every other failure path, a non-success RETURN is logged before exiting.
     */
    @Override
    public String getName() {
        return "UpdateRequests";
    }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        try {
            // Read once and sent as EXTERNAL_USER_NAME on the tree call and on every value call.
            String username = connection.getUsername();

            // Step 1: Get the monitor tree
            JCoFunction treeFn = connection.getFunction("BAPI_SYSTEM_MON_GETTREE");
            JCoStructure monName = treeFn.getImportParameterList().getStructure("MONITOR_NAME");
            monName.setValue("MS_NAME", CCMS_SET);
            monName.setValue("MONI_NAME", MONITOR);
            treeFn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);

            connection.execute(treeFn);

            JCoStructure ret = treeFn.getExportParameterList().getStructure("RETURN");
            // On a non-success RETURN, no upd_ attributes are set and the message is logged.
            if (!CCMSMetricCollector.isSuccess(ret)) {
                EUMLog.log("DEBUG", "SAP: Failed to collect UpdateRequests. Monitor tree call returned: ["
                    + ret.getString("MESSAGE") + "]");
                return;
            }

            JCoTable nodes = treeFn.getTableParameterList().getTable("TREE_NODES");

            // Step 2: Fetch each counter in our list
            Set<String> counterSet = new HashSet<String>(Arrays.asList(COUNTERS));
            // Counts only values that were actually written, not matching nodes.
            int count = 0;
            int counterFetchErrors  = 0;
            String lastCounterFetchError = null;

            // setRow moves the table's cursor, so the getString and copyTID calls below read the
            // row just selected.
            for (int i = 0; i < nodes.getNumRows(); i++) {
                nodes.setRow(i);
                String shortName = nodes.getString("MTNAMESHRT").trim();

                if (counterSet.contains(shortName)) {
                    try {
                        JCoFunction fn = connection.getFunction("BAPI_SYSTEM_MTE_GETPERFCURVAL");
                        // The current row is the source for the TID structure of this request,
                        // which is how each value call is tied to one tree node.
                        CCMSMetricCollector.copyTID(nodes,
                            fn.getImportParameterList().getStructure("TID"));
                        fn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);

                        connection.execute(fn);

                        JCoStructure curVal = fn.getExportParameterList().getStructure("CURRENT_VALUE");
                        double value = curVal.getDouble("ALRELEVVAL");

                        root.setAttribute("upd_" + shortName, String.valueOf(value));
                        count++;
                    } catch (Exception e) {
                        counterFetchErrors++;
                        lastCounterFetchError = e.getMessage();
                    }
                }
            }

            EUMLog.log("DEBUG", "SAP: UpdateRequests collected " + count + " metrics.");
            if (counterFetchErrors > 0) {
                EUMLog.log("DEBUG", "SAP: UpdateRequests — per-metric fetch failed for "
                    + counterFetchErrors + " counter(s); those attributes will be absent. Last error: ["
                    + lastCounterFetchError + "]");
            }

            // Step 3: Collect U1/U2 performance metrics (Utilisation, ResponseTime)
            int uCount = 0;
            int uFetchErrors = 0;
            String lastUFetchError = null;

            // The outer loop runs over the four pairs and the inner one over all rows, so the tree
            // is scanned once per pair.
            for (String[] pair : U_PERF_COUNTERS) {
                String targetShort  = pair[0];
                String targetObject = pair[1];

                for (int i = 0; i < nodes.getNumRows(); i++) {
                    nodes.setRow(i);
                    String shortName  = nodes.getString("MTNAMESHRT").trim();
                    String objectName = nodes.getString("OBJECTNAME").trim();

                    // Example: a row with MTNAMESHRT "ResponseTime" and OBJECTNAME "PerformanceU2"
                    // yields the attribute upd_PerformanceU2_ResponseTime.
                    if (targetShort.equals(shortName) && targetObject.equals(objectName)) {
                        try {
                            JCoFunction fn = connection.getFunction("BAPI_SYSTEM_MTE_GETPERFCURVAL");
                            CCMSMetricCollector.copyTID(nodes,
                                fn.getImportParameterList().getStructure("TID"));
                            fn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);
                            connection.execute(fn);
                            JCoStructure curVal = fn.getExportParameterList().getStructure("CURRENT_VALUE");
                            double value = curVal.getDouble("ALRELEVVAL");
                            root.setAttribute("upd_" + objectName + "_" + shortName, String.valueOf(value));
                            uCount++;
                        } catch (Exception e) {
                            uFetchErrors++;
                            lastUFetchError = e.getMessage();
                        }
                        // The scan for this pair ends at the first matching row whether its fetch
                        // worked or not, so if that fetch fails, later rows with the same pair are
                        // never tried and the attribute stays absent.
                        break;
                    }
                }
            }

            EUMLog.log("DEBUG", "SAP: UpdateRequests collected " + uCount + " U1/U2 perf metrics.");
            if (uFetchErrors > 0) {
                EUMLog.log("DEBUG", "SAP: UpdateRequests — U1/U2 perf fetch failed for "
                    + uFetchErrors + " counter(s); those attributes will be absent. Last error: ["
                    + lastUFetchError + "]");
            }

        } catch (Exception e) {
            // Catches failures outside the per-value blocks, such as the tree call itself;
            // attributes already written before the failure are kept.
            EUMLog.log("DEBUG", "SAP: Failed to collect UpdateRequests. " + e.getMessage());
        }
    }
}
