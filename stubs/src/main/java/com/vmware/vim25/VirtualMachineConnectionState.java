// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineConnectionState enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum VirtualMachineConnectionState {
    CONNECTED("connected"), DISCONNECTED("disconnected"), ORPHANED("orphaned"), INACCESSIBLE("inaccessible"), INVALID("invalid");

    private final String value;

    VirtualMachineConnectionState(String value) { this.value = value; }

    public String value() { return value; }
}
