package com.calvodex.eum.isp.models;

/**
 * The probe protocol of an ISP traceroute; the parameter value is the traceroute/ping option
 * letter (-I, -T, -U).
 */
public enum ProtocolType {
	ICMP(0, "I"), TCP(1, "T"), UDP(2, "U");

	private final int protocol;
	private final String protocolParamValue;

	ProtocolType(int protocol, String protocolParamValue) {
		this.protocol = protocol;
		this.protocolParamValue = protocolParamValue;
	}

	/**
	 * Maps the monitor's protocol number; an unknown number gives TCP, the protocol of the
	 * default port 443.
	 */
	public static ProtocolType getProtocolType(int protocol) {
		for (ProtocolType type : values()) {
			if (type.protocol == protocol) {
				return type;
			}
		}
		return TCP;
	}

	public String getprotocolParamValue() {
		return protocolParamValue;
	}
}
