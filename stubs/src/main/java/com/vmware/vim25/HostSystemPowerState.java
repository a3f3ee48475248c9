// Stands in for the vSphere web-services bindings (vim25): the HostSystemPowerState enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum HostSystemPowerState {
    POWERED_ON("poweredOn"), POWERED_OFF("poweredOff"), STAND_BY("standBy"), UNKNOWN("unknown");

    private final String value;

    HostSystemPowerState(String value) { this.value = value; }

    public String value() { return value; }
}
