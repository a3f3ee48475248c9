// Stands in for the vSphere web-services bindings (vim25): the HostRuntimeInfo data object.
package com.vmware.vim25;

public class HostRuntimeInfo {
    HostSystemConnectionState connectionState;
    HostSystemPowerState powerState;
    boolean inMaintenanceMode;
    HealthSystemRuntime healthSystemRuntime;

    public HostSystemConnectionState getConnectionState() { return connectionState; }
    public HostSystemPowerState getPowerState() { return powerState; }
    public boolean isInMaintenanceMode() { return inMaintenanceMode; }
    public HealthSystemRuntime getHealthSystemRuntime() { return healthSystemRuntime; }
}
