// Stands in for the vSphere web-services bindings (vim25): the ArrayOfPhysicalNic data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPhysicalNic {
    List<PhysicalNic> physicalNic;

    public List<PhysicalNic> getPhysicalNic() { if (physicalNic == null) physicalNic = new ArrayList<PhysicalNic>(); return physicalNic; }
}
