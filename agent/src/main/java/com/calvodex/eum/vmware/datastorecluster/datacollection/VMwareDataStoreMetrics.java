package com.calvodex.eum.vmware.datastorecluster.datacollection;

/**
 * One member datastore of a storage pod: space in GB, IOPS summed over its VMs and latencies
 * weighted by those IOPS. vSAN datastores get no I/O figures.
 */
public class VMwareDataStoreMetrics {

    private String name;
    private double capacity;
    private double freeSpace;
    private double usedSpace;
    private double percentUsed;
    private double percentFree;
    private int vmCount;
    private double readIOPS;
    private double writeIOPS;
    private double readLatency;
    private double writeLatency;
    private boolean vsan;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public double getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(double freeSpace) {
        this.freeSpace = freeSpace;
    }

    public double getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(double usedSpace) {
        this.usedSpace = usedSpace;
    }

    public double getPercentUsed() {
        return percentUsed;
    }

    public void setPercentUsed(double percentUsed) {
        this.percentUsed = percentUsed;
    }

    public double getPercentFree() {
        return percentFree;
    }

    public void setPercentFree(double percentFree) {
        this.percentFree = percentFree;
    }

    public int getVmCount() {
        return vmCount;
    }

    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    public double getReadIOPS() {
        return readIOPS;
    }

    public void setReadIOPS(double readIOPS) {
        this.readIOPS = readIOPS;
    }

    public double getWriteIOPS() {
        return writeIOPS;
    }

    public void setWriteIOPS(double writeIOPS) {
        this.writeIOPS = writeIOPS;
    }

    public double getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(double readLatency) {
        this.readLatency = readLatency;
    }

    public double getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(double writeLatency) {
        this.writeLatency = writeLatency;
    }

    public void setVsan(boolean vsan) {
        this.vsan = vsan;
    }
}
