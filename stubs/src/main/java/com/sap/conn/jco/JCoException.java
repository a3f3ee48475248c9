// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: a checked failure of a JCo
// call, with its error group and key. The groups are those the agent tells apart.
package com.sap.conn.jco;

public class JCoException extends Exception {

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_CONVERSION = 122;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 126;
    public static final int JCO_ERROR_ILLEGAL_ARGUMENT = 131;
    public static final int JCO_ERROR_ILLEGAL_STATE = 136;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(key + ": " + message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }
}
