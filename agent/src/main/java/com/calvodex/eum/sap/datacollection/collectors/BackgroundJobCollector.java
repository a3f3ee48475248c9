package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.sap.datacollection.SAPSession;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects background job status from SAP and builds XML child elements
 * for each monitored job.
 *
 * <p>For each monitored job, selects job runs from SAP and determines:
 * <ul>
 *   <li>Current status — highest priority status found among all runs</li>
 *   <li>Last completed run — latest finished or aborted run used for runtime and delay</li>
 * </ul>
 *
 * <p>Current status priority order:
 * <pre>
 *   R → Running   (top priority)
 *   Y → Ready
 *   S → Released
 *   P → Scheduled (lowest priority)
 * </pre>
 *
 * <p>Last run: the most recently scheduled run with status
 * F (Finished) or A (Aborted).
 */
public class BackgroundJobCollector implements SAPMetricCollector {

    /**
     * Status preference order for resolving current job state.
     */
    private static final String[] STATUS_PRIORITY = {"P", "S", "Y", "R"};

    /**
     * Date formatter for "yyyy-MM-dd" strings using US locale.
     * Used in {@link #calcDiffSeconds} to convert SAP date strings to milliseconds.
     */
    private static final SimpleDateFormat DT_FMT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Parsing "HH:mm:ss" in UTC yields milliseconds since the epoch's midnight, i.e. the time of
     * day, which calcDiffSeconds adds to the date's milliseconds; "01:02:03" gives 3,723,000 ms.
     */
    private static final SimpleDateFormat TM_FMT =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        // Pin to UTC so SAP date strings are never shifted by the JVM default timezone
        DT_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // UTC on both keeps the date part a plain midnight and the time part a plain offset from
        // it, with no zone or daylight-saving shift in the sum.
        TM_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Separator between job name and username in the monitored job key.
     */
    private static final String JOB_KEY_SEPARATOR = "/";

    @Override
    public String getName() {
        return "BackgroundJobs";
    }

