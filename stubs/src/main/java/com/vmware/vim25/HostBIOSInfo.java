// Stands in for the vSphere web-services bindings (vim25): the HostBIOSInfo data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class HostBIOSInfo {
    String biosVersion;
    XMLGregorianCalendar releaseDate;

    public String getBiosVersion() { return biosVersion; }
    public XMLGregorianCalendar getReleaseDate() { return releaseDate; }
}
