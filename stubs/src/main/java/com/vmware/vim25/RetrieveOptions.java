// Stands in for the vSphere web-services bindings (vim25): the RetrieveOptions data object.
package com.vmware.vim25;

public class RetrieveOptions {
    Integer maxObjects;

    public void setMaxObjects(Integer value) { this.maxObjects = value; }
}
