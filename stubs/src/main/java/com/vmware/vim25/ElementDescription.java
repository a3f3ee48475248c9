// Stands in for the vSphere web-services bindings (vim25): the ElementDescription data object.
package com.vmware.vim25;

public class ElementDescription {
    String key;
    String summary;

    public String getKey() { return key; }
    public String getSummary() { return summary; }
}
