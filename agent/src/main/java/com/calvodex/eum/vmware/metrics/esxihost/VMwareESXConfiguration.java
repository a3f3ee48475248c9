/*
 * Keeps the settings for one ESXi host that a metrics collector reads: credential, availability
 * flag, discovery flag, poll interval in minutes and a raw XML response. It implements the shared
 * Configuration setters but keeps only some of them.
 */
package com.calvodex.eum.vmware.metrics.esxihost;

import com.calvodex.eum.vmware.metrics.Configuration;
import com.calvodex.eum.vservers.VMCredential;

public class VMwareESXConfiguration implements Configuration {
    private VMCredential credential;
    private int availability;
    private boolean isDiscovery;
    private int pollInterval;
    private String xmlResponse;

    @Override
    public void setVMCredential(VMCredential credential) {
        this.credential = credential;
    }

    /**
     * Accepted to satisfy the interface; the name is dropped, and the host name comes from the
     * credential instead.
     */
    @Override
    public void setEntityName(String name) {}

    @Override
    public void setAvailability(int availability) {
        this.availability = availability;
    }

    @Override
    public void setIsDiscovery(boolean isDiscovery) {
        this.isDiscovery = isDiscovery;
    }

    /**
     * Used as a number of minutes: the collector's time window starts this many minutes before the
     * server's current time.
     */
    @Override
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    /**
     * Ignored as well; the collector uses the vSphere server's own clock rather than a time
     * supplied here.
     */
    @Override
    public void setCollectionTime(long collectionTime) {}

    /**
     * Stored without parsing and copied unchanged into the MetricsManager that the collector
     * returns.
     */
    @Override
    public void setXmlResponse(String response) {
        this.xmlResponse = response;
    }

    public VMCredential getCredential() {
        return credential;
    }

    public int getAvailability() {
        return availability;
    }

    public boolean getIsDiscovery() {
        return isDiscovery;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public String getXmlResponse() {
        return xmlResponse;
    }
}
