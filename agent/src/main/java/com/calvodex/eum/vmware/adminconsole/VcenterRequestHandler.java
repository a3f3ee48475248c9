/*
 * Answers admin-console requests against a vCenter. handleRequest dispatches on the inherited
 * action string to either return connectionStatus or list cluster and ESXi host names across all
 * datacenters. Each list method walks the inventory through connectionInfo and returns a JSON
 * array under a single key. The connection is surrendered to VMwareConnectionHolder in a finally
 * block after every request.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ObjectContent;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VcenterRequestHandler extends AbstractDebugConsoleRequestHandler {


	public VcenterRequestHandler(String action, String mtype, Hashtable<String, Object> config, DatastoreDCConfig configInstance) {
		super(action, mtype, config, configInstance);
	}

	/**
	 * Same dispatch pattern as the ESXi handler: list actions run only when credentials are not
	 * marked "Invalid", and unknown actions return null.
	 */
	public JSONObject handleRequest() throws Exception {
		try {
			switch (action) {
			case "Ping":
				return executePing();
			case "ValidateCredentials":
				return connectionStatus;
			case "ESXList":
				if (connectionStatus == null || !connectionStatus.getString("Credential").equals("Invalid"))
					return vcenterEsxList();
				else
					return connectionStatus;
			case "ClusterList":
				if (connectionStatus == null || !connectionStatus.getString("Credential").equals("Invalid"))
					return vcenterClusterList();
				else
					return connectionStatus;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
		}
		return null;
	}

	private JSONObject vcenterClusterList() throws Exception {
		JSONArray clusters = new JSONArray();
		// One search per datacenter collects every ClusterComputeResource beneath it. The names
		// are appended in datacenter order.
		List<ObjectContent> dcs = connectionInfo.getConnection().findAllObjects("Datacenter", "name");
		if (dcs != null) {
			for (int i = 0; i < dcs.size(); i++) {
				List<ObjectContent> clsinDc = connectionInfo.getConnection().findAllObjects("ClusterComputeResource", connectionInfo.getConnection().getServiceContent(), dcs.get(i).getObj(), "name");
				if (clsinDc != null) {
					for (int j = 0; j < clsinDc.size(); j++)
						clusters.put(ObjectUtils.getPropertyObject(clsinDc.get(j), "name").toString());
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("Clusters", clusters);
		return result;
	}

	private JSONObject vcenterEsxList() throws Exception {
		JSONArray esxs = new JSONArray();
		List<ObjectContent> dcs = connectionInfo.getConnection().findAllObjects("Datacenter", "name");
		if (dcs != null) {
			for (int i = 0; i < dcs.size(); i++) {
				// Hosts are first gathered per compute resource. A host entry is skipped when its
				// summary or summary config is missing.
				List<ObjectContent> cls = connectionInfo.getConnection().findAllObjects("ComputeResource", connectionInfo.getConnection().getServiceContent(), dcs.get(i).getObj(), "name");
				if (cls != null) {
					for (int j = 0; j < cls.size(); j++) {
						List<ObjectContent> hosts = connectionInfo.getConnection().findAllObjects("HostSystem", connectionInfo.getConnection().getServiceContent(), cls.get(j).getObj(), "name", "summary");
						if (hosts != null) {
							for (int k = 0; k < hosts.size(); k++) {
								HostListSummary summary = (HostListSummary) ObjectUtils.getPropertyObject(hosts.get(k), "summary");
								// A host with no summary or config is skipped.
								if (summary != null && summary.getConfig() != null)
									esxs.put(summary.getConfig().getName());
							}
						}
					}
					// A second host search starts at the datacenter itself and appends to the same
					// array. It runs only when the compute-resource search returned a non-null
					// list, and no de-duplication is done between the two searches.
					List<ObjectContent> hosts = connectionInfo.getConnection().findAllObjects("HostSystem", connectionInfo.getConnection().getServiceContent(), dcs.get(i).getObj(), "name", "summary");
					if (hosts != null) {
						for (int j = 0; j < hosts.size(); j++) {
							HostListSummary summary = (HostListSummary) ObjectUtils.getPropertyObject(hosts.get(j), "summary");
							// A host with no summary or config is skipped.
							if (summary != null && summary.getConfig() != null)
								esxs.put(summary.getConfig().getName());
						}
					}
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("EsxHosts", esxs);
		return result;
	}
}
