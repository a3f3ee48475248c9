// Stands in for the vSphere web-services bindings (vim25): the ArrayOfManagedObjectReference data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference {
    List<ManagedObjectReference> managedObjectReference;

    public List<ManagedObjectReference> getManagedObjectReference() { if (managedObjectReference == null) managedObjectReference = new ArrayList<ManagedObjectReference>(); return managedObjectReference; }
}
