// Stands in for the vSphere web-services bindings (vim25): the PerfMetricId data object.
package com.vmware.vim25;

public class PerfMetricId {
    int counterId;
    String instance;

    public int getCounterId() { return counterId; }
    public void setCounterId(int value) { this.counterId = value; }
    public String getInstance() { return instance; }
    public void setInstance(String value) { this.instance = value; }
}
