/*
 * Finds data, job and output queues across every library and reports their attributes, in two
 * modes that both choose a QueueType and share fetchQueueAttributes. Discovery lists every object
 * of the type, fetches each queue's attributes and returns them as a JSON array. Collection reads
 * the monitored child resources of the type and checks that each queue still exists. It then
 * fetches the attributes, adds derived metrics and writes one child element per queue to
 * responseBuilder. The as400 connection, logger, config and responseBuilder are used here but not
 * declared in this class.
 */
package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.util.AS400ObjectUtil;
import com.adventnet.server.as400.util.AS400QueueUtil;
import com.adventnet.server.as400.util.AS400Util;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects all the metrics of Data Queue, Job Queue and Output Queue.
 *
 * <p>
 * For each type :
 *       <br> : Discovers all the resource
 *       <br> : Collects its metric (only for monitored resource).
 * </p>
 */
public class AS400QueueCollector extends AS400BaseCollector {

    /**
     * Each of these names is used both to look up the monitored resources in the config and as the
     * element name in the response.
     */
    public static final String CHILD_RESOURCE_DTAQ = "mondataqueuedetails";
    public static final String CHILD_RESOURCE_JOBQ = "monjobqueuedetails";
    public static final String CHILD_RESOURCE_OUT_Q = "monoutqueuedetails";

    /**
     * Keys read from the maps that AS400ObjectUtil.listAS400Objects returns for each listed
     * object.
     */
    private static final String OBJ_NAME_KEY = "OBJECTNAME";
    private static final String LIBRARY_KEY = "LIBRARY";

    private static final String STATUS = "status";

    /**
     * listType, with its asterisk, is what object listing receives; objectType feeds existence
     * checks, object attributes and log text; childResourceType names the config entries and
     * response elements. Adding a constant also needs a case in fetchQueueAttributes, or only
     * generic object attributes are fetched.
     */
    private enum QueueType {
        DTA_Q("*DTAQ", "DTAQ", CHILD_RESOURCE_DTAQ),
        JOB_Q("*JOBQ", "JOBQ", CHILD_RESOURCE_JOBQ),
        OUT_Q("*OUTQ", "OUTQ", CHILD_RESOURCE_OUT_Q);

        final String listType;
        final String objectType;
        final String childResourceType;
        QueueType(String listType, String objectType, String childResourceType) {
            this.listType = listType;
            this.objectType = objectType;
            this.childResourceType = childResourceType;
        }
    }

