/*
 * Holds one cluster's identity, configuration and worker resource figures, filled by the cloud
 * collector from one entry of the clusters API response. It is written as the attributes of a
 * Cluster element inside the DC document. Every getter carries an XML attribute name, so these
 * annotations fix the output format, and the setters only store values.
 */
package com.calvodex.eum.hpe.morpheus.cloud;

import jakarta.xml.bind.annotation.XmlAttribute;

public class HpeClusterNode {

	private String clusterName;
	/**
	 * Starts empty and is set by the collector to the mapped id from CHILD_IDS, or to the empty
	 * string when the cluster's uuid has no entry there.
	 */
	private String cid = "";
	/**
	 * Copied from the monitor's configured ct for every cluster, so all clusters in one result
	 * share the parent's value.
	 */
	private long ct;
	private String uuid;
	private String cpuModel;
	private String cpuArch;
	private String interfaceName;
	private String clusterStatus;
	/**
	 * Storage, memory and CPU figures are copied unchanged from the cluster's workerStats object,
	 * with 0 when that object or key is missing; no unit conversion happens here.
	 */
	private long usedStorage;
	private long maxStorage;
	private long usedMemory;
	private long maxMemory;
	private long reservedMemory;
	private long hostReservedMemory;
	/**
	 * A double because the source is read with optDouble, so fractional usage reaches the XML
	 * attribute intact.
	 */
	private double cpuUsage;
	private long usedCpu;

	@XmlAttribute(name = "ClusterName")
	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@XmlAttribute(name = "ClusterStatus")
	public String getClusterStatus() {
		return clusterStatus;
	}

	public void setClusterStatus(String status) {
		this.clusterStatus = status;
	}

	@XmlAttribute(name = "cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@XmlAttribute(name = "ct")
	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	/**
	 * The uuid is written under the attribute ClusterId, not uuid; the collector also uses this
	 * getter as the key for the cid lookup.
	 */
	@XmlAttribute(name = "ClusterId")
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	@XmlAttribute(name = "CpuModel")
	public String getCpuModel() {
		return cpuModel;
	}

	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}

	@XmlAttribute(name = "CpuArch")
	public String getCpuArch() {
		return cpuArch;
	}

	public void setCpuArch(String cpuArch) {
		this.cpuArch = cpuArch;
	}

	@XmlAttribute(name = "InterfaceName")
	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	@XmlAttribute(name = "UsedStorage")
	public long getUsedStorage() {
		return usedStorage;
	}

	public void setUsedStorage(long usedStorage) {
		this.usedStorage = usedStorage;
	}

	@XmlAttribute(name = "MaxStorage")
	public long getMaxStorage() {
		return maxStorage;
	}

	public void setMaxStorage(long maxStorage) {
		this.maxStorage = maxStorage;
	}

	@XmlAttribute(name = "UsedMemory")
	public long getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}

	@XmlAttribute(name = "MaxMemory")
	public long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	@XmlAttribute(name = "ReservedMemory")
	public long getReservedMemory() {
		return reservedMemory;
	}

	public void setReservedMemory(long reservedMemory) {
		this.reservedMemory = reservedMemory;
	}

	@XmlAttribute(name = "HostReservedMemory")
	public long getHostReservedMemory() {
		return hostReservedMemory;
	}

	public void setHostReservedMemory(long hostReservedMemory) {
		this.hostReservedMemory = hostReservedMemory;
	}

	@XmlAttribute(name = "CpuUsage")
	public double getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	@XmlAttribute(name = "UsedCpu")
	public long getUsedCpu() {
		return usedCpu;
	}

	public void setUsedCpu(long usedCpu) {
		this.usedCpu = usedCpu;
	}
}
