// Stands in for the vSphere web-services bindings (vim25): the HostHardwareInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostHardwareInfo {
    HostSystemInfo systemInfo;
    HostCpuInfo cpuInfo;
    HostBIOSInfo biosInfo;
    List<HostPciDevice> pciDevice;

    public HostSystemInfo getSystemInfo() { return systemInfo; }
    public HostCpuInfo getCpuInfo() { return cpuInfo; }
    public HostBIOSInfo getBiosInfo() { return biosInfo; }
    public List<HostPciDevice> getPciDevice() { if (pciDevice == null) pciDevice = new ArrayList<HostPciDevice>(); return pciDevice; }
}
