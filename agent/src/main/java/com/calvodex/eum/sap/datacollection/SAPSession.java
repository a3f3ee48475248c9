/*
 * Static helpers that open and close an XMI interface session on an already connected
 * SAPConnection by calling BAPI_XMI_LOGON and BAPI_XMI_LOGOFF. logon throws on lookup or call
 * errors and returns the success flag read from RETURN; logoff logs and swallows every exception.
 */
package com.calvodex.eum.sap.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;

public final class SAPSession {

    private static final String VERSION_XAL = "1.0";
    private static final String VERSION_XBP = "2.0";

    private SAPSession() {}

    public static boolean logon(SAPConnection connection, String iface) throws Exception {
        // XBP gets version 2.0; XAL and any other interface name get 1.0.
        String version = "XBP".equals(iface) ? VERSION_XBP : VERSION_XAL;
        JCoFunction fn = connection.getFunction("BAPI_XMI_LOGON");
        fn.getImportParameterList().setValue("INTERFACE", iface);
        fn.getImportParameterList().setValue("VERSION", version);
        fn.getImportParameterList().setValue("EXTPRODUCT", "ApplicationsManager");
        fn.getImportParameterList().setValue("EXTCOMPANY", "ZOHO");
        connection.execute(fn);

        boolean success = SAPConnection.isSuccess(fn);
        if (success) {
            EUMLog.log("DEBUG", "SAP: " + iface + " logon successful. Host: " + connection.getHost());
        } else {
            EUMLog.log("DEBUG", "SAP: " + iface + " logon failed. " + SAPConnection.getReturnMessage(fn));
        }
        return success;
    }

    /**
     * Swallowing errors lets collectData finish and the connection be closed even when the session
     * cannot be ended; the logoff RETURN status is not checked.
     */
    public static void logoff(SAPConnection connection, String iface) {
        try {
            JCoFunction fn = connection.getFunction("BAPI_XMI_LOGOFF");
            fn.getImportParameterList().setValue("INTERFACE", iface);
            connection.execute(fn);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: logoff failed for iface=" + iface + ": " + e.getMessage());
        }
    }
}
