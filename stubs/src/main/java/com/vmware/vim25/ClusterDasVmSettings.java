// Stands in for the vSphere web-services bindings (vim25): the ClusterDasVmSettings data object.
package com.vmware.vim25;

public class ClusterDasVmSettings {
    String isolationResponse;
    String restartPriority;
    Integer restartPriorityTimeout;

    public String getIsolationResponse() { return isolationResponse; }
    public String getRestartPriority() { return restartPriority; }
    public Integer getRestartPriorityTimeout() { return restartPriorityTimeout; }
}
