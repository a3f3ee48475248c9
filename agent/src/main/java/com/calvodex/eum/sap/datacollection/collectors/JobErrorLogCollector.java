/*
 * Gathers aborted background jobs and their job logs into one JSON attribute on the root element.
 * Within an XBP session it selects aborted jobs with BAPI_XBP_JOB_SELECT, then reads each job's
 * log with BAPI_XBP_JOB_JOBLOG_READ. Each job with log lines becomes one JSON object holding its
 * header fields and an array of lines. The loop ends after 50 such jobs or at the end of the job
 * list. A failure while reading one job's log drops only that job.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.sap.datacollection.SAPSession;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects up to 50 aborted background jobs plus their job-log lines.
 * Stores the entire result as a JSON array in the "job_error_log_json" attribute.
 *
 * Uses BAPI_XBP_JOB_SELECT filtered to aborted jobs (ABORTED="X").
 */
public class JobErrorLogCollector implements SAPMetricCollector {

    @Override
    public String getName() { return "JobErrorLogs"; }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        try {
            // XBP calls run inside an XBP session; it is logged off in the finally block.
            if (!SAPSession.logon(connection, "XBP")) {
                return;
            }

            JCoFunction selectFn = connection.getFunction("BAPI_XBP_JOB_SELECT");
            JCoStructure params  = selectFn.getImportParameterList().getStructure("JOB_SELECT_PARAM");
            params.setValue("JOBNAME",  "*");
            params.setValue("USERNAME", "*");
            params.setValue("JOBCOUNT", "*");
            params.setValue("ABORTED",  "X");   // aborted jobs only
            // The same connection user is sent as EXTERNAL_USER_NAME to both XBP calls.
            selectFn.getImportParameterList().setValue("EXTERNAL_USER_NAME", connection.getUsername());
            connection.execute(selectFn);

            JCoStructure ret = selectFn.getExportParameterList().getStructure("RETURN");
            String type = ret.getString("TYPE");
            // An empty TYPE or S continues; any other type, warnings included, ends the run
            // without writing job_error_log_json.
            if (!type.isEmpty() && !"S".equals(type)) {
                SAPSession.logoff(connection, "XBP");
                return;
            }

            JCoTable jobs  = selectFn.getTableParameterList().getTable("JOB_HEAD");
            int      count = 0;
            // count only rises for jobs actually written, so jobs with an empty log or a failed
            // log read do not use up the 50 slots.
            int      maxLogs = 50;

            // Build a JSON array — one entry per failed job, each with its log lines.
            JSONArray jobErrorArray = new JSONArray();

            for (int i = 0; i < jobs.getNumRows() && count < maxLogs; i++) {
                jobs.setRow(i);
                String jobName  = jobs.getString("JOBNAME").trim();
                String jobCount = jobs.getString("JOBCOUNT").trim();
                // Start date and time are copied as the trimmed strings SAP returns, with no
                // parsing or formatting.
                String startDate = jobs.getString("STRTDATE").trim();
                String startTime = jobs.getString("STRTTIME").trim();
                String username  = jobs.getString("SDLUNAME").trim();

                try {
                    JCoFunction logFn = connection.getFunction("BAPI_XBP_JOB_JOBLOG_READ");
                    logFn.getImportParameterList().setValue("JOBNAME",  jobName);
                    logFn.getImportParameterList().setValue("JOBCOUNT", jobCount);
                    logFn.getImportParameterList().setValue("EXTERNAL_USER_NAME", connection.getUsername());
                    connection.execute(logFn);

                    JCoTable logTable = logFn.getTableParameterList().getTable("JOB_PROTOCOL");
                    // continue jumps past count++, so this job is neither stored nor counted.
                    if (logTable.getNumRows() == 0) continue;  // skip jobs with no log

                    // Each log line is a {text, date, time} entry.
                    JSONArray logLines = new JSONArray();
                    for (int j = 0; j < logTable.getNumRows(); j++) {
                        logTable.setRow(j);
                        JSONObject line = new JSONObject();
                        line.put("text",  logTable.getString("TEXT").trim());
                        line.put("date",  logTable.getString("ENTERDATE").trim());
                        line.put("time",  logTable.getString("ENTERTIME").trim());
                        logLines.put(line);
                    }

                    // One entry in the job_error_log JSON array.
                    JSONObject jobErrorObj = new JSONObject();
                    jobErrorObj.put("name",       jobName);
                    jobErrorObj.put("jobcount",   jobCount);
                    jobErrorObj.put("start_date", startDate);
                    jobErrorObj.put("start_time", startTime);
                    jobErrorObj.put("user",       username);
                    jobErrorObj.put("log_lines",  logLines);
                    jobErrorArray.put(jobErrorObj);

                    count++;
                } catch (Exception ex) {
                    EUMLog.log("DEBUG",
                            "SAP: Failed to collect JobErrorLogs. " + ex.getMessage());
                }
            }

            // Reached only after a successful selection; with no qualifying jobs the attribute is
            // "[]".
            root.setAttribute("job_error_log_json", jobErrorArray.toString());

            EUMLog.log("DEBUG", "SAP: JobErrorLogs collected " + count + " logs.");
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Failed to collect JobErrorLogs. " + e.getMessage());
        } finally {
            SAPSession.logoff(connection, "XBP");
        }
    }
}
