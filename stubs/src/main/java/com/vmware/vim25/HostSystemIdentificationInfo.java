// Stands in for the vSphere web-services bindings (vim25): the HostSystemIdentificationInfo data object.
package com.vmware.vim25;

public class HostSystemIdentificationInfo {
    String identifierValue;
    ElementDescription identifierType;

    public String getIdentifierValue() { return identifierValue; }
    public ElementDescription getIdentifierType() { return identifierType; }
}
