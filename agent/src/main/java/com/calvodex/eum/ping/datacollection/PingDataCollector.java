/*
 * Runs an operating-system ping against one configured host and turns the text it prints into
 * availability, an error code, packet counts, packet loss and round-trip times, which go back as a
 * map holding an XML string and the error code. startDatacollection reads the config through
 * setConfDetails and then calls parsePingResult. parsePingResult calls getPingResultProps, which
 * runs either a shell script through CmdExecutor or a command built by constructPingCmd through
 * EUMProcessExecutor, and may pick an output language. The text then goes to a per-language parser
 * and to setAvailabilityAndErrCode. Results live in instance fields that these methods read and
 * overwrite in turn, and most are not reset when a run starts; log text gathers in dcLogs and is
 * written once, in the finally block of startDatacollection.
 */
package com.calvodex.eum.ping.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.EUMConfig;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMProcessExecutor;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

/**
 * discover and startDatacollection share one code path. The only difference is that discover sets
 * isDiscovery, which adds discovery="true" to the XML.
 */
public class PingDataCollector implements DiscoveryInterface {

	/**
	 * Used both as the java.util.logging logger name and as the EUMLog module key when the
	 * collected log text is flushed.
	 */
	String module = "COMMONDC";
	private String osname = System.getProperty("os.name");
	/**
	 * The first word of os.name in lower case, for example "windows" from "Windows 10" or "mac"
	 * from "Mac OS X". It forms the middle part of the output-pattern keys in Constants, such as
	 * ENGLISH-linux-receivedPacket.
	 */
	private String osShortName = osname.toLowerCase().split(" ")[0];
	/**
	 * Read once per instance from the useJNI system property, with false as the fallback. On any
	 * OS whose name does not start with "windows" it selects the executePing.sh script path in
	 * executePingCmd instead of executeRuntime.
	 */
	private boolean useJNI = Util.getBooleanValue(System.getProperty("useJNI"), false);
	/**
	 * Marker put between output lines by both execution paths. The XML output attribute keeps it,
	 * and getPingResultProps strips it from the parse text only when useJNI is off.
	 */
	private static final String OUTPUT_LINE_SEP = "<BR>";
	private String ping_cmd = "ping -n 1";
	private String num_try = "1";
	/**
	 * Raw ping output. startDatacollection replaces it for each run, the probe retry in
	 * parsePingResult clears it, and executeRuntime swaps in the executor's own buffer.
	 */
	private StringBuilder stdout;
	private String cmd;
	private String hostNameToPing;
	private String rtt_minimum = "0";
	private String rtt_maximum = "0";
	private String rtt_average = "0";
	private String rtt_max_deviation = "0";
	private String packet_send = "0";
	private String packet_received = "0";
	/**
	 * Stays "-" until a parser finds a loss percentage. parsePingResult and
	 * setAvailabilityAndErrCode read it through Util.parseDouble with -1 as the fallback.
	 */
	private String packet_loss = "-";
	private String resolvedip;
	private String locationId;
	private String pingid;
	private String errmsg = "";
	private String trOutPut = "";
	/**
	 * Per-reply slices of the output, filled by fetchReceivedPackets. It stays null when no
	 * pattern is configured for the language and OS, or when the output has no reply lines.
	 */
	private String[] receivedPackets = null;

	private boolean isDiscovery = false;
	private Logger logger = Logger.getLogger(module);

	private int availability = 0;
	private int currentstatus = 1;
	private int previousStatus = 1;
	/**
	 * Allows one immediate re-run in probe mode. parsePingResult sets it to false before
	 * recursing, so the same instance never retries twice.
	 */
	private boolean retry = Boolean.TRUE;
	private int retryDelay = 1;
	private int pingTimeOut;
	private int deadline = 0; // ping -w: Specify a timeout, in seconds, before ping exits, regardless of how many packets have been sent or received
	private static final int MAX_DEADLINE_SECONDS = 60; // Upper limit for the deadline
	private int packetcount;
	private int errorCode = 0;
	private long collectionTime = 0;
	private long response_time = 0;
	private String packetsendinginterval;
	/**
	 * Reused across calls. getReponseInMap overwrites the same two keys each time and returns this
	 * same map object.
	 */
	private HashMap<String, String> pingOutputMap = new HashMap<String, String>();
	private boolean isIPV6 = false;
	private boolean isNetworkSanityCheckNeeded = Boolean.TRUE;
	private boolean printLog = Boolean.FALSE;
	private boolean isPollNow = Boolean.FALSE;
	/**
	 * Set before executePingCmd calls itself with the other decimal separator. It blocks a second
	 * separator swap and also skips the empty-output retry on that pass.
	 */
	private boolean isTimingErrorRetry = Boolean.FALSE;
	/**
	 * Collects every printLog message for the run. The finally block of startDatacollection writes
	 * it out in one log call, prefixed with the monitor id and collection time.
	 */
	private StringBuilder dcLogs = new StringBuilder();
	private Boolean restrictPrivateIP = Boolean.TRUE;
	/**
	 * Taken from ServerAgentConstants when the instance is built. It is handed to
	 * Util.switchPingDecimalPoint once a swapped separator has worked, so the switch starts from
	 * the value in force before this run.
	 */
	private String currentDecimalVal = ServerAgentConstants.ping_decimal_point;
	
	public void disableNetworkSanityCheck() {
		isNetworkSanityCheckNeeded = Boolean.FALSE;
	}

	public enum Languages {
		FRENCH, SPANISH, POLISH, GERMAN, CHINESE, CHINESE_TRADATIONAL, PORTUGUESE, ENGLISH, JAPANESE, ITALIAN
	}

	/**
	 * Stays ENGLISH unless getPingResultProps, in probe mode only, finds a marker for another
	 * language. It chooses the parser in langSpecificParsing and the key prefix for error-message
	 * and output-pattern lookups.
	 */
	Languages lang = Languages.ENGLISH;
	private boolean useIPv6 = false;
	private boolean isMOConfigNeeded = false;
	/**
	 * -1 means no payload size was configured. getPingResultProps adds 8 for the ICMP header to
	 * build the "N bytes from" text it looks for; otherwise it looks for 64.
	 */
	private int  packetSize = -1;
	
	/**
	 * Error codes that rule out counting successful replies in parsePingResult: a partial-loss
	 * result is not rescued to available when errorCode is in this set.
	 */
	private static final Set<Integer> PING_CMD_FAILURE_ERROR_CODES;
	/**
	 * Error codes for which parsePingResult skips the immediate probe retry, since repeating the
	 * same command would fail the same way.
	 */
	private static final Set<Integer> PING_RETRY_SKIP_ERROR_CODES; 
	
	static {
		
		// Both sets are built once in the static initializer and wrapped unmodifiable, so every
		// instance shares them read-only.
		HashSet<Integer> tempSet = new HashSet<Integer>();
		tempSet.add(Constants.DC_UNKOWNHOST_ERR);
		tempSet.add(Constants.ICMP_PACKET_MTU_BREACHED);
		PING_CMD_FAILURE_ERROR_CODES = Collections.unmodifiableSet(tempSet);
		
		tempSet = new HashSet<Integer>();
		tempSet.add(Constants.ICMP_PACKET_MTU_BREACHED);
		PING_RETRY_SKIP_ERROR_CODES = Collections.unmodifiableSet(tempSet);
	}

	@Override
	public HashMap discover(Hashtable config) {
		// The flag is never cleared, so later startDatacollection calls on this instance also
		// report discovery="true".
		isDiscovery = true;
		return startDatacollection(config);
	}
	
