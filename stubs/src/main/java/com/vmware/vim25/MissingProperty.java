// Stands in for the vSphere web-services bindings (vim25): the MissingProperty data object.
package com.vmware.vim25;

public class MissingProperty {
    LocalizedMethodFault fault;

    public LocalizedMethodFault getFault() { return fault; }
}
