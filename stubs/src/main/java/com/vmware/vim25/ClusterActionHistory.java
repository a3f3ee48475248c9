// Stands in for the vSphere web-services bindings (vim25): the ClusterActionHistory data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class ClusterActionHistory {
    ClusterAction action;
    XMLGregorianCalendar time;

    public ClusterAction getAction() { return action; }
    public XMLGregorianCalendar getTime() { return time; }
}
