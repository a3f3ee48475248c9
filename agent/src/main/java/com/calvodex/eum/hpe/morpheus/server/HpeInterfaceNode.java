/*
 * Holds one network interface of a monitored server as a flat record whose getters each map to an
 * XML attribute, so JAXB writes it as one element with no body. The collector creates one per
 * entry in the API's interfaces array. The server record then writes them as repeated Interface
 * child elements.
 */
package com.calvodex.eum.hpe.morpheus.server;

import jakarta.xml.bind.annotation.XmlAttribute;

public class HpeInterfaceNode {

	/**
	 * The string fields start empty rather than null, so JAXB writes the attribute with an empty
	 * value instead of dropping it. For example, an interface with no mapped mid still gets cid=""
	 * in the output.
	 */
	private String cid = "";
	/**
	 * Left at 0 until the collector copies the run's ct into it.
	 */
	private long ct;
	private String InterfaceId = "";
	private String InterfaceName = "";
	private String IpAddress = "";
	private String MacAddress = "";
	private String Subnet = "";
	private boolean IsPrimaryInterface = false;
	/**
	 * Stored as 1 or 0 rather than as a boolean. The collector turns the API's active flag into 1
	 * when it is true and 0 when it is false or absent, while a fresh node starts at 1.
	 */
	private int IsInterfaceActive = 1;
	private boolean DhcpState = false;

	public HpeInterfaceNode() {
	}

	@XmlAttribute(name = "cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@XmlAttribute(name = "ct")
	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	@XmlAttribute(name = "InterfaceId")
	public String getInterfaceId() {
		return InterfaceId;
	}

	public void setInterfaceId(String InterfaceId) {
		this.InterfaceId = InterfaceId;
	}

	@XmlAttribute(name = "InterfaceName")
	public String getInterfaceName() {
		return InterfaceName;
	}

	public void setInterfaceName(String InterfaceName) {
		this.InterfaceName = InterfaceName;
	}

	@XmlAttribute(name = "IpAddress")
	public String getIpAddress() {
		return IpAddress;
	}

	public void setIpAddress(String IpAddress) {
		this.IpAddress = IpAddress;
	}

	@XmlAttribute(name = "MacAddress")
	public String getMacAddress() {
		return MacAddress;
	}

	public void setMacAddress(String MacAddress) {
		this.MacAddress = MacAddress;
	}

	@XmlAttribute(name = "Subnet")
	public String getSubnet() {
		return Subnet;
	}

	public void setSubnet(String Subnet) {
		this.Subnet = Subnet;
	}

	/**
	 * JAXB pairs this is-getter with setPrimaryInterface, so the attribute round-trips even though
	 * the getter drops the "get" prefix.
	 */
	@XmlAttribute(name = "IsPrimaryInterface")
	public boolean isPrimaryInterface() {
		return IsPrimaryInterface;
	}

	public void setPrimaryInterface(boolean IsPrimaryInterface) {
		this.IsPrimaryInterface = IsPrimaryInterface;
	}

	@XmlAttribute(name = "IsInterfaceActive")
	public int getIsInterfaceActive() {
		return IsInterfaceActive;
	} 

	public void setIsInterfaceActive(int IsInterfaceActive) {
		this.IsInterfaceActive = IsInterfaceActive;
	}

	@XmlAttribute(name = "DhcpState")
	public boolean isDhcpState() {
		return DhcpState;
	}

	public void setDhcpState(boolean DhcpState) {
		this.DhcpState = DhcpState;
	}
}
