// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: makes a destination from the
// properties that the registered DestinationDataProvider holds under its name.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

public final class JCoDestinationManager {

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String destinationName) throws JCoException {
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        if (provider == null) {
            throw new JCoException(JCoException.JCO_ERROR_ILLEGAL_STATE, "JCO_ERROR_ILLEGAL_STATE",
                    "No DestinationDataProvider is registered to look up destination " + destinationName);
        }
        Properties properties = provider.getDestinationProperties(destinationName);
        if (properties == null) {
            throw new JCoException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Destination " + destinationName + " does not exist");
        }
        // A copy, so that the destination keeps its settings when the provider drops or changes them.
        Properties copy = new Properties();
        copy.putAll(properties);
        return new JCoDestination(destinationName, copy);
    }
}
