// Stands in for the vSphere web-services bindings (vim25): the PerfCounterInfo data object.
package com.vmware.vim25;

public class PerfCounterInfo {
    int key;
    ElementDescription nameInfo;
    ElementDescription groupInfo;
    PerfSummaryType rollupType;

    public int getKey() { return key; }
    public ElementDescription getNameInfo() { return nameInfo; }
    public ElementDescription getGroupInfo() { return groupInfo; }
    public PerfSummaryType getRollupType() { return rollupType; }
}
