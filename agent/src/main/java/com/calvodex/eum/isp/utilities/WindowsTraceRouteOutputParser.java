/*
 * Turns the text printed by the Windows tracert command into a Traceroute model. parseRawOutput
 * scans the output line by line with regexes and builds an intermediate JSON object holding the
 * target host and IP, the maximum hop count, one entry per hop (latencies, hostname, IP, ASN,
 * status) and an ASN count. parseTraceRoute then turns that JSON into Hop and Probe objects and
 * stores the raw output, XML-escaped, with each newline replaced by <BR>. constructTraceRoute sets
 * a flag so that each hop's ASN is resolved through ASNResolver and appended to its output line.
 * Without that flag, ASNs are read back from "[ASnnn]" tags already present in the text.
 */
package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.util.ASNResolver;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsTraceRouteOutputParser implements AbstractTraceRouteOutputParser{
	private String traceRouteOutput = null;
	
	private static final String TARGET_HOST = "target_host";
	private static final String TARGET_IP = "target_ip";
	private static final String MAX_HOPS= "max_hops";
	private static final String HOP_NUMBER = "hop_number";
	private static final String LATENCY_MS = "latency_ms";
	private static final String HOSTNAME = "hostname";
	private static final String IP_ADDRESS = "ip_address";
	private static final String ASN = "asn";
	private static final String STATUS = "status";
	private static final String HOPS = "hops";
	private static final String ASTERISK="*";
	private static final String ASN_COUNT="asn_count";
	private static final String STATUS_OK="OK";
	private static final String STAUTS_TIMEOUT="TIMEOUT";
	private static final String NEWLINE="\n";
	private static final String BR_TAG="<BR>";
	
	/**
	 * Set only by constructTraceRoute and never cleared, so any later parseTraceRoute call on the
	 * same instance also resolves ASNs and rewrites the output.
	 */
	private boolean isConstruct = false;
	/**
	 * When true, no ASN is resolved or read from the text, and every hop keeps the ASN "*".
	 */
	private boolean isASNFailedProbe = false;
	
	public WindowsTraceRouteOutputParser(String traceRouteOutputString) {
		traceRouteOutput = traceRouteOutputString;
	}
	
	@Override
	public Traceroute constructTraceRoute() {
		isConstruct = true;
		// Both flags must be set before parsing, because parseRawOutput reads them for every hop
		// line.
		isASNFailedProbe = ISPUtil.isASNFailedProbe();
		return parseTraceRoute();
	}
	
	@Override
	public Traceroute parseTraceRoute() {
		// Null or empty output yields null rather than an empty Traceroute.
		if(traceRouteOutput == null || traceRouteOutput.equals("")) {
			return null;
		}
		Traceroute traceroute = new Traceroute();
		ArrayList<Hop> hops = new ArrayList<Hop>();
		try {
			// When isConstruct is set, this call also rewrites traceRouteOutput with ASN tags.
			JSONObject root = parseRawOutput();
			traceroute.setDestinationIP(root.getString(TARGET_IP));
			JSONArray jsonHops = (JSONArray) root.get(HOPS);
			for (int i=0;i< jsonHops.length();i++) {
				JSONObject jsonHop = jsonHops.getJSONObject(i);
				ArrayList<Probe> probes = new ArrayList<Probe>();
				// A timed-out hop is flagged true and gets an empty probe list.
				if(jsonHop.getString(STATUS).equals(STAUTS_TIMEOUT)) {
					hops.add(new Hop(jsonHop.getInt(HOP_NUMBER), true, new ArrayList<Probe>()));
				}else {
					JSONArray latencyArr = jsonHop.getJSONArray(LATENCY_MS);
					// Only the first probe carries the IP, hostname and ASN; the other two carry
					// only a latency, and a "*" reply arrives here as 0.
					probes.add(new Probe(jsonHop.getString(IP_ADDRESS), jsonHop.getString(HOSTNAME), jsonHop.getString(ASN), latencyArr.getDouble(0), 0, null));
					probes.add(new Probe(null, null, null, latencyArr.getDouble(1), 0, null));
					probes.add(new Probe(null, null, null, latencyArr.getDouble(2), 0, null));
					
					hops.add(new Hop(jsonHop.getInt(HOP_NUMBER), false, probes));
				}
			}
			
			// The field is read after parseRawOutput, so it includes any ASN tags appended during
			// construction.
			String dcResponse = this.traceRouteOutput;
			dcResponse = dcResponse.replaceAll(NEWLINE, BR_TAG);
			traceroute.setAsnumberCount(root.getInt(ASN_COUNT));
			traceroute.setRawTraceOutput(com.calvodex.eum.util.Util.escapeXML(dcResponse));
			traceroute.setHops(hops);
			
		}catch(Exception ex) {
			EUMLog.log("DEBUG", "Exception while updating the traceroute object "+ex);
		}
		
		return traceroute;
		
	}
	
	/**
	 * Returns null if any exception occurs while scanning.
	 */
	private JSONObject parseRawOutput() {
		try {
		JSONObject root = new JSONObject();
		JSONArray hops = new JSONArray();
		int asnCount = 0;

		// Split the raw_output
		String[] lines = this.traceRouteOutput.split("\\r?\\n");
		// This editable copy lets ASN tags be appended at the same index, while the unmodified
		// lines array is still used for matching.
		List<String> modifiedLines = new ArrayList<>(Arrays.asList(lines));
		
		// Regex patterns
        Pattern headerWithHostPattern = Pattern.compile("^Tracing route to (.+?) \\[([^\\]]+)\\]", Pattern.CASE_INSENSITIVE);//Tracing route to host.example [203.0.113.10]
        Pattern headerIpOnlyPattern = Pattern.compile("^Tracing route to ([^\\s]+)", Pattern.CASE_INSENSITIVE);//Tracing route to host.example
        Pattern maxHopPattern = Pattern.compile("over a maximum of (\\d+) hops", Pattern.CASE_INSENSITIVE); //over a maximum of 30 hops
        Pattern footerPattern = Pattern.compile("Trace complete.");//Trace complete.
        Pattern timeoutPattern = Pattern.compile("^\\s*(\\d+)\\s+(?:\\*\\s+){3}Request timed out\\."); //  1     *        *        *     Request timed out.

        // Parse each line
        for (int idx = 0;idx<lines.length;idx++) {
        	String line = lines[idx];
            Matcher m = headerWithHostPattern.matcher(line);
            if (m.find()) {
            	//Tracing route to host.example [203.0.113.10]
                root.put(TARGET_HOST, m.group(1));
                root.put(TARGET_IP, m.group(2));
            }else {
            	// Without brackets, the single token is stored as both host and IP.
            	m= headerIpOnlyPattern.matcher(line);
            	if(m.find()) {
            		//Tracing route to host.example
            		root.put(TARGET_IP, m.group(1));
                	root.put(TARGET_HOST, m.group(1));
            	}
            	// "over a maximum of 30 hops" stores 30. Any line that matches this is not
            	// examined further as a hop.
            	m = maxHopPattern.matcher(line);
            	if (m.find()) {
                    root.put(MAX_HOPS, Integer.parseInt(m.group(1)));
                }else if(!line.trim().isEmpty()){
                	m = timeoutPattern.matcher(line);
                    // "  1     *        *        *     Request timed out." gives hop 1 with status
                    // TIMEOUT and no latency or address fields.
                    if (m.find()) {
                    	JSONObject hop = new JSONObject();
                        hop.put(HOP_NUMBER, Integer.parseInt(m.group(1)));
                        hop.put(STATUS, STAUTS_TIMEOUT);
                        hops.put(hop);
                    } else {
                    	m= footerPattern.matcher(line);
                        if (m.find()) {
                        	root.put(STATUS, STATUS_OK);
                        } else {
                        	// Every other non-empty line is treated as a reply line. Its hop
                        	// number is kept as a string, or null when the line has no leading
                        	// digits.
                        	JSONObject hop = new JSONObject();

                            Matcher hopMatcher = Pattern.compile("^\\s*(\\d+)").matcher(line);
                            String hopNum = hopMatcher.find() ? hopMatcher.group(1) : null;
                            hop.put(HOP_NUMBER, hopNum);
                            List<String> latencies = new ArrayList<>();
                            Matcher latencyMatcher = Pattern.compile("(\\d+(\\.\\d+)?)\\s*ms|\\*").matcher(line);
                            while (latencyMatcher.find() && latencies.size() < 3) {
                                if (latencyMatcher.group().equals(ASTERISK)) {
                                    latencies.add("0");
                                } else if (latencyMatcher.group(1) != null) {
                                    latencies.add(latencyMatcher.group(1));
                                } else if (latencyMatcher.group(3) != null) {
                                    latencies.add(latencyMatcher.group(3));
                                }
                            }
                            hop.put(LATENCY_MS, new JSONArray(latencies));

                            String hostname = null;
                            String ip = null;
                            String ipv4Regex = "(\\d{1,3}(\\.\\d{1,3}){3})";
                            String ipv6Regex = "([0-9a-fA-F]*:[0-9a-fA-F:]+%?[\\w]*)";
                            // Any colon in the line switches matching to the IPv6 form.
                            String ipRegex = line.contains(":") ? ipv6Regex : ipv4Regex;

                            Pattern hostIpPattern = Pattern.compile("([\\w\\-\\.]+)\\s*\\[" + ipRegex + "\\]");
                            Matcher hostIpMatcher = hostIpPattern.matcher(line);
                            if (hostIpMatcher.find()) {
                                hostname = hostIpMatcher.group(1);
                                ip = hostIpMatcher.group(2);
                            } else {
                                Pattern ipOnlyPattern = Pattern.compile(ipRegex);
                                Matcher ipOnlyMatcher = ipOnlyPattern.matcher(line);
                                if (ipOnlyMatcher.find()) {
                                    ip = ipOnlyMatcher.group();
                                    hostname = ip;
                                }
                            }

                            hop.put(HOSTNAME, hostname);
                            hop.put(IP_ADDRESS, ip);
                            // The ASN stays "*" unless it is resolved or found in a tag.
                            String asn = ASTERISK;
                            if (!isASNFailedProbe) {
	                            if(isConstruct) {
	                            	ArrayList<String> domainList = new ArrayList<>();
	                            	domainList.add(ip);
	                            	// One lookup is made per reply line, keyed by that line's IP.
	                            	HashMap<String, String> ipVsASN = ASNResolver.getInstance().getASN(domainList);//Resolve the ASN
	                            	
	                            	String asnTemp = ipVsASN.get(ip);
	                            	if(asnTemp != null) {
	                            		// A resolved number such as 64500 becomes "AS64500" and is
	                            		// counted.
	                            		asn= "AS"+asnTemp;
	                            		asnCount++;
	                            	}
	                            	String existing = modifiedLines.get(idx);
	                            	// Appends " [AS64500]", or " [*]" when the number is
	                            	// unresolved, in the same form that the branch below reads
	                            	// back.
	                            	modifiedLines.set(idx,existing+" ["+asn+"]");//append the ASN to the output line
	                            }else {	                            	
	                            	// Reads an ASN tag appended by an earlier constructing pass.
	                            	Matcher asnMatcher = Pattern.compile("\\[AS(\\d+)\\]").matcher(line);
	                                asn = asnMatcher.find() ? "AS" + asnMatcher.group(1) : ASTERISK;
	                                if (!asn.equals(ASTERISK)) asnCount++;
	                            }
                            }
                            hop.put(ASN, asn);
                            hop.put(STATUS, STATUS_OK);
                            hops.put(hop);
                        }
                        
                    }
                }
            }
            
        }
        // Counts hops that have an ASN, not distinct ASNs.
        root.put(ASN_COUNT, asnCount);
        root.put(HOPS, hops);
        if(isConstruct) {
        	// Stores the tagged lines joined by "\n", so any "\r" from the input is dropped.
        	this.traceRouteOutput = String.join(NEWLINE, modifiedLines);
        }
        return root;
		}catch(Exception ex) {
			EUMLog.log("DEBUG", "Exception while parsing the tracert command output "+ex);
		}
		return null;
	}

}
