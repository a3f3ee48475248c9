/*
 * Builds a deployment record from a parsed XML document. The constructor reads the root's text
 * elements and Base64-decodes the label and the service configuration. From the decoded
 * configuration it extracts, for each role, the key/value pairs of the diagnostics connection
 * string. It then turns each RoleInstance element into a Properties object and parses
 * UpgradeDomainCount as a long. All parsing happens in the constructor. The accessors only expose
 * fields, and getProperties bundles most of them into one Properties for callers.
 */
package com.calvodex.eum.windowsazure.client.management.internal;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;
import com.calvodex.eum.windowsazure.utils.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.Element;

public class Deployment {

	private String name;
	private String privateId;
	private String deploymentSlot;
	private String status;
	private String label;
	private String url;
	private String configuration;
	private long upgradeDomainCount;
	/**
	 * Maps role name to the pairs parsed from that role's diagnostics connection string. It stays
	 * null when the document has no Configuration element.
	 */
	private HashMap<String, HashMap<String, String>> diagnosticAccountNameBasedOnRoles;

	/**
	 * Holds one Properties per RoleInstance element, in document order.
	 */
	private List<Properties> roleInstanceList = new ArrayList<Properties>();

	public Deployment() {

	}

	/**
	 * Label, RoleInstanceList and UpgradeDomainCount must be present. A missing Label or
	 * RoleInstanceList throws NullPointerException, and a missing or non-numeric count makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public Deployment(Document doc) {

		Element rootNode = doc.getRootElement();
		this.name = rootNode.elementText("Name");
		this.deploymentSlot = rootNode.elementText("DeploymentSlot");
		this.privateId = rootNode.elementText("PrivateID");
		this.status = rootNode.elementText("Status");

		String labelStr = rootNode.elementText("Label");
		// The encode step here and the new String on the decoded bytes both use the platform
		// default charset.
		byte[] labelInByte = labelStr.getBytes();
		this.label = new String(Base64.decodeBase64(labelInByte));
		this.url = rootNode.elementText("Url");
		this.configuration = rootNode.elementText("Configuration");
		if(this.configuration != null) {
			byte[] configByte = this.configuration.getBytes();
			this.configuration = new String(Base64.decodeBase64(configByte));
			// The map is created only on this branch, so a deployment without Configuration leaves
			// it null rather than empty.
			this.diagnosticAccountNameBasedOnRoles = new HashMap<String, HashMap<String, String>>();
			try {
				// If parseXml throws, the stack trace is printed, the map stays empty and
				// construction goes on with the instance list.
				Document configDoc = XmlUtil.parseXml(this.configuration);
				Element rootNode1 = configDoc.getRootElement();
				List<Element> roleNodes = rootNode1.elements("Role");
				for(Element roleNode : roleNodes) {
					String roleName = roleNode.attributeValue("name");
					Element settingsNode = roleNode.element("ConfigurationSettings");
					// Roles without ConfigurationSettings get no entry in the map.
					if(settingsNode == null) {
						continue;
					}
					List<Element> settingsList = settingsNode.elements("Setting");
					for(Element setting : settingsList) {
						// Each Setting must carry a name attribute, or the equals call throws
						// NullPointerException.
						if(setting.attributeValue("name").equals("Microsoft.WindowsAzure.Plugins.Diagnostics.ConnectionString")) {
							String value = setting.attributeValue("value");
							// the connection string carries the account key, so only the role is logged
							EUMLog.log("DEBUG","Microsoft.WindowsAzure.Plugins.Diagnostics.ConnectionString found for role :"+roleName);
							HashMap<String, String> map = new HashMap<String, String>();
							// The string is split only when it contains both AccountName and
							// AccountKey; otherwise the role is stored with an empty map. Example:
							// "AccountName=a;AccountKey=k" becomes {AccountName=a, AccountKey=k}.
							if (!value.equals("") && (value.indexOf("AccountName") != -1) && (value.indexOf("AccountKey") != -1)) {
								String arr[] = value.split(";");
								for (String e : arr) {
									// Each segment is split at its first '=', so padding in a
									// value survives: "AccountKey=ab==" gives key AccountKey and
									// value "ab==". A segment without '=' makes substring(0, -1)
									// throw. A trailing ';' is harmless because split drops
									// trailing empty strings.
									int keyIndex = e.indexOf("=");
									String key = e.substring(0, keyIndex);
									String valueForKey = e.substring((keyIndex+1), e.length());
									map.put(key, valueForKey);
								}
							}
							// A later matching Setting or a repeated role name overwrites the
							// earlier map for that role.
							diagnosticAccountNameBasedOnRoles.put(roleName, map);
						}
					}
				}
			} catch (AMAzureStorageXMLParserException e) {
				e.printStackTrace();
			}

		}
		List<Element> instanceNodes = rootNode.element("RoleInstanceList").elements("RoleInstance");
		for(Element node : instanceNodes) {
			String roleName = node.elementText("RoleName");
			String instanceName = node.elementText("InstanceName");
			String instanceStatus = node.elementText("InstanceStatus");
			String instanceUpgradeDomain = node.elementText("InstanceUpgradeDomain");
			String instanceFaultDomain = node.elementText("InstanceFaultDomain");
			String instanceSize = node.elementText("InstanceSize");
			String instanceStateDetails = node.elementText("InstanceStateDetails");
			String instanceErrorCode = node.elementText("InstanceErrorCode");
			Properties props = new Properties();
			// RoleName, InstanceName and InstanceStatus are set without a null check, and
			// Properties rejects null values, so each must be present. The other five fields
			// default to empty strings.
			props.setProperty("RoleName",roleName);
			props.setProperty("InstanceName", instanceName);
			props.setProperty("InstanceStatus", instanceStatus);
			props.setProperty("InstanceUpgradeDomain", (instanceUpgradeDomain!=null)?instanceUpgradeDomain:"");
			props.setProperty("InstanceFaultDomain", (instanceFaultDomain!=null)?instanceFaultDomain:"");
			props.setProperty("InstanceSize", (instanceSize!=null)?instanceSize:"");
			props.setProperty("InstanceStateDetails", (instanceStateDetails!=null)?instanceStateDetails:"");
			props.setProperty("InstanceErrorCode", (instanceErrorCode!=null)?instanceErrorCode:"");
			this.roleInstanceList.add(props);
		}

		String upgradeDomainCountStr = rootNode.elementText("UpgradeDomainCount");
		this.upgradeDomainCount = Long.parseLong(upgradeDomainCountStr);

	}

	/**
	 * Returns the live map itself, or null when no Configuration was present.
	 */
	public HashMap<String, HashMap<String, String>> getRolesDiagnosticConfiguration() {
		return this.diagnosticAccountNameBasedOnRoles;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrivateId() {
		return privateId;
	}

	public void setPrivateId(String privateId) {
		this.privateId = privateId;
	}

	public String getDeploymentSlot() {
		return deploymentSlot;
	}

	public void setDeploymentSlot(String deploymentSlot) {
		this.deploymentSlot = deploymentSlot;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public long getUpgradeDomainCount() {
		return upgradeDomainCount;
	}

	public void setUpgradeDomainCount(long upgradeDomainCount) {
		this.upgradeDomainCount = upgradeDomainCount;
	}

	public List<Properties> getRoleInstanceList() {
		return roleInstanceList;
	}

	public void setRoleInstanceList(List<Properties> roleInstanceList) {
		this.roleInstanceList = roleInstanceList;
	}
	/**
	 * Builds a new Properties on each call. The string fields go through setProperty and so must
	 * be non-null. The diagnostic map and instance list are stored by reference as non-string
	 * values, which getProperty returns as null. Configuration and upgradeDomainCount are not
	 * included.
	 */
	public Properties getProperties() {
		Properties prop = new Properties();
		prop.setProperty("Name", name);
		prop.setProperty("DeploymentSlot", deploymentSlot);
		prop.setProperty("PrivateID", privateId);
		prop.setProperty("Status", status);
		prop.setProperty("Label", label);
		prop.setProperty("Url", url);
		prop.put("RoleConfigurationsForDiagnostics", this.diagnosticAccountNameBasedOnRoles);
		prop.put("RoleInstanceList", roleInstanceList);
		return prop;
	}

}
