package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.datacollection.job.JobGroupCounters;
import com.adventnet.server.as400.datacollection.job.JobGroupSummary;
import com.adventnet.server.as400.datacollection.job.JobRecord;
import com.adventnet.server.as400.datacollection.job.MonitoredJobCriteria;
import com.adventnet.server.as400.datacollection.job.MonitoredJobGroup;
import com.adventnet.server.as400.datacollection.summary.AS400StatusConstants;
import com.adventnet.server.as400.datacollection.summary.AS400SummaryDetails;
import com.adventnet.server.as400.util.AS400Util;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.calvodex.eum.enterpriseapp.metric.MetricResolver;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects job-related metrics from an IBM AS400/IBM i system.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Top-N active job details</li>
 *   <li>Criteria-based job group discovery &amp; metrics
 *       (using {@link MonitoredJobCriteria} and {@link #discoverJobsByCriteria})</li>
 *   <li>SQL primary path ({@link #findMatchingJobsSql}, {@link #collectSingleJobGroupSql})
 *       with JobList API fallback ({@link #findMatchingJobsApi}, {@link #collectSingleJobGroupApi})</li>
 * </ul>
 */


public class AS400JobCollector extends AS400BaseCollector {


    // Constants


    private static final String ELEMENT_MON_JOB_GROUP = "mon_job_group";

    /**
     * Allowed job-status filter values for the {@code JOB_STATUS_FILTER} parameter
     * of {@code QSYS2.JOB_INFO}, checked by {@link #getQueueCountForStatusSql}.
     */
    private static final Set<String> ALLOWED_STATUS_FILTERS;
    static {
        // Only these two values are ever sent as JOB_STATUS_FILTER; getQueueCountForStatusSql
        // returns 0 for anything else without running a query. The set is unmodifiable, so the
        // allowed values cannot change at runtime.
        Set<String> s = new HashSet<>();
        s.add("*JOBQ");
        s.add("*OUTQ");
        ALLOWED_STATUS_FILTERS = Collections.unmodifiableSet(s);
    }

    // SQL constants for job discovery

    /**
     * SQL base query for active job discovery on V7R4 and later ({@code DETAILED_INFO => 'FULL'}).
     *
     * <h3>Column list</h3>
     * JOB_NAME_SHORT, AUTHORIZATION_NAME, JOB_NUMBER, JOB_TYPE, SUBSYSTEM,
     * SUBSYSTEM_LIBRARY_NAME, JOB_STATUS, "FUNCTION", RUN_PRIORITY, THREAD_COUNT,
     * SYSTEM_POOL_ID, JOB_ACTIVE_TIME, CPU_TIME, TEMPORARY_STORAGE,
     * JOB_QUEUE, JOB_QUEUE_LIBRARY
     */
    private static final String ACTIVE_JOB_SQL_FULL =
            "SELECT JOB_NAME_SHORT, AUTHORIZATION_NAME, JOB_NUMBER, JOB_TYPE, SUBSYSTEM, "
            + "SUBSYSTEM_LIBRARY_NAME, JOB_STATUS, \"FUNCTION\", RUN_PRIORITY, "
            + "THREAD_COUNT, SYSTEM_POOL_ID, JOB_ACTIVE_TIME, CPU_TIME, TEMPORARY_STORAGE, "
            + "JOB_QUEUE, JOB_QUEUE_LIBRARY "
            + "FROM TABLE(QSYS2.ACTIVE_JOB_INFO(RESET_STATISTICS => 'NO', DETAILED_INFO => 'FULL')) X";


    /**
     * SQL base query for active job discovery below V7R4 ({@code DETAILED_INFO => 'ALL'}).
     */
    private static final String ACTIVE_JOB_SQL_ALL =
            "SELECT JOB_NAME_SHORT, AUTHORIZATION_NAME, JOB_NUMBER, JOB_TYPE, SUBSYSTEM, "
            + "SUBSYSTEM_LIBRARY_NAME, JOB_STATUS, \"FUNCTION\", RUN_PRIORITY, "
            + "THREAD_COUNT, SYSTEM_POOL_ID, JOB_ACTIVE_TIME, CPU_TIME, TEMPORARY_STORAGE, "
            + "JOB_QUEUE, JOB_QUEUE_LIBRARY "
            + "FROM TABLE(QSYS2.ACTIVE_JOB_INFO(RESET_STATISTICS => 'NO', DETAILED_INFO => 'ALL')) X";



    // Fields — monitored job tracking


    /**
     * Job numbers of jobs matched by monitored job groups, used to exclude
     * those jobs from {@link #collectTopNJobDetails()}.
     * Cleared when the SQL path of {@link #collectMonitoredJobsByCriteria()} falls back to the API path.
     */
    private final Set<String> monitoredJobNumbers = new HashSet<>();

    /**
     * Per-cycle audit of criteria-matched group results. Maps group child key
     * → [matchedCount, elapsedMs]. Cleared in {@link #collectMonitoredJobsByCriteria()},
     * populated by {@link #collectSingleJobGroupSql} and {@link #collectSingleJobGroupApi};
     * emitted as one DEBUG line by {@link #logMonitoredJobsSummary}.
     */
    private final LinkedHashMap<String, int[]> groupSummary = new LinkedHashMap<>();


    // Public constructor


    public AS400JobCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
        super(config, responseBuilder);
    }

     // Resource Discovery (monitored child resources → typed objects)

    /**
     * Extracts monitored job group definitions from the {@code mon_job_group}
     * child resources and converts them to typed {@link MonitoredJobGroup} objects.
     *
     * @return list of discovered job groups (may be empty)
     */
    protected List<MonitoredJobGroup> getMonitoredJobGroups() {
        JSONObject rawGroups = getMonitoredChildResources(ELEMENT_MON_JOB_GROUP);
        // An empty resource short-circuits to an immutable empty list, so callers must not add to
        // the result.
        if (rawGroups.isEmpty()) {
            return Collections.emptyList();
        }
        List<JSONObject> groupList = new ArrayList<>();
        for (String key : rawGroups.keySet()) {
            // Entries whose value is not a JSON object are skipped instead of failing the whole
            // list.
            JSONObject group = rawGroups.optJSONObject(key);
            if (group != null) {
                groupList.add(group);
            }
        }
        return MonitoredJobGroup.fromJsonList(groupList);
    }


    /**
     * Build a {@link JSONObject} for a single job and add it to {@code targetArray}.
     * Used only by {@link #collectTopNJobDetails()}, which embeds the resulting
     * JSON array into a single {@code JOB_DETAILS_JSON} attribute.
     *
     * @param j           live {@link Job} object (already loaded)
     * @param targetArray JSON array to append the row object to
     */
    private void buildJobJsonObject(Job j, JSONArray targetArray) {
        // TYPE is "" when the type code has no display name or cannot be read.
        String jobtype = AS400Constants.JOB_TYPE_DISPLAY_NAMES.getOrDefault(
                MetricResolver.resolveString(j::getType, ""), "");
        String status  = resolveJobStatus(j);

        JSONObject jobObj = new JSONObject();
        jobObj.put("NAME", MetricResolver.resolveString(j::getName));
        jobObj.put("USER", MetricResolver.resolveString(j::getUser));
        jobObj.put("NUMBER", MetricResolver.resolveString(j::getNumber));
        jobObj.put("TYPE", jobtype);
        jobObj.put("STATUS", status);
        jobObj.put("POOL_ID", MetricResolver.resolveInt(j::getPoolIdentifier, 0));
        jobObj.put("FUNCTION", MetricResolver.resolveString(j::getFunctionName));
        jobObj.put("PRIORITY", MetricResolver.resolveInt(j::getRunPriority, 0));
        // Attribute 2008 is read raw and cast to Integer, with 0 given as the fallback to
        // resolveInt.
        jobObj.put("THREADS", MetricResolver.resolveInt(() -> (Integer) j.getValue(2008), 0));
        jobObj.put("QUEUE", parseQueueName(j));
        jobObj.put("SUBSYSTEM", parseSubsystemObjectName(j));
        jobObj.put("SUBSYSTEM_LIBRARY", parseSubsystemLibraryName(j));
        jobObj.put("CPU_USED", MetricResolver.resolveInt(j::getCPUUsed, 0));
        jobObj.put("UPTIME", calculateUptimeMillis(j));
        targetArray.put(jobObj);
    }

    /**
     * Discover jobs matching the given monitorDetails criteria and return
     * the matched rows together with summary counters.
     *
     * <p>Uses SQL when JDBC is available (falling back to the JobList API on SQL failure),
     * otherwise the JobList API. Returns the jobs under {@code "jobs"}, their count under
     * {@code "total_count"} and a nested {@code "summary"} object.
     *
     * @param monitorDetails criteria map, or null for defaults
     * @return JSONObject with "jobs", "total_count" and "summary"; on failure an empty
     *         "jobs" array and a "total_count" of 0
     */
    public JSONObject discoverJobsByCriteria(Map<String, Object> monitorDetails) {
        JSONObject result = new JSONObject();
        // A null map is replaced by an empty one, so fromMap always receives a map and the
        // defaults come from MonitoredJobGroup.
        try {
            // Build MonitoredJobGroup from the source map — single source of truth for criteria
            MonitoredJobGroup group = MonitoredJobGroup.fromMap(
                    monitorDetails != null ? monitorDetails : Collections.emptyMap());

            List<JobRecord> jobs;

            if (config.isJdbcAvailable()) {
                try {
                    // Both base queries select the same columns, so row reading is the same on
                    // either side of the V7R4 check.
                    boolean useFullDetail = config.isMinimumVersion(7, 4);
                    String sqlBase = useFullDetail ? ACTIVE_JOB_SQL_FULL : ACTIVE_JOB_SQL_ALL;
                    jobs = findMatchingJobsSql(config.getSharedJdbcConnection(), group, sqlBase);
                } catch (Exception e) {
                    logger.error("SQL discovery failed, falling back to API", e);
                    jobs = findMatchingJobsApi(group);
                }
            } else {
                jobs = findMatchingJobsApi(group);
            }

            // Convert to JSON array
            JobGroupSummary summary = JobGroupSummary.fromJobs(jobs);
            JSONArray jobArray = new JSONArray();
            for (JobRecord r : summary.getJobs()) {
                jobArray.put(r.toInstanceJsonObject());
            }

            result.put("jobs", jobArray);
            result.put("total_count", jobs.size());

            // Summary counters nested under "summary" key
            result.put("summary", new JSONObject(summary.toSummaryMap()));


            logger.debug("discoverJobsByCriteria: found " + jobs.size() + " jobs");
        } catch (Exception e) {
            // On this path no "summary" key is written; callers only get "jobs" and "total_count".
            logger.error("Failed to discover jobs by criteria", e);
            result.put("jobs", new JSONArray());
            result.put("total_count", 0);
        }

        return result;
    }


    // topNJobs


    /**
     * Collect the top-N active jobs (sorted on attribute 1307, then CPU time) and add
     * them to the response builder as the {@code JOB_DETAILS_JSON} attribute.
     * Jobs already tracked by monitored job groups are left out.
     */
    public void collectTopNJobDetails() {
        int jobcount = 0;
        JobList joblist = null;
        JSONArray jobsJsonArray = new JSONArray();
        try {
            int jobLimit = config.getJobsLimit();
            final int jobSortBy = 304;
            final boolean sortOrder = false;
            // 1307 is requested as an extra attribute because the list is also sorted on it.
            joblist = createActiveJobList(1307);
            // Existing sort keys are cleared first. The order of the two adds makes 1307 the
            // primary key and jobSortBy the secondary one, both with sort order false.
            joblist.clearJobAttributesToSortOn();
            joblist.addJobAttributeToSortOn(1307, Boolean.FALSE);
            joblist.addJobAttributeToSortOn(jobSortBy, sortOrder);
            joblist.load();

            int totalJobs = joblist.getLength();
            // Only the first min(jobLimit, totalJobs) sorted jobs are fetched. For example, a
            // limit of 20 with 150 active jobs fetches 20. An empty list skips getJobs entirely.
            Job[] jobArr = totalJobs > 0
                    ? joblist.getJobs(0, Math.min(jobLimit, totalJobs))
                    : new Job[0];

            for (Job j : jobArr) {
                String jobNumber = MetricResolver.resolveString(j::getNumber);
                // Exclusion happens after the limit, so fewer than jobLimit rows can be emitted.
                // For example, 20 jobs fetched with 3 of them monitored gives 17 rows. Jobs whose
                // number cannot be read are always kept. Nothing is excluded unless
                // collectMonitoredJobsByCriteria has already filled monitoredJobNumbers on this
                // instance.
                if (jobNumber == null || monitoredJobNumbers.isEmpty() || !monitoredJobNumbers.contains(jobNumber)) {
                    jobcount++;
                    buildJobJsonObject(j, jobsJsonArray);
                }
            }
            // Single XML attribute carries the full per-job array.
            responseBuilder.addAttribute("JOB_DETAILS_JSON", jobsJsonArray.toString());
            logger.debug("topNJobs: fetched=" + jobArr.length + " total=" + totalJobs + " included=" + jobcount + " excludedMonitored=" + (jobArr.length - jobcount) + " sortBy=" + jobSortBy + ":" + sortOrder);

        } catch (Exception e) {
            logger.error("Failed to collect top-N job details", e);
        } finally {
            // The list is closed whether or not the load succeeded.
            AS400Util.closeJobListQuietly(joblist);
        }
    }


     // Monitored Jobs — criteria-based discovery
     // Entry point: collectMonitoredJobsByCriteria()
     // Per-group: collectSingleJobGroupSql / collectSingleJobGroupApi
     // Discovery: findMatchingJobsSql / findMatchingJobsApi
     // Queue counts: getQueueCountsSql / getQueueCount

    /**
     * Collect metrics for configured monitored job groups.
     * <p>
     * <b>Execution path:</b>
     * <ul>
     *   <li><b>JDBC available</b>: SQL via {@code QSYS2.ACTIVE_JOB_INFO}; on failure the
     *       tracked state is reset and the API path is used</li>
     *   <li><b>Otherwise</b>: JTOpen JobList API</li>
     * </ul>
     * <p>
     * Both paths use the same {@link JobGroupSummary} for aggregation
     * and the same {@link #emitGroupSummaryXml} / {@link #getGroupInstances}
     * helpers for XML output. Aggregate status counts are pushed to the response builder.
     * Does nothing when no monitored job group is configured.
     */
    public void collectMonitoredJobsByCriteria() {
        // A fresh status holder is created each call, so status counts never carry over between
        // cycles.
        AS400SummaryDetails monitoredJobStatus = new AS400SummaryDetails(
                "monitoredJobStatus",
                AS400StatusConstants.JOB_CLEAR_STATUS,
                AS400StatusConstants.JOB_WARNING_STATUS,
                AS400StatusConstants.JOB_CRITICAL_STATUS);

        try {
            List<MonitoredJobGroup> groups = getMonitoredJobGroups();

            // Returning here skips populateStatusCounts, so no status counts at all are pushed
            // when no group is configured.
            if (groups.isEmpty()) {
                return;
            }

            // Fresh per-cycle state.
            groupSummary.clear();


            // SQL PATH: Direct SQL path.

            if (config.isJdbcAvailable()) {
                // collectSingleJobGroupSql catches its own errors, so this catch only sees a
                // missing shared connection or a failure outside the per-group calls. A single
                // failing group is logged and skipped; it does not switch the cycle to the API
                // path.
                try {
                    collectMonitoredJobsByCriteriaSql(groups, monitoredJobStatus);
                    String pathTaken = "SQL";
                    logMonitoredJobsSummary(pathTaken, groups.size());

                    // Push aggregate status counts.
                    monitoredJobStatus.populateStatusCounts(responseBuilder);
                    // Returning here keeps the API path from running again after a successful SQL
                    // pass.
                    return;
                } catch (Exception e) {
                    logger.error("SQL approach failed for monitored jobs, falling back to JobList API", e);
                    // Both are cleared so that job numbers and audit entries from a partial SQL
                    // pass do not mix with those of the API pass.
                    monitoredJobNumbers.clear();
                    groupSummary.clear();
                }
            }


            // API FALLBACK PATH: JobList API.

            for (MonitoredJobGroup group : groups) {
                // Each group catches its own errors, so one failing group does not stop the
                // remaining ones.
                collectSingleJobGroupApi(group, monitoredJobStatus);
            }
            logMonitoredJobsSummary("API",groups.size());

            // Push aggregate status counts.
            monitoredJobStatus.populateStatusCounts(responseBuilder);

        } catch (Exception e) {
            // If this fires, the aggregate status counts for the cycle are not pushed.
            logger.error("Failed on monitoredJobGroup", e);
        }
    }

    /**
     * Emit one consolidated DEBUG summary line for this cycle's monitored job groups.
     *
     * <p>Format: {@code monitoredJobs(<path>): groups=N tracked=M [Key1=x/yms, Key2=...]}
     * where {@code x} = matched jobs this cycle, {@code y} = elapsed ms.
     *
     * @param pathTaken  "SQL" or "API"
     * @param groupCount number of groups configured this cycle
     */
    private void logMonitoredJobsSummary(String pathTaken, int groupCount) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("monitoredJobs(").append(pathTaken).append("): groups=").append(groupCount)
          .append(" tracked=").append(monitoredJobNumbers.size()).append(" [");
        boolean first = true;
        for (Map.Entry<String, int[]> e : groupSummary.entrySet()) {
            if (!first) sb.append(", ");
            int[] mt = e.getValue();
            // Each entry renders as key=matched/elapsed, for example "G1=3/120ms". The whole line
            // reads like "monitoredJobs(SQL): groups=2 tracked=5 [G1=3/120ms, G2=2/80ms]".
            sb.append(e.getKey()).append('=').append(mt[0]).append('/').append(mt[1]).append("ms");
            first = false;
        }
        sb.append(']');
        logger.debug(sb.toString());
    }



    /**
     * Collect a single job group using JobList API (fallback path).
     * Produces the same XML output as {@link #collectSingleJobGroupSql} via
     * the shared {@link #getGroupInstances} and {@link #emitGroupSummaryXml} helpers.
     *
     * @param group        the job group to collect
     * @param globalStatus aggregate status counter across all groups
     */
    private void collectSingleJobGroupApi(MonitoredJobGroup group,
                                                  AS400SummaryDetails globalStatus) {
        String childKey = group.getChildKey();
        MonitoredJobCriteria jobNameCriteria = group.getJobNameCriteria();
        MonitoredJobCriteria usernameCriteria = group.getUsernameCriteria();
        MonitoredJobCriteria jobTypeCriteria = group.getJobTypeCriteria();

        // Timing starts before discovery, so the elapsed time covers discovery, both queue counts
        // and the XML output.
        long jt1 = System.currentTimeMillis();
        int matched = 0;
        try {
            // Job discovery + aggregation — same summary type as the SQL path,
            // so summary is computed identically regardless of data source.
            List<JobRecord> jobs = findMatchingJobsApi(group);
            JobGroupSummary summary = JobGroupSummary.fromJobs(jobs);
            JSONArray instanceDetails = getGroupInstances(summary, globalStatus);
            // matched is set before the queue counts, so a later failure still records the number
            // of jobs found.
            matched = instanceDetails.length();

            // Queue (JOBQ / OUTQ) counts via the JobList API.
            JobList queueJobList = null;
            int jobQueueCount;
            int outQueueCount;
            try {
                // One JobList serves both counts; getQueueCount clears the selection criteria
                // before each load.
                queueJobList = new JobList(as400);
                // Name/user criteria narrow the queue lists only when they can be
                // applied as API filters; otherwise the wildcard is used.
                String queueUser = usernameCriteria.canApplyAsApiFilter()
                        ? usernameCriteria.getApiFilterValue() : "*";
                // When a name or user criterion cannot be an API filter (for example "contains"),
                // the queue counts fall back to "*" and are not narrowed by it. The subsystem
                // criterion never narrows the queue counts.
                String queueName = jobNameCriteria.canApplyAsApiFilter()
                        ? jobNameCriteria.getApiFilterValue() : "*";

                // Queue job type selection — same decision as applyJobTypeApiFilter,
                // but returned as a single value for getQueueCount.
                String queueJobType = getJobTypeSelectionValue(jobTypeCriteria);

                // The TRUE/FALSE flag pairs select job-queue jobs for the first count and
                // output-queue jobs for the second.
                jobQueueCount = getQueueCount(queueJobList,
                        queueJobType, queueUser, queueName, Boolean.TRUE, Boolean.FALSE);
                outQueueCount = getQueueCount(queueJobList,
                        queueJobType, queueUser, queueName, Boolean.FALSE, Boolean.TRUE);
            } finally {
                AS400Util.closeJobListQuietly(queueJobList);
            }

            // XML summary
            emitGroupSummaryXml(childKey, jobQueueCount, outQueueCount, summary, instanceDetails);

        } catch (AS400Exception ase) {
            // AS400Exception is a subclass of Exception, so its catch must come before the general
            // one.
            logger.error("AS400 error for group " + childKey, ase);
        } catch (Exception e) {
            logger.error("Failed for group " + childKey, e);
        } finally {
            // An entry is recorded even on failure, with matched left at 0 if discovery threw. The
            // elapsed time is narrowed to int.
            groupSummary.put(childKey, new int[]{matched, (int) (System.currentTimeMillis() - jt1)});
        }
    }

    /**
     * Collect metrics for all configured monitored job groups using SQL.
     * <p>
     * Uses the shared JDBC connection managed by {@link AS400MonitorContext};
     * throws if it is {@code null} so the caller can fall back to the API path.
     *
     * @param groups       list of monitored job groups to collect
     * @param globalStatus aggregate status counter across all groups
     * @throws Exception if the shared connection is null
     */
    private void collectMonitoredJobsByCriteriaSql(List<MonitoredJobGroup> groups,
                                                            AS400SummaryDetails globalStatus) throws Exception {
        // Throwing here makes collectMonitoredJobsByCriteria switch to the API path.
        if (config.getSharedJdbcConnection() == null) {
            throw new Exception("Shared JDBC connection not available");
        }

        // The version check runs once per cycle, not once per group.
        boolean useFullDetail = config.isMinimumVersion(7, 4);
        String sqlBase = useFullDetail ? ACTIVE_JOB_SQL_FULL : ACTIVE_JOB_SQL_ALL;

        for (MonitoredJobGroup group : groups) {
            collectSingleJobGroupSql(config.getSharedJdbcConnection(), group, globalStatus, sqlBase);
        }
    }

    /**
     * Collect a single monitored job group using SQL.
     * <p>
     * Delegates job discovery to {@link #findMatchingJobsSql}, builds a
     * {@link JobGroupSummary} for aggregation, counts queued jobs with
     * additional SQL and emits a {@code mon_job_group} element.
     *
     * @param conn         active JDBC connection (shared from {@link AS400MonitorContext})
     * @param group        the job group with typed criteria
     * @param globalStatus aggregate status counter across all groups
     * @param sqlBase      base SQL for {@link #findMatchingJobsSql}, already selected by version
     */
    private void collectSingleJobGroupSql(Connection conn, MonitoredJobGroup group,
                                                   AS400SummaryDetails globalStatus,
                                                   String sqlBase) {
        String childKey = group.getChildKey();

        long jt1 = System.currentTimeMillis();
        int matched = 0;
        try {
            // Job discovery + aggregation — same summary type as the API path,
            // so summary is computed identically regardless of data source.
            List<JobRecord> jobs = findMatchingJobsSql(conn, group, sqlBase);
            JobGroupSummary summary = JobGroupSummary.fromJobs(jobs);
            JSONArray instanceDetails = getGroupInstances(summary, globalStatus);
            matched = instanceDetails.length();

            // Queue (JOBQ / OUTQ) counts via QSYS2.JOB_INFO.
            int[] queueCounts = getQueueCountsSql(conn, group);

            // XML summary
            emitGroupSummaryXml(childKey, queueCounts[0], queueCounts[1], summary, instanceDetails);

        } catch (Exception e) {
            // Any exception here means no mon_job_group element is emitted for this group.
            // Queue-count failures do not reach this catch, because they come back as 0.
            logger.error("SQL failed for group " + childKey, e);
        } finally {
            groupSummary.put(childKey, new int[]{matched, (int) (System.currentTimeMillis() - jt1)});
        }
    }



    /**
     * Collects the instance JSON of each job in the summary, tracks the job numbers
     * in {@link #monitoredJobNumbers} and adds each job's status to {@code globalStatus}.
     */
    private JSONArray getGroupInstances(JobGroupSummary summary, AS400SummaryDetails globalStatus) {
        // This has side effects. Job numbers are only ever added to monitoredJobNumbers, and every
        // call adds statuses to globalStatus, so calling it twice for one summary counts each
        // status twice.
        JSONArray instancesArray = new JSONArray();
        for (JobRecord r : summary.getJobs()) {
            // Track monitored jobs so they are excluded from the top-N job details.
            String jobNumber = r.getNumber();
            // Jobs without a number are not tracked, so they cannot be excluded from the top-N
            // list.
            if (jobNumber != null) {
                monitoredJobNumbers.add(jobNumber);
            }
            instancesArray.put(r.toInstanceJsonObject());
            globalStatus.addStatus(r.getSafeStatus());
        }

        return instancesArray;
    }

    /**
     * Emit the {@code mon_job_group} child element for a monitored job group:
     * {@code addChildElement("mon_job_group")} → {@code setChildKey()} → addAttribute.
     *
     * @param childKey        child key of the group
     * @param jobQueueCount   number of jobs in job queue
     * @param outQueueCount   number of jobs in output queue
     * @param summary         aggregate statistics
     * @param instanceDetails JSON array of per-job instance details
     */
    private void emitGroupSummaryXml(String childKey, int jobQueueCount,
                                             int outQueueCount, JobGroupSummary summary,
                                             JSONArray instanceDetails) {
        // Used by both the SQL and API paths.
        JobGroupCounters counters = summary.getCounters();
        // ACTIVE_JOBS equals the number of summary jobs, because getGroupInstances adds one
        // instance per job.
        responseBuilder.addChildElement(ELEMENT_MON_JOB_GROUP)
                .setChildKey(childKey)
                // size
                .addAttribute("CHILD_KEY",     childKey)
                .addAttribute("ACTIVE_JOBS",   instanceDetails.length())
                .addAttribute("JOBQ_JOBS",     jobQueueCount)
                .addAttribute("OUTQ_JOBS",     outQueueCount)
                // utilization
                .addAttribute("CPU_USED",      summary.getTotalCpuUsed())
                .addAttribute("THREADS",       summary.getTotalThreads())
                .addAttribute("TEMP_STORAGE",  summary.getTotalTempStorage())
                // status breakdown
                .addAttribute("JOBS_CLEAR",    counters.getJobsClear())
                .addAttribute("JOBS_WARNING",  counters.getJobsWarning())
                .addAttribute("JOBS_CRITICAL", counters.getJobsCritical())
                .addAttribute("JOBS_MSGW",     counters.getJobsMsgw())
                // uptime
                .addAttribute("MAX_UPTIME",    summary.getMaxUptime())
                .addAttribute("MIN_UPTIME",    summary.getMinUptime())
                .addAttribute("AVG_UPTIME",    summary.getAvgUptime())
                // per-job instance details as a JSON array
                .addAttribute("INSTANCE_DETAILS", instanceDetails.toString());
    }


    /**
     * Find jobs matching the given {@link MonitoredJobGroup} using
     * {@code QSYS2.ACTIVE_JOB_INFO} with a parameterized WHERE clause and no row limit.
     *
     * @param conn    active JDBC connection
     * @param group   the job group with typed criteria
     * @param sqlBase base SQL from {@link #ACTIVE_JOB_SQL_ALL} or
     *                {@link #ACTIVE_JOB_SQL_FULL}
     * @return list of matching JobRecord objects (empty if no matches)
     * @throws Exception on SQL error
     */
    private List<JobRecord> findMatchingJobsSql(Connection conn,
                                                           MonitoredJobGroup group,
                                                           String sqlBase)
            throws Exception {
        // A limit of 0 means no FETCH FIRST. Every caller in this class uses this unlimited
        // overload.
        return findMatchingJobsSql(conn, group, sqlBase, 0);
    }

    /**
     * SQL discovery with optional row limit.
     *
     * <ol>
     *   <li>Append WHERE clause from group criteria — pushes filtering into DB2.</li>
     *   <li>Append {@code ORDER BY CPU_TIME DESC FETCH FIRST N ROWS ONLY} when
     *       {@code limit > 0}.</li>
     * </ol>
     *
     * @param conn    active JDBC connection (shared from {@link AS400MonitorContext})
     * @param group   the job group with typed criteria
     * @param sqlBase base SQL selected by version
     * @param limit   maximum rows to return; {@code 0} = unlimited (no FETCH FIRST)
     * @return list of matching JobRecord objects (empty if no matches)
     * @throws Exception on SQL error
     */
    private List<JobRecord> findMatchingJobsSql(Connection conn,
                                                           MonitoredJobGroup group,
                                                           String sqlBase,
                                                           int limit)
            throws Exception {

        // Parameters are collected in WHERE order (job name, user, subsystem, job type), and the
        // binding loop below relies on that order. Passing true pushes the subsystem criterion
        // into the SQL as well.
        List<Object> params = new ArrayList<>();
        // Subsystem criterion is pushed into the WHERE clause as well.
        String whereClause = buildSqlWhereClause(group, params, true,
                "JOB_NAME_SHORT", "AUTHORIZATION_NAME");

        // The base SQL has no WHERE of its own, so the clause attaches directly after the table
        // alias.
        String sql = sqlBase + whereClause;

        // Cap the result set when limit > 0.
        if (limit > 0) {
            // limit is an int, so only digits are concatenated into the SQL. For example, 25
            // appends " ORDER BY CPU_TIME DESC FETCH FIRST 25 ROWS ONLY". Without a limit there is
            // no ORDER BY, and rows come back in whatever order DB2 returns them.
            sql += " ORDER BY CPU_TIME DESC FETCH FIRST " + limit + " ROWS ONLY";
        }

        logger.trace("findMatchingJobsSql: " + sql + " params=" + params);

        List<JobRecord> results = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Every statement is bounded by the configured timeout; a timeout reaches the caller
            // as an exception.
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Server time is read once per result set, so every row's uptime uses the same
                // reference point.
                long serverTime = config.getServerTimeMillis();
                while (rs.next()) {
                    JobRecord r = JobRecord.builder()
                            .name(rs.getString("JOB_NAME_SHORT"))
                            .user(rs.getString("AUTHORIZATION_NAME"))
                            .number(rs.getString("JOB_NUMBER"))
                            .jobTypeCode(rs.getString("JOB_TYPE"))
                            .status(rs.getString("JOB_STATUS"))
                            .function(rs.getString("FUNCTION"))
                            .subsystem(rs.getString("SUBSYSTEM"))
                            .subsystemLibrary(rs.getString("SUBSYSTEM_LIBRARY_NAME"))
                            .cpuTime(rs.getLong("CPU_TIME"))
                            .threadCount(rs.getInt("THREAD_COUNT"))
                            .temporaryStorage(rs.getInt("TEMPORARY_STORAGE"))
                            .runPriority(rs.getInt("RUN_PRIORITY"))
                            .systemPoolId(rs.getInt("SYSTEM_POOL_ID"))
                            .jobQueue(rs.getString("JOB_QUEUE"))
                            .jobQueueLibrary(rs.getString("JOB_QUEUE_LIBRARY"))
                            .uptimeMillis(calculateUptimeMillisFromTimestamp(
                                    rs.getTimestamp("JOB_ACTIVE_TIME"), serverTime))
                            .build();
                    results.add(r);
                }
            }
        }

        return results;
    }

    /**
     * Find jobs matching the given {@link MonitoredJobGroup} using the
     * JTOpen {@link JobList} API.
     *
     * <p>Job name, user and exact single-value job type criteria are pushed into the
     * JobList where possible; every job is then checked with {@link #postFilterMatchUpper}
     * for the criteria that were not pushed down (always including subsystem and job type).
     *
     * @param group the job group with typed criteria
     * @return list of matching JobRecord objects (empty if no matches)
     * @throws Exception on AS400 API error
     */
    private List<JobRecord> findMatchingJobsApi(MonitoredJobGroup group)
            throws Exception {

        JobList joblist = null;
        List<JobRecord> results = new ArrayList<>();
        try {
            // 2009 is requested as an extra attribute because temporaryStorage below is read with
            // getValue(2009).
            joblist = createActiveJobList(2009);

            // Apply API-native filters for job name and user.
            applyApiFilter(joblist, group.getJobNameCriteria(), "name");
            applyApiFilter(joblist, group.getUsernameCriteria(), "user");

            // Job type filter — display name mapped to the JTOpen constant.
            applyJobTypeApiFilter(joblist, group.getJobTypeCriteria());

            // All filters must be set before load.
            joblist.load();

            int totalJobs = joblist.getLength();
            // Every matching job is fetched; this path has no row cap.
            Job[] jobArr = totalJobs > 0
                    ? joblist.getJobs(0, totalJobs)
                    : new Job[0];

            for (Job j : jobArr) {
                // Extract and upper-case field values once per job, then post-filter.
                String nameUpper      = upperOrNull(getJobFieldValue(j, "name"));
                String userUpper      = upperOrNull(getJobFieldValue(j, "user"));
                String subsystemUpper = upperOrNull(getJobFieldValue(j, "subsystem"));
                String typeUpper      = upperOrNull(getJobFieldValue(j, "job_type"));

                // A job must pass all four criteria. Name and user pass at once when they were
                // pushed into the JobList. Subsystem is always checked here because the JobList
                // gets no subsystem filter. Job type is checked again even when it was pushed
                // down.
                if (postFilterMatchUpper(group.getJobNameCriteria(), "name", nameUpper)
                        && postFilterMatchUpper(group.getUsernameCriteria(), "user", userUpper)
                        && postFilterMatchUpper(group.getSubsystemCriteria(), "subsystem", subsystemUpper)
                        && postFilterMatchUpper(group.getJobTypeCriteria(), "job_type", typeUpper)) {

                    JobRecord r = JobRecord.builder()
                            .name(MetricResolver.resolveString(j::getName))
                            .user(MetricResolver.resolveString(j::getUser))
                            .number(MetricResolver.resolveString(j::getNumber))
                            .jobTypeCode(MetricResolver.resolveString(j::getType, ""))
                            .status(resolveJobStatus(j))
                            .function(MetricResolver.resolveString(j::getFunctionName))
                            .subsystem(parseSubsystemObjectName(j))
                            .subsystemLibrary(parseSubsystemLibraryName(j))
                            .cpuTime(MetricResolver.resolveInt(j::getCPUUsed, 0))
                            .threadCount(MetricResolver.resolveInt(
                                    () -> (Integer) j.getValue(2008), 0))
                            .temporaryStorage(MetricResolver.resolveInt(
                                    () -> (Integer) j.getValue(2009), 0))
                            .runPriority(MetricResolver.resolveInt(j::getRunPriority, 0))
                            .systemPoolId(MetricResolver.resolveInt(j::getPoolIdentifier, 0))
                            .jobQueue(parseQueueName(j))
                            .jobQueueLibrary("")
                            .uptimeMillis(calculateUptimeMillis(j))
                            .build();
                    results.add(r);
                }
            }
        } finally {
            // The list is closed even when load or a job read throws; the exception still
            // propagates to the caller.
            AS400Util.closeJobListQuietly(joblist);
        }

        return results;
    }

    /**
     * Build a WHERE clause for the given criteria.
     * <p>
     * {@code xjobNameCol} / {@code xuserCol} vary by caller:
     * <ul>
     *   <li>ACTIVE_JOB_INFO: {@code "JOB_NAME_SHORT"}, {@code "AUTHORIZATION_NAME"}</li>
     *   <li>JOB_INFO: {@code "JOB_NAME_SHORT"}, {@code "JOB_USER"}</li>
     * </ul>
     *
     * @param group             the job group criteria
     * @param params            collector for PreparedStatement parameters
     * @param includeSubsystem  true to push subsystem criterion into SQL WHERE;
     *                          false to skip it
     * @param xjobNameCol       column name for job name in the SQL query
     * @param xuserCol          column name for username in the SQL query
     * @return WHERE clause string (including leading " WHERE "), or empty string if no criteria
     */
    private String buildSqlWhereClause(MonitoredJobGroup group,
                                                List<Object> params,
                                                boolean includeSubsystem,
                                                String xjobNameCol,
                                                String xuserCol) {
        // The append order fixes the parameter order that callers bind by index.
        StringBuilder where = new StringBuilder();

        appendCriteriaSqlCondition(where, params, xjobNameCol, group.getJobNameCriteria());
        appendCriteriaSqlCondition(where, params, xuserCol, group.getUsernameCriteria());
        if (includeSubsystem) {
            appendCriteriaSqlCondition(where, params, "SUBSYSTEM",
                    group.getSubsystemCriteria());
        }
        appendJobTypeSqlCondition(where, params, group.getJobTypeCriteria());

        // The leading " WHERE " appears only when some condition was added. For example, an exact
        // name "A" with every other criterion "all" gives " WHERE JOB_NAME_SHORT = ?" with params
        // ["A"].
        return where.length() > 0 ? " WHERE " + where : "";
    }


    /**
     * Append an SQL WHERE condition for a criteria on a text column:
     * "=" / IN for "exact", LIKE 'value%' for "starts_with", LIKE '%value%' for
     * "contains" and "&lt;&gt;" / NOT IN for "not_exact". Supports both single-value
     * and multi-value criteria; other match types add nothing.
     *
     * @param where   the SQL WHERE clause builder
     * @param params  the parameter list to add values to
     * @param column  the SQL column name
     * @param criteria the matching criteria
     */
    private void appendCriteriaSqlCondition(StringBuilder where,
                                                     List<Object> params,
                                                     String column,
                                                     MonitoredJobCriteria criteria) {
        // An "all" criterion adds neither SQL text nor parameters.
        if (criteria.isAll()) {
            return;
        }

        // The joiner is added before the match type is examined.
        if (where.length() > 0) {
            where.append(" AND ");
        }

        switch (criteria.getMatchType()) {
            case "exact": {
                Set<String> values = criteria.getValues();
                // A single value uses "=". Several values use IN with one placeholder each; for
                // example, {"A","B"} gives COL IN (?, ?) and adds both values to params in set
                // order.
                if (values.size() == 1) {
                    where.append(column).append(" = ?");
                    params.add(values.iterator().next());
                } else {
                    where.append(column).append(" IN (");
                    StringJoiner placeholders = new StringJoiner(", ");
                    for (String v : values) {
                        placeholders.add("?");
                        params.add(v);
                    }
                    where.append(placeholders).append(")");
                }
                break;
            }
            case "starts_with":
                appendLikeCondition(where, params, column, criteria.getValues(), "", "%");
                break;
            case "contains":
                appendLikeCondition(where, params, column, criteria.getValues(), "%", "%");
                break;
            case "not_exact": {
                // "<>" for a single value, NOT IN for several.
                Set<String> values = criteria.getValues();
                if (values.size() == 1) {
                    where.append(column).append(" <> ?");
                    params.add(values.iterator().next());
                } else {
                    where.append(column).append(" NOT IN (");
                    StringJoiner placeholders = new StringJoiner(", ");
                    for (String v : values) {
                        placeholders.add("?");
                        params.add(v);
                    }
                    where.append(placeholders).append(")");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Append a LIKE condition for single or multi-value criteria.
     * Uses the caller-provided prefix/suffix ("%" means wildcard).
     *
     * @param where  the SQL WHERE clause builder
     * @param params the parameter list to add values to
     * @param column the SQL column name
     * @param values the set of criterion values
     * @param prefix LIKE wildcard prefix ("" or "%")
     * @param suffix LIKE wildcard suffix ("" or "%")
     */
    private void appendLikeCondition(StringBuilder where,
                                              List<Object> params,
                                              String column,
                                              Set<String> values,
                                              String prefix, String suffix) {
        if (values.size() == 1) {
            where.append(column).append(" LIKE ?");
            // Values are not escaped, so % or _ inside a value also act as LIKE wildcards. For
            // example, starts_with "QZ" binds "QZ%".
            params.add(prefix + values.iterator().next() + suffix);
        } else {
            where.append("(");
            // The parentheses keep the OR group from binding with neighbouring AND terms. For
            // example, starts_with {"QZ","QP"} gives (COL LIKE ? OR COL LIKE ?) with the params
            // "QZ%" and "QP%".
            StringJoiner orJoiner = new StringJoiner(" OR ");
            for (String v : values) {
                orJoiner.add(column + " LIKE ?");
                params.add(prefix + v + suffix);
            }
            where.append(orJoiner).append(")");
        }
    }

    /**
     * Append job type criteria as SQL using JOB_TYPE column values.
     * Converts display names to SQL JOB_TYPE codes
     * via {@link AS400Constants#SQL_JOB_TYPE_TO_JTOPEN}.
     *
     * @param where    the SQL WHERE clause builder
     * @param params   the parameter list to add values to
     * @param criteria the job type criteria
     */
    private void appendJobTypeSqlCondition(StringBuilder where,
                                                    List<Object> params,
                                                    MonitoredJobCriteria criteria) {
        if (criteria.isAll()) {
            return;
        }

        // Resolve SQL JOB_TYPE codes that match this criteria.
        // SQL_JOB_TYPE_TO_JTOPEN maps SQL codes to JTOpen constants;
        // JOB_TYPE_DISPLAY_NAMES maps JTOpen constants to display names.
        Set<String> matchingCodes = new LinkedHashSet<>();
        // The criterion is matched against display names, not raw SQL codes. Several SQL codes can
        // map to the same display name, so one value may yield several codes. The LinkedHashSet
        // drops duplicates and keeps the map's iteration order.
        for (Map.Entry<String, String> entry : AS400Constants.SQL_JOB_TYPE_TO_JTOPEN.entrySet()) {
            String sqlCode = entry.getKey();
            String jtOpenType = entry.getValue();
            String displayName = AS400Constants.JOB_TYPE_DISPLAY_NAMES.getOrDefault(jtOpenType, "");
            if (!displayName.isEmpty() && criteria.matches(displayName)) {
                matchingCodes.add(sqlCode);
            }
        }

        // When no display name matches, no JOB_TYPE condition is added at all, so the SQL query
        // does not narrow by job type.
        if (matchingCodes.isEmpty()) {
            return;
        }

        // The AND joiner is added only here, after a condition is known to follow.
        if (where.length() > 0) {
            where.append(" AND ");
        }

        if (matchingCodes.size() == 1) {
            where.append("JOB_TYPE = ?");
            params.add(matchingCodes.iterator().next());
        } else {
            where.append("JOB_TYPE IN (");
            StringJoiner placeholders = new StringJoiner(", ");
            for (String code : matchingCodes) {
                placeholders.add("?");
                params.add(code);
            }
            where.append(placeholders).append(")");
        }
    }

    /**
     * Get JOBQ and OUTQ queue counts for a monitored job group using SQL.
     * Uses {@code JOB_STATUS_FILTER} to target specific queue types.
     *
     * @param conn  active JDBC connection
     * @param group the job group with typed criteria
     * @return int[]{jobqCount, outqCount}
     */
    private int[] getQueueCountsSql(Connection conn, MonitoredJobGroup group) {
        // Each queue type needs its own query, because JOB_STATUS_FILTER takes a single value.
        int jobqCount = getQueueCountForStatusSql(conn, group, "*JOBQ");
        int outqCount = getQueueCountForStatusSql(conn, group, "*OUTQ");
        return new int[]{jobqCount, outqCount};
    }

    /**
     * Get queue count for a specific status filter using {@code QSYS2.JOB_INFO}.
     * The subsystem criterion is not applied here.
     *
     * @param conn         active JDBC connection
     * @param group        the job group with typed criteria
     * @param statusFilter "*JOBQ" or "*OUTQ"
     * @return count of jobs in the specified queue matching the criteria, or 0 on error
     */
    private int getQueueCountForStatusSql(Connection conn, MonitoredJobGroup group,
                                                  String statusFilter) {
        // This guard stops any status filter other than the two allowed ones from reaching the
        // query.
        if (!ALLOWED_STATUS_FILTERS.contains(statusFilter)) {
            return 0;
        }

        // Passing false leaves subsystem out, and JOB_INFO's user column is JOB_USER.
        List<Object> params = new ArrayList<>();
        // JOB_INFO names the user column JOB_USER.
        String whereClause = buildSqlWhereClause(group, params, false,
                "JOB_NAME_SHORT", "JOB_USER");

        // The status filter is the first placeholder because it sits in the FROM clause, so the
        // WHERE parameters bind from index 2 onward.
        String sql = "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => ?)) X" + whereClause;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            ps.setString(1, statusFilter);
            for (int i = 0; i < params.size(); i++) {
                // The offset is 2, not 1, because index 1 already holds statusFilter. For example,
                // with two WHERE params the indexes are 2 and 3.
                ps.setObject(i + 2, params.get(i));
            }

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // COUNT(*) returns exactly one row.
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            logger.error("Queue count SQL failed for " + statusFilter, e);
        }
        // Any error also returns 0, which looks the same as an empty queue.
        return 0;
    }

    /**
     * Time-delta helper. Returns
     * {@code toMs - fromMs} when {@code fromMs > 0L}, else {@code -1L}
     * (sentinel for "missing timestamp").
     *
     * <p>Used by {@link #calculateUptimeMillisFromTimestamp} (SQL path) and
     * {@link #calculateUptimeMillis} (API path).
     *
     * @param fromMs earlier timestamp in ms (JOB_ACTIVE_TIME or getJobActiveDate())
     * @param toMs   later timestamp in ms (getServerTimeMillis())
     * @return delta in ms, or -1L if {@code fromMs <= 0}
     */
    private static long millisBetween(long fromMs, long toMs) {
        // A non-positive start means the timestamp is missing. For example, 0 returns -1, while
        // from 1000 to 61000 returns 60000.
        if (fromMs <= 0L) {
            return -1L;
        }
        // The result is not clamped, so it is negative when the server time is earlier than the
        // start time.
        return toMs - fromMs;
    }

    /**
     * Calculate uptime millis from JOB_ACTIVE_TIME; -1 when it is null.
     */
    private long calculateUptimeMillisFromTimestamp(Timestamp jobActiveTime, long serverTimeMillis) {
        // A null JOB_ACTIVE_TIME returns -1, the same sentinel millisBetween uses.
        return jobActiveTime == null ? -1L : millisBetween(jobActiveTime.getTime(), serverTimeMillis);
    }

    /**
     * Apply a name or user criterion as a JobList filter when the criterion
     * can be applied as an API filter. Other field types are ignored.
     *
     * @param joblist    the JobList to configure
     * @param criteria   the criteria to apply as API filter
     * @param fieldType  "name" or "user"
     */
    private void applyApiFilter(JobList joblist, MonitoredJobCriteria criteria,
                                         String fieldType) throws PropertyVetoException {
        if (!criteria.canApplyAsApiFilter()) {
            return;
        }

        String value = criteria.getApiFilterValue();
        // A null filter value leaves the JobList unfiltered for this field.
        if (value == null) {
            return;
        }


        // Field types other than "name" and "user" are ignored.
        switch (fieldType) {
            case "name":
                joblist.setName(value);
                break;
            case "user":
                joblist.setUser(value);
                break;
            default:
                break;
        }
    }

    /**
     * Apply a job-type selection to the {@link JobList} API.
     *
     * <p>Three cases:
     * <ol>
     *   <li><b>All</b> — no selection.</li>
     *   <li><b>Exact + single value</b> — display name resolved to the JTOpen
     *       job-type constant and added as selection criteria 4.</li>
     *   <li><b>Anything else</b> — no selection; handled by the post-filter.</li>
     * </ol>
     *
     * @param joblist   the JobList to configure
     * @param criteria  the job type criteria to apply
     */
    private void applyJobTypeApiFilter(JobList joblist,MonitoredJobCriteria criteria)
            throws PropertyVetoException {
        if (criteria.isAll()) {
            return;
        }
        // Non-exact or multi-value job types are not pushed down; the post-filter handles them.
        if (criteria.isExact() && criteria.getValues().size() == 1) {
            // An unknown display name resolves to "*", and "*" is what gets passed as the
            // selection value.
            String jobSelType = resolveJobTypeConstant(criteria.getSingleExactValue());
            joblist.addJobSelectionCriteria(4, jobSelType);
        }
    }

    /**
     * Return the JTOpen job-type value for a queue count — mirrors
     * {@link #applyJobTypeApiFilter} but returns a value instead of mutating the JobList.
     *
     * @param criteria the job type criteria
     * @return JTOpen constant for exact + single value; {@code "*"} otherwise
     */
    private String getJobTypeSelectionValue(MonitoredJobCriteria criteria) {
        if (criteria.isAll()) {
            return "*";
        }
        // This condition must stay the same as in applyJobTypeApiFilter, so that queue counts and
        // the active list select job types alike.
        if (criteria.isExact() && criteria.getValues().size() == 1) {
            return resolveJobTypeConstant(criteria.getSingleExactValue());
        }
        return "*";
    }


     // Post-filter helpers — row-level criteria matching applied after any push-down

    /**
     * Upper-cases {@code s}; returns {@code null} for null or empty input.
     */
    private static String upperOrNull(String s) {
        // An empty string is treated like null, so both reach matchesUpperCased as null.
        return (s == null || s.isEmpty()) ? null : s.toUpperCase();
    }

    /**
     * Upper-cased post-filter operating on pre-computed uppercase field values.
     * Passes every job when the criterion is "all", or when a name/user criterion
     * was already applied as an API filter; otherwise delegates to
     * {@link MonitoredJobCriteria#matchesUpperCased}.
     *
     * @param criteria        the criteria to check against
     * @param fieldType       "name", "user", "subsystem", "job_type"
     * @param upperCasedValue the uppercased field value, or null
     * @return true if the job passes this criterion
     */
    private boolean postFilterMatchUpper(MonitoredJobCriteria criteria, String fieldType,
                                         String upperCasedValue) {
        if (criteria.isAll()) {
            return true;
        }
        // Name/user criteria already applied by the JobList filter.
        if (criteria.canApplyAsApiFilter() && !fieldType.equals("subsystem")
                && !fieldType.equals("job_type")) {
            return true;
        }
        // Subsystem and job type always reach this check. The value may be null when the field is
        // empty or missing.
        return criteria.matchesUpperCased(upperCasedValue);
    }

    /**
     * Extract the field value for the given field type, used by {@link #postFilterMatchUpper}.
     *
     * @param j         the Job to extract from
     * @param fieldType "name", "user", "subsystem", "job_type"
     * @return the field value; "" for unknown field types
     */
    private String getJobFieldValue(Job j, String fieldType) {
        switch (fieldType) {
            case "name":
                return MetricResolver.resolveString(j::getName, "");
            case "user":
                return MetricResolver.resolveString(j::getUser, "");
            case "subsystem":
                // This can return null for a null subsystem; upperOrNull accepts that.
                return parseSubsystemObjectName(j);
            case "job_type":
                return AS400Constants.JOB_TYPE_DISPLAY_NAMES.getOrDefault(
                        MetricResolver.resolveString(j::getType, ""), "");
            default:
                // Unknown field types give "", which upperOrNull then turns into null.
                return "";
        }
    }

     // JOB QUEUE monitored job group utilities

    /**
     * Get the count of non-active jobs on a job queue or output queue for the given
     * job type, user and job name.
     *
     * @param joblist    the JobList to configure and load
     * @param jobSelType JTOpen job-type selection value
     * @param username   the user filter
     * @param jobname    the job name filter
     * @param isJobQ     true to include jobs on a job queue
     * @param isOutQ     true to include jobs on an output queue
     * @return count of matching jobs, or 0 on error
     */
    private int getQueueCount(JobList joblist, String jobSelType, String username,
                               String jobname, Boolean isJobQ, Boolean isOutQ) {
        int queueCount = 0;
        try {
            // Clearing first keeps the previous call's queue flags and job type from carrying into
            // this count.
            joblist.clearJobSelectionCriteria();
            // Active jobs are excluded, so only queued jobs are counted; the flags then choose job
            // queue or output queue.
            joblist.addJobSelectionCriteria(5, Boolean.FALSE);
            joblist.addJobSelectionCriteria(6, isJobQ);
            joblist.addJobSelectionCriteria(7, isOutQ);
            joblist.addJobSelectionCriteria(4, jobSelType);
            // User and name are overwritten on every call, so a reused list never keeps stale
            // values.
            joblist.setUser(username);
            joblist.setName(jobname);

            joblist.load();
            // The whole list is loaded only to read its length.
            queueCount = joblist.getLength();
        } catch (Exception e) {
            logger.error("Queue count query failed", e);
        }
        return queueCount;
    }


    /**
     * Resolve a job type display name to its JTOpen job-type constant.
     *
     * @param displayName job type display name
     * @return JTOpen job-type constant, or {@code "*"} if unknown
     */
    private String resolveJobTypeConstant(String displayName) {
        // The "*" fallback is passed through as the job-type selection value.
        return AS400Constants.JOB_TYPE_DISPLAY_NAME_TO_CONSTANT.getOrDefault(displayName, "*");
    }

    /**
     * Create a JobList selecting active jobs only (no job queue or output queue jobs),
     * retrieving the standard attributes plus {@code extraAttrs}.
     * <p>
     * Used by {@link #collectTopNJobDetails} and {@link #findMatchingJobsApi}.
     *
     * @return JobList ready for loading (caller must close)
     * @throws PropertyVetoException if a property change is rejected
     */
    private JobList createActiveJobList(int... extraAttrs) throws PropertyVetoException {
        JobList joblist = new JobList(as400);
        // Criteria and attributes are cleared before adding, so only the ones listed here apply to
        // this list.
        joblist.clearJobSelectionCriteria();
        joblist.clearJobAttributesToRetrieve();
        joblist.addJobSelectionCriteria(5, Boolean.TRUE);
        joblist.addJobSelectionCriteria(6, Boolean.FALSE);
        joblist.addJobSelectionCriteria(7, Boolean.FALSE);
        // The base list includes 2008 and 101, which are read with getValue elsewhere. Callers add
        // any further attribute they sort on or read through the extraAttrs argument.
        int[] baseAttrs = {1906, 304, 401, 1004, 101, 2008, 1802, 1907, 601};
        for (int attr : baseAttrs) {
            joblist.addJobAttributeToRetrieve(attr);
        }
        for (int attr : extraAttrs) {
            joblist.addJobAttributeToRetrieve(attr);
        }
        return joblist;
    }

    /**
     * Parse subsystem object name from JTOpen subsystem path: /QSYS.LIB/LIBNAME.LIB/OBJNAME.SBSD.
     *
     * @param j the Job object
     * @return "OBJNAME", the raw value if it is not a subsystem path, or empty string on error
     */
    private String parseSubsystemObjectName(Job j) {
        try {
            String sub = j.getSubsystem();
            // A null or non-subsystem value is returned unchanged, so null can come back. The
            // library parser returns "" in the same case.
            if (sub == null || !sub.contains(".SBSD")) {
                return sub;
            }
            QSYSObjectPathName path = new QSYSObjectPathName(sub);
            return path.getObjectName();
        } catch (Exception e) {
            logger.debug("parseSubsystemObjectName failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Parse subsystem library name from JTOpen subsystem path: /QSYS.LIB/LIBNAME.LIB/OBJNAME.SBSD.
     *
     * @param j the Job object
     * @return "LIBNAME" or empty string if unavailable
     */
    private String parseSubsystemLibraryName(Job j) {
        try {
            String sub = j.getSubsystem();
            if (sub == null || !sub.contains(".SBSD")) {
                return "";
            }
            QSYSObjectPathName path = new QSYSObjectPathName(sub);
            return path.getLibraryName();
        } catch (Exception e) {
            logger.debug("parseSubsystemLibraryName failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Parse job queue name and library from JTOpen queue path: /QSYS.LIB/QLIBRARY.LIB/QNAME.JOBQ -> "QNAME-QLIBRARY".
     *
     * @param j the Job object
     * @return formatted "QNAME-QLIBRARY" or "-" if unavailable
     */
    private String parseQueueName(Job j) {
        try {
            String queue = j.getQueue();
            // A null queue throws here and is caught, which also yields "-". Only .JOBQ paths are
            // parsed.
            if (!queue.contains(".JOBQ")) {
                return "-";
            }
            QSYSObjectPathName path = new QSYSObjectPathName(queue);
            // For example, a queue object QNAME in library QLIB gives "QNAME-QLIB".
            return path.getObjectName() + "-" + path.getLibraryName();
        } catch (Exception e) {
            logger.debug("parseQueueName failed: " + e.getMessage());
            return "-";
        }
    }

    /**
     * Calculate uptime in milliseconds from the job active date to the server time
     * from {@code config.getServerTimeMillis()}; -1 on error.
     * Matches the SQL {@code JOB_ACTIVE_TIME} path above.
     */
    private long calculateUptimeMillis(Job j) {
        try {
            // A null active date throws and returns -1; a non-positive date also gives -1 through
            // millisBetween.
            return millisBetween(j.getJobActiveDate().getTime(), config.getServerTimeMillis());
        } catch (Exception e) {
            logger.debug("calculateUptimeMillis failed: " + e.getMessage());
            return -1L;
        }
    }

    /**
     * Resolve job status string. For "*ACTIVE" jobs the active job status
     * (attribute 101) is returned instead.
     *
     * @param j the Job object
     * @return resolved status string, or "-" if value is null/empty/unavailable
     */
    private String resolveJobStatus(Job j) {
        try {
            String status = j.getStatus();
            // Any status other than "*ACTIVE", including null, is returned unchanged.
            if (!"*ACTIVE".equals(status)) {
                return status;
            }
            Object activeStatus = j.getValue(101);
            if (activeStatus == null) {
                return "-";
            }
            // Padding is trimmed, and an all-blank value becomes "-".
            String trimmed = activeStatus.toString().trim();
            return trimmed.isEmpty() ? "-" : trimmed;
        } catch (Exception e) {
            logger.debug("resolveJobStatus failed: " + e.getMessage());
            return "-";
        }
    }
}
