// Stands in for the vSphere web-services bindings (vim25): the HostConfigSummary data object.
package com.vmware.vim25;

public class HostConfigSummary {
    String name;

    public String getName() { return name; }
}
