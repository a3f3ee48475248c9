// Stands in for the vSphere web-services bindings (vim25): the ArrayOfClusterRecommendation data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfClusterRecommendation {
    List<ClusterRecommendation> clusterRecommendation;

    public List<ClusterRecommendation> getClusterRecommendation() { if (clusterRecommendation == null) clusterRecommendation = new ArrayList<ClusterRecommendation>(); return clusterRecommendation; }
}
