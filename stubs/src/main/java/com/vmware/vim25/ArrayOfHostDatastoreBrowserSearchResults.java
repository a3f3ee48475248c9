// Stands in for the vSphere web-services bindings (vim25): the ArrayOfHostDatastoreBrowserSearchResults data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostDatastoreBrowserSearchResults {
    List<HostDatastoreBrowserSearchResults> hostDatastoreBrowserSearchResults;

    public List<HostDatastoreBrowserSearchResults> getHostDatastoreBrowserSearchResults() { if (hostDatastoreBrowserSearchResults == null) hostDatastoreBrowserSearchResults = new ArrayList<HostDatastoreBrowserSearchResults>(); return hostDatastoreBrowserSearchResults; }
}
