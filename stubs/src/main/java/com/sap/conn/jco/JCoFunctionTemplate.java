// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: the parameters of a function
// module as the SAP system describes them, from which new function calls are made.
package com.sap.conn.jco;

public class JCoFunctionTemplate {

    final String name;
    final Layout imports;
    final Layout exports;
    final Layout tables;

    JCoFunctionTemplate(String name, Layout imports, Layout exports, Layout tables) {
        this.name = name;
        this.imports = imports;
        this.exports = exports;
        this.tables = tables;
    }

    public JCoFunction getFunction() {
        return new JCoFunction(this);
    }
}
