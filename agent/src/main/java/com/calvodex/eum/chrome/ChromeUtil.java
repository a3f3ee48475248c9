package com.calvodex.eum.chrome;

import java.lang.management.ManagementFactory;
import java.util.HashMap;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

/**
 * Facts about the machine the browsers run on: setServerStats reads them, the getters return
 * what it read last (null before the first call).
 */
public class ChromeUtil {

    private static String cpuCores = null;
    private static String physicalRamSize = null;

    public static void setServerStats() {
        cpuCores = String.valueOf(Runtime.getRuntime().availableProcessors());
        // total physical memory in MB
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        physicalRamSize = String.valueOf(os.getTotalMemorySize() / (1024 * 1024));
    }

    public static String getcpuCores() {
        return cpuCores;
    }

    public static String getphysicalRamSize() {
        return physicalRamSize;
    }

    /**
     * The header that marks a synthetic request for the APM agents of the monitored site: its name,
     * its value (type, monitor, location and collection time) and the value's hash with the key.
     */
    public static HashMap<String, String> getApmHeaders(String monitorType, String monitorKey, String monitorId, String locationId, String collectionTime) {
        HashMap<String, String> apmHeaders = new HashMap<String, String>();
        String headerValue = monitorType + "_" + monitorId + "_" + locationId + "_" + collectionTime;
        apmHeaders.put("headerName", Constants.SITE24X7_APM_HEADER_KEY);
        apmHeaders.put("headerValue", headerValue);
        apmHeaders.put("hashApmKey", Util.getMD5String(monitorKey + headerValue));
        return apmHeaders;
    }
}
