// Stands in for the vSphere web-services bindings (vim25): the PerfQuerySpec data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfQuerySpec {
    ManagedObjectReference entity;
    Integer maxSample;
    Integer intervalId;
    String format;
    List<PerfMetricId> metricId;

    public void setEntity(ManagedObjectReference value) { this.entity = value; }
    public void setMaxSample(Integer value) { this.maxSample = value; }
    public void setIntervalId(Integer value) { this.intervalId = value; }
    public void setFormat(String value) { this.format = value; }
    public List<PerfMetricId> getMetricId() { if (metricId == null) metricId = new ArrayList<PerfMetricId>(); return metricId; }
}
