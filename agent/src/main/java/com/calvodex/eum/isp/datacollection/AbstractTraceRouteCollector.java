package com.calvodex.eum.isp.datacollection;

/**
 * runTraceRoute must come before getTraceRouteOutput, and a second run must be allowed for the
 * empty-output retry.
 */
public interface AbstractTraceRouteCollector {

	/**
	 * Run traceroute
	 */
	public void runTraceRoute();
	
	/**
	 * returns the output of traceroute
	 * @return {@link String} output of traceroute
	 */
	
	public String getTraceRouteOutput();
	
	/**
	 * returns whether the probe failed to provide ASN Details
	 * @return boolean
	 */
	public boolean isASNFailedProbe();
}
