/*
 * Parses a monitor's Hashtable into read-only ESX connection settings: the host name and
 * Base64-encoded JSON credentials are required, while vCenter host, monitor and location ids,
 * collection time and uptime flag keep empty, zero or false defaults when absent. The
 * package-private constructor limits creation to classes in this package.
 */
package com.calvodex.eum.vmware.hardware.datacollection;

import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ESXHardwareDCConfiguration {
	
	private String hostname = "";
	private String vcenterIp = "";
	private String hostIp = "";
	private String hostPort = "";
	private String userName = "";
	private String password = "";
	private String monitorId = "";
	private String locationId = "";
	private long collectionTime = 0L;
	private boolean isUptime  = false;

	ESXHardwareDCConfiguration(Hashtable config) throws JSONException {
		// A missing "name" key makes get return null, so toString throws a NullPointerException.
		hostname = config.get("name").toString();

		// credentials arrive as a Base64-encoded JSON object
		JSONObject esxcredentials = new JSONObject(new String(Base64.decodeBase64((String)config.get("credentials"))));
		// getString throws JSONException when any of these four keys is absent; vcenterHostName is
		// checked with has first, so it stays optional.
		hostIp = esxcredentials.getString("HostName");
		hostPort = esxcredentials.getString("Port");
		userName = esxcredentials.getString("UserName");
		password = esxcredentials.getString("Password");
		if(esxcredentials.has("vcenterHostName")) {
			vcenterIp = esxcredentials.getString("vcenterHostName");
		}
		
		if(config.containsKey("mid"))
			monitorId = config.get("mid").toString();
			
		if(config.containsKey("locid"))
			locationId = config.get("locid").toString();

		// ct must be stored as a String of digits; another type or non-numeric text makes the cast
		// or parseLong throw.
		if(config.containsKey("ct"))
			collectionTime = Long.parseLong((String)config.get("ct"));

		if (config.containsKey("uptime_monitor"))
			isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());
	}

	public String getHostName() {
		return hostname;
	}
	
	public String getVcenterIp(){
		return vcenterIp;
	}
	
	public String getHostIp() {
		return hostIp;
	}

	public String getHostPort() {
		return hostPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
	
	public String getMonitorId() {
		return monitorId;
	}
	
	public String getLocationId() {
		return locationId;
	}
	
	public long getCollectionTime() {
		return collectionTime;
	}

	public boolean isUptime() {
		return isUptime;
	}
}
