// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineSummary data object.
package com.vmware.vim25;

public class VirtualMachineSummary {
    VirtualMachineRuntimeInfo runtime;
    VirtualMachineConfigSummary config;
    ManagedEntityStatus overallStatus;

    public VirtualMachineRuntimeInfo getRuntime() { return runtime; }
    public VirtualMachineConfigSummary getConfig() { return config; }
    public ManagedEntityStatus getOverallStatus() { return overallStatus; }
}
