package com.calvodex.eum.vservers.discovery;

/**
 * A storage container of a Nutanix cluster.
 */
public class NutanixStorageContainerBean {

	private String name;
	private String uuid;
	private String clusterHost;

	public void setName(String name) {
		this.name = name;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setClusterHost(String clusterHost) {
		this.clusterHost = clusterHost;
	}
}
