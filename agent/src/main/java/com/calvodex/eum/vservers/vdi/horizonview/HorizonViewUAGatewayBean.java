package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A Unified Access Gateway of the pod (HorizonView UAG).
 */
public class HorizonViewUAGatewayBean {

	private String name;
	private String cid;
	private String address;
	private String version;
	private boolean active;
	private boolean staled;
	private boolean contacted;
	private int activeConnections;
	private int pcoipConnections;
	private int blastConnections;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@XmlAttribute(name = "address")
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "active")
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@XmlAttribute(name = "staled")
	public boolean isStaled() {
		return staled;
	}

	public void setStaled(boolean staled) {
		this.staled = staled;
	}

	@XmlAttribute(name = "contacted")
	public boolean isContacted() {
		return contacted;
	}

	public void setContacted(boolean contacted) {
		this.contacted = contacted;
	}

	@XmlAttribute(name = "activeConnections")
	public int getActiveConnections() {
		return activeConnections;
	}

	public void setActiveConnections(int activeConnections) {
		this.activeConnections = activeConnections;
	}

	@XmlAttribute(name = "pcoipConnections")
	public int getPcoipConnections() {
		return pcoipConnections;
	}

	public void setPcoipConnections(int pcoipConnections) {
		this.pcoipConnections = pcoipConnections;
	}

	@XmlAttribute(name = "blastConnections")
	public int getBlastConnections() {
		return blastConnections;
	}

	public void setBlastConnections(int blastConnections) {
		this.blastConnections = blastConnections;
	}
}
