/*
 * Holds the connection settings for a Siebel server and turns them into the connect string that
 * the data collector passes to login. Both constructors read the same keys and keep the default
 * protocol, encryption, compression and object manager unless overridden. Each then builds the
 * connect string once. The setters do not rebuild it, so formConnectString must be called again
 * after any part changes.
 */
package com.calvodex.eum.siebel.datacollection;

import java.util.Hashtable;
import java.util.Properties;

public class SiebelObject {
	private String protocol = "HTTP";
	private String encryption = "None";
	private String compression = "None";
	private String host;
	/**
	 * Default port, always replaced by the ServiceBrokerPort value in both constructors.
	 */
	private int port = 2321;
	private String enterpriseName;
	private String objectManager = "SCCObjMgr_enu";
	private String user;
	private String password;
	private String connectString;

	/**
	 * Integer.parseInt throws NumberFormatException when ServiceBrokerPort is absent or not a
	 * number; the default object manager is kept when ObjectManager is absent.
	 */
	public SiebelObject(Properties sblProperties) {
		host = sblProperties.getProperty("HostName");
		enterpriseName = sblProperties.getProperty("EnterpriseServer");
		port = Integer.parseInt(sblProperties.getProperty("ServiceBrokerPort"));
		user = sblProperties.getProperty("UserName");
		password = sblProperties.getProperty("Password");
		if(sblProperties.getProperty("ObjectManager") != null)
			objectManager = sblProperties.getProperty("ObjectManager");
		formConnectString();
	}

	/**
	 * Reads the same keys as the Properties constructor from a raw Hashtable, casting each value
	 * to String, so a non-String value throws ClassCastException.
	 */
	public SiebelObject(Hashtable sblProperties) {
		host = ((String) sblProperties.get("HostName"));
		enterpriseName = ((String) sblProperties.get("EnterpriseServer"));
		port = Integer.parseInt((String) sblProperties.get("ServiceBrokerPort"));
		user = ((String) sblProperties.get("UserName"));
		password = ((String) sblProperties.get("Password"));
		if(sblProperties.get("ObjectManager") != null)
			objectManager = ((String) sblProperties.get("ObjectManager"));
		formConnectString();
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	public String getCompression() {
		return compression;
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}

	public String getObjectManager() {
		return objectManager;
	}

	public void setObjectManager(String objectManager) {
		this.objectManager = objectManager;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConnectString() {
		return connectString;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}

	public void formConnectString() {
		StringBuffer connectStingBuffer = new StringBuffer();
		connectStingBuffer.append("siebel");
		connectStingBuffer.append(".");
		connectStingBuffer.append(protocol);
		connectStingBuffer.append(".");
		connectStingBuffer.append(encryption);
		connectStingBuffer.append(".");
		connectStingBuffer.append(compression);
		connectStingBuffer.append("://");
		connectStingBuffer.append(host);
		connectStingBuffer.append(":");
		connectStingBuffer.append(port);
		connectStingBuffer.append("/");
		connectStingBuffer.append(enterpriseName);
		connectStingBuffer.append("/");
		connectStingBuffer.append(objectManager);

		setConnectString(connectStingBuffer.toString());
	}
}
