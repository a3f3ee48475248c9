/*
 * Holds the SQL text that reads SAP HANA monitoring views, together with arrays of column names
 * and a map from alert rating numbers to labels. Each query string is built once, when the class
 * initializes, by joining literal SQL with the three helpers at the bottom. The helpers wrap a
 * column expression in a ROUND division so that bytes come back as MB or GB and microseconds as
 * seconds. Every member except the helpers is package-private, so only classes in this package can
 * read them.
 */
package com.calvodex.eum.hana.datacollection;

import java.util.HashMap;
import java.util.Map;

public class SapHanaConstants {

    /**
     * Each COLUMNS_ array is a fixed, ordered list of names. Nothing in this class links an array
     * to a query, so changing an array's order or length here does not change any SQL.
     */
    static final String[] COLUMNS_BLOCKEDTRANS =
            {"blocked_transaction_id", "lock_owner_transaction_id", "blocked_time", "waiting_schema_name",
                    "waiting_object_name", "lock_type", "lock_mode", "blockStatement"};

    static final String[] COLUMNS_DISK =
            {"host", "PrimaryColumn", "UsageType", "dataVolumeSize", "diskTotal",
                    "diskUsed", "diskFreePercent", "diskPath"};

    static final String[] COLUMNS_BACKUPCATALOG =
            {"entryid", "backup_size", "source_type_name", "service_type_name",
                    "entry_type_name", "state_name", "backup_starttime", "backup_timetaken"};

    static final String[] COLUMNS_JOBS =
            {"host", "port", "connection_id", "schema_name",
                    "object_name", "job_name", "start_time", "current_progress"};


    static final String[] COLUMNS_CACHES =
            {"host", "totalCacheSize", "usedCacheSize", "cacheHits",
                    "cacheMisses","cacheServicename","cacheid","primaryid"};

    static final String[] COLUMNS_ALERTS = {"PrimaryColumn", "alertId", "rating", "timeStamp", "details"};

    static final String[] COLUMNS_MEMORY =
            {"host", "physicalMemory", "hostUsedMemory", "freeMemory", "allocationLimit",
                    "swapSpace", "usedSwapSpace", "hanaUsedMemory", "columnTablesMemory", "rowTablesMemory", "codeStackMemory", "peakMemory",
                    "databaseResident"};

    static final String[] COLUMNS_EXPENSIVE_ST =
            {"StatementId", "duration", "records", "memorySize",
                    "cpuTime", "dbUser", "operation", "StatementString","errorCode","errorMsg"};

    /**
     * The trailing comma after the last name is legal Java and adds no element, so the array holds
     * 24 names.
     */
    static final String[] COLUMNS_SERVICES =
            {"PrimaryColumn", "host", "port", "serviceName", "cpuUsage", "physicalMemory",
                    "requestsPerSec", "responseTime", "activeRequestCount", "pendingRequestCount",
                    "activethreadCount", "openFileCount", "coordinatorType", "ActiveStatus", "current_execution_rate",
                    "current_compilation_rate", "current_transaction_rate", "current_commit_rate",
                    "current_rollback_rate", "current_memory_usage_rate", "site_name", "secondary_host", "secondary_site_name",
                    "replicationStatus", };
    static final String[] COLUMNS_SCHEMA =
            {"schemaname", "rowTablecount", "columnTablecount", "rowTableSize", "columnTableSize"};

    static final String[] COLUMNS_VOLUME_IOSTATISTICS = {"PrimaryColumn", "host", "volumeservicename",
            "volumeId", "volumePath", "diskType", "blockedWriteRequests", "totalReads", "totalFailedReads",
            "totalReadSize", "totalReadTime", "totalAppends", "totalWrites", "totalFailedWrites", "totalWriteSize",
            "totalWriteTime", "totalIoTime", "mbPerSecond"};

    static final String[] COLUMNS_DISK_VOLUME = {"PrimaryColumn","host","servicename","volumeId","filevolumeType","fileVolumeName","totalVolumeSize","usedVolumeSize","freeSizePercent","state"};

