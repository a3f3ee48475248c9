// Stands in for the vSphere web-services bindings (vim25): the DatacenterEventArgument data object.
package com.vmware.vim25;

public class DatacenterEventArgument {
    String name;

    public String getName() { return name; }
}
