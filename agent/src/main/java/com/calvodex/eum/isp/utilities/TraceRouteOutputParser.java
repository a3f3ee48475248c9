package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;

/**
 * This class contains methods to parse the traceroute raw output and extract the values.
 * Also helps to access all the values from the raw traceroute output.
 */
public class TraceRouteOutputParser implements AbstractTraceRouteOutputParser {

    private static final String NEWLINE = "\n";
    private static final char OPENING_BRACE = '(';
    private static final char CLOSING_BRACE = ')';
    private static final String EMPTY_STRING = "";
    private static final String EMPTY_HOP = "* * *";
    private static final String MTU_KEY = "F=";
    private static final String MILLISECONDS_KEY = " ms";
    private static final String SPACE_STRING = " ";
    private static final String STAR = "*";
    private static final String BACK_HOP_STARTING_PATTERN = "'-";
    private static final String BACK_HOP_ENDING_PATTERN = "' ";
    private static final char ASNUMBER_OPENING_BRACE = '[';
    private static final char ASNUMBER_CLOSING_BRACE = ']';
    private static final String MPLS_STARTING_PATTERN = "<MPLS:";
    private static final char MPLS_CLOSING_BRACE = '>';
    private static final String BR_TAG = "<BR>";
    private String module = "COMMONDC";

    private String traceRouteOutputString;
    /**
     * This count accumulates over every probe of every hop and is never reset.
     */
    private int asNumberCount = 0;

    public String getTraceRouteOutputString() {
        return traceRouteOutputString;
    }

    public TraceRouteOutputParser(String traceRouteOutputString) {
        this.traceRouteOutputString = traceRouteOutputString;
    }

    @Override
    public Traceroute constructTraceRoute() {
        return parseTraceRoute();
    }

    /**
     * Parses the TraceRoute output and returns a Traceroute object.
     * Sample Raw TraceRoute Output
     * traceroute to gmail.com  (216.58.198.37), 30 hops max, 60 byte packets
     * 1  10.254.1.17 (10.254.1.17)  336.781 ms  336.812 ms  336.837 ms (MTU=1500)
     * 2  ir1.fp.vsnl.net.in (203.197.186.13)  336.862 ms  336.891 ms  336.908 ms
     * 3  * * *
     * 4  * * *
     * 5  ix-0-100.tcore2.cxr-chennai.as6453.net (180.87.39.9)  336.942 ms  337.480 ms  338.025 ms
     * 6  if-3-3.tcore1.svw-singapore.as6453.net (180.87.15.25)  337.084 ms  337.102 ms  337.125 ms
     * 7  if-2-2.tcore1.mlv-mumbai.as6453.net (180.87.15.21)  337.160 ms  337.179 ms  337.200 ms
     * 8  ic-92083-ffg-b22.c.telia.net (213.248.69.165)  337.224 ms  337.249 ms  337.266 ms
     * 9  ic-377517-ffg-b1.c.telia.net (213.248.97.55)  338.699 ms * *
     * 10  google-ic-332726-sjo-b21.c.telia.net (62.115.120.163)  431.196 ms  431.202 ms  431.228 ms
     * 11  209.85.143.229 (209.85.143.229)  431.250 ms 108.170.242.57 (108.170.242.57)  430.849 ms  430.881 ms
     * 12  209.85.247.165 (209.85.247.165)  431.315 ms 216.239.48.55 (216.239.48.55)  335.088 ms  334.895 ms
     * 13  bom07s02-in-f5.1e100.net (216.58.198.37)  334.919 ms  334.896 ms  334.921 ms
     * <p>
     * The first line gives the destination address. Each following line is parsed as a hop.
     * PROBE IPs, PROBE HOST NAMES and ASNumbers may not be available for every probe
     * Each hop line is split by MILLISECONDS_KEY into its probes.
     * Sample Hop String:
     * ex: 1 10.254.1.17 (10.254.1.17) 336.781 ms
     *
     * @return the parsed Traceroute, or null if the output is null or empty
     */
    @Override
    public Traceroute parseTraceRoute() {
        Traceroute traceroute = new Traceroute();
        ArrayList<Hop> hops = new ArrayList<Hop>();
        // Null or empty input returns null instead of an empty Traceroute.
        if (traceRouteOutputString != null && !traceRouteOutputString.equals(EMPTY_STRING)) {
            String[] lines = traceRouteOutputString.split(NEWLINE);
            for (int i = 0; i < lines.length; i++) {
                try {
                    String currentLine = lines[i];
                    // The destination is the text between the first '(' and the first ')' on the
                    // header line. If either is missing, the exception is logged, the destination
                    // stays unset, and the hops are still parsed.
                    if (i == 0) {
                        // Parse Destination Address
                        String destinationIP =
                                currentLine.substring(currentLine.indexOf(OPENING_BRACE) + 1, currentLine
                                        .indexOf(CLOSING_BRACE));
                        traceroute.setDestinationIP(destinationIP);
                    } else {
                        // The hop index is the line position. parseHop strips the first occurrence
                        // of that number, which is the leading hop number only when lines are
                        // numbered consecutively after the header.
                        Hop hop = parseHop(i, currentLine, traceroute);
                        hops.add(hop);
                    }
                } catch (Exception e) {
                    // A failing line is logged and dropped. The remaining lines are still parsed.
                    EUMLog.log(module, "ISPDataCollection : Exception in Parsing traceroute :" + Util.getStackTrace(e));
                }
            }

            if (traceRouteOutputString != null) {
                // This must run after parsing because it overwrites the field. A second call to
                // parseTraceRoute would parse the rewritten, escaped text and add to asNumberCount
                // again.
                traceRouteOutputString = traceRouteOutputString.replaceAll(NEWLINE, BR_TAG);
            } else {
                traceRouteOutputString = EMPTY_STRING;
            }
            traceRouteOutputString = Util.escapeXML(traceRouteOutputString);
            traceroute.setRawTraceOutput(traceRouteOutputString);
            traceroute.setHops(hops);
            traceroute.setAsnumberCount(asNumberCount);
            return traceroute;
        } else {
            return null;
        }
    }

