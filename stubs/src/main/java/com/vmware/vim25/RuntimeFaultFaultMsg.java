// Stands in for the vSphere web-services bindings (vim25): the RuntimeFault fault message.
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {
    public RuntimeFaultFaultMsg(String message) { super(message); }
}
