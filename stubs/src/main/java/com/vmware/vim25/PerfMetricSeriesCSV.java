// Stands in for the vSphere web-services bindings (vim25): the PerfMetricSeriesCSV data object.
package com.vmware.vim25;

public class PerfMetricSeriesCSV {
    PerfMetricId id;
    String value;

    public PerfMetricId getId() { return id; }
    public String getValue() { return value; }
}
