package com.calvodex.eum.vservers.vdi.virtualdesktop;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The desktop's settings (VirtualDesktop Settings).
 */
public class VirtualDesktopSettings {

	private String connectionServerRestrictions;
	private String powerPolicy;
	private String automaticLogoffPolicy;
	private String deleteOrRefreshMachineAfterLogoff;
	private String refreshOsDiskAfterLogoff;
	private String supportedDisplayProtocols;
	private String defaultDisplayProtocol;
	private String flashQuality;
	private String flashThrottling;

	@XmlAttribute(name = "connectionServerRestrictions")
	public String getConnectionServerRestrictions() {
		return connectionServerRestrictions;
	}

	public void setConnectionServerRestrictions(String connectionServerRestrictions) {
		this.connectionServerRestrictions = connectionServerRestrictions;
	}

	@XmlAttribute(name = "powerPolicy")
	public String getPowerPolicy() {
		return powerPolicy;
	}

	public void setPowerPolicy(String powerPolicy) {
		this.powerPolicy = powerPolicy;
	}

	@XmlAttribute(name = "automaticLogoffPolicy")
	public String getAutomaticLogoffPolicy() {
		return automaticLogoffPolicy;
	}

	public void setAutomaticLogoffPolicy(String automaticLogoffPolicy) {
		this.automaticLogoffPolicy = automaticLogoffPolicy;
	}

	@XmlAttribute(name = "deleteOrRefreshMachineAfterLogoff")
	public String getDeleteOrRefreshMachineAfterLogoff() {
		return deleteOrRefreshMachineAfterLogoff;
	}

	public void setDeleteOrRefreshMachineAfterLogoff(String deleteOrRefreshMachineAfterLogoff) {
		this.deleteOrRefreshMachineAfterLogoff = deleteOrRefreshMachineAfterLogoff;
	}

	@XmlAttribute(name = "refreshOsDiskAfterLogoff")
	public String getRefreshOsDiskAfterLogoff() {
		return refreshOsDiskAfterLogoff;
	}

	public void setRefreshOsDiskAfterLogoff(String refreshOsDiskAfterLogoff) {
		this.refreshOsDiskAfterLogoff = refreshOsDiskAfterLogoff;
	}

	@XmlAttribute(name = "supportedDisplayProtocols")
	public String getSupportedDisplayProtocols() {
		return supportedDisplayProtocols;
	}

	public void setSupportedDisplayProtocols(String supportedDisplayProtocols) {
		this.supportedDisplayProtocols = supportedDisplayProtocols;
	}

	@XmlAttribute(name = "defaultDisplayProtocol")
	public String getDefaultDisplayProtocol() {
		return defaultDisplayProtocol;
	}

	public void setDefaultDisplayProtocol(String defaultDisplayProtocol) {
		this.defaultDisplayProtocol = defaultDisplayProtocol;
	}

	@XmlAttribute(name = "flashQuality")
	public String getFlashQuality() {
		return flashQuality;
	}

	public void setFlashQuality(String flashQuality) {
		this.flashQuality = flashQuality;
	}

	@XmlAttribute(name = "flashThrottling")
	public String getFlashThrottling() {
		return flashThrottling;
	}

	public void setFlashThrottling(String flashThrottling) {
		this.flashThrottling = flashThrottling;
	}
}
