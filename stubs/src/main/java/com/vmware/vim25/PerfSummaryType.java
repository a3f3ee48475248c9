// Stands in for the vSphere web-services bindings (vim25): the PerfSummaryType enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum PerfSummaryType {
    AVERAGE("average"), MAXIMUM("maximum"), MINIMUM("minimum"), LATEST("latest"), SUMMATION("summation"), NONE("none");

    private final String value;

    PerfSummaryType(String value) { this.value = value; }

    public String value() { return value; }
}
