// Stands in for the vSphere web-services bindings (vim25): the LocalizedMethodFault data object.
package com.vmware.vim25;

public class LocalizedMethodFault {
    MethodFault fault;
    String localizedMessage;

    public MethodFault getFault() { return fault; }
    public String getLocalizedMessage() { return localizedMessage; }
}
