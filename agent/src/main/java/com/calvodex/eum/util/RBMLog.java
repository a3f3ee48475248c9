package com.calvodex.eum.util;

import java.util.logging.Level;

/**
 * Log of the real-browser agent (the REALBROWSERAGENT module): log for the playback trail,
 * logError for failures and stack traces.
 */
public class RBMLog {

    public static void log(String msg) {
        Constants.REALBROWSER_LOGS.log(Level.INFO, msg);
    }

    public static void logError(String msg) {
        Constants.REALBROWSER_LOGS.log(Level.SEVERE, msg);
    }
}
