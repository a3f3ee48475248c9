// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: a structure, one row of named
// fields.
package com.sap.conn.jco;

public class JCoStructure extends JCoRecord {

    private final Object[] values;

    JCoStructure(Layout layout) {
        super(layout);
        values = newRow();
    }

    @Override
    Object[] row() {
        return values;
    }
}