    /**
     * Discovers all unique job names and their owners from SAP.
     *
     * <p>Called by {@link com.calvodex.eum.sap.datacollection.actions.SAPActionHandler}
     * at discovery time. Selects all job runs across
     * all statuses (wildcard), deduplicates by name, and returns a JSON array
     * where each member is:
     * <pre>
     * { "name": "DAILY_BACKUP", "user": "SAPSYS", "current_status_label": "Released" }
     * </pre>
     *
     * @param connection the active SAP connection
     * @return a {@link org.json.JSONArray} with one JSON object per unique job name, or
     *         an empty array if the XBP session cannot be established
     */
    public JSONArray discoverJobs(SAPConnection connection) {
        JSONArray jobsArray = new JSONArray();
        int count = 0;
        try {
            // Every return inside this try still runs the finally, so logoff is called even when
            // logon failed.
            if (!SAPSession.logon(connection, "XBP")) {
                EUMLog.log("DEBUG",
                        "SAP: BackgroundJobs discovery — XBP logon failed.");
                return jobsArray;
            }

            // Wildcards for name and user select every run of every job; a non-success RETURN
            // throws and the array is returned empty.
            JCoTable jobTable = selectJobs(connection, "*", "*");
            if (jobTable == null) {
                SAPSession.logoff(connection, "XBP");
                return jobsArray;
            }

            // Collect unique job names with their owner and the first status seen.
            // LinkedHashMap preserves insertion order so jobs appear in SAP order.
            Map<String, String[]> uniqueJobs = new LinkedHashMap<String, String[]>();
            for (int i = 0; i < jobTable.getNumRows(); i++) {
                jobTable.setRow(i);
                String jobName = jobTable.getString("JOBNAME").trim();
                // Keyed by job name only: the first row seen per name supplies user and status, so
                // the same name under other users is dropped and the reported status is that
                // row's, not the priority-resolved one.
                if (!uniqueJobs.containsKey(jobName)) {
                    uniqueJobs.put(jobName, new String[]{
                            jobTable.getString("SDLUNAME").trim(),
                            jobTable.getString("STATUS").trim()});
                }
            }

            for (Map.Entry<String, String[]> entry : uniqueJobs.entrySet()) {
                JSONObject job = new JSONObject();
                job.put("name", entry.getKey());
                job.put("user", entry.getValue()[0]);
                job.put("current_status_label", mapStatus(entry.getValue()[1]));
                jobsArray.put(job);
                count++;
            }

            EUMLog.log("DEBUG",
                    "SAP: BackgroundJobs discovery — found " + count + " unique jobs.");

        } catch (Exception e) {
            EUMLog.log("DEBUG",
                    "SAP: BackgroundJobs discovery failed. " + e.getMessage());
        } finally {
            SAPSession.logoff(connection, "XBP");
        }
        return jobsArray;
    }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {

        Set<String> monitoredJobs = null;
        org.json.JSONObject childIdsJson = null;
        try {
            // Expected shape is an object whose "Values" member maps each job key (name/user) to
            // its cid. Any other type leaves monitoredJobs null and the pass is skipped; a missing
            // "Values" throws into the catch below.
            Object childIds = connection.getChildIds("BackgroundJob");
            if (childIds instanceof org.json.JSONObject) {
                childIdsJson = ((org.json.JSONObject) childIds).getJSONObject("Values");
                monitoredJobs = childIdsJson.keySet();
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG",
                    "SAP: BackgroundJobs — Failed to load monitored jobs: " + e.getMessage());
        }

        if (monitoredJobs == null || monitoredJobs.isEmpty()) {
            EUMLog.log("DEBUG",
                    "SAP: BackgroundJobs — No monitored jobs configured, skipping.");
            return;
        }

        try {
            // The finally still runs logoff after this return.
            if (!SAPSession.logon(connection, "XBP")) {
                EUMLog.log("DEBUG",
                        "SAP: BackgroundJobs — XBP logon failed, skipping.");
                return;
            }

            int count = 0;
            List<String> missingJobs = new ArrayList<String>();
            List<String> errorJobs = new ArrayList<String>();

            // Each key is handled on its own: a failure becomes an UNAVAILABLE element carrying
            // the exception message, and the loop moves on.
            for (String jobKey : monitoredJobs) {
                String[] parsed = parseJobKey(jobKey);
                String jobName = parsed[0];
                String userName = parsed[1];
                try {
                    org.w3c.dom.Element el = processJob(connection, doc, root, jobKey, jobName, userName, childIdsJson);
                    // Only the no-runs path of processJob produces this status pair; such jobs are
                    // still appended and counted.
                    if (el.getAttribute("status").equals("UNAVAILABLE") && el.getAttribute("current_status").equals("No Released Job Exist")) {
                        missingJobs.add(jobName);
                    }
                    root.appendChild(el);
                    count++;
                } catch (Exception e) {
                    errorJobs.add(jobKey + " (" + e.getMessage() + ")");
                    org.w3c.dom.Element el = createChild(doc, root, "BackgroundJob");
                    el.setAttribute("Name", jobName);
                    el.setAttribute("unique_key_id", jobKey);
                    el.setAttribute("status", "UNAVAILABLE");
                    el.setAttribute("current_status_label", "X");
                    el.setAttribute("current_status", e.getMessage());
                    // Keys come from childIdsJson.keySet(), so the key is present; a throw here
                    // escapes the per-job catch and ends the whole pass through the outer catch.
                    el.setAttribute("cid", childIdsJson.getString(jobKey));
                    root.appendChild(el);
                    count++;
                }
            }

            if (!missingJobs.isEmpty()) {
                EUMLog.log("DEBUG", "SAP: BackgroundJobs — No runs found for jobs: " + missingJobs.toString());
            }
            if (!errorJobs.isEmpty()) {
                EUMLog.log("DEBUG", "SAP: BackgroundJobs — Errors collecting jobs: " + errorJobs.toString());
            }

            // When reached, equals the number of monitored keys, since every key appends exactly
            // one element, UNAVAILABLE ones included.
            root.setAttribute("bgjob_count", String.valueOf(count));
            EUMLog.log("DEBUG", "SAP: BackgroundJobs collected. Count=" + count);

        } catch (Exception e) {
            EUMLog.log("DEBUG",
                    "SAP: Failed to collect BackgroundJobs. " + e.getMessage());
        } finally {
            SAPSession.logoff(connection, "XBP");
        }
    }

