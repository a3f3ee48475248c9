// Stands in for the vSphere web-services bindings (vim25): the TaskInfo data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class TaskInfo {
    // the fields without an accessor are read by reflection (copied into the agent's own beans)
    String key;
    String name;
    String descriptionId;
    String entityName;
    ManagedObjectReference entity;
    TaskInfoState state;
    LocalizedMethodFault error;
    XMLGregorianCalendar queueTime;
    XMLGregorianCalendar startTime;
    XMLGregorianCalendar completeTime;

    public ManagedObjectReference getEntity() { return entity; }
    public TaskInfoState getState() { return state; }
    public LocalizedMethodFault getError() { return error; }
    public XMLGregorianCalendar getQueueTime() { return queueTime; }
    public XMLGregorianCalendar getStartTime() { return startTime; }
    public XMLGregorianCalendar getCompleteTime() { return completeTime; }
}
