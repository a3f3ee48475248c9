// Stands in for the vSphere web-services bindings (vim25): the ClusterDrsConfigInfo data object.
package com.vmware.vim25;

public class ClusterDrsConfigInfo {
    Boolean enabled;
    Boolean enableVmBehaviorOverrides;
    Integer vmotionRate;
    DrsBehavior defaultVmBehavior;

    public Boolean isEnabled() { return enabled; }
    public Boolean isEnableVmBehaviorOverrides() { return enableVmBehaviorOverrides; }
    public Integer getVmotionRate() { return vmotionRate; }
    public DrsBehavior getDefaultVmBehavior() { return defaultVmBehavior; }
}
