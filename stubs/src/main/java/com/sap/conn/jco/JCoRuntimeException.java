// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: an unchecked failure of a JCo
// data access, such as a field name that the record does not have.
package com.sap.conn.jco;

public class JCoRuntimeException extends RuntimeException {

    public JCoRuntimeException(int group, String key, String message) {
        super(key + ": " + message + " (group " + group + ")");
    }
}
