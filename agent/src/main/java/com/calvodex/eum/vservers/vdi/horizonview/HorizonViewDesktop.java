package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A desktop of the pod (HorizonView DesktopStats).
 */
public class HorizonViewDesktop {

	private String name;
	private String displayName;
	private boolean enabled;
	private boolean deleting;
	private String type;
	private String source;
	private String userAssignment;
	private boolean provisioningEnabled;
	private int numMachines;
	private int numSessions;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "displayName")
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@XmlAttribute(name = "enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@XmlAttribute(name = "deleting")
	public boolean isDeleting() {
		return deleting;
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlAttribute(name = "source")
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@XmlAttribute(name = "userAssignment")
	public String getUserAssignment() {
		return userAssignment;
	}

	public void setUserAssignment(String userAssignment) {
		this.userAssignment = userAssignment;
	}

	@XmlAttribute(name = "provisioningEnabled")
	public boolean isProvisioningEnabled() {
		return provisioningEnabled;
	}

	public void setProvisioningEnabled(boolean provisioningEnabled) {
		this.provisioningEnabled = provisioningEnabled;
	}

	@XmlAttribute(name = "numMachines")
	public int getNumMachines() {
		return numMachines;
	}

	public void setNumMachines(int numMachines) {
		this.numMachines = numMachines;
	}

	@XmlAttribute(name = "numSessions")
	public int getNumSessions() {
		return numSessions;
	}

	public void setNumSessions(int numSessions) {
		this.numSessions = numSessions;
	}
}
