package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * One connection server as collected: its counters and health sections, written as the DC element by ConnectionServerDataFormatter.
 */
@XmlRootElement(name = "DC")
public class ConnectionServerDCData {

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
	private int numConnections;
	private int numConnectionsHigh;
	private int numViewComposerConnections;
	private int numViewComposerConnectionsHigh;
	private int numTunneledSessions;
	private int numPSGSessions;
	private int desktopCount;
	private int applicationCount;
	private int localDesktopSessions;
	private int localApplicationSessions;
	private int remoteDesktopSessions;
	private int remoteApplicationSessions;
	private int locallyEntitledUsers;
	private int locallyEntitledUserGroups;
	private int entitledLocalDesktopSessions;
	private int entitledLocalApplicationSessions;
	private int globallyEntitledUsers;
	private int globallyEntitledUserGroups;
	private int entitledRemoteDesktopSessions;
	private int entitledRemoteApplicationSessions;
	private ConnectionServerHealth connectionServerHealth;
	private CertificateHealth certificateHealth;
	private ConnectionServerDomainHealthBean domainConnectionHealth;
	private ConnectionServerVcenterHealthBean virtualCenterHealth;
	private ConnectionServerViewComposerHealthBean viewComposerServerHealth;
	private ConnectionServerSamlAuthHealthBean sAMLAuthenticatorHealth;
	private List<ConnectionServerSessionInfoBean> sessionInfo;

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

	@XmlAttribute(name = "numConnections")
	public int getNumConnections() {
		return numConnections;
	}

	public void setNumConnections(int numConnections) {
		this.numConnections = numConnections;
	}

	@XmlAttribute(name = "numConnectionsHigh")
	public int getNumConnectionsHigh() {
		return numConnectionsHigh;
	}

	public void setNumConnectionsHigh(int numConnectionsHigh) {
		this.numConnectionsHigh = numConnectionsHigh;
	}

	@XmlAttribute(name = "numViewComposerConnections")
	public int getNumViewComposerConnections() {
		return numViewComposerConnections;
	}

	public void setNumViewComposerConnections(int numViewComposerConnections) {
		this.numViewComposerConnections = numViewComposerConnections;
	}

	@XmlAttribute(name = "numViewComposerConnectionsHigh")
	public int getNumViewComposerConnectionsHigh() {
		return numViewComposerConnectionsHigh;
	}

	public void setNumViewComposerConnectionsHigh(int numViewComposerConnectionsHigh) {
		this.numViewComposerConnectionsHigh = numViewComposerConnectionsHigh;
	}

	@XmlAttribute(name = "numTunneledSessions")
	public int getNumTunneledSessions() {
		return numTunneledSessions;
	}

	public void setNumTunneledSessions(int numTunneledSessions) {
		this.numTunneledSessions = numTunneledSessions;
	}

	@XmlAttribute(name = "numPSGSessions")
	public int getNumPSGSessions() {
		return numPSGSessions;
	}

	public void setNumPSGSessions(int numPSGSessions) {
		this.numPSGSessions = numPSGSessions;
	}

	@XmlAttribute(name = "desktopCount")
	public int getDesktopCount() {
		return desktopCount;
	}

	public void setDesktopCount(int desktopCount) {
		this.desktopCount = desktopCount;
	}

	@XmlAttribute(name = "applicationCount")
	public int getApplicationCount() {
		return applicationCount;
	}

	public void setApplicationCount(int applicationCount) {
		this.applicationCount = applicationCount;
	}

	@XmlAttribute(name = "localDesktopSessions")
	public int getLocalDesktopSessions() {
		return localDesktopSessions;
	}

	public void setLocalDesktopSessions(int localDesktopSessions) {
		this.localDesktopSessions = localDesktopSessions;
	}

	@XmlAttribute(name = "localApplicationSessions")
	public int getLocalApplicationSessions() {
		return localApplicationSessions;
	}

	public void setLocalApplicationSessions(int localApplicationSessions) {
		this.localApplicationSessions = localApplicationSessions;
	}

	@XmlAttribute(name = "remoteDesktopSessions")
	public int getRemoteDesktopSessions() {
		return remoteDesktopSessions;
	}

