// Stands in for the vSphere web-services bindings (vim25): the GuestInfo data object.
package com.vmware.vim25;

public class GuestInfo {
    VirtualMachineToolsStatus toolsStatus;
    String toolsRunningStatus;
    String toolsVersion;
    String hostName;
    String ipAddress;

    public VirtualMachineToolsStatus getToolsStatus() { return toolsStatus; }
    public String getToolsRunningStatus() { return toolsRunningStatus; }
    public String getToolsVersion() { return toolsVersion; }
    public String getHostName() { return hostName; }
    public String getIpAddress() { return ipAddress; }
}
