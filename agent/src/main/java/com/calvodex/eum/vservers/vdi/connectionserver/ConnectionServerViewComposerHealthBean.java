package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A View Composer server as the connection server sees it (ViewComposerServerHealth).
 */
public class ConnectionServerViewComposerHealthBean {

	private String serverName;
	private int port;
	private String build;
	private String version;
	private String apiVersion;
	private String status;
	private String errorMessage;
	private boolean thumbprintAccepted;

	@XmlAttribute(name = "serverName")
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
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

	@XmlAttribute(name = "errorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@XmlAttribute(name = "thumbprintAccepted")
	public boolean isThumbprintAccepted() {
		return thumbprintAccepted;
	}

	public void setThumbprintAccepted(boolean thumbprintAccepted) {
		this.thumbprintAccepted = thumbprintAccepted;
	}
}
