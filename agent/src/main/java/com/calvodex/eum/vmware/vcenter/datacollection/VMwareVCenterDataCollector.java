/*
 * Collects inventory, performance figures and user sessions from a vCenter server over a pooled
 * vim25 connection and returns them as one XML string under "xmlResponse" in a HashMap.
 * startDatacollection, or discover, which only flags the run as discovery, builds a credential and
 * borrows a connection. It may schedule resource-pool discovery, then walks datacenters, clusters,
 * hosts, resource pools and storage pods into a flat InventoryDetails list, and appends counters
 * of the VM whose guest IP equals the host name. getResponseXML nests that list under a DC root by
 * parent UUID, adds the performance text and, at most hourly, sessions, before the connection is
 * surrendered. Per-run results travel through instance fields, so the call order matters.
 */
package com.calvodex.eum.vmware.vcenter.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.VmwareMetricConstants;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.discovery.VMwareBatchDiscovery;
import com.calvodex.eum.vmware.metrics.vcenter.VMwareVCenterConfiguration;
import com.calvodex.eum.vmware.metrics.vcenter.VMwareVCenterMetricsCollector;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vservers.VMCredential;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;
import com.calvodex.eum.vservers.discovery.DiscoveryConfiguration;
import com.calvodex.eum.vservers.discovery.DiscoveryTask;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfUserSession;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Both entry points return a HashMap holding "xmlResponse" and, when collection is skipped, "IDC"
 * set to "1".
 */
public class VMwareVCenterDataCollector implements DiscoveryInterface {

	// To store supplied values
	public static final String HOSTNAME = "HOSTNAME";
	/**
	 * USERNAME, PASSWORD and PORT, like HOSTNAME, are keys that createCredential reads from the
	 * argument Hashtable.
	 */
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String PORT = "PORT";
	/**
	 * Keys of boolean switches in the argument table; RPClusterDiscovery is read by
	 * resourcePoolDiscovery.
	 */
	public static final String RPCLUSTERDISCOVERY = "RPClusterDiscovery";
	public static final String DSCLUSTERDISCOVERY = "DSClusterDiscovery";
	public static final String MID = "mid";
	public static final String MT = "mt";
	public static final String LOCID = "locid";
	public static final String CT = "ct";
	public static final String DISCOVERY = "discovery";
	/**
	 * Managed object type names passed to findAllObjects; several also serve as XML element tag
	 * names in getResponseXML, so changing one renames output elements.
	 */
	public static final String DATACENTER = "Datacenter";
	public static final String NAME = "name";
	public static final String VMWARECLUSTER = "VMwareCluster";
	public static final String CLUSTERCOMPUTERESOURCE = "ClusterComputeResource";
	public static final String HOSTSYSTEM = "HostSystem";
	public static final String STORAGEPOD = "StoragePod";
	public static final String RESOURCEPOOL = "ResourcePool";
	public static final String DATASTORECLUSTER = "DatastoreCluster";
	public static final String COMPUTERESOURCE = "ComputeResource";
	public static final String HARDWARE = "hardware";
	public static final String SUMMARY = "summary";
	public static final String AVAILABILITY = "availability";
	public static final String ERROR_CODE = "error_code";
	/**
	 * Attribute names set on the root and on every child element; script availability is the
	 * inverse of availability, so 1 gives 0 and 0 gives 1.
	 */
	public static final String SCRIPT_AVAILABILITY = "scrip_availability";
	public static final String SCRIPT_MESSAGE = "script_message";
	public static final String VERSION = "Version";
	public static final String UUID = "UUID";
	public static final String ESX_HOSTNAME = "ESX_HOSTNAME";
	public static final String ESX_PORT = "ESX_PORT";
	public static final String CHILDRESOURCE = "childResource";
	public static final String YES = "yes";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String RESOURCES = "Resources";
	public static final String DC = "DC";
	/**
	 * Attribute holding a managed object reference value, written only for VMwareCluster,
	 * HostSystem and DatastoreCluster elements that have one.
	 */
	public static final String MORID = "morId";
	public static final String PARENT = "PARENT";
	public static final String VIRTUALMACHINE = "VirtualMachine";
	/**
	 * One hour in milliseconds, 3,600,000; sessions are appended only once this much time has
	 * passed since the last append recorded in the argument table.
	 */
	public static final long LAST_FETCH_AND_APPEND_SESSION_IN_DC = TimeUnit.HOURS.toMillis(1);

	/**
	 * Resolved once at class load; ENTERPRISE skips resource-pool discovery, VMwareCluster entries
	 * and resource pool entries.
	 */
	private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();

	// Performance Tables
	private static final String CPU_UTILIZATION ="AvgCPUUtil=";
	/**
	 * Prefixes of key=value lines written to vcenterPerfData; convertTextDataAndAppendToXML later
	 * sets each as a root attribute, so "AvgDiskUtil=12" becomes AvgDiskUtil="12".
	 */
	private static final String DISK_UTILIZATION = "AvgDiskUtil=";
	private static final String MEMORY_UTILIZATION = "MemUtil=";
	private static final String NETWORK_UTILIZATION = "AvgNetUtil=";
	/**
	 * Argument key whose string, parsed with Boolean.parseBoolean, turns on uptime-only mode,
	 * which skips inventory, metrics, resource-pool discovery and sessions.
	 */
	private static final String UPTIME_MONITOR = "uptime_monitor";

	/**
	 * Six hours in milliseconds, 21,600,000; fetchEvents starts a new collector only after this
	 * gap since the stored collection time.
	 */
	private static final long VCENTER_EVENTS_COLLECTION_INTERVAL = TimeUnit.HOURS.toMillis(6);
	/**
	 * Argument key whose value, when present, is copied as-is onto the root element.
	 */
	private static final String VMWARE_RESOURCE_REMOVAL_JSON = "vmware_resource_removal_json";
	private static final String VM_REMOVED_EVENT = "VmRemovedEvent";
	private static final String DATASTORE_DESTROYED_EVENT = "DatastoreDestroyedEvent";
	private static final String HOST_REMOVED_EVENT = "HostRemovedEvent";
	private static final List<String> VCENTER_REMOVAL_EVENT_TYPES = List.of(VM_REMOVED_EVENT,
			DATASTORE_DESTROYED_EVENT, HOST_REMOVED_EVENT);
	/**
	 * Argument key that gates fetchEvents; when it is missing, the default is "false".
	 */
	private static final String TASKSEVENTSDISCOVERY = "TasksEventsDiscovery";


	/**
	 * The VM whose guest IP equals the configured host name, set by initiateDC;
	 * fetchPerformanceMetrics queries its counters, and it stays null when no VM matches.
	 */
	private ObjectContent vcenterMetricsFetched = null;
	/**
	 * Text of key=value lines appended by updateAppropriatePerformanceCounterValue and parsed into
	 * the XML by convertTextDataAndAppendToXML; nothing in this class clears it, so it grows
	 * across calls on one instance.
	 */
	StringBuffer vcenterPerfData = new StringBuffer();

	/**
	 * The caller's argument table, stored by createCredential and read later by fetchDetails;
	 * session and event timestamps are written into this same object, so they persist for the
	 * caller.
	 */
	private Hashtable config;
	private boolean isUptimeMonitoring;
	/**
	 * Set only by discover, so that the root element gets discovery="true".
	 */
	private boolean isDiscovery = Boolean.FALSE;
	private boolean invalidStateFound = Boolean.FALSE;

	/**
	 * Maps a lowercase element type to the alias given to Util.getChildId for each element's mid;
	 * every type this class writes, including vCenterSessions, has an entry.
	 */
	public static final HashMap<String, String> RESOURCETYPE_VS_ALIASNAME = new HashMap<String, String>() {
		{
			put("datacenter", "DataCenter");
			put("clustercomputeresource", "ClusterComputeResource");
			put("hostsystem", "HostSystem");
			put("resourcepool", "ResourcePool");
			put("vmwarecluster", "VMWARECLUSTER");
			put("vcentersessions", "vCenterSessions");
			put("datastorecluster", "DatastoreCluster");
		}
	};
	/**
	 * Run outcome copied onto the root and every child; it starts at error code 0 and availability
	 * 1, and changes only when connecting fails or initiateDC catches a general exception.
	 */
	private int errorcode = 0;
	private String script_message = "";
	private String mid = null;
	private int availability = 1;
	/**
	 * Borrowed in startDatacollection and handed back with surrenderConnection only when the
	 * connection did not fail.
	 */
	private VMwareConnectionInfo connectionInfo = null;
	private VMWareCredential credential;
	private StringBuilder log = new StringBuilder();
	/**
	 * Set when the pool marks a failure as ignorable, or when initiateDC catches
	 * IllegalStateException or a SOAP fault; either way the response gets "IDC"="1".
	 */
	private boolean ignoreDC = false;

