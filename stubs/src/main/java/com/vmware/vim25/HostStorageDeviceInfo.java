// Stands in for the vSphere web-services bindings (vim25): the HostStorageDeviceInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostStorageDeviceInfo {
    List<HostHostBusAdapter> hostBusAdapter;

    public List<HostHostBusAdapter> getHostBusAdapter() { if (hostBusAdapter == null) hostBusAdapter = new ArrayList<HostHostBusAdapter>(); return hostBusAdapter; }
}
