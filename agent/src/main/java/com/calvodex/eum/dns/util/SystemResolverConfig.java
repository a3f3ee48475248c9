package com.calvodex.eum.dns.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import com.calvodex.eum.util.EUMLog;

/**
 * Settings of the operating system's resolver that dnsjava's ResolverConfig does not give.
 */
public class SystemResolverConfig {

    /** The resolver's own default per-query timeout in seconds (resolv.conf RES_TIMEOUT). */
    private static final int DEFAULT_TIMEOUT = 5;
    private static final String RESOLV_CONF = "/etc/resolv.conf";

    private static final int systemDNSTimeout = readTimeout();

    /**
     * The per-query timeout of the system resolver in seconds: resolv.conf "options timeout:N",
     * else 5. Always at least 1.
     */
    public static int getSystemDNSTimeout() {
        return systemDNSTimeout;
    }

    private static int readTimeout() {
        int timeout = DEFAULT_TIMEOUT;
        File file = new File(RESOLV_CONF);
        if (!file.exists()) {
            return timeout;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("options")) {
                    continue;
                }
                for (String option : line.substring("options".length()).trim().split("\\s+")) {
                    if (option.startsWith("timeout:")) {
                        timeout = Integer.parseInt(option.substring("timeout:".length()));
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("DNS", "Unable to read the system resolver timeout from " + RESOLV_CONF + " : " + e);
        }
        return Math.max(timeout, 1);
    }
}
