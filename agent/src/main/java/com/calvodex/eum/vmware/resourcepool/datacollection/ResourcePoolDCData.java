/*
 * Carries one flat record of values, mostly CPU, memory, virtual machine and pool figures going by
 * the field names, plus identifying strings and a list of per-resource entries. A caller creates
 * it with the no-argument constructor and then fills fields through setters in any order. No
 * setter validates, converts or derives anything, so each getter returns exactly the last value
 * set. A field never set keeps its Java default: zero for numbers, false for booleans, null for
 * the String, Boolean and List fields.
 */
package com.calvodex.eum.vmware.resourcepool.datacollection;

import java.util.List;

/**
 * No accessor reads any field other than its own, so no relationship between fields is kept here;
 * whatever code fills the object is responsible for keeping related values consistent.
 */
public class ResourcePoolDCData {

    private String mid;
    private String mt;
    private long ct;
    private String locid;
    private int availability;
    private int script_availability;
    private long script_responsetime;
    private int error_code;
    private String script_message;
    private long responseTime;
    /**
     * Unlike the primitive flags further down, this wrapper has three states: true, false, or null
     * when never set.
     */
    private Boolean discovery;
    private String name;
    private String moid;
    /**
     * These four counts are stored independently: setting total to 10, active to 7 and inactive to
     * 5 keeps all three values, with no check that active plus inactive equals total.
     */
    private int totalVMs;
    private int activeVMs;
    private int inactiveVMs;
    private int totalRPs;
    private int treeState;
    private long overallCPU;
    /**
     * This percentage is not computed from overallCPU and maxCPU; with overallCPU 500 and maxCPU
     * 2000 it stays 0.0 until a caller sets 25.0 explicitly.
     */
    private double overallCpuPercent;
    private long maxCPU;
    private long reservedCPUUsed;
    private long unreservedCPU;
    private long reservationCpuUsedForVm;
    private long unreservedCpuForPool;
    /**
     * The memory size and reservation fields are double while the consumed, ballooned, swapped,
     * private and shared figures below are long, so code copying between them needs an explicit
     * cast or a widening conversion.
     */
    private double overallMemory;
    private double overallMemoryPercent;
    private double maxMemory;
    private double reservedMemoryUsed;
    private double unreservedMemory;
    private double reservationMemoryUsedForVm;
    private double unreservedMemoryForPool;
    private long overallCPUDemand;
    private long overallCpuUsage;
    private long consummedHostMemory;
    private long balloonedMemory;
    private long swappedMemory;
    /**
     * compressedMemory is the one double among the long usage figures around it.
     */
    private double compressedMemory;
    private long privateMemory;
    private long sharedMemory;
    private long cpuReservation;
    private long cpuLimit;
    /**
     * As a primitive, an unset value reads as false and cannot be told apart from an explicit
     * false; the same holds for memoryExpandable.
     */
    private boolean cpuExpandable;
    private String cpuSharelevel;
    private int cpuShares;
    private double memoryReservation;
    private double memoryLimit;
    private boolean memoryExpandable;
    private String memorySharelevel;
    private int memoryShares;
    /**
     * Holds whatever list reference the setter received; it is null until setResourcePoolResources
     * is called.
     */
    private List<ResourcePoolResourceData> resourcePoolResources;

