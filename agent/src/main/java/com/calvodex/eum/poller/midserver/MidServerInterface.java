/*
 * Defines the contract for the mid server implementation and holds shared paths and logging
 * helpers. The path constants are built once from the eum.home system property, when the interface
 * is first initialized. log writes to the MIDSERVER module and logTask writes to MIDSERVER_TASK.
 */
package com.calvodex.eum.poller.midserver;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Optional;

import org.json.JSONObject;

public interface MidServerInterface {
    String EUM_HOME = System.getProperty("eum.home");
    String LOGGER_MODULE = "MIDSERVER";
    String TASK_LOGGER_MODULE = "MIDSERVER_TASK";
    String NGINX_PATH = System.getProperty("eum.home") + File.separator + "nginx";
    String NGINX_BACKUP_FILE_PATH = System.getProperty("eum.home") + File.separator + "nginx-upgrade-backup.zip";
    String UPGRADE_FILE_NAME = "midServer.zip";
    String UPGRADE_FILE_PATH = EUM_HOME + File.separator + "update" + File.separator +  UPGRADE_FILE_NAME;

    void handleRequest(MidServerHandler.RequestType requestType, JSONObject configuration) throws Exception;

    Optional<Integer> getStartUpErrorCode();

    static void log(String message) {
        log(message, null);
    }

    /**
     * A null throwable logs only the message. Otherwise the message is followed by " Exception : "
     * and the stack trace text.
     */
    static void log( String message, Throwable throwable ) {
        if (throwable == null) {
            EUMLog.log(LOGGER_MODULE, message);
        } else {
            EUMLog.log(LOGGER_MODULE, message + " Exception : " + Util.getStackTrace(throwable));
        }
    }

    static void logTask(String message) {
        logTask(message, null);
    }

    static void logTask( String message, Throwable throwable ) {
        if (throwable == null) {
            EUMLog.log(TASK_LOGGER_MODULE, message);
        } else {
            EUMLog.log(TASK_LOGGER_MODULE, message + " Exception : " + Util.getStackTrace(throwable));
        }
    }
}
