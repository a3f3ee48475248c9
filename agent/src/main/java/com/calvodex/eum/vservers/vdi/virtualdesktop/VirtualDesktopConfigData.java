package com.calvodex.eum.vservers.vdi.virtualdesktop;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The desktop's configuration (VirtualDesktopStats).
 */
public class VirtualDesktopConfigData {

	private boolean enabled;
	private String type;
	private String machineSource;
	private String userAssignmentScheme;
	private boolean provisioningEnabled;
	private String supportedDomains;
	private String vcenterUrl;
	private String creationTime;
	private String lastModifiedTime;
	private String description;

	@XmlAttribute(name = "enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlAttribute(name = "machineSource")
	public String getMachineSource() {
		return machineSource;
	}

	public void setMachineSource(String machineSource) {
		this.machineSource = machineSource;
	}

	@XmlAttribute(name = "userAssignmentScheme")
	public String getUserAssignmentScheme() {
		return userAssignmentScheme;
	}

	public void setUserAssignmentScheme(String userAssignmentScheme) {
		this.userAssignmentScheme = userAssignmentScheme;
	}

	@XmlAttribute(name = "provisioningEnabled")
	public boolean isProvisioningEnabled() {
		return provisioningEnabled;
	}

	public void setProvisioningEnabled(boolean provisioningEnabled) {
		this.provisioningEnabled = provisioningEnabled;
	}

	@XmlAttribute(name = "supportedDomains")
	public String getSupportedDomains() {
		return supportedDomains;
	}

	public void setSupportedDomains(String supportedDomains) {
		this.supportedDomains = supportedDomains;
	}

	@XmlAttribute(name = "vcenterUrl")
	public String getVcenterUrl() {
		return vcenterUrl;
	}

	public void setVcenterUrl(String vcenterUrl) {
		this.vcenterUrl = vcenterUrl;
	}

	@XmlAttribute(name = "creationTime")
	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	@XmlAttribute(name = "lastModifiedTime")
	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	@XmlAttribute(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
