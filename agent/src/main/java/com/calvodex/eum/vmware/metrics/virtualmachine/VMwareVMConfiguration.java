/*
 * Keeps the settings for collecting from one virtual machine: credential, availability, discovery
 * flag, poll interval, entity name and XML response. Each is stored by a Configuration setter and
 * read back by a matching getter. Unlike the vCenter configuration it stores the entity name, but
 * setCollectionTime still discards its value.
 */
package com.calvodex.eum.vmware.metrics.virtualmachine;

import com.calvodex.eum.vmware.metrics.Configuration;
import com.calvodex.eum.vservers.VMCredential;

public class VMwareVMConfiguration implements Configuration {
    private VMCredential credential;
    private int availability;
    private boolean isDiscovery;
    private int pollInterval;
    private String entityName;
    private String xmlResponse;
    /**
     * The collection time is dropped, so nothing in this class can report it later.
     */
    @Override
    public void setCollectionTime(long ct) {

    }

    @Override
    public void setEntityName(String name) {
        this.entityName = name;
    }

    @Override
    public void setVMCredential(VMCredential vMCredential) {
        this.credential = vMCredential;
    }

    @Override
    public void setAvailability(int availability) {
        this.availability = availability;
    }

    @Override
    public void setIsDiscovery(boolean isDiscovery) {
        this.isDiscovery = isDiscovery;
    }

    @Override
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    public void setXmlResponse(String xmlResponse) {
        this.xmlResponse = xmlResponse;
    }

    /**
     * Returns the stored credential reference as given, or null until setVMCredential has run.
     */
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

    /**
     * Returns null until setEntityName has run.
     */
    public String getEntityName() {
        return entityName;
    }

    public String getXmlResponse() {
        return xmlResponse;
    }
}
