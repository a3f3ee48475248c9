/*
 * Top-level mutable bean that gathers the system's own values together with the cluster, host,
 * disk and VM beans collected for it. Its description, version, installed time, upgrade status,
 * network connected and vc connected fields line up by name with the system keys in
 * VMwareVxRailAPIKeyConstants. Each field has a plain getter and setter with no logic or
 * validation. Keeping the lists consistent with the scalar fields is left to the code that fills
 * the bean.
 */
package com.calvodex.eum.vmware.vxrail;

import java.util.ArrayList;
import java.util.List;

public class VMwareVxRailDCBean {

    /**
     * discovery is a Boolean wrapper, so it reads null until set, while the int and long fields
     * read 0.
     */
    private Boolean discovery;
    private String mt;
    private String name;
    private String uuid;
    private String mid;
    private long ct;
    private String locid;
    private String description;
    private String version;
    /**
     * Unlike the text fields around it, installedTime is a long, so a caller has to supply it as a
     * number.
     */
    private long installedTime;
    private String upgradeStatus;
    private String networkConnected;
    private String vcConnected;

    /**
     * availability and errorCode start at 0. Nothing in this class maps the Healthy, Warning,
     * Critical and Error strings from VMwareVxRailAPIKeyConstants onto them.
     */
    private int availability;
    private int errorCode;
    /**
     * The four lists start empty rather than null, so callers can add to them at once through the
     * getters. The getters return the live list, not a copy.
     */
    private List<VMwareVxRailClusterDCBean> clusters = new ArrayList<>();
    private List<VMwareVxRailHostDCBean> hosts = new ArrayList<>();
    private List<VMwareVxRailDiskDCBean> disks = new ArrayList<>();
    private List<VMwareVxRailVmDCBean> vms = new ArrayList<>();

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

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getInstalledTime() {
        return installedTime;
    }

    public void setInstalledTime(long installedTime) {
        this.installedTime = installedTime;
    }

    public String getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(String upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public String getNetworkConnected() {
        return networkConnected;
    }

    public void setNetworkConnected(String networkConnected) {
        this.networkConnected = networkConnected;
    }

    public String getVcConnected() {
        return vcConnected;
    }

    public void setVcConnected(String vcConnected) {
        this.vcConnected = vcConnected;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<VMwareVxRailClusterDCBean> getClusters() {
        return clusters;
    }

    /**
     * Stores the given list itself, replacing the initial one. Passing null makes getClusters
     * return null, and later changes to the caller's list show through here. The other three list
     * setters behave the same way.
     */
    public void setClusters(List<VMwareVxRailClusterDCBean> clusters) {
        this.clusters = clusters;
    }

    public List<VMwareVxRailHostDCBean> getHosts() {
        return hosts;
    }

    public void setHosts(List<VMwareVxRailHostDCBean> hosts) {
        this.hosts = hosts;
    }

    public List<VMwareVxRailDiskDCBean> getDisks() {
        return disks;
    }

    public void setDisks(List<VMwareVxRailDiskDCBean> disks) {
        this.disks = disks;
    }

    public List<VMwareVxRailVmDCBean> getVms() {
        return vms;
    }

    public void setVms(List<VMwareVxRailVmDCBean> vms) {
        this.vms = vms;
    }

    public Boolean getDiscovery() {
        return discovery;
    }

    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }
}
