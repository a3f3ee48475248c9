// Stands in for the vSphere web-services bindings (vim25): the ClusterDrsFaults data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ClusterDrsFaults {
    String reason;
    List<ClusterDrsFaultsFaultsByVm> faultsByVm;

    public String getReason() { return reason; }
    public List<ClusterDrsFaultsFaultsByVm> getFaultsByVm() { if (faultsByVm == null) faultsByVm = new ArrayList<ClusterDrsFaultsFaultsByVm>(); return faultsByVm; }
}
