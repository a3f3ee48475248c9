// Stands in for the vSphere web-services bindings (vim25): the TaskInfoState enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum TaskInfoState {
    QUEUED("queued"), RUNNING("running"), SUCCESS("success"), ERROR("error");

    private final String value;

    TaskInfoState(String value) { this.value = value; }

    public String value() { return value; }
}
