package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * One Horizon View pod as collected: the pod summary and its parts, written as the DC element by HorizonViewDataFormatter.
 */
@XmlRootElement(name = "DC")
public class HorizonViewDCData {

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
	private HorizonViewEventDatabase eventDatabase;
	private List<HorizonViewDesktop> virtualDesktop;
	private List<HorizonConnectionServer> connectionServer;
	private List<HorizonVcenterServer> vCenterServer;
	private List<HorizonSecurityServer> securityServer;
	private List<HorizonViewComposerServer> viewComposerServer;
	private List<HorizonViewRDSHost> rdsHost;
	private List<HorizonViewUAGatewayBean> uaGateway;
	private List<HorizonViewAutomatedDesktopPoolBean> automatedDesktopPool;
	private List<HorizonViewManualDesktopPoolBean> manualDesktopPool;
	private List<HorizonViewRdsDesktopPoolBean> rdsDesktopPool;
	private HorizonGlobalSetting globalSetting;
	private HorizonLicense license;
	private int connectionServers;
	private int desktops;
	private int enabledDesktopPools;
	private int disabledDesktopPools;
	private int automatedDesktopPools;
	private int enabledAutomatedDesktopPools;
	private int disabledAutomatedDesktopPools;
	private int manualDesktopPools;
	private int enabledManualDesktopPools;
	private int disabledManualDesktopPools;
	private int rdsDesktopPools;
	private int enabledRdsDesktopPools;
	private int disabledRdsDesktopPools;
	private int connectedSessions;
	private int disconnectedSessions;
	private int pendingSessions;
	private int connectedApplicationSessions;
	private int disconnectedApplicationSessions;
	private int pendingApplicationSessions;
	private int connectedDesktopSessions;
	private int disconnectedDesktopSessions;
	private int pendingDesktopSessions;
	private int localSessions;
	private int globalSessions;
	private int desktopSessions;
	private int applicationSessions;
	private int machineCount;
	private int managedMachine;
	private int unmanagedMachine;
	private int problemVirtualMachine;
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
	private int locallyEntitledUsers;
	private int locallyEntitledUserGroups;
	private int locallyEntitledUserSessions;
	private int locallyEntitledUserDesktopSessions;
	private int locallyEntitledUserApplicationSessions;
	private int globallyEntitledUsers;
	private int globallyEntitledUserGroups;
	private int globallyEntitledUserSessions;
	private int globallyEntitledUserDesktopSessions;
	private int globallyEntitledUserApplicationSessions;
	private int connectedAutomatedDesktopSessions;
	private int disconnectedAutomatedDesktopSessions;
	private int pendingAutomatedDesktopSessions;
	private int connectedManualDesktopSessions;
	private int disconnectedManualDesktopSessions;
	private int pendingManualDesktopSessions;
	private int connectedRdsDesktopSessions;
	private int disconnectedRdsDesktopSessions;
	private int pendingRdsDesktopSessions;
	private List<HorizonViewSessionInfoBean> sessionInfo;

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

	@XmlElement(name = "EventDatabase")
	public HorizonViewEventDatabase getEventDatabase() {
		return eventDatabase;
	}

	public void setEventDatabase(HorizonViewEventDatabase eventDatabase) {
		this.eventDatabase = eventDatabase;
	}

	@XmlElement(name = "VirtualDesktop")
	public List<HorizonViewDesktop> getVirtualDesktop() {
		return virtualDesktop;
	}

	public void setVirtualDesktop(List<HorizonViewDesktop> virtualDesktop) {
		this.virtualDesktop = virtualDesktop;
	}

	@XmlElement(name = "ConnectionServer")
	public List<HorizonConnectionServer> getConnectionServer() {
		return connectionServer;
	}

	public void setConnectionServer(List<HorizonConnectionServer> connectionServer) {
		this.connectionServer = connectionServer;
	}

	@XmlElement(name = "VCenterServer")
	public List<HorizonVcenterServer> getvCenterServer() {
		return vCenterServer;
	}

	public void setvCenterServer(List<HorizonVcenterServer> vCenterServer) {
		this.vCenterServer = vCenterServer;
	}

	@XmlElement(name = "SecurityServer")
	public List<HorizonSecurityServer> getSecurityServer() {
		return securityServer;
	}

	public void setSecurityServer(List<HorizonSecurityServer> securityServer) {
		this.securityServer = securityServer;
	}

