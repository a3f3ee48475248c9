/*
 * Parses raw traceroute text into a report that starts with a Status line, marking failing hops
 * with "ERR " and optionally tagging the last reachable hop before a failure with
 * autonomous-system details fetched over a whois socket. analyzeTraceroute walks the lines and
 * sorts each hop into timeout, ICMP error or reachable. At the start of a failure run it calls
 * getTracewithASNDetails, which calls getASNDetails for the socket query and processASNDetails to
 * turn the reply into a key/value table. The static monitorid is overwritten by each
 * analyzeTraceroute call and is only used as a log prefix.
 */
package com.calvodex.eum.traceroute.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/*This Class Parsing the Traceroute output and filter the status to failed or success*/
public class TracerouteAnalyzer {

    private static final String WHOIS_ADDRESS = "whois.cymru.com";
    private static final int WHOIS_PORT = 43;
    /**
     * Thirty seconds in milliseconds, used for both the connect timeout and the read timeout of
     * the whois socket.
     */
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Static, so it is shared by all instances and holds the id from the most recent
     * analyzeTraceroute call.
     */
    private static long monitorid = 0;

    public String analyzeTraceroute(long urlid, String trace, boolean isASNNeeded) {
        boolean timeout = false;
        boolean errors = false;
        String reason = "";
        StringBuffer result = new StringBuffer();
        int failedHopID = -1;
        monitorid = urlid;
        
        if(trace != null) {
        	// Blank input, or input whose first text is not the traceroute header, yields the bare
        	// "ERROR" with no Status line.
        	if(trace.trim().length() == 0 || !trace.trim().startsWith("traceroute to")) {
                 return "ERROR";
             }
        } else {
            return "ERROR";
        }
        String hops[] = trace.split("\n");
        String prevline = null;
        EUMLog.log("AGENT", monitorid + "hop length:- "+hops.length);
        // Counts only non-blank, non-header lines, so blank lines do not shift hop numbers; in the
        // sample in main, " 2  *" gets cnt 2 despite the blank line before it.
        int cnt = 1;
        for(int i = 0; i < hops.length; i++) {
            String line = hops[i];

            if(line.trim().equals("")) {
                continue;
            }
            if(line.trim().startsWith("traceroute")) {
               result.append(line);
               result.append("\n");
            } else {
                // Any asterisk marks the whole hop as a timeout, even if other probes on that line
                // answered.
                if(line.indexOf("*") != -1) {
                    timeout = true;
                    errors = false;
                    // Only the first hop of a timeout run is recorded and looked up. In the
                    // sample, hops 10 to 30 all time out, so failedHopID stays 10 and the ASN of
                    // hop 9 is fetched once.
                    if(failedHopID == -1) {
                        failedHopID = cnt;
                        if(isASNNeeded) {
                            // The tag is inserted before the last newline already in result, so it
                            // lands at the end of the previous reachable line; with no earlier
                            // reachable hop, prevline is null and nothing is added.
                            result = getTracewithASNDetails(prevline, result);
                        }
                    }
                    result.append("ERR ");
                    result.append(line);
                } else if(getTracerouteErrors(line).length() > 0) {
                    if(isASNNeeded && failedHopID == -1) {
                        result = getTracewithASNDetails(prevline, result);
                    }
                    reason = getTracerouteErrors(line);
                    result.append("ERR ");
                    result.append(line);
                    timeout = false;
                    errors = true;
                    // Unlike timeouts, each error hop overwrites failedHopID, so the last
                    // consecutive error hop is reported.
                    failedHopID = cnt;
                } else {
                    // A reachable hop clears the failure state, and its line is kept for a later
                    // ASN lookup.
                    prevline = line;
                    result.append(line);
                    timeout = false;
                    errors = false;
                    failedHopID = -1;
                }
               result.append("\n");
               cnt++;
            }
        }
        
        // Only the state left by the final hop decides the status, so failures followed by
        // reachable hops still give Success.
        String status = "Success;Reason=Server Reachable";
        if(timeout) {
            status = "Failure;Reason=Server Unreachable due to timeout in Hop " + failedHopID;
        } else if(errors && reason.length() > 0) {
            status = "Failure;Reason=Failed in Hop " + failedHopID + ". " + reason;
        }
        // The status goes in front of the header line.
        result.insert(0, "Status=" + status + "\n");
        return result.toString();
    }

    /**
     * Only the first matching code in this order is reported; a line with no "!" code returns the
     * empty string, which callers treat as no error.
     */
    private static String getTracerouteErrors(String hop) {
        String reason = "";
        if(hop.contains("!H")) {
             reason = "Host Unreachable";
         } else if(hop.contains("!N")) {
             reason = "Network Unreachable";
         } else if(hop.contains("!P")) {
             reason = "Protocol Unreachable";
         } else if(hop.contains("!S")) {
             reason = "Source route not permitted";
         } else if(hop.contains("!F")) {
             reason = "Fragmentation needed. This indicates that the router is misconfigured";
         } else if(hop.contains("!X")) {
             reason = "Communication administratively prohibited";
         }
        return reason;
    }

