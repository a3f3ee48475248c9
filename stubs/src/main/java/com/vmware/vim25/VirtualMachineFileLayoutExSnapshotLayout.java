// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutExSnapshotLayout data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutExSnapshotLayout {
    ManagedObjectReference key;
    List<VirtualMachineFileLayoutExDiskLayout> disk;

    public ManagedObjectReference getKey() { return key; }
    public List<VirtualMachineFileLayoutExDiskLayout> getDisk() { if (disk == null) disk = new ArrayList<VirtualMachineFileLayoutExDiskLayout>(); return disk; }
}
