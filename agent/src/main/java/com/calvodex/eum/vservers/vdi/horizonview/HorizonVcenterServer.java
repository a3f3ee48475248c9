package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A vCenter server used by the pod (HorizonView VCenterServerStats).
 */
public class HorizonVcenterServer {

	private String serverName;
	private String cid;
	private int port;
	private boolean useSsl;
	private int vcProvisioningLimit;
	private int vcPowerOperationsLimit;
	private int connectionServerCount;
	private int esxHostCount;
	private int datastoreCount;

	@XmlAttribute(name = "serverName")
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@XmlAttribute(name = "cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@XmlAttribute(name = "useSsl")
	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	@XmlAttribute(name = "vcProvisioningLimit")
	public int getVcProvisioningLimit() {
		return vcProvisioningLimit;
	}

	public void setVcProvisioningLimit(int vcProvisioningLimit) {
		this.vcProvisioningLimit = vcProvisioningLimit;
	}

	@XmlAttribute(name = "vcPowerOperationsLimit")
	public int getVcPowerOperationsLimit() {
		return vcPowerOperationsLimit;
	}

	public void setVcPowerOperationsLimit(int vcPowerOperationsLimit) {
		this.vcPowerOperationsLimit = vcPowerOperationsLimit;
	}

	@XmlAttribute(name = "connectionServerCount")
	public int getConnectionServerCount() {
		return connectionServerCount;
	}

	public void setConnectionServerCount(int connectionServerCount) {
		this.connectionServerCount = connectionServerCount;
	}

	@XmlAttribute(name = "esxHostCount")
	public int getEsxHostCount() {
		return esxHostCount;
	}

	public void setEsxHostCount(int esxHostCount) {
		this.esxHostCount = esxHostCount;
	}

	@XmlAttribute(name = "datastoreCount")
	public int getDatastoreCount() {
		return datastoreCount;
	}

	public void setDatastoreCount(int datastoreCount) {
		this.datastoreCount = datastoreCount;
	}
}
