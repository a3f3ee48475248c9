package com.calvodex.eum.vmware.metrics;

import java.util.HashMap;

/**
 * What one task and event collection produced: the collected sections by name, and the XML
 * response of the poll that it belongs to.
 */
public class MetricsManager {

    private HashMap<String, String> collectedData;
    private String xmlResponse;

    public HashMap<String, String> getCollectedData() {
        return collectedData;
    }

    public void setCollectedData(HashMap<String, String> collectedData) {
        this.collectedData = collectedData;
    }

    public void setXmlResponse(String xmlResponse) {
        this.xmlResponse = xmlResponse;
    }
}
