// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutExDiskUnit data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutExDiskUnit {
    List<Integer> fileKey;

    public List<Integer> getFileKey() { if (fileKey == null) fileKey = new ArrayList<Integer>(); return fileKey; }
}
