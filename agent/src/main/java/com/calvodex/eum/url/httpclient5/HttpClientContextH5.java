/*
 * Holds per-request measurement state on top of HttpClientContext. It keeps millisecond timestamps
 * for the connection, SSL handshake, connection preface, first and last byte, and redirection,
 * plus byte counters, IP attempt records, an event timeline and logging switches. Timestamps start
 * at -1, and the duration getters return 0 unless both ends are set and in order, so unmeasured
 * phases contribute nothing. setHttpRequestSent begins each attempt and clears the download
 * counters, and countToReadBytes feeds byte totals and the restriction flag.
 * resetTimeMetricsForRequestRetry moves spent connection and SSL time into waitTime before a
 * retry.
 */
package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.util.EventTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.hc.client5.http.protocol.HttpClientContext;

public class HttpClientContextH5 extends HttpClientContext{
	
	/**
	 * Every timestamp field uses -1 for not yet recorded; the duration getters ignore any value at
	 * or below 1000.
	 */
	private long conStartTime = -1;
	private long conEndTime = -1;
	private long sslStartTime = -1;
	private long sslEndTime = -1;
	private long fbTime = -1;
	private long lbTime = -1;
	private long conPerfaceStartTime = -1;
	private long conPerfaceEndTime = -1;
	private long timeStampOfRequestSent = -1;
	private long redirectionStartTime = -1;
	private long redirectionEndTime = -1;
	/**
	 * Accumulates time spent in earlier attempts; addWaitTime ignores zero and negative amounts.
	 */
	private long waitTime = 0;
	/**
	 * Created only on the first non-empty add, so getTriedIps returns null until then; the
	 * failed-IP map below works the same way.
	 */
	private ArrayList<String> triedIps = null;
	private LinkedList<String> serverDetailsList = new LinkedList<>();
	private HashMap<String, String> failedIpWithReason = null;
	private boolean httpRequestSent = false;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes; a request that reads more than this is flagged for
	 * restriction when readContent is true.
	 */
	private long downloadLimit = 50*1024*1024;//50MB limit
	/**
	 * Grows only while isConsumeProcessStarted is true, and setHttpRequestSent clears it along
	 * with the per-request count.
	 */
	private long bytesReadFromChannel = 0;
	private long bytesReadForCurrentHttpReq = 0;
	/**
	 * When false, any read after the request is marked sent flags the download for restriction,
	 * whatever its size.
	 */
	private boolean readContent = true;
	private boolean isDownloadNeedToRestrict = false;
	private boolean isConsumeProcessStarted = false;
	private EventTimeline timeline = new EventTimeline();
	/**
	 * Default logger, used until enableDebugLogs supplies a non-null one.
	 */
	private Logger logger = Logger.getLogger("URL");
	private boolean restrictPrivateIp = true;
	private List<String> restrictedDomains = null;
	private boolean printLogs = false;
	private boolean printBasicLogs = true; /* basic logs to identify url check failures and retries */
	public long getConStartTime() {
		return conStartTime;
	}
	public void setConStartTime(long conStartTime) {
		this.conStartTime = conStartTime;
	}
	public long getConEndTime() {
		return conEndTime;
	}
	public void setConEndTime(long conEndTime) {
		this.conEndTime = conEndTime;
	}
	public long getSslStartTime() {
		return sslStartTime;
	}
	public void setSslStartTime(long sslStartTime) {
		this.sslStartTime = sslStartTime;
	}
	public long getSslEndTime() {
		return sslEndTime;
	}
	public void setSslEndTime(long sslEndTime) {
		this.sslEndTime = sslEndTime;
	}
	public long getFbTime() {
		return fbTime;
	}
	
	public void setFbTime(long fbTime) {
		this.fbTime = fbTime;
	}
	public long getLbTime() {
		return lbTime;
	}
	public void setLbTime(long lbTime) {
		this.lbTime = lbTime;
	}
	public long getConPerfaceStartTime() {
		return conPerfaceStartTime;
	}
	public void setConPerfaceStartTime(long conPerfaceStartTime) {
		this.conPerfaceStartTime = conPerfaceStartTime;
	}
	public long getConPerfaceEndTime() {
		return conPerfaceEndTime;
	}
	public void setConPerfaceEndTime(long conPerfaceEndTime) {
		this.conPerfaceEndTime = conPerfaceEndTime;
	}
	public long getRedirectionStartTime() {
		return redirectionStartTime;
	}
	public void setRedirectionStartTime(long redirectStartTime) {
		this.redirectionStartTime = redirectStartTime;
	}
	public long getRedirectionEndTime() {
		return redirectionEndTime;
	}
	public void setRedirectionEndTime(long redirectEndTime) {
		this.redirectionEndTime = redirectEndTime;
	}
	public long getConnectionTime() {
		// Example: a start of 5000 and an end of 5040 give 40, while an unset end (-1) or an end
		// before the start gives 0.
		return conStartTime > 1000 && conEndTime > 1000 && conEndTime-conStartTime > 0 ? conEndTime - conStartTime : 0;
	}

