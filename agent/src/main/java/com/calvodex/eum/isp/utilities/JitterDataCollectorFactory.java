package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.datacollection.AbstractJitterDataCollector;
import com.calvodex.eum.isp.datacollection.JitterDataCollector;
import com.calvodex.eum.isp.datacollection.WindowsJitterDataCollector;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;

/**
 * This Class generates the Instance of Data Collector based on the probe's operating system.
 *
 * @see DCTraceRouteConfig
 */
public class JitterDataCollectorFactory {

    /**
     * Only Windows probes get the Windows collector. Every other agent, including a non-probe
     * agent on Windows, gets the default collector.
     */
    public static AbstractJitterDataCollector getDataCollector(DCTraceRouteConfig response) {
        if(ISPUtil.isWindowsProbe()) {
            return new WindowsJitterDataCollector(response);
        }
        else {
            return new JitterDataCollector(response);
        }
    }
}
