// Stands in for the vSphere web-services bindings (vim25): the ObjectSpec data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec {
    ManagedObjectReference obj;
    Boolean skip;
    List<SelectionSpec> selectSet;

    public void setObj(ManagedObjectReference value) { this.obj = value; }
    public void setSkip(Boolean value) { this.skip = value; }
    public List<SelectionSpec> getSelectSet() { if (selectSet == null) selectSet = new ArrayList<SelectionSpec>(); return selectSet; }
}
