package com.calvodex.eum.vservers.vmware.credential;

import java.util.Objects;

/**
 * Login details of one vCenter or ESX server. Two credentials with the same details are equal, so
 * that they share one connection pool.
 */
public class VMWareCredential {

	private final String hostname;
	private final int port;
	private final String username;
	private final String password;
	private final boolean isVCenterCredential;

	private VMWareCredential(String hostname, int port, String username, String password, boolean isVCenterCredential) {
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		this.isVCenterCredential = isVCenterCredential;
	}

	public static VMWareCredential getCredential(String hostname, int port, String username, String password, boolean isVCenterCredential) {
		return new VMWareCredential(hostname, port, username, password, isVCenterCredential);
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isVCenterCredential() {
		return isVCenterCredential;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof VMWareCredential)) {
			return false;
		}
		VMWareCredential other = (VMWareCredential) object;
		return port == other.port && isVCenterCredential == other.isVCenterCredential && Objects.equals(hostname, other.hostname)
				&& Objects.equals(username, other.username) && Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostname, port, username, password, isVCenterCredential);
	}

	// The password is left out, as this text is logged.
	@Override
	public String toString() {
		return "[host : " + hostname + ", port : " + port + ", user : " + username + ", vCenter : " + isVCenterCredential + "]";
	}
}
