/*
 * Copies a cluster monitor's vCenter connection details, identifiers, collection time and uptime
 * flag out of a raw Hashtable once, in the package-private constructor. After that the values are
 * only read back through getters, because no setter exists.
 */
package com.calvodex.eum.vmware.cluster.datacollection;

import java.util.Hashtable;

public class ClusterDCConfiguration {

    private String clusterName = "";
    private String vcenterIp = "";
    private String vCenterPort = "";
    private String userName = "";
    private String password = "";
    private String monitorId = "";
    private String locationId = "";
    private String monitorType;

    private long collectionTime = 0;

    private boolean isUptime = false;

    /**
     * The name, vcenterHostName, port, username and password keys must be present, or get returns
     * null and toString throws NullPointerException; the optional keys keep the field defaults
     * (empty string, 0, false) when absent.
     */
    ClusterDCConfiguration(Hashtable config) {

        this.clusterName = config.get("name").toString();
        this.vcenterIp = config.get("vcenterHostName").toString();
        this.vCenterPort = config.get("port").toString();
        this.userName = config.get("username").toString();
        this.password = config.get("password").toString();

        if (config.containsKey("mid")) {
            this.monitorId = config.get("mid").toString();
        }
        if (config.containsKey("locid")) {
            this.locationId = config.get("locid").toString();
        }

        // The value must be a String of digits: any other type throws ClassCastException, and text
        // such as "12a" throws NumberFormatException.
        if (config.containsKey("ct")) {
            this.collectionTime = Long.parseLong((String) config.get("ct"));
        }

        // parseBoolean is true only for "true" in any letter case, so "yes" or "1" leave the flag
        // false.
        if (config.containsKey("uptime_monitor")) {
            this.isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());
        }

    }

    public String getClusterName() {
        return clusterName;
    }

    public String getVcenterIp() {
        return vcenterIp;
    }

    public String getvCenterPort() {
        return vCenterPort;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public String getLocationId() {
        return locationId;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public boolean isUptime() {
        return isUptime;
    }

}
