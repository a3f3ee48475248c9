package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The pod's global settings (HorizonViewGlobalSettings).
 */
public class HorizonGlobalSetting {

	private String clientMaxSessionTimePolicy;
	private int clientMaxSessionTimeMinutes;
	private String clientIdleSessionTimeoutPolicy;
	private int clientIdleSessionTimeoutMinutes;
	private int clientSessionTimeoutMinutes;
	private String desktopSSOTimeoutPolicy;
	private int desktopSSOTimeoutMinutes;
	private String applicationSSOTimeoutPolicy;
	private int applicationSSOTimeoutMinutes;
	private int viewAPISessionTimeoutMinutes;
	private int forcedLogoffTimeoutMinutes;
	private boolean enableServerInSingleUserMode;
	private boolean storeCALOnBroker;
	private boolean storeCALOnClient;
	private int consoleSessionTimeoutMinutes;
	private boolean reauthSecureTunnelAfterInterruption;
	private String messageSecurityMode;
	private String messageSecurityStatus;
	private boolean enableIPSecForSecurityServerPairing;

	@XmlAttribute(name = "clientMaxSessionTimePolicy")
	public String getClientMaxSessionTimePolicy() {
		return clientMaxSessionTimePolicy;
	}

	public void setClientMaxSessionTimePolicy(String clientMaxSessionTimePolicy) {
		this.clientMaxSessionTimePolicy = clientMaxSessionTimePolicy;
	}

	@XmlAttribute(name = "clientMaxSessionTimeMinutes")
	public int getClientMaxSessionTimeMinutes() {
		return clientMaxSessionTimeMinutes;
	}

	public void setClientMaxSessionTimeMinutes(int clientMaxSessionTimeMinutes) {
		this.clientMaxSessionTimeMinutes = clientMaxSessionTimeMinutes;
	}

	@XmlAttribute(name = "clientIdleSessionTimeoutPolicy")
	public String getClientIdleSessionTimeoutPolicy() {
		return clientIdleSessionTimeoutPolicy;
	}

	public void setClientIdleSessionTimeoutPolicy(String clientIdleSessionTimeoutPolicy) {
		this.clientIdleSessionTimeoutPolicy = clientIdleSessionTimeoutPolicy;
	}

	@XmlAttribute(name = "clientIdleSessionTimeoutMinutes")
	public int getClientIdleSessionTimeoutMinutes() {
		return clientIdleSessionTimeoutMinutes;
	}

	public void setClientIdleSessionTimeoutMinutes(int clientIdleSessionTimeoutMinutes) {
		this.clientIdleSessionTimeoutMinutes = clientIdleSessionTimeoutMinutes;
	}

	@XmlAttribute(name = "clientSessionTimeoutMinutes")
	public int getClientSessionTimeoutMinutes() {
		return clientSessionTimeoutMinutes;
	}

	public void setClientSessionTimeoutMinutes(int clientSessionTimeoutMinutes) {
		this.clientSessionTimeoutMinutes = clientSessionTimeoutMinutes;
	}

	@XmlAttribute(name = "desktopSSOTimeoutPolicy")
	public String getDesktopSSOTimeoutPolicy() {
		return desktopSSOTimeoutPolicy;
	}

	public void setDesktopSSOTimeoutPolicy(String desktopSSOTimeoutPolicy) {
		this.desktopSSOTimeoutPolicy = desktopSSOTimeoutPolicy;
	}

	@XmlAttribute(name = "desktopSSOTimeoutMinutes")
	public int getDesktopSSOTimeoutMinutes() {
		return desktopSSOTimeoutMinutes;
	}

	public void setDesktopSSOTimeoutMinutes(int desktopSSOTimeoutMinutes) {
		this.desktopSSOTimeoutMinutes = desktopSSOTimeoutMinutes;
	}

	@XmlAttribute(name = "applicationSSOTimeoutPolicy")
	public String getApplicationSSOTimeoutPolicy() {
		return applicationSSOTimeoutPolicy;
	}