	@XmlElement(name = "ViewComposerServer")
	public List<HorizonViewComposerServer> getViewComposerServer() {
		return viewComposerServer;
	}

	public void setViewComposerServer(List<HorizonViewComposerServer> viewComposerServer) {
		this.viewComposerServer = viewComposerServer;
	}

	@XmlElement(name = "RDSServer")
	public List<HorizonViewRDSHost> getRdsHost() {
		return rdsHost;
	}

	public void setRdsHost(List<HorizonViewRDSHost> rdsHost) {
		this.rdsHost = rdsHost;
	}

	@XmlElement(name = "UAGateway")
	public List<HorizonViewUAGatewayBean> getUaGateway() {
		return uaGateway;
	}

	public void setUaGateway(List<HorizonViewUAGatewayBean> uaGateway) {
		this.uaGateway = uaGateway;
	}

	@XmlElement(name = "AutomatedDesktopPool")
	public List<HorizonViewAutomatedDesktopPoolBean> getAutomatedDesktopPool() {
		return automatedDesktopPool;
	}

	public void setAutomatedDesktopPool(List<HorizonViewAutomatedDesktopPoolBean> automatedDesktopPool) {
		this.automatedDesktopPool = automatedDesktopPool;
	}

	@XmlElement(name = "ManualDesktopPool")
	public List<HorizonViewManualDesktopPoolBean> getManualDesktopPool() {
		return manualDesktopPool;
	}

	public void setManualDesktopPool(List<HorizonViewManualDesktopPoolBean> manualDesktopPool) {
		this.manualDesktopPool = manualDesktopPool;
	}

	@XmlElement(name = "RdsDesktopPool")
	public List<HorizonViewRdsDesktopPoolBean> getRdsDesktopPool() {
		return rdsDesktopPool;
	}

	public void setRdsDesktopPool(List<HorizonViewRdsDesktopPoolBean> rdsDesktopPool) {
		this.rdsDesktopPool = rdsDesktopPool;
	}

	@XmlElement(name = "GlobalSetting")
	public HorizonGlobalSetting getGlobalSetting() {
		return globalSetting;
	}

	public void setGlobalSetting(HorizonGlobalSetting globalSetting) {
		this.globalSetting = globalSetting;
	}

	@XmlElement(name = "License")
	public HorizonLicense getLicense() {
		return license;
	}

	public void setLicense(HorizonLicense license) {
		this.license = license;
	}

	@XmlAttribute(name = "connectionServers")
	public int getConnectionServers() {
		return connectionServers;
	}

	public void setConnectionServers(int connectionServers) {
		this.connectionServers = connectionServers;
	}

	@XmlAttribute(name = "desktops")
	public int getDesktops() {
		return desktops;
	}

	public void setDesktops(int desktops) {
		this.desktops = desktops;
	}

	@XmlAttribute(name = "enabledDesktopPools")
	public int getEnabledDesktopPools() {
		return enabledDesktopPools;
	}

	public void setEnabledDesktopPools(int enabledDesktopPools) {
		this.enabledDesktopPools = enabledDesktopPools;
	}

	@XmlAttribute(name = "disabledDesktopPools")
	public int getDisabledDesktopPools() {
		return disabledDesktopPools;
	}

	public void setDisabledDesktopPools(int disabledDesktopPools) {
		this.disabledDesktopPools = disabledDesktopPools;
	}

	@XmlAttribute(name = "automatedDesktopPools")
	public int getAutomatedDesktopPools() {
		return automatedDesktopPools;
	}

	public void setAutomatedDesktopPools(int automatedDesktopPools) {
		this.automatedDesktopPools = automatedDesktopPools;
	}

	@XmlAttribute(name = "enabledAutomatedDesktopPools")
	public int getEnabledAutomatedDesktopPools() {
		return enabledAutomatedDesktopPools;
	}

	public void setEnabledAutomatedDesktopPools(int enabledAutomatedDesktopPools) {
		this.enabledAutomatedDesktopPools = enabledAutomatedDesktopPools;
	}

	@XmlAttribute(name = "disabledAutomatedDesktopPools")
	public int getDisabledAutomatedDesktopPools() {
		return disabledAutomatedDesktopPools;
	}

	public void setDisabledAutomatedDesktopPools(int disabledAutomatedDesktopPools) {
		this.disabledAutomatedDesktopPools = disabledAutomatedDesktopPools;
	}

