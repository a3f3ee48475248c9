// Stands in for the vSphere web-services bindings (vim25): the DatastoreSummaryMaintenanceModeState enumeration (constant and the value the server sends).
package com.vmware.vim25;

public enum DatastoreSummaryMaintenanceModeState {
    NORMAL("normal"), ENTERING_MAINTENANCE("enteringMaintenance"), IN_MAINTENANCE("inMaintenance");

    private final String value;

    DatastoreSummaryMaintenanceModeState(String value) { this.value = value; }

    public String value() { return value; }
}
