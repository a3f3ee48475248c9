// Stands in for the vSphere web-services bindings (vim25): the HostListSummary data object.
package com.vmware.vim25;

public class HostListSummary {
    HostConfigSummary config;

    public HostConfigSummary getConfig() { return config; }
}
