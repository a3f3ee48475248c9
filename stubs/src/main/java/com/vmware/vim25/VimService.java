// Stands in for the vSphere web-services bindings (vim25): the service that hands out ports to the vSphere web service.
package com.vmware.vim25;

public class VimService {

    public VimPortType getVimPort() {
        return new StandInVimPort();
    }
}
