package com.calvodex.eum.vservers.discovery;

import java.util.List;

/**
 * A VM of a Nutanix cluster.
 */
public class NutanixVMBean {

	private String vmName;
	private String uuid;
	private String nutanixHostName;
	private List<String> containerUuids;
	private String clusterHost;

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getNutanixHostName() {
		return nutanixHostName;
	}

	public void setNutanixHostName(String nutanixHostName) {
		this.nutanixHostName = nutanixHostName;
	}

	public void setContainerUuids(List<String> containerUuids) {
		this.containerUuids = containerUuids;
	}

	public void setClusterHost(String clusterHost) {
		this.clusterHost = clusterHost;
	}
}
