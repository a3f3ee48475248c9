// Stands in for the vSphere web-services bindings (vim25): the ClusterRecommendation data object.
package com.vmware.vim25;

public class ClusterRecommendation {
    int rating;
    String reason;
    String reasonText;

    public int getRating() { return rating; }
    public String getReason() { return reason; }
    public String getReasonText() { return reasonText; }
}
