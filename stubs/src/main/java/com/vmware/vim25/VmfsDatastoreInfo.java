// Stands in for the vSphere web-services bindings (vim25): the VmfsDatastoreInfo data object.
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
    HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() { return vmfs; }
}
