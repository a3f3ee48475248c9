// Stands in for the vSphere web-services bindings (vim25): the Event data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class Event {
    // the fields without an accessor are read by reflection (copied into the agent's own beans)
    int key;
    XMLGregorianCalendar createdTime;
    String userName;
    DatacenterEventArgument datacenter;
    ComputeResourceEventArgument computeResource;
    HostEventArgument host;
    VmEventArgument vm;
    DatastoreEventArgument ds;
    String fullFormattedMessage;

    public XMLGregorianCalendar getCreatedTime() { return createdTime; }
}
