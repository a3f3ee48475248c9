package com.calvodex.eum.vmware.vxrail;

/**
 * Mutable holder for one host's collected values, which VMwareVxRailDataFormatter copies into a Host element.
 */
public class VMwareVxRailHostDCBean {

    private String name;
    private String uuid;
    private String hostId;
    private String mid;
    private String manufacturer;
    private String nodeType;
    private long collectionTime;
    private String locid;
    private String health;
    private String chassisHealth;
    private String powerSupply;
    private long slot;
    private String cid;
    private int hostHealthStatus;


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

    public void setHostId(String hostId) {
        this.hostId = hostId;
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

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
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

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public String getChassisHealth() {
        return chassisHealth;
    }

    public void setChassisHealth(String chassisHealth) {
        this.chassisHealth = chassisHealth;
    }

    public String getPowerSupply() {
        return powerSupply;
    }

    public void setPowerSupply(String powerSupply) {
        this.powerSupply = powerSupply;
    }

    public long getSlot() {
        return slot;
    }

    public void setSlot(long slot) {
        this.slot = slot;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getHostHealthStatus() {
        return hostHealthStatus;
    }

    public void setHostHealthStatus(int hostHealthStatus) {
        this.hostHealthStatus = hostHealthStatus;
    }
}
