// Stands in for the vSphere web-services bindings (vim25): the HealthSystemRuntime data object.
package com.vmware.vim25;

public class HealthSystemRuntime {
    HealthSystemRuntimeSystemHealthInfo systemHealthInfo;

    public HealthSystemRuntimeSystemHealthInfo getSystemHealthInfo() { return systemHealthInfo; }
}
