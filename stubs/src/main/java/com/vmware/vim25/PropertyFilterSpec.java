// Stands in for the vSphere web-services bindings (vim25): the PropertyFilterSpec data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {
    List<PropertySpec> propSet;
    List<ObjectSpec> objectSet;

    public List<PropertySpec> getPropSet() { if (propSet == null) propSet = new ArrayList<PropertySpec>(); return propSet; }
    public List<ObjectSpec> getObjectSet() { if (objectSet == null) objectSet = new ArrayList<ObjectSpec>(); return objectSet; }
}
