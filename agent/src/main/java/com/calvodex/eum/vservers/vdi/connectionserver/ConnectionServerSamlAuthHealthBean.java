package com.calvodex.eum.vservers.vdi.connectionserver;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A SAML authenticator as the connection server sees it (SAMLAuthenticatorHealth).
 */
public class ConnectionServerSamlAuthHealthBean {

	private String label;
	private String metadataURL;
	private String status;
	private String errorMessage;
	private boolean thumbprintAccepted;

	@XmlAttribute(name = "label")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@XmlAttribute(name = "metadataURL")
	public String getMetadataURL() {
		return metadataURL;
	}

	public void setMetadataURL(String metadataURL) {
		this.metadataURL = metadataURL;
	}

	@XmlAttribute(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@XmlAttribute(name = "errorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@XmlAttribute(name = "thumbprintAccepted")
	public boolean isThumbprintAccepted() {
		return thumbprintAccepted;
	}

	public void setThumbprintAccepted(boolean thumbprintAccepted) {
		this.thumbprintAccepted = thumbprintAccepted;
	}
}
