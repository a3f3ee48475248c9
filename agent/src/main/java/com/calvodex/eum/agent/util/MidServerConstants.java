package com.calvodex.eum.agent.util;

import com.calvodex.eum.poller.midserver.MidServerInterface;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Mid server settings from resource.config, read once when the class loads. If the file cannot be
 * opened, the map stays null.
 */
public class MidServerConstants {
    private static Properties midServerConfig;

    static {
        try {
            log("Loading MidServer configuration from file");
            loadConfigFromFile();
        } catch (Exception exception) {
            log("Error loading MidServer configuration", exception);
        }
    }

    private static void loadConfigFromFile() throws Exception {
        try (FileInputStream midServerConfigFile = new FileInputStream(OnPremisePollerUtil.RESOURCE_CONFIG_FILE_PATH)) {
            midServerConfig = new Properties();
            midServerConfig.load(midServerConfigFile);
            log("MidServer Group Key: " + midServerConfig.getProperty("MID_SERVER_GROUP_KEY"));
            // A missing or non-integer port throws here, but the map is already loaded by then, so
            // the other getters still answer.
            log("MidServer Port: " + Integer.parseInt(midServerConfig.getProperty("MID_SERVER_PORT")));
            log("MidServer App Log Port: " + midServerConfig.getProperty("MID_SERVER_APP_LOG_PORT"));

        }
    }

    /**
     * Throws NullPointerException if the file was never read, and NumberFormatException if the
     * port is absent or not an integer.
     */
    public static int getMidServerPort(){
        return Integer.parseInt(midServerConfig.getProperty("MID_SERVER_PORT"));
    }

    /**
     * Returns null when the key is absent. Throws NullPointerException if the file was never read.
     */
    public static String getMidServerGroupKey(){
        return midServerConfig.getProperty("MID_SERVER_GROUP_KEY");
    }

    /**
     * Gets the app log port if available.
     * Returns null if the property is not set or empty.
     *
     * @return Integer port number or null if not available
     */
    public static Integer getAppLogPort() {
        if (midServerConfig == null) {
            return null;
        }
        String appLogPortStr = midServerConfig.getProperty("MID_SERVER_APP_LOG_PORT");
        if (appLogPortStr == null || appLogPortStr.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are dropped, so " 5170 " gives 5170.
            return Integer.parseInt(appLogPortStr.trim());
        } catch (NumberFormatException e) {
            log("Invalid MID_SERVER_APP_LOG_PORT value: " + appLogPortStr, e);
            return null;
        }
    }

    /**
     * Checks if log exporter is enabled based on properly configured app log port.
     * Log exporter is only enabled when MID_SERVER_APP_LOG_PORT property is present and has a valid value.
     *
     * @return true if log exporter is enabled, false otherwise
     */
    public static boolean isAppLogExporterEnabled() {
        return getAppLogPort() != null;
    }

    private static void log(String message){
        log(message,null);
    }

    /**
     * Every line carries the class prefix so mid server messages can be told apart in the shared
     * log.
     */
    private static void log(String message, Throwable throwable){
        if(throwable == null){
            MidServerInterface.log("[MidServerConstants] " + message);
        } else{
            MidServerInterface.log("[MidServerConstants] " + message,throwable);
        }
    }
}
