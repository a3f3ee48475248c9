// Stands in for the vSphere web-services bindings (vim25): the ArrayOfGuestNicInfo data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfGuestNicInfo {
    List<GuestNicInfo> guestNicInfo;

    public List<GuestNicInfo> getGuestNicInfo() { if (guestNicInfo == null) guestNicInfo = new ArrayList<GuestNicInfo>(); return guestNicInfo; }
}
