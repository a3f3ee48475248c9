// Stands in for the vSphere web-services bindings (vim25): the PropertySpec data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {
    String type;
    Boolean all;
    List<String> pathSet;

    public void setType(String value) { this.type = value; }
    public void setAll(Boolean value) { this.all = value; }
    public List<String> getPathSet() { if (pathSet == null) pathSet = new ArrayList<String>(); return pathSet; }
}
