// Stands in for the vSphere web-services bindings (vim25): the HostIpConfig data object.
package com.vmware.vim25;

public class HostIpConfig {
    String ipAddress;

    public String getIpAddress() { return ipAddress; }
}
