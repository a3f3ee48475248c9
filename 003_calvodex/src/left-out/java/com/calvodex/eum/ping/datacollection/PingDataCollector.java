/*
 * Runs one ping check against a host named in a config table and returns the outcome as an XML
 * string in a map. startDatacollection validates the host and copies the settings into fields.
 * parsePingResult then calls getPingResultProps, which runs the ping through executePingCmd: a
 * shell script when the useJNI system property is "true", otherwise an OS-specific command built
 * by constructPingCmd and run by executeRuntime. The raw text gathers in stdout, and
 * parsePingResult scans it for error phrases and statistics to fill the availability, error code,
 * packet and RTT fields. getReponseInMap turns those fields into XML, and because they are
 * instance state a second call starts from the values the first left behind.
 */
package com.calvodex.eum.ping.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMProcessExecutor;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class PingDataCollector implements DataCollectorInterface {

    /**
     * Log category passed to EUMLog by most messages here; the stdout trace in executePingCmd logs
     * under "AGENT" instead.
     */
    String module = "COMMONDC";
    /**
     * Read once when the object is built; it picks the command form in constructPingCmd, the
     * success test in getPingResultProps and the wait bound in executeRuntime.
     */
    private String osname = System.getProperty("os.name");
    /**
     * When this equals "true", ignoring case, executePingCmd runs the script, and parsePingResult
     * classifies failed results through its second branch.
     */
    private String useJNI = System.getProperty("useJNI");
    private String ping_cmd = "ping -n 1";
    /**
     * Appended as the trailing count argument only in the SunOS/Solaris command.
     */
    private String num_try = "1";
    /**
     * Created fresh by startDatacollection for each run; the script path appends lines with "<BR>"
     * separators, and executeRuntime replaces it with the executor's own buffer.
     */
    private StringBuilder stdout;
    private String cmd;
    private String hostNameToPing;
    /**
     * The RTT and packet fields keep "0" whenever parsing cannot find a value, and that "0" goes
     * into the XML.
     */
    private String rtt_minimum = "0";
    private String rtt_maximum = "0";
    private String rtt_average = "0";
    private String rtt_max_deviation = "0";
    private String packet_send = "0";
    private String packet_received = "0";
    private String packet_loss = "0";
    private String resolvedip;
    private String locationId;
    private String pingid;
    private String errmsg = "";
    /**
     * 1 means the host answered, 0 means it did not; getReponseInMap clears errorCode to 0 when
     * this is 1.
     */
    private int availability = 0;
    private int pingTimeOut;
    private int packetcount;
    /**
     * Starts at 1000 and stays there when nothing sets it, e.g. for an invalid host or a failed
     * run without the script mode.
     */
    private int errorCode = 1000;
    /**
     * Set at the very start of startDatacollection and written as the ct attribute, so even an
     * early return carries a timestamp.
     */
    private long collectionTime = 0L;
    /**
     * Milliseconds, from either the measured wall-clock time of the command or the "time NNNNms"
     * figure in Linux-style output.
     */
    private long response_time = 0L;
    /**
     * Seconds between packets, passed to the Linux IPv4 command as "-i" and to the script; a
     * config value "1" becomes the text "1.0".
     */
    private double packetsendinginterval;
    /**
     * Holds only the key "xmlResponse"; the same map object is returned by every call, with the
     * entry replaced each time.
     */
    private HashMap<String, String> pingOutputMap = new HashMap<String, String>();
    /**
     * Set by executeRuntime from the host string just before constructPingCmd reads it.
     */
    private boolean isIPV6 = false;

    /**
     * Returns XML for every input; with a null, empty or bad host the XML carries availability 0,
     * error code 1000, and the text "null" for mid and locid because pingid and locationId were
     * never assigned.
     */
    public HashMap startDatacollection(Hashtable config) {
        this.collectionTime = System.currentTimeMillis();

        if (config == null || config.isEmpty() || !isValidHost(config)) {
            return getReponseInMap();
        }
        // Must exist before executePingCmd, which appends to it in script mode.
        stdout = new StringBuilder();
        setConfDetails(config);

        // Running the ping and parsing happen together here; all result fields are filled by this
        // call before the XML is built.
        parsePingResult();
        return getReponseInMap();
    }

    /**
     * Rejects a missing value, an empty string and the literal text "null", then checks the
     * trimmed text character by character.
     */
    private boolean isValidHost(Hashtable config) {
        return config.get("a") != null && !config.get("a").equals("") && !config.get("a").equals("null")
                && isHostNameSyntax(String.valueOf(config.get("a")).trim());
    }

    /**
     * Accepts only letters, digits and the characters . - _ : % [ ], so a name like "fe80::1%eth0"
     * passes while "a b" or "-c 9 host" fail. With no spaces and no leading dash, the host cannot
     * add or pose as an option when it is joined into the command line.
     */
    private static boolean isHostNameSyntax(String host) {
        if (host.length() == 0 || host.startsWith("-")) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!Character.isLetterOrDigit(c) && ".-_:%[]".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Copies the config keys mid, locid, a, pc, t and pcinterval into fields. parseInt and
     * parseDouble throw NumberFormatException on non-numeric text, and nothing here or in
     * startDatacollection catches it.
     */
    private void setConfDetails(Hashtable config) {
        pingid = Util.getProperty(config, "mid", "0");
        locationId = Util.getProperty(config, "locid", "0");
        hostNameToPing = (String) config.get("a");
        packetcount = Integer.parseInt(Util.getProperty(config, "pc", "3"));
        pingTimeOut = Integer.parseInt(Util.getProperty(config, "t", "10"));
        packetsendinginterval = Double.parseDouble(Util.getProperty(config, "pcinterval", "0.2"));
        // A zero or negative timeout would give the ping a useless deadline and shrink the wait
        // bound in executeRuntime, so it falls back to 10 seconds.
        if (pingTimeOut <= 0) {
            pingTimeOut = 10;
        }
    }

    /**
     * Builds cmd as one string from the OS name prefix; the branches are tested in order, so any
     * OS not named and not Windows gets the generic "ping -n 1 -w" form. For Windows with t=10 and
     * pc=3 the result is "ping -n 3 -w 10000 host".
     */
    private void constructPingCmd() {

        EUMLog.log(module, pingid + " : inside constructPingCmd isIPV6=" + isIPV6);
        String intfName = null;
        // The interface name is looked up only for IPv6 and is used only in the Linux branch.
        if (isIPV6) {
            intfName = Util.getNetworkInterfaceName();
        }
        if (osname.startsWith("SunOS") || osname.startsWith("Solaris")) {
            // Solaris takes the count as a trailing argument, e.g. "/usr/sbin/ping -w 10 host 1".
            ping_cmd = "/usr/sbin/ping -w " + pingTimeOut;
            cmd = new String(ping_cmd + " " + hostNameToPing + " " + num_try);
        } else if (osname.startsWith("Linux")) {
            if (isIPV6) {
                // IPv6 on Linux uses ping6, bound to an interface with -I when one was found.
                ping_cmd = "/usr/bin/ping6 -c " + packetcount + " -w " + pingTimeOut;
                if (intfName != null) {
                    ping_cmd = ping_cmd + " -I " + intfName;
                }
            } else if (System.getProperty("pingcommand") != null) {
                ping_cmd = System.getProperty("pingcommand");
            } else {
                // With pc=3, t=10 and the 0.2 interval this gives "/bin/ping -c 3 -w 10 -i 0.2
                // host".
                ping_cmd = "/bin/ping -c " + packetcount + " -w " + pingTimeOut +" -i "+ packetsendinginterval;
            }
            cmd = new String(ping_cmd + " " + hostNameToPing);
        } else if (osname.startsWith("FreeBSD")) {
            // FreeBSD and Mac OS send a single packet whatever pc says.
            ping_cmd = "/sbin/ping -c 1 -w " + pingTimeOut;
            cmd = new String(ping_cmd + " " + hostNameToPing);
        } // For Mac OS.
        else if (osname.startsWith("Mac OS")) {
            ping_cmd = "/sbin/ping -c 1 -w " + pingTimeOut;
            cmd = new String(ping_cmd + " " + hostNameToPing);
        } else if (!osname.startsWith("Windows")) {
            ping_cmd = "ping -n 1 -w " + pingTimeOut;
            cmd = new String(ping_cmd + " " + hostNameToPing);
        } else {
            // The field itself is scaled, so the wait bound in executeRuntime and later log lines
            // see milliseconds on Windows.
            if (osname.startsWith("Windows")) {
                // Windows ping expects the timeout in milliseconds
                pingTimeOut = pingTimeOut * 1000;
                ping_cmd = "ping -n " + packetcount + " -w " + pingTimeOut;
            }// end of if
            cmd = new String(ping_cmd + " " + hostNameToPing);
        }// end of else
        EUMLog.log(module, pingid + " : PING COMMAND IS : " + cmd);
    }

    /**
     * Has three outcomes: a successful result is parsed in detail, a failed result in script mode
     * is classified by error phrase, and any other failure leaves the fields as they were.
     */
    private void parsePingResult() {
        Properties result = getPingResultProps();
        EUMLog.log(module, pingid + " : AFTER EXECUTING PING COMMAND IS " + result);
        // getPingResultProps sets "result" on every path to "true" or "false", so this lookup does
        // not return null.
        if (result.getProperty("result").equals("true")) {
            try {
                String output = result.getProperty("output");
                String osname = System.getProperty("os.name");
                // Availability starts at 1 and the phrase checks below set it back to 0; the
                // checks run on lower-cased text and only the first match applies.
                availability = 1;

                if (output.toLowerCase().contains("unknown host")) {
                    availability = 0;
                    errorCode = 5151;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (output.toLowerCase().contains("destination host unreachable")) {
                    availability = 0;
                    errorCode = 5105;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (output.toLowerCase().contains("destination net unreachable")) {
                    errorCode = 5111;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (output.toLowerCase().startsWith("from ") && output.contains("Packet filtered")) {
                    availability = 0;
                    errorCode = 8001;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (output.toLowerCase().contains("request timed out")) {
                    availability = 0;
                    errorCode = 5113;
                }

                if (osname.startsWith("Windows") || osname.startsWith("windows")) {
                    if (output.startsWith("Pinging ") && output.contains("[") && output.contains("]")) {
                        resolvedip = output.substring(output.indexOf("[", 0) + 1,
                                output.indexOf("]", 0));
                    }
                    if (output.indexOf("statistics") != -1) {
                        // All Windows counters are cut from the text after "statistics" at fixed
                        // offsets from each label.
                        String stats = output.substring(output.indexOf("statistics"));

                        if (stats.indexOf("Sent") != -1) {
                            // Takes the two characters six past "Sent"; for "Sent = 4," that is "
                            // 4", trimmed later when the XML is built.
                            packet_send = stats.substring(stats.indexOf("Sent") + 6,
                                    stats.indexOf("Sent") + 8);
                            if (stats.indexOf("Received") != -1) {
                                // Ten past "Received" lands on the value; "Received = 4," gives "
                                // 4".
                                packet_received = stats.substring(stats.indexOf("Received") + 10,
                                        stats.indexOf("Received") + 12);
                                if (stats.indexOf("Lost") != -1) {
                                    // Runs from six past "Lost" to the first "(" in stats; "Lost =
                                    // 0 (0% loss)" gives " 0 ".
                                    packet_loss = stats.substring(stats.indexOf("Lost") + 6,
                                            stats.indexOf("("));
                                    if (stats.indexOf("Average") != -1) {
                                        rtt_average = stats.substring(stats.indexOf("Average"));
                                        if (rtt_average.indexOf("=") != -1
                                                && rtt_average.indexOf("ms") != -1) {
                                            // "Average = 12ms" gives " 12"; errmsg becomes
                                            // "Success" only when every label in this chain was
                                            // found.
                                            rtt_average = rtt_average.substring(
                                                    rtt_average.indexOf("=") + 1,
                                                    rtt_average.indexOf("ms"));
                                            errmsg = "Success";
                                        } else {
                                            EUMLog.log(module, (pingid + " : unable to fing the words '=' 'ms' in the ping output:" + stats));
                                        }
                                    } else {
                                        EUMLog.log(module, (pingid + " : unable to find the word 'Average' in the ping output:" + stats));
                                    }
                                } else {
                                    EUMLog.log(module, (pingid + " : " + "Unable to find the word 'Lost' in the ping output:" + stats));
                                }
                            } else {
                                EUMLog.log(module, (pingid + " : unable to find the word 'Received' in the ping output:" + stats));
                            }
                        } else {
                            EUMLog.log(module, (pingid + " : unable to find the word 'Sent' in the ping output:" + stats));
                        }
                    } else {
                        EUMLog.log(module, (pingid + " : Exception in reading the output:" + output));
                    }
                } else {
                    // Non-Windows output is tested in order: empty, filtered, a statistics block,
                    // a bare reply line, a bare header line, then a bare "packets transmitted"
                    // summary.
                    output = Util.trim(output);
                    if (output.length() <= 0) {
                        EUMLog.log(module, pingid + " : Output is Empty. Hence return. HostName=" + hostNameToPing
                                + ", TimeOut=" + pingTimeOut);
                    } else if (output.startsWith("PING ")
                            && output.contains("Packet filtered")) {
                        availability = 0;
                        errorCode = 8001;
                        errmsg = Util.getApmErrKey(errorCode);
                    } else if (output.indexOf("statistics") != -1) {
                        String stats = output.substring(output.indexOf("statistics"));
                        if (stats.indexOf("packets") != -1) {
                            try {
                                if (output.startsWith("PING ")) {
                                    resolvedip = output.substring(output.indexOf("(", 0) + 1, output.indexOf(")", 0));
                                }
                            } catch (Exception e) {
                            }
                            // The two characters before "packets" hold the sent count; "3 packets
                            // transmitted" gives "3 ".
                            packet_send = stats.substring(stats.indexOf("packets") - 2,
                                    stats.indexOf("packets"));
                            if (stats.indexOf("received") != -1) {
                                // The three characters before "received" work for ", 3 received".
                                // BSD-style "3 packets received" gives "ts " instead, so parseInt
                                // fails and the fallback reads before "packets received", giving "
                                // 3 ".
                                packet_received = stats.substring(stats.indexOf("received") - 3,
                                        stats.indexOf("received"));
                                try {
                                    packet_received = String.valueOf(Integer.parseInt(packet_received.trim()));
                                } catch (NumberFormatException nfe) {
                                    packet_received = stats.substring(stats.indexOf("packets received") - 3,
                                            stats.indexOf("packets received"));
                                }
                                if (stats.indexOf("%") != -1) {
                                    // The text between the last space before "%" and "%" is kept.
                                    // "33% packet loss" gives "33".
                                    packet_loss = stats.substring(stats.lastIndexOf(" ", stats.indexOf("%")) + 1,
                                            stats.indexOf("%"));
                                    // stats always starts at "statistics", so RTT values are read
                                    // only when the text contains "mdev" or "stddev".
                                    if (stats.indexOf("mdev") != -1 || stats.indexOf("stddev") != -1 || stats.startsWith("rtt")) {
                                        // Reads from the first "=" to the next "ms"; "=
                                        // 0.039/0.048/0.065/0.008 ms" gives min 0.039, avg 0.048
                                        // and max 0.065. After the third cut val is "0.008" with
                                        // no slash left, so indexOf returns -1 and substring(0)
                                        // keeps "0.008" as the deviation.
                                        String val = stats.substring(stats.indexOf("=") + 1,
                                                stats.indexOf("ms", stats.indexOf("=")));
                                        val = val.trim();
                                        rtt_minimum = val.substring(0, val.indexOf("/"));
                                        val = val.substring(val.indexOf("/") + 1);
                                        rtt_average = val.substring(0, val.indexOf("/"));
                                        val = val.substring(val.indexOf("/") + 1);
                                        rtt_maximum = val.substring(0, val.indexOf("/"));
                                        val = val.substring(val.indexOf("/") + 1);
                                        rtt_max_deviation = val.substring(val.indexOf("/") + 1);

                                        rtt_average = rtt_average.trim();
                                        packet_send = packet_send.trim();
                                        packet_received = packet_received.trim();
                                        packet_loss = packet_loss.trim();
                                        errmsg = "Success";
                                    } else {
                                        EUMLog.log(module, (pingid + " : Exception in reading 'mdev' in the line:" + stats));
                                    }
                                } else {
                                    EUMLog.log(module, (pingid + " : Exception in reading '%' in the line:" + stats));
                                }
                                // "time 2003ms" gives 2003 from the text between "time" and the
                                // first "ms"; a parse failure is caught by the outer catch, and
                                // the values read so far stay.
                                if (stats.indexOf("time") != -1 && (stats.startsWith("time") || stats.endsWith("ms"))) {
                                    response_time = Long.parseLong(stats.substring(stats.indexOf("time") + 4, stats.indexOf("ms")).trim());
                                }
                            } else {
                                EUMLog.log(module, (pingid + " : Exception in reading 'received' in the line:" + stats));
                            }
                        } else {
                            EUMLog.log(module, (pingid + " : Exception in reading 'packets' in the line:" + stats));
                        }
                    } else if (output.startsWith("64 bytes from")) {
                        availability = 1;
                    } else if (output.startsWith("PING ")) {
                        // This call sits outside the inner try, so a header line without
                        // parentheses goes to the outer catch.
                        resolvedip = output.substring(output.indexOf("(", 0) + 1, output.indexOf(")", 0));
                    } else if (output.contains("packets transmitted")) {
                        // sample data as follows,
                        // 10 packets transmitted, 0 received, 100% packet loss, time 9081ms
                        // 10 packets transmitted, 10 received, 0% packet loss, time 9195ms
                        // rtt min/avg/max/mdev = 0.039/0.048/0.065/0.008 ms, ipg/ewma 1024.613/0.042 ms
                        StringTokenizer tkn = new StringTokenizer(output, ",");
                        while (tkn.hasMoreElements()) {
                            String terms_val = tkn.nextToken();
                            terms_val = terms_val.trim();
                            if (terms_val.contains("packets transmitted")) {
                                packet_send = terms_val.substring(0, terms_val.indexOf("packets transmitted"));
                            } else if (terms_val.contains("received")) {
                                packet_received = terms_val.substring(0, terms_val.indexOf("received"));
                            } else if (terms_val.contains("% packet loss")) {
                                packet_loss = terms_val.substring(0, terms_val.indexOf("% packet loss"));
                            } else if (terms_val.startsWith("time") || terms_val.endsWith("ms")) {
                                String responsetime = terms_val.substring(terms_val.indexOf("time") + 4, terms_val.indexOf("ms"));
                                response_time = Util.parseLong(responsetime, 0L);
                            }
                        }//end of while
                    } else {
                        EUMLog.log(module, (pingid + " : Exception in reading the output:" + output));
                    }
                }
            } catch (Exception ex) {
                EUMLog.log(module, pingid + " : Exception in reading the Ping Output");
                EUMLog.log(module, Util.getStackTrace(ex));
            }
        } else if (useJNI != null && useJNI.equalsIgnoreCase("true")) {

            String output = Util.trim(result.getProperty("output"));
            if (!output.equals("")) {
                if (output.indexOf("statistics") != -1) {
                    String stats = output.substring(output.indexOf("statistics"));
                    if (stats.indexOf("packets") != -1) {
                        try {
                            if (output.startsWith("PING ")) {
                                // Same header cut as the success path: the text between the first
                                // "(" and the next ")".
                                resolvedip = output.substring(output.indexOf("(", 0) + 1, output.indexOf(")", 0));
                                EUMLog.log(module, "resolvedip :-" + resolvedip);
                            }
                        } catch (Exception e) {
                            EUMLog.log(module, "Exception while getting IP:-" + Util.getStackTrace(e));
                        }
                    }
                }
                if (output.toLowerCase().contains("unknown host")) {
                    availability = 0;
                    errorCode = 5151;
                } else if (output.toLowerCase().contains("packet filtered")) {
                    availability = 0;
                    errorCode = 8001;
                } else if (output.toLowerCase().contains("destination host unreachable")) {
                    errorCode = 5105;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (output.toLowerCase().contains("destination net unreachable")) {
                    errorCode = 5111;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (output.toLowerCase().contains("request timed out")) {
                    availability = 0;
                    errorCode = 5113;
                } else {
                    availability = 0;
                    errorCode = 5101;
                }
            } else {
                // An empty output in script mode sets code 5007 rather than the 1000 default.
                EUMLog.log(module, (pingid + " : After JNI Execution Output is Empty"));
                availability = 0;
                errorCode = 5007;
            }
        }
    }

    private void doInetPing() {
        try {
            Long starttime = System.currentTimeMillis();
            boolean status = InetAddress.getByName(hostNameToPing).isReachable(pingTimeOut);
            EUMLog.log(module, pingid + " : InetPing : HostName=" + hostNameToPing + ", TimeOut=" + pingTimeOut + ", Status : " + status);
            Long endtime = System.currentTimeMillis();
            if (status) {
                availability = 1;
                response_time = endtime - starttime;
            } else {
                availability = 0;
                errorCode = 5105;
                errmsg = Util.getApmErrKey(errorCode);
                response_time = 0L;
            }
        } catch (UnknownHostException e) {
            EUMLog.log(module, (pingid + " : Exception in InetPing " + e));
            errorCode = 5151;
            errmsg = Util.getApmErrKey(errorCode);
            availability = 0;
        } catch (InterruptedIOException e) {
            EUMLog.log(module, (pingid + " : Exception in InetPing " + e));
            errorCode = 5102;
            errmsg = Util.getApmErrKey(errorCode);
            availability = 0;
        } catch (ConnectException e) {
            EUMLog.log(module, (pingid + " : Exception in InetPing " + e));
            errorCode = 5101;
            errmsg = Util.getApmErrKey(errorCode);
            availability = 0;
        } catch (Exception e) {
            EUMLog.log(module, (pingid + " : Exception in InetPing " + e));
            EUMLog.log(module, Util.getStackTrace(e));
            errorCode = 5000;
            availability = 0;
            errmsg = Util.getApmErrKey(errorCode);
        }
    }

    /**
     * Returns true when output was captured into stdout. In script mode a null or empty output is
     * retried once after 10 seconds, and a second failure hands over to executeRuntime. Any other
     * mode always goes straight to executeRuntime with 0, so that method picks its own start time.
     */
    private boolean executePingCmd() {
        Long starttime = System.currentTimeMillis();
        if (useJNI != null && useJNI.equalsIgnoreCase("true")) {
            BufferedReader isReader = null;
            String sb = null;

            try {
                // The script path is built under the directory given by the server.dir system
                // property.
                String scriptPath = System.getProperty("server.dir") + File.separator + "site24x7scripts" + File.separator + "executePing.sh";
                // The script gets count, timeout, interval and host as separate array elements.
                // The timeout is still in seconds here, because only executeRuntime calls
                // constructPingCmd.
                String[] parameters = {scriptPath, String.valueOf(packetcount), String.valueOf(pingTimeOut), String.valueOf(packetsendinginterval), hostNameToPing};
                CmdExecutor cmdExe = new CmdExecutor();
                Properties props = new Properties();
                props.put("mid", Util.trim(pingid));

                cmdExe.setParameters(parameters, props);
                CMDProcess cmdProcess = cmdExe.executeTask();
                sb = cmdProcess.getFormattedOutput();
                if ((sb == null || (sb != null && sb.equals("")))) {
                    EUMLog.log(module, (pingid + " : Received Sb failed - " + sb + " . Retry after 10secs"));
                    Thread.sleep(10 * 1000);
                    // The clock restarts so the 10 second wait is not counted in response_time.
                    starttime = System.currentTimeMillis();
                    cmdExe = new CmdExecutor();
                    cmdExe.setParameters(parameters, props);
                    cmdProcess = cmdExe.executeTask();
                    sb = cmdProcess.getFormattedOutput();
                    if ((sb == null || (sb != null && sb.equals("")))) {
                        EUMLog.log(module, (pingid + " : Retry also failed. Going for Runtime process executor"));
                        starttime = System.currentTimeMillis();
                        return executeRuntime(starttime);
                    }

                }
                Long endtime = System.currentTimeMillis();
                response_time = endtime - starttime;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sb != null) {
                // Each line is appended with a "<BR>" marker, so the parsers search one combined
                // string in which line ends appear as "<BR>".
                isReader = new BufferedReader(new StringReader(sb));
                String strLine;
                try {
                    while ((strLine = isReader.readLine()) != null) {
                        stdout.append(strLine);
                        stdout.append("<BR>");
                        EUMLog.log("AGENT", "stdout====>" + stdout);
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return executeRuntime(0);
        }
    }

    /**
     * Writes one DC element whose attributes carry every result field and which has no children.
     * Attribute names, including the spelling rtt_avearage, make up the output format, so renaming
     * one changes what readers of this XML receive. locationId is written twice, as locid and
     * location_Id.
     */
    private String getReponseInXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC ");
        sb.append(" mid=\"").append(String.valueOf(pingid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" rtt_minimum=\"").append(Util.escapeXML(rtt_minimum.trim())).append("\"");
        sb.append(" rtt_maximum=\"").append(Util.escapeXML(rtt_maximum.trim())).append("\"");
        sb.append(" rtt_avearage=\"").append(Util.escapeXML(rtt_average.trim())).append("\"");
        sb.append(" rtt_max_dev=\"").append(Util.escapeXML(rtt_max_deviation.trim())).append("\"");
        sb.append(" pack_send=\"").append(Util.escapeXML(packet_send.trim())).append("\"");
        sb.append(" pack_received=\"").append(Util.escapeXML(packet_received.trim())).append("\"");
        sb.append(" pack_loss=\"").append(Util.escapeXML(packet_loss.trim())).append("\"");
        sb.append(" response_time=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
        sb.append(" location_Id=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" resolved_ip=\"").append(Util.escapeXML(resolvedip)).append("\"");
        sb.append(" script_responsetime=\"").append(String.valueOf(rtt_average)).append("\"");
        // This attribute inverts availability: 0 when the host answered, 1 otherwise.
        sb.append(" script_availability=\"").append(String.valueOf(availability == 1 ? 0 : 1)).append("\"");
        sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append(">");
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Decides whether the ping succeeded. When a localized loss label is present, the text at a
     * fixed offset after it up to the first "(" is the lost count, and "100" means failure, e.g.
     * "perdus = 100 (100% perte)". Otherwise Windows needs a "Reply from ... bytes" line or a "0"
     * between the first "(" and the last "%". Linux, FreeBSD and Mac need "64 bytes from"; any
     * other OS stays false.
     */
    private Properties getPingResultProps() {
        Properties prop = new Properties();
        boolean result = false;
        
        // When execution fails, result stays false but the output is still returned, so
        // parsePingResult can classify it in script mode.
        if (executePingCmd()) {
            String reply = stdout.toString();
            if (reply.indexOf("perdus") != -1) // French
            {
                if (reply.substring(reply.indexOf("perdus") + 9,
                        reply.indexOf("(")).trim().equals("100")) {
                    result = false;
                } else {
                    result = true;
                }
            } else if (reply.indexOf("perdidos") != -1) // Spanish
            {
                if (reply.substring(reply.indexOf("perdidos") + 10,
                        reply.indexOf("(")).trim().equals("100")) {
                    result = false;
                } else {
                    result = true;
                }
            } else if (reply.indexOf("Utracone") != -1) // Polish
            {
                if (reply.substring(reply.indexOf("Utracone") + 11,
                        reply.indexOf("(")).trim().equals("100")) {
                    result = false;
                } else {
                    result = true;
                }
            } else if (reply.indexOf("Verloren") != -1) // German
            {
                if (reply.substring(reply.indexOf("Verloren") + 10,
                        reply.indexOf("(")).trim().equals("100")) {
                    result = false;
                } else {
                    result = true;
                }
            } else if (osname.startsWith("Windows")) {
                if ((reply.indexOf("Reply from") != -1) && (reply.indexOf("bytes") != -1)) {
                    result = true;
                } else if (((reply.indexOf("(") + 1) != -1)
                        && (reply.lastIndexOf("%") != -1)) {
                    if (reply.substring(reply.indexOf("(") + 1,
                            reply.lastIndexOf("%")).trim().equals("0")) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD") || osname.startsWith("Mac OS")) {
                if (reply.indexOf("64 bytes from") != -1) {
                    result = true;
                } else {
                    result = false;
                }
            }//end of else
        }//end of if

        // The output is whatever stdout holds now, which after executeRuntime is the executor's
        // buffer.
        prop.put("output", stdout.toString());
        prop.put("result", String.valueOf(result));
        return prop;
    }

    private HashMap<String, String> getReponseInMap() {
        // A reachable host reports code 0 whatever code the parsing set.
        if (availability == 1) {
            errorCode = 0;
        }
        pingOutputMap.put("xmlResponse", getReponseInXml());
        return pingOutputMap;
    }

    /**
     * Runs the built command on an EUMProcessExecutor thread and polls it every 100 ms. If the
     * count reaches the bound, the command is stopped, the thread interrupted, and false is
     * returned with stdout unchanged. On completion, response_time is measured from starttime and
     * stdout is taken from the executor.
     */
    private boolean executeRuntime(long starttime) {
        // IPv6 detection must run before constructPingCmd, which chooses ping6 from it.
        isIPV6 = Util.isIPV6Address(hostNameToPing);
        constructPingCmd();
        EUMProcessExecutor prsExecutor = new EUMProcessExecutor(cmd);
        // 0 is the marker for "no start time given", so the clock starts here just before the
        // process.
        starttime = new Long(starttime) == 0 ? System.currentTimeMillis() : starttime;
        prsExecutor.start();

        int tempCount = 1;
        // Runs after constructPingCmd, so on Windows pingTimeOut is already in milliseconds and
        // applies to each packet. Each loop pass sleeps 100 ms and the count starts at 1, so the
        // timeout is converted to 100 ms counts and 100 counts, about 10 s, are added.
        long tempTimout = (osname.startsWith("Windows") ? (long) pingTimeOut * packetcount / 100 : pingTimeOut * 10L) + 100;
        // The loop only reads the executor's finished flag; it never waits on the thread directly.
        while (!prsExecutor.finished) {
            //Waiting for the response.
            try {
                Thread.sleep(100);
                tempCount++;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Sits in finally so the bound is checked after every pass, even one whose sleep
                // threw.
                if (tempCount >= tempTimout) {
                    EUMLog.log(pingid + " : Waiting period exceeds the given timeout. Hence abruptly stops the datacollection and returns.");
                    try {
                        prsExecutor.stopCommand();
                        if (prsExecutor.isAlive()) {
                            prsExecutor.interrupt();
                        }
                        if (prsExecutor.isAlive()) {
                            prsExecutor.interrupt();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // A null executor marks the timeout for the check after the loop, and
                        // break leaves the polling loop.
                        prsExecutor = null;
                        break;
                    }
                }
            }
        }
        if (prsExecutor == null) {
            return false;
        } else {
            response_time = System.currentTimeMillis() - starttime;
            stdout = prsExecutor.stdout;
            return true;
        }
    }
}