	/**
	 * Flat inventory built by fetchDetails; getResponseXML can only nest an entry under a parent
	 * element that already exists, so parents must come before their children in this list.
	 */
	ArrayList<InventoryDetails> inventoryDetails = new ArrayList<InventoryDetails>();

	@Override
	public HashMap discover(Hashtable conf) {
		// The only difference from a plain collection is the discovery attribute on the root
		// element.
		isDiscovery = true;
		return startDatacollection(conf);
	}

	@Override
	public HashMap startDatacollection(Hashtable arguments) {

		HashMap dcResponse = new HashMap();
		// Must run first, because it also stores the argument table in config, which fetchDetails
		// reads later.
		credential = createCredential(arguments);
		setUptimeMonitoring(arguments);
		long connectionStartTime = System.currentTimeMillis();
		// A connection info object comes back even on failure; its isConnectionFailed flag chooses
		// between the error path and full collection.
		connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
		ThreadLocalLogger
				.log(new StringBuilder("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ")
						.append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
		if (connectionInfo.isConnectionFailed()) {
			// An ignorable failure leaves availability at 1 and only flags IDC; any other failure
			// sets availability to 0 and takes the pool's error code.
			if (connectionInfo.isIgnoreDC()) {
					ignoreDC = true;
					ThreadLocalLogger.log(new StringBuilder("Data collection ignored : ignoreDC"));
					dcResponse.put("IDC", "1");
				} else {
				availability = 0;
				errorcode = connectionInfo.getErrorCode();
				ThreadLocalLogger.log(new StringBuilder().append("error code : ").append(connectionInfo.getErrorCode()));
				ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(availability));
			}
		} else {
			try {
				// Any exception it hits is logged inside and never propagates, so inventory
				// collection still follows.
				resourcePoolDiscovery(arguments, credential);

				// Exceptions are handled inside: SOAP faults and illegal state set ignoreDC, and
				// anything else sets availability 0, which is why the flag is checked right after.
				initiateDC(arguments);
				if (ignoreDC) {
					ThreadLocalLogger.log(new StringBuilder("Dc Ignored"));
					dcResponse.put("IDC", "1");
				}
			} catch (Exception exception) {
				// Only exceptions that escape both helpers reach this point; they are logged and
				// availability is left unchanged.
				ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(exception)));
			} finally {
				ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(availability));
			}
		}
		try {
			// Runs even when connecting failed, because fetchEvents builds its collector from the
			// credential rather than the pooled connection.
			fetchEvents(arguments);
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception while creating fetching events ", e, true);
		}
		// Built on every path; after a failed connection the inventory is empty, and the root
		// still carries the recorded availability and error code plus a vCenterSessions element.
		String xmlStr = getResponseXML(inventoryDetails, arguments);
		// The connection goes back to the pool whether or not inventory and metrics
		// succeeded, once the XML, which reads the build, version and sessions, is built.
		if (!connectionInfo.isConnectionFailed()) {
			VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
			ThreadLocalLogger.log(new StringBuilder("Connection surrendered"));
		}
		dcResponse.put("xmlResponse", xmlStr);
		return dcResponse;
	}

	private VMWareCredential createCredential(Hashtable arguments) {
		String hostName = (String) arguments.get(HOSTNAME);
		String userName = (String) arguments.get(USERNAME);
		String password = (String) arguments.get(PASSWORD);
		String port = (String) arguments.get(PORT);
		// Stored here because later steps read config rather than a parameter.
		config = arguments;

		// An empty or absent PASSWORD falls back to passwordBase64Encoded, decoded with the
		// platform default charset; if neither is set, the password stays null or empty.
		if (password == null || password.equals("")) {

			Object base64encodedPasswordObject = arguments.get("passwordBase64Encoded");
			if (base64encodedPasswordObject != null) {
				password = new String(Base64.decodeBase64(base64encodedPasswordObject.toString()));
				ThreadLocalLogger.log("Decoding password for monitor");
			}
		}

		// pollinterval must be present and numeric, since parseInt of "null" or of text throws and
		// nothing here catches it; seconds become milliseconds, so 300 gives 300000 for the log
		// line.
		int pollinterval = Integer.parseInt("" + arguments.get("pollinterval")) * 1000; // poll interval in milliseconds

		ThreadLocalLogger.log(new StringBuilder(" hostname=").append(hostName).append(" port=").append(port)
				.append(" username=").append(userName).append(" pollinterval=").append(pollinterval));

		// PORT must also be numeric, since it too goes through Integer.parseInt without a catch.
		return VMWareCredential.getCredential(hostName, Integer.parseInt(port), userName, password, true);
	}

	private void resourcePoolDiscovery(Hashtable arguments, VMWareCredential credential) {
		try {
			// A missing RPClusterDiscovery key counts as false.
			boolean rpDiscovery = Util.getBooleanValue(Util.getProperty(arguments, RPCLUSTERDISCOVERY, FALSE), false);
			// Runs only when enabled, outside uptime mode and when the type is not ENTERPRISE.
			if (rpDiscovery && !isUptimeMonitoring && DCTYPE != VMwareDCType.ENTERPRISE) {
				// A separate VMCredential built from the same host, port, user and password; the
				// host name is passed again as the fifth argument.
				VMCredential vmCredential = new VMCredential(credential.getHostname(),
						"" + credential.getPort(), credential.getUsername(),
						credential.getPassword(), credential.getHostname());
				DiscoveryConfiguration props = new DiscoveryConfiguration();
				props.setCredential(vmCredential);
				props.setDiscoveringMonitorId((String) arguments.get(MID));
				props.setDiscoveringMonitorType((String) arguments.get(MT));
				// Only resource pools are auto-added; VM and datastore auto-add are turned off for
				// this task.
				props.setAutoAddResourcePools(rpDiscovery);
				props.setAutoAddVMs(false);
				props.setAutoAddDataStores(false);
				props.setEntityName((String) arguments.get(HOSTNAME));
				props.setVsphereCredential(true);

				DiscoveryTask task = new DiscoveryTask(props);
				// scheduleNow hands the task off; any exception while building or scheduling it is
				// logged and collection continues.
				task.scheduleNow();
			}
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception resource pool discovery ", e, true);
		}
	}

	private void initiateDC(Hashtable arguments) {
		try {

			// Skipped in uptime mode or when there is no connection object, which leaves the
			// inventory empty and collects no metrics.
			if (connectionInfo.getConnection() != null && !isUptimeMonitoring) {

				// Replaces the field, so the XML uses only this run's inventory.
				inventoryDetails = fetchDetails();
				vcenterMetricsFetched = getVMetricsForVCenter(arguments);
				// Counters are queried only when a VM with the matching guest IP was found.
				if (vcenterMetricsFetched != null) collectVmMetrics();
			}

		} catch (IllegalStateException | ServerSOAPFaultException exception) {
			// These two exception types mark the run as ignored rather than failed: availability
			// stays 1 and the response gets IDC.
			ThreadLocalLogger
					.log(new StringBuilder("IllegalStateException | ServerSOAPFaultException : ").append(Util.getStackTrace(exception)));
			ThreadLocalLogger.log(new StringBuilder("DCIgnored").append(Util.getStackTrace(exception)));
			ignoreDC = true;
		} catch (Exception exception) {
			// Any other exception marks the server unavailable with VCENTER_EXCEPTION_OCCURED as
			// the error code.
			availability = 0;
			errorcode = Constants.VCENTER_EXCEPTION_OCCURED;
			ThreadLocalLogger.log(new StringBuilder("Exception : ").append(Util.getStackTrace(exception)));
		}
	}

	private void setUptimeMonitoring(Hashtable config) {
		// When the key is absent, the field keeps its value, false on a new instance; any string
		// other than "true" (case-insensitive) gives false.
		if (config.containsKey(UPTIME_MONITOR)) {
			isUptimeMonitoring = Boolean.parseBoolean((String) config.get(UPTIME_MONITOR));
		}
		ThreadLocalLogger.log(new StringBuilder("uptime: ").append(isUptimeMonitoring));
	}

	private void addToInventoryList(ArrayList<InventoryDetails> inventoryList, String name, String type, String parent,
			String parentType, String uuid, String morId) {
		// Overload taking an explicit reference value; it is used for hosts, whose morId differs
		// from their hardware UUID.
		InventoryDetails details = new InventoryDetails(name, type, parent, parentType, uuid);
		details.setMorId(morId);
		inventoryList.add(details);
	}

	private void addToInventoryList(ArrayList<InventoryDetails> inventoryList, String name, String type, String parent,
			String parentType, String uuid, boolean setMorId) {
		// Overload where the morId, if wanted, equals the uuid argument; with setMorId false, no
		// morId is set here.
		InventoryDetails details = new InventoryDetails(name, type, parent, parentType, uuid);
		if (setMorId) {
			details.setMorId(uuid);
		}
		inventoryList.add(details);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<InventoryDetails> fetchDetails() throws Exception {
		// Hosts found but absent from CHILD_IDS, each paired with its cluster or datacenter; batch
		// discovery later decides which of them are added.
		HashMap<NameAndUuidInfo, NameAndUuidInfo> unDiscoveredHostUnderCluster = new HashMap<>();
		HashMap<NameAndUuidInfo, ObjectContent> unDiscoveredHostUnderDC = new HashMap<>();

		// CHILD_IDS, if present, must be a JSONObject; the keys of its HostSystem.Values object
		// name the hosts that are written directly.
		JSONObject childJson = (JSONObject) config.get("CHILD_IDS");
		ArrayList<InventoryDetails> inventoryList = new ArrayList<InventoryDetails>();
		// Each datacenter's managed object value serves both as its UUID and as the parent key of
		// its children.
		List<ObjectContent> dcs = connectionInfo.getConnection().findAllObjects(DATACENTER, NAME);
		for (int i = 0; i < dcs.size(); i++) {
			String dcName = ObjectUtils.getPropertyValue(dcs.get(i), NAME);
			// Parent "-1" marks a top-level entry, which getResponseXML attaches straight to the
			// root.
			addToInventoryList(inventoryList, dcName, DATACENTER, "-1", "-1", dcs.get(i).getObj().getValue(), false);
			// Records known hosts placed under this datacenter's clusters; while it stays empty,
			// the datacenter's standalone hosts are examined below.
			ArrayList<NameAndUuidInfo> hostsUnderClusters = new ArrayList<>();
			// Fetching "ClusterComputeResource" from current datacenter for non enterprise edition
						if(DCTYPE != VMwareDCType.ENTERPRISE){
							// Outside ENTERPRISE, each ClusterComputeResource is also written as a
							// VMwareCluster element, with its managed object value as both UUID
							// and morId.
							ArrayList<NameAndUuidInfo> clusterComputeResourcesList = getClusterComputeResourceInDC(dcs.get(i));
																					for(int k = 0; k < clusterComputeResourcesList.size(); k++) {
																						addToInventoryList(inventoryList, clusterComputeResourcesList.get(k).getName(), VMWARECLUSTER, dcs.get(i).getObj().getValue(), DATACENTER, clusterComputeResourcesList.get(k).getUUID(), true);
																					}
						}
			// Object content is kept for these entries, since their hosts and resource pools are
			// looked up from it; each is written as a ClusterComputeResource element.
			ArrayList<NameAndUuidInfo> clusterList = getClusterInDC(dcs.get(i));
			for (int j = 0; j < clusterList.size(); j++) {
				// Hosts are fetched before the cluster entry is added, but the cluster still
				// enters the list ahead of its hosts.
				ArrayList<NameAndUuidInfo> hostInCluster = getHostsInCluster(
						clusterList.get(j).getObjectContent());
				addToInventoryList(inventoryList, clusterList.get(j).getName(), CLUSTERCOMPUTERESOURCE,
						dcs.get(i).getObj().getValue(), DATACENTER, clusterList.get(j).getUUID(), false);
				{
					ArrayList<NameAndUuidInfo> discoveredHost = new ArrayList<>();
					for (NameAndUuidInfo host : hostInCluster) {
						// Without a HostSystem map in CHILD_IDS, every host is treated as
						// undiscovered; with one, only hosts whose name is a key in Values are
						// kept.
						if (childJson != null && childJson.has(HOSTSYSTEM)) {
							JSONObject child = childJson.getJSONObject(HOSTSYSTEM);
							if (child != null) {
								// A HostSystem entry without a Values object makes getJSONObject
								// throw JSONException, which ends fetchDetails and reaches
								// initiateDC's general handler.
								JSONObject childEsxValues = child.getJSONObject("Values");
								String esxName = host.getName();
								if (childEsxValues.has(esxName)) {
									discoveredHost.add(host);
								} else {
									unDiscoveredHostUnderCluster.put(host, clusterList.get(j));
								}
							}
						} else {
							unDiscoveredHostUnderCluster.put(host, clusterList.get(j));
						}
					}
					// From here on, only known hosts are written under the cluster; the rest wait
					// for batch discovery.
					hostInCluster = discoveredHost;
				}
				for (int n = 0; n < hostInCluster.size(); n++) {
					// Host entries use the hardware system UUID as UUID, the managed object value
					// as morId, and the cluster's UUID as parent.
					addToInventoryList(inventoryList, hostInCluster.get(n).getName(), HOSTSYSTEM,
							clusterList.get(j).getUUID(), CLUSTERCOMPUTERESOURCE,
							hostInCluster.get(n).getUUID(),
							hostInCluster.get(n).getObjectContent().getObj().getValue());
					// Only name and UUID are kept, because this list merely signals that the
					// datacenter has clustered hosts.
					hostsUnderClusters.add(new NameAndUuidInfo(hostInCluster.get(n).getName(),
							hostInCluster.get(n).getUUID(), null));
				}
				// Outside ENTERPRISE, pools are read on two levels: direct pools of the cluster,
				// then each direct pool's children with that pool as parent.
				if(DCTYPE != VMwareDCType.ENTERPRISE){
						ArrayList<NameAndUuidInfo> resourcePoolInCluster = getResourcePoolInCluster(clusterList.get(j).getObjectContent());
																for (int n = 0; n < resourcePoolInCluster.size(); n++) {
																	addToInventoryList(inventoryList, resourcePoolInCluster.get(n).getName(), RESOURCEPOOL, clusterList.get(j).getUUID(), CLUSTERCOMPUTERESOURCE, resourcePoolInCluster.get(n).getUUID(), false
																	);
																	ArrayList<NameAndUuidInfo> resourcePoolInRP = getResourcePoolInRP(resourcePoolInCluster.get(n).getObjectContent());
		                            for (int k = 0; k < resourcePoolInRP.size(); k++) {
		                                // Parent type RESOURCEPOOL makes getResponseXML nest this
		                                // pool inside the pool element with the matching UUID.
		                                addToInventoryList(inventoryList,resourcePoolInRP.get(k).getName(), RESOURCEPOOL, resourcePoolInCluster.get(n).getUUID(), RESOURCEPOOL, resourcePoolInRP.get(k).getUUID(),false
		                                 );
		                            }
															}
					}
			}

			// Standalone hosts are examined only when no known host sat under this datacenter's
			// clusters and no undiscovered clustered host has been recorded yet, in this or any
			// earlier datacenter, because that map spans all datacenters.
			if ((hostsUnderClusters == null || hostsUnderClusters.size() <= 0) && unDiscoveredHostUnderCluster.isEmpty()) {
				ArrayList<NameAndUuidInfo> hostInDC = getHostInDC(dcs.get(i));
				{
					ArrayList<NameAndUuidInfo> discoveredHost = new ArrayList<>();
					for (int iterator = 0; iterator < hostInDC.size(); iterator++) {
						if (childJson != null && childJson.has(HOSTSYSTEM)) {
							JSONObject child = childJson.getJSONObject(HOSTSYSTEM);
							if (child != null) {
								JSONObject childEsxValues = child.getJSONObject("Values");
								String esxName = hostInDC.get(iterator).getName();
								if (childEsxValues.has(esxName)) {
									discoveredHost.add(hostInDC.get(iterator));
								} else {
									unDiscoveredHostUnderDC.put(hostInDC.get(iterator), dcs.get(i));
								}
							}
						} else {
							unDiscoveredHostUnderDC.put(hostInDC.get(iterator), dcs.get(i));
						}
					}
					hostInDC = discoveredHost;
				}

				for (int p = 0; p < hostInDC.size(); p++) {
					// Known standalone hosts hang directly under the datacenter, keyed by its
					// managed object value.
					addToInventoryList(inventoryList, hostInDC.get(p).getName(), HOSTSYSTEM,
							dcs.get(i).getObj().getValue(), DATACENTER, hostInDC.get(p).getUUID(),
							hostInDC.get(p).getObjectContent().getObj().getValue());
				}
			}
		}
		// Storage pods are gathered once, after all datacenters, and written as top-level
		// DatastoreCluster elements whose morId equals their managed object value.
		ArrayList<NameAndUuidInfo> storagePodList = getStoragePodInvCenter();
									for (int s = 0; s < storagePodList.size(); s++) {
										addToInventoryList(inventoryList, storagePodList.get(s).getName(), DATASTORECLUSTER, "-1", "-1", storagePodList.get(s).getUUID(), true
										);
									}

		VMwareBatchDiscovery batchDiscovery = VMwareBatchDiscovery.getInstance();
		// schedule the discoveries first and then process all in one run
		boolean isScheduleDiscovery = batchDiscovery.isScheduleDiscovery((String) config.get(MID));
		// When scheduling is due, the names of all undiscovered hosts from both maps are stored
		// under this monitor's MID for a later combined discovery run.
		if (isScheduleDiscovery) {
			batchDiscovery.log("Start storing all undiscovered child monitors for monitor key : " + config.get(MID)
					+ " dcStartTime : " + config.get("dcStartTime"));
			LinkedList<String> discoveryList = new LinkedList<>();
			for (Map.Entry<NameAndUuidInfo, NameAndUuidInfo> hostVsCluster : unDiscoveredHostUnderCluster.entrySet()) {
				NameAndUuidInfo host = hostVsCluster.getKey();
				discoveryList.add(host.getName());
			}

			for (Map.Entry<NameAndUuidInfo, ObjectContent> hostVsCluster : unDiscoveredHostUnderDC.entrySet()) {
				NameAndUuidInfo host = hostVsCluster.getKey();
				discoveryList.add(host.getName());
			}

			// Only one message is logged, and the cluster case wins when both maps are non-empty;
			// the stored list covers both.
			if (!unDiscoveredHostUnderCluster.isEmpty()) {
				batchDiscovery.log("Added child monitors (ESX) to batch file / jvm from cluster for monitor key : "
						+ config.get(MID) + " child monitors : " + discoveryList);
			} else if (!unDiscoveredHostUnderDC.isEmpty()) {
				batchDiscovery.log("Added child monitors (ESX) to batch file / jvm from datacenter for monitor key : "
						+ config.get(MID) + " child monitors : " + discoveryList);
			}
			batchDiscovery.setDiscoveryMonitors(VMwareBatchDiscovery.MONITOR_TYPES.VCENTER, (String) config.get(MID), discoveryList);
			batchDiscovery.log("Stored all undiscovered child monitors (ESX) for monitor key : " + config.get(MID)
					+ " dcStartTime : " + config.get("dcStartTime"));
		}

		// Read back on every run, scheduled or not; an unparseable pollinterval defaults to 5, and
		// the returned object is checked by host name with has().
		JSONObject batchDiscoveryMonitors = batchDiscovery.getDiscoveryMonitors(VMwareBatchDiscovery.MONITOR_TYPES.VCENTER,
				(String) config.get(MID), Util.parseInt("" + config.get("pollinterval"), 5));
		batchDiscovery.log(
				"Batch fetched child monitors (ESX) for monitor key : " + config.get(MID) + " child monitors : "
						+ batchDiscoveryMonitors);
		// Returned hosts are appended last, and the cluster map takes precedence: when any
		// clustered host is undiscovered, standalone ones are not added in this run.
		if (!batchDiscoveryMonitors.isEmpty()) {
			if (!unDiscoveredHostUnderCluster.isEmpty()) {
				HashMap<String, Integer> count = new HashMap();
				for (Map.Entry<NameAndUuidInfo, NameAndUuidInfo> hostInCluster : unDiscoveredHostUnderCluster
						.entrySet()) {
					NameAndUuidInfo host = hostInCluster.getKey();
					NameAndUuidInfo cluster = hostInCluster.getValue();
					if (batchDiscoveryMonitors.has(host.getName())) {
						batchDiscovery
								.log("Added child monitors to inventory from cluster for monitor key : " + config.get(MID)
										+ " child monitor (ESX): " + host.getName());
						// No morId is set on these entries, so getResponseXML writes no morId
						// attribute for them.
						addToInventoryList(inventoryList, host.getName(), HOSTSYSTEM, cluster.getUUID(),
								CLUSTERCOMPUTERESOURCE, host.getUUID(), false);
					}
				}
			} else if (!unDiscoveredHostUnderDC.isEmpty()) {
				for (Map.Entry<NameAndUuidInfo, ObjectContent> hostInDC : unDiscoveredHostUnderDC.entrySet()) {
					NameAndUuidInfo host = hostInDC.getKey();
					ObjectContent dataCenter = hostInDC.getValue();
					if (batchDiscoveryMonitors.has(host.getName())) {
						batchDiscovery.log(
								"Added child monitors to inventory from datacenter for monitor key : " + config.get(MID)
										+ " child monitor (ESX) : " + host.getName());
						addToInventoryList(inventoryList, host.getName(), HOSTSYSTEM, dataCenter.getObj().getValue(),
								DATACENTER, host.getUUID(), false);
					}
				}
			}
		}
		return inventoryList;
	}

	@SuppressWarnings("CallToPrintStackTrace")
	private ArrayList<NameAndUuidInfo> getClusterComputeResourceInDC(ObjectContent dc) {
	    // Errors are logged and an empty list is returned, so a failing lookup only drops these
	    // elements; the other lookup helpers below follow the same rule.
	    ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
	    try {
	        retList = getChildrenName(dc, CLUSTERCOMPUTERESOURCE, false, false);
	    } catch (Exception ee) {
	        ThreadLocalLogger.log("Exception in ClusterComputeResource ", ee, true);
	    }
	    return retList;
	}
	@SuppressWarnings("CallToPrintStackTrace")
	private ArrayList<NameAndUuidInfo> getClusterInDC(ObjectContent dc) {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		try {
			// The third argument, true, keeps object content, which fetchDetails needs to find
			// each cluster's hosts and resource pools.
			retList = getChildrenName(dc, COMPUTERESOURCE, true, false);
		} catch (Exception ee) {
			ThreadLocalLogger.log("Exception fetching cluster ", ee, true);
		}
		return retList;
	}

	private ArrayList<NameAndUuidInfo> getStoragePodInvCenter() {
		// The pods are searched without a container, so in the output they are not tied to any
		// datacenter.
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();

		try {
			// Fetch all Storage Pods (Datastore Clusters) present in the vCenter
			List<ObjectContent> storagePods = connectionInfo.getConnection()
					.findAllObjects(STORAGEPOD, NAME);

			// If the list is null or empty, return an empty result
			if (storagePods == null || storagePods.isEmpty()) {
				ThreadLocalLogger.log("No Datastore Cluster (StoragePod) found in the vCenter.");
				return retList;
			}

			// Iterate through the fetched Storage Pods and add their details to the result list
			for (ObjectContent pod : storagePods) {
				// Get the unique identifier (UUID) of the Storage Pod
				String uuid = pod.getObj().getValue();

				// Get the name of the Storage Pod
				String name = ObjectUtils.getPropertyValue(pod, NAME);

				// Log the details of the found Storage Pod for debugging or monitoring purposes
				ThreadLocalLogger.log("Found Storage Pod in vCenter: " + name + ", uuid: " + uuid);

				// Add the Storage Pod details to the result list
				retList.add(new NameAndUuidInfo(name, uuid, pod));
			}
		} catch (Exception e) {
			// Log any exceptions that occur during the process
			ThreadLocalLogger.log("Exception in getStoragePod ", e, true);
		}

		// Return the list of Storage Pods
		return retList;
	}

	/**
	 * * Here we are getting the all the host descendents associated with the
	 * cluster.
	 * 
	 * @param cluster
	 * @return Instance of ArrayList<NameAndUuidInfo>
	 */
	@SuppressWarnings("CallToPrintStackTrace")
	private ArrayList<NameAndUuidInfo> getHostsInCluster(ObjectContent cluster) {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		try {
			if (cluster != null) {
				// matchWithParent false keeps every host found under the cluster, each with its
				// object content.
				retList = getChildrenHardwareAndSummary(cluster, HOSTSYSTEM, false);
			} else {
				ThreadLocalLogger.log("getHostsInCluster : cluster managed entity obtained null. Cluster name: null");
			}
		} catch (Exception ee) {
			ThreadLocalLogger.log("Exception host in cluster ", ee, true);
		}
		return retList;
	}

	/**
	 * Here we are getting the resource pools present
	 * 
	 * @param cluster
	 * @return Instance of ArrayList<NameAndUuidInfo>
	 */
	@SuppressWarnings("CallToPrintStackTrace")
	private ArrayList<NameAndUuidInfo> getResourcePoolInCluster(ObjectContent cluster) {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		try {
			// isParentRP true drops pools named Resources and keeps object content for the parent
			// lookup below.
			ArrayList<NameAndUuidInfo> children = getChildrenName(cluster, RESOURCEPOOL, true, true);
			List<ManagedObjectReference> parentMORs = new ArrayList<>();
			for (int i = 0; i < children.size(); i++) {
				// Parent references are collected in the same order as children, and the loop
				// below relies on fetchMetrics returning parents in request order, index for
				// index.
				parentMORs.add((ManagedObjectReference) ObjectUtils.getPropertyObject(children.get(i).getObjectContent(), "parent"));
			}
			if (parentMORs.size() > 0) {
				List<ObjectContent> parents = connectionInfo.getConnection().fetchMetrics(parentMORs, NAME);
				for (int i = 0; i < parents.size(); i++) {
					String parentName = ObjectUtils.getPropertyValue(parents.get(i), NAME);
					// Only pools whose parent is named Resources count as direct pools here.
					// Example: for Resources > PoolA > PoolB, PoolA is kept here and PoolB comes
					// from PoolA's own lookup. A null parent name throws, and the catch returns
					// whatever was added so far.
					if (parentName.equals(RESOURCES)) {
						retList.add(children.get(i));
					}
				}
			}
		} catch (Exception ee) {
			ThreadLocalLogger.log("Exception in resource pool in cluster ", ee, true);
		}
		return retList;
	}

	@SuppressWarnings("CallToPrintStackTrace")
	private ArrayList<NameAndUuidInfo> getResourcePoolInRP(ObjectContent parentRP) {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		try {
			// isParentRP false filters no names, so every child pool found under the given pool is
			// returned without object content.
			retList = getChildrenName(parentRP, RESOURCEPOOL, false, false);
		} catch (Exception ee) {
			ThreadLocalLogger.log("Exception while fetching child name ", ee, true);
		}
		return retList;
	}

	@SuppressWarnings("CallToPrintStackTrace")
	private ArrayList<NameAndUuidInfo> getHostInDC(ObjectContent dc) {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		try {
			// matchWithParent true keeps only hosts whose name property equals the datacenter's
			// name, ignoring case.
			retList = getChildrenHardwareAndSummary(dc, HOSTSYSTEM, true);
		} catch (Exception ee) {
			ThreadLocalLogger.log("Exception while getting hardware summary ", ee, true);
		}
		return retList;
	}

	private ArrayList<NameAndUuidInfo> getChildrenName(ObjectContent objectContent, String objectNameToFind,
			boolean saveObjectContent, boolean isParentRP) throws Exception {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		// A null container, as when object content was not kept, yields an empty list.
		if (objectContent == null) {
			return retList;
		}
		// Finds objects of the given type under the container, fetching only their name and parent
		// properties.
		List<ObjectContent> childrens = connectionInfo.getConnection().findAllObjects(objectNameToFind,
				connectionInfo.getConnection().getServiceContent(), objectContent.getObj(), NAME, "parent");
		if (childrens == null) {
			return retList;
		}
		for (int i = 0; i < childrens.size(); i++) {
			String uuid = childrens.get(i).getObj().getValue();
			// toString on the name property throws when the name is missing; callers then catch
			// the error and return an empty list.
			String name = ObjectUtils.getPropertyObject(childrens.get(i), NAME).toString();
			// if parent resource pool then child resource pools will add otherwise default resource pool will add
			if (isParentRP && name.equals(RESOURCES)) {
			} else {
				// Object content is kept only when asked, for callers that need nested lookups.
				retList.add(new NameAndUuidInfo(name, uuid, saveObjectContent ? childrens.get(i) : null));
			}

		}
		return retList;
	}

	private ArrayList<NameAndUuidInfo> getChildrenHardwareAndSummary(ObjectContent objectContent, String objectNameToFind, boolean matchWithParent) throws Exception {
		ArrayList<NameAndUuidInfo> retList = new ArrayList<>();
		// The container must have a name property, even though the name is compared only when
		// matchWithParent is true.
		String parentName = ObjectUtils.getPropertyValue(objectContent, NAME).toString();
		List<ObjectContent> childrens = connectionInfo.getConnection().findAllObjects(objectNameToFind, connectionInfo.getConnection().getServiceContent(), objectContent.getObj(), NAME, HARDWARE, SUMMARY);
		if (childrens == null) {
			return retList;
		}
		for (int i = 0; i < childrens.size(); i++) {
			// The UUID comes from the host's hardware system info and the name from its summary
			// config, not from the name property.
			String uuid = ((HostHardwareInfo) ObjectUtils.getPropertyObject(childrens.get(i), HARDWARE)).getSystemInfo().getUuid();
			String name = ((HostListSummary) ObjectUtils.getPropertyObject(childrens.get(i), SUMMARY)).getConfig().getName();
			// As clustercomputeresource has both child host and standalone host.
			if (matchWithParent) {
				// Compares the host's name property with the container's name, ignoring case.
				if (parentName != null && parentName.equalsIgnoreCase(ObjectUtils.getPropertyValue(childrens.get(i), NAME).toString())) {
					retList.add(new NameAndUuidInfo(name, uuid, childrens.get(i)));
				}
			} else {
				retList.add(new NameAndUuidInfo(name, uuid, childrens.get(i)));
			}
		}
		return retList;
	}

	@SuppressWarnings({ "CallToPrintStackTrace", "null" })
	private String getResponseXML(ArrayList<InventoryDetails> inventoryDetails, Hashtable props) {

		String xmlString = "";
		try {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
			// The root element DC carries run-wide status, and all inventory elements go beneath
			// it.
			Element vcNode = doc.createElement(DC);
			vcNode.setAttribute(AVAILABILITY, "" + availability);
			vcNode.setAttribute(ERROR_CODE, "" + errorcode);
			// For example, availability 1 writes 0 here, and availability 0 writes 1.
			vcNode.setAttribute(SCRIPT_AVAILABILITY, "" + String.valueOf((availability == 1) ? 0 : 1));
			vcNode.setAttribute(SCRIPT_MESSAGE, "" + script_message);
			try {
				// Build and version each sit in their own try, so one failing lookup does not
				// block the other or the rest of the XML.
				if (!connectionInfo.isConnectionFailed()) {
					if (connectionInfo.getConnection().getServiceContent().getAbout().getBuild() != null) {
						vcNode.setAttribute("Build", connectionInfo.getConnection().getServiceContent().getAbout().getBuild()); //No I18N
					}
				}
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception: Failed to fetch Build number of vCenter ", e, true);
			}
			try {
				if (!connectionInfo.isConnectionFailed()) {
					if (connectionInfo.getConnection().getServiceContent().getAbout().getVersion() != null) {
						vcNode.setAttribute(VERSION, connectionInfo.getConnection().getServiceContent().getAbout().getVersion());
					}
				}
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception: Failed to fetch vCenter version ", e, true);
			}

			// Identity keys from the arguments are copied only when present.
			if (props.containsKey(MID)) {
				vcNode.setAttribute(MID, "" + props.get(MID));
			}
			if (props.containsKey(LOCID)) {
				vcNode.setAttribute(LOCID, "" + props.get(LOCID));
			}
			if (props.containsKey(CT)) {
				vcNode.setAttribute(CT, "" + props.get(CT));
			}
			if (props.containsKey(MT)) {
				vcNode.setAttribute(MT, "" + props.get(MT));
			}
			if (props.containsKey(VMWARE_RESOURCE_REMOVAL_JSON)) {
				vcNode.setAttribute(VMWARE_RESOURCE_REMOVAL_JSON, "" + props.get(VMWARE_RESOURCE_REMOVAL_JSON));
			}

			// Task and event counts arrive as a JSON string; each known key becomes an attribute,
			// warningAlarms is written as TroubledAlarms, and the entry is removed, so a later run
			// writes counts only if a new value is stored.
			if (props.containsKey("vmware_events_tasks_metadata")) {
				JSONObject metadata = new JSONObject(props.get("vmware_events_tasks_metadata").toString());
				if (metadata.has("totalEvents")) vcNode.setAttribute("TotalEvents", "" + metadata.get("totalEvents"));
				if (metadata.has("totalTasks")) vcNode.setAttribute("TotalTasks", "" + metadata.get("totalTasks"));
				if (metadata.has("successfulTasks")) vcNode.setAttribute("SuccessfulTasks", "" + metadata.get("successfulTasks"));
				if (metadata.has("failedTasks")) vcNode.setAttribute("FailedTasks", "" + metadata.get("failedTasks"));
				if (metadata.has("queuedTasks")) vcNode.setAttribute("queuedTasks", "" + metadata.get("queuedTasks"));
				if (metadata.has("runningTasks")) vcNode.setAttribute("runningTasks", "" + metadata.get("runningTasks"));
				if (metadata.has("unknownStateTasks")) vcNode.setAttribute("unknownStateTasks", "" + metadata.get("unknownStateTasks"));
				if (metadata.has("totalAlarms")) vcNode.setAttribute("TotalAlarms", "" + metadata.get("totalAlarms"));
				if (metadata.has("criticalAlarms")) vcNode.setAttribute("CriticalAlarms", "" + metadata.get("criticalAlarms"));
				if (metadata.has("warningAlarms"))
					vcNode.setAttribute("TroubledAlarms", "" + metadata.get("warningAlarms"));
				props.remove("vmware_events_tasks_metadata");
			}

			if (isDiscovery) {
				vcNode.setAttribute(DISCOVERY, TRUE);
			}
			doc.appendChild(vcNode);

			int dccount = 0;
			int clscount = 0;
			int resourcepoolcount = 0;
			int dsclusterCount = 0;
			// Each element is nested under an element of its parent type whose UUID equals its
			// parent key, so parents must already be in the document.
			for (int i = 0; i < inventoryDetails.size(); i++) {
				InventoryDetails inventoryElement = inventoryDetails.get(i);
				String elementName = inventoryElement.getName();
				String elementType = inventoryElement.getType();
				String elementParent = inventoryElement.getParent();
				String elementParentType = inventoryElement.getParentType();
				String uuid = inventoryElement.getUUID();
				Element elem = doc.createElement(elementType);
				elem.setAttribute(UUID, uuid);
				// The uppercase NAME attribute is the same one read back for ESX_HOSTNAME below.
				elem.setAttribute("name".toUpperCase(), elementName);
				elem.setAttribute(PARENT, elementParent);

				if (elementType.equalsIgnoreCase(DATACENTER)) {
					dccount++;
				} else if (elementType.equalsIgnoreCase(CLUSTERCOMPUTERESOURCE)) {
					clscount++;
				} else if (elementType.equalsIgnoreCase(RESOURCEPOOL)) {
					resourcepoolcount++;
				} else if (elementType.equalsIgnoreCase(DATASTORECLUSTER)) {
					dsclusterCount++;
				}

				// morId is written only for these three types, and only when it is set.
				if ((elementType.equalsIgnoreCase(VMWARECLUSTER) || elementType.equalsIgnoreCase(HOSTSYSTEM) || elementType.equalsIgnoreCase(DATASTORECLUSTER)) && inventoryElement.getMorId() != null) {
					elem.setAttribute(MORID, inventoryElement.getMorId());
				}

				if (elementType.equalsIgnoreCase(HOSTSYSTEM)) {
					elem.setAttribute(ESX_HOSTNAME, "" + elem.getAttribute(NAME.toUpperCase()));
					// ESX_PORT falls back to 443 when PORT is absent.
					elem.setAttribute(ESX_PORT, Util.getProperty(props, PORT, "443"));
				}
				// getChildId is called after the UUID, NAME and PARENT attributes are already set
				// on the element.
				elem.setAttribute("mid", Util.getChildId(RESOURCETYPE_VS_ALIASNAME.get(elementType.toLowerCase()), elem, props));
				// Parent "-1" marks datacenters and datastore clusters, which attach straight to
				// the root.
				if (elementParent.equals("-1")) {
					elem.setAttribute(CHILDRESOURCE, TRUE);
					elem.setAttribute(AVAILABILITY, "" + availability);
					elem.setAttribute(ERROR_CODE, "" + errorcode);
					elem.setAttribute(SCRIPT_AVAILABILITY, "" + String.valueOf((availability == 1) ? 0 : 1));
					elem.setAttribute(SCRIPT_MESSAGE, "" + script_message);
					vcNode.appendChild(elem);
				} else {
					// Searches the whole document for elements of the parent type; if none has a
					// matching UUID, the element never joins the document and is missing from the
					// output.
					NodeList nList = doc.getElementsByTagName(elementParentType);
					for (int j = 0; j < nList.getLength(); j++) {
						Node n = nList.item(j);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							Element elemNode = (Element) n;
							if (elemNode.hasAttribute(UUID)) {
								if (("" + elemNode.getAttribute(UUID)).equals(elementParent)) {
									elem.setAttribute(CHILDRESOURCE, TRUE);
									elem.setAttribute(AVAILABILITY, "" + availability);
									elem.setAttribute(ERROR_CODE, "" + errorcode);
									elem.setAttribute(SCRIPT_AVAILABILITY, "" + String.valueOf((availability == 1) ? 0 : 1));
									elem.setAttribute(SCRIPT_MESSAGE, "" + script_message);
									elemNode.appendChild(elem);
								}
							}
						}
					}

				}
			}
			try {
				// Performance text is parsed after the inventory, so its rows follow the inventory
				// under the root; a parsing error is logged and the inventory is kept.
				convertTextDataAndAppendToXML(vcenterPerfData.toString(), doc, vcNode);
			} catch (Exception e) {
				ThreadLocalLogger.log(" Exception in constructing XML ", e, true);
			}

			// Sessions are fetched at most once per hour for each argument table.
			if(isFetchAndAppendSessionAllowedInDC(props)) {
				fetchAndAppendSessions(doc,vcNode);
			}

			// A vCenterSessions element named after the host with "_sessions" is added on every
			// run, with its own mid from getChildId.
			Element elem = doc.createElement("vCenterSessions");
			elem.setAttribute("Name",credential.getHostname()+"_sessions");
			elem.setAttribute(MID,Util.getChildId(RESOURCETYPE_VS_ALIASNAME.get("vCenterSessions".toLowerCase()), elem, props));
			elem.setAttribute(CHILDRESOURCE, TRUE);
			vcNode.appendChild(elem);
			 // Any exception before this point leaves the response as an empty string.
			 xmlString = getXMLResponseAsString(doc);

		}catch (Exception e) {
			ThreadLocalLogger.log(" Exception in constructing XML ", e, true);
		}

		return xmlString;
	}

	private boolean isFetchAndAppendSessionAllowedInDC(Hashtable props) {
		// The timestamp lives in the argument table, so it carries over between runs only when the
		// caller reuses that table.
		Long lastFetchAndAppendSessionTime = (Long) props.getOrDefault("lastFetchAndAppendSessionTime", null);
		// Uptime mode never fetches sessions and leaves the timestamp alone.
		if (isUptimeMonitoring) return false;
		else if (lastFetchAndAppendSessionTime == null) {
			ThreadLocalLogger.log("Fetch and append user sessions in DC");
			// The first run fetches sessions and stores the current time.
			props.put("lastFetchAndAppendSessionTime", System.currentTimeMillis());
			return true;
		} else {
			// Example: with the last fetch at t=0, t=3,600,000 ms returns true and stores the new
			// time, while t=3,599,999 returns false.
			if (System.currentTimeMillis() - lastFetchAndAppendSessionTime >= LAST_FETCH_AND_APPEND_SESSION_IN_DC) {
				ThreadLocalLogger.log("Fetch and append user sessions in DC");
				props.put("lastFetchAndAppendSessionTime", System.currentTimeMillis());
				return true;
			}
		}
		return false;
	}


	@SuppressWarnings("empty-statement")
	private void convertTextDataAndAppendToXML(String tableData, Document doc, Element vcNode) throws Exception {

		String line = null;
		boolean insideTable;
		int indexOfEqualSign = -1;
		String tableNodeName = null;
		insideTable = false;
		ArrayList columnNamesList = null;
		Element row = null;
		String colValues[] = null;
		int length = -1;
		TextToXMLParser parser = new TextToXMLParser();
		StringReader sr = new StringReader(tableData);
		BufferedReader br = new BufferedReader(sr);
		// Line format: a "<--table...starts-->" marker, header lines parsed by TextToXMLParser,
		// pipe-separated rows until "<--table...ends-->"; any other line containing '=' becomes a
		// root attribute.
		while ((line = br.readLine()) != null) {

			if (line.startsWith("<--table") && line.endsWith("starts-->")) {

				// The row element name is taken from the start marker line.
				tableNodeName = parser.getXMLNodeNameFromTextString("table", line);
				insideTable = true;
				// parseHeader reads from the same reader, so the header lines it consumes are not
				// treated as rows.
				columnNamesList = parser.parseHeader(br);
				;

			} else if (line.startsWith("<--table") && line.endsWith("ends-->")) {

				insideTable = false;

			} else if (insideTable == true) {

				row = doc.createElement(tableNodeName);
				// Values are matched to header columns by position, and empty column names are
				// skipped; header ["", "A", "B"] with line "|1|2" sets A="1" and B="2".
				colValues = line.split("\\|");
				length = (columnNamesList).size();
				for (int i = 0; i < length; i++) {
					if (!(columnNamesList.get(i).toString()).isEmpty()) // just a check for the starting | case to
																		// avoid columns with empty values
																		row.setAttribute(columnNamesList.get(i).toString(), colValues[i].trim());
				}
				vcNode.appendChild(row);

			} else {
				indexOfEqualSign = line.indexOf("=");
				if (indexOfEqualSign == -1) // just escaping few newLines with no equal sign
				{
					continue;
				}
				// Splits at the first '=' and strips parentheses from the key; "AvgCPUUtil=7" sets
				// AvgCPUUtil="7", and "A(b)=1=2" sets Ab="1=2".
				String attributeName = line.substring(0, indexOfEqualSign);
				attributeName = attributeName.replaceAll("\\(", "");
				attributeName = attributeName.replaceAll("\\)", "");
				String value = line.substring(indexOfEqualSign + 1);

				vcNode.setAttribute(attributeName, value);
			}
		}
	}

	private void fetchAndAppendSessions(Document doc,Element vcNode) {
		long startTime = System.currentTimeMillis();
		// Does nothing without a connection object; any error is logged, and no session elements
		// are added after the point of failure.
		if (connectionInfo.getConnection() != null) {
			try {
				UserSession currentLiveUserSession = null;
				// Without the all-sessions setting, no list is fetched and currentLiveUserSession
				// stays null, so nothing is appended.
				if (VMWareConfigUtil.isFetchAllVCenterSessions()) {
					startTime = System.currentTimeMillis();
					ArrayOfUserSession allUserSessions = connectionInfo.getConnection().fetchAllUserSessions();
					ThreadLocalLogger.log(new StringBuilder("Time to fetch all user sessions : ").append(System.currentTimeMillis() - startTime).append(" ms"));
					int sessionCount = allUserSessions.getUserSession().size();
					// Above 50 sessions only per-user counts are written, so 60 sessions from two
					// users give two SessionMetaInfo elements; at 50 or fewer, each session is
					// written in full.
					if (allUserSessions.getUserSession().size() > 50) {
						HashMap<String, Integer> sessionInfo = new HashMap<>();
						for (UserSession session : allUserSessions.getUserSession()) {
							// The pooled connection's own session is recognised by its key in
							// either branch and written again below as CurrentSession.
							if (session.getKey().equals(connectionInfo.getConnection().getSession().getKey())) {
								currentLiveUserSession = session;
							}
							if (sessionInfo.get(session.getUserName()) == null) {
								sessionInfo.put(session.getUserName(), 1);
							} else {
								sessionInfo.put(session.getUserName(), sessionInfo.get(session.getUserName()) + 1);
							}
						}
						Element sessionInfoEle = doc.createElement("SessionInfo");
						sessionInfoEle.setAttribute("totalSessions",String.valueOf(sessionCount));
						for (Map.Entry<String, Integer> entry : sessionInfo.entrySet()) {
							Element sessionEle = doc.createElement("SessionMetaInfo");
							sessionEle.setAttribute("username", entry.getKey());
							sessionEle.setAttribute("count", String.valueOf(entry.getValue()));
							sessionInfoEle.appendChild(sessionEle);
						}
						vcNode.appendChild(sessionInfoEle);
					} else {
						Element sessionInfoEle = doc.createElement("SessionInfo");
						sessionInfoEle.setAttribute("totalSessions",String.valueOf(allUserSessions.getUserSession().size()));
						for (UserSession session : allUserSessions.getUserSession()) {
							if (session.getKey().equals(connectionInfo.getConnection().getSession().getKey())) {
								currentLiveUserSession = session;
							}

							Element elem = doc.createElement("Session");
							elem.setAttribute("USER_NAME", session.getUserName());
							elem.setAttribute("IP_ADDRESS", session.getIpAddress());
							elem.setAttribute("USER_AGENT", session.getUserAgent());
							// Times go through GregorianCalendar to Date.toString, which formats
							// them in the JVM's default time zone.
							elem.setAttribute("LOGIN_TIME", session.getLoginTime().toGregorianCalendar().getTime().toString());
							elem.setAttribute("API_CALL_COUNT", String.valueOf(session.getCallCount()));
							elem.setAttribute("LAST_ACTIVE_TIME", session.getLastActiveTime().toGregorianCalendar().getTime().toString());
							elem.setAttribute("KEY", session.getKey());
							sessionInfoEle.appendChild(elem);
						}
						vcNode.appendChild(sessionInfoEle);
					}
				}
				if (currentLiveUserSession != null) {
					Element elem = doc.createElement("CurrentSession");
					elem.setAttribute("USER_NAME", currentLiveUserSession.getUserName());
					elem.setAttribute("IP_ADDRESS", currentLiveUserSession.getIpAddress());
					elem.setAttribute("USER_AGENT", currentLiveUserSession.getUserAgent());
					elem.setAttribute("LOGIN_TIME", currentLiveUserSession.getLoginTime().toGregorianCalendar().getTime().toString());
					elem.setAttribute("API_CALL_COUNT", String.valueOf(currentLiveUserSession.getCallCount()));
					elem.setAttribute("LAST_ACTIVE_TIME", currentLiveUserSession.getLastActiveTime().toGregorianCalendar().getTime().toString());
					elem.setAttribute("KEY", currentLiveUserSession.getKey());
					vcNode.appendChild(elem);
				}
			} catch (Exception e) {
				ThreadLocalLogger.log("Exception in fetch and append session ", e, true);
			}
		}
	}

	@SuppressWarnings("NestedAssignment")
	private String getXMLResponseAsString(Document doc) {
		StringWriter writer = new StringWriter();
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The indent amount uses the Apache xslt output property, which only transformers that
			// recognise it honour.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);

		} catch (Exception e) {
			ThreadLocalLogger.log("Exception in XML construct ", e, true);

		}
		// On a transformer failure, whatever was written so far, possibly nothing, is returned.
		return writer.toString();
	}

	/**
	 * Finds the virtual machine whose guest IP matches the vCenter host name.
	 *
	 * @param props
	 * @return the matching VM, or null if none is found
	 */
	private ObjectContent getVMetricsForVCenter(Hashtable props) {
		try {
			// HOSTNAME must be the IP string itself to match, since it is compared exactly with
			// each VM's guest IP address.
			String vcenterIp = (String) props.get(HOSTNAME);
			// Fetches every VM with the VM_METRICS properties and returns the first match; an
			// exception is logged and gives null.
			List<ObjectContent> vms = connectionInfo.getConnection().findAllObjects(VIRTUALMACHINE, VMwareSDKDataCollectionConstants.VMwareVM.VM_METRICS);
			for (ObjectContent vm : vms) {
				GuestInfo vmGuestInfo = (GuestInfo) ObjectUtils.getPropertyObject(vm, "guest");
				if (vmGuestInfo != null && vmGuestInfo.getIpAddress() != null) {
					String vmIp = vmGuestInfo.getIpAddress();
					if (vmIp != null && vmIp.equals(vcenterIp)) {
						return vm;
					}
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception in fetching vm vcenter metrics ", e, true);
		}
		return null;
	}

	/**
	 * This method helps to get performance metrics of vcenter
	 */
	@SuppressWarnings("CallToPrintStackTrace")
	private void collectVmMetrics() {
		// Counter failures are logged here, so the inventory and the XML still go out.
		try {
			long perfMetricStartTime = System.currentTimeMillis();
			fetchPerformanceMetrics();
			ThreadLocalLogger.log(new StringBuilder().append("VCenter performance metrics time taken : ").append(System.currentTimeMillis() - perfMetricStartTime).append(" ms"));
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception: Failed to fetch vcenter performance metrics ", e, true);
		}
	}

	private void fetchPerformanceMetrics() throws RuntimeFaultFaultMsg {

		HashMap<String, Integer> countersIdMap = new HashMap();
		HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap();

		// Counter descriptions for the connection; the two maps built below translate between ids
		// and full names in both directions.
		List<PerfCounterInfo> perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInfo.getConnection());

		ManagedObjectReference perfManagerMOR = connectionInfo.getConnection().getServiceContent().getPerfManager();
		VimPortType port = connectionInfo.getConnection().getVimPort();

		// Build a lookup of all supported performance counters by id and by full name.

		for (PerfCounterInfo perfCounter : perfCounters) {
			Integer counterId = perfCounter.getKey();
			countersInfoMap.put(counterId, perfCounter);
			String counterGroup = perfCounter.getGroupInfo().getKey();
			String counterName = perfCounter.getNameInfo().getKey();
			String counterRollupType = perfCounter.getRollupType().toString();
			// Full names take the form group.name.ROLLUP, such as cpu.usage.AVERAGE, matching
			// VMWARE_VM_PERFORMANCE_METRICS and the switch in
			// updateAppropriatePerformanceCounterValue.
			String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;
			countersIdMap.put(fullCounterName, counterId);

		}

		List<PerfMetricId> perfMetricIds = new ArrayList<>();

		for (int i = 0; i < VMwareSDKDataCollectionConstants.VMwareVM.VMWARE_VM_PERFORMANCE_METRICS.length; i++) {
			PerfMetricId metricId = new PerfMetricId();
			metricId.setCounterId(countersIdMap.get(VMwareSDKDataCollectionConstants.VMwareVM.VMWARE_VM_PERFORMANCE_METRICS[i]));
			// Instance "*" asks for every instance, the aggregate series as well as per-device
			// ones.
			metricId.setInstance("*");
			perfMetricIds.add(metricId);
		}

		// Query the latest sample of the VM's performance counters
		int intervalId = 20;
		// Interval 20 with a single CSV sample requests the latest real-time sample for the
		// matched VM.
		PerfQuerySpec querySpecification = new PerfQuerySpec();
		querySpecification.setEntity(vcenterMetricsFetched.getObj());
		querySpecification.setIntervalId(intervalId);
		querySpecification.setFormat("csv");
		querySpecification.setMaxSample(1);
		List<PerfQuerySpec> pqsList = new ArrayList<>();
		pqsList.add(querySpecification);
		List<PerfEntityMetricBase> retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
		String metricKey;
		long totalSampleValues;
		for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {
			// The cast holds because the query asked for csv format.
			PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
			List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();
			List<Long> dataSamples;
			String[] individualValues;
			PerfMetricSeriesCSV csv;
			entityStatsCsv.getSampleInfoCSV();
			for (PerfMetricSeriesCSV metricValues : metricsValues) {
				csv = metricValues;
				PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
				metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType();
				// Samples are averaged with integer division, then cpu and mem usage are divided
				// by 100 and other mem counters by 1024; a cpu.usage sample "2550" becomes 25.
				individualValues = csv.getValue().split(",");
				dataSamples = Stream.of(individualValues).map(Long::valueOf).collect(Collectors.toList());
				totalSampleValues = 0;
				for (Long currentValue : dataSamples) {
					totalSampleValues += currentValue;
				}
				totalSampleValues /= dataSamples.size();
				if ("cpu.usage.AVERAGE".equals(metricKey) || "mem.usage.AVERAGE".equals(metricKey)) {
					totalSampleValues /= 100;
				} else if (metricKey.startsWith("mem.")) {
					totalSampleValues /= 1024;
				}
				updateAppropriatePerformanceCounterValue(csv, pci, totalSampleValues);
			}
		}

	}

	private void updateAppropriatePerformanceCounterValue(PerfMetricSeriesCSV csv, PerfCounterInfo pci, long totalSampleValues) {

		try {
			// Only the aggregate series, whose instance is empty, is written; per-device series
			// add nothing.
			boolean isVMPerformanceMetric = csv.getId().getInstance().equalsIgnoreCase("");
			if (isVMPerformanceMetric) {
				// Each recognised counter appends one key=value line, such as AvgCPUUtil=25; other
				// counters are ignored.
				switch (pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType()) {
				case "cpu.usage.AVERAGE":
					vcenterPerfData.append(CPU_UTILIZATION).append(totalSampleValues).append('\n');
					break;
				case "mem.usage.AVERAGE":
					vcenterPerfData.append(MEMORY_UTILIZATION).append(totalSampleValues).append('\n');
					break;
				case "net.usage.AVERAGE":
					vcenterPerfData.append(NETWORK_UTILIZATION).append(totalSampleValues).append('\n');
					break;
				case "disk.usage.AVERAGE":
					vcenterPerfData.append(DISK_UTILIZATION).append(totalSampleValues).append('\n');
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log("Exception in performance counter value ", e);
		}
	}

	public void fetchEvents(Hashtable arguments) throws Exception {
		boolean eventsDiscovery = Util.getBooleanValue(Util.getProperty(arguments, TASKSEVENTSDISCOVERY, FALSE), false);
		// Return if eventsDiscovery is false
		if (!eventsDiscovery) {
			return;
		}

		// The first call only stores 0; a later call where the stored time is 0, or older than six
		// hours, starts a collector.
		if (arguments.containsKey("vcenter_events_collected_time")) {
			Object collectedTimeObj = arguments.get("vcenter_events_collected_time");
			// Accepts the time as a Number or as a decimal string; non-numeric text makes
			// parseLong throw, and startDatacollection logs it.
			long lastCollectedTime = collectedTimeObj instanceof Number
					? ((Number) collectedTimeObj).longValue()
					: Long.parseLong(collectedTimeObj.toString());

			if (lastCollectedTime == 0 || (System.currentTimeMillis() - lastCollectedTime) > VCENTER_EVENTS_COLLECTION_INTERVAL) {

				VMwareVCenterConfiguration configuration = new VMwareVCenterConfiguration();
				configuration.setAvailability(1);
				VMCredential cred = new VMCredential(credential.getHostname(), Integer.toString(credential.getPort()), credential.getUsername(), credential.getPassword(), credential.getHostname());
				configuration.setConfig(arguments);
				configuration.setVMCredential(cred);
				// Six hours expressed in minutes, 360.
				configuration.setPollInterval((int) TimeUnit.HOURS.toMinutes(6));
				configuration.setIsDiscovery(false);
				// The time is stored before the thread starts, so calls within the next six hours
				// do not start another collector.
				arguments.put("vcenter_events_collected_time", System.currentTimeMillis());
				// Runs on a new thread that startDatacollection does not wait for.
				Thread collector = new Thread(new VMwareVCenterMetricsCollector(configuration));
				collector.start();
			}
		} else {
			arguments.put("vcenter_events_collected_time", 0L);
		}
	}
}
