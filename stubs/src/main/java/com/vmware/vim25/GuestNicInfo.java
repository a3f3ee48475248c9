// Stands in for the vSphere web-services bindings (vim25): the GuestNicInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class GuestNicInfo {
    String network;
    List<String> ipAddress;
    String macAddress;
    boolean connected;
    int deviceConfigId;

    public String getNetwork() { return network; }
    public List<String> getIpAddress() { if (ipAddress == null) ipAddress = new ArrayList<String>(); return ipAddress; }
    public String getMacAddress() { return macAddress; }
    public boolean isConnected() { return connected; }
    public int getDeviceConfigId() { return deviceConfigId; }
}
