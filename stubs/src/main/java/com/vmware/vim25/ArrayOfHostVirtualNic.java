// Stands in for the vSphere web-services bindings (vim25): the ArrayOfHostVirtualNic data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostVirtualNic {
    List<HostVirtualNic> hostVirtualNic;

    public List<HostVirtualNic> getHostVirtualNic() { if (hostVirtualNic == null) hostVirtualNic = new ArrayList<HostVirtualNic>(); return hostVirtualNic; }
}
