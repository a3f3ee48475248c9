package com.calvodex.eum.hpe.morpheus.server;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * HpeVolumeNode is bean class to store what are all the fields we need
 */
public class HpeVolumeNode {
    /**
     * Fields
     */
    private String cid = "";
    /**
     * Unlike cid, which starts empty, the String fields below stay null until set and the numeric
     * ones start at 0.
     */
    private long ct;
    /**
     * JAXB omits an attribute whose value is null, so an unset String field is absent from the
     * XML, while cid and the primitive fields are always written.
     */
    private String volumeId;
    private String volumeName;
    private String volumeType;
    private String storageServerId;
    private String volumeStatus;
    /**
     * Held as an int rather than a boolean, so IsVolumeActive is written as whatever number the
     * caller sets.
     */
    private int isVolumeActive;
    /**
     * Written exactly as set, with no unit conversion and no check against maxStorage.
     */
    private long usedStorage;
    private long maxStorage;
    private long maxIops;

    /**
     * Gets cid of the volume type
     *
     * @return cid
     */
    @XmlAttribute(name = "cid")
    public String getCid() {
        // JAXB reads these attributes through the annotated getters, so the annotation on each
        // getter decides the XML attribute name, not the field name.
        return cid;
    }

    /**
     * Sets cid
     *
     * @param cid cid
     */
    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * Gets CT of the volume type
     *
     * @return ct
     */
    @XmlAttribute(name = "ct")
    public long getCt() {
        return ct;
    }

    /**
     * Sets ct
     *
     * @param ct ct
     */
    public void setCt(long ct) {
        this.ct = ct;
    }

    /**
     * Gets volume ID
     *
     * @return Volume ID
     */
    @XmlAttribute(name = "VolumeId")
    public String getVolumeId() {
        // The XML name is VolumeId with a capital V, and the other volume attributes use the same
        // capitalized style, unlike cid and ct.
        return volumeId;
    }

    /**
     * Sets volume ID
     *
     * @param volumeId volume ID
     */
    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    /**
     * Gets volume name
     *
     * @return Volume name
     */
    @XmlAttribute(name = "VolumeName")
    public String getVolumeName() {
        return volumeName;
    }

    /**
     * Sets volume name
     *
     * @param volumeName volume name
     */
    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    /**
     * Gets volume type
     *
     * @return volume type
     */
    @XmlAttribute(name = "VolumeType")
    public String getVolumeType() {
        return volumeType;
    }

    /**
     * Sets volume type
     *
     * @param volumeType volume type
     */
    public void setVolumeType(String volumeType) {
        this.volumeType = volumeType;
    }

    /**
     * Gets storage server ID
     *
     * @return Storage server ID
     */
    @XmlAttribute(name = "StorageServerId")
    public String getStorageServerId() {
        return storageServerId;
    }

    /**
     * Sets storage server ID
     *
     * @param storageServerId storage server id
     */
    public void setStorageServerId(String storageServerId) {
        this.storageServerId = storageServerId;
    }

    /**
     * Gets volume status
     *
     * @return volume status
     */
    @XmlAttribute(name = "VolumeStatus")
    public String getVolumeStatus() {
        return volumeStatus;
    }

    /**
     * Sets volume status
     *
     * @param volumeStatus volume status
     */
    public void setVolumeStatus(String volumeStatus) {
        this.volumeStatus = volumeStatus;
    }

    /**
     * Gets whether volume is active
     *
     * @return Whether volume is active or not
     */
    @XmlAttribute(name = "IsVolumeActive")
    public int getIsVolumeActive() {
        return isVolumeActive;
    }

    /**
     * Sets whether volume is active
     *
     * @param isVolumeActive whether volume is active or not
     */
    public void setIsVolumeActive(int isVolumeActive) {
        this.isVolumeActive = isVolumeActive;
    }

    /**
     * Gets used storage
     *
     * @return Used storage
     */
    @XmlAttribute(name = "UsedStorage")
    public long getUsedStorage() {
        return usedStorage;
    }

    /**
     * Sets used storage
     *
     * @param usedStorage used storage
     */
    public void setUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }

    /**
     * Gets max storage
     *
     * @return Max Storage
     */
    @XmlAttribute(name = "MaxStorage")
    public long getMaxStorage() {
        return maxStorage;
    }

    /**
     * Sets max storage
     *
     * @param maxStorage max storage
     */
    public void setMaxStorage(long maxStorage) {
        this.maxStorage = maxStorage;
    }

    /**
     * Gets max IOPS
     *
     * @return Maximum IOPS
     */
    @XmlAttribute(name = "MaxIops")
    public long getMaxIops() {
        return maxIops;
    }

    /**
     * Sets Max IOPS
     *
     * @param maxIops max IOPS
     */
    public void setMaxIops(long maxIops) {
        this.maxIops = maxIops;
    }
}
