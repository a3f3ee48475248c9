/*
 * Turns raw traceroute text, with lines separated by "<BR>" markers, into an annotated report
 * whose first line is a Status verdict, and separately decides whether the first hops cross at
 * least two autonomous systems. Both public entry points walk the hop lines and sort each into a
 * header or masked line, a timeout, an error-flagged hop or a normal hop. Either one may call
 * getASNDetails, which queries a whois service over TCP and hands the reply to processASNDetails
 * to build a keyword table. getTracewithASNDetails splices that AS number and name onto the last
 * line already written. The monitorid field is set only by analyzeTraceroute and used only as a
 * log prefix, so one instance carries the last id between calls.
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerouteAnalyzer {
    /**
     * Host of the whois service queried for AS data, reached on WHOIS_PORT, the usual whois TCP
     * port.
     */
    public static final String WHOIS_ADDRESS = "whois.cymru.com";
    public static final int WHOIS_PORT = 43;
    /**
     * Milliseconds, applied both to connecting and to each blocking read in getASNDetails.
     */
    public static final int TIMEOUT = 7500;
    /**
     * Log prefix only; every analyzeTraceroute call overwrites it.
     */
    private String monitorid = "0";

    /**
     * Returns "ERROR" for input that does not start with "traceroute to". Otherwise every
     * non-blank line is copied, failed hops get an "ERR " prefix, and a "Status=..." line is
     * inserted first. Setting isASNNeeded adds one whois lookup per annotated hop.
     */
    public String analyzeTraceroute(String urlid, String trace,boolean isASNNeeded) {
        boolean timeout = false;
        boolean errors = false;
        String reason = "";
        StringBuffer result = new StringBuffer();
        // Holds the number of the first hop in the current run of timeouts, or of the last
        // error-flagged hop; it is -1 while the latest counted hop answered normally.
        int failedHopID = -1;

        monitorid = urlid;
        if ((trace == null)||(trace.trim().length()==0)||(!trace.trim().startsWith("traceroute to"))) {
            return "ERROR";
        }
        String[] hops = trace.split("<BR>");
        String prevLine = null;
        String destinationIP = "";
        Matcher destMatcher = Pattern.compile("\\((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|[0-9a-fA-F:]{2,39})\\)").matcher(hops[0]);
        if (destMatcher.find()) {
            destinationIP = destMatcher.group(1);
        }
        boolean destinationResponded = false;
        EUMLog.log("AGENT", monitorid+"hop length:- "+ hops.length);
        // cnt numbers only the lines that reach the classification below, starting at 1, so blank,
        // header and "Internal" lines do not advance it.
        int cnt =1;
        for (int i = 0; i < hops.length;i++) {
            String line = hops[i];
            if (line.trim().equals("")) {
                continue;
            }
            if (!destinationIP.isEmpty() && line.contains(destinationIP) && line.contains(" ms")) {
                destinationResponded = true;
            }
            // Header lines and hops masked as "Internal" pass through unclassified, and timeout
            // keeps its value across them.
            if (line.trim().startsWith("traceroute") || line.indexOf("Internal") != -1) {
                result.append(line);
                result.append("\n");
                continue;
            }
            // A "*" with no timing means the hop gave no reply at all; a partly answered hop such
            // as "3  * 1.0 ms" falls through to the later branches.
            if (line.indexOf("*") != -1 && line.indexOf(" ms") == -1) {
                timeout = true;
                errors = false;
                // Only the first timeout of a run records the hop number and adds AS data for the
                // last good hop, so header, hop 1, "2 *", "3 *" leaves failedHopID at 2.
                if(failedHopID == -1) {
                    failedHopID = cnt;
                    if(isASNNeeded)    {
                        result = getTracewithASNDetails(prevLine,result);
                    }
                }
                result.append("ERR ");
                result.append(line);
            } else if (getTracerouteErrors(line).length() > 0) {
                // The AS lookup runs only when no failure is pending, i.e. the previous counted
                // hop answered.
                if (isASNNeeded && failedHopID == -1) {
                    result = getTracewithASNDetails(prevLine, result);
                }
                reason = getTracerouteErrors(line);
                result.append("ERR ");
                result.append(line);
                timeout = false;
                errors = true;
                failedHopID = cnt;
            } else if (i > 0 && i == hops.length - 1 && hops[i - 1].indexOf("*") == -1) {
                if(isASNNeeded)	{
                    result = getTracewithASNDetails(prevLine,result);
                }
                result.append(line);
                timeout = false;
                errors = false;
            } else {
                // A normal hop ends any failure run and becomes the reference for later AS lookups
                // and for the last-reachable-hop report.
                prevLine = line;
                result.append(line);
                timeout = false;
                errors = false;
                failedHopID = -1;
            }
            result.append("\n");
            cnt++;
        }
        String status = "Success;Reason=rca.server.reachable";
        // timeout is true only if the last counted hop timed out, so earlier gaps that later
        // recovered still report success, and a reply from the destination on any line also
        // overrides it.
        if (timeout && !destinationResponded) {
            String lastHopParam = "";
            if (prevLine != null && !prevLine.trim().isEmpty()) {
                Matcher m = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|[0-9a-fA-F:]{2,39})").matcher(prevLine);
                if (m.find()) {
                    // failedHopID - 1 is the hop before the final run of timeouts. For example,
                    // timeouts from hop 3 onward give "x (Hop 2)", where x is the first IPv4 or
                    // hex-and-colon token in prevLine.
                    lastHopParam = m.group(1) + " (Hop " + (failedHopID - 1) + ")";
                }
            }
            if (!lastHopParam.isEmpty()) {
                status = "Failure;Reason=rca.traceroute.failure.with.reason;Param0=" + lastHopParam;
            } else {
                status = "Failure;Reason=rca.traceroute.failure";
            }
        } else if (errors && (reason != null) && reason.length()>0) {
            status = "Failure;Reason=Failed in Hop "+ failedHopID+". "+reason;
        } 

        result.insert(0, "Status="+ status +"\n");			
        return result.toString();
    }



    /**
     * Looks at no more than the first ten "<BR>" segments, counting the header and blank ones, and
     * stops at the first error-flagged hop. Returns TRUE only if the whois lookups found two or
     * more distinct AS values other than "NA". Each line examined costs one network query.
     */
    public Boolean analyzeTracerouteForConnectivity(String urlid, String trace) {
        HashSet asnSet = new HashSet();
        Boolean status = Boolean.FALSE;
        if ((trace == null)||(trace.trim().length()==0)||(!trace.trim().startsWith("traceroute to"))) {
            return status;
        }
        String[] hops = trace.split("<BR>");
        EUMLog.log("AGENT", urlid+"hop length:- "+ hops.length);
        int cnt =0;
        for (int i = 0; i < hops.length && i<10 ;i++) {
            String line = hops[i];
            cnt++;
            if (line.trim().equals("")) {
                continue;
            }
            if (line.trim().startsWith("traceroute") || line.indexOf("Internal") != -1) {
                continue;
            }
            if (getTracerouteErrors(line).length() > 0) {
                break;
            }
            Hashtable asntable = getASNDetails(line);
            if(asntable != null && !asntable.isEmpty()) {
                if(asntable.get("as") != null && !asntable.get("as").equals("NA")){
                    asnSet.add(asntable.get("as"));
                }
            }
        }
        if(asnSet.size()>=2)
            status = Boolean.TRUE;            
        return status;
    }

    /**
     * Checks the flags in a fixed order, so a line holding both "!H" and "!N" reports Host
     * Unreachable; returns "" when no flag is present.
     */
    private static String getTracerouteErrors(String hop) {
        String reason = "";
        if (hop.contains("!H")) {
            reason = "Host Unreachable";
        } else if (hop.contains("!N")) {
            reason = "Network Unreachable";
        } else if (hop.contains("!P")) {
            reason = "Protocol Unreachable";
        } else if (hop.contains("!S")) {
            reason = "Source route not permitted";
        } else if (hop.contains("!F")) {
            reason = "Fragmentation needed. This indicates that the router is misconfigured";
        } else if (hop.contains("!X")) {
            reason = "Communication administratively prohibited";
        }
        return reason;
    }	


    /**
     * Looks up the address between the first "(" and the first ")" of the line. A line with no
     * brackets, an address that cannot be resolved, or any socket failure is logged and gives
     * null. A non-null table can still be empty if the reply had fewer than two lines.
     */
    private Hashtable getASNDetails(String traceLine){
        Socket s = null;
        try {
            if((traceLine == null)|| (traceLine.trim().equals(""))|| (traceLine.trim().equals("*")))
                return null;
            EUMLog.log("AGENT", monitorid+"[  TracerouteAnalyzer traceline ]"+traceLine);	
            String address = traceLine.substring(traceLine.indexOf("(")+1, traceLine.indexOf(")"));
            String asnResult ="";
            java.net.InetAddress inetAddress = InetAddress.getByName( address );
            s = new Socket();
            s.connect(new InetSocketAddress(WHOIS_ADDRESS, WHOIS_PORT), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            OutputStream os = s.getOutputStream();
            String command = "-n " + inetAddress.getHostAddress() + "\r\n";
            os.write(command.getBytes());
            os.flush();
            InputStream is = s.getInputStream();
            byte buffer[] = new byte[1024];
            // Keeps reading until the server closes the stream, and decodes each chunk with the
            // platform charset.
            for ( int count = -1; ( count = is.read( buffer ) ) > 0; )
                asnResult += new String( buffer, 0, count );
            return processASNDetails(asnResult);
        } catch (Exception e) {
            EUMLog.log("AGENT", monitorid+"Exception in getASNDetails:- "
                    +Util.getStackTrace(e));
        } finally{
            if(s != null)
                try {
                s.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Inserts before the last newline in result, so the tag lands at the end of the most recently
     * written line, e.g. "#AS64500#ASNAME#EXAMPLE-NET". An AS value that is not an integer, or a
     * result with no newline yet, is logged and leaves result unchanged. Returns the same buffer.
     */
    private StringBuffer getTracewithASNDetails(String prevLine, StringBuffer result) {
        Hashtable asntable = getASNDetails(prevLine);
        if(asntable != null && !asntable.isEmpty() 
                && asntable.get("as") != null && !asntable.get("as").equals("NA")){
            int number;
            String ASName = null;
            try {
                number = Integer.parseInt((String)asntable.get("as"));
                ASName = (asntable.get("as name") != null)?(String)asntable.get("as name"):null;
                if(ASName != null)
                    result.insert(result.lastIndexOf("\n"),"#AS"+number+"#ASNAME#"+ASName);
                else
                    result.insert(result.lastIndexOf("\n"),"#AS"+number);                    
            } catch (Exception e) {
                EUMLog.log("AGENT", monitorid+"Exception in getTracewithASNDetails :-" + Util.getStackTrace(e));
            }
        }
        return result;
    }


    private Hashtable processASNDetails(String result){
        Hashtable asTbl = new Hashtable();
        int line_number;
        int token_number;
        StringTokenizer lines;
        StringTokenizer tok;
        try	{
            line_number = 0;
            lines = new StringTokenizer(result,"\n");
            List keywords = new ArrayList();
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken().trim();
                line_number++;
                if (line_number > 2)
                    break;
                tok = new StringTokenizer( line, "|" );
                token_number = 0;
                while( tok.hasMoreTokens() ) {
                    String token = tok.nextToken().trim();
                    if (line_number == 1) {
                        keywords.add(token.toLowerCase());
                    } else if (line_number == 2) {
                        if(token_number >= keywords.size()){
                            break;
                        }
                        String kw = (String )keywords.get(token_number);
                        if (kw != null && token != null) {
                            asTbl.put(kw,token);
                        }
                    }
                    token_number++;
                }
            }    
            EUMLog.log("AGENT", monitorid+"[  TracerouteAnalyzer ASN output table]"+asTbl);	
            return asTbl;
        } catch (Exception e) {
            EUMLog.log("AGENT", monitorid+"[  TracerouteAnalyzer Exception in processASNDetails ]"+Util.getStackTrace(e));
        }
        return asTbl;
    }


    /**
     * Sample driver that runs analyzeTraceroute with ASN lookups enabled on a fixed trace.
     */
    public static void main(String[] args){
        String traceroute = "traceroute to in2.endpoint.example (203.0.113.93), 30 hops max, 40 byte packets\n"+
                " 1  203.0.113.1 (203.0.113.1)  0.045 ms\n"+
                "\n"+
                " 2  *\n"+
                " 3  203.0.113.3 (203.0.113.3)  1.040 ms\n"+
                " 4  teleglobe-10G.hkix.net (203.0.113.4)  2.408 ms\n"+
                " 5  203.0.113.5 (203.0.113.5)  264.953 ms\n"+
                " 6  *\n"+
                " 7  *\n"+
                " 8  203.0.113.8.static.isp.example (203.0.113.8)  275.613 ms\n"+
                " 9  203.0.113.93.static.isp.example (203.0.113.93)  277.894 ms\n"+
                "10  *\n"+
                "11  *\n"+
                "12  *\n"+
                "13  *\n"+
                "14  *\n"+
                "15  *\n"+
                "16  *\n"+
                "17  *\n"+
                "18  *\n"+
                "19  *\n"+
                "20  *\n"+
                "21  *\n"+
                "\n"+
                "22  *\n"+
                "\n"+
                "23  *\n"+
                "24  *\n"+
                "25  *\n"+
                "26  *\n"+
                "27  *\n"+
                "28  *\n"+
                "29  *\n"+
                "30  *\n";
        String status ="Status=Failed;Reason= - Timed out in Hop 13";
        TracerouteAnalyzer t = new TracerouteAnalyzer();
        String result = t.analyzeTraceroute("0", traceroute,true);
        status = result.substring(result.indexOf(":AS")+1);
    }
}
