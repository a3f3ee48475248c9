/*
 * Holds one storage server read from the manager's storage list, marshalled by JAXB as an
 * attributes-only Storage element under DC. The collector fills it from one JSON entry: the id as
 * a decimal string, name, type and status strings, used and max storage as doubles, and the disk
 * count. cid holds the monitor id mapped from that storage id. Missing or null numbers arrive as
 * 0.
 */
package com.calvodex.eum.hpe.morpheus.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

public class HpeStorageServerNode {

    /**
     * Starts empty so the cid attribute is written even before a monitor id is assigned.
     */
    private String cid = "";
    private long ct;
    private String hpeStorageId;
    private String storageName;
    private String storageType;
    private String storageStatus;
    private double usedStorage;
    private double maxStorage;
    private long diskCount;

    @XmlAttribute(name = "cid")
    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @XmlAttribute(name = "ct")
    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    /**
     * Holds the API id as text, for example "4", or "0" when the entry had no numeric id.
     */
    @XmlAttribute(name = "StorageId")
    public String getHpeStorageId() {
        return hpeStorageId;
    }

    public void setHpeStorageId(String hpeStorageId) {
        this.hpeStorageId = hpeStorageId;
    }

    @XmlAttribute(name = "StorageName")
    public String getStorageName() {
        return storageName;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }

    @XmlAttribute(name = "StorageType")
    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    @XmlAttribute(name = "StorageStatus")
    public String getStorageStatus() {
        return storageStatus;
    }

    public void setStorageStatus(String storageStatus) {
        this.storageStatus = storageStatus;
    }

    @XmlAttribute(name = "UsedStorage")
    public double getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(double usedStorage) {
        this.usedStorage = usedStorage;
    }

    @XmlAttribute(name = "MaxStorage")
    public double getMaxStorage() {
        return maxStorage;
    }

    public void setMaxStorage(double maxStorage) {
        this.maxStorage = maxStorage;
    }

    /**
     * The disk count is written under the attribute name MaxIops, so readers of the XML find it by
     * that name.
     */
    @XmlAttribute(name = "MaxIops")
    public long getDiskCount() {
        return diskCount;
    }

    public void setDiskCount(long diskCount) {
        this.diskCount = diskCount;
    }
}
