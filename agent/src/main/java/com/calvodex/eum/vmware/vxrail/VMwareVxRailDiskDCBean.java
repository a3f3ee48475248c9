/*
 * Carries one disk's collected properties as plain fields, each with a getter and a setter, and
 * does no checking; unset values stay null or 0. VMwareVxRailDataFormatter reads most of these
 * getters when it builds the Disk children of its DC document.
 */
package com.calvodex.eum.vmware.vxrail;

public class VMwareVxRailDiskDCBean {

    private String name;
    private String uuid;
    private String diskId;
    private String mid;
    private String manufacturer;
    private String diskType;
    /**
     * Copied by the formatter into its Disk entry, where it is written as the ct attribute.
     */
    private long collectionTime;
    private String locid;
    /**
     * A numeric state held as a long and written unchanged as the diskState attribute.
     */
    private long diskState;
    private String protocol;
    /**
     * Speed and capacity are kept as text, so any units or format come from whoever sets them.
     */
    private String maxSpeed;
    private String maxCapacity;
    /**
     * Passed through as text to the diskClaimType attribute, with no check on its value.
     */
    private String diskClaimType;
    private String cid;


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

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public long getDiskState() {
        return diskState;
    }

    public void setDiskState(long diskState) {
        this.diskState = diskState;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getMaxCapacity() {
        return maxCapacity;
    }

    public void setMaxCapacity(String maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public String getDiskClaimType() {
        return diskClaimType;
    }

    public void setDiskClaimType(String diskClaimType) {
        this.diskClaimType = diskClaimType;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
