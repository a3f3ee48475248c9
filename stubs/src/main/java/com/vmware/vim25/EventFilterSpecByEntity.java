// Stands in for the vSphere web-services bindings (vim25): the EventFilterSpecByEntity data object.
package com.vmware.vim25;

public class EventFilterSpecByEntity {
    ManagedObjectReference entity;
    EventFilterSpecRecursionOption recursion;

    public void setEntity(ManagedObjectReference value) { this.entity = value; }
    public void setRecursion(EventFilterSpecRecursionOption value) { this.recursion = value; }
}
