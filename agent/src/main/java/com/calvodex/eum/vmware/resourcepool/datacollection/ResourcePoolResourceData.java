/*
 * Mutable holder for one child of a resource pool, either a virtual machine or a nested pool,
 * filled through its setters and read by ResourcePoolDataFormatter.format. One class serves both
 * kinds. resourceType decides which subset of the fields format reads. Unused fields simply keep
 * their Java defaults.
 */
package com.calvodex.eum.vmware.resourcepool.datacollection;

/**
 * VM entries use uuid, powerState, overallCpuDemand and the guest, host, ballooned and swapped
 * memory values. Pool entries use moid, treeState, the VM counts, the expandable flags and the max
 * and overall usage values. Both kinds use resourceid, name, the reservations, shares and
 * overallCpuUsage.
 */
public class ResourcePoolResourceData {
    /**
     * format matches these values exactly and case-sensitively. Any other value, including null,
     * makes the entry produce no XML.
     */
    private String resourceType; //VirtualMachine, ResourcePool
    private String resourceid;
    private String name;
    private String uuid;
    private String powerState;
    private long cpuReservation;
    private long overallCpuDemand;
    private long overallCpuUsage;
    private int cpuShares;
    /**
     * A double, unlike the long cpuReservation, and format copies it as a double into both
     * VirtualMachine and ResourcePool.
     */
    private double memoryReservation;
    private long guestMemoryUsage;
    private long hostMemoryUsage;
    private long balloonedMemory;
    private long swappedMemory;
    private int memoryShares;
    /**
     * Read only for pool entries. VM entries are identified in the XML by uuid instead.
     */
    private String moid;
    private int treeState;
    private int totalVMs;
    private int activeVMs;
    private boolean cpuExpandable;
    private long maxCpuUsage;
    private boolean memoryExpandable;
    /**
     * Pool memory usage is a double, while the VM memory figures below are longs, and format keeps
     * each type as it is.
     */
    private double overallMemoryUsage;
    private double maxMemoryUsage;

    public String getResourceType() {
        return resourceType;
    }

    /**
     * Must be set before format runs, since an entry without a matching type is dropped.
     */
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMoid() {
        return moid;
    }

    public void setMoid(String moid) {
        this.moid = moid;
    }

    public int getTreeState() {
        return treeState;
    }

    public void setTreeState(int treeState) {
        this.treeState = treeState;
    }

    public int getTotalVMs() {
        return totalVMs;
    }

    public void setTotalVMs(int totalVMs) {
        this.totalVMs = totalVMs;
    }

    public int getActiveVMs() {
        return activeVMs;
    }

    public void setActiveVMs(int activeVMs) {
        this.activeVMs = activeVMs;
    }

    public long getCpuReservation() {
        return cpuReservation;
    }

    public void setCpuReservation(long cpuReservation) {
        this.cpuReservation = cpuReservation;
    }

    public boolean isCpuExpandable() {
        return cpuExpandable;
    }

    public void setCpuExpandable(boolean cpuExpandable) {
        this.cpuExpandable = cpuExpandable;
    }

    public long getOverallCpuUsage() {
        return overallCpuUsage;
    }

    public void setOverallCpuUsage(long overallCpuUsage) {
        this.overallCpuUsage = overallCpuUsage;
    }

    public long getMaxCpuUsage() {
        return maxCpuUsage;
    }

    public void setMaxCpuUsage(long maxCpuUsage) {
        this.maxCpuUsage = maxCpuUsage;
    }

    public int getCpuShares() {
        return cpuShares;
    }

    public void setCpuShares(int cpuShares) {
        this.cpuShares = cpuShares;
    }

    public int getMemoryShares() {
        return memoryShares;
    }

    public void setMemoryShares(int memoryShares) {
        this.memoryShares = memoryShares;
    }

    public boolean isMemoryExpandable() {
        return memoryExpandable;
    }

    public void setMemoryExpandable(boolean memoryExpandable) {
        this.memoryExpandable = memoryExpandable;
    }

    public double getOverallMemoryUsage() {
        return overallMemoryUsage;
    }

    public void setOverallMemoryUsage(double overallMemoryUsage) {
        this.overallMemoryUsage = overallMemoryUsage;
    }

    public double getMaxMemoryUsage() {
        return maxMemoryUsage;
    }

    public void setMaxMemoryUsage(double maxMemoryUsage) {
        this.maxMemoryUsage = maxMemoryUsage;
    }

    public double getMemoryReservation() {
        return memoryReservation;
    }

    public void setMemoryReservation(double memoryReservation) {
        this.memoryReservation = memoryReservation;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public long getOverallCpuDemand() {
        return overallCpuDemand;
    }

    public void setOverallCpuDemand(long overallCpuDemand) {
        this.overallCpuDemand = overallCpuDemand;
    }

    public long getGuestMemoryUsage() {
        return guestMemoryUsage;
    }

    public void setGuestMemoryUsage(long guestMemoryUsage) {
        this.guestMemoryUsage = guestMemoryUsage;
    }

    public long getHostMemoryUsage() {
        return hostMemoryUsage;
    }

    public void setHostMemoryUsage(long hostMemoryUsage) {
        this.hostMemoryUsage = hostMemoryUsage;
    }

    public long getBalloonedMemory() {
        return balloonedMemory;
    }

    public void setBalloonedMemory(long balloonedMemory) {
        this.balloonedMemory = balloonedMemory;
    }

    public long getSwappedMemory() {
        return swappedMemory;
    }

    public void setSwappedMemory(long swappedMemory) {
        this.swappedMemory = swappedMemory;
    }
}
