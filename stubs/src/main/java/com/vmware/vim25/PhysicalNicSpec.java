// Stands in for the vSphere web-services bindings (vim25): the PhysicalNicSpec data object.
package com.vmware.vim25;

public class PhysicalNicSpec {
    HostIpConfig ip;

    public HostIpConfig getIp() { return ip; }
}
