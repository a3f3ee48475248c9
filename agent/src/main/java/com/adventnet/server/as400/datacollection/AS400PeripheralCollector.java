/*
 * Gathers IBM i subsystem, spooled file and printer data through IBM Toolbox objects and, where a
 * shared JDBC connection exists, Db2 for i SQL services, writing every result into the response
 * builder inherited from the base collector. Each monitored subsystem row merges three sources
 * keyed by an upper-cased LIBRARY/NAME string: the refreshed Subsystem object, a per-subsystem
 * active-job aggregate queried once per call, and a pool count from getPools() that falls back to
 * a lazily run SUBSYSTEM_POOL_INFO query. Spooled files are fetched incrementally against a
 * per-monitor creation-date watermark kept in AS400CacheUtil. Printers become one XML element
 * each, with every attribute read separately so one bad value only drops to its fallback. Failures
 * are logged and swallowed, so output can be partial but collection never throws to the caller.
 */
package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.datacollection.summary.AS400StatusConstants;
import com.adventnet.server.as400.datacollection.summary.AS400SummaryDetails;
import com.adventnet.server.as400.util.AS400CacheUtil;
import com.adventnet.server.as400.util.AS400ObjectUtil;
import com.ibm.as400.access.PrintObjectList;
import com.ibm.as400.access.Printer;
import com.ibm.as400.access.PrinterList;
import com.ibm.as400.access.Subsystem;
import com.ibm.as400.access.SystemPool;
import com.ibm.as400.access.list.OpenList;
import com.ibm.as400.access.list.SpooledFileListItem;
import com.ibm.as400.access.list.SpooledFileOpenList;
import com.calvodex.eum.enterpriseapp.func.NullSafe;
import com.calvodex.eum.enterpriseapp.metric.MetricResolver;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AS400PeripheralCollector extends AS400BaseCollector {

    /**
     * Serves both as the key for looking up the configured child resources and as the XML element
     * name of each emitted subsystem row.
     */
    private static final String ELEMENT_MON_SUBSYSTEM = "monsubsystem";
    private static final String ELEMENT_PRINTER = "printerdetails";
    /**
     * Placeholder written when a string value is missing or unreadable; also the default for
     * status lookups that find no display name.
     */
    private static final String FALLBACK = "-";
    /**
     * Creates a peripheral collector with the given configuration and response builder.
     */
    public AS400PeripheralCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
        super(config, responseBuilder);
    }

    /* ==================================================================
       MONITORED SUBSYSTEMS
       ================================================================== */

    /**
     * Collects details for monitored subsystems configured in the AS400 monitor.
     */
    public void collectMonitoredSubsystemDetails() {
        // The outer catch stops the remaining subsystems on an unexpected failure, but rows
        // already added to the response builder stay in place.
        try {
            JSONObject monSubs = getMonitoredChildResources(ELEMENT_MON_SUBSYSTEM);
            // Returning here skips the aggregate SQL entirely when no subsystems are configured.
            if (monSubs.isEmpty()) {
                return;
            }

            // Queried once for all subsystems before the loop; the map is empty when there is no
            // shared connection or the query fails, and rows then simply lack the subsystem_
            // metrics.
            Map<String, Map<String, Object>> aggBySbs   = queryActiveJobAggregate();
            // Stays null until some subsystem's getPools() fails; the SQL fallback then runs at
            // most once per call and is reused for later subsystems.
            Map<String, Long>                poolsBySbsFallback = null;

            for (String key : monSubs.keySet()) {
                JSONObject monSub = monSubs.optJSONObject(key);
                if (monSub == null) {
                    continue;
                }

                String subName = monSub.optString("SUBNAME", "");
                String libName = monSub.optString("SUBLIBRARY", "");
                String childKey = monSub.optString("CHILD_KEY", "");

                // Entries missing a name or library are skipped silently and produce no row.
                if (subName.isEmpty() || libName.isEmpty()) {
                    continue;
                }

                Subsystem sbs = new Subsystem(as400, libName, subName);
                // A subsystem that does not exist, or whose check throws, is skipped, so no row is
                // emitted for it this cycle.
                try {
                    if (!sbs.exists()) {
                        continue;
                    }
                } catch (Exception e) {
                    logger.debug("Subsystem existence check failed for {} in {}", subName, libName, e);
                    continue;
                }

                Map<String, Object> details = buildSubsystemEntry(sbs);
                details.put("IFSPATH", AS400ObjectUtil.getIfsPath(subName, libName, "SBSD"));

                // The key is trimmed and upper-cased, e.g. library "qsys" with name " qctl " gives
                // "QSYS/QCTL", so it matches keys built from SQL rows regardless of case or
                // padding.
                String aggKey = qualifiedSubsystemKey(libName, subName);
                Map<String, Object> agg = aggBySbs.get(aggKey);
                if (agg != null) {
                    // The aggregate's keys all start with subsystem_, so they never overwrite the
                    // status fields set by buildSubsystemEntry.
                    details.putAll(agg);
                }

                // Null means the Toolbox call failed, which is different from 0, a readable but
                // empty pool list; only null triggers the SQL fallback.
                Long pools = poolCountForSubsystem(sbs);
                if (pools == null) {
                    if (poolsBySbsFallback == null) {
                        poolsBySbsFallback = querySubsystemPoolCount();
                    }
                    pools = poolsBySbsFallback.get(aggKey);
                }
                // With neither source giving a count, for example without a JDBC connection, the
                // pool attribute is left out of the row.
                if (pools != null) {
                    details.put("subsystem_number_of_pools", pools);
                }

                // CHILD_KEY ties the row back to its configured child resource; it is an empty
                // string when the configuration lacks it.
                responseBuilder.addChildElement(ELEMENT_MON_SUBSYSTEM, details)
                       .setChildKey(childKey);
            }
        } catch (Exception e) {
            logger.error("Failed to collect monitored subsystem details", e);
        }
    }

    /**
     * Builds the upper-cased {@code LIBRARY/NAME} key used to match subsystems across lookups.
     *
     * @param library library
     * @param name    subsystem name
     */
    private static String qualifiedSubsystemKey(String library, String name) {
        // Null parts become empty strings, so a null library with name "X" yields "/X".
        String lib = library == null ? "" : library.trim().toUpperCase();
        String nm  = name    == null ? "" : name.trim().toUpperCase();
        return lib + "/" + nm;
    }

    /**
     * {@code ACTIVE_JOB_INFO} aggregation helper for the optional metrics merged into each monitored subsystem row.
     * Metric keys are prefixed with {@code subsystem_}.
     */
    private Map<String, Map<String, Object>> queryActiveJobAggregate() {
        Map<String, Map<String, Object>> out = new HashMap<>();
        if (config.getSharedJdbcConnection() == null) {
            logger.debug("No shared JDBC connection; skipping subsystem job aggregate");
            return out;
        }
        // Groups active jobs per subsystem; COALESCE turns empty sums into 0. MAX_UPTIME is whole
        // days times 86400 plus the difference in seconds since midnight, e.g. a job active
        // yesterday at 23:00 read today at 01:00 gives 86400 + 3600 - 82800 = 7200 seconds.
        final String sql =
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
          + "       COALESCE(MAX(BIGINT(DAYS(CURRENT_TIMESTAMP) - DAYS(JOB_ACTIVE_TIME)) * 86400 "
          + "           + MIDNIGHT_SECONDS(CURRENT_TIMESTAMP) - MIDNIGHT_SECONDS(JOB_ACTIVE_TIME)), 0) AS MAX_UPTIME "
          + "  FROM TABLE(QSYS2.ACTIVE_JOB_INFO(DETAILED_INFO => 'NONE')) "
          + " WHERE SUBSYSTEM IS NOT NULL "
          + " GROUP BY SUBSYSTEM_LIBRARY_NAME, SUBSYSTEM";
        try (PreparedStatement ps = config.getSharedJdbcConnection().prepareStatement(sql)) {
            // The configured timeout bounds how long this query can hold up the collection cycle.
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String lib = rs.getString("SBS_LIB");
                    String name = rs.getString("SBS_NAME");
                    // Rows without a subsystem name are dropped; a null library still produces a
                    // key with an empty library part.
                    if (name == null || name.trim().isEmpty()) {
                        continue;
                    }
                    String key = qualifiedSubsystemKey(lib, name);
                    Map<String, Object> row = new LinkedHashMap<>(12);
                    row.put("subsystem_cpu_percent",              rs.getDouble("CPU_PCT"));
                    row.put("subsystem_avg_cpu_per_job_pct",      rs.getDouble("AVG_CPU_PCT"));
                    row.put("subsystem_threads",                  rs.getLong("THREADS"));
                    row.put("subsystem_temp_storage_mb",          rs.getDouble("TEMP_MB"));
                    row.put("subsystem_msgw_jobs",                rs.getLong("MSGW_JOBS"));
                    row.put("subsystem_held_jobs",                rs.getLong("HELD_JOBS"));
                    row.put("subsystem_lockw_jobs",               rs.getLong("LOCKW_JOBS"));
                    row.put("subsystem_outq_jobs",                rs.getLong("OUTQ_JOBS"));
                    row.put("subsystem_interactive_jobs",         rs.getLong("INT_JOBS"));
                    row.put("subsystem_max_job_uptime_sec",       rs.getLong("MAX_UPTIME"));
                    // Two SQL groups that differ only by case or padding collapse onto one key,
                    // and the later row wins.
                    out.put(key, row);
                }
            }
        } catch (Exception e) {
            // Rows read before a failure remain in the returned map, so the result can be partial.
            logger.warn("Subsystem aggregate query failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Returns the number of storage pools configured for a subsystem via {@link Subsystem#getPools()}.
     *
     * @returns pool count (>=0), or null when the pools cannot be read
     */
    private Long poolCountForSubsystem(Subsystem sbs) {
        try {
            SystemPool[] pools = sbs.getPools();
            // A null array counts as zero pools rather than a failure, so it does not trigger the
            // SQL fallback.
            if (pools == null) {
                return 0L;
            }
            long count = 0L;
            // Null slots in the array are not counted.
            for (SystemPool p : pools) {
                if (p != null) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            // null makes the caller fall back to the SUBSYSTEM_POOL_INFO query
            logger.debug("Subsystem.getPools() failed for " + sbs.getName()
                    + " in " + sbs.getLibrary() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Counts storage pools per subsystem from {@code QSYS2.SUBSYSTEM_POOL_INFO}.
     *
     * @returns map keyed by qualified subsystem name.
     */
    private Map<String, Long> querySubsystemPoolCount() {
        Map<String, Long> out = new HashMap<>();
        if (config.getSharedJdbcConnection() == null) {
            // An empty map leaves the caller's pool count null, so the attribute is omitted.
            return out;
        }
        // TRIM here plus the trim and upper-case in qualifiedSubsystemKey make these keys line up
        // with those built from the Toolbox subsystem names.
        final String sql =
            "SELECT TRIM(SUBSYSTEM_DESCRIPTION_LIBRARY) AS SBS_LIB, "
          + "       TRIM(SUBSYSTEM_DESCRIPTION)         AS SBS_NAME, "
          + "       COUNT(*)                            AS NUMBER_OF_POOLS "
          + "  FROM QSYS2.SUBSYSTEM_POOL_INFO "
          + " GROUP BY SUBSYSTEM_DESCRIPTION_LIBRARY, SUBSYSTEM_DESCRIPTION "
          + " OPTIMIZE FOR 1 ROW "
          + " FOR READ ONLY WITH UR";
        try (PreparedStatement ps = config.getSharedJdbcConnection().prepareStatement(sql)) {
            ps.setQueryTimeout(config.getQueryTimeoutSeconds());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String lib = rs.getString("SBS_LIB");
                    String name = rs.getString("SBS_NAME");
                    if (name == null || name.trim().isEmpty()) {
                        continue;
                    }
                    out.put(qualifiedSubsystemKey(lib, name), rs.getLong("NUMBER_OF_POOLS"));
                }
            }
        } catch (Exception e) {
            // As with the aggregate, rows already read are kept when the query fails midway.
            logger.warn("SUBSYSTEM_POOL_INFO pool-count query failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Reads the subsystem status through {@link Subsystem#refresh()}.
     * If refresh fails we log a warning and still emit a partial row
     * flagged with {@code REFRESH_ERROR}.
     *
     * @returns subsystem row.
     */
    private Map<String, Object> buildSubsystemEntry(Subsystem sbs) {
        boolean refreshFailed = false;
        try {
            // On failure the getters below are still called, so the row may carry values that were
            // not refreshed; REFRESH_ERROR marks that case.
            sbs.refresh();
        } catch (Exception e) {
            refreshFailed = true;
            logger.warn("Subsystem refresh failed for " + sbs.getName()
                    + " in library " + sbs.getLibrary()
                    + " — emitting partial row: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
        }
        Map<String, Object> p = new HashMap<>(7);
        p.put("SUBNAME", MetricResolver.resolveString(sbs::getName));
        p.put("SUBLIBRARY", MetricResolver.resolveString(sbs::getLibrary));
        MetricResolver.putIfPresent(p, "ACTIVE_JOBS", sbs::getCurrentActiveJobs);
        MetricResolver.putIfPresent(p, "MAX_ACTIVE_JOBS", sbs::getMaximumActiveJobs);
        String sts = MetricResolver.resolveString(sbs::getStatus);
        // A null or empty status becomes "-" so the field is always present.
        p.put("STATUS",      (sts != null && !sts.isEmpty())
                ? sts : FALLBACK);
        // STATUS_CODE is 1 only for "*ACTIVE" in any case; null, "-" or any other status gives 0.
        p.put("STATUS_CODE", "*ACTIVE".equalsIgnoreCase(sts) ? 1 : 0);
        // REFRESH_ERROR is written only on failure and is never set to 0.
        if (refreshFailed) {
            p.put("REFRESH_ERROR", 1);
        }
        return p;
    }

    /* ==================================================================
       SUBSYSTEM DISCOVERY
       ================================================================== */

    /**
     * Discovers all available subsystems on the AS400 system.
     *
     * @return subsystem list.
     */
    public JSONArray discoverAllSubsystems() {
        // An empty array comes back both when no subsystems exist and when listing fails.
        try {
            List<Map<String, Object>> list = listSubsystemEntries();
            JSONArray result = new JSONArray();
            for (Map<String, Object> entry : list) {
                result.put(new JSONObject(entry));
            }
            logger.debug("Discovered " + list.size() + " subsystems");
            return result;
        } catch (Exception e) {
            logger.error("Failed to discover subsystems", e);
            return new JSONArray();
        }
    }

    /**
     * Only listAllSubsystems failures propagate; a refresh failure for one subsystem is caught
     * inside buildSubsystemEntry and yields a flagged row.
     */
    private List<Map<String, Object>> listSubsystemEntries() throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        Subsystem[] subList = Subsystem.listAllSubsystems(as400);
        for (Subsystem sbs : subList) {
            Map<String, Object> details = buildSubsystemEntry(sbs);
            String subName = (String) details.get("SUBNAME");
            String subLibrary = (String) details.get("SUBLIBRARY");
            // IFSPATH is added only when both name and library were resolved to non-null values.
            if (subName != null && subLibrary != null) {
                details.put("IFSPATH", AS400ObjectUtil.getIfsPath(subName, subLibrary, "SBSD"));
            }
            list.add(details);
        }
        return list;
    }

    /* ==================================================================
       SPOOLED FILES
       ================================================================== */

    /**
     * Collects spooled files newer than the last watermark for this monitor.
     */
    public void collectSpooledFileDetails() {
        JSONArray jsonArray = new JSONArray();
        SpooledFileOpenList spoolList = null;
        // Accumulates the status of every emitted spooled file and writes the status counts to the
        // response after the attribute is added.
        AS400SummaryDetails summaryDetails = new AS400SummaryDetails(
                "AS400SpoolStatus",
                AS400StatusConstants.SPOOL_CLEAR_STATUS,
                AS400StatusConstants.SPOOL_WARNING_STATUS,
                AS400StatusConstants.SPOOL_CRITICAL_STATUS
                );
        int count = 0;
        try {
            // Caps how many spooled files are fetched per cycle.
            int limit = config.getSpoolLimit();

            spoolList = new SpooledFileOpenList(as400);
            spoolList.setFilterUsers(new String[]{"*ALL"});

            // Incremental fetch: skip files already collected in previous cycles
            Date lastTime = AS400CacheUtil.getLastSpoolFileTime(config.getMid());
            if (lastTime != null) {
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(lastTime);
                // Starting one minute early re-reads files created near the last watermark, e.g. a
                // watermark of 10:05:30 filters from 10:04:30, so a file can appear in two
                // consecutive cycles.
                startCal.add(Calendar.MINUTE, -1);   // 1-minute lookback
                spoolList.setFilterCreationDate(startCal.getTime(), null);
            }

            // sort field 6, descending
            spoolList.addSortField(6, false);
            spoolList.setFormat("OSPL0200");

            // The list must be opened before items can be read from it.
            spoolList.open();

            Object[] items = spoolList.getItems(0, limit);
            if (items == null) {
                items = new Object[0];
            }

            // Stays null when no items are returned or none carries a creation date.
            Date newestDate = null;
            for (Object spoolFileObj : items) {
                SpooledFileListItem item = (SpooledFileListItem) spoolFileObj;
                count++;


                jsonArray.put(buildSpooledFileJsonObject(count, item, summaryDetails));

                // Track newest creation date for next cycle
                Date creationDate = item.getCreationDate();
                if (creationDate != null && (newestDate == null || creationDate.after(newestDate))) {
                    newestDate = creationDate;
                }
            }

            // Save high-water mark so next cycle only fetches newer files
            AS400CacheUtil.updateLastSpoolFileTime(config.getMid(), newestDate);

            responseBuilder.addAttribute("SPOOLEDFILE_JSON", jsonArray.toString());
            summaryDetails.populateStatusCounts(responseBuilder);
            logger.debug("Collected " + count + " spooled files");

        } catch (Exception e) {
            logger.error("Failed to collect spooled file details", e);
        } finally {
            // Runs on both success and failure so the server-side list is always closed once
            // created.
            NullSafe.ifNotNullSafe(spoolList, OpenList::close);
        }
    }

    /**
     * id is the running 1-based position of the file within this cycle.
     */
    private JSONObject buildSpooledFileJsonObject(int id, SpooledFileListItem item, AS400SummaryDetails summaryDetails) {

        JSONObject p = new JSONObject();

        p.put("ID", id);
        p.put("NAME", item.getName());
        p.put("NUMBER", item.getNumber());
        p.put("JOB_NAME", item.getJobName());
        p.put("JOB_NUMBER", item.getJobNumber());
        p.put("JOB_OWNER", item.getJobUser());
        String status = item.getStatus();
        p.put("STATUS", status);
        // The raw status is passed to the summary as read, including null.
        summaryDetails.addStatus(status);
        p.put("TOTAL_PAGES", item.getTotalPages());
        p.put("PRINTER_NAME", item.getPrinterName());

        Date creationDate = item.getCreationDate();
        // DATE_CREATED is omitted when the item has no creation date; otherwise it is epoch
        // milliseconds.
        if (creationDate != null) {
            p.put("DATE_CREATED", creationDate.getTime());
        }

        return p;
    }

    /* ==================================================================
       PRINTER DETAILS
       ================================================================== */

    /**
     * Collects IBM i printer details and their current spooled output state.
     */
    public void collectPrinterDetails() {
        int count = 0;
        PrinterList printerList = null;
        try {
            int limit = config.getPrinterLimit();
            printerList = new PrinterList(as400);
            // Loads the full list before enumeration begins.
            printerList.openSynchronously();

            Enumeration<Printer> listEnum = printerList.getObjects();
            // The limit is checked before each printer, so a limit of 0 or less emits no printers.
            while (listEnum.hasMoreElements() && count < limit) {
                Printer printer = listEnum.nextElement();
                // Refreshes the printer's attributes before they are read; a failure here ends the
                // loop, keeping the printers emitted so far.
                printer.update();
                emitPrinter(printer);
                count++;
            }
            logger.debug("Collected " + count + " printers");

        } catch (Exception e) {
            logger.error("Failed to collect printer details", e);
        } finally {
            NullSafe.ifNotNullSafe(printerList, PrintObjectList::close);
        }
    }


    /**
     * Emits a single &lt;printerdetails&gt; XML element with all printer attributes.
     * Each getStringAttribute / getIntegerAttribute call is wrapped individually so a single rejected attribute degrades to its fallback rather than failing the whole row.
     * The numeric arguments are IBM Toolbox print object attribute ids.
     */
    private void emitPrinter(Printer printer) {
        String deviceName = safeGetAttr(printer, 89, FALLBACK);
        String printOutputQueue = safeGetAttr(printer, -6, FALLBACK);
        // -1 marks an unreadable status and selects the "-" STATUS below.
        int devStatus = safeGetIntAttr(printer, 199, -1);

        // An unknown non-negative status code also maps to "-"; JOB_NUMBER alone falls back to "0"
        // instead of "-".
        responseBuilder.addChildElement(ELEMENT_PRINTER)
                .addAttribute("DEVICE_NAME", deviceName)

                .addAttribute("STATUS_CODE", devStatus)
                .addAttribute("STATUS",devStatus >= 0
                              ? AS400Constants.PRINTER_DEV_STATUS.getOrDefault(devStatus, FALLBACK)
                              : FALLBACK)

                .addAttribute("JOB_NAME",
                              safeGetAttr(printer, 121, FALLBACK))
                .addAttribute("JOB_NUMBER",
                              safeGetAttr(printer, 122, "0"))
                .addAttribute("JOB_STATUS",
                              safeGetAttr(printer, 123, FALLBACK))

                .addAttribute("TOTAL_PAGES",
                              safeGetIntAttr(printer, 111, 0))
                .addAttribute("SPOOLED_FILE_NAME",
                              safeGetAttr(printer, 104, FALLBACK))
                .addAttribute("SPOOLED_FILE_NUMBER",
                              safeGetIntAttr(printer, 105, 0))
                .addAttribute("SPOOLED_FILE_SIZE",
                              safeGetSpooledFileSize(printer))

                .addAttribute("OUTPUT_QUEUE_NAME",
                              parseOutputQueueName(printOutputQueue))
                .addAttribute("OUTPUT_QUEUE_STATUS",
                              safeGetAttr(printer, 75, FALLBACK))

                .addAttribute("DEVICE_CLASS",
                              safeGetAttr(printer, 38, FALLBACK))
                .addAttribute("DEVICE_TYPE",
                              safeGetAttr(printer, 65, FALLBACK))
                .addAttribute("STARTED_BY",
                              safeGetAttr(printer, 197, FALLBACK));
    }

    /**
     * Reduces an output queue IFS path
     * (e.g. {@code "/QSYS.LIB/LIBQ.LIB/Q1.OUTQ"}) to the bare queue name by
     * stripping the leading path and the trailing object-type suffix.
     * A value without a slash is returned as is.
     */
    private static String parseOutputQueueName(String path) {
        // Null or empty input gives "-".
        if (path == null || path.isEmpty()) {
            return FALLBACK;
        }
        // Strip leading "/QSYS.LIB/LIBNAME.LIB/" if present
        int lastSlash = path.lastIndexOf('/');
        // Without a slash the value is returned whole, including any suffix.
        if (lastSlash < 0) {
            return path;     // already a bare name
        }
        // For "/QSYS.LIB/LIBQ.LIB/Q1.OUTQ" the segment is "Q1.OUTQ" and the dot at index 2 gives
        // "Q1"; a leading dot as in ".X" is kept because dotIdx 0 is not stripped, and a trailing
        // slash yields "".
        String segment = path.substring(lastSlash + 1);
        int dotIdx = segment.lastIndexOf('.');
        return dotIdx > 0 ? segment.substring(0, dotIdx) : segment;
    }

    /**
     * Reads a string printer attribute tolerantly, mapping any failure
     * to the supplied fallback.
     *
     * @returns the attribute value, or {@code fallback} on failure.
     */
    private String safeGetAttr(Printer printer, int attr, String fallback) {
        try {
            // Only exceptions map to the fallback; a null return value is passed through as is.
            return printer.getStringAttribute(attr);
        } catch (Exception e) {
            logger.debug("safeGetAttr failed for attr=" + attr + ": " + e.getMessage());
            return fallback;
        }
    }

    /** See {@link #safeGetAttr(Printer, int, String)} — same rationale,
     *  integer overload for {@code getIntegerAttribute}. */
    private int safeGetIntAttr(Printer printer, int attr, int fallback) {
        try {
            return printer.getIntegerAttribute(attr);
        } catch (Exception e) {
            logger.debug("safeGetIntAttr failed for attr=" + attr + ": " + e.getMessage());
            return fallback;
        }
    }

    /**
     * Computes the size of the currently-printing spooled file as {@code size * multiplier}. Returns 0 if either attribute throws.
     */
    private long safeGetSpooledFileSize(Printer printer) {
        try {
            // Both values are held as long, so the product is computed in long arithmetic, e.g. 12
            // and 4096 give 49152.
            long size = printer.getIntegerAttribute(310);
            long mult = printer.getIntegerAttribute(311);
            return size * mult;
        } catch (Exception e) {
            logger.debug("safeGetSpooledFileSize failed: " + e.getMessage());
            return 0L;
        }
    }

}
