// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: marks a stateful session on a
// destination, so that the calls between begin and end share one connection (and what they set up
// on the SAP system, such as an XMI logon).
package com.sap.conn.jco;

public final class JCoContext {

    private JCoContext() {
    }

    public static void begin(JCoDestination destination) {
        destination.beginContext();
    }

    public static void end(JCoDestination destination) {
        destination.endContext();
    }

    public static boolean isStateful(JCoDestination destination) {
        return destination.isStateful();
    }
}
