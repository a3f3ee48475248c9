// Stands in for the vSphere web-services bindings (vim25): the HostConnectInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostConnectInfo {
    HostListSummary host;
    List<VirtualMachineSummary> vm;
    List<HostDatastoreConnectInfo> datastore;

    public HostListSummary getHost() { return host; }
    public List<VirtualMachineSummary> getVm() { if (vm == null) vm = new ArrayList<VirtualMachineSummary>(); return vm; }
    public List<HostDatastoreConnectInfo> getDatastore() { if (datastore == null) datastore = new ArrayList<HostDatastoreConnectInfo>(); return datastore; }
}
