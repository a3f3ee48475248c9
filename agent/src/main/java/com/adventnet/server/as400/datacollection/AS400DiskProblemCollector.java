/*
 * Collects disk and problem data from an IBM i system for the monitor response. Each public entry
 * point first runs a CL command through the inherited as400 object to refresh an output file,
 * records any returned message as an attribute, and then queries that file over the shared JDBC
 * connection from the config. Disk collection picks the library from the OS version, tries three
 * SQL levels from richest to plainest until one succeeds, and emits one diskdetails child per arm
 * plus size totals. Problem collection reads QGPL.QPRB, emits one problemdetails child per
 * problem, and marks known problems missing from a completed query as deleted.
 */
package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.util.AS400Util;
import com.calvodex.eum.enterpriseapp.xml.S247ChildNodeWrapper;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;
import com.calvodex.eum.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * AS400 Disk and Problem Data Collector
 *
 * Consolidated disk and problem collector that gathers both disk information
 * and problem data using SQL queries.
 *
 * Disk Data Implementation:
 * - Uses QAPMDISK table with hierarchical fallback
 * - Automatic SQL fallback for disk_wait_time and samples columns
 * - CL command: CRTPFRDTA to populate performance data
 * - Database libraries vary by OS version (QMPGDATA for V5R3M0/V5R4M0, QPFRDATA for others)
 *
 * Problem Data Implementation:
 * - SQL query on QPRB (problem file) for problem information
 * - Implements delta sync for deleted problems
 * - CL command: DSPPRB to display problems
 */
public class AS400DiskProblemCollector extends AS400BaseCollector {

    // CL commands for disk and problem data
    private static final String DISK_CL_COMMAND =
            "CRTPFRDTA FROMMGTCOL(*ACTIVE) TOMBR(QAPMDISK) TOLIB(%s) CGY(*DISK)";
    /**
     * Writes the problem list to QGPL/QPRB, the same file that PROBLEM_SQL reads, so the command
     * must finish before the query runs.
     */
    private static final String PROBLEM_CL_COMMAND =
            "DSPPRB OUTPUT(*OUTFILE) OUTFILE(QGPL/QPRB)";

    /**
     * Casts each of the 19 columns to a 10-character varchar in CCSID 37, so every value,
     * including the date and time fields parsed later, is read with getString. The column
     * positions here fix the indices used by emitProblemRow: 1 is the id, 5/6 opened, 8/9
     * analyzed, 10/11 prepared, 12/13 sent, 14/15 answered, 16/17 verified and 18/19 closed.
     */
    private static final String PROBLEM_SQL =
            "SELECT " +
                    "cast(PBID as varChar(10) CCSID 37), " +
                    "cast(PBSEV as varChar(10) CCSID 37), " +
                    "cast(PBTYPE as varChar(10) CCSID 37), " +
                    "cast(PBSTAT as varChar(10) CCSID 37), " +
                    "cast(PBDATO as varChar(10) CCSID 37), " +
                    "cast(PBTIMO as varChar(10) CCSID 37), " +
                    "cast(PBUSRP as varChar(10) CCSID 37), " +
                    "cast(PBDATA as varChar(10) CCSID 37), " +
                    "cast(PBTIMA as varChar(10) CCSID 37), " +
                    "cast(PBDATP as varChar(10) CCSID 37), " +
                    "cast(PBTIMP as varChar(10) CCSID 37), " +
                    "cast(PBDATS as varChar(10) CCSID 37), " +
                    "cast(PBTIMS as varChar(10) CCSID 37), " +
                    "cast(PBDATN as varChar(10) CCSID 37), " +
                    "cast(PBTIMN as varChar(10) CCSID 37), " +
                    "cast(PBDATF as varChar(10) CCSID 37), " +
                    "cast(PBTIMF as varChar(10) CCSID 37), " +
                    "cast(PBDATC as varChar(10) CCSID 37), " +
                    "cast(PBTIMC as varChar(10) CCSID 37) " +
                    "FROM qgpl.qprb ORDER BY PBDATO";