    public AS400QueueCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
        super(config, responseBuilder);
    }

    public JSONArray discoverAllDataQueueDetails() {
        return discoverAllQueueDetails(QueueType.DTA_Q);
    }

    public JSONArray discoverAllJobQueueDetails() {
        return discoverAllQueueDetails(QueueType.JOB_Q);
    }

    public JSONArray discoverAllOutputQueueDetails() {
        return discoverAllQueueDetails(QueueType.OUT_Q);
    }

    public void collectMonitoredDataQueueDetails() {
        collectMonitoredQueueDetails(QueueType.DTA_Q);
    }

    public void collectMonitoredJobQueueDetails() {
        collectMonitoredQueueDetails(QueueType.JOB_Q);
    }

    public void collectMonitoredOutputQueueDetails() {
        collectMonitoredQueueDetails(QueueType.OUT_Q);
    }

    /**
     * A failure on one queue is logged and skipped, so the others are still returned. A failure of
     * the listing itself returns an empty array.
     */
    private JSONArray discoverAllQueueDetails(QueueType type) {
        JSONArray result = new JSONArray();
        int count = 0;

        try {
            List<Map<String, String>> objects =
                    AS400ObjectUtil.listAS400Objects(as400, "*ALL", "*ALL", type.listType, logger);

            for (Map<String, String> obj : objects) {
                String queueName = obj.get(OBJ_NAME_KEY);
                String libName = obj.get(LIBRARY_KEY);
                // Both values are passed to the attribute calls, so an entry lacking either is
                // dropped.
                if (Objects.isNull(queueName) || queueName.isEmpty()
                        || Objects.isNull(libName) || libName.isEmpty()) {
                    logger.warn("Skipping queue entry with null/empty name or library: {}", obj);
                    continue;
                }
                try {
                    Map<String, Object> q = fetchQueueAttributes(queueName, libName, type);
                    // Counted only after the fetch succeeds, so count matches the array length.
                    count++;
                    result.put(new JSONObject(q));
                } catch (Exception e) {
                    logger.error("Failed to collect {} attributes for {}/{}", type.objectType, libName, queueName, e);
                }
            }

            logger.trace("Discovered {} {} queues", count, type.objectType);
        } catch (Exception e) {
            logger.error("Failed to discover {} queues", type.objectType, e);
        }

        return result;
    }

    /**
     * Produces no return value; every result goes to responseBuilder. A null entry or an empty
     * name or library writes nothing, and each other monitored queue writes exactly one element.
     * An exception from getMonitoredChildResources stops the whole type.
     */
    private void collectMonitoredQueueDetails(QueueType type) {
        try {
            JSONObject monQueues = getMonitoredChildResources(type.childResourceType);
            if (monQueues.isEmpty()) {
                return;
            }

            for (String key : monQueues.keySet()) {
                JSONObject monQueue = monQueues.optJSONObject(key);
                if (monQueue == null) {
                    continue;
                }

                // Monitored entries carry the name under QUEUENAME, not the OBJECTNAME key used by
                // listing; CHILD_KEY ties the response element to its config entry.
                String queueName = monQueue.optString("QUEUENAME", "");
                String libName = monQueue.optString(LIBRARY_KEY, "");
                String ifspath = monQueue.optString("IFSPATH", "");
                String childKey = monQueue.optString("CHILD_KEY", "");

                if (queueName.isEmpty() || libName.isEmpty()) {
                    continue;
                }

                try {
                    // A missing queue is reported as status 0 with the not-found code, unlike
                    // other failures, which go through resolveErrorCode below.
                    if (!AS400ObjectUtil.isObjectExists(as400, queueName, libName, type.objectType)) {
                        responseBuilder.addChildElement(type.childResourceType)
                                .setChildKey(childKey)
                                .addAttribute(STATUS, 0)
                                .addAttribute("error_code", AS400Constants.AS400_OBJECT_NOT_FOUND)
                                .addAttribute("IFSPATH", ifspath);
                        continue;
                    }

                    // computeLastChanged must run before CHANGE_DATE is removed, because it reads
                    // that key.
                    Map<String, Object> q = fetchQueueAttributes(queueName, libName, type);

                    // Derive metrics only for DTAQ
                    if (type == QueueType.DTA_Q) {
                        computeDataQueueUtilization(q);
                    }

                    // Normalise LAST_CHANGED
                    long lastChanged = computeLastChanged(q);
                    // On -1 nothing is written here, so any LAST_CHANGED value the fetched
                    // attributes already hold stays in the map.
                    if (lastChanged != -1L) {
                        q.put("LAST_CHANGED", lastChanged);
                    }

                    // Remove raw CHANGE_DATE field
                    q.remove("CHANGE_DATE");

                    // Put after the fetched attributes, so it overwrites any status key they held.
                    q.put(STATUS, 1);
                    responseBuilder.addChildElement(type.childResourceType)
                            .setChildKey(childKey)
                            .addAttributes(q);

                } catch (Exception ex) {
                    // Catches failures from both the existence check and the attribute fetch, so
                    // the queue still gets a status 0 element carrying its IFSPATH.
                    responseBuilder.addChildElement(type.childResourceType)
                            .setChildKey(childKey)
                            .addAttribute(STATUS, 0)
                            .addAttribute("error_code", AS400Util.resolveErrorCode(ex))
                            .addAttribute("IFSPATH", ifspath);
                    logger.error("Failed to collect {} — queue={}/{}", type.objectType, libName, queueName, ex);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to collect monitored " + type.objectType + " details", e);
        }
    }

    /**
     * Merges the queue-type specific attributes with the generic object attributes.
     *
     * <p>The object attributes are added last, so they overwrite
     * queue-specific values for conflicting keys.</p>
     */
    private Map<String, Object> fetchQueueAttributes(String queueName, String libName, QueueType type) {
        // A fresh map per call, so each queue's values never mix with another's.
        Map<String, Object> q = new HashMap<>();
        switch (type) {
            case DTA_Q -> q.putAll(AS400QueueUtil.getDataQueueAttributes(as400, queueName, libName, logger));
            case JOB_Q -> q.putAll(AS400QueueUtil.getJobQueueAttributes(as400, queueName, libName, logger));
            case OUT_Q -> q.putAll(AS400QueueUtil.getOutQueueAttributes(as400, queueName, libName, logger));
        }
        q.putAll(AS400ObjectUtil.getAs400ObjectAttributes(as400, queueName, libName, type.objectType, logger));
        return q;
    }

    /**
     * Computes CURRENT_ENTRIES_PER and ENTRIES_ALLOCATED_UTIL for Data Queues.
     *
     * <p>
     * CURRENT_ENTRIES_PER — current entries / max entries × 100.
     * </p>
     *
     * <p>
     * ENTRIES_ALLOCATED_UTIL — current entries / entries allocated × 100.
     * </p>
     *
     * <p>
     * Each value is skipped if its denominator is not positive.
     * </p>
     */
    private void computeDataQueueUtilization(Map<String, Object> q) {

        // For example, MESSAGES 30 and MAX_ENTRIES 200 give (3000 + 100) / 200 = 15.
        // ENTRIES_ALLOCATED 16 gives (3000 + 8) / 16 = 188, clamped to 100.
        long curEntries = AS400Util.toLong(q.get("MESSAGES"));
        long maxEntries = AS400Util.toLong(q.get("MAX_ENTRIES"));
        long entriesAllocated = AS400Util.toLong(q.get("ENTRIES_ALLOCATED"));

        if (maxEntries > 0) {
            q.put("CURRENT_ENTRIES_PER",
                    roundedClampedPercent(curEntries, maxEntries));
        }

        if (entriesAllocated > 0) {
            q.put("ENTRIES_ALLOCATED_UTIL",
                    roundedClampedPercent(curEntries, entriesAllocated));
        }
    }

    /**
     * Computes a rounded percentage clamped to [0, 100].
     *
     * <p>Uses integer arithmetic ({@code (numerator * 100 + halfDivisor) / divisor})
     * for half-up rounding.</p>
     *
     * @param numerator numerator value
     * @param divisor   denominator value (must be > 0)
     * @return rounded percentage clamped to [0, 100]
     */
    private static long roundedClampedPercent(long numerator, long divisor) {
        // Adding half the divisor before the integer division rounds half up. For example, 1 of 3
        // gives (100 + 1) / 3 = 33, and 2 of 3 gives (200 + 1) / 3 = 67. A negative numerator
        // gives a negative result, which is clamped to 0.
        long pct = (numerator * 100L + divisor / 2L) / divisor;
        return pct < 0L ? 0L : Math.min(pct, 100L);
    }

    /**
     * Normalises the LAST_CHANGED attribute.
     *
     * <ul>
     *   <li>CHANGE_DATE absent from q map  → -1</li>
     *   <li>Unexpected type                → -1</li>
     *   <li>Non-positive time              → -1</li>
     *   <li>Date or Calendar               → minutes elapsed since the change, by server time</li>
     * </ul>
     *
     * @param q attribute map containing optional CHANGE_DATE
     * @return normalised LAST_CHANGED value in minutes, or -1 if unavailable
     */
    private long computeLastChanged(Map<String, Object> q) {
        Object raw = q.get("CHANGE_DATE");

        if (raw == null) {
            return -1L;
        }

        long changeMillis;

        // Only Date and Calendar are handled; any other type, such as a string date, falls through
        // to -1.
        if (raw instanceof Date date) {
            changeMillis = date.getTime();
        } else if (raw instanceof Calendar cal) {
            changeMillis = cal.getTimeInMillis();
        } else {
            logger.trace("computeLastChanged: unexpected CHANGE_DATE type "
                    + raw.getClass().getName());
            return -1L;
        }

        if (changeMillis <= 0L) {
            return -1L;
        }

        // Minutes are truncated toward zero: a change 150,000 ms before server time gives 150000 /
        // 60000 = 2. A change time after server time gives zero or a negative number, which is not
        // clamped here.
        return (config.getServerTimeMillis() - changeMillis) / 60_000L;
    }
}
