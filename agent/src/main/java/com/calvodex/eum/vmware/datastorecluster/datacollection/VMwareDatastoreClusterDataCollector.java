/*
 * Collects capacity, Storage DRS and I/O metrics for one vCenter datastore cluster (storage pod)
 * and returns them converted from key=value text to XML. startDatacollection runs collectData,
 * which borrows a pooled connection and finds the pod, first by a MOR taken from the config and
 * then by name. It then builds pod metrics from the member datastores: per-VM performance counters
 * are summed into datastore I/O and then into pod I/O, with latencies weighted by IOPS. Instance
 * fields carry state between these steps: dsData gathers header and error lines, dataAvailability
 * and invalidStateFound record the outcome, and podMetrics holds the result for formatting. The
 * connection is surrendered in collectData's finally block, after every vCenter query has run.
 */
package com.calvodex.eum.vmware.datastorecluster.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.VmwareMetricConstants;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimPortType;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * dsData is only ever appended to, so a second run on the same instance would carry the first
 * run's lines into its output.
 */
public class VMwareDatastoreClusterDataCollector implements DiscoveryInterface {

	// Property path constants
	private static final String STORAGE_POD = "StoragePod";
	private static final String NAME = "name";
	private static final String SUMMARY_CAPACITY = "summary.capacity";
	private static final String SUMMARY_FREESPACE = "summary.freeSpace";
	private static final String SUMMARY_TYPE = "summary.type";
	private static final String VM = "vm";
	private static final String CHILD_ENTITY = "childEntity";
	/**
	 * Requested with the pod's other properties, so a single retrieval also tells whether Storage
	 * DRS is enabled; processStoragePod reads a null result as disabled.
	 */
	private static final String DRS_ENABLED_CONFIG = "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";

	// Datastore type constants
	private static final String DATASTORE_TYPE_VSAN = "vsan";

	// Storage IO performance counter names
	private static final String DS_AVG_READ = "datastore.numberReadAveraged.AVERAGE";
	/**
	 * Like DS_AVG_READ, each key has the form group.name.ROLLUP, the same form
	 * collectStorageIOBatch builds from PerfCounterInfo, so the strings must match exactly for
	 * counters to be found and read back.
	 */
	private static final String DS_AVG_WRITE = "datastore.numberWriteAveraged.AVERAGE";
	private static final String DS_TOTAL_READ_LATENCY = "datastore.totalReadLatency.AVERAGE";
	private static final String DS_TOTAL_WRITE_LATENCY = "datastore.totalWriteLatency.AVERAGE";

	/**
	 * This is 2^30 bytes per GB; bytesToGB divides by it, so 1073741824 bytes becomes 1.0.
	 */
	private static final double BYTES_TO_GB = 1073741824.0;

	/**
	 * Inner class to hold the result of fetching datastore members. Contains both
	 * the list of datastore metrics and the unique VM count for the pod.
	 */
	private static class DatastoreMembersResult {
		final List<VMwareDataStoreMetrics> metrics;
		/**
		 * Counts distinct VM MOR values over all member datastores, so a VM on two datastores
		 * counts once here but once per datastore in each datastore's own count.
		 */
		final int uniqueVmCount;

		DatastoreMembersResult(List<VMwareDataStoreMetrics> metrics, int uniqueVmCount) {
			this.metrics = metrics;
			this.uniqueVmCount = uniqueVmCount;
		}
	}

	/**
	 * Replaced by the caller's table in startDatacollection; read for connection details, the pod
	 * name and a cached MOR, and written with the MOR found by name under "mor".
	 */
	private Hashtable config = new Hashtable();
	/**
	 * Newline-separated key=value lines (mid, locid, availability, error codes) that are appended
	 * after the formatted pod metrics before conversion to XML.
	 */
	private StringBuffer dsData = new StringBuffer();
	boolean ignoreDC = false;
	private VMWareCredential credential;
	private VMwareConnectionInfo connectionInfo;
	private VMwareConnection connection;
	/**
	 * Stays 1 while collection proceeds and drops to 0 on any failure; it is written as
	 * availability, with its complement written as script_availability.
	 */
	private int dataAvailability = 1;
	/**
	 * Set only by discover; it makes updateBasicXMLInformation add discovery=true.
	 */
	private boolean isDiscovery = false;
	/**
	 * Set when vCenter raised IllegalStateException or a SOAP fault; startDatacollection then adds
	 * IDC=1 to the result.
	 */
	private boolean invalidStateFound = false;
	/**
	 * Pod MOR, taken from config first or, failing that, from the name search.
	 */
	private ManagedObjectReference managedObject = null;
	/**
	 * This default instance is what gets formatted when collection stops before processStoragePod,
	 * for example after a connection error.
	 */
	VMwareStoragePodMetrics podMetrics = new VMwareStoragePodMetrics();

