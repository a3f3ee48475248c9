// Stands in for the vSphere web-services bindings (vim25): the AboutInfo data object.
package com.vmware.vim25;

public class AboutInfo {
    String build;
    String version;

    public String getBuild() { return build; }
    public String getVersion() { return version; }
}
