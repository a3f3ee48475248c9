/*
 * Turns one datastore's collected metrics into a line-oriented text report. Header lines (monitor
 * id, location id, collection time, type) come from the config object. Then comes either an error
 * block or the full metric set. The full set holds scalar key=value properties, then tab-pipe
 * tables for LUNs, snapshots and child virtual machines, each framed by start and end marker lines
 * and led by a header row, then one snapshots child row and aggregated space figures. Callers
 * build the formatter with a metrics object and a config and then call format. Besides returning
 * text, format writes the computed other-space value back into the metrics object.
 */
package com.calvodex.eum.vmware.datastore;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreLUNMetrics;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;
import com.calvodex.eum.vservers.util.MathUtil;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DatastoreSDKMetricFormatter {

    // Config Fields
    private static final String DSTORE_VM_CREDENTAIL_FORMAT ="Name\t|readrate\t|writerate\t|readlatency\t|writelatency\t|readrequests\t|writerequests\t|snapshotspace\t|snapshotcount\t|logfileDetails\t|logfilespace\t|swapfilespace\t|host_name\t|port\t|ct\t|uuid\t|SpaceOccupied\t|ResourceName\t|childResource\t|mid\t|DisplayName\t|MonitorVMS\t|connectionstate\t|SpaceAlloted\t|SpaceAvailable\n";


    // Date format used for the refresh time in the output
    private static final  DateFormat ISO_8601_DATE_TIME  =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    static{
        // SimpleDateFormat would otherwise use the JVM's default zone, so pinning it to UTC makes
        // refreshtime come out the same on any host.
        ISO_8601_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Column count of the VM table header. It starts at 0 and is filled in by the static block
     * below.
     */
    static int datastoreVMCredentialLength=0;

    private static final String LINESEPERATOR = "\n";
    private static final String DSTORE_VM_CREDENTIAL_START = "<--childresource VirtualMachine  starts-->\n";
    private static final String DSTORE_VM_CREDENTIAL_END = "<--childresource VirtualMachine ends-->\n";
     static{
         // The header has 24 pipes and no trailing one, so splitting gives 25 pieces, one per
         // column; the newline stays attached to the last piece. Each VM row written in format
         // must supply these 25 columns in the same order.
         datastoreVMCredentialLength = DSTORE_VM_CREDENTAIL_FORMAT.split("\\|").length;
     }
    public static final String DATASTORE_CHILD_RESOURCE_VIRTUALMACHINE = "VirtualMachine";
    /**
     * Gets the computed count only because static initializers run in textual order and the block
     * above runs first. Moving this declaration above that block would freeze it at 0.
     */
    public static final int DATASTORE_CHILD_RESOURCE_ATTRIBUTE_COUNT = datastoreVMCredentialLength;

    /**
     * Each table has a start marker, a header row, data rows and an end marker. Row cells are
     * joined with the tab-pipe separator and each row ends with a newline.
     */
    private static final String DSTORE_LUN_CREDENTIAL_START= "<--table LunDetails  starts-->"+LINESEPERATOR;
   private static final String DSTORE_LUN_CREDENTAIL_FORMAT="Name\t|partition"+LINESEPERATOR;
   private static final String DSTORE_LUN_CREDENTIAL_END = "<--table LunDetails ends-->"+LINESEPERATOR;

   private static final String DSTORE_SNAPSHOT_CREDENTIAL_START= "<--table SnapshotDetails  starts-->"+LINESEPERATOR;
    private static final String DSTORE_SNAPSHOT_CREDENTAIL_FORMAT="Name\t|uniqueid\t|size\t|description\t|vmname\t|vmuuid\t|created\t|age\t|parent"+LINESEPERATOR;
    private static final String DSTORE_SNAPSHOT_CREDENTIAL_END = "<--table SnapshotDetails ends-->"+LINESEPERATOR;

        /**
         * The snapshots child resource holds one summary row for the whole datastore, not one row
         * per snapshot.
         */
        private static final String DATASTORE_SNAPSHOT_MONITORING_START= "<--childresource snapshots starts-->"+LINESEPERATOR;
    private static final String DATASTORE_SNAPSHOT_MONITORING_FORMAT="Name\t|mid\t|childResource"+LINESEPERATOR;
    private static final String DATASTORE_SNAPSHOT_MONITORING_END = "<--childresource snapshots ends-->"+LINESEPERATOR;

    // Common Fields
    private static final String CREDENTIAL_SEPERATOR = "\t|";
    /**
     * Fills columns that must be present but left blank, such as mid, so that the column positions
     * still line up with the header.
     */
    private static final String EMPTY_STRING = "";

    private DatastoreSDKMetrics dataStoreMetric;
    private DatastoreDCConfig configInstance;

    private static final String DATASTORE="DATASTORE";
    /**
     * Only stores references; nothing is computed until format runs, and format also mutates
     * dataStoreMetric.
     */
    public DatastoreSDKMetricFormatter(DatastoreSDKMetrics dataStoreMetric,DatastoreDCConfig configInstance) {
        this.dataStoreMetric = dataStoreMetric;
        this.configInstance=configInstance;
    }

    /**
     * isDiscovery only adds a discovery=true line. The error checks run in order: inaccessible,
     * then not-exists error code, then zero data availability. So an inaccessible datastore
     * reports INACCESSIBLE_DATASTORE even when its error code is VMWARE_NOTEXISTS.
     */
    public String format(boolean isDiscovery){

        StringBuilder toReturn = new StringBuilder();
        //discovered entity
        toReturn.append("mid=").append(configInstance.getMonitorId()).append(LINESEPERATOR);
        toReturn.append("locid=").append(configInstance.getLocationId()).append(LINESEPERATOR);
        toReturn.append("ct=").append(configInstance.getCollectionTime()).append(LINESEPERATOR);
        toReturn.append("mt=").append(DATASTORE).append(LINESEPERATOR);

        if(isDiscovery) {
            toReturn.append("discovery=true").append(LINESEPERATOR);
        }

        // Each error branch writes an error code plus availability=0 and script_availability=0,
        // and writes no metrics or tables.
        if(!dataStoreMetric.isDatastoreAccessiable()){
            toReturn.append("error_code=").append(Constants.INACCESSIBLE_DATASTORE).append(LINESEPERATOR);
            toReturn.append("availability=").append(0).append(LINESEPERATOR);
            toReturn.append("script_availability=").append(0).append(LINESEPERATOR);
        } else if (dataStoreMetric.getErrorCode()== Constants.VMWARE_NOTEXISTS) {
            toReturn.append("error_code=").append(dataStoreMetric.getErrorCode()).append(LINESEPERATOR);
            toReturn.append("availability=").append(0).append(LINESEPERATOR);
            toReturn.append("script_availability=").append(0).append(LINESEPERATOR);
        } else if(dataStoreMetric.getDataavailability() == 0){
            toReturn.append("error_code=").append(Constants.VMWARE_EXCEPTION_OCCURED).append(LINESEPERATOR);
            toReturn.append("availability=").append(0).append(LINESEPERATOR);
            toReturn.append("script_availability=").append(0).append(LINESEPERATOR);
        } else {
        //Datastore Core Monitor
            toReturn.append("NAME=").append(dataStoreMetric.getName()).append(LINESEPERATOR);
            // Space figures are rounded to two decimals, while the boolean capability flags below
            // are printed as true or false.
            toReturn.append("Free=").append(MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getFreeSpace())).append(LINESEPERATOR);
            toReturn.append("FreePercentage=").append(MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getFreespacePercentage())).append(LINESEPERATOR);
            toReturn.append("Capacity=").append(MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getCapacity())).append(LINESEPERATOR);
            toReturn.append("Type=").append(dataStoreMetric.getType()).append(LINESEPERATOR);
            toReturn.append("UUID=").append(dataStoreMetric.getDsUUID()).append(LINESEPERATOR);
            toReturn.append("availability=").append(1).append(LINESEPERATOR);
            toReturn.append("DATASTORE_SNAPSHOT_UPDATED=").append(dataStoreMetric.isSnapshotsUpdated()).append(LINESEPERATOR);
            toReturn.append("DATASTORE_BROWSE_PRIVILEGE=").append(dataStoreMetric.isDatastoreBrowsePrivilege()).append(LINESEPERATOR);
            toReturn.append("in_maintenance_mode=").append(dataStoreMetric.isMaintenanceMode()).append(LINESEPERATOR);
            toReturn.append("DHSUPPORT=").append(dataStoreMetric.isDhsupport()).append(LINESEPERATOR);
            toReturn.append("NSSSUPPORT=").append(dataStoreMetric.isNsssupport()).append(LINESEPERATOR);
            toReturn.append("THINPROVISIONING=").append(dataStoreMetric.isThinprovisioning()).append(LINESEPERATOR);
            toReturn.append("IORMSUPPORT=").append(dataStoreMetric.isIormsupport()).append(LINESEPERATOR);
            toReturn.append("RDMSUPPORT=").append(dataStoreMetric.isRdmsupport()).append(LINESEPERATOR);

            // A null tag list leaves out the tags line; an empty list still writes a bare "tags="
            // line, because joining nothing gives an empty string.
            if(dataStoreMetric.getTags()!=null){
                toReturn.append("tags=");
                toReturn.append(String.join(",",dataStoreMetric.getTags()));
                toReturn.append(LINESEPERATOR);
            }

            // String.valueOf prints the mapper's toString, or the literal text null when the
            // mapper is absent.
            toReturn.append("snapshotParentChildMapper=").append(String.valueOf(dataStoreMetric.getSnapshotsChildParentMapper())).append(LINESEPERATOR);
            //TABLE format for LUN
            toReturn.append(DSTORE_LUN_CREDENTIAL_START);
            toReturn.append(DSTORE_LUN_CREDENTAIL_FORMAT);

            // The LUN, snapshot and VM lists are iterated directly, so each getter must return a
            // non-null list when this branch runs. LUN rows have two cells: name and partition
            // number.
            for (DatastoreLUNMetrics lunDetails : dataStoreMetric.getDatastoreLUNMetrics()) {
                toReturn.append(lunDetails.getLunName()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(lunDetails.getPartitionNumber()).append(LINESEPERATOR);
            }
            toReturn.append(DSTORE_LUN_CREDENTIAL_END);
                       //TABLE format for snapshotDetails
            toReturn.append(DSTORE_SNAPSHOT_CREDENTIAL_START);
            toReturn.append(DSTORE_SNAPSHOT_CREDENTAIL_FORMAT);

            // Nine cells per snapshot, in the order of the snapshot header. The last cell (parent)
            // ends with a newline instead of a separator.
            for(DatastoreSnapshotMetrics snapshotDetails :dataStoreMetric.getDatastoreSnapshotMetrics()){
                toReturn.append(snapshotDetails.getSnapshotName()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getSnapshotId()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getSnapshotSize()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getSnapshotDescription()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getConnectedVMName()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getConnectedVMUUID()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getCreatedTime()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getAge()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(snapshotDetails.getParentSnapshotMOR()).append(LINESEPERATOR);
            }
            toReturn.append(DSTORE_SNAPSHOT_CREDENTIAL_END);

            // Child resource VM format
            toReturn.append(DSTORE_VM_CREDENTIAL_START);
            toReturn.append(DSTORE_VM_CREDENTAIL_FORMAT);
            // Writes one row per VM. Adding or reordering a cell here must be matched in
            // DSTORE_VM_CREDENTAIL_FORMAT, or every later column shifts.
            for (DatastoreSDKVirtualMachineMetrics virtualMachine : dataStoreMetric.getDatastoreVMMetrics()) {

                toReturn.append(virtualMachine.getVmName()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getReadRate()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getWriteRate()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getReadLatency()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getWriteLatency()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getReadRequestsPerSecond()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getWriteRequestsPerSecond()).append(CREDENTIAL_SEPERATOR);

                toReturn.append(virtualMachine.getSnapshotSpace()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getSnapshotCount()).append(CREDENTIAL_SEPERATOR);
				toReturn.append(virtualMachine.getLogfileDetails()).append(CREDENTIAL_SEPERATOR);
				toReturn.append(virtualMachine.getLogFileSpace()).append(CREDENTIAL_SEPERATOR);
				toReturn.append(virtualMachine.getSwapFileSpace()).append(CREDENTIAL_SEPERATOR);

                toReturn.append(virtualMachine.getEsxHostAddress()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getPort()).append(CREDENTIAL_SEPERATOR);
                // The ct cell uses the config's collection time, the same value on every row, not
                // a per-VM time.
                toReturn.append(configInstance.getCollectionTime()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getUuid()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getSpaceOccupied()).append(CREDENTIAL_SEPERATOR);
                // The UUID is written a second time here for the ResourceName column.
                toReturn.append(virtualMachine.getUuid()).append(CREDENTIAL_SEPERATOR);
                // childResource is always true; the blank cell that follows is mid.
                toReturn.append("true").append(CREDENTIAL_SEPERATOR);
                toReturn.append(EMPTY_STRING).append(CREDENTIAL_SEPERATOR);
                // DisplayName repeats the VM name, and MonitorVMS is always true.
                toReturn.append(virtualMachine.getVmName()).append(CREDENTIAL_SEPERATOR);
                toReturn.append("true").append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getConnectionState()).append(CREDENTIAL_SEPERATOR);
                toReturn.append(virtualMachine.getSpaceAlloted()).append(CREDENTIAL_SEPERATOR);
                // The last cell gets no separator; the newline below ends the row.
                toReturn.append(virtualMachine.getSpaceAvailable());

                toReturn.append(LINESEPERATOR);
            }

            toReturn.append(DSTORE_VM_CREDENTIAL_END);

            // Child resource snapshot format
            toReturn.append(DATASTORE_SNAPSHOT_MONITORING_START);
            toReturn.append(DATASTORE_SNAPSHOT_MONITORING_FORMAT);

            // The single row is named after the datastore, for example "ds1_Snapshots", with an
            // empty mid and childResource true.
            toReturn.append(dataStoreMetric.getName() + "_Snapshots").append(CREDENTIAL_SEPERATOR);
            toReturn.append(EMPTY_STRING).append(CREDENTIAL_SEPERATOR);
            toReturn.append("true");
            toReturn.append(LINESEPERATOR);


            toReturn.append(DATASTORE_SNAPSHOT_MONITORING_END);

            // Refresh time is optional and is read as epoch milliseconds; for example, 0 becomes
            // 1970-01-01T00:00:00.000+0000.
            if(dataStoreMetric.getRefreshTime()!=null){
                toReturn.append("refreshtime=").append(ISO_8601_DATE_TIME.format(new Date(dataStoreMetric.getRefreshTime())));
                toReturn.append(LINESEPERATOR);
            }

            // vmcount is simply the number of VM rows written above.
            toReturn.append("vmcount=").append(dataStoreMetric.getDatastoreVMMetrics().size()).append(LINESEPERATOR);
            // Space not explained by free space or VM space: capacity 100, free 30 and VM space 50
            // give 20. If VM space were 80 the result would be -10, which is clamped to 0.
            double datastoreOtherSpace = dataStoreMetric.getCapacity() - dataStoreMetric.getFreeSpace() - dataStoreMetric.getDatastoreVMSpace();
            datastoreOtherSpace = datastoreOtherSpace>0L ? datastoreOtherSpace : 0L;
            // Written back before the otherspace line below, which reads the value through the
            // getter rather than from the local variable.
            dataStoreMetric.setDatastoreOtherspace(datastoreOtherSpace);

            // These aggregates come from the metrics object, not from the tables above.
            toReturn.append("snapshotspace="+MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getDatastoreSnapshotSpace())).append(LINESEPERATOR);
            toReturn.append("swapfilespace="+MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getDatastoreSwapSpace())).append(LINESEPERATOR);
            toReturn.append("diskfilespace="+MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getDatastoreVMDiskSpace())).append(LINESEPERATOR);
            toReturn.append("othervmspace="+MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getDatastoreOtherVMSpace())).append(LINESEPERATOR);
            // otherspace is the final line and gets no trailing newline, unlike every other line
            // in the report.
            toReturn.append("otherspace="+MathUtil.roundToTwoDecimalPlaces(dataStoreMetric.getDatastoreOtherspace()));
        }
        // In the error branches the output ends after the script_availability line, which does end
        // with a newline.
        return toReturn.toString();
    }


}
