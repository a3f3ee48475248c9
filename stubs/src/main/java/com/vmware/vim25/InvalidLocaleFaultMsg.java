// Stands in for the vSphere web-services bindings (vim25): the InvalidLocale fault message.
package com.vmware.vim25;

public class InvalidLocaleFaultMsg extends Exception {
    public InvalidLocaleFaultMsg(String message) { super(message); }
}