    public AS400DiskProblemCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
        super(config, responseBuilder);
    }

    // Database library based on OS version for CRTPFRDTA output target
    private enum DataLibrary {
        /**
         * Constant names are used verbatim both as the TOLIB target of the CL command and as the
         * schema qualifier of QAPMDISK, so each name must match a real library exactly.
         */
        QMPGDATA, QPFRDATA
    }

    /**
     * Only the exact combinations version 5, release 3 or 4, modification 0 select QMPGDATA; for
     * example, version 5 release 4 modification 1 falls through to QPFRDATA.
     */
    private DataLibrary getDataLibrary() {
        // QMPGDATA is used for V5R3M0 and V5R4M0, QPFRDATA otherwise
        if (config.getIbmVersion() == 5 &&
                (config.getIbmRelease() == 3 || config.getIbmRelease() == 4) &&
                config.getIbmModification() == 0) {
            return DataLibrary.QMPGDATA;
        }
        return DataLibrary.QPFRDATA;
    }

    /**
     * Any exception in any step is logged and swallowed, and in that case no disk children or
     * aggregate attributes are added.
     */
    public void collectDiskData() {
        try {
            // The library is resolved once and passed to both the CL command and the query, so
            // both use the same library.
            DataLibrary dataLibrary = getDataLibrary();

            // Execute CRTPFRDTA to populate performance data (BEFORE collecting disk data)
            String msg = AS400Util.executeCommand(as400,
                    String.format(DISK_CL_COMMAND, dataLibrary.name()), logger);

            // A null or empty message from the command adds no attribute, and collection continues
            // whatever the message says.
            if (msg != null && !msg.isEmpty()) {
                responseBuilder.addAttribute("as400_disk", msg);
            }

            // Collect disk information from database with hierarchical fallback
            if (config.getSharedJdbcConnection() == null) {
                logger.error("No JDBC connection for disk data");
                // Returning here skips emitDiskXml, so the DB_* and DISK_TOTAL_SIZE attributes are
                // not emitted at all, not even as zeros.
                return;
            }

            // The returned list is never null, because the fallback substitutes an empty list when
            // every level fails.
            List<Map<String, String>> diskList = collectDiskDataWithFallback(config.getSharedJdbcConnection(), dataLibrary);

            // Add disk child elements and calculate aggregate metrics
            emitDiskXml(diskList);

        } catch (Exception e) {
            logger.error("Disk data collection failed", e);
        }
    }

    /**
     * Collects disk data using hierarchical fallback strategy based on database capabilities.
     * Tries Level 1 (full) first, falls back to simpler levels when a level fails.
     */
    private List<Map<String, String>> collectDiskDataWithFallback(Connection conn, DataLibrary lib) {
        // Each level builds its SQL by concatenating this qualified name, so the enum name becomes
        // part of the statement text.
        String table = lib.name() + ".QAPMDISK";
        // A level returns null to signal failure and a list, possibly empty, to signal success. An
        // empty list therefore stops the fallback; only an exception moves on to the next level.
        List<Map<String, String>> diskList;

        // Level 1: Full data with disk_wait_time and samples
        diskList = collectDiskDataLevel1(conn, table);
        if (diskList != null) return diskList;

        // Level 2: Data without disk_wait_time
        diskList = collectDiskDataLevel2(conn, table);
        if (diskList != null) return diskList;

        // Level 3: Minimal data only
        diskList = collectDiskDataLevel3(conn, table);
        if (diskList != null) return diskList;

        // Reached only when all three levels threw, so emitDiskXml then sees an empty list and
        // emits zero totals.
        return new ArrayList<>();
    }

    /**
     * Reads only the rows of the latest interval, found with the max(INTNUM) subquery, with one
     * row per DSARM. Block, sample and not-busy counters are summed across that arm's rows, and
     * the other fields take their maximum. The query has 12 columns, so DSWT lands at index 10 and
     * the two sample counters at 11 and 12.
     */
    private List<Map<String, String>> collectDiskDataLevel1(Connection conn, String table) {
        String sql = "SELECT max(INTNUM), " +
                "cast(DSARM as varChar(4) CCSID 37), " +
                "cast(max(DSTYPE) as varChar(4) CCSID 37), " +
                "sum(DSBLKR), " +
                "sum(DSBLKW), " +
                "max(DSCAP), " +
                "max(DSAVL), " +
                "cast(max(DSASP) as varChar(5) CCSID 37), " +
                "max(DMSTS), " +
                "max(DSWT), " +
                "sum(DSSMPL), " +
                "sum(DSNBSY) " +
                "FROM " + table + " WHERE INTNUM = int((SELECT max(INTNUM) FROM " + table + ")) GROUP BY DSARM";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, String>> diskList = new ArrayList<>();
                while (rs.next()) {
                    diskList.add(buildDiskEntry(rs, true, true));
                }
                return diskList;
            }
        } catch (Exception e) {
            logger.debug("Disk Level 1 (DiskWaitTime) failed", e);
            // Any error, such as a missing DSWT or DSSMPL column or a timeout, returns null so
            // that Level 2 is tried.
            return null;
        }
    }

    private List<Map<String, String>> collectDiskDataLevel2(Connection conn, String table) {
        // Reads the latest interval's rows without DSWT, grouped per arm as in Level 1: counters
        // are summed, while capacity, type, ASP and status take the maximum.
        String sql = "SELECT max(INTNUM), " +
                "cast(DSARM as varChar(4) CCSID 37), " +
                "cast(max(DSTYPE) as varChar(4) CCSID 37), " +
                "sum(DSBLKR), " +
                "sum(DSBLKW), " +
                "max(DSCAP), " +
                "max(DSAVL), " +
                "cast(max(DSASP) as varChar(5) CCSID 37), " +
                "max(DMSTS), " +
                "sum(DSSMPL), " +
                "sum(DSNBSY) " +
                "FROM " + table + " WHERE INTNUM = int((SELECT max(INTNUM) FROM " + table + ")) GROUP BY DSARM";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, String>> diskList = new ArrayList<>();
                while (rs.next()) {
                    // Without DSWT the result has 11 columns; the flags make buildDiskEntry read
                    // the samples from index 10 and the not-busy count from index 11.
                    diskList.add(buildDiskEntry(rs, false, true));
                }
                return diskList;
            }
        } catch (Exception e) {
            logger.debug("Disk Level 2 (NoWaitTime) failed", e);
            return null;
        }
    }

    /**
     * Used when neither of the fuller queries works. It finds the latest interval in a separate
     * query and binds it as a parameter instead of using a subquery, and it reads only the nine
     * basic columns.
     */
    private List<Map<String, String>> collectDiskDataLevel3(Connection conn, String table) {
        int maxId = 0;
        String maxIdSql = "SELECT INTNUM, " +
                "cast(DSARM as varChar(4) CCSID 37), " +
                "cast(DSTYPE as varChar(4) CCSID 37), " +
                "DSBLKR, " +
                "DSBLKW, " +
                "DSCAP, " +
                "DSAVL, " +
                "cast(DSASP as varChar(5) CCSID 37), " +
                "DMSTS " +
                "FROM " + table + " ORDER BY INTNUM DESC";

        // Step 1: Get max INTNUM
        try (PreparedStatement ps1 = conn.prepareStatement(maxIdSql)) {
            ps1.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs1 = ps1.executeQuery()) {
                // Since the rows are ordered by INTNUM descending, the first row carries the
                // highest interval number, and only that value is kept.
                if (rs1.next()) {
                    maxId = rs1.getInt("INTNUM");
                } else {
                    // An empty table counts as success: the empty list is returned rather than
                    // null, so the caller does not treat it as a failure.
                    return new ArrayList<>();
                }
            }
        } catch (Exception e) {
            logger.debug("Disk Level 3 (minimal) step 1 failed", e);
            return null;
        }

        // Step 2: Retrieve disk rows matching max INTNUM
        String diskSql = "SELECT max(INTNUM), " +
                "cast(DSARM as varChar(4) CCSID 37), " +
                "cast(max(DSTYPE) as varChar(4) CCSID 37), " +
                "sum(DSBLKR), " +
                "sum(DSBLKW), " +
                "max(DSCAP), " +
                "max(DSAVL), " +
                "cast(max(DSASP) as varChar(5) CCSID 37), " +
                "max(DMSTS) " +
                "FROM " + table + " WHERE INTNUM = ? GROUP BY DSARM";

        try (PreparedStatement ps = conn.prepareStatement(diskSql)) {
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            // Binds the interval found in step 1, so this query groups the same rows that Level 1
            // would select through its subquery.
            ps.setInt(1, maxId);
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, String>> diskList = new ArrayList<>();
                while (rs.next()) {
                    // Both flags are false because this query has only 9 columns, so
                    // DISK_WAIT_TIME becomes "0" and no sample keys are added.
                    diskList.add(buildDiskEntry(rs, false, false));
                }
                return diskList;
            }
        } catch (Exception e) {
            logger.debug("Disk Level 3 (minimal) failed", e);
            return null;
        }
    }

    /**
     * Maps result columns by position and ignores column 1, the interval number. DISK_WAIT_TIME is
     * always present, set to the literal "0" when the query had no DSWT column, while
     * SAMPLES_TAKEN and TIMES_ARM_NOT_BUSY are added only when hasSamples is true. Values are
     * stored exactly as getString returns them, so an SQL null stays null in the map.
     */
    private Map<String, String> buildDiskEntry(ResultSet rs, boolean hasDiskWaitTime, boolean hasSamples) throws SQLException {
        Map<String, String> disk = new HashMap<>(12);
        disk.put("DISK_ARM_NUMBER", rs.getString(2));
        disk.put("DISK_DRIVE_TYPE", rs.getString(3));
        disk.put("BLOCKS_READ", rs.getString(4));
        disk.put("BLOCKS_WRITE", rs.getString(5));
        disk.put("DRIVE_CAPACITY", rs.getString(6));
        disk.put("DRIVE_AVAILABLE_SPACE", rs.getString(7));
        disk.put("ASP_NUMBER", rs.getString(8));
        disk.put("UNIT_STATUS", rs.getString(9));
        disk.put("DISK_WAIT_TIME", hasDiskWaitTime ? rs.getString(10) : "0");
        if (hasSamples) {
            // With the wait time present the samples follow it at index 11; without it they move
            // up to index 10, and the not-busy count is always the next column.
            int offset = hasDiskWaitTime ? 11 : 10;
            disk.put("SAMPLES_TAKEN", rs.getString(offset));
            disk.put("TIMES_ARM_NOT_BUSY", rs.getString(offset + 1));
        }
        return disk;
    }

    /**
     * Follows the same order as disk collection: CL command, optional message attribute,
     * connection check, then the query. Any exception is logged, so a failure here adds no problem
     * children.
     */
    public void collectProblemData() {

        try {
            // Step 1: Execute DSPPRB CL command to populate QGPL/QPRB output file (BEFORE SQL query)
            String msg = AS400Util.executeCommand(as400, PROBLEM_CL_COMMAND, logger);

            if (msg != null && !msg.isEmpty()) {
                responseBuilder.addAttribute("as400_problem", msg);
            }

            if (config.getSharedJdbcConnection() == null) {
                logger.error("No JDBC connection for problem data");
                return;
            }

            // Step 2: Prepare problem metadata (cid from problemdetails)
            Map<String, String> problemIdToCid = buildProblemIdToCidMap();

            // Step 3: Collect problem data via SQL and emit XML
            collectAndEmitProblemDataSql(config.getSharedJdbcConnection(), problemIdToCid);

        } catch (Exception e) {
            logger.error("Problem data collection failed", e);
        }
    }

    /**
     * Builds a map of problem_id → cid.
     * Used to enrich problem records with metadata from problemdetails.
     */
    private Map<String, String> buildProblemIdToCidMap() {
        // Keys are normalized problem ids and values are child keys. An entry is kept only when
        // both are non-blank, so every value in this map is non-empty.
        Map<String, String> problemIdToCid = new HashMap<>();
        try {
            org.json.JSONObject values = getMonitoredChildResources("problemdetails");
            for (String problemId : values.keySet()) {
                Object value = values.opt(problemId);
                String cid = null;
                // Accepts either a nested object, reading its CHILD_KEY field with "" when that
                // field is absent, or any other non-null value, which is used through toString.
                if (value instanceof org.json.JSONObject) {
                    cid = ((org.json.JSONObject)value).optString("CHILD_KEY", "");
                } else if (value != null) {
                    cid = value.toString();
                }

                // Normalizing with Util.trim makes these keys compare equal to the ids read from
                // PBID, which are normalized the same way in the query loop.
                String normalizedProblemId = Util.trim(problemId);
                if (!normalizedProblemId.isEmpty() && cid != null && !cid.trim().isEmpty()) {
                    problemIdToCid.put(normalizedProblemId, cid.trim());
                }
            }
        } catch (Exception e) {
            // On failure the entries gathered so far are still returned, so the problems already
            // mapped keep their child keys.
            logger.error("Failed to build problem cid map", e);
        }
        return problemIdToCid;
    }

    /**
     * Collects problem data via SQL and emits XML elements for each problem.
     * Also handles delta sync for deleted problems.
     *
     * @param conn Database connection
     * @param problemIdToCid Map of problem_id → cid
     */
    private void collectAndEmitProblemDataSql(Connection conn, Map<String, String> problemIdToCid) {
        // Starts as every known id; each id seen in the result set is removed, and whatever
        // remains after a full read is treated as deleted.
        Set<String> missingProblemIds = new HashSet<>(problemIdToCid.keySet());
        boolean queryCompleted = false;
        int emittedCount = 0;

        try (PreparedStatement ps = conn.prepareStatement(PROBLEM_SQL)) {
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs = ps.executeQuery()) {
                // The reference time is read once, so every row's PROBLEM_AGE is measured against
                // the same instant.
                long now = config.getServerTimeMillis();

                while (rs.next()) {
                    String problemId = Util.trim(rs.getString(1));
                    // Rows with a blank id are skipped and are neither emitted nor counted in
                    // PROBLEM_COUNT.
                    if (problemId.isEmpty()) {
                        continue;
                    }

                    missingProblemIds.remove(problemId);
                    // A PBID that appears on several rows is emitted and counted once per row.
                    emitProblemRow(rs, problemIdToCid, problemId, now);
                    emittedCount++;
                }
            }

            // Set only after every row has been read, so a failed or timed-out query skips the
            // deleted-problem pass rather than marking every known problem as deleted.
            queryCompleted = true;
            responseBuilder.addAttribute("PROBLEM_COUNT", emittedCount);
            logger.debug("Problem count: " + emittedCount);
        } catch (Exception e) {
            logger.error("Unable to retrieve problem information", e);
        }

        if (queryCompleted) {
            int deletedCount = emitDeletedProblems(problemIdToCid, missingProblemIds);
            if (deletedCount > 0) {
                logger.debug("Deleted problem count: " + deletedCount);
            }
        }
    }

    /**
     * Converts the seven date and time pairs, emits the fixed attributes, and then adds each date
     * only when it parsed to a positive value. A problem with no known child key gets an empty
     * child key.
     */
    private void emitProblemRow(ResultSet rs, Map<String, String> problemIdToCid, String problemId, long now) throws SQLException {
        long openedEpoch = convertCyymmddToEpochMillis(rs.getString(5), rs.getString(6));
        long analyzedEpoch = convertCyymmddToEpochMillis(rs.getString(8), rs.getString(9));
        long preparedEpoch = convertCyymmddToEpochMillis(rs.getString(10), rs.getString(11));
        long sentEpoch = convertCyymmddToEpochMillis(rs.getString(12), rs.getString(13));
        long answeredEpoch = convertCyymmddToEpochMillis(rs.getString(14), rs.getString(15));
        long verifiedEpoch = convertCyymmddToEpochMillis(rs.getString(16), rs.getString(17));
        long closedEpoch = convertCyymmddToEpochMillis(rs.getString(18), rs.getString(19));
        String cid = problemIdToCid.getOrDefault(problemId, "");

        long timeTakenToClose = 0L;
        // Uses whole hours, truncated. For example, closing 5,400,000 ms after opening gives
        // 5,400,000 / 3,600,000 = 1. Anything under an hour gives 0, which later suppresses
        // TIME_TAKEN_TO_CLOSE.
        if (openedEpoch > 0L && closedEpoch > openedEpoch) {
            timeTakenToClose = (closedEpoch - openedEpoch) / (60 * 60 * 1000L);
        }

        S247ChildNodeWrapper childBuilder = responseBuilder.addChildElement("problemdetails")
                .setChildKey(cid)
                .addAttribute("PROBLEM_ID", problemId)
                .addAttribute("PROBLEM_SEVERITY", Util.trim(rs.getString(2), "0"))
                .addAttribute("PROBLEM_TYPE", rs.getString(3))
                .addAttribute("PROBLEM_STATUS", rs.getString(4))
                .addAttribute("USER_PREPARED", Util.trim(rs.getString(7), "-"));

        // PROBLEM_AGE is emitted only together with DATE_OPENED, because age is measured from the
        // opened time.
        if (openedEpoch > 0L) {
            childBuilder.addAttribute("DATE_OPENED", String.valueOf(openedEpoch));
            childBuilder.addAttribute("PROBLEM_AGE", String.valueOf(computeAgeHours(openedEpoch, now)));
        }
        if (analyzedEpoch > 0L) {
            childBuilder.addAttribute("DATE_ANALYZED", String.valueOf(analyzedEpoch));
        }
        if (preparedEpoch > 0L) {
            childBuilder.addAttribute("DATE_PREPARED", String.valueOf(preparedEpoch));
        }
        if (sentEpoch > 0L) {
            childBuilder.addAttribute("DATE_SENT", String.valueOf(sentEpoch));
        }
        if (answeredEpoch > 0L) {
            childBuilder.addAttribute("DATE_ANSWERED", String.valueOf(answeredEpoch));
        }
        if (verifiedEpoch > 0L) {
            childBuilder.addAttribute("DATE_VERIFIED", String.valueOf(verifiedEpoch));
        }
        if (closedEpoch > 0L) {
            childBuilder.addAttribute("DATE_CLOSED", String.valueOf(closedEpoch));
        }
        if (timeTakenToClose > 0L) {
            childBuilder.addAttribute("TIME_TAKEN_TO_CLOSE", String.valueOf(timeTakenToClose));
        }
    }

    /**
     * Emits a problemdetails child carrying only the id and deleted=true for each id that was
     * known from the monitored resources but was not returned by the query. Ids without a child
     * key are skipped, and the return value counts the children added.
     */
    private int emitDeletedProblems(Map<String, String> problemIdToCid, Set<String> missingProblemIds) {
        if (missingProblemIds == null || missingProblemIds.isEmpty()) {
            return 0;
        }

        int deletedCount = 0;
        for (String problemId : missingProblemIds) {
            String cid = problemIdToCid.get(problemId);
            if (problemId != null && !problemId.isEmpty() && cid != null && !cid.isEmpty()) {
                responseBuilder.addChildElement("problemdetails")
                        .setChildKey(cid)
                        .addAttribute("PROBLEM_ID", problemId)
                        .addAttribute("deleted", "true");
                deletedCount++;
            }
        }

        return deletedCount;
    }

    /**
     * Strips non-digits, then reads either a 7-digit CYYMMDD form, where a century digit of 0
     * means 1900 and any other digit means 2000 added to the two year digits, or a 6-digit YYMMDD
     * form, where YY below 70 maps to the 2000s. Digits past the seventh are ignored. A time with
     * fewer than 6 digits means midnight. A null value, an all-zero value, any other length, or
     * any exception gives 0, which callers read as no date.
     */
    private long convertCyymmddToEpochMillis(String cyymmdd, String hhmmss) {
        try {
            if (cyymmdd == null) return 0L;
            String d = cyymmdd.trim().replaceAll("[^0-9]", "");
            if (d.isEmpty() || Long.parseLong(d) == 0L) return 0L;
            int year, month, day;
            if (d.length() >= 7) {
                int c = d.charAt(0) - '0';
                year = (c == 0 ? 1900 : 2000) + Util.parseInt(d.substring(1, 3), 0);
                month = Util.parseInt(d.substring(3, 5), 0);
                day = Util.parseInt(d.substring(5, 7), 0);
            } else if (d.length() == 6) {
                int yy = Util.parseInt(d.substring(0, 2), 0);
                year = (yy < 70 ? 2000 : 1900) + yy;
                month = Util.parseInt(d.substring(2, 4), 0);
                day = Util.parseInt(d.substring(4, 6), 0);
            } else return 0L;

            int hour = 0, minute = 0, second = 0;
            if (hhmmss != null) {
                String t = hhmmss.trim().replaceAll("[^0-9]", "");
                if (t.length() >= 6) {
                    hour = Util.parseInt(t.substring(0, 2), 0);
                    minute = Util.parseInt(t.substring(2, 4), 0);
                    second = Util.parseInt(t.substring(4, 6), 0);
                }
            }

            // Interprets the fields in the configured system time zone, falling back to UTC, so
            // the same digits give different epoch values for different zones.
            java.util.TimeZone tz = (config.getAs400TimeZone() != null) ? config.getAs400TimeZone() : java.util.TimeZone.getTimeZone("UTC");
            Calendar cal = Calendar.getInstance(tz);
            // Clearing first resets the milliseconds, which set() does not touch, so equal inputs
            // give equal results.
            cal.clear();
            // Subtracts one because Calendar months are zero-based.
            cal.set(year, month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        } catch (Exception e) {
            logger.warn("Failed to parse IBM date: cyymmdd=" + cyymmdd + " hhmmss=" + hhmmss + " - " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Returns whole hours, truncated, and 0 for an unknown opened time or one that is not before
     * now; for example, 90 minutes gives 1.
     */
    private long computeAgeHours(long openedEpoch, long now) {
        if (openedEpoch <= 0) return 0L;
        if (now <= openedEpoch) return 0L;
        return (now - openedEpoch) / (60 * 60 * 1000);
    }

    /**
     * BigDecimal accepts decimal and exponent forms, and longValue drops any fraction, so "12.9"
     * gives 12. Null, blank and non-numeric text all give 0, with non-numeric text logged at debug
     * level.
     */
    private long safeParseLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            return new java.math.BigDecimal(value.trim()).longValue();
        } catch (NumberFormatException e) {
            logger.debug("Failed to parse numeric value: " + value);
            return 0L;
        }
    }

    /**
     * Emits disk XML elements and calculates aggregate disk metrics.
     *
     * <p>Adds all disk records as child elements, then calculates and emits:
     * <ul>
     *   <li>DB_TOTAL: Used size in MB</li>
     *   <li>DB_FREE: Free space in MB</li>
     *   <li>DB_PERCENTAGE: Used percentage (0-100)</li>
     *   <li>DB_FREE_PER: Free percentage (0-100)</li>
     *   <li>DISK_TOTAL_SIZE: Total size in MB</li>
     * </ul>
     * </p>
     *
     * @param diskList List of disk records with DRIVE_CAPACITY and DRIVE_AVAILABLE_SPACE
     */
    private void emitDiskXml(List<Map<String, String>> diskList) {
        // These defaults stay at zero when the list is empty or the total capacity is zero, so all
        // five attributes are still emitted, as zeros.
        long total = 0L;
        long free = 0L;
        long usePer = 0L;
        long freePer = 0L;
        long used = 0L;

        if (diskList != null && !diskList.isEmpty()) {
            // Add disk child elements
            responseBuilder.addChildElements("diskdetails", diskList);

            // Calculate totals
            for (Map<String, String> disk : diskList) {
                total += safeParseLong(disk.getOrDefault("DRIVE_CAPACITY", "0"));
                free += safeParseLong(disk.getOrDefault("DRIVE_AVAILABLE_SPACE", "0"));
            }

            // Calculate percentages and convert to MB
            if (total > 0) {
                // Free space is subtracted before any unit conversion, so the percentages use the
                // raw summed values.
                used = total - free;

                // Calculate usage percentage using BigDecimal for precision
                usePer = java.math.BigDecimal.valueOf(used)
                        .multiply(java.math.BigDecimal.valueOf(100))
                        .divide(java.math.BigDecimal.valueOf(total), 0, java.math.RoundingMode.HALF_UP)
                        .longValue();
                // Free percentage is derived from the rounded used percentage, so the two always
                // add up to 100.
                freePer = 100L - usePer;

                // Convert to MB with rounding
                long mbDivisor = 1024 * 1024L;
                // Each value is rounded half-up to whole MB on its own. For example, with a total
                // of 2,097,152 and free space of 524,288, used is 1,572,864 and usePer is 75.
                // After conversion, used becomes 2, total becomes 2 and free becomes 1.
                used = (used + mbDivisor / 2) / mbDivisor;
                total = (total + mbDivisor / 2) / mbDivisor;
                free = (free + mbDivisor / 2) / mbDivisor;
            }
        }

        // Add aggregate disk attributes
        responseBuilder
                .addAttribute("DB_TOTAL", used)
                .addAttribute("DB_PERCENTAGE", usePer)
                .addAttribute("DB_FREE", free)
                .addAttribute("DB_FREE_PER", freePer)
                .addAttribute("DISK_TOTAL_SIZE", total);
    }
}
