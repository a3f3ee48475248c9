// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves. The collectors load this class
// by name to see whether JCo is on the classpath.
package com.sap.conn.jco;

public final class JCo {

    private JCo() {
    }
}
