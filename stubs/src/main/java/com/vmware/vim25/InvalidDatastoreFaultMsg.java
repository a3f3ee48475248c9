// Stands in for the vSphere web-services bindings (vim25): the InvalidDatastore fault message.
package com.vmware.vim25;

public class InvalidDatastoreFaultMsg extends Exception {
    public InvalidDatastoreFaultMsg(String message) { super(message); }
}
