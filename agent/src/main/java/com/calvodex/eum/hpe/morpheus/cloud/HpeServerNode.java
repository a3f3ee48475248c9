/*
 * Holds one server from the zone's servers API response, written by the collector as an HpeServer
 * element with its name, type, mid, ct and a constant childResource flag.
 */
package com.calvodex.eum.hpe.morpheus.cloud;

import jakarta.xml.bind.annotation.XmlAttribute;

public class HpeServerNode {

	private String name;
	private String uuid;
	private String type;
	/**
	 * Empty unless the collector finds the server's uuid in the HPE_MORPHEUS_SERVER mapping.
	 */
	private String mid = "";
	private String morid = "";
	private long ct;

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	@XmlAttribute(name = "childResource")
	public boolean getChildResource() {
		return true;
	}

	@XmlAttribute(name = "ct")
	public long getCt() {
		return ct;
	}

	@XmlAttribute(name = "mid")
	public String getMid() {
		return mid;
	}

	@XmlAttribute
	public String getType() {
		return type;
	}

	@XmlAttribute	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	@XmlAttribute
	public String getName() {
		return name;
	}

	public String getMorid() {
		return morid;
	}

	public void setMorid(String morid) {
		this.morid = morid;
	}
}
