// Stands in for the vSphere web-services bindings (vim25): the PhysicalNicLinkInfo data object.
package com.vmware.vim25;

public class PhysicalNicLinkInfo {
    int speedMb;
    boolean duplex;

    public int getSpeedMb() { return speedMb; }
    public boolean isDuplex() { return duplex; }
}
