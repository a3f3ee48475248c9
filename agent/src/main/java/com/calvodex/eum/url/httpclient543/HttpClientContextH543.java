/*
 * Holds per-exchange state for the agent's HTTP client. This covers millisecond stamps for
 * connect, TLS, first and last byte and redirection, byte counters behind a download cap, tried
 * and failed IP addresses, server details, an event timeline and logging switches. Stamps start at
 * -1, meaning unset, and the duration getters turn unset or inconsistent pairs into 0.
 * setHttpRequestSent starts a new request by clearing the download counters, countToReadBytes
 * feeds the counters and recomputes the restriction flag, and reset clears per-attempt state for
 * reuse. Marking the context static turns off IP tracking, event recording and restriction checks.
 */
package com.calvodex.eum.url.httpclient543;

import com.calvodex.eum.util.EventTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import s247.httpv543.org.apache.hc.client5.http.protocol.HttpClientContext;

public class HttpClientContextH543 extends HttpClientContext {

    private long conStartTime = -1;
    private long conEndTime = -1;

    private long sslStartTime = -1;
    private long sslEndTime = -1;

    private long fbTime = -1;  // first byte time
    private long lbTime = -1;  // last byte time

    private long conPerfaceStartTime = -1;
    private long conPerfaceEndTime = -1;

    private long timeStampOfRequestSent = -1;

    private long redirectionStartTime = -1;
    private long redirectionEndTime = -1;

    /**
     * Holds accumulated milliseconds. Only positive amounts are added, including the connect and
     * TLS time folded in by resetTimeMetricsForRequestRetry.
     */
    private long waitTime = 0;

    /**
     * These collections are created lazily on first add and set back to null by reset, so
     * getTriedIps and getFailedIpsMap can return null.
     */
    private ArrayList<String> triedIps = null;
    private LinkedList<String> serverDetailsList = new LinkedList<>();
    private HashMap<String, String> failedIpWithReason = null;

    private boolean httpRequestSent = Boolean.FALSE; // indicator of request sent or not

    /**
     * The default is 50 * 1024 * 1024 = 52,428,800 bytes, compared against bytesReadFromChannel
     * while content is being consumed.
     */
    private long downloadLimit = 50 * 1024 * 1024; // 50 mb Restriction

    /**
     * bytesReadFromChannel counts only while the consume process is marked started.
     * bytesReadForCurrentHttpReq counts only after a request is marked sent. resetDownloadMetrics
     * zeroes both.
     */
    private long bytesReadFromChannel = 0;
    private long bytesReadForCurrentHttpReq = 0; // only for current http request

    /**
     * When this is false, any read during consumption sets the restriction flag regardless of the
     * limit.
     */
    private boolean readContent = Boolean.TRUE;

    private boolean isDownloadNeedToRestrict = Boolean.FALSE;
    private boolean isConsumeProcessStarted = Boolean.FALSE;

    private EventTimeline eventTimeline = new EventTimeline();

    /**
     * enableDebugLogs replaces this logger only when it is given a non-null one.
     */
    private Logger logger = Logger.getLogger("URL");

    private boolean restrictPrivateIp = true;

    private List<String> restrictedDomains = null;

    private boolean printLogs = Boolean.FALSE;
    private boolean printBasicLogs = true;

