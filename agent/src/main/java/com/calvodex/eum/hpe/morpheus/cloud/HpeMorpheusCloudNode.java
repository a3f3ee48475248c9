/*
 * Root DC element of the cloud monitor's XML result, filled by the collector and marshalled
 * through JAXB. Setters only store values and every getter carries an XML annotation, so those
 * annotations define the output: scalar fields become DC attributes and the two lists become
 * repeated Cluster and HpeServer child elements. Fields the collector never sets keep Java
 * defaults, 0 for numbers and null for strings and ct, and JAXB leaves null attributes out.
 */
package com.calvodex.eum.hpe.morpheus.cloud;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Marshalling this class directly, as getXmlString does, needs this root element declaration.
 */
@XmlRootElement(name = "DC")
public class HpeMorpheusCloudNode {

	private String mid;
	private String locid;
	/**
	 * A boxed Long, unlike the other numbers, so an unset ct is omitted from the XML rather than
	 * written as 0.
	 */
	private Long ct;
	private String mt;
	private String hostName;
	private int port;
	/**
	 * 1 when the collector's zone call succeeded, 0 when it failed or returned an empty body.
	 */
	private int availability;
	private int script_availability;
	private long script_responsetime;
	/**
	 * Stays 0 on success; the collector sets 10001, 5401 or 10005 only on zone failures.
	 */
	private int error_code;
	private String script_message;
	private long responseTime;
	private String domainName;
	private String datacenterName;
	private String cloudStatus;
	/**
	 * The server counts stay 0 when the zone response has no stats.serverCounts object.
	 */
	private int totalServers;
	private int vms;
	private int hypervisors;
	private int containerHosts;
	private int bareMetalServers;
	private int unManagedServers;
	/**
	 * Derived by the collector as totalServers minus unManagedServers, not read from the API.
	 */
	private int managedServers;
	/**
	 * Start as empty lists so the getters never return null; a DC without cluster or server data
	 * simply has no child elements.
	 */
	private List<HpeClusterNode> clusterNodes = new ArrayList<HpeClusterNode>();
	private List<HpeServerNode> serverNodes = new ArrayList<HpeServerNode>();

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

	public void setTotalServers(int totalServers) {
		this.totalServers = totalServers;
	}

	public void setCloudStatus(String cloudStatus) {
		this.cloudStatus = cloudStatus;
	}

	public void setDatacenterName(String datacenterName) {
		this.datacenterName = datacenterName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setManagedServers(int managedServers) {
		this.managedServers = managedServers;
	}

	public void setUnManagedServers(int unManagedServers) {
		this.unManagedServers = unManagedServers;
	}

	public void setBareMetalServers(int bareMetalServers) {
		this.bareMetalServers = bareMetalServers;
	}

	public void setContainerHosts(int containerHosts) {
		this.containerHosts = containerHosts;
	}

	public void setHypervisors(int hypervisors) {
		this.hypervisors = hypervisors;
	}

	public void setVms(int vms) {
		this.vms = vms;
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
	 * No name is given, so JAXB derives the attribute name responseTime from the getter.
	 */
	@XmlAttribute
	public long getResponseTime() {
		return responseTime;
	}

	@XmlAttribute(name = "domainName")
	public String getDomainName() {
		return domainName;
	}

	@XmlAttribute(name = "datacenterName")
	public String getDatacenterName() {
		return datacenterName;
	}

	@XmlAttribute(name = "CloudStatus")
	public String getCloudStatus() {
		return cloudStatus;
	}

	@XmlAttribute(name = "TotalServers")
	public int getTotalServers() {
		return totalServers;
	}

	@XmlAttribute(name = "Vms")
	public int getVms() {
		return vms;
	}

	@XmlAttribute(name = "Hypervisors")
	public int getHypervisors() {
		return hypervisors;
	}

	@XmlAttribute(name = "ContainerHosts")
	public int getContainerHosts() {
		return containerHosts;
	}

	@XmlAttribute(name = "BareMetalServers")
	public int getBareMetalServers() {
		return bareMetalServers;
	}

	@XmlAttribute(name = "UnManagedServers")
	public int getUnManagedServers() {
		return unManagedServers;
	}

	@XmlAttribute(name = "ManagedServers")
	public int getManagedServers() {
		return managedServers;
	}


	/**
	 * Each entry becomes a Cluster element whose attributes come from HpeClusterNode's annotated
	 * getters.
	 */
	@XmlElement(name = "Cluster")
	public List<HpeClusterNode> getClusterNodes() {
		return clusterNodes;
	}

	/**
	 * Keeps the caller's list reference itself, so later changes to that list show up here.
	 */
	public void setClusterNodes(List<HpeClusterNode> clusters) {
		this.clusterNodes = clusters;
	}

	/**
	 * Each entry becomes an HpeServer element.
	 */
	@XmlElement(name = "HpeServer")
	public List<HpeServerNode> getServerNodes() {
		return serverNodes;
	}

	public void setServerNodes(List<HpeServerNode> serverNodes) {
		this.serverNodes = serverNodes;
	}

}
