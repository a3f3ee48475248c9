// Stands in for the vSphere web-services bindings (vim25): the SelectionSpec data object.
package com.vmware.vim25;

public class SelectionSpec {
    String name;

    public void setName(String value) { this.name = value; }
}
