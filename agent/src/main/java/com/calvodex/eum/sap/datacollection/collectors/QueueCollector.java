/*
 * Gathers queue metrics from SAP through several RFC calls and writes them into the XML document.
 * collect runs five passes in a fixed order: outbound and inbound scheduler lists, outbound and
 * inbound queues, then a tRFC table read. Each pass catches its own exceptions, so a failure in
 * one still lets the later ones run. Scheduler and queue entries become child elements built by
 * createChild, while tRFC rows are serialized as one JSON array string stored in root attributes.
 * All passes share the same connection and root element.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects asRFC and tRFC queue metrics.
 */
public class QueueCollector implements SAPMetricCollector {

    @Override
    public String getName() { return "Queues"; }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        // asRFC Outbound Destinations
        collectSchedulers(connection, doc, root, "QDEST_GET_ALL_SCHEDULERS", "QDESTLIST", "QoutScheduler", "DEST");
        // asRFC Inbound Destinations
        collectSchedulers(connection, doc, root, "QIWK_GET_ALL_SCHEDULERS", "QIWKLIST", "QinScheduler", "QNAME");

        // asRFC Outbound Queues
        collectQueueData(connection, doc, root, "TRFC_QOUT_GET_DISTINCT_QUEUES", "TRFC_QOUT_GET_FIRST_LUW", "QoutQueue", true);
        // asRFC Inbound Queues
        collectQueueData(connection, doc, root, "TRFC_QIN_GET_DISTINCT_QUEUES", "TRFC_QIN_GET_FIRST_LUW", "QinQueue", false);

