/*
 * Calls TH_WPINFO once and makes a single pass over its WPLIST rows, skipping summary rows. For
 * each remaining row it builds one WorkProcess child and tallies counts per type. After the pass
 * it writes wp_ attributes on the root: a total, a count of long-running DIA processes, and for
 * each of six tracked types the total, running, waiting and stopped counts plus a rounded
 * utilization percentage. Rows of untracked types still get an element and count toward wp_total.
 * Most field reads go through safeGet, which turns a read error into an empty string.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects work process detail from SAP TH_WPINFO RFC call.
 *
 * Computes per-type metrics (total, running, waiting, stopped, utilization)
 * and adds one WorkProcess element per work process.
 */
public class WorkProcessCollector implements SAPMetricCollector {

    @Override
    public String getName() {
        return "WorkProcess";
    }

    // Work process types to track
    private static final String[] WP_TYPES = {"DIA", "BGD", "UPD", "UP2", "SPO", "ENQ"};

    // XML attribute prefixes — order must match WP_TYPES order
    private static final String[] WP_TYPE_PREFIXES = {"dia", "bg", "upd", "upd2", "spool", "enq"};

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        try {
            JCoFunction fn = connection.getFunction("TH_WPINFO");
            connection.execute(fn);

            JCoTable wpTable = fn.getTableParameterList().getTable("WPLIST");

            // Per-type counters: [total, running, waiting, stopped]
            Map<String, int[]> counts = new LinkedHashMap<String, int[]>();
            // Each tracked type starts with a zeroed array, so the per-type loop at the end can
            // index it without null checks and reports zeros for types that had no rows.
            for (String t : WP_TYPES) {
                counts.put(t, new int[4]);
            }

            int totalWp = 0;
            int longRunningDia    = 0;
            int elTimeParseErrors = 0;
            String lastElTimeParseError = null;

            for (int i = 0; i < wpTable.getNumRows(); i++) {
                wpTable.setRow(i);
                String wpType = wpTable.getString("WP_TYP").trim();
                String status = wpTable.getString("WP_STATUS").trim();

                // Skip "Total" rows - we only want individual work processes
                if ("Total".equalsIgnoreCase(status) || status.isEmpty()) {
                    // A row with a blank status is dropped as well, so it gets no element and
                    // counts toward no total.
                    continue;
                }

                // Accumulate per-type counters (only for known types)
                int[] c = counts.get(wpType);
                // Types outside WP_TYPES get null here, so they skip the per-type tallies but
                // still count in totalWp below.
                if (c != null) {
                    c[0]++; // total
                    // A status other than these three raises only the total, so running, waiting
                    // and stopped together can be less than the total.
                    if ("Running".equalsIgnoreCase(status)) {
                        c[1]++;
                    } else if ("Waiting".equalsIgnoreCase(status)) {
                        c[2]++;
                    } else if ("Stopped".equalsIgnoreCase(status)) {
                        c[3]++;
                    }
                }
                totalWp++;

                // Long-running DIA detection
                if ("DIA".equals(wpType) && "Running".equalsIgnoreCase(status)) {
                    try {
                        // WP_ELTIME goes through safeGet, so an unreadable field becomes "" and
                        // parseLong throws, which is counted below; the test is strictly greater
                        // than 300, so 301 counts and 300 does not.
                        long elapsed = Long.parseLong(safeGet(wpTable, "WP_ELTIME").trim());
                        if (elapsed > 300) longRunningDia++;
                    } catch (NumberFormatException e) {
                        elTimeParseErrors++;
                        lastElTimeParseError = e.getMessage();
                    }
                }

                // Add individual work process element
                Element wpEl = createChild(doc, root, "WorkProcess");
                wpEl.setAttribute("server", safeGet(wpTable, "WP_SERVER"));
                // WP_NO and WP_PID are read directly rather than through safeGet, so a failure
                // there jumps to the outer catch: later rows are lost and no aggregate attributes
                // are written.
                wpEl.setAttribute("no", wpTable.getString("WP_NO"));
                wpEl.setAttribute("type", wpType);
                wpEl.setAttribute("pid", wpTable.getString("WP_PID"));
                wpEl.setAttribute("status", status);
                wpEl.setAttribute("reason", safeGet(wpTable, "WP_WAITING"));
                wpEl.setAttribute("start", safeGet(wpTable, "WP_RESTART"));
                wpEl.setAttribute("error", safeGet(wpTable, "WP_DUMPS"));
                wpEl.setAttribute("sem", safeGet(wpTable, "WP_SEM"));
                wpEl.setAttribute("cpu", safeGet(wpTable, "WP_CPU"));
                wpEl.setAttribute("time", safeGet(wpTable, "WP_ELTIME"));
                wpEl.setAttribute("user", safeGet(wpTable, "WP_BNAME"));
                wpEl.setAttribute("report", safeGet(wpTable, "WP_REPORT"));
                wpEl.setAttribute("action", safeGet(wpTable, "WP_ACTION"));
                wpEl.setAttribute("table", safeGet(wpTable, "WP_TABLE"));
                root.appendChild(wpEl);
            }

            // Aggregate attributes
            root.setAttribute("wp_total", String.valueOf(totalWp));
            root.setAttribute("wp_long_running_dia", String.valueOf(longRunningDia));

            // Per-type metrics
            for (int t = 0; t < WP_TYPES.length; t++) {
                // The array is always present because every entry of WP_TYPES was put into the map
                // before the row loop.
                int[] c = counts.get(WP_TYPES[t]);
                // Prefixes are paired with WP_TYPES by index; for example, index 1 is BGD, which
                // gives wp_bg_total, wp_bg_running and so on.
                String p = "wp_" + WP_TYPE_PREFIXES[t];

                root.setAttribute(p + "_total",   String.valueOf(c[0]));
                root.setAttribute(p + "_running", String.valueOf(c[1]));
                root.setAttribute(p + "_waiting", String.valueOf(c[2]));
                root.setAttribute(p + "_stopped", String.valueOf(c[3]));

                // Utilization: running / total * 100
                double util = (c[0] > 0) ? (c[1] / (double) c[0]) * 100.0 : 0.0;
                // Example: 3 running of 4 total gives 75.0, written as "75"; 2 of 3 gives 66.67,
                // written as "67"; a type with no rows gives "0". Math.round returns a long, so no
                // decimal point appears.
                root.setAttribute(p + "_utilization", String.valueOf(Math.round(util)));
            }

            EUMLog.log("DEBUG", "SAP: WorkProcess collected. Total=" + totalWp);
            if (elTimeParseErrors > 0) {
                EUMLog.log("DEBUG", "SAP: WorkProcess — WP_ELTIME non-numeric in "
                    + elTimeParseErrors + " DIA row(s); long_running_dia may be understated. Last error: ["
                    + lastElTimeParseError + "]");
            }

        } catch (Exception e) {
            // WorkProcess elements appended before the failure stay under the root.
            EUMLog.log("DEBUG", "SAP: Failed to collect WorkProcess. " + e.getMessage());
        }
    }

    /** Safe getString — returns "" if the field cannot be read. */
    private static String safeGet(JCoRecord record, String field) {
        // Any Exception is caught, so both an unknown field name and a conversion error yield "".
        try {
            return record.getString(field);
        } catch (Exception e) {
            return "";
        }
    }

}
