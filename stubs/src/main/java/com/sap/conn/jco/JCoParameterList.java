// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: the import, export or table
// parameters of a function, each parameter a field of one row.
package com.sap.conn.jco;

public class JCoParameterList extends JCoRecord {

    private final Object[] values;

    JCoParameterList(Layout layout) {
        super(layout);
        values = newRow();
    }

    @Override
    Object[] row() {
        return values;
    }
}
