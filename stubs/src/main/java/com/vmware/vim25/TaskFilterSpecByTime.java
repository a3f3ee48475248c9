// Stands in for the vSphere web-services bindings (vim25): the TaskFilterSpecByTime data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class TaskFilterSpecByTime {
    TaskFilterSpecTimeOption timeType;
    XMLGregorianCalendar beginTime;
    XMLGregorianCalendar endTime;

    public void setTimeType(TaskFilterSpecTimeOption value) { this.timeType = value; }
    public void setBeginTime(XMLGregorianCalendar value) { this.beginTime = value; }
    public void setEndTime(XMLGregorianCalendar value) { this.endTime = value; }
}
