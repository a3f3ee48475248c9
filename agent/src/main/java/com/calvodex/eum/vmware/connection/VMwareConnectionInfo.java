/*
 * Holds the result of a VMware connection attempt: the connection, an error code and an ignore-DC
 * flag. The failed state is not passed in but derived from whether the connection is null.
 */
package com.calvodex.eum.vmware.connection;

public class VMwareConnectionInfo{

    private final VMwareConnection connection;
    private final int errorCode;
    private final boolean isConnectionFailed;
    private final boolean ignoreDC;

    public VMwareConnectionInfo(final VMwareConnection connection, final int errorCode, final boolean ignoreDC){
        // A null connection marks failure whatever errorCode says, so getConnection returns null
        // exactly when isConnectionFailed is true.
        this.isConnectionFailed = (connection == null);
        this.connection = connection;
        this.errorCode = errorCode;
        this.ignoreDC = ignoreDC;
    }

    public boolean isConnectionFailed() {
        return isConnectionFailed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isIgnoreDC() {
        return ignoreDC;
    }

    public VMwareConnection getConnection() {
        return connection;
    }
}
