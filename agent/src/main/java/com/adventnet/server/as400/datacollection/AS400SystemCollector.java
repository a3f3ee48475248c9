package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.datacollection.summary.AS400StatusConstants;
import com.adventnet.server.as400.util.AS400Util;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.SystemPool;
import com.ibm.as400.access.SystemStatus;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.SystemValueGroup;
import com.calvodex.eum.enterpriseapp.metric.MetricResolver;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Collector for AS400 system-level metrics.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>SystemStatus metrics (ASP, CPU, addresses, job counts, etc.)</li>
 *   <li>System values (configuration attributes)</li>
 *   <li>System pools statistics</li>
 *   <li>Job counts by type</li>
 * </ul>
 */
public class AS400SystemCollector extends AS400BaseCollector {

    /**
     * One row comes back per JOB_TYPE and JOB_STATUS pair, so a type that has jobs in several
     * statuses appears in several rows and must be summed.
     */
    private static final String JOB_COUNT_BY_TYPE_AND_STATUS_SQL = "SELECT JOB_TYPE, JOB_STATUS, COUNT(*) AS CNT FROM TABLE(QSYS2.ACTIVE_JOB_INFO('NO', '', '', '')) X GROUP BY JOB_TYPE, JOB_STATUS";

    // ========================================================================
    // Constructor
    // ========================================================================

