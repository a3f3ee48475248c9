package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A vCenter server as the connection server sees it (VirtualCenterHealth).
 */
public class ConnectionServerVcenterHealthBean {

	private String name;
	private String build;
	private String version;
	private String apiVersion;
	private String status;
	private boolean thumbprintAccepted;
	private int hostCount;
	private int datastoreCount;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "build")
	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "apiVersion")
	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	@XmlAttribute(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@XmlAttribute(name = "thumbprintAccepted")
	public boolean isThumbprintAccepted() {
		return thumbprintAccepted;
	}

	public void setThumbprintAccepted(boolean thumbprintAccepted) {
		this.thumbprintAccepted = thumbprintAccepted;
	}

	@XmlAttribute(name = "hostCount")
	public int getHostCount() {
		return hostCount;
	}

	public void setHostCount(int hostCount) {
		this.hostCount = hostCount;
	}

	@XmlAttribute(name = "datastoreCount")
	public int getDatastoreCount() {
		return datastoreCount;
	}

	public void setDatastoreCount(int datastoreCount) {
		this.datastoreCount = datastoreCount;
	}
}
