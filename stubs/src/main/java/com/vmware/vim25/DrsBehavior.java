// Stands in for the vSphere web-services bindings (vim25): the DrsBehavior enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum DrsBehavior {
    MANUAL("manual"), PARTIALLY_AUTOMATED("partiallyAutomated"), FULLY_AUTOMATED("fullyAutomated");

    private final String value;

    DrsBehavior(String value) { this.value = value; }

    public String value() { return value; }
}
