package com.calvodex.eum.vservers.datastore.datacollection;

/**
 * One disk partition (LUN extent) that backs a VMFS datastore.
 */
public class DatastoreLUNMetrics {

    private String lunName;
    private int partitionNumber;

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public int getPartitionNumber() {
        return partitionNumber;
    }

    public void setPartitionNumber(int partitionNumber) {
        this.partitionNumber = partitionNumber;
    }
}
