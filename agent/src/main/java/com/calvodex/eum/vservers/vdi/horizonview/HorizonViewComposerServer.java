package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A View Composer server of the pod (HorizonView ComposerServerStats).
 */
public class HorizonViewComposerServer {

	private String serverName;
	private String cid;
	private int port;
	private String version;
	private int errorConnections;

	@XmlAttribute(name = "serverName")
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@XmlAttribute(name = "cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "errorConnections")
	public int getErrorConnections() {
		return errorConnections;
	}

	public void setErrorConnections(int errorConnections) {
		this.errorConnections = errorConnections;
	}
}
