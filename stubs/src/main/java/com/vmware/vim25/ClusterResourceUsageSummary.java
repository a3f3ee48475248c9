// Stands in for the vSphere web-services bindings (vim25): the ClusterResourceUsageSummary data object.
package com.vmware.vim25;

public class ClusterResourceUsageSummary {
    int cpuUsedMHz;
    int cpuCapacityMHz;
    int memUsedMB;
    int memCapacityMB;
    long storageUsedMB;
    long storageCapacityMB;

    public int getCpuUsedMHz() { return cpuUsedMHz; }
    public int getCpuCapacityMHz() { return cpuCapacityMHz; }
    public int getMemUsedMB() { return memUsedMB; }
    public int getMemCapacityMB() { return memCapacityMB; }
    public long getStorageUsedMB() { return storageUsedMB; }
    public long getStorageCapacityMB() { return storageCapacityMB; }
}
