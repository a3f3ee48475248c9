// Stands in for the vSphere web-services bindings (vim25): the ManagedObjectReference data object.
package com.vmware.vim25;

public class ManagedObjectReference {
    String type;
    String value;

    public String getType() { return type; }
    public void setType(String value) { this.type = value; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
