package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects SAP BW Process Chain log entries from RSPCLOGCHAIN for the current day.
 *
 * Field resolution order:
 *   1. DDIF_FIELDINFO_GET — returns only the fields that actually exist on this system.
 *   2. If DDIF_FIELDINFO_GET raises another ABAP error or any exception, we fall back
 *      to the desired list. If RFC_READ_TABLE then raises FIELD_NOT_VALID, we log once
 *      and skip the entity for the cycle.
 *
 * WHERE filter uses "DATUM >= 'yyyymmdd'".
 *
 * Row-count management:
 *   ROWCOUNT is set to recordLimit. If RFC_READ_TABLE raises
 *   DATA_BUFFER_EXCEEDED the code halves the row count and retries,
 *   up to MAX_BUFFER_RETRIES times.
 *
 * ANALYZED_STATUS codes are enriched with human-readable labels.
 */
public class ProcessChainCollector implements SAPMetricCollector {

    /**
     * The order here fixes the FIELDS order and so the column order in each DATA line.
     * resolveFields keeps this order whatever order the dictionary returns fields in.
     */
    private static final String[] DESIRED_FIELDS = {
        "CHAIN_ID", "LOG_ID", "DATUM",
        "DRAW_TYPE", "ANALYZED_STATUS", "ANALYZED",
        "REPORTED_STATUS", "SYNCHRONOUS", "MANUAL_ABORT"
    };

    /** Row ceiling. Halved automatically on DATA_BUFFER_EXCEEDED. */
    private int recordLimit = 100;

    @Override
    public String getName() { return "ProcessChains"; }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        // Resolve the field list once per cycle. null = RSPCLOGCHAIN not present → skip.
        List<String> fieldsToUse = resolveFields(connection);
        // null and empty mean different things. null means the table is absent and resolveFields
        // has already logged it. Empty is logged below.
        if (fieldsToUse == null) return; // already logged

        if (fieldsToUse.isEmpty()) {
            EUMLog.log("DEBUG", "SAP: ProcessChains — no usable fields found via DDIF_FIELDINFO_GET. Skipping.");
            return;
        }

