// Stands in for the vSphere web-services bindings (vim25): the TraversalSpec data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TraversalSpec extends SelectionSpec {
    String type;
    String path;
    Boolean skip;
    List<SelectionSpec> selectSet;

    public void setType(String value) { this.type = value; }
    public void setPath(String value) { this.path = value; }
    public void setSkip(Boolean value) { this.skip = value; }
    public List<SelectionSpec> getSelectSet() { if (selectSet == null) selectSet = new ArrayList<SelectionSpec>(); return selectSet; }
}
