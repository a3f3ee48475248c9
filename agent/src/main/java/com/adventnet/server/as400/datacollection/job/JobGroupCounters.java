package com.adventnet.server.as400.datacollection.job;

import com.adventnet.server.as400.datacollection.summary.AS400StatusConstants;

/**
 * Per-group job status tallies. A status falls into at most one of
 * {@code jobsCritical / jobsWarning / jobsClear}; {@code jobsMsgw} is counted
 * separately for any job whose status is "MSGW".
 */
public class JobGroupCounters {

    private int jobsClear;
    private int jobsWarning;
    private int jobsCritical;
    private int jobsMsgw;

    /**
     * Null is ignored. The status is trimmed and upper-cased, so " msgw " matches "MSGW". A status
     * in none of the three sets counts in none of them; MSGW is tallied in addition to whichever
     * set it falls in.
     */
    public void classify(String status) {
        if (status == null) return;
        String s = status.trim().toUpperCase();
        if (AS400StatusConstants.JOB_CRITICAL_STATUS.contains(s)) {
            jobsCritical++;
        } else if (AS400StatusConstants.JOB_WARNING_STATUS.contains(s)) {
            jobsWarning++;
        } else if (AS400StatusConstants.JOB_CLEAR_STATUS.contains(s)) {
            jobsClear++;
        }
        if ("MSGW".equals(s)) jobsMsgw++;
    }

    public int getJobsClear() { return jobsClear; }

    public int getJobsWarning() { return jobsWarning; }

    public int getJobsCritical() { return jobsCritical; }

    public int getJobsMsgw() { return jobsMsgw; }
}
