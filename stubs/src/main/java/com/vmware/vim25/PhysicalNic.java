// Stands in for the vSphere web-services bindings (vim25): the PhysicalNic data object.
package com.vmware.vim25;

public class PhysicalNic {
    String device;
    PhysicalNicLinkInfo linkSpeed;
    PhysicalNicSpec spec;

    public String getDevice() { return device; }
    public PhysicalNicLinkInfo getLinkSpeed() { return linkSpeed; }
    public PhysicalNicSpec getSpec() { return spec; }
}
