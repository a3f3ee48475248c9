// Stands in for the vSphere web-services bindings (vim25): the HostCpuInfo data object.
package com.vmware.vim25;

public class HostCpuInfo {
    short numCpuPackages;
    short numCpuCores;
    short numCpuThreads;

    public short getNumCpuPackages() { return numCpuPackages; }
    public short getNumCpuCores() { return numCpuCores; }
    public short getNumCpuThreads() { return numCpuThreads; }
}
