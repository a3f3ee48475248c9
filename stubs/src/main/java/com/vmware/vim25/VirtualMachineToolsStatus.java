// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineToolsStatus enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum VirtualMachineToolsStatus {
    TOOLS_NOT_INSTALLED("toolsNotInstalled"), TOOLS_NOT_RUNNING("toolsNotRunning"), TOOLS_OLD("toolsOld"), TOOLS_OK("toolsOk");

    private final String value;

    VirtualMachineToolsStatus(String value) { this.value = value; }

    public String value() { return value; }
}
