// Stands in for the vSphere web-services bindings (vim25): the GuestDiskInfo data object.
package com.vmware.vim25;

public class GuestDiskInfo {
    String diskPath;
    Long capacity;
    Long freeSpace;

    public String getDiskPath() { return diskPath; }
    public Long getCapacity() { return capacity; }
    public Long getFreeSpace() { return freeSpace; }
}