    /* Queries the whois service for the AS details of the address shown in brackets in the hop line */
    private Hashtable getASNDetails(String traceLine) {
        try {
            if(traceLine != null && !traceLine.trim().equals("") && !traceLine.trim().equals("*")) {
                EUMLog.log("AGENT", monitorid + "[  TracerouteAnalyzer traceline ]" + traceLine);
                // Takes the text between the first "(" and the first ")"; a line without them
                // throws, and the catch below turns that into null.
                String address = traceLine.substring(traceLine.indexOf("(") + 1, traceLine.indexOf(")"));
                String asnResult = "";
                InetAddress inetAddress = InetAddress.getByName(address);
                try(Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(WHOIS_ADDRESS, WHOIS_PORT), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    OutputStream os = socket.getOutputStream();
                    String command = "-n " + inetAddress.getHostAddress() + "\r\n";
                    os.write(command.getBytes());
                    os.flush();
                    InputStream is = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    // Accumulates the reply until the server closes the stream, then parses it; a
                    // read timeout throws and ends in null.
                    while(true) {
                        int len = is.read(buffer);
                        if(len <= 0) {
                            return processASNDetails(asnResult);
                        }
                        asnResult = asnResult + new String(buffer, 0, len);
                    }
                }
            }
            // Reached for null, blank or "*" lines, which are not looked up.
            return null;
        } catch(Exception e) {
            EUMLog.log("AGENT", monitorid + "Exception in getASNDetails:- " + Util.getStackTrace(e));
            return null;
        }
    }

    /* Appends the AS number and AS name of the last reachable hop to the end of the result */
    private StringBuffer getTracewithASNDetails(String prevline, StringBuffer result) {
        Hashtable asntable = getASNDetails(prevline);
        // A missing or "NA" AS value leaves result unchanged; a non-numeric value fails in
        // parseInt and is only logged.
        if(asntable != null && !asntable.isEmpty() && asntable.get("as") != null && !asntable.get("as").equals("NA")) {
            String ASName = null;
            try {
                int number = Integer.parseInt((String)asntable.get("as"));
                ASName = asntable.get("as name") != null ? (String)asntable.get("as name") : null;
                if(ASName != null) {
                    result.insert(result.lastIndexOf("\n"), "#AS" + number + "#ASNAME#" + ASName);
                } else {
                    result.insert(result.lastIndexOf("\n"), "#AS" + number);
                }
            } catch(Exception e) {
                EUMLog.log("AGENT", monitorid + "Exception in getTracewithASNDetails :-" + Util.getStackTrace(e));
            }
        }
        return result;
    }

    /* The first line of the whois reply holds the column names, the second line their values */
    private Hashtable processASNDetails(String result) {
        Hashtable asTbl = new Hashtable();
        try {
            StringTokenizer lines = new StringTokenizer(result, "\n");
            int line_number = 0;
            List keywords = new ArrayList();
            while(lines.hasMoreTokens()) {
                String line = lines.nextToken().trim();
                // Lines after the second are ignored.
                if(++line_number > 2) {
                    break;
                }
                StringTokenizer tok = new StringTokenizer(line, "|");
                int token_number = 0;
                while(tok.hasMoreTokens()) {
                    String token = tok.nextToken().trim();
                    if(line_number == 1) {
                        keywords.add(token.toLowerCase());
                    } else {
                        // Value columns beyond the number of header columns are dropped.
                        if(token_number >= keywords.size()) {
                            break;
                        }
                        String kw = (String)keywords.get(token_number);
                        if(kw != null && token != null) {
                            asTbl.put(kw, token);
                        }
                    }
                    token_number++;
                }
            }
            EUMLog.log("AGENT", monitorid + "[  TracerouteAnalyzer ASN output table]" + asTbl);
            return asTbl;
        } catch(Exception e) {
            EUMLog.log("AGENT", monitorid + "[  TracerouteAnalyzer Exception in processASNDetails ]" + Util.getStackTrace(e));
        }
        // After an exception, whatever pairs were stored so far are returned.
        return asTbl;
    }

    /**
     * Runs the analyzer on a sample trace with ASN lookup enabled, which opens real whois
     * connections; the computed status is never printed.
     */
    public static void main (String[] args) {
    	String traceroute = "traceroute to target.example (203.0.113.9), 30 hops max, 40 byte packets\n" +
                " 1  203.0.113.1 (203.0.113.1)  0.045 ms\n" +
                  "\n" +
                  " 2  *\n" +
                  " 3  203.0.113.3 (203.0.113.3)  1.040 ms\n" +
                  " 4  router-10g.ix.example (203.0.113.4)  2.408 ms\n" +
                  " 5  203.0.113.5 (203.0.113.5)  264.953 ms\n" +
                  " 6  *\n" +
                  " 7  *\n" +
                  " 8  203.0.113.8.static.isp.example (203.0.113.8)  275.613 ms\n" +
                  " 9  203.0.113.9.static.isp.example (203.0.113.9)  277.894 ms\n" +
                  "10  *\n" +
                  "11  *\n" +
                  "12  *\n" +
                  "13  *\n" +
                  "14  *\n" +
                  "15  *\n" +
                  "16  *\n" +
                  "17  *\n" +
                  "18  *\n" +
                  "19  *\n" +
                  "20  *\n" +
                  "21  *\n" +
                  "\n" +
                  "22  *\n" +
                  "\n" +
                  "23  *\n" +
                  "24  *\n" +
                  "25  *\n" +
                  "26  *\n" +
                  "27  *\n" +
                  "28  *\n" +
                  "29  *\n" +
                  "30  *\n" +
                  "";

        String status = "Status=Failed;Reason= - Timed out in Hop 13";

        TracerouteAnalyzer t = new TracerouteAnalyzer();
        String result = t.analyzeTraceroute(0,traceroute,true);
        status = result.substring(result.indexOf(":AS") + 1);
    }
}