    /**
     * Returns the status with highest priority found across all job runs.
     */
    private String resolveCurrentStatus(List<JobRow> rows) {
        int bestPriority = -1;
        String bestStatus = null;
        for (JobRow row : rows) {
            int p = statusPriority(row.status);
            // Strictly greater, so statuses absent from STATUS_PRIORITY (-1), such as F and A,
            // never win. Runs P, R, S have priorities 0, 3, 1, giving R.
            if (p > bestPriority) {
                bestPriority = p;
                bestStatus = row.status;
            }
        }
        // With no P, S, Y or R run, e.g. only finished or aborted runs, the result is "X", shown
        // by mapStatus as "No Released Job Exist".
        return bestStatus != null ? bestStatus : "X";
    }

    // ---------------------------------------------------------------
    //  HELPERS — Status and Dates
    // ---------------------------------------------------------------

    /**
     * Returns the priority index for the given SAP status code.
     * Higher index = higher priority. Returns -1 for unknown statuses.
     *
     * @param status SAP status code (P/S/Y/R)
     * @return priority index, or -1 if status is not in STATUS_PRIORITY
     */
    private static int statusPriority(String status) {
        // The index in STATUS_PRIORITY is the priority, so reordering that array changes which
        // status resolveCurrentStatus reports.
        int idx = ArrayUtils.indexOf(STATUS_PRIORITY, status);
        return idx == -1 ? -1 : idx;
    }

    /**
     * Finds the latest finished or aborted run from the list of job runs.
     * "Latest" is determined by {@link #isLater}.
     * Returns null if no finished or aborted run exists.
     */
    private JobRow findLastCompletedRun(List<JobRow> rows) {
        JobRow best = null;
        for (JobRow row : rows) {
            // Only F and A runs with all six date/time fields qualify; a run lacking any is
            // skipped rather than yielding a zero runtime.
            if (!("F".equals(row.status) || "A".equals(row.status))) continue;
            if (!hasDates(row)) continue;
            // isLater is strict, so among runs with equal scheduled date and time the first row in
            // the table is kept.
            if (best == null || isLater(row, best)) best = row;
        }
        return best;
    }

    /**
     * Returns true if the job run has all three date/time groups populated
     * (scheduled, start, end). Runs missing any group cannot be used for
     * runtime or delay calculation.
     *
     * @param r the job run row to check
     * @return true if all six date/time fields are non-blank
     */
    private boolean hasDates(JobRow r) {
        return notEmpty(r.scheduledDate) && notEmpty(r.scheduledTime)
                && notEmpty(r.startDate) && notEmpty(r.startTime)
                && notEmpty(r.endDate) && notEmpty(r.endTime);
    }

    /**
     * Returns true if run {@code a} was scheduled later than run {@code b}.
     * Compares dates first. If dates are equal, compares times.
     * String comparison works correctly for "yyyy-MM-dd" and "HH:mm:ss" strings.
     *
     * @param a first job run
     * @param b second job run
     * @return true if {@code a} is more recent than {@code b}
     */
    private boolean isLater(JobRow a, JobRow b) {
        // Lexicographic order equals chronological order only for fixed-width, zero-padded
        // strings. Runs are ordered by scheduled start, not by end.
        int cmp = a.scheduledDate.compareTo(b.scheduledDate);
        if (cmp != 0) return cmp > 0;
        return a.scheduledTime.compareTo(b.scheduledTime) > 0;
    }