    /**
     * Sample Hop String With MTU Value:
     * ex: 1 10.254.1.17 (10.254.1.17) 336.781 ms 336.812 ms 336.837 ms (MTU=1500)
     * 1. Parsing Logic:
     * Remove the hop number from the HOP String. Then, check if MTU_KEY is present.
     * Get the MTU Value and use it to set as "mtu" in Traceroute.
     * 2. Sample Hop String:
     * ex: 5  if-3-3.tcore1.svw-singapore.as6453.net (180.87.15.25)  337.084 ms  337.102 ms  337.125 ms
     * # Probes:
     * 1. Possibility of more than 3 probes.
     * 2. Split string by MILLISECONDS_KEY to get the probes.
     * 3. If the latency of a Probe is a "*", the latency stays 0.0.
     * @param index
     * @param currentLine
     * @param traceroute
     */
    private Hop parseHop(int index, String currentLine, Traceroute traceroute) {

        Boolean isEmptyHop = false;
        ArrayList<Probe> probes = new ArrayList<Probe>();
        //Remove the hop number. An empty hop will be "* * *".
        //All Hops will not have MTU value. So remove the line Number and check for the MTU value by checking if it is
        //contained.
        String lineNumberRemoved = currentLine.replaceFirst(index + EMPTY_STRING, EMPTY_STRING).trim();
        // Exactly "* * *" marks a hop with no replies. It gets an empty probe list and isEmptyHop
        // set to true.
        if (!lineNumberRemoved.equals(EMPTY_HOP)) {
            //Extracting MTU Value
            if (lineNumberRemoved.contains(MTU_KEY)) {
                int mtuIndex = lineNumberRemoved.indexOf(MTU_KEY);
                //MTU Value may have any number of digits. Substring from mtu index up to the last digit following F=.
                int mtuEnd = mtuIndex + MTU_KEY.length();
                while (mtuEnd < lineNumberRemoved.length() && Character.isDigit(lineNumberRemoved.charAt(mtuEnd))) {
                    mtuEnd++;
                }
                String mtuValue = lineNumberRemoved.substring(mtuIndex, mtuEnd);
                String mtuValueasString = mtuValue.replaceAll(MTU_KEY, EMPTY_STRING);
                long mtu = Long.parseLong(mtuValueasString);
                traceroute.setMtu(mtu);
                // The MTU text is removed so it does not end up inside a probe chunk.
                lineNumberRemoved = lineNumberRemoved.replaceAll(mtuValue, EMPTY_STRING);
            }

            String[] hopProbes = lineNumberRemoved.split(MILLISECONDS_KEY);
            for (int i = 0; i < hopProbes.length; i++) {
                boolean isExceptionThrown = false;
                try {
                    String probeIP = null;
                    String probeHostName = null;
                    String asNumber = null;
                    int backHops = 0;
                    Double probeLatency = 0.0;
                    String mplsInfo = null;
                    // Get the individual Probe for processing.
                    String currentHopProbe = hopProbes[i].trim();
                    try {
                        int openingBraceIndex = currentHopProbe.indexOf(OPENING_BRACE);
                        int closingBraceIndex = currentHopProbe.indexOf(CLOSING_BRACE);
                        if (openingBraceIndex != -1 && closingBraceIndex != -1) {
                            //Extract the Address between the OPENING BRACE and CLOSING BRACE.
                            probeIP = currentHopProbe.substring(openingBraceIndex + 1, closingBraceIndex);
                        }
                    } catch (Exception e) {
                        isExceptionThrown = true;
                    }
                    try {
                        // The host name is the text before the first space. A "*" there means no
                        // host name.
                        int hostNameindex = currentHopProbe.indexOf(SPACE_STRING);
                        if (hostNameindex != -1) {
                            //Host name will be till the first SPACE_STRING.
                            String hopHostName = currentHopProbe.substring(0, hostNameindex);
                            if (!hopHostName.equals(STAR))
                                probeHostName = hopHostName;
                        }
                    } catch (Exception e) {
                        isExceptionThrown = true;
                    }
                    try {
                        int openbackhopIndex = currentHopProbe.indexOf(BACK_HOP_STARTING_PATTERN);
                        int closebackhopIndex = currentHopProbe.indexOf(BACK_HOP_ENDING_PATTERN);
                        if (openbackhopIndex != -1 && closebackhopIndex != -1) {
                            // here we are storing backwardhop number for each hop
                            String backwardhops = currentHopProbe.substring(openbackhopIndex + BACK_HOP_STARTING_PATTERN.length(), closebackhopIndex);
                            backHops = Integer.parseInt(backwardhops);
                        }
                    } catch (Exception e) {
                        isExceptionThrown = true;
                    }
                    try {
                        int openASNumberIndex = currentHopProbe.indexOf(ASNUMBER_OPENING_BRACE);
                        int closeASNumberIndex = currentHopProbe.indexOf(ASNUMBER_CLOSING_BRACE);
                        if (openASNumberIndex != -1 && closeASNumberIndex != -1) {
                            //gets the asnumber based on "[]" bracket format
                            asNumber = currentHopProbe.substring(openASNumberIndex + 1, closeASNumberIndex);
                            // A "*" or blank AS number is still stored on the probe but is not
                            // counted.
                            if (!asNumber.equals(STAR) && !asNumber.trim().equals(EMPTY_STRING))
                                asNumberCount++;
                        }
                    } catch (Exception e) {
                        isExceptionThrown = true;
                    }
                    try {
                        //PROBE Latency will be last after splitting by SPACE_STRING
                        String[] currentHopProbeSplitSpace = currentHopProbe.split(SPACE_STRING);
                        // The latency is the last space-separated token, for example 336.781. A
                        // "*" keeps the default of 0.0.
                        String latency = currentHopProbeSplitSpace[currentHopProbeSplitSpace.length - 1];
                        if (!latency.equals(STAR)) {
                            probeLatency = Double.parseDouble(latency);
                        }
                    } catch (Exception e) {
                        isExceptionThrown = true;
                    }
                    try {
                        // handles MPLS.
                        int mplsStartingIndex = currentHopProbe.indexOf(MPLS_STARTING_PATTERN);
                        int mplsClosingIndex = currentHopProbe.indexOf(MPLS_CLOSING_BRACE);
                        if (mplsStartingIndex != -1 && mplsClosingIndex != -1) {
                            // The substring starts one character past '<', so "<MPLS:L=1>" gives
                            // "MPLS:L=1".
                            mplsInfo = currentHopProbe.substring(mplsStartingIndex + 1, mplsClosingIndex);
                        }
                    } catch (Exception e) {
                        isExceptionThrown = true;
                    }
                    Probe probe = new Probe(probeIP, probeHostName, asNumber, probeLatency, backHops, mplsInfo);
                    probes.add(probe);
                } catch (Exception e) {
                    isExceptionThrown = true;
                }
                if (isExceptionThrown) {
                    EUMLog.log(module, "Exception occured during parsing traceroute hop: " + hopProbes[i]);
                }
            }
        } else {
            isEmptyHop = true;
        }
        return new Hop(index, isEmptyHop, probes);
    }
}
