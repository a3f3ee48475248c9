/*
 * Holds the fixed values shared by the IBM i monitoring code: error codes, child resource and
 * metric keys, SQL text, regex patterns and lookup maps. Every member is static, and the class
 * cannot be instantiated. Each map is built once by a private static initializer when the class
 * loads and is then wrapped as unmodifiable, so a put on it throws UnsupportedOperationException.
 * Some initializers read maps declared above them, so field order matters: SYSTEM_VALUES_TO_FETCH
 * needs SYSTEM_VALUE_TO_DATA_KEY, and JOB_TYPE_DISPLAY_NAME_TO_CONSTANT needs
 * JOB_TYPE_DISPLAY_NAMES.
 */
package com.adventnet.server.as400.datacollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Central location for AS400 monitoring constants
 */
public final class AS400Constants {

    /**
     * Private so no instance can be created; every member is reached statically through the class
     * name.
     */
    private AS400Constants() {
    }

    // Connection constants
    public static final int PING_TIMEOUT_SECONDS = 10;

    // Monitor type identifier
    public static final String AS400_MONITOR_TYPE = "IBM_I";

    // Connection error codes
    public static final int AS400_SERVER_UNREACHABLE = 30001;
    /**
     * The hundreds digit separates the groups: connection failures run from 30001 to 30006,
     * command execution errors sit in the 30100s and data processing errors in the 30200s.
     */
    public static final int AS400_AUTHENTICATION_FAILURE = 30002;
    public static final int AS400_HOST_SERVER_NOT_STARTED = 30003;
    public static final int AS400_SSL_ERROR = 30004;
    public static final int AS400_CONNECTION_DROPPED = 30005;
    public static final int AS400_CONNECTION_FAILURE = 30006;

    // Command execution error codes
    public static final int AS400_UNKNOWN_ERROR = 30100;
    public static final int AS400_OBJECT_NOT_FOUND = 30101;
    public static final int AS400_REQUEST_TIMEOUT = 30103;
    public static final int AS400_REQUEST_FAILED = 30104;
    public static final int AS400_OBJECT_LOCKED = 30105;

    /** Key for the error code in error child data maps. */
    public static final String CHILD_ERROR_CODE_KEY = "error_code";

    // Data processing error codes
    public static final int AS400_INVALID_DATA = 30200;

    // Monitored Job Group child resource constants
    public static final String CHILD_TYPE_MONITORED_JOB_GROUP = "mon_job_group";
    /**
     * These child type strings are upper case while CHILD_TYPE_MONITORED_JOB_GROUP is lower case,
     * so each must be kept exactly as written.
     */
    public static final String CHILD_TYPE_SUBSYSTEM = "SUBSYSTEM";
    public static final String CHILD_TYPE_DATA_QUEUE = "DATAQUEUE";
    public static final String CHILD_TYPE_JOB_QUEUE = "JOBQUEUE";
    public static final String CHILD_TYPE_OUTPUT_QUEUE = "OUTPUTQUEUE";

    // Child datatable constants
    public static final String CHILD_RESOURCE_SUBSYSTEM = "monsubsystem";
    public static final String CHILD_RESOURCE_PROBLEM_DETAILS = "problemdetails";

    public static final String DEFAULT_MESSAGE_QUEUE = "/QSYS.LIB/QSYSOPR.MSGQ";

    /**
     * Log prefix for AS400 datacollection package
     */
    public static final String LOG_PREFIX = "AS400DC";
    public static final String IFS_PATH_KEY = "IFSPATH";

    // ==================== Resource Metric Key Constants ====================

    // Auxiliary Storage resources
    public static final String METRIC_ASP_PERCENTAGE = "ASP_PERCENTAGE";
    public static final String METRIC_ASP_TOTAL = "ASP_TOTAL";

    // Storage resources
    public static final String METRIC_TOTAL_AUXILIARY_STORAGE = "TOTALAUXILIARYSTORAGE";
    public static final String METRIC_CURRENT_UNPROTECTED_USED = "CURRENT_UNPROTECTED_USED";
    public static final String METRIC_MAXIMUM_UNPROTECTED = "MAXIMUM_UNPROTECTED";
    public static final String METRIC_MAIN_STORAGE = "MAIN_STORAGE";