	public long getSSLHandShakeTime() {
		return sslStartTime > 1000 && sslEndTime > 1000 && sslEndTime-sslStartTime > 0 ? sslEndTime - sslStartTime : 0;
	}
	public long getWaitTime() {
		return waitTime;
	}
	public void addWaitTime(long waitTime) {
		if(waitTime > 0) {
			this.waitTime += waitTime;
		}
	}
	public void resetWaitTime() {
		waitTime = 0;
	}
	public long getRequestSentTimeStamp() {
		return timeStampOfRequestSent;
	}
	/**
	 * Example: with a timed handshake, sslEndTime 5100 and fbTime 5300 give 200; without one, the
	 * same fbTime is measured from conEndTime instead.
	 */
	public long getTimeTookToReceiveFirstByte() {
		long firstByteTime;
		//If SSL used the get the value in proper order.
		if(getSSLHandShakeTime() > 0) {
			firstByteTime = fbTime - sslEndTime;
		}else {//Meant for plain HTTP 
			firstByteTime = fbTime - conEndTime;
		}
		return firstByteTime;
	}
	
	public long getDownloadTime() {
		return fbTime > 1000 && lbTime > 1000 && lbTime-fbTime > 0 ? lbTime - fbTime : 0;
	}
	public long getConnectionPerfaceTime() {
		return conPerfaceStartTime > 1000 && conPerfaceEndTime > 1000 && conPerfaceEndTime - conPerfaceStartTime > 0 ? conPerfaceEndTime - conPerfaceStartTime : 0;
	}
	/**
	 * Among the timestamps only lbTime is cleared; fbTime and the send timestamp are left as they
	 * are.
	 */
	public void resetDownloadMetrics() {
		//Called whenever a request is (re)sent. The read count and restriction fields need to be reset. 
		//NB : The consume process flag is intentionally not reset here.
		this.lbTime = -1;
		this.bytesReadFromChannel = 0;
		this.bytesReadForCurrentHttpReq = 0;
		this.isDownloadNeedToRestrict = false;
	}
	
	public boolean isHttpRequestSent() {
		return httpRequestSent;
	}
	public void setHttpRequestSent(boolean httpRequestSent) { /* when new request is being initiated - this will get called */
		this.httpRequestSent = httpRequestSent;
		// Runs for both true and false, so marking a request as not sent before a retry also
		// zeroes its counters and restamps the send time.
		resetDownloadMetrics();
		timeStampOfRequestSent = System.currentTimeMillis();
	}
	public boolean canReadContent() {
		return this.readContent;
	}
	public void setReadContent(boolean readContent) {
		this.readContent = readContent;
	}
	public void setDownloadLimit(long downloadLimit) {
		this.downloadLimit = downloadLimit;
	}
	public long getDownloadLimit() {
		return downloadLimit;
	}
	/**
	 * A read of -1 adds nothing, but the restriction flag is still recomputed. Example with the
	 * default limit and readContent true: a per-request total of 52,428,801 sets the flag, while
	 * 52,428,800 does not. Reads before the request is marked sent leave the flag alone.
	 */
	public void countToReadBytes(long read) {
		if(isConsumeProcessStarted && read > -1) {
			this.bytesReadFromChannel += read;			
		}
		if(httpRequestSent) {
			if(read >  -1) {
				this.bytesReadForCurrentHttpReq += read;
			}
			this.isDownloadNeedToRestrict = readContent ? bytesReadForCurrentHttpReq > downloadLimit : true;
		}
	}
	public long getBytesReadFromChannel() {
		return this.bytesReadFromChannel;
	}
	public long getBytesReadForCurrentHttpReq() {
		return this.bytesReadForCurrentHttpReq;
	}
	public boolean isDownloadNeedToRestrict() {
		return isDownloadNeedToRestrict;
	}
	public void setConsumeProcessStarted(boolean status) {
		this.isConsumeProcessStarted = status;
	}
	public boolean isConsumeProcessStarted() {
		return this.isConsumeProcessStarted;
	}
	public void enableDebugLogs(Logger logger) {
		// A null argument keeps the current logger while still switching debug output on.
		if(logger != null) {
			this.logger = logger;
		}
		this.printLogs = true;
		this.printBasicLogs = true;
	}
	public boolean isDebugEnabled() {
		return this.printLogs;
	}
	public Logger getDebugLogger() {
		return this.logger;
	}
	/**
	 * Basic logs are switched on again by any later enableDebugLogs call.
	 */
	public void disableBasicLogs() {
		this.printBasicLogs = false;
	}
	public boolean isBasicLogsEnabled() {
		return printBasicLogs;
	}
	
	public void addTriedIp(String ip) {
		if(ip == null || ip.isEmpty()) {
			return;
		}
		
		if(triedIps == null) {
			triedIps = new ArrayList<>();
		}
		triedIps.add(ip);
	}
	/**
	 * Returns the list held by this context, not a copy, and returns null before the first IP is
	 * added.
	 */
	public ArrayList<String> getTriedIps() {
		return triedIps;
	}
	
	public void addServerDetails(String serverDetails) {
		if(serverDetails == null || serverDetails.isEmpty()) {
			return;
		}
		serverDetailsList.add(serverDetails);
	}
	
