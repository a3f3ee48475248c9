// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutDiskLayout data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutDiskLayout {
    List<String> diskFile;

    public List<String> getDiskFile() { if (diskFile == null) diskFile = new ArrayList<String>(); return diskFile; }
}
