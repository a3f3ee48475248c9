// Stands in for the vSphere web-services bindings (vim25): the HostEventArgument data object.
package com.vmware.vim25;

public class HostEventArgument {
    String name;
    ManagedObjectReference host;

    public String getName() { return name; }
    public ManagedObjectReference getHost() { return host; }
}
