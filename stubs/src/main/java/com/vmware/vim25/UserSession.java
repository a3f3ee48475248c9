// Stands in for the vSphere web-services bindings (vim25): the UserSession data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class UserSession {
    String key;
    String userName;
    String fullName;
    XMLGregorianCalendar loginTime;
    XMLGregorianCalendar lastActiveTime;
    String ipAddress;
    String userAgent;
    long callCount;

    public String getKey() { return key; }
    public String getUserName() { return userName; }
    public String getFullName() { return fullName; }
    public XMLGregorianCalendar getLoginTime() { return loginTime; }
    public XMLGregorianCalendar getLastActiveTime() { return lastActiveTime; }
    public String getIpAddress() { return ipAddress; }
    public String getUserAgent() { return userAgent; }
    public long getCallCount() { return callCount; }
}
