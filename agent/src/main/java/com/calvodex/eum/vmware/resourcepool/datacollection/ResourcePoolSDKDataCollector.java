/*
 * Collects configuration and usage data for one vSphere resource pool over a pooled SDK connection
 * and returns it as a map carrying an XML report. Both discover and startDatacollection run
 * collectData(Hashtable). That method builds a credential, borrows a connection, and fetches the
 * pool's own properties, its child pools and its VMs. It formats the result into a
 * ResourcePoolDCData record and XML, schedules a discovery task, and returns the connection in a
 * finally block. Calls on one instance share the connectionInfo, isUptime, ignoreDC and dc fields.
 * The pool's managed object reference is cached back into the caller's config table under "mor".
 */
package com.calvodex.eum.vmware.resourcepool.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.datastore.DatastoreVMwareSDKDataCollector;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vservers.VMCredential;
import com.calvodex.eum.vservers.discovery.DiscoveryConfiguration;
import com.calvodex.eum.vservers.discovery.DiscoveryTask;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ResourcePoolRuntimeInfo;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourcePoolSDKDataCollector implements DiscoveryInterface {

		/**
		 * Set by discover; while true, collectData marks each new record as a discovery run.
		 */
		private boolean isDiscovery = Boolean.FALSE;

		/**
		 * Connection borrowed in createConnection and read by every fetch method. It is
		 * surrendered in collectData's finally block, or passed to updateInvalidConnection after a
		 * SOAP fault.
		 */
		private VMwareConnectionInfo connectionInfo = null;

		/**
		 * Assigned only when the config holds "uptime_monitor". When true, the shorter uptime
		 * metric lists are requested, and all three fetch methods return after their basic fields.
		 */
		private boolean isUptime = false;

		/**
		 * Cleared at the start of each startDatacollection. It is set when the pooled connection
		 * asks for the run to be ignored, or after an IllegalStateException or SOAP fault, and
		 * turns into IDC=1 in the result map.
		 */
		private boolean ignoreDC = false;

		private StringBuilder log = new StringBuilder();

		/**
		 * Record being filled for the current run. collectData replaces it with a new instance
		 * each time, and startDatacollection logs its availability afterwards.
		 */
		ResourcePoolDCData dc = new ResourcePoolDCData();

		/**
		 * Same collection path as a scheduled run; the only difference is that the record is
		 * flagged as discovery.
		 */
		public HashMap discover(Hashtable config) {
			isDiscovery = true;
			return startDatacollection(config);
		}

		/**
		 * Returns either a map holding only IDC=1, or a copy of the config plus
		 * OperationStatus=SUCCESS and the XML under xmlResponse. For example, a run whose SOAP
		 * call faults returns the config copy, an empty xmlResponse and IDC=1, because collectData
		 * sets ignoreDC and returns "".
		 */
		public HashMap startDatacollection(Hashtable config) {

			HashMap dataMap = new HashMap();
			this.ignoreDC = false;

			// Config values are cast to String, so a non-String "mid" throws ClassCastException
			// before any collection starts.
			ThreadLocalLogger.log("MID: " + (String) config.get("mid")
					+ " collectionTime: " + config.get("ct") + " monitorType: "
					+ config.get("mt"));

			if (config.containsKey("uptime_monitor")) {
				this.isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());
			}

			ThreadLocalLogger.log(new StringBuilder().append("uptime : ").append(this.isUptime));

			// All connection work, metric fetching and formatting happen here, and this call also
			// updates ignoreDC and dc.
			String toReturn = collectData(config);

			// Only a result equal to "IDC", ignoring case, takes this early exit. Any other
			// non-empty string is treated as the XML report.
			if (toReturn != null && !toReturn.isEmpty()) {
				if(toReturn.equalsIgnoreCase("IDC")){
					dataMap.put("IDC", "1");
					return dataMap;
				}
			}

			try {
				// The whole config table, including non-String values such as a cached "mor" or
				// CHILD_IDS, is copied into the result. Properties is a Hashtable, so put accepts
				// any object value.
				Properties p = new Properties();
				p.putAll(config);
				Properties argProp = p;
				if (p.containsKey("mid")) {
					argProp.setProperty("mid",
							p.getProperty("mid"));
				}
				p.setProperty("OperationStatus",
						"SUCCESS");
				p.put("xmlResponse", toReturn);
				dataMap.putAll(p);
				// Drops any IDC key carried in from the config, so the flag in the result comes
				// only from ignoreDC below.
				if (dataMap.containsKey("IDC")) {
					dataMap.remove("IDC");
				}

			} catch (Exception e) {
				// Failure entries are added next to whatever the copy step had already put in
				// dataMap.
				dataMap.put("STATUS",
						"FAILED");
				dataMap.put("ErrorMessage", e.getMessage());
				dataMap.put("Exception", e);
				ThreadLocalLogger.log("Exception :  " + Util.getStackTrace(e));
			}
			// ignoreDC overrides a successful result by adding IDC=1 next to the success entries.
			if (ignoreDC) {
				ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
				dataMap.put("IDC", "1");
			}

			ThreadLocalLogger.log("availability : " + dc.getAvailability());
			return dataMap;
		}

		/**
		 * Builds the credential from HostName, UserName, Port and Password in the config. Port
		 * must be a numeric string: a missing or non-numeric value throws NumberFormatException,
		 * and collectData calls this outside its try block, so that exception leaves
		 * startDatacollection uncaught.
		 */
		private VMWareCredential createCredential(Hashtable props) {
			String hostName = (String) props.get("HostName");
			String userName = (String) props.get("UserName");
			String port = (String) props.get("Port");
			String password = (String) props.get("Password");

			String vcenterHostName = hostName;
			// A vcenterHostName entry replaces HostName as the host the credential connects to.
			if (props.containsKey("vcenterHostName")) {
				vcenterHostName = (String) props.get("vcenterHostName");
			}
			// The plain Password wins. The Base64 value is decoded only when Password is missing
			// or empty.
			if ((password == null) || (password.equals(""))) {
				Object base64encodedPasswordObject = props.get("passwordBase64Encoded");
				if (base64encodedPasswordObject != null) {
					// new String(byte[]) decodes the bytes with the platform default charset.
					password = new String(Base64.decodeBase64(base64encodedPasswordObject.toString()));
					ThreadLocalLogger.log("Decoding password for monitor");
				}
			}
			return VMWareCredential.getCredential(vcenterHostName,  Integer.parseInt(port), userName, password, true);
		}

		/**
		 * Borrows a connection from the VMwareConnectionHolder singleton and stores it in
		 * connectionInfo before checking it. Because of that order, collectData's finally block
		 * surrenders even a failed connection. On failure, either ignoreDC is set or the error
		 * code and availability 0 go into dc, and the method then always throws, so the caller
		 * formats dc as the report.
		 */
		private void createConnection(VMWareCredential credential, ResourcePoolDCData dc) throws Exception {
			long connectionStartTime = System.currentTimeMillis();
			connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
			ThreadLocalLogger.log("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : " + (System.currentTimeMillis() - connectionStartTime) + " ms");
			if (connectionInfo.isConnectionFailed()) {
				if (connectionInfo.isIgnoreDC()) {
					this.ignoreDC = true;
					ThreadLocalLogger.log(new StringBuilder().append("Data collection ignored : ignoreDC"));
				} else {
					dc.setError_code(connectionInfo.getErrorCode());
					dc.setAvailability(0);
					ThreadLocalLogger.log(new StringBuilder().append("error code : ").append(connectionInfo.getErrorCode()));
					ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(0));
				}
				throw new Exception("Failed to create connection");
			}
		}

		/**
		 * Runs one collection and always returns an XML string, except for "" when the inner
		 * collection hits an IllegalStateException or SOAP fault. The connection is surrendered on
		 * every path, including the early return after a failed connection.
		 */
		private String collectData(Hashtable props) {

			StringBuffer toReturn = new StringBuffer();

			String hostName = (String) props.get("HostName");
			Object resourcePoolName = props.get("Name");
			Object mid = props.get("mid");
			String mtype = (String) props.get("mt");

			// Built before the try block, so credential parsing errors are not turned into an
			// availability-0 report here.
			VMWareCredential credential = createCredential(props);

			try {
				// A fresh record for each run keeps values from an earlier run out of this report.
				// A missing or non-numeric "ct" makes Long.parseLong throw, and the outer catch
				// reports availability 0.
				dc = new ResourcePoolDCData();

				dc.setMid((String) props.get("mid"));
				dc.setLocid((String) props.get("locid"));
				dc.setCt(Long.parseLong((String) props.get("ct")));
				dc.setMt((String) props.get("mt"));
				dc.setMoid((String) props.get("Moid"));
				dc.setName((String) props.get("Name"));

				if (isDiscovery) {
					dc.setDiscovery(isDiscovery);
				}

				try {
					createConnection(credential, dc);
				} catch (Exception e) {
					ThreadLocalLogger.log("Exception :  " + Util.getStackTrace(e));
					ResourcePoolDataFormatter dcFormat = new ResourcePoolDataFormatter();
					dcFormat.format(dc);
					return dcFormat.getXMLString();
				}
				DiscoveryConfiguration config = new DiscoveryConfiguration();
				String collectedData = "";
				try {
					// On success this is the XML built by the inner collectData. The inner method
					// writes the looked-up MOR back into props.
					collectedData = collectData(props, dc, config);
				} catch (IllegalStateException | ServerSOAPFaultException exception) {
					// The pool is told the connection is invalid, and the empty collectedData plus
					// ignoreDC makes startDatacollection return IDC=1.
					VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
					ThreadLocalLogger.log("IllegalStateException | ServerSOAPFaultException : " + Util.getStackTrace(exception));
					this.ignoreDC = true;
				}
				// Discovery is scheduled after collection on this path whether or not collection
				// succeeded. Any Throwable is only logged, so a scheduling failure never changes
				// the returned XML.
				try {
					VMCredential vmCredential = new VMCredential(credential.getHostname(),""+credential.getPort(), credential.getUsername(), credential.getPassword(), credential.getHostname());
					config.setCredential(vmCredential);
					config.setDiscoveringMonitorId((String) mid);
					config.setDiscoveringMonitorType(mtype);
					// RPDiscovery, VMDiscovery and IsVsphereCredential default to false when
					// absent. Data stores are never auto-added from here.
					config.setAutoAddResourcePools(Util.getBooleanValue(Util.getProperty(props, "RPDiscovery", "false"),false));
					config.setAutoAddVMs(Util.getBooleanValue(Util.getProperty(props, "VMDiscovery", "false"),false));
					config.setAutoAddDataStores(false);
					config.setEntityName((String) resourcePoolName);
					config.setVsphereCredential(Util.getBooleanValue(Util.getProperty(props, "IsVsphereCredential","false"),false));
					DiscoveryTask task = new DiscoveryTask(config);
					task.scheduleNow();
				} catch (Throwable t) {
					ThreadLocalLogger.log("Exception :  " + Util.getStackTrace(t));
				}
				return collectedData;
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception :  " + Util.getStackTrace(e));
				dc.setAvailability(0);
				ResourcePoolDataFormatter dcFormat = new ResourcePoolDataFormatter();
				dcFormat.format(dc);
				toReturn.append(dcFormat.getXMLString());
			} finally {
				// Runs after every return in the try block, so each borrowed connection goes back
				// to the pool exactly once per call.
				VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
				ThreadLocalLogger.log("Connection surrendered");
			}
			return toReturn.toString();
		}

	/**
	 * Prefers the MOR cached in props under "mor". Without it, or if fetching with it fails, the
	 * pool is looked up by name and the new MOR is cached back into props for the next run; a pool
	 * not found by name is reported with error 10009 and availability 0.
	 */
	private String collectData(Hashtable props, ResourcePoolDCData dc, DiscoveryConfiguration config) throws Exception {
			// Start time for the responseTime reported at the end, which covers the lookup and all
			// child fetches.
			long collectiontime = System.currentTimeMillis();
			ObjectContent resourcepool = null;

			try {
				ManagedObjectReference managedObject = (ManagedObjectReference) props.get("mor");

				// Uptime runs request the shorter list when the cached MOR is used. The lookup by
				// name below always requests the full RESOURCE_POOL_METRICS list.
				String[] rpMetricsString = isUptime ? VMwareSDKDataCollectionConstants.resourcePool.RESOURCE_POOL_UPTIME_METRICS : VMwareSDKDataCollectionConstants.resourcePool.RESOURCE_POOL_METRICS;
				if (managedObject != null) {
					try {
						ThreadLocalLogger.log("MOR retrieved from cache");
						long connectionStartTime = System.currentTimeMillis();
						// If the fetch returns an empty list, get(0) throws. That exception, like
						// any other here, is only logged, and resourcepool stays null, which sends
						// control to the lookup by name.
						resourcepool = connectionInfo.getConnection().retrieveMultiplePropertiesofMOR(managedObject, rpMetricsString).get(0);
						ThreadLocalLogger.log("Time to fetch properties using MOR cache : " + (System.currentTimeMillis() - connectionStartTime));
					} catch (Exception e) {
						ThreadLocalLogger.log("Exception while fetching properties with cached mor :  " + Util.getStackTrace(e));
					}
				}
				// Reached when there was no cached MOR or the cached one could not be used.
				if ((managedObject == null) || (resourcepool == null)) {
					ThreadLocalLogger.log("Creating MOR");
					long connectionStartTime = System.currentTimeMillis();
					resourcepool = connectionInfo.getConnection().findObject("ResourcePool", dc.getName(), VMwareSDKDataCollectionConstants.resourcePool.RESOURCE_POOL_METRICS);
					ThreadLocalLogger.log("Time to fetch properties without MOR cache : " + (System.currentTimeMillis() - connectionStartTime));
					// The pool is not on the server: report it missing (10009) and drop the cached MOR.
					if (resourcepool == null) {
						dc.setError_code(Constants.VMWARE_NOTEXISTS);
						dc.setAvailability(0);
						props.remove("mor");
						ResourcePoolDataFormatter dcFormat = new ResourcePoolDataFormatter();
						dcFormat.format(dc);
						return dcFormat.getXMLString();
					}
					// Cached in the caller's table, so a later run given the same table skips the
					// lookup by name.
					managedObject = resourcepool.getObj();
					props.put("mor", managedObject);
				}
			} catch (ServerSOAPFaultException exception) {
				VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
				ThreadLocalLogger.log("Caught ServerSOAPFaultException ", exception);
				this.ignoreDC = true;
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception while fetching mor properties ", e);
			}

			// A connection without a property collector yields error code
			// VMWARE_EXCEPTION_OCCURED, availability 0 and script_availability 1, and the method
			// returns before any child data is read.
			if (connectionInfo.getConnection().getPropertyCollector() == null) {
				dc.setError_code(Constants.VMWARE_EXCEPTION_OCCURED);
				dc.setAvailability(0);
				dc.setScript_availability(1);
				ResourcePoolDataFormatter dcFormat = new ResourcePoolDataFormatter();
				dcFormat.format(dc);
				return dcFormat.getXMLString();
			}

			// Fills the pool's own allocation, runtime and quickStats fields on dc, or nothing
			// beyond the basics for uptime runs.
			fetchResourcePoolMetrics(resourcepool, dc);
			List<ResourcePoolResourceData> resources = new LinkedList<>();

			// CHILD_IDS maps a type name ("ResourcePool" or "VirtualMachine") to an object whose
			// "Values" keys are the child names to report. resourceIds starts empty, so without
			// CHILD_IDS no child becomes a resource, but the pool and VM counts are still set.
			JSONObject childJson = (JSONObject) props.get("CHILD_IDS");
			JSONObject childRPs = null;
			JSONObject resourceIds = new JSONObject();

			if ((childJson != null) && (childJson.has("ResourcePool"))) {
				try {
					childRPs = childJson.getJSONObject("ResourcePool");
					if (childRPs != null) {
						// org.json getJSONObject throws JSONException when "Values" is missing or
						// not an object. The catch then leaves resourceIds as it was.
						resourceIds = childRPs.getJSONObject("Values");
					}
				} catch (JSONException e) {
					ThreadLocalLogger.log("Exception JSON :  " + Util.getStackTrace(e));
				}
			}

			try {
				// Child pools come from the pool's "resourcePool" property. If that property is
				// absent, the resulting exception is caught below and child pools are skipped.
				List<ManagedObjectReference> children = ((ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(resourcepool, "resourcePool")).getManagedObjectReference();
				String[] childRpMetricStrings = isUptime ? VMwareSDKDataCollectionConstants.resourcePool.CHILD_RESOURCE_POOL_UPTIME_METRICS :  VMwareSDKDataCollectionConstants.resourcePool.CHILD_RESOURCE_POOL_METRICS;
				List<ObjectContent> childrenRPs = connectionInfo.getConnection().fetchMetrics(children, childRpMetricStrings);
				if ((childrenRPs != null) && (childrenRPs.size() > 0)) {
					// TotalRPs counts every child reference, not only the matched names, and is
					// set only when the fetch returned at least one child.
					dc.setTotalRPs(children.size());
					for (ObjectContent currentRP : childrenRPs) {
						String name = ObjectUtils.getPropertyValue(currentRP, "summary.name");
						if(resourceIds == null){
							break;
						}
						// Only children whose summary.name is a key in resourceIds are reported as
						// resources.
						if (resourceIds.has(name)) {
							resources.add(fetchRPResourceData(currentRP, name));
						}
					}
				}
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching inner resourcepool information :  ").append(Util.getStackTrace(e)));
			}

			JSONObject childVMs = null;
			// resourceIds is reused here. With no "VirtualMachine" entry, the ResourcePool names
			// selected above stay in place and are matched against VM names.
			if ((childJson != null) && (childJson.has("VirtualMachine"))) {
				try {
					childVMs = childJson.getJSONObject("VirtualMachine");
					if (childVMs != null) {
						resourceIds = childVMs.getJSONObject("Values");
					}
				} catch (JSONException e) {
					ThreadLocalLogger.log("Exception VirtualMachine JSON", e);
				}
			}

			// The "vm" property lists the VMs directly in this pool. If it is absent, all VM
			// counts are left unset.
			ArrayOfManagedObjectReference vmsArray = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(resourcepool, "vm");
			if (vmsArray != null) {
				try {
					String[] vmMetricStrings = isUptime ? VMwareSDKDataCollectionConstants.resourcePool.VM_UPTIME_METRICS : VMwareSDKDataCollectionConstants.resourcePool.VM_METRICS;
					List<ObjectContent> virtualMachines = connectionInfo.getConnection().fetchMetrics(vmsArray.getManagedObjectReference(), vmMetricStrings);
					// TotalVMs and the active and inactive counts cover every VM in the pool; only
					// VMs whose name is in resourceIds are reported as resources.
					dc.setTotalVMs(virtualMachines.size());
					int activeVM = 0;
					for (int i = 0; i < virtualMachines.size(); i++) {
						ObjectContent currentVM = virtualMachines.get(i);
						if(resourceIds == null){
							break;
						}
						// A VM counts toward the resources only if its "name" is a key in
						// resourceIds.
						if (resourceIds.has(ObjectUtils.getPropertyValue(currentVM, "name"))) {
							ResourcePoolResourceData resource = fetchVMResourceData(currentVM);
							resources.add(resource);
						}

						VirtualMachineRuntimeInfo vmRuntimeInfo = (VirtualMachineRuntimeInfo) ObjectUtils.getPropertyObject(currentVM, "runtime");
						// Example: three VMs, two with power state POWERED_ON, give ActiveVMs 2
						// and InactiveVMs 3 - 2 = 1.
						if (vmRuntimeInfo.getPowerState().toString().equalsIgnoreCase("POWERED_ON")) {
							activeVM++;
						}
					}
					dc.setActiveVMs(activeVM);
					dc.setInactiveVMs(virtualMachines.size() - activeVM);
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching inner VM information :  ").append(Util.getStackTrace(e)));
				}
			}
			// May be empty when no child names matched or the child fetches failed.
			dc.setResourcePoolResources(resources);
			// Availability is 1 even if a child lookup above failed. Only a failed connection, a
			// pool not found by name, a missing property collector or an unexpected exception
			// yields 0.
			dc.setAvailability(1);
			// Script availability 0 and script response time -1 mark a normal run.
			dc.setScript_availability(0);
			dc.setScript_responsetime(-1L);
			dc.setResponseTime(System.currentTimeMillis() - collectiontime);

			ResourcePoolDataFormatter dcFormat = new ResourcePoolDataFormatter();
			dcFormat.format(dc);
			return dcFormat.getXMLString();
		}

		/**
		 * Copies the pool's allocation settings, runtime usage and quickStats from the fetched
		 * properties into dc. Each group is guarded by a null check on one property, and then its
		 * sibling properties are read. Uptime runs skip all of it.
		 */
		private void fetchResourcePoolMetrics(ObjectContent resourcepool,
				ResourcePoolDCData dc) {

			// Uptime runs keep only the fields set by the caller.
			if (isUptime) {
				return;
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.reservation") != null) {
				dc.setCpuReservation((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.reservation"));
				dc.setCpuLimit((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.limit"));
				Boolean expandableReservation = (Boolean) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.expandableReservation");
				// A missing expandableReservation is recorded as false.
				dc.setCpuExpandable(expandableReservation != null ? expandableReservation : false);
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.shares") != null) {
				SharesInfo sharesInfo = (SharesInfo) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.shares");
				// Shares are recorded only when a level is present, so a SharesInfo without a
				// level leaves both the level and the share count unset.
				if (sharesInfo.getLevel() != null) {
					dc.setCpuSharelevel(sharesInfo.getLevel().toString());
					dc.setCpuShares(sharesInfo.getShares());
				}
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.reservation") != null) {
				// Divides the raw value by 1024 and rounds to two decimals. For example, 3000 /
				// 1024 = 2.9296875, times 100 gives 292.97, which rounds to 293 and becomes 2.93.
				dc.setMemoryReservation(Math.round(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.reservation")) / 1024.0 * 100.0) / 100.0);
				dc.setMemoryLimit(Math.round(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.limit")) / 1024.0 * 100.0) / 100.0);
				Boolean expandableReservation = (Boolean) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.expandableReservation");
				dc.setMemoryExpandable(expandableReservation != null ? expandableReservation : false);
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.shares") != null) {
				SharesInfo sharesInfo = (SharesInfo) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.shares");
				if (sharesInfo.getLevel() != null) {
					dc.setMemorySharelevel(sharesInfo.getLevel().toString());
					dc.setMemoryShares(sharesInfo.getShares());
				}
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.runtime") != null) {
				ResourcePoolRuntimeInfo runtimeInfo = (ResourcePoolRuntimeInfo) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime");
				if (runtimeInfo.getOverallStatus() != null) {
					// The overall status is mapped by getManagedEntityStatusValue, so an
					// unrecognized status stores null.
					dc.setTreeState(getManagedEntityStatusValue(runtimeInfo.getOverallStatus().toString()));
				}
			}

			// All CPU runtime values are read as soon as maxUsage is present.
			if (ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.maxUsage") != null) {

				dc.setReservedCPUUsed((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.reservationUsed"));
				dc.setReservationCpuUsedForVm((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.reservationUsedForVm"));
				dc.setUnreservedCPU((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.unreservedForVm"));
				dc.setUnreservedCpuForPool((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.unreservedForPool"));
				dc.setMaxCPU((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.maxUsage"));
				dc.setOverallCPU((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.overallUsage"));

				dc.setMaxCPU((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.maxUsage"));
				dc.setOverallCPU((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.overallUsage"));

				// Stays 0.0 when either value is 0, which avoids division by zero. Example:
				// overall 1500, max 6000 gives 1500 / 6000 * 100 * 100 = 2500, which rounds to
				// 2500 and becomes 25.0.
				double cpuPercent = 0.0D;
				if ((dc.getOverallCPU() != 0L) && (dc.getMaxCPU() != 0L)) {
					cpuPercent = Math.round((double) dc.getOverallCPU() / dc.getMaxCPU() * 100.0D * 100.0D) / 100.0D;
				}

				dc.setOverallCpuPercent(cpuPercent);
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.maxUsage") != null) {
				// Each memory runtime value is widened to double and passed through
				// DatastoreVMwareSDKDataCollector.convertToGB.
				dc.setReservedMemoryUsed(DatastoreVMwareSDKDataCollector.convertToGB(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.reservationUsed")) * 1.0D));
				dc.setReservationMemoryUsedForVm(DatastoreVMwareSDKDataCollector.convertToGB(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.reservationUsedForVm")) * 1.0D));
				dc.setUnreservedMemory(DatastoreVMwareSDKDataCollector.convertToGB(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.unreservedForVm")) * 1.0D));
				dc.setUnreservedMemoryForPool(DatastoreVMwareSDKDataCollector.convertToGB(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.unreservedForPool")) * 1.0D));
				dc.setMaxMemory(DatastoreVMwareSDKDataCollector.convertToGB(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.maxUsage")) * 1.0D));
				dc.setOverallMemory(DatastoreVMwareSDKDataCollector.convertToGB(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.overallUsage")) * 1.0D));

				double memoryPercent = 0.0D;
				// Compares the converted values. Example: overall 2.5 and max 10.0 give 2.5 / 10 *
				// 10000 = 2500, so 25.0.
				if ((dc.getOverallMemory() != 0.0D) && (dc.getMaxMemory() != 0.0D)) {
					memoryPercent = Math.round(dc.getOverallMemory() / dc.getMaxMemory() * 100.0D * 100.0D) / 100.0D;
				}

				dc.setOverallMemoryPercent(memoryPercent);
			}

			// The quickStats fields that follow are copied only when present, and each one is
			// independent of the others.
			if (ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.balloonedMemory") != null) {
				dc.setBalloonedMemory((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.balloonedMemory"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.overallCpuDemand") != null) {
				dc.setOverallCPUDemand((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.overallCpuDemand"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.overallCpuUsage") != null) {
				dc.setOverallCpuUsage((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.overallCpuUsage"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.hostMemoryUsage") != null) {
				dc.setConsummedHostMemory((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.hostMemoryUsage"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.quickStats.swappedMemory") != null) {
				dc.setSwappedMemory((Long) ObjectUtils.getPropertyObject(resourcepool,  "summary.quickStats.swappedMemory"));
			}

				if (ObjectUtils.getPropertyObject(resourcepool,
						"summary.quickStats.compressedMemory") != null) {
					// Same /1024 and two-decimal rounding as the memory reservation: 2048 becomes
					// 2.0.
					dc.setCompressedMemory((Math
							.round(((Long) ObjectUtils
									.getPropertyObject(
											resourcepool,
											"summary.quickStats.compressedMemory"))
											/ 1024.0
									* 100.0)) / 100.0);
				}

				if (ObjectUtils.getPropertyObject(resourcepool,
						"summary.quickStats.privateMemory") != null) {
					dc.setPrivateMemory((Long) ObjectUtils.getPropertyObject(
							resourcepool, "summary.quickStats.privateMemory"));
				}

				if (ObjectUtils.getPropertyObject(resourcepool,
						"summary.quickStats.sharedMemory") != null) {
					dc.setSharedMemory((Long) ObjectUtils.getPropertyObject(
							resourcepool, "summary.quickStats.sharedMemory"));
				}
		}

		/**
		 * Builds the resource entry for a child pool whose name is in CHILD_IDS. The name doubles
		 * as the resource id, and the MOR value is the moid. VM counts need a second server call
		 * for each child pool.
		 */
		private ResourcePoolResourceData fetchRPResourceData(ObjectContent resourcepool, String name) {

			ResourcePoolResourceData resourceData = new ResourcePoolResourceData();
			resourceData.setResourceType("ResourcePool");
			resourceData.setName(name);
			resourceData.setMoid(resourcepool.getObj().getValue());
			resourceData.setResourceid(name);

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.runtime") != null) {
				ResourcePoolRuntimeInfo runtimeInfo = (ResourcePoolRuntimeInfo) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime");
				if (runtimeInfo.getOverallStatus() != null) {
					resourceData.setTreeState(getManagedEntityStatusValue(runtimeInfo.getOverallStatus().toString()));
				}
			}

			// The child's own VMs. If this property is absent, the resulting exception is caught
			// below and leaves the VM counts unset.
			ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(resourcepool, "vm");

			try {
				// Only name and power state are fetched, because only the active count is derived
				// here.
				List<ObjectContent> associatedVMs = connectionInfo.getConnection().fetchMetrics(associatedVMMOReferences.getManagedObjectReference(), "name", "runtime.powerState");
				resourceData.setTotalVMs(associatedVMs.size());
				int activeVM = 0;
				for (int i = 0; i < associatedVMs.size(); i++) {
					VirtualMachinePowerState vmPowerState = (VirtualMachinePowerState) ObjectUtils.getPropertyObject(associatedVMs.get(i), "runtime.powerState");
					// Example: VMs in states POWERED_ON, POWERED_OFF and POWERED_ON give TotalVMs
					// 3 and ActiveVMs 2.
					if (vmPowerState.toString().equalsIgnoreCase("POWERED_ON")) {
						activeVM++;
					}
				}
				resourceData.setActiveVMs(activeVM);
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception :  " + Util.getStackTrace(e));
			}

			// Uptime runs keep only the identity, status and VM counts.
			if (isUptime) {
				return resourceData;
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.reservation") != null) {
				resourceData.setCpuReservation((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.reservation"));

				Boolean expandableReservation = (Boolean) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.expandableReservation");
				resourceData.setCpuExpandable(expandableReservation != null ? expandableReservation : false);
			}

			// Reads the share count straight from its nested path as an Integer, with no level.
			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.shares.shares") != null) {
				resourceData.setCpuShares((Integer) ObjectUtils.getPropertyObject(resourcepool, "summary.config.cpuAllocation.shares.shares"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.reservation") != null) {
				resourceData.setMemoryReservation(Math.round(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.reservation")) / 1024.0 * 100.0) / 100.0);

				Boolean expandableReservation = (Boolean) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.expandableReservation");
				resourceData.setMemoryExpandable(expandableReservation != null ? expandableReservation : false);
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.shares.shares") != null) {
				resourceData.setMemoryShares((Integer) ObjectUtils.getPropertyObject(resourcepool, "summary.config.memoryAllocation.shares.shares"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.overallUsage") != null) {
				resourceData.setOverallCpuUsage((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.overallUsage"));
				resourceData.setMaxCpuUsage((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.cpu.maxUsage"));
			}

			if (ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.maxUsage") != null) {
				// Divides by 1024 three times and rounds to two decimals. Example: 5368709120
				// becomes 5.0. The guard checks maxUsage, and overallUsage is then read without
				// its own check.
				resourceData.setOverallMemoryUsage(Math.round(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.overallUsage")) / 1024.0 / 1024.0 / 1024.0 * 100.0) / 100.0);
				resourceData.setMaxMemoryUsage(Math.round(((Long) ObjectUtils.getPropertyObject(resourcepool, "summary.runtime.memory.maxUsage")) / 1024.0 / 1024.0 / 1024.0 * 100.0) / 100.0);
			}

			return resourceData;
		}

		/**
		 * Builds the resource entry for one VM from the properties fetched in the VM loop. Name,
		 * power state and uuid are read without null checks, so a missing one throws into the VM
		 * loop's catch, which ends processing of the remaining VMs.
		 */
		private ResourcePoolResourceData fetchVMResourceData(ObjectContent virtualmachine) {

			ResourcePoolResourceData resourceData = new ResourcePoolResourceData();
			resourceData.setResourceType("VirtualMachine");
			resourceData.setName(ObjectUtils.getPropertyObject(virtualmachine, "name").toString());
			resourceData.setPowerState(((VirtualMachinePowerState) ObjectUtils.getPropertyObject(virtualmachine,  "runtime.powerState")).toString());
			resourceData.setUuid(ObjectUtils.getPropertyObject(virtualmachine, "summary.config.uuid").toString());
			resourceData.setResourceid(ObjectUtils.getPropertyObject(virtualmachine, "name").toString());

			// Uptime runs keep only name, power state, uuid and resource id.
			if (isUptime) {
				return resourceData;
			}

			// The expandableReservation flag guards the whole CPU allocation group, so reservation
			// and shares are read only when it is present.
			if (ObjectUtils.getPropertyObject(virtualmachine, "config.cpuAllocation.expandableReservation") != null) {

				Boolean cpuExpandable = (Boolean) ObjectUtils.getPropertyObject(virtualmachine, "config.cpuAllocation.expandableReservation");
				resourceData.setCpuExpandable(cpuExpandable != null ? cpuExpandable : false);
				resourceData.setCpuReservation((Long) ObjectUtils.getPropertyObject(virtualmachine, "config.cpuAllocation.reservation"));
				resourceData.setCpuShares((Integer) ObjectUtils.getPropertyObject(virtualmachine, "config.cpuAllocation.shares.shares"));
			}

			if (ObjectUtils.getPropertyObject(virtualmachine,  "config.memoryAllocation.expandableReservation") != null) {
				Boolean memoryExpandable = (Boolean) ObjectUtils.getPropertyObject(virtualmachine,  "config.memoryAllocation.expandableReservation");
				resourceData.setMemoryExpandable(memoryExpandable != null ? memoryExpandable : false);
				// Same /1024 and two-decimal rounding as the pool-level reservation: 1536 becomes
				// 1.5.
				resourceData.setMemoryReservation(Math.round(((Long) ObjectUtils.getPropertyObject(virtualmachine,  "config.memoryAllocation.reservation")) / 1024.0 * 100.0) / 100.0);
				resourceData.setMemoryShares((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "config.memoryAllocation.shares.shares"));
			}

			// VM quickStats values are read as Integer, unlike the Long values read for the pool.
			if (ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.overallCpuDemand") != null) {
				resourceData.setOverallCpuDemand((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.overallCpuDemand"));
			}

			if (ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.overallCpuUsage") != null) {
				resourceData.setOverallCpuUsage(((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.overallCpuUsage")).intValue());
			}

			if (ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.hostMemoryUsage") != null) {
				resourceData.setHostMemoryUsage(((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.hostMemoryUsage")).intValue());
			}

			if (ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.guestMemoryUsage") != null) {
				resourceData.setGuestMemoryUsage(((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.guestMemoryUsage")).intValue());
			}

			if (ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.balloonedMemory") != null) {
				resourceData.setBalloonedMemory((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.balloonedMemory"));
			}

			if (ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.swappedMemory") != null) {
				resourceData.setSwappedMemory((Integer) ObjectUtils.getPropertyObject(virtualmachine,  "summary.quickStats.swappedMemory"));
			}
			return resourceData;
		}

		/**
		 * Maps a status name to a number, ignoring case: gray 0, green 1, red 2, yellow 3. For
		 * example, "GREEN" gives 1, and any other string, including null, gives null.
		 */
		private Integer getManagedEntityStatusValue(String status) {
			if ("gray".equalsIgnoreCase(status)) {
				return Integer.valueOf(0);
			}
			if ("green".equalsIgnoreCase(status)) {
				return Integer.valueOf(1);
			}
			if ("red".equalsIgnoreCase(status)) {
				return Integer.valueOf(2);
			}
			if  ("yellow".equalsIgnoreCase(status)) {
				return Integer.valueOf(3);
			}
			return null;
		}
	}
