/*
 * Maps IP addresses to autonomous system numbers by sending DNS TXT queries for reversed-address
 * names and caching each answer in a shared map that is cleared lazily every seven days. getASN
 * first checks the cache, then a fixed LAN address list, and sends the remaining valid addresses
 * to scheduleTask. scheduleTask runs one ASNLookup per address on a four-thread pool; each lookup
 * builds the query, parses the pipe-separated answer and caches the number. Outside production,
 * getDummyASN returns random numbers instead of querying. getInstance must run before any lookup,
 * because ASNLookup reads the static singleton.
 */
package com.calvodex.eum.util;

import com.googlecode.ipv6.IPv6Address;
import com.calvodex.eum.dns.util.Lookup;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.core5.net.InetAddressUtils;
import org.xbill.DNS.DClass;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public final class ASNResolver {		//NO I18N

	/*
	 * Singleton Pattern for ASNResolver Object
	 */
	private static ASNResolver asnResolver = null;
	private static SimpleResolver simpleResolver = null;
	private static ArrayList<String> lanAgentIPList = new ArrayList<String>();
	private static ArrayList<String> lanAgentASNList = new ArrayList<String>();
	/**
	 * Maps an IP string to an ASN string; reads and writes come from the caller thread and from
	 * pool threads alike.
	 */
	private Map cache = null;	//No I18N
	private ThreadPoolExecutor executor = null;
	private static Logger logger = Logger.getLogger("COMMONDC"); //No I18N

	private final String asnDomainIPv4 = ".origin.asn.cymru.com"; 	//No I18N
	private final String asnDomainIPv6 = ".origin6.asn.cymru.com";	//No I18N
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms (seven days), which is below the int maximum of
	 * 2,147,483,647, so the int arithmetic does not overflow before widening to long.
	 */
	private final long asnCacheResetInterval = 1000 * 60 * 60 * 24 * 7;	//No I18N
	private final int asnWorkerThreadCount = 4;
	private long cacheResetTime = 0l;

	/**
	 * Any exception is only logged, so fields set after the failing step stay null.
	 */
	private ASNResolver() {
		try {
			simpleResolver = new SimpleResolver();
			executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(asnWorkerThreadCount);
			cache = new Hashtable();
			cacheResetTime = System.currentTimeMillis();
			populateLanAgentIpList();
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while initializing ASNResolver"+Util.getStackTrace(e));
		}
	}

	/**
	 * Synchronized so that concurrent first calls create exactly one instance.
	 */
	public static synchronized ASNResolver getInstance() {
		if(asnResolver == null) {
			asnResolver = new ASNResolver();
		}
		return asnResolver;
	}

	/**
	 * Replaces the map used by every later read and write; the entries of the old map are not
	 * carried over.
	 */
	public void setCache(Map cacheObj) {
		cache = cacheObj;
	}

	private void clearCache() {
		cache.clear();
	}

	private void setValueInCache(String ipAddress,String asn) {
		cache.put(ipAddress,asn);
	}

	private String getValueFromCache(String ipAddress) {
		// The reset is lazy: it happens only on a read, so the cache is never cleared while
		// nothing is looked up.
		checkCacheForReset();
		return (String)cache.get(ipAddress);
	}

	private void checkCacheForReset() {
		long currentTime = System.currentTimeMillis();
		// Example: if the last reset was at time T, the first read after T + 604,800,000 ms
		// empties the map and restarts the interval from that read.
		if(currentTime - cacheResetTime > asnCacheResetInterval) {
			clearCache();
			cacheResetTime = currentTime;
		}
	}

	private SimpleResolver getResolver() {
		return simpleResolver;
	}

	private void populateLanAgentIpList() {
		try {
			lanAgentIPList.add("172.20.11.11");	//No I18N
			lanAgentASNList.add("172011");	//No I18N
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while popualating LAN agent IP and ASN list "+Util.getStackTrace(e));
		}
	}

	private String getReversedIPv4(String ipAddress) {
		String splitElements[] = ipAddress.split("\\.");	//No I18N
		String reversedIp = splitElements[3]+"."+splitElements[2]+"."+splitElements[1]+"."+splitElements[0];	//No I18N
		return reversedIp;
	}

	/**
	 * Expands to the full 32-nibble form, drops the colons, joins the nibbles with dots and
	 * reverses the whole string; each nibble is one character, so "2001:db8::1" ends up as
	 * "1.0.0.0. … .8.b.d.0.1.0.0.2".
	 */
	private String getReversedIPv6(String ipAddress) {
		StringBuilder sb = new StringBuilder();
		String[] reversedIpArray = IPv6Address.fromString(ipAddress).toLongString().split("");	//NO I18N
		for (String character : reversedIpArray) {
			if (!character.equals(":")) {	//NO I18N
				sb.append(character).append('.');
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		return new StringBuilder(sb.toString()).reverse().toString();
	}

	private String getASNQuery(String ipAddress) {
		// Any string that is not IPv6 takes the IPv4 path.
		if(org.apache.hc.core5.net.InetAddressUtils.isIPv6Address(ipAddress)) {
			return getReversedIPv6(ipAddress)+asnDomainIPv6;
		} else {
			return getReversedIPv4(ipAddress)+asnDomainIPv4;
		}
	}

	/**
	 * Splits the answer on '|'. Only the first space-separated number of the first field is kept
	 * as "asn". Fields that are absent are simply left out of the map. An empty line gives an
	 * empty "asn".
	 */
	private HashMap parseASN(String lineToParse) {
		HashMap toReturn = new HashMap();
		String asn = "";
		lineToParse = lineToParse.trim();
		String asnArray[] = lineToParse.split("\\|");
		if(asnArray.length > 0) {
			if(asnArray[0] != null) {
				asn = asnArray[0].split(" ")[0].trim();
			}
			toReturn.put("asn",asn);
			try {
				// The puts run in order, so the first missing index throws and ends the block; an
				// answer with three fields keeps bgpPrefix and countryCode only.
				toReturn.put("bgpPrefix",asnArray[1]);
				toReturn.put("countryCode",asnArray[2]);
				toReturn.put("registry",asnArray[3]);
				toReturn.put("allocationDate",asnArray[4]);
			} catch(Exception e) {
			}
		}
		return toReturn;
	}

	public HashMap scheduleTask(List<String> ipAddress) {
		HashMap toReturn = new HashMap();
		List<Future<HashMap>> taskList = new ArrayList<Future<HashMap>>();
		// All tasks are submitted before any is awaited, so up to four lookups run at once.
		for(int i=0;i<ipAddress.size();i++) {
			ASNLookup callable = new ASNLookup(ipAddress.get(i));
			Future<HashMap> future = executor.submit(callable);
			taskList.add(future);
		}

		for (Future future : taskList) {
			try {
				HashMap taskResult = (HashMap) future.get();
				// A lookup that failed or threw returns null and is left out, so the result holds
				// only the addresses that got an answer, keyed by the address stored in the map.
				if(taskResult != null) {
					toReturn.put(taskResult.get("ipAddress"), taskResult);
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while scheduling task in ASNResolver"+Util.getStackTrace(e));
				e.printStackTrace();
			}
		}
		return toReturn;
	}

	/**
	 * Keeps one address per distinct ASN and drops the rest; HashMap iteration order decides which
	 * one survives, e.g. {a→100, b→100, c→200} leaves c plus one of a or b.
	 */
	public HashMap<String,String> getIpsWithUniqueASN(List<String> ipAddressList) {
		HashMap ipVsASN =  getASN(ipAddressList);
		ArrayList tempListForTrackingUniqueASN = new ArrayList();
		Iterator<Map.Entry<String,String>> it = ipVsASN.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if(tempListForTrackingUniqueASN.contains(entry.getValue())) {
				it.remove();
				continue;
			}
			tempListForTrackingUniqueASN.add(entry.getValue());
		}
		return ipVsASN;
	}

	private HashMap<String,String> getDummyASN(List<String> ipAddress) {
		HashMap toReturn = new HashMap();
		for (String ipAddr : ipAddress) {
			String asn = getValueFromCache(ipAddr);
			if(asn == null) {
				if(GenericUtils.isIPv4Address(ipAddr) || org.apache.hc.core5.net.InetAddressUtils.isIPv6Address(ipAddr)
						|| ipAddr.equals("localhost") || ipAddr.equals("local")) {
					// nextInt(2000) gives 0..1999, so the values fall in 1000..2999; caching them
					// makes repeated calls return the same value until the next reset.
					String dummyAsn = String.valueOf(new SecureRandom().nextInt(2000)+1000);
					toReturn.put(ipAddr, dummyAsn);
					setValueInCache(ipAddr, dummyAsn);
				}
				// Strings that match none of these forms are left out of the result.
				continue;
			}
			toReturn.put(ipAddr, asn);
		}
		return toReturn;
	}

	public HashMap<String,String> getASN(List<String> ipAddress) {
		if(!NetworkSanityChecker.getInstance().isProduction()) {
			return getDummyASN(ipAddress);
		}
		HashMap toReturn = new HashMap();
		ArrayList lookupList = new ArrayList();
		for (String ipAddr : ipAddress) {
			String asn = getValueFromCache(ipAddr);
			// The LAN list is consulted only on a cache miss, and its value is not written to the
			// cache.
			if(asn == null && lanAgentIPList.indexOf(ipAddr) != -1) {
				int ipIndex = lanAgentIPList.indexOf(ipAddr);
				asn = lanAgentASNList.get(ipIndex);
				logger.log(Level.INFO, "Setting dummy ASN for the LAN IP : "+ipAddr+" : "+asn);
			}
			if(asn == null) {
				// Strings that are neither IPv4 nor IPv6 are skipped and so are missing from the
				// returned map.
				if(GenericUtils.isIPv4Address(ipAddr) || org.apache.hc.core5.net.InetAddressUtils.isIPv6Address(ipAddr)) {
					lookupList.add(ipAddr);
				}
				continue;
			}
			toReturn.put(ipAddr, asn.trim());
		}
		if(!lookupList.isEmpty()) {
			HashMap<String,HashMap> ipVsAsnDetails = scheduleTask(lookupList);
			for(String ip : ipVsAsnDetails.keySet()) {
				// The value may be an empty string when the TXT answer was empty.
				toReturn.put(ip, (String)ipVsAsnDetails.get(ip).get("asn"));	//No I18N
			}
		}
		return toReturn;
	}

	class ASNLookup implements Callable {

		private String ipAddress;

		private ASNLookup(String ipAddress) {
			this.ipAddress = ipAddress;
		}

		/**
		 * Returns null on a failed or throwing lookup; on success it returns the parsed fields
		 * plus "ipAddress" and caches the ASN.
		 */
		public HashMap call() {
			String lookupResult = null;
			Lookup lookup = null;
			String query = null;
			HashMap mapToReturn = null;
			try {
				query = asnResolver.getASNQuery(ipAddress);
				lookup = new Lookup(query,Type.TXT,DClass.IN);
				lookup.setResolver(asnResolver.getResolver());
				lookup.run();
				// result 0 means the lookup succeeded
				if (lookup.getResult() == 0) {
					// Only the first TXT record is used.
					lookupResult = lookup.getAnswers()[0].rdataToString();
					// rdataToString wraps the TXT text in double quotes, and they must be removed
					// before splitting on '|'.
					lookupResult = lookupResult.replaceAll("\"", "");
					mapToReturn = parseASN(lookupResult);
					mapToReturn.put("ipAddress",ipAddress);
					setValueInCache(ipAddress,String.valueOf(mapToReturn.get("asn")));
				} else  {
					logger.log(Level.INFO, "ASN Lookup failed for the ip address : "+ipAddress);
				}
			} catch(Exception e) {
				logger.log(Level.INFO, "Exception while fetching ASN for the ip address : "+ipAddress+Util.getStackTrace(e));
			}
			return mapToReturn;
		}
	}

	public void shutdown(Map cacheObj) {
		try {
			// After this call the executor rejects new submissions, so later scheduleTask calls
			// throw RejectedExecutionException from submit.
			executor.shutdown();
		}  catch (Exception e) {
			logger.log(Level.INFO, "Exception while shutting down ThreadPoolExecutor in ASNResolver"+Util.getStackTrace(e));
		}
	}

}
