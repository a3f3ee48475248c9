// Stands in for the vSphere web-services bindings (vim25): the VmRemovedEvent data object (the agent tells events apart by class name).
package com.vmware.vim25;

public class VmRemovedEvent extends Event {
}
