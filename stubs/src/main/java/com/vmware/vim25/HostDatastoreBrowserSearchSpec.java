// Stands in for the vSphere web-services bindings (vim25): the HostDatastoreBrowserSearchSpec data object.
package com.vmware.vim25;

public class HostDatastoreBrowserSearchSpec {
    FileQueryFlags details;
    Boolean searchCaseInsensitive;
    Boolean sortFoldersFirst;

    public void setDetails(FileQueryFlags value) { this.details = value; }
    public void setSearchCaseInsensitive(Boolean value) { this.searchCaseInsensitive = value; }
    public void setSortFoldersFirst(Boolean value) { this.sortFoldersFirst = value; }
}
