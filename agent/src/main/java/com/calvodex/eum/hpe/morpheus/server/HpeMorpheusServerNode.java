/*
 * Holds the server-level result of one collection run as a single record, which JAXB marshals as a
 * root element named DC. Each annotated scalar getter becomes an attribute, and the volume and
 * interface lists become repeated Volume and Interface child elements built from HpeVolumeNode and
 * HpeInterfaceNode. The collector fills the record through its setters and then marshals it once.
 * The class has no logic of its own, so the XML reflects only which setters ran and with what
 * values.
 */
package com.calvodex.eum.hpe.morpheus.server;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "DC")
public class HpeMorpheusServerNode {

	/**
	 * Identity attributes are copied from the monitor configuration before any API call, so they
	 * appear in the XML even when the call fails.
	 */
	private String mid;
	private String locid;
	/**
	 * Boxed, unlike the other numeric fields, so a null ct leaves the attribute out instead of
	 * writing 0.
	 */
	private Long ct;
	private String mt;
	private String hostName;
	private int port;
	/**
	 * The collector sets this to 1 after a non-empty server response, and to 0 after an empty
	 * response or a caught failure. In the 0 case, error_code carries the reason.
	 */
	private int availability;
	private int script_availability;
	private long script_responsetime;
	/**
	 * Stays 0 on success. The collector writes 10001, 5401 or 10005 when it sets availability to
	 * 0.
	 */
	private int error_code;
	private String script_message;
	private long responseTime;

	/**
	 * These descriptive strings start as null. After an empty response or a failure they are not
	 * set, and JAXB omits null attributes, so those attributes are simply absent.
	 */
	private String osType;
	private boolean isManaged;
	private String parentServer;
	private String ipAddress;
	private String sshHost;
	private String osDevice;
	private String dataDevice;
	private String agentVersion;
	private String lastAgentUpdateTime;
	private String hardwareModel;
	private String vendorName;
	private String serverStatus;

	/**
	 * The metrics are primitives, so every one is always written, as 0.0 when no setter ran for
	 * it.
	 */
	private double usedMemory;
	private double freeMemory;
	private double maxMemory;
	private double freeSwap;
	private double cpuIdleTime;
	private double cpuSystemTime;
	private double cpuUserTime;
	private double cpuTotalTime;
	private double cpuUsage;
	private double maxStorage;
	private double usedStorage;
	private double netTxUsage;
	private double bandwidth;
	private double readIoOps;
	private double writeIoOps;
	private double totalIoOps;

	/**
	 * Both lists start empty, so a server without volumes or interfaces marshals with no child
	 * elements. The collector replaces each list wholesale through its setter.
	 */
	private List<HpeVolumeNode> volumeNodes = new ArrayList<HpeVolumeNode>();
	private List<HpeInterfaceNode> interfaceNodes = new ArrayList<HpeInterfaceNode>();

