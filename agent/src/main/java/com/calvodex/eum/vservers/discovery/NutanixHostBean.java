package com.calvodex.eum.vservers.discovery;

import java.util.List;

/**
 * A host of a Nutanix cluster, with the VMs that run on it.
 */
public class NutanixHostBean {

	private String hostName;
	private String ipAddress;
	private String uuid;
	private List<NutanixVMBean> vms;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setVms(List<NutanixVMBean> vms) {
		this.vms = vms;
	}
}
