package com.calvodex.eum.chrome;

import com.calvodex.eum.util.EUMLog;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Loggers of the browser runners (docker image, Windows browser agent). Each module writes to
 * its own rotating file under eum.home/logs; inside the agent the module loggers are the ones
 * EUMLog already set up under the same names.
 */
public class ChromeLogger {

    public static boolean isLoggerInitialized = false;

    public static Logger getLogger(String module) {
        return Logger.getLogger(module);
    }

    // the modules of the docker image
    public static void initializeLog() {
        Properties logsProp = new Properties();
        logsProp.setProperty("HOMEPAGE", "dockerAgentWpa");
        logsProp.setProperty("REALBROWSER", "dockerAgentRBM");
        logsProp.setProperty("default", "dockerAgentDefault");
        initializeLog(logsProp);
    }

    // logsProp maps module name to file name
    public static synchronized void initializeLog(Properties logsProp) {
        if (isLoggerInitialized) {
            return;
        }
        for (Enumeration<?> en = logsProp.propertyNames(); en.hasMoreElements();) {
            String module = (String) en.nextElement();
            EUMLog.getnewLogger(module, logsProp.getProperty(module), EUMLog.FILE_SIZE_IN_BYTES, EUMLog.DEFAULT_FILE_COUNT);
        }
        isLoggerInitialized = true;
    }
}
