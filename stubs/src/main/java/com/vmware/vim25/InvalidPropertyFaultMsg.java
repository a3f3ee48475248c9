// Stands in for the vSphere web-services bindings (vim25): the InvalidProperty fault message.
package com.vmware.vim25;

public class InvalidPropertyFaultMsg extends Exception {
    public InvalidPropertyFaultMsg(String message) { super(message); }
}
