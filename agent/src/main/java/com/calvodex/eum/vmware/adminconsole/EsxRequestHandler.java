/*
 * Answers admin-console requests about one ESXi host: handleRequest picks a method by the action
 * string, and each method builds a JSONObject from data read over the inherited connectionInfo.
 * Host lookups use the inherited hostname and isVcenterCreds. The connection is handed back to
 * VMwareConnectionHolder after every request, whether it returns or throws. The search and status
 * methods report a Constants error code, and catch their own failures as a connection error. The
 * VM and datastore list methods let exceptions propagate to the caller.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.util.Constants;
import com.google.common.collect.Lists;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EsxRequestHandler extends AbstractDebugConsoleRequestHandler {

	private static final String SEARCH_ESX = "SearchForESXi";
	private static final String CHECK_HOST_STATUS = "CheckHostStatus";
	
	public EsxRequestHandler(String action, String mtype, Hashtable<String, Object> config, DatastoreDCConfig configInstance) {
		super(action, mtype, config, configInstance);
	}

	/**
	 * Dispatches on the action string and returns the matching JSON result. Any action not listed
	 * falls through the switch and the method returns null. The VMList and DSList actions run only
	 * when connectionStatus is null or its Credential value is not "Invalid". Otherwise they
	 * return connectionStatus itself.
	 */
	public JSONObject handleRequest() throws Exception {
		try {
			switch (action) {
			case "Ping":
				return executePing();
			case "ValidateCredentials":
				return connectionStatus;
			case SEARCH_ESX:
				return searchForESXiInVcenter();
			case CHECK_HOST_STATUS:
				return checkHostStatus();
			case "VMList":
				// org.json's getString throws when the key is absent, so a non-null
				// connectionStatus must carry a "Credential" entry or this check itself throws.
				if (connectionStatus == null || !connectionStatus.getString("Credential").equals("Invalid"))
					return esxVmList();
				else
					return connectionStatus;
			case "DSList":
				if (connectionStatus == null || !connectionStatus.getString("Credential").equals("Invalid"))
					return esxDsList();
				else
					return connectionStatus;

			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs after every return and after the rethrow, so the connection is surrendered
			// exactly once per handleRequest call, including when an unknown action yields null.
			VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
		}
		return null;
	}
	
	/**
	 * Search for ESXi host in vCenter
	 * Returns result in JSON format with found, foundHostname, error_code, and error_detail
	 */
	private JSONObject searchForESXiInVcenter() throws Exception {
		JSONObject result = new JSONObject();
		result.put("action", SEARCH_ESX);
		result.put("hostname", hostname != null ? hostname : "");
		
		// If not vCenter credentials, just return found=true
		if (!isVcenterCreds) {
			result.put("found", true);
			result.put("error_code", Constants.DEBUG_HOST_FOUND);
			return result;
		}
		
		// If credential is invalid, return error
		if (connectionStatus != null && connectionStatus.getString("Credential").equals("Invalid")) {
			result.put("found", false);
			result.put("error_code", Constants.DEBUG_INVALID_VCENTER_CREDS);
			return result;
		}
		
		try {
			boolean found = false;
			String foundHostname = null;
			// Walks the inventory top-down: each datacenter, then each compute resource inside it,
			// then each host inside that. Only the "name" and "summary" properties are requested
			// for hosts.
			List<ObjectContent> dcs = connectionInfo.getConnection().findAllObjects("Datacenter", "name");
			if (dcs != null) {
				// The !found guard on both outer loops stops the walk once a match is seen. The
				// break below leaves only the innermost host loop.
				for (int i = 0; i < dcs.size() && !found; i++) {
					List<ObjectContent> computeResources = connectionInfo.getConnection().findAllObjects("ComputeResource", connectionInfo.getConnection().getServiceContent(), dcs.get(i).getObj(), "name");
					if (computeResources != null) {
						for (int j = 0; j < computeResources.size() && !found; j++) {
							List<ObjectContent> hosts = connectionInfo.getConnection().findAllObjects("HostSystem", connectionInfo.getConnection().getServiceContent(), computeResources.get(j).getObj(), "name", "summary");
							if (hosts != null) {
								for (ObjectContent host : hosts) {
									HostListSummary summary = (HostListSummary) ObjectUtils.getPropertyObject(host, "summary");
									// A host with no summary or config is skipped.
									if (summary == null || summary.getConfig() == null)
										continue;
									String hostConfigName = summary.getConfig().getName();
									// Exact match or partial (case-insensitive) match on the configured host name
									if (hostConfigName != null && (hostConfigName.equalsIgnoreCase(hostname)
											|| hostConfigName.toLowerCase().contains(hostname.toLowerCase()))) {
										// The first match in enumeration order wins. For example,
										// a configured hostname "esx01" matches a host named
										// "ESX01.lab.local" through the contains test, and that
										// full name is returned as foundHostname.
										found = true;
										foundHostname = hostConfigName;
										break;
									}
								}
							}
						}
					}
				}
			}
			
			// When nothing matched, including when there are no datacenters, found is false and no
			// foundHostname key is written.
			result.put("found", found);
			// Set appropriate error code
			if (found) {
				result.put("error_code", Constants.DEBUG_HOST_FOUND);
				result.put("foundHostname", foundHostname);
			} else {
				result.put("error_code", Constants.DEBUG_HOST_NOT_FOUND);
			}
			
		} catch (Exception e) {
			// Any failure during the walk is reported in the result instead of being thrown. The
			// exception message goes into error_detail.
			result.put("found", false);
			result.put("error_code", Constants.DEBUG_CONNECTION_ERROR);
			result.put("error_detail", e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Check health status of ESXi host
	 * Returns result in JSON format with healthy, error_code, and error_detail
	 */
	private JSONObject checkHostStatus() throws Exception {
		JSONObject result = new JSONObject();
		result.put("action", CHECK_HOST_STATUS);
		result.put("hostname", hostname != null ? hostname : "");
		
		// If credential is invalid, return error
		if (connectionStatus != null && connectionStatus.getString("Credential").equals("Invalid")) {
			result.put("healthy", false);
			result.put("error_code", Constants.DEBUG_CREDENTIALS_INVALID);
			return result;
		}
		
		try {
			// Fetches only the runtime and name properties. A null result means no HostSystem
			// matched the hostname.
			ObjectContent hostObject = connectionInfo.getConnection().findObject("HostSystem", hostname, !isVcenterCreds, new String[] { "runtime", "name" });
			if (hostObject == null) {
				result.put("healthy", false);
				result.put("error_code", Constants.DEBUG_HOST_NOT_FOUND);
				return result;
			}
			
			HostRuntimeInfo runtimeInfo = (HostRuntimeInfo) ObjectUtils.getPropertyObject(hostObject, "runtime");
			if (runtimeInfo == null) {
				result.put("healthy", false);
				result.put("error_code", Constants.DEBUG_CONNECTION_ERROR);
				return result;
			}
			
			String connectionState = "";
			boolean isConnected = false;
			// A missing connection or power state leaves its string empty and its flag false, so
			// the host is then reported as not healthy.
			if (runtimeInfo.getConnectionState() != null) {
				connectionState = runtimeInfo.getConnectionState().toString();
				isConnected = runtimeInfo.getConnectionState() == HostSystemConnectionState.CONNECTED;
			}
			
			String powerState = "";
			boolean isPoweredOn = false;
			if (runtimeInfo.getPowerState() != null) {
				powerState = runtimeInfo.getPowerState().toString();
				isPoweredOn = runtimeInfo.getPowerState() == HostSystemPowerState.POWERED_ON;
			}
			
			boolean inMaintenanceMode = runtimeInfo.isInMaintenanceMode();
			
			result.put("connectionState", connectionState);
			result.put("powerState", powerState);
			result.put("inMaintenanceMode", inMaintenanceMode);
			
			// Host is healthy if connected, powered on, and not in maintenance mode
			boolean isHealthy = isConnected && isPoweredOn && !inMaintenanceMode;
			result.put("healthy", isHealthy);
			
			// Set appropriate error code
			if (isHealthy) {
				result.put("error_code", Constants.DEBUG_HOST_HEALTHY);
			} else if (!isConnected) {
				result.put("error_code", Constants.DEBUG_HOST_DISCONNECTED);
			} else if (!isPoweredOn) {
				result.put("error_code", Constants.DEBUG_HOST_POWERED_OFF);
			} else if (inMaintenanceMode) {
				result.put("error_code", Constants.DEBUG_HOST_MAINTENANCE);
			}
			
		} catch (Exception e) {
			result.put("healthy", false);
			result.put("error_code", Constants.DEBUG_CONNECTION_ERROR);
			result.put("error_detail", e.getMessage());
		}
		
		return result;
	}
	
	private JSONObject esxVmList() throws Exception {
		JSONArray virtualmachines = new JSONArray();
		ObjectContent esxMetricsFetched = connectionInfo.getConnection().findObject("HostSystem", hostname, !isVcenterCreds, new String[] { "vm" });
		ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(esxMetricsFetched, "vm");
		if (associatedVMMOReferences != null) {
			List<ManagedObjectReference> overAllVMMangedObjects = associatedVMMOReferences.getManagedObjectReference();
			if (overAllVMMangedObjects != null) {
				// Asks for VM names in batches of at most 50 references per fetchMetrics call. For
				// example, 120 VMs give three calls of 50, 50 and 20, and the names are appended
				// in that order.
				List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);
				for (List<ManagedObjectReference> vms : subLists) {
					List<ObjectContent> vmsList = connectionInfo.getConnection().fetchMetrics(vms, "name");
					for (int i = 0; i < vmsList.size(); i++)
						virtualmachines.put(ObjectUtils.getPropertyObject(vmsList.get(i), "name").toString());
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("VirtualMachines", virtualmachines);
		return result;
	}
	
	private JSONObject esxDsList() throws Exception {
		JSONArray dataStores = new JSONArray();
		ObjectContent esxMetricsFetched = connectionInfo.getConnection().findObject("HostSystem", hostname, !isVcenterCreds, new String[] { "datastore" });
		ArrayOfManagedObjectReference associatedDatastoreMOReferences = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(esxMetricsFetched, "datastore");
		if (associatedDatastoreMOReferences != null) {
			// All datastore references go to fetchMetrics in one call, with no batching. Each
			// datastore's "summary.name" is turned into a string.
			List<ObjectContent> datastores = connectionInfo.getConnection().fetchMetrics(associatedDatastoreMOReferences.getManagedObjectReference(), "summary.name");
			if (datastores != null) {
				for (ObjectContent ds : datastores)
					dataStores.put(ObjectUtils.getPropertyObject(ds, "summary.name").toString());
			}
		}
		JSONObject result = new JSONObject();
		result.put("Datastores", dataStores);
		return result;
	}
}
