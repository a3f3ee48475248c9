// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: an exception that the called
// function module raised on the SAP system, named by its key (e.g. NOT_FOUND).
package com.sap.conn.jco;

public class AbapException extends JCoException {

    public AbapException(String key, String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message);
    }
}