        // Attempt execution; on DATA_BUFFER_EXCEEDED, halve row count and retry up to MAX_BUFFER_RETRIES times.
        int rowsToUse = recordLimit;
        // Five attempts means the first call plus MAX_BUFFER_RETRIES retries. Keep this literal at
        // MAX_BUFFER_RETRIES + 1 so the last retry granted below actually gets to run.
        for (int attempt = 1; attempt <= 5; attempt++) {
            try {
                // executeAndParse only changes root after the RFC call returns. A
                // DATA_BUFFER_EXCEEDED attempt therefore leaves no partial ProcessChain children,
                // and a retry does not duplicate rows.
                int count = executeAndParse(connection, doc, root, fieldsToUse, rowsToUse);
                // This is set only on success, including "0" for an empty result. On any skip or
                // failure the attribute is absent.
                root.setAttribute("process_chain_count", String.valueOf(count));
                EUMLog.log("DEBUG", "SAP: ProcessChains collected " + count + " entries"
                    + (attempt > 1 ? " (attempt " + attempt + ", rowCount=" + rowsToUse + ")" : "") + ".");
                return;
            } catch (AbapException ae) {
                // A null key is mapped to "" so the equals and contains checks cannot throw.
                String key = ae.getKey() != null ? ae.getKey() : "";
                if ("DATA_BUFFER_EXCEEDED".equals(key) && attempt <= MAX_BUFFER_RETRIES) {
                    // Integer halving with a floor of 1 gives 100→50→25→12→6. Only the local count
                    // shrinks; recordLimit stays at 100, so every cycle starts again from the full
                    // limit.
                    rowsToUse = Math.max(1, rowsToUse / 2);
                    EUMLog.log("DEBUG", "SAP: ProcessChains — DATA_BUFFER_EXCEEDED; retrying with rowCount=" + rowsToUse + ".");
                    continue;
                }
                // A DATA_BUFFER_EXCEEDED on the final attempt also ends up here, and
                // handleException then matches it by message text.
                handleException(ae);
                return;
            } catch (Exception e) {
                handleException(e);
                return;
            }
        }
    }

    private static final int MAX_BUFFER_RETRIES = 4; // covers 100→50→25→12→6

    // ── Field resolution ───────────────────────────────────────────────────

    /**
     * Calls DDIF_FIELDINFO_GET to obtain the exact field list for RSPCLOGCHAIN on
     * this system, then returns only DESIRED_FIELDS that are present in the result.
     *
     * Returns:
     *   - A non-empty list of fields to use if resolution succeeded.
     *   - Empty list if no desired field is available (skip entity).
     *   - null if RSPCLOGCHAIN is absent from the ABAP dictionary (non-BW → skip).
     */
    private List<String> resolveFields(SAPConnection connection) {
        try {
            JCoFunction fn = connection.getFunction("DDIF_FIELDINFO_GET");
            fn.getImportParameterList().setValue("TABNAME", "RSPCLOGCHAIN");
            connection.execute(fn);

            JCoTable dfies = fn.getTableParameterList().getTable("DFIES_TAB");
            // Build the set of FIELDNAMEs that exist in this system for this table.
            Set<String> existing = new HashSet<>();
            for (int j = 0; j < dfies.getNumRows(); j++) {
                dfies.setRow(j);
                // Trimmed so that surrounding blanks do not stop a match against DESIRED_FIELDS.
                existing.add(dfies.getString("FIELDNAME").trim());
            }

            List<String> result = new ArrayList<>();
            for (String f : DESIRED_FIELDS) {
                if (existing.contains(f)) result.add(f);
            }
            EUMLog.log("DEBUG", "SAP: ProcessChains — DDIF resolved fields: " + result);
            return result;

        } catch (AbapException ae) {
            String key = ae.getKey() != null ? ae.getKey() : "";
            // NOT_FOUND must match exactly, while NOT_AVAILABLE matches any key that contains it.
            if ("NOT_FOUND".equals(key) || key.contains("NOT_AVAILABLE")) {
                // RSPCLOGCHAIN not in ABAP dictionary → non-BW system
                EUMLog.log("DEBUG", "SAP: ProcessChains — RSPCLOGCHAIN not in ABAP dictionary (non-BW system). Skipping.");
                return null;
            }
            // Other ABAP error from DDIF — log and fall back to desired fields; let RFC catch FIELD_NOT_VALID
            EUMLog.log("DEBUG", "SAP: ProcessChains — DDIF_FIELDINFO_GET exception: " + ae.getKey() + ". Falling back to desired fields.");
            // A fresh ArrayList each time, so the returned list is not backed by the static array.
            List<String> fallback = new ArrayList<>(Arrays.asList(DESIRED_FIELDS));
            return fallback;

        } catch (Exception e) {
            // DDIF itself unavailable — fall back to full desired list
            EUMLog.log("DEBUG", "SAP: ProcessChains — DDIF_FIELDINFO_GET unavailable ("
                + e.getMessage() + "). Falling back to desired fields.");
            List<String> fallback = new ArrayList<>(Arrays.asList(DESIRED_FIELDS));
            return fallback;
        }
    }

    // ── Execution + parsing ───────────────────────────────────────────────

    /**
     * Executes RFC_READ_TABLE against RSPCLOGCHAIN for fieldNames with the given rowCount,
     * filtered on DATUM >= today ('yyyymmdd').
     */
    private int executeAndParse(SAPConnection connection, Document doc, Element root,
                                List<String> fieldNames, int rowCount) throws Exception {
        JCoFunction fn = connection.getFunction("RFC_READ_TABLE");

        JCoParameterList input = fn.getImportParameterList();
        input.setValue("QUERY_TABLE", "RSPCLOGCHAIN");
        input.setValue("DELIMITER",   "~");
        input.setValue("ROWCOUNT",    rowCount);

        // Filter on DATUM (YYYYMMDD date field)
        JCoTable options = fn.getTableParameterList().getTable("OPTIONS");
        // The pattern needs MM (month), not mm (minutes). The fixed 8-digit width makes the string
        // comparison in the WHERE clause order like dates. "Today" comes from the collector host's
        // default time zone, not the SAP system's.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        options.appendRow();
        options.setValue("TEXT", "DATUM >= '" + today + "'");

        JCoTable fields = fn.getTableParameterList().getTable("FIELDS");
        for (String f : fieldNames) {
            fields.appendRow();
            fields.setValue("FIELDNAME", f);
        }

        connection.execute(fn);

        JCoTable data      = fn.getTableParameterList().getTable("DATA");
        // Read after execute because RFC_READ_TABLE fills in OFFSET and LENGTH for each requested
        // field here.
        JCoTable fieldMeta = fn.getTableParameterList().getTable("FIELDS");

        int numFields = fieldMeta.getNumRows();
        int[]    offsets = new int[numFields];
        int[]    lengths = new int[numFields];
        String[] names   = new String[numFields];
        for (int j = 0; j < numFields; j++) {
            fieldMeta.setRow(j);
            offsets[j] = fieldMeta.getInt("OFFSET");
            lengths[j] = fieldMeta.getInt("LENGTH");
            // Lower-cased, so attributes come out as e.g. "analyzed_status", which is the name
            // read back below.
            names[j]   = fieldMeta.getString("FIELDNAME").trim().toLowerCase();
        }

        int count = 0;
        for (int i = 0; i < data.getNumRows(); i++) {
            data.setRow(i);
            String rawLine = data.getString(0);
            Element el = createChild(doc, root, "ProcessChain");

            // The -1 limit keeps trailing empty strings. A row whose last fields are blank still
            // yields numFields pieces and takes the split path.
            String[] row = rawLine.split("~", -1);
            if (row.length >= numFields) {
                for (int j = 0; j < numFields; j++) {
                    el.setAttribute(names[j], row[j].trim());
                }
            } else {
                // Fixed-position fallback. Example: OFFSET 10 and LENGTH 8 on a 15-char line give
                // substring(10, 15). A field starting at or past the line end gets "".
                for (int j = 0; j < numFields; j++) {
                    int start = offsets[j];
                    int end   = Math.min(start + lengths[j], rawLine.length());
                    String value = start < rawLine.length() ? rawLine.substring(start, end).trim() : "";
                    el.setAttribute(names[j], value);
                }
            }

            // Enrich ANALYZED_STATUS with a human-readable label
            String statusCode = el.getAttribute("analyzed_status");
            // DOM getAttribute returns "" for a missing attribute. The label is therefore added
            // only when ANALYZED_STATUS was selected and is non-blank.
            if (statusCode != null && !statusCode.isEmpty()) {
                el.setAttribute("analyzed_status_label", mapAnalyzedStatus(statusCode));
            }

            root.appendChild(el);
            count++;
        }
        return count;
    }

    // ── Error handling ────────────────────────────────────────────────────

    private static void handleException(Exception e) {
        String msg = e.getMessage() != null ? e.getMessage() : "";
        // Matching is on message text, not the ABAP key, so any message containing NOT_FOUND lands
        // in this branch.
        if (msg.contains("TABLE_NOT_AVAILABLE") || msg.contains("NOT_FOUND")) {
            EUMLog.log("DEBUG", "SAP: ProcessChains — RSPCLOGCHAIN not available (non-BW system). Skipping.");
        } else if (msg.contains("TABLE_WITHOUT_DATA")) {
            EUMLog.log("DEBUG", "SAP: ProcessChains — No entries found for today. Skipping.");
        } else if (msg.contains("DATA_BUFFER_EXCEEDED")) {
            // Reached only when MAX_BUFFER_RETRIES are exhausted
            EUMLog.log("DEBUG", "SAP: ProcessChains — DATA_BUFFER_EXCEEDED even after "
                + MAX_BUFFER_RETRIES + " row-count reductions. Skipping.");
        } else if (msg.contains("FIELD_NOT_VALID")) {
            EUMLog.log("DEBUG", "SAP: ProcessChains — FIELD_NOT_VALID; one or more resolved fields "
                + "absent. Skipping.");
        } else {
            EUMLog.log("DEBUG", "SAP: Failed to collect ProcessChains. " + msg);
        }
    }

    // ── Status label mapping ──────────────────────────────────────────────

    /**
     * Maps SAP BW process chain status codes to human-readable labels.
     *   G  = Successfully completed
     *   R  = Ended with errors
     *   F  = Completed
     *   A  = Active
     *   X  = Canceled
     *   P  = Planned
     *   S  = Skipped at restart
     *   Q  = Released
     *   Y  = Ready
     *   J  = Ended with error
     */
    private static String mapAnalyzedStatus(String code) {
        if (code == null) return "Unknown";
        switch (code.trim()) {
            case "G": return "Successfully completed";
            case "R": return "Ended with errors";
            case "F": return "Completed";
            case "A": return "Active";
            case "X": return "Canceled";
            case "P": return "Planned";
            case "S": return "Skipped at restart";
            case "Q": return "Released";
            case "Y": return "Ready";
            case "J": return "Ended with error";
            // An unmatched code keeps its raw, untrimmed value inside the label.
            default:  return "Unknown(" + code + ")";
        }
    }
}
