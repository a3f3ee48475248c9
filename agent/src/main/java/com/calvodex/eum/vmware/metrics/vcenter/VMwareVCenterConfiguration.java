/*
 * Keeps the settings for collecting from a vCenter: credential, availability, discovery flag, poll
 * interval, XML response, the list of events to fetch and a raw settings table. setCollectionTime
 * and setEntityName accept their values but store nothing, so there is no getter for either.
 */
package com.calvodex.eum.vmware.metrics.vcenter;

import com.calvodex.eum.vmware.metrics.Configuration;
import com.calvodex.eum.vservers.VMCredential;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class VMwareVCenterConfiguration implements Configuration {
    private VMCredential credential;
    private int availability;
    private boolean isDiscovery;
    private int pollInterval;
    private String xmlResponse;
    private List<String> eventsToBeFetched;
    /**
     * Raw Hashtable with no type parameters. It is null until setConfig runs, and Hashtable
     * rejects null keys and values.
     */
    private Hashtable config;
    @Override
    public void setCollectionTime(long ct) {

    }

    @Override
    public void setEntityName(String name) {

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

    public void setEventsToBeFetched(List<String> eventsToBeFetched) {
        this.eventsToBeFetched = eventsToBeFetched;
    }

    public void setConfig(Hashtable config) {
        this.config = config;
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

    public List<String> getEventsToBeFetched() {
        // A missing list yields a fresh empty ArrayList, so callers can iterate without a null
        // check. Items added to that returned list are not kept.
        return (eventsToBeFetched != null) ? eventsToBeFetched : new ArrayList<>();
    }

    public Hashtable getConfig() {
        return config;
    }
}
