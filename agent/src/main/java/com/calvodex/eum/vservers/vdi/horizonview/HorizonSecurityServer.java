package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A security server of the pod (HorizonView SecurityServerStats).
 */
public class HorizonSecurityServer {

	private String name;
	private String cid;
	private String version;
	private String status;
	private int numTunneledSessions;
	private int numPSGSessions;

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

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@XmlAttribute(name = "numTunneledSessions")
	public int getNumTunneledSessions() {
		return numTunneledSessions;
	}

	public void setNumTunneledSessions(int numTunneledSessions) {
		this.numTunneledSessions = numTunneledSessions;
	}

	@XmlAttribute(name = "numPSGSessions")
	public int getNumPSGSessions() {
		return numPSGSessions;
	}

	public void setNumPSGSessions(int numPSGSessions) {
		this.numPSGSessions = numPSGSessions;
	}
}
