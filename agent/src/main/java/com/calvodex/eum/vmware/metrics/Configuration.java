/*
 * Setters for a monitoring configuration: credentials, entity name, availability, discovery flag,
 * poll interval, collection time and raw XML response.
 */
package com.calvodex.eum.vmware.metrics;

import com.calvodex.eum.vservers.VMCredential;

public interface Configuration {

    public void setVMCredential(VMCredential mCredential);

    public void setEntityName(String entityName);

    public void setAvailability(int availability);

    public void setIsDiscovery(boolean isDiscovery);

    public void setPollInterval(int pollInterval);

    public void setCollectionTime(long collectionTime);

    public void setXmlResponse(String xmlResponse);

}