	public void setApplicationSSOTimeoutPolicy(String applicationSSOTimeoutPolicy) {
		this.applicationSSOTimeoutPolicy = applicationSSOTimeoutPolicy;
	}

	@XmlAttribute(name = "applicationSSOTimeoutMinutes")
	public int getApplicationSSOTimeoutMinutes() {
		return applicationSSOTimeoutMinutes;
	}

	public void setApplicationSSOTimeoutMinutes(int applicationSSOTimeoutMinutes) {
		this.applicationSSOTimeoutMinutes = applicationSSOTimeoutMinutes;
	}

	@XmlAttribute(name = "viewAPISessionTimeoutMinutes")
	public int getViewAPISessionTimeoutMinutes() {
		return viewAPISessionTimeoutMinutes;
	}

	public void setViewAPISessionTimeoutMinutes(int viewAPISessionTimeoutMinutes) {
		this.viewAPISessionTimeoutMinutes = viewAPISessionTimeoutMinutes;
	}

	@XmlAttribute(name = "forcedLogoffTimeoutMinutes")
	public int getForcedLogoffTimeoutMinutes() {
		return forcedLogoffTimeoutMinutes;
	}

	public void setForcedLogoffTimeoutMinutes(int forcedLogoffTimeoutMinutes) {
		this.forcedLogoffTimeoutMinutes = forcedLogoffTimeoutMinutes;
	}

	@XmlAttribute(name = "enableServerInSingleUserMode")
	public boolean isEnableServerInSingleUserMode() {
		return enableServerInSingleUserMode;
	}

	public void setEnableServerInSingleUserMode(boolean enableServerInSingleUserMode) {
		this.enableServerInSingleUserMode = enableServerInSingleUserMode;
	}

	@XmlAttribute(name = "storeCALOnBroker")
	public boolean isStoreCALOnBroker() {
		return storeCALOnBroker;
	}

	public void setStoreCALOnBroker(boolean storeCALOnBroker) {
		this.storeCALOnBroker = storeCALOnBroker;
	}

	@XmlAttribute(name = "storeCALOnClient")
	public boolean isStoreCALOnClient() {
		return storeCALOnClient;
	}

	public void setStoreCALOnClient(boolean storeCALOnClient) {
		this.storeCALOnClient = storeCALOnClient;
	}

	@XmlAttribute(name = "consoleSessionTimeoutMinutes")
	public int getConsoleSessionTimeoutMinutes() {
		return consoleSessionTimeoutMinutes;
	}

	public void setConsoleSessionTimeoutMinutes(int consoleSessionTimeoutMinutes) {
		this.consoleSessionTimeoutMinutes = consoleSessionTimeoutMinutes;
	}

	@XmlAttribute(name = "reauthSecureTunnelAfterInterruption")
	public boolean isReauthSecureTunnelAfterInterruption() {
		return reauthSecureTunnelAfterInterruption;
	}

	public void setReauthSecureTunnelAfterInterruption(boolean reauthSecureTunnelAfterInterruption) {
		this.reauthSecureTunnelAfterInterruption = reauthSecureTunnelAfterInterruption;
	}

	@XmlAttribute(name = "messageSecurityMode")
	public String getMessageSecurityMode() {
		return messageSecurityMode;
	}

	public void setMessageSecurityMode(String messageSecurityMode) {
		this.messageSecurityMode = messageSecurityMode;
	}

	@XmlAttribute(name = "messageSecurityStatus")
	public String getMessageSecurityStatus() {
		return messageSecurityStatus;
	}

	public void setMessageSecurityStatus(String messageSecurityStatus) {
		this.messageSecurityStatus = messageSecurityStatus;
	}

	@XmlAttribute(name = "enableIPSecForSecurityServerPairing")
	public boolean isEnableIPSecForSecurityServerPairing() {
		return enableIPSecForSecurityServerPairing;
	}

	public void setEnableIPSecForSecurityServerPairing(boolean enableIPSecForSecurityServerPairing) {
		this.enableIPSecForSecurityServerPairing = enableIPSecForSecurityServerPairing;
	}
}
