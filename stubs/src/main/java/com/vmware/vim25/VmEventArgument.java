// Stands in for the vSphere web-services bindings (vim25): the VmEventArgument data object.
package com.vmware.vim25;

public class VmEventArgument {
    String name;
    ManagedObjectReference vm;

    public String getName() { return name; }
    public ManagedObjectReference getVm() { return vm; }
}
