package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Traceroute;

/**
 * This class contains methods to parse the raw traceroute output and extract the values.
 * Also helps to access all the values from the raw traceroute output.
 */
public interface AbstractTraceRouteOutputParser {

    /**
     * Parses the raw traceroute output and returns it as a Traceroute.
     */
    public Traceroute parseTraceRoute();

    /**
     * Uses {@link AbstractTraceRouteOutputParser#parseTraceRoute()} to construct the traceroute
     */
    public Traceroute constructTraceRoute();
}
