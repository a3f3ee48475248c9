// Stands in for the vSphere web-services bindings (vim25): the LocalizableMessage data object.
package com.vmware.vim25;

public class LocalizableMessage {
}
