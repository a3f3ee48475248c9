// Stands in for the vSphere web-services bindings (vim25): the HostHostBusAdapter data object.
package com.vmware.vim25;

public class HostHostBusAdapter {
    String device;
    String status;
    String driver;
    String pci;

    public String getDevice() { return device; }
    public String getStatus() { return status; }
    public String getDriver() { return driver; }
    public String getPci() { return pci; }
}
