// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: the field names of a record
// (a structure, a table row or a parameter list) in their order, as the SAP system describes a
// function module. A field that is itself a structure or a table carries its own layout.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

final class Layout {

    final String name;
    final List<String> fields = new ArrayList<>();
    private final List<Layout> nested = new ArrayList<>();
    private final List<Boolean> tables = new ArrayList<>();

    Layout(String name) {
        this.name = name;
    }

    Layout field(String fieldName) {
        return add(fieldName, null, false);
    }

    Layout structure(Layout structure) {
        return add(structure.name, structure, false);
    }

    Layout table(Layout rowLayout) {
        return add(rowLayout.name, rowLayout, true);
    }

    private Layout add(String fieldName, Layout layout, boolean table) {
        fields.add(fieldName);
        nested.add(layout);
        tables.add(table);
        return this;
    }

    int indexOf(String fieldName) {
        return fields.indexOf(fieldName);
    }

    /** A plain field starts empty; a structure or table field starts as an empty record. */
    Object initialValue(int index) {
        Layout layout = nested.get(index);
        if (layout == null) {
            return "";
        }
        return tables.get(index) ? new JCoTable(layout) : new JCoStructure(layout);
    }
}