    /**
     * Returns the Boolean wrapper itself, so assigning the result to a primitive boolean throws
     * NullPointerException while discovery is still null.
     */
    public Boolean isDiscovery() {
        return discovery;
    }

    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }

    /**
     * Leaves every field at its default; the object is usable only after the needed setters have
     * run.
     */
    public ResourcePoolDCData() {
    }

    /**
     * @return the mid
     */
    public String getMid() {
        return mid;
    }

    /**
     * @param mid the mid to set
     */
    public void setMid(String mid) {
        this.mid = mid;
    }


    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    /**
     * The underscore in this accessor name carries into the JavaBeans property name
     * (script_availability), so renaming the method changes the property name that any name-based
     * mapping derives from it.
     */
    public int getScript_availability() {
        return script_availability;
    }

    public void setScript_availability(int script_availability) {
        this.script_availability = script_availability;
    }

    public long getScript_responsetime() {
        return script_responsetime;
    }

    public void setScript_responsetime(long script_responsetime) {
        this.script_responsetime = script_responsetime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    /**
     * Stored separately from script_responsetime; setting one leaves the other unchanged.
     */
    public void setResponseTime(long responseTime){
        this.responseTime = responseTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * overallCPU, maxCPU and the CPU reservation fields below are independent longs, and no getter
     * derives one from another.
     */
    public long getOverallCPU() {
        return overallCPU;
    }

    public void setOverallCPU(long overallCPU) {
        this.overallCPU = overallCPU;
    }

    public long getMaxCPU() {
        return maxCPU;
    }

    public void setMaxCPU(long maxCPU) {
        this.maxCPU = maxCPU;
    }

    public long getReservedCPUUsed() {
        return reservedCPUUsed;
    }

    public void setReservedCPUUsed(long reservedCPUUsed) {
        this.reservedCPUUsed = reservedCPUUsed;
    }

    public long getUnreservedCPU() {
        return unreservedCPU;
    }

    public void setUnreservedCPU(long unreservedCPU) {
        this.unreservedCPU = unreservedCPU;
    }

    public double getOverallMemory() {
        return overallMemory;
    }

    public void setOverallMemory(double overallMemory) {
        this.overallMemory = overallMemory;
    }

    public double getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(double maxMemory) {
        this.maxMemory = maxMemory;
    }

    public double getReservedMemoryUsed() {
        return reservedMemoryUsed;
    }

    public void setReservedMemoryUsed(double reservedMemoryUsed) {
        this.reservedMemoryUsed = reservedMemoryUsed;
    }

    public double getUnreservedMemory() {
        return unreservedMemory;
    }

    public void setUnreservedMemory(double unreservedMemory) {
        this.unreservedMemory = unreservedMemory;
    }

    public long getOverallCPUDemand() {
        return overallCPUDemand;
    }

    public void setOverallCPUDemand(long overallCPUDemand) {
        this.overallCPUDemand = overallCPUDemand;
    }

    public long getOverallCpuUsage() {
        return overallCpuUsage;
    }

    public void setOverallCpuUsage(long overallCpuUsage) {
        this.overallCpuUsage = overallCpuUsage;
    }

    public long getConsummedHostMemory() {
        return consummedHostMemory;
    }

    public void setConsummedHostMemory(long consummedHostMemory) {
        this.consummedHostMemory = consummedHostMemory;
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

    public double getCompressedMemory() {
        return compressedMemory;
    }

    public void setCompressedMemory(double compressedMemory) {
        this.compressedMemory = compressedMemory;
    }

    public long getPrivateMemory() {
        return privateMemory;
    }

    public void setPrivateMemory(long privateMemory) {
        this.privateMemory = privateMemory;
    }

    public long getSharedMemory() {
        return sharedMemory;
    }

    public void setSharedMemory(long sharedMemory) {
        this.sharedMemory = sharedMemory;
    }

    public long getCpuReservation() {
        return cpuReservation;
    }

    public void setCpuReservation(long cpuReservation) {
        this.cpuReservation = cpuReservation;
    }

    public long getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(long cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public boolean isCpuExpandable() {
        return cpuExpandable;
    }

    public void setCpuExpandable(boolean cpuExpandable) {
        this.cpuExpandable = cpuExpandable;
    }

    public String getCpuSharelevel() {
        return cpuSharelevel;
    }

    public void setCpuSharelevel(String cpuSharelevel) {
        this.cpuSharelevel = cpuSharelevel;
    }

    public int getCpuShares() {
        return cpuShares;
    }

    public void setCpuShares(int cpuShares) {
        this.cpuShares = cpuShares;
    }

    public double getMemoryReservation() {
        return memoryReservation;
    }

    public void setMemoryReservation(double memoryReservation) {
        this.memoryReservation = memoryReservation;
    }

    public double getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(double memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public boolean isMemoryExpandable() {
        return memoryExpandable;
    }

    public void setMemoryExpandable(boolean memoryExpandable) {
        this.memoryExpandable = memoryExpandable;
    }

    public String getMemorySharelevel() {
        return memorySharelevel;
    }

    public void setMemorySharelevel(String memorySharelevel) {
        this.memorySharelevel = memorySharelevel;
    }

    public int getMemoryShares() {
        return memoryShares;
    }

    public void setMemoryShares(int memoryShares) {
        this.memoryShares = memoryShares;
    }

    /**
     * Returns the stored reference, not a copy; callers must check for null before iterating.
     */
    public List<ResourcePoolResourceData> getResourcePoolResources() {
        return resourcePoolResources;
    }

    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * are visible through getResourcePoolResources, and the reverse.
     */
    public void setResourcePoolResources(List<ResourcePoolResourceData> resourcePoolResources) {
        this.resourcePoolResources = resourcePoolResources;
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

    public int getInactiveVMs() {
        return inactiveVMs;
    }

    public void setInactiveVMs(int inactiveVMs) {
        this.inactiveVMs = inactiveVMs;
    }

    public int getTotalRPs() {
        return totalRPs;
    }

    public void setTotalRPs(int totalRPs) {
        this.totalRPs = totalRPs;
    }

    /**
     * Because this is a primitive int, an unset value reads as 0 and cannot be told apart from an
     * explicitly stored 0.
     */
    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public String getScript_message() {
        return script_message;
    }

    public void setScript_message(String script_message) {
        this.script_message = script_message;
    }

    public double getOverallCpuPercent() {
        return overallCpuPercent;
    }

    /**
     * The parameter name differs only in letter case from the field, and the value is stored
     * unchanged.
     */
    public void setOverallCpuPercent(double overallCPUPercent) {
        this.overallCpuPercent = overallCPUPercent;
    }

    public double getOverallMemoryPercent() {
        return overallMemoryPercent;
    }

    /**
     * Like the CPU percentage, this is independent of overallMemory and maxMemory and keeps only
     * the value it was last given.
     */
    public void setOverallMemoryPercent(double overallMemoryPercent) {
        this.overallMemoryPercent = overallMemoryPercent;
    }

    public long getReservationCpuUsedForVm() {
        return reservationCpuUsedForVm;
    }

    /**
     * This value and the other ForVm and ForPool fields are set directly by callers, not derived
     * from the reservation or limit settings.
     */
    public void setReservationCpuUsedForVm(long reservationCpuUsedForVm) {
        this.reservationCpuUsedForVm = reservationCpuUsedForVm;
    }

    public long getUnreservedCpuForPool() {
        return unreservedCpuForPool;
    }

    public void setUnreservedCpuForPool(long unreservedCpuForPool) {
        this.unreservedCpuForPool = unreservedCpuForPool;
    }

    public double getReservationMemoryUsedForVm() {
        return reservationMemoryUsedForVm;
    }

    public void setReservationMemoryUsedForVm(double reservationMemoryUsedForVm) {
        this.reservationMemoryUsedForVm = reservationMemoryUsedForVm;
    }

    public double getUnreservedMemoryForPool() {
        return unreservedMemoryForPool;
    }

    public void setUnreservedMemoryForPool(double unreservedMemoryForPool) {
        this.unreservedMemoryForPool = unreservedMemoryForPool;
    }

    /**
     * Reads the same field as isDiscovery; under JavaBeans rules the is prefix applies only to
     * primitive boolean, so getDiscovery is the accessor that bean introspection treats as the
     * getter for this Boolean property.
     */
    public Boolean getDiscovery() {
        return discovery;
    }
}
