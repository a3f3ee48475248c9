/*
 * Folds a list of job records into one immutable summary in a single pass over the list. The pass
 * adds up CPU time, threads and temporary storage, tracks max, min and average uptime over jobs
 * whose uptime is non-negative, and tallies status through JobGroupCounters. The private
 * constructor turns raw sums and sentinels into the stored values: milliseconds to seconds, and
 * no-data cases to -1. The result is read through getters or through toSummaryMap, keyed by the
 * K_* constants.
 */
package com.adventnet.server.as400.datacollection.job;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary statistics computed from a list of {@link JobRecord}s.
 *
 * <p><b>Time units</b>: {@code totalCpuUsed} in seconds (rounded from the
 * summed milliseconds). {@code uptime} fields in raw milliseconds; -1 when no
 * job had a known uptime.
 *
 * <p>Every job with a non-null status is classified through
 * {@link JobGroupCounters#classify}.
 */
public class JobGroupSummary {

    private final List<JobRecord>      jobs;
    private final int                  activeJobs;
    private final long                 totalCpuUsed;
    private final long                 totalThreads;
    private final long                 totalTempStorage;
    private final long                 maxUptime;
    private final long                 minUptime;
    private final long                 avgUptime;
    private final JobGroupCounters     counters;

    private JobGroupSummary(List<JobRecord> jobs, long totalCpuUsedMs,
                      long totalThreads, long totalTempStorage,
                      long maxUptime, long minUptime,
                      long totalUptime, int uptimeCount,
                      JobGroupCounters counters) {
        this.jobs            = Collections.unmodifiableList(jobs);
        // Counts every job in the list, including jobs with unknown uptime or null status.
        this.activeJobs      = jobs.size();
        // Milliseconds to seconds, rounded to the nearest second.
        this.totalCpuUsed    = (totalCpuUsedMs + 500L) / 1000L;
        this.totalThreads    = totalThreads;
        this.totalTempStorage = totalTempStorage;
        this.maxUptime       = maxUptime;
        // Long.MAX_VALUE is the untouched starting minimum, meaning no job had a known uptime;
        // maxUptime needs no such mapping because it already starts at -1.
        this.minUptime       = (minUptime == Long.MAX_VALUE) ? -1L : minUptime;
        // Integer division truncates, e.g. uptimes 1000 and 1501 give 2501 / 2 = 1250; a count of
        // 0 gives -1 instead of dividing by zero.
        this.avgUptime       = (uptimeCount > 0) ? totalUptime / uptimeCount : -1L;
        this.counters        = counters;
    }

    /**
     * Build the typed summary from a list of {@link JobRecord}s.
     * This method only classifies and aggregates; a null list is treated as empty.
     */
    public static JobGroupSummary fromJobs(List<JobRecord> jobs) {
        // An empty or null list yields 0 jobs, 0 totals, -1 for all three uptimes and all counters
        // at zero.
        if (jobs == null) jobs = Collections.emptyList();
        long totCpuUsed = 0L, totThreads = 0L, totTempStorage = 0L;
        long maxUptime = -1L, minUptime = Long.MAX_VALUE, totalUptime = 0L;
        int uptimeCount = 0;
        JobGroupCounters counters = new JobGroupCounters();

        for (JobRecord r : jobs) {
            // Summed as milliseconds and rounded only once in the constructor, e.g. 700 + 800 =
            // 1500 ms becomes (1500 + 500) / 1000 = 2 seconds.
            totCpuUsed      += r.getCpuTime();
            totThreads      += r.getThreadCount();
            totTempStorage  += r.getTemporaryStorage();

            long uptime = r.getUptimeMillis();
            // A negative uptime marks it unknown; such a job is left out of the uptime stats but
            // still counts in the other totals.
            if (uptime >= 0) {
                maxUptime = Math.max(maxUptime, uptime);
                minUptime = Math.min(minUptime, uptime);
                totalUptime += uptime;
                uptimeCount++;
            }

            String status = r.getStatus();
            // Null statuses are skipped, so they are counted in no status group.
            if (status != null) {
                counters.classify(status.trim());
            }
        }

        return new JobGroupSummary(jobs, totCpuUsed, totThreads, totTempStorage,
                              maxUptime, minUptime, totalUptime, uptimeCount,
                              counters);
    }

    public static final String K_ACTIVE_JOBS      = "ACTIVE_JOBS";
    public static final String K_CPU_USED         = "CPU_USED";
    public static final String K_THREADS          = "THREADS";
    public static final String K_TEMP_STORAGE     = "TEMP_STORAGE";
    public static final String K_MAX_UPTIME       = "MAX_UPTIME";
    public static final String K_MIN_UPTIME       = "MIN_UPTIME";
    public static final String K_AVG_UPTIME       = "AVG_UPTIME";
    public static final String K_JOBS_CLEAR       = "JOBS_CLEAR";
    public static final String K_JOBS_WARNING     = "JOBS_WARNING";
    public static final String K_JOBS_CRITICAL    = "JOBS_CRITICAL";
    public static final String K_JOBS_MSGW        = "JOBS_MSGW";

    /**
     * Project the typed summary as a flat, insertion-ordered
     * {@code Map<String,Object>} keyed by the {@code K_*} constants.
     */
    public Map<String, Object> toSummaryMap() {
        // LinkedHashMap keeps the K_* insertion order; count values are boxed as Integer, while
        // CPU, thread, storage and uptime values are boxed as Long.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(K_ACTIVE_JOBS,    activeJobs);
        map.put(K_CPU_USED,       totalCpuUsed);
        map.put(K_THREADS,        totalThreads);
        map.put(K_TEMP_STORAGE,   totalTempStorage);
        map.put(K_MAX_UPTIME,     maxUptime);
        map.put(K_MIN_UPTIME,     minUptime);
        map.put(K_AVG_UPTIME,     avgUptime);
        map.put(K_JOBS_CLEAR,     counters.getJobsClear());
        map.put(K_JOBS_WARNING,   counters.getJobsWarning());
        map.put(K_JOBS_CRITICAL,  counters.getJobsCritical());
        map.put(K_JOBS_MSGW,      counters.getJobsMsgw());
        return map;
    }

    public List<JobRecord> getJobs()             { return jobs; }
    public int             getActiveJobs()       { return activeJobs; }
    public long            getTotalCpuUsed()     { return totalCpuUsed; }
    public long            getTotalThreads()     { return totalThreads; }
    public long            getTotalTempStorage() { return totalTempStorage; }
    public long            getMaxUptime()        { return maxUptime; }
    public long            getMinUptime()        { return minUptime; }
    public long            getAvgUptime()        { return avgUptime; }
    public JobGroupCounters       getCounters()         { return counters; }
}
