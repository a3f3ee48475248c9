// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: the link from a destination
// to the SAP system that answers its calls. No SAP system can be reached from this replacement yet,
// so open() fails as JCo does when the application server cannot be reached (group 102).
package com.sap.conn.jco;

import java.util.Properties;

interface RfcChannel {

    /** A round trip to the system with the destination's logon, no function called. */
    void ping() throws JCoException;

    /** The parameter layouts of the named function module, or null when the system has none. */
    JCoFunctionTemplate describe(String functionName) throws JCoException;

    /**
     * Runs the function on the system: sends its import and table parameters, then fills its export
     * and table parameters from the answer, or throws AbapException with the key the module raised.
     */
    void call(JCoFunction function) throws JCoException;

    void close();

    static RfcChannel open(JCoDestination destination) throws JCoException {
        Properties p = destination.properties;
        throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                "No SAP system is reachable for destination " + destination.name + " (ashost="
                + p.getProperty("jco.client.ashost") + ", sysnr=" + p.getProperty("jco.client.sysnr") + ")");
    }
}
