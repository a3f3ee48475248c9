// Stands in for the vSphere web-services bindings (vim25): the TaskFilterSpecTimeOption enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum TaskFilterSpecTimeOption {
    QUEUED_TIME("queuedTime"), STARTED_TIME("startedTime"), COMPLETED_TIME("completedTime");

    private final String value;

    TaskFilterSpecTimeOption(String value) { this.value = value; }

    public String value() { return value; }
}
