package com.calvodex.eum.isp.models;

/**
 * One reply within a traceroute hop.
 */
public class Probe {

	private String ipAddress;
	private String hostName;
	private String asNumber;
	private Double latency;
	private int backHops;
	private String mplsInfo;

	public Probe(String ipAddress, String hostName, String asNumber, Double latency, int backHops, String mplsInfo) {
		this.ipAddress = ipAddress;
		this.hostName = hostName;
		this.asNumber = asNumber;
		this.latency = latency;
		this.backHops = backHops;
		this.mplsInfo = mplsInfo;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public String getAsNumber() {
		return asNumber;
	}

	public Double getLatency() {
		return latency;
	}

	public int getBackHops() {
		return backHops;
	}
}
