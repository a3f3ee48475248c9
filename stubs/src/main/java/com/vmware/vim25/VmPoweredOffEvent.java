// Stands in for the vSphere web-services bindings (vim25): the VmPoweredOffEvent data object (the agent tells events apart by class name).
package com.vmware.vim25;

public class VmPoweredOffEvent extends Event {
}
