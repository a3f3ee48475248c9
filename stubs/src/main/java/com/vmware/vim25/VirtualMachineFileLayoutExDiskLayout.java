// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutExDiskLayout data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutExDiskLayout {
    List<VirtualMachineFileLayoutExDiskUnit> chain;

    public List<VirtualMachineFileLayoutExDiskUnit> getChain() { if (chain == null) chain = new ArrayList<VirtualMachineFileLayoutExDiskUnit>(); return chain; }
}
