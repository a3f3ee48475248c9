// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineRuntimeInfo data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualMachineRuntimeInfo {
    VirtualMachineConnectionState connectionState;
    VirtualMachinePowerState powerState;
    XMLGregorianCalendar bootTime;

    public VirtualMachineConnectionState getConnectionState() { return connectionState; }
    public VirtualMachinePowerState getPowerState() { return powerState; }
    public XMLGregorianCalendar getBootTime() { return bootTime; }
}
