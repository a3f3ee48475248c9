// Stands in for the vSphere web-services bindings (vim25): the HostRemovedEvent data object (the agent tells events apart by class name).
package com.vmware.vim25;

public class HostRemovedEvent extends Event {
}
