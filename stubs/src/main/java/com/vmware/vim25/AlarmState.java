// Stands in for the vSphere web-services bindings (vim25): the AlarmState data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class AlarmState {
    ManagedObjectReference entity;
    ManagedObjectReference alarm;
    ManagedEntityStatus overallStatus;
    XMLGregorianCalendar time;
    Boolean acknowledged;
    String acknowledgedByUser;
    XMLGregorianCalendar acknowledgedTime;

    public ManagedObjectReference getEntity() { return entity; }
    public ManagedObjectReference getAlarm() { return alarm; }
    public ManagedEntityStatus getOverallStatus() { return overallStatus; }
    public XMLGregorianCalendar getTime() { return time; }
    public Boolean isAcknowledged() { return acknowledged; }
    public String getAcknowledgedByUser() { return acknowledgedByUser; }
    public XMLGregorianCalendar getAcknowledgedTime() { return acknowledgedTime; }
}
