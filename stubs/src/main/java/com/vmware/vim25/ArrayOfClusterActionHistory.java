// Stands in for the vSphere web-services bindings (vim25): the ArrayOfClusterActionHistory data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfClusterActionHistory {
    List<ClusterActionHistory> clusterActionHistory;

    public List<ClusterActionHistory> getClusterActionHistory() { if (clusterActionHistory == null) clusterActionHistory = new ArrayList<ClusterActionHistory>(); return clusterActionHistory; }
}
