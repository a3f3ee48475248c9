package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A manual desktop pool with its machine counts by state (HorizonView ManualDesktopPoolStats).
 */
public class HorizonViewManualDesktopPoolBean {

	private String uniqueName;
	private String cid;
	private String displayName;
	private String state;
	private String type;
	private int numMachines;
	private int numSessions;
	private int overallMachine;
	private int problematicMachine;
	private int provisioningerrorMachine;
	private int errorMachine;
	private int agentunreachableMachine;
	private int startupMachine;
	private int agentdisabledMachine;
	private int invalidIPMachine;
	private int agentneedsrebootMachine;
	private int protocolfailureMachine;
	private int domainfailureMachine;
	private int configurationerrorMachine;
	private int maintenancemodeMachine;
	private int unknownMachine;
	private int provisioningMachine;
	private int customizingMachine;
	private int deletingMachine;
	private int waitingforAgentMachine;
	private int alreadyusedMachine;
	private int unassigneduserconnectedMachine;
	private int unassigneduserdisconnectedMachine;
	private int provisionedMachine;
	private int availableMachine;
	private int connectedMachine;
	private int disconnectedMachine;
	private int inprogressMachine;
	private int machinedisabledMachine;
	private int disableinprogressMachine;
	private int validatingMachine;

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

	@XmlAttribute(name = "overallMachine")
	public int getOverallMachine() {
		return overallMachine;
	}

	public void setOverallMachine(int overallMachine) {
		this.overallMachine = overallMachine;
	}

	@XmlAttribute(name = "problematicMachine")
	public int getProblematicMachine() {
		return problematicMachine;
	}

	public void setProblematicMachine(int problematicMachine) {
		this.problematicMachine = problematicMachine;
	}

	@XmlAttribute(name = "provisioningerrorMachine")
	public int getProvisioningerrorMachine() {
		return provisioningerrorMachine;
	}

	public void setProvisioningerrorMachine(int provisioningerrorMachine) {
		this.provisioningerrorMachine = provisioningerrorMachine;
	}

	@XmlAttribute(name = "errorMachine")
	public int getErrorMachine() {
		return errorMachine;
	}

	public void setErrorMachine(int errorMachine) {
		this.errorMachine = errorMachine;
	}

	@XmlAttribute(name = "agentunreachableMachine")
	public int getAgentunreachableMachine() {
		return agentunreachableMachine;
	}

	public void setAgentunreachableMachine(int agentunreachableMachine) {
		this.agentunreachableMachine = agentunreachableMachine;
	}

	@XmlAttribute(name = "startupMachine")
	public int getStartupMachine() {
		return startupMachine;
	}

	public void setStartupMachine(int startupMachine) {
		this.startupMachine = startupMachine;
	}

	@XmlAttribute(name = "agentdisabledMachine")
	public int getAgentdisabledMachine() {
		return agentdisabledMachine;
	}

	public void setAgentdisabledMachine(int agentdisabledMachine) {
		this.agentdisabledMachine = agentdisabledMachine;
	}

	@XmlAttribute(name = "invalidIPMachine")
	public int getInvalidIPMachine() {
		return invalidIPMachine;
	}

	public void setInvalidIPMachine(int invalidIPMachine) {
		this.invalidIPMachine = invalidIPMachine;
	}

	@XmlAttribute(name = "agentneedsrebootMachine")
	public int getAgentneedsrebootMachine() {
		return agentneedsrebootMachine;
	}

	public void setAgentneedsrebootMachine(int agentneedsrebootMachine) {
		this.agentneedsrebootMachine = agentneedsrebootMachine;
	}

	@XmlAttribute(name = "protocolfailureMachine")
	public int getProtocolfailureMachine() {
		return protocolfailureMachine;
	}

	public void setProtocolfailureMachine(int protocolfailureMachine) {
		this.protocolfailureMachine = protocolfailureMachine;
	}

	@XmlAttribute(name = "domainfailureMachine")
	public int getDomainfailureMachine() {
		return domainfailureMachine;
	}

	public void setDomainfailureMachine(int domainfailureMachine) {
		this.domainfailureMachine = domainfailureMachine;
	}

