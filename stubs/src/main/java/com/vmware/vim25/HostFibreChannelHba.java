// Stands in for the vSphere web-services bindings (vim25): the HostFibreChannelHba data object.
package com.vmware.vim25;

public class HostFibreChannelHba extends HostHostBusAdapter {
    long nodeWorldWideName;
    long speed;

    public long getNodeWorldWideName() { return nodeWorldWideName; }
    public long getSpeed() { return speed; }
}
