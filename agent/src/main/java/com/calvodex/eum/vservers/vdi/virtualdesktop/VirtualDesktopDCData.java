package com.calvodex.eum.vservers.vdi.virtualdesktop;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * One virtual desktop (pool) as collected, written as the DC element by VirtualDesktopDataFormatter.
 */
@XmlRootElement(name = "DC")
public class VirtualDesktopDCData {

	private String mid;
	private String locid;
	private long ct;
	private String mt;
	/**
	 * Boxed, so a DC that is not a discovery leaves the attribute out.
	 */
	private Boolean discovery;
	private int error_code;
	private int availability;
	private int script_availability;
	private String script_message;
	private long script_responsetime;
	private long responseTime;
	private int numOfEntitledUsers;
	private int numMachines;
	private int numSessions;
	private int numUnAuthSessions;
	private VirtualDesktopConfigData configData;
	private VirtualDesktopSettings settings;
	private List<VirtualDesktopSession> sessions;

	@XmlAttribute(name = "mid")
	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	@XmlAttribute(name = "locid")
	public String getLocid() {
		return locid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	@XmlAttribute(name = "ct")
	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	@XmlAttribute(name = "mt")
	public String getMt() {
		return mt;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	@XmlAttribute(name = "discovery")
	public Boolean getDiscovery() {
		return discovery;
	}

	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}

	@XmlAttribute(name = "error_code")
	public int getError_code() {
		return error_code;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	@XmlAttribute(name = "availability")
	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	@XmlAttribute(name = "script_availability")
	public int getScript_availability() {
		return script_availability;
	}

	public void setScript_availability(int script_availability) {
		this.script_availability = script_availability;
	}

	@XmlAttribute(name = "script_message")
	public String getScript_message() {
		return script_message;
	}

	public void setScript_message(String script_message) {
		this.script_message = script_message;
	}

	@XmlAttribute(name = "script_responsetime")
	public long getScript_responsetime() {
		return script_responsetime;
	}

	public void setScript_responsetime(long script_responsetime) {
		this.script_responsetime = script_responsetime;
	}

	@XmlAttribute(name = "responseTime")
	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	@XmlAttribute(name = "numOfEntitledUsers")
	public int getNumOfEntitledUsers() {
		return numOfEntitledUsers;
	}

	public void setNumOfEntitledUsers(int numOfEntitledUsers) {
		this.numOfEntitledUsers = numOfEntitledUsers;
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

	@XmlAttribute(name = "numUnAuthSessions")
	public int getNumUnAuthSessions() {
		return numUnAuthSessions;
	}

	public void setNumUnAuthSessions(int numUnAuthSessions) {
		this.numUnAuthSessions = numUnAuthSessions;
	}

	@XmlElement(name = "ConfigData")
	public VirtualDesktopConfigData getConfigData() {
		return configData;
	}

	public void setConfigData(VirtualDesktopConfigData configData) {
		this.configData = configData;
	}

	@XmlElement(name = "Settings")
	public VirtualDesktopSettings getSettings() {
		return settings;
	}

	public void setSettings(VirtualDesktopSettings settings) {
		this.settings = settings;
	}

	@XmlElement(name = "Session")
	public List<VirtualDesktopSession> getSessions() {
		return sessions;
	}

	public void setSessions(List<VirtualDesktopSession> sessions) {
		this.sessions = sessions;
	}
}
