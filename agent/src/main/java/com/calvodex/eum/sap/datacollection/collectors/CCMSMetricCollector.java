/*
 * Reads current values from CCMS monitors and writes them as attributes on the root element. For
 * each of nine monitors, collect fetches the monitor tree with BAPI_SYSTEM_MON_GETTREE and keeps
 * nodes whose short name is in that monitor's counter list. When the host name gives a filter, a
 * node's MTMCNAME must also match it. Each kept node is read with BAPI_SYSTEM_MTE_GETPERFCURVAL
 * and stored as prefix_counter. A failing monitor is logged and skipped without stopping the rest.
 * Once all monitors have run, syslog_SyslogFreq is filled from os_SyslogFreq when it is empty.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCMSMetricCollector implements SAPMetricCollector {

    /**
     * Sent as MS_NAME in every tree request, so all monitor names below are looked up inside this
     * one monitor set.
     */
    private static final String CCMS_SET = "SAP CCMS Monitor Templates";

    /**
     * A tree node is read only if its trimmed MTNAMESHRT equals one of these names exactly, case
     * included; names a monitor does not offer simply produce no attribute.
     */
    private static final String[] BG_COUNTERS = {
            "SystemWideQueueLength", "SystemWideFreeBPWP", "Utilisation",
            "NumberOfWpBTC", "ErrorsInWpBTC", "ErrorFreqInWpBTC",
            "EndedWpBTC", "ServerSpecificQueueLength"
    };

    private static final String[] BUFFER_COUNTERS = {
            "DirectoryUsed", "SpaceUsed", "HitRatio", "Swap"
    };

    /**
     * Both FrontendResponseTime and FrontEndResponseTime are listed and matching is
     * case-sensitive, so each spelling that appears yields its own attribute
     * (dia_FrontendResponseTime, dia_FrontEndResponseTime).
     */
    private static final String[] DIALOG_OVERVIEW_COUNTERS = {
            "FrontEndNetTime", "FrontendResponseTime",
            "FrontEndResponseTime", "ResponseTime", "UsersLoggedIn"
    };

    /**
     * Load+GenTime is stored as perf_Load_GenTime, because sanitizeAttrName turns the plus sign
     * into an underscore.
     */
    private static final String[] PERF_OVERVIEW_COUNTERS = {
            "ResponseTime", "QueueTime", "Load+GenTime", "DBRequestTime",
            "RollTime", "FrontendResponseTime", "UsersLoggedIn", "R3RollUsed",
            "EsAct", "HeapAct", "CPU_Utilization", "Page_In", "Page_Out"
    };

    /**
     * Spaces and brackets are replaced on output, e.g. "Recent Lock Time (per minute)" becomes
     * enq_Recent_Lock_Time__per_minute_.
     */
    private static final String[] ENQUEUE_COUNTERS = {
            "Enqueue Requests", "Enqueue Request Rejects", "Enqueue Request Errors",
            "Dequeue Requests", "Dequeue Request Errors", "DequeueAll Requests",
            "CleanUp Requests", "Backup Requests", "Reporting Requests",
            "Owner Names Actual Utilisation", "Granule Arguments Actual Utilisation",
            "Granule Entries Actual Utilisation", "Update Queue Actual",
            "Recent Lock Time (per minute)", "Recent Lock Wait Time (per minute)",
            "Recent Server Time (per minute)", "EnqueueFreq"
    };

    /**
     * SyslogFreq here lands as os_SyslogFreq, which exists only as a fallback for the Syslog
     * monitor and is removed again in collect.
     */
    private static final String[] OS_COUNTERS = {
            "Freespace", "Percentage_Used", "CPU_Utilization", "Page_In", "Page_Out",
            "SyslogFreq"
    };

    private static final String[] SPOOL_COUNTERS = {
            "Utilisation", "NumberOfWpSPO", "ErrorsInWpSPO", "ErrorFreqInWpSPO",
            "EndedWpSPO", "QueueLength", "ServiceQueue", "ServiceQueuePriv",
            "ServiceQueuePages", "DeviceCacheUsed", "DeviceCacheFixed",
            "HostspoolListUsed", "UsedNumbers"
    };

    private static final String[] DIALOG_PER_SERVER_COUNTERS = {
            "FrontendResponseTime", "ResponseTime", "QueueTime",
            "Load+GenTime", "DBRequestTime", "UsersLoggedIn"
    };

    // Syslog monitor — only SyslogFreq
    private static final String[] SYSLOG_COUNTERS = {
            "SyslogFreq"
    };

    @Override
    public String getName() { return "CCMSMetrics"; }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        // Passed as EXTERNAL_USER_NAME to every BAPI call made for every monitor.
        String username = connection.getUsername();
        // Computed once and shared by all nine monitors.
        String instanceFilter = resolveInstanceFilter(connection);

        // Prefixes differ per monitor, so shared counter names such as Utilisation
        // (bg_Utilisation, spool_Utilisation) never overwrite each other; Operating System and
        // Syslog must both run before the fallback step below.
        collectMonitor(connection, root, "Background Processing",            BG_COUNTERS,            "bg",         username, instanceFilter);
        collectMonitor(connection, root, "Buffers",                          BUFFER_COUNTERS,        "buf",        username, instanceFilter);
        collectMonitor(connection, root, "Dialog Overview",                  DIALOG_OVERVIEW_COUNTERS, "dia",      username, instanceFilter);
        collectMonitor(connection, root, "Dialog per Application Server",    DIALOG_PER_SERVER_COUNTERS, "dia_srv", username, instanceFilter);
        collectMonitor(connection, root, "Enqueue",                          ENQUEUE_COUNTERS,       "enq",        username, instanceFilter);
        collectMonitor(connection, root, "Operating System",                 OS_COUNTERS,            "os",         username, instanceFilter);
        collectMonitor(connection, root, "Performance Overview",             PERF_OVERVIEW_COUNTERS, "perf",       username, instanceFilter);
        collectMonitor(connection, root, "Spool System",                     SPOOL_COUNTERS,         "spool",      username, instanceFilter);
        collectMonitor(connection, root, "Syslog",                           SYSLOG_COUNTERS,        "syslog",     username, instanceFilter);

        // If the Syslog monitor gave no SyslogFreq, fall back to os_SyslogFreq.
        applyFallback(root, "syslog_SyslogFreq", "os_SyslogFreq");
    }

    /**
     * If the primary attribute is empty or absent, copies the fallback value into it.
     * The fallback attribute is always removed afterwards.
     */
    private void applyFallback(Element root, String primary, String fallback) {
        // DOM getAttribute returns an empty string for an absent attribute, so the isEmpty checks
        // cover the missing case. Example: Syslog gave nothing and os_SyslogFreq is "3.0", so
        // syslog_SyslogFreq becomes "3.0".
        String primaryVal  = root.getAttribute(primary);
        String fallbackVal = root.getAttribute(fallback);
        if ((primaryVal == null || primaryVal.isEmpty()) &&
                fallbackVal != null && !fallbackVal.isEmpty()) {
            root.setAttribute(primary, fallbackVal);
            EUMLog.log("DEBUG",
                    "SAP: CCMSMetrics — " + primary + " was empty; promoted from " + fallback + " = " + fallbackVal);
        }
        // Runs even when the primary already had a value, so os_SyslogFreq never remains in the
        // output.
        root.removeAttribute(fallback);
    }

    /**
     * Resolves a normalized short-hostname prefix for CCMS MTMCNAME filtering
     * (first label of the host name, lowercase).
     * Returns null if host is an IP address or missing (no filter applied).
     */
    private String resolveInstanceFilter(SAPConnection connection) {
        String host = connection.getHost();
        if (host == null || host.isEmpty()) return null;
        // Dotted IPv4 and IPv6 literals skip the filter; any other host is reduced to its first label.
        if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || host.indexOf(':') >= 0) return null; // raw IP — skip filtering
        int dot = host.indexOf('.');
        // dot > 0 means a host starting with a dot keeps its whole name, lowercased.
        return dot > 0 ? host.substring(0, dot).toLowerCase() : host.toLowerCase();
    }

    private void collectMonitor(SAPConnection connection, Element root, String monitorName,
                                String[] counters, String prefix,
                                String username, String instanceFilter) {
        try {
            // Null means GETTREE reported an error; the monitor then writes no attributes.
            JCoTable treeNodes = getTreeNodes(connection, monitorName, username);
            if (treeNodes == null) return;

            Set<String> counterSet = new HashSet<>(Arrays.asList(counters));
            // A later node with the same key overwrites the earlier value, so when a counter
            // appears on several objects outside Buffers only the last one read is kept.
            Map<String, Double> results = new LinkedHashMap<>();

            for (int i = 0; i < treeNodes.getNumRows(); i++) {
                treeNodes.setRow(i);

                // Skip TID nodes that belong to a different application server instance.
                if (instanceFilter != null) {
                    // Lowercased so the match against the lowercase filter ignores case.
                    String mtmcname = treeNodes.getString("MTMCNAME").trim().toLowerCase();
                    // The MTMCNAME must equal the filter or continue with "_" after it, so a filter
                    // of "app1" does not accept "app10...". When the filter is null, nodes of every
                    // server are kept.
                    if (!mtmcname.equals(instanceFilter) && !mtmcname.startsWith(instanceFilter + "_")) {
                        continue;
                    }
                }

                String shortName = treeNodes.getString("MTNAMESHRT").trim();
                if (!counterSet.contains(shortName)) continue;

                try {
                    // One BAPI call per matching node; a failure here drops only this node, and
                    // the loop carries on.
                    double value = getPerfValue(connection, treeNodes, username);
                    String objectName = treeNodes.getString("OBJECTNAME").trim();
                    String key = shortName;
                    // Buffer counters repeat for each buffer object, so the object name is
                    // prepended, e.g. object "Program" with HitRatio gives buf_Program_HitRatio.
                    if ("Buffers".equals(monitorName)) {
                        key = objectName + "_" + shortName;
                    }
                    results.put(key, value);
                } catch (Exception e) {
                    EUMLog.log("DEBUG",
                            "SAP: CCMSMetrics — Failed to get perf value for " + shortName + ". " + e.getMessage());
                }
            }

            // Attributes are written only after the whole table has been read, so an exception
            // outside the inner try discards every value gathered for this monitor.
            for (Map.Entry<String, Double> entry : results.entrySet()) {
                String attrName = prefix + "_" + sanitizeAttrName(entry.getKey());
                // Written with String.valueOf(double), e.g. 12.5 becomes "12.5" and 3 becomes
                // "3.0".
                root.setAttribute(attrName, String.valueOf(entry.getValue()));
            }

            EUMLog.log("DEBUG",
                    "SAP: CCMSMetrics — " + monitorName + " collected " + results.size() + " metrics.");

        } catch (Exception e) {
            EUMLog.log("DEBUG",
                    "SAP: CCMSMetrics — Failed to collect " + monitorName + ". " + e.getMessage());
        }
    }

    private JCoTable getTreeNodes(SAPConnection connection, String monitorName, String username) throws Exception {
        // Asks for the node tree of one named monitor within CCMS_SET.
        JCoFunction fn = connection.getFunction("BAPI_SYSTEM_MON_GETTREE");
        JCoStructure monName = fn.getImportParameterList().getStructure("MONITOR_NAME");
        monName.setValue("MS_NAME", CCMS_SET);
        monName.setValue("MONI_NAME", monitorName);
        fn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);

        connection.execute(fn);

        JCoStructure ret = fn.getExportParameterList().getStructure("RETURN");
        // Only TYPE E or A counts as failure; warnings still return the table.
        if (!isSuccess(ret)) {
            EUMLog.log("DEBUG",
                    "SAP: CCMSMetrics — GETTREE error for " + monitorName + ": " + ret.getString("MESSAGE"));
            return null;
        }
        return fn.getTableParameterList().getTable("TREE_NODES");
    }

    /**
     * Copies the node's TID into the request and returns ALRELEVVAL from CURRENT_VALUE; a BAPI
     * error is thrown as a RuntimeException that collectMonitor catches per node.
     */
    private double getPerfValue(SAPConnection connection, JCoTable treeNode, String username) throws Exception {
        JCoFunction fn = connection.getFunction("BAPI_SYSTEM_MTE_GETPERFCURVAL");
        JCoStructure tid = fn.getImportParameterList().getStructure("TID");
        copyTID(treeNode, tid);
        fn.getImportParameterList().setValue("EXTERNAL_USER_NAME", username);

        connection.execute(fn);

        JCoStructure ret = fn.getExportParameterList().getStructure("RETURN");
        if (!isSuccess(ret)) {
            throw new RuntimeException("BAPI error: " + ret.getString("MESSAGE"));
        }
        return fn.getExportParameterList().getStructure("CURRENT_VALUE").getDouble("ALRELEVVAL");
    }

    /**
     * Copies the seven TID fields as strings by field name, so both records must have fields with
     * these names.
     */
    static void copyTID(JCoRecord source, JCoRecord target) {
        target.setValue("MTSYSID",    source.getString("MTSYSID"));
        target.setValue("MTMCNAME",   source.getString("MTMCNAME"));
        target.setValue("MTNUMRANGE", source.getString("MTNUMRANGE"));
        target.setValue("MTUID",      source.getString("MTUID"));
        target.setValue("MTCLASS",    source.getString("MTCLASS"));
        target.setValue("MTINDEX",    source.getString("MTINDEX"));
        target.setValue("EXTINDEX",   source.getString("EXTINDEX"));
    }

    public static boolean isSuccess(JCoStructure ret) {
        String type = ret.getString("TYPE");
        return !("E".equals(type) || "A".equals(type));
    }

    /**
     * Any character other than an ASCII letter, digit or underscore becomes an underscore, one for
     * one, so lengths do not change.
     */
    private static String sanitizeAttrName(String name) {
        return name.replaceAll("[^a-zA-Z0-9_]", "_");
    }
}
