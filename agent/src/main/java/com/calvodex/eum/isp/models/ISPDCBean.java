package com.calvodex.eum.isp.models;

/**
 * The result of one ISP data collection, formatted by ISPDataFormatter.
 */
public class ISPDCBean {

	private String mid;
	private String locid;
	private long ct;
	private String mt;
	private long dcTime;
	private int availability;
	private int script_availability;
	private int error_code;
	private long script_responsetime;
	private long responseTime;
	private String script_message;
	private Boolean discovery;
	private Double jitter;
	private Double packetLoss;
	private Traceroute traceroute;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getLocid() {
		return locid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	public String getMt() {
		return mt;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	public long getDcTime() {
		return dcTime;
	}

	public void setDcTime(long dcTime) {
		this.dcTime = dcTime;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public int getScript_availability() {
		return script_availability;
	}

	public int getError_code() {
		return error_code;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public long getScript_responsetime() {
		return script_responsetime;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public String getScript_message() {
		return script_message;
	}

	public Boolean getDiscovery() {
		return discovery;
	}

	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}

	public Double getJitter() {
		return jitter;
	}

	public void setJitter(Double jitter) {
		this.jitter = jitter;
	}

	public Double getPacketLoss() {
		return packetLoss;
	}

	public void setPacketLoss(Double packetLoss) {
		this.packetLoss = packetLoss;
	}

	public Traceroute getTraceroute() {
		return traceroute;
	}

	public void setTraceroute(Traceroute traceroute) {
		this.traceroute = traceroute;
	}
}
