package com.calvodex.eum.windowsazure.client.management.internal;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * One hosted (cloud) service: the entries of a hosted-service list, or the response of a hosted
 * service properties request.
 */
public class HostedService {

	private String serviceName;
	private String url;
	private String label;
	private String description;
	private String location;
	private String affinityGroup;

	public HostedService() {

	}

	/**
	 * Reads Url, ServiceName and the HostedServiceProperties block. With embedDetail the response
	 * also lists the deployments, which are read separately through the deployment requests.
	 */
	public HostedService(Document doc, boolean embedDetail) {

		Element rootNode = doc.getRootElement();
		this.url = rootNode.elementText("Url");
		this.serviceName = rootNode.elementText("ServiceName");
		Element propNode = rootNode.element("HostedServiceProperties");
		if(propNode != null) {
			this.description = propNode.elementText("Description");
			this.location = propNode.elementText("Location");
			this.affinityGroup = propNode.elementText("AffinityGroup");
			// Label arrives Base64 encoded, as in Deployment.
			String labelStr = propNode.elementText("Label");
			if(labelStr != null) {
				this.label = new String(Base64.decodeBase64(labelStr.getBytes()));
			}
		}
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	public String getAffinityGroup() {
		return affinityGroup;
	}
}
