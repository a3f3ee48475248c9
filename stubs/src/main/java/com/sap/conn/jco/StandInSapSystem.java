// Stands in for an SAP ABAP system, a host that can't be had here: it answers, in this JVM, the
// function modules that the agent's SAP collectors call, from the system's data file
// <sap.system.dir>/<ashost>_<sysnr>.json (read at each connection). The file holds
//   logon                          [{client, user, password}], checked when the channel opens
//                                  (a mismatch is JCo's logon failure, group 103)
//   systemInfo                     RFCSI fields                      -> RFC_SYSTEM_INFO
//   workProcesses                  WPLIST rows                       -> TH_WPINFO
//   ccms                           {monitor set: {monitor: [nodes]}}, a node being its TID fields,
//                                  MTNAMESHRT, OBJECTNAME and its ALRELEVVAL (performance value)
//                                  or SMSGVAL (status value)         -> BAPI_SYSTEM_MON_GETTREE,
//                                  BAPI_SYSTEM_MTE_GETPERFCURVAL, BAPI_SYSTEM_MTE_GETSMVALUE
//   alerts                         ALERT_DATA rows; those whose OBJECTNAME is that of a requested
//                                  root node are returned           -> BAPI_SYSTEM_MT_GETALERTDATA
//   locks                          ENQ rows, selected by client, user and lock name -> ENQUE_READ
//   outboundSchedulers, inboundSchedulers -> QDEST_/QIWK_GET_ALL_SCHEDULERS
//   outboundQueues, inboundQueues  queue rows with their first LUW's QSTATE, FDATE, FTIME, ERRMESS
//                                  -> TRFC_QOUT_/QIN_GET_DISTINCT_QUEUES and _GET_FIRST_LUW
//   tables                         {name: {fields: [[name, length]], rows: [{field: value}]}}
//                                  -> RFC_READ_TABLE (FIELDS, OPTIONS "F op 'v' AND ...", ROWCOUNT,
//                                  DELIMITER; lines wider than 512 raise DATA_BUFFER_EXCEEDED) and
//                                  DDIF_FIELDINFO_GET
//   jobs                           JOB_HEAD rows, each with its log [{ENTERDATE, ENTERTIME, TEXT}]
//                                  -> BAPI_XBP_JOB_SELECT, BAPI_XBP_JOB_JOBLOG_READ
// BAPI_XMI_LOGON/LOGOFF open and close an XMI session on the channel; the BAPI_SYSTEM_* functions
// need an XAL session and the BAPI_XBP_* functions an XBP session, as on an SAP system. In a
// selection, a blank value or '*' matches everything and '*' inside a value matches any text.
package com.sap.conn.jco;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInSapSystem implements RfcChannel {

    private static final String TID = "MTSYSID,MTMCNAME,MTNUMRANGE,MTUID,MTCLASS,MTINDEX,EXTINDEX";
    private static final String RETURN = "RETURN(TYPE,ID,NUMBER,MESSAGE)";
    private static final String NODES = "(" + TID + ",MTNAMESHRT,OBJECTNAME)";
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|<>|<=|>=|<|>|EQ|NE|LE|GE|LT|GT)\\s*'([^']*)'");

    /** The function modules this system has: import, export and table parameters. */
    private static final Map<String, String[]> INTERFACES = new HashMap<>();

    static {
        define("BAPI_XMI_LOGON", "INTERFACE VERSION EXTCOMPANY EXTPRODUCT", "SESSIONID " + RETURN, "");
        define("BAPI_XMI_LOGOFF", "INTERFACE", RETURN, "");
        define("RFC_SYSTEM_INFO", "", "RFCSI_EXPORT(RFCPROTO,RFCCHARTYP,RFCINTTYP,RFCFLOTYP,RFCDEST,RFCHOST,RFCSYSID,"
                + "RFCDATABS,RFCDBHOST,RFCDBSYS,RFCSAPRL,RFCMACH,RFCOPSYS,RFCTZONE,RFCDAYST,RFCIPADDR,RFCKERNRL)", "");
        define("TH_WPINFO", "", "", "WPLIST(WP_NO,WP_TYP,WP_PID,WP_STATUS,WP_WAITING,WP_SEM,WP_RESTART,WP_DUMPS,WP_CPU,"
                + "WP_ELTIME,WP_BNAME,WP_REPORT,WP_ACTION,WP_TABLE,WP_SERVER)");
        define("BAPI_SYSTEM_MON_GETTREE", "MONITOR_NAME(MS_NAME,MONI_NAME) EXTERNAL_USER_NAME", RETURN, "TREE_NODES" + NODES);
        define("BAPI_SYSTEM_MTE_GETPERFCURVAL", "TID(" + TID + ") EXTERNAL_USER_NAME",
                "CURRENT_VALUE(ALRELEVVAL) " + RETURN, "");
        define("BAPI_SYSTEM_MTE_GETSMVALUE", "TID(" + TID + ") EXTERNAL_USER_NAME", "VALUE(SMSGVAL) " + RETURN, "");
        define("BAPI_SYSTEM_MT_GETALERTDATA", "EXTERNAL_USER_NAME LAST_X_MINUTES", RETURN, "TREE_NODES" + NODES
                + " ROOT_NODES(" + TID + ") ALERT_DATA(ALSYSID,MSEGNAME,ALUNIQNUM,ALINDEX,ALERTDATE,ALERTTIME,FIELDNAME,"
                + "OBJECTNAME,STATUS,MSG,VALUE,SEVERITY)");
        define("ENQUE_READ", "GCLIENT GNAME GUNAME", "NUMBER", "ENQ(GCLIENT,GNAME,GARG,GMODE,GOBJ,GUNAME,GTCODE,GTHOST)");
        define("QDEST_GET_ALL_SCHEDULERS", "", "", "QDESTLIST(MANDT,DEST,WKSTATE,DATUM,UZEIT,GROUPDEST,HOSTID)");
        define("QIWK_GET_ALL_SCHEDULERS", "", "", "QIWKLIST(MANDT,QNAME,WKSTATE,DATUM,UZEIT,GROUPDEST,HOSTID)");
        define("TRFC_QOUT_GET_DISTINCT_QUEUES", "QNAME CLIENT DEST", "", "QVIEW(MANDT,QNAME,DEST)");
        define("TRFC_QIN_GET_DISTINCT_QUEUES", "QNAME CLIENT", "", "QVIEW(MANDT,QNAME)");
        define("TRFC_QOUT_GET_FIRST_LUW", "CLIENT QNAME DEST", "QSTATE FDATE FTIME ERRMESS", "");
        define("TRFC_QIN_GET_FIRST_LUW", "CLIENT QNAME", "QSTATE FDATE FTIME ERRMESS", "");
        define("RFC_READ_TABLE", "QUERY_TABLE DELIMITER ROWCOUNT", "", "OPTIONS(TEXT) FIELDS(FIELDNAME,OFFSET,LENGTH,TYPE) DATA(WA)");
        define("DDIF_FIELDINFO_GET", "TABNAME", "", "DFIES_TAB(TABNAME,FIELDNAME,POSITION,OFFSET,LENG)");
        define("BAPI_XBP_JOB_SELECT", "JOB_SELECT_PARAM(JOBNAME,JOBCOUNT,USERNAME,PRELIM,SCHEDUL,READY,RUNNING,FINISHED,ABORTED)"
                + " EXTERNAL_USER_NAME", RETURN, "JOB_HEAD(JOBNAME,JOBCOUNT,SDLUNAME,STATUS,SDLSTRTDT,SDLSTRTTM,STRTDATE,STRTTIME,ENDDATE,ENDTIME)");
        define("BAPI_XBP_JOB_JOBLOG_READ", "JOBNAME JOBCOUNT EXTERNAL_USER_NAME", RETURN, "JOB_PROTOCOL(ENTERDATE,ENTERTIME,TEXT)");
    }

    private final JSONObject system;
    private final Set<String> xmiSessions = new HashSet<>();

    StandInSapSystem(File dataFile, Properties logon) throws JCoException {
        try {
            system = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                    "SAP system data " + dataFile + " not readable: " + e.getMessage());
        }
        JSONArray users = system.optJSONArray("logon");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("client").equals(logon.getProperty("jco.client.client"))
                    && user.optString("user").equalsIgnoreCase(logon.getProperty("jco.client.user"))
                    && user.optString("password").equals(logon.getProperty("jco.client.passwd"))) {
                return;
            }
        }
        throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "JCO_ERROR_LOGON_FAILURE",
                "Name or password is incorrect (repeat logon) for user " + logon.getProperty("jco.client.user")
                + " in client " + logon.getProperty("jco.client.client"));
    }

    private static void define(String name, String imports, String exports, String tables) {
        INTERFACES.put(name, new String[] {imports, exports, tables});
    }

    /** "A B(C,D)": plain fields A, structure (or, among tables, table) B of fields C and D. */
    private static Layout layout(String name, String spec, boolean tables) {
        Layout layout = new Layout(name);
        for (String item : spec.trim().isEmpty() ? new String[0] : spec.trim().split("\\s+")) {
            int open = item.indexOf('(');
            if (open < 0) {
                layout.field(item);
                continue;
            }
            Layout record = new Layout(item.substring(0, open));
            for (String field : item.substring(open + 1, item.length() - 1).split(",")) {
                record.field(field);
            }
            if (tables) {
                layout.table(record);
            } else {
                layout.structure(record);
            }
        }
        return layout;
    }

    @Override
    public void ping() {
        // The logon was checked when the channel opened.
    }

    @Override
    public JCoFunctionTemplate describe(String functionName) {
        String[] spec = INTERFACES.get(functionName);
        if (spec == null) {
            return null;
        }
        return new JCoFunctionTemplate(functionName, layout("IMPORTING", spec[0], false),
                layout("EXPORTING", spec[1], false), layout("TABLES", spec[2], true));
    }

    @Override
    public void close() {
        xmiSessions.clear();
    }

    @Override
    public void call(JCoFunction function) throws JCoException {
        JCoParameterList in = function.getImportParameterList();
        JCoParameterList out = function.getExportParameterList();
        JCoParameterList tables = function.getTableParameterList();
        String name = function.name;
        String session = name.startsWith("BAPI_SYSTEM_") ? "XAL" : name.startsWith("BAPI_XBP_") ? "XBP" : null;
        if (session != null && !xmiSessions.contains(session)) {
            answer(out, "E", "No XMI logon for interface " + session);
            return;
        }
        switch (name) {
            case "BAPI_XMI_LOGON": {
                String iface = in.getString("INTERFACE");
                boolean known = iface.equals("XAL") || iface.equals("XBP") || iface.equals("XMB");
                if (!known || in.getString("EXTCOMPANY").isEmpty() || in.getString("EXTPRODUCT").isEmpty()) {
                    answer(out, "E", "XMI logon refused for interface " + iface);
                } else {
                    xmiSessions.add(iface);
                    out.setValue("SESSIONID", iface + System.identityHashCode(this));
                    answer(out, "S", "XMI logon for interface " + iface);
                }
                break;
            }
            case "BAPI_XMI_LOGOFF":
                answer(out, xmiSessions.remove(in.getString("INTERFACE")) ? "S" : "E", "XMI logoff");
                break;
            case "RFC_SYSTEM_INFO":
                fill(out.getStructure("RFCSI_EXPORT"), system.optJSONObject("systemInfo"));
                break;
            case "TH_WPINFO":
                fill(tables.getTable("WPLIST"), list("workProcesses"), null, null);
                break;
            case "BAPI_SYSTEM_MON_GETTREE": {
                JCoStructure monitor = in.getStructure("MONITOR_NAME");
                JSONObject set = system.optJSONObject("ccms") == null ? null
                        : system.getJSONObject("ccms").optJSONObject(monitor.getString("MS_NAME"));
                JSONArray nodes = set == null ? null : set.optJSONArray(monitor.getString("MONI_NAME"));
                if (nodes == null) {
                    answer(out, "E", "Monitor " + monitor.getString("MS_NAME") + "/" + monitor.getString("MONI_NAME") + " does not exist");
                } else {
                    fill(tables.getTable("TREE_NODES"), nodes, null, null);
                }
                break;
            }
            case "BAPI_SYSTEM_MTE_GETPERFCURVAL":
            case "BAPI_SYSTEM_MTE_GETSMVALUE": {
                boolean perf = name.endsWith("PERFCURVAL");
                JSONObject node = node(in.getStructure("TID"));
                String field = perf ? "ALRELEVVAL" : "SMSGVAL";
                if (node == null || !node.has(field)) {
                    answer(out, "E", "No " + (perf ? "performance" : "status") + " value for the MTE");
                } else {
                    out.getStructure(perf ? "CURRENT_VALUE" : "VALUE").setValue(field, node.get(field));
                }
                break;
            }
            case "BAPI_SYSTEM_MT_GETALERTDATA": {
                Set<String> objects = new HashSet<>();
                JCoTable roots = tables.getTable("ROOT_NODES");
                JCoTable tree = tables.getTable("TREE_NODES");
                for (int i = 0; i < roots.getNumRows(); i++) {
                    roots.setRow(i);
                    for (int j = 0; j < tree.getNumRows(); j++) {
                        tree.setRow(j);
                        if (sameTid(roots, tree)) {
                            objects.add(tree.getString("OBJECTNAME"));
                        }
                    }
                }
                fill(tables.getTable("ALERT_DATA"), list("alerts"), null, null, row -> objects.contains(row.optString("OBJECTNAME")));
                break;
            }
            case "ENQUE_READ": {
                JCoTable locks = tables.getTable("ENQ");
                fill(locks, list("locks"), in, "GCLIENT=GCLIENT GUNAME=GUNAME GNAME=GNAME");
                out.setValue("NUMBER", locks.getNumRows());
                break;
            }
            case "QDEST_GET_ALL_SCHEDULERS":
                fill(tables.getTable("QDESTLIST"), list("outboundSchedulers"), null, null);
                break;
            case "QIWK_GET_ALL_SCHEDULERS":
                fill(tables.getTable("QIWKLIST"), list("inboundSchedulers"), null, null);
                break;
            case "TRFC_QOUT_GET_DISTINCT_QUEUES":
                fill(tables.getTable("QVIEW"), list("outboundQueues"), in, "QNAME=QNAME CLIENT=MANDT DEST=DEST");
                break;
            case "TRFC_QIN_GET_DISTINCT_QUEUES":
                fill(tables.getTable("QVIEW"), list("inboundQueues"), in, "QNAME=QNAME CLIENT=MANDT");
                break;
            case "TRFC_QOUT_GET_FIRST_LUW":
            case "TRFC_QIN_GET_FIRST_LUW": {
                boolean outbound = name.startsWith("TRFC_QOUT");
                JSONArray queues = list(outbound ? "outboundQueues" : "inboundQueues");
                for (int i = 0; i < queues.length(); i++) {
                    JSONObject queue = queues.getJSONObject(i);
                    if (queue.optString("MANDT").equals(in.getString("CLIENT").trim()) && queue.optString("QNAME").equals(in.getString("QNAME").trim())
                            && (!outbound || queue.optString("DEST").equals(in.getString("DEST").trim()))) {
                        fill(out, queue);
                        break;
                    }
                }
                break;
            }
            case "RFC_READ_TABLE":
                readTable(in, tables);
                break;
            case "DDIF_FIELDINFO_GET": {
                JSONArray fields = table(in.getString("TABNAME"), "NOT_FOUND").getJSONArray("fields");
                JCoTable dfies = tables.getTable("DFIES_TAB");
                int offset = 0;
                for (int i = 0; i < fields.length(); i++) {
                    JSONArray field = fields.getJSONArray(i);
                    dfies.appendRow();
                    dfies.setValue("TABNAME", in.getString("TABNAME"));
                    dfies.setValue("FIELDNAME", field.getString(0));
                    dfies.setValue("POSITION", i + 1);
                    dfies.setValue("OFFSET", offset);
                    dfies.setValue("LENG", field.getInt(1));
                    offset += field.getInt(1);
                }
                break;
            }
            case "BAPI_XBP_JOB_SELECT": {
                JCoStructure select = in.getStructure("JOB_SELECT_PARAM");
                StringBuilder statuses = new StringBuilder();
                String[][] flags = {{"PRELIM", "P"}, {"SCHEDUL", "S"}, {"READY", "Y"}, {"RUNNING", "R"}, {"FINISHED", "F"}, {"ABORTED", "A"}};
                for (String[] flag : flags) {
                    statuses.append(select.getString(flag[0]).equals("X") ? flag[1] : "");
                }
                fill(tables.getTable("JOB_HEAD"), list("jobs"), select, "JOBNAME=JOBNAME USERNAME=SDLUNAME JOBCOUNT=JOBCOUNT",
                        job -> statuses.length() == 0 || statuses.indexOf(job.optString("STATUS")) >= 0);
                answer(out, "S", tables.getTable("JOB_HEAD").getNumRows() + " jobs selected");
                break;
            }
            case "BAPI_XBP_JOB_JOBLOG_READ": {
                JSONArray jobs = list("jobs");
                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject job = jobs.getJSONObject(i);
                    if (job.optString("JOBNAME").equals(in.getString("JOBNAME")) && job.optString("JOBCOUNT").equals(in.getString("JOBCOUNT"))) {
                        fill(tables.getTable("JOB_PROTOCOL"), job.optJSONArray("log"), null, null);
                        answer(out, "S", "Job log read");
                        return;
                    }
                }
                answer(out, "E", "Job " + in.getString("JOBNAME") + "/" + in.getString("JOBCOUNT") + " does not exist");
                break;
            }
            default:
                throw new JCoException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "FU_NOT_FOUND", "Function module " + name + " not found");
        }
    }

    /**
     * RFC_READ_TABLE: the requested fields (all when none) as one line per selected row, each field
     * padded to its length and followed by the delimiter; FIELDS gets each field's offset and length.
     */
    private void readTable(JCoParameterList in, JCoParameterList tables) throws JCoException {
        JSONObject table = table(in.getString("QUERY_TABLE"), "TABLE_NOT_AVAILABLE");
        JSONArray defs = table.getJSONArray("fields");
        Map<String, Integer> lengths = new HashMap<>();
        for (int i = 0; i < defs.length(); i++) {
            lengths.put(defs.getJSONArray(i).getString(0), defs.getJSONArray(i).getInt(1));
        }
        JCoTable fields = tables.getTable("FIELDS");
        if (fields.getNumRows() == 0) {
            for (int i = 0; i < defs.length(); i++) {
                fields.appendRow();
                fields.setValue("FIELDNAME", defs.getJSONArray(i).getString(0));
            }
        }
        String delimiter = in.getString("DELIMITER");
        int offset = 0;
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            Integer length = lengths.get(fields.getString("FIELDNAME").trim());
            if (length == null) {
                throw new AbapException("FIELD_NOT_VALID", "Field " + fields.getString("FIELDNAME") + " is not in table " + in.getString("QUERY_TABLE"));
            }
            fields.setValue("OFFSET", offset);
            fields.setValue("LENGTH", length);
            fields.setValue("TYPE", "C");
            offset += length + delimiter.length();
        }
        if (offset - delimiter.length() > 512) {
            throw new AbapException("DATA_BUFFER_EXCEEDED", "The selected fields are wider than 512 characters");
        }
        StringBuilder where = new StringBuilder();
        JCoTable options = tables.getTable("OPTIONS");
        for (int i = 0; i < options.getNumRows(); i++) {
            options.setRow(i);
            where.append(options.getString("TEXT")).append(' ');
        }
        String[] conditions = where.toString().trim().isEmpty() ? new String[0] : where.toString().trim().split("(?i)\\s+AND\\s+");
        JSONArray rows = table.optJSONArray("rows") == null ? new JSONArray() : table.getJSONArray("rows");
        int limit = in.getInt("ROWCOUNT");
        JCoTable data = tables.getTable("DATA");
        for (int r = 0; r < rows.length() && (limit <= 0 || data.getNumRows() < limit); r++) {
            JSONObject row = rows.getJSONObject(r);
            if (!satisfies(row, conditions, lengths)) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.getNumRows(); i++) {
                fields.setRow(i);
                String value = row.optString(fields.getString("FIELDNAME").trim());
                line.append(i == 0 ? "" : delimiter).append(String.format("%-" + fields.getInt("LENGTH") + "s", value));
            }
            data.appendRow();
            data.setValue("WA", line.toString());
        }
    }

    private static boolean satisfies(JSONObject row, String[] conditions, Map<String, Integer> fields) throws AbapException {
        for (String condition : conditions) {
            Matcher m = CONDITION.matcher(condition.trim());
            if (!m.matches() || !fields.containsKey(m.group(1))) {
                throw new AbapException("OPTION_NOT_VALID", "Selection criterion not valid: " + condition);
            }
            int c = row.optString(m.group(1)).compareTo(m.group(3));
            boolean ok;
            switch (m.group(2)) {
                case "=": case "EQ": ok = c == 0; break;
                case "<>": case "NE": ok = c != 0; break;
                case "<": case "LT": ok = c < 0; break;
                case "<=": case "LE": ok = c <= 0; break;
                case ">": case "GT": ok = c > 0; break;
                default: ok = c >= 0;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private JSONObject table(String name, String missingKey) throws AbapException {
        JSONObject tables = system.optJSONObject("tables");
        JSONObject table = tables == null ? null : tables.optJSONObject(name.trim());
        if (table == null) {
            throw new AbapException(missingKey, "Table " + name + " does not exist in the ABAP Dictionary");
        }
        return table;
    }

    private JSONArray list(String key) {
        JSONArray list = system.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** The CCMS node with the TID given, in any monitor. */
    private JSONObject node(JCoStructure tid) {
        JSONObject ccms = system.optJSONObject("ccms");
        for (String set : ccms == null ? new HashSet<String>() : ccms.keySet()) {
            for (String monitor : ccms.getJSONObject(set).keySet()) {
                JSONArray nodes = ccms.getJSONObject(set).getJSONArray(monitor);
                for (int i = 0; i < nodes.length(); i++) {
                    boolean same = true;
                    for (String field : TID.split(",")) {
                        same &= nodes.getJSONObject(i).optString(field).equals(tid.getString(field));
                    }
                    if (same) {
                        return nodes.getJSONObject(i);
                    }
                }
            }
        }
        return null;
    }

    private static boolean sameTid(JCoRecord a, JCoRecord b) {
        for (String field : TID.split(",")) {
            if (!a.getString(field).equals(b.getString(field))) {
                return false;
            }
        }
        return true;
    }

    private static void answer(JCoParameterList out, String type, String message) {
        out.getStructure("RETURN").setValue("TYPE", type);
        out.getStructure("RETURN").setValue("MESSAGE", message);
    }

    /** Sets the record's fields that the data object names. */
    private static void fill(JCoRecord record, JSONObject data) {
        for (String field : record.layout.fields) {
            Object value = data == null ? null : data.opt(field);
            if (value != null && value != JSONObject.NULL && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                record.setValue(field, value);
            }
        }
    }

    private static void fill(JCoTable table, JSONArray rows, JCoRecord selection, String selectedBy) {
        fill(table, rows, selection, selectedBy, row -> true);
    }

    /**
     * Appends the rows that match the selection: each "PARAM=FIELD" pair of selectedBy compares the
     * selection's PARAM, a pattern, with the row's FIELD.
     */
    private static void fill(JCoTable table, JSONArray rows, JCoRecord selection, String selectedBy,
            java.util.function.Predicate<JSONObject> accept) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean selected = accept.test(row);
            for (String pair : selectedBy == null ? new String[0] : selectedBy.split(" ")) {
                String[] names = pair.split("=");
                selected &= matches(selection.getString(names[0]).trim(), row.optString(names[1]));
            }
            if (selected) {
                table.appendRow();
                fill(table, row);
            }
        }
    }

    private static boolean matches(String pattern, String value) {
        if (pattern.isEmpty() || pattern.equals("*")) {
            return true;
        }
        return value.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }
}
