// Stands in for the vSphere web-services bindings (vim25): the HostSystemConnectionState enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum HostSystemConnectionState {
    CONNECTED("connected"), NOT_RESPONDING("notResponding"), DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String value) { this.value = value; }

    public String value() { return value; }
}
