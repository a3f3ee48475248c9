// Stands in for the vSphere web-services bindings (vim25): the HostConfigInfo data object.
package com.vmware.vim25;

public class HostConfigInfo {
    HostStorageDeviceInfo storageDevice;

    public HostStorageDeviceInfo getStorageDevice() { return storageDevice; }
}
