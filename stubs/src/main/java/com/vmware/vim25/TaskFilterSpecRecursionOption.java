// Stands in for the vSphere web-services bindings (vim25): the TaskFilterSpecRecursionOption enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum TaskFilterSpecRecursionOption {
    SELF("self"), CHILDREN("children"), ALL("all");

    private final String value;

    TaskFilterSpecRecursionOption(String value) { this.value = value; }

    public String value() { return value; }
}
