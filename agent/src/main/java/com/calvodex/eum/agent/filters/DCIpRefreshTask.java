/*
 * Periodically reads a data-center IP list from a conf file and hands it to
 * RequestVerificationFilter. init starts a daemon timer that runs the task at once and then every
 * five minutes. Each run calls loadDCIps, which returns the file's first line, trimmed and ending
 * in "|", or an empty string.
 */
package com.calvodex.eum.agent.filters;

import com.calvodex.eum.util.EUMSecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCIpRefreshTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(DCIpRefreshTask.class.getName());

    /**
     * Resolved once at class load from the eum.home system property.
     */
    private static final String DC_IPS_FILE = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "s247-dc-ips.txt";

    // Same period as the location agent's other periodic task (RBMConsoleTask)
    private static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000L;

    public static void init() {
        // Daemon thread, so the timer does not keep the JVM alive.
        new Timer("DCIpRefreshTimer", true).schedule(new DCIpRefreshTask(), 0, REFRESH_INTERVAL_MILLIS);
        LOGGER.log(Level.INFO, "DCIpRefreshTimer initialized");
    }

    @Override
    public void run() {
        try {
            LOGGER.log(Level.INFO, "DCIpRefreshTask : starting DC IP list refresh");

            String s247DcIps = loadDCIps();

            // An empty result leaves the filter's previous list in place, so a missing or
            // unreadable file does not clear it.
            if (s247DcIps != null && !s247DcIps.isEmpty()) {
                RequestVerificationFilter.updateDCIps(s247DcIps);
            }

            LOGGER.log(Level.INFO, "DCIpRefreshTask : DC IP list refresh completed");
        } catch (Exception e) {
            // Catching every exception keeps the timer alive, since an exception escaping run
            // would cancel the Timer.
            LOGGER.log(Level.SEVERE, "DCIpRefreshTask : exception during IP list refresh : " + e, e);
        }
    }

    public static String loadDCIps() {
        File dcIpsFile = new File(DC_IPS_FILE);
        if (EUMSecurityUtil.isValidFilePath(dcIpsFile.getPath()) && !dcIpsFile.exists()) {
            LOGGER.log(Level.INFO, "DC IPs file not found : " + dcIpsFile.getAbsolutePath());
            return "";
        }
        
        try (BufferedReader br = new BufferedReader(new FileReader(dcIpsFile))) {
            String line = br.readLine();
            if (line != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    if (!line.endsWith("|")) {
                        line = line + "|";
                    }
                    LOGGER.log(Level.INFO, "DC IPs loaded from file : " + line);
                    return line;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading DC IPs from " + DC_IPS_FILE + " : " + e, e);
        }
        return "";
    }
}
