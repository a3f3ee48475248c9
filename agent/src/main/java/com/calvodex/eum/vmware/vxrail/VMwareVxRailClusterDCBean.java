/*
 * Plain mutable bean for one cluster's data, with a private field plus a getter and setter for
 * each of its twelve values and no logic or checks. Its product type, cluster id, health, vc
 * connected, device type and operational status fields line up by name with the cluster keys in
 * VMwareVxRailAPIKeyConstants.
 */
package com.calvodex.eum.vmware.vxrail;

public class VMwareVxRailClusterDCBean {

    private String productType;
    private String uuid;
    private String clusterId;
    private String mid;
    /**
     * This field is a primitive long, and clusterHealthStatus is a primitive int, so both read 0
     * rather than null until set. Every String field reads null until set.
     */
    private long ct;
    private String cid;
    private String locid;
    /**
     * health keeps the text, while clusterHealthStatus holds a separate int. Nothing in this class
     * derives one from the other, so a caller has to set both.
     */
    private String health;
    private String vcConnected;
    private String deviceType;
    private String operationalStatus;
    private int clusterHealthStatus;

    public int getClusterHealthStatus() {
        return clusterHealthStatus;
    }

    public void setClusterHealthStatus(int clusterHealthStatus) {
        this.clusterHealthStatus = clusterHealthStatus;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long collectionTime) {
        this.ct = collectionTime;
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

    public String getVcConnected() {
        return vcConnected;
    }

    public void setVcConnected(String vcConnected) {
        this.vcConnected = vcConnected;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
