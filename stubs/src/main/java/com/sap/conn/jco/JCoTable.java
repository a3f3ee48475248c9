// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: a table, rows of the same
// named fields, read and written through the current row.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

public class JCoTable extends JCoRecord {

    private final List<Object[]> rows = new ArrayList<>();
    private int current = -1;

    JCoTable(Layout rowLayout) {
        super(rowLayout);
    }

    @Override
    Object[] row() {
        if (current < 0) {
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_STATE, "JCO_ERROR_ILLEGAL_STATE",
                    "Table " + layout.name + " has no current row");
        }
        return rows.get(current);
    }

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int pos) {
        if (pos < 0 || pos >= rows.size()) {
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Row " + pos + " is out of range for table " + layout.name + " with " + rows.size() + " rows");
        }
        current = pos;
    }

    /** Adds a row of initial values at the end and makes it the current row. */
    public void appendRow() {
        rows.add(newRow());
        current = rows.size() - 1;
    }

    /** Removes all rows. */
    @Override
    public void clear() {
        rows.clear();
        current = -1;
    }

    @Override
    void copyFrom(JCoRecord source) {
        if (source == this) {
            return;
        }
        clear();
        for (Object[] row : ((JCoTable) source).rows) {
            appendRow();
            copyRow(row, source.layout, row());
        }
    }
}
