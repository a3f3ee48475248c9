/*
 * Turns one SnapshotsMetrics object into the agent's line-based text output. Header lines (monitor
 * id, location, collection time, metric type) always come first. If the data is marked
 * unavailable, an error block follows and nothing else is written. Otherwise come the datastore
 * key=value lines, then a VirtualMachine table and a SnapshotDetails table. Each table sits
 * between start and end marker lines, starts with a column header row, and separates cells with
 * "\t|". Monitor id, location and collection time come from the DatastoreDCConfig given at
 * construction.
 */
package com.calvodex.eum.vmware.snapshots;

import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SnapshotsMetricsFormatter {

    /**
     * Each cell is followed by "\t|" except the last cell of a row, which is followed by a
     * newline.
     */
    private static final String LINESEPERATOR = "\n", CREDENTIAL_SEPERATOR = "\t|", EMPTY_STRING = "";
    private static final String SNAPSHOTS_VM_CREDENTIAL_START = "<--childresource VirtualMachine  starts-->\n";
    /**
     * Has twelve columns, and the row builder must append values in exactly this order.
     * ResourceName receives the UUID a second time, childResource always gets "true", mid is left
     * empty, and DisplayName repeats the VM name.
     */
    private static final String SNAPSHOTS_VM_CREDENTAIL_FORMAT = "Name\t|current_snapshot_id\t|snapshotspace\t|snapshotcount\t|host_name\t|port\t|ct\t|uuid\t|ResourceName\t|childResource\t|mid\t|DisplayName\n";
    private static final String SNAPSHOTS_VM_CREDENTIAL_END = "<--childresource VirtualMachine ends-->\n";
    private static final String SNAPSHOT_CREDENTIAL_START = "<--table SnapshotDetails  starts-->\n";
    /**
     * Has nine columns that match the append order in updateIndividualSnapshotInformation one for
     * one.
     */
    private static final String SNAPSHOT_CREDENTAIL_FORMAT = "Name\t|uniqueid\t|size\t|description\t|vmname\t|vmuuid\t|created\t|age\t|parent\n";
    private static final String SNAPSHOT_CREDENTIAL_END = "<--table SnapshotDetails ends-->\n";
    private static final String DATASTORE_SNAPSHOTS = "DATASTORE_SNAPSHOTS";

    private DatastoreDCConfig configInstance;
    private SnapshotsMetrics snapshotMetrics;

    /**
     * Package-private, so only code in this package can create a formatter. Both arguments are
     * stored as given and read later when format is called.
     */
    SnapshotsMetricsFormatter(SnapshotsMetrics snapshotMetrics, final DatastoreDCConfig configInstance) {
        this.configInstance = configInstance;
        this.snapshotMetrics = snapshotMetrics;
    }

    /**
     * Writes milliseconds and a numeric zone offset. Because the time zone is fixed to UTC below,
     * the offset is always written as +0000.
     */
    private static final DateFormat ISO_8601_DATE_TIME = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");


    static {
        // Setting UTC once, in a static block, makes refreshtime independent of the host's default
        // time zone.
        ISO_8601_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Sections are appended to one builder in a fixed order. The header is always written, and the
     * unavailable check returns early so that no tables follow an error block.
     */
    public String format(boolean isDiscovery) {

        final StringBuilder toReturn = new StringBuilder();
        updateBasicMetrics(toReturn , isDiscovery);
        // In the unavailable case the output is only the header lines followed by error_code,
        // availability=0 and script_availability=0.
        if(!snapshotMetrics.isDataAvailabilty()){
            toReturn.append("error_code=").append(10005).append(LINESEPERATOR);
            toReturn.append("availability=").append(0).append(LINESEPERATOR);
            toReturn.append("script_availability=").append(0).append(LINESEPERATOR);
            return toReturn.toString();
        }
        updateDatastoreandOverAllSnapshotInformation(toReturn);
        updateVirtualMachineRelatedSnapshotInformation(toReturn);
        updateIndividualSnapshotInformation(toReturn);
        return toReturn.toString();
    }

    private void updateIndividualSnapshotInformation(StringBuilder toReturn) {
        toReturn.append(SNAPSHOT_CREDENTIAL_START);
        toReturn.append(SNAPSHOT_CREDENTAIL_FORMAT);
        // Writes one row per entry. An empty list still produces the start marker, the column
        // header and the end marker.
        for (IndividualSnapshotMetrics snapshotDetails : snapshotMetrics
                .getIndividualSnapshotDetails()) {
            toReturn.append(snapshotDetails.getSnapshotName())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getMorId())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getSnapshotSize())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getSnapshotDescription())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getConnectedVM())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getConnectedVMUUID())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getCreatedTime())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getAge())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(snapshotDetails.getParentMorId())
                    .append(LINESEPERATOR);
        }
        toReturn.append(SNAPSHOT_CREDENTIAL_END);
    }

    private void updateVirtualMachineRelatedSnapshotInformation(StringBuilder toReturn) {
        toReturn.append(SNAPSHOTS_VM_CREDENTIAL_START);
        toReturn.append(SNAPSHOTS_VM_CREDENTAIL_FORMAT);
        // The collection time from the config is repeated in every row rather than taken from the
        // VM.
        for (SnapshotVMMetrics virtualMachine : snapshotMetrics.getVmSnapshotDetails()) {
            toReturn.append(virtualMachine.getVmName())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getCurrentSnapshot())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getSnapshotSpace())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getSnapshotCount())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getEsxHostAddress())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getPort())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(configInstance.getCollectionTime())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getUuid())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getUuid())
                    .append(CREDENTIAL_SEPERATOR)
                    .append(true)
                    .append(CREDENTIAL_SEPERATOR)
                    .append(EMPTY_STRING)
                    .append(CREDENTIAL_SEPERATOR)
                    .append(virtualMachine.getVmName())
                    .append(LINESEPERATOR);

        }
        toReturn.append(SNAPSHOTS_VM_CREDENTIAL_END);
    }

    private void updateDatastoreandOverAllSnapshotInformation(StringBuilder toReturn) {
        toReturn.append("ds_name=").append(snapshotMetrics.getDatastoreName()).append(LINESEPERATOR);
        toReturn.append("availability=").append(1).append(LINESEPERATOR);
        toReturn.append("ds_freespace=").append(snapshotMetrics.getDatastoreFreespace()).append(LINESEPERATOR);
        toReturn.append("ds_capacity=").append(snapshotMetrics.getDatastoreCapacity()).append(LINESEPERATOR);
        toReturn.append("snapshot_count=").append(snapshotMetrics.getSnapshotCount()).append(LINESEPERATOR);
        toReturn.append("snapshot_size=").append(snapshotMetrics.getSnapshotsSize()).append(LINESEPERATOR);
        // share of the used datastore space taken by snapshots
        double snapshotPercentage = (snapshotMetrics.getSnapshotsSize() * 100/(snapshotMetrics.getDatastoreCapacity() - snapshotMetrics.getDatastoreFreespace()));
        toReturn.append("snapshot_percentage=").append(snapshotPercentage)
                .append(LINESEPERATOR);
        // The merged map is written on a single line as compact JSON, for example {"c":"p"}.
        toReturn.append("snapshot_child_parent_mapper=").append(snapshotMetrics.getSnapshotsChildParentMapper().toString())
                .append(LINESEPERATOR);
        if(snapshotMetrics.getRefreshTime() !=null){
            toReturn.append("refreshtime=");
            Date date = new Date();
            // The refresh time is treated as milliseconds since the epoch, because that is what
            // Date.setTime expects.
            date.setTime(snapshotMetrics.getRefreshTime());
            toReturn.append(ISO_8601_DATE_TIME.format(date)).append(LINESEPERATOR);
        }
    }

    /**
     * Runs before the availability check, so even error output identifies the monitor, location
     * and collection time.
     */
    private void updateBasicMetrics(StringBuilder toReturn, boolean isDiscovery) {
        toReturn.append("mid=").append(configInstance.getMonitorId()).append(LINESEPERATOR);
        toReturn.append("locid=").append(configInstance.getLocationId()).append(LINESEPERATOR);
        toReturn.append("ct=").append(String.valueOf(configInstance.getCollectionTime())).append(LINESEPERATOR);
        toReturn.append("mt=").append(DATASTORE_SNAPSHOTS).append(LINESEPERATOR);
        // The discovery line is written only when discovery is true. There is no discovery=false
        // line.
        if (isDiscovery) {
            toReturn.append("discovery=true").append(LINESEPERATOR);
        }
    }

}
