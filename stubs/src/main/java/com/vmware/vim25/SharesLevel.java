// Stands in for the vSphere web-services bindings (vim25): the SharesLevel enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum SharesLevel {
    LOW("low"), NORMAL("normal"), HIGH("high"), CUSTOM("custom");

    private final String value;

    SharesLevel(String value) { this.value = value; }

    public String value() { return value; }
}
