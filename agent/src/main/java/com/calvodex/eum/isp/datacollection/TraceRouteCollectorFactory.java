/*
 * Picks the traceroute collector by platform: WindowsTraceRouteCollector when ISPUtil reports a
 * Windows probe, otherwise TraceRouteCollector.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.isp.utilities.ISPUtil;

public class TraceRouteCollectorFactory {

	public static AbstractTraceRouteCollector getCollector(DCTraceRouteConfig config){
		if( ISPUtil.isWindowsProbe() ){
			return new WindowsTraceRouteCollector(config);
		}
		else{
			return new TraceRouteCollector(config);
		}
	}
	
}
