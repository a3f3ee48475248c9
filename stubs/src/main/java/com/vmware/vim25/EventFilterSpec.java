// Stands in for the vSphere web-services bindings (vim25): the EventFilterSpec data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class EventFilterSpec {
    EventFilterSpecByEntity entity;
    EventFilterSpecByTime time;
    List<String> eventTypeId;

    public void setEntity(EventFilterSpecByEntity value) { this.entity = value; }
    public void setTime(EventFilterSpecByTime value) { this.time = value; }
    public List<String> getEventTypeId() { if (eventTypeId == null) eventTypeId = new ArrayList<String>(); return eventTypeId; }
}
