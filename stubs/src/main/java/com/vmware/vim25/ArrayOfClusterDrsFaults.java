// Stands in for the vSphere web-services bindings (vim25): the ArrayOfClusterDrsFaults data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfClusterDrsFaults {
    List<ClusterDrsFaults> clusterDrsFaults;

    public List<ClusterDrsFaults> getClusterDrsFaults() { if (clusterDrsFaults == null) clusterDrsFaults = new ArrayList<ClusterDrsFaults>(); return clusterDrsFaults; }
}
