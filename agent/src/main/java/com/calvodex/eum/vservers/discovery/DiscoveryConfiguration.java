package com.calvodex.eum.vservers.discovery;

import com.calvodex.eum.vservers.VMCredential;
import com.calvodex.eum.vservers.VdiCredential;

/**
 * What a child discovery is started for: the monitor that asked for it, the server to read
 * (credential for vSphere and Nutanix, vdiCredential for Horizon) and which kinds of child found
 * are to be added as monitors. It is sent back with the discovered resources.
 */
public class DiscoveryConfiguration {

	private String discoveringMonitorId;
	private String discoveringMonitorType;
	private VMCredential credential;
	private boolean vsphereCredential;
	private VdiCredential vdiCredential;
	private String entityName;
	private boolean autoAddVMs;
	private boolean autoAddDataStores;
	private boolean autoAddResourcePools;
	private boolean autoAddConnectionServers;
	private boolean autoAddVirtualDesktops;

	public void setDiscoveringMonitorId(String discoveringMonitorId) {
		this.discoveringMonitorId = discoveringMonitorId;
	}

	public String getDiscoveringMonitorType() {
		return discoveringMonitorType;
	}

	public void setDiscoveringMonitorType(String discoveringMonitorType) {
		this.discoveringMonitorType = discoveringMonitorType;
	}

	public VMCredential getCredential() {
		return credential;
	}

	public void setCredential(VMCredential credential) {
		this.credential = credential;
	}

	public void setVsphereCredential(boolean vsphereCredential) {
		this.vsphereCredential = vsphereCredential;
	}

	public VdiCredential getVdiCredential() {
		return vdiCredential;
	}

	public void setVdiCredential(VdiCredential vdiCredential) {
		this.vdiCredential = vdiCredential;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setAutoAddVMs(boolean autoAddVMs) {
		this.autoAddVMs = autoAddVMs;
	}

	public void setAutoAddDataStores(boolean autoAddDataStores) {
		this.autoAddDataStores = autoAddDataStores;
	}

	public void setAutoAddResourcePools(boolean autoAddResourcePools) {
		this.autoAddResourcePools = autoAddResourcePools;
	}

	public void setAutoAddConnectionServers(boolean autoAddConnectionServers) {
		this.autoAddConnectionServers = autoAddConnectionServers;
	}

	public void setAutoAddVirtualDesktops(boolean autoAddVirtualDesktops) {
		this.autoAddVirtualDesktops = autoAddVirtualDesktops;
	}
}
