/*
 * dnsjava Resolver that sends each query over DNS-over-HTTPS through S247HttpClient, as a GET with
 * the query in a "dns" parameter or as a POST when usePost is set. sendAsync makes the HTTP call
 * on the calling thread and returns an already completed future: a 2xx body is parsed as a DNS
 * message, any other status becomes a SERVFAIL message, and connect or socket timeouts become a
 * failed future with an IOException. prepareQuery clones the query, zeroes its ID and adds the
 * default OPT record and TSIG signature. processResponse can log the exchange and store response
 * headers for getFlagFromAnswer.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.url.httpclient.AbstractHttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.S247HttpClient;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;
import org.xbill.DNS.utils.base64;

public class XbillDohResolver implements Resolver {

	/**
	 * False by default, so queries go as GET.
	 */
	private boolean usePost;
	private String uriTemplate;
	S247HttpClient s247HttpClient;

	/**
	 * Added by prepareQuery to any query without its own OPT record; setEDNS(-1) sets it to null
	 * so none is added.
	 */
	private OPTRecord queryOPT = new OPTRecord(0, 0, 0);
	private TSIG tsig;
	/**
	 * Only reported by isFlag; prepareQuery does not set the CD flag from it.
	 */
	private boolean flagCD = Boolean.TRUE;
	private static Logger logger = Logger.getLogger("DNS");
	private boolean printLogs = Boolean.FALSE;
	private boolean isReadDNSMessage = Boolean.FALSE;
	private HashMap<String, Header> responseFlagsMap = new HashMap<>();
	/**
	 * True when the URL came from the resolver list, so ipType takes a new list entry instead of
	 * keeping the configured URL.
	 */
	private boolean listResolver = Boolean.FALSE;

	public XbillDohResolver(String resolverUrl) {
		// A null or blank URL takes the next IPv4 dns-message resolver until ipType asks for
		// another IP type.
		if(null==resolverUrl || resolverUrl.trim().isEmpty()){
			listResolver = Boolean.TRUE;
			// IP type 0 maps to the IPv4 list in getDohResolvers; each poll advances that round
			// robin.
			uriTemplate = Site24x7DNSResolver.getDohResolvers(0,
					Site24x7DNSResolver.RESPONSE_PAYLOAD_DNS_MESSAGE).poll();
		} else{
			uriTemplate = resolverUrl.trim();
		}
		// The client is bound to uriTemplate and its host, so it must be rebuilt whenever the URL
		// changes.
		createClient();
	}

	private void createClient(){
		String host = Util.getHost(uriTemplate);
		s247HttpClient = S247HttpClient.createClient(uriTemplate)
				.requestId("DoH-"+host)
				.addHeader("Content-Type", "application/dns-message")
				.keepAlive(true)
				.httpVersionPolicy("H2")
				.context("DoH-"+host);
	}

	/**
	 * Port, TCP and truncation settings have no effect because every query goes over HTTP.
	 */
	@Override
	public void setPort(int i) {
	}

	@Override
	public void setTCP(boolean flag) {
	}

	@Override
	public void setIgnoreTruncation(boolean b) {
	}

	@Override
	public void setEDNS(int version, int payloadSize, int xFlags, List<EDNSOption> options) {
		switch (version) {
			case -1:
				queryOPT = null;
				break;
			case 0:
				// Builds a version 0 OPT record carrying the given extended flags and options.
				queryOPT = new OPTRecord(0, 0, version, xFlags, options);
				break;
			default:
				throw new IllegalArgumentException("invalid EDNS version - must be 0 or -1 to disable");
		}
	}

	@Override
	public void setTSIGKey(TSIG tsig) {
		this.tsig = tsig;
	}

	@Override
	public void setTimeout(Duration duration) {
		// The idle timeout is three seconds past the request timeout, e.g. 5 s gives 8 s.
		this.s247HttpClient.timeout(duration).socketIdleTimeout(duration.plus(3, ChronoUnit.SECONDS));
	}

	@Override
	public Duration getTimeout() {
		return s247HttpClient.timeout();
	}

	public boolean isUsePost() {
		return usePost;
	}

	public void setUsePost(boolean usePost) {
		this.usePost = usePost;
	}

	@Override
	public CompletionStage<Message> sendAsync(final Message originalQuery) {
		return sendAsync(originalQuery, ForkJoinPool.commonPool());
	}

	@Override
	public CompletionStage<Message> sendAsync(final Message originalQuery,Executor exec) {
		Message responseMessage = null;
		try {
			AbstractHttpConnection.Payload payload = new AbstractHttpConnection.Payload();
			String method = "GET";
			// The wire form of the prepared query is the POST body and, for GET, is also encoded
			// into the URL by getUrl.
			payload.rawBytes(prepareQuery(originalQuery).toWire());
			if(usePost) {
				method = "POST";
			}
			Response response = this.s247HttpClient.call(method, getUrl(payload.rawBytes()), payload, null);
			int rc = response.getStatusCode();
			// For example 404 or 503 yields an empty Message with rcode 2 (SERVFAIL) instead of a
			// failed future.
			if (rc < 200 || rc >= 300) {
				// non-2xx HTTP status is reported as a SERVFAIL response
				responseMessage = new Message();
				responseMessage.getHeader().setRcode(2);
			} else {
				byte[] responseBytes = response.getData();
				responseMessage = new Message(responseBytes);
			}


			responseMessage.setResolver(this);
			return CompletableFuture.completedFuture(responseMessage);
		}
		catch (ConnectException | SocketTimeoutException e){
			// Both exceptions are reported as a timeout naming the original query's ID, name and
			// type.
			return timeoutFailedFuture(originalQuery, e);
		}
		catch (Exception e) {
			return failedFuture(e);
		}finally {
			// Runs on every path; on failure responseMessage is still null, so nothing is logged
			// or stored.
			processResponse(originalQuery, responseMessage);
		}
	}
	private <T> CompletableFuture<T> failedFuture(Throwable ex) {
		CompletableFuture<T> f = new CompletableFuture<>();
		f.completeExceptionally(ex);
		return f;
	}

	private <T> CompletableFuture<T> timeoutFailedFuture(Message query, Throwable ex) {
		return failedFuture(new IOException("Query "+
				query.getHeader().getID()+
				" for " +
				query.getQuestion().getName()+
				"/" +
				Type.string(query.getQuestion().getType()) +
				" timed out", ex));
	}

	private String getUrl(byte[] query) {
		String url = uriTemplate;
		if (!usePost) {
			// URL-safe base64 of the wire query, as used by the dns parameter of DNS-over-HTTPS
			// GET requests.
			url += "?dns=" + base64.toString(query, true);
		}
		return url;
	}

	private Message prepareQuery(Message original) {
		// Works on a clone so the caller's message keeps its own ID and records.
		Message query = original.clone();
		/*
		 * Always set the id to 0
		 */
		query.getHeader().setID(0);
		// A query that already carries an OPT record keeps it unchanged.
		if (queryOPT != null && query.getOPT() == null) {
			query.addRecord(queryOPT, Section.ADDITIONAL);
		}
		if (tsig != null) {
			// Signing comes last because the signature covers the ID and OPT changes made above.
			tsig.apply(query, null);
		}
		return query;
	}

	public String getUriTemplate() {
		return uriTemplate;
	}

	public void ipType(int ipType) {
		// A configured URL is kept; one taken from the list is taken again from the dns-message
		// list of this IP type. ipType is also passed to the new client.
		if(listResolver){
			// Each call takes the next dns-message URL of the given IP type from the list.
			uriTemplate = Site24x7DNSResolver.getDohResolvers(ipType, Site24x7DNSResolver.RESPONSE_PAYLOAD_DNS_MESSAGE).poll();
		}
		createClient();
		// Set after createClient, since the rebuilt client would not carry an earlier setting.
		s247HttpClient.ipType(ipType);
	}

	public void staticResolver() {
		s247HttpClient.singleHostStaticClient();
	}

	public boolean isFlag(int flag) {
		switch (flag) {
			case Flags.CD:
				return flagCD;
			default:
				return false;
		}
	}

	public void setFlag(int flag) {
		switch (flag) {
			case Flags.CD:
				flagCD = Boolean.TRUE;
				break;
			default:
				break;
		}
	}

	public void unsetFlag(int flag) {
		switch (flag) {
			case Flags.CD:
				flagCD = Boolean.FALSE;
				break;
			default:
				break;
		}
	}

	public boolean getFlagFromAnswer(String lookupHost, int recordType, byte flag){
		// Same checks and key format as SimpleResolver.getFlagFromAnswer; the trailing dot matches
		// Name.toString of the stored question.
		if(Util.trim(lookupHost).isEmpty() || (recordType < Type.A)){
			return Boolean.FALSE;
		}
		if(!lookupHost.endsWith(".")){
			lookupHost = lookupHost + ".";
		}
		Header header = responseFlagsMap.get(recordType+"_"+lookupHost);
		if(null==header){
			return Boolean.FALSE;
		}
		return header.getFlag(flag);
	}

	private void processResponse(Message request, Message resp){
		if(null==request || null==resp) {
			return;
		}
		if(printLogs) {
			logger.log(Level.INFO, "Xbill Doh : Request : "+request.toString() + " : "+resp);
		}
		if(isReadDNSMessage){
			// A later response to the same type and name replaces the stored header.
			responseFlagsMap.put(request.getQuestion().getType()+"_"+request.getQuestion().getName().toString(), resp.getHeader());
		}
	}

	public void readDNSMessage(boolean read){
		isReadDNSMessage = read;
	}

	@Override
	public String toString() {
		return "DohResolver {" +
				(usePost ? "POST " : "GET ") + uriTemplate + "}";
	}

}
