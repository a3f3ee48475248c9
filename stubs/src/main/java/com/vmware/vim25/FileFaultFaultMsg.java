// Stands in for the vSphere web-services bindings (vim25): the FileFault fault message.
package com.vmware.vim25;

public class FileFaultFaultMsg extends Exception {
    public FileFaultFaultMsg(String message) { super(message); }
}
