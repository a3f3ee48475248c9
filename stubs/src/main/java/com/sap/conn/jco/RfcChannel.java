// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: the link from a destination
// to the SAP system that answers its calls. The only system this replacement reaches is the
// stand-in StandInSapSystem, whose data file is <dir>/<ashost>_<sysnr>.json, <dir> being the system
// property sap.system.dir (default <eum.home>/sap); with no such file the application server is not
// reachable (group 102), as JCo reports it.
package com.sap.conn.jco;

import java.io.File;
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
        String dir = System.getProperty("sap.system.dir", System.getProperty("eum.home") + File.separator + "sap");
        File data = new File(dir, p.getProperty("jco.client.ashost") + "_" + p.getProperty("jco.client.sysnr") + ".json");
        if (!data.isFile()) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                    "No SAP system is reachable for destination " + destination.name + " (ashost="
                    + p.getProperty("jco.client.ashost") + ", sysnr=" + p.getProperty("jco.client.sysnr") + ")");
        }
        return new StandInSapSystem(data, p);
    }
}
