/*
 * Renders one storage pod's metrics as plain text. The pod-level values come first as key=value
 * lines. They are followed, when the pod has datastores, by a table with one row per datastore,
 * separated by tab-and-pipe and bracketed by start and end marker lines. The formatter keeps the
 * metrics object it was built with and reads it again on every format() call, so repeated calls
 * show the object's current values.
 */
package com.calvodex.eum.vmware.datastorecluster.datacollection;

import java.util.List;

public class StoragePodMetricsFormatter {

    private static final String LINE_SEPARATOR = "\n";
    private static final String DATASTORE_TABLE_START = "<--table DatastoreMetrics starts-->\n";
    private static final String DATASTORE_TABLE_END = "<--table DatastoreMetrics ends-->\n";
    /**
     * Column order here must stay in step with the append order in the row loop below, because
     * rows carry no column names.
     */
    private static final String DATASTORE_HEADER =
            "Name\t|Capacity\t|FreeSpace\t|UsedSpace\t|PercentUsed\t|PercentFree\t|VMCount\t" +
            "|ReadIOPS\t|WriteIOPS\t|ReadLatency\t|WriteLatency\n";

    private final VMwareStoragePodMetrics podMetrics;

    public StoragePodMetricsFormatter(VMwareStoragePodMetrics podMetrics) {
        this.podMetrics = podMetrics;
    }

    public String format() {
        StringBuilder sb = new StringBuilder();

        // Pod scalars
        appendKV(sb, "name", podMetrics.getName());
        appendKV(sb, "capacity", String.valueOf(podMetrics.getCapacity()));
        appendKV(sb, "freespace", String.valueOf(podMetrics.getFreeSpace()));
        appendKV(sb, "usedspace", String.valueOf(podMetrics.getUsedSpace()));
        // "%.2f" rounds to two decimals and always prints both, e.g. 42.5 becomes "42.50"; with no
        // Locale argument the default locale picks the decimal separator.
        appendKV(sb, "percentused", String.format("%.2f", podMetrics.getPercentUsed()));
        appendKV(sb, "percentfree", String.format("%.2f", podMetrics.getPercentFree()));
        appendKV(sb, "sdrsenabled", String.valueOf(podMetrics.isSdrsEnabled()));
        appendKV(sb, "dscount", String.valueOf(podMetrics.getDsCount()));
        appendKV(sb, "vmcount", String.valueOf(podMetrics.getVmCount()));
        appendKV(sb, "readlatency", String.format("%.2f", podMetrics.getReadLatency()));
        appendKV(sb, "writelatency", String.format("%.2f", podMetrics.getWriteLatency()));
        appendKV(sb, "readiops", String.format("%.2f", podMetrics.getReadIOPS()));
        appendKV(sb, "writeiops", String.format("%.2f", podMetrics.getWriteIOPS()));

        // Datastore table
        List<VMwareDataStoreMetrics> dsList = podMetrics.getDataStoreMetricsList();
        // A null or empty list leaves out the whole table, markers and header included, so the
        // output then holds only the key=value lines.
        if (dsList != null && !dsList.isEmpty()) {
            sb.append(DATASTORE_TABLE_START);
            sb.append(DATASTORE_HEADER);
            for (VMwareDataStoreMetrics ds : dsList) {
                // Each cell is followed by "\t|" except the last, which is followed directly by
                // the newline; integer fields are appended as-is and decimal fields are formatted
                // to two places.
                sb.append(ds.getName()).append("\t|")
                  .append(ds.getCapacity()).append("\t|")
                  .append(ds.getFreeSpace()).append("\t|")
                  .append(ds.getUsedSpace()).append("\t|")
                  .append(String.format("%.2f", ds.getPercentUsed())).append("\t|")
                  .append(String.format("%.2f", ds.getPercentFree())).append("\t|")
                  .append(ds.getVmCount()).append("\t|")
                  .append(String.format("%.2f", ds.getReadIOPS())).append("\t|")
                  .append(String.format("%.2f", ds.getWriteIOPS())).append("\t|")
                  .append(String.format("%.2f", ds.getReadLatency())).append("\t|")
                  .append(String.format("%.2f", ds.getWriteLatency()))
                  .append(LINE_SEPARATOR);
            }
            sb.append(DATASTORE_TABLE_END);
        }

        return sb.toString();
    }

    /**
     * A null value is written as an empty string, so a missing pod name produces the line "name="
     * and the key is never dropped.
     */
    private void appendKV(StringBuilder sb, String key, String value) {
        sb.append(key).append('=').append(value == null ? "" : value).append(LINE_SEPARATOR);
    }

}
