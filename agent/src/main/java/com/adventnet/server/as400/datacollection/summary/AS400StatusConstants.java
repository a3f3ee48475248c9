/*
 * Holds the fixed status-code sets that sort AS/400 job statuses and spool-file statuses into
 * clear, warning and critical buckets. Each set is built once in the static initializer and cannot
 * be changed afterwards. Each group of three matches the three status sets that
 * AS400SummaryDetails takes in its constructor.
 */
package com.adventnet.server.as400.datacollection.summary;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AS400StatusConstants {

    private AS400StatusConstants() {
    }

    /** Clear states for jobs. */
    public static final Set<String> JOB_CLEAR_STATUS;

    /** Warning states for jobs. */
    public static final Set<String> JOB_WARNING_STATUS;

    /** Critical states for jobs. */
    public static final Set<String> JOB_CRITICAL_STATUS;

    /** Clear states for printer spool files. */
    public static final Set<String> SPOOL_CLEAR_STATUS;

    /** Warning states for printer spool files. */
    public static final Set<String> SPOOL_WARNING_STATUS;

    /** Critical states for printer spool files. */
    public static final Set<String> SPOOL_CRITICAL_STATUS;

    static {
        // Each set is wrapped unmodifiable, so callers cannot change this shared static state.
        // Within the job family and within the spool family, the three sets share no code, so a
        // status lands in at most one bucket.
        JOB_CLEAR_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "BSCA", "CMNA", "CMNW", "CMTW", "CNDW", "CPCW", "DEQA", "DEQW",
                "DKTA", "DKTW", "DLYW", "EOFA", "EOFW", "EOJ", "EVTW", "GRP",
                "ICFA", "ICFW", "INEL", "JVAA", "JVAW", "LSPA", "LSPW", "MLTA",
                "MLTW", "MTXW", "MXDW", "OPTA", "OPTW", "OSIW", "PRTA", "PRTW",
                "PSRW", "RUN", "SELW", "SEMW", "SIGS", "SRQ", "SVFA", "SVFW",
                "TAPA", "TAPW", "THDW", "TIMA", "TIMW")));

        JOB_WARNING_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "DSC", "DSPA", "DSPW", "HLD", "HLFT", "SIGW", "NONE")));

        JOB_CRITICAL_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "END", "LCKW", "MSGW")));

        SPOOL_CLEAR_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "*CLOSED", "*MESSAGE", "*OPEN", "*PENDING", "*PRINTER", "*READY", "*SAVED")));

        // Collections.singleton is already immutable, so this one-element set needs no extra
        // wrapping.
        SPOOL_WARNING_STATUS = Collections.singleton("*WRITING");

        SPOOL_CRITICAL_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "*HELD", "*HOLDW", "*WAIT")));
    }
}
