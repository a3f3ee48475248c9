// Stands in for the vSphere web-services bindings (vim25): the EventDescriptionEventDetail data object.
package com.vmware.vim25;

public class EventDescriptionEventDetail {
    String key;
    String category;

    public String getKey() { return key; }
    public String getCategory() { return category; }
}
