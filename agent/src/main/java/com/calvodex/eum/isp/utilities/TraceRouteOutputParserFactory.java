/*
 * Chooses the traceroute output parser: the Windows parser only on a Windows probe, otherwise the
 * general parser.
 */
package com.calvodex.eum.isp.utilities;

public class TraceRouteOutputParserFactory {

    public static AbstractTraceRouteOutputParser getParser(String response) {

        if(ISPUtil.isWindowsProbe()) {
            return new WindowsTraceRouteOutputParser(response);
        }
        else {
            return new TraceRouteOutputParser(response);
        }
    }

}