    static String overviewquery = "SELECT SECTION,NAME,STATUS,VALUE FROM SYS." +
            "M_SYSTEM_OVERVIEW WHERE UPPER(SECTION) IN ('SYSTEM','MEMORY','CPU','SERVICES')";

    /**
     * The helpers read no static fields, so calling them while the static fields are being
     * initialized is fine even though they are declared further down.
     */
    static String columntableSizeQuery = "SELECT HOST, " + bytesToMBString("SUM(MEMORY_SIZE_IN_TOTAL)") + " AS \"COLUMN TABLES GB\"" +
            "  FROM M_CS_TABLES group by HOST";

    static String rowtablesizequery = "SELECT HOST, " +
            bytesToMBString("sum(USED_FIXED_PART_SIZE + USED_VARIABLE_PART_SIZE)") +
            " AS \"ROW TABLES GB\"" +
            "  FROM M_RS_TABLES group by HOST";

    /**
     * MAX runs over every row in the statistics table for a host, so the result is the highest
     * value recorded there and not a current reading.
     */
    static String peakMemory = "SELECT HOST, "+bytesToGBString("MAX(INSTANCE_TOTAL_MEMORY_USED_SIZE)")+" AS \"PEAK MEMORY USED GB\" "+
            " FROM _SYS_STATISTICS.HOST_RESOURCE_UTILIZATION_STATISTICS group by HOST";

    static String hanaMemoryQuery = "SELECT HOST, " +
            bytesToGBString("SUM(PHYSICAL_MEMORY_SIZE)")+" as \"DATABASE RESIDENT GB\", "+
            bytesToGBString("SUM(CODE_SIZE+STACK_SIZE)")+" as \"CODE AND STACK GB\" " +
            " FROM SYS.M_SERVICE_MEMORY group by HOST";
    /**
     * There is no GROUP BY, so this returns one row per row of M_HOST_RESOURCE_UTILIZATION.
     * Physical memory and swap totals are computed as used plus free before the GB conversion.
     */
    static String hanaHostMemoryQuery = "SELECT HOST," +
            bytesToGBString("(USED_PHYSICAL_MEMORY + FREE_PHYSICAL_MEMORY)")+" AS \"PHYSICAL MEMORY GB\", "+
            bytesToGBString("USED_PHYSICAL_MEMORY") + " AS \"RESIDENT GB\", "+
            bytesToGBString("FREE_PHYSICAL_MEMORY") + " AS \"FREE PHYSICAL GB\", "+
            bytesToGBString("ALLOCATION_LIMIT") + " AS \"ALLOCATION LIMIT GB\", "+
            bytesToGBString("(FREE_SWAP_SPACE + USED_SWAP_SPACE)") + " AS \"SWAP SPACE GB\", "+
            bytesToGBString("USED_SWAP_SPACE") + " AS \"USED SWAP SPACE GB\", "+
            bytesToGBString("INSTANCE_TOTAL_MEMORY_USED_SIZE") + " AS \"HANA USED GB\" "+
            "  FROM PUBLIC.M_HOST_RESOURCE_UTILIZATION";

    /**
     * Sorting by DURATION_MICROSEC descending before TOP 10 keeps the ten longest-running
     * statements recorded in the view.
     */
    static String expensiveQuery = "SELECT TOP 10 STATEMENT_ID,DURATION_MICROSEC,"+
            "RECORDS,MEMORY_SIZE,CPU_TIME,DB_USER,OPERATION,STATEMENT_STRING,ERROR_CODE,ERROR_TEXT"+
            " FROM M_EXPENSIVE_STATEMENTS ORDER BY DURATION_MICROSEC DESC";

    static String replicationQuery = "SELECT HOST, PORT, SITE_NAME,SECONDARY_HOST,SECONDARY_SITE_NAME,"+
            "REPLICATION_STATUS FROM SYS.M_SERVICE_REPLICATION";

