// Stands in for the vSphere web-services bindings (vim25): the DatastoreEventArgument data object.
package com.vmware.vim25;

public class DatastoreEventArgument {
    String name;
    ManagedObjectReference datastore;

    public String getName() { return name; }
    public ManagedObjectReference getDatastore() { return datastore; }
}
