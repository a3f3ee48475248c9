package com.calvodex.eum.grpc.util;

import java.util.List;

import com.calvodex.eum.util.EventTimeline;

import io.grpc.okhttp.internal.framed.Header;

/**
 * Holds the timings (epoch milliseconds, -1 until set), the request headers and the event
 * timeline of one gRPC check. GRPCDataCollector keeps one per run and also publishes it through
 * its GRPC_CONTEXT_THREAD_LOCAL for the transport threads.
 */
public class GrpcContext {
	private long dnsStartTime = -1;
	private long dnsEndTime = -1;
	private long conStartTime = -1;
	private long conEndTime = -1;
	private long sslStartTime = -1;
	private long sslEndTime = -1;
	private long reqSentTime = -1;
	private long respReceivedTime = -1;
	private List<Header> requestHeders;
	private EventTimeline timeline = new EventTimeline();

	public long getDnsStartTime() {
		return dnsStartTime;
	}

	public void setDnsStartTime(long dnsStartTime) {
		this.dnsStartTime = dnsStartTime;
	}

	public long getDnsEndTime() {
		return dnsEndTime;
	}

	public void setDnsEndTime(long dnsEndTime) {
		this.dnsEndTime = dnsEndTime;
	}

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

	public long getReqSentTime() {
		return reqSentTime;
	}

	public void setReqSentTime(long reqSentTime) {
		this.reqSentTime = reqSentTime;
	}

	public long getRespReceivedTime() {
		return respReceivedTime;
	}

	public void setRespReceivedTime(long respReceivedTime) {
		this.respReceivedTime = respReceivedTime;
	}

	public List<Header> getRequestHeders() {
		return requestHeders;
	}

	public EventTimeline getEventTimeLine() {
		return timeline;
	}
}
