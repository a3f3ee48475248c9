// Stands in for the vSphere web-services bindings (vim25): the ArrayOfGuestDiskInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfGuestDiskInfo {
    List<GuestDiskInfo> guestDiskInfo;

    public List<GuestDiskInfo> getGuestDiskInfo() { if (guestDiskInfo == null) guestDiskInfo = new ArrayList<GuestDiskInfo>(); return guestDiskInfo; }
}
