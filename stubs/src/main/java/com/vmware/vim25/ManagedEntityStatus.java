// Stands in for the vSphere web-services bindings (vim25): the ManagedEntityStatus enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum ManagedEntityStatus {
    GRAY("gray"), GREEN("green"), YELLOW("yellow"), RED("red");

    private final String value;

    ManagedEntityStatus(String value) { this.value = value; }

    public String value() { return value; }
}
