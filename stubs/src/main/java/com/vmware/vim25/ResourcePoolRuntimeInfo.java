// Stands in for the vSphere web-services bindings (vim25): the ResourcePoolRuntimeInfo data object.
package com.vmware.vim25;

public class ResourcePoolRuntimeInfo {
    ManagedEntityStatus overallStatus;

    public ManagedEntityStatus getOverallStatus() { return overallStatus; }
}
