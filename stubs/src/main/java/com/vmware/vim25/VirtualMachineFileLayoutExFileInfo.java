// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineFileLayoutExFileInfo data object.
package com.vmware.vim25;

public class VirtualMachineFileLayoutExFileInfo {
    int key;
    String name;
    long size;

    public int getKey() { return key; }
    public String getName() { return name; }
    public long getSize() { return size; }
}
