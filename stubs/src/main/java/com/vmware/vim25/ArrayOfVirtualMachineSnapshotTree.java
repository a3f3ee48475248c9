// Stands in for the vSphere web-services bindings (vim25): the ArrayOfVirtualMachineSnapshotTree data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineSnapshotTree {
    List<VirtualMachineSnapshotTree> virtualMachineSnapshotTree;

    public List<VirtualMachineSnapshotTree> getVirtualMachineSnapshotTree() { if (virtualMachineSnapshotTree == null) virtualMachineSnapshotTree = new ArrayList<VirtualMachineSnapshotTree>(); return virtualMachineSnapshotTree; }
}
