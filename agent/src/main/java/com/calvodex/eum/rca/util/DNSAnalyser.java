/*
 * Diagnoses how one domain name resolves and builds a JSON report of what each DNS server
 * returned, with numeric error codes for every problem found. analyse() runs a fixed sequence:
 * queries to caller-configured name servers, then (unless the input is an address) the system
 * resolvers, an iterative trace from the root servers down through TLD and authoritative servers
 * that follows CNAME chains, optionally public resolvers, and finally reverse lookups of given
 * IPs. Every single query goes through the static resolve(), which writes timing, flags, answers
 * and error codes into the report object it is handed; retries are recorded as nested reports.
 * Instance fields carry state across one run: reportJson, the cached system resolvers and root
 * servers, the CNAME path and the authoritative-server counters that decide whether public
 * resolvers are asked.
 */
package com.calvodex.eum.rca.util;

import com.google.common.net.InternetDomainName;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.dns.util.SimpleResolver;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * The codes below are the values putErrorCode appends to "error_codes" arrays in the report, so
 * changing a number changes the report content itself.
 */
public class DNSAnalyser {
	public static final int NO_TLD_SERVER_RECORD = 1;
	public static final int NO_AUTHORITATIVE_SERVER_RECORD = 2;
	public static final int UNABLE_TO_RESOLVE_NAMESERVER_DOMAIN = 3;
	public static final int UNABLE_TO_PARSE_DOMAIN = 4;
	public static final int TIMED_OUT = 5;
	public static final int NETWORK_ERROR = 6;
	public static final int DNS_RESP_ERROR = 7;
	public static final int TOO_MANY_CNAME = 8;
	public static final int NO_SUCH_DOMAIN_IN_AUTHORITATIVE_SERVER = 9;
	public static final int NO_RECORDS_FOUND = 10;
	public static final int POSSIBLE_OF_DNSSEC_FAIL = 11;
	public static final int GLUE_RECORD_MISMATCH = 12;
	public static final int TRUNCATED_BUT_TCP_MODE_FAIL = 13;
	public static final int TCP_CONNECTION_REFUSED = 14;
	public static final int TCP_CONNECTION_ERROR = 15;
	public static final int CIRCULAR_NS_REFERENCE_WITHOUT_GLUE_RECS = 16;
	public static final int NO_PTR_RECORD = 17;
	public static final int CNAME_LOOP = 18;
	
	private int authoritativeFailedCount = 0; // Authoritative servers that answered with a non-zero response code.
	private int authoritativeServerCount = 0; // Authoritative servers that answered.
	
	/**
	 * Codes that mean the server gave no usable reply at all; a match with any of them triggers
	 * the TCP/UDP switch retry, marks a failed TCP retry after truncation, and starts the glue
	 * mismatch analysis in resolveRecursively.
	 */
	public static final ArrayList<Integer> SERVER_UNAVAILABLE_ERROR_CODES = new ArrayList<Integer>(Arrays.asList(TIMED_OUT, NETWORK_ERROR,
			TCP_CONNECTION_REFUSED, TCP_CONNECTION_ERROR));
	
	/**
	 * TCP forces TCP in resolve; UDP stays on UDP and tells the resolver to ignore truncation, so
	 * a truncated reply comes back and the callers retry it explicitly; INDEPEND sets neither
	 * option and leaves truncation handling to the resolver.
	 */
	public enum PacketStrategy {
		TCP, UDP, INDEPEND
	}

	/**
	 * One query to a caller-chosen server: server, question and type come from the constructor,
	 * and the packet strategy stays INDEPEND unless setPacketStrategy changes it.
	 */
	public static class CustomNameServerResolvingConfig {
		String server = null;
		String question = null;
		int type = Type.A;
		PacketStrategy packetStrategy = PacketStrategy.INDEPEND;

		public CustomNameServerResolvingConfig(String server, String question, int type) {
			this.server = server;
			this.question = question;
			this.type = type;
		}

		public void setPacketStrategy(PacketStrategy packetStrategy) {
			this.packetStrategy = packetStrategy;
		}
	}

	/**
	 * Filled lazily by resolveSystemResolvers with at most three addresses and then reused for the
	 * rest of the instance's life.
	 */
	String[] systemResolvers = null;
	/**
	 * Fetched once by getRootServers and reused by every trace; stays null, and is asked for again
	 * on the next call, if no system resolver replied.
	 */
	Record[] rootServers = null;
	/**
	 * Recreated at the start of each analyse call; the CNAME walk and the string form of resolve
	 * add entries to it directly.
	 */
	JSONObject reportJson = null;
	Cache cache = new Cache();
	/**
	 * Handed to every resolve call made by this instance and echoed as "timeout" in a report when
	 * a query times out.
	 */
	int timeout = 3;
	/**
	 * getCNameDomainResolver traces at most cNameLimit + 1 names; if the trace at index cNameLimit
	 * still ends in a CNAME, TOO_MANY_CNAME is recorded.
	 */
	int cNameLimit = 10;
	String domain = null;
	int type = Type.A;
	String[] ipsToReverseLookup = null;
	CustomNameServerResolvingConfig[] customNameServersConfig = null;
	boolean preferIpv6 = false;
	boolean enableDomainAnalyse = true;
	/**
	 * Absolute names (with trailing dot) seen in the current CNAME chain; cleared at the start of
	 * each walk and used to detect loops.
	 */
	HashSet<String> cnamePath = new HashSet<>();
	/**
	 * Maximum referral depth for resolveRecursively; the counter starts at 0 at the root level.
	 */
	private final int recursiveCallLimit = 10;
	private boolean resolveByPublicResolvers = Boolean.FALSE;

	public DNSAnalyser(String domain) {
		this(domain, Type.A);
	}

	/**
	 * Type.check rejects a type outside the 16-bit range before anything is stored. The input is
	 * reduced to its host part when Util.extractHostFromString finds one, otherwise kept as given.
	 * When the result is in address format, domain analysis is turned off, so analyse only runs
	 * the custom name server queries and reverse lookups.
	 */
	public DNSAnalyser(String domain, int type) {
		Type.check(type);
		this.domain = domain;
		this.type = type;
		String extractedDomain = Util.extractHostFromString(this.domain);
		this.domain = extractedDomain != null ? extractedDomain : this.domain;
		if(Util.isValidAddressFormat(this.domain)) {
			disableDomainAnalyse();
		}
	}

