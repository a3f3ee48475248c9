package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A connection server of the pod (HorizonView ConnectionServerStats).
 */
public class HorizonConnectionServer {

	private String name;
	private String version;
	private String status;
	private int numConnections;
	private int numConnectionsHigh;
	private String resourceid;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	@XmlAttribute(name = "numConnections")
	public int getNumConnections() {
		return numConnections;
	}

	public void setNumConnections(int numConnections) {
		this.numConnections = numConnections;
	}

	@XmlAttribute(name = "numConnectionsHigh")
	public int getNumConnectionsHigh() {
		return numConnectionsHigh;
	}

	public void setNumConnectionsHigh(int numConnectionsHigh) {
		this.numConnectionsHigh = numConnectionsHigh;
	}

	@XmlAttribute(name = "resourceid")
	public String getResourceid() {
		return resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}
}
