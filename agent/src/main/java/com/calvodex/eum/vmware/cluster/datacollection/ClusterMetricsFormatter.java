/*
 * Builds the plain-text report for one cluster collection run from a ClusterDCConfiguration and a
 * ClusterMetrics object. The report is a series of newline-terminated key=value lines. It always
 * starts with the monitor, location, time and type headers. When no data is available, the report
 * then holds only an error block. Otherwise it goes on with capacity, usage, event-count, DRS and
 * HA values, then DRS faults, recommendations and migrations as JSON arrays. It ends with three
 * delimited tables for hosts, VMs and datastores.
 */
package com.calvodex.eum.vmware.cluster.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.vmware.vim25.ClusterActionHistory;
import com.vmware.vim25.ClusterDrsFaults;
import com.vmware.vim25.ClusterDrsFaultsFaultsByVm;
import com.vmware.vim25.ClusterRecommendation;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Holds no instance state; every field is a static constant, so each call to format works only
 * from its arguments.
 */
public class ClusterMetricsFormatter
{
	

	private static final String LINESEPERATOR = "\n";
	/**
	 * Column separator inside table rows; a row ends with LINESEPERATOR instead of this value
	 * after its last column.
	 */
	private static final String CREDENTIAL_SEPERATOR = "\t|";
	private static final String CLUSTER = "VMWARECLUSTER";
	// Table headers for the cluster metrics
	
	// EsxDetails
	private static final String ESX_DETAILS_START = "<--table EsxDetails  starts-->\n";
	/**
	 * Header row of the EsxDetails table; it has a single column, and each connected host string
	 * fills one row.
	 */
	private static final String ESX_DETAILS_FORMAT = "Name\n";
	private static final String ESX_DETAILS_END = "<--table EsxDetails ends-->\n";
	
	
	// VirtualMachine
	private static final String VM_DETAILS_START =  "<--table VirtualMachine  starts-->\n";
	/**
	 * Column order here must match the order in which the VM row loop appends name, uuid, running
	 * status, connection status and guest OS.
	 */
	private static final String VM_DETAILS_FORMAT = "Name\t|uuid\t|running_status\t|connection_status\t|guest_os_name\n";
	private static final String VM_DETAILS_END =  "<--table VirtualMachine ends-->\n";
	
	// DatastoreDetails
	private static final String DS_DETAILS_START = "<--table DatastoreDetails  starts-->\n";
	/**
	 * Column order must match the datastore row loop; connected_esx holds the toString form of the
	 * datastore's host collection.
	 */
	private static final String DS_DETAILS_FORMAT = "Name\t|uuid\t|type\t|connected_esx\n";
	private static final String DS_DETAILS_END = "<--table DatastoreDetails ends-->\n";
	
