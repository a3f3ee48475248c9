/*
 * Runs one DNS monitor poll: settings are read from a config Hashtable into instance fields, the
 * name server is resolved, and the lookup name is queried with dnsjava over UDP, TCP or
 * DNS-over-HTTPS, optionally through a DNSSEC validating resolver. The answer is checked against
 * configured search values and returned as a string map that also carries an XML <DC> element.
 * startDatacollection drives every step, and setConfDetails must run first because the later steps
 * read only the fields it fills. Answer records pass through updateLookUpDetails or
 * updateDNSSECStatus into addSearchRecord or addSearchRecordNew, whose output feeds
 * searchAttrValue or recordsValueCheck. All results build up in instance fields and the logs
 * buffer, so one instance holds one poll's state, and a retry re-enters startDatacollection on
 * that same instance.
 */
package com.calvodex.eum.dns.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.dns.util.Lookup;
import com.calvodex.eum.dns.util.SimpleResolver;
import com.calvodex.eum.dns.util.XbillDohResolver;
import com.calvodex.eum.ping.datacollection.PingDataCollector;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.net.InetAddressUtils;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CAARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Options;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import org.xbill.DNS.dnssec.ValidatingResolver;

/**
 * discover and startDatacollection run the same flow; discover only sets isDiscovery, which adds a
 * discovery attribute to the XML. Collections such as recordsToSearch, searchValues,
 * queriedRecords and failedRecordsList are only ever appended to, so a fresh instance is what
 * gives a poll empty collections.
 */
public class DNSDataCollector implements DiscoveryInterface {

	/**
	 * <p> Contains the RRset for all the ksks with their keyid, ksk algorithm, digest id, digest 
	 */
	public static final String ROOT_KSK =
	      ". IN DS 19036 8 2 49AAC11D7B6F6446702E54A1607371607A1A41855200FD2CE1CDDE32F24E8FB5\n" +
	      ". IN DS 20326 8 2 E06D44B80B8F1D39A95C0B0D7C65D08458E880409BBC683457104237C7F8EC8D\n" +
	      ". IN DS 38696 8 2 683D2D0ACB8C9B712A1948B27F741219298D0A450D612C483AF444A4C0FB2B16";
	
	/**
	 * Module name passed to EUMLog.log when the logs buffer is flushed in the finally block of
	 * startDatacollection, outside the isSite24x7 mode.
	 */
	String mod =  "COMMONDC";
	private String targetAddress;
	/**
	 * Name to be queried, taken from config key "a". It is also used as the message text when
	 * DNSSEC was not performed, and as the FQDN in the MO config block.
	 */
	private String lookupAddress;
	/**
	 * Record type text from "lookupt". startDatacollection parses it into lookType, and
	 * setConfDetails tests the literal "28" to decide whether search addresses are normalised as
	 * IPv6.
	 */
	private String recordType;
	/**
	 * Single-field search used when no search_config JSON is given. The values "-" and "-None-"
	 * mean no search, and startDatacollection then reports searchValue and searchValueStatus as
	 * "-".
	 */
	private String searchField = "-";
	/**
	 * May hold several comma-separated values. setConfDetails splits them into searchValues, and
	 * searchAttrValue requires every one of them to be present.
	 */
	private String searchValue = "-";
	/**
	 * Reset to "Failed" at the start of each poll. It becomes "Success" only when the search check
	 * passes, and "-" when no search is configured or the value is blank.
	 */
	private String searchValueStatus;
	private String availRecords;
	/**
	 * When set while no search field is configured, setConfDetails turns it into an "Address"
	 * search for this value.
	 */
	private String hostIp = "";
	private String locationId;
	/**
	 * Message key derived from errorCode through Util.getApmErrKey. It is written as
	 * script_message only outside the isSite24x7 mode.
	 */
	private String errmsg = "";
	/**
	 * Stays "-" unless availability is 1. In that case it holds the measured milliseconds, less
	 * any search-path setup time, folded into one timeout period.
	 */
	private String responseTimeStr =  "-";
	/**
	 * Filled by searchAttrValue with every value found for the search field, joined by ", ". It is
	 * cleared when a private-IP restriction aborts the poll.
	 */
	private String resolvedIp =  "";
	/**
	 * Name server addresses left by resolveTargetNameServer. getResponseInXml reuses them for the
	 * MO config block, and re-resolves only when this is null.
	 */
	private InetAddress targetAddressResolvedIps[];
	private String monitorId;
	/**
	 * Query start and end in epoch milliseconds. A start of 0 tells the UnknownHostException
	 * handler that the failure came before the query began.
	 */
	private long tempStartTime;
	private long tempEndTime;
	private long searchTime;
	/**
	 * Taken from "t", with a default of 30. It is compared as timeOut*1000 against elapsed
	 * milliseconds, so it is in seconds.
	 */
	private int timeOut;
	/**
	 * 1 when the lookup, or the DNSSEC check, produced a usable answer; 0 otherwise. The string
	 * map reports it inverted as script_availability.
	 */
	private int availability=0;
	private int portNumber;
	/**
	 * Set to 200 only when updateLookUpDetails sees a successful lookup result.
	 */
	private int responsecode =  0;
	/**
	 * Starts as the generic exception code. It is set to 0 on success and replaced by a specific
	 * code for each failure path.
	 */
	private int errorCode = Constants.DC_GENERIC_EXCEPTION;
	/**
	 * A positive value from "cnameIterationValue" replaces the default of 6 maximum Lookup
	 * iterations. The default -1 keeps 6.
	 */
	private int cnameLoopLimit = -1;
	/**
	 * Written as ipcheck. It is set true when a search was run against the records and did not
	 * pass.
	 */
	private boolean ipCheckStatus = false;
	private boolean recordStatus = false;
	/**
	 * Guards the single retry in updateLookUpDetails. While it is true, startDatacollection skips
	 * setConfDetails, so searchValues and recordsToSearch are not appended a second time.
	 */
	private boolean recheck = false;
	/**
	 * Copy of ObjectHolder.isSite24x7() taken at the start of each poll. When it is false, the XML
	 * also carries the script_* and search attributes.
	 */
	private boolean site24x7 = Boolean.FALSE;
	/**
	 * Recreated on every startDatacollection call. On a retry, the inner call replaces it, and the
	 * outer call then keeps writing into the replacement.
	 */
	private HashMap<String, String> dnsOutputMap;
	/**
	 * Config of the current poll, kept so the retry can call startDatacollection again and
	 * getReponseInMap can echo the "protocol" key.
	 */
	private Hashtable cachedDnsConfig;
	/**
	 * Collection time from "ct", or the current time in milliseconds when the key is absent. It is
	 * echoed as the ct attribute.
	 */
	private String collectionTime = "";
	private boolean isDiscovery = false;
	/**
	 * Every setLogger message is collected here and written out once, in the finally block of
	 * startDatacollection.
	 */
	private StringBuilder logs = new StringBuilder();
	/**
	 * Milliseconds spent building the search path in doLookup. It is subtracted from the measured
	 * response time so that resolver setup is not counted.
	 */
	private long timeTosetSearchPath = 0;
	
	/**
	 * Shared by all instances; it receives the flushed logs buffer and the final output map.
	 */
	private static Logger logger= Logger.getLogger("DNS");
	/**
	 * From "use_ipv6". It makes resolveTargetNameServer and checkRecordSynchronization pick IPv6
	 * addresses.
	 */
	private boolean useIPv6 = false;
	/**
	 * Maps a search field name such as "Address" or "Target" to the distinct values taken from the
	 * answer records. addSearchRecord fills it, and searchAttrValue reads it.
	 */
	private Hashtable <String, ArrayList <String>> searchRecords = new Hashtable <> ();
	/**
	 * Trimmed single-field search values. For record type "28" with field "Address", they are
	 * normalised through Inet6Address so they compare equal with answer addresses.
	 */
	private ArrayList <String> searchValues = new ArrayList <> ();
	/**
	 * From "moConfig"; when true, getResponseInXml appends an UPDATE-MO-CONFIG block with the
	 * FQDN, server name and server addresses.
	 */
	private boolean isMOConfigNeeded = false;
	private boolean isDailyData = false;
	/**
	 * From "dnssec"; it switches startDatacollection from getRecords to isDNSSecured followed by
	 * updateDNSSECStatus.
	 */
	private boolean isDNSSECEnabled = false;   
	/**
	 * Holds the AD flag of the validated response.
	 */
	boolean dnssecStatus = false;
	/**
	 * Text taken from a root TXT record in the additional section. updateDNSSECStatus parses it
	 * for a failure type, a qname and a message.
	 */
	String dnssecReason = "";
	/**
	 * Starts as "NA", is set to "NOERROR" just before validation, then becomes the name of the
	 * response rcode. It goes back to "NA" if both query attempts fail.
	 */
	String dnssecRCode = "NA";
	/**
	 * True only on a probe with log=1. It timestamps each log line and turns on the verbose
	 * dnsjava Options for the plain lookup.
	 */
	private boolean printlogs = false;
	/**
	 * The "-" defaults of dnssecErrorMsg and qname mean "omit the attribute"; getResponseInXml
	 * adds failedMessage and qname only when they differ from "-".
	 */
	private String dnssecErrorMsg="-";
	private String qname = "-";
	private boolean dnssecTrouble = false;
	
	/**
	 * Answer records of the last query, whether from the DNSSEC path or the plain path. The record
	 * search, tools output and sync check all read them.
	 */
	private Record []records=null;
	
	public static final int EDNS_PAYLOADSIZE_4096 = 4096;

	/*To Handle Multiple Search Fields */
	private boolean isNew = Boolean.FALSE;
	/**
	 * Each map is one entry of the search_config JSON array, keyed by record fields such as addr,
	 * target, ttl and ttlo. A non-empty list is what makes recordsValueCheck run.
	 */
	private ArrayList<HashMap<String, String>> recordsToSearch = new ArrayList<>(); //Input - (for Search JSON - List)
	/**
	 * One map per answer record, built by addSearchRecordNew. Each always has rName, dClass and
	 * rType, plus the fields for its type.
	 */
	private ArrayList<HashMap<String, String>> queriedRecords = new ArrayList<>(); //Output - Records from Lookup (for Search JSON - List)
	/**
	 * One map per failed search entry, holding an "err" code and detail keys. getResponseInXml
	 * flattens these maps into e, fn, fv and fc attributes.
	 */
	private ArrayList<HashMap<String, String>> failedRecordsList = new ArrayList<>(); 
	/**
	 * Record data strings, prefixed with the TTL when the answer is authoritative. A sorted set
	 * keeps the md5 of its toString independent of answer order.
	 */
	private SortedSet<String> recordRData = new TreeSet<String>();
	/**
	 * AA flag of the answer. It decides whether TTLs enter recordRData and whether TTL search
	 * conditions are checked at all.
	 */
	private boolean isAuthoritative = Boolean.FALSE;
	/**
	 * RA flag read from the head resolver in queryDNSSEC. On a chain-of-trust failure it chooses
	 * between the no-chain-of-trust code and the recursion-not-available code.
	 */
	private boolean isRecursionAvailable = Boolean.FALSE;
	/**
	 * JSON detail for each failed search comparison, created on the first failure and written as
	 * failedRec.
	 */
	private JSONArray failedRecordsArr = null ;
	/**
	 * Dig-style text of the query from Lookup.getDigOp. It is sent as qop only under the
	 * conditions tested in getResponseInXml.
	 */
	private String queryOutput = null;
	/**
	 * In tools mode it holds every answer record joined with "_sep_". It is sent Base64-encoded as
	 * dnsrecords.
	 */
	private HashMap dcDetailsMap = new HashMap();
	private boolean isTools = Boolean.FALSE;
	/**
	 * "T" selects TCP on both the plain and the validating resolver, and "U" leaves UDP. It comes
	 * from "protocol" being 1 or not.
	 */
	private String protocol = "U"; //default
	/**
	 * Numeric query type used by every lookup, including the secondary-server lookups in
	 * checkRecordSynchronization.
	 */
	private int lookType = 0;
	/**
	 * md5 of recordRData, computed while building the XML. It is compared with xmd5String to
	 * decide whether to send qop.
	 */
	private String md5String;
	/**
	 * From "md". Only when it is true are xmd5String read and the md5 attribute emitted.
	 */
	private Boolean ismd5ContentConfigured = Boolean.FALSE;
	private Boolean isPollNow = Boolean.FALSE; 
	/**
	 * Previously reported md5 from "xmd5". When the new md5 differs from it, qop is included even
	 * when the poll succeeded.
	 */
	private String xmd5String;
	/**
	 * Secondary servers parsed from the "sync_servers" JSON array. They are queried only after a
	 * successful primary lookup.
	 */
	private Object[] syncToBeCheckServers;
	/**
	 * Null when every secondary matched or no check ran. Otherwise it holds nonSyncServers,
	 * nonSyncRecords and syncRcaReport strings for the XML.
	 */
	private HashMap<String, String> syncCheckFailureReport;
	/**
	 * Caps how many primary records are listed as not synchronised; from "noSynRtnLmt", with a
	 * default of 10.
	 */
	private int nonSyncRecordReturnLimit = 10;
	private int currentStatus = 1;
	/**
	 * From "locStatus", falling back to currentStatus. Only a value of 1 lets the Base64 sync_qop
	 * report into the XML.
	 */
	private int locCurrentStatus = 1;
	/**
	 * From "restrictPrivateIP", defaulting to true. When true, private addresses are dropped from
	 * the name server and secondary server candidates.
	 */
	private Boolean restrictPrivateIP = Boolean.TRUE;
	private boolean isDoh = false;

