// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: the function modules of a
// destination's SAP system, described by the system itself.
package com.sap.conn.jco;

public class JCoRepository {

    private final JCoDestination destination;

    JCoRepository(JCoDestination destination) {
        this.destination = destination;
    }

    /** Null when the SAP system has no function module of that name. */
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        return destination.describe(functionName);
    }
}
