package com.calvodex.eum.isp.models;

/**
 * Settings of one ISP traceroute and ping run.
 */
public class DCTraceRouteConfig {

	private String mid;
	private String address;
	private int port;
	private int timeout;
	private ProtocolType protocol;
	private boolean useIPv6;
	private boolean printLog;
	private boolean restrictPrivateIP;
	private int maxHopCount = 30;
	private int probesCount = 3;
	// -1 leaves the packet size to the ping command's default
	private int packetSize = -1;

	public DCTraceRouteConfig(String mid, String address, int port, int timeout, ProtocolType protocol,
			boolean useIPv6, boolean printLog, boolean restrictPrivateIP) {
		this.mid = mid;
		this.address = address;
		this.port = port;
		this.timeout = timeout;
		this.protocol = protocol;
		this.useIPv6 = useIPv6;
		this.printLog = printLog;
		this.restrictPrivateIP = restrictPrivateIP;
	}

	public String getMid() {
		return mid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	public ProtocolType getProtocol() {
		return protocol;
	}

	public boolean isUseIPv6() {
		return useIPv6;
	}

	public boolean printLog() {
		return printLog;
	}

	public boolean getRestrictPrivateIP() {
		return restrictPrivateIP;
	}

	public int getMaxHopCount() {
		return maxHopCount;
	}

	public void setMaxHopCount(int maxHopCount) {
		this.maxHopCount = maxHopCount;
	}

	public int getProbesCount() {
		return probesCount;
	}

	public int getPacketSize() {
		return packetSize;
	}
}
