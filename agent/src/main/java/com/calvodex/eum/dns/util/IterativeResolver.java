/*
 * Resolves queries iteratively rather than through a recursive server: send clears the
 * recursion-desired flag and asks the configured server. When the reply has no answers, send tries
 * the name servers in the reply's authority section, or else walks referrals down from the root.
 * Root NS records are fetched once through the system resolvers and kept in a static map shared by
 * all instances. The question domain ties successive send calls to one domain, so it should be
 * set, or left null, before a lookup begins.
 */
package com.calvodex.eum.dns.util;

import com.google.common.net.InternetDomainName;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InvalidNameException;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class IterativeResolver extends SimpleResolver {
	public static final String ROOT_SERVER = Name.root.toString();
	/**
	 * NS records keyed by zone, shared across instances and threads; only the root entry is
	 * written, and only from a non-empty answer.
	 */
	private static final ConcurrentHashMap<String, Record[]> DNS_SERVERS = new ConcurrentHashMap<>();
	private static final String LOGGER_MODULE = "COMMONDC";
	/**
	 * Counts answers whose CNAME was not followed by a record of the requested type; it
	 * accumulates over all send calls and nothing here resets it.
	 */
	private int cnameLoopCount = 0;
	// maximum number of authoritative name servers tried before giving up
	private int authoritativeNameServerRetryLimit = 6;
	/**
	 * Selects AAAA instead of A glue for name servers; the by-name fallback takes whatever address
	 * the platform returns.
	 */
	private boolean use_ipv6 = false;

	// domain of the current question, set before every query of a domain;
	// queries for unrelated domains get an empty answer
	private String questionDomainName = null;

	public IterativeResolver(String hostname) throws UnknownHostException {
		super(hostname);
	}

	/**
	 * A reply without answers is not stored, so a later call queries again while this one returns
	 * an empty array.
	 */
	public static Record[] getRootServers() throws InvalidNameException, UnknownHostException, TextParseException {
		if (!DNS_SERVERS.containsKey(ROOT_SERVER)) {
			Message tempRecords = queryNameServer(".", null);
			if (tempRecords.getHeader().getCount(Section.ANSWER) > 0) {
				DNS_SERVERS.put(".", tempRecords.getSectionArray(Section.ANSWER));
			}
		}
		return DNS_SERVERS.getOrDefault(ROOT_SERVER, new Record[] {});
	}

	/**
	 * Each hop sends an NS query for the full zone name to the target hosts of the current NS
	 * records, then swaps those records for the reply's answer or authority section.
	 */
	public static Message findAuthoritativeNameServer(Name zone) {
		Record[] nsRecordsToQuery = null;
		try {
			nsRecordsToQuery = getRootServers();
		} catch (Exception e) {
			EUMLog.log(LOGGER_MODULE, "Exception while loading root servers : " + e.getMessage());
			return null;
		}

		Message authoritativeAnswer = null, tempAnswer;

		for (int labelIndex = zone.labels() - 2; labelIndex >= 0; labelIndex--) {
			try {
				String tempArr[] = new String[nsRecordsToQuery.length];
				for (int i = 0; i < nsRecordsToQuery.length; i++) {
					tempArr[i] = nsRecordsToQuery[i].getAdditionalName().toString();
				}

				tempAnswer = queryNameServer(zone.toString(), tempArr);

				// The reply that ends the walk is not stored, so the result is the last reply that
				// continued it, or null when the first hop stops.
				if (tempAnswer == null || labelIndex == 0
						|| Math.max(tempAnswer.getHeader().getCount(Section.ANSWER),
								tempAnswer.getHeader().getCount(Section.AUTHORITY)) == 0
						|| tempAnswer.getHeader().getFlag(Flags.AA)) {
					break;
				}
				authoritativeAnswer = tempAnswer;
				if (authoritativeAnswer.getHeader().getCount(Section.ANSWER) > 0) {
					nsRecordsToQuery = authoritativeAnswer.getSectionArray(Section.ANSWER);
				} else if (authoritativeAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
					nsRecordsToQuery = authoritativeAnswer.getSectionArray(Section.AUTHORITY);
				}
			} catch (Exception e) {
				// A failed hop is logged and uses up one iteration with the same servers.
				EUMLog.log(LOGGER_MODULE,
						"Exception while finding authoritative NS for " + zone + " : " + e.getMessage());
			}
		}
		return authoritativeAnswer;
	}

	/**
	 * If the first reply has no answers, the returned message is the reply of the last server
	 * tried. An unrelated domain gets an empty message, which can still trigger the root walk
	 * below. The final answer is then checked for an unresolved CNAME.
	 */
	@Override
	public Message send(Message query) throws IOException {
		int lookup_type = query.getQuestion().getType();
		query.getHeader().unsetFlag(Flags.RD);
		Message dnsAnswer = null;
		String currentDomain = query.getQuestion().getName().toString();
		String topPrivateDomain;
		if (questionDomainName == null || ((currentDomain.length() == questionDomainName.length()
				|| currentDomain.length() == (questionDomainName.length() + 1))
				&& currentDomain.startsWith(questionDomainName))
				|| questionDomainName.endsWith((topPrivateDomain = topPrivateDomainOf(currentDomain)))
				|| questionDomainName.endsWith(topPrivateDomain + ".")) {
			questionDomainName = currentDomain;
			dnsAnswer = super.send(query);
		} else {
			// query does not belong to the current question's domain, hence sending an
			// empty message
			dnsAnswer = new Message();
		}
		Record[] answerRecords = dnsAnswer.getSectionArray(Section.ANSWER);
		if (answerRecords.length == 0) {
			// SOA records of an authoritative NXDOMAIN response are skipped
			boolean isAuthoritativeQueried = false;
			Record[] authoritativeRecords = new Record[0];
			if (dnsAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
				authoritativeRecords = dnsAnswer.getSectionArray(Section.AUTHORITY);
				// Keys are name plus "_sep_" plus numeric type, e.g. "ns1.example.com._sep_1" for
				// an A record, so the lookups below must build them the same way.
				HashMap<String, InetAddress> nameServerAddressMap = dnsAnswer.getHeader()
						.getCount(Section.ADDITIONAL) > 0 ? fetchNameServerAddress(dnsAnswer.getSectionArray(Section.ADDITIONAL))
								: new HashMap<>(0);
				// Only failed attempts count toward the limit; records that do not qualify are
				// skipped without using it.
				byte index = 0;
				for (Record authoritativeRecord : authoritativeRecords) {
					if (index >= authoritativeNameServerRetryLimit) {
						break;
					} else if (dnsAnswer.getQuestion().getName().subdomain(authoritativeRecord.getName())
							&& !(authoritativeRecord.getType() == Type.SOA && dnsAnswer.getHeader().getRcode() == Rcode.NXDOMAIN && dnsAnswer.getHeader().getFlag(Flags.AA))) {
						try {
							// Set before the attempt, so even when every try fails the root walk
							// below is skipped.
							isAuthoritativeQueried = true;
							// The server name is resolved only when no glue exists, and if that
							// fails the attempt counts as failed.
							InetAddress glueAddress = nameServerAddressMap.get(authoritativeRecord.getAdditionalName()
									+ "_sep_" + (use_ipv6 ? Type.AAAA : Type.A));
							setAddress(glueAddress != null ? glueAddress
									: InetAddress.getByName(authoritativeRecord.getAdditionalName().toString()));
							questionDomainName = query.getQuestion().getName().toString();
							// The first server that replies ends the loop even with no answers;
							// answerRecords changes only when the reply has some.
							dnsAnswer = super.send(query);
							if (dnsAnswer.getHeader().getCount(Section.ANSWER) > 0)
								answerRecords = dnsAnswer.getSectionArray(Section.ANSWER);
							// stop further query
							break;
						} catch (Exception e) {
							EUMLog.log(LOGGER_MODULE,
									"Exception while querying authoritative NS for "
											+ query.getQuestion().getName() + " using " + getAddress() + " : "
											+ e.getMessage());
							index++;
						}
					}
				}
			}
			if (!isAuthoritativeQueried) {
				Message authoritativeAnswer = findAuthoritativeNameServer(query.getQuestion().getName());
				if (authoritativeAnswer != null) {
					// If the walk's reply has neither section, the records from above are kept:
					// the unqualified authority records or an empty array.
					if (authoritativeAnswer.getHeader().getCount(Section.ANSWER) > 0) {
						authoritativeRecords = authoritativeAnswer.getSectionArray(Section.ANSWER);
					} else if (authoritativeAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
						authoritativeRecords = authoritativeAnswer.getSectionArray(Section.AUTHORITY);
					}
					// Glue is read from authoritativeAnswer and refreshed on each referral.
					HashMap<String, InetAddress> nameServerAddressMap = authoritativeAnswer.getHeader()
							.getCount(Section.ADDITIONAL) > 0
									? fetchNameServerAddress(authoritativeAnswer.getSectionArray(Section.ADDITIONAL))
									: new HashMap<>(0);
					for (int index = 0; index < authoritativeRecords.length; index++) {
						try {
							InetAddress inetAddress = nameServerAddressMap.get(authoritativeRecords[index]
									.getAdditionalName() + "_sep_" + (use_ipv6 ? Type.AAAA : Type.A));
							if (inetAddress == null) {
								inetAddress = InetAddress
										.getByName(authoritativeRecords[index].getAdditionalName().toString());
							}
							setAddress(inetAddress);
							// A name rejected above reaches this walk too and becomes the question
							// domain here.
							questionDomainName = query.getQuestion().getName().toString();
							dnsAnswer = super.send(query);
							if (dnsAnswer != null) {
								answerRecords = dnsAnswer.getSectionArray(Section.ANSWER);
								// An answer, NXDOMAIN or authoritative reply ends the search;
								// anything else may still be a referral.
								if (dnsAnswer.getHeader().getCount(Section.ANSWER) > 0
										|| dnsAnswer.getRcode() == Rcode.NXDOMAIN
										|| dnsAnswer.getHeader().getFlag(Flags.AA))
									break;
								else if (dnsAnswer.getHeader().getCount(Section.AUTHORITY) > 0 && query.getQuestion()
										.getName().subdomain(dnsAnswer.getSectionArray(Section.AUTHORITY)[0].getName())) {
									// referral to a closer zone: restart with its name servers
									index = -1;
									authoritativeRecords = dnsAnswer.getSectionArray(Section.AUTHORITY);
									nameServerAddressMap = fetchNameServerAddress(dnsAnswer.getSectionArray(Section.ADDITIONAL));
								}
							}
						} catch (Exception e) {
							// Only a failure on the last server is rethrown, so send then throws
							// rather than return an earlier reply.
							if (index == authoritativeRecords.length - 1) {
								EUMLog.log(LOGGER_MODULE,
										"Exception while querying last authoritative NS for "
												+ query.getQuestion().getName() + " using " + getAddress() + " : "
												+ e.getMessage());
								throw e;
							}
							EUMLog.log(LOGGER_MODULE,
									"Exception while querying authoritative NS for " + query.getQuestion().getName()
											+ " using " + getAddress() + " : " + e.getMessage());
						}
					}
				}
			}
		}
		// A CNAME followed later by a record of the requested type clears the flag; e.g. for an A
		// lookup [CNAME, A] counts nothing, while [CNAME] or [A, CNAME] adds one.
		if (answerRecords.length > 0) {
			boolean incrementCnameCount = false;
			for (Record record : answerRecords) {
				if (incrementCnameCount && record.getType() == lookup_type) {
					incrementCnameCount = false;
					break;
				}
				if (record.getRRsetType() == Type.CNAME) {
					incrementCnameCount = true;
				}
			}

			if (incrementCnameCount) {
				cnameLoopCount++;
			}

		}

		return dnsAnswer;
	}

	public int getCnameLoopCount() {
		return cnameLoopCount;
	}

	public int getAuthoritativeNameServerRetryLimit() {
		return authoritativeNameServerRetryLimit;
	}

	public void setAuthoritativeNameServerRetryLimit(int authoritativeNameServerRetryLimit) {
		this.authoritativeNameServerRetryLimit = authoritativeNameServerRetryLimit;
	}

	public void useIPv6() {
		use_ipv6 = true;
	}

	/**
	 * null makes the next send accept any name.
	 */
	public void setQuestionDomainName(String domainName) {
		this.questionDomainName = domainName;
	}

	private static String topPrivateDomainOf(String domain) {
		InternetDomainName domainName = InternetDomainName.from(domain);
		return domainName.isUnderPublicSuffix() ? String.valueOf(domainName.topPrivateDomain()) : domain;
	}

	/**
	 * Only the first address per name and type is kept; records other than A and AAAA are ignored.
	 */
	protected HashMap<String, InetAddress> fetchNameServerAddress(Record[] additionalRecords) {
		HashMap<String, InetAddress> nameServerAddressMap = new HashMap<>();
		if (additionalRecords == null || additionalRecords.length == 0) {
			return nameServerAddressMap;
		}
		for (Record additionalRecord : additionalRecords) {
			if (additionalRecord.getType() == Type.A || additionalRecord.getType() == Type.AAAA) {
				nameServerAddressMap.putIfAbsent(additionalRecord.getName().toString() + "_sep_"
						+ additionalRecord.getType(),
						additionalRecord.getType() == Type.A ? ((ARecord) additionalRecord).getAddress()
								: ((AAAARecord) additionalRecord).getAddress());
			}
		}
		return nameServerAddressMap;
	}

	/**
	 * Tries each resolver in turn, defaulting to the system's configured servers, and returns the
	 * first reply with answers or with NS records for the zone or an ancestor. An NXDOMAIN, an SOA
	 * for the zone or an ancestor, or no such NS record returns null at once without trying the
	 * rest; only exceptions move on to the next resolver.
	 */
	protected static Message queryNameServer(String zone, String[] resolvers) {
		if (resolvers == null || resolvers.length == 0) {
			List<InetSocketAddress> serverList = ResolverConfig.getCurrentConfig().servers();
			resolvers = new String[serverList.size()];
			for (int i = 0; i < serverList.size(); i++) {
				resolvers[i] = serverList.get(i).getAddress().getHostAddress();
			}
		}
		try {
			Name qName = Name.fromString(zone.endsWith(".") ? zone : zone + ".");
			Record nsRecord = Record.newRecord(qName, Type.NS, DClass.IN);
			Message dnsQuery = Message.newQuery(nsRecord);
			// Recursion stays on only for the root query, which getRootServers sends to the system
			// resolvers.
			if (!qName.equals(Name.root)) {
				dnsQuery.getHeader().unsetFlag(Flags.RD);
			}
			for (String resolver : resolvers) {
				try {
					SimpleResolver simpleResolver = new SimpleResolver(resolver);
					simpleResolver.setTimeout(5);
					simpleResolver.setPort(53);
					Message tempAnswer = simpleResolver.send(dnsQuery);
					if (tempAnswer.getHeader().getCount(Section.ANSWER) > 0) {
						return tempAnswer;
					} else {
						List<RRset> authorityRecords = tempAnswer.getSectionRRsets(Section.AUTHORITY);
						RRset soa = null, ns = null;

						for (RRset authorityRecord : authorityRecords) {
							if (qName.subdomain(authorityRecord.getName())) {
								if (authorityRecord.getType() == Type.SOA) {
									soa = authorityRecord;
								} else if (authorityRecord.getType() == Type.NS) {
									ns = authorityRecord;
								}
							}
						}
						if (tempAnswer.getRcode() == Rcode.NXDOMAIN || soa != null || ns == null) {
							return null;
						} else if (tempAnswer.getHeader().getCount(Section.AUTHORITY) > 0) {
							return tempAnswer;
						}
					}
				} catch (Exception e) {
					EUMLog.log(LOGGER_MODULE, "Exception while finding authoritative NS for " + zone + " using "
							+ resolver + " : " + e.getMessage());
				}
			}
		} catch (Exception e) {
			EUMLog.log(LOGGER_MODULE, "Exception while creating DNS query for " + zone + " : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Runs one A lookup of a host through a resolver starting at the given name server; exactly
	 * two arguments replace both defaults. The system search path is applied only in probe mode,
	 * which is on when the flag read from the system property is false.
	 */
	public static void main(String[] args) {
		try {
			String host = "testhost.corp.example";
			String ns = "ns1.eum.example";
			if (args.length == 2) {
				host = args[0];
				ns = args[1];
			}
			ObjectHolder.setSite24x7(Util.getBooleanValue(System.getProperty("site24x7"), true));
			ObjectHolder.setProbe(!ObjectHolder.isSite24x7());
			IterativeResolver iterativeResolver = new IterativeResolver(ns);

			Lookup lookup = new Lookup(host, Type.A);
			lookup.setResolver(iterativeResolver);
			Name[] searchPath = null;
			if (ObjectHolder.isProbe()) {
				List<Name> searchPathList = ResolverConfig.getCurrentConfig().searchPath();
				if (searchPathList != null && !searchPathList.isEmpty()) {
					searchPath = searchPathList.toArray(new Name[0]);
				}
			}
			lookup.setSearchPath(searchPath);
			long ct = System.currentTimeMillis();
			Record[] records = lookup.run();
			if (records == null) {
				return;
			} else if (records.length == 0) {
			} else {
				for (Record record : records) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