	/**
	 * Returns the full report text. isDiscovery only adds a discovery=true header line. vmInfo
	 * maps managed object reference values to VM names and is read only when building the
	 * drs_migrations array, so it must be non-null whenever action history is present.
	 */
	public String format(ClusterDCConfiguration clusterConfiguration, ClusterMetrics clusterMetrics, 
			boolean isDiscovery, HashMap<String , String> vmInfo){
		
		StringBuilder toReturn = new StringBuilder();
		
		// These four header lines, plus the optional discovery line, are written before either
		// branch, so both error and success reports share the same opening.
		toReturn.append("mid=").append(clusterConfiguration.getMonitorId()).append(LINESEPERATOR);
		toReturn.append("locid=").append(clusterConfiguration.getLocationId()).append(LINESEPERATOR);
		toReturn.append("ct=").append(clusterConfiguration.getCollectionTime()).append(LINESEPERATOR);
		toReturn.append("mt=").append(CLUSTER).append(LINESEPERATOR);
		if(isDiscovery){
			toReturn.append("discovery=true").append(LINESEPERATOR);
		}
		
		// When data is unavailable, only the error code, availability=0, an empty line and
		// script_availability=0 follow. No metrics or tables are written in that case.
		if(!clusterMetrics.isDataAvailability()){
			toReturn.append("error_code=").append(clusterMetrics.getErrorcode()).append(LINESEPERATOR);
			toReturn.append("availability=").append(0).append(LINESEPERATOR);
			toReturn.append("").append(LINESEPERATOR);
			toReturn.append("script_availability=").append(0).append(LINESEPERATOR);
		}
		else {
			// Success branch: every line from here to the datastore table is written only when
			// data availability is true.
			toReturn.append("name=").append(clusterMetrics.getClusterName()).append(LINESEPERATOR);
			toReturn.append("availability=").append(1).append(LINESEPERATOR);
		
			toReturn.append("total_cpu=").append(clusterMetrics.getTotalCpu()).append(LINESEPERATOR);
			toReturn.append("effective_cpu=").append(clusterMetrics.getEffectiveCPUused()).append(LINESEPERATOR);
			
			toReturn.append("total_memory=").append(clusterMetrics.getTotalMemory()).append(LINESEPERATOR);
			toReturn.append("effective_memory=").append(clusterMetrics.getEffectiveMemory()).append(LINESEPERATOR);
			
			toReturn.append("cpu_cores=").append(clusterMetrics.getCpuCoresCount()).append(LINESEPERATOR);
			toReturn.append("cpu_threads=").append(clusterMetrics.getCpuThreadsCount()).append(LINESEPERATOR);
			
			toReturn.append("effective_hosts=").append(clusterMetrics.getEffectiveHostsCount()).append(LINESEPERATOR);
			toReturn.append("total_hosts=").append(clusterMetrics.getHostsCount()).append(LINESEPERATOR);
			toReturn.append("cpu_capacity=").append(clusterMetrics.getCpuCapacity()).append(LINESEPERATOR);
			toReturn.append("cpu_used=").append(clusterMetrics.getCpuUsed()).append(LINESEPERATOR);
			// The 1.0 factor forces floating-point division, so a zero capacity yields Infinity or
			// NaN instead of an exception. Example: used 1500 over capacity 6000 gives 0.25*100 =
			// 25.0.
			toReturn.append("cpu_used_percentage=").append((1.0 * clusterMetrics.getCpuUsed()) / clusterMetrics.getCpuCapacity()*100).append(LINESEPERATOR);
			// Same double arithmetic as the CPU percentage; a zero memory capacity yields
			// Infinity, or NaN when used is also zero.
			toReturn.append("memory_used_percentage=").append((1.0 * clusterMetrics.getMemoryUsed()) / clusterMetrics.getMemoryCapcity()*100).append(LINESEPERATOR);
			toReturn.append("memory_capacity=").append(clusterMetrics.getMemoryCapcity()).append(LINESEPERATOR);
			toReturn.append("memory_used=").append(clusterMetrics.getMemoryUsed()).append(LINESEPERATOR);
			toReturn.append("balloned_memory=").append(clusterMetrics.getBallonedMemory()).append(LINESEPERATOR);
			toReturn.append("power_on_vm_count=").append(clusterMetrics.getVmPowerOnCount()).append(LINESEPERATOR);
			toReturn.append("power_off_vm_count=").append(clusterMetrics.getVmPowerOffCount()).append(LINESEPERATOR);
			toReturn.append("suspended_vm_count=").append(clusterMetrics.getVmSuspendedCOunt()).append(LINESEPERATOR);
			toReturn.append("reset_vm_count=").append(clusterMetrics.getVmResetCount()).append(LINESEPERATOR);
			toReturn.append("guest_reboot_count=").append(clusterMetrics.getVmGuestRebootCount()).append(LINESEPERATOR);
			toReturn.append("guest_standby_count=").append(clusterMetrics.getVmGuestStandbyCount()).append(LINESEPERATOR);
			toReturn.append("guest_shutdown_count=").append(clusterMetrics.getVmGuestShutdownCount()).append(LINESEPERATOR);
			toReturn.append("vm_create_count=").append(clusterMetrics.getVmCreateCount()).append(LINESEPERATOR);
			toReturn.append("vm_delete_count=").append(clusterMetrics.getVmDeleteCount()).append(LINESEPERATOR);
			toReturn.append("vm_registered_count=").append(clusterMetrics.getVmRegisterCount()).append(LINESEPERATOR);
			toReturn.append("vm_unregistered_count=").append(clusterMetrics.getVmUnRegisterCount()).append(LINESEPERATOR);
			toReturn.append("vm_reconfigure_count=").append(clusterMetrics.getVmReconfigureCount()).append(LINESEPERATOR);
			toReturn.append("vm_clone_count=").append(clusterMetrics.getVmCloneCount()).append(LINESEPERATOR);
			toReturn.append("vm_template_deploy_count=").append(clusterMetrics.getVmTemplateDeployCount()).append(LINESEPERATOR);
			toReturn.append("non_power_on_vm_host_change_count=").append(clusterMetrics.getVmNonPoweredOnHostChange()).append(LINESEPERATOR);
			toReturn.append("non_power_on_vm_datastore_change_count=").append(clusterMetrics.getVmNonPoweredOnDatastoreChange()).append(LINESEPERATOR);
			toReturn.append("non_power_on_vm_host_and_datastore_change_count=").append(clusterMetrics.getVmNonPoweredOnHostAndDatastoreChange()).append(LINESEPERATOR);
			toReturn.append("vmotion_count=").append(clusterMetrics.getVmotionCount()).append(LINESEPERATOR);
			toReturn.append("storage_vmotion_count=").append(clusterMetrics.getStorageVmotionCount()).append(LINESEPERATOR);
			
			toReturn.append("drs_status=").append(clusterMetrics.isDrsEnabled()).append(LINESEPERATOR);
			toReturn.append("drs_override_vm_behaviour=").append(clusterMetrics.isOverridDRS()).append(LINESEPERATOR);
			toReturn.append("drs_vmotion_rate=").append(clusterMetrics.getDrsVmotionRate()).append(LINESEPERATOR);
			toReturn.append("default_drs_behaviour=").append(clusterMetrics.getDefaultDrsBehaviour()).append(LINESEPERATOR);
			
			toReturn.append("das_status=").append(clusterMetrics.isHighavailability()).append(LINESEPERATOR);
			toReturn.append("das_admission_control=").append(clusterMetrics.isAdmissionContorl()).append(LINESEPERATOR);
			toReturn.append("das_failover_level=").append(clusterMetrics.getDasFailoverLevel()).append(LINESEPERATOR);
			toReturn.append("das_isolation_response=").append(clusterMetrics.getDasIsolationResponse()).append(LINESEPERATOR);
			toReturn.append("das_restart_priority=").append(clusterMetrics.getDasRestartPriority()).append(LINESEPERATOR);
			toReturn.append("das_restart_priority_timeout=").append(clusterMetrics.getDasRestartPriorityTimeout()).append(LINESEPERATOR);
			
			// The drs_faults line appears only when the fault container is non-null. Each fault
			// becomes an object with fault_reason and target_object. If a put throws
			// JSONException, that fault is logged and left out while the loop continues with the
			// rest.
			if(clusterMetrics.getClusterDRSFaults() != null){
				org.json.JSONArray faultsList = new org.json.JSONArray();
    			for(int i =0; i<clusterMetrics.getClusterDRSFaults().getClusterDrsFaults().size(); i++)
				{
    				org.json.JSONObject object = new org.json.JSONObject();
					ClusterDrsFaults drs = clusterMetrics.getClusterDRSFaults().getClusterDrsFaults().get(i);
					try {
						object.put("fault_reason", drs.getReason());
						List<ClusterDrsFaultsFaultsByVm> faultbyVMs = drs.getFaultsByVm();
						// Starts empty, so a fault with no VMs gets an empty target_object string.
						String targetObject = "";
						for(ClusterDrsFaultsFaultsByVm individualFaultyVM : faultbyVMs)
						{
							// A separator goes in only before the second and later values, so VMs
							// with reference values vm-12 and vm-40 yield "vm-12, vm-40".
							if(targetObject.length() != 0)
								targetObject += ", ";
							ManagedObjectReference vm = individualFaultyVM.getVm();
							targetObject += vm.getValue();
						}
						object.put("target_object", targetObject);
						faultsList.put(object);
					} catch (JSONException e) {
						EUMLog.log("DEBUG", "Exception occurred while fetching ClusterDRSFaults. " +e.getMessage());
					}
					
				}
    			toReturn.append("drs_faults=").append(faultsList.toString()).append(LINESEPERATOR);
			}
			
			// The drs_recommendations line appears only when the container is non-null. Each
			// recommendation adds its rating, reason and reason text. An entry whose put throws
			// JSONException is logged and left out.
			if(clusterMetrics.getClusterRecommendations() != null){
    			org.json.JSONArray recommendationList = new org.json.JSONArray();
				for(int i=0; i<clusterMetrics.getClusterRecommendations().getClusterRecommendation().size(); i++)
				{
					org.json.JSONObject object = new org.json.JSONObject();
					ClusterRecommendation drsrecommendations = clusterMetrics.getClusterRecommendations().getClusterRecommendation().get(i);
					try {
						object.put("recommendation_rating", drsrecommendations.getRating());
						object.put("recommendation_reason", drsrecommendations.getReason());
						object.put("recommendations", drsrecommendations.getReasonText());
						recommendationList.put(object);
					} catch (JSONException e) {
						EUMLog.log("DEBUG", "Exception occurred while fetching ClusterRecommendations. " +e.getMessage());
					}
				}
				toReturn.append("drs_recommendations=").append(recommendationList.toString()).append(LINESEPERATOR);
			}
			
			// The drs_migrations line appears only when action history is non-null. Each entry
			// records the action time and a text naming the target VM. The VM name comes from
			// vmInfo, keyed by the action target's reference value.
			if(clusterMetrics.getClusterActionHistory() != null){
				org.json.JSONArray actionHistoryList = new org.json.JSONArray();
				String moRefID = null;
				String vmName = null;
				for(int i=0;i<clusterMetrics.getClusterActionHistory().getClusterActionHistory().size();i++)
				{
					org.json.JSONObject object = new org.json.JSONObject();
					ClusterActionHistory actionHistory = clusterMetrics.getClusterActionHistory().getClusterActionHistory().get(i);
					try {
						// Reset on every pass so a name found for one entry is not carried into
						// the next. An ID missing from vmInfo prints as "Target = null".
						vmName = null;
						moRefID = actionHistory.getAction().getTarget().getValue().toString();
						if(vmInfo.containsKey(moRefID))
							vmName = vmInfo.get(moRefID);
						object.put("migration_time",actionHistory.getTime().toGregorianCalendar().getTime());
						object.put("migration_action","Target = "+vmName+","+"Action = "+"Migration");	
						actionHistoryList.put(object);
					} catch (Exception e) {
						EUMLog.log("DEBUG", "Exception occurred while fetching ClusterActionHistory. " +e.getMessage());
					}
				}
				toReturn.append("drs_migrations=").append(actionHistoryList.toString()).append(LINESEPERATOR);
    		}
			
			toReturn.append("orphaned_vm_count=").append(clusterMetrics.getOrphanedVMCount()).append(LINESEPERATOR);
			toReturn.append("invalid_vm_count=").append(clusterMetrics.getInvalidVMCount()).append(LINESEPERATOR);
			toReturn.append("inaccessiable_vm_count=").append(clusterMetrics.getInaccessiableVMCount()).append(LINESEPERATOR);

			toReturn.append("disconnected_vm_count=").append(clusterMetrics.getDisconnectedVMcount()).append(LINESEPERATOR);
			toReturn.append("connected_vm_count=").append(clusterMetrics.getConnectedVMCount()).append(LINESEPERATOR);
			 
			toReturn.append("guest_vm_green_heartbeat_status_count=").append(clusterMetrics.getGreenVMCount()).append(LINESEPERATOR);
			toReturn.append("guest_vm_yellow_heartbeat_status_count=").append(clusterMetrics.getYelloVMCount()).append(LINESEPERATOR);
			toReturn.append("guest_vm_grey_heartbeat_status_count=").append(clusterMetrics.getGreyVMCount()).append(LINESEPERATOR);
			toReturn.append("guest_vm_red_heartbeat_status_count=").append(clusterMetrics.getRedVMCount()).append(LINESEPERATOR);
			toReturn.append("storage_capacity=").append(clusterMetrics.getStorageCapacity()).append(LINESEPERATOR);
			toReturn.append("storage_used=").append(clusterMetrics.getStorageUsed()).append(LINESEPERATOR);
			
			// Unlike cpu_used_percentage above, each of these keys is written only when both
			// operands are non-zero, so a zero total omits the line instead of dividing by zero.
			// The formula is value*100/total. If the getters return integral types the result
			// truncates, e.g. 333*100/1000 gives 33.
			try{
				if(clusterMetrics.getEffectiveCPUused() != 0 && clusterMetrics.getTotalCpu() != 0)
				{
					toReturn.append("effective_cpu_percentage=").append((clusterMetrics.getEffectiveCPUused() * 100) / clusterMetrics.getTotalCpu()).append(LINESEPERATOR);
				}
				if(clusterMetrics.getEffectiveMemory() != 0 && clusterMetrics.getTotalMemory() != 0)
				{
					toReturn.append("effective_memory_percentage=").append((clusterMetrics.getEffectiveMemory() * 100) / clusterMetrics.getTotalMemory()).append(LINESEPERATOR);
				}
				if(clusterMetrics.getStorageUsed() != 0 && clusterMetrics.getStorageCapacity() != 0)
				{
					toReturn.append("storage_used_percentage=").append((clusterMetrics.getStorageUsed() * 100) / clusterMetrics.getStorageCapacity()).append(LINESEPERATOR);
				}
			}
			catch(Exception e){
				// Any exception here only prints a stack trace. Percentage lines already appended
				// stay in the output, and the report goes on with the lines below.
				e.printStackTrace();
			}
			
			toReturn.append("power_on_host_and_datastore_change_count=").append(clusterMetrics.getVmPoweredOnHostAndDatastoreCount()).append(LINESEPERATOR);
			toReturn.append(ESX_DETAILS_START).append(ESX_DETAILS_FORMAT);
			// Each connected ESX string is written as-is as one row. An empty collection leaves
			// just the start marker, header and end marker.
			for(String esxDetails : clusterMetrics.getConnectedEsx()){
				toReturn.append(esxDetails).append(LINESEPERATOR);
			}
			toReturn.append(ESX_DETAILS_END);
			
			// VM Details
			toReturn.append(VM_DETAILS_START).append(VM_DETAILS_FORMAT);
			// One row per VM, with five columns joined by CREDENTIAL_SEPERATOR; a null field is
			// appended as the text "null".
			for(ClusterMetrics.VirtualMachine vmDetails : clusterMetrics.getConnectedVMs()){
				toReturn.append(vmDetails.getVmName()).append(CREDENTIAL_SEPERATOR)
				.append(vmDetails.getVmUUID()).append(CREDENTIAL_SEPERATOR)
				.append(vmDetails.getRunningStatus()).append(CREDENTIAL_SEPERATOR)
				.append(vmDetails.getConnectionStatus()).append(CREDENTIAL_SEPERATOR)
				.append(vmDetails.getGuestOSName()).append(LINESEPERATOR);
			}
			toReturn.append(VM_DETAILS_END);
			
			
			// Datastore Details
			toReturn.append(DS_DETAILS_START).append(DS_DETAILS_FORMAT);
			// Rows follow the map's key iteration order, and each value is fetched by its key. An
			// exception while writing one datastore is logged, and the loop moves on to the next
			// key.
			for (String datastoreUUID : clusterMetrics.getConnectedDatastores().keySet()) {
				try{
					ClusterMetrics.Datastore datastore = clusterMetrics.getConnectedDatastores().get(datastoreUUID);
					toReturn.append(datastore.getDatastoreName()).append(CREDENTIAL_SEPERATOR)
					.append(datastore.getDatastoreUUID()).append(CREDENTIAL_SEPERATOR)
					.append(datastore.getDatastoreType()).append(CREDENTIAL_SEPERATOR)
					.append(datastore.getConnectedEsxiHosts().toString()).append(LINESEPERATOR);
				}
				catch (Exception e) {
					EUMLog.log("DEBUG", "Exception occurred while fetching Datastore details. " +e.getMessage());
				}
			}
			// The end marker is written even when some datastore rows failed, so the table is
			// always closed.
			toReturn.append(DS_DETAILS_END);
			
		}
		// In the error branch the result ends after script_availability; in the success branch it
		// ends with the datastore table's end marker.
		return toReturn.toString();
	
	}

	
	
	
}
