// Stands in for the vSphere web-services bindings (vim25): the ClusterConfigInfo data object.
package com.vmware.vim25;

public class ClusterConfigInfo {
    ClusterDasConfigInfo dasConfig;
    ClusterDrsConfigInfo drsConfig;

    public ClusterDasConfigInfo getDasConfig() { return dasConfig; }
    public ClusterDrsConfigInfo getDrsConfig() { return drsConfig; }
}
