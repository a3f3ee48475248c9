// Stands in for SAP JCo (com.sap.conn.jco.ext), which no registry serves: the listener a
// DestinationDataProvider would tell of changed destinations. This replacement reads a destination's
// properties afresh on every JCoDestinationManager.getDestination, so it sends no events.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
}
