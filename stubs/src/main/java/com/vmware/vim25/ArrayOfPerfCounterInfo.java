// Stands in for the vSphere web-services bindings (vim25): the ArrayOfPerfCounterInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPerfCounterInfo {
    List<PerfCounterInfo> perfCounterInfo;

    public List<PerfCounterInfo> getPerfCounterInfo() { if (perfCounterInfo == null) perfCounterInfo = new ArrayList<PerfCounterInfo>(); return perfCounterInfo; }
}
