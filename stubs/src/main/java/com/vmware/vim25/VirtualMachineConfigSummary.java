// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineConfigSummary data object.
package com.vmware.vim25;

public class VirtualMachineConfigSummary {
    String name;
    String uuid;
    String guestFullName;

    public String getName() { return name; }
    public String getUuid() { return uuid; }
    public String getGuestFullName() { return guestFullName; }
}
