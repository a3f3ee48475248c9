// Stands in for the vSphere web-services bindings (vim25): the ResourceAllocationInfo data object.
package com.vmware.vim25;

public class ResourceAllocationInfo {
    Long limit;

    public Long getLimit() { return limit; }
}
