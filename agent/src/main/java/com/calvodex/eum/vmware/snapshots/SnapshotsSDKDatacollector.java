/*
 * Collects snapshot and space metrics for one VMware datastore and returns them as converted
 * properties for the data-collection framework. fetchSnapshotsMetrics parses the config, then
 * createSnapshotMetricsObject walks the credential list, borrows a pooled connection, finds the
 * datastore by cached reference or by name, and reads its summary and attached VMs. For each VM,
 * in batches of 50, updateSpaceMetrics sizes disk, snapshot, swap and log files from the VM
 * layout, updateSnapshotsInformation walks the snapshot tree, and getSnapshotsSize sizes snapshots
 * from the extended layout. Results build up in the shared snapshotMetrics object, which
 * SnapshotsMetricsFormatter turns into text before TextToXMLParser converts it. Instance fields
 * carry the current credential, the datastore reference and the browse target between these steps,
 * so the steps depend on running in that order.
 */
package com.calvodex.eum.vmware.snapshots;

import static com.calvodex.eum.vmware.connection.utils.ObjectUtils.getPropertyObject;

import com.google.common.collect.Lists;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.snapshots.SnapshotVMMetrics.DatastoreVMFileDetails;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;
import com.calvodex.eum.vservers.util.MathUtil;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualMachineSnapshotTree;
import com.vmware.vim25.ArrayOfVirtualMachineUsageOnDatastore;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InvalidDatastoreFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachineFileLayoutExSnapshotLayout;
import com.vmware.vim25.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmLogFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapshotsSDKDatacollector implements DiscoveryInterface{

	/**
	 * Keys read from each credential JSON object; getString throws when one is absent, and the
	 * loop's outer catch then skips that credential.
	 */
	private static final String HOSTNAME = "hostname";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String PORT = "port";
	private static final String MONITOR_TYPE = "monitortype";
	
	/**
	 * Set once the datastore summary has been parsed, passed into the datastore search, and left
	 * true for later credentials.
	 */
	boolean datastoreMetadataCollected = false;
	/**
	 * Host and port of the credential being tried; they are overwritten on each loop pass and
	 * copied into every per-VM record built during that pass.
	 */
	private String esxHostAddress = "";
	private String port = "";
	private String userName="";
	private String password = "";
	private boolean isDiscovery;
	private boolean singleThreadPolling=true;
	/**
	 * This is the same Hashtable the framework passed in, so the datastore search writing the
	 * resolved reference under "mor" is visible to the caller.
	 */
	private Hashtable<String, Object> config=new Hashtable<>();
	/**
	 * Datastore reference taken from the config cache; it is replaced by the one found by name
	 * when the cached lookup yields nothing.
	 */
	private ManagedObjectReference managedObject=null;
	public static final String DATASTORE_NAME_KEY = "datastore.summary.name";
	public static final String DATASTORE_ENTITY_NAME = "Datastore";
	/**
	 * Holds the datastore's "browser" property, not a host; it is the target of the folder search
	 * in fetchFilesInformation and is set only outside uptime mode.
	 */
	ManagedObjectReference hostMorReference;
	SnapshotsMetrics snapshotMetrics;
	/**
	 * Matches delta disk names such as vm1-000001.vmdk: a dash, four zeros, at least two more
	 * digits, any character, then vmdk; base disks such as vm1.vmdk do not match.
	 */
	private static final String SNAPSHOT_VMDK_FILE_REGEX = ".*-0000[0-9][0-9]+.vmdk";
	/**
	 * Property set of the datastore last fetched; the metadata and VM parsers read it from here
	 * after the search returns.
	 */
	ObjectContent dsMetricsFetched = null;
	/**
	 * UUIDs of VMs already processed; a VM reached again through a later credential or batch is
	 * skipped, so totals count each VM once per instance.
	 */
	Set<String> dataCollectVirtualMachines;
	Set<String> snapshotRecordsFromServer;

	/**
	 * Set from a failed pooled connection's flag, or forced true when the datastore search hits a
	 * SOAP or illegal-state fault; when true the result carries IDC=1.
	 */
	private boolean ignoreDC = false;
	/**
	 * Uptime monitors request a smaller property list and skip capacity, free space and all VM
	 * parsing.
	 */
	private boolean isUptime = false;
	
	/**
	 * The aggregate and the VM set are created once per instance and fetchSnapshotsMetrics does
	 * not clear them, so a reused instance keeps earlier results and skips VMs already seen.
	 */
	public SnapshotsSDKDatacollector() {
		snapshotMetrics = new SnapshotsMetrics();
		dataCollectVirtualMachines = new HashSet<>();
		snapshotRecordsFromServer = new HashSet<>();
		
	}
	
	/**
	 * Discovery runs the same collection path, only marking the instance as discovery first.
	 */
	@Override
	public HashMap discover(Hashtable config)  {
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Clears the single-thread flag before the full collection; both framework entry points end in
	 * fetchSnapshotsMetrics.
	 */
	@Override
	public HashMap startDatacollection(Hashtable config)  {
		singleThreadPolling = false;
		return fetchSnapshotsMetrics(config);
	}

	/**
	 * Returns the converted metrics on success, or STATUS=FAILED with the message and the
	 * exception object when an exception escapes collection. Failures inside the per-credential
	 * loop are logged there and never reach this catch, so a run where every credential fails
	 * still formats and returns the empty aggregate.
	 */
	public HashMap fetchSnapshotsMetrics(Hashtable config) {
		
		HashMap map = new HashMap();
		try {
			this.config = config;
			ThreadLocalLogger.log(new StringBuilder().append("MID: ").append(config.get("mid")).append(" collectionTime: ").append(config.get("ct")).append(" monitorType: ").append(config.get("mt")));
			// A reference cached in the config by an earlier run, if any; null means the datastore
			// has to be found by name.
			managedObject = VMwareUtil.fetchMorFromConfig(config);

			DatastoreDCConfig configInstance = DatastoreDCConfig.parse(config);
			isUptime = configInstance.isUptimeMonitor();

			ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));

			//Looping into esxhost Information
			createSnapshotMetricsObject(configInstance);
			
				// The formatter reads the aggregate filled by createSnapshotMetricsObject, so this
				// must follow that call; format(false) yields the text handed to the converter.
				SnapshotsMetricsFormatter datstoreMetricFormatter = new SnapshotsMetricsFormatter(snapshotMetrics, configInstance);
				String snapshotMetricsasString = datstoreMetricFormatter.format(false);
				// The conversion request carries the whole config plus source format, target
				// format and data keys, and the converter's returned properties become the result
				// map.
				Properties p = new Properties();
				p.putAll(config);
				DataFormatConvertor dfc = new TextToXMLParser();
				p.setProperty("SourceFormat", "text");//text
				p.setProperty("TargetFormat", "xml");//xml
				p.setProperty("SourceData", snapshotMetricsasString);//data
				Properties resultProp = dfc.convertData(p);
				
				map.putAll(resultProp);
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage",e.getMessage());
			map.put("Exception", e);
		}
		// Checked after both success and failure, so an ignored run reports IDC=1 next to whatever
		// else the map holds.
		if (ignoreDC){
			ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
			map.put("IDC", "1");
		}
		ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(snapshotMetrics.isDataAvailabilty()));
		return map;
	}
	
	
	
	/**
	 * Tries each credential in order, building a vCenter credential when vcenterHostName is
	 * present and an ESX one otherwise. Each attempt borrows a pooled connection, fetches the
	 * datastore and parses it; a failure on one credential is logged and the loop moves on. The
	 * loop stops early only once data is available and the current credential's monitor type is
	 * VCENTER; ESX credentials keep going, with the UUID set preventing double counting of VMs.
	 */
	private void createSnapshotMetricsObject(DatastoreDCConfig configInstance) {
		JSONArray credentials = configInstance.getCredentials();
		for(int i = 0;i<credentials.length();i++) {
			try {
				JSONObject credential = credentials.getJSONObject(i);
				esxHostAddress = credential.getString(HOSTNAME);
				// Port stays a string and is parsed when the credential is built; a non-numeric
				// value throws and the outer catch skips this credential.
				port = credential.getString(PORT);
				userName = credential.getString(USERNAME);
				password = credential.getString(PASSWORD);
				String vCenterIPAddress = null;
				if(credential.has("vcenterHostName")){
					vCenterIPAddress = (String)credential.get("vcenterHostName");
				}
				String monitorType = credential.getString(MONITOR_TYPE);
				
				ThreadLocalLogger.log(new StringBuilder().append("Current credential  ESX:").append(esxHostAddress).append(" vCenter: ").append(vCenterIPAddress));
				
				VMWareCredential vmwareCredential = null;
				//Constructing the Credential Instance
				if(vCenterIPAddress != null) {
					vmwareCredential = VMWareCredential.getCredential(vCenterIPAddress, Integer.parseInt(port), userName, password, true);
				} else {
					vmwareCredential = VMWareCredential.getCredential(esxHostAddress, Integer.parseInt(port), userName, password, false);
				}
				VMwareConnectionInfo connectionInfo = null;
				try {
					long startTime = System.currentTimeMillis();
					connectionInfo = VMwareConnectionHolder.getInstance().getConnection(vmwareCredential);
					ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ").append(System.currentTimeMillis() - startTime).append(" ms [CURRENT-CREDENTIAL :").append(vmwareCredential));
					// A failed pooled connection is turned into an exception so the finally block
					// still hands the connection back to the pool.
					if (connectionInfo.isConnectionFailed()) {
						ignoreDC = connectionInfo.isIgnoreDC();
						throw new Exception("Cannot able to get connection error :" + connectionInfo.getErrorCode()+" ignore dc :"+connectionInfo.isIgnoreDC());
					}
					
					startTime = System.currentTimeMillis();
					// Stored in the instance field because the parsers below read it from there.
					dsMetricsFetched = searchSnapshotRelatedDatastoreObject(connectionInfo, datastoreMetadataCollected, vmwareCredential, configInstance);
					
					
					ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties : ").append(System.currentTimeMillis() - startTime).append(" ms"));
					
					// Null means the datastore was not found with this credential; nothing is
					// parsed and data availability keeps its earlier value.
					if(dsMetricsFetched != null) {

						if (!isUptime) {
							hostMorReference = (ManagedObjectReference) ObjectUtils.getPropertyObject(dsMetricsFetched, "browser");
						}
						// The metadata parse sets data availability, which the VCENTER break check
						// below depends on.
						parseDatastoreMetaInformation();
						if (!isUptime) {
							parseVirtualMachineInformation(connectionInfo.getConnection());
						}
						ThreadLocalLogger.log(new StringBuilder().append("found data so breaking after iteration : ").append(i));
					}
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
				} finally {
					try {
						// Runs even when getConnection itself threw, so connectionInfo can still
						// be null here; an error while surrendering is only logged.
						VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
						ThreadLocalLogger.log(new StringBuilder().append("Connection surrendered"));
					} catch (Exception e) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
					}
				}
				if(snapshotMetrics.isDataAvailabilty() && ("VCENTER").equals(monitorType)) {
					ThreadLocalLogger.log(new StringBuilder().append("Found a vcenter credential so breaking from credential loop"));
					break;
				}
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("Exception while trying to fetch the information while iterating esxi hosts  : ").append(Util.getStackTrace(e)));
			}
		}
	}

	/**
	 * Converts byte counts to GiB rounded to two places: 5,000,000,000 bytes is 4.6566 GiB, times
	 * 100 rounds to 466, divided by 100 gives 4.66. Data is marked available even in uptime mode,
	 * where only the name is read.
	 */
	private void parseDatastoreMetaInformation() {

		if (!isUptime) {
			this.snapshotMetrics.setDatastoreFreespace(Math.round(((Long)getPropertyObject(dsMetricsFetched, "summary.freeSpace")).doubleValue()/(1024*1024*1024)*100.0)/100.0f);
			this.snapshotMetrics.setDatastoreCapacity(Math.round(((Long)getPropertyObject(dsMetricsFetched, "summary.capacity")).doubleValue()/(1024*1024*1024)*100.0)/100.0f);
		}

		this.snapshotMetrics.setDatastoreName((String)getPropertyObject(dsMetricsFetched, "summary.name"));
		this.datastoreMetadataCollected = true;
		this.snapshotMetrics.setDataAvailabilty(true);
	}

	/**
	 * Reads the datastore's attached VM references and fetches their snapshot properties in
	 * batches of 50, so 120 VMs become calls of 50, 50 and 20. An exception in any batch is logged
	 * and ends processing of the remaining batches.
	 */
	private void parseVirtualMachineInformation(VMwareConnection connection) {

		long startTime = System.currentTimeMillis();
		try {
			ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) getPropertyObject(dsMetricsFetched, "vm");
			if (associatedVMMOReferences != null) {
				List<ManagedObjectReference> overAllVMMangedObjects = associatedVMMOReferences.getManagedObjectReference();
				if (overAllVMMangedObjects != null) {
					List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);
					for(List<ManagedObjectReference> vms : subLists) {
						
						List<ObjectContent> virtualMachineData = connection.fetchMetrics(vms, VMwareSDKDataCollectionConstants.Snapshots.VM_METRICS);
						Map vmLatenceis = new HashMap();
						fetchVirtualMachineInformation(connection, virtualMachineData, vms, vmLatenceis);
					}
				}
				
			}
		} catch(Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching VM details  : ").append(Util.getStackTrace(e)));
		} finally {
			ThreadLocalLogger.log(new StringBuilder().append("Time taken to fetch VM details associated to datastore : ").append(System.currentTimeMillis() - startTime).append(" ms"));
		}
	}
	
	/**
	 * Pairs each fetched property set with the reference at the same index in vms, so it relies on
	 * fetchMetrics returning results in request order. For each unseen VM it sizes files with
	 * updateSpaceMetrics, builds the snapshot list from the tree, then overrides per-snapshot
	 * sizes and the VM total with extended-layout figures before folding the VM into the
	 * aggregate.
	 */
	private void fetchVirtualMachineInformation(VMwareConnection connection, List<ObjectContent> associatedVMList, List<ManagedObjectReference> vms, Map vmLatenceis)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		
		for (int j = 0; j < associatedVMList.size(); j++) {
			Map<String,Double> snapshotDetails = new HashMap<String,Double>();
			ObjectContent currentVM = associatedVMList.get(j);
			SnapshotVMMetrics datastoreVMMetric = new SnapshotVMMetrics();
			datastoreVMMetric.setMor(vms.get(j));
			datastoreVMMetric.setUuid((String)getPropertyObject(currentVM, "summary.config.uuid"));
			datastoreVMMetric.setVmName((String)getPropertyObject(currentVM, "name"));
			
			if(!this.dataCollectVirtualMachines.contains(datastoreVMMetric.getUuid())) {
				// Stays empty when the VM has no current snapshot, so no tree node matches it in
				// updateSnapshotsInformation.
				String currentSnapshotMOR = "";
				if(getPropertyObject(currentVM, "snapshot.currentSnapshot") != null) {
					currentSnapshotMOR =((ManagedObjectReference) getPropertyObject(currentVM, "snapshot.currentSnapshot")).getValue();
				}
				// Marked as seen before sizing, so an exception later in this VM still stops it
				// being collected again through another credential.
				this.dataCollectVirtualMachines.add(datastoreVMMetric.getUuid());
				updateSpaceMetrics(connection, currentVM, datastoreVMMetric, snapshotDetails);
				
				List<VirtualMachineSnapshotTree> virtualMachineSnapshotTree = null;
				if(getPropertyObject(currentVM, "snapshot.rootSnapshotList") != null) {
					virtualMachineSnapshotTree=((ArrayOfVirtualMachineSnapshotTree)getPropertyObject(currentVM, "snapshot.rootSnapshotList")).getVirtualMachineSnapshotTree();
					// Root snapshots get the VM name as their parent, and each child gets its
					// parent's unique key.
					updateSnapshotsInformation(connection,virtualMachineSnapshotTree,datastoreVMMetric,snapshotDetails,currentSnapshotMOR, datastoreVMMetric.getVmName());
				}
				// Only snapshots found in the extended-layout map add to this total; the others
				// keep the size set from snapshotDetails.
				double totalSnapshotSizeOfVM = 0f;

				//Get VM Snapshot details
				HashMap<String,Double> snapshotMORIdVsSizeMap	=	getSnapshotsSize(currentVM);

				List<DatastoreSnapshotMetrics> vmSnapShotDetailsList	=	datastoreVMMetric.getVirtualMachineSnapshotDetails();

				for(DatastoreSnapshotMetrics vmSnapShotDetails : vmSnapShotDetailsList){
					if(snapshotMORIdVsSizeMap.containsKey(vmSnapShotDetails.getSnapshotMORValue())){
						vmSnapShotDetails.setSnapshotSize(snapshotMORIdVsSizeMap.get(vmSnapShotDetails.getSnapshotMORValue()));
						totalSnapshotSizeOfVM+=snapshotMORIdVsSizeMap.get(vmSnapShotDetails.getSnapshotMORValue());
					}
				}

				// Runs before the next lines replace snapshot space with the extended-layout
				// total, so what it moves into disk file space is the layout-derived snapshot
				// space.
				checkForSnapshotIssues(snapshotDetails, datastoreVMMetric);
				datastoreVMMetric.setSnapshotCount(vmSnapShotDetailsList.size());
				datastoreVMMetric.setSnapshotSpace(totalSnapshotSizeOfVM);
				updateFinalMetricsInRespectiveClasses(datastoreVMMetric);
			}
		}
	}

	/**
	 * Maps each snapshot MOR value to its size in GiB from the extended layout. Returns an empty
	 * map when the VM has no snapshot info or no layoutEx, in which case the caller keeps the
	 * earlier sizes and its total stays 0.
	 */
	private HashMap<String,Double> getSnapshotsSize(ObjectContent vmObjectcontent){
		VirtualMachineSnapshotInfo virtualMachineSnapshotInfo	=	(VirtualMachineSnapshotInfo) getPropertyObject(vmObjectcontent, "snapshot");

		HashMap<String,Double> snapshotMORIdVsSizeMap	=	new HashMap<>();

		if(virtualMachineSnapshotInfo != null && getPropertyObject(vmObjectcontent, "layoutEx") != null){

			VirtualMachineFileLayoutEx virtualMachineFileLayoutEx	=	(VirtualMachineFileLayoutEx) getPropertyObject(vmObjectcontent, "layoutEx");

			List<VirtualMachineFileLayoutExFileInfo> fileInfos	=	virtualMachineFileLayoutEx.getFile();

			// Indexes layout files by key so snapshot disk units can be resolved to byte sizes.
			HashMap<Integer,VirtualMachineFileLayoutExFileInfo> keyVsFileInfos	=	new HashMap<>();

			for(VirtualMachineFileLayoutExFileInfo fileInfo	:	fileInfos){
				keyVsFileInfos.put(fileInfo.getKey(), fileInfo);
			}

			List<VirtualMachineFileLayoutExSnapshotLayout> snapshotLayouts				=	virtualMachineFileLayoutEx.getSnapshot();

			for(VirtualMachineFileLayoutExSnapshotLayout snapshotLayout					:	snapshotLayouts){
				ManagedObjectReference snapshotMor										=	snapshotLayout.getKey();

				double totalSnapshotSize	=	getTotalSnapshotSize(snapshotLayout, keyVsFileInfos);

				snapshotMORIdVsSizeMap.put(snapshotMor.getValue(), totalSnapshotSize);
			}
		}

		return snapshotMORIdVsSizeMap;
	}

	/**
	 * For each disk in the snapshot only the last unit of its chain counts, summing the sizes of
	 * all its file keys. Example: a last unit listing files of 1,073,741,824 and 67,108,864 bytes
	 * adds 1,140,850,688 bytes, returned as 1.0625 GiB.
	 */
	private double getTotalSnapshotSize(VirtualMachineFileLayoutExSnapshotLayout snapshotLayout, HashMap<Integer,VirtualMachineFileLayoutExFileInfo> keyVsFileInfos){
		List<VirtualMachineFileLayoutExDiskLayout> virtualMachineFileLayoutExDiskLayoutList	=	snapshotLayout.getDisk();
		long totalSnapshotSize	=	0;
		for(VirtualMachineFileLayoutExDiskLayout virtualMachineFileLayoutExDiskLayout	:	virtualMachineFileLayoutExDiskLayoutList){
			List<VirtualMachineFileLayoutExDiskUnit> virtualMachineFileLayoutExDiskUnitList	=	virtualMachineFileLayoutExDiskLayout.getChain();
			VirtualMachineFileLayoutExDiskUnit virtualMachineFileLayoutExDiskUnit			=	virtualMachineFileLayoutExDiskUnitList.get(virtualMachineFileLayoutExDiskUnitList.size() - 1);
			List<Integer> fileKey															=	virtualMachineFileLayoutExDiskUnit.getFileKey();

			for(int key	:	fileKey){
				totalSnapshotSize+=keyVsFileInfos.get(key).getSize();
			}
		}

		return convertToGB(totalSnapshotSize);
	}
	
	/**
	 * Copies identity and totals into a fresh record tagged with the current credential's host and
	 * port, adds count, size and child-parent links to the aggregate, then flattens each snapshot
	 * into an individual record.
	 */
	private void updateFinalMetricsInRespectiveClasses(SnapshotVMMetrics datastoreVMMetric) {
		SnapshotVMMetrics snapshotVMMetrics = new SnapshotVMMetrics();
		snapshotVMMetrics.setEsxHostAddress(esxHostAddress);
		snapshotVMMetrics.setPort(port);
		snapshotVMMetrics.setUuid(datastoreVMMetric.getUuid());
		snapshotVMMetrics.setVmName(datastoreVMMetric.getVmName());
		snapshotVMMetrics.setSnapshotCount((int)datastoreVMMetric.getSnapshotCount());
		snapshotVMMetrics.setSnapshotSpace(datastoreVMMetric.getSnapshotSpace());
		snapshotVMMetrics.setCurrentSnapshot(datastoreVMMetric.getCurrentSnapshot());		
		// The count is the size of the age-filtered list, so snapshots under the minimum age are
		// not counted.
		this.snapshotMetrics.addSnapshotCount((int)datastoreVMMetric.getSnapshotCount());
		this.snapshotMetrics.addSnapshotsSize(datastoreVMMetric.getSnapshotSpace());
		this.snapshotMetrics.addSnapshotsChildParentMapper(datastoreVMMetric.getSnapshotsChildParentMapper());
		snapshotMetrics.addVmSnapshotDetails(snapshotVMMetrics);
		updateVMRelatedSnapsotDetails(datastoreVMMetric.getVirtualMachineSnapshotDetails());
	}

	/**
	 * Each snapshot record becomes an individual record whose ID is the name_id_time key and whose
	 * parent is the parent's key or, for roots, the VM name.
	 */
	private void updateVMRelatedSnapsotDetails(List<DatastoreSnapshotMetrics> virtualMachineSnapshotDetails) {
		for(DatastoreSnapshotMetrics currentSnapshot	:	virtualMachineSnapshotDetails){
			IndividualSnapshotMetrics snapshotInformation	=	new IndividualSnapshotMetrics();
			snapshotInformation.setAge(currentSnapshot.getAge());
			snapshotInformation.setConnectedVM(currentSnapshot.getConnectedVMName());
			snapshotInformation.setConnectedVMUUID(currentSnapshot.getConnectedVMUUID());
			snapshotInformation.setCreatedTime(currentSnapshot.getCreatedTime());
			snapshotInformation.setMorId(currentSnapshot.getSnapshotId());
			snapshotInformation.setParentMorId(currentSnapshot.getParentSnapshotMOR());
			snapshotInformation.setSnapshotDescription(currentSnapshot.getSnapshotDescription());
			snapshotInformation.setSnapshotName(currentSnapshot.getSnapshotName());
			snapshotInformation.setSnapshotSize(currentSnapshot.getSnapshotSize());
			snapshotMetrics.addIndividualSnapshotDetails(snapshotInformation);
		}
	}

	/**
	 * Walks the snapshot tree depth first, building one record per node with a unique key of VM
	 * name, node id and creation time in milliseconds, for example vmA_2_5000. The node whose
	 * snapshot value equals the current snapshot sets the VM's current snapshot even if age
	 * filtering later leaves it out. An exception on a node is logged and abandons the rest of
	 * that sibling list and its subtrees; parent levels carry on.
	 */
	private void updateSnapshotsInformation(VMwareConnection connection,List<VirtualMachineSnapshotTree> virtualMachineSnapshotTree, SnapshotVMMetrics datastoreVMMetric,Map<String,Double> snapshotDetails, String currentSnapshotMOR, String parentSnapshotMOR) {
		try {
			for (VirtualMachineSnapshotTree node : virtualMachineSnapshotTree) {
				DatastoreSnapshotMetrics datastoreSnapshotMetrics = new DatastoreSnapshotMetrics();
				datastoreSnapshotMetrics.setSnapshotName(node.getName());
				// The first size comes from the layout-based map keyed by snapshot MOR value;
				// fetchVirtualMachineInformation may overwrite it.
				datastoreSnapshotMetrics.setSnapshotSize(snapshotDetails.get(node.getSnapshot().getValue()));
				datastoreSnapshotMetrics.setSnapshotMORValue(node.getSnapshot().getValue());
				// Each whitespace character, such as a tab or newline, becomes a single space.
				datastoreSnapshotMetrics.setSnapshotDescription(node.getDescription().replaceAll("[\\s]", " "));
				datastoreSnapshotMetrics.setConnectedVMName(datastoreVMMetric.getVmName());
				datastoreSnapshotMetrics.setConnectedVMUUID(datastoreVMMetric.getUuid());
				datastoreSnapshotMetrics.setParentSnapshotMOR(parentSnapshotMOR);
				Long createdTime	=	node.getCreateTime().toGregorianCalendar().getTimeInMillis();
				datastoreSnapshotMetrics.setCreatedTime(createdTime);
				String SnapshotUniqueID	=	datastoreVMMetric.getVmName() + "_" + node.getId() + "_" + createdTime;
				datastoreSnapshotMetrics.setSnapshotId(SnapshotUniqueID);
				
				if (currentSnapshotMOR.equals(node.getSnapshot().getValue())) {
					datastoreVMMetric.setCurrentSnapshot(SnapshotUniqueID);
				}
				
				/*
				 * Snapshots younger than the configured minimum age are not added to the snapshot list.
				 */
				
				long timeDifference	=	System.currentTimeMillis() - createdTime;
				// Integer division: 90,000,000 ms is 90,000 s, giving 1,500 minutes and 1 day.
				long timeDifferenceInDays = (timeDifference/1000)/(60*60*24);
				long timeDifferenceInMinutes = (timeDifference/1000)/60;
				
				// Nodes younger than the minimum stay out of the list and the parent map, yet
				// their children are still visited and name this node's key as their parent.
				if(timeDifferenceInMinutes >= VMWareConfigUtil.getSnapshotMinimumAgeInMinutesToAddForMonitoring()){

					datastoreSnapshotMetrics.setAge((int)timeDifferenceInDays);
					datastoreVMMetric.addVirtualMachineSnapshotDetails(datastoreSnapshotMetrics);
					datastoreVMMetric.addSnapshotsChildParentMapper(SnapshotUniqueID, parentSnapshotMOR);
				}
				
				List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
				if (childTree != null && childTree.size() > 0) {
					updateSnapshotsInformation(connection,childTree, datastoreVMMetric, snapshotDetails, currentSnapshotMOR, SnapshotUniqueID);
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting snapshot details connected to vms : ").append(Util.getStackTrace(e)));
		}
	}

	/**
	 * Example: with no attributed snapshot files and 2 GiB of snapshot space, disk file space 5
	 * becomes 7 and snapshot space becomes 0. The same move happens whenever disk file space is
	 * exactly zero and snapshot space is positive.
	 */
	private static void checkForSnapshotIssues(Map<String, Double> snapshotDetails, SnapshotVMMetrics vmMetrics) {
		// Snapshot space that cannot be attributed is moved to the disk file space
		if ((snapshotDetails.size() == 0 && vmMetrics.getSnapshotSpace() > 0) ||
				(vmMetrics.getDiskFileSpace() == 0.0 && vmMetrics.getSnapshotSpace() > 0)) {
			vmMetrics.setDiskFileSpace(vmMetrics.getDiskFileSpace() + vmMetrics.getSnapshotSpace());
			vmMetrics.setSnapshotSpace(0.0);
		}
	}
	
	/**
	 * Divides bytes by 1,073,741,824, so 536,870,912 bytes gives 0.5.
	 */
	public static double convertToGB(double d) {
		return d / (1024 * 1024 * 1024);
	}
	/**
	 * Lists the folder holding path through the datastore browser and records each file's size,
	 * name and modification time, keyed by folder plus relative name. For "[ds1] vm1/vm1.vswp" the
	 * folder is "[ds1] vm1/" and the key of vm1.vswp is the original path again, which the swap
	 * lookup later uses.
	 */
	private void fetchFilesInformation(VMwareConnection connection, String path,
			Map<String, DatastoreVMFileDetails> fileDetails)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		String[] splitPath = path.split("/");
		String fileName = splitPath[splitPath.length - 1];
		String filePath = path.substring(0, path.length() - fileName.length());
		FileQueryFlags fqf = new FileQueryFlags();
		fqf.setFileSize(true);
		fqf.setFileOwner(true);
		fqf.setModification(true);
		fqf.setFileType(true);
		HostDatastoreBrowserSearchSpec hdbss = new HostDatastoreBrowserSearchSpec();
		hdbss.setDetails(fqf);
		hdbss.setSearchCaseInsensitive(false);
		hdbss.setSortFoldersFirst(true);

		// Starts an asynchronous search task on the browser reference; its info.result is read
		// after a fixed 4321 ms wait, with no check of task state.
		ManagedObjectReference morTask = connection.getVimPort().searchDatastoreSubFoldersTask(hostMorReference, filePath, hdbss);

		List<ManagedObjectReference> list = new ArrayList<ManagedObjectReference>();
		ArrayOfHostDatastoreBrowserSearchResults searchResults =null;
		try{
			list.add(morTask);

			try {
				Thread.sleep(4321);
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append("Exception while waiting for completion of datastore browse task in the path : ").append(Util.getStackTrace(e)));
			}


			// When several contents come back, the last one's result is kept.
			List<ObjectContent> virtualMachineData = connection.fetchMetrics(list, "info.result");
			for (ObjectContent currentMetric : virtualMachineData) {
				searchResults = (ArrayOfHostDatastoreBrowserSearchResults) getPropertyObject(currentMetric, "info.result");
			}
			for (HostDatastoreBrowserSearchResults searchResult : searchResults
					.getHostDatastoreBrowserSearchResults()) {
				List filesInformation = searchResult.getFile();
				for (Object file : filesInformation) {
					if(file instanceof FileInfo) {
						FileInfo fileInfo = (FileInfo) file;
						DatastoreVMFileDetails currentFileInformation = new DatastoreVMFileDetails();
						currentFileInformation.setFileSize(fileInfo.getFileSize().doubleValue());
						currentFileInformation.setFileName(fileInfo.getPath());
						currentFileInformation.setLastModifiedTime(fileInfo.getModification().toGregorianCalendar().getTimeInMillis());
						fileDetails.put(filePath + fileInfo.getPath(), currentFileInformation);
					} else if(file instanceof VmLogFileInfo) {
						VmLogFileInfo fileInfo = (VmLogFileInfo) file;
						DatastoreVMFileDetails currentFileInformation = new DatastoreVMFileDetails();
						currentFileInformation.setFileSize(fileInfo.getFileSize().doubleValue());
						currentFileInformation.setFileName(fileInfo.getPath());
						currentFileInformation.setLastModifiedTime(fileInfo.getModification().toGregorianCalendar().getTimeInMillis());
						fileDetails.put(filePath + fileInfo.getPath(), currentFileInformation);
					}
				}
			}}catch(Exception e){
				// Any failure while reading the results is logged and leaves fileDetails holding
				// whatever was added before it.
				ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(e)));
			}
	}

	/**
	 * Adds a base disk's GiB size to disk file space and records its name so the same file is not
	 * counted twice; a name missing from fileDetails is only logged.
	 */
	private static void addFileToDiskFiles(Set<String> diskFile, SnapshotVMMetrics datastoreVMMetric,
			String layoutFileNames, Map<String, DatastoreVMFileDetails> fileDetails) {
		try {
			DatastoreVMFileDetails datastoreVMFileDetails = fileDetails.get(layoutFileNames);
			if(datastoreVMFileDetails != null) {
				double currentFileSize = convertToGB(datastoreVMFileDetails.getFileSize());
				datastoreVMMetric.setDiskFileSpace(datastoreVMMetric.getDiskFileSpace()+currentFileSize);
				diskFile.add(layoutFileNames);
			} else {
				ThreadLocalLogger.log(new StringBuilder().append("File details not found for file: ").append(layoutFileNames));
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of ").append(layoutFileNames), e, true);
		}
	}

	/**
	 * Adds a file's GiB size to the VM's snapshot space and to the running total for the given
	 * snapshot key, then records the name so later passes skip it. Example: two 0.25 GiB files
	 * under key snapshot-12 leave 0.5 under that key.
	 */
	private static void addFileToSnapshots(Set<String> snapshotFile, Map<String, Double> snapshotDetails,
			String finalSnapshotName, SnapshotVMMetrics datastoreVMMetric, String layoutFileNames,
			Map<String, DatastoreVMFileDetails> fileDetails) {
		try {
			DatastoreVMFileDetails datastoreVMFileDetails = fileDetails.get(layoutFileNames);
			if(datastoreVMFileDetails != null) {
				double currentFileSize = convertToGB(datastoreVMFileDetails.getFileSize());
				datastoreVMMetric.setSnapshotSpace(datastoreVMMetric.getSnapshotSpace() + currentFileSize);
				if (snapshotDetails.containsKey(finalSnapshotName)) {
					snapshotDetails.put(finalSnapshotName, snapshotDetails.get(finalSnapshotName) + currentFileSize);
				} else {
					snapshotDetails.put(finalSnapshotName, currentFileSize);
				}
				snapshotFile.add(layoutFileNames);
			} else {
				ThreadLocalLogger.log(new StringBuilder().append("File details not found for file: ").append(layoutFileNames));
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of").append(layoutFileNames), e, true);
		}
	}

	/**
	 * Fills a VM's space figures and the per-snapshot layout sizes in snapshotDetails. Storage
	 * usage gives allotted, occupied and available space; file sizes come from layoutEx when
	 * present, otherwise from a datastore folder search; the legacy layout then assigns files to
	 * snapshots, base disks, swap and logs. Each phase has its own catch, so a failure in one
	 * keeps the results of the others.
	 */
	private void updateSpaceMetrics(VMwareConnection connection, ObjectContent currentVM, SnapshotVMMetrics datastoreVMMetric,
			Map<String, Double> snapshotDetails) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		ArrayOfVirtualMachineUsageOnDatastore vmPerStoreUsage = null;

		Set<String> diskFile = new HashSet<>();
		Set<String> snapshotFile = new HashSet<>();

		Map<String, DatastoreVMFileDetails> fileDetails = new HashMap<String, DatastoreVMFileDetails>();
		if(getPropertyObject(currentVM, "storage.perDatastoreUsage") != null)  {
			vmPerStoreUsage=(ArrayOfVirtualMachineUsageOnDatastore) getPropertyObject(currentVM, "storage.perDatastoreUsage");
		}

		// FETCHING SPACE METRICS USING VM STORAGE USAGES
		if(vmPerStoreUsage != null) {
			for (VirtualMachineUsageOnDatastore vmusage : vmPerStoreUsage.getVirtualMachineUsageOnDatastore()) {
				// Allotted is committed plus uncommitted and occupied is committed: 10 GiB
				// committed and 5 GiB uncommitted give 15 allotted, 10 occupied and 5 available.
				datastoreVMMetric.setSpaceAlloted(datastoreVMMetric.getSpaceAlloted() + convertToGB(vmusage.getCommitted() + vmusage.getUncommitted()));
				datastoreVMMetric.setSpaceOccupied(datastoreVMMetric.getSpaceOccupied() + convertToGB(vmusage.getCommitted()));
			}
			datastoreVMMetric.setSpaceAvailable(datastoreVMMetric.getSpaceAlloted() - datastoreVMMetric.getSpaceOccupied());
		}
		// FETCHING SWAP FILE , LOG FILE AND DISK FILE SPACE METRICS USING VM LAYOUT METRICS
		VirtualMachineFileLayout virtualMachineFileLayoutInstance = null;
		VirtualMachineFileLayoutEx virtualMachineFileLayoutEx = null;
		if(getPropertyObject(currentVM, "layout") != null) {
			virtualMachineFileLayoutInstance = (VirtualMachineFileLayout) getPropertyObject(currentVM, "layout");
		}
		if(getPropertyObject(currentVM, "layoutEx") != null) {
			virtualMachineFileLayoutEx = (VirtualMachineFileLayoutEx) getPropertyObject(currentVM, "layoutEx");
		}

		List<VirtualMachineFileLayoutDiskLayout> diskFileLayout = virtualMachineFileLayoutInstance != null ? virtualMachineFileLayoutInstance.getDisk() : null;
		String tempararyFilepath = "";
		if (diskFileLayout != null && diskFileLayout.size() > 0) {
			// Only the first disk's first file is used, to derive the VM folder, for example
			// "[ds1] vm1/" from "[ds1] vm1/vm1.vmdk"; the full path is also kept as a browse
			// target.
			for(VirtualMachineFileLayoutDiskLayout snapshotLayout :diskFileLayout) {

				List<String> snapshotFiles = snapshotLayout.getDiskFile();
				String path = snapshotFiles.get(0);
				tempararyFilepath = path;
				datastoreVMMetric.setFileStoragePath(path.substring(0, path.lastIndexOf("/") + 1));
				break;
			}
		}

		// Without layoutEx, sizes come from browsing the swap file's folder, or the first disk's
		// folder when there is no swap file; when neither layout exists fileDetails stays empty.
		if(virtualMachineFileLayoutEx == null && virtualMachineFileLayoutInstance != null) {
			if(virtualMachineFileLayoutInstance.getSwapFile() != null) {
				fetchFilesInformation(connection,virtualMachineFileLayoutInstance.getSwapFile(), fileDetails);
			} else {
				fetchFilesInformation(connection,tempararyFilepath, fileDetails);
			}
		} else if(virtualMachineFileLayoutEx != null) {
			// With layoutEx, every file is keyed by its full name as layoutEx reports it.
			fileDetails.putAll(fetchFilesInformation(virtualMachineFileLayoutEx));
		}
		// Key of the snapshot visited before the current one; after the loop it holds the last
		// snapshot's key, which the disk pass uses.
		String previousSnapshotName = "";
		// SNAPSHOTS SPACE METRICS
		try {
			if(virtualMachineFileLayoutInstance != null) {
				List<VirtualMachineFileLayoutSnapshotLayout> vmSnapshotFileLayout = virtualMachineFileLayoutInstance.getSnapshot();
				if(vmSnapshotFileLayout != null && vmSnapshotFileLayout.size()>0) {
					// A .vmsn file goes to its own snapshot, while a delta disk listed under a
					// snapshot goes to the previous snapshot's key, so the first snapshot's delta
					// disks are not assigned here. Files already assigned are skipped.
					for(VirtualMachineFileLayoutSnapshotLayout virtualMachineFileLayoutSnapshotLayout : vmSnapshotFileLayout) {
						String snapshotKey = virtualMachineFileLayoutSnapshotLayout.getKey().getValue();
						for (String layoutFileNames : virtualMachineFileLayoutSnapshotLayout.getSnapshotFile()) {
							boolean filecheck = snapshotFile.contains(layoutFileNames);
							boolean snapshotDeltaVMDKFileRegex=layoutFileNames.matches(SNAPSHOT_VMDK_FILE_REGEX);
							if (filecheck) {
								continue;
							} else if (layoutFileNames.contains(".vmsn")) {
								addFileToSnapshots(snapshotFile, snapshotDetails, snapshotKey, datastoreVMMetric, layoutFileNames, fileDetails);
							} else if (layoutFileNames.endsWith(".vmdk") && snapshotDeltaVMDKFileRegex) {
								if(!previousSnapshotName.equals("")) {
									addFileToSnapshots(snapshotFile, snapshotDetails, previousSnapshotName, datastoreVMMetric, layoutFileNames, fileDetails);
								}
							}
						}
						previousSnapshotName = snapshotKey;
					}
				}
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception in Snapshot Space : ").append(Util.getStackTrace(e)));
		}
		// NEED TO COME UP WITH A WAY TO IDENTIFY THE CORRESPONDING DISK AND ITS SNAPSHOT FILES ONLY IN CASE OF MULTIPLE SNAPSHOTS EXISTANCE
		try {if(virtualMachineFileLayoutInstance != null) {
			List<VirtualMachineFileLayoutDiskLayout> diskfileLayout=virtualMachineFileLayoutInstance.getDisk();
			if(diskfileLayout != null && diskfileLayout.size()>0) {
				for(VirtualMachineFileLayoutDiskLayout diskLayout :diskfileLayout) {
					for (String diskLayoutFileName : diskLayout.getDiskFile()) {
						// The substring keeps the leading slash, which the pattern's leading .*
						// absorbs.
						String fileName = diskLayoutFileName.substring(diskLayoutFileName.lastIndexOf('/'));
						boolean filecheck = snapshotFile.contains(diskLayoutFileName);
						boolean diskfilecheck = diskFile.contains(diskLayoutFileName);
						if (filecheck || diskfilecheck)
							continue;
						// Delta disks not yet assigned go to the last snapshot's key, which is
						// empty when no snapshots were listed; other .vmdk files count as base
						// disks.
						if(fileName.matches(SNAPSHOT_VMDK_FILE_REGEX)) {
							addFileToSnapshots(snapshotFile, snapshotDetails, previousSnapshotName, datastoreVMMetric, diskLayoutFileName, fileDetails);
						} if(!fileName.matches(SNAPSHOT_VMDK_FILE_REGEX) && diskLayoutFileName.endsWith(".vmdk")) {
							addFileToDiskFiles(diskFile, datastoreVMMetric, diskLayoutFileName, fileDetails);
						}
					}
				}
			}
		}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception in Disk File Directory searcher").append(Util.getStackTrace(e)));
		}
		//SWAP FILE SPACE AND LOG FILES SPACE ROLL UP
		try {
			if(virtualMachineFileLayoutInstance != null) {
				//SWAP FILE SPACE
				try {

					// Swap size is looked up by its full name; a missing entry throws on the null
					// and is logged, leaving swap space unchanged.
					String swapFileName = virtualMachineFileLayoutInstance.getSwapFile();
					DatastoreVMFileDetails datastorVMFileDetails = null;
					try {
						datastorVMFileDetails = fileDetails.get(swapFileName);
						datastoreVMMetric.setSwapFileSpace(convertToGB(datastorVMFileDetails.getFileSize()));
					} catch(Exception e) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of").append(swapFileName));
					}
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("Exception in Accessing SwapFile Details").append(Util.getStackTrace(e)));
				}
				// LOG FILE(S) SPACE
				List<String> logFileList = virtualMachineFileLayoutInstance.getLogFile();
				long totalFileSize = 0l;
				for(String logfile : logFileList) {
					DatastoreVMFileDetails datastoreVMFileDetails = null;
					try {
						datastoreVMFileDetails = fileDetails.get(datastoreVMMetric.getFileStoragePath()+logfile);
						if(datastoreVMFileDetails != null) {
							totalFileSize += datastoreVMFileDetails.getFileSize();
							double currentFileSize = convertToGB(datastoreVMFileDetails.getFileSize());
							// Each found log appends name=size-in-MB; to the details string, so a
							// 2,097,152-byte log records 2 MB.
							datastoreVMMetric.setLogfileDetails(datastoreVMMetric.getLogfileDetails() + logfile + "=" + MathUtil.roundToTwoDecimalPlaces(currentFileSize * 1024) + ";");
						}
					} catch (Exception e) {
						ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting the size of").append(logfile), e, true);
					}
				}
				// The byte total becomes MB as GiB times 1024, so 3,145,728 bytes in all gives 3.
				datastoreVMMetric.setLogFileSpace(convertToGB(totalFileSize) * 1024);
			}
		} catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception occurred while getting swap and log files").append(Util.getStackTrace(e)));
		}
	}
	/**
	 * Builds the name-to-details map straight from layoutEx file entries, with no datastore browse
	 * and no modification time; a later entry with the same name overwrites an earlier one.
	 */
	private Map<String, DatastoreVMFileDetails> fetchFilesInformation(VirtualMachineFileLayoutEx virtualMachineFileLayoutEx) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
		Map<String, DatastoreVMFileDetails> fileDetails = new HashMap<String, DatastoreVMFileDetails>();
		List<VirtualMachineFileLayoutExFileInfo> virtualMachineFileLayoutExFileInfo = virtualMachineFileLayoutEx.getFile();
			for(VirtualMachineFileLayoutExFileInfo file : virtualMachineFileLayoutExFileInfo) {
				DatastoreVMFileDetails currentFileInformation = new DatastoreVMFileDetails();
				currentFileInformation.setFileName(file.getName());
				currentFileInformation.setFileSize(file.getSize());
				fileDetails.put(file.getName(),currentFileInformation);
			}
		return fileDetails;
	}
	
	/**
	 * Tries the cached datastore reference first and falls back to a lookup by the configured
	 * datastore name, requesting the uptime or full property list. A reference found by name
	 * replaces the cached one and is written back into the shared config. On IllegalStateException
	 * or ServerSOAPFaultException the pooled connection is marked invalid, ignoreDC is set and the
	 * exception goes back to the credential loop; other exceptions are logged and whatever was
	 * fetched, possibly null, is returned.
	 */
	private ObjectContent searchSnapshotRelatedDatastoreObject(VMwareConnectionInfo connectionInfo, boolean metadataCollected, VMWareCredential vmwareCredential, DatastoreDCConfig configInstance) {
		ObjectContent dsMetricsFetched = null;
		long startTime = System.currentTimeMillis();
		try {
			String[] metricsStrings = isUptime ? VMwareSDKDataCollectionConstants.Snapshots.SNAPSHOT_UPTIME_METRICS:VMwareSDKDataCollectionConstants.Snapshots.SNAPSHOT_METRICS;
		
			
			if (managedObject != null) {
				try {
					startTime = System.currentTimeMillis();
					ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
					// Only the first content of the multi-property retrieve is used.
					dsMetricsFetched = connectionInfo.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
					ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties using MOR cache : ").append(System.currentTimeMillis() - startTime).append(" ms"));
				} catch (Exception e) {
					ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching properties with cached mor").append(Util.getStackTrace(e)));
				}
			}
			if (managedObject == null || dsMetricsFetched == null) {
				startTime = System.currentTimeMillis();
				ThreadLocalLogger.log(new StringBuilder().append("Creating MOR"));
				// The flag passed is true for ESX credentials and false for vCenter ones.
				dsMetricsFetched = connectionInfo.getConnection().findObject(DATASTORE_ENTITY_NAME, configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(), metricsStrings);
				ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties without MOR cache : ").append(System.currentTimeMillis() - startTime).append(" ms"));
				managedObject = dsMetricsFetched.getObj();
				config.put("mor", managedObject);
			}
		} catch (IllegalStateException | ServerSOAPFaultException e) {
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
			ThreadLocalLogger.log(new StringBuilder().append("Caught IllegalStateException | ServerSOAPFaultException"), e);
			ignoreDC = true;
			throw e;
		} catch(Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append("Exception while searching esx object : ").append(Util.getStackTrace(e)));
		}
		return dsMetricsFetched;
	}
}