	@Override
	public HashMap startDatacollection(Hashtable config) {

		HashMap responseMap = new HashMap();
		try {
			// Uses the config's "ct" value when present and parseable, otherwise the current time.
			// The value stamps the XML ct attribute and the log prefix.
			collectionTime = Util.parseLong(
					Util.getProperty(config, "ct", System.currentTimeMillis() + ""),
					System.currentTimeMillis());

			// A null or empty config, or one whose "a" host fails isValidHost, skips execution.
			// The response then carries only the field defaults, with errorCode 0 and availability
			// 0.
			if (config != null && !config.isEmpty() && isValidHost(config)) {
				stdout = new StringBuilder();  
				try {
					// A host that fails the hostname/IP regex is reported as
					// DC_INVALID_HOSTNAME_OR_IP without running ping. The early return still
					// passes through the finally block, so the log is flushed.
					setConfDetails(config);
				} catch (InvalidParameterException e) {
					printLog("InvalidParameterException occured : " + e.getMessage());
					availability = 0;
					errorCode = Constants.DC_INVALID_HOSTNAME_OR_IP; // for InvalidParameterException
					return getReponseInMap();
				}
				// Runs the command and fills every result field. The network check and traceroute
				// below read errorCode, availability and resolvedip as it leaves them.
				parsePingResult();

				// The network sanity check runs only when it has not been disabled
				// (setAvailabilityAndErrCode turns it off for address-family and location-down
				// codes) and ObjectHolder.isSite24x7() is true.
				if (isNetworkSanityCheckNeeded && ObjectHolder.isSite24x7()) {
					// A monitor that was up, is now down with one of the listed error codes, while
					// NetworkSanityChecker also reports no network, gets DC_S247_NETWORK_ERROR
					// instead of its own code. The same code list is used in the else branch.
					if (currentstatus == 1
							&& availability == 0
							&& String
									.valueOf(errorCode)
									.matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
							&& !NetworkSanityChecker.getInstance()
									.isNetworkAvailable()) {
						errorCode = Constants.DC_S247_NETWORK_ERROR;
					} else if ((!String
							.valueOf(errorCode)
							.matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615"))
							&& (!NetworkSanityChecker.getInstance()
									.checkLocalService(hostNameToPing))) {
						// For an error outside the list, when checkLocalService returns false for
						// this host, NetworkSanityChecker is told the network is up again.
						NetworkSanityChecker.getInstance()
								.notifyNetworkUp();
					}

				}
				
				// Running traceroute for poll now case.
				if(isPollNow && errorCode != Constants.DC_S247_NETWORK_ERROR && errorCode != Constants.DC_UNKOWNHOST_ERR && !ObjectHolder.isProbe()){
					Hashtable<String, String> trConfig = new Hashtable<String, String>();
					trConfig.put("mid", pingid);
					trConfig.put("ct", ""+collectionTime);
					trConfig.put("a", resolvedip != null ? resolvedip : hostNameToPing);
					trConfig.put("probes", "3");
					trConfig.put("packetSize", "40");
					trConfig.put("use_ipv6", String.valueOf(useIPv6));
					// Every newline becomes an escaped break marker and the first marker is turned
					// back into a newline. For example "a\nb\nc" becomes
					// "a&lt;BR&gt;b&lt;BR&gt;c", then "a\nb&lt;BR&gt;c". getReponseInXml appends
					// this text without escaping it again.
					trOutPut = Util.getTraceRouteAnalysedOutput(trConfig, dcLogs).replaceAll("\n", "&lt;BR&gt;").replaceFirst("&lt;BR&gt;", "\n");
				}
				
				responseMap = getReponseInMap();
			} else {
				responseMap = getReponseInMap();
			}
		} catch (Exception e) {
			printLog("Exception in startDataCollection : " + Util.getStackTrace(e));
		}finally{
			if(ObjectHolder.isSite24x7()){
				logger.log(Level.INFO,pingid + "_" + collectionTime+": \n"+ dcLogs.toString());
			}else{
				EUMLog.log(module, pingid + "_" + collectionTime+": \n"+ dcLogs.toString());
			}
		}
		return responseMap;
	}

	private boolean isValidHost(Hashtable config) {
		// Rejects a missing host, an empty one and the literal text "null". Format checking is
		// left to the regex in setConfDetails.
		return (config.get("a") != null && !config.get("a").equals("")
				&& !config.get("a").equals("null"));
	}

	/**
	 * Copies every config key into fields and normalises the timeout and deadline. It must run
	 * before constructPingCmd and executePingCmd, which read these fields.
	 */
	private void setConfDetails(Hashtable config) throws InvalidParameterException {
		isPollNow = Util.getBooleanValue(Util.getProperty(config, "pollNow", null), isPollNow);
		// Detailed logging is on when "log" is 1; otherwise it follows the poll-now flag, so a
		// poll-now run always logs in detail.
		printLog = ((Util.parseInt(Util.getProperty(config, "log", null), 0)) == 1 ? Boolean.TRUE : isPollNow);
		
		if (ObjectHolder.isProbe() && printLog) {

			printLog("PING Monitor Config : " + config);
		}
		pingid = Util.getProperty(config, "mid", "0");
		locationId = Util.getProperty(config, "locid", "0");
		hostNameToPing = Util.getProperty(config, "a", hostNameToPing);
		// The host is checked before any command is built, so only text matching
		// Util.REGEX_HOSTNAME_OR_IP_ADDRESSES ever reaches a command line or script argument.
		if (!Util.REGEX_HOSTNAME_OR_IP_ADDRESSES.matcher(hostNameToPing)
				.matches()) {
			throw new InvalidParameterException(
					"Site24x7 CustomException. Invalid domain : " + hostNameToPing);
		}
		// "pc" and "t" go through Integer.parseInt, not Util.parseInt, so a bad value throws out
		// to the catch in startDatacollection instead of using a default.
		packetcount = Integer.parseInt(Util.getProperty(config, "pc", "3"));
		pingTimeOut = Integer.parseInt(Util.getProperty(config, "t", "10"));
		deadline = Util.parseInt(Util.getProperty(config, "deadline", null), 0);
		
		// Convert time delay format to support multiple languages
		if (!ServerAgentConstants.ping_decimal_point.equals(".")) {
			// For example "pcinterval"=0.2 gives the text "0.2" through Double.toString, then
			// "0,2" when the configured separator is a comma. The swapped form suits ping builds
			// whose locale reads the interval with that separator.
			packetsendinginterval = Double.toString(Util.parseDouble(Util.getProperty(config, "pcinterval", "0.2"), 0.2)).replace(".",ServerAgentConstants.ping_decimal_point);
		} else {
			packetsendinginterval = Double.toString(Util.parseDouble(Util.getProperty(config, "pcinterval", "0.2"), 0.2));
		}
		// Adds MOConfig XML to the response; getReponseInXml skips it on a network error.
		isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
		
		/*
		 *  Timeout may come as 0 or a negative value; fall back to 5 in that case.
		 */
		
		if (pingTimeOut <= 0) {	pingTimeOut = 5; }
		
		// Worked: with "t"=10 and deadline 10, the timeout becomes max(10, 14) = 14, and the
		// 28-second cap and the 2-second trim below are both skipped because a deadline is set.
		// With "t"=10 and no deadline it stays 10 through the cap and is trimmed to 8.
		if (deadline > 0) pingTimeOut = Math.max(pingTimeOut, deadline + 4); // use timeout as a failsafe: deadline plus a fixed margin of 4s

		/*
		 * Cap the timeout at 28 seconds for Site24x7
		 */
		if ((ObjectHolder.isSite24x7()) && (pingTimeOut > 28) && (deadline <= 0)) {
			// Only applies without a deadline. For example "t"=40 gives 28 here and then 26 after
			// the post-processing trim.
			pingTimeOut = 28;
		}
		// Leave 2 seconds of the timeout for post processing
		if (pingTimeOut > 5 && deadline <= 0) {
			// Timeouts of 5 or less are not trimmed, so the fallback of 5 stays at 5.
			pingTimeOut = pingTimeOut - 2;
		} 
		/*
		 * Cap the deadline at the maximum
		 */
		if (deadline > MAX_DEADLINE_SECONDS) {
			printLog("Deadline " + deadline + "s exceeds the maximum, capped to "
			         + MAX_DEADLINE_SECONDS + "s");
			// The 60-second cap runs before the timeout comparison below. Because a deadline of at
			// least 1 already raised the timeout to deadline plus 4, this comparison does not
			// lower a deadline.
			deadline = MAX_DEADLINE_SECONDS;
		}
		// deadline should not exceed timeout
		if (deadline > pingTimeOut) {
			printLog("Deadline " + deadline + "s exceeds the timeout, capped to " + pingTimeOut + "s");
			deadline = pingTimeOut;
		}
		useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
		// Current and previous status take part in two different decisions. currentstatus feeds
		// the network sanity check, and previousStatus controls the probe retry in
		// parsePingResult.
		currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", String.valueOf(1)));
		previousStatus = Util.parseInt(Util.getProperty(config, "previous_status", null), previousStatus);
		retry = Boolean.valueOf(Util.getProperty(config, "retry", String.valueOf(Boolean.TRUE)));
		retryDelay = Integer.parseInt(Util.getProperty(config, "retryDelay", String.valueOf(retryDelay)));
		// Private IP restriction is on unless the config turns it off
		restrictPrivateIP = Util.getBooleanValue(String.valueOf(config.get("restrictPrivateIP")), Boolean.TRUE); 
		// A missing key likewise becomes "null" and falls back to the current value, -1 on a fresh
		// instance.
		packetSize = Util.parseInt(String.valueOf(config.get("packetSize")), packetSize);
		
		// For probes without a packet size, use the configured ICMP payload size
		if (ObjectHolder.isProbe() && packetSize == -1) {
			int tempPacketSize = EUMConfig.getInstance().getICMPPayloadSize();
			if(tempPacketSize > 0) {
				packetSize = tempPacketSize;
			}
		}
	}

	/**
	 * Constructs ping command based on the OS and its possible options
	 */
	private void constructPingCmd() {
		printLog("inside constructPingCmd isIPV6=" + isIPV6);

		String intfName = null;
		
		// using network interface if ipv6 is the preference for monitoring
		if (isIPV6 || useIPv6) {
			intfName = Util.getNetworkInterfaceName();
		}

		if (osname.startsWith("SunOS") || osname.startsWith("Solaris")) {
			// The Solaris command puts the host before the packet count taken from num_try, which
			// is always "1" here.
			ping_cmd = "/usr/sbin/ping" + " -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing + " " + num_try);
		} else if (osname.startsWith("Linux")) {

			if (!isIPV6 && !useIPv6) {
				// A pingcommand system property replaces the whole prefix, so count, deadline and
				// interval from the config are ignored for IPv4 on Linux.
				if (System.getProperty("pingcommand") != null) {
					ping_cmd = System.getProperty("pingcommand");
				} else {
					// With pc 3, a timeout trimmed to 8, no deadline and interval "0.2", this
					// gives "/bin/ping -c 3 -w 8 -i 0.2 host". A deadline of 10 would give "-w 10"
					// instead.
					ping_cmd = "/bin/ping -c " + packetcount + " -w " + (deadline > 0 ? deadline : pingTimeOut) + " -i " + packetsendinginterval;
				}
			} else {
				// The IPv6 command has no interval option and always uses the timeout, not the
				// deadline.
				ping_cmd = "/usr/bin/ping6" + " -c " + packetcount + " -w " + pingTimeOut;

				if (intfName != null) {
					ping_cmd += " -I " + intfName;
				}
			}
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else if (osname.startsWith("FreeBSD")) {
			ping_cmd = "/sbin/ping -c 1 -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else if (osname.startsWith("Mac OS")) {
			ping_cmd = "/sbin/ping -c 1 -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else if (!osname.startsWith("Windows")) {
			// Any OS that matches none of the named ones and is not Windows gets this generic
			// single-packet command.
			ping_cmd = "ping -n 1 -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else {
			if (osname.startsWith("Windows")) {
				/*
				 * Windows ping expects the timeout in milliseconds.
				 */
				if (pingTimeOut < 1000) {
					pingTimeOut = pingTimeOut * 1000;
				}
				ping_cmd = "ping -n " + packetcount + " -w " + pingTimeOut;
			}
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		printLog("PING COMMAND IS : " + cmd);

	}

	/**
	 * Runs the command, parses the output, derives availability and errorCode, then may rescue
	 * partial loss or retry once. The order matters: the parsers fill packet_loss before
	 * setAvailabilityAndErrCode reads it, and the rescue needs errorCode already set.
	 */
	private void parsePingResult() {
		
		Properties result = getPingResultProps();
		if(printLog) {
			printLog("AFTER EXECUTING PING COMMAND IS " + result);
		}
		String output = result.getProperty("output");

		// No output at all, or blank output with no error code already set by executePingCmd,
		// becomes NO_RESPONSE_FROM_DC. Blank output with an error code (for example an unknown
		// host) falls through so that code is kept.
		if(result.isEmpty() || output == null || (output.trim().length() == 0 && errorCode <= 0)){
			printLog("Output is Empty. Hence return. HostName="+hostNameToPing+", TimeOut="+pingTimeOut);
			availability = 0;
			errorCode = Constants.NO_RESPONSE_FROM_DC;
			return;
		}

		output = Util.trim(output);

		try {

			// Parser failures are logged but not fatal; availability and error code are still
			// worked out from the raw text below.
			langSpecificParsing(output);

		} catch (Exception ex) {
			printLog("Exception in reading the Ping Output");
			printLog(Util.getStackTrace(ex));
		}
		setAvailabilityAndErrCode(output);

		// availability is set to 1 only when the success test in getPingResultProps passed and no
		// error phrase matched. A parser that set availability to 0 earlier is overridden here
		// when both hold.
		if (result.getProperty("result").equals("true") && errorCode == 0) {
			availability = 1;
		}
		
		// Partial loss, for example 33% with an error phrase matched, can still count as available
		// when more than half of the sent packets show a success pattern. A loss of 100% or a
		// failure-set code skips this.
		if((int) Util.parseDouble(packet_loss, -1) < 100
						&& errorCode != 0 && !(PING_CMD_FAILURE_ERROR_CODES.contains(errorCode))){
			fetchReceivedPackets(output.toLowerCase());
			int successPacketThresHold = 0;
			if(receivedPackets != null){
				// With packet_send "3" the threshold is 3/2+1 = 2 replies. An unparseable count
				// uses -2, giving -2/2+1 = 0, and the check is skipped.
				successPacketThresHold = (Util.parseInt(packet_send.trim(), -2) / 2) + 1;
				if((successPacketThresHold > 0) && isSuccessPacketReachedThresHold(receivedPackets, successPacketThresHold)) {
					printLog(pingid + "The packet loss is " + packet_loss + " but it is not 100%. So we are making it up");
					availability = 1; 
				}
			}
			if(printLog) {
				printLog("Received packets is " + Arrays.toString(receivedPackets) + ", Success packet threshold = " + successPacketThresHold);
			}
		}

		// In probe mode a first failure after an up status triggers one immediate full re-run. The
		// output buffer, error code, availability and message are cleared first so the second run
		// is judged alone.
		if((ObjectHolder.isProbe()) && availability == 0 && retry && previousStatus == 1 && !(PING_RETRY_SKIP_ERROR_CODES.contains(errorCode))){
			printLog("For the first time down, Going to do immeditate retry.");
			retry = false;
			stdout = new StringBuilder();
			availability = 0;
			errorCode = 0;
			errmsg = "";
			parsePingResult();
			return;
		}
	}

	/**
	 * Resolves the host, chooses an address allowed by the private-IP rule, then runs the script
	 * or the runtime command. It returns true only when output was captured; failures set
	 * errorCode and availability here instead.
	 */
	private boolean executePingCmd() {
		Long starttime = System.currentTimeMillis();
		String pingHostAddress = null;
		try {
			InetAddress[] inetAllAddressess = null;
			InetAddress[] inetAddressess = null;
			if(useIPv6){
				// Both branches resolve every address and then keep only the requested family, so
				// an IPv4-only host monitored with use_ipv6 ends up with an empty array.
				inetAllAddressess =  GenericUtils.resolveHost(hostNameToPing);
				inetAddressess = GenericUtils.getOnlyIPv6InetAddressess(inetAllAddressess);
			}
			else{
				inetAllAddressess =  GenericUtils.resolveHost(hostNameToPing);
				inetAddressess = GenericUtils.getOnlyIPv4InetAddressess(inetAllAddressess);
			}
			
			// An empty filtered list throws with a fixed message. The UnknownHostException handler
			// below matches that text to report IP_VERSION_MISMATCH instead of an unknown host.
			if(inetAddressess.length == 0) {
				printLog("\n" + new Date(System.currentTimeMillis())
						+ " Throwing exception as the resolved IP uses ipv6 or ipv4 but doesnot has its respective InetAddress");
				throw new UnknownHostException("Selected IP version (IPv4/IPv6) not found in resolved addresses");
			}
			ArrayList<InetAddress> inetAllAddress = new ArrayList<InetAddress>();
			// Takes the first address that passes the rule. With the restriction on, private
			// addresses are skipped and collected; with it off, the first address always wins.
			for(int i=0; i < inetAddressess.length; i++) {
				if((restrictPrivateIP && !(IPChecker.isPrivateIp(inetAddressess[i])))
						|| !restrictPrivateIP) {
					pingHostAddress = inetAddressess[i].getHostAddress();
					break;
				}
				inetAllAddress.add(inetAddressess[i]);
			}
			
			// Every address was private while the restriction was on, so none was chosen. This
			// throws with the text that the handler maps to DC_PRIVATE_IP_MONITORING_RESTRICTED.
			if(inetAllAddress.size() != 0 && pingHostAddress == null) {
				throw new UnsupportedOperationException("Private IP Monitoring restricted : IP=" + Arrays.toString(inetAddressess));
			}
		} catch (UnsupportedOperationException e) {
			availability = 0;
			String exMessage = e.getMessage();
			if(exMessage != null && exMessage.startsWith("Private IP Monitoring restricted")) {
				errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED; // for private IP restriction
			} else {
				errorCode = Constants.DC_EXCEPTION_ERR;
				AppLogEvents.addEvent("UncaughtEx", "Exception Occured other than Private IP case: caused by ping "
						+ pingid + " monitor type " + "PING" + "error" + e.getMessage());
			}
			resolvedip = "";
			printLog("\n" + new Date(System.currentTimeMillis()) + " :Returned back in UnsupportedOperationException Block : " + e.getMessage());
			return false;
		} catch (UnknownHostException e){
			if(e.getMessage().contains("Selected IP version (IPv4/IPv6) not found in resolved addresses")){
				errorCode = Constants.IP_VERSION_MISMATCH;
			}
			else{
				errorCode = Constants.DC_UNKOWNHOST_ERR;
			}
			availability = 0;
			return false;
		}
		// The script path is taken only with useJNI on and a non-Windows OS. It pings the chosen
		// address, whereas executeRuntime pings the configured host name.
		if (useJNI && !osname.toLowerCase().startsWith("windows")) {
			BufferedReader isReader = null;
			String sb = null;
			try {
				// The script sits under eum.home when ObjectHolder.isSite24x7() or
				// ObjectHolder.isProbe() is true, otherwise under webnms.rootdir.
				String scriptPath = new StringBuilder(
						(ObjectHolder.isSite24x7() || ObjectHolder.isProbe()) ? System
								.getProperty("eum.home") : System
								.getProperty("webnms.rootdir")).append(
						File.separator).append("site24x7scripts")
						.append(File.separator).append("executePing.sh")
						.toString();
				// Positional arguments for the script: count, timeout, interval, address and
				// payload size (-1 when unset). Optional use_ipv6 and deadline= arguments are
				// appended after them.
				String[] parameters = {
						scriptPath,
						String.valueOf(packetcount),
						String.valueOf(pingTimeOut),
						packetsendinginterval,
						pingHostAddress,
						String.valueOf(packetSize)
						};
				if (useIPv6) { parameters = ArrayUtils.add(parameters, "use_ipv6"); }
				if (deadline > 0) { parameters = ArrayUtils.add(parameters, "deadline="+deadline); }
				CmdExecutor cmdExe = null;
				if(ObjectHolder.isProbe()) {
					// In probe mode the executor gets a limit of the timeout plus 2 seconds, in
					// milliseconds; for example a timeout of 8 gives 10000.
					cmdExe = new CmdExecutor(parameters, true, Util.trim(pingid), (pingTimeOut+2)*1000);
				}
				else {
					cmdExe = new CmdExecutor(parameters, true, Long
							.parseLong(Util.trim(pingid)), Boolean.TRUE);
				}
				CMDProcess cmdProcess = cmdExe.executeTask();
				sb = cmdProcess.getFormattedOutput();

				// Empty output: retry the script once after a second,
				// unless this is already the decimal point retry.
				if (((sb == null) || ((sb != null) && (sb.equals("")))) && !isTimingErrorRetry) {
					printLog("Received Sb failed - " + sb + " . Retry after 1 secs");
					Thread.sleep(1000);
					starttime = System.currentTimeMillis();
					if(ObjectHolder.isProbe()) {
						cmdExe = new CmdExecutor(parameters, true, Util.trim(pingid), (pingTimeOut+2)*1000);
					}
					else {
						cmdExe = new CmdExecutor(parameters, true, Long
								.parseLong(Util.trim(pingid)), Boolean.TRUE);
					}
					cmdProcess = cmdExe.executeTask();
					sb = cmdProcess.getFormattedOutput();
					if (((sb == null) || ((sb != null) && (sb.equals(""))))) {
						printLog("Retry also failed. Going for Runtime process executor");
						starttime = System.currentTimeMillis();
						return executeRuntime(starttime);
					}
				}
				
				/*
				 * When ping rejects the interval value, retry once with the other
				 * decimal separator.
				 */

				if(ObjectHolder.isProbe() && (sb.contains("bad timing interval") || sb.contains("cannot flood; minimal interval allowed") || sb.contains("option argument contains garbage:")) && !isTimingErrorRetry) {
					printLog("bad timing interval error occured, So going to do retry with changing the decimal point from " + ServerAgentConstants.ping_decimal_point);

					// Switches ping decimal point value by using current ping decimal value
					packetsendinginterval = packetsendinginterval.replace(ServerAgentConstants.ping_decimal_point,ServerAgentConstants.ping_decimal_point.equals(".") ? "," : ".");

					isTimingErrorRetry = Boolean.TRUE;
					return executePingCmd();
				}

				// When the swapped separator ran without the interval errors, the new separator is
				// saved through Util.switchPingDecimalPoint so later runs start with it.
				if(isTimingErrorRetry && !(sb.contains("bad timing interval") || sb.contains("cannot flood; minimal interval allowed") || sb.contains("option argument contains garbage:"))) {
					Util.switchPingDecimalPoint(currentDecimalVal,dcLogs);
					printLog("bad timing interval not occured after changing the decimal point, So `ping.decimal.point` updated to " + ServerAgentConstants.ping_decimal_point);
				}
				Long endtime = System.currentTimeMillis();
				// Measured around the script call only; parseEnglish may overwrite it later with
				// the "time" value printed by ping.
				response_time = endtime - starttime;
			} catch (Exception e) {
				printLog(Util.getStackTrace(e));
			}
			// Each output line is copied into stdout followed by the marker. A null result, for
			// example after an exception in the block above, returns false.
			if (sb != null) {
				isReader = new BufferedReader(new StringReader(sb));
				String strLine = null;
				try {
					while ((strLine = isReader.readLine()) != null) {
						stdout.append(strLine).append(OUTPUT_LINE_SEP);
					}
					return true;
				} catch (IOException e) {
					printLog(Util.getStackTrace(e));
					return false;
				}

			} else {
				return false;
			}
		}
		
		else {
			// Runtime execution passes 0, so executeRuntime starts its own clock.
			return executeRuntime(0);
		}
	}

	/* Builds the XML response by hand */
	private String getReponseInXml() {
		// Builds the DC element by hand. Each text value goes through Util.escapeXML, while
		// numbers and flags are written directly.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC ");
		sb.append(" mid=\"").append(String.valueOf(pingid)).append(
				"\"");
		sb.append(" locid=\"").append(String.valueOf(locationId)).append(
				"\"");

		sb.append(" availability=\"").append(String.valueOf(availability))
				.append("\"");

		sb.append(" rtt_minimum=\"").append(Util.escapeXML(rtt_minimum.trim()))
				.append("\"");

		sb.append(" rtt_maximum=\"").append(Util.escapeXML(rtt_maximum.trim()))
				.append("\"");

		sb.append(" rtt_avearage=\"").append(Util.escapeXML(rtt_average.trim()))
				.append("\"");

		sb.append(" rtt_max_dev=\"").append(Util.escapeXML(rtt_max_deviation.trim()))
				.append("\"");

		sb.append(" pack_send=\"").append(Util.escapeXML(packet_send.trim()))
				.append("\"");

		sb.append(" pack_received=\"").append(Util.escapeXML(packet_received.trim())).append("\"");

		sb.append(" pack_loss=\"").append(Util.escapeXML(packet_loss.trim()))
				.append("\"");

		sb.append(" response_time=\"").append(String.valueOf(response_time)).append("\"");

		sb.append(" error_code=\"").append(String.valueOf(errorCode)).append(
				"\"");

		sb.append(" location_Id=\"").append(String.valueOf(locationId)).append(
				"\"");

		sb.append(" resolved_ip=\"").append(Util.escapeXML(resolvedip)).append(
				"\"");

		// The script-style fields reuse existing values: response time is the average RTT text,
		// and script_availability is inverted, so availability 1 gives 0 and anything else gives
		// 1.
		sb.append(" script_responsetime=\"").append(String.valueOf(rtt_average))
				.append("\"");
		
		sb.append(" script_availability=\"").append(String.valueOf(availability == 1 ? 0 : 1))
				.append("\"");
		
		sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\"");

		sb.append(" ct=\"").append(String.valueOf(collectionTime))
				.append("\"");

		sb.append(" dcstatus=\"1\"");

		if (isDiscovery) {
			sb.append(" discovery=\"true\"");
		}
		// stdout still holds the line markers here, so the escaped output keeps its line breaks as
		// markers.
		if (stdout != null) {
			sb.append(" output=\"").append(Util.escapeXML(stdout.toString())).append("\"");
		}
		if(isPollNow) {
			sb.append(" pollNow=\"").append(isPollNow).append("\"");
		}
		if (trOutPut != null && !trOutPut.isEmpty()) {
			// Not escaped here, because startDatacollection already replaced its newlines with
			// escaped markers.
			sb.append(" trOutput=\"").append(Util.trim(trOutPut)).append("\"");
		}
		sb.append(">");
		// Writes MOConfig data in XML format if this is needed
		if(isMOConfigNeeded && errorCode != Constants.DC_S247_NETWORK_ERROR) {
			// Util.writeMoConfigXMLData is told whether the host resolved, which is false only for
			// DC_UNKOWNHOST_ERR.
			Util.writeMoConfigXMLData(sb, hostNameToPing, null, (errorCode != Constants.DC_UNKOWNHOST_ERR), dcLogs);
		}
		sb.append("\n").append("</DC>");
		return sb.toString();
	}

	/**
	 * Runs the command and decides pass or fail from the text. The result is stored as "true" or
	 * "false" under "result" and the text under "output"; in probe mode it also sets lang for the
	 * parser.
	 */
	private Properties getPingResultProps() {
		boolean result = false;
		Properties prop = new Properties();
		if (executePingCmd()) {
			String reply = stdout.toString();
			// The Linux/BSD/Mac success text is "N bytes from". For example a payload of 56 gives
			// "64 bytes from", and with no payload set it is also 64.
			String tempPacketSize = packetSize > 0 ? String.valueOf(packetSize + 8) : "64";   
			// Language detection happens only in probe mode. Outside it lang stays ENGLISH and
			// success is only the "bytes from" test in the else branch.
			if(ObjectHolder.isProbe()) {
			// The checks run in order and the first marker found wins. French counts lost packets
			// between "perdus" and the first "(", and failure means all packetcount packets were
			// lost.
			if (reply.indexOf("perdus") != -1) { // French
				lang = Languages.FRENCH;
				int i = Integer.parseInt((reply.substring(reply.indexOf("perdus")+9,reply.indexOf("(")).trim())); // find the index of perdus to check the packets lossed
				if(i==packetcount) {
					result = false; // 100% packet loss 
				} else {
					result = true;
				}
			} else if (reply.indexOf("perdidos") != -1) { // SPANISH
				lang = Languages.SPANISH;
				String i = reply.substring(reply.indexOf("(")+1,reply.indexOf("%")).trim();
				if (i.equals("100")) {
					result = false;
				} else {
					result = true;
				}
			} else if (reply.indexOf("Utracone") != -1) { // POLISH
				lang = Languages.POLISH;
				String i = reply.substring(reply.indexOf("Utracone")+11,reply.indexOf("(")).trim();
				if (i.equals("100")) {
					result = false;
				} else {
					result = true;
				}
			} else if (reply.indexOf("Verloren") != -1) { // GERMAN
				lang = Languages.GERMAN;
				String i = reply.substring(reply.indexOf("Verloren")+10,reply.indexOf("(")).trim();
				if (i.equals("100")) {
					result = false;
				} else {
					result = true;
				}
			} else if (reply.contains("Disparando") || reply.contains("A solicitação ping")) { // PORTUGUESE
				lang = Languages.PORTUGUESE;
				int indexOfLost = reply.indexOf("Perdidos");
				if (indexOfLost > 0 && (Util.parseInt(reply.substring(reply.indexOf("(", reply.indexOf("Perdidos"))+1,reply.indexOf("%")), 100)) < 100) { 
					result = true;
				} else {
					result = false;
				}
			} else if (reply.contains("丢失") || reply.contains("请求找不到主机")) { // CHINESE
				lang = Languages.CHINESE;
				int indexOfLost = reply.indexOf("丢失");
				if (indexOfLost > 0 && (Util.parseInt(reply.substring(reply.indexOf("(", reply.indexOf("丢失"))+1,reply.indexOf("%")), 100)) < 100) { 
					result = true;
				} else {
					result = false;
				}
			} else if (reply.contains("回覆自") || reply.contains("要求等候逾時") || reply.contains("要求找不到主機") || reply.contains("已遺失")) { // CHINESE_TRADATIONAL
					lang = Languages.CHINESE_TRADATIONAL;
					int indexOfLost = reply.indexOf("已遺失");
					if (indexOfLost > 0 && (Util.parseInt(reply.substring(reply.indexOf("(", reply.indexOf("已遺失"))+1,reply.indexOf("%")).trim(), 100)) < 100) { 
						result = true;
					} else {
						result = false;
					}
			} else if (reply.contains("に ping を送信しています") || reply.contains("要求ではホスト") || reply.contains("ping 統計")) { // Japanese
				lang = Languages.JAPANESE;
				int indexOfLost = reply.indexOf("損失");
				if (indexOfLost > 0 && (Util.parseInt(reply.substring(reply.indexOf("(", indexOfLost)+1,reply.indexOf("%")), 100)) < 100) { 
					result = true;
				} else {
					// Japanese output with no usable lost label is then checked with an
					// English-style "% packet loss" regex. For example "25% packet loss" passes
					// and "100.0% packet loss" fails.
					Pattern packetLossPattern = Pattern.compile("(\\d+)(?:\\.\\d+)?%\\s*packet loss");
					Matcher m = packetLossPattern.matcher(reply);
					if(reply.contains("% packet loss") && m.find()) {
						int packetLossPercent = Integer.parseInt(m.group(1));
						if(packetLossPercent < 100) {
							result = true;
						} else {
							result = false;
						}
					} else {
						result = false;
					}
				}
			} else if (reply.contains("Esecuzione di Ping") || reply.contains("Impossibile trovare l'host")) { // Italian
				lang = Languages.ITALIAN;
				int indexOfLost = reply.indexOf("Persi");
				if (indexOfLost > 0 && (Util.parseInt(reply.substring(reply.indexOf("(", indexOfLost)+1,reply.indexOf("%")), 100)) < 100) { 
					result = true;
				} else {
					result = false;
				}
			} else if (osname.startsWith("Windows")) {
				// English Windows passes on any "Reply from" line with a byte count; otherwise it
				// passes only when the text between the first "(" and the last "%" is "0".
				if (reply.indexOf("Reply from") != -1 && reply.indexOf("bytes") != -1) {
					result = true;
				} else {
					int startIndex = -1, endIndex = -1;
					if ((startIndex = reply.indexOf("(") + 1) != -1 
							&& (endIndex = reply.lastIndexOf("%")) != -1) 
					{
						if (reply.substring(startIndex, endIndex).trim().equals("0")) {
							result = true;
						}
					}
				}
			} else if (osname.startsWith("Linux")
						|| osname.startsWith("FreeBSD")
						|| osname.startsWith("Mac OS")) {
				if (reply.indexOf(tempPacketSize + " bytes from") != -1) {
					result = true;
				} else {
					result = false;
				}
			}
		} else {
			if (reply.indexOf(tempPacketSize + " bytes from") != -1) {
				result = true;
			} else {
				result = false;
			}
		}
	}
		
		// The parse text loses the markers only when useJNI is off; stdout itself keeps them for
		// the XML output attribute.
		prop.put("output", !useJNI ? stdout.toString().replaceAll(OUTPUT_LINE_SEP, "") : stdout.toString());
		prop.put("result", String.valueOf(result));
		return prop;
	}

	private HashMap<String, String> getReponseInMap() {
		// The XML is built after errorCode is written, from the same final field values.
		pingOutputMap.put("errorCode", String.valueOf(errorCode));
		pingOutputMap.put("xmlResponse", getReponseInXml());
		return pingOutputMap;
	}

	/**
	 * Builds and runs the native command on a separate executor thread, polling every 100 ms until
	 * it finishes or the wait limit passes. On timeout the executor is stopped and false is
	 * returned; otherwise stdout is taken from the executor.
	 */
	private boolean executeRuntime(long time) {
		
		// IPv6 detection here depends only on the host text being an IPv6 literal, and together
		// with useIPv6 it chooses the Linux ping6 command.
		isIPV6 = Util.isIPV6Address(hostNameToPing);

		constructPingCmd();
		// executes the above ping command.
		EUMProcessExecutor prsExecutor = new EUMProcessExecutor(cmd);

		if (ObjectHolder.isProbe()) {
			if (printLog) {
				printLog("value of sun.jnu.encoding="
						+ System.getProperty("sun.jnu.encoding"));
			}
			// Probe output is read with a charset chosen from the JVM platform encoding: GBK,
			// MS950 and MS932 are used as they are, while Cp1252 reads as cp850. Other encodings
			// keep the default executor.
			String encode = System.getProperty("sun.jnu.encoding");
			if (encode != null) {
				if (encode.equals("GBK")) {
					// uses System.getProperty("sun.jnu.encoding") to
					// determine the ping readers bufferd buffer reader
					// encoding
					prsExecutor = new EUMProcessExecutor(cmd, "GBK");
				} else if (encode.equalsIgnoreCase("Cp1252")) {
					prsExecutor = new EUMProcessExecutor(cmd, "cp850");
				} else if (encode.equalsIgnoreCase("MS950")) {
					prsExecutor = new EUMProcessExecutor(cmd, "MS950");
				} else if (encode.equalsIgnoreCase("MS932")) {
					prsExecutor = new EUMProcessExecutor(cmd, "MS932");
				}
			}

		}
		// Lines are joined with the same marker the script path uses, so parsers and the XML see
		// one format.
		prsExecutor.setOutputLineSeperator(OUTPUT_LINE_SEP);
		
		// Starting at 1 means the limit is reached one wait earlier than the count of 100 ms
		// sleeps.
		int tempCount = 1; 
		// Worked: deadline 10 gives 10*10+100 = 200 waits, about 20 s. No deadline and a timeout
		// of 8 gives 8*10+100 = 180 waits, about 18 s. On Windows the timeout is already in ms and
		// applies to each packet, so it is turned into 100 ms waits for all packets.
		long tempTimout = deadline > 0 ? deadline * 10 + 100 : (osname.startsWith("Windows") ? (long) pingTimeOut * packetcount / 100 : pingTimeOut * 10L) + 100; // number of 100 ms waits before giving up
		// A caller's start time is kept, and 0 is replaced with now.
		time = new Long(time).longValue()==0?System.currentTimeMillis():time;
		prsExecutor.start();
		//checks for both Task is finished or timedout
		while(!prsExecutor.finished) {
			try {
				Thread.sleep(100); // poll every 100 ms
				tempCount++;
			}catch (Exception e) {
				printLog(Util.getStackTrace(e));
			}
			finally {
				// The check sits in finally so that it runs even when the sleep is interrupted.
				if(tempCount >= tempTimout) {
					printLog(pingid + " : Waiting period exceeds the given timeout. Hence abruptly stops the datacollection and returns.");
					try {
						prsExecutor.stopCommand();
					
						if(prsExecutor.isAlive()) {
							prsExecutor.interrupt();
						}
						
	                    if (prsExecutor.isAlive()) {
		                       prsExecutor.interrupt();
		                }
					}
					catch(Exception e) {
						printLog(Util.getStackTrace(e));
					} finally {
						prsExecutor = null;
					}
					return false;
				}
			}
		}
		
		if(prsExecutor == null){
			return false;
		}
		else{
			// response_time covers command execution only and may be overwritten by a parser
			// reading ping's own time.
			response_time = System.currentTimeMillis() - time;
			// Assign the output to stdout field
			stdout = prsExecutor.stdout;
			return true;
		}
	}

	/**
	 * Searches the lower-cased output for language-specific error phrases and sets errorCode,
	 * availability and errmsg when one matches. With no match, 100% loss with no earlier error
	 * becomes PING_100_PERCENT_PACKETLOSS.
	 */
	private void setAvailabilityAndErrCode(String output) {
		int tempErrCode = errorCode;
		String outputToCheck = output.toLowerCase();
		
		StringBuilder sb = null;
		if(printLog){
			sb = new StringBuilder("output=" + outputToCheck);
		}
		
		// Codes are tried in PING_ERROR_CODES order. The labeled break stops at the first phrase
		// found, so an earlier code wins when several phrases appear.
		matched: for (int errCode : Constants.PING_ERROR_CODES) {
			if(sb != null) sb.append(System.getProperty("line.separator")).append("errCode=" + errCode) ;
			if (Constants.PING_LANGUAGE_SPECIFIC_ERROR_MESSAGES
					.containsKey(lang + "-" + errCode)) {
				for (String errString : Constants.PING_LANGUAGE_SPECIFIC_ERROR_MESSAGES
						.get(lang + "-" + errCode)) {
					if(sb != null) sb.append("bef_errString=" + errString);
					if (outputToCheck.contains(errString)) {
						if(sb != null) sb.append(", aft_errString=" + errString);
						tempErrCode = errCode;
						break matched;
					}
				}
			} else {
				if(printLog) printLog("key not cotains : " + lang + "-" + errCode);
			}
		}
		
		if(sb != null) {
			printLog("Error Code checl : "+ sb.toString());
		}
		
		// The loss rule applies only when no phrase changed the code and no earlier code exists; a
		// loss text that does not parse gives -1 and does not match.
		if(tempErrCode == errorCode 
						&& ((int)Util.parseDouble(packet_loss,-1) == 100) 
						&& errorCode == 0){
			tempErrCode = Constants.PING_100_PERCENT_PACKETLOSS;
		}
		// An earlier errorCode, for example from resolution, is replaced only by a different
		// positive code. Address-family and location-down codes also disable the network sanity
		// check for this run.
		if (tempErrCode != errorCode && tempErrCode > 0) {
			if (tempErrCode == Constants.ADDRESS_FAMILY_NOT_SUPPORTED || tempErrCode == Constants.DC_LOCATION_DOWN) {
				disableNetworkSanityCheck();
			}
			errorCode = tempErrCode;
			availability = 0;
			errmsg = Util.getApmErrKey(errorCode);
		}
	}
	
	/**
	 * Splits the output into one slice per reply using the language and OS patterns from
	 * Constants. The last slice is cut at the statistics pattern so the summary is not counted as
	 * a reply.
	 */
	private void fetchReceivedPackets(String outputToCheck){
	
		String receivedPattern = Constants.PING_LANGUAGE_SPECIFIC_OUTPUT_PATTERNS
				.get(lang + "-" + osShortName + "-receivedPacket");
		String statisticsPattern = Constants.PING_LANGUAGE_SPECIFIC_OUTPUT_PATTERNS
				.get(lang + "-" + osShortName + "-statistics");
		if(receivedPattern == null ||  statisticsPattern == null) {
			return;
		}
		
		// The split text is a regex. The piece before the first match is the header and is
		// dropped; a result with one piece means no replies, so the field becomes null.
		receivedPackets = outputToCheck.split(receivedPattern);
		if(receivedPackets.length > 1) {
			receivedPackets = Arrays.copyOfRange(receivedPackets, 1, receivedPackets.length);
			String lastPacket = receivedPackets[receivedPackets.length - 1];
			lastPacket = lastPacket.substring(0, lastPacket.indexOf(statisticsPattern));
			receivedPackets[receivedPackets.length - 1] = lastPacket;
		} else {
			receivedPackets = null;
		}
	}
	
	/**
	 * Returns true if received packets reaches threshold count for success 
	 * 
	 * @param receivedPackets output of each received packet
	 * @param requiredSuccess number of successful packets needed
	 * @return true if the required number of packets succeeded
	 */
	private boolean isSuccessPacketReachedThresHold(String[] receivedPackets,
			int requiredSuccess){

		// Success markers are a comma-separated list stored under the language, OS and -success
		// key; a slice counts once even if it contains several markers.
		String[] successPatterns = Constants.PING_LANGUAGE_SPECIFIC_OUTPUT_PATTERNS
				.get(lang + "-" + osShortName + "-success").split(",");
		int packetsToCheck = receivedPackets.length;
		int i = 0;
		// Stops as soon as the required count is met, or when fewer slices remain than successes
		// still needed. For example 3 slices needing 2 end early once the first two both fail.
		while (packetsToCheck != 0 && requiredSuccess <= packetsToCheck && requiredSuccess != 0) {
			packetsToCheck--;
			String packet = receivedPackets[i];
			for (String pattern : successPatterns) {
				if (packet.contains(pattern)) {
					requiredSuccess--;
					break;
				}
			}
			i++;
		}
		if(requiredSuccess == 0){
			return true;
		}
		return false;
	}

	private void langSpecificParsing(String output){
		// POLISH has no case here, so its fields keep their defaults and only the raw-text checks
		// apply.
		switch(lang){
			case SPANISH:
				parseSpanish(output);
				break;
			case FRENCH:
				parseFrench(output);
				break;
			case GERMAN:
				parseGerman(output);
				break;
			case ENGLISH:
				parseEnglish(output);
				break;
			case CHINESE:
				parseChinese(output);
				break;
			case CHINESE_TRADATIONAL:parseTradationalChinese(output);
				break;
			case PORTUGUESE:
				parsePortuguese(output);
				break;
			case JAPANESE:
				parseJapanese(output);
				break;
			case ITALIAN:
				parseItalian(output);
				break;
		}
		
	}

	/**
	 * Reads counts and average RTT from French Windows statistics by fixed offsets after each
	 * label. When the sent label is absent it falls back to the lost count and packetcount.
	 */
	private void parseFrench(String output) {
		printLog(pingid + " Parsing for FRENCH");
		try {
			if (output.indexOf("Statistiques") != -1) { // french
				if (output.indexOf("envoy\\u00E7s") != -1) {
					printLog(pingid
							+ "Able to find envoy");
					packet_send = output.substring(output
							.indexOf("envoy\\u00E7s") + 9, output
							.indexOf("envoy\\u00E7s") + 11);
					if (output.indexOf("re\\u00E7us") != -1) {
						printLog(pingid + "Able to find re\\u00E7us");
						packet_received = output.substring(output
								.indexOf("re\\u00E7us") + 7, output
								.indexOf("re\\u00E7us") + 9);
						if (output.indexOf("perdus") != -1) {
							printLog(pingid + "Able to find perdus");
							packet_loss = output.substring(output
									.indexOf("perte") + 8, output
									.indexOf("("));
							if (output.indexOf("Moyenne") != -1) {
								rtt_average = output.substring(output
										.indexOf("Moyenne"));
								if (rtt_average.indexOf("=") != -1
										&& rtt_average.indexOf("ms") != -1) {
									rtt_average = rtt_average.substring(
											rtt_average.indexOf("=") + 1,
											rtt_average.indexOf("ms"));
								} else {
									printLog("unable to find the words '=' 'ms' in the ping output:"
											+ output);
								}
							} else {
								printLog("unable to find the word 'Moyenne' in the ping output:"
										+ output);
							}
						} else {
							printLog("Unable to find the word 'perdus' in the ping output:"
									+ output);
						}
					} else {
						printLog("unable to find the word 're\\u00E7us' in the ping output:"
								+ output);
					}
				} else {
					printLog("unable to find the word 'envoy\\u00E7s(Sent)' in the ping output:"
							+ output);
					if (output.indexOf("perdus") != -1) {
						printLog(pingid + "Able to find perdus");
						packet_loss = output.substring(output
								.indexOf("perte") + 5, output
								.indexOf("%")).trim();
						String packLossCount = output.substring(output
								.indexOf("perdus") + 8, output
								.indexOf("("));
						// The fallback derives the counts from the configured packet count. For
						// example packetcount 4 with 1 lost gives "4" sent and "3" received.
						packet_send = "" + packetcount;
						packet_received = ""
								+ (packetcount - Integer
										.parseInt(packLossCount.trim()));
						if (output.indexOf("Moyenne") != -1) {
							rtt_average = output.substring(output
									.indexOf("Moyenne"));
							if (rtt_average.indexOf("=") != -1
									&& rtt_average.indexOf("ms") != -1) {
								rtt_average = rtt_average.substring(rtt_average
										.indexOf("=") + 1, rtt_average
										.indexOf("ms"));
							} else {
								printLog("unable to find the words '=' 'ms' in the ping output:"
										+ output);
							}
						} else {
							printLog("unable to find the word 'Moyenne' in the ping output:"
									+ output);
						}
					} else {
						printLog("unable to find the word 'perdus' in the ping output:"
								+ output);
					}
				}
			} else {
				printLog("unable to find the word 'Statistiques' in the ping output");
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Parses German Windows statistics from the "Statistik " label onward. Counts are taken two
	 * characters at fixed offsets, loss between the first "(" and the last "%", and the minimum,
	 * maximum and average RTTs between "=" and "ms".
	 */
	private void parseGerman(String output) {
		printLog(pingid + " Parsing for GERMAN");
		try {
			if (output.indexOf("Statistik") != -1) {
				String stats = output
						.substring(output.indexOf("Statistik "));

				if (stats.indexOf("Gesendet") != -1) {
					// For "Gesendet = 4" the offsets 10 to 12 give " 4". The padding space is
					// trimmed later by getReponseInXml, and counts above 9 are cut to two
					// characters.
					packet_send = stats.substring(stats
							.indexOf("Gesendet") + 10, stats
							.indexOf("Gesendet") + 12);
					if (stats.indexOf("Empfangen") != -1) {
						packet_received = stats.substring(stats
								.indexOf("Empfangen") + 11, stats
								.indexOf("Empfangen") + 13);
						if (stats.indexOf("Verloren") != -1) {
							int startIndex = -1, endIndex = -1;
							if ((startIndex = stats.indexOf("(")) != -1
									&& (endIndex = stats.lastIndexOf("%")) != -1) {
								packet_loss = stats.substring(startIndex + 1,
										endIndex).trim();
							}

							if (stats.indexOf("Minimum") != -1) {
								rtt_minimum = stats.substring(stats
										.indexOf("Minimum"));
								if (rtt_minimum.indexOf("=") != -1
										&& rtt_minimum.indexOf("ms") != -1) {
									rtt_minimum = rtt_minimum.substring(
											rtt_minimum.indexOf("=") + 1,
											rtt_minimum.indexOf("ms"));
								} else {
									printLog("unable to find the words '=' 'ms' in the ping output:"
											+ stats);
								}
							} else {
								// A missing RTT label sets availability to 0, but parsePingResult
								// may set it back to 1 once the success test passes.
								availability = 0;
								printLog("unable to find the word 'Minimum' in the ping output:"
										+ stats);
							}
							if (stats.indexOf("Maximum") != -1) {
								rtt_maximum = stats.substring(stats
										.indexOf("Maximum"));
								if (rtt_maximum.indexOf("=") != -1
										&& rtt_maximum.indexOf("ms") != -1) {
									rtt_maximum = rtt_maximum.substring(
											rtt_maximum.indexOf("=") + 1,
											rtt_maximum.indexOf("ms"));
								} else {
									printLog("unable to find the words '=' 'ms' in the ping output:"
											+ stats);
								}
							} else {
								availability = 0;
								printLog("unable to find the word 'Maximum' in the ping output:"
										+ stats);
							}
							if (stats.indexOf("Mittelwert") != -1) {
								rtt_average = stats.substring(stats
										.indexOf("Mittelwert"));
								if (rtt_average.indexOf("=") != -1
										&& rtt_average.indexOf("ms") != -1) {
									rtt_average = rtt_average.substring(
											rtt_average.indexOf("=") + 1,
											rtt_average.indexOf("ms"));
								} else {
									printLog("unable to find the words '=' 'ms' in the ping output:"
											+ stats);
								}
							} else {
								availability = 0;
								printLog("unable to find the word 'Mittelwert' in the ping output:"
										+ stats);
							}
						} else {
							printLog("Unable to find the word 'Lost' in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word 'Received' in the ping output:"
								+ stats);
					}
				} else {
					printLog("unable to find the word 'Sent' in the ping output:"
							+ stats);
				}
			} else {
				printLog("unable to find the word 'Packets' in the ping output");
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Parses Spanish Windows statistics from "Paquetes: " onward. It follows the German layout but
	 * reads only the average RTT.
	 */
	private void parseSpanish(String output) {
		printLog(pingid + " Parsing for SPANISH");
		try {
			if (output.indexOf("Paquetes:") != -1) {
				String stats = output
						.substring(output.indexOf("Paquetes: "));

				if (stats.indexOf("enviados") != -1) {
					// For "enviados = 4" the offsets give " 4"; "recibidos" is one letter longer,
					// so its offsets move by one.
					packet_send = stats.substring(stats
							.indexOf("enviados") + 10, stats
							.indexOf("enviados") + 12);
					if (stats.indexOf("recibidos") != -1) {
						packet_received = stats.substring(stats
								.indexOf("recibidos") + 11, stats
								.indexOf("recibidos") + 13);
						if (stats.indexOf("perdidos") != -1) {
							int startIndex = -1, endIndex = -1;
							if ((startIndex = stats.indexOf("(")) != -1
									&& (endIndex = stats.lastIndexOf("%")) != -1) {
								packet_loss = stats.substring(startIndex + 1,
										endIndex).trim();
							}

							if (stats.indexOf("Media") != -1) {
								rtt_average = stats.substring(stats
										.indexOf("Media"));
								if (rtt_average.indexOf("=") != -1
										&& rtt_average.indexOf("ms") != -1) {
									rtt_average = rtt_average.substring(
											rtt_average.indexOf("=") + 1,
											rtt_average.indexOf("ms"));
								} else {
									availability = 0;
									printLog("unable to find the words '=' 'ms' in the ping output:"
											+ stats);
								}
							} else {
								availability = 0;
								printLog("unable to find the word 'Average' in the ping output:"
										+ stats);
							}
						} else {
							printLog("Unable to find the word 'Lost' in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word 'Received' in the ping output:"
								+ stats);
					}
				} else {
					printLog("unable to find the word 'Sent' in the ping output:"
							+ stats);
				}
			} else {
				printLog("unable to find the word 'Packets' in the ping output");
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Windows output is read label by label like the other languages. Unix output is read either
	 * as a statistics block with an "rtt" line or, without a "statistics" word, as a
	 * comma-separated summary.
	 */
	private void parseEnglish(String output) {
		// English patterns
		try {
			if (osname.toLowerCase().startsWith("windows")) {
				if (output.startsWith("Pinging ")) {
					// The resolved IP is the text inside the first square brackets of the
					// "Pinging" header.
					if (output.contains("[") && output.contains("]")) {
						resolvedip = output.substring(output.indexOf("[", 0) + 1,
								output.indexOf("]", 0));
					}
				}
				if (output.indexOf("statistics") != -1) {
					String stats = output.substring(output
							.indexOf("statistics"));

					if (stats.indexOf("Sent") != -1) {
						// For "Sent = 4," the offsets 6 to 8 give " 4"; for "Received = 4" the
						// offsets 10 to 12 also give " 4".
						packet_send = stats.substring(stats.indexOf("Sent") + 6,
								stats.indexOf("Sent") + 8);
						if (stats.indexOf("Received") != -1) {
							packet_received = stats.substring(stats
									.indexOf("Received") + 10, stats
									.indexOf("Received") + 12);
							if (stats.indexOf("Lost") != -1) {
								int startIndex = -1, endIndex = -1;
								if ((startIndex = stats.indexOf("(")) != -1
										&& (endIndex = stats.lastIndexOf("%")) != -1) {
									packet_loss = stats.substring(startIndex + 1, endIndex).trim();
								}

								if (stats.indexOf("Average") != -1) {
									rtt_average = stats.substring(stats
											.indexOf("Average"));
									if (rtt_average.indexOf("=") != -1
											&& rtt_average.indexOf("ms") != -1) {
										rtt_average = rtt_average.substring(
												rtt_average.indexOf("=") + 1,
												rtt_average.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'Average' in the ping output:"
											+ stats);
								}
							} else {
								printLog("Unable to find the word 'Lost' in the ping output:"
										+ stats);
							}
						} else {
							printLog("unable to find the word 'Received' in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word 'Sent' in the ping output:"
								+ stats);
					}

				} else {
					printLog("Error in reading the output:" + output);
				}
			} else {
				if (output.indexOf("statistics") != -1) {
					String stats = output.substring(output
							.indexOf("statistics"));
					if (stats.indexOf("packets") != -1) {

						// resolved ip from header
						try {
							if (output.startsWith("PING ")) {
								// The Unix header shows the address in parentheses, so the first
								// "(" and ")" pair bounds it.
								resolvedip = output.substring(output.indexOf("(", 0) + 1,
										output.indexOf(")", 0));
							}
						}

						catch (Exception e) {
							printLog(Util.getStackTrace(e));
						}

						// The number before "packets", e.g. "12" from "---<BR>12 packets transmitted".
						packet_send = stats.substring(0, stats
								.indexOf("packets")).replaceAll("(?s).*?(\\d+)\\s*$", "$1");
						if (stats.indexOf("received") != -1) {
							// The same last-number regex runs on the text before "received". For
							// example "3 packets transmitted, 3 received" gives "3".
							packet_received = stats.substring(0, stats
									.indexOf("received")).replaceAll("(?s).*?(\\d+)\\s*$", "$1");

							// solaris'output has received xx
							// packets received make received
							// packet =0
							try {
								// Solaris phrases it "N packets received", so a non-number here
								// falls back to the three characters before "packets received".
								packet_received = String.valueOf(Integer.parseInt(packet_received.trim()));
							}catch(NumberFormatException nfe) {
								packet_received =  stats.substring(stats
										.indexOf("packets received") - 3, stats
										.indexOf("packets received"));
							}

							if (stats.indexOf("%") != -1) {
								String tempPacketLoss = stats.substring(0,
										stats.indexOf("%"));
								// Loss is the text after the last comma before "%". For example ",
								// 0% packet loss" gives "0".
								packet_loss = tempPacketLoss.substring(tempPacketLoss
										.lastIndexOf(",") + 1,
										tempPacketLoss.length()).trim();
								if ((stats.indexOf("mdev") != -1)
										|| (stats.indexOf("stddev") != -1)
										|| stats.startsWith("rtt")) {
									// For "rtt min/avg/max/mdev = 0.1/0.2/0.3/0.04 ms" the value
									// is "0.1/0.2/0.3/0.04". Each step takes up to the next "/"
									// and drops it, giving min 0.1, avg 0.2 and max 0.3.
									String val = stats.substring(stats
											.indexOf("=") + 1, stats
											.indexOf("ms", stats.indexOf("=")));
									val = val.trim();

									rtt_minimum = val.substring(0, val
											.indexOf("/"));
									val = val.substring(val.indexOf("/") + 1);

									rtt_average = val.substring(0, val
											.indexOf("/"));
									val = val.substring(val.indexOf("/") + 1);

									rtt_maximum = val.substring(0, val
											.indexOf("/"));
									val = val.substring(val.indexOf("/") + 1);

									// What is left is "0.04" with no "/", so indexOf gives -1 and
									// substring(0) keeps all of it as the deviation.
									rtt_max_deviation = val.substring(val
											.indexOf("/") + 1);

									// trim the parsed values

									rtt_average = rtt_average.trim();

									packet_send = packet_send.trim();
									packet_received = packet_received.trim();
									packet_loss = packet_loss.trim();

								} else {
									printLog("Exception in reading 'mdev' in the line:"
											+ stats);
								}

							} else {
								printLog("Exception in reading '%' in the line:"
										+ stats);
							}
							// Reads ping's own total time, for example " 2003" from "time 2003ms",
							// up to the first "ms" in the block, replacing the measured
							// response_time.
							if (stats.indexOf("time") != -1 && (stats.startsWith("time")
									|| stats.endsWith("ms"))) {
								response_time = Long
										.parseLong(stats.substring(stats
												.indexOf("time") + 4, stats
												.indexOf("ms")).trim());
							}

						} else {
							printLog("Exception in reading 'received' in the line:"
									+ stats);
						}

					} else {
						printLog("Exception in reading 'packets' in the line:"
								+ stats);
					}

				} else if (output.contains("packets transmitted")) {

					// Without a statistics word, each comma-separated piece is matched by its
					// label. A piece starting with "time" or ending in "ms" supplies the response
					// time, with 0 when it does not parse.
					StringTokenizer tkn = new StringTokenizer(output, ",");

					while (tkn.hasMoreElements()) {
						String terms_val = tkn.nextToken();
						terms_val = terms_val.trim();
						if (terms_val.contains("packets transmitted")) {
							packet_send = terms_val.substring(0, terms_val
									.indexOf("packets transmitted"));
						} else if (terms_val.contains("received")) {
							packet_received = terms_val.substring(0, terms_val
									.indexOf("received"));
						} else if (terms_val.contains("% packet loss")) {
							packet_loss = terms_val.substring(0, terms_val
									.indexOf("% packet loss"));
						} else if (terms_val.startsWith("time")
								|| terms_val.endsWith("ms")) {
							String responsetime = terms_val.substring(terms_val
									.indexOf("time") + 4, terms_val
											.indexOf("ms"));
							response_time = Util.parseLong(responsetime, 0);
						}

					}
				} else {
					printLog("Exception in reading the output:"
							+ output);
				}
			}

		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Parses Chinese Windows output. Counts run from five characters past each label to the next
	 * full-width comma, loss from the first "(" to the last "%", and RTTs from the round-trip
	 * line. Other OSes are left unparsed.
	 */
	void parseChinese(String output) {

		/* Chinese */
		try {
			if (osname.toLowerCase().startsWith("windows")) {

				if (output.startsWith("正在")) {
					if (output.contains("[") && output.contains("]")) {
						resolvedip = output.substring(output.indexOf("[", 0) + 1,
								output.indexOf("]", 0));
					}
				}
				if (output.indexOf("统计信息") != -1) {
					String stats = output.substring(output
							.indexOf("统计信息"));

					if (stats.indexOf("已发送") != -1) {
						int packetSendIndex = stats.indexOf("已发送");
						printLog("packetSendIndex" + packetSendIndex + ", commain" + stats.indexOf("，", packetSendIndex) + ", stats:" + stats);
						packet_send = stats.substring(packetSendIndex + 5, stats.indexOf("，", packetSendIndex));
						if (stats.indexOf("已接收") != -1) {
							int packetReceivedIndex = stats.indexOf("已接收");
							packet_received = stats.substring(
									packetReceivedIndex + 5,
									stats.indexOf("，", packetReceivedIndex));
							if (stats.indexOf("丢失") != -1) {
								int startIndex = -1, endIndex = -1;
								if ((startIndex = stats.indexOf("(")) != -1
										&& (endIndex = stats.lastIndexOf("%")) != -1) {
									packet_loss = stats.substring(startIndex + 1, endIndex).trim();
								}
								int rttStartIndex = -1;
								if ((rttStartIndex = stats.indexOf("往返行程的估计时间")) != -1) {
									// The RTT text starts after the colon following the round-trip
									// label; each later value is searched from the previous label
									// onward, so the labels must appear in min, max, average
									// order.
									String rtt_str = stats.substring(stats.indexOf(":", rttStartIndex) + 1);
									if (rtt_str.indexOf("最短") != -1) {
										if (rtt_str.indexOf("=") != -1
												&& rtt_str.indexOf("ms") != -1) {
											rtt_minimum = Util.trim(rtt_str.substring(
													rtt_str.indexOf("=") + 1,
													rtt_str.indexOf("ms")));
										} else {
											printLog("rtt for min : unable to find the words '=' 'ms' in the ping output:"
													+ rtt_str);
										}
									}
									if (rtt_str.indexOf("最长") != -1) {
										rtt_str = rtt_str.substring(rtt_str.indexOf("最长"));
										if (rtt_str.indexOf("=") != -1
												&& rtt_str.indexOf("ms") != -1) {
											rtt_maximum = Util.trim(rtt_str.substring(
													rtt_str.indexOf("=") + 1,
													rtt_str.indexOf("ms")));
										} else {
											printLog("rtt for max : unable to find the words '=' 'ms' in the ping output:"
													+ rtt_str);
										}
									}
									if (rtt_str.indexOf("平均") != -1) {
										rtt_str = rtt_str.substring(rtt_str.indexOf("平均"));
										if (rtt_str.indexOf("=") != -1
												&& rtt_str.indexOf("ms") != -1) {
											rtt_average = Util.trim(rtt_str.substring(
													rtt_str.indexOf("=") + 1,
													rtt_str.indexOf("ms")));
										} else {
											printLog("rtt for avg : unable to find the words '=' 'ms' in the ping output:"
													+ rtt_str);
										}
									}
								} else {
									printLog("unable to find the word '往返行程的估计时间'[Estimated round trip time] in the ping output:"
											+ stats);
								}
							} else {
								printLog("Unable to find the word '丢失'[Lost] in the ping output:"
										+ stats);
							}
						} else {
							printLog("unable to find the word '已接收'[Received] in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word '已发送'[Sent] in the ping output:"
								+ stats);
					}
				} else {
					printLog("Error in reading the windows chinese output:"
							+ output);
				}
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Same layout as the Chinese parser but with Traditional Chinese labels. It has no try/catch
	 * of its own, so exceptions reach the catch around langSpecificParsing in parsePingResult.
	 */
	void parseTradationalChinese(String output) {
		if (osname.toLowerCase().startsWith("windows")) {
			if (output.contains("[") && output.contains("]")) {
				// The resolved address is taken between "Ping" plus four characters and the
				// character before the first "(", when the output has square brackets.
				resolvedip = output.substring(output.indexOf("Ping") + 4, output.indexOf("(", 0) - 1);
			}

			if (output.indexOf("統計資料") != -1) {
				String stats = output.substring(output
						.indexOf("統計資料"));

				if (stats.indexOf("已傳送") != -1) {
					int packetSendIndex = stats.indexOf("已傳送");
					printLog("packetSendIndex" + packetSendIndex + ", commain" + stats.indexOf("，", packetSendIndex) + ", stats:" + stats);
					packet_send = stats.substring(packetSendIndex + 5, stats.indexOf("，", packetSendIndex));
					if (stats.indexOf("已收到") != -1) {
						int packetReceivedIndex = stats.indexOf("已收到");
						packet_received = stats.substring(
								packetReceivedIndex + 5,
								stats.indexOf(",", packetReceivedIndex));
						if (stats.indexOf("已遺失") != -1) {
							int startIndex = -1, endIndex = -1;
							if ((startIndex = stats.indexOf("(")) != -1
									&& (endIndex = stats.lastIndexOf("%")) != -1) {
								packet_loss = stats.substring(startIndex + 1, endIndex).trim();
							}
							int rttStartIndex = -1;
							if ((rttStartIndex = stats.indexOf("大約的來回時間")) != -1) {
								String rtt_str = stats.substring(stats.indexOf(":", rttStartIndex) + 1);
								if (rtt_str.indexOf("最小值") != -1) {
									if (rtt_str.indexOf("=") != -1
											&& rtt_str.indexOf("ms") != -1) {
										rtt_minimum = Util.trim(rtt_str.substring(
												rtt_str.indexOf("=") + 1,
												rtt_str.indexOf("ms")));
									} else {
										printLog("rtt for min : unable to find the words '=' 'ms' in the ping output:"
												+ rtt_str);
									}
								}
								if (rtt_str.indexOf("最大值") != -1) {
									rtt_str = rtt_str.substring(rtt_str.indexOf("最大值"));
									if (rtt_str.indexOf("=") != -1
											&& rtt_str.indexOf("ms") != -1) {
										rtt_maximum = Util.trim(rtt_str.substring(
												rtt_str.indexOf("=") + 1,
												rtt_str.indexOf("ms")));
									} else {
										printLog("rtt for max : unable to find the words '=' 'ms' in the ping output:"
												+ rtt_str);
									}
								}
								if (rtt_str.indexOf("平均") != -1) {
									rtt_str = rtt_str.substring(rtt_str.indexOf("平均"));
									if (rtt_str.indexOf("=") != -1
											&& rtt_str.indexOf("ms") != -1) {
										rtt_average = Util.trim(rtt_str.substring(
												rtt_str.indexOf("=") + 1,
												rtt_str.indexOf("ms")));
									} else {
										printLog("rtt for avg : unable to find the words '=' 'ms' in the ping output:"
												+ rtt_str);
									}
								}
							} else {
								printLog("unable to find the word '大約的來回時間'[Estimated round trip time] in the ping output:"
										+ stats);
							}
						} else {
							printLog("Unable to find the word '已遺失'[Lost] in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word '已收到'[Received] in the ping output:"
								+ stats);
					}
				} else {
					printLog("unable to find the word '已傳送'[Sent] in the ping output:"
							+ stats);
				}
			} else {
				printLog("Error in reading the windows chinese output:"
						+ output);
			}
		}
	}

	/**
	 * Parses Portuguese Windows output with the same structure as the Chinese parser, but with
	 * Portuguese labels and ASCII commas as separators.
	 */
	void parsePortuguese(String output) {
		/* Portuguese */
		try {
			if (osname.toLowerCase().startsWith("windows")) {
				if (output.startsWith("Disparando")) {
					if (output.contains("[") && output.contains("]")) {
						resolvedip = output.substring(output.indexOf("[", 0) + 1,
								output.indexOf("]", 0));
					}
				}
				if (output.indexOf("Estatísticas") != -1) {
					String stats = output.substring(output
							.indexOf("Estatísticas"));

					if (stats.indexOf("Enviados") != -1) {
						int packetSendIndex = stats.indexOf("Enviados");
						if(printLog) {
							printLog("packetSendIndex" + packetSendIndex
									+ ", packetsend="
									+ stats.substring(packetSendIndex + 8,
											stats.indexOf(",", packetSendIndex))
									+ ", commain" + stats.indexOf(",", packetSendIndex)
									+ ", stats:" + stats);
						}
						// The sent count starts ten characters past "Enviados", skipping " = ",
						// and runs to the next comma; received starts eleven past "Recebidos" for
						// the same reason.
						packet_send = Util.trim(stats.substring(packetSendIndex + 10, stats.indexOf(",", packetSendIndex)));
						if (stats.indexOf("Recebidos") != -1) {
							int packetReceivedIndex = stats.indexOf("Recebidos");
							packet_received = Util.trim(stats.substring(packetReceivedIndex + 11,
											stats.indexOf(",", packetReceivedIndex)));
							if (stats.indexOf("Perdidos") != -1) {
								int startIndex = -1, endIndex = -1;
								if ((startIndex = stats.indexOf("(")) != -1
										&& (endIndex = stats.lastIndexOf("%")) != -1) {
									packet_loss = Util.trim(stats.substring(startIndex + 1, endIndex));
								}
								int rttStartIndex = -1;
								if ((rttStartIndex = stats.indexOf("Aproximar um número redondo de vezes em milissegundos")) != -1) {
									String rtt_str = stats.substring(stats.indexOf(":", rttStartIndex) + 1);
									if (rtt_str.indexOf("Mínimo") != -1) {
										if (rtt_str.indexOf("=") != -1
												&& rtt_str.indexOf("ms") != -1) {
											rtt_minimum = Util.trim(rtt_str.substring(
													rtt_str.indexOf("=") + 1,
													rtt_str.indexOf("ms")));
										} else {
											printLog("rtt for min : unable to find the words '=' 'ms' in the ping output:"
													+ rtt_str);
										}
									}
									if (rtt_str.indexOf("Máximo") != -1) {
										rtt_str = rtt_str.substring(rtt_str.indexOf("Máximo"));
										if (rtt_str.indexOf("=") != -1
												&& rtt_str.indexOf("ms") != -1) {
											rtt_maximum = Util.trim(rtt_str.substring(
													rtt_str.indexOf("=") + 1,
													rtt_str.indexOf("ms")));
										} else {
											printLog("rtt for max : unable to find the words '=' 'ms' in the ping output:"
													+ rtt_str);
										}
									}
									if (rtt_str.indexOf("Média") != -1) {
										rtt_str = rtt_str.substring(rtt_str.indexOf("Média"));
										if (rtt_str.indexOf("=") != -1
												&& rtt_str.indexOf("ms") != -1) {
											rtt_average = Util.trim(rtt_str.substring(
													rtt_str.indexOf("=") + 1,
													rtt_str.indexOf("ms")));
										} else {
											printLog("rtt for avg : unable to find the words '=' 'ms' in the ping output:"
													+ rtt_str);
										}
									}
								} else {
									printLog("unable to find the word 'Aproximar um número redondo de vezes em milissegundos'[Approximate a round number of times in milliseconds ] in the pingoutput:"
											+ stats);
								}
							} else {
								printLog("Unable to find the word 'Perdidos'[Lost] in the ping output:"
										+ stats);
							}
						} else {
							printLog("unable to find the word 'Recebidos'[Received] in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word 'Enviados'[Sent] in the ping output:"
								+ stats);
					}
				} else {
					printLog("Error in reading the windows portuguese output:"
							+ output);
				}
			}
		} catch (Exception e) {
			/*
			 * Ignored; availability and error code are set from the raw output afterwards.
			 */
		}
	}

	/**
	 * Parses Italian Windows output. The resolved address comes from the header, counts follow
	 * "Trasmessi" and ", Ricevuti", and RTTs follow "=" with its trailing space skipped.
	 */
	void parseItalian(String output) {
		try {
			if (osname.toLowerCase().startsWith("windows")) {
				int openSqrBracInd = output.indexOf("[");
				int closedSqrBracInd = -1;
				if (openSqrBracInd != -1) {
					closedSqrBracInd = output
							.indexOf("] con ", openSqrBracInd);
					// "] con " contains last 2 space characters for boundary
					// checking, in order to differentiate newline characters
				}
				if (openSqrBracInd != -1 && closedSqrBracInd != -1
						&& openSqrBracInd < closedSqrBracInd) {
					resolvedip = output.substring(openSqrBracInd + 1,
							closedSqrBracInd);
					// A bracketed value that is not a valid address becomes null so the XML does
					// not report wrong text.
					if (!Util.isValidAddressFormat(resolvedip)) {
						printLog("Parse resolved ip is not valid format : "
								+ resolvedip);
						resolvedip = null;
					}
				} else {
					// Without brackets the header names the address directly, between "Esecuzione
					// di Ping " and " con ".
					String key = "Esecuzione di Ping ";
					int startIndex = output.indexOf(key);
					int endIndex = output.indexOf(" con ");
					if (startIndex != -1 && endIndex != -1) {
						resolvedip = output
								.substring(startIndex + key.length(), endIndex);
						if (!Util.isValidAddressFormat(resolvedip)) {
							printLog("Parse resolved ip is not valid format : "
									+ resolvedip);
							resolvedip = null;
						}
					}
				}
				int index = -1;
				if ((index = output.indexOf("Statistiche")) != -1) {
					String key;
					String stats = output.substring(index);
					if ((index = stats.indexOf(key = "Trasmessi")) != -1) {
						// Skipping the label plus three characters passes " = ". For example
						// "Trasmessi = 4, Ricevuti = 4," gives "4" sent and "4" received.
						String temp = stats.substring(index + (key.length() + 3));
						packet_send = temp.substring(0, temp.indexOf(", Ricevuti"));
						if ((index = stats.indexOf(key = ", Ricevuti")) != -1) {
							temp = stats.substring(index + (key.length() + 3));
							packet_received = temp.substring(0, temp.indexOf(","));
							if ((index = stats.indexOf(key = "Persi")) != -1) {
								int indexVal = -1, endIndex = -1;
								if ((indexVal = stats.indexOf("(")) != -1 && (endIndex = stats.lastIndexOf("%")) != -1) {
									packet_loss = stats.substring(indexVal + 1, endIndex).trim();
								}

								if ((index = stats.indexOf("Medio")) != -1) {
									rtt_average = stats.substring(index);
									if (rtt_average.indexOf("=") != -1
											&& rtt_average.indexOf("ms") != -1) {
										rtt_average = rtt_average.substring(
												rtt_average.indexOf("=") + 2,
												rtt_average.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'Average' in the ping output:"
											+ stats);
								}
								if ((index = stats.indexOf("Massimo")) != -1) {
									rtt_maximum = stats.substring(index);
									if (rtt_maximum.indexOf("=") != -1
											&& rtt_maximum.indexOf("ms") != -1) {
										rtt_maximum = rtt_maximum.substring(
												rtt_maximum.indexOf("=") + 2,
												rtt_maximum.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'maximum' in the ping output:"
											+ stats);
								}
								if ((index = stats.indexOf("Minimo")) != -1) {
									rtt_minimum = stats.substring(index);
									if (rtt_minimum.indexOf("=") != -1
											&& rtt_minimum.indexOf("ms") != -1) {
										rtt_minimum = rtt_minimum.substring(
												rtt_minimum.indexOf("=") + 2,
												rtt_minimum.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'minimum' in the ping output:"
											+ stats);
								}
							} else {
								printLog("Unable to find the word 'Lost' in the ping output:"
										+ stats);
							}
						} else {
							printLog("unable to find the word 'Received' in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word 'Sent' in the ping output:"
								+ stats);
					}

				} else {
					printLog("Error in reading the output:" + output);
				}
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}
	
	/**
	 * Parses Japanese output. On Windows it uses fixed offsets and RTT labels; on Linux it uses
	 * regexes, because the counts there appear after Japanese headers while loss and RTT keep
	 * English text.
	 */
	void parseJapanese(String output) {
		try {
			if (osname.toLowerCase().startsWith("windows")) {
				int openSqrBracInd = output.indexOf("[");
				int closedSqrBracInd = -1;
				if (openSqrBracInd != -1) {
					closedSqrBracInd = output
							.indexOf("]に ping を送信しています", openSqrBracInd);
				}
				if (openSqrBracInd != -1 && closedSqrBracInd != -1
						&& openSqrBracInd < closedSqrBracInd) {
					resolvedip = output.substring(openSqrBracInd + 1,
							closedSqrBracInd);
					if (!Util.isValidAddressFormat(resolvedip)) {
						printLog("Parse resolved ip is not valid format : "
								+ resolvedip);
						resolvedip = null;
					}
				} else {
					// Without brackets the address is whatever comes before the sending phrase at
					// the start of the output.
					String key = " に ping を送信しています";
					int index = output.indexOf(key);
					if (index != -1) {
						resolvedip = output.substring(0, index);
						if (!Util.isValidAddressFormat(resolvedip)) {
							printLog("Parse resolved ip is not valid format : "
									+ resolvedip);
							resolvedip = null;
						}
					}
				}
				int index = -1;
				if ((index = output.indexOf("統計")) != -1) {
					String key;
					String stats = output.substring(index);
					if ((index = stats.indexOf(key = "送信")) != -1) {
						// Only one character is taken after each count label, so counts above 9
						// lose their later digits.
						packet_send = stats.substring(index + 5, index + 6);
						if ((index = stats.indexOf(key = "受信")) != -1) {
							packet_received = stats
									.substring(index + 5, index + 6);
							if ((index = stats.indexOf(key = "損失")) != -1) {
								int indexVal = -1, endIndex = -1;
								if ((indexVal = stats.indexOf("(")) != -1
										&& (endIndex = stats.lastIndexOf("%")) != -1) {
									packet_loss = stats.substring(indexVal + 1,
											endIndex).trim();
								}

								if ((index = stats.indexOf("平均")) != -1) {
									rtt_average = stats.substring(index);
									if (rtt_average.indexOf("=") != -1
											&& rtt_average.indexOf("ms") != -1) {
										rtt_average = rtt_average.substring(
												rtt_average.indexOf("=") + 2,
												rtt_average.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'Average' in the ping output:"
											+ stats);
								}
								if ((index = stats.indexOf("最大")) != -1) {
									rtt_maximum = stats.substring(index);
									if (rtt_maximum.indexOf("=") != -1
											&& rtt_maximum.indexOf("ms") != -1) {
										rtt_maximum = rtt_maximum.substring(
												rtt_maximum.indexOf("=") + 2,
												rtt_maximum.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'maximum' in the ping output:"
											+ stats);
								}
								if ((index = stats.indexOf("最小")) != -1) {
									rtt_minimum = stats.substring(index);
									if (rtt_minimum.indexOf("=") != -1
											&& rtt_minimum.indexOf("ms") != -1) {
										rtt_minimum = rtt_minimum.substring(
												rtt_minimum.indexOf("=") + 2,
												rtt_minimum.indexOf("ms"));
									} else {
										printLog("unable to find the words '=' 'ms' in the ping output:"
												+ stats);
									}
								} else {
									printLog("unable to find the word 'minimum' in the ping output:"
											+ stats);
								}
							} else {
								printLog("Unable to find the word 'Lost' in the ping output:"
										+ stats);
							}
						} else {
							printLog("unable to find the word 'Received' in the ping output:"
									+ stats);
						}
					} else {
						printLog("unable to find the word 'Sent' in the ping output:"
								+ stats);
					}

				} else {
					printLog("Error in reading the output:" + output);
				}
			} else if (osname.toLowerCase().startsWith("linux")) {
				if (output.indexOf("統計") != -1) {
					String stats = output.substring(output.indexOf("統計"));
					// The first line carries the resolved IP in parentheses after the host name
					// Pattern for transmitted packets header: 送信パケット数
					// Pattern for received packets header: 受信パケット数
					Pattern ipPattern = Pattern.compile("PING\\s+[^\\s]+\\s*\\(([^)]+)\\)");
					Matcher m = ipPattern.matcher(output);
					if (m.find()) {
						resolvedip = m.group(1).trim();
					}
					
					m = Pattern.compile("送信パケット数\\s*(\\d+)").matcher(stats);
					if (m.find()) {
						packet_send = m.group(1);
					} else {
						printLog("Unable to find 'transmitted' in the line:" + stats);
					}
					
					m = Pattern.compile("受信パケット数\\s*(\\d+)").matcher(stats);
					if (m.find()) {
						packet_received = m.group(1);
					} else {
						printLog("Unable to find 'received' in the line:" + stats);
					}
					
					// Loss keeps decimals, for example "33.3" from "33.3% packet loss".
					m = Pattern.compile("(\\d+(?:\\.\\d+)?)%\\s*packet loss").matcher(stats);
					if(m.find()) {
						packet_loss = m.group(1);
					} else {
						printLog("Unable to find 'packet loss %' in the line:" + stats);
					}
					
					m = Pattern.compile("time\\s+(\\d+)ms").matcher(stats);
					if (m.find()) {
						response_time = Long.parseLong(m.group(1));
					}
					
					// Pattern for rtt min/avg/max/mdev
					m = Pattern.compile("rtt\\s+min/avg/max/mdev\\s*=\\s*([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+)").matcher(stats);
					if (m.find()) {
						rtt_minimum       = m.group(1);
						rtt_average       = m.group(2);
						rtt_maximum       = m.group(3);
						rtt_max_deviation = m.group(4);
					} else {
						printLog("Unable to find 'mdev' in the line:" + stats);
					}
				} else {
					printLog("Exception in reading the japanese output:"
							+ output);
				}
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}

	}

	protected HashMap getPingMetricsForJunit() {

		// A snapshot of the parsed fields for tests; error code and availability are stored as
		// Integer, the rest as the parsed text.
		HashMap map = new HashMap();
		map.put("error_code", errorCode);
		map.put("availability", availability);
		map.put("packet_send", packet_send);
		map.put("packet_received", packet_received);
		map.put("packet_loss", packet_loss);
		map.put("resolvedip", resolvedip);
		map.put("rtt_minimum", rtt_minimum);
		map.put("rtt_maximum", rtt_maximum);
		map.put("rtt_average", rtt_average);
		map.put("rtt_max_deviation", rtt_max_deviation);

		return map;
	}
	
	public int getAvailability() {
		return availability;
	}

	public String getPacketLoss() {
		return packet_loss;
	}
	
	public String getPingOutput(){
	        // Returns the raw output with its line markers, or null before any run.
	        return stdout == null ? null : stdout.toString();
	}
	
	public String getAvgRTT() {
		return rtt_average;
	}
	
	public String getMaxDeviation() {
		return rtt_max_deviation;
	}
	
	private void printLog(String message) {
		// Every message is kept; a timestamp is added only when detailed logging is on, so plain
		// runs still record failures without times.
		if (printLog) {
			dcLogs.append("\n" + new Date(System.currentTimeMillis()) + " : " + message);
		} else {
			dcLogs.append("\n" + message);
		}
	}

	/**
	 * Runs one collection from the command line. With no arguments it uses a built-in probe config
	 * with the script path on; with one argument it loads a properties file as the config and sets
	 * the mode flags from it.
	 */
	public static void main(String[] args) {
		Hashtable config = null;
		PingDataCollector dc = new PingDataCollector();
		try {
			if (args.length == 0) {
				System.setProperty("useJNI", "true");
				ObjectHolder.setProbe(Boolean.TRUE);
				config = new Hashtable();
				config.put("mid", "10000");
				config.put("locid", "1");
				config.put("a", "203.0.113.10");
				config.put("pc", "3");
				config.put("t", "10");
				config.put("pcinterval", "0.2");
				config.put("use_ipv6", Boolean.FALSE);
			} else if (args.length == 1) {
				FileInputStream fi = null;
				try {
					File file = new File(args[0]);
					Properties props = new Properties();
					if (file.exists() && file.length() > 0) {
						config = new Hashtable();
						fi = new FileInputStream(file);
						props.load(fi);
						// The properties file must hold eum.home; without it, trim on null throws
						// and the outer catch logs the exception.
						System.setProperty("eum.home", ((String) props.get("eum.home")).trim());
						boolean useJNI = Boolean.TRUE;
						if (props.containsKey("useJNI")) {
							useJNI = Util.getBooleanValue((String) props.get("useJNI"), useJNI);
						}
						System.setProperty("useJNI", String.valueOf(useJNI));
						if (props.containsKey("site24x7")) {
							ObjectHolder.setSite24x7(Util.getBooleanValue((String) props.get("site24x7"), Boolean.TRUE));
						}
						if(props.containsKey("probe")) {
							ObjectHolder.setProbe(Util.getBooleanValue((String) props.get("probe"), Boolean.TRUE));
						}
						dc.logger.log(Level.INFO, "Props recvd=" + props);
						// Every property, including eum.home and the mode flags, also goes into
						// the config passed to startDatacollection.
						config.putAll(props);
					}
				} finally {
					if (fi != null) {
						fi.close();
					}
				}
			}

			if (config != null) {
				dc.logger.log(Level.INFO, "PingDataCollector : main : DC Output : " + dc.startDatacollection(config));
			} else {
				dc.logger.log(Level.INFO, "PingDataCollector : main : Empty config");
			}
		} catch (Exception e) {
			dc.logger.log(Level.INFO, "PingDataCollector : main : Exception : " + e);
			e.printStackTrace();
		}
	}
}