    static String workloadQuery = "SELECT \tHOST, PORT, CURRENT_EXECUTION_RATE, CURRENT_COMPILATION_RATE, "+
            "CURRENT_TRANSACTION_RATE, CURRENT_COMMIT_RATE, CURRENT_ROLLBACK_RATE, CURRENT_MEMORY_USAGE_RATE FROM SYS.M_WORKLOAD ";

    /**
     * The LEFT JOIN keeps services that have no matching statistics row; their CPU, memory and
     * request columns come back as NULL.
     */
    static String servicesQuery = "SELECT S.HOST,S.PORT,S.SERVICE_NAME,S.ACTIVE_STATUS,S.COORDINATOR_TYPE,M.PROCESS_CPU,"+
            bytesToGBString("M.PROCESS_PHYSICAL_MEMORY")+" as PHYSICAL_MEMORY,M.REQUESTS_PER_SEC,M.RESPONSE_TIME,"+
            "M.ACTIVE_REQUEST_COUNT,M.PENDING_REQUEST_COUNT,M.ACTIVE_THREAD_COUNT,M.OPEN_FILE_COUNT "+
            "FROM M_SERVICES S LEFT JOIN M_SERVICE_STATISTICS M ON S.HOST = M.HOST AND S.PORT=M.PORT AND S.SERVICE_NAME = M.SERVICE_NAME";


    /**
     * TO_TIMESTAMP(#1, #2) is not a JDBC parameter. The two markers must be replaced in the text
     * with a quoted timestamp and a quoted pattern before the query runs. HANA_DATE_FORMAT already
     * includes its single quotes for that kind of splice.
     */
    static String alertQuery = "SELECT TOP 100 ALERT_ID, ALERT_RATING, ALERT_TIMESTAMP," +
            "ALERT_DETAILS FROM _SYS_STATISTICS.STATISTICS_ALERTS " +
            "WHERE ALERT_TIMESTAMP > TO_TIMESTAMP(#1, #2) ORDER BY ALERT_TIMESTAMP DESC";

    static String cacheQuery = "SELECT HOST, PORT, CACHE_ID, "+bytesToMBString("TOTAL_SIZE")+" as \"TOTAL_SIZE_GB\","+
            bytesToMBString("USED_SIZE")+" as \"USED_SIZE_GB\"," +
            "HIT_COUNT, MISS_COUNT FROM SYS.M_CACHES";

    static String jobQuery = "SELECT HOST,PORT,CONNECTION_ID,SCHEMA_NAME,OBJECT_NAME,"+
            "JOB_NAME,START_TIME,CURRENT_PROGRESS FROM SYS.M_JOB_PROGRESS";

    /**
     * The comma join produces one row per catalog file, so TOP 100 limits files, not backups. A
     * backup with several files appears several times with the same ENTRY_ID.
     */
    static String backupCatalog =
            "SELECT TOP 100 B.ENTRY_ID, F.SOURCE_TYPE_NAME," +
                    "F.SERVICE_TYPE_NAME, B.SYS_START_TIME, B.SYS_END_TIME," +
                    "F.BACKUP_SIZE, B.ENTRY_TYPE_NAME, B.STATE_NAME " +
                    "FROM SYS.M_BACKUP_CATALOG B, SYS.M_BACKUP_CATALOG_FILES F " +
                    "WHERE B.ENTRY_ID = F.ENTRY_ID ORDER BY B.ENTRY_ID DESC";

