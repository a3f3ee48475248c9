// Stands in for the vSphere web-services bindings (vim25): the HealthSystemRuntimeSystemHealthInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HealthSystemRuntimeSystemHealthInfo {
    List<HostNumericSensorInfo> numericSensorInfo;

    public List<HostNumericSensorInfo> getNumericSensorInfo() { if (numericSensorInfo == null) numericSensorInfo = new ArrayList<HostNumericSensorInfo>(); return numericSensorInfo; }
}
