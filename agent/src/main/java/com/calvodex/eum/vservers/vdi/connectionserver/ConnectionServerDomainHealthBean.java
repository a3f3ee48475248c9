package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A domain as the connection server sees it (DomainConnectionHealth).
 */
public class ConnectionServerDomainHealthBean {

	private String dnsName;
	private String netBiosName;
	private boolean nt4Domain;
	private String status;
	private String trustRelationship;
	private String contactable;

	@XmlAttribute(name = "dnsName")
	public String getDnsName() {
		return dnsName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	@XmlAttribute(name = "netBiosName")
	public String getNetBiosName() {
		return netBiosName;
	}

	public void setNetBiosName(String netBiosName) {
		this.netBiosName = netBiosName;
	}

	@XmlAttribute(name = "nt4Domain")
	public boolean isNt4Domain() {
		return nt4Domain;
	}

	public void setNt4Domain(boolean nt4Domain) {
		this.nt4Domain = nt4Domain;
	}

	@XmlAttribute(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@XmlAttribute(name = "trustRelationship")
	public String getTrustRelationship() {
		return trustRelationship;
	}

	public void setTrustRelationship(String trustRelationship) {
		this.trustRelationship = trustRelationship;
	}

	@XmlAttribute(name = "contactable")
	public String getContactable() {
		return contactable;
	}

	public void setContactable(String contactable) {
		this.contactable = contactable;
	}
}
