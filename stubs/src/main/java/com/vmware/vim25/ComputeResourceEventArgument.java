// Stands in for the vSphere web-services bindings (vim25): the ComputeResourceEventArgument data object.
package com.vmware.vim25;

public class ComputeResourceEventArgument {
    String name;

    public String getName() { return name; }
}