    // Processor resources
    public static final String METRIC_PROCESSING_UNIT_PERCENTAGE = "PROCESSINGUNIT_PERCENTAGE";
    /**
     * Metric key strings are run together or abbreviated, as in SHAREDPROCESSINGPOOLPER or
     * CURRENTINTRACTIVEPERFORMANCEPER, so changing a spelling changes the key itself.
     */
    public static final String METRIC_CURRENT_PROCESSING_CAPACITY = "CURRENTPROCESSINGCAPACITY";
    public static final String METRIC_SHARED_PROCESSOR_POOL_PERCENTAGE = "SHAREDPROCESSINGPOOLPER";
    public static final String METRIC_UNCAPPED_CPU_CAPACITY_PERCENTAGE = "UNCAPPEDCPUCAPACITYPER";
    public static final String METRIC_NUMBER_OF_PROCESSORS = "NUMBER_OF_PROCESSORS";
    public static final String METRIC_NUMBER_OF_PARTITIONS = "NOOFPARTITIONS";

    // Address Usage resources
    public static final String METRIC_PERMANENT_ADDRESS_PERCENTAGE = "PERMANENT_ADDRESS_PERCENTAGE";
    public static final String METRIC_TEMPORARY_ADDRESS_PERCENTAGE = "TEMPORARY_ADDRESS_PERCENTAGE";

    // Job resources
    public static final String METRIC_TOTAL_JOBS = "TOTAL_JOBS";
    public static final String METRIC_ACTIVE_JOBS = "NO_OF_ACTIVE_JOBS";
    public static final String METRIC_BATCH_JOBS_RUNNING = "NO_OF_BATCH_JOBS";
    public static final String METRIC_BATCH_JOBS_WAITING_FOR_MSG = "JOBS_WAITING_FOR_MSG";
    public static final String METRIC_ACTIVE_THREADS = "ACTIVE_THREADS";
    public static final String METRIC_MAXIMUM_JOBS_IN_SYSTEM = "MAXIMUMJOBSINSYSTEM";

    // Batch job status resources
    public static final String METRIC_BATCH_JOBS_ENDED_PRINTER_OUTPUT = "BATCHJOBENDENDWITHPRINTEROUTPUT";
    public static final String METRIC_BATCH_JOBS_ENDING = "BATCHJOBSENDING";
    public static final String METRIC_BATCH_JOBS_HELD_ON_JOBQ = "BATCHJOBHELDONJOBQUEUE";
    public static final String METRIC_BATCH_JOBS_HELD_WHILE_RUNNING = "BATCHJOBSHELDWHILERUNNING";
    public static final String METRIC_BATCH_JOBS_ON_HELD_JOBQ = "BATCHJOBSONHELDJOBQUEUE";
    public static final String METRIC_BATCH_JOBS_ON_UNASSIGNED_JOBQ = "BATCHJOBSONUNASSIGNEDJOBQUEUE";
    public static final String METRIC_BATCH_JOBS_WAITING_TO_RUN = "BATCHJOBSWAITINGTORUN";

    // User/Session resources
    public static final String METRIC_USERS_SIGNED_ON = "USERS_SIGNED_ON";
    public static final String METRIC_USERS_SIGNOFF_PRINTER_OUTPUT = "USERSIGNOFFPRINTEROUTPUTWTOPRINT";
    public static final String METRIC_USERS_SUSPENDED_BY_GROUP_JOB = "USERSUSPENDEDBYGROUPJOB";
    public static final String METRIC_USERS_SUSPENDED_BY_SYS_REQUEST = "USERSUSPENDEDBYSYSTEMREQUEST";
    public static final String METRIC_USERS_TEMPORARILY_SIGNED_OFF = "USERSTEMPORARILYSOFF";

    // Pool resources
    public static final String METRIC_NUMBER_OF_POOLS = "NUMBER_OF_POOLS";

    // Performance resources
    public static final String METRIC_INTERACTIVE_PERFORMANCE_PERCENTAGE = "CURRENTINTRACTIVEPERFORMANCEPER";

    // ---------------------------------------------------------------------------
    // Aggregate SQL constants — one row per subsystem, keyed by library and name.
    // ---------------------------------------------------------------------------

