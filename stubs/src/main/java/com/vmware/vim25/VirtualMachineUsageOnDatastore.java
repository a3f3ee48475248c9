// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineUsageOnDatastore data object.
package com.vmware.vim25;

public class VirtualMachineUsageOnDatastore {
    long committed;
    long uncommitted;

    public long getCommitted() { return committed; }
    public long getUncommitted() { return uncommitted; }
}
