// Stands in for the vSphere web-services bindings (vim25): the DatastoreSummary data object.
package com.vmware.vim25;

public class DatastoreSummary {
    String name;
    String url;
    String type;

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getType() { return type; }
}