        // tRFC
        collectTRFCData(connection, doc, root);
    }

    /**
     * Calls bapiName with no inputs and turns each row of tableName into one xmlTag element.
     * nameCol picks the column that supplies the queue name: DEST for the outbound list and QNAME
     * for the inbound one. Any exception ends this pass after a log line, but elements appended
     * before the failure stay in the document.
     */
    private void collectSchedulers(SAPConnection connection, Document doc, Element root,
                                    String bapiName, String tableName, String xmlTag, String nameCol) {
        try {
            JCoFunction fn = connection.getFunction(bapiName);
            connection.execute(fn);
            JCoTable table = fn.getTableParameterList().getTable(tableName);
            int count = 0;
            for (int i = 0; i < table.getNumRows(); i++) {
                table.setRow(i);
                String client = table.getString("MANDT").trim();
                // Rows whose client is "*" are neither emitted nor counted.
                if ("*".equals(client)) continue;
                String name = table.getString(nameCol).trim();
                Element el = createChild(doc, root, xmlTag);
                // Joining name and client keeps entries distinct across clients; for example, name
                // "Q1" with client "100" gives "Q1_100".
                el.setAttribute("name", name + "_" + client);
                el.setAttribute("qname", name);
                el.setAttribute("client", client);
                // Unlike name and client, these column values are copied without trimming.
                el.setAttribute("state", table.getString("WKSTATE"));
                el.setAttribute("date", table.getString("DATUM"));
                el.setAttribute("time", table.getString("UZEIT"));
                el.setAttribute("group_info", table.getString("GROUPDEST"));
                el.setAttribute("host", table.getString("HOSTID"));
                root.appendChild(el);
                count++;
            }
            EUMLog.log("DEBUG", "SAP: Queues — " + xmlTag + " collected " + count + " entries.");
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Queues — Failed to collect " + xmlTag + ". " + e.getMessage());
        }
    }

    /**
     * Lists every queue using "*" for queue name and client, and also for destination when hasDest
     * is true. It then calls luwBapi once per listed row to read that queue's first LUW state,
     * date, time and error message. The single luwFn object is reused for all rows, so its
     * parameters are cleared after each row before the next queue is set.
     */
    private void collectQueueData(SAPConnection connection, Document doc, Element root,
                                   String listBapi, String luwBapi, String xmlTag, boolean hasDest) {
        try {
            JCoFunction listFn = connection.getFunction(listBapi);
            JCoParameterList listInput = listFn.getImportParameterList();
            listInput.setValue("QNAME", "*");
            listInput.setValue("CLIENT", "*");
            // Only the outbound call passes hasDest as true, so only the outbound list function
            // receives a DEST input.
            if (hasDest) listInput.setValue("DEST", "*");
            connection.execute(listFn);

            JCoTable queueTable = listFn.getTableParameterList().getTable("QVIEW");
            // The function is fetched once outside the loop; each iteration overwrites CLIENT,
            // QNAME and, when used, DEST on this same object.
            JCoFunction luwFn = connection.getFunction(luwBapi);
            int count = 0;

            for (int i = 0; i < queueTable.getNumRows(); i++) {
                queueTable.setRow(i);
                JCoParameterList luwInput = luwFn.getImportParameterList();
                luwInput.setValue("CLIENT", queueTable.getString("MANDT"));
                luwInput.setValue("QNAME", queueTable.getString("QNAME"));
                if (hasDest) luwInput.setValue("DEST", queueTable.getString("DEST"));

                // One RFC call is made per queue. An exception here skips only this queue; the
                // loop goes on with the remaining queues.
                try {
                    connection.execute(luwFn);
                } catch (Exception e) {
                    EUMLog.log("DEBUG", "SAP: Queues — " + xmlTag + " first LUW lookup failed for queue "
                            + queueTable.getString("QNAME").trim() + ". " + e.getMessage());
                    // Clearing before continue keeps the failed queue's inputs from carrying over
                    // into the next call.
                    luwInput.clear();
                    continue;
                }
                JCoParameterList luwOutput = luwFn.getExportParameterList();

                Element el = createChild(doc, root, xmlTag);
                String client = queueTable.getString("MANDT").trim();
                el.setAttribute("client", client);
                String qname = queueTable.getString("QNAME").trim();
                el.setAttribute("qname", qname);

                // QinQueue entries also carry a combined name+client
                if (xmlTag.equals("QinQueue")) {
                    el.setAttribute("name", qname + "_" + client);
                }
                // The destination is written untrimmed, unlike client and qname.
                if (hasDest) el.setAttribute("dest", queueTable.getString("DEST"));
                el.setAttribute("state", luwOutput.getString("QSTATE"));
                el.setAttribute("date", luwOutput.getString("FDATE"));
                el.setAttribute("time", luwOutput.getString("FTIME"));
                el.setAttribute("msg", luwOutput.getString("ERRMESS"));
                root.appendChild(el);
                count++;
                // Resetting both lists means the next queue starts with fresh inputs and cannot
                // pick up this queue's outputs.
                luwInput.clear();
                luwOutput.clear();
            }
            EUMLog.log("DEBUG", "SAP: Queues — " + xmlTag + " collected " + count + " entries.");
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Queues — Failed to collect " + xmlTag + ". " + e.getMessage());
        }
    }

    /**
     * Reads table ARFCSSTATE through RFC_READ_TABLE with "~" as the column delimiter. No OPTIONS
     * filter and no ROWCOUNT are set here. Each returned row becomes a JSON object keyed by
     * lowercase field name, and the whole array is stored on root.
     */
    private void collectTRFCData(SAPConnection connection, Document doc, Element root) {
        try {
            JCoFunction fn = connection.getFunction("RFC_READ_TABLE");
            JCoParameterList input = fn.getImportParameterList();
            input.setValue("QUERY_TABLE", "ARFCSSTATE");
            input.setValue("DELIMITER", "~");

            JCoTable fields = fn.getTableParameterList().getTable("FIELDS");
            String[] fieldNames = {
                "ARFCIPID", "ARFCPID", "ARFCTIDCNT", "ARFCDEST", "ARFCUSER",
                "ARFCFNAM", "ARFCSTATE", "ARFCMSG", "ARFCTCODE", "ARFCUZEIT", "ARFCDATUM"
            };
            for (String f : fieldNames) {
                fields.appendRow();
                fields.setValue("FIELDNAME", f);
            }
            connection.execute(fn);

            // FIELDS is read again after the call because it then carries each field's OFFSET and
            // LENGTH, which the fallback parsing needs.
            JCoTable data = fn.getTableParameterList().getTable("DATA");
            JCoTable fieldMeta = fn.getTableParameterList().getTable("FIELDS");
            int count = 0;

            // Build offset/length map
            int[] offsets = new int[fieldMeta.getNumRows()];
            int[] lengths = new int[fieldMeta.getNumRows()];
            String[] names = new String[fieldMeta.getNumRows()];
            for (int j = 0; j < fieldMeta.getNumRows(); j++) {
                fieldMeta.setRow(j);
                offsets[j] = fieldMeta.getInt("OFFSET");
                lengths[j] = fieldMeta.getInt("LENGTH");
                names[j] = fieldMeta.getString("FIELDNAME").trim().toLowerCase();
            }

            JSONArray trfcArray = new JSONArray();
            for (int i = 0; i < data.getNumRows(); i++) {
                JSONObject trfc = new JSONObject();
                data.setRow(i);
                String rawLine = data.getString(0);
                // Try delimiter split first, fall back to OFFSET/LENGTH
                // if the delimiter approach doesn't produce enough fields.
                String[] row = rawLine.split("~", -1);
                // The test compares against the 11 requested field names. split with limit -1
                // keeps trailing empty strings, so a line whose last field is blank still yields
                // 11 parts and takes this branch.
                if (row.length >= fieldNames.length) {
                    // Delimiter worked — use split fields (exact, no truncation)
                    for (int j = 0; j < names.length && j < row.length; j++) {
                        trfc.put(names[j], row[j].trim());
                    }
                } else {
                    // Fallback to OFFSET/LENGTH for any backends where delimiter fails
                    for (int j = 0; j < names.length; j++) {
                        int start = offsets[j];
                        int end = Math.min(start + lengths[j], rawLine.length());
                        String value = start < rawLine.length() ? rawLine.substring(start, end).trim() : "";
                        trfc.put(names[j], value);
                    }
                }
                trfcArray.put(trfc);
                count++;
            }
            // The array goes into a single attribute string, and trfc_count equals the array's
            // length.
            root.setAttribute("trfc_json", trfcArray.toString());
            root.setAttribute("trfc_count", String.valueOf(count));
            EUMLog.log("DEBUG", "SAP: Queues — tRFC collected " + count + " entries.");
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Queues — Failed to collect tRFC data. " + e.getMessage());
        }
    }
}
