// Stands in for SAP JCo (com.sap.conn.jco.ext), which no registry serves: what the application
// registers to hand JCo the properties of each destination by name.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener listener);

    boolean supportsEvents();
}
