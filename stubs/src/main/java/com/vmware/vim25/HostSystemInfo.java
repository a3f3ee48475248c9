// Stands in for the vSphere web-services bindings (vim25): the HostSystemInfo data object.
package com.vmware.vim25;

public class HostSystemInfo {
    String vendor;
    String model;
    String uuid;

    public String getVendor() { return vendor; }
    public String getModel() { return model; }
    public String getUuid() { return uuid; }
}