	@XmlAttribute(name = "manualDesktopPools")
	public int getManualDesktopPools() {
		return manualDesktopPools;
	}

	public void setManualDesktopPools(int manualDesktopPools) {
		this.manualDesktopPools = manualDesktopPools;
	}

	@XmlAttribute(name = "enabledManualDesktopPools")
	public int getEnabledManualDesktopPools() {
		return enabledManualDesktopPools;
	}

	public void setEnabledManualDesktopPools(int enabledManualDesktopPools) {
		this.enabledManualDesktopPools = enabledManualDesktopPools;
	}

	@XmlAttribute(name = "disabledManualDesktopPools")
	public int getDisabledManualDesktopPools() {
		return disabledManualDesktopPools;
	}

	public void setDisabledManualDesktopPools(int disabledManualDesktopPools) {
		this.disabledManualDesktopPools = disabledManualDesktopPools;
	}

	@XmlAttribute(name = "rdsDesktopPools")
	public int getRdsDesktopPools() {
		return rdsDesktopPools;
	}

	public void setRdsDesktopPools(int rdsDesktopPools) {
		this.rdsDesktopPools = rdsDesktopPools;
	}

	@XmlAttribute(name = "enabledRdsDesktopPools")
	public int getEnabledRdsDesktopPools() {
		return enabledRdsDesktopPools;
	}

	public void setEnabledRdsDesktopPools(int enabledRdsDesktopPools) {
		this.enabledRdsDesktopPools = enabledRdsDesktopPools;
	}

	@XmlAttribute(name = "disabledRdsDesktopPools")
	public int getDisabledRdsDesktopPools() {
		return disabledRdsDesktopPools;
	}

	public void setDisabledRdsDesktopPools(int disabledRdsDesktopPools) {
		this.disabledRdsDesktopPools = disabledRdsDesktopPools;
	}

	@XmlAttribute(name = "connectedSessions")
	public int getConnectedSessions() {
		return connectedSessions;
	}

	public void setConnectedSessions(int connectedSessions) {
		this.connectedSessions = connectedSessions;
	}

	@XmlAttribute(name = "disconnectedSessions")
	public int getDisconnectedSessions() {
		return disconnectedSessions;
	}

	public void setDisconnectedSessions(int disconnectedSessions) {
		this.disconnectedSessions = disconnectedSessions;
	}

	@XmlAttribute(name = "pendingSessions")
	public int getPendingSessions() {
		return pendingSessions;
	}

	public void setPendingSessions(int pendingSessions) {
		this.pendingSessions = pendingSessions;
	}

	@XmlAttribute(name = "connectedApplicationSessions")
	public int getConnectedApplicationSessions() {
		return connectedApplicationSessions;
	}

	public void setConnectedApplicationSessions(int connectedApplicationSessions) {
		this.connectedApplicationSessions = connectedApplicationSessions;
	}

	@XmlAttribute(name = "disconnectedApplicationSessions")
	public int getDisconnectedApplicationSessions() {
		return disconnectedApplicationSessions;
	}

	public void setDisconnectedApplicationSessions(int disconnectedApplicationSessions) {
		this.disconnectedApplicationSessions = disconnectedApplicationSessions;
	}

	@XmlAttribute(name = "pendingApplicationSessions")
	public int getPendingApplicationSessions() {
		return pendingApplicationSessions;
	}

	public void setPendingApplicationSessions(int pendingApplicationSessions) {
		this.pendingApplicationSessions = pendingApplicationSessions;
	}

	@XmlAttribute(name = "connectedDesktopSessions")
	public int getConnectedDesktopSessions() {
		return connectedDesktopSessions;
	}

	public void setConnectedDesktopSessions(int connectedDesktopSessions) {
		this.connectedDesktopSessions = connectedDesktopSessions;
	}

	@XmlAttribute(name = "disconnectedDesktopSessions")
	public int getDisconnectedDesktopSessions() {
		return disconnectedDesktopSessions;
	}

	public void setDisconnectedDesktopSessions(int disconnectedDesktopSessions) {
		this.disconnectedDesktopSessions = disconnectedDesktopSessions;
	}

	@XmlAttribute(name = "pendingDesktopSessions")
	public int getPendingDesktopSessions() {
		return pendingDesktopSessions;
	}

	public void setPendingDesktopSessions(int pendingDesktopSessions) {
		this.pendingDesktopSessions = pendingDesktopSessions;
	}

