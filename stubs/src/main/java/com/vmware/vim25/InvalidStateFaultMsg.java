// Stands in for the vSphere web-services bindings (vim25): the InvalidState fault message.
package com.vmware.vim25;

public class InvalidStateFaultMsg extends Exception {
    public InvalidStateFaultMsg(String message) { super(message); }
}
