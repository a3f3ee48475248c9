// Stands in for the vSphere web-services bindings (vim25): the HostVirtualNicSpec data object.
package com.vmware.vim25;

public class HostVirtualNicSpec {
    HostIpConfig ip;

    public HostIpConfig getIp() { return ip; }
}
