// Stands in for the vSphere web-services bindings (vim25): the HostDatastoreBrowserSearchResults data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchResults {
    List<FileInfo> file;

    public List<FileInfo> getFile() { if (file == null) file = new ArrayList<FileInfo>(); return file; }
}