    public static final String SQL_SUBSYSTEM_JOB_AGGREGATE =
        "SELECT SUBSYSTEM_LIBRARY_NAME AS SBS_LIB, "
            + "       SUBSYSTEM              AS SBS_NAME, "
            + "       COALESCE(SUM(ELAPSED_CPU_PERCENTAGE), 0) AS CPU_PCT, "
            + "       COALESCE(AVG(ELAPSED_CPU_PERCENTAGE), 0) AS AVG_CPU_PCT, "
            + "       COALESCE(SUM(THREAD_COUNT), 0)           AS THREADS, "
            + "       COALESCE(SUM(TEMPORARY_STORAGE), 0)      AS TEMP_MB, "
            + "       SUM(CASE WHEN JOB_STATUS = 'MSGW' THEN 1 ELSE 0 END) AS MSGW_JOBS, "
            + "       SUM(CASE WHEN JOB_STATUS = 'HLD'  THEN 1 ELSE 0 END) AS HELD_JOBS, "
            + "       SUM(CASE WHEN JOB_STATUS = 'LCKW' THEN 1 ELSE 0 END) AS LOCKW_JOBS, "
            + "       SUM(CASE WHEN JOB_STATUS = 'OUTQ' THEN 1 ELSE 0 END) AS OUTQ_JOBS, "
            + "       SUM(CASE WHEN JOB_TYPE   = 'I'    THEN 1 ELSE 0 END) AS INT_JOBS, "
            + "       COALESCE(MAX(BIGINT(CURRENT_TIMESTAMP - JOB_ACTIVE_TIME)), 0) AS MAX_UPTIME "
            + "  FROM TABLE(QSYS2.ACTIVE_JOB_INFO(DETAILED_INFO => 'NONE')) "
            + " WHERE SUBSYSTEM IS NOT NULL "
            + " GROUP BY SUBSYSTEM_LIBRARY_NAME, SUBSYSTEM";

    /**
     * Both subsystem queries name their key columns SBS_LIB and SBS_NAME; this one trims the
     * description names and counts pool rows per subsystem description, with OPTIMIZE FOR 1 ROW as
     * a plan hint and WITH UR reading uncommitted rows. The job aggregate above skips jobs whose
     * subsystem is null and wraps sums, averages and the max in COALESCE, so a group whose values
     * are all null reports 0. Its status counts use SUM over CASE, giving 0 or 1 per job, so they
     * are never null.
     */
    public static final String SQL_SUBSYSTEM_POOL_COUNT =
        "SELECT TRIM(SUBSYSTEM_DESCRIPTION_LIBRARY) AS SBS_LIB, "
            + "       TRIM(SUBSYSTEM_DESCRIPTION)         AS SBS_NAME, "
            + "       COUNT(*)                            AS NUMBER_OF_POOLS "
            + "  FROM QSYS2.SUBSYSTEM_POOL_INFO "
            + " GROUP BY SUBSYSTEM_DESCRIPTION_LIBRARY, SUBSYSTEM_DESCRIPTION "
            + " OPTIMIZE FOR 1 ROW "
            + " FOR READ ONLY WITH UR";

    // ---------------------------------------------------------------------------
    // System values — system value name → data key
    // ---------------------------------------------------------------------------

    public static final Map<String, String> SYSTEM_VALUE_TO_DATA_KEY = initSystemValueToDataKey();

