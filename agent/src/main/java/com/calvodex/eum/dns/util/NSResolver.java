/*
 * Finds the authoritative name servers of a host and returns each as Properties, with its host
 * name under "additionalname" and, when known, its address under "ip". The public path runs a
 * DNSAnalyser trace and keeps the last-level servers that answered authoritatively. A private path
 * instead looks up NS records through a shared cache, resolves each server's A record, and falls
 * back to the parent domain when nothing is found.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.rca.util.DNSAnalyser;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Flags;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class NSResolver {
	/**
	 * Shared record cache for the NS and A lookups; it stays null until getInstance runs.
	 */
	public static Cache cache = null;
	public static NSResolver nsResolver = null;
	public static final String MODULE = "COMMONDC";

	public static NSResolver getInstance() {
		if (nsResolver == null) {
			nsResolver = new NSResolver();
			cache = new Cache();
			cache.setMaxCache(-1);
		}
		return nsResolver;
	}

	public String getDomainName(String host) {
		String tokens[] = host.split("\\.");
		String domain = "";
		for (int i = 1; i < tokens.length; i++) {
			domain = domain + "." + tokens[i];
		}
		domain = domain.substring(1, domain.length());
		return domain;
	}

	public ArrayList<Properties> resolve(String hostname) {
		return resolve(hostname, false);
	}

	public ArrayList<Properties> resolve(String hostname, boolean isLastTry) {
		ArrayList<Properties> result = new ArrayList<>();
		try {
			DNSAnalyser analyser = new DNSAnalyser(hostname, Type.A);
			JSONObject report = new JSONObject();
			analyser.trace(DNSAnalyser.createQuery(hostname, Type.A), report);
			JSONArray trace = report.getJSONArray("trace");
			// A trace of one level or none yields an empty list.
			if (trace.length() <= 1) {
				return result;
			}
			// get last level report
			JSONArray authoritativeServers = trace.getJSONArray(trace.length() - 1);
			for (int j = 0; j < authoritativeServers.length(); j++) {
				// get list of authoritative servers
				JSONObject authReport = authoritativeServers.getJSONObject(j);
				if (authReport.has("server") && authReport.has("queries")) {
					// check whether the server answered the queried hostname authoritatively

					boolean isAuthoritative = authReport.optBoolean("is_authoritative_server");
					// A server counts as authoritative if the trace marked it so or if its A
					// query's reply flags contain "aa"; query is reused below for the address.
					JSONObject query = null;
					if (!isAuthoritative) {
						JSONObject queries = authReport.getJSONObject("queries");
						query = queries.optJSONObject(Type.string(Type.A));
						if (query != null) {
							isAuthoritative = query.optString("flags").contains("aa");
						}
					}

					if (isAuthoritative) {
						// querying only For Type A
						Properties prop = new Properties();
						prop.put("additionalname", authReport.get("server"));
						if (query == null) {
							JSONObject queries = authReport.getJSONObject("queries");
							query = queries.optJSONObject(Type.string(Type.A));
						}
						// The address comes from the A query's "s_address"; without it the entry
						// is still added, just lacking "ip".
						if (query != null && query.has("s_address")) {
							prop.put("ip", query.optString("s_address"));
						}
						result.add(prop);
					}
				}
			}
			if (result.isEmpty()) {
				return result;
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, "Exception whiele tracing Authoritative NameServers " + Util.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Uses the shared cache, so getInstance must have run first. The first NS record decides
	 * whether the set is used: its owner must equal hostname (final dot omitted unless hostname
	 * has one), or its target must answer fullDomain authoritatively.
	 */
	private ArrayList<Properties> resolve(String hostname, boolean isLastTry, String fullDomain, String mainDomain) {
		StringBuilder resolverLog = new StringBuilder();
		ArrayList<Properties> list = new ArrayList<>();
		try {
			Lookup lookup = new Lookup(hostname, Type.NS);
			lookup.setCache(cache);
			Record[] records = lookup.run();

			if (records != null) {
				if ((records[0].getName().toString(!hostname.endsWith("."))).equals(hostname)
						|| isAuthoritativeNameServer(records[0].getAdditionalName().toString(), fullDomain)) {
					for (int i = 0; i < records.length; i++) {
						String additionalName = "";
						try {
							Properties props = new Properties();
							NSRecord ar = (NSRecord) records[i];
							additionalName = ar.getAdditionalName().toString();
							// Strips the trailing dot, e.g. "ns1.example.com." becomes
							// "ns1.example.com".
							additionalName = additionalName.substring(0, additionalName.length() - 1);
							props.setProperty("additionalname", additionalName);

							lookup = new Lookup(ar.getAdditionalName(), Type.A);
							lookup.setCache(cache);
							Record nsrecord[] = lookup.run();
							ARecord arecord = (ARecord) nsrecord[0];
							String ip = arecord.getAddress().toString();
							// InetAddress.toString gives "hostname/literal"; keeping the text
							// after the slash leaves the numeric address.
							props.setProperty("ip", ip.substring(ip.indexOf("/") + 1));
							list.add(props);
						} catch (Exception e) {
							resolverLog.append(
									"Unable to fetch the IP of the nameserver : " + additionalName + " Exception : "
											+ Util.getStackTrace(e) + "\n");
						}
					}
				}
			} else {
				resolverLog.append("NSResolver(" + hostname + ") : No Records Found\n");
			}
		} catch (Exception e) {
			resolverLog.append("NSResolver(" + hostname + ") : Exception : " + Util.getStackTrace(e) + "\n");
		}

		resolverLog.append("NSResolver(" + hostname + ") : " + list + "\n");
		// With nothing found, retries at the parent domain through the trace-based resolve,
		// passing true once the parent equals mainDomain; a parent of a single label other than
		// mainDomain is not tried.
		if (list.isEmpty() && !isLastTry) {
			try {
				String domain = getDomainName(hostname);
				if (domain.equals(mainDomain)) {
					resolverLog.append("list is empty, hence trying with parent domain name : " + domain + "\n");
					list = resolve(domain, true);
				} else if (domain.split("\\.").length > 1) {
					resolverLog.append("list is empty, hence trying with parent domain name : " + domain + "\n");
					list = resolve(domain, false);
				}
			} catch (Exception e) {
				resolverLog.append("Exception while getting next level domain " + e + "\n");
			}

		}
		EUMLog.log(MODULE, resolverLog.toString());
		return list;
	}

	/**
	 * Queries nameServer itself rather than the system resolvers; setup failures propagate to the
	 * caller, and in the private resolve they are caught and logged.
	 */
	public static boolean isAuthoritativeNameServer(String nameServer, String domain) throws Exception {
		SimpleResolver resolver = new SimpleResolver(nameServer);
		Lookup lookup = new Lookup(domain, 1);
		// This is our way of ignoring recently cached records.
		lookup.setCache(null);
		lookup.setResolver(resolver);
		lookup.run();
		return lookup.getFlagFromAnswer(domain, Type.A, Flags.AA);
    }
}
