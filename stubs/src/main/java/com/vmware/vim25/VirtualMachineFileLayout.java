// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayout data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayout {
    List<String> logFile;
    List<VirtualMachineFileLayoutDiskLayout> disk;
    List<VirtualMachineFileLayoutSnapshotLayout> snapshot;
    String swapFile;

    public List<String> getLogFile() { if (logFile == null) logFile = new ArrayList<String>(); return logFile; }
    public List<VirtualMachineFileLayoutDiskLayout> getDisk() { if (disk == null) disk = new ArrayList<VirtualMachineFileLayoutDiskLayout>(); return disk; }
    public List<VirtualMachineFileLayoutSnapshotLayout> getSnapshot() { if (snapshot == null) snapshot = new ArrayList<VirtualMachineFileLayoutSnapshotLayout>(); return snapshot; }
    public String getSwapFile() { return swapFile; }
}