	public void setResolveByPublicResolvers(boolean resolveByPublicResolvers) {
		this.resolveByPublicResolvers = resolveByPublicResolvers;
	}

	public void setCustomNameServers(CustomNameServerResolvingConfig[] customNameServersConfig) {
		this.customNameServersConfig = customNameServersConfig;
	}

	public void setReverseLookupIp(String[] ips) {
		ipsToReverseLookup = ips;
	}

	public void setPreferIpv6(boolean preferIpv6) {
		this.preferIpv6 = preferIpv6;
	}

	public void disableDomainAnalyse() {
		this.enableDomainAnalyse = false;
	}

	/**
	 * Builds a fresh report with "version", a "domain_path" array that starts with the queried
	 * domain, and one object per name on that path keyed by the name itself. Any exception
	 * escaping the steps is logged and the partly filled report is still returned, so callers
	 * never get null.
	 */
	public JSONObject analyse() {
		this.reportJson = new JSONObject();
		try {
			this.reportJson.put("version", "1.0");

			// A null domain is reported as the text "null" through String.valueOf, next to the
			// parse error code.
			if (this.domain == null || this.domain.trim().isEmpty()) {
				this.reportJson.put("q_domain", String.valueOf(domain));
				putErrorCode(this.reportJson, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
				return this.reportJson;
			}

			JSONArray domain_path = new JSONArray();
			domain_path.put(this.domain);
			this.reportJson.put("domain_path", domain_path);
			JSONObject domainReport = new JSONObject();
			this.reportJson.put(this.domain, domainReport);

			Message query = null;
			try {
				// The query is built here mainly to check that the name parses; on failure the
				// parse error goes into the domain's own report and nothing else is run.
				query = createQuery(this.domain, this.type);
			} catch (TextParseException e) {
				domainReport.put("q_domain", this.domain);
				putErrorCode(domainReport, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
				return this.reportJson;
			}

			// Runs before and independently of domain analysis, so it also runs for address input;
			// results go under "custom_nameServers" in the first domain report.
			resolveByCustomNameServers(domainReport);
			if (this.enableDomainAnalyse) {
				domainAnalyse(query, domainReport);
			}
			
			if (ipsToReverseLookup != null && ipsToReverseLookup.length != 0) {
				JSONArray revLookups = new JSONArray();
				this.reportJson.put("reverse_lookup", revLookups);
				for (String ip : ipsToReverseLookup) {
					if (Util.isValidAddressFormat(ip)) {
						JSONObject revLookup = new JSONObject();
						revLookups.put(revLookup);
						revLookup.put("ip", ip);
						try {
							String reverseLookupedDomain = InetAddress.getByName(ip).getCanonicalHostName();
							if (reverseLookupedDomain.equals(ip)) {
								putErrorCode(revLookup, NO_PTR_RECORD);
							} else {
								revLookup.put("domain", reverseLookupedDomain);
							}
						} catch (UnknownHostException e) {
							putErrorCode(revLookup, NO_PTR_RECORD);
							EUMLog.log("RCADC", "UnknownHostException while doing reverse lookup : " + e);
						}
					} else {
						EUMLog.log("RCADC", ip
								+ " is not an valid address format for reverse lookup.");
					}
				}
				// When every entry failed the address format check, the empty array is removed so
				// the key is absent rather than empty.
				if (revLookups.length() == 0) {
					this.reportJson.remove("reverse_lookup");
				}
			}
		} catch (Exception e) {
			EUMLog.log("RCADC", "Exception while doing Xbill DNS Analyse : " + Util.getStackTrace(e));
		}
		return this.reportJson;
	}
	
	/**
	 * Order matters: all system resolvers are asked first (resolveByAll is true), then the
	 * iterative trace resets and fills the authoritative counters that the public resolver check
	 * reads. Public resolvers are skipped when the counts are equal, which includes the case where
	 * no authoritative server answered (0 and 0); with two answering and one failing they are
	 * asked.
	 */
	protected void domainAnalyse( Message query, JSONObject report){
		if (this.systemResolvers == null) {
			resolveSystemResolvers();
		}
		resolveBySystemResolvers(query, report, true);
		Message currentQuery = query;
		getCNameDomainResolver(currentQuery,report);
		if( this.resolveByPublicResolvers && !ObjectHolder.isProbe
				&& this.authoritativeServerCount!=this.authoritativeFailedCount){
			
			resolveByPublicResolvers(currentQuery, report);
		}
		
	}

	/**
	 * Traces the current name, and while its answer holds no record of the requested type but a
	 * CNAME, moves on to the CNAME target with a new per-domain report. The walk stops on a
	 * missing trace response, on any other kind of answer, on a loop, on the CNAME limit or on an
	 * unparsable target. Loop and limit errors are written to the first domain's report, not to
	 * the current one.
	 */
	private void getCNameDomainResolver(Message currentQuery, JSONObject report) {
		JSONObject currentReport = report;
		cnamePath.clear();
		this.authoritativeServerCount = 0;
		this.authoritativeFailedCount = 0;
		cnamePath.add(currentQuery.getQuestion().getName().toString());
		for (int i = 0 ; i < cNameLimit + 1; i++) {
			Message response = trace(currentQuery, currentReport);
			if (response == null) {
				break;
			}
			LinkedList<Record> records = new LinkedList<Record>();
			// findAndFillAddresses returns the requested records, or only the last CNAME when none
			// matched, so a single CNAME entry means the name is an alias without its own records
			// of that type.
			findAndFillAddresses(currentQuery.getQuestion().getName(), this.type,
					response.getSectionArray(Section.ANSWER), records);
			
			if (records == null || records.size() != 1 || records.get(0).getType() != Type.CNAME) {
				break;
			}

			LinkedList<Record> cNameRecords = new LinkedList<Record>();
			// With the CNAME type itself as the target type, no chain following happens here: only
			// CNAME records owned by the queried name are collected for the loop check.
			findAndFillAddresses(currentQuery.getQuestion().getName(), Type.CNAME,
					response.getSectionArray(Section.ANSWER), cNameRecords);
			
			for (Record rec : cNameRecords) {
				String cname = ((CNAMERecord)rec).getTarget().toString();
				// Example: a CNAME b, then b CNAME a leaves {a., b.} in the path, so the target a.
				// is found and CNAME_LOOP is recorded with "cl_domain" set to a.
				if (cnamePath.contains(cname)) { // loop exist
					putErrorCode(report, CNAME_LOOP);
					report.put("cl_domain", cname);
					return;
				} else {
					cnamePath.add(cname);
				}
			}
			
			// Checked after the loop test, so with cNameLimit 10 an alias seen on the eleventh
			// trace (i equal to 10) is reported as TOO_MANY_CNAME instead of being traced.
			if (i == cNameLimit) {
				putErrorCode(report, TOO_MANY_CNAME);
				report.put("cnameLimit", cNameLimit);
				return;
			}

			// Cname Found
			String domain = ((CNAMERecord) records.get(0)).getTarget().toString();
			this.reportJson.getJSONArray("domain_path").put(domain);
			currentReport = new JSONObject();
			this.reportJson.put(domain, currentReport);
			
			try {
				Message cnameQuery = createQuery(domain, type);
				currentQuery = cnameQuery;
			} catch (TextParseException e) {
				currentReport.put("q_domain", domain);
				putErrorCode(currentReport, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
				return;
			}
		}
	}

	/**
	 * Takes the first configured resolvers, at most three; with five configured only the first
	 * three are used. With none configured the array is empty, so the system resolver queries do
	 * nothing and no root servers can be fetched.
	 */
	private void resolveSystemResolvers() {
		List<InetSocketAddress> resolverList = ResolverConfig.getCurrentConfig().servers();
		int size = resolverList.size() > 3 ? 3 : resolverList.size();
		this.systemResolvers = new String[size];
		for (int i = 0; i < size; i++) {
			InetSocketAddress address = resolverList.get(i);
			this.systemResolvers[i] = address.getAddress().getHostAddress();
		}
	}

	/**
	 * Drops OPT pseudo-records, which appear because resolve enables EDNS, so an empty result
	 * really means no glue addresses were sent. On any exception, including a null array, the
	 * input is returned unchanged.
	 */
	private Record[] getProperAdditionalRecord(Record[] additional) {
		try {
			ArrayList<Record> recordArrayList = new ArrayList<Record>();
			for (Record record : additional) {
				if (record.getType() != Type.OPT) {
					recordArrayList.add(record);
				}
			}
			if (recordArrayList.size() > 0) {
				additional = recordArrayList.toArray(new Record[0]);
			} else {
				additional = new Record[0];
			}
		} catch (Exception e) {
			EUMLog.log("RCADC", "Exception while getting Proper AdditionalRecord : " + e);
		}
		return additional;
	}

	/**
	 * Asks each system resolver in turn for the root NS set and stops at the first resolver that
	 * replies at all. Glue addresses in the additional section are used directly; without them the
	 * first up to three answer records that are NS records are resolved through InetAddress into A
	 * and AAAA records with TTL 0. An empty result still ends the search.
	 */
	protected Record[] getRootServers() {
		if (this.systemResolvers == null) {
			resolveSystemResolvers();
		}
		if (this.rootServers == null) {
			for (int i = 0; i < this.systemResolvers.length; i++) {
				try {
					JSONObject report = new JSONObject();
					Message query = DNSAnalyser.createQuery(".", Type.NS);
					// RD is set so the system resolver recurses for the root NS set instead of
					// referring.
					query.getHeader().setFlag(Flags.RD);
					Message response = DNSAnalyser.resolve(query, this.systemResolvers[i], 2, report, false,
							PacketStrategy.INDEPEND);
					if (response != null) {
						Record[] additional = response.getSectionArray(Section.ADDITIONAL);
						additional = getProperAdditionalRecord(additional);
						if (additional.length != 0) {
							this.rootServers = additional;
							break;
						} else {
							LinkedList<Record> root = new LinkedList<>();
							Record[] answers = response.getSectionArray(Section.ANSWER);
							if (answers.length != 0) {
								int limit = (answers.length > 3) ? 3 : answers.length;
								for (int j = 0; j < limit; j++) {
									Record record = answers[j];
									if (record.getType() == Type.NS) {
										InetAddress[] inets = InetAddress.getAllByName(record.rdataToString());
										convertInetsToRecords(record, inets, root);
									}
								}
							}
							this.rootServers = root.toArray(new Record[root.size()]);
							break;
						}
					}else {
						EUMLog.log("RCADC", "Response is null while resolving root servers : "+ report);
					}
				} catch (Exception e) {
					EUMLog.log("RCADC", "Exception while resolving root server : " + e);
				}
			}
		}
		return this.rootServers;
	}

	public Message trace(Message query, JSONObject report) {
		JSONArray trace = new JSONArray();
		report.put("trace", trace);
		try {
			InternetDomainName tldDomain = InternetDomainName.from(query.getQuestion().getName().toString())
					.registrySuffix();

			JSONObject params = new JSONObject();
			params.put("isRootServers", true);
			params.put("parentReport", report);
			return resolveRecursively(query, getRootServers(),
					this.timeout, trace, tldDomain != null ? tldDomain.toString() + "." : "", params, ".", 0);
		} catch (IllegalArgumentException e) {
			report.put("q_domain", query.getQuestion().getName().toString());
			putErrorCode(report, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
		}
		return null;
	}

	/**
	 * Writes "server" and a "queries" object keyed by the type name. RD is set on the caller's
	 * Message, which stays set after the call. With canRetry, a truncated reply is resent over
	 * TCP, and a reply with a server-unavailable code is resent over the other transport (TCP goes
	 * to UDP, UDP and INDEPEND go to TCP); later notes then go into the retry report.
	 */
	public Message resolveByResolver(Message query, String resolver, JSONObject report, PacketStrategy pactStrgy, boolean canRetry) {
		report.put("server", resolver);
		JSONObject queries = new JSONObject();
		report.put("queries", queries);
		JSONObject queryReport = new JSONObject();
		queries.put(Type.string(query.getQuestion().getType()), queryReport);
		query.getHeader().setFlag(Flags.RD);
		Message response = resolve(query, resolver, this.timeout, queryReport, true, pactStrgy);
		if (canRetry) {
			if (queryReport.optBoolean("truncated")) {
				JSONObject retryReport = new JSONObject();
				queryReport.put("retry_truncation", retryReport);
				response = resolve(query, resolver, timeout, retryReport, false, PacketStrategy.TCP);
			// The TCP retry after truncation failing with an unavailable code gets an extra
			// TRUNCATED_BUT_TCP_MODE_FAIL code.
			if (retryReport.has("error_codes") && isAnyErrorCodeMatch(SERVER_UNAVAILABLE_ERROR_CODES, retryReport.optJSONArray("error_codes"))) {
				putErrorCode(retryReport, TRUNCATED_BUT_TCP_MODE_FAIL);
			}
			queryReport = retryReport;
			}
			else if(queryReport.has("error_codes") && isAnyErrorCodeMatch(SERVER_UNAVAILABLE_ERROR_CODES,queryReport.optJSONArray("error_codes"))) {
				JSONObject retryReport = new JSONObject();
				queryReport.put("retry_packet_switch", retryReport);
				response = resolve(query, resolver, timeout, retryReport, false, pactStrgy == PacketStrategy.TCP ? PacketStrategy.UDP : PacketStrategy.TCP);
				queryReport = retryReport;
			}
		}
		if (response != null) {
			queryReport.put("raw", response.toString());

			// A SERVFAIL from a recursive server is resent with dnssec false, which sets CD; if
			// that reply is no longer SERVFAIL, validation is the likely cause and
			// POSSIBLE_OF_DNSSEC_FAIL is added. The returned response is then the CD one.
			if (response.getRcode() == Rcode.SERVFAIL && response.getHeader().getFlag(Flags.RA)) {
				JSONObject queryReport1 = new JSONObject();
				response = resolve(query, resolver, this.timeout, queryReport1, false, pactStrgy);
				if (response != null) {
					queryReport1.put("raw", response.toString());
					if (response.getRcode() != Rcode.SERVFAIL) {
						putErrorCode(queryReport, POSSIBLE_OF_DNSSEC_FAIL);
					}
				}
				queryReport.put("nodnssec", queryReport1);
			}
		}
		return response;
	}

	/**
	 * Each resolver gets its own report in "system_resolvers", without retries. The first non-null
	 * response is returned; with resolveByAll false the loop also stops there. systemResolvers
	 * must already be filled.
	 */
	protected Message resolveBySystemResolvers(Message query, JSONObject report, boolean resolveByAll) {
		JSONArray sysResolverReports = new JSONArray();
		report.put("system_resolvers", sysResolverReports);
		Message response = null;
		Message responseToReturn = null;
		for (String resolver : this.systemResolvers) {
			JSONObject sysreport = new JSONObject();
			response = resolveByResolver(query, resolver, sysreport, PacketStrategy.INDEPEND, false);
			if (responseToReturn == null) {
				responseToReturn = response;
			}
			sysResolverReports.put(sysreport);
			if (response != null && !resolveByAll) {
				break;
			}
		}
		return responseToReturn;
	}
	/**
	 * Candidates come from Constants.publicDnsResolversSet, or the built-in list when that set is
	 * empty. With fewer than three candidates all are used; otherwise two distinct ones are picked
	 * at random, e.g. with six entries index 4 is taken, indexes are redrawn until one differs
	 * from 4, say 1, and that second one is added.
	 */
	protected Message resolveByPublicResolvers( Message query, JSONObject report){

		SecureRandom random = new SecureRandom();
		JSONArray publicResolverReports = new JSONArray();
		Message response = null;
		Message responseToReturn = null;
		Set<String> finalPublicResolvers = new HashSet<String>();

		List<String> publicDnsResolvers = new ArrayList<String>();
		publicDnsResolvers.addAll(Constants.publicDnsResolversSet);
		if(publicDnsResolvers.size() < 1){
			publicDnsResolvers.addAll(Arrays.asList("8.8.8.8","8.8.4.4","208.67.222.222","208.67.220.220","1.1.1.1","1.0.0.1"));
		}

		int value = random.nextInt(publicDnsResolvers.size());
		int previousValue = value;

		if(publicDnsResolvers.size() < 3){
			finalPublicResolvers.addAll(publicDnsResolvers);
		}else{
			while (finalPublicResolvers.size() < 2) {

				finalPublicResolvers.add(publicDnsResolvers.get(value));
				while (true) {
					value = random.nextInt(publicDnsResolvers.size());
					if (value != previousValue) {
						previousValue = value;
						break;
					}
				}
			}
		}
		if(finalPublicResolvers.size() > 0){
			report.put("public_resolvers", publicResolverReports);
		}

		// HashSet order decides the query order; each resolver gets its own report, and the first
		// non-null response is returned.
		for (String resolver : finalPublicResolvers) {
			JSONObject publicreport = new JSONObject();
			response = resolveByResolver(query, resolver, publicreport, PacketStrategy.INDEPEND, false);
			if (responseToReturn == null) {
				responseToReturn = response;
			}
			publicResolverReports.put(publicreport);
		}
		return responseToReturn;
	}

	/**
	 * Runs every configured entry with retries allowed, each with its own report in
	 * "custom_nameServers"; an entry whose question cannot be parsed records the parse error and
	 * is skipped. Returns the first non-null response, or null when no servers are configured.
	 */
	protected Message resolveByCustomNameServers(JSONObject report) {
		Message responseToReturn = null;
		if (this.customNameServersConfig != null) {
			JSONArray custNSReports = new JSONArray();
			report.put("custom_nameServers", custNSReports);
			Message response = null;
			for (CustomNameServerResolvingConfig config : this.customNameServersConfig) {
				JSONObject nsReport = new JSONObject();
				custNSReports.put(nsReport);
				try {
					Message query = createQuery(config.question, config.type);
					response = resolveByResolver(query, config.server, nsReport, config.packetStrategy, true);
				} catch (TextParseException e) {
					nsReport.put("q_domain", config.question);
					putErrorCode(nsReport, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
				}

				if (responseToReturn == null) {
					responseToReturn = response;
				}
			}
		}
		return responseToReturn;
	}

	/**
	 * Handles one delegation level per call: queries the given servers without recursion, records
	 * one report per server in a new inner array of the trace, then follows the referral of the
	 * first response at this level with a deeper call. params is shared by all levels of one trace
	 * and carries the level flags, the SOA primary server name and whether it was found or
	 * appended.
	 */
	protected Message resolveRecursively(Message query, Record[] nameServers, int timeout,
			JSONArray reports, String tldDomain, JSONObject params, String referredNameStr, int counter) {

			// Exceeding the limit logs an event and throws; trace does not catch it, so it ends
			// the analysis in analyse's catch-all.
			if(counter > this.recursiveCallLimit) {
				AppLogEvents.addEvent("UNHANDLED_CASE", "Recursive call limit reached : "+Thread.currentThread().getName());
				throw new RuntimeException("Recursive call limit reached");
			}
			// The same Message object is shared with resolveByResolver, which sets RD, so each
			// path sets the flag it needs before sending.
			query.getHeader().unsetFlag(Flags.RD);
			Message responseToReturn = null;

			JSONArray allreports = new JSONArray();
			reports.put(allreports);

			boolean isRootServers = params.optBoolean("isRootServers", false);
			boolean isTLDServers = params.optBoolean("isTLDServers", false);
			boolean isDomainAuthServer = false;

			// Level flags are read and then removed, so a deeper call only sees isTLDServers when
			// this call sets it again before recursing.
			if (isRootServers) {
				params.remove("isRootServers");
			} else if (params.optBoolean("isTLDServers", false)) {
				params.remove("isTLDServers");
			}

			// Counts servers with no response or a non-zero response code; three such servers end
			// the level.
			int errorFoundServers = 0;

			HashSet<String> usedServers = new HashSet<String>();

			// Becomes false once the SOA primary has been appended, so every server queried after
			// that is marked "is_not_listed".
			boolean isNsRecordServer = true;

			// Stops after three servers have failed to answer.
			for (int i = 0; i < nameServers.length && 3 > errorFoundServers; i++) {
				JSONObject nsReport = null;
				try {
					Record nameServer = nameServers[i];

					// Only IPv4 glue is used for the iterative queries; AAAA records only matter
					// for the SOA query when preferIpv6 is set.
					if (nameServer.getRRsetType() == Type.AAAA) {
						continue;
					}
					String nameServerName = null;
					// NS records without glue are named and queried by their target host name,
					// which resolve must look up; address records are named by their owner name.
					if (nameServer.getRRsetType() == Type.NS) {
						nameServerName = nameServer.rdataToString();
					} else {
						nameServerName = nameServer.getName().toString();
					}

					// A server name is queried once per level, so several glue addresses for one
					// name lead to a single query at its first address.
					if (usedServers.contains(nameServerName)) {
						continue;
					}
					usedServers.add(nameServerName);

					nsReport = new JSONObject();
					nsReport.put("server", nameServerName);

					// Marks the SOA primary appended at the end of the list, and anything after
					// it, as not listed in the NS set.
					if ((i == nameServers.length - 1 && params.optBoolean("NS_taken_from_SOA", false))
							|| !isNsRecordServer) {
						nsReport.put("is_not_listed", true);
					}

					JSONObject queries = new JSONObject();
					nsReport.put("queries", queries);
					JSONObject queryReport = new JSONObject();
					queries.put(Type.string(query.getQuestion().getType()), queryReport);
					// Below the TLD level the query is sent over plain UDP with truncation visible
					// so it can be retried explicitly; root and TLD servers use INDEPEND and get
					// no retry here.
					boolean isTLDDomainResolvingDone = !isRootServers && !isTLDServers;
					PacketStrategy pacStrgy = isTLDDomainResolvingDone ? PacketStrategy.UDP
							: PacketStrategy.INDEPEND;
					Message response = resolve(query, nameServer.rdataToString(), timeout, queryReport, false,
							pacStrgy);

					/*
					 * 1) Failure of Truncation Udp failed server to TCP Packet Strategy
					 */
					if (isTLDDomainResolvingDone) {
						if (queryReport.optBoolean("truncated")) {
							JSONObject retryReport = new JSONObject();
							queryReport.put("retry_truncation", retryReport);
							response = resolve(query, nameServer.rdataToString(), timeout, retryReport, false,
									PacketStrategy.TCP);
							if (retryReport.has("error_codes") && isAnyErrorCodeMatch(SERVER_UNAVAILABLE_ERROR_CODES,retryReport.optJSONArray("error_codes"))) {
								putErrorCode(retryReport, TRUNCATED_BUT_TCP_MODE_FAIL);
							}
							queryReport = retryReport;
						} else if (queryReport.has("error_codes") && isAnyErrorCodeMatch(SERVER_UNAVAILABLE_ERROR_CODES,queryReport.optJSONArray("error_codes"))) {
							JSONObject retryReport = new JSONObject();
							queryReport.put("retry_packet_switch", retryReport);
							response = resolve(query, nameServer.rdataToString(), timeout, retryReport, false,pacStrgy == PacketStrategy.TCP ? PacketStrategy.UDP : PacketStrategy.TCP);
							queryReport = retryReport;
						}

						/*
						 * 2) Glue Mismatch
						 */
						if (queryReport.has("error_codes") && nameServer.getRRsetType() != Type.NS
								&& isAnyErrorCodeMatch(SERVER_UNAVAILABLE_ERROR_CODES,queryReport.optJSONArray("error_codes"))) {
							JSONObject glueMisMatchAnalysis = new JSONObject();
							nsReport.put("glue_mismatch_analysis", glueMisMatchAnalysis);
							try {
								Message nsDomainQuery = createQuery(nameServerName, nameServer.getRRsetType());
								Message nsDomainQueryResponse = resolveBySystemResolvers(nsDomainQuery,glueMisMatchAnalysis, false);
								if (nsDomainQueryResponse != null) {
									Record[] nsResolveIpRecs = nsDomainQueryResponse.getSectionArray(Section.ANSWER);
									boolean isGlueMismatch = true;
									for (Record rec : nsResolveIpRecs) {
										if (rec.rdataToString().equals(nameServer.rdataToString())) {
											isGlueMismatch = false;
											break;
										}
									}
									if (isGlueMismatch) {
										putErrorCode(glueMisMatchAnalysis, GLUE_RECORD_MISMATCH);
									}
								}
							} catch (TextParseException e) {
								glueMisMatchAnalysis.put("q_domain", nameServerName);
								putErrorCode(glueMisMatchAnalysis, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
							}
						}
					}

					// A missing response counts toward the three-failure limit and leaves no
					// referral to follow.
					if(response == null) {
						errorFoundServers++;
						continue;
					}

					// The first response received at this level is the one whose referral is
					// followed after the loop.
					if (responseToReturn == null) {
						responseToReturn = response;
					}

					Record[] authoritySec = response.getSectionArray(Section.AUTHORITY);
					Record[] additionalSec = response.getSectionArray(Section.ADDITIONAL);
					additionalSec = getProperAdditionalRecord(additionalSec);

					// At TLD level, a referral with no glue whose first NS host lies under its own
					// zone, e.g. "ns1.example.com." for "example.com.", cannot be reached without
					// glue, so code 16 is added.
					if (isTLDServers && additionalSec.length == 0 && authoritySec.length > 0
							&& authoritySec[0].rdataToString().endsWith(authoritySec[0].getName().toString())) {
						putErrorCode(queryReport, CIRCULAR_NS_REFERENCE_WITHOUT_GLUE_RECS);
					}

					boolean isAuthoritativeAnswer = response.getHeader().getFlag(Flags.AA);
					// The first part is always true because root and TLD flags are never set
					// together, so this branch holds authoritative replies at any level and every
					// reply below the TLD level; other replies are referrals.
					if ((!isRootServers || !isTLDServers) && isAuthoritativeAnswer
							|| ((!isRootServers && !isTLDServers))
							){
						queryReport.put("raw", response.toString());
						// For SOA Details
						isDomainAuthServer = (!isRootServers && !isTLDServers && isAuthoritativeAnswer);
						if (isDomainAuthServer) {
							nsReport.put("is_authoritative_server", true);
							this.authoritativeServerCount++;
							if (response.getRcode() != 0) {
								this.authoritativeFailedCount++;
							}
							// The same server is asked for the SOA of the zone it was referred
							// for, to learn which listed server is the primary. With preferIpv6 an
							// AAAA record of the same owner in this level's list is used instead,
							// when present.
							if (this.type != Type.SOA) {
								try {
									Message soaQuery = createQuery(referredNameStr, Type.SOA);
									JSONObject soaQueryReport = new JSONObject();
									if (this.preferIpv6) {
										Record tmpNameServer = findAddress(nameServer.getName(), nameServers, Type.AAAA);
										if (tmpNameServer != null) {
											nameServer = tmpNameServer;
										}
									}
									Message soaResponse = resolve(soaQuery, nameServer.rdataToString(), timeout,
											soaQueryReport, false, PacketStrategy.INDEPEND);
									if (soaResponse != null) {
										LinkedList<Record> answer = findAddresses(Type.SOA,
												soaResponse.getSectionArray(Section.ANSWER));
										LinkedList<Record> authority = findAddresses(Type.SOA,
												soaResponse.getSectionArray(Section.AUTHORITY));

										Record record = null;
										if (answer.size() > 0) {
											record = answer.get(0);
										} else if (authority.size() > 0) {
											record = authority.get(0);
										}

										if (record != null && record.getType() == Type.SOA) {
											SOARecord soaRecord = (SOARecord) record;
											// The primary name from the first SOA seen in this
											// trace is kept in params and reused at later servers
											// and levels; names are compared in lower case with
											// their trailing dots, e.g. "ns1.example.com." matches
											// "NS1.example.com.".
											String primaryNameServer = params.optString("primary_auth_server");
											if (Util.trim(primaryNameServer).isEmpty()) {
												primaryNameServer = soaRecord.getHost().toString().toLowerCase();
											}

											boolean isPrimary = primaryNameServer.equals(nameServerName.toLowerCase());
											params.put("primary_auth_server", primaryNameServer);
											boolean isPrimaryServerFound = params.optBoolean("primary_server_found",
													false);
											if (!isPrimaryServerFound && isPrimary) {
												params.put("primary_server_found", true);
											}
											nsReport.put("is_primary", isPrimary);
										} else {
											EUMLog.log("RCADC",
													"Unable to find SOA record for the domain : "
															+ query.getQuestion().getName().toString() + " Nameserver : "
															+ nameServer.rdataToString() + " resolved record : "
															+ record);
										}
									}
									queries.put("SOA", soaQueryReport);

								} catch (TextParseException e) {
									EUMLog.log("RCADC",
											"TextParseException while generating query for SOA record : " + e);
								}
							}
						}

						// NXDOMAIN is classified by level: from root servers the TLD has no
						// delegation, from TLD servers the domain has none, and from an
						// authoritative server the name does not exist.
						if (response.getRcode() != 0 ) {
							errorFoundServers++;
							if (response.getRcode() == Rcode.NXDOMAIN) {
								if (isRootServers) {
									queryReport.put("raw", response.toString());
									putErrorCode(queryReport, NO_TLD_SERVER_RECORD);
									continue;
								} else if (isTLDServers) {
									queryReport.put("raw", response.toString());
									putErrorCode(queryReport, NO_AUTHORITATIVE_SERVER_RECORD);
									continue;
								} else if (isAuthoritativeAnswer) {
									queryReport.put("raw", response.toString());
									putErrorCode(queryReport, NO_SUCH_DOMAIN_IN_AUTHORITATIVE_SERVER);
								}
							}
						}
						// Authoritative and deep-level replies go on to the next server, so every
						// authoritative server of the zone is queried and reported.
						continue;

					} else {
						// At the root level the raw referral is not kept; at other levels it is
						// stored when the reply carries an authority section.
						if(authoritySec.length > 0 && !isRootServers) {
							queryReport.put("raw", response.toString());
						}
					}
				} finally {
					// Runs for every path out of the body, including the continue statements, so
					// each queried server's report is kept.
					if (nsReport != null) {
						allreports.put(nsReport);
					}

					// After the last listed server, the primary server named in the SOA record is tried as well.
					if (i == nameServers.length - 1) {
						// The appended addresses come from an InetAddress lookup of the SOA
						// primary name (A and AAAA, TTL 0); growing nameServers lets the same loop
						// go on to them. NS_taken_from_SOA stays set in params, so this happens at
						// most once per trace; lookup failures are only logged.
						if (!params.optBoolean("primary_server_found", false)
								&& !params.optBoolean("NS_taken_from_SOA", false)) {
							String primaryServer = params.optString("primary_auth_server");
							if (primaryServer != null && !primaryServer.isEmpty()) {
								ArrayList<Record> addr = new ArrayList<>();
								try {
									convertInetsToRecords(primaryServer, InetAddress.getAllByName(primaryServer),
											addr);
									Record[] tmpNameServers = new Record[nameServers.length + addr.size()];
									System.arraycopy(nameServers, 0, tmpNameServers, 0, nameServers.length);
									System.arraycopy(addr.toArray(), 0, tmpNameServers, nameServers.length,
											addr.size());
									nameServers = tmpNameServers;

									params.put("NS_taken_from_SOA", true);
									isNsRecordServer = false;
								} catch (TextParseException e) {
									EUMLog.log("RCADC",e.toString());
								} catch (UnknownHostException e) {
									EUMLog.log("RCADC",e.toString());
								}
							}
						}
					}
				}
				// Reached only for a referral reply; one referral is enough, so the remaining
				// servers of this level are not asked.
				break;
			}

			// The referral is read only when the last processed server was not a domain-level
			// authoritative one. For each NS record its A and AAAA glue from the additional
			// section is collected; an NS record without glue is passed on itself so the next
			// level queries it by host name. The zone name of the last NS record becomes the
			// referred name.
			if (responseToReturn != null && !isDomainAuthServer) {
				Record[] authoritySec = responseToReturn.getSectionArray(Section.AUTHORITY);
				Record[] additionalSec = responseToReturn.getSectionArray(Section.ADDITIONAL);
				LinkedList<Record> addresses = new LinkedList<>();
				Name referredName = null;

				for (Record authority : authoritySec) {
					if (authority.getType() == Type.NS) {
						referredName = authority.getName();
						int oldSize = addresses.size();
						try {
							findAndFillAddresses(Name.fromString(authority.rdataToString()), Type.A, additionalSec,
									addresses);
							findAndFillAddresses(Name.fromString(authority.rdataToString()), Type.AAAA, additionalSec,
									addresses);
						} catch (TextParseException e) {
							EUMLog.log("RCADC",
									"TextParseException occured while gathering referral : " + e);
						}

						if (oldSize == addresses.size()) {
							addresses.add(authority);
						}
					}
				}

				if (addresses.size() != 0) {
					String newReferredNameStr = null;
					if (referredName != null) {
						newReferredNameStr = referredName.toString();
					}

					// Referrals from the root level always mark the next level as TLD servers;
					// otherwise the referred name must occur in the TLD string after its first
					// character, e.g. "uk." in "co.uk." at index 3.
					if (isRootServers || tldDomain.indexOf(newReferredNameStr) > 0) {
						params.put("isTLDServers", true);
					}

					return resolveRecursively(query, addresses.toArray(new Record[addresses.size()]), timeout,
							reports, tldDomain, params, newReferredNameStr, ++counter);
				}
			}
		return responseToReturn;
	}

	/**
	 * Parse failures here go to the top-level report, not to the report argument, and null is
	 * returned without sending anything.
	 */
	protected Message resolve(String domain, String nameServer, int type, int timeout, JSONObject report, boolean dnssec, PacketStrategy pacStrgy) {
		Message query;
		try {
			query = createQuery(domain, type);
		} catch (TextParseException e) {
			this.reportJson.put("q_domain", domain);
			putErrorCode(this.reportJson, DNSAnalyser.UNABLE_TO_PARSE_DOMAIN);
			return null;
		}
		return resolve(query, nameServer, timeout, report, dnssec, pacStrgy);
	}

	/**
	 * Sends one query and fills report with what happened, whatever the outcome. The query is
	 * cloned before CD is changed, so the caller's Message keeps its CD flag. dnssec true clears
	 * CD so the server validates; false sets CD to turn validation off. Returns null on any setup
	 * or send failure.
	 */
	protected static Message resolve(Message query, String nameServer, int timeout, JSONObject report, boolean dnssec, PacketStrategy pacStrgy) {
		Message response = null;

		SimpleResolver resolver = null;
		int errorCode = 0;
		long time = 0;
		try {
			try {
				resolver = new SimpleResolver(nameServer);
				resolver.setTCP(pacStrgy == PacketStrategy.TCP 	? true : false);
				resolver.setEDNS(0, 0, 0, new EDNSOption[] {});
				resolver.setIgnoreTruncation(pacStrgy == PacketStrategy.UDP ? true : false);
				query = query.clone();
				if (dnssec) {
					resolver.unsetFlag(Flags.CD);
					query.getHeader().unsetFlag(Flags.CD);
				} else {
					resolver.setFlag(Flags.CD);
					query.getHeader().setFlag(Flags.CD);
				}
			} catch (UnknownHostException e) {
				report.put("err_msg", String.valueOf(e));
				errorCode = DNSAnalyser.UNABLE_TO_RESOLVE_NAMESERVER_DOMAIN;
				return response;
			} catch (Exception e) {
				report.put("err_msg", String.valueOf(e));
				return response;
			}
			// The send time is taken just before sending, so a report with "time" 0 means the
			// query never left.
			resolver.setTimeout(timeout);
			try {
				time = System.currentTimeMillis();
				response = resolver.send(query);
			} catch (IOException e) {
				report.put("err_msg", String.valueOf(e));
				// Socket timeouts are InterruptedIOException subclasses and become TIMED_OUT; a
				// ConnectException is split by its message into refused and other connection
				// errors; any other I/O failure is a network error.
				if (e instanceof InterruptedIOException) {
					errorCode = DNSAnalyser.TIMED_OUT;
				} else if (e instanceof ConnectException) {
					if (e.getMessage().equals("Connection refused")) {
						errorCode = DNSAnalyser.TCP_CONNECTION_REFUSED;
					} else {
						errorCode = DNSAnalyser.TCP_CONNECTION_ERROR;
					}
				} else {
					errorCode = DNSAnalyser.NETWORK_ERROR;
				}
			}
		} finally {
			if (report != null) {
				report.put("time", time);
				report.put("packetStrgy", pacStrgy.toString());
				if (errorCode != 0) {
					putErrorCode(report, errorCode);
					if (errorCode == DNSAnalyser.TIMED_OUT) {
						report.put("timeout", timeout);
					}
				}
				if(query != null) {
					report.put("q_domain", query.getQuestion().getName().toString());
					report.put("q_type", Type.string(query.getQuestion().getType()));
				}
				if (resolver != null) {
					report.put("s_address", resolver.getAddress().getAddress().getHostAddress());
					report.put("q_time", resolver.getLookupTime());
				}

				if (response != null) {
					report.put("id", response.getHeader().getID());
					report.put("r_size", response.numBytes());
					report.put("r_code", Rcode.string(response.getRcode()));
					report.put("flags", response.getHeader().printFlags());

					// The "truncated" flag is what resolveByResolver and resolveRecursively check
					// to retry over TCP.
					if(response.getHeader().getFlag(Flags.TC)){
						report.put("truncated", true);
					}
					
					if (response.getRcode() != 0) {
						putErrorCode(report, DNS_RESP_ERROR);
					}
					// Answers are only judged when the reply is complete and comes from an
					// authoritative or recursive server; a NOERROR reply with an empty answer gets
					// NO_RECORDS_FOUND, while a non-zero code has already added DNS_RESP_ERROR.
					if (!response.getHeader().getFlag(Flags.TC)
							&& (response.getHeader().getFlag(Flags.AA) || response.getHeader().getFlag(Flags.RA))) {
						Record[] answer = response.getSectionArray(Section.ANSWER);
						if (answer.length == 0) {
							if (response.getRcode() == Rcode.NOERROR) {
								putErrorCode(report, NO_RECORDS_FOUND);
							}
						} else {
							report.put("answer", constructRecordsDetails(answer));
						}
					}
				}
			}
		}
		return response;
	}

	/**
	 * Fills the records of the specified type owned by the target name,
	 * following CNAME records found on the way.
	 *
	 * @param target
	 *            the name for which records are looked up, or null for any name.
	 * @param type
	 *            the record type to look for
	 * @param records
	 *            records to search
	 * @param fill
	 *            the container filled by this method; it receives the last
	 *            CNAME record found when no record of the type matched.
	 */
	public void findAndFillAddresses(Name target, int type, Record[] records, LinkedList<Record> fill) {
		Record cName = null;
		for (Record record : records) {
			// The target moves to each CNAME's target, so records of the alias target match only
			// after the CNAME that points to them. Example: [a CNAME b, b A x] looking for A at a
			// fills the A record, but [b A x, a CNAME b] fills only the CNAME.
			if (target == null || target.equals(record.getName())) {
				int recordType = record.getType();

				if (type == recordType) 
					fill.add(record);
				else if (Type.CNAME == recordType) {
					target = ((CNAMERecord) record).getTarget();
					cName = record;
				}
			}
		}
		if(fill.size() == 0 && cName != null) {
			fill.add(cName);
		}
	}

	/**
	 * Finds all records of specified type in the given records
	 *
	 * @param type
	 *            the record type to look for
	 * @param records
	 *            records to search
	 * @return the matching records
	 */
	public static LinkedList<Record> findAddresses(int type, Record[] records) {
		LinkedList<Record> addresses = new LinkedList<>();
		for (Record record : records) {
			if (type == record.getType()) {
				addresses.add(record);
			}
		}
		return addresses;
	}

	/**
	 * Returns the first record of the type owned by the name, or null when none matches.
	 */
	public Record findAddress(Name name, Record[] records, int type) {
		for (Record record : records) {
			if (record.getType() == type && record.getName().equals(name)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Array layout is name, TTL, class and type, then type-specific data: SOA adds host, admin,
	 * serial, refresh, retry, expire and minimum; MX adds priority and target; other types add the
	 * rdata text.
	 */
	public static JSONArray constructRecordDetails(Record record) {
		JSONArray recordArr = new JSONArray();
		recordArr.put(record.getName().toString());
		recordArr.put(record.getTTL());
		recordArr.put(DClass.string(record.getDClass()));
		recordArr.put(Type.string(record.getType()));
		if (record.getType() == Type.SOA) {
			SOARecord soaRecord = (SOARecord) record;
			recordArr.put(soaRecord.getHost().toString());
			recordArr.put(soaRecord.getAdmin().toString());
			recordArr.put(soaRecord.getSerial());
			recordArr.put(soaRecord.getRefresh());
			recordArr.put(soaRecord.getRetry());
			recordArr.put(soaRecord.getExpire());
			recordArr.put(soaRecord.getMinimum());
		} else if (record.getType() == Type.MX) {
			MXRecord mxRecord = (MXRecord) record;
			recordArr.put(mxRecord.getPriority());
			recordArr.put(mxRecord.getAdditionalName().toString());
		} else {
			recordArr.put(record.rdataToString());
		}
		return recordArr;
	}
	
	public static JSONArray constructRecordsDetails(Record[] records) {
		JSONArray allRecords = new JSONArray();
		for(Record record : records) {
			allRecords.put(constructRecordDetails(record));
		}
		return allRecords;
	}

	/**
	 * Uses the record's rdata text as the owner name, e.g. the host name of an NS record.
	 */
	public static void convertInetsToRecords(Record record, InetAddress[] inetAddresses, List fill)
			throws TextParseException {
		convertInetsToRecords(record.rdataToString(), inetAddresses, fill);
	}

	/**
	 * Each address becomes an A record for IPv4 and an AAAA record otherwise, class IN with TTL 0,
	 * in the order given.
	 */
	public static void convertInetsToRecords(String name, InetAddress[] inetAddresses, List fill)
			throws TextParseException {
		for (InetAddress inet : inetAddresses) {
			Object o;
			if (inet instanceof Inet4Address) {
				o = new ARecord(Name.fromString(name), DClass.IN, 0, inet);
			} else {
				o = new AAAARecord(Name.fromString(name), DClass.IN, 0, inet);
			}
			fill.add(o);
		}
	}

	/**
	 * Parsing against the root origin makes a relative name absolute, e.g. "example.com" becomes
	 * "example.com.", and the record gives the single question of the query.
	 */
	public static Message createQuery(String domain, int type) throws TextParseException {
		Record rec = Record.newRecord(Name.fromString(domain, Name.root), type, DClass.IN);
		return Message.newQuery(rec);
	}

	/**
	 * Creates the "error_codes" array on first use and appends; duplicate codes are kept.
	 */
	public static void putErrorCode(JSONObject report, int errorCode) {
		JSONArray errorCodes = report.optJSONArray("error_codes");
		if (errorCodes == null) {
			errorCodes = new JSONArray();
			report.put("error_codes", errorCodes);
		}
		errorCodes.put(errorCode);
	}

	/**
	 * Returns true when any code in the array is in the list, e.g. [7, 5] matches the
	 * server-unavailable codes through 5; a null list or array gives false.
	 */
	public static boolean isAnyErrorCodeMatch(List<Integer> parent, JSONArray child) {
		if (parent == null || child == null) {
			return false;
		}
		for (Object err : child) {
			if (parent.contains(err)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs one full analysis with a reverse lookup, one custom name server and public resolvers
	 * turned on, then logs the JSON report and the elapsed milliseconds.
	 */
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		DNSAnalyser analyser = new DNSAnalyser("outlook.office.com", Type.A);
		analyser.setReverseLookupIp(new String[] { "52.98.58.34" });
		analyser.setCustomNameServers(
				new CustomNameServerResolvingConfig[] {
						new CustomNameServerResolvingConfig("1.1.1.1", "outlook.offfice.com", Type.A) });
		analyser.setResolveByPublicResolvers(true);

		String output = analyser.analyse().toString();
		EUMLog.log(output);
		long end = System.currentTimeMillis();
		EUMLog.log((end - start) + " ms");
	}
}
