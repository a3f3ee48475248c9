// Stands in for the vSphere web-services bindings (vim25): the HostDatastoreConnectInfo data object.
package com.vmware.vim25;

public class HostDatastoreConnectInfo {
    DatastoreSummary summary;

    public DatastoreSummary getSummary() { return summary; }
}
