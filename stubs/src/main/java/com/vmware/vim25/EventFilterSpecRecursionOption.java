// Stands in for the vSphere web-services bindings (vim25): the EventFilterSpecRecursionOption enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum EventFilterSpecRecursionOption {
    SELF("self"), CHILDREN("children"), ALL("all");

    private final String value;

    EventFilterSpecRecursionOption(String value) { this.value = value; }

    public String value() { return value; }
}
