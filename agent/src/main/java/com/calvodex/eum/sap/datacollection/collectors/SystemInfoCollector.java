/*
 * Runs RFC_SYSTEM_INFO once over the given connection and copies nine fields of its RFCSI_EXPORT
 * structure onto the root element as sap_ attributes. It then derives the server's local date and
 * time from the reported zone offset and daylight flag. Those two values are written as attributes
 * and also passed to the connection through setSapServerTime. The time step has its own catch, so
 * if it fails the earlier attributes stay and only a DEBUG line is logged; any other failure is
 * logged the same way.
 */
package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects system information from SAP RFC_SYSTEM_INFO function module.
 */
public class SystemInfoCollector implements SAPMetricCollector {

    @Override
    public String getName() {
        return "SystemInfo";
    }

    @Override
    public void collect(SAPConnection connection, Document doc, Element root) {
        try {
            // The same JCoFunction object is executed and then read, so its export list below
            // holds the results of this call.
            JCoFunction fn = connection.getFunction("RFC_SYSTEM_INFO");
            connection.execute(fn);

            JCoStructure info = fn.getExportParameterList().getStructure("RFCSI_EXPORT");

            root.setAttribute("sap_hostname", info.getString("RFCHOST"));
            root.setAttribute("sap_sysid", info.getString("RFCSYSID"));
            root.setAttribute("sap_database", info.getString("RFCDBSYS"));
            root.setAttribute("sap_db_host", info.getString("RFCDBHOST"));
            root.setAttribute("sap_kernel_rel", info.getString("RFCKERNRL"));
            root.setAttribute("sap_os", info.getString("RFCOPSYS"));
            root.setAttribute("sap_ip_addr", info.getString("RFCIPADDR"));
            root.setAttribute("sap_charset", info.getString("RFCCHARTYP"));
            root.setAttribute("sap_machine_type", info.getString("RFCMACH"));

            // SAP server date/time from RFC_SYSTEM_INFO fields:
            //   RFCTZONE = UTC offset in seconds
            //   RFCDAYST = "X" if daylight saving time is active, blank otherwise
            // We compute the current UTC time, apply the SAP timezone offset + DST,
            // and derive the SAP server's local date/time.
            // DST is approximated by adding 1 hour when RFCDAYST == "X".
            String serverTZoneStr = info.getString("RFCTZONE");
            String isDstStr       = info.getString("RFCDAYST");
            try {
                // The value is trimmed before parsing; a blank or non-numeric RFCTZONE throws
                // NumberFormatException, which the inner catch logs, so sap_server_date and
                // sap_server_time are left unset while the other attributes remain.
                long offsetSeconds  = Long.parseLong(serverTZoneStr.trim());
                // Only an exact "X" after trimming adds an hour; null, blank or any other value
                // adds nothing.
                long dstSeconds     = (isDstStr != null && isDstStr.trim().equals("X")) ? 3600L : 0L;
                long totalOffsetMs  = (offsetSeconds + dstSeconds) * 1000L;
                // Example: RFCTZONE "3600" with RFCDAYST "X" gives (3600 + 3600) * 1000 =
                // 7,200,000 ms, so a UTC clock of 23:30:00 becomes 01:30:00 on the following day.
                long sapServerMs    = System.currentTimeMillis() + totalOffsetMs;

                SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
                SimpleDateFormat tmFmt = new SimpleDateFormat("HHmmss",   Locale.US);
                // Both formatters print in UTC so the already shifted epoch value comes out as the
                // server's wall clock; the JVM's default zone would add its own offset on top.
                dtFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                tmFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date sapDate = new Date(sapServerMs);
                String sapServerDate = dtFmt.format(sapDate);
                String sapServerTime = tmFmt.format(sapDate);
                root.setAttribute("sap_server_date", sapServerDate);
                root.setAttribute("sap_server_time", sapServerTime);
                connection.setSapServerTime(sapServerDate, sapServerTime);
            } catch (Exception timeEx) {
                EUMLog.log("DEBUG", "SAP: SystemInfo — Failed to compute SAP server time: " + timeEx.getMessage());
            }

            // The log reads the structure fields again instead of reusing the attribute values set
            // above.
            EUMLog.log("DEBUG", "SAP: SystemInfo collected. SID=" + info.getString("RFCSYSID")
                    + ", Host=" + info.getString("RFCHOST")
                    + ", DB=" + info.getString("RFCDBSYS")
                    + ", Kernel=" + info.getString("RFCKERNRL"));

        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Failed to collect SystemInfo. " + e.getMessage());
        }
    }
}
