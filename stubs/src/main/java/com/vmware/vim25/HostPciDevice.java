// Stands in for the vSphere web-services bindings (vim25): the HostPciDevice data object.
package com.vmware.vim25;

public class HostPciDevice {
}