    // by default is false
    private boolean staticClient = Boolean.FALSE; // no metrics are required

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
        redirectionStartTime = redirectStartTime;
    }

    public long getRedirectionEndTime() {
        return redirectionEndTime;
    }

    public void setRedirectionEndTime(long redirectEndTime) {
        redirectionEndTime = redirectEndTime;
    }

    /**
     * A duration is reported only when both stamps exceed 1000 and the end is later than the
     * start, otherwise 0. For example, start 5000 and end 5120 give 120, while an unset end of -1
     * gives 0.
     */
    public long getConnectionTime(){
        return conStartTime>1000 && conEndTime>1000 && conEndTime-conStartTime>0 ? conEndTime-conStartTime : 0;
    }

    public long getSSLHandShakeTime(){
        return sslStartTime>1000 && sslEndTime>1000 && sslEndTime-sslStartTime>0 ? sslEndTime-sslStartTime : 0;
    }

    public long getWaitTime(){
        return waitTime;
    }

    public void addWaitTime(long waitTime){
        if(waitTime > 0) {
            this.waitTime += waitTime;
        }
    }

    public void resetWaitTime(){
        this.waitTime = 0;
    }

    public long getRequestSentTimeStamp(){
        return timeStampOfRequestSent;
    }

    public long getTimeTookToReceiveFirstByte() {
        // Measures from TLS end when a handshake time was recorded, otherwise from connection end.
        // Unlike the other durations it applies no range check and returns the raw difference.
        return getSSLHandShakeTime() > 0 ? fbTime-sslEndTime : fbTime-conEndTime;
    }

    public long getDownloadTime(){
        return fbTime>1000 && lbTime>1000 && lbTime-fbTime>0 ? lbTime-fbTime : 0;
    }

    public long getConnectionPerfaceTime(){
        return conPerfaceStartTime>1000 && conPerfaceEndTime>1000 && conPerfaceEndTime-conPerfaceStartTime>0
                ? conPerfaceEndTime-conPerfaceStartTime : 0;
    }

    /**
     * Only the last-byte stamp, the byte counters and the restriction flag are cleared; fbTime and
     * the consume flag are left as they are.
     */
    public void resetDownloadMetrics(){
        lbTime = -1;
        bytesReadFromChannel = 0;
        bytesReadForCurrentHttpReq = 0;
        isDownloadNeedToRestrict = Boolean.FALSE;
    }

    public boolean isHttpRequestSent() {
        return httpRequestSent;
    }

    public void setHttpRequestSent(boolean httpRequestSent) {
        this.httpRequestSent = httpRequestSent;
        //after setting this flag to true reset last byte time
        //as this flag will be set for each subsequent http request request (in redirection)
        resetDownloadMetrics();
        // The send stamp and the counter reset happen for either flag value, including false.
        timeStampOfRequestSent = System.currentTimeMillis();
    }

    public boolean canReadContent() {
        return readContent;
    }

    public void setReadContent(boolean readContent) {
        this.readContent = readContent;
    }

    public void setDownloadLimit(long downloadLimit){
        this.downloadLimit = downloadLimit;
    }

    public long getDownloadLimit(){
        return downloadLimit;
    }

    private void checkDownloadRestrictionNeeded() {
        if(staticClient)return; // no control required

        if(isConsumeProcessStarted) { // currently content download operation in progress
            // With readContent true, the flag turns on once the channel total passes
            // downloadLimit, for example 52,428,801 bytes against the default. With readContent
            // false, any check during consumption sets it. Outside consumption the flag keeps its
            // last value.
            isDownloadNeedToRestrict = readContent ?
                    bytesReadFromChannel > downloadLimit : Boolean.TRUE;
        }
    }

    public void countToReadBytes(long read) {
        // A negative read, such as -1 at end of stream, is ignored by both counters.
        if(isConsumeProcessStarted && read > -1) {
            bytesReadFromChannel += read;
        }

        // checking after global counting updation as it is NOT related to current HTTP request
        checkDownloadRestrictionNeeded();

        if(httpRequestSent && read > -1) {
            bytesReadForCurrentHttpReq += read;
        }
    }

    public long getBytesReadFromChannel() {
        return bytesReadFromChannel;
    }

    public long getBytesReadForCurrentHttpReq() {
        return bytesReadForCurrentHttpReq;
    }

    public boolean isDownloadNeedToRestrict() {
        return isDownloadNeedToRestrict;
    }

    public void setConsumeProcessStarted(boolean status) {
        this.isConsumeProcessStarted = status;
    }

    public boolean isConsumeProcessStarted() {
        return isConsumeProcessStarted;
    }

    public void enableDebugLogs(Logger logger) {
        // A null logger keeps the default "URL" logger. Either way, both debug and basic logs are
        // turned on.
        if(logger != null) {
            this.logger = logger;
        }
        printLogs = true;
        printBasicLogs = true;
    }

    public boolean isDebugEnabled(){
        return printLogs;
    }

    public Logger getDebugLogger(){
        return logger;
    }

    public void disableBasicLogs(){
        printBasicLogs = false;
    }

    public boolean isBasicLogsEnabled(){
        return printBasicLogs;
    }

    public void addTriedIp(String ip){
        // Empty or null addresses are ignored, and duplicates are kept in insertion order.
        if(ip == null || ip.isEmpty())return;
        if(staticClient)return; // static client, not required
        if(triedIps == null) {
            triedIps = new ArrayList<String>();
        }
        triedIps.add(ip);
    }

    public ArrayList<String> getTriedIps(){
        return triedIps;
    }

    /**
     * Unlike the other collectors, server details are recorded even for a static client and are
     * not cleared by reset.
     */
    public void addServerDetails(String serverDetails){
        if(serverDetails == null||serverDetails.isEmpty())return;
        serverDetailsList.add(serverDetails);
    }


    public void addFailedIp(String ip, String reason){
        if(ip == null || ip.isEmpty() || reason == null || reason.isEmpty())return;
        if(staticClient)return; // static client, not required
        if(failedIpWithReason == null) {
            failedIpWithReason = new HashMap<String, String>();
        }
        // A repeated address overwrites its earlier reason.
        failedIpWithReason.put(ip, reason);
    }

    public HashMap<String, String> getFailedIpsMap(){
        return failedIpWithReason;
    }



    /**
     * All three overloads do nothing for a static client. This one uses the caller's timestamp,
     * while the String-only overload stamps the current time.
     */
    public void addToEventTimeLine(long timeStamp, String msgKey, String... args) {
        if(staticClient)return;
        eventTimeline.addEvent(timeStamp, msgKey, args);
    }

    public void addToEventTimeLine(List<EventTimeline.EventNode> events) {
        if(staticClient)return;
        if(events == null || events.isEmpty())return;
        eventTimeline.addAll(events);
    }

    public void addToEventTimeLine(String msgKey, String... args){
        if(staticClient)return;
        eventTimeline.addEvent(System.currentTimeMillis(), msgKey, args);
    }

    public List<String> getEventTimeLine(){
        return eventTimeline.getEvents();
    }

    public EventTimeline getEventsTimeline(){
        return eventTimeline;
    }

    public boolean isRestrictPrivateIp() {
        return restrictPrivateIp;
    }

    public void setRestrictPrivateIp(boolean restrictPrivateIp) {
        this.restrictPrivateIp = restrictPrivateIp;
    }

    /**
     * Returns the live list, so a caller's additions show up in this context.
     */
    public List<String> getServerDetails(){
        return serverDetailsList;
    }

    public List<String> getRestrictedDomains() {
        return restrictedDomains;
    }

    public void setRestrictedDomains(List<String> restrictedDomains) {
        this.restrictedDomains = restrictedDomains;
    }

    public void setStaticClient(boolean isStaticClient) {
        staticClient = isStaticClient;
    }

    public boolean isStaticClient(){
        return staticClient;
    }

    /**
     * Folds the attempt's connect and TLS durations into waitTime before clearing their stamps, so
     * a retry starts fresh without losing that time. For example, 200 ms of connect and 150 ms of
     * TLS add 350 ms.
     */
    public void resetTimeMetricsForRequestRetry() {
        addWaitTime(getConnectionTime()+getSSLHandShakeTime());
        conStartTime = -1;
        conEndTime = -1;

        sslStartTime = -1;
        sslEndTime = -1;
    }

    /**
     * Clears per-attempt timing, IP tracking, counters and flags, and removes the recorded TLS and
     * ALPN attributes. It keeps waitTime, the redirection stamps, the send stamp, the download
     * limit, readContent, server details and the event timeline.
     */
    public void reset(){
        conStartTime = -1;
        conEndTime = -1;

        sslStartTime = -1;
        sslEndTime = -1;

        fbTime = -1;
        lbTime = -1;

        conPerfaceStartTime = -1;
        conPerfaceEndTime = -1;

        triedIps = null;

        failedIpWithReason = null;

        httpRequestSent = Boolean.FALSE;

        bytesReadFromChannel = 0;
        bytesReadForCurrentHttpReq = 0;

        isDownloadNeedToRestrict = Boolean.FALSE;

        isConsumeProcessStarted = Boolean.FALSE;

        super.removeAttribute("cipherSuiteUsed");
        super.removeAttribute("protocolUsed");
        super.removeAttribute("ALPN_Requested");
        super.removeAttribute("ALPN_Negotiated");
    }

    @Override
    public String toString() {
        // Omits server details, restricted domains, the private-IP switch and the static and
        // basic-log flags.
        return "HttpClientContextH543 [conStartTime=" + conStartTime + ", conEndTime=" + conEndTime + ", sslStartTime=" + sslStartTime
                + ", sslEndTime=" + sslEndTime + ", fbTime=" + fbTime + ", lbTime=" + lbTime + ", conPerfaceStartTime=" + conPerfaceStartTime
                + ", conPerfaceEndTime=" + conPerfaceEndTime + ", timeStampOfRequestSent=" + timeStampOfRequestSent + ", redirectionStartTime="
                + redirectionStartTime + ", redirectionEndTime=" + redirectionEndTime + ", waitTime=" + waitTime + ", triedIps=" + triedIps
                + ", failedIpWithReason=" + failedIpWithReason + ", httpRequestSent=" + httpRequestSent + ", downloadLimit=" + downloadLimit
                + ", bytesReadFromChannel=" + bytesReadFromChannel + ", bytesReadForCurrentHttpReq=" + bytesReadForCurrentHttpReq
                + ", readContent=" + readContent + ", isDownloadNeedToRestrict=" + isDownloadNeedToRestrict + ", isConsumeProcessStarted="
                + isConsumeProcessStarted + ", timeline=" + eventTimeline + ", printLogs=" + printLogs + "]";
    }
}
