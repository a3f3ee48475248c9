// Stands in for the vSphere web-services bindings (vim25): the ArrayOfVirtualMachineUsageOnDatastore data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineUsageOnDatastore {
    List<VirtualMachineUsageOnDatastore> virtualMachineUsageOnDatastore;

    public List<VirtualMachineUsageOnDatastore> getVirtualMachineUsageOnDatastore() { if (virtualMachineUsageOnDatastore == null) virtualMachineUsageOnDatastore = new ArrayList<VirtualMachineUsageOnDatastore>(); return virtualMachineUsageOnDatastore; }
}
