package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The connection server's certificate (CertificateHealth).
 */
public class CertificateHealth {

	private boolean valid;
	private String startTime;
	private String expirationTime;
	private String invalidReason;

	@XmlAttribute(name = "valid")
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@XmlAttribute(name = "startTime")
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	@XmlAttribute(name = "expirationTime")
	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	@XmlAttribute(name = "invalidReason")
	public String getInvalidReason() {
		return invalidReason;
	}

	public void setInvalidReason(String invalidReason) {
		this.invalidReason = invalidReason;
	}
}
