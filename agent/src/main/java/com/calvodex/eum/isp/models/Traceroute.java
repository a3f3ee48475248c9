package com.calvodex.eum.isp.models;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A parsed traceroute: destination, hops, path MTU, AS data and the raw output.
 */
public class Traceroute {

	private String destinationIP;
	private String rawTraceOutput;
	private ArrayList<Hop> hops = new ArrayList<Hop>();
	private int asnumberCount;
	private long mtu;
	private JSONObject asnDetails;

	public String getDestinationIP() {
		return destinationIP;
	}

	public void setDestinationIP(String destinationIP) {
		this.destinationIP = destinationIP;
	}

	public String getRawTraceOutput() {
		return rawTraceOutput;
	}

	public void setRawTraceOutput(String rawTraceOutput) {
		this.rawTraceOutput = rawTraceOutput;
	}

	public ArrayList<Hop> getHops() {
		return hops;
	}

	public void setHops(ArrayList<Hop> hops) {
		this.hops = hops;
	}

	public int getAsnumberCount() {
		return asnumberCount;
	}

	public void setAsnumberCount(int asnumberCount) {
		this.asnumberCount = asnumberCount;
	}

	public long getMtu() {
		return mtu;
	}

	public void setMtu(long mtu) {
		this.mtu = mtu;
	}

	public JSONObject getAsnDetails() {
		return asnDetails;
	}

	public void setAsnDetails(JSONObject asnDetails) {
		this.asnDetails = asnDetails;
	}
}