	@XmlAttribute(name = "configurationerrorMachine")
	public int getConfigurationerrorMachine() {
		return configurationerrorMachine;
	}

	public void setConfigurationerrorMachine(int configurationerrorMachine) {
		this.configurationerrorMachine = configurationerrorMachine;
	}

	@XmlAttribute(name = "maintenancemodeMachine")
	public int getMaintenancemodeMachine() {
		return maintenancemodeMachine;
	}

	public void setMaintenancemodeMachine(int maintenancemodeMachine) {
		this.maintenancemodeMachine = maintenancemodeMachine;
	}

	@XmlAttribute(name = "unknownMachine")
	public int getUnknownMachine() {
		return unknownMachine;
	}

	public void setUnknownMachine(int unknownMachine) {
		this.unknownMachine = unknownMachine;
	}

	@XmlAttribute(name = "provisioningMachine")
	public int getProvisioningMachine() {
		return provisioningMachine;
	}

	public void setProvisioningMachine(int provisioningMachine) {
		this.provisioningMachine = provisioningMachine;
	}

	@XmlAttribute(name = "customizingMachine")
	public int getCustomizingMachine() {
		return customizingMachine;
	}

	public void setCustomizingMachine(int customizingMachine) {
		this.customizingMachine = customizingMachine;
	}

	@XmlAttribute(name = "deletingMachine")
	public int getDeletingMachine() {
		return deletingMachine;
	}

	public void setDeletingMachine(int deletingMachine) {
		this.deletingMachine = deletingMachine;
	}

	@XmlAttribute(name = "waitingforAgentMachine")
	public int getWaitingforAgentMachine() {
		return waitingforAgentMachine;
	}

	public void setWaitingforAgentMachine(int waitingforAgentMachine) {
		this.waitingforAgentMachine = waitingforAgentMachine;
	}

	@XmlAttribute(name = "alreadyusedMachine")
	public int getAlreadyusedMachine() {
		return alreadyusedMachine;
	}

	public void setAlreadyusedMachine(int alreadyusedMachine) {
		this.alreadyusedMachine = alreadyusedMachine;
	}

	@XmlAttribute(name = "unassigneduserconnectedMachine")
	public int getUnassigneduserconnectedMachine() {
		return unassigneduserconnectedMachine;
	}

	public void setUnassigneduserconnectedMachine(int unassigneduserconnectedMachine) {
		this.unassigneduserconnectedMachine = unassigneduserconnectedMachine;
	}

	@XmlAttribute(name = "unassigneduserdisconnectedMachine")
	public int getUnassigneduserdisconnectedMachine() {
		return unassigneduserdisconnectedMachine;
	}

	public void setUnassigneduserdisconnectedMachine(int unassigneduserdisconnectedMachine) {
		this.unassigneduserdisconnectedMachine = unassigneduserdisconnectedMachine;
	}

	@XmlAttribute(name = "provisionedMachine")
	public int getProvisionedMachine() {
		return provisionedMachine;
	}

	public void setProvisionedMachine(int provisionedMachine) {
		this.provisionedMachine = provisionedMachine;
	}

	@XmlAttribute(name = "availableMachine")
	public int getAvailableMachine() {
		return availableMachine;
	}

	public void setAvailableMachine(int availableMachine) {
		this.availableMachine = availableMachine;
	}

	@XmlAttribute(name = "connectedMachine")
	public int getConnectedMachine() {
		return connectedMachine;
	}

	public void setConnectedMachine(int connectedMachine) {
		this.connectedMachine = connectedMachine;
	}

	@XmlAttribute(name = "disconnectedMachine")
	public int getDisconnectedMachine() {
		return disconnectedMachine;
	}

	public void setDisconnectedMachine(int disconnectedMachine) {
		this.disconnectedMachine = disconnectedMachine;
	}

	@XmlAttribute(name = "inprogressMachine")
	public int getInprogressMachine() {
		return inprogressMachine;
	}

	public void setInprogressMachine(int inprogressMachine) {
		this.inprogressMachine = inprogressMachine;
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

	@XmlAttribute(name = "validatingMachine")
	public int getValidatingMachine() {
		return validatingMachine;
	}

	public void setValidatingMachine(int validatingMachine) {
		this.validatingMachine = validatingMachine;
	}
}
