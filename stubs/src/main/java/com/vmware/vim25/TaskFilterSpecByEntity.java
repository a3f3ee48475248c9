// Stands in for the vSphere web-services bindings (vim25): the TaskFilterSpecByEntity data object.
package com.vmware.vim25;

public class TaskFilterSpecByEntity {
    ManagedObjectReference entity;
    TaskFilterSpecRecursionOption recursion;

    public void setEntity(ManagedObjectReference value) { this.entity = value; }
    public void setRecursion(TaskFilterSpecRecursionOption value) { this.recursion = value; }
}
