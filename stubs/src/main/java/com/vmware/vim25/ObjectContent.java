// Stands in for the vSphere web-services bindings (vim25): the ObjectContent data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {
    ManagedObjectReference obj;
    List<DynamicProperty> propSet;
    List<MissingProperty> missingSet;

    public ManagedObjectReference getObj() { return obj; }
    public List<DynamicProperty> getPropSet() { if (propSet == null) propSet = new ArrayList<DynamicProperty>(); return propSet; }
    public List<MissingProperty> getMissingSet() { if (missingSet == null) missingSet = new ArrayList<MissingProperty>(); return missingSet; }
}