    /**
     * Holds eleven entries, each mapping a system value name to its data key. HashMap keeps no
     * insertion order, and that order carries into SYSTEM_VALUES_TO_FETCH.
     */
    private static Map<String, String> initSystemValueToDataKey() {
        Map<String, String> map = new HashMap<>();
        map.put("QABNORMSW", "PREVIOUS_SYSTEM_END");
        map.put("SYSNAME", "NAME");
        map.put("QSRLNBR", "SERIAL");
        map.put("QSECURITY", "SECURITY_LEVEL");
        map.put("QAUTOCFG", "AUTO_DEVICE_CONFIGURATION");
        map.put("QCONSOLE", "SYSTEM_CONSOLE");
        map.put("QJOBMSGQSZ", "JOB_MSGQUEUE_INITIAL_SIZE");
        map.put("QJOBSPLA", "SPOOLING_CONTROL_INITIAL_SIZE");
        map.put("QMAXJOB", "MAXIMUM_JOBS_ALLOWED");
        map.put("QPWDEXPITV", "PASSWORD_VALID_DAYS");
        map.put("QQRYTIMLMT", "QUERY_PROCESSING_TIME_LIMIT");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Must stay declared after SYSTEM_VALUE_TO_DATA_KEY. Static fields initialize in textual
     * order, and if this line moved above that map, the initializer would read null, throw
     * NullPointerException and fail class loading.
     */
    public static final String[] SYSTEM_VALUES_TO_FETCH = initSystemValuesToFetch();

    private static String[] initSystemValuesToFetch() {
        // Copies the eleven mapped names into a new list in HashMap order, then appends the four
        // unmapped names. The result is a 15-element array whose last four entries are always
        // QMODEL, QPRCFEAT, QJOBMSGQTL and QJOBMSGQMX.
        List<String> names = new ArrayList<>(SYSTEM_VALUE_TO_DATA_KEY.keySet());
        // Additional values fetched that have no data key mapping
        names.add("QMODEL");
        names.add("QPRCFEAT");
        names.add("QJOBMSGQTL");
        names.add("QJOBMSGQMX");
        return names.toArray(new String[0]);
    }

    // ==================== Version Validation ====================

    /** Minimum IBM i version and release (V7R3). */
    public static final int AS400_JDBC_MINIMUM_MAJOR_VERSION = 7;
    public static final int AS400_JDBC_MINIMUM_MINOR_RELEASE = 3;

    /**
     * Matches a single control character, the POSIX Cntrl class covering code points 0 to 31 and
     * 127. It is compiled once here so every caller reuses the same Pattern.
     */
    public static final Pattern CTRL_PATTERN = Pattern.compile("\\p{Cntrl}");

    /**
     * Matches a run of one or more whitespace characters, so replacing every match with one space
     * turns "A  \t B" into "A B".
     */
    public static final Pattern BLANK_PATTERN = Pattern.compile("\\s+");

    // ==================== Display-value maps for printer devices ====================
    // Keys are integer status codes; values are human-readable strings.

    public static final Map<Integer, String> PRINTER_DEV_STATUS = initPrinterDevStatus();

    // ---------------------------------------------------------------------------
    // Display-name maps — human-readable labels for user-visible text.
    // ---------------------------------------------------------------------------

    /** Job type code → human-readable display name. */
    public static final Map<String, String> JOB_TYPE_DISPLAY_NAMES = initJobTypeDisplayNames();

    /** Human-readable display name → job type code. Reverse lookup. */
    public static final Map<String, String> JOB_TYPE_DISPLAY_NAME_TO_CONSTANT = initJobTypeDisplayNameToConstant();

    /** Job type code → data-map count key name. */
    public static final Map<String, String> JOB_TYPE_TO_COUNT_NAMES = initJobTypeToCountNames();

    /** Message type integer code → human-readable display name. */
    public static final Map<Integer, String> MESSAGE_TYPE_DISPLAY_NAMES = initMessageTypeDisplayNames();

    /**
     * Fourteen codes between 1 and 25 are listed; an unlisted code such as 3 gives null from get.
     * A capacity of 20 at the default load factor allows 15 entries before resizing, which covers
     * all fourteen.
     */
    private static Map<Integer, String> initMessageTypeDisplayNames() {
        Map<Integer, String> map = new HashMap<>(20);
        map.put(1, "Completion");
        map.put(2, "Diagnostic");
        map.put(4, "Informational");
        map.put(5, "Inquiry");
        map.put(6, "Senders copy");
        map.put(8, "Request");
        map.put(10, "Request with prompting");
        map.put(14, "Notify");
        map.put(15, "Escape");
        map.put(21, "Reply not validity checked");
        map.put(22, "Reply validity checked");
        map.put(23, "Reply message default used");
        map.put(24, "Reply system default used");
        map.put(25, "Reply from system reply list");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Seventeen status codes between 0 and 113 are listed, with writer states at 66 and 106 beside
     * 60 and 100. An unlisted code such as 50 gives null from get.
     */
    private static Map<Integer, String> initPrinterDevStatus() {
        Map<Integer, String> m = new HashMap<>(24);
        m.put(0,   "VARIED OFF");
        m.put(10,  "VARY OFF PENDING");
        m.put(20,  "VARY ON PENDING");
        m.put(30,  "VARIED ON");
        m.put(40,  "CONNECT PENDING");
        m.put(60,  "ACTIVE");
        m.put(66,  "ACTIVE WRITER");
        m.put(70,  "HELD");
        m.put(75,  "POWERED OFF");
        m.put(80,  "RECOVERY PENDING");
        m.put(90,  "RECOVERY CANCELED");
        m.put(100, "FAILED");
        m.put(106, "FAILED WRITER");
        m.put(110, "BEING SERVICED");
        m.put(111, "DAMAGED");
        m.put(112, "LOCKED");
        m.put(113, "UNKNOWN");
        return Collections.unmodifiableMap(m);
    }

    /**
     * The empty code maps to "Not Valid", so a blank job type still gets a label; any other
     * unlisted code, such as "Z", gives null.
     */
    private static Map<String, String> initJobTypeDisplayNames() {
        Map<String, String> m = new HashMap<>(16);
        m.put("",  "Not Valid");
        m.put("A", "Autostart");
        m.put("B", "Batch");
        m.put("I", "Interactive");
        m.put("M", "Subsystem");
        m.put("R", "Spooled Reader");
        m.put("S", "System");
        m.put("W", "Spooled Writer");
        m.put("X", "Source PF System");
        return Collections.unmodifiableMap(m);
    }

    /**
     * Reads JOB_TYPE_DISPLAY_NAMES, so that field must stay declared above the field using this
     * method, or the loop would run on null during class loading.
     */
    private static Map<String, String> initJobTypeDisplayNameToConstant() {
        // Derived as the inverse of JOB_TYPE_DISPLAY_NAMES at class-load time
        Map<String, String> reverse = new HashMap<>(JOB_TYPE_DISPLAY_NAMES.size() * 2);
        // All nine display names are distinct, so the inversion loses nothing and the reverse map
        // also has nine entries, including "Not Valid" to "". If two codes ever shared a display
        // name, only one would survive, and which one would depend on HashMap iteration order.
        for (Map.Entry<String, String> e : JOB_TYPE_DISPLAY_NAMES.entrySet()) {
            reverse.put(e.getValue(), e.getKey());
        }
        return Collections.unmodifiableMap(reverse);
    }

    private static Map<String, String> initJobTypeToCountNames() {
        // LinkedHashMap preserves insertion order of the count keys
        Map<String, String> m = new LinkedHashMap<>(12);
        // Iteration yields batch_count, subsystem_count, interactive_count, autostart_count,
        // spool_write_count, spool_read_count, system_count and scpf_system_count in that order.
        // Unlike JOB_TYPE_DISPLAY_NAMES, the empty code has no count key.
        m.put("B", "batch_count");
        m.put("M", "subsystem_count");
        m.put("I", "interactive_count");
        m.put("A", "autostart_count");
        m.put("W", "spool_write_count");
        m.put("R", "spool_read_count");
        m.put("S", "system_count");
        m.put("X", "scpf_system_count");
        return Collections.unmodifiableMap(m);
    }

    // ==================== SQL JOB_TYPE → job type code ====================

    /** QSYS2.ACTIVE_JOB_INFO.JOB_TYPE token → single-letter job type code. */
    public static final Map<String, String> SQL_JOB_TYPE_TO_JTOPEN = initSqlJobTypeToJtopen();

    /**
     * Many SQL tokens map to one code; for example BCH and PJ both give "B". The map therefore
     * cannot be inverted. Its codes match the keys of JOB_TYPE_TO_COUNT_NAMES, and a token not
     * listed gives null.
     */
    private static Map<String, String> initSqlJobTypeToJtopen() {
        // Traced example: the token "SBS" gives "M", which JOB_TYPE_DISPLAY_NAMES shows as
        // "Subsystem" and JOB_TYPE_TO_COUNT_NAMES maps to "subsystem_count". Every code produced
        // here is a key in both of those maps, and the empty code is never produced.
        Map<String, String> m = new HashMap<>(16);
        m.put("INT", "I");
        // Seven tokens, PJ, BCH, BCI, EVK, MRT, M36 and PDJ, all give "B", so each of them lands
        // on the same batch_count key.
        m.put("PJ",  "B");
        m.put("BCH", "B");
        m.put("BCI", "B");
        m.put("EVK", "B");
        m.put("MRT", "B");
        m.put("M36", "B");
        m.put("PDJ", "B");
        // Each remaining token maps one to one: INT to I, SBS to M, ASJ to A, WTR to W, RDR to R,
        // SYS to S and SCF to X.
        m.put("SBS", "M");
        m.put("ASJ", "A");
        m.put("WTR", "W");
        m.put("RDR", "R");
        m.put("SYS", "S");
        m.put("SCF", "X");
        return Collections.unmodifiableMap(m);
    }
}
