/*
 * Passes mid server requests to an implementation that is found at run time by class name. Each
 * call to handleRequest looks that instance up again through getMidServerInstance and hands it the
 * request type and JSON configuration unchanged. getMidServerStats finds a stats object the same
 * way. Every failure is logged and then rethrown as is.
 */
package com.calvodex.eum.poller.midserver;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class MidServerHandler {

    public enum RequestType {
        DEPLOY,
        START,
        UPDATE_CONFIGURATION,
        STOP,
        UNDEPLOY,
        LB_CONFIG,
        UPGRADE
    }

    /**
     * Handles different types of requests based on the request type.
     * 
     * @param requestType the type of request to handle
     * @param configuration the configuration data as a JSONObject
     */
    public static void handleRequest(RequestType requestType, JSONObject configuration) throws Exception {
        try {
            getMidServerInstance().handleRequest(requestType, configuration);
        } catch (Exception exception) {
            // A failure in the lookup also reaches this catch, so it is logged twice: once inside
            // getMidServerInstance and once here, along with the request and its configuration.
            EUMLog.log("MIDSERVER",  "Exception in handling request: " + requestType + " config : " + configuration + " \nException : " + Util.getStackTrace(exception));
            throw exception;
        }
    }

    public static MidServerInterface getMidServerInstance() throws Exception {
        try {
            Class<?> clazz = Class.forName("com.site24x7.poller.midserver.MidServer");
            // The named class must have a static no-argument getInstance method, which is why
            // invoke works with a null target. A result of the wrong type fails at the cast with a
            // ClassCastException, and the catch below handles that too.
            Method method = clazz.getDeclaredMethod("getInstance");
            return  (MidServerInterface) method.invoke(null);
        } catch (Exception exception) {
            MidServerInterface.log("[getMidServerInstance] Exception in getting mid server instance: " + "\nException : " + Util.getStackTrace(exception));
            throw exception;
        }
    }

    public static MidServerStatsInterface getMidServerStats() throws Exception {
        try {
            Class<?> clazz = Class.forName("com.site24x7.poller.midserver.MidServerStats");
            Method method = clazz.getDeclaredMethod("getInstance");
            return  (MidServerStatsInterface) method.invoke(null);
        } catch (Exception exception) {
            MidServerInterface.log("[getMidServerStats] Exception in getting mid server stats: " + "\nException : " + Util.getStackTrace(exception));
            throw exception;
        }
    }

}
