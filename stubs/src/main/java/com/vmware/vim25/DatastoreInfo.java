// Stands in for the vSphere web-services bindings (vim25): the DatastoreInfo data object.
package com.vmware.vim25;

public class DatastoreInfo {
}