    /**
     * The inner query picks the most recent successful complete data backup or data snapshot by
     * UTC_START_TIME and sums the sizes of all its files into BACKUPSIZE. The outer query joins
     * back to the files only to fetch DESTINATION_TYPE_NAME, and TOP 1 returns a single row. If
     * there is no qualifying backup, the query returns no rows.
     */
    static String lastSucessfulBackup = "SELECT  TOP 1 C.BACKUP_ID,"+
            "C.SYS_START_TIME, C.SYS_END_TIME,C.ENTRY_TYPE_NAME,"+
            "T2.DESTINATION_TYPE_NAME,"+bytesToGBString("C.BACKUPSIZE")+
            "AS BACKUP_SIZE FROM PUBLIC.M_BACKUP_CATALOG_FILES AS T2, " +
            "(SELECT TOP 1 T1.BACKUP_ID, ( SELECT SUM(T2.BACKUP_SIZE) FROM " +
            "PUBLIC.M_BACKUP_CATALOG_FILES T2 WHERE T2.BACKUP_ID = T1.BACKUP_ID " +
            "GROUP BY T2.BACKUP_ID ) AS BACKUPSIZE, T1.SYS_START_TIME, " +
            "T1.SYS_END_TIME, T1.ENTRY_TYPE_NAME FROM PUBLIC.M_BACKUP_CATALOG AS T1 " +
            "WHERE T1.STATE_NAME = 'successful' AND ( T1.ENTRY_TYPE_NAME = 'complete data backup' " +
            "OR T1.ENTRY_TYPE_NAME = 'data snapshot' ) ORDER BY T1.UTC_START_TIME DESC) " +
            "AS C WHERE T2.BACKUP_ID = C.BACKUP_ID";

    static String backupConfig = "SELECT MAX_RECOVERY_FILE_AGE," +
            bytesToMBString("LOG_REPLAY_STEP_SIZE")+" AS \"LOG_REPLAY_STEP_SIZE MB\","+
            "MAX_RECOVERY_BACKINT_CHANNELS,"+
            "BACKINT_EXECUTABLE_LINK,BACKINT_EXECUTABLE,"+
            "BACKINT_DATA_BACKUP_PATH,FILE_DATA_BACKUP_PATH,"+
            "FILE_LOG_BACKUP_PATH FROM M_BACKUP_CONFIGURATION";

    /**
     * The LEFT JOIN on USAGE_TYPE keeps disks that have no usage row, and their DATA VOLUME SIZE
     * is NULL.
     */
    static String diskQuery = "SELECT D.DISK_ID, D.HOST, D.USAGE_TYPE,"+
            "D.PATH,"+bytesToGBString("D.TOTAL_SIZE")+
            " AS \"TOTAL DISK SIZE\","+bytesToGBString("D.USED_SIZE")+
            " AS \"USED DISK SIZE\","+bytesToGBString("U.USED_SIZE")+
            " AS \"DATA VOLUME SIZE\" FROM " +
            " M_DISKS D LEFT JOIN M_DISK_USAGE U ON D.USAGE_TYPE = U.USAGE_TYPE";


    /**
     * The LEFT OUTER JOIN on file name keeps volume files that are not log segments, and their
     * STATE is NULL.
     */
    static String diskVolumeQuery = "SELECT v.HOST,v.PORT,v.VOLUME_ID as VOLUME_ID,FILE_TYPE,"+
            "v.FILE_NAME as FILE_NAME,"+bytesToMBString("v.TOTAL_SIZE")+" as TOTAL_SIZE,"+
            bytesToMBString("v.USED_SIZE")+" as USED_SIZE,l.STATE "+
            "FROM sys.m_volume_files as v LEFT OUTER JOIN sys.m_log_segments as l ON v.file_name = l.file_name";


    /**
     * MB_PER_SECOND divides total MB read and written by the I/O time in seconds. MAP replaces a
     * zero total_io_time with -1, so an idle volume yields a negative value instead of a division
     * by zero. Example: 10485760 read bytes plus 10485760 written bytes is 20 MB, and 4000000
     * microseconds is 4 s, giving 5.0. With an I/O time of 0, the same bytes give -20.0.
     */
    static String volumneIOstatistics = "SELECT HOST, PORT, VOLUME_ID, PATH, TYPE, BLOCKED_WRITE_REQUESTS, "+
            "TOTAL_READS, TOTAL_FAILED_READS, "+bytesToMBString("TOTAL_READ_SIZE")+" as TOTAL_READ_SIZE,"+
            microsecondToSec("TOTAL_READ_TIME")+" as TOTAL_READ_TIME, TOTAL_APPENDS, TOTAL_WRITES, TOTAL_FAILED_WRITES, " +
            ""+bytesToMBString("TOTAL_WRITE_SIZE")+" as TOTAL_WRITE_SIZE,"+
            " "+microsecondToSec("TOTAL_WRITE_TIME")+" as TOTAL_WRITE_TIME,  "+
            microsecondToSec("TOTAL_IO_TIME")+" as TOTAL_IO_TIME,"+
            " ("+bytesToMBString("(total_read_size + total_write_size)")+")/map(total_io_time,"+
            "  0,  -1,  "+microsecondToSec("total_io_time")+") as MB_PER_SECOND "+
            " FROM public.m_volume_io_total_statistics";