    public AS400SystemCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
        super(config, responseBuilder);
    }

    // ========================================================================
    // Public Collection Methods
    // ========================================================================

    /**
     * Collects all system configuration values.
     * <p>
     * Uses a single {@link SystemValueGroup} API call to fetch all values at once.
     *
     * @see AS400Constants#SYSTEM_VALUE_TO_DATA_KEY for the mapping of system values to data keys
     */
    public void collectSystemConfiguration() {
        // Try bulk API first, fall back to individual calls if it fails
        try {
            // If the bulk call fails after adding some attributes, the individual path adds those
            // keys again.
            populateSystemValuesInSingleAPICall();
        } catch (Exception e) {
            logger.error("Failed to collect system values (bulk)", e);
            try {
                populateSystemValuesIndividually();
            } catch (Exception es) {
                logger.error("Failed to collect system values (individual fallback)", es);
            }
        }
    }

    /**
     * Populates system values by making individual API calls for each system value.
     * Slower fallback method used when bulk API fails.
     */
    private void populateSystemValuesIndividually() throws Exception {
        for (Map.Entry<String, String> entry : AS400Constants.SYSTEM_VALUE_TO_DATA_KEY.entrySet()) {
            try {
                // Each value is fetched in its own try so one unavailable value does not stop the
                // rest.
                SystemValue sv = new SystemValue(as400, entry.getKey());
                responseBuilder.addAttribute(entry.getValue(), sv.getValue());
            } catch (Exception e) {
                logger.error("Failed to retrieve system value: {}", entry.getKey(), e);
            }
        }

        // Set MODEL as combination of QMODEL and QPRCFEAT
        try {
            // If either value fails, no MODEL attribute is written at all, unlike the bulk path,
            // which writes whatever part it has.
            responseBuilder.addAttribute("MODEL", 
                new SystemValue(as400, "QMODEL").getValue() + " " + new SystemValue(as400, "QPRCFEAT").getValue());
        } catch (Exception e) {
            logger.error("Failed to retrieve MODEL system values", e);
        }

        // Set VERSION from AS400 connection
        responseBuilder.addAttribute("VERSION", "V" + as400.getVersion() + "R" + as400.getRelease() + "M" + as400.getModification());

        // Handle JOB_MSGQUEUE_MAXIMUM_SIZE (try QJOBMSGQTL first, fall back to QJOBMSGQMX)
        Object jobMsgQueueMaxSize = null;
        try {
            // An exception and a null value both lead to the QJOBMSGQMX attempt below.
            jobMsgQueueMaxSize = new SystemValue(as400, "QJOBMSGQTL").getValue();
        } catch (Exception e) {
            // Ignore, try fallback
        }
        if (jobMsgQueueMaxSize == null) {
            try {
                jobMsgQueueMaxSize = new SystemValue(as400, "QJOBMSGQMX").getValue();
            } catch (Exception e) {
                logger.debug("Neither QJOBMSGQTL nor QJOBMSGQMX available: " + e.getMessage());
            }
        }
        // Written even when both lookups failed, in which case the value is null.
        responseBuilder.addAttribute("JOB_MSGQUEUE_MAXIMUM_SIZE", jobMsgQueueMaxSize);
    }

    /**
     * Uses the SystemValueGroup API to fetch all system values in a single server call.
     * - Create SystemValueGroup object with connection, name and the system value names to retrieve
     * - Call getSystemValues() to retrieve all system values in one batch call
     * 
     * This approach is faster than creating individual SystemValue objects.
     */
    private void populateSystemValuesInSingleAPICall() throws Exception {
        // Create SystemValueGroup object - declares the connection, group name and values to fetch
        SystemValueGroup svg = new SystemValueGroup(as400, "AS400DC", "AS400dc",
                AS400Constants.SYSTEM_VALUES_TO_FETCH);

        // Values that are combined or chosen between after the loop
        Object modelValue = null;
        Object procFeatValue = null;
        Object jobMsgQueueMaxSize = null;
        Object jobMsgQueueMaxSizeFallback = null;
        
        // Retrieve all system values in one batch call
        Vector<SystemValue> v = svg.getSystemValues();

        for (SystemValue sv : v) {
            String name = sv.getName();

            // Names found in the map are handled here and skip the switch, so QMODEL, QPRCFEAT,
            // QJOBMSGQTL and QJOBMSGQMX only reach their cases if they are not keys of
            // SYSTEM_VALUE_TO_DATA_KEY.
            String dataKey = AS400Constants.SYSTEM_VALUE_TO_DATA_KEY.get(name);
            if (dataKey != null) {
                responseBuilder.addAttribute(dataKey, sv.getValue());
                continue;
            }

            // Handle special cases
            switch (name) {
                case "QMODEL":
                    modelValue = sv.getValue();
                    break;
                case "QPRCFEAT":
                    procFeatValue = sv.getValue();
                    break;
                case "QJOBMSGQTL":
                    jobMsgQueueMaxSize = sv.getValue();
                    break;
                case "QJOBMSGQMX":
                    jobMsgQueueMaxSizeFallback = sv.getValue();
                    break;
            }
        }

        // MODEL is the combination of QMODEL and QPRCFEAT
        String modelStr = (modelValue != null ? modelValue.toString() : "") + " " +
                          (procFeatValue != null ? procFeatValue.toString() : "");
        // A missing part becomes an empty string and the trim removes the separating space, e.g.
        // QMODEL "M1" with no QPRCFEAT gives "M1", and both missing gives "".
        responseBuilder.addAttribute("MODEL", modelStr.trim());

        // Built from the connection, not a system value, e.g. version 7, release 4, modification 0
        // gives "V7R4M0".
        responseBuilder
                .addAttribute("VERSION", "V" + as400.getVersion() + "R" + as400.getRelease() + "M" + as400.getModification());

        // prefer QJOBMSGQTL over fallback
        responseBuilder
                .addAttribute("JOB_MSGQUEUE_MAXIMUM_SIZE", jobMsgQueueMaxSize != null ? jobMsgQueueMaxSize : jobMsgQueueMaxSizeFallback);
    }

    /**
     * Collects system status metrics using SystemStatus API.
     *
     * @see SystemStatus
     */
    public void collectSystemStatus() {
        try {
            SystemStatus sysStatus = new SystemStatus(as400);
            // Both steps share one try, so an exception in the status metrics skips pool
            // collection as well.
            populateSystemStatusMetrics(sysStatus);
            populateSystemPools(sysStatus);
        } catch (Exception e) {
            logger.error("Failed to collect system status", e);
        }
    }

    /**
     * Populates all SystemStatus metrics.
     */
    private void populateSystemStatusMetrics(SystemStatus sysStatus) {
        // The shared-pool and uncapped percentages default to 0 when they cannot be resolved and
        // are clamped so a negative reading is written as 0.
        responseBuilder
                .addMetric("ASP_PERCENTAGE", sysStatus::getPercentSystemASPUsed)
                .addMetric("ASP_TOTAL", sysStatus::getSystemASP)
                .addMetric("TOTALAUXILIARYSTORAGE", sysStatus::getTotalAuxiliaryStorage)
                .addMetric("CURRENT_UNPROTECTED_USED", sysStatus::getCurrentUnprotectedStorageUsed)
                .addMetric("MAXIMUM_UNPROTECTED", sysStatus::getMaximumUnprotectedStorageUsed)
                .addMetric("MAIN_STORAGE", sysStatus::getMainStorageSize)
                .addMetric("PROCESSINGUNIT_PERCENTAGE", sysStatus::getPercentProcessingUnitUsed)
                .addMetric("CURRENTPROCESSINGCAPACITY", sysStatus::getCurrentProcessingCapacity)
                .addMetric("NUMBER_OF_PROCESSORS", sysStatus::getNumberOfProcessors)
                .addMetric("NOOFPARTITIONS", sysStatus::getNumberOfPartitions)
                .addAttribute("SHAREDPROCESSINGPOOLPER", Math.max(
                        MetricResolver.resolveOrDefault(sysStatus::getPercentSharedProcessorPoolUsed, 0f), 0f))
                .addAttribute("UNCAPPEDCPUCAPACITYPER", Math.max(
                        MetricResolver.resolveOrDefault(sysStatus::getPercentUncappedCPUCapacityUsed, 0f), 0f))
                .addMetric("PERMANENT_ADDRESS_PERCENTAGE", sysStatus::getPercentPermanentAddresses)
                .addMetric("TEMPORARY_ADDRESS_PERCENTAGE", sysStatus::getPercentTemporaryAddresses)
                .addMetric("TOTAL_JOBS", sysStatus::getJobsInSystem)
                .addMetric("NO_OF_ACTIVE_JOBS", sysStatus::getActiveJobsInSystem)
                .addMetric("NO_OF_BATCH_JOBS", sysStatus::getBatchJobsRunning)
                .addMetric("JOBS_WAITING_FOR_MSG", sysStatus::getBatchJobsWaitingForMessage)
                .addMetric("ACTIVE_THREADS", sysStatus::getActiveThreadsInSystem)
                .addMetric("MAXIMUMJOBSINSYSTEM", sysStatus::getMaximumJobsInSystem)
                .addMetric("BATCHJOBENDENDWITHPRINTEROUTPUT", sysStatus::getBatchJobsEndedWithPrinterOutputWaitingToPrint)
                .addMetric("BATCHJOBSENDING", sysStatus::getBatchJobsEnding)
                .addMetric("BATCHJOBHELDONJOBQUEUE", sysStatus::getBatchJobsHeldOnJobQueue)
                .addMetric("BATCHJOBSHELDWHILERUNNING", sysStatus::getBatchJobsHeldWhileRunning)
                .addMetric("BATCHJOBSONHELDJOBQUEUE", sysStatus::getBatchJobsOnAHeldJobQueue)
                .addMetric("BATCHJOBSONUNASSIGNEDJOBQUEUE", sysStatus::getBatchJobsOnUnassignedJobQueue)
                .addMetric("BATCHJOBSWAITINGTORUN", sysStatus::getBatchJobsWaitingToRunOrAlreadyScheduled)
                .addMetric("USERS_SIGNED_ON", sysStatus::getUsersCurrentSignedOn)
                .addMetric("USERSIGNOFFPRINTEROUTPUTWTOPRINT", sysStatus::getUsersSignedOffWithPrinterOutputWaitingToPrint)
                .addMetric("USERSUSPENDEDBYGROUPJOB", sysStatus::getUsersSuspendedByGroupJobs)
                .addMetric("USERSUSPENDEDBYSYSTEMREQUEST", sysStatus::getUsersSuspendedBySystemRequest)
                .addMetric("USERSTEMPORARILYSOFF", sysStatus::getUsersTemporarilySignedOff)
                .addMetric("NUMBER_OF_POOLS", sysStatus::getPoolsNumber)
                .addMetric("CURRENTINTRACTIVEPERFORMANCEPER", sysStatus::getPercentCurrentInteractivePerformance);
    }

    /**
     * Collects system pools statistics.
     */
    private void populateSystemPools(SystemStatus sysStatus) {

        List<SystemPool> pools = loadSystemPoolsList(sysStatus);
        // Null means both the bulk and the enumeration calls failed, and that has already been
        // logged.
        if(pools == null) return;

        // Collect data for each pool
        int failCount = 0;
        for (SystemPool sp : pools) {
            try {
                // Information is loaded before the child element is added, so a pool whose load
                // fails adds no element and the loop continues with the next pool.
                sp.loadInformation();  // Load pool information from the server
                int identifier = sp.getIdentifier();
                String name = sp.getName();
                responseBuilder
                        .addChildElement("system_pools")
                        .addAttribute("POOL_ID", String.valueOf(identifier))
                        .addAttribute("POOL_NAME", name)
                        .addMetric("SIZE", sp::getSize)
                        .addMetric("RESERVED_SIZE", sp::getReservedSize)
                        .addMetric("DB_PAGES", sp::getDatabasePages)
                        .addMetric("DB_FAULTS", sp::getDatabaseFaults)
                        .addMetric("NON_DB_PAGES", sp::getNonDatabasePages)
                        .addMetric("NON_DB_FAULTS", sp::getNonDatabaseFaults);
            } catch(Exception e){
                failCount++;
                logger.error("Error collecting data for a system pool", e);
            }
        }

        if(failCount > 0){
            logger.warn("System pool failed count: " + failCount);
        }
    }

    /**
     * Loads the list of system pools using bulk API or fallback method
     */
    private List<SystemPool> loadSystemPoolsList(SystemStatus sysStatus){

        // Both branches return an ArrayList, so the caller sees the same list type either way.
        try {
            // Use bulk API to get all pools in one call
            return new ArrayList<>(sysStatus.getSystemPoolsList());
        } catch (Exception bulkEx) {
            // Fallback to the pool enumeration if bulk API failed
            logger.debug("getSystemPoolsList() failed, falling back to getSystemPools() enumeration: " + bulkEx.getMessage());
            try {
                List<SystemPool> pools = new ArrayList<>();
                Enumeration<SystemPool> list = sysStatus.getSystemPools();
                while (list.hasMoreElements()) {
                    pools.add(list.nextElement());
                }
                return pools;
            } catch (Exception exp) {
                logger.error("Pool data error", exp);
                // Null rather than an empty list, so a failed lookup is kept apart from a system
                // that reports no pools.
                return null;
            }
        }
    }

    /**
     * Collects active job counts by job type and severity.
     * <p>
     * Uses SQL ACTIVE_JOB_INFO for single-query collection when JDBC is available,
     * falling back to JobList API otherwise.
     * <p>
     * Produces counts per job type + severity counts (activeJobStatusClearStatusCount, etc.).
     *
     * @see #collectJobCountsByTypeSql()
     * @see #collectJobCountsByTypeApi()
     */
    public void collectJobCountsByType() {
        // Initialize all job type counts to 0
        for (String value : AS400Constants.JOB_TYPE_TO_COUNT_NAMES.values()) {
            // Zeros are written first because the SQL path only emits types that returned rows; a
            // type with no active jobs would otherwise be missing instead of 0.
            responseBuilder.addAttribute(value, 0);
        }

        // SQL path (single query) with JobList API fallback
        if (config.isJdbcAvailable()) {
            try {
                collectJobCountsByTypeSql();
                // Return only on success; any exception from the SQL path falls through to the API
                // path, which writes the same attribute names again.
                return;
            } catch (Exception e) {
                logger.error("SQL approach failed, falling back to JobList API", e);
            }
        }
        collectJobCountsByTypeApi();
    }

    /**
     * Single-query SQL approach using ACTIVE_JOB_INFO.
     * Maps SQL JOB_TYPE to JTOpen type, sums counts, and classifies severity by JOB_STATUS.
     *
     * @throws Exception if the SQL query fails
     */
    private void collectJobCountsByTypeSql() throws Exception {
        // Thrown rather than returned so that collectJobCountsByType logs it and falls through to
        // the JobList path.
        if (config.getSharedJdbcConnection() == null) {
            throw new Exception("Shared JDBC connection not available");
        }
        try (PreparedStatement ps = config.getSharedJdbcConnection().prepareStatement(JOB_COUNT_BY_TYPE_AND_STATUS_SQL)) {
            // Bounds the query so a slow server falls back to the API path instead of blocking
            // collection.
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs = ps.executeQuery()) {
                Map<String, Integer> countsByJtOpenType = new HashMap<>();
                int totalActive = 0;
                int clearCount = 0;
                int warningCount = 0;
                int criticalCount = 0;

                while (rs.next()) {
                    String sqlJobType = rs.getString(1);
                    String status = rs.getString(2);
                    int count = rs.getInt(3);

                    // Map SQL job type to JTOpen type
                    String jtOpenType = AS400Constants.SQL_JOB_TYPE_TO_JTOPEN.get(sqlJobType);
                    if (jtOpenType != null) {
                        // Sums across the status rows of one type, e.g. rows (BCH, RUN, 3) and
                        // (BCH, MSGW, 2) give BCH = 5; merge with Integer::sum is needed because a
                        // plain put would keep only the last row.
                        countsByJtOpenType.merge(jtOpenType, count, Integer::sum);
                    }

                    // Every row counts toward the total, including types with no JTOpen mapping
                    // and statuses in none of the three severity sets, so this total can exceed
                    // clear + warning + critical.
                    totalActive += count;

                    // Classify by severity
                    if (status != null) {
                        // Trimmed because the severity sets are matched by exact string, so padded
                        // status text would otherwise fall into no bucket.
                        status = status.trim();
                        if (AS400StatusConstants.JOB_CLEAR_STATUS.contains(status)) {
                            clearCount += count;
                        } else if (AS400StatusConstants.JOB_WARNING_STATUS.contains(status)) {
                            warningCount += count;
                        } else if (AS400StatusConstants.JOB_CRITICAL_STATUS.contains(status)) {
                            criticalCount += count;
                        }
                    }
                }

                // Add individual job type attributes
                for (Map.Entry<String, Integer> entry : countsByJtOpenType.entrySet()) {
                    // Only types that also have a key in JOB_TYPE_TO_COUNT_NAMES are reported;
                    // other mapped types are counted in the total but get no attribute of their
                    // own.
                    String countKey = AS400Constants.JOB_TYPE_TO_COUNT_NAMES.get(entry.getKey());
                    if (countKey != null) {
                        responseBuilder.addAttribute(countKey, entry.getValue());
                    }
                }

                responseBuilder.addAttribute("TOTAL_ACTIVE_JOBS", totalActive);
                responseBuilder.addAttribute("activeJobStatusClearStatusCount", clearCount);
                responseBuilder.addAttribute("activeJobStatusWarningStatusCount", warningCount);
                responseBuilder.addAttribute("activeJobStatusCriticalStatusCount", criticalCount);

                logger.trace("Collected via SQL (1 query), totalActive=" + totalActive);
            }
        }
    }

    /**
     * Fallback JobList API approach.
     * Used when JDBC is not available or the SQL approach failed.
     */
    private void collectJobCountsByTypeApi() {
        JobList joblist = null;
        try {
            joblist = new JobList(as400);

            // Collect count for each job type (one call per type, filtered by jobType)
            for (Map.Entry<String, String> entry : AS400Constants.JOB_TYPE_TO_COUNT_NAMES.entrySet()) {
                int jobCount = getJobCountForType(joblist, entry.getKey());
                responseBuilder.addAttribute(entry.getValue(), jobCount);
            }

            // Collect active job severity counts (3 calls)
            collectActiveJobSeverityCountsApi(joblist);

            logger.debug("jobCountsByType: used JobList API fallback (8+3 calls)");

        } catch (Exception e) {
            logger.error("Failed to collect job counts by type", e);
        } finally {
            // Runs on every path, including when the JobList constructor threw and joblist is
            // still null.
            AS400Util.closeJobListQuietly(joblist);
        }
    }

    // ========================================================================
    // Private Helper Methods
    // ========================================================================

    /**
     * Gets job count for a specific job type.
     */
    private int getJobCountForType(JobList joblist, String jobType) {
        int count = 0;
        try {
            // The same JobList is reused for every type and status query, so earlier criteria must
            // be cleared or filters from the previous call would combine with these.
            joblist.clearJobSelectionCriteria();
            // Only active jobs, not those on job queues or output queues
            joblist.addJobSelectionCriteria(5, Boolean.TRUE);
            joblist.addJobSelectionCriteria(6, Boolean.FALSE);
            joblist.addJobSelectionCriteria(7, Boolean.FALSE);
            // Filter by job type
            joblist.addJobSelectionCriteria(4, jobType);
            joblist.load();
            // A failed load leaves count at 0, so a failure is reported the same as a type with no
            // active jobs.
            count = joblist.getLength();
        } catch (Exception e) {
            logger.error("Failed to get job count for type: " + jobType, e);
        }
        return count;
    }

    /**
     * Collects active job severity counts via JobList API (3 calls).
     * Fallback when SQL approach is not used.
     */
    private void collectActiveJobSeverityCountsApi(JobList joblist) {
        try {
            int clearCount = getCountForStatuses(joblist, AS400StatusConstants.JOB_CLEAR_STATUS);
            int warningCount = getCountForStatuses(joblist, AS400StatusConstants.JOB_WARNING_STATUS);
            int criticalCount = getCountForStatuses(joblist, AS400StatusConstants.JOB_CRITICAL_STATUS);

            // Unlike the SQL path, this total is only the sum of the three severity counts, so
            // jobs whose status is in none of the sets are left out.
            responseBuilder.addAttribute("TOTAL_ACTIVE_JOBS", clearCount + warningCount + criticalCount);
            responseBuilder.addAttribute("activeJobStatusClearStatusCount", clearCount);
            responseBuilder.addAttribute("activeJobStatusWarningStatusCount", warningCount);
            responseBuilder.addAttribute("activeJobStatusCriticalStatusCount", criticalCount);
        } catch (Exception e) {
            logger.error("Failed to collect active job severity counts", e);
        }
    }

    /**
     * Gets count of jobs in active state for the given status set.
     */
    private int getCountForStatuses(JobList joblist, Set<String> statuses) throws Exception {
        // Cleared for the same reason as in getJobCountForType: the JobList is shared across the
        // type and severity queries.
        joblist.clearJobSelectionCriteria();
        // Only active jobs, not those on job queues or output queues
        joblist.addJobSelectionCriteria(5, Boolean.TRUE);
        joblist.addJobSelectionCriteria(6, Boolean.FALSE);
        joblist.addJobSelectionCriteria(7, Boolean.FALSE);
        // Filter by active job status
        for (String status : statuses) {
            joblist.addJobSelectionCriteria(8, status);
        }
        joblist.load();
        return joblist.getLength();
    }

}
