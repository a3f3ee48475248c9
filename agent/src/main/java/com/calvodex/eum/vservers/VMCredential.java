package com.calvodex.eum.vservers;

/**
 * Login details of a virtualization server, as handed to discovery, tags and task and event
 * collection. The port is kept as text.
 */
public class VMCredential {

	private final String hostName;
	private final String port;
	private final String userName;
	private final String password;
	private final String vCenterHostName;

	public VMCredential(String hostName, String port, String userName, String password, String vCenterHostName) {
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.vCenterHostName = vCenterHostName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getvCenterHostName() {
		return vCenterHostName;
	}

	/**
	 * True when the server is reached through a vCenter, i.e. a vCenter host name is given.
	 */
	public boolean isVCenterCredential() {
		return vCenterHostName != null && !vCenterHostName.isEmpty();
	}
}
