// Stands in for the vSphere web-services bindings (vim25): the ComputeResourceSummary data object.
package com.vmware.vim25;

public class ComputeResourceSummary {
    int totalCpu;
    long totalMemory;
    short numCpuCores;
    short numCpuThreads;
    int effectiveCpu;
    long effectiveMemory;
    int numHosts;
    int numEffectiveHosts;

    public int getTotalCpu() { return totalCpu; }
    public long getTotalMemory() { return totalMemory; }
    public short getNumCpuCores() { return numCpuCores; }
    public short getNumCpuThreads() { return numCpuThreads; }
    public int getEffectiveCpu() { return effectiveCpu; }
    public long getEffectiveMemory() { return effectiveMemory; }
    public int getNumHosts() { return numHosts; }
    public int getNumEffectiveHosts() { return numEffectiveHosts; }
}