    /**
     * All three tables are inner-joined, so a blocked transaction whose current statement has no
     * row in M_ACTIVE_STATEMENTS is left out.
     */
    static String blockedTrans = "SELECT B.BLOCKED_TRANSACTION_ID , B.LOCK_OWNER_TRANSACTION_ID,"+
            " B.BLOCKED_TIME, B.WAITING_SCHEMA_NAME, B.WAITING_OBJECT_NAME, B.LOCK_TYPE , "+
            "B.LOCK_MODE, A.STATEMENT_STRING FROM SYS.M_BLOCKED_TRANSACTIONS B, SYS.M_TRANSACTIONS T, "+
            "SYS.M_ACTIVE_STATEMENTS A WHERE B.BLOCKED_TRANSACTION_ID  = T.TRANSACTION_ID   "+
            "AND T.CURRENT_STATEMENT_ID = A.STATEMENT_ID";

    /**
     * GROUP BY returns rows only for statuses that currently exist, so a status with no
     * transactions has no row instead of a zero count.
     */
    static String transQuery = "SELECT TRANSACTION_STATUS, COUNT(*) AS TOTAL_COUNT FROM "+
            "M_TRANSACTIONS GROUP BY TRANSACTION_STATUS";

    /**
     * Only RUNNING and IDLE are counted, and a status with no connections yields no row at all.
     */
    static String connectionQuery = "SELECT CONNECTION_STATUS, COUNT(*) AS TOTAL_COUNT "+
            "FROM M_CONNECTIONS WHERE CONNECTION_STATUS IN ('RUNNING','IDLE') GROUP BY CONNECTION_STATUS";

    static String schemaQuery = "SELECT SCHEMA_NAME, TABLE_TYPE, COUNT(TABLE_NAME) AS \"TABLES COUNT\","+
            bytesToMBString("SUM(TABLE_SIZE)")+" AS \"SIZE IN MB\" "+
            "FROM SYS.M_TABLES GROUP BY SCHEMA_NAME, TABLE_TYPE";

    static final String HANA_DATE_FORMAT = "'YYYY-MM-DD HH:MI:SS'";

    /**
     * Maps HANA alert ratings 1 to 5 to labels. A lookup with any other rating returns null from
     * the HashMap.
     */
    static Map<Integer, String> alertRatingMap = new HashMap<>();

    static {
        alertRatingMap.put(1, "INFO");
        alertRatingMap.put(2, "LOW");
        alertRatingMap.put(3, "MEDIUM");
        alertRatingMap.put(4, "HIGH");
        alertRatingMap.put(5, "VERY HIGH");
    }

    /**
     * Divides by 1024 three times and rounds to two decimals. Example: 5368709120 bytes gives 5.0,
     * and the argument text is inserted unchanged.
     */
    public static String bytesToGBString(String byteStr) {
        return "ROUND(" + byteStr + "/1024/1024/1024, 2)";
    }

    /**
     * Divides by 1024 twice and rounds to two decimals. Example: 1572864 bytes gives 1.5.
     */
    public static String bytesToMBString(String byteStr) {
        return "ROUND(" + byteStr + "/1024/1024, 2)";
    }

    /**
     * Example: 2500000 microseconds divided by 1000000 and rounded to two decimals gives 2.5
     * seconds.
     */
    public static String microsecondToSec(String microSec) {
        return "ROUND(" + microSec + "/1000000,2)";
    }

}
