// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: what structures, tables and
// parameter lists share, named fields read and written on the current row. Field values are kept
// as the SAP system or the caller gave them and converted on reading.
package com.sap.conn.jco;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class JCoRecord {

    final Layout layout;

    JCoRecord(Layout layout) {
        this.layout = layout;
    }

    /** The values of the current row, in the order of the layout's fields. */
    abstract Object[] row();

    Object[] newRow() {
        Object[] row = new Object[layout.fields.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = layout.initialValue(i);
        }
        return row;
    }

    private int index(String name) {
        int index = layout.indexOf(name);
        if (index < 0) {
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_FIELD_NOT_FOUND",
                    "Field " + name + " is not a member of " + layout.name);
        }
        return index;
    }

    private JCoRuntimeException conversion(String name, Object value, String type) {
        return new JCoRuntimeException(JCoException.JCO_ERROR_CONVERSION, "JCO_ERROR_CONVERSION",
                "Cannot convert the value '" + value + "' of field " + name + " in " + layout.name + " to " + type);
    }

    private String text(String name, Object value) {
        if (value instanceof JCoRecord) {
            throw conversion(name, ((JCoRecord) value).layout.name, "a string");
        }
        return String.valueOf(value);
    }

    public String getString(String name) {
        return text(name, row()[index(name)]);
    }

    public String getString(int index) {
        if (index < 0 || index >= layout.fields.size()) {
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_FIELD_NOT_FOUND",
                    "Field index " + index + " is out of range for " + layout.name);
        }
        return text(layout.fields.get(index), row()[index]);
    }

    /** A blank field reads as 0. */
    public int getInt(String name) {
        Object value = row()[index(name)];
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = text(name, value).trim();
        try {
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw conversion(name, text, "int");
        }
    }

    /** A blank field reads as 0. */
    public double getDouble(String name) {
        Object value = row()[index(name)];
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = text(name, value).trim();
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw conversion(name, text, "double");
        }
    }

    /**
     * Reads an ABAP date (yyyyMMdd or yyyy-MM-dd) or time (HHmmss or HH:mm:ss); a blank or initial
     * date reads as null.
     */
    public Date getDate(String name) {
        Object value = row()[index(name)];
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = text(name, value).trim();
        if (text.isEmpty() || "00000000".equals(text) || "0000-00-00".equals(text)) {
            return null;
        }
        String pattern;
        switch (text.length()) {
            case 10: pattern = "yyyy-MM-dd"; break;
            case 8:  pattern = text.indexOf(':') > 0 ? "HH:mm:ss" : "yyyyMMdd"; break;
            case 6:  pattern = "HHmmss"; break;
            default: throw conversion(name, text, "a date");
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw conversion(name, text, "a date");
        }
    }

    /**
     * A structure or table field takes a copy of the given record's fields of the same names; a
     * plain field keeps the value as given, null setting it back to empty.
     */
    public void setValue(String name, Object value) {
        int index = index(name);
        Object current = row()[index];
        if (current instanceof JCoRecord || value instanceof JCoRecord) {
            if (!(current instanceof JCoRecord) || !(value instanceof JCoRecord)
                    || (current instanceof JCoTable) != (value instanceof JCoTable)) {
                throw conversion(name, value, current instanceof JCoRecord ? ((JCoRecord) current).layout.name : "a plain field");
            }
            ((JCoRecord) current).copyFrom((JCoRecord) value);
        } else {
            row()[index] = value == null ? "" : value;
        }
    }

    public JCoStructure getStructure(String name) {
        Object value = row()[index(name)];
        if (!(value instanceof JCoStructure)) {
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_FIELD_NOT_FOUND",
                    name + " in " + layout.name + " is not a structure");
        }
        return (JCoStructure) value;
    }

    public JCoTable getTable(String name) {
        Object value = row()[index(name)];
        if (!(value instanceof JCoTable)) {
            throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_FIELD_NOT_FOUND",
                    name + " in " + layout.name + " is not a table");
        }
        return (JCoTable) value;
    }

    /** Sets every field of the current row back to its initial value. */
    public void clear() {
        Object[] row = row();
        System.arraycopy(newRow(), 0, row, 0, row.length);
    }

    void copyFrom(JCoRecord source) {
        copyRow(source.row(), source.layout, row());
    }

    /** Copies the fields that both layouts name; records are copied field by field. */
    void copyRow(Object[] from, Layout fromLayout, Object[] to) {
        for (int i = 0; i < to.length; i++) {
            int j = fromLayout.indexOf(layout.fields.get(i));
            if (j < 0) {
                continue;
            }
            if (to[i] instanceof JCoRecord) {
                if (from[j] instanceof JCoRecord) {
                    ((JCoRecord) to[i]).copyFrom((JCoRecord) from[j]);
                }
            } else if (!(from[j] instanceof JCoRecord)) {
                to[i] = from[j];
            }
        }
    }
}
