// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineToolsRunningStatus enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum VirtualMachineToolsRunningStatus {
    GUEST_TOOLS_NOT_RUNNING("guestToolsNotRunning"), GUEST_TOOLS_RUNNING("guestToolsRunning"), GUEST_TOOLS_EXECUTING_SCRIPTS("guestToolsExecutingScripts");

    private final String value;

    VirtualMachineToolsRunningStatus(String value) { this.value = value; }

    public String value() { return value; }
}
