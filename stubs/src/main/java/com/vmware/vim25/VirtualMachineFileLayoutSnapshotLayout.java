// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutSnapshotLayout data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutSnapshotLayout {
    ManagedObjectReference key;
    List<String> snapshotFile;

    public ManagedObjectReference getKey() { return key; }
    public List<String> getSnapshotFile() { if (snapshotFile == null) snapshotFile = new ArrayList<String>(); return snapshotFile; }
}
