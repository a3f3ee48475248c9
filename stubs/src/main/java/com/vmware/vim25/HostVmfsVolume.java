// Stands in for the vSphere web-services bindings (vim25): the HostVmfsVolume data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostVmfsVolume {
    List<HostScsiDiskPartition> extent;

    public List<HostScsiDiskPartition> getExtent() { if (extent == null) extent = new ArrayList<HostScsiDiskPartition>(); return extent; }
}
