// Stands in for the vSphere web-services bindings (vim25): the VirtualMachineSnapshotTree data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualMachineSnapshotTree {
    ManagedObjectReference snapshot;
    String name;
    String description;
    Integer id;
    XMLGregorianCalendar createTime;
    List<VirtualMachineSnapshotTree> childSnapshotList;

    public ManagedObjectReference getSnapshot() { return snapshot; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public Integer getId() { return id; }
    public XMLGregorianCalendar getCreateTime() { return createTime; }
    public List<VirtualMachineSnapshotTree> getChildSnapshotList() { if (childSnapshotList == null) childSnapshotList = new ArrayList<VirtualMachineSnapshotTree>(); return childSnapshotList; }
}
