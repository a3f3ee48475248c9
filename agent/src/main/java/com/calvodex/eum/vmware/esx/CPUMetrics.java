/*
 * Holds per-core CPU readings under a core name fixed at construction; utilization and idle time
 * are boxed Longs that stay null until their setters run.
 */
package com.calvodex.eum.vmware.esx;

class CPUMetrics {
    Long cpuUtilization;
    Long cpuIdleTime;
    String coreName;

    public CPUMetrics(String coreName) {
        this.coreName = coreName;
    }

    public Long getCpuUtilization() {
        return cpuUtilization;
    }

    public void setCpuUtilization(Long cpuUtilization) {
        this.cpuUtilization = cpuUtilization;
    }

    public Long getCpuIdleTime() {
        return cpuIdleTime;
    }

    public void setCpuIdleTime(Long cpuIdleTime) {
        this.cpuIdleTime = cpuIdleTime;
    }

    public String getCoreName() {
        return coreName;
    }
}
