package com.calvodex.eum.vservers.events;

import com.calvodex.eum.vservers.VMCredential;

/**
 * What the background collection needs to know of one monitor.
 */
public class VMwareTaskAndEventsConfigurationBean {

	private String monitorType;
	private int availability;
	private VMCredential credential;
	private String xmlResponse;
	private int pollInterval;
	private boolean discovery;
	private String entityName;

	public String getMonitorType() {
		return monitorType;
	}

	public int getAvailability() {
		return availability;
	}

	public VMCredential getCredential() {
		return credential;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public boolean isDiscovery() {
		return discovery;
	}

	public String getEntityName() {
		return entityName;
	}
}
