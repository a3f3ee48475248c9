// Stands in for the vSphere web-services bindings (vim25): the HostScsiDiskPartition data object.
package com.vmware.vim25;

public class HostScsiDiskPartition {
    String diskName;
    int partition;

    public String getDiskName() { return diskName; }
    public int getPartition() { return partition; }
}
