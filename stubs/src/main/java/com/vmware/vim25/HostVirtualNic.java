// Stands in for the vSphere web-services bindings (vim25): the HostVirtualNic data object.
package com.vmware.vim25;

public class HostVirtualNic {
    HostVirtualNicSpec spec;

    public HostVirtualNicSpec getSpec() { return spec; }
}
