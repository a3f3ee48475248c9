// Stands in for the vSphere web-services bindings (vim25): the ClusterDasConfigInfo data object.
package com.vmware.vim25;

public class ClusterDasConfigInfo {
    Boolean enabled;
    Boolean admissionControlEnabled;
    Integer failoverLevel;
    ClusterDasVmSettings defaultVmSettings;

    public Boolean isEnabled() { return enabled; }
    public Boolean isAdmissionControlEnabled() { return admissionControlEnabled; }
    public Integer getFailoverLevel() { return failoverLevel; }
    public ClusterDasVmSettings getDefaultVmSettings() { return defaultVmSettings; }
}