	public void setRemoteDesktopSessions(int remoteDesktopSessions) {
		this.remoteDesktopSessions = remoteDesktopSessions;
	}

	@XmlAttribute(name = "remoteApplicationSessions")
	public int getRemoteApplicationSessions() {
		return remoteApplicationSessions;
	}

	public void setRemoteApplicationSessions(int remoteApplicationSessions) {
		this.remoteApplicationSessions = remoteApplicationSessions;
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

	@XmlAttribute(name = "entitledLocalDesktopSessions")
	public int getEntitledLocalDesktopSessions() {
		return entitledLocalDesktopSessions;
	}

	public void setEntitledLocalDesktopSessions(int entitledLocalDesktopSessions) {
		this.entitledLocalDesktopSessions = entitledLocalDesktopSessions;
	}

	@XmlAttribute(name = "entitledLocalApplicationSessions")
	public int getEntitledLocalApplicationSessions() {
		return entitledLocalApplicationSessions;
	}

	public void setEntitledLocalApplicationSessions(int entitledLocalApplicationSessions) {
		this.entitledLocalApplicationSessions = entitledLocalApplicationSessions;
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

	@XmlAttribute(name = "entitledRemoteDesktopSessions")
	public int getEntitledRemoteDesktopSessions() {
		return entitledRemoteDesktopSessions;
	}

	public void setEntitledRemoteDesktopSessions(int entitledRemoteDesktopSessions) {
		this.entitledRemoteDesktopSessions = entitledRemoteDesktopSessions;
	}

	@XmlAttribute(name = "entitledRemoteApplicationSessions")
	public int getEntitledRemoteApplicationSessions() {
		return entitledRemoteApplicationSessions;
	}

	public void setEntitledRemoteApplicationSessions(int entitledRemoteApplicationSessions) {
		this.entitledRemoteApplicationSessions = entitledRemoteApplicationSessions;
	}

	@XmlElement(name = "ConnectionServerHealth")
	public ConnectionServerHealth getConnectionServerHealth() {
		return connectionServerHealth;
	}

	public void setConnectionServerHealth(ConnectionServerHealth connectionServerHealth) {
		this.connectionServerHealth = connectionServerHealth;
	}

	@XmlElement(name = "CertificateHealth")
	public CertificateHealth getCertificateHealth() {
		return certificateHealth;
	}

	public void setCertificateHealth(CertificateHealth certificateHealth) {
		this.certificateHealth = certificateHealth;
	}

	@XmlElement(name = "DomainConnectionHealth")
	public ConnectionServerDomainHealthBean getDomainConnectionHealth() {
		return domainConnectionHealth;
	}

	public void setDomainConnectionHealth(ConnectionServerDomainHealthBean domainConnectionHealth) {
		this.domainConnectionHealth = domainConnectionHealth;
	}

	@XmlElement(name = "VirtualCenterHealth")
	public ConnectionServerVcenterHealthBean getVirtualCenterHealth() {
		return virtualCenterHealth;
	}

	public void setVirtualCenterHealth(ConnectionServerVcenterHealthBean virtualCenterHealth) {
		this.virtualCenterHealth = virtualCenterHealth;
	}

	@XmlElement(name = "ViewComposerServerHealth")
	public ConnectionServerViewComposerHealthBean getViewComposerServerHealth() {
		return viewComposerServerHealth;
	}

	public void setViewComposerServerHealth(ConnectionServerViewComposerHealthBean viewComposerServerHealth) {
		this.viewComposerServerHealth = viewComposerServerHealth;
	}

	@XmlElement(name = "SAMLAuthenticatorHealth")
	public ConnectionServerSamlAuthHealthBean getsAMLAuthenticatorHealth() {
		return sAMLAuthenticatorHealth;
	}

	public void setsAMLAuthenticatorHealth(ConnectionServerSamlAuthHealthBean sAMLAuthenticatorHealth) {
		this.sAMLAuthenticatorHealth = sAMLAuthenticatorHealth;
	}

	@XmlElement(name = "SessionInfo")
	public List<ConnectionServerSessionInfoBean> getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(List<ConnectionServerSessionInfoBean> sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
}
