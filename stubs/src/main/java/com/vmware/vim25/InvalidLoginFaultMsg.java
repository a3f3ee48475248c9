// Stands in for the vSphere web-services bindings (vim25): the InvalidLogin fault message.
package com.vmware.vim25;

public class InvalidLoginFaultMsg extends Exception {
    public InvalidLoginFaultMsg(String message) { super(message); }
}
