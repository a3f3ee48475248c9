// Stands in for the vSphere web-services bindings (vim25): the PerfEntityMetricBase data object.
package com.vmware.vim25;

public class PerfEntityMetricBase {
    ManagedObjectReference entity;

    public ManagedObjectReference getEntity() { return entity; }
}