	/**
	 * Runs the same collection as startDatacollection with isDiscovery set first; the flag has to
	 * be set before collectData calls updateBasicXMLInformation, or discovery=true is not written.
	 */
	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Runs collectData, then converts text to XML: SourceData is the formatted pod metrics
	 * followed by dsData, and the parser's properties become the result. collectData handles its
	 * own vCenter errors by writing error lines, so the FAILED status here only comes from
	 * exceptions raised by the later steps, such as formatting or conversion.
	 */
	@Override
	public HashMap startDatacollection(Hashtable config) {
		HashMap result = new HashMap();
		this.config = config;
		try {
			collectData();
			Properties p = new Properties();
			// argProp is the same Properties object, so the format keys sit alongside every config
			// entry that putAll copied.
			p.putAll(config);
			DataFormatConvertor dfc = new TextToXMLParser();
			Properties argProp = p;
			argProp.setProperty("SourceFormat", "text");
			argProp.setProperty("TargetFormat", "xml");
			if (p.containsKey("mid")) {
				argProp.setProperty("mid", p.getProperty("mid"));
			}
			// DATASTORE STORAGE POD
			StoragePodMetricsFormatter podFormatter = new StoragePodMetricsFormatter(podMetrics);
			String formattedPodMetrics = podFormatter.format();
			// Pod lines come first, then dsData with header, availability and any error codes, all
			// in one text block.
			formattedPodMetrics += dsData.toString();
			argProp.setProperty("SourceData", formattedPodMetrics);
			Properties resultProp = dfc.convertData(argProp);
			result.putAll(resultProp);

			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Ending datastore cluster data collection"));

		} catch (IllegalStateException | ServerSOAPFaultException e) {
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Exception occured : ").append(e.getMessage()));
			invalidStateFound = true;
		} catch (Exception e) {
			result.put("STATUS", "FAILED");
			result.put("ErrorMessage", e.getMessage());
			result.put("Exception", e);
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Exception occured in Datastore Cluster DC : ").append(e.getMessage()));
		}
		// IDC is added even when the result already holds converted data, since invalidStateFound
		// can be set inside collectData.
		if (invalidStateFound) {
			ThreadLocalLogger.log(new StringBuilder().append("Added Ignore DC"));
			result.put("IDC", "1");
		}
		ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(dataAvailability));
		return result;
	}

	/**
	 * Order matters: header lines go into dsData first, then the credential is built and a pooled
	 * connection borrowed. Failure paths write error_code 10001 for invalid login, 10002 for
	 * remote or URL errors, or 10005 for a missing pod or any other exception, together with
	 * availability 0. The ignoreDC and invalid-session paths only set dataAvailability to 0 and
	 * write nothing to dsData.
	 */
	private void collectData() {

		try {
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Starting datastore cluster data collection"));
			updateBasicXMLInformation(config);
			setCredential();
			long connectionStartTime = System.currentTimeMillis();
			connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
			ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ")
					.append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
			// A failed pooled connection either asks to skip this run (ignoreDC, nothing written)
			// or supplies an error code that is reported with availability 0.
			if (connectionInfo.isConnectionFailed()) {
				if (connectionInfo.isIgnoreDC()) {
					ignoreDC = true;
					dataAvailability = 0;
					ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Data collection ignored : ignoreDC"));
					return;
				} else {
					dataAvailability = 0;
					dsData.append("error_code=").append(connectionInfo.getErrorCode()).append("\n");
					dsData.append("script_message=").append("\n");
					dsData.append("availability=").append(dataAvailability).append("\n");
					// script_availability is the complement of availability, so availability 0
					// here is written as script_availability 1.
					dsData.append("script_availability=").append(dataAvailability == 1 ? 0 : 1);
					ThreadLocalLogger.log(new StringBuilder().append("error code : ").append(connectionInfo.getErrorCode()));
					ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(dataAvailability));
					return;
				}
			}
			connection = connectionInfo.getConnection();
			dataAvailability = 1;
			// Availability 1 is written before the pod lookup, so if the pod is not found a second
			// availability line with 0 follows it.
			dsData.append("availability=" + dataAvailability + "\n");
			// Fetch the storage pod
			String podName = (String) config.get(NAME);
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Searching storage pod by name : ").append(podName));
			ObjectContent pod = fetchStoragePodObject(podName);
			// processStoragePod runs inside the try, so all its vCenter queries finish before
			// finally surrenders the connection.
			if (pod != null) {
				podMetrics = processStoragePod(pod);
				return;
			} else {
				dataAvailability = 0;
				dsData.append("error_code=").append(10005).append("\n");
				dsData.append("script_message=" + FormatUtil.getString("dc.errorcode.10005") + "\n");
				dsData.append("availability=").append(dataAvailability).append("\n");
				dsData.append("script_availability=").append(dataAvailability == 1 ? 0 : 1);
				ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Datastore cluster not found : ").append(podName));
			}
		} catch (IllegalStateException | ServerSOAPFaultException ee) {
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Caught IllegalStateException | ServerSOAPFaultException in vcenter ").append(ee.getMessage()));
			// The connection is reported to the holder as invalid before finally surrenders it; no
			// error lines are written, and startDatacollection reports IDC=1 instead.
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
			invalidStateFound = true;
			dataAvailability = 0;
			return;
		} catch (InvalidLoginFaultMsg ee) {
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Invalid login").append(ee.getMessage()));
			dataAvailability = 0;
			dsData.append("script_message=" + FormatUtil.getString("dc.errorcode.10001") + "\n");
			dsData.append("error_code=10001\n");
			dsData.append("availability=" + dataAvailability + "\n");
			dsData.append("script_availability=").append(dataAvailability == 1 ? 0 : 1);
			return;
		} catch (RemoteException ee) {
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Host Issue").append(ee.getMessage()));
			dataAvailability = 0;
			dsData.append("script_message=" + FormatUtil.getString("dc.errorcode.10002") + "\n");
			dsData.append("error_code=10002\n");
			dsData.append("availability=" + dataAvailability + "\n");
			dsData.append("script_availability=").append(dataAvailability == 1 ? 0 : 1);
			return;
		} catch (MalformedURLException ee) {
			// A malformed URL is reported with the same code 10002 as a remote failure.
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Invalid Port").append(ee.getMessage()));
			dataAvailability = 0;
			dsData.append("script_message=" + FormatUtil.getString("dc.errorcode.10002") + "\n");
			dsData.append("error_code=10002\n");
			dsData.append("availability=" + dataAvailability + "\n");
			dsData.append("script_availability=").append(dataAvailability == 1 ? 0 : 1);
			return;
		} catch (Exception ee) {
			// This also catches the NumberFormatException that setCredential throws for a missing
			// or non-numeric port, which is then reported as 10005.
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Issue").append(ee.getMessage()));
			dataAvailability = 0;
			dsData.append("script_message=" + FormatUtil.getString("dc.errorcode.10005") + "\n");
			dsData.append("error_code=10005\n");
			dsData.append("availability=" + dataAvailability + "\n");
			dsData.append("script_availability=").append(dataAvailability == 1 ? 0 : 1);
			return;
		} finally {
			closeConnection();
		}
	}

	/**
	 * Both lookups request the same property list and swallow their own exceptions, so a null
	 * return means neither the cached MOR nor the name search produced the pod. A MOR found by
	 * name is kept in managedObject and in config under "mor".
	 */
	private ObjectContent fetchStoragePodObject(String podName) {
		ObjectContent pod = null;
		managedObject = VMwareUtil.fetchMorFromConfig(config);
		String[] props = {
				NAME,
				SUMMARY_CAPACITY, SUMMARY_FREESPACE,
				CHILD_ENTITY, DRS_ENABLED_CONFIG
		};
		if (managedObject != null) {
			try {
				ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] MOR retrieved from cache"));
				List<ObjectContent> list = connection.retrieveMultiplePropertiesofMOR(managedObject, props);
				// A null or empty list leaves pod null, so the name search below still runs.
				if (list != null && !list.isEmpty()) {
					pod = list.get(0);
				}
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Exception while fetching properties with cached mor : ").append(e.getMessage()));
			}
		}
		if (pod == null) {
			try {
				ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Fetching storage pod via findObject"));
				pod = connection.findObject(STORAGE_POD, podName, props);
				if (pod != null) {
					managedObject = pod.getObj();
					config.put("mor", managedObject);

				}
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Exception while searching storage pod : ").append(e.getMessage()));
			}
		}
		return pod;
	}

	/**
	 * port must be a numeric string, since Integer.parseInt throws otherwise and collectData turns
	 * that into error 10005.
	 */
	private void setCredential() {
		String hostName = (String) config.get("vcenterHostName");
		String port = (String) config.get("port");
		String userName = (String) config.get("username");
		String password = (String) config.get("password");
		credential = VMWareCredential.getCredential(hostName, Integer.parseInt(port), userName, password, true);
	}

	/**
	 * Skipped when getConnection never returned; an exception is only logged, so it cannot replace
	 * the outcome collectData has already recorded.
	 */
	private void closeConnection() {
		try {
			if (connectionInfo != null) {
				VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
				ThreadLocalLogger.log("[DSCLUSTER-DC] Connection surrendered");
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Exception while surrendering connection in Datastore Cluster").append(e.getMessage()));
		}
	}

	/**
	 * Convert bytes to GB with 2 decimal places
	 */
	private double bytesToGB(Long bytes) {
		// A missing capacity or free-space value counts as 0 GB, which also makes the percentages
		// computed from it 0.
		if (bytes == null) {
			return 0.0;
		}
		// Rounds to two decimals: 1234567890 bytes / 2^30 is about 1.14978, times 100 is 114.978,
		// which rounds to 115, giving 1.15.
		return Math.round(((double)bytes / BYTES_TO_GB) * 100.0) / 100.0;
	}

	/**
	 * Process storage pod and extract all metrics including I/O from datastores
	 */
	private VMwareStoragePodMetrics processStoragePod(ObjectContent pod) throws Exception {
		VMwareStoragePodMetrics podMetric = new VMwareStoragePodMetrics();

		Long capacityBytes = 0L;
		Long freeSpaceBytes = 0L;
		Boolean sdrsEnabled = null;
		double capacity = 0.0;
		double freeSpace = 0.0;

		// Fetch datastore members
		DatastoreMembersResult membersResult = fetchDatastoreMembers(pod);
		// The member list supplies dsCount and the pod I/O totals, and its unique VM count becomes
		// the pod VM count.
		List<VMwareDataStoreMetrics> datastoreMetrics = membersResult.metrics;

		String name = ObjectUtils.getPropertyValue(pod, NAME);
		capacityBytes = (Long) ObjectUtils.getPropertyObject(pod, SUMMARY_CAPACITY);
		freeSpaceBytes = (Long) ObjectUtils.getPropertyObject(pod, SUMMARY_FREESPACE);
		sdrsEnabled = (Boolean) ObjectUtils.getPropertyObject(pod, DRS_ENABLED_CONFIG);
		// Storage DRS reads as false when the property is absent.
		if (sdrsEnabled == null) {
			sdrsEnabled = false;
		}
		capacity = bytesToGB(capacityBytes);
		freeSpace = bytesToGB(freeSpaceBytes);
		// Space figures come from the already rounded GB values: capacity 10.0 and free 2.5 give
		// used 7.5, 75% used and 25% free; capacity 0 gives 0 for both percentages instead of
		// dividing by zero.
		double usedSpace = capacity - freeSpace;
		double utilization = capacity > 0 ? (usedSpace * 100) / capacity : 0.0;
		double freePercent = capacity > 0 ? (freeSpace * 100.0) / capacity : 0.0;

		// Set basic pod metrics
		podMetric.setPercentFree(freePercent);
		podMetric.setName(name);
		podMetric.setCapacity(capacity);
		podMetric.setFreeSpace(freeSpace);
		podMetric.setUsedSpace(usedSpace);
		podMetric.setPercentUsed(utilization);
		podMetric.setSdrsEnabled(sdrsEnabled);
		podMetric.setDataStoreMetricsList(datastoreMetrics);
		// vSAN members count here too, although they carry no I/O data.
		podMetric.setDsCount(datastoreMetrics.size());
		podMetric.setVmCount(membersResult.uniqueVmCount);

		// Calculate weighted average I/O metrics from datastores
		if (datastoreMetrics != null && !datastoreMetrics.isEmpty()) {
			double weightedWriteLatency = 0.0;
			double weightedReadLatency = 0.0;
			double totalReadIOPS = 0.0;
			double totalWriteIOPS = 0.0;

			for (VMwareDataStoreMetrics ds : datastoreMetrics) {
				totalReadIOPS += ds.getReadIOPS();
				totalWriteIOPS += ds.getWriteIOPS();
				weightedReadLatency += (ds.getReadLatency() * ds.getReadIOPS());
				weightedWriteLatency += (ds.getWriteLatency() * ds.getWriteIOPS());
			}

			podMetric.setReadIOPS(totalReadIOPS);
			podMetric.setWriteIOPS(totalWriteIOPS);
			// With zero total IOPS the latency is set to 0 rather than divided by zero.
			podMetric.setReadLatency(totalReadIOPS > 0 ? weightedReadLatency / totalReadIOPS : 0.0);
			podMetric.setWriteLatency(totalWriteIOPS > 0 ? weightedWriteLatency / totalWriteIOPS : 0.0);
		}

		return podMetric;
	}

	/**
	 * Fetch the metrics of the datastores in the storage pod and the count of unique VMs on them.
	 */
	private DatastoreMembersResult fetchDatastoreMembers(ObjectContent pod) throws Exception {
	    List<VMwareDataStoreMetrics> datastoreMetrics = new ArrayList<>();
	    List<ObjectContent> datastores = new ArrayList<>();
	    Set<String> podUniqueMors = new HashSet<>();

	    // The pod's childEntity holds the member datastore MORs; any value other than
	    // ArrayOfManagedObjectReference leaves morList empty, so the method returns with no
	    // members.
	    Object childEntityObj = ObjectUtils.getPropertyObject(pod, CHILD_ENTITY);
	    List<ManagedObjectReference> morList = new ArrayList<>();

	    if (childEntityObj == null) {
	        ThreadLocalLogger.log("[DSCLUSTER-DC] No childEntity property found for storage pod");
	        return new DatastoreMembersResult(datastoreMetrics, 0);
	    }

	    if (childEntityObj instanceof ArrayOfManagedObjectReference) {
	        morList = ((ArrayOfManagedObjectReference) childEntityObj)
	                .getManagedObjectReference();
	    }

	    if (morList == null || morList.isEmpty()) {
	        ThreadLocalLogger.log("[DSCLUSTER-DC] Morlist empty");
	        return new DatastoreMembersResult(datastoreMetrics, 0);
	    }

	    // One call reads name, capacity, free space, type and VM list for every member.
	    datastores = connection.fetchMetrics(
	            morList,
	            NAME,
	            SUMMARY_CAPACITY,
	            SUMMARY_FREESPACE,
	            SUMMARY_TYPE,
	            VM
	    );

	    if (datastores == null || datastores.isEmpty()) {
	        ThreadLocalLogger.log("[DSCLUSTER-DC] Datastore metrics not fetched");
	        return new DatastoreMembersResult(datastoreMetrics, 0);
	    }

	    // Each datastore keeps its own VM count, while its VM MOR values also go into the pod-wide
	    // set.
	    for (ObjectContent ds : datastores) {
	        List<ManagedObjectReference> vmMors = new ArrayList<>();
	        int vmCount = 0;
	        VMwareDataStoreMetrics dsMetric = new VMwareDataStoreMetrics();

	        String dsName = ObjectUtils.getPropertyValue(ds, NAME);
	        Long dsCapacityBytes = (Long) ObjectUtils.getPropertyObject(ds, SUMMARY_CAPACITY);
	        Long dsFreeSpaceBytes = (Long) ObjectUtils.getPropertyObject(ds, SUMMARY_FREESPACE);
	        String dsType = (String) ObjectUtils.getPropertyObject(ds, SUMMARY_TYPE);
	        Object vmObj = ObjectUtils.getPropertyObject(ds, VM);
	        if (vmObj instanceof ArrayOfManagedObjectReference) {
	       	 vmMors = ((ArrayOfManagedObjectReference) vmObj).getManagedObjectReference();
				if (vmMors != null) {
					vmCount = vmMors.size();
					// Collect unique VM MOR values across all datastores for pod-level VM count
					for (ManagedObjectReference vmMor : vmMors) {
						if (vmMor != null) {
							podUniqueMors.add(vmMor.getValue());
						}
					}
				}
			}
	        double dsCapacity = bytesToGB(dsCapacityBytes);
	        double dsFreeSpace = bytesToGB(dsFreeSpaceBytes);
	        double dsUsed = dsCapacity - dsFreeSpace;
	        double dsUtil = dsCapacity > 0 ? (dsUsed * 100) / dsCapacity : 0.0;
	        double dsFreePercent = dsCapacity > 0 ? (dsFreeSpace * 100) / dsCapacity : 0.0;

	        // Basic datastore fields
	        dsMetric.setPercentFree(dsFreePercent);
	        dsMetric.setName(dsName);
	        dsMetric.setCapacity(dsCapacity);
	        dsMetric.setFreeSpace(dsFreeSpace);
	        dsMetric.setUsedSpace(dsUsed);
	        dsMetric.setPercentUsed(dsUtil);
	        dsMetric.setVmCount(vmCount);

	        // Mark vSAN datastores, for which I/O metrics are not collected
	        if (DATASTORE_TYPE_VSAN.equalsIgnoreCase(dsType)) {
	            ThreadLocalLogger.log(new StringBuilder()
	                    .append("[DSCLUSTER-DC] Skipping IO metric collection for vSAN datastore : ")
	                    .append(dsName)
	                    .append(" — standard datastore.* counters are not available for vSAN via PerformanceManager"));
	            // VMs on vSAN members were already added to the pod-wide set above, so they still
	            // count toward the pod VM count.
	            dsMetric.setVsan(true);
	            datastoreMetrics.add(dsMetric);
	            continue;
	        }

			// I/O is queried only for datastores that have VMs, with one query per datastore
			// covering its VMs; a failure is logged and the datastore is still added with its
			// space figures alone.
			if (vmMors != null && !vmMors.isEmpty()) {
				try {
					processioMetrics(dsMetric, collectStorageIOBatch(vmMors), vmMors);
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("[DSCLUSTER-DC] Exception while collecting IO metrics for datastore : ").append(dsName).append(" ").append(e.getMessage()));
				}
			}
			datastoreMetrics.add(dsMetric);
		}

		// Example: DS1 with vm-1 and vm-2 and DS2 with vm-2 and vm-3 give per-datastore counts of
		// 2 and 2 but a pod count of 3.
		return new DatastoreMembersResult(datastoreMetrics, podUniqueMors.size());

	}

	/**
	 * Process I/O metrics for all VMs in a single datastore
	 * Returns only the datastore-level aggregated metrics
	 */
	private void processioMetrics(
			VMwareDataStoreMetrics dsMetric,
			Map<String, Map<String, Double>> vmMetrics,
			List<ManagedObjectReference> datastoreVMs) {

		double totalReadIOPS = 0.0;
		double totalWriteIOPS = 0.0;
		double weightedReadLatency = 0.0;
		double weightedWriteLatency = 0.0;

		// VMs with no entry in vmMetrics are skipped and add nothing to the totals.
		for (ManagedObjectReference vm : datastoreVMs) {
			if (vmMetrics == null || vmMetrics.isEmpty() || !vmMetrics.containsKey(vm.getValue())) {
				continue;
			}

			Map<String, Double> metrics = vmMetrics.get(vm.getValue());
			if (metrics == null) {
				continue;
			}
			// A counter missing for a VM counts as 0, so its latency adds no weight.
			double readIOPS = metrics.getOrDefault(DS_AVG_READ, 0.0);
			double writeIOPS = metrics.getOrDefault(DS_AVG_WRITE, 0.0);
			double readLatency = metrics.getOrDefault(DS_TOTAL_READ_LATENCY, 0.0);
			double writeLatency = metrics.getOrDefault(DS_TOTAL_WRITE_LATENCY, 0.0);

			// Aggregate for datastore totals
			totalReadIOPS += readIOPS;
			totalWriteIOPS += writeIOPS;
			weightedReadLatency += (readLatency * readIOPS);
			weightedWriteLatency += (writeLatency * writeIOPS);
		}

		// Calculate weighted average latencies at datastore level
		double datastoreReadLatency = totalReadIOPS > 0 ? weightedReadLatency / totalReadIOPS : 0.0;
		double datastoreWriteLatency = totalWriteIOPS > 0 ? weightedWriteLatency / totalWriteIOPS : 0.0;

		// Set datastore-level totals
		dsMetric.setReadIOPS(totalReadIOPS);
		dsMetric.setWriteIOPS(totalWriteIOPS);
		dsMetric.setReadLatency(datastoreReadLatency);
		dsMetric.setWriteLatency(datastoreWriteLatency);
	}

	/**
	 * Collects storage I/O metrics for a batch of VMs
	 */
	private Map<String, Map<String, Double>> collectStorageIOBatch(
	        List<ManagedObjectReference> overAllVMMangedObjects) throws RuntimeFaultFaultMsg {

	    List<PerfCounterInfo> perfCounters = new ArrayList<>();
	    HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<>();
	    HashMap<String, Integer> countersIdMap = new HashMap<>();

	    // The PerformanceManager MOR comes from the connection's service content and is the target
	    // of the single queryPerf call below.
	    ManagedObjectReference perfManagerMOR = connection.getServiceContent().getPerfManager();

	    Map vmNameLatenciesMap = new HashMap<>();

	    VimPortType port = connection.getVimPort();
	    try {
	        long startTime = System.currentTimeMillis();
	        // A failure here is logged and leaves the list empty, so no counter ids are added to
	        // the query.
	        perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInfo.getConnection());
	        ThreadLocalLogger.log(new StringBuilder().append("Time to fetch performance counters : ")
	                .append(System.currentTimeMillis() - startTime).append(" ms"));
	    } catch (Exception e) {
	        ThreadLocalLogger.log("Exception while fetching performance metrics ", e);
	    }

	    // Two indexes are built: counter key to PerfCounterInfo, used to decode results, and
	    // group.name.ROLLUP to key, used to find the four wanted counters. The rollup's toString
	    // has to give names like AVERAGE for these to match the DS_* constants.
	    for (PerfCounterInfo perfCounter : perfCounters) {
	        Integer counterId = perfCounter.getKey();
	        countersInfoMap.put(counterId, perfCounter);
	        String counterGroup = perfCounter.getGroupInfo().getKey();
	        String counterName = perfCounter.getNameInfo().getKey();
	        String counterRollupType = perfCounter.getRollupType().toString();
	        String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;
	        countersIdMap.put(fullCounterName, counterId);
	    }

	    /* PREPARING THE QUERY TO FETCH STAT VALUES FOR VIRTUAL MACHINE */
	    List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();

	    String[] latencyMetricNames = {
	            "datastore.numberReadAveraged.AVERAGE",
	            "datastore.numberWriteAveraged.AVERAGE",
	            "datastore.totalReadLatency.AVERAGE",
	            "datastore.totalWriteLatency.AVERAGE"
	    };
	    for (int i = 0; i < latencyMetricNames.length; i++) {
	        // Missing counters are logged and left out, so a VM's result map can lack some keys;
	        // processioMetrics treats those as 0.
	        if (!countersIdMap.containsKey(latencyMetricNames[i])) {
	            ThreadLocalLogger.log(new StringBuilder().append("Performance counter not found for : ")
	                    .append(latencyMetricNames[i]));
	        } else {
	            PerfMetricId metricId = new PerfMetricId();
	            metricId.setCounterId(countersIdMap.get(latencyMetricNames[i]));
	            // The "*" instance asks for all instances of each counter.
	            metricId.setInstance("*");
	            perfMetricIds.add(metricId);
	        }
	    }

	    int intervalId = 20;  // realtime 20-second samples
	    List<PerfQuerySpec> pqsList = new ArrayList<PerfQuerySpec>();
	    for (ManagedObjectReference mor : overAllVMMangedObjects) {
	        PerfQuerySpec querySpecification = new PerfQuerySpec();
	        querySpecification.setEntity(mor);
	        querySpecification.setIntervalId(intervalId);
	        // With csv format each series arrives as one comma-separated string, which is parsed
	        // below.
	        querySpecification.setFormat("csv");
	        querySpecification.getMetricId().addAll(perfMetricIds);
	        // Only the latest sample
	        querySpecification.setMaxSample(1);
	        pqsList.add(querySpecification);
	    }

	    // This single call covers every VM in the list.
	    List<PerfEntityMetricBase> retrievedStats = port.queryPerf(perfManagerMOR, pqsList);

	    for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {
	        String currentVMMOR = singleEntityPerfStats.getEntity().getValue();
	        // The cast relies on the csv format set on every query spec.
	        PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
	        List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();
	        entityStatsCsv.getSampleInfoCSV();
	        Map<String, Double> vmLatenciesMap = new HashMap<>();
	        for (PerfMetricSeriesCSV csv : metricsValues) {
	            PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
	            // Rebuilds the same group.name.ROLLUP key as countersIdMap, so processioMetrics
	            // can read values by the DS_* constants.
	            String metricKey = pci.getGroupInfo().getKey()
	                    + "." + pci.getNameInfo().getKey()
	                    + "." + pci.getRollupType();
	            // Values are parsed with Long.valueOf, so a non-numeric entry throws and ends the
	            // whole batch; fetchDatastoreMembers catches this and keeps the datastore without
	            // I/O.
	            String[] individualValues = csv.getValue().split(",");
	            List<Long> dataSamples = Stream.of(individualValues)
	                    .map(Long::valueOf)
	                    .collect(Collectors.toList());

	            // Average of the returned samples
	            Double totalSampleValues = 0.0;
	            for (Long currentValue : dataSamples) {
	                totalSampleValues = totalSampleValues + currentValue.longValue();
	            }
	            // With maxSample 1 the average is usually just the one sample; a value such as
	            // "12,18" would give 15.0.
	            totalSampleValues = totalSampleValues / dataSamples.size();

	            vmLatenciesMap.put(metricKey, totalSampleValues);
	            vmNameLatenciesMap.put(currentVMMOR, vmLatenciesMap);
	        }
	        // The VM's map is stored under its MOR value, the same key processioMetrics reads with
	        // vm.getValue().
	        vmNameLatenciesMap.put(currentVMMOR, vmLatenciesMap);
	    }
	    return vmNameLatenciesMap;
	}

	/**
	 * Update basic XML information
	 */
	private void updateBasicXMLInformation(Hashtable config) {
		// Header lines go into dsData first, ahead of any availability or error lines, and each is
		// written only when its key is present in config.
		if (config.containsKey("mid")) {
			dsData.append("mid=" + config.get("mid") + "\n");
		}
		if (config.containsKey("locid")) {
			dsData.append("locid=" + config.get("locid") + "\n");
		}
		if (config.containsKey("ct")) {
			dsData.append("ct=" + config.get("ct") + "\n");
		}
		if (config.containsKey("mt")) {
			// mt is written as DATASTORECLUSTER whatever value config holds.
			dsData.append("mt=" + "DATASTORECLUSTER" + "\n");
		}
		// isDiscovery is set by discover before collectData calls this method.
		if (isDiscovery) {
			dsData.append("discovery=true" + "\n");
		}
	}

}
