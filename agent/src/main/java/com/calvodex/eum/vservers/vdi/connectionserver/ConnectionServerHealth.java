package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The connection server's own health (ConnectionServerHealth).
 */
public class ConnectionServerHealth {

	private String status;
	private String version;
	private String build;
	private String serveraddress;
	private String fqhn;
	private boolean enabled;

	@XmlAttribute(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "build")
	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	@XmlAttribute(name = "serveraddress")
	public String getServeraddress() {
		return serveraddress;
	}

	public void setServeraddress(String serveraddress) {
		this.serveraddress = serveraddress;
	}

	@XmlAttribute(name = "fqhn")
	public String getFqhn() {
		return fqhn;
	}

	public void setFqhn(String fqhn) {
		this.fqhn = fqhn;
	}

	@XmlAttribute(name = "enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
