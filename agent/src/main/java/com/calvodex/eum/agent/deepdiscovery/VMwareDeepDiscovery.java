package com.calvodex.eum.agent.deepdiscovery;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.vmware.vim25.ObjectContent;

import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walks the inventory of a vCenter or ESX server for the server's deep discovery request: for
 * each kind of managed object, the name and managed object id of every object.
 */
public class VMwareDeepDiscovery {

	private static final String[] INVENTORY_TYPES = { "Datacenter", "ClusterComputeResource", "HostSystem", "ResourcePool", "VirtualMachine", "Datastore", "StoragePod" };

	/**
	 * config holds HostName, Port, UserName and Password (or passwordBase64Encoded). The result
	 * holds one array per kind, e.g. "HostSystem":[{"name":"esx1","morId":"host-10"}], or
	 * errorCode when no connection could be had.
	 */
	public static JSONObject start(JSONObject config) throws Exception {
		String hostName = config.getString("HostName");
		String password = config.optString("Password");
		if (password.isEmpty() && config.has("passwordBase64Encoded")) {
			password = new String(Base64.decodeBase64(config.getString("passwordBase64Encoded")));
		}
		VMWareCredential credential = VMWareCredential.getCredential(hostName, Integer.parseInt(config.get("Port").toString()), config.getString("UserName"), password, true);

		JSONObject inventory = new JSONObject();
		inventory.put("HostName", hostName);
		VMwareConnectionInfo connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
		if (connectionInfo.isConnectionFailed()) {
			EUMLog.logDeepDiscovery("VMware deep discovery could not connect to " + hostName + " error code : " + connectionInfo.getErrorCode());
			inventory.put("errorCode", connectionInfo.getErrorCode());
			return inventory;
		}
		try {
			for (String type : INVENTORY_TYPES) {
				JSONArray objects = new JSONArray();
				try {
					List<ObjectContent> contents = connectionInfo.getConnection().findAllObjects(type, "name");
					if (contents != null) {
						for (ObjectContent content : contents) {
							JSONObject object = new JSONObject();
							object.put("name", content.getPropSet().isEmpty() ? "" : content.getPropSet().get(0).getVal());
							object.put("morId", content.getObj().getValue());
							objects.put(object);
						}
					}
				} catch (Exception e) {
					// One kind failing leaves its array empty; the others are still listed.
					EUMLog.logDeepDiscovery("VMware deep discovery of " + type + " on " + hostName + " failed : " + Util.getStackTrace(e));
				}
				inventory.put(type, objects);
			}
		} finally {
			VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
		}
		return inventory;
	}
}