	@SuppressWarnings( "unchecked" )
	@Override
	public HashMap discover(Hashtable config) {
		// Marks the poll as a discovery run so the XML carries discovery="true"; the collection
		// itself is unchanged.
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Delegates to PingDataCollector.discover with the same config and returns its map as is.
	 */
	@SuppressWarnings("unused")
	private HashMap checkAvailability(Hashtable config){
		// logic to check availability
		return new PingDataCollector().discover(config);
	}
	
	/**
	 * Runs one full poll and returns dnsOutputMap, with the XML under "xmlResponse". Errors at
	 * each step are turned into availability and errorCode values rather than thrown. The logs
	 * buffer is always flushed in the finally block. updateLookUpDetails may call this method
	 * again once for a retry, on the same instance.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public HashMap startDatacollection( Hashtable dnsConfig) {
		
		HashMap responseMap;
		try {
			// Per-poll values are reset here because the retry re-enters on the same instance and
			// must not carry over the first attempt's times or status.
			searchValueStatus="Failed";
			availRecords="";
			tempStartTime = 0l;
			tempEndTime = 0l;
			searchTime = 0l;
			try{
				site24x7 = ObjectHolder.isSite24x7();
				// Verbose logging needs both a probe agent and log=1; a non-numeric "log" value
				// counts as 0.
				int logging = Util.parseInt(Util.getProperty( dnsConfig, "log", "0"),0);
				if (ObjectHolder.isProbe() && logging == 1) {
					printlogs = true;
					setLogger(Level.INFO, "DNS Monitor Config : "+dnsConfig);
				}
				collectionTime = Util.getProperty(dnsConfig, "ct", ""+System.currentTimeMillis());
				// A new map is created before the empty-config check so that even an immediate
				// return has somewhere to put xmlResponse.
				dnsOutputMap = new HashMap<String, String>(); 
				// A null or empty config returns at once, with the default field values rendered
				// into the XML.
				if (dnsConfig == null || dnsConfig.isEmpty()) {
					return getReponseInMap();
				}
				// On the retry the fields from the first pass are reused as they are.
				if (!recheck){
					setConfDetails(dnsConfig);
				}
				// Derives lookType: a numeric string is used directly ("28" gives 28); "-None-",
				// "-" or "" mean ANY; any other text goes through Type.value, so "MX" gives 15.
				// Type.value returns -1 for an unknown name, which the check below turns into A.
				// An exception from Type.value also falls back to A.
				recordType = Util.trim(recordType);
				try {
					lookType =Integer.parseInt(""+recordType);
				} catch (Exception e) {
					if(recordType.equals("-None-") || recordType.equals("-") || recordType.equals("")){
						lookType = Type.ANY;
					} else{
						try {
							lookType = Type.value(recordType);
						} catch (Exception e2) {
							lookType = Type.A ;
						}
					}
				}
				if(lookType == -1){
					lookType = Type.A ;
				}
				String targetIP = "";
				try {
				    // For DNS-over-HTTPS the name server is still resolved, to fill
				    // targetAddressResolvedIps and to apply the private-IP filter, but the https
				    // URL itself is handed to the resolver.
				    if(isDoh) {
				    	resolveTargetNameServer(); //To get Addr for ResolvedIP
				    	targetIP = targetAddress;
				    } else {
				    	// For plain DNS the resolver gets the chosen IP address string. A null
				    	// here is passed on as the target.
				    	targetIP = resolveTargetNameServer(); // Resolved address of the name server
				    }
				    // Timing starts only after name server resolution. This is also why the
				    // UnknownHostException handler can tell the two failure points apart.
				    tempStartTime = System.currentTimeMillis();
						// With DNSSEC, dnssecRCode is primed to "NOERROR" first. If isDNSSecured
						// fails before any query, updateDNSSECStatus therefore sees a NOERROR that
						// was not validated and reports DNSSEC as not performed.
						if(isDNSSECEnabled){
							dnssecRCode = "NOERROR";
							dnssecStatus = isDNSSecured(lookupAddress, targetIP, lookType);
						    updateDNSSECStatus(); //Update for error_code, reason from DNSSEC lookup result.
						} else{
							// dnsjava Options are process-wide, so these verbose flags are set
							// only for this lookup and cleared right after it.
							if (printlogs) {
								Options.set("bindttl");
								Options.set("multiline");
								Options.set("verbose");
								Options.set("verbosemsg");
								Options.set("verbosecompression");
								Options.set("verbosesec");
								Options.set("verbosecache");
							}
							records = getRecords(targetIP, lookupAddress, lookType, timeOut);
							if (printlogs && Options.check("verbose")) {
								Options.clear();
							}
						}
					tempEndTime = System.currentTimeMillis();
				    // The DNSSEC values are put in even for a plain lookup, where they keep their
				    // defaults: false, "NA" and "".
				    dnsOutputMap.put("dnssec",String.valueOf(dnssecStatus));
					dnsOutputMap.put("dnssecRcode",dnssecRCode);
					dnsOutputMap.put("dnssecReason",dnssecReason);
				}catch (UnknownHostException e) {
					e.printStackTrace();
					setLogger(Level.INFO, "Exception in DNS DataCollection(getTargetIP) : " + e);
					setLogger(Level.INFO, Util.getStackTrace(e));
					availability = 0;
					// A start time still at 0 means resolving the name server failed; any later
					// UnknownHostException is reported as an unknown lookup host.
					if (tempStartTime == 0l) {
						errorCode = Constants.DC_DNS_NAMESERVER_HOST_UNAVAILABLE;
					} else {
						errorCode = Constants.DC_UNKOWNHOST_ERR;
					}
					errmsg = Util.getApmErrKey(errorCode);
				} catch (UnsupportedOperationException e) {
					availability = 0;
					if (e.getMessage() != null && e.getMessage().startsWith("Private IP Monitoring restricted")) {
						errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
					}else {
						errorCode = Constants.DC_EXCEPTION_ERR;
						AppLogEvents.addEvent("UncaughtEx", "Exception Occured other than Private IP case: caused by dnsid " + monitorId + " monitor type DNSerror"+e.getMessage());
					}
					resolvedIp = "";
					logs.append("\n" + new Date(System.currentTimeMillis()) + " :Returned back in UnsupportedOperationException Block : "+ e.getMessage() );
				} catch (Exception e) {
					e.printStackTrace();
					setLogger(Level.INFO, "Exception in DNS DataCollection(getTargetIP) : " + e);
					setLogger(Level.INFO, Util.getStackTrace(e));
					availability = 0;
					errorCode = Constants.DC_EXCEPTION_ERR;
					errmsg = Util.getApmErrKey(errorCode);
				}

				// Logs the effective query settings, including the parsed lookType, after all
				// fallbacks.
				setLogger(Level.INFO, " DNS DC : LookUpType="+lookType+", TargetAddress="+targetAddress+", TargetIP="+targetIP+", LookupAddress="+lookupAddress+", Timeout="+timeOut+", isDNSSECEnabled="+isDNSSECEnabled);
				// Records are present only if a lookup finished without an exception. An empty
				// array still counts as found, with a count of 0.
				if (records != null) {
					recordStatus = true;
					if(isTools) {
						dcDetailsMap.put("records", StringUtils.join(records, "_sep_"));
					}
					// The search runs when a JSON search list or a single search field is
					// configured. For DNSSEC monitors it also needs a validated answer with
					// NOERROR.
					if ((!recordsToSearch.isEmpty() || (!searchField.equals("-None-") && !searchField.equals("-")))&& 
								(!isDNSSECEnabled || (isDNSSECEnabled && dnssecStatus && dnssecRCode.equals("NOERROR")))) { //SearchValue Compare for DNSSEC monitor, similar to A,aaaa type monitor
								// The JSON list uses recordsValueCheck, which needs
								// queriedRecords; the single field uses searchAttrValue, which
								// needs searchRecords. Which map was filled depends on the same
								// isNew flag.
								if ((isNew && recordsValueCheck(lookType)) || !isNew && searchAttrValue()) {
										searchValueStatus = "Success";
								} else {
										ipCheckStatus = Boolean.TRUE;
								}
					}
					// Localised summary built from the record count and the lookup name.
					availRecords = FormatUtil.getString("eum.dns.records", new String[]{records.length + "", lookupAddress});
				} 
				// Response time excludes search-path setup. Any value above one timeout is folded
				// back into a single period: with a 3 s timeout and 7400 ms measured, 7400 -
				// (7400/3000)*3000 gives 1400.
				if(availability == 1){
					responseTimeStr =  String.valueOf(tempEndTime - tempStartTime - timeTosetSearchPath);
					int responseTimeInt = Integer.parseInt(responseTimeStr);
					// Keep the response time within a single timeout period
					if(responseTimeInt > timeOut*1000){
						responseTimeInt = responseTimeInt - (responseTimeInt/(timeOut*1000)) * (timeOut*1000);
						responseTimeStr = Integer.toString(responseTimeInt);
					}
					// Secondary servers are compared only after a successful primary poll that
					// returned records.
					if(records!=null && syncToBeCheckServers!=null && syncToBeCheckServers.length>0) {
						syncCheckFailureReport = checkRecordSynchronization(records, syncToBeCheckServers);
					}
				}
				dnsOutputMap.put("script_responsetime",  responseTimeStr);

				// No search configured: the search outputs become "-" placeholders.
				if (searchField.equals("-None-") || searchField.equals("-")) {
					searchValue = "-";
					searchValueStatus="-";
					dnsOutputMap.put("searchTime",  "-");
				}
				// A search value of "null" or a blank one is shown as "Not Specified" and its
				// status as "-".
				if (searchValue.equals("null") || searchValue.trim().equals("")) {
					searchValue = "Not Specified";
					searchValueStatus="-";
					dnsOutputMap.put("searchTime",  "-");
				}
			}
			catch (Exception exc) {
				// Any exception that escaped the inner handlers marks the monitor as down in the
				// map and keeps its message. The XML still uses availability and errorCode as they
				// were left.
				setLogger(Level.INFO, "Exception in DNS DataCollection : " + exc);
				setLogger(Level.INFO, Util.getStackTrace(exc));
				dnsOutputMap.put("script_availability", "1");
				dnsOutputMap.put("script_message", exc.getMessage());
			}
			// searchTime runs from the query start to this point, so search matching is included.
			// It uses searchField and searchValue as normalised above.
			if (!searchField.equals("-None-") && !searchField.equals("-") && !searchValue.equals("null") && !searchValue.trim().equals("")) {
				tempEndTime = System.currentTimeMillis();
				searchTime= tempEndTime-tempStartTime;
				dnsOutputMap.put("searchTime",  String.valueOf(searchTime));
			}
			// Availability is inverted for the map: 1 becomes "0" and 0 becomes "1".
			dnsOutputMap.put("script_availability", ""+(availability == 1 ? 0 : 1));
			dnsOutputMap.put("script_responsetime", responseTimeStr);
			dnsOutputMap.put("recordType",recordType);
			dnsOutputMap.put("recordStatus",String.valueOf(recordStatus));
			dnsOutputMap.put("searchField",searchField);
			dnsOutputMap.put("searchValue",searchValue);
			dnsOutputMap.put("searchValueStatus",searchValueStatus);
			dnsOutputMap.put("availRecords",availRecords);
			// In the isSite24x7 mode, a failure with one of the listed error codes while the
			// network checker reports no network is re-labelled as a network error. For codes
			// outside the list, a failing checkLocalService on the name server triggers
			// notifyNetworkUp.
			if (ObjectHolder.isSite24x7()) {
				if(availability == 0 && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
						&& !NetworkSanityChecker.getInstance().isNetworkAvailable()){
					errorCode = Constants.DC_S247_NETWORK_ERROR;
				}else if(!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().checkLocalService(targetAddress)){
					NetworkSanityChecker.getInstance().notifyNetworkUp();
				}
			}
			// The XML is built from the final field values, so it must come after every errorCode
			// adjustment above.
			responseMap = getReponseInMap();
		} finally {
			// The log text is written once per call. A retry therefore flushes twice, and the
			// outer flush repeats the inner call's lines because the buffer is never cleared.
			if (ObjectHolder.isSite24x7()) {
				logger.log(Level.SEVERE, monitorId + " : " + logs.toString());
			} else {
				EUMLog.log(mod, monitorId + " : " + logs.toString());
			}
		}
		logger.log(Level.INFO,monitorId +"FINAL DNS OUTPUT:: " +responseMap);
		return responseMap;
	}

	/*For DNSSEC Validation check*/
	private boolean isDNSSecured(String lookupAddress,String targetIP, int recordType){
		// Builds a validating resolver over a head resolver and returns the AD flag of the answer.
		// An exception anywhere here returns false, which leaves dnssecRCode as set by the caller
		// or by queryDNSSEC.
		try {
			// Concatenating with the root makes the name absolute, which the validating Lookup
			// expects.
			Name fqLookupAddress = Name.concatenate(Name.fromString(lookupAddress),Name.root);
			
			// The head resolver does the network exchange, using DNS-over-HTTPS or SimpleResolver
			// to match the plain path, and ValidatingResolver checks signatures on top of it.
			Resolver headResolver = null;
			if(isDoh) {
				headResolver = new XbillDohResolver(targetIP);
				((XbillDohResolver)headResolver).readDNSMessage(true);
			} else {
				headResolver = new SimpleResolver(targetIP);
				((SimpleResolver)headResolver).readDNSMessage(true);
			}
			// The timeout is set on both resolvers, since the validator makes its own queries
			// through the head resolver.
			headResolver.setTimeout(timeOut);

			ValidatingResolver vr = new ValidatingResolver(headResolver);
			vr.setPort(portNumber);
			vr.setTimeout(timeOut);
			// TCP is applied to the validator when protocol is "T", the same as for the plain
			// lookup.
			vr.setTCP(protocol.equals("T")); 
			
			// The DS lines in ROOT_KSK are loaded as trust anchors; every validation chain has to
			// end at one of them.
			vr.loadTrustAnchors(new ByteArrayInputStream(ROOT_KSK.getBytes("ASCII")));
			return queryDNSSEC(headResolver, vr, fqLookupAddress.toString(), recordType, true);
		}catch (Exception e) {
			// The caller sees false here, so unless queryDNSSEC already changed the rcode, the
			// result is reported as not performed.
			setLogger(Level.INFO, "Exception in DNS DataCollection(getTargetIP) : " + e);
			e.printStackTrace();
			return false;
		}
	}
	/*Querying a particular lookupaddress to validate DNSSEC*/

	private boolean queryDNSSEC(Resolver sr, Resolver vr ,String name,int recordType, boolean retry){
		// Runs the validated lookup and returns its AD flag. It also records RA, AA, the rcode,
		// the reason text and the dig output as side effects on the fields.
		boolean adFlag=false;
		try {
			// No cache, so each poll sends fresh queries instead of reusing an earlier validated
			// answer.
			Lookup lookup = new Lookup(Name.fromConstantString(name), recordType);
			lookup.setResolver(vr);
			lookup.setCache(null);
			// The default cap of 6 iterations follows CNAME chains; a positive cnameLoopLimit
			// overrides it.
			lookup.setmaxIterations(6);
			if (cnameLoopLimit > 0) {
				lookup.setmaxIterations(cnameLoopLimit);
			}
			// The shared records field is overwritten even when validation fails, so
			// updateDNSSECStatus sees what the lookup returned.
			records = lookup.run();
			Message response = lookup.getResponseMessage();
			adFlag = response.getHeader().getFlag(Flags.AD);
			// RA is fetched through a separate query for the same name and type on the head
			// resolver, since the validator's own response is what the AD flag is read from.
			if(sr instanceof SimpleResolver)
			isRecursionAvailable = ((SimpleResolver)sr).getFlagFromAnswer(name, recordType, Flags.RA);
			else if(sr instanceof XbillDohResolver)
				isRecursionAvailable = ((XbillDohResolver)sr).getFlagFromAnswer(name, recordType, Flags.RA);
			isAuthoritative = lookup.getFlagFromAnswer(name, recordType, Flags.AA);
			dnssecRCode = Rcode.string(response.getRcode());
			// The reason text is read from a TXT record at the root name with class 65280 in the
			// additional section; its first string is kept.
			for ( RRset set : response.getSectionRRsets( Section.ADDITIONAL ) ){
				if ( (set.getName().equals( Name.root) && (set.getType() == Type.TXT) && (set.getDClass() == 65280))) {
					dnssecReason = String.valueOf(((TXTRecord) set.first()).getStrings().get(0));
				}
			}
			// The dig-style output is kept for qop, the same as on the plain path.
			queryOutput = lookup.getDigOp();
			sr = null;
			logger.log(Level.INFO," DNS DC : DNSSEC :: dns queried for"+name+", AD-Flag: "+adFlag+", RCODE "+dnssecRCode+", Reason:"+dnssecReason);
		}catch (Exception e) {
			// The first failure retries once with retry=false, and that result is returned. Only a
			// second failure sets rcode "NA" and the exception error.
			logger.log(Level.INFO," DNS DC : DNSSEC :: Exception in queryDNSSEC "+e.getStackTrace());
			e.printStackTrace();
			if(retry)
				return queryDNSSEC(sr, vr, name, recordType, false);
			dnssecRCode = "NA";
			availability = 0;
			errorCode = Constants.DC_EXCEPTION_ERR;
			errmsg = Util.getApmErrKey(errorCode);
		}
		return adFlag;
	}
	
	/**
	 * Turns the DNSSEC result into availability and errorCode. Three cases are handled: not
	 * validated with NOERROR, not validated with SERVFAIL, and validated with NOERROR. Any other
	 * combination, such as "NA" after a failed query, keeps the values set earlier.
	 */
	private void updateDNSSECStatus(){
		// Validation did not succeed but the server answered: the monitor stays up, and the lookup
		// name becomes the failure message.
		if(!dnssecStatus && "NOERROR".equals(dnssecRCode)){
			availability = 1; errorCode=Constants.DC_DNS_DNSSEC_NOT_PERFORMED;  errmsg = Util.getApmErrKey(errorCode);dnssecTrouble = true;dnssecErrorMsg=lookupAddress;
		}else if(!dnssecStatus && "SERVFAIL".equals(dnssecRCode) ){
			// SERVFAIL from validation keeps the monitor up but flags dnssecTrouble. The reason
			// text then picks the specific code.
			availability = 1;dnssecTrouble = true;
			if(dnssecReason.contains("Could not establish a chain of trust to keys")){
				// The qname is the text between the first '[' and ']'. The message starts 8
				// characters after "Reason:", which skips the label and one space: "...
				// [example.com.] ... Reason: no DS" gives "example.com." and "no DS".
				qname = dnssecReason.substring(dnssecReason.indexOf('[')+1,dnssecReason.indexOf(']'));
				dnssecErrorMsg=dnssecReason.substring(dnssecReason.indexOf("Reason:")+8);
				// Without recursion on the server, a broken chain is reported as recursion not
				// available instead of as a DNSSEC failure.
				if(isRecursionAvailable)
				errorCode=Constants.DC_DNS_DNSSEC_FAILED_NO_CHAIN_OF_TRUST;
				else
					errorCode=Constants.DC_DNS_RECURSION_NOT_AVAILABLE;
			}else if(dnssecReason.contains("NODATA response failed to prove NODATA")){
				errorCode=Constants.DC_DNS_DNSSEC_NODATA_FAILED;
			}else if(dnssecReason.contains("Could not establish validation of INSECURE status")){
				errorCode=Constants.DC_DNS_DNSSEC_INSECURE;
				dnssecErrorMsg=dnssecReason.substring(dnssecReason.indexOf("Reason:")+8);
			}else{
				// An unrecognised SERVFAIL reason is reported whole as the failure message.
				errorCode=Constants.DC_DNS_DNSSEC_FAILED; 
				dnssecErrorMsg=dnssecReason;
			}
			errmsg = Util.getApmErrKey(errorCode);
		}else if(dnssecStatus && "NOERROR".equals(dnssecRCode) ){
			/*Successful Values of Querying lookupaddress will be stored in HashTable, searchRecords, if SearchFields available for task validation*/
			for (Record rec : records != null ? records : new Record[0]) {
				if(isNew){
					addSearchRecordNew(rec);
				}else{
					addSearchRecord(rec);
				}
			}
			setLogger(Level.INFO, "SearchField" + searchField+  ", SearchValue" + searchValue +", SearchRecords "+ searchRecords);
			availability = 1;
			errorCode = 0;
		}
	}
	
	/**
	 * Copies every monitor setting from the config into fields and prepares the search inputs. A
	 * non-numeric "t", "port" or "protocol" makes Integer.parseInt throw, which reaches the outer
	 * catch in startDatacollection.
	 */
	private void setConfDetails(Hashtable dnsConfig){
		cachedDnsConfig = dnsConfig;
		monitorId = Util.getProperty( dnsConfig, "mid", "0");
		locationId = Util.getProperty( dnsConfig, "locid", "0");
		// A missing "a" leaves lookupAddress null, which later fails inside the lookup and is
		// reported through the exception handlers.
		lookupAddress = (String) dnsConfig.get("a");
		targetAddress = (String) dnsConfig.get("server");
		if(Util.isEmpty(targetAddress) ? false : targetAddress.trim().startsWith("https://")) {
			isDoh = true;
		}
		hostIp = Util.getProperty( dnsConfig, "hostip", null);
		// The port applies to the plain resolver only on a probe or in the isSite24x7 mode; the
		// validating resolver always gets it.
		timeOut = Integer.parseInt( Util.getProperty( dnsConfig, "t", "30"));
		portNumber = Integer.parseInt( Util.getProperty( dnsConfig, "port", "53"));
		// The default "255" goes through the numeric branch of the lookType parse in
		// startDatacollection.
		recordType =Util.getProperty( dnsConfig, "lookupt", "255");
		searchField  = Util.getProperty( dnsConfig, "Search_Field", "-");
		searchValue  = Util.getProperty( dnsConfig, "Search_Value", "-");
		isMOConfigNeeded = Boolean.valueOf(Util.getProperty(dnsConfig, "moConfig", String.valueOf(Boolean.FALSE)));
		isDailyData = Util.getBooleanValue(Util.getProperty(dnsConfig, "dailyData", null), Boolean.FALSE);
		isDNSSECEnabled = Boolean.valueOf(Util.getProperty(dnsConfig, "dnssec", String.valueOf(Boolean.FALSE)));
		useIPv6 = Boolean.valueOf(Util.getProperty(dnsConfig,"use_ipv6", String.valueOf(Boolean.FALSE)));
		// A value that cannot be parsed falls back to -1, which keeps the default iteration cap.
		cnameLoopLimit = Util.parseInt(Util.getProperty(dnsConfig, "cnameIterationValue", "-1"), -1);
		isPollNow = Util.getBooleanValue(Util.getProperty(dnsConfig, "pollNow",null),Boolean.FALSE);
		ismd5ContentConfigured = Util.getBooleanValue(Util.getProperty(dnsConfig, "md",null),Boolean.FALSE);
		restrictPrivateIP = Util.getBooleanValue(String.valueOf(dnsConfig.get("restrictPrivateIP")),Boolean.TRUE);
		// The expected md5 is read only when md content is configured, so xmd5String stays null
		// otherwise and no md5 comparison can trigger qop.
		if(ismd5ContentConfigured) {
			xmd5String = Util.getProperty(dnsConfig, "xmd5","");	
		}
		// A search_config JSON array selects the multi-entry search (isNew). Without one, the
		// single Search_Field and Search_Value pair is used.
		String strSearchJSON = Util.getProperty(dnsConfig, "search_config",null);
		if(strSearchJSON != null && !strSearchJSON.isEmpty()){
			try {
				JSONArray searchRecords = JSONArray.fromObject(strSearchJSON);
				for(int index = 0; index < searchRecords.size(); index++){
					JSONObject searchJSON = searchRecords.optJSONObject(index);
					if(searchJSON != null && !searchJSON.isEmpty()){
						HashMap<String,String> recordMap = new HashMap<>();
						// For type "28" only addr and ttl/ttlo are kept. addr is normalised with
						// Inet6Address so that "2001:0db8:0:0:0:0:0:1" becomes
						// "2001:db8:0:0:0:0:0:1", the same form getHostAddress gives for answer
						// records. A ttl without ttlo throws JSONException, which ends the parsing
						// of the remaining entries.
						if(recordType.equals("28") && !searchJSON.optString("addr").isEmpty()){
							try {
								recordMap.put("addr",Inet6Address.getByName(searchJSON.getString("addr").trim()).getHostAddress());
							} catch (Exception e) {
								recordMap.put("addr",searchJSON.getString("addr"));
							}
							if(searchJSON.containsKey("ttl")){
								recordMap.put("ttl",searchJSON.getString("ttl"));
								recordMap.put("ttlo",searchJSON.getString("ttlo"));
							}
						}else{
							// For other types every key of the entry is copied as a string,
							// including any ttlo comparison operator.
							Iterator<String> keysIter = searchJSON.keys();
							while(keysIter.hasNext()){
								String key = keysIter.next();
								recordMap.put(key,searchJSON.getString(key));
							}
						}
						recordsToSearch.add(recordMap);
					}
				}
			} catch (JSONException e) {
				setLogger(Level.INFO, monitorId + " : Exception while fetching search fields : "+e);
			}
			// isNew is set even when parsing failed part-way; the entries read before the error
			// stay in recordsToSearch.
			isNew = Boolean.TRUE;
		}else{
			// The hostIp fallback applies only to the single-field search and only when no field
			// was chosen.
			if((hostIp != null && hostIp.length() != 0) && (searchField.equals("-") || searchField.equals("-None-"))){
   			 searchField = "Address";
   			 searchValue = hostIp;
   		 }
		// Values are split on commas and trimmed, so "a, b" gives "a" and "b", and each must later
		// be found in the answer.
		if(!(searchValue.equals("-")) && searchValue.length() != 0) {
			String[] searchVal =searchValue.split(",");
			for (int i = 0; i < searchVal.length; i++) {
				if(recordType.equals("28") && searchField.equals("Address")){
					try {
						searchValues.add(Inet6Address.getByName(searchVal[i].trim()).getHostAddress());
					} catch (Exception e) {
						searchValues.add(searchVal[i].trim());
					}
				}else{
					searchValues.add(searchVal[i].trim());
				}
			}
		}
		}
		// Tools mode adds the raw records to the XML and always sends the dig output.
		isTools = Util.getBooleanValue(Util.getProperty(dnsConfig, "tools",null),Boolean.FALSE);
		if(Integer.parseInt( Util.getProperty( dnsConfig, "protocol", "0")) == 1) {
			protocol = "T";
		}
		else {
			protocol = "U";
		}
		// A malformed sync_servers value is logged and skips the sync check; it does not fail the
		// poll.
		try {
			String tempStr = Util.getProperty( dnsConfig, "sync_servers", null);
			if (tempStr != null) {
				syncToBeCheckServers=JSONArray.fromObject(tempStr).toArray();
			}
		}catch (Exception e) {
			setLogger(Level.SEVERE, "Unable to parse sync servers configuration. " + e);
		}
		// Both status fields fall back to their current values when the key is missing or not
		// numeric.
		nonSyncRecordReturnLimit = Util.parseInt(Util.getProperty( dnsConfig, "noSynRtnLmt", String.valueOf(nonSyncRecordReturnLimit)),nonSyncRecordReturnLimit);
		currentStatus = Util.parseInt(Util.getProperty( dnsConfig, "currentstatus", String.valueOf(currentStatus)),currentStatus);
		locCurrentStatus = Util.parseInt(Util.getProperty( dnsConfig, "locStatus", String.valueOf(currentStatus)),currentStatus);
	}

	private Record[] getRecords(String targetAddress,String lookupAddress,int recordType,int dnsTimeOut){
		// Returns the answer records, or null after an exception. Lookup result codes are turned
		// into availability and errorCode by updateLookUpDetails.
		Record[] records=null;
		try {
			HashMap<String, Object> result = doLookup(targetAddress,lookupAddress,recordType,dnsTimeOut);
			records=(Record[]) result.get("records");
			Resolver resolver = (Resolver) result.get("resolver");
			Lookup lookup = (Lookup) result.get("lookup");
			// AA must be known before updateLookUpDetails runs, because addSearchRecord and
			// addSearchRecordNew decide from it whether TTLs enter recordRData.
			isAuthoritative = lookup.getFlagFromAnswer(lookupAddress, recordType, Flags.AA);
			queryOutput = lookup.getDigOp();
			updateLookUpDetails(lookup, records);
		} catch (UnknownHostException e) {
			setLogger(Level.INFO, "Exception in DNS DataCollection(getRecords) : " + e);
			setLogger(Level.INFO, Util.getStackTrace(e));
			availability = 0;
			errorCode = Constants.DC_UNKOWNHOST_ERR;			
			errmsg = Util.getApmErrKey(errorCode);
		} catch (Exception e) {
			e.printStackTrace();
			setLogger(Level.INFO, "Exception in DNS DataCollection(getRecords) : " + e);
			setLogger(Level.INFO, Util.getStackTrace(e));
			availability = 0;
			errorCode = Constants.DC_EXCEPTION_ERR;			
			errmsg = Util.getApmErrKey(errorCode);
		}
		return records;
	}

	private HashMap<String, Object> doLookup( String targetAddress,String lookupAddress,int recordType,int dnsTimeOut)
			throws UnknownHostException, TextParseException {
		// Builds a resolver and a Lookup for one query and runs it. The records, resolver and
		// lookup are returned in a map because getRecords needs the Lookup's flags and dig output,
		// while checkRecordSynchronization needs only the records.
		setLogger(Level.INFO,  "DNSDataCollector.getRecords() : target="+targetAddress+", lookUp="+lookupAddress+", Port="+portNumber+", TimeOut="+dnsTimeOut+", LookUpType="+recordType+", HostIp="+hostIp+", isRecheckp="+ recheck+", now="+System.currentTimeMillis());
		Resolver resolver = null;
		if(isDoh) {
			resolver = new XbillDohResolver(targetAddress);
		} else {
			resolver = new SimpleResolver(targetAddress);
		}
		// EDNS version 0 is enabled only for DNSKEY queries.
		if (recordType == Type.DNSKEY){
			resolver.setEDNS(0);
		}
		resolver.setTCP(protocol.equals("T"));

		// Outside probe and isSite24x7 modes the port setting is not applied and the resolver
		// keeps its default.
		if(ObjectHolder.isSite24x7()|| ObjectHolder.isProbe()){
			resolver.setPort(portNumber);
		}
		resolver.setTimeout( dnsTimeOut ); 
		Lookup lookup = new Lookup( lookupAddress , recordType );
		lookup.setResolver( resolver );
		// With no cache, every poll and every secondary-server lookup reaches the server.
		lookup.setCache( null );
		lookup.setmaxIterations( 6 );
		if (cnameLoopLimit > 0) {
			lookup.setmaxIterations(cnameLoopLimit);
		}
		// On a probe, a single-label name such as "host" is searched using domains derived from
		// the name server and the name itself. The time this takes is stored so it can be removed
		// from the response time.
		if (ObjectHolder.isProbe() && !lookupAddress.contains(".")) {
			Long searchpathStartTime = System.currentTimeMillis();
			setSearchPath( lookup, targetAddress);
			timeTosetSearchPath = System.currentTimeMillis() - searchpathStartTime;
		} else {
			String []searchPath = null;
			lookup.setSearchPath(searchPath); //To avoid dummyname.com+<domainName>
		}
		Record [] records = lookup.run();
		// The map keys "records", "resolver" and "lookup" are the names getRecords and
		// checkRecordSynchronization read back.
		HashMap<String, Object> result = new HashMap<>();
		result.put("records", records);
		result.put("resolver", resolver);
		result.put("lookup", lookup);
		return result;
	}

	/*Common validation for both dig & normal DNS poll*/
	private void updateLookUpDetails(Lookup lookup, Record []records) {
		// Classifies a finished lookup. Result 0 collects the records and marks the monitor up;
		// result 2 triggers one full retry; other results map the error text, or failing that the
		// result code, to an error code.
		int resultcode=0;
		String errorstring=null;
		resultcode = lookup.getResult();
		errorstring = Util.trim(lookup.getErrorString());
		try{
			setLogger(Level.INFO,  "updateLookUpDetails : ResultCode="+resultcode+", ErrorString="+errorstring);
			if (resultcode == 0) {
				// On success every answer record goes to the collector that matches the configured
				// search mode.
				for (Record rec : records) {
					if(isNew){
						addSearchRecordNew(rec);
					}else{
						addSearchRecord(rec);
					}
				}
				setLogger(Level.INFO, "SearchField" + searchField+  ", SearchValue" + searchValue +", SearchRecords "+ searchRecords);
				// Success sets availability to 1 and responsecode to 200. errorCode is cleared at
				// the end of the method.
				availability = 1;
				responsecode = 200;
			} else {
				setLogger(Level.INFO,  "DNSDataCollector.updateLookUpDetails : Lookup failed for lookupAddress "+ lookupAddress+" and targetAddress "+targetAddress);
				setLogger(Level.INFO, "DNSDataCollector.updateLookUpDetails : going to resolve  lookupAddress "+ lookupAddress);
				// The lookup name is resolved here only so the result can be logged; a failure is
				// ignored.
				String lookupHost = "";
				try {
					lookupHost = InetAddress.getByName(lookupAddress).getHostAddress();
					setLogger(Level.INFO, "lookupHost : "+lookupHost);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Result 2 retries the whole poll once through startDatacollection with the cached
				// config. The early return stops this attempt's classification from overwriting
				// the retry's outcome.
				if ((resultcode == 2) && (recheck == false)) {
					recheck = true;
					setLogger(Level.INFO, "UpdateLookUpDetails : ResultCode="+resultcode+" Retry Started...");
					startDatacollection(cachedDnsConfig);
					return;
				}
				// The error text is tested in this order and the first match wins. A message
				// containing "SERVFAIL" gives the SERVFAIL code even if a later keyword also
				// appears in it.
				if (errorstring.contains("timed")) {
					availability = 0;
					errorCode = Constants.DC_TIMEOUT;
					errmsg = Util.getApmErrKey(errorCode);
				}else if (errorstring.contains("network error")) {
					availability = 0;
					errorCode = Constants.DC_NETWORK_ERROR ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("FORMERR")){
					availability = 0;
					errorCode = Constants.DC_DNS_FORMAT_ERROR ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("SERVFAIL")){
					availability = 0;
					errorCode = Constants.DC_DNS_SERVFAIL ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("NXDOMAIN")){
					availability = 0;
					errorCode = Constants.DC_DNS_NXDOMAIN ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("NOTIMP")){
					availability = 0;
					errorCode = Constants.DC_DNS_NOTIMP ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("REFUSED")){
					availability = 0;
					errorCode = Constants.DC_DNS_REFUSED ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("YXDOMAIN")){
					availability = 0;
					errorCode = Constants.DC_DNS_YXDOMAIN ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("YXRRSET")){
					availability = 0;
					errorCode = Constants.DC_DNS_YXRRSET ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("NXRRSET")){
					availability = 0;
					errorCode = Constants.DC_DNS_NXRRSET ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("NOTAUTH")){
					availability = 0;
					errorCode = Constants.DC_DNS_NOTAUTH ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("NOTZONE")){
					availability = 0;
					errorCode = Constants.DC_DNS_NOTZONE ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(errorstring.contains("CNAME loop")){
					availability = 0;
					errorCode = Constants.DC_DNS_CNAME_LOOP ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(resultcode  == 3){
					availability = 0;
					errorCode = Constants.DC_DNS_NXDOMAIN ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(resultcode  == 4){
					availability = 0;
					errorCode = Constants.DC_TYPE_NOT_FOUND ;
					errmsg = Util.getApmErrKey(errorCode);
				}else if(resultcode  == 1){
					availability = 0;
					errorCode = Constants.DC_UNRECOVERABLE ;
					errmsg = Util.getApmErrKey(errorCode);
				}
			}
		} catch (Exception e) {
			setLogger(Level.INFO, "UpdateLookUpDetails : Exception in DNS DataCollection : " + e);
			setLogger(Level.INFO, Util.getStackTrace(e));
			availability = 0;
			errorCode = Constants.DC_EXCEPTION_ERR;
			errmsg = Util.getApmErrKey(errorCode);
		}
		// Any success clears errorCode, even if an earlier step had set one.
		if(availability == 1) {
			errorCode = 0;
		}
		// A failure that never received a specific code, for example a result with no matching
		// text or code, is reported as domain unreachable.
		if(errorCode <= 0 && availability == 0) {
			errorCode = Constants.DC_DOMAIN_UNREACHABLE;
			errmsg = Util.getApmErrKey(errorCode);
		}
	}

	private String getResponseInXml() {
		// Builds the <DC> element from the final field values. Attributes are added conditionally,
		// and an UPDATE-MO-CONFIG child follows when requested.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC");
		sb.append(" mid=\"").append(String.valueOf(monitorId)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
		sb.append(" response_time=\"").append(responseTimeStr).append("\"");
		sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
		sb.append(" ipcheck=\"").append(String.valueOf(ipCheckStatus)).append("\"");
		sb.append(" responsecode=\"").append(String.valueOf(responsecode)).append("\"");
		sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
		// Free text such as resolvedIp, reasons and search values is passed through Util.escapeXML
		// before going into attributes.
		sb.append(" resolvedip=\"").append(Util.escapeXML(resolvedIp)).append("\"");
		sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
		sb.append(" dnssec=\"").append(String.valueOf(dnssecStatus)).append("\"");
		sb.append(" dnssecRcode=\"").append(dnssecRCode).append("\"");
		sb.append(" dnssecReason=\"").append(Util.escapeXML(dnssecReason)).append("\"");
		if(isPollNow) {
			sb.append(" pollNow=\"").append(isPollNow).append("\"");
		}
		sb.append(" dnssecTrouble=\"").append(String.valueOf(dnssecTrouble)).append("\"");
		if(isTools) {
			// The joined records are Base64-encoded as UTF-8, so separators and newlines survive
			// as a single attribute.
			sb.append(" dnsrecords=\"").append(Base64.getEncoder().encodeToString(Util.trim((String) dcDetailsMap.getOrDefault("records", "")).getBytes(StandardCharsets.UTF_8))).append("\"");
		}
		if(isDiscovery) {
			sb.append(" discovery=\"").append(true).append("\"");
		}
		sb.append(" dcstatus=\"").append(1).append("\"");//Monitor Groups Script Monitor status (1 - Up 0- Down).

		if (!site24x7) {
			// These script-style attributes are added only outside the isSite24x7 mode, with
			// availability inverted again.
			int script_availability = availability == 1 ? 0 : 1;
			sb.append(" script_responsetime=\"").append(String.valueOf(responseTimeStr)).append("\"");
			sb.append(" script_availability=\"").append(String.valueOf(script_availability)).append("\"");

			sb.append(" recordType=\"").append(Util.escapeXML(recordType)).append("\"");
			sb.append(" recordStatus=\"").append(String.valueOf(recordStatus)).append("\"");
			sb.append(" searchField=\"").append(Util.escapeXML(searchField)).append("\"");
			sb.append(" searchValue=\"").append(Util.escapeXML(searchValue)).append("\"");
			sb.append(" searchValueStatus=\"").append(Util.escapeXML(searchValueStatus)).append("\"");
			sb.append(" availRecords=\"").append(Util.escapeXML(availRecords)).append("\"");
			sb.append(" searchTime=\"").append(String.valueOf(searchTime)).append("\"");
			sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\"");
		}
		// The "-" defaults mean no DNSSEC failure detail to report.
		if(!dnssecErrorMsg.equals("-")){
			sb.append(" failedMessage=\"").append(Util.escapeXML(dnssecErrorMsg)).append("\"");
		}
		if(!qname.equals("-")){
			sb.append(" qname=\"").append(Util.escapeXML(qname)).append("\"");
		}
		// The name server is added only for the recursion-not-available code, which the message
		// needs to name the server.
		if(errorCode == Constants.DC_DNS_RECURSION_NOT_AVAILABLE){ // Inside <DC> tag
			sb.append(" ns=\"").append(Util.escapeXML(targetAddress)).append("\"");
		}
		// Each failure map is flattened by position: the first map {err:"rm", pfv:"addr|x"} gives
		// e0="rm", fn00="pfv", fv00="addr|x", fc0="1". remove takes "err" out of the map, so this
		// can be rendered only once per failure list.
		if(isNew && !failedRecordsList.isEmpty()){
			int index = 0;
			for(HashMap<String, String> failedMap : failedRecordsList){
				sb.append(" e"+index+"=\"").append(failedMap.remove("err")).append("\"");
				int i = 0;
				for(String key : failedMap.keySet()){
					sb.append(" fn"+index+i+"=\"").append(key).append("\"");
					sb.append(" fv"+index+i+"=\"").append(Util.escapeXML(failedMap.get(key))).append("\"");
					i++;
				}
				sb.append(" fc"+index+"=\"").append(i).append("\"");
				index++;
			}
			if(failedRecordsArr!=null && !failedRecordsArr.isEmpty()){
				sb.append(" failedRec=\"").append(Util.escapeXML(failedRecordsArr.toString())).append("\"");
			}
		}
		// Sync failure details are added only when checkRecordSynchronization reported at least
		// one mismatch.
		if(syncCheckFailureReport!=null && syncCheckFailureReport.size()>0) {
			sb.append(" sync_failed=\"true\"");
			sb.append(" nonsyn_srvrs=\"").append(Util.escapeXML(syncCheckFailureReport.getOrDefault("nonSyncServers", ""))).append("\"");
			sb.append(" nonsyn_rcrds=\"").append(Util.escapeXML(syncCheckFailureReport.getOrDefault("nonSyncRecords", ""))).append("\"");
			// The full per-server answer report is sent, Base64-encoded, only when
			// locCurrentStatus is 1.
			if(locCurrentStatus == 1) {
				sb.append(" sync_qop=\"").append(Base64.getEncoder().encodeToString(syncCheckFailureReport.getOrDefault("syncRcaReport", "").getBytes(StandardCharsets.UTF_8))).append("\"");
			}
		}
		// md5 is computed over the sorted set's toString, such as "[a, b]", so the same records in
		// a different order give the same hash.
		if(ismd5ContentConfigured && recordRData.size()>0){
			md5String = Util.getMD5String(recordRData.toString());
			sb.append(" md5=\"").append(md5String).append("\"");
		}
		// Dig output is sent when there is an error, a search failure, tools mode, a poll-now,
		// daily data, or a changed md5. Control characters are replaced so the text fits in a
		// single attribute.
		if ((queryOutput != null) && ((errorCode > 0 || !failedRecordsList.isEmpty() || isTools || isPollNow || isDailyData) || 
		 (xmd5String !=null && md5String !=null && !(xmd5String.equals(md5String))))) { /*Compare the md5 then only updated the qop */
			queryOutput = queryOutput.replaceAll("\\p{Cntrl}", "&nbsp; &nbsp;");
			sb.append(" qop=\"").append(Util.escapeXML(queryOutput)).append("\"");
		}
		sb.append(">");
		// Builds the MO config block. FQDN and server names are replaced by their PTR names when
		// given as addresses, and the server's addresses are listed split by IP version.
		if(isMOConfigNeeded){
			String fqdn = lookupAddress;
			String server = targetAddress;
			ArrayList<String> resolvedIps = new ArrayList<String>();
			try {
				// For an address given as the lookup name, the PTR name replaces it. If the
				// reverse lookup only returns the address again, the FQDN is left empty.
				if(Util.isValidAddressFormat(fqdn)){
					InetAddress fqdnInet = InetAddress.getByName(fqdn);
					String ptr = fqdnInet.getCanonicalHostName(); //PTR Validation
					if(!ptr.equals(fqdnInet.getHostAddress())){
						fqdn = ptr;
					}else{
						fqdn = "";
					}
				}

				// When the server was given as an address and has a PTR name, that name becomes
				// SERVER_NAME. The cached addresses are dropped so they are resolved again from
				// it.
				if(Util.isValidAddressFormat(server)){ // Check Validity of IP address to avoid useless DNS querying in case of Hostname
					String ptr = InetAddress.getByName(server).getCanonicalHostName();	
					if(!ptr.equals(server)){
						server = ptr; //Replace with PTR for SERVER_NAME
						targetAddressResolvedIps = null;	
					}
				}

				try {
					// Addresses are not looked up again after a name server resolution failure.
					if(targetAddressResolvedIps == null && errorCode != Constants.DC_DNS_NAMESERVER_HOST_UNAVAILABLE){ // Just to avoid like "" being shown as Target Address again
						targetAddressResolvedIps = InetAddress.getAllByName(server);
					}
					// Duplicate addresses are skipped so each one appears once.
					for(InetAddress inetAddress : targetAddressResolvedIps){
						String addr = inetAddress.getHostAddress();
						if(!resolvedIps.contains(addr)){
							resolvedIps.add(addr);
						}
					}
				} catch (UnknownHostException e) {
					setLogger(Level.INFO, "Exception on resolving nameserver for moConfig "+e.getMessage());
				}
				
			} catch (Exception e) {
				setLogger(Level.INFO, "Exception on getting MoConfig data = "+Util.getStackTrace(e));
			}
			// IPv4 addresses are written with ArrayList.toString, IPv6 addresses as an escaped
			// JSON array.
			Properties ips = Util.getIPvTypes(resolvedIps);
			sb.append("\n<UPDATE-MO-CONFIG>");
			sb.append("\n<PARENT-MO");
				sb.append(" FQDN=\"").append(Util.escapeXML(fqdn)).append("\"");
				sb.append(" SERVER_NAME=\"").append(Util.escapeXML(server)).append("\"");
				sb.append(" IPv4_ADDRESS=\"").append((ArrayList<String>)ips.get("ip4")).append("\"");
				sb.append(" IPv6_ADDRESS=\"").append(Util.escapeXML(JSONArray.fromObject((ArrayList<String>)ips.get("ip6")).toString())).append("\"");
			sb.append("/>");
			sb.append("\n<CHILD-MO");
			sb.append("/>");
			sb.append("\n</UPDATE-MO-CONFIG>");
		}
		sb.append("\n</DC>");
		return sb.toString();
	}

	private HashMap<String, String> getReponseInMap() {
		// The XML is stored under "xmlResponse" next to the script_* keys. The "protocol" key
		// echoes the raw config value, defaulting to "0".
		dnsOutputMap.put("xmlResponse", getResponseInXml());
		dnsOutputMap.put("protocol", Util.getProperty( cachedDnsConfig, "protocol", "0"));
		setLogger(Level.INFO, " The dnsOutputMap map is : " + dnsOutputMap);
		return dnsOutputMap;
	}

	/**
	 * Builds a DNS search path for single-label lookups. For every address of the name server and
	 * of the lookup name it takes the canonical name; an address form is kept whole, and otherwise
	 * the part after the first dot is used, so "ns1.corp.example" gives "corp.example".
	 */
	private void setSearchPath( Lookup lookup,String targetAddress ) {
		// A HashSet collapses domains shared by both names, but the search order is not fixed.
		Set<String> searchPathList = new HashSet<>();
		try {
			InetAddress[] inetAddressArray = InetAddress.getAllByName(targetAddress);
			setLogger(Level.INFO,  "DNSMonitorDataCollector.setSearchPath(): targetAddress "+targetAddress+ " and lookupAddress " +lookupAddress);

			for(int i=0;i<inetAddressArray.length;i++){
				try {
					String canName = inetAddressArray[i].getCanonicalHostName();
					setLogger(Level.INFO, "TargetAdd canName is " +canName);
					if(Util.isValidAddressFormat(canName)) {
						searchPathList.add(canName);
					} else {
						searchPathList.add(canName.substring(canName.indexOf(".")+1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If the lookup name cannot be resolved, the outer catch skips the rest, and no search
			// path is set even when the name server gave domains.
			inetAddressArray = InetAddress.getAllByName(lookupAddress);
			for(int i=0;i<inetAddressArray.length;i++){
				try {
					String canName = inetAddressArray[i].getCanonicalHostName();
					setLogger(Level.INFO, "LOOK Up canName is " +canName);
					if(Util.isValidAddressFormat(canName)) {
						searchPathList.add(canName);
					} else {
						searchPathList.add(canName.substring(canName.indexOf(".")+1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			setLogger(Level.INFO, "searchPathList :: "+searchPathList);
			// With no domains collected, the Lookup keeps its default search path.
			if(!searchPathList.isEmpty()) {
				String []searchPath = searchPathList.toArray(new String[0]);
				lookup.setSearchPath(searchPath);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * The level argument is ignored; every message goes into the logs buffer, timestamped only
	 * when printlogs is true.
	 */
	private void setLogger(Level level, String msg) {
		if (printlogs) {
			logs.append("\n"+new Date(System.currentTimeMillis())+" : "+msg);
		} else {
			logs.append("\n"+msg);
		}
	}

	/**
	 * Indexes one answer record for the single-field search. In "Record Name" mode only owner
	 * names are kept. Otherwise each record type adds its values under fixed field names such as
	 * "Address", "Target" or "Priority". Values are kept distinct, and the record data also goes
	 * into recordRData for the md5.
	 */
	private void addSearchRecord(Record rec){
		ArrayList<String> recordValues = new ArrayList<>();
		String tempstr="";
		if (searchField.equals("Record Name")) {
			if (searchRecords.containsKey("Record Name")) {
				recordValues=searchRecords.get("Record Name");
			}
			// Owner names are collected whatever the record type, and recordRData is not updated
			// in this mode.
			tempstr=rec.getName().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				searchRecords.put("Record Name", recordValues);
			}
		}else if (rec instanceof ARecord) {
			ARecord typed = (ARecord) rec;
			if (searchRecords.containsKey("Address")) {
				recordValues=searchRecords.get("Address");
			}
			tempstr=typed.getAddress().getHostAddress();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				searchRecords.put("Address", recordValues);
			}
			// The TTL prefix is added only for authoritative answers.
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		} else if (rec instanceof AAAARecord) {
			AAAARecord typed = (AAAARecord) rec;
			if (searchRecords.containsKey("Address")) {
				recordValues=searchRecords.get("Address");
			}
			tempstr=typed.getAddress().getHostAddress();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				searchRecords.put("Address", recordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}	else if (rec instanceof MXRecord) {
			// For MX, the keys "Additional Name", "Target" and "Priority" each receive the new
			// value, stored as a copied list. recordValues is then cleared and reused for the next
			// key.
			MXRecord typed = (MXRecord) rec;
			if (searchRecords.containsKey("Additional Name")) {
				recordValues=searchRecords.get("Additional Name");
			}
			tempstr=typed.getAdditionalName().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Additional Name", newRecordValues);
			}
			recordValues.clear();

			if (searchRecords.containsKey("Target")) {
				recordValues=searchRecords.get("Target");
			}
			tempstr=typed.getTarget().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Target", newRecordValues);
			}
			recordValues.clear();
			if (searchRecords.containsKey("Priority")) {
				recordValues=searchRecords.get("Priority");
			}
			// The priority is stored as text so it can be compared with the configured search
			// strings.
			tempstr=String.valueOf(typed.getPriority());
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Priority", newRecordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof NSRecord) {
			NSRecord typed = (NSRecord) rec;
			if (searchRecords.containsKey("Additional Name")) {
				recordValues=searchRecords.get("Additional Name");
			}
			tempstr=typed.getAdditionalName().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Additional Name", newRecordValues);
			}
			recordValues.clear();

			if (searchRecords.containsKey("Target")) {
				recordValues=searchRecords.get("Target");
			}
			tempstr=typed.getTarget().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Target", newRecordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof SOARecord) {
			SOARecord typed = (SOARecord) rec;
			if (searchRecords.containsKey("Admin")) {
				recordValues=searchRecords.get("Admin");
			}
			tempstr=typed.getAdmin().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Admin", newRecordValues);
			}
			recordValues.clear();

			if (searchRecords.containsKey("Host")) {
				recordValues=searchRecords.get("Host");
			}
			tempstr=typed.getHost().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Host", newRecordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof CNAMERecord) {
			// For CNAME, the target name is stored under both "Alias" and "Target", so either
			// field name finds it.
			CNAMERecord typed = (CNAMERecord) rec;

			if (searchRecords.containsKey("Alias")) {
				recordValues=searchRecords.get("Alias");
			}
			tempstr=typed.getTarget().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Alias", newRecordValues);
			}
			recordValues.clear();

			if (searchRecords.containsKey("Target")) {
				recordValues=searchRecords.get("Target");
			}
			tempstr=typed.getTarget().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Target", newRecordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof PTRRecord) {
			PTRRecord typed = (PTRRecord) rec;
			if (searchRecords.containsKey("Target")) {
				recordValues=searchRecords.get("Target");
			}
			tempstr=typed.getTarget().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				searchRecords.put("Target", recordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof SRVRecord) {
			// For SRV, additional name, port and target are indexed. recordValues is replaced with
			// a new list rather than cleared before "Target".
			SRVRecord typed = (SRVRecord) rec;
			if (searchRecords.containsKey("Additional Name")) {
				recordValues=searchRecords.get("Additional Name");
			}
			tempstr=typed.getAdditionalName().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Additional Name", newRecordValues);
			}
			recordValues.clear();

			if (searchRecords.containsKey("Port")) {
				recordValues=searchRecords.get("Port");
			}
			tempstr=String.valueOf(typed.getPort());
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Port", newRecordValues);
			}
			recordValues = new ArrayList<String>();

			if (searchRecords.containsKey("Target")) {
				recordValues=searchRecords.get("Target");
			}
			tempstr=typed.getTarget().toString();
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
				ArrayList<String> newRecordValues = new ArrayList<String>();
				newRecordValues.addAll(recordValues);
				searchRecords.put("Target", newRecordValues);
			}
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof TXTRecord) {
			// The TXT strings are joined with no separator: "ab" and "cd" give "abcd", which is
			// the value searched.
			TXTRecord typed = (TXTRecord) rec;
			if (searchRecords.containsKey("TXT Record Value")) {
				recordValues=searchRecords.get("TXT Record Value");
			}
			for (Object temp : typed.getStrings()) {
				tempstr += temp;
			}
			if(!recordValues.contains(tempstr)){
				recordValues.add(tempstr);
			}

			// The TXT list is stored again for every record, even when the value was already
			// present.
			ArrayList<String> newRecordValues = new ArrayList<String>();
			newRecordValues.addAll(recordValues);
			searchRecords.put("TXT Record Value", newRecordValues);
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof DSRecord) {
			// DS, DNSKEY and CAA records have no single-field search keys; they only contribute to
			// the md5 data.
			DSRecord typed = (DSRecord) rec;
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof DNSKEYRecord) {
			DNSKEYRecord typed = (DNSKEYRecord) rec;
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof CAARecord) {
			CAARecord typed = (CAARecord) rec;
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}
	}

	/**
	 * Converts one answer record into a field map for recordsValueCheck, using short keys such as
	 * addr, target, ttl and kid. It also adds the record data to recordRData for the md5.
	 */
	private void addSearchRecordNew(Record rec){
		HashMap queriedRecordMap = new HashMap();
		// These three keys are set for every record, so the map is never empty and every record
		// ends up in queriedRecords, even types with no fields below.
		queriedRecordMap.put("rName", rec.getName().toString());
		queriedRecordMap.put("dClass", String.valueOf(rec.getDClass()));
		queriedRecordMap.put("rType", String.valueOf(rec.getType()));
		if (rec instanceof ARecord) {
			ARecord typed = (ARecord) rec;
			queriedRecordMap.put("addr", typed.getAddress().getHostAddress());
			// TTLs are stored as text and parsed back as longs by isFieldMatch when a TTL
			// condition is checked.
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		} else if (rec instanceof AAAARecord) {
			AAAARecord typed = (AAAARecord) rec;
			queriedRecordMap.put("addr", typed.getAddress().getHostAddress());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}	else if (rec instanceof MXRecord) {
			MXRecord typed = (MXRecord) rec;
			queriedRecordMap.put("target", typed.getTarget().toString());
			queriedRecordMap.put("priority", String.valueOf(typed.getPriority()));
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof NSRecord) {
			NSRecord typed = (NSRecord) rec;
			queriedRecordMap.put("target", typed.getTarget().toString());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof SOARecord) {
			SOARecord typed = (SOARecord) rec;
			queriedRecordMap.put("pns", typed.getHost().toString());
			queriedRecordMap.put("admin", typed.getAdmin().toString());
			queriedRecordMap.put("serial", String.valueOf(typed.getSerial()));
			queriedRecordMap.put("rff", String.valueOf(typed.getRefresh()));
			queriedRecordMap.put("rtf", String.valueOf(typed.getRetry()));
			queriedRecordMap.put("expt", String.valueOf(typed.getExpire()));
			queriedRecordMap.put("mttl", String.valueOf(typed.getMinimum()));
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof CNAMERecord) {
			CNAMERecord typed = (CNAMERecord) rec;
			queriedRecordMap.put("target", typed.getTarget().toString());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof PTRRecord) {
			PTRRecord typed = (PTRRecord) rec;
			queriedRecordMap.put("target", typed.getTarget().toString());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof SRVRecord) {
			SRVRecord typed = (SRVRecord) rec;
			queriedRecordMap.put("port", String.valueOf(typed.getPort()));
			queriedRecordMap.put("target", typed.getTarget().toString());
			queriedRecordMap.put("priority", String.valueOf(typed.getPriority()));
			queriedRecordMap.put("wt", String.valueOf(typed.getWeight()));
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof TXTRecord) {
			TXTRecord typed = (TXTRecord) rec;
			StringBuilder sb = new StringBuilder();
			for (Object temp : typed.getStrings()) {
				sb.append(temp);
			}
			// The TXT strings are concatenated with no separator, as in addSearchRecord.
			queriedRecordMap.put("rcdv", sb.toString());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof DSRecord) {
			DSRecord typed = (DSRecord) rec;
			// The DS key tag comes from getFootprint; the digest is written as upper-case hex so
			// it can be compared with configured hashes.
			queriedRecordMap.put("kid", String.valueOf(typed.getFootprint()));
			queriedRecordMap.put("kalg", String.valueOf(typed.getAlgorithm()));
			queriedRecordMap.put("halg", String.valueOf(typed.getDigestID()));
			queriedRecordMap.put("hash", new String(Hex.encodeHex(typed.getDigest())).toUpperCase());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof DNSKEYRecord) {
			DNSKEYRecord typed = (DNSKEYRecord) rec;
			// The DNSKEY key bytes are stored as Base64 text.
			String tempKey = Base64.getEncoder().encodeToString(typed.getKey());
			queriedRecordMap.put("key", tempKey);
			queriedRecordMap.put("flg", String.valueOf(typed.getFlags()));
			queriedRecordMap.put("prtcl", String.valueOf(typed.getProtocol()));
			queriedRecordMap.put("kalg", String.valueOf(typed.getAlgorithm()));
			queriedRecordMap.put("kid", String.valueOf(typed.getFootprint()));
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}else if (rec instanceof CAARecord) {
			CAARecord typed = (CAARecord) rec;
			queriedRecordMap.put("certauth", typed.getValue());
			queriedRecordMap.put("flg", String.valueOf(typed.getFlags()));
			queriedRecordMap.put("tag", typed.getTag());
			queriedRecordMap.put("ttl", String.valueOf(typed.getTTL()));
			String recordData = isAuthoritative ? (typed.getTTL() + typed.rdataToString()) : typed.rdataToString();
			recordRData.add(recordData);
		}
		if(!queriedRecordMap.isEmpty()){
			queriedRecords.add(queriedRecordMap);
		}
	}
	
	/**
	 * <p>This method to check the search value(text) available in specific attribute which is mentioned in search field
	 */
	private Boolean searchAttrValue() {
		// Passes only when every configured search value is among the values collected for
		// searchField. A field with no values, or an empty searchValues, gives false.
		ArrayList<String> rcdValues = searchRecords .get(searchField);
		if (rcdValues != null) {
			String tempStr = rcdValues.toString();
			// Cutting the brackets from the list's toString turns [a, b] into "a, b" for
			// resolvedIp; this happens whether or not the search then passes.
			resolvedIp = tempStr.substring(1, tempStr.length() - 1);
			if (!searchValues.isEmpty()) {
				for(String searchVal : searchValues){
					if(!rcdValues.contains(searchVal)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks every search_config entry against queriedRecords and returns false if any entry
	 * fails. Failures are recorded in failedRecordsList for the XML attributes and in
	 * failedRecordsArr for the JSON. Each entry is matched on its highest-preference field first,
	 * and the other fields are then checked on the records that matched.
	 */
	private boolean recordsValueCheck(int lookupType) {
		Set<String> keySet = null;
		boolean checkStatus = Boolean.TRUE;
		Set<String> failedKeysSet = new HashSet<String>();
		for(HashMap<String, String> recordToSearch : recordsToSearch){
			keySet = recordToSearch.keySet();
			// The preference order comes from Constants.DNS_FIELD_PREFERENCE_MAP for the lookup
			// type; the TTL keys are skipped when choosing.
			String highPreferredField = getHighPreferredField(keySet, lookupType);
			HashMap<String, String> failedRecordMap = null;
			// An entry whose preferred field is ttl is checked against every queried record. Each
			// record failing the TTL condition is listed in one "fttl" failure that also carries
			// the configured value and operator.
			if (highPreferredField.equals("ttl")) { // For TTL field, if TTL is present in queried record it will treat as success
				StringBuilder sb = new StringBuilder();
				for(HashMap<String, String> queriedRecord : queriedRecords){
					if (!isFieldMatch(recordToSearch, queriedRecord, highPreferredField)) {
						if (sb.length()>0) {
							sb.append(", ");
						}
						sb.append(getFormattedRecord(queriedRecord, lookupType));
						failedKeysSet.add("ttl");
						if(failedRecordsArr == null){
							failedRecordsArr = new JSONArray();
						}
						failedRecordsArr.add(getDataInJSONFormat(recordToSearch, queriedRecord, failedKeysSet, Boolean.FALSE, lookupType));
						failedKeysSet.clear();
					}
				}
				if (sb.length()>0) {
					checkStatus = Boolean.FALSE;
					failedRecordMap = new HashMap<String, String>();
					failedRecordMap.put("err", "fttl");
					failedRecordMap.put("fr", sb.toString());
					failedRecordMap.put("frv", recordToSearch.get(highPreferredField));
					failedRecordMap.put("fttlc", recordToSearch.get("ttlo"));
					failedRecordsList.add(failedRecordMap);
				}
				// TTL-only entries skip the matching steps below.
				continue;
			}
			// Other entries first collect the records whose preferred field matches, using a regex
			// or an exact string.
			StringBuilder sb1 = new StringBuilder();
			ArrayList<HashMap<String, String>> matchedRecords = new ArrayList<>();
			Boolean isRegexPresent = Boolean.FALSE;
			for(HashMap<String, String> queriedRecord : queriedRecords){
				// Each record that fails a regex adds its own "frx" failure. Its fr text includes
				// every earlier non-matching record of this entry, so later maps repeat the
				// earlier ones.
				if(isRegex(recordToSearch.get(highPreferredField))){
					isRegexPresent = Boolean.TRUE;
					if(isFieldMatchRegex(recordToSearch, queriedRecord, highPreferredField)){
						matchedRecords.add(queriedRecord);	
					}else{
						failedKeysSet.add(highPreferredField);
						if(failedRecordsArr == null){
							failedRecordsArr = new JSONArray();
						}
						failedRecordsArr.add(getDataInJSONFormat(recordToSearch, queriedRecord, failedKeysSet, Boolean.FALSE, lookupType));
						failedKeysSet.clear();
						if (sb1.length()>0) {
							sb1.append(", ");
						}
						sb1.append(getFormattedRecord(queriedRecord, lookupType));
						checkStatus = Boolean.FALSE;
						failedRecordMap = new HashMap<String, String>();
						failedRecordMap.put("err", "frx");
						failedRecordMap.put("fr", sb1.toString());
						failedRecordMap.put("frv", recordToSearch.get(highPreferredField));
						failedRecordsList.add(failedRecordMap);	
					}
				}else if (isFieldMatch(recordToSearch, queriedRecord, highPreferredField)) {
					matchedRecords.add(queriedRecord);
				}
			}
			// With no matching record, a non-regex entry is reported as missing. Regex failures
			// were already recorded per record.
			if(matchedRecords.isEmpty()){ // Regex failures are already reported above
				if(!isRegexPresent){
					failedRecordMap = new HashMap<String, String>();
					// With more than one non-TTL field, "rmw" also names the second-preference
					// field and its value; a single field gives "rm".
					if(fieldCount(recordToSearch.keySet()) > 1){ // To handle the failure message according to search field available(single or multiple search field)
						failedRecordMap.put("err", "rmw");
						Set<String> tempSet = new HashSet<>(keySet);
						tempSet.remove(highPreferredField);
						String secondPreferredField = getHighPreferredField(tempSet, lookupType);
						failedRecordMap.put("sfv", secondPreferredField+"|"+recordToSearch.get(secondPreferredField));
					}else{
						failedRecordMap.put("err", "rm");
					}
					failedRecordMap.put("pfv", highPreferredField+"|"+recordToSearch.get(highPreferredField));
					failedRecordsList.add(failedRecordMap);
					if(failedRecordsArr == null){
						failedRecordsArr = new JSONArray();
					}
					// A missing record is described from the search entry alone, since there is no
					// queried record to compare.
					failedRecordsArr.add(getDataInJSONFormat(recordToSearch, null, failedKeysSet, Boolean.TRUE, lookupType));
					failedKeysSet.clear();
					checkStatus = Boolean.FALSE;
				}
				continue;
			}
			/*Validate partial available records(only matching record)*/
			HashMap<String, String> matchedRecord = null;
			// Matched records are tried in order until one matches every remaining field. Only the
			// last candidate's failing fields are reported: with two candidates, a first failing
			// on priority and a second matching all fields, nothing is recorded.
			boolean isLastMatch = Boolean.FALSE, isAllFieldMatched = Boolean.TRUE, isRegex = Boolean.FALSE;
			for (int i = 0; i < matchedRecords.size(); i++) {
				matchedRecord = matchedRecords.get(i);
				isLastMatch = (i == matchedRecords.size() - 1);
				isAllFieldMatched = true;
				for (String field : keySet) {
					// The TTL keys and the preferred field itself are not checked again here.
					if(Constants.DNS_FIELDS_TO_EXCLUDE.contains(field) || highPreferredField.equals(field)){
						continue; //Skip TTL field name and highPreferred fieldName
					}
					isRegex = isRegex(recordToSearch.get(field));
					// Each remaining field is matched as a regex when written as ${...}, otherwise
					// with isFieldMatch.
					if((isRegex && !isFieldMatchRegex(recordToSearch, matchedRecord, field)) || (!isRegex && !isFieldMatch(recordToSearch, matchedRecord, field))){
						isAllFieldMatched = false;
						if (isLastMatch) {
							checkStatus = Boolean.FALSE;
							if(failedKeysSet == null){
								failedKeysSet = new HashSet<String>();
							}
							failedKeysSet.add(field);
						} else {
							// A failure on an earlier candidate is not reported; that candidate is
							// dropped and the next one is checked.
							break; // Move on to the next matched record
						}
					}
				}
				/*For unmatched records */
				if(failedKeysSet!=null && failedKeysSet.size() > 0){
					// An "rvm" failure lists the last candidate and its failing field names joined
					// by commas.
					failedRecordMap = new HashMap<String, String>();
					failedRecordMap.put("err", "rvm");
					StringBuilder sb = new StringBuilder();
					if (sb.length()>0) {
						sb.append(", ");
					}
					sb.append(getFormattedRecord(matchedRecord, lookupType));
					failedRecordMap.put("fr", sb.toString());
					failedRecordMap.put("ffl", String.join(",", failedKeysSet));
					failedRecordsList.add(failedRecordMap);
					if(failedRecordsArr == null){
						failedRecordsArr = new JSONArray();
					}
					failedRecordsArr.add(getDataInJSONFormat(recordToSearch, matchedRecord, failedKeysSet, Boolean.FALSE, lookupType));
					failedKeysSet.clear();
				}
				// A full match on any candidate ends the search for this entry.
				if (isAllFieldMatched) {// to avoid further iterations
					break;
				}
			}
			matchedRecords = null;
		}
		return checkStatus; /*Returns fail-overall status anyone of the search json fails*/
	}
	
	/**
	 * @return highest precedence field name according to configuration of {@link Constants#DNS_FIELD_PREFERENCE_MAP}
	 */
	private String getHighPreferredField(Set<String> fields, int lookupType){
		// Returns the field of the set that comes first in the type's preference list. The rank
		// starts at the last list position, so when no given field ranks higher, the last listed
		// field is returned.
		ArrayList<String> fieldList = (ArrayList) Constants.DNS_FIELD_PREFERENCE_MAP.get(lookupType);
		int rank = fieldList.size() - 1;
		for(String field : fields){
			if(Constants.DNS_FIELDS_TO_EXCLUDE.contains(field)){
				continue;
			}
			
			// A lower index means higher preference; for example, fields at positions 3 and 1
			// return the one at position 1.
			int index = fieldList.indexOf(field);
			if(rank > index){
				rank = index;
			}
		}
		return fieldList.get(rank);
	}
	
	
	/**
	 * @return field count available except ttl and ttlo 
	 */
	private int fieldCount(Set<String> fields){
		// Counts the fields that are not TTL keys; recordsValueCheck uses it to choose between the
		// "rm" and "rmw" failure messages.
		int count = 0;
		for(String field : fields){
			if(Constants.DNS_FIELDS_TO_EXCLUDE.contains(field)){
				continue;
			}
			count++;
		}
		return count;
	}
	
	/**
	 * Returns true when the entry does not constrain the field. TTL conditions and the listed
	 * value fields are then checked against the queried record.
	 */
	private boolean isFieldMatch(HashMap<String, String> recordToSearch, HashMap queriedRecord, String field){
		boolean matchFound = Boolean.TRUE;
		if(recordToSearch.containsKey(field)){
			// For the ttl field, the numeric condition is checked only for authoritative answers.
			// A non-authoritative answer passes as long as the record was found.
			if("ttl".contains(field)){ // To avoid unnessary calculation
				if((field.equals("ttl") && isAuthoritative) || !field.equals("ttl")){ // For TTL field, if TTL is present in queried record it will treat as success
					// The operator is read from "ttlo". Operator 1 needs the record TTL above the
					// value, 2 needs it equal, and 3 needs it below. A TTL of 300 against 600 with
					// operator 1 fails, since 300 <= 600.
					int operation = Util.parseInt(recordToSearch.get(field+"o"), 0);
					long recordValue = Long.parseLong((String)queriedRecord.get(field));
					long searchValue = Util.parseLong(recordToSearch.get(field), -1L);
					// A missing operator or a value that cannot be parsed counts as no match.
					if(operation == 0 || recordValue == -1 || searchValue == -1){ // Not Set (-1) or ttl not parsed (searchValue)
						return Boolean.FALSE;
					}
					if((operation == 1 && recordValue <= searchValue) || (operation == 2 && recordValue != searchValue) || (operation == 3 && recordValue >= searchValue)){
						matchFound = Boolean.FALSE;
					}
				}
			}else if(("addr|target|rcdv|priority|port|wt|pns|admin|serial|flg|prtcl"
					+ "|alg|key|kid|kalg|halg|hash|certauth|tag|rff|rtf|expt|mttl").contains(field)){
				// The listed value fields must be exactly equal as strings; a field absent from
				// the queried record compares as "null".
				if(!recordToSearch.get(field).equals(String.valueOf(queriedRecord.get(field)))){
					matchFound = Boolean.FALSE;
				}
			}
		}
		return matchFound;
	}
	/**
	 * A search value counts as a regex only when it is written as ${...} and its inside compiles;
	 * "${^mail}" is tested as "^mail".
	 */
	private boolean isRegex(String pattern){
		boolean isRegex = Boolean.FALSE;
		// A regex search value is written as ${pattern}
		if(pattern.startsWith("${") && pattern.endsWith("}")){
			pattern = pattern.substring(2, pattern.length()-1);
			try {
				Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
				isRegex = Boolean.TRUE;
			} catch (Exception e) {}
			return isRegex;
		}
		return isRegex;
	}
	/**
	 * Matches with find, case-insensitive, so "${mail}" matches "smtp.mail.example."; a missing
	 * record field is matched as the text "null".
	 */
	private boolean isFieldMatchRegex(HashMap<String, String> recordToSearch, HashMap queriedRecord, String field) {
		boolean matchFound = Boolean.FALSE;
		String pattern = recordToSearch.get(field);
		pattern = pattern.substring(2, pattern.length()-1);
		try {
			Pattern regexPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			if(regexPattern.matcher(String.valueOf(queriedRecord.get(field))).find()) matchFound = Boolean.TRUE;
		} catch (Exception e) {}
		return matchFound;
	}
	/**
	 * Renders a queried record as readable text for failure messages. The type-specific part
	 * follows the lookup type, not the record's own type.
	 */
	private String getFormattedRecord(HashMap<String, String> rec, int lookupType){
		StringBuilder sb = new StringBuilder();
		sb.append("Name:").append(rec.get("rName")).append("  TTL:").append(rec.get("ttl"))
		.append("  Class:").append(DClass.string(Integer.parseInt(rec.get("dClass")))).append("  Type:").append(Type.string(Integer.parseInt(rec.get("rType"))));
		switch(lookupType){
		case Type.A:
		case Type.AAAA:
			sb.append("  Address:").append(rec.get("addr")); break;
		case Type.NS:
		case Type.CNAME:
		case Type.PTR:
			sb.append("  Target").append(rec.get("target")); break;
		case Type.MX:
			sb.append("  Priority:").append(rec.get("priority")).append("  Target:").append(rec.get("target"));break;
		case Type.SOA:
			sb.append("  Primary_NS:").append(rec.get("pns")).append("  Admin:").append(rec.get("admin"))
			.append("  Serial:").append(rec.get("serial")).append("  Refresh_Frequency:").append(rec.get("rff"))
			.append("  Retry_Frequency:").append(rec.get("rtf")).append("  Expire_Time:").append(rec.get("expt"))
			.append("  Minimum_TTL:").append(rec.get("mttl"));break;
		case Type.SRV:
			sb.append("  Priority:").append(rec.get("priority")).append("  Weight:").append(rec.get("wt"))
			.append("  Port:").append(rec.get("port")).append("  Target:").append(rec.get("target")); break;
		case Type.TXT:
			sb.append("  Record_Value:").append(rec.get("rcdv")); break;
		case Type.DNSKEY:
			sb.append("  Flag:").append(rec.get("flg")).append("  Protocol:").append(rec.get("prtcl")).append("  Key_Algorithm:").append(rec.get("kalg"))
			.append("  Key:").append(rec.get("key")); break;
		case Type.DS:
			sb.append("  Key_Id:").append(rec.get("kid")).append("  Key_Algorithm:").append(rec.get("kalg")).append("  Hash_Algorithm:").append(rec.get("halg"))
			.append("  Hash:").append(rec.get("hash")); break;
		case Type.CAA:
			sb.append("  Flag:").append(rec.get("flg")).append("  Tag:").append(rec.get("tag")).append("  Certificate_issuer: ").append(rec.get("certauth")); break;
		}
		return sb.toString();
	}

	/**
	 * Builds the per-failure JSON for the portal, using every field in the type's preference list
	 * so entries share one shape. A missing record gives "value||1" or "" per field; a compared
	 * record gives "search|queried|flag", so addr "a" against "b" when failed gives "a|b|1".
	 */
	@SuppressWarnings("null")
	private JSONObject getDataInJSONFormat(HashMap<String, String> recordToSearch, HashMap<String, String> queriedRecord, Set<String> failedKeySet, boolean isRecordMissing, int lookupType) {
		JSONObject temp = new JSONObject();
		if(isRecordMissing){
			temp.put("rType", lookupType);
			setLogger(Level.INFO,monitorId+" : " +failedKeySet.toString());
			for(String field : (ArrayList<String>) (ArrayList) Constants.DNS_FIELD_PREFERENCE_MAP.get(lookupType)){ // To uniform format to handle at portal side
				temp.put(field, "");
				if((recordToSearch.get(field)) != null){
					temp.put(field,recordToSearch.get(field)+"||"+1);
				}
			}
			return temp;
		}
		temp.put("rName", queriedRecord.get("rName"));
		temp.put("dClass", queriedRecord.get("dClass"));
		temp.put("rType", queriedRecord.get("rType"));
		String valueToSearch = null;
		for(String field : (ArrayList<String>) (ArrayList) Constants.DNS_FIELD_PREFERENCE_MAP.get(lookupType)){ // To uniform format to handle at portal side
			valueToSearch = "";
			if(recordToSearch.get(field) != null){
				valueToSearch = recordToSearch.get(field);
			}
			temp.put(field,valueToSearch+"|"+queriedRecord.get(field)+"|"+(failedKeySet.contains(field) ? 1 : 0));
		}
		return temp;
	}

	/**
	 * Queries each secondary server for the same name and type and compares its records with the
	 * primary answer. It returns null when nothing differs, or a map of non-synced servers,
	 * records and a JSON report of each non-synced server's answer.
	 */
	private HashMap<String, String> checkRecordSynchronization(Record[] primaryRecords, Object[] secondaryServers){
		HashMap<String, String> result = null;
		LinkedList<String> nonSyncServers = null, nonSyncRecords = null;
		JSONObject nonSyncedAnswerSections = null;;
		if(secondaryServers!=null && secondaryServers.length >0 && primaryRecords!=null && primaryRecords.length>0) {
			// The caller's array is sorted in place so that equal record sets line up position by
			// position.
			Arrays.sort(primaryRecords);
			nonSyncServers = new LinkedList<String>();
			nonSyncRecords = new LinkedList<String>();
			nonSyncedAnswerSections = new JSONObject();
			// A server that fails to resolve or query is logged and skipped; it is not counted as
			// out of sync.
			for(Object obj : secondaryServers) {
				try {
					String secServer = String.valueOf(obj);

					InetAddress target = null;
					InetAddress[] allIps = InetAddress.getAllByName(secServer);
					if(allIps!=null){
						// IPv6 mode keeps only IPv6 addresses when there are any, and otherwise
						// all of them; IPv4 mode keeps only IPv4.
						if(useIPv6){
							InetAddress[] ipv6 = GenericUtils.getOnlyIPv6InetAddressess(allIps);
							if(ipv6!=null && ipv6.length > 0){
								allIps = ipv6;
							}
						}else{
							allIps = GenericUtils.getOnlyIPv4InetAddressess(allIps);
						}
						for (InetAddress ip : allIps) {
							// The first address allowed by the private-IP rule is used; the rest
							// are ignored.
							if(restrictPrivateIP && !IPChecker.isPrivateIp(ip) || !restrictPrivateIP){
								target = ip;
								break;
							}else{
								setLogger(Level.WARNING,secServer+" : Secondary Server Target Address private IP found: "+ip);
							}
						}
						if(target == null){
							setLogger(Level.WARNING,secServer+" : Secondary Server Target Address is empty. either it is unresolvable or private ip may be filtered.");
						}else {
							HashMap<String, Object> lookupResult = doLookup(target.getHostAddress(), lookupAddress, lookType, timeOut);
							Record[] secRecords = (Record[]) lookupResult.get("records");
							// A secondary returning more records than the primary, or none, is
							// listed as non-synced without comparing individual records.
							if(secRecords!=null && secRecords.length<=primaryRecords.length) {
								Arrays.sort(secRecords);
								for (int i = 0; i < primaryRecords.length; i++) {
									boolean isFailed = false;
									Record priRec = primaryRecords[i];
									String priRecStr = String.valueOf(priRec);
									// Records are compared position by position, and a mismatch is
									// checked against the whole secondary set. An extra primary
									// record beyond the secondary's count is only checked against
									// the set.
									if(i<secRecords.length) {
										Record secRec = secRecords[i];
										String secRecStr = String.valueOf(secRec);
										if(!priRecStr.equals(secRecStr)) {
											if(!conatinsRecord(priRec,secRecords)) {
												isFailed = true;
											}
										}
									}else {
										if(!conatinsRecord(priRec,secRecords)) {
											isFailed = true;
										}
									}
									// The server's full answer is recorded once. A non-synced
									// record is added only while the list holds no more than the
									// limit, so a limit of 10 allows up to 11 entries.
									if(isFailed) {
										if(!nonSyncServers.contains(secServer)) {
											nonSyncServers.add(secServer);
											JSONObject json = new JSONObject();
											json.put("records", StringUtils.join(secRecords, "\n"));
											json.put("resolved_ip", target.getHostAddress());
											nonSyncedAnswerSections.put(secServer, json);
										}
										if(!nonSyncRecords.contains(priRecStr) && nonSyncRecords.size()<=nonSyncRecordReturnLimit) {
											nonSyncRecords.add(priRecStr);
										}
									}
								}
							}else {
								if(!nonSyncServers.contains(secServer)) {
									nonSyncServers.add(secServer);
									JSONObject json = new JSONObject();
									if(secRecords!=null) {
										json.put("records", StringUtils.join(secRecords, "\n"));
									}
									json.put("resolved_ip", target.getHostAddress());
									nonSyncedAnswerSections.put(secServer, json);
								}
							}
						}
					}
				}catch (Exception e) {
					setLogger(Level.WARNING,"Exception occured while checking synchronization "+e);
				}
			}
		}
		// A result is produced only when at least one server or record was found non-synced.
		if(nonSyncServers != null && (!nonSyncServers.isEmpty() || !nonSyncRecords.isEmpty())) {
			result = new HashMap<String, String>();
			result.put("nonSyncServers", StringUtils.join(nonSyncServers,","));
			result.put("nonSyncRecords", StringUtils.join(nonSyncRecords,","));
			result.put("syncRcaReport", nonSyncedAnswerSections.toString());
		}
		return result;
	}

	/**
	 * Two records are treated as equal when their text forms are equal, TTL included.
	 */
	private boolean conatinsRecord(Record record,Record []records) {
		if(record!=null && records!=null) {
			for (Record r : records) {
				if(r!=null && r.toString().equals(record.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resolves the configured name server and returns the address to query. For DNS-over-HTTPS
	 * only the URL's host is resolved. It returns null when no server is configured, or in IPv6
	 * mode when no IPv6 address remains.
	 */
	private String resolveTargetNameServer() throws UnknownHostException {
		String targetIP = null;
		if (targetAddress != null && !targetAddress.isEmpty()) {
			ArrayList<String> ips = new ArrayList<String>();
			InetAddress[] inetAddressess = null;
			inetAddressess = InetAddress.getAllByName(isDoh ? Util.getHost(targetAddress) : targetAddress);
			// With the restriction on, private addresses are filtered out before one is chosen.
			if(restrictPrivateIP){
				inetAddressess = EUMSecurityUtil.getPublicAddresses(inetAddressess); //To restrict private IP filtering
			}
			// The full address list is kept for the MO config block in getResponseInXml.
			targetAddressResolvedIps = inetAddressess; //To get Addr field for ResolvedIP & IPv6 support filtering for targetAddress
			// In IPv6 mode the loop keeps overwriting, so the last IPv6 address in the list is
			// chosen.
			if (useIPv6)
			{    //IPv6
				for (InetAddress ia : targetAddressResolvedIps){
					if (InetAddressUtils.isIPv6Address(ia.getHostAddress())){
						targetIP = ia.getHostAddress();
					}
				}
			}else{
				// In IPv4 mode the first address is taken as resolved, whatever its version.
				targetIP = targetAddressResolvedIps[0].getHostAddress();
			}

		}
		if(isTools && (targetAddress == null || targetAddress.isEmpty())){
			targetIP = null; 	// Rootserver targetAddress Not Specified error to show up to user
		}
		return targetIP;
	}
	
	/**
	 * Command-line entry point: with no arguments it polls a built-in config, and with one
	 * argument it loads the config from a properties file.
	 */
	public static void main( String args[] ) {
		Hashtable dnsConfig = new Hashtable();
		DNSDataCollector dc = new DNSDataCollector();
		try {
			if(args.length == 0 ){
				dnsConfig.put("mid","1000000000103");
				dnsConfig.put("port","53");
				dnsConfig.put("t","3");
				dnsConfig.put("a","lookup-target.example");
				dnsConfig.put("server","1.1.1.1");
				// The second put of "server" replaces the first, so the built-in config runs over
				// DNS-over-HTTPS.
				dnsConfig.put("server","https://one.one.one.one/dns-query");
				dnsConfig.put("Search_Field","");
				dnsConfig.put("Search_Value","");
				dnsConfig.put("hostip","");
				dnsConfig.put("lookupt",String.valueOf(Type.A));
				dnsConfig.put("log","1");
				dnsConfig.put("dnssec","false");
				dnsConfig.put("use_ipv6", "false");
				dnsConfig.put("locid","1");
			}else if(args.length == 1){

				// An absent or empty file leaves the config empty, and the check below then stops
				// the run.
				FileInputStream fi = null;
				try {
					File file = new  File(args[0]);
					Properties props = new Properties();
					if (file.exists() && file.length() > 0) {
						dnsConfig = new Hashtable();
						fi = new FileInputStream(file);
						props.load(fi);
						logger.log(Level.INFO, "Props recvd="+props);
						dnsConfig.putAll(props);
					}
				} finally {
					if (fi != null) {
						fi.close();
					}
				}
			}
			if(dnsConfig.isEmpty()){
				logger.log(Level.INFO,"PortDataCollector : main : Config was empty. So execution stops");
				return;
			}

			// Times the whole poll, including the finally-block log flush.
			long temp = System.currentTimeMillis();
			dc.startDatacollection(dnsConfig);
			logger.log(Level.INFO,  "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~Total time: "+(System.currentTimeMillis() - temp ));
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in main : "+e.getStackTrace());
			e.printStackTrace();
		}
	}
	
}