	@XmlAttribute(name = "localSessions")
	public int getLocalSessions() {
		return localSessions;
	}

	public void setLocalSessions(int localSessions) {
		this.localSessions = localSessions;
	}

	@XmlAttribute(name = "globalSessions")
	public int getGlobalSessions() {
		return globalSessions;
	}

	public void setGlobalSessions(int globalSessions) {
		this.globalSessions = globalSessions;
	}

	@XmlAttribute(name = "desktopSessions")
	public int getDesktopSessions() {
		return desktopSessions;
	}

	public void setDesktopSessions(int desktopSessions) {
		this.desktopSessions = desktopSessions;
	}

	@XmlAttribute(name = "applicationSessions")
	public int getApplicationSessions() {
		return applicationSessions;
	}

	public void setApplicationSessions(int applicationSessions) {
		this.applicationSessions = applicationSessions;
	}

	@XmlAttribute(name = "machineCount")
	public int getMachineCount() {
		return machineCount;
	}

	public void setMachineCount(int machineCount) {
		this.machineCount = machineCount;
	}

	@XmlAttribute(name = "managedMachine")
	public int getManagedMachine() {
		return managedMachine;
	}

	public void setManagedMachine(int managedMachine) {
		this.managedMachine = managedMachine;
	}

	@XmlAttribute(name = "unmanagedMachine")
	public int getUnmanagedMachine() {
		return unmanagedMachine;
	}

	public void setUnmanagedMachine(int unmanagedMachine) {
		this.unmanagedMachine = unmanagedMachine;
	}

	@XmlAttribute(name = "problemVirtualMachine")
	public int getProblemVirtualMachine() {
		return problemVirtualMachine;
	}

