package com.calvodex.eum.vmware.vxrail;

/**
 * Mutable holder for one VM's collected values, which VMwareVxRailDataFormatter copies into a VirtualMachine element.
 */
public class VMwareVxRailVmDCBean {

    private String name;
    private String uuid;
    private String vmId;
    private String mid;
    private long collectionTime;
    private String locid;
    private String powerState;
    private String hostName;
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

    public String getVmId() {
        return vmId;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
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

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
