/*
 * Writes named events to the APPLOG logger only when ObjectHolder's site check passes;
 * addPrivateIPEvent further limits its events to the first hour of each UTC day.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogEvents {
    private static Logger logger = Logger.getLogger("APPLOG");

    public static final String HTTPCLIENT_531_EVENTS  = "HTTPCLIENT_531_EVENTS";

    public static void addEvent(String eventName, String msg) {
        if(!(ObjectHolder.isSite24x7())) {
            return;
        }
        logger.log(Level.INFO, eventName+" : "+msg);
    }

    public static void addPrivateIPEvent(String eventName, String msg) {
        long currentTime = System.currentTimeMillis();
        int oneHour = 60*60*1000;
        // Epoch milliseconds modulo one day is the offset into the UTC day; for example 00:30
        // gives 1,800,000, which passes, while 02:00 gives 7,200,000, which is skipped.
        if(currentTime % (24 * oneHour) <= oneHour) {
            addEvent(eventName, msg);
        }
    }
}
