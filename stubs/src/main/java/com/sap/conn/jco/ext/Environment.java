// Stands in for SAP JCo (com.sap.conn.jco.ext), which no registry serves: holds the one
// DestinationDataProvider of the JVM.
package com.sap.conn.jco.ext;

public final class Environment {

    private static DestinationDataProvider destinationDataProvider = null;

    private Environment() {
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return destinationDataProvider != null;
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("A DestinationDataProvider is already registered");
        }
        destinationDataProvider = provider;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider;
    }
}