	public void setProblemVirtualMachine(int problemVirtualMachine) {
		this.problemVirtualMachine = problemVirtualMachine;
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

	@XmlAttribute(name = "locallyEntitledUsers")
	public int getLocallyEntitledUsers() {
		return locallyEntitledUsers;
	}

	public void setLocallyEntitledUsers(int locallyEntitledUsers) {
		this.locallyEntitledUsers = locallyEntitledUsers;
	}

	@XmlAttribute(name = "locallyEntitledUserGroups")
	public int getLocallyEntitledUserGroups() {
		return locallyEntitledUserGroups;
	}

	public void setLocallyEntitledUserGroups(int locallyEntitledUserGroups) {
		this.locallyEntitledUserGroups = locallyEntitledUserGroups;
	}

	@XmlAttribute(name = "locallyEntitledUserSessions")
	public int getLocallyEntitledUserSessions() {
		return locallyEntitledUserSessions;
	}

	public void setLocallyEntitledUserSessions(int locallyEntitledUserSessions) {
		this.locallyEntitledUserSessions = locallyEntitledUserSessions;
	}

	@XmlAttribute(name = "locallyEntitledUserDesktopSessions")
	public int getLocallyEntitledUserDesktopSessions() {
		return locallyEntitledUserDesktopSessions;
	}

	public void setLocallyEntitledUserDesktopSessions(int locallyEntitledUserDesktopSessions) {
		this.locallyEntitledUserDesktopSessions = locallyEntitledUserDesktopSessions;
	}

	@XmlAttribute(name = "locallyEntitledUserApplicationSessions")
	public int getLocallyEntitledUserApplicationSessions() {
		return locallyEntitledUserApplicationSessions;
	}

	public void setLocallyEntitledUserApplicationSessions(int locallyEntitledUserApplicationSessions) {
		this.locallyEntitledUserApplicationSessions = locallyEntitledUserApplicationSessions;
	}

	@XmlAttribute(name = "globallyEntitledUsers")
	public int getGloballyEntitledUsers() {
		return globallyEntitledUsers;
	}

	public void setGloballyEntitledUsers(int globallyEntitledUsers) {
		this.globallyEntitledUsers = globallyEntitledUsers;
	}

	@XmlAttribute(name = "globallyEntitledUserGroups")
	public int getGloballyEntitledUserGroups() {
		return globallyEntitledUserGroups;
	}

	public void setGloballyEntitledUserGroups(int globallyEntitledUserGroups) {
		this.globallyEntitledUserGroups = globallyEntitledUserGroups;
	}

	@XmlAttribute(name = "globallyEntitledUserSessions")
	public int getGloballyEntitledUserSessions() {
		return globallyEntitledUserSessions;
	}

	public void setGloballyEntitledUserSessions(int globallyEntitledUserSessions) {
		this.globallyEntitledUserSessions = globallyEntitledUserSessions;
	}

	@XmlAttribute(name = "globallyEntitledUserDesktopSessions")
	public int getGloballyEntitledUserDesktopSessions() {
		return globallyEntitledUserDesktopSessions;
	}

	public void setGloballyEntitledUserDesktopSessions(int globallyEntitledUserDesktopSessions) {
		this.globallyEntitledUserDesktopSessions = globallyEntitledUserDesktopSessions;
	}

	@XmlAttribute(name = "globallyEntitledUserApplicationSessions")
	public int getGloballyEntitledUserApplicationSessions() {
		return globallyEntitledUserApplicationSessions;
	}

	public void setGloballyEntitledUserApplicationSessions(int globallyEntitledUserApplicationSessions) {
		this.globallyEntitledUserApplicationSessions = globallyEntitledUserApplicationSessions;
	}

	@XmlAttribute(name = "connectedAutomatedDesktopSessions")
	public int getConnectedAutomatedDesktopSessions() {
		return connectedAutomatedDesktopSessions;
	}

	public void setConnectedAutomatedDesktopSessions(int connectedAutomatedDesktopSessions) {
		this.connectedAutomatedDesktopSessions = connectedAutomatedDesktopSessions;
	}

	@XmlAttribute(name = "disconnectedAutomatedDesktopSessions")
	public int getDisconnectedAutomatedDesktopSessions() {
		return disconnectedAutomatedDesktopSessions;
	}

	public void setDisconnectedAutomatedDesktopSessions(int disconnectedAutomatedDesktopSessions) {
		this.disconnectedAutomatedDesktopSessions = disconnectedAutomatedDesktopSessions;
	}

	@XmlAttribute(name = "pendingAutomatedDesktopSessions")
	public int getPendingAutomatedDesktopSessions() {
		return pendingAutomatedDesktopSessions;
	}

	public void setPendingAutomatedDesktopSessions(int pendingAutomatedDesktopSessions) {
		this.pendingAutomatedDesktopSessions = pendingAutomatedDesktopSessions;
	}

	@XmlAttribute(name = "connectedManualDesktopSessions")
	public int getConnectedManualDesktopSessions() {
		return connectedManualDesktopSessions;
	}

	public void setConnectedManualDesktopSessions(int connectedManualDesktopSessions) {
		this.connectedManualDesktopSessions = connectedManualDesktopSessions;
	}

	@XmlAttribute(name = "disconnectedManualDesktopSessions")
	public int getDisconnectedManualDesktopSessions() {
		return disconnectedManualDesktopSessions;
	}

	public void setDisconnectedManualDesktopSessions(int disconnectedManualDesktopSessions) {
		this.disconnectedManualDesktopSessions = disconnectedManualDesktopSessions;
	}

	@XmlAttribute(name = "pendingManualDesktopSessions")
	public int getPendingManualDesktopSessions() {
		return pendingManualDesktopSessions;
	}

	public void setPendingManualDesktopSessions(int pendingManualDesktopSessions) {
		this.pendingManualDesktopSessions = pendingManualDesktopSessions;
	}

	@XmlAttribute(name = "connectedRdsDesktopSessions")
	public int getConnectedRdsDesktopSessions() {
		return connectedRdsDesktopSessions;
	}

	public void setConnectedRdsDesktopSessions(int connectedRdsDesktopSessions) {
		this.connectedRdsDesktopSessions = connectedRdsDesktopSessions;
	}

	@XmlAttribute(name = "disconnectedRdsDesktopSessions")
	public int getDisconnectedRdsDesktopSessions() {
		return disconnectedRdsDesktopSessions;
	}

	public void setDisconnectedRdsDesktopSessions(int disconnectedRdsDesktopSessions) {
		this.disconnectedRdsDesktopSessions = disconnectedRdsDesktopSessions;
	}

	@XmlAttribute(name = "pendingRdsDesktopSessions")
	public int getPendingRdsDesktopSessions() {
		return pendingRdsDesktopSessions;
	}

	public void setPendingRdsDesktopSessions(int pendingRdsDesktopSessions) {
		this.pendingRdsDesktopSessions = pendingRdsDesktopSessions;
	}

	@XmlElement(name = "SessionInfo")
	public List<HorizonViewSessionInfoBean> getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(List<HorizonViewSessionInfoBean> sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
}
