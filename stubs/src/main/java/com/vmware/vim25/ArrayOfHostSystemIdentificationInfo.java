// Stands in for the vSphere web-services bindings (vim25): the ArrayOfHostSystemIdentificationInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostSystemIdentificationInfo {
    List<HostSystemIdentificationInfo> hostSystemIdentificationInfo;

    public List<HostSystemIdentificationInfo> getHostSystemIdentificationInfo() { if (hostSystemIdentificationInfo == null) hostSystemIdentificationInfo = new ArrayList<HostSystemIdentificationInfo>(); return hostSystemIdentificationInfo; }
}
