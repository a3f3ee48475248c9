// Stands in for the vSphere web-services bindings (vim25): the ClusterAction data object.
package com.vmware.vim25;

public class ClusterAction {
    ManagedObjectReference target;

    public ManagedObjectReference getTarget() { return target; }
}