	public void addFailedIp(String ip,String reason) {
		if(ip == null || ip.isEmpty() || reason == null || reason.isEmpty()) {
			return;
		}
		
		if(failedIpWithReason == null) {
			failedIpWithReason = new HashMap<>();
		}
		// A repeated IP replaces its earlier reason, so the map keeps only the latest reason per
		// address.
		failedIpWithReason.put(ip, reason);
	}
	
	public HashMap<String,String> getFailedIpsMap() {
		return failedIpWithReason;
	}
	
	
	public void addToEventTimeLine(long timeStamp,String msgKey,String ... args) {
		timeline.addEvent(timeStamp, msgKey, args);
	}
	
	public void addToEventTimeLine(List<EventTimeline.EventNode> events) {
		timeline.addAll(events);
	}
	
	/**
	 * Same as the timestamped variant, but stamps the event with the current time.
	 */
	public void addToEventTimeLine(String msgKey,String ... args) {
		timeline.addEvent(System.currentTimeMillis(),msgKey, args);
	}
	
	public List<String> getEvents(){
		return timeline.getEvents();
	}
	public EventTimeline getEventsTimeline(){
		return timeline;
	}
	public boolean isRestrictPrivateIp() {
		return restrictPrivateIp;
	}
	public void setRestrictPrivateIp(boolean restrictPrivateIp) {
		this.restrictPrivateIp = restrictPrivateIp;
	}
	/**
	 * Never null, because the list is created with the context; empty or null details are ignored
	 * when adding.
	 */
	public List<String> getServerDetails() {
		return serverDetailsList;
	}
	public List<String> getRestrictedDomains() {
		return restrictedDomains;
	}
	public void setRestrictedDomains(List<String> restrictedDomains) {
		this.restrictedDomains = restrictedDomains;
	}
	
	/**
	 * Reset the connection and SSL time metrics for a retry.
	 * The time consumed by the previous connection and SSL handshake is added to the wait time.
	 */
	public void resetTimeMetricsForRequestRetry() {
		// Example: a 40 ms connect and a 60 ms handshake add 100 to waitTime, and an unmeasured
		// phase adds 0. The sum is taken before the fields are cleared.
		this.addWaitTime(this.getConnectionTime()+this.getSSLHandShakeTime());
		
		//The connection perface time is not cleared here.
		this.conStartTime = -1;
		this.conEndTime = -1;
		this.sslStartTime = -1;
		this.sslEndTime = -1;
	}
	
	/**
	 * Clears per-attempt timings, IP records and byte state. It keeps waitTime, the redirection
	 * times, the send timestamp, server details, the timeline, the download limit, readContent,
	 * and the logging and restriction settings.
	 */
	public void reset() {
		this.conStartTime = -1;
		this.conEndTime = -1;
		this.sslStartTime = -1;
		this.sslEndTime = -1;
		this.fbTime = -1;
		this.lbTime = -1;
		this.conPerfaceStartTime = -1;
		this.conPerfaceEndTime = -1;
		this.triedIps = null;
		this.failedIpWithReason = null;
		this.httpRequestSent = false;
		this.bytesReadFromChannel = 0;
		this.bytesReadForCurrentHttpReq = 0;
		this.isDownloadNeedToRestrict = false;
		this.isConsumeProcessStarted = false;
		// Removed from the underlying context attributes, so a later read of these keys finds
		// nothing left from the previous attempt.
		super.removeAttribute("cipherSuiteUsed");
		super.removeAttribute("protocolUsed");
		super.removeAttribute("ALPN_Requested");
		super.removeAttribute("ALPN_Negotiated");
	}
	
		
	@Override
	public String toString() {
		// Leaves out serverDetailsList, restrictedDomains, restrictPrivateIp, printBasicLogs and
		// the logger.
		return "HttpClientContextH5 [conStartTime=" + conStartTime + ", conEndTime=" + conEndTime + ", sslStartTime="
				+ sslStartTime + ", sslEndTime=" + sslEndTime + ", fbTime=" + fbTime + ", lbTime=" + lbTime
				+ ", conPerfaceStartTime=" + conPerfaceStartTime + ", conPerfaceEndTime=" + conPerfaceEndTime
				+ ", timeStampOfRequestSent=" + timeStampOfRequestSent + ", redirectionStartTime=" + redirectionStartTime
				+ ", redirectionEndTime=" + redirectionEndTime + ", waitTime=" + waitTime + ", triedIps=" + triedIps
				+ ", failedIpWithReason=" + failedIpWithReason + ", httpRequestSent=" + httpRequestSent
				+ ", downloadLimit=" + downloadLimit + ", bytesReadFromChannel=" + bytesReadFromChannel
				+ ", bytesReadForCurrentHttpReq=" + bytesReadForCurrentHttpReq + ", readContent=" + readContent
				+ ", isDownloadNeedToRestrict=" + isDownloadNeedToRestrict + ", isConsumeProcessStarted="
				+ isConsumeProcessStarted + ", timeline=" + timeline + ", printLogs=" + printLogs + "]";
	}
	

	
}
