// Stands in for the vSphere web-services bindings (vim25): the DynamicProperty data object.
package com.vmware.vim25;

public class DynamicProperty {
    String name;
    Object val;

    public String getName() { return name; }
    public Object getVal() { return val; }
    public void setVal(Object value) { this.val = value; }
}
