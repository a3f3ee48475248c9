/*
 * Reads the lock table for the connection's client, covering all users, with ENQUE_READ and
 * records it on the root element in three forms. Each lock becomes one LockEntry child with its
 * details and mode label. Mode totals are written as root attributes. Each user who holds locks
 * gets one UserLocks child with a per-mode breakdown. A single pass over the table fills both the
 * totals and the per-user counts.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LockCollector implements SAPMetricCollector {

    @Override
    public String getName() { return "Locks"; }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        try {
            JCoFunction fn = connection.getFunction("ENQUE_READ");
            JCoParameterList input = fn.getImportParameterList();
            // The client comes from the connection, while GUNAME "*" reads locks of every user.
            input.setValue("GCLIENT", connection.getClient());
            input.setValue("GUNAME", "*");
            connection.execute(fn);

            JCoTable locks = fn.getTableParameterList().getTable("ENQ");

            int exclusive = 0, shared = 0, nonCum = 0, optimistic = 0;
            // LinkedHashMap preserves insertion order for deterministic UserLocks output
            Map<String, int[]> userLocks = new LinkedHashMap<>();

            // Single pass: count mode totals and accumulate the per-user breakdown.
            for (int i = 0; i < locks.getNumRows(); i++) {
                locks.setRow(i);
                String gMode = locks.getString("GMODE").trim();
                String username = locks.getString("GUNAME").trim();

                // Determine mode label and which counter index to increment
                String modeLabel;
                int modeIdx;
                switch (gMode) {
                    case "E": modeLabel = "Exclusive";      exclusive++;  modeIdx = 1; break;
                    case "S": modeLabel = "Shared";         shared++;     modeIdx = 2; break;
                    case "X": modeLabel = "Non-Cumulative"; nonCum++;     modeIdx = 3; break;
                    // Any GMODE other than E, S or X, including an empty one, counts as
                    // Optimistic, so the four mode counts always add up to lock_total.
                    default:  modeLabel = "Optimistic";     optimistic++; modeIdx = 4; break;
                }

                // layout: [0]=total, [1]=exclusive, [2]=shared, [3]=non_cumulative, [4]=optimistic
                int[] counts = userLocks.computeIfAbsent(username, k -> new int[5]);
                counts[0]++;
                counts[modeIdx]++;

                Element el = createChild(doc, root, "LockEntry");
                el.setAttribute("user", username);
                // Unlike user and mode, these values are written without trimming.
                el.setAttribute("tcode", locks.getString("GTCODE"));
                // Every dot is removed from the host, e.g. "host.example" becomes "hostexample".
                el.setAttribute("hostname", locks.getString("GTHOST").replaceAll("\\.", ""));
                el.setAttribute("lock_argument", locks.getString("GARG"));
                el.setAttribute("table", locks.getString("GOBJ"));
                el.setAttribute("lock_name", locks.getString("GNAME"));
                el.setAttribute("mode", modeLabel);
                root.appendChild(el);
            }

            // Equals the number of rows read and the sum of the four mode counts.
            root.setAttribute("lock_total", String.valueOf(locks.getNumRows()));
            root.setAttribute("lock_exclusive", String.valueOf(exclusive));
            root.setAttribute("lock_shared", String.valueOf(shared));
            root.setAttribute("lock_non_cumulative", String.valueOf(nonCum));
            root.setAttribute("lock_optimistic", String.valueOf(optimistic));

            // UserLocks children follow the order in which each user first appears in the lock
            // table.
            for (Map.Entry<String, int[]> entry : userLocks.entrySet()) {
                int[] c = entry.getValue();
                Element ul = createChild(doc, root, "UserLocks");
                ul.setAttribute("user", entry.getKey());
                ul.setAttribute("total", String.valueOf(c[0]));
                ul.setAttribute("exclusive", String.valueOf(c[1]));
                ul.setAttribute("shared", String.valueOf(c[2]));
                ul.setAttribute("non_cumulative", String.valueOf(c[3]));
                ul.setAttribute("optimistic", String.valueOf(c[4]));
                root.appendChild(ul);
            }
            root.setAttribute("locked_user_count", String.valueOf(userLocks.size()));

            EUMLog.log("DEBUG",
                    "SAP: Locks collected. Total=" + locks.getNumRows()
                    + " E=" + exclusive + " S=" + shared + " X=" + nonCum
                    + " O=" + optimistic + " Users=" + userLocks.size());
        } catch (Exception e) {
            // LockEntry children added before a failure stay on root, but the totals and UserLocks
            // elements are then not written.
            EUMLog.log("DEBUG", "SAP: Failed to collect Locks. " + e.getMessage());
        }
    }
}
