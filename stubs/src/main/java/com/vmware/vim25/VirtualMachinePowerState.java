// Stands in for the vSphere web-services bindings (vim25): the VirtualMachinePowerState enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum VirtualMachinePowerState {
    POWERED_OFF("poweredOff"), POWERED_ON("poweredOn"), SUSPENDED("suspended");

    private final String value;

    VirtualMachinePowerState(String value) { this.value = value; }

    public String value() { return value; }
}
