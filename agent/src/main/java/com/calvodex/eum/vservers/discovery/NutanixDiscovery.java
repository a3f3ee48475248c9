/*
 * Gathers the Nutanix VMs, hosts and storage containers reachable through one credential into a
 * DiscoveredResources. For a vCenter credential, doDiscovery uses the v4 endpoints filtered by
 * cluster, with the vCenter host name field supplying the cluster id; otherwise it uses the older
 * entity endpoints. Every fetch goes through getApiResponse, which invokes the reflected utility
 * method, and skips entities that lack required fields. VMs must be fetched before hosts because
 * host fetching attaches VMs from nutanixVMs. The lists are never cleared, so each instance serves
 * one discovery.
 */
package com.calvodex.eum.vservers.discovery;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.VMCredential;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NutanixDiscovery {

	/**
	 * The three lists are filled by the fetch methods and attached to this object only at the end
	 * of doDiscovery.
	 */
	private DiscoveredResources discoveredResource = new DiscoveredResources();
	private List<NutanixVMBean> nutanixVMs = new LinkedList<NutanixVMBean>();
	private List<NutanixHostBean> nutanixHosts = new LinkedList<NutanixHostBean>();
	private List<NutanixStorageContainerBean> nutanixStorageContainers = new LinkedList<NutanixStorageContainerBean>();
	
	public DiscoveredResources getDiscoveredResources() {
		return discoveredResource;
	}
	
	public void doDiscovery(DiscoveryConfiguration config) {
		
		discoveredResource.setDiscoveryConfig(config);
		discoveredResource.setPollerId(ServerAgentConstants.getAgentUniqueID());
		discoveredResource.setPollerVersion(ServerAgentConstants.getAgentVersion());
		
		// Fetch order matters: both host methods scan nutanixVMs, which must already be populated.
		if (config.getCredential().isVCenterCredential()) {
			fetchNutanixVMsFromV4(config.getCredential());
			fetchNutanixHostsFromV4(config.getCredential());
			fetchNutanixStorageContainersFromV4(config.getCredential());
		}
		else {
			fetchNutanixVMs(config.getCredential());
			fetchNutanixHosts(config.getCredential());
			fetchNutanixStorageContainers(config.getCredential());
		}
		
		
		// Each fetch swallows its own exceptions, so these lists can be partial or empty.
		discoveredResource.setNutanixHosts(nutanixHosts);
		discoveredResource.setNutanixVMs(nutanixVMs);
		discoveredResource.setNutanixStorageContainers(nutanixStorageContainers);
	}
	
	private void fetchNutanixVMs(VMCredential credential) {
		JSONObject json = getApiResponse(credential.getHostName(), credential.getPort(), credential.getUserName(), credential.getPassword(), 
				DiscoveryUtil.nutanixUtilGetVmsApi);
		
		// A null response means the reflective call failed or returned nothing; no VMs are added.
		if(json==null)
			return;
		
		try {
			JSONArray entities = json.has("entities") ? json.getJSONArray("entities") : null;
			if(entities ==null) return;
			for(int i=0;i<entities.length();i++) {
				NutanixVMBean vm = new NutanixVMBean();
				JSONObject obj = entities.getJSONObject(i);
				// A VM is kept only if vmName is present and non-null, uuid is present, and
				// hostName is present and non-null.
				if(!obj.has("vmName") ||  obj.get("vmName") == JSONObject.NULL) continue;
				vm.setVmName(obj.getString("vmName"));
				if(!obj.has("uuid")) continue;
				vm.setUuid(obj.getString("uuid"));
				if(obj.has("hostName") && obj.get("hostName") != JSONObject.NULL) {
					// toString accepts any JSON type for the host name, unlike the getString calls
					// above.
					vm.setNutanixHostName(obj.get("hostName").toString());
				}
				else {
					EUMLog.log("debug","NutanixDiscovery: fetchNutanixVMs: VM="+vm.getVmName()+" will not be discovered as its hostName is null.");
					continue;
				}
				// An exception on any entity, such as a non-string uuid, jumps to the outer catch
				// and stops the loop, though VMs already added stay in the list.
				if(obj.has("containerUuids") && obj.get("containerUuids") != JSONObject.NULL){
					JSONArray uuids = obj.getJSONArray("containerUuids");
					List<String> strUuids = new LinkedList<String>();
					for(int j=0;j<uuids.length();j++){
						strUuids.add(uuids.getString(j));
					}
					vm.setContainerUuids(strUuids);
				}
				
				// On this path clusterHost holds the credential's host name; the v4 path stores
				// the cluster id instead.
				vm.setClusterHost(credential.getHostName());
				nutanixVMs.add(vm);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fetchNutanixHosts(VMCredential credential) {
		JSONObject json = getApiResponse(credential.getHostName(), credential.getPort(), credential.getUserName(), credential.getPassword(), 
				DiscoveryUtil.nutanixUtilGetHostsApi);
		
		if(json==null)
			return;

		try {
			JSONArray entities = json.has("entities") ? json.getJSONArray("entities") : null;
			if(entities ==null) return;
			for(int i=0;i<entities.length();i++) {
				NutanixHostBean host = new NutanixHostBean();
				JSONObject obj = entities.getJSONObject(i);
				// Hosts need name, hypervisor_address and uuid; a host missing any of them is
				// skipped.
				if(!obj.has("name")) continue;
				host.setHostName(obj.getString("name"));
				if(!obj.has("hypervisor_address")) continue;
				host.setIpAddress(obj.getString("hypervisor_address"));
				if(!obj.has("uuid")) continue;
				host.setUuid(obj.getString("uuid"));
				String hostName = obj.getString("name");
				List<NutanixVMBean> vms = new LinkedList<NutanixVMBean>();
				// VMs are linked by exact match of the host name; a VM whose host is not listed is
				// attached to no host.
				for (NutanixVMBean vm : nutanixVMs) {
					if(hostName.equals(vm.getNutanixHostName())){
						vms.add(vm);
					}
				}
				host.setVms(vms);
				nutanixHosts.add(host);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	private void fetchNutanixStorageContainers(VMCredential credential) {
		JSONObject json = getApiResponse(credential.getHostName(), credential.getPort(), credential.getUserName(), credential.getPassword(), 
				DiscoveryUtil.nutanixUtilGetStorageContainersApi);
		
		if(json==null)
			return;
		
		try {
			JSONArray entities = json.has("entities") ? json.getJSONArray("entities") : null;
			if(entities ==null) return;
			for(int i=0;i<entities.length();i++) {
				NutanixStorageContainerBean storage = new NutanixStorageContainerBean();
				String uuid = null;
				JSONObject obj = entities.getJSONObject(i);
				// Containers need non-null name and storage_container_uuid values.
				if(!obj.has("name") || obj.get("name")==JSONObject.NULL) continue;
				storage.setName(obj.getString("name"));
				if(!obj.has("storage_container_uuid") || obj.get("storage_container_uuid")==JSONObject.NULL) continue;
				uuid = obj.getString("storage_container_uuid");
				storage.setUuid(uuid);
				storage.setClusterHost(credential.getHostName());
				nutanixStorageContainers.add(storage);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fetchNutanixVMsFromV4(VMCredential credential) {
		// On the v4 path the vCenter host name field carries the cluster id.
		String clusterUuid = credential.getvCenterHostName();
		String query = "cluster/extId eq '"+clusterUuid+"'";
		// For cluster id "abc", encoding turns "cluster/extId eq 'abc'" into
		// "cluster%2FextId+eq+%27abc%27", giving "?$filter=cluster%2FextId+eq+%27abc%27".
		query = URLEncoder.encode(query, StandardCharsets.UTF_8);
		query = "?$filter="+query;
		JSONObject json = getApiResponse(credential.getHostName(), credential.getPort(), credential.getUserName(), credential.getPassword(), 
				DiscoveryUtil.nutanixUtilGetVmsConfigApiV4+query);
		
		if(json==null)
			return;
		
		try {
			JSONArray data = json.has("data") ? json.getJSONArray("data") : null;
			if(data ==null) return;
			for(int i=0;i<data.length();i++) {
				NutanixVMBean vm = new NutanixVMBean();
				JSONObject obj = data.getJSONObject(i);
				if(!obj.has("name") ||  obj.get("name") == JSONObject.NULL) continue;
				vm.setVmName(obj.getString("name"));
				if(!obj.has("extId")) continue;
				vm.setUuid(obj.getString("extId"));
				// The host's extId is stored as the VM's host name for now;
				// fetchNutanixHostsFromV4 replaces it with the readable name.
				if(obj.has("host") && obj.getJSONObject("host").has("extId")) {
					vm.setNutanixHostName(obj.getJSONObject("host").getString("extId"));
				}
				else {
					EUMLog.log("debug","NutanixDiscovery: fetchNutanixVMs: VM="+vm.getVmName()+" will not be discovered as its hostName is null.");
					continue;
				}
				// A HashSet merges containers referenced by several disks or CD-ROMs, and the list
				// built from it has no defined order.
				HashSet<String> containerUuids = new HashSet<> ();
				if(obj.has("disks")){
					populateStorageContainerFromV4Vms(obj.getJSONArray("disks"), containerUuids);
				}
				if(obj.has("cdRoms")){
					populateStorageContainerFromV4Vms(obj.getJSONArray("cdRoms"), containerUuids);
				}
				// A VM with no container references keeps its containerUuids unset rather than
				// empty.
				if(!containerUuids.isEmpty()){
					List<String> storageContainerUuids = new ArrayList<> (containerUuids);
					vm.setContainerUuids(storageContainerUuids);
				}
				
				vm.setClusterHost(clusterUuid);
				nutanixVMs.add(vm);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void fetchNutanixHostsFromV4(VMCredential credential) {
		String clusterUuid = credential.getvCenterHostName();
		JSONObject json = getApiResponse(credential.getHostName(), credential.getPort(), credential.getUserName(), credential.getPassword(), 
				DiscoveryUtil.nutanixUtilGetClusterConfigApiV4 + "/" + clusterUuid + "/hosts");
		
		if(json==null)
			return;
		
		try {
			JSONArray data = json.has("data") ? json.getJSONArray("data") : null;
			if(data ==null) return;
			for(int i=0;i<data.length();i++) {
				NutanixHostBean host = new NutanixHostBean();
				JSONObject obj = data.getJSONObject(i);
				if(!obj.has("hostName")) continue;
				host.setHostName(obj.getString("hostName"));
				// The IP must sit at hypervisor.externalAddress.ipv4.value, and the same lookup is
				// repeated to read it.
				if(DiscoveryUtil.valueFromNestedKey(obj,
						"hypervisor", "externalAddress", "ipv4", "value") == null) continue;
				host.setIpAddress(DiscoveryUtil.valueFromNestedKey(obj, 
						"hypervisor", "externalAddress", "ipv4", "value").toString());
				if(!obj.has("extId")) continue;
				host.setUuid(obj.getString("extId"));
				String extId = obj.getString("extId");
				List<NutanixVMBean> vms = new LinkedList<NutanixVMBean>();
				for (NutanixVMBean vm : nutanixVMs) {
					if(extId.equals(vm.getNutanixHostName())){
						vms.add(vm);
						// After the host's extId is matched, each VM gets the host's readable
						// name, so VMs carry the same form of host name as on the older path.
						vm.setNutanixHostName(host.getHostName());
					}
				}
				host.setVms(vms);
				nutanixHosts.add(host);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	private void fetchNutanixStorageContainersFromV4(VMCredential credential) {
		String clusterUuid = credential.getvCenterHostName();
		// The container filter uses the field clusterExtId, unlike the cluster/extId field in the
		// VM filter.
		String query = "clusterExtId eq '"+clusterUuid+"'";
		query = URLEncoder.encode(query, StandardCharsets.UTF_8);
		query = "?$filter="+query;
		JSONObject json = getApiResponse(credential.getHostName(), credential.getPort(), credential.getUserName(), credential.getPassword(), 
				DiscoveryUtil.nutanixUtilGetStorageContainersConfigApiV4+query);
		
		if(json==null)
			return;
		
		try {
			JSONArray data = json.has("data") ? json.getJSONArray("data") : null;
			if(data ==null) return;
			for(int i=0;i<data.length();i++) {
				NutanixStorageContainerBean storage = new NutanixStorageContainerBean();
				String uuid = null;
				JSONObject obj = data.getJSONObject(i);
				if(!obj.has("name") || obj.get("name")==JSONObject.NULL) continue;
				storage.setName(obj.getString("name"));
				// Containers need a non-null containerExtId, which becomes their uuid.
				if(!obj.has("containerExtId") || obj.get("containerExtId")==JSONObject.NULL) continue;
				uuid = obj.getString("containerExtId");
				storage.setUuid(uuid);
				storage.setClusterHost(clusterUuid);
				nutanixStorageContainers.add(storage);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the backingInfo.storageContainer.extId of each entry that has one; entries without that
	 * chain are skipped.
	 */
	private void populateStorageContainerFromV4Vms(JSONArray disks, HashSet<String> containerUuids) {
		for (int j = 0; j < disks.length(); j++) {
			JSONObject disk = disks.getJSONObject(j);
			if(disk.has("backingInfo") && disk.getJSONObject("backingInfo").has("storageContainer") &&
					disk.getJSONObject("backingInfo").getJSONObject("storageContainer").has("extId")){
				containerUuids.add(disk.getJSONObject("backingInfo").getJSONObject("storageContainer").getString("extId"));
			}
		}
	}

	/**
	 * Returns null on any Throwable. That includes a NullPointerException when the reflected
	 * method was never resolved, an error raised inside the invoked method, and a
	 * ClassCastException when the result is not a JSONObject.
	 */
	private JSONObject getApiResponse(String hostName, String port, String userName, String password, String api) {
		JSONObject response = null;
		try {
			Object obj = DiscoveryUtil.nutanixUtilGetJsonFromApiResponseMethod.invoke(null, 
					new Object[] { hostName, port, userName, password, api });
			response = (JSONObject) obj;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return response;
	}
}
