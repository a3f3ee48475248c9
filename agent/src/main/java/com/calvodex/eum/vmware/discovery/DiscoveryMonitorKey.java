/*
 * Composite key that pairs a monitor type with a string key for the batch-discovery cache map.
 * Equality and hashing both use the two fields. toString produces the "TYPE-key" stem that also
 * serves as the file name for that entry.
 */
package com.calvodex.eum.vmware.discovery;

import java.util.Objects;

class DiscoveryMonitorKey {

    private VMwareBatchDiscovery.MONITOR_TYPES monitorType;
    private String monitorKey;

    public DiscoveryMonitorKey(VMwareBatchDiscovery.MONITOR_TYPES monitorType, String monitorKey) {
        this.monitorType = monitorType;
        this.monitorKey = monitorKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        DiscoveryMonitorKey discoveryMonitorKey = (DiscoveryMonitorKey) object;
        // monitorKey is dereferenced directly, so both instances compared here are expected to
        // carry a non-null key.
        return monitorKey.equals(discoveryMonitorKey.monitorKey) && monitorType.equals(discoveryMonitorKey.monitorType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(monitorType, monitorKey);
    }

    @Override
    public String toString() {
        // VCENTER with key "host1" gives "VCENTER-host1"; the batch-discovery loader splits on the
        // first '-' to rebuild the key.
        return monitorType + String.valueOf('-') + monitorKey;
    }
}
