package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * An RDS desktop pool with its farm and server counts by state (HorizonView RdsDesktopPoolStats).
 */
public class HorizonViewRdsDesktopPoolBean {

	private String uniqueName;
	private String cid;
	private String displayName;
	private String state;
	private String type;
	private String farmName;
	private String farmHealth;
	private int numSessions;
	private int overallRdsServer;
	private int agentunreachableMachine;
	private int configurationerrorMachine;
	private int unknownMachine;
	private int waitingforAgentMachine;
	private int availableMachine;
	private int machinedisabledMachine;
	private int disableinprogressMachine;

	@XmlAttribute(name = "uniqueName")
	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@XmlAttribute(name = "cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@XmlAttribute(name = "displayName")
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@XmlAttribute(name = "state")
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlAttribute(name = "farmName")
	public String getFarmName() {
		return farmName;
	}

	public void setFarmName(String farmName) {
		this.farmName = farmName;
	}

	@XmlAttribute(name = "farmHealth")
	public String getFarmHealth() {
		return farmHealth;
	}

	public void setFarmHealth(String farmHealth) {
		this.farmHealth = farmHealth;
	}

	@XmlAttribute(name = "numSessions")
	public int getNumSessions() {
		return numSessions;
	}

	public void setNumSessions(int numSessions) {
		this.numSessions = numSessions;
	}

	@XmlAttribute(name = "overallRdsServer")
	public int getOverallRdsServer() {
		return overallRdsServer;
	}

	public void setOverallRdsServer(int overallRdsServer) {
		this.overallRdsServer = overallRdsServer;
	}

	@XmlAttribute(name = "agentunreachableMachine")
	public int getAgentunreachableMachine() {
		return agentunreachableMachine;
	}

	public void setAgentunreachableMachine(int agentunreachableMachine) {
		this.agentunreachableMachine = agentunreachableMachine;
	}

	@XmlAttribute(name = "configurationerrorMachine")
	public int getConfigurationerrorMachine() {
		return configurationerrorMachine;
	}

	public void setConfigurationerrorMachine(int configurationerrorMachine) {
		this.configurationerrorMachine = configurationerrorMachine;
	}

	@XmlAttribute(name = "unknownMachine")
	public int getUnknownMachine() {
		return unknownMachine;
	}

	public void setUnknownMachine(int unknownMachine) {
		this.unknownMachine = unknownMachine;
	}

	@XmlAttribute(name = "waitingforAgentMachine")
	public int getWaitingforAgentMachine() {
		return waitingforAgentMachine;
	}

	public void setWaitingforAgentMachine(int waitingforAgentMachine) {
		this.waitingforAgentMachine = waitingforAgentMachine;
	}

	@XmlAttribute(name = "availableMachine")
	public int getAvailableMachine() {
		return availableMachine;
	}

	public void setAvailableMachine(int availableMachine) {
		this.availableMachine = availableMachine;
	}

	@XmlAttribute(name = "machinedisabledMachine")
	public int getMachinedisabledMachine() {
		return machinedisabledMachine;
	}

	public void setMachinedisabledMachine(int machinedisabledMachine) {
		this.machinedisabledMachine = machinedisabledMachine;
	}

	@XmlAttribute(name = "disableinprogressMachine")
	public int getDisableinprogressMachine() {
		return disableinprogressMachine;
	}

	public void setDisableinprogressMachine(int disableinprogressMachine) {
		this.disableinprogressMachine = disableinprogressMachine;
	}
}
