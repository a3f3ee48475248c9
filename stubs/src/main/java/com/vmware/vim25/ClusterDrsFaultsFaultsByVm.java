// Stands in for the vSphere web-services bindings (vim25): the ClusterDrsFaultsFaultsByVm data object.
package com.vmware.vim25;

public class ClusterDrsFaultsFaultsByVm {
    ManagedObjectReference vm;

    public ManagedObjectReference getVm() { return vm; }
}
