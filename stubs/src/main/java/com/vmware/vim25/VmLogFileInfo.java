// Stands in for the vSphere web-services bindings (vim25): the VmLogFileInfo data object.
package com.vmware.vim25;

public class VmLogFileInfo extends FileInfo {
}
