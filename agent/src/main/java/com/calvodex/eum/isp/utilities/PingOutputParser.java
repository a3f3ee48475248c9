package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains methods to parse the ping output and extract the values.
 */
public class PingOutputParser {
    private String module = "COMMONDC";
    private String pingOutputString;
    private static final String NEWLINE = "\n";
    private static final String MILLISECONDS_KEY = " ms";
    private static final String TIME_KEY = "time=";
    private static final String PACKET_LOSS = "% packet loss";
    /**
     * This flag is static and is set by any constructor run on Windows. It is never reset, so all
     * instances share the result.
     */
    private static boolean isWindows = false;

    public PingOutputParser(String pingOutputString) {
        this.pingOutputString = pingOutputString;
        if(System.getProperty("os.name").toLowerCase().contains("win")) {
            isWindows = true;
        }
    }

    /**
     * Parses the ping response and calculates jitter from latencies.
     * PING OUTPUT for Windows:
     * Pinging host.example [203.0.113.10] with 32 bytes of data:
     * Reply from 203.0.113.10: bytes=32 time=416ms TTL=45
     * Reply from 203.0.113.10: bytes=32 time=1545ms TTL=45
     * Reply from 203.0.113.10: bytes=32 time 416ms TTL=45
     * <p>
     * PING OUTPUT for Linux:
     * PING 203.0.113.10 (203.0.113.10) 56(84) bytes of data.
     * 64 bytes from host.example (203.0.113.10): icmp_req=1 ttl=45 time=312 ms
     * 64 bytes from host.example (203.0.113.10): icmp_req=2 ttl=45 time=469 ms
     * 64 bytes from host.example (203.0.113.10): icmp_req=3 ttl=45 time=434 ms
     * <p>
     * Sometimes, the Reply from the destination may not be
     * received by the source, leading to invalid response.
     *
     * @return jitter
     */
    public Double getJitterValue() {

        ArrayList<Double> latencies = getLatencies();
        // An empty latency list returns 0.0.
        double ping = 0.0, prevPing = 0.0, jitter = 0.0, prevJitter = 0.0;
        for (int i = 0; i < latencies.size(); i++) {
            double currentPing = latencies.get(i);
            if (i == 0) {
                ping = currentPing;
                prevPing = currentPing;
            } else if (currentPing < ping) {
                ping = currentPing;
            }
            jitter = Math.abs(currentPing - prevPing);
            // Rising differences are weighted 0.7 and falling ones 0.2. For example, with a
            // previous jitter of 10, a difference of 20 gives 10*0.3+20*0.7 = 17, and a difference
            // of 5 gives 10*0.8+5*0.2 = 9.
            jitter = jitter > prevJitter ? prevJitter * 0.3 + jitter * 0.7 : prevJitter * 0.8 + jitter * 0.2;
            prevJitter = jitter;
            prevPing = currentPing;
        }
        return jitter;
    }

    private ArrayList<Double> getLatencies() {
        if (isWindows)
            return processWindowsPingOutputForLatencies();
        else
            return processLinuxPingOutputForLatencies();
    }

    private ArrayList<Double> processWindowsPingOutputForLatencies() {
        ArrayList<Double> latencies = new ArrayList<>();
        String[] lines = pingOutputString.split(NEWLINE);
        for (String line : lines) {
            try {
                line = line.trim();
                if (!line.startsWith("Reply from"))
                    continue;
                // Handles "time=416ms", "time<1ms" and "time 416ms". The text between "time" and
                // "ms" becomes "=416", "<1" or "416" before the symbol is stripped.
                int timeIndex = line.indexOf("time");
                if (timeIndex < 0)
                    continue;
                int msIndex = line.indexOf("ms", timeIndex);

                if (msIndex >= 0) {
                    String latencyStr = line.substring(timeIndex + 4, msIndex).trim();

                    if (latencyStr.startsWith("<") || latencyStr.startsWith("=")) // For Less than and equal symbols
                        latencyStr = latencyStr.substring(1);
                    Double latency = Double.parseDouble(latencyStr);
                    latencies.add(latency);
                }
            } catch (Exception e) {
                // A line that cannot be parsed is logged and skipped, so the list only holds the
                // latencies that parsed.
                EUMLog.log(module, "Error parsing latency from: " + line);
            }
        }
        return latencies;
    }

    private ArrayList<Double> processLinuxPingOutputForLatencies() {
        ArrayList<Double> latencies = new ArrayList<>();
        String[] lines = pingOutputString.split(NEWLINE);
        // Starts at 1 to skip the "PING ..." header. For example, "time=312 ms" yields 312. The
        // statistics line uses "time 6010ms" with no '=', so it is not matched.
        for (int i = 1; i < lines.length; i++) {
            try {
                String currentLine = lines[i];
                String[] lineSplit = currentLine.split(TIME_KEY);
                if (lineSplit.length > 1) {
                    String[] latencySplit = lineSplit[1].split(MILLISECONDS_KEY);
                    Double latency = Double.parseDouble(latencySplit[0]);
                    latencies.add(latency);
                }
            } catch (Exception e) {
                EUMLog.log(module, "ISPDataCollection : Exception parsing latency in Ping for Line :" + lines[i] +
                        Util.getStackTrace(e));
            }
        }
        return latencies;
    }

    /**
     * PACKET LOSS for Linux:
     * --- linkedIn.com ping statistics ---
     * 3 packets transmitted, 3 received, 0% packet loss, time 6010ms
     * rtt min/avg/max/mdev = 485.504/502.427/547.108/27.264 ms
     *
     * @return packet loss value.
     */

    public Double getPacketLossValue() throws Exception {
        Pattern PACKET_LOSS_PARSE_PATTERN = getPacketLossPattern();
        // Stays -1 when no loss figure is found in the output.
        double packetLoss =-1;
        Matcher matcher = PACKET_LOSS_PARSE_PATTERN.matcher(pingOutputString);
        if (matcher.find()) {
            packetLoss = Double.parseDouble(matcher.group(1));
            // To restrict after base 2nd precision
            packetLoss = Math.floor(packetLoss * 100) / 100;
        }
        return packetLoss;
    }

    /**
     * This method returns the regex pattern to get the Packet Loss
     * from ping output string.
     * @return Pattern for Packet Loss calculation.
     */
    private Pattern getPacketLossPattern() {
        // On Windows this matches "(25% loss)" and on Linux "25% packet loss". Either way, 25 is
        // captured.
        if(isWindows)
            return Pattern.compile("\\((\\d+)% loss\\)");
        else
            return Pattern.compile("(\\d+(?:\\.\\d+)?)% packet loss");
    }
}