    /**
     * Calculates elapsed seconds between two date/time pairs.
     * Both dates must be in SAP format "yyyy-MM-DD" and times "HH:MM:SS".
     * Uses synchronized DT_FMT for thread safety.
     * Returns 0 if either date/time is blank or parsing fails.
     *
     * @param date1 earlier date in "yyyy-MM-DD" format
     * @param time1 earlier time in "HH:MM:SS" format
     * @param date2 later date in "yyyy-MM-DD" format
     * @param time2 later time in "HH:MM:SS" format
     * @return elapsed seconds, or 0 on blank input or parse failure
     */
    private long calcDiffSeconds(String date1, String time1,
                                  String date2, String time2) {
        try {
            long ms1, ms2;
            synchronized (DT_FMT) {
                // Date midnight plus time of day gives the instant in ms. Every use of DT_FMT or
                // TM_FMT must hold this same lock, since SimpleDateFormat is not thread-safe.
                ms1 = DT_FMT.parse(date1).getTime() + TM_FMT.parse(time1).getTime();
                ms2 = DT_FMT.parse(date2).getTime() + TM_FMT.parse(time2).getTime();
            }
            // Start 23:59:30 on one day and end 00:00:15 the next differ by 45,000 ms, so 45 s.
            // Integer division drops any sub-second remainder, and a negative gap clamps to 0.
            long diff = (ms2 - ms1) / 1000;
            return Math.max(diff, 0);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: BackgroundJobs — calcDiffSeconds parse failed: " + e.getMessage());
            // Null, blank or unparseable input lands here, so 0 means either no gap or bad input.
            return 0;
        }
    }

    // ---------------------------------------------------------------
    //  HELPERS — SAP Selection Criteria
    // ---------------------------------------------------------------

