// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutEx data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutEx {
    List<VirtualMachineFileLayoutExFileInfo> file;
    List<VirtualMachineFileLayoutExSnapshotLayout> snapshot;

    public List<VirtualMachineFileLayoutExFileInfo> getFile() { if (file == null) file = new ArrayList<VirtualMachineFileLayoutExFileInfo>(); return file; }
    public List<VirtualMachineFileLayoutExSnapshotLayout> getSnapshot() { if (snapshot == null) snapshot = new ArrayList<VirtualMachineFileLayoutExSnapshotLayout>(); return snapshot; }
}
