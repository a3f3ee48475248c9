// Stands in for the vSphere web-services bindings (vim25): the TaskFilterSpec data object.
package com.vmware.vim25;

public class TaskFilterSpec {
    TaskFilterSpecByEntity entity;
    TaskFilterSpecByTime time;

    public void setEntity(TaskFilterSpecByEntity value) { this.entity = value; }
    public void setTime(TaskFilterSpecByTime value) { this.time = value; }
}