    /**
     * Parses a monitored job key into its name and user components.
     *
     * <p>Two key formats are handled:
     * <ul>
     *   <li>Plain job name:          {@code name/user}       — e.g. {@code DAILY_BACKUP/SAPSYS}</li>
     *   <li>Job name with a prefix:  {@code /ns/name/user}   — the name keeps its two slashes</li>
     * </ul>
     *
     * @param jobKey the monitored job key in either supported format
     * @return two-element array: [0] = job name, [1] = user name (or "*" if the key has no user part)
     */
    private String[] parseJobKey(String jobKey) {
        // "/ns/NAME/USER" gives ["/ns/NAME", "USER"]; "/ns/NAME" gives ["/ns/NAME", "*"]; "/X"
        // with no second slash also gives ["/X", "*"].
        if (jobKey.startsWith(JOB_KEY_SEPARATOR)) {
            // Prefixed format: /ns/name/user
            // The user part starts after the third slash
            int secondSlash = jobKey.indexOf(JOB_KEY_SEPARATOR, 1);
            int thirdSlash = secondSlash >= 0
                    ? jobKey.indexOf(JOB_KEY_SEPARATOR, secondSlash + 1) : -1;
            if (thirdSlash >= 0) {
                return new String[]{
                        jobKey.substring(0, thirdSlash),
                        jobKey.substring(thirdSlash + 1)
                };
            }
            // No user part — treat entire key as job name, wildcard for user
            return new String[]{jobKey, "*"};
        }
        // Plain format: name/user
        String[] parts = jobKey.split(JOB_KEY_SEPARATOR, 2);
        // Limit 2 splits at the first slash only: "A/B/C" gives ["A", "B/C"], "NAME" gives
        // ["NAME", "*"], and "" gives ["", "*"]. "*" is the same user wildcard discoverJobs
        // passes.
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "*"};
    }

    /**
     * Selects all job runs for a given job name and user
     * (any job count) from SAP.
     *
     * @param connection active SAP connection
     * @param jobName    SAP job name
     * @param userName   SAP user name
     * @return JCoTable of matching job runs
     * @throws Exception if SAP returns a non-success message
     */
    private JCoTable selectJobs(SAPConnection connection,
                                 String jobName, String userName) throws Exception {
        JCoFunction fn = connection.getFunction("BAPI_XBP_JOB_SELECT");

        JCoStructure params = fn.getImportParameterList()
                .getStructure("JOB_SELECT_PARAM");
        params.setValue("JOBNAME", jobName);
        params.setValue("USERNAME", userName);
        // "*" returns every run of the job, which resolveCurrentStatus and findLastCompletedRun
        // both depend on.
        params.setValue("JOBCOUNT", "*");

        fn.getImportParameterList().setValue("EXTERNAL_USER_NAME", connection.getUsername());

        connection.execute(fn);

        JCoStructure ret = fn.getExportParameterList().getStructure("RETURN");
        String type = ret.getString("TYPE");
        // An empty TYPE counts as success along with "S"; any other type, warnings included,
        // throws with SAP's MESSAGE.
        if (!type.isEmpty() && !"S".equals(type)) {
            throw new Exception(ret.getString("MESSAGE"));
        }

        return fn.getTableParameterList().getTable("JOB_HEAD");
    }

    /**
     * Processes a single monitored job, resolves current and last run status,
     * and returns a populated XML element.
     * <p>
     * For an available job the "cid" attribute is set for CID resolution.
     * A job without runs gets an UNAVAILABLE element with no "cid".
     */
    private org.w3c.dom.Element processJob(SAPConnection connection, org.w3c.dom.Document doc,
                              org.w3c.dom.Element root, String jobKey, String jobName,
                              String userName, org.json.JSONObject childIdsJson) throws Exception {
        JCoTable jobTable = selectJobs(connection, jobName, userName);

        // No runs: the element gets "user" but no "cid", and collect recognises it by the status
        // pair set below.
        if (jobTable == null || jobTable.getNumRows() == 0) {
            org.w3c.dom.Element el = createChild(doc, root, "BackgroundJob");
            el.setAttribute("Name", jobName);
            el.setAttribute("user", userName);
            el.setAttribute("unique_key_id", jobKey);
            el.setAttribute("status", "UNAVAILABLE");
            el.setAttribute("current_status_label", "X");
            el.setAttribute("current_status", "No Released Job Exist");
            return el;
        }

        // Parse all job runs into a typed list for cleaner processing below
        List<JobRow> rows = new ArrayList<JobRow>();
        for (int i = 0; i < jobTable.getNumRows(); i++) {
            jobTable.setRow(i);
            // Status and job count are trimmed here; date, time and user values are stored as
            // returned.
            rows.add(new JobRow(
                    jobTable.getString("STATUS").trim(),
                    jobTable.getString("JOBCOUNT").trim(),
                    jobTable.getString("SDLSTRTDT"),
                    jobTable.getString("SDLSTRTTM"),
                    jobTable.getString("STRTDATE"),
                    jobTable.getString("STRTTIME"),
                    jobTable.getString("ENDDATE"),
                    jobTable.getString("ENDTIME"),
                    jobTable.getString("SDLUNAME")));
        }

        // Current = highest priority among R>Y>S>P
        // Last run = latest finished (F) or aborted (A)
        String currentStatus = resolveCurrentStatus(rows);
        JobRow lastRun = findLastCompletedRun(rows);

        // Runtime and delay come only from the last completed run found above
        long runtimeSec = 0;
        // Defaults when no completed run exists: last run "-", last_run_date "0", runtime and
        // delay 0, empty jobcount.
        long delaySec = 0;
        String lastRunStatus = "-";
        String lastRunDate = "0";
        String jobCount = "";

        if (lastRun != null) {
            lastRunStatus = lastRun.status;
            jobCount = lastRun.jobCount;
            // Runtime spans start to end; delay spans scheduled start to actual start.
            runtimeSec = calcDiffSeconds(
                    lastRun.startDate, lastRun.startTime,
                    lastRun.endDate, lastRun.endTime);
            delaySec = calcDiffSeconds(
                    lastRun.scheduledDate, lastRun.scheduledTime,
                    lastRun.startDate, lastRun.startTime);
            lastRunDate = lastRun.scheduledDate + " " + lastRun.scheduledTime;
        }

        org.w3c.dom.Element el = createChild(doc, root, "BackgroundJob");
        el.setAttribute("Name", jobName);
        el.setAttribute("unique_key_id", jobKey);
        el.setAttribute("status", "AVAILABLE");
        el.setAttribute("current_status_label", currentStatus);
        el.setAttribute("current_status", mapStatus(currentStatus));
        el.setAttribute("last_run_status_label", lastRunStatus);
        el.setAttribute("last_run_status", mapStatus(lastRunStatus));
        el.setAttribute("last_run_date", lastRunDate);
        el.setAttribute("runtime_sec", String.valueOf(runtimeSec));
        el.setAttribute("delay_sec", String.valueOf(delaySec));
        el.setAttribute("jobcount", jobCount);
        // The user comes from the first returned row, which need not be the last completed run.
        el.setAttribute("user", rows.get(0).user);
        // getString throws if the key's value is absent or not a string; collect's per-job catch
        // then handles it.
        el.setAttribute("cid", childIdsJson.getString(jobKey));

        return el;
    }

    /**
     * Returns true if the given string is not null and not empty after trimming.
     * Used to guard {@link #calcDiffSeconds} against blank date/time fields
     * returned by SAP for incomplete or never-run jobs.
     *
     * @param s string to check
     * @return true if {@code s} contains at least one non-whitespace character
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Maps a single-character SAP job status code to the display string.
     *
     * @param code single-character SAP status code from BAPI_XBP_JOB_SELECT
     * @return display string (e.g. "S" → "Released")
     */
    private static String mapStatus(String code) {
        // null maps to "None"; "X" and "-" are values this class assigns itself, not codes read
        // from SAP.
        if (code == null) return "None";
        switch (code) {
            case "S":
                return "Released";
            case "R":
                return "Running";
            case "F":
                return "Finished";
            case "A":
                return "Aborted";
            case "Y":
                return "Ready";
            case "P":
                return "Scheduled";
            case "X":
                return "No Released Job Exist";
            case "-":
                return "-";
            default:
                return "Unknown(" + code + ")";
        }
    }

    /**
     * Immutable value object holding all fields for a single job run
     * returned by BAPI_XBP_JOB_SELECT.
     *
     * <p>Mapped from the {@code JOB_HEAD} table fields:
     * <ul>
     *   <li>{@code STATUS} → {@link #status}</li>
     *   <li>{@code JOBCOUNT} → {@link #jobCount}</li>
     *   <li>{@code SDLSTRTDT / SDLSTRTTM} → {@link #scheduledDate} / {@link #scheduledTime}</li>
     *   <li>{@code STRTDATE / STRTTIME} → {@link #startDate} / {@link #startTime}</li>
     *   <li>{@code ENDDATE / ENDTIME} → {@link #endDate} / {@link #endTime}</li>
     *   <li>{@code SDLUNAME} → {@link #user}</li>
     * </ul>
     */
    private static class JobRow {

        /** Status code: P=Scheduled, S=Released, Y=Ready, R=Running, F=Finished, A=Aborted. */
        final String status;
        /** Internal SAP job count for this run — reported as the "jobcount" attribute. */
        final String jobCount;
        /** Scheduled date in "yyyy-MM-DD" format (when the job was planned to run). */
        final String scheduledDate;
        /** Scheduled time in "HH:MM:SS" format. */
        final String scheduledTime;
        /** Actual start date in "yyyy-MM-DD" format. */
        final String startDate;
        /** Actual start time in "HH:MM:SS" format. */
        final String startTime;
        /** Actual end date in "yyyy-MM-DD" format. */
        final String endDate;
        /** Actual end time in "HH:MM:SS" format. */
        final String endTime;
        /** SAP user name who scheduled the job. */
        final String user;

        /**
         * Constructs a {@code JobRow} from the raw SAP table field values.
         * All fields are stored as-is — trimming and empty checks are the caller's responsibility.
         *
         * @param status        SAP status code
         * @param jobCount      SAP internal job count
         * @param scheduledDate scheduled date
         * @param scheduledTime scheduled time
         * @param startDate     actual start date
         * @param startTime     actual start time
         * @param endDate       actual end date
         * @param endTime       actual end time
         * @param user          SAP user name
         */
        JobRow(String status, String jobCount,
               String scheduledDate, String scheduledTime,
               String startDate, String startTime,
               String endDate, String endTime,
               String user) {
            this.status = status;
            this.jobCount = jobCount;
            this.scheduledDate = scheduledDate;
            this.scheduledTime = scheduledTime;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.user = user;
        }
    }
}
