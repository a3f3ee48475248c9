/*
 * Raises a monitor's moConfig property to "true" at most once a day, timed on a server-adjusted
 * clock. The first call for a monitor only records the time. Each later call sets "true" and
 * restarts the window once a day has passed, and otherwise sets the value back to "false". The
 * property is changed only when the monitor's cached table already contains it.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class MOConfigUpdateHandler {

    /**
     * Monitor id to the start of its current window, in server-adjusted milliseconds, shared by
     * all callers.
     */
    private static final HashMap<String, Long> MO_CONFIG_UPDATE_MAP = new HashMap<>();
    /**
     * 86,400,000 ms.
     */
    private static final long MO_CONFIG_THESHOLD = TimeUnit.DAYS.toMillis(1);
    private static final String MO_CONFIG_PROPERTY_KEY = "moConfig";

    /**
     * Local clock plus the offset from ObjectHolder's getServerAgentTimeDiff.
     */
    private static Long getPollerSynchronizedCurrentTime() {
        return System.currentTimeMillis() + ObjectHolder.getInstance().getServerAgentTimeDiff();
    }

    /**
     * From the second call on, the monitor needs an entry in the MonitorConfDetails cache
     * properties.
     */
    public static void checkUpdateMOConfigAttribute(String monitorID) throws Exception {
        Long lastMOConfigUpdatedTime = MO_CONFIG_UPDATE_MAP.get(monitorID);

        if(lastMOConfigUpdatedTime == null) {
            MO_CONFIG_UPDATE_MAP.put(monitorID, getPollerSynchronizedCurrentTime());
        } else {
            MonitorConfDetails monitorConfDetails = ObjectHolder.getInstance().getMonitorConfDetails();

            Hashtable<String, String> monitorConfigurationHashtable = monitorConfDetails.getCacheProperties()
                    .get(monitorID);

            String moConfigObject = monitorConfigurationHashtable.get(MO_CONFIG_PROPERTY_KEY);

            if(moConfigObject != null) {

                // Example: first call at T; a call at T+23h writes "false"; a call at T+25h writes
                // "true" and restarts at T+25h, so the next "true" comes no earlier than T+49h.
                if( getPollerSynchronizedCurrentTime() - lastMOConfigUpdatedTime >= MO_CONFIG_THESHOLD) {
                    monitorConfigurationHashtable.put(MO_CONFIG_PROPERTY_KEY, "true");
                    MO_CONFIG_UPDATE_MAP.put(monitorID, getPollerSynchronizedCurrentTime());
                }
                // reset to false unless it is already false
                else if(! ("false").equals(moConfigObject)) {
                    monitorConfigurationHashtable.put(MO_CONFIG_PROPERTY_KEY, "false");
                }
            }
        }
    }
}
