// Stands in for the vSphere web-services bindings (vim25): the EventDescription data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class EventDescription {
    List<EventDescriptionEventDetail> eventInfo;

    public List<EventDescriptionEventDetail> getEventInfo() { if (eventInfo == null) eventInfo = new ArrayList<EventDescriptionEventDetail>(); return eventInfo; }
}
