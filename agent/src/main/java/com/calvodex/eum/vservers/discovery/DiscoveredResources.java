package com.calvodex.eum.vservers.discovery;

import com.google.gson.Gson;

import java.util.List;

/**
 * What one child discovery found, sent to the data center as JSON with the configuration it was run for.
 */
public class DiscoveredResources {

	private DiscoveryConfiguration discoveryConfig;
	private String pollerId;
	private String pollerVersion;
	private List<NutanixHostBean> nutanixHosts;
	private List<NutanixVMBean> nutanixVMs;
	private List<NutanixStorageContainerBean> nutanixStorageContainers;
	private List<ConnectionServerBean> connectionServers;

	public void setDiscoveryConfig(DiscoveryConfiguration discoveryConfig) {
		this.discoveryConfig = discoveryConfig;
	}

	public void setPollerId(String pollerId) {
		this.pollerId = pollerId;
	}

	public void setPollerVersion(String pollerVersion) {
		this.pollerVersion = pollerVersion;
	}

	public void setNutanixHosts(List<NutanixHostBean> nutanixHosts) {
		this.nutanixHosts = nutanixHosts;
	}

	public void setNutanixVMs(List<NutanixVMBean> nutanixVMs) {
		this.nutanixVMs = nutanixVMs;
	}

	public void setNutanixStorageContainers(List<NutanixStorageContainerBean> nutanixStorageContainers) {
		this.nutanixStorageContainers = nutanixStorageContainers;
	}

	public void setConnectionServers(List<ConnectionServerBean> connectionServers) {
		this.connectionServers = connectionServers;
	}

	public String toJSON() {
		return new Gson().toJson(this);
	}
}
