// Stands in for the vSphere web-services bindings (vim25): the EventFilterSpecByTime data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventFilterSpecByTime {
    XMLGregorianCalendar beginTime;
    XMLGregorianCalendar endTime;

    public void setBeginTime(XMLGregorianCalendar value) { this.beginTime = value; }
    public void setEndTime(XMLGregorianCalendar value) { this.endTime = value; }
}