	public HpeMorpheusServerNode() {
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	public void setCt(Long ct) {
		this.ct = ct;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public void setScript_availability(int script_availability) {
		this.script_availability = script_availability;
	}

	public void setScript_responsetime(long script_responsetime) {
		this.script_responsetime = script_responsetime;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}
	
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public void setScript_message(String script_message) {
		this.script_message = script_message;
	}

	@XmlAttribute(name = "mid")
	public String getMid() {
		return mid;
	}

	@XmlAttribute(name = "locid")
	public String getLocid() {
		return locid;
	}

	@XmlAttribute(name = "ct")
	public Long getCt() {
		return ct;
	}

	@XmlAttribute(name = "mt")
	public String getMt() {
		return mt;
	}

	@XmlAttribute(name = "hostname")
	public String getHostName() {
		return hostName;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}

	@XmlAttribute(name = "availability")
	public int getAvailability() {
		return availability;
	}

	@XmlAttribute(name = "script_availability")
	public int getScript_availability() {
		return script_availability;
	}

	@XmlAttribute(name = "script_responsetime")
	public long getScript_responsetime() {
		return script_responsetime;
	}

	@XmlAttribute(name = "error_code")
	public int getError_code() {
		return error_code;
	}
	
	@XmlAttribute(name = "script_message")
	public String getScript_message() {
		return script_message;
	}
	
	/**
	 * With no name given, JAXB derives the attribute name from the property, which gives
	 * responseTime.
	 */
	@XmlAttribute
	public long getResponseTime() {
		return responseTime;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	@XmlAttribute(name = "OsType")
	public String getOsType() {
		return osType;
	}

	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}

	/**
	 * JAXB pairs this is-getter with setManaged. The value is true only when the API's
	 * computeServerType object exists and has managed set to true.
	 */
	@XmlAttribute(name = "IsManaged")
	public boolean isManaged() {
		return isManaged;
	}

	public void setParentServer(String parentServer) {
		this.parentServer = parentServer;
	}

	@XmlAttribute(name = "ParentServer")
	public String getParentServer() {
		return parentServer;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@XmlAttribute(name = "IpAddress")
	public String getIpAddress() {
		return ipAddress;
	}

	public void setSshHost(String sshHost) {
		this.sshHost = sshHost;
	}

	@XmlAttribute(name = "SshHost")
	public String getSshHost() {
		return sshHost;
	}

	public void setOsDevice(String osDevice) {
		this.osDevice = osDevice;
	}

	@XmlAttribute(name = "OsDevice")
	public String getOsDevice() {
		return osDevice;
	}

	public void setDataDevice(String dataDevice) {
		this.dataDevice = dataDevice;
	}

	@XmlAttribute(name = "DataDevice")
	public String getDataDevice() {
		return dataDevice;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	@XmlAttribute(name = "AgentVersion")
	public String getAgentVersion() {
		return agentVersion;
	}

	public void setLastAgentUpdateTime(String lastAgentUpdateTime) {
		this.lastAgentUpdateTime = lastAgentUpdateTime;
	}

	@XmlAttribute(name = "LastAgentUpdateTime")
	public String getLastAgentUpdateTime() {
		return lastAgentUpdateTime;
	}

	public void setHardwareModel(String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	@XmlAttribute(name = "HardwareModel")
	public String getHardwareModel() {
		return hardwareModel;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	@XmlAttribute(name = "VendorName")
	public String getVendorName() {
		return vendorName;
	}

	public void setServerStatus(String serverStatus) {
		this.serverStatus = serverStatus;
	}

	@XmlAttribute(name = "ServerStatus")
	public String getServerStatus() {
		return serverStatus;
	}

	public void setUsedMemory(double usedMemory) {
		this.usedMemory = usedMemory;
	}

	@XmlAttribute(name = "UsedMemory")
	public double getUsedMemory() {
		return usedMemory;
	}

	public void setFreeMemory(double freeMemory) {
		this.freeMemory = freeMemory;
	}

	/**
	 * Not read from the API directly. The collector subtracts used memory from maximum memory,
	 * both taken from the stats object, before setting it.
	 */
	@XmlAttribute(name = "FreeMemory")
	public double getFreeMemory() {
		return freeMemory;
	}

	public void setMaxMemory(double maxMemory) {
		this.maxMemory = maxMemory;
	}

	/**
	 * Comes from the server object, not the stats object used for FreeMemory, so the two can
	 * differ.
	 */
	@XmlAttribute(name = "MaxMemory")
	public double getMaxMemory() {
		return maxMemory;
	}

	public void setFreeSwap(double freeSwap) {
		this.freeSwap = freeSwap;
	}

	@XmlAttribute(name = "FreeSwap")
	public double getFreeSwap() {
		return freeSwap;
	}

	public void setCpuIdleTime(double cpuIdleTime) {
		this.cpuIdleTime = cpuIdleTime;
	}

	@XmlAttribute(name = "CpuIdleTime")
	public double getCpuIdleTime() {
		return cpuIdleTime;
	}

	public void setCpuSystemTime(double cpuSystemTime) {
		this.cpuSystemTime = cpuSystemTime;
	}

	@XmlAttribute(name = "CpuSystemTime")
	public double getCpuSystemTime() {
		return cpuSystemTime;
	}

	public void setCpuUserTime(double cpuUserTime) {
		this.cpuUserTime = cpuUserTime;
	}

	@XmlAttribute(name = "CpuUserTime")
	public double getCpuUserTime() {
		return cpuUserTime;
	}

	public void setCpuTotalTime(double cpuTotalTime) {
		this.cpuTotalTime = cpuTotalTime;
	}

	@XmlAttribute(name = "CpuTotalTime")
	public double getCpuTotalTime() {
		return cpuTotalTime;
	}

	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	@XmlAttribute(name = "CpuUsage")
	public double getCpuUsage() {
		return cpuUsage;
	}

	public void setMaxStorage(double maxStorage) {
		this.maxStorage = maxStorage;
	}

	@XmlAttribute(name = "MaxStorage")
	public double getMaxStorage() {
		return maxStorage;
	}

	public void setUsedStorage(double usedStorage) {
		this.usedStorage = usedStorage;
	}

	@XmlAttribute(name = "UsedStorage")
	public double getUsedStorage() {
		return usedStorage;
	}

	public void setNetTxUsage(double netTxUsage) {
		this.netTxUsage = netTxUsage;
	}

	@XmlAttribute(name = "NetTxUsage")
	public double getNetTxUsage() {
		return netTxUsage;
	}

	public void setBandwidth(double bandwidth) {
		this.bandwidth = bandwidth;
	}

	@XmlAttribute(name = "Bandwidth")
	public double getBandwidth() {
		return bandwidth;
	}

	public void setReadIoOps(double readIoOps) {
		this.readIoOps = readIoOps;
	}

	@XmlAttribute(name = "ReadIoOps")
	public double getReadIoOps() {
		return readIoOps;
	}

	public void setWriteIoOps(double writeIoOps) {
		this.writeIoOps = writeIoOps;
	}

	@XmlAttribute(name = "WriteIoOps")
	public double getWriteIoOps() {
		return writeIoOps;
	}

	public void setTotalIoOps(double totalIoOps) {
		this.totalIoOps = totalIoOps;
	}

	@XmlAttribute(name = "TotalIoOps")
	public double getTotalIoOps() {
		return totalIoOps;
	}

	/**
	 * Each list entry becomes its own Volume element directly under DC, with the entry's fields as
	 * attributes and no wrapper element.
	 */
	@XmlElement(name = "Volume")
	public List<HpeVolumeNode> getVolumeNodes() {
		return volumeNodes;
	}

	public void setVolumeNodes(List<HpeVolumeNode> volumeNodes) {
		this.volumeNodes = volumeNodes;
	}

	/**
	 * Each list entry becomes its own Interface element directly under DC, after the Volume
	 * elements, with no wrapper element.
	 */
	@XmlElement(name = "Interface")
	public List<HpeInterfaceNode> getInterfaceNodes() {
		return interfaceNodes;
	}
	
	public void setInterfaceNodes(List<HpeInterfaceNode> interfaceNodes) {
		this.interfaceNodes = interfaceNodes;
	}
}
