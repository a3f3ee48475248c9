/*
 * Collects one vSphere datastore's state through the vSphere SDK and returns it as converted XML
 * properties for the agent's discovery and data-collection calls. The public entry points keep the
 * caller's config table, then a private loop tries each credential in turn: it borrows a pooled
 * connection, fetches datastore properties, parses space, capability and LUN data, and on
 * non-uptime runs gathers per-VM space usage and performance counters. Everything lands in one
 * shared DatastoreSDKMetrics object, which is formatted to text and converted to XML after the
 * loop. In enterprise mode the full datastore properties, VM property contents and VM latencies
 * are cached in the caller's config table with one-hour and three-hour ages, while a small base
 * property set is refetched every run. In the other mode everything is fetched fresh each run.
 */
package com.calvodex.eum.vmware.datastore;

import com.google.common.collect.Lists;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.VmwareMetricConstants;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.exception.InvalidManagedObjectReference;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;
import com.calvodex.eum.vservers.datacollection.VMwareDCTypeConfig;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreLUNMetrics;
import com.calvodex.eum.vservers.util.MathUtil;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualMachineUsageOnDatastore;
import com.vmware.vim25.DatastoreCapability;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummaryMaintenanceModeState;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidDatastoreFaultMsg;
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
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method resets the instance fields below, so accumulated VM uuids, LUN records, the ignore
 * flag and the discovery flag from an earlier call on the same instance carry into later calls.
 */
public class DatastoreVMwareSDKDataCollector implements DiscoveryInterface {

    /**
     * Set only by discover and never cleared; its only effect is the flag passed to the
     * formatter's format call.
     */
    private boolean isDiscovery;
    /**
     * Per-VM properties used when the enterprise config supplies none;
     * fetchVirtualMachineInformation reads name and summary.config.uuid, and updateSpaceMetrics
     * reads storage.perDatastoreUsage from each fetched VM.
     */
    private static final String[] DEFAULT_DATASTORE_VM_PROPS = { "name", "summary.config.uuid", "snapshot.rootSnapshotList",
            "snapshot.currentSnapshot", "runtime.host", "layout", "storage.perDatastoreUsage" };

    /**
     * Keys each credential JSON object must carry; getString throws JSONException when any is
     * missing, and that exception escapes the credential loop and fails the whole run through the
     * public method's catch.
     */
    private static final String HOSTNAME = "hostname";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String PORT = "port";
    private static final String MONITOR_TYPE = "monitortype";
    public static final String DATASTORE_ENTITY_NAME = "Datastore";
    /**
     * Full property content of the datastore for the current credential;
     * parseDatastoreMetaInformation, fetchLunInformation and parseVirtualMachineInformation all
     * read it, so it must be assigned before any of them runs.
     */
    ObjectContent dsMetricsFetched = null;
    /**
     * Single accumulator that every credential pass writes into and that the formatter reads once
     * the loop ends.
     */
    DatastoreSDKMetrics datastoreMetric = new DatastoreSDKMetrics();
    /**
     * Uuids of VMs already recorded, checked before each VM is added so a VM seen in two chunks or
     * under two credentials yields one record.
     */
    Set<String> dataCollectVirtualMachines = new HashSet<String>();

    Set<String> snapshotRecordsFromServer = new HashSet<String>();
    /**
     * Reference read from the datastore's browser property on each non-uptime pass.
     */
    ManagedObjectReference hostMorReference;

    /**
     * Datastore reference reused between runs through the config key "mor"; the search methods
     * clear it when it is stale or the datastore is not found, and set it after a successful name
     * lookup.
     */
    ManagedObjectReference managedObject = null;
    private Hashtable<String, Object> config = new Hashtable<String, Object>();
    /**
     * Taken from the parsed config; when true, smaller property sets are requested and the space,
     * capability, LUN and VM steps are skipped.
     */
    private boolean isUptime = false;
    /**
     * Set from a failed pooled connection or from a SOAP or illegal-state fault during search;
     * when true the result map gets IDC=1 whatever the outcome.
     */
    private boolean ignoreDC = false;

    private static final String SNAPSHOT_VMDK_FILE_REGEX = ".*-0000[0-9][0-9]+.vmdk";
    /**
     * Connection borrowed for the current credential and surrendered in that credential's finally
     * block; searchDatastoreObject and fetchLatenciesInformation read it directly instead of
     * taking it as an argument.
     */
    VMwareConnectionInfo connectionInfo = null;

    /**
     * Chosen once when the class loads; it selects between the cached enterprise path and the
     * fetch-every-run path throughout this class.
     */
    private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();

    private Long lastUpdateTime;

    /**
     * Guards LUN records because both parseDatastoreMetaInformation and fetchLunInformation add
     * them; whichever runs first adds the extents and the other does nothing.
     */
    private boolean lunMetricsAdded = false;

    // Base datastore metrics fetched every cycle; the full set is cached
    private static final String[] BASE_DS_METRICS = new String[] {
            "summary.name",
            "summary.capacity",
            "summary.freeSpace",
            "summary.accessible",
            "summary.type",
            "info.url"
    };
    /**
     * Keys for cached objects and their millisecond timestamps stored in the config table; since
     * that table is the caller's, the entries remain for as long as the caller passes the same
     * table back, and the VMwareUtil fetch helpers are handed that same table.
     */
    private static final String KEY_DS_FULL = "dsMetricsFetched";
    private static final String KEY_DS_FULL_TIME = "lastFullDsPropsUpdatedTime";
    private static final String KEY_VM_OBJS = "dsVmObjectContents";
    private static final String KEY_VM_OBJS_TIME = "lastVmInfoUpdatedTime";
    private static final String KEY_VM_LAT = "dsVmLatenciesMap";
    private static final String KEY_VM_LAT_TIME = "lastLatencyUpdatedTime";
    /**
     * Ages compared as now minus stored time with a strict greater-than, so an entry exactly one
     * or three hours old still counts as fresh.
     */
    private static final long ONE_HOUR_MS = TimeUnit.HOURS.toMillis(1);
    private static final long THREE_HOURS_MS = TimeUnit.HOURS.toMillis(3);

    @Override
    public HashMap discover(Hashtable config) {

        // The flag is set before delegating so the formatter sees discovery mode; the collection
        // itself runs identically.
        isDiscovery = true;
        return startDatacollection(config);

    }

    /**
     * Replaces the config field with the caller's table, so every cache write in this run lands in
     * that table. Any exception that reaches the catch, including a JSONException from a malformed
     * credential or a NumberFormatException from a non-numeric port, turns the result into STATUS
     * FAILED with the message and exception attached, and no XML properties are added.
     */
    @Override
    @SuppressWarnings("unchecked")
    public HashMap startDatacollection(Hashtable config) {

        HashMap map = new HashMap();
        try {

            this.config = config;
            // Read before the credential loop so the search methods can try the remembered
            // reference before falling back to a name lookup.
            managedObject = VMwareUtil.fetchMorFromConfig(config);

            DatastoreDCConfig configInstance = DatastoreDCConfig.parse(config);

            isUptime = configInstance.isUptimeMonitor();

            ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));

            // Must complete before the formatter is built, because the formatter reads
            // datastoreMetric as the loop left it.
            startDatacollection(configInstance);

            DatastoreSDKMetricFormatter datstoreMetricFormatter = new DatastoreSDKMetricFormatter(datastoreMetric, configInstance);

            String datastoreMetricAsString = datstoreMetricFormatter.format(isDiscovery);

            Properties xmlParsingProperties = new Properties();
            // Every config entry is copied first, then the conversion keys are set on top, so a
            // config entry with the same key as SourceFormat, TargetFormat or SourceData is
            // overwritten.
            xmlParsingProperties.putAll(config);
            DataFormatConvertor dfc = new TextToXMLParser();
            xmlParsingProperties.setProperty("SourceFormat", "text");
            xmlParsingProperties.setProperty("TargetFormat", "xml");
            xmlParsingProperties.setProperty("SourceData", datastoreMetricAsString);
            // Added before convertData so the converter receives the child resource count along
            // with the text.
            addChildResourceAttributesCount(xmlParsingProperties);
            Properties resultProp = dfc.convertData(xmlParsingProperties);
            map.putAll(resultProp);

        } catch (Exception e) {
            e.printStackTrace();
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
        }
        // Checked after the catch so a run that failed on a connection marked as ignorable still
        // reports IDC=1 next to STATUS FAILED.
        if(ignoreDC) {
            ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
            map.put("IDC","1");
        }
        ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(datastoreMetric.getDataavailability()));
        return map;
    }

    /**
     * Tries credentials in order until one vCenter credential yields data; ESX credentials are all
     * tried even after success, and the VM uuid set keeps their overlapping VMs from repeating. A
     * return inside the try ends the loop for all remaining credentials, and the finally block
     * still surrenders the connection.
     */
    private void startDatacollection(DatastoreDCConfig configInstance) throws JSONException {
        boolean  datastoreMetaDataDiscovered= false;
        boolean  datastoreLunDataCollected = false;

        VMwareUtil.getSnapshotRecordFromChildIds(configInstance.getChildIds());
        JSONArray credentials = configInstance.getCredentials();
        ThreadLocalLogger.log(new StringBuilder().append("total credentials : ").append(credentials.length()));
        for (int i = 0; i < credentials.length(); i++) {
            JSONObject credential = credentials.getJSONObject(i);
            String esxHostAddress = credential.getString(HOSTNAME);
            final String port = credential.getString(PORT);
            final String userName = credential.getString(USERNAME);
            final String password = credential.getString(PASSWORD);
            final String monitorType = credential.getString(MONITOR_TYPE);


            // With a vcenterHostName key the connection goes to that vCenter and the credential is
            // flagged as vCenter; esxHostAddress is still passed on as the host recorded for each
            // VM.
            String vcenterHostName = null ;
            String serviceInstanceIPAddress = esxHostAddress;

            VMWareCredential vmwareCredential = null;
            if (credential.has("vcenterHostName")) {
                serviceInstanceIPAddress = credential.getString("vcenterHostName");
                vcenterHostName = serviceInstanceIPAddress;
                // parseInt runs outside the try below, so a bad port is not handled per credential
                // and aborts the whole collection.
                vmwareCredential = VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName, password, true);
            } else {
                vmwareCredential = VMWareCredential.getCredential(esxHostAddress, Integer.parseInt(port), userName, password, false);
            }
            ThreadLocalLogger.log(new StringBuilder().append("current credential =").append(esxHostAddress).append("-")
                    .append(serviceInstanceIPAddress));
            try {

                long startTime = System.currentTimeMillis();

                // The borrowed connection is returned in the finally block on every exit,
                // including the early returns for inaccessible datastores.
                connectionInfo = VMwareConnectionHolder.getInstance()
                        .getConnection(vmwareCredential);

                ThreadLocalLogger.log(new StringBuilder()
                        .append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ")
                        .append(System.currentTimeMillis() - startTime).append(" ms [CURRENT-CREDENTIAL :")
                        .append(vmwareCredential));

                // A failed connection records whether the holder wants the run ignored and throws
                // to the catch below, which logs it; the loop then moves to the next credential.
                if(connectionInfo.isConnectionFailed()) {

                    ignoreDC = connectionInfo.isIgnoreDC();
                    throw new Exception("Cannot able to get connection error :"+  connectionInfo.getErrorCode()+" ignore dc :"+ connectionInfo.isIgnoreDC());

                }

                startTime = System.currentTimeMillis();
                // Two-phase: base (small) + full (restricted)
                ObjectContent dsBase = null;
                Long lastFullTime = null;
                // Enterprise path: the full property set comes from the config cache when present,
                // and a small base set is fetched each run so capacity, free space and
                // accessibility stay current.
                if (DCTYPE == VMwareDCType.ENTERPRISE) {
                    ObjectContent dsFull = VMwareUtil.fetchDatastoreObjContentFromConfig(config);
                    lastFullTime = VMwareUtil.fetchLastFullDsPropsUpdatedTime(config);
                    long _nowFull = System.currentTimeMillis();
                    boolean dsFullFetchedNow = false;
                    // On a cache miss the full set is fetched and stamped; lastFullTime is updated
                    // too so the refresh check further down does not fetch it a second time in the
                    // same run.
                    if (dsFull == null) {
                        ThreadLocalLogger.log(new StringBuilder()
                                .append("[DS-FULL] Fetching new full datastore properties at ").append(_nowFull));
                        dsFull = searchDatastoreObjectWithMetrics(connectionInfo, vmwareCredential, configInstance, getFullDatastoreMetricProps());
                        config.put(KEY_DS_FULL, dsFull);
                        config.put(KEY_DS_FULL_TIME, _nowFull);
                        lastFullTime = _nowFull;
                        dsFullFetchedNow = true;
                    } else {
                        ThreadLocalLogger.log(new StringBuilder()
                                .append("[DS-FULL] Using cached full datastore properties; lastUpdated=")
                                .append(lastFullTime).append(", now=").append(_nowFull));
                    }

                    // Incremental: keep base props fresh each cycle (unless full is newly fetched, then reuse it)
                    if (dsFullFetchedNow) {
                        // The freshly fetched full set already contains every base property, so a
                        // second round trip is skipped.
                        dsBase = dsFull;
                        ThreadLocalLogger.log(new StringBuilder()
                                .append("[DS-BASE] Reusing base metrics from freshly fetched full properties at ")
                                .append(System.currentTimeMillis()));
                    } else {
                        // The cached full set may be up to an hour or more old, so only these few
                        // properties are requested to overlay it.
                        dsBase = searchDatastoreObjectWithMetrics(connectionInfo, vmwareCredential, configInstance, BASE_DS_METRICS);
                        ThreadLocalLogger.log(new StringBuilder().append("[DS-BASE] Fetched base metrics newly at ")
                                .append(System.currentTimeMillis()));
                    }

                    // The parse methods read through the field, so pointing it at the full set is
                    // what makes them see the cached or fresh full properties.
                    dsMetricsFetched = dsFull;
                    ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties : ")
                            .append(System.currentTimeMillis() - startTime).append(" ms"));

                    if (dsMetricsFetched != null) {
                        try {
                            // A missing accessible value makes the unboxing throw; that is logged
                            // and collection continues, relying on the accessibility parsed from
                            // the full set.
                            boolean baseAccessible = (Boolean) ObjectUtils.getPropertyObject(dsBase, "summary.accessible");
                            datastoreMetric.setDatastoreAccessiability(baseAccessible);
                            if (!baseAccessible) {
                                ThreadLocalLogger.log(new StringBuilder().append("Datastore ")
                                        .append(ObjectUtils.getPropertyObject(dsBase, "summary.name"))
                                        .append(" is inaccessible"));
                                // Returning here ends the whole credential loop without marking
                                // data available; the finally block still surrenders the
                                // connection.
                                return;
                            }
                        } catch (Exception ex) {
                            ThreadLocalLogger.log("Failed to read base accessibility; proceeding", ex);
                        }
                        // Parse cached full metrics, then overlay fresh base metrics
                        parseDatastoreMetaInformation(monitorType);
                        applyBaseDatastoreMetrics(dsBase);

                        // Rechecked because either the full parse or the overlay may have set the
                        // datastore inaccessible after the earlier base check.
                        if (!datastoreMetric.isDatastoreAccessiable()) {
                            ThreadLocalLogger.log(new StringBuilder()
                                    .append("Datastore is not accessiable so breaking from loop"));
                            return;
                        }

                        if (!isUptime) {
                            // Read from the full set because the base set does not request the
                            // browser property.
                            hostMorReference = (ManagedObjectReference) ObjectUtils.getPropertyObject(dsMetricsFetched, "browser");
                            // Refresh full properties when the latency or VM info cache is due and the full set is older than that period
                            long now = System.currentTimeMillis();
                            // Example: latencies last fetched 70 minutes ago but the full set
                            // fetched 30 minutes ago gives no refresh; VM info fetched 200 minutes
                            // ago with the full set 190 minutes old does refresh, since both
                            // exceed three hours.
                            Long lastVmTime = (Long) config.get(KEY_VM_OBJS_TIME);
                            Long lastLatTime = (Long) config.get(KEY_VM_LAT_TIME);
                            boolean needVmInfo = lastVmTime == null || (now - lastVmTime) > THREE_HOURS_MS;
                            boolean needLatency = lastLatTime == null || (now - lastLatTime) > ONE_HOUR_MS;
                            if ((needLatency && (lastFullTime == null || (now - lastFullTime) > ONE_HOUR_MS))
                                    || (needVmInfo && (lastFullTime == null || (now - lastFullTime) > THREE_HOURS_MS))) {
                                ThreadLocalLogger.log(new StringBuilder()
                                        .append("[DS-FULL] Refreshing full datastore properties at ").append(now)
                                        .append("; prevLastUpdated=").append(lastFullTime));
                                // Only the VM listing in this run uses the refreshed set;
                                // datastore-level values were already parsed from the older full
                                // set plus the base overlay.
                                ObjectContent refreshedFull = searchDatastoreObjectWithMetrics(connectionInfo, vmwareCredential, configInstance, getFullDatastoreMetricProps());
                                config.put(KEY_DS_FULL, refreshedFull);
                                config.put(KEY_DS_FULL_TIME, now);
                                dsMetricsFetched = refreshedFull; // use latest for VM listing in this run
                            }
                            // Lists VMs from the vm property of whichever full set the field now
                            // holds.
                            parseVirtualMachineInformation(connectionInfo.getConnection(), esxHostAddress);
                            // The local flag limits LUN collection to one successful attempt per
                            // run; a failure is logged and retried with the next credential.
                            if (!datastoreLunDataCollected) {
                                try {
                                    fetchLunInformation();
                                    datastoreLunDataCollected = true;
                                } catch (Exception e) {
                                    ThreadLocalLogger.log("Exception in getting LUN information", e);
                                }
                            }
                        }
                        // Marks success; the vCenter break below and the final log both depend on
                        // this value being 1.
                        datastoreMetric.setDataavailability(1);
                        ThreadLocalLogger.log(new StringBuilder().append("found data so breaking after iteration : ")
                                .append(i));
                    }
                } else {
                    // Non-enterprise: fetch datastore properties fresh each run
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("[DS] Non-enterprise: fetching datastore properties fresh at ")
                            .append(System.currentTimeMillis()));
                    // The fresh result is assigned to the field because the parse methods read the
                    // field, not a parameter.
                    dsMetricsFetched = searchDatastoreObject(datastoreMetaDataDiscovered, vmwareCredential, configInstance);
                    ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties : ")
                            .append(System.currentTimeMillis() - startTime).append(" ms"));
                    dsBase = dsMetricsFetched;
                    if (dsMetricsFetched != null) {
                        parseDatastoreMetaInformation(monitorType);
                        // parseDatastoreMetaInformation sets accessibility; an inaccessible
                        // datastore stops the loop before any VM or LUN work.
                        if (!datastoreMetric.isDatastoreAccessiable()) {
                            ThreadLocalLogger.log(new StringBuilder()
                                    .append("Datastore is not accessiable so breaking from loop"));
                            return;
                        }
                        if (!isUptime) {
                            // Same browser lookup as the enterprise path, here from the freshly
                            // fetched set.
                            hostMorReference = (ManagedObjectReference) ObjectUtils.getPropertyObject(dsMetricsFetched, "browser");
                            parseVirtualMachineInformation(connectionInfo.getConnection(), esxHostAddress);
                            if (!datastoreLunDataCollected) {
                                try {
                                    fetchLunInformation();
                                    datastoreLunDataCollected = true;
                                } catch (Exception e) {
                                    ThreadLocalLogger.log("Exception in getting LUN information", e);
                                }
                            }
                        }
                        datastoreMetric.setDataavailability(1);
                        ThreadLocalLogger.log(new StringBuilder().append("found data so breaking after iteration : ")
                                .append(i));
                    }
                }
            } catch (Exception e) {
                // Any failure for this credential is logged and swallowed, so the next credential
                // is still tried.
                ThreadLocalLogger.log("Exception fetching datastore info : ", e);
            } finally {
                VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
                ThreadLocalLogger.log(new StringBuilder().append("Connection surrendered"));
            }
            // Only vCenter credentials stop the loop early; ESX credentials keep the loop going
            // even after data was found.
            if (datastoreMetric.getDataavailability() == 1 && "VCENTER".equals(monitorType)) {
                ThreadLocalLogger.log(new StringBuilder()
                        .append("Found a vcenter credential so breaking from credential loop"));
                break;
            }
        }
    }

    /**
     * Reads datastore info from the full set; only VMFS datastores have extents, and each extent
     * yields one LUN record with disk name and partition, so a VMFS volume on two extents adds two
     * records. It does nothing if parseDatastoreMetaInformation already added them.
     */
    private void fetchLunInformation() {
        DatastoreInfo datastoreInfo = (DatastoreInfo) ObjectUtils.getPropertyObject(dsMetricsFetched, "info");
        if (datastoreInfo instanceof VmfsDatastoreInfo && !lunMetricsAdded) {
            lunMetricsAdded = true;
            VmfsDatastoreInfo vmfsDatastorInformation = (VmfsDatastoreInfo) datastoreInfo;
            HostVmfsVolume hostVmfsVolume = vmfsDatastorInformation.getVmfs();
            for (HostScsiDiskPartition diskPartition : hostVmfsVolume.getExtent()) {
                String lunName = diskPartition.getDiskName();
                DatastoreLUNMetrics datastoreLunMetric = new DatastoreLUNMetrics();
                datastoreLunMetric.setLunName(lunName);
                datastoreLunMetric.setPartitionNumber(diskPartition.getPartition());
                datastoreMetric.addDatastoreLUNMetric(datastoreLunMetric);
            }
        }
    }

    /**
     * Lists the datastore's VMs from the vm property, splits them into chunks, and feeds each
     * chunk's property contents and latency map to fetchVirtualMachineInformation. In enterprise
     * mode VM contents and latencies come from their config caches unless stale; otherwise both
     * are fetched per chunk.
     */
    private void parseVirtualMachineInformation(VMwareConnection connection, String esxHostName) {
        long startTime = System.currentTimeMillis();
        try {
            Map vmLatenciesMap;
            ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(dsMetricsFetched, "vm");
            if (associatedVMMOReferences != null) {
                List<ManagedObjectReference> overAllVMMangedObjects = associatedVMMOReferences.getManagedObjectReference();
                if (overAllVMMangedObjects != null) {
                    // Chunks of fifty bound the size of each property request; 120 VMs become
                    // chunks of 50, 50 and 20.
                    List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);
                    String[] vmProps = getDatastoreVmMetricProps();
                    if (DCTYPE == VMwareDCType.ENTERPRISE) {
                        long now = System.currentTimeMillis();
                        // VM info cache with 3-hour TTL; if the cache holds fewer VMs than the datastore, force refresh
                        Long lastVmTime = VMwareUtil.fetchLastVmInfoUpdatedTime(config);
                        boolean needVmInfo = lastVmTime == null || (now - lastVmTime) > THREE_HOURS_MS;
                        @SuppressWarnings("unchecked")
                        Map<String, ObjectContent> cachedVmMap = VMwareUtil.fetchDatastoreVMObjectContentsFromConfig(config);
                        // A cache holding fewer VMs than the datastore now lists forces a refresh,
                        // so 40 cached against 45 current fetches again; a cache holding more VMs
                        // does not.
                        if (!needVmInfo && cachedVmMap != null && cachedVmMap.size() < overAllVMMangedObjects.size()) {
                            needVmInfo = true;
                        }
                        // Latency cache with 1-hour TTL
                        Long lastLatTime = VMwareUtil.fetchLastLatencyUpdatedTime(config);
                        boolean needLatency = lastLatTime == null || (now - lastLatTime) > ONE_HOUR_MS;
                        @SuppressWarnings("unchecked")
                        Map cachedLatMap = VMwareUtil.fetchDatastoreVMLatenciesFromConfig(config);
                        // Starts from the cached map; if the fetch below fails, the cached map,
                        // possibly null, is still used, and updateLatencies catches the failure a
                        // null map causes.
                        vmLatenciesMap = cachedLatMap;
                        if (needLatency) {
                            ThreadLocalLogger.log(new StringBuilder().append("[VM-LAT] Fetching new VM latencies at ")
                                    .append(now).append("; prevLastUpdated=").append(lastLatTime));
                            try {
                                vmLatenciesMap = fetchLatenciesInformation(connection, overAllVMMangedObjects);
                                // Map and timestamp are written only after a successful fetch, so
                                // a failed fetch is retried on the next run.
                                config.put(KEY_VM_LAT, vmLatenciesMap);
                                config.put(KEY_VM_LAT_TIME, now);
                            } catch (Exception e) {
                                ThreadLocalLogger.log("Exception while fetching latency information : ", e);
                            }
                        } else {
                            ThreadLocalLogger.log(new StringBuilder()
                                    .append("[VM-LAT] Using cached VM latencies; lastUpdated=").append(lastLatTime)
                                    .append(", now=").append(now));
                        }

                        if (needVmInfo) {
                            final int cachedSize = (cachedVmMap == null ? 0 : cachedVmMap.size());
                            ThreadLocalLogger.log(new StringBuilder().append("[VM-INFO] Fetching new VM info at ")
                                    .append(now).append("; prevLastUpdated=").append(lastVmTime).append(", cachedSize=")
                                    .append(cachedSize).append(", currentSize=").append(overAllVMMangedObjects.size()));
                            // Built from scratch and stored whole, so VMs that left the datastore
                            // drop out of the cache on this refresh.
                            Map<String, ObjectContent> newVmMap = new HashMap<>();
                            // Fetch per chunk
                            for (List<ManagedObjectReference> vms : subLists) {
                                List<ObjectContent> virtualMachineData = connection.fetchMetrics(vms, vmProps);
                                // populate cache map
                                for (int j = 0; j < vms.size() && j < virtualMachineData.size(); j++) {
                                    newVmMap.put(vms.get(j).getValue(), virtualMachineData.get(j));
                                }
                                fetchVirtualMachineInformation(virtualMachineData, vms, vmLatenciesMap, esxHostName);
                            }
                            config.put(KEY_VM_OBJS, newVmMap);
                            config.put(KEY_VM_OBJS_TIME, now);
                        } else {
                            if (cachedVmMap != null) {
                                ThreadLocalLogger.log(new StringBuilder()
                                        .append("[VM-INFO] Using cached VM info; lastUpdated=").append(lastVmTime)
                                        .append(", now=").append(now).append(", cachedSize=").append(cachedVmMap.size())
                                        .append(", currentSize=").append(overAllVMMangedObjects.size()));
                                // Process from cache per chunk
                                for (List<ManagedObjectReference> vms : subLists) {
                                    // Only VMs found in the cache are processed; a VM absent from
                                    // the cache is skipped until the next refresh.
                                    List<ObjectContent> virtualMachineData = new ArrayList<>();
                                    // references kept in step with the cached entries found
                                    List<ManagedObjectReference> cachedMors = new ArrayList<>();
                                    for (ManagedObjectReference mor : vms) {
                                        ObjectContent oc = cachedVmMap.get(mor.getValue());
                                        if (oc != null) {
                                            virtualMachineData.add(oc);
                                            // The reference list grows in step with the contents
                                            // list because fetchVirtualMachineInformation pairs
                                            // the two by index.
                                            cachedMors.add(mor);
                                        }
                                    }
                                    fetchVirtualMachineInformation(virtualMachineData, cachedMors, vmLatenciesMap, esxHostName);
                                }
                            }
                        }

                    } else {
                        ThreadLocalLogger.log(new StringBuilder()
                                .append("[VM-INFO] Non-enterprise: fetching VM info fresh at ")
                                .append(System.currentTimeMillis()));
                        ThreadLocalLogger.log(new StringBuilder()
                                .append("[VM-LAT] Non-enterprise: fetching VM latencies fresh at ")
                                .append(System.currentTimeMillis()));
                        // Each chunk fetches its VM properties fresh.
                        for (List<ManagedObjectReference> vms : subLists) {
                            List<ObjectContent> virtualMachineData = connection.fetchMetrics(vms, vmProps);
                            // Starts empty so a failed latency fetch still lets the chunk's VMs be
                            // recorded, just without latency values.
                            vmLatenciesMap = new HashMap();
                            try {
                                // The latency query covers the datastore's whole VM list, not only
                                // the current chunk.
                                vmLatenciesMap = fetchLatenciesInformation(connection, overAllVMMangedObjects);
                            } catch (Exception e) {
                                ThreadLocalLogger.log("Exception while fetching latency information : ", e);
                            }
                            fetchVirtualMachineInformation(virtualMachineData, vms, vmLatenciesMap, esxHostName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure here stops the remaining chunks, but VM records already added to
            // datastoreMetric stay.
            ThreadLocalLogger.log("Exception while fetching VM details : ", e);
        } finally {
            ThreadLocalLogger.log(new StringBuilder().append("Time to fetch virtual machine info : ")
                    .append(System.currentTimeMillis() - startTime).append(" ms"));
        }
    }

    /**
     * Pairs each property content with the reference at the same index, so vms must be at least as
     * long and in the same order as associatedVMList. Each VM is recorded once by uuid, then its
     * space usage and latencies are filled in, and updateSpaceMetrics adds the record to
     * datastoreMetric.
     */
    private void fetchVirtualMachineInformation(List<ObjectContent> associatedVMList, List<ManagedObjectReference> vms, Map vmLatenceis , String esxHostName) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg, InterruptedException {

        for (int j = 0; j < associatedVMList.size(); j++) {
            ObjectContent currentVM = associatedVMList.get(j);
            DatastoreSDKVirtualMachineMetrics datastoreVMMetric = new DatastoreSDKVirtualMachineMetrics();
            datastoreVMMetric.setMor(vms.get(j));
            datastoreVMMetric.setUuid((String) ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid"));
            datastoreVMMetric.setVmName((String) ObjectUtils.getPropertyObject(currentVM, "name"));
            // The set accepts one null, so among VMs without a uuid only the first is recorded.
            if (dataCollectVirtualMachines.contains(datastoreVMMetric.getUuid())) {
                continue;
            } else {
                dataCollectVirtualMachines.add(datastoreVMMetric.getUuid());
            }
            updateSpaceMetrics(currentVM, datastoreVMMetric, esxHostName);
            updateLatencies(datastoreVMMetric, vms.get(j).getValue(), vmLatenceis);
        }

    }

    /**
     * Looks up this VM's counters by its reference value; any counter absent from the map leaves
     * that field at its default, and a failure, such as a null outer map, is logged without
     * stopping the other VMs.
     */
    private void updateLatencies(DatastoreSDKVirtualMachineMetrics datastoreVMMetric, String value, Map vmLatenceis) {
        try {
            Map<String, Double> currentVMLatenceis = (Map) vmLatenceis.get(value);
            if (currentVMLatenceis == null) return;
            Double readLatency = currentVMLatenceis.get("datastore.totalReadLatency.AVERAGE");
            Double writeLatency = currentVMLatenceis.get("datastore.totalWriteLatency.AVERAGE");
            Double readRate = currentVMLatenceis.get("datastore.read.AVERAGE");
            Double writeRate = currentVMLatenceis.get("datastore.write.AVERAGE");
            Double readReq = currentVMLatenceis.get("datastore.numberReadAveraged.AVERAGE");
            Double writeReq = currentVMLatenceis.get("datastore.numberWriteAveraged.AVERAGE");
            if (readLatency != null) datastoreVMMetric.setReadLatency(readLatency);
            if (writeLatency != null) datastoreVMMetric.setWriteLatency(writeLatency);
            if (readRate != null) datastoreVMMetric.setReadRate(readRate);
            if (writeRate != null) datastoreVMMetric.setWriteRate(writeRate);
            if (readReq != null) datastoreVMMetric.setReadRequestsPerSecond(readReq);
            if (writeReq != null) datastoreVMMetric.setWriteRequestsPerSecond(writeReq);
        } catch (Exception e) {
            ThreadLocalLogger.log("Issue in datastore latencies", e, true);
        }
    }

    /**
     * Builds a counter-name to counter-id map from the server's performance counters, asks for the
     * configured latency counters on every VM in one queryPerf call, and averages each returned
     * CSV series. The result maps each VM reference value to a map of "group.name.ROLLUP" keys and
     * averaged values.
     */
    private Map fetchLatenciesInformation(VMwareConnection connection, List<ManagedObjectReference> overAllVMMangedObjects) throws RuntimeFaultFaultMsg {
        List<PerfCounterInfo> perfCounters = new ArrayList<PerfCounterInfo>();
        HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<Integer, PerfCounterInfo>();
        HashMap<String, Integer> countersIdMap = new HashMap<String, Integer>();
        ManagedObjectReference perfManagerMOR = connection.getServiceContent().getPerfManager();
        Map vmNameLatenciesMap = new HashMap();
        VimPortType port = connection.getVimPort();
        try {
            long startTime = System.currentTimeMillis();
            // If counters cannot be fetched the list stays empty, the id maps stay empty and no
            // counter name resolves to an id.
            perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInfo.getConnection());
            ThreadLocalLogger.log(new StringBuilder().append("Time to fetch performance counters : ")
                    .append(System.currentTimeMillis() - startTime).append(" ms"));
        } catch (Exception e) {
            ThreadLocalLogger.log("Exception while fetching performance metrics ", e);
        }

        for (PerfCounterInfo perfCounter : perfCounters) {
            Integer counterId = perfCounter.getKey();
            countersInfoMap.put(counterId, perfCounter);
            String counterGroup = perfCounter.getGroupInfo().getKey();
            String counterName = perfCounter.getNameInfo().getKey();
            String counterRollupType = perfCounter.getRollupType().toString();
            // Keys take the form used in updateLatencies, for example
            // "datastore.totalReadLatency.AVERAGE" from group datastore, name totalReadLatency and
            // rollup AVERAGE.
            String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;
            countersIdMap.put(fullCounterName, counterId);
        }

        List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();
        String[] latencyMetricNames = getDatastoreVmLatencyMetricNames();
        for (int i = 0; i < latencyMetricNames.length; i++) {
            PerfMetricId metricId = new PerfMetricId();
            metricId.setCounterId(countersIdMap.get(latencyMetricNames[i]));
            // The "*" instance requests every instance of each counter rather than only the
            // aggregate.
            metricId.setInstance("*");
            perfMetricIds.add(metricId);
        }

        // Twenty seconds is the real-time sampling interval of the vSphere performance manager;
        // with one sample at most, each series holds just the latest value.
        int intervalId = 20;
        List<PerfQuerySpec> pqsList = new ArrayList<PerfQuerySpec>();
        for (ManagedObjectReference mor : overAllVMMangedObjects) {
            PerfQuerySpec querySpecification = new PerfQuerySpec();
            querySpecification.setEntity(mor);
            querySpecification.setIntervalId(intervalId);
            querySpecification.setFormat("csv");
            querySpecification.getMetricId().addAll(perfMetricIds);
            querySpecification.setMaxSample(1);
            pqsList.add(querySpecification);
        }
        // One request for all VMs rather than one per VM; the CSV format is why each result is
        // cast to PerfEntityMetricCSV below.
        List<PerfEntityMetricBase> retrivedStats = port.queryPerf(perfManagerMOR, pqsList);

        for (PerfEntityMetricBase singleEntityPerfStats : retrivedStats) {
            String currentVMMOR = singleEntityPerfStats.getEntity().getValue();
            PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
            List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();
            entityStatsCsv.getSampleInfoCSV();
            Map<String, Double> vmLatenciesMap = new HashMap<>();
            for (PerfMetricSeriesCSV csv : metricsValues) {
                PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
                String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType();
                // Values arrive comma-separated; "12,15" becomes 12 and 15 and averages to 13.5,
                // and a non-numeric entry makes Long.valueOf throw out of this method.
                String[] individualValues = csv.getValue().split(",");
                List<Long> dataSamples = Stream.of(individualValues).map(Long::valueOf).collect(Collectors.toList());
                // average the samples; usage percentages are scaled by 100, other mem values converted from KB
                Double totalSampleValues = 0d;
                for (Long currentValue : dataSamples) {
                    totalSampleValues += currentValue;
                }
                totalSampleValues = totalSampleValues / dataSamples.size();
                // Example: cpu.usage.AVERAGE of 2550 becomes 25.5, and a mem counter of 2048
                // becomes 2.0; the datastore counters used by updateLatencies fall through
                // unchanged.
                if ("cpu.usage.AVERAGE".equals(metricKey) || "mem.usage.AVERAGE".equals(metricKey)) {
                    totalSampleValues = totalSampleValues / 100;
                } else if (metricKey.startsWith("mem.")) {
                    totalSampleValues = totalSampleValues / 1024;
                }
                vmLatenciesMap.put(metricKey, totalSampleValues);
                vmNameLatenciesMap.put(currentVMMOR, vmLatenciesMap);
            }
            // Repeated after the loop so a VM whose result carries no series still gets an empty
            // map entry.
            vmNameLatenciesMap.put(currentVMMOR, vmLatenciesMap);
        }
        return vmNameLatenciesMap;
    }

    /**
     * Enterprise config wins only when it returns a non-empty array; a null, an empty array or a
     * config read failure all fall back to the defaults.
     */
    private String[] getDatastoreVmMetricProps() {
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            try {
                VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                String[] props = vmwareDCTypeConfig.getDatastoreVmMetrics();
                if (props != null && props.length > 0) {
                    return props;
                }
            } catch (Exception e) {
                ThreadLocalLogger.log("Exception while reading datastore VM metrics from config", e);
            }
        }
        return DEFAULT_DATASTORE_VM_PROPS;
    }

    /**
     * Same fallback rule as the VM property list, with the shared latency counter names as the
     * default.
     */
    private String[] getDatastoreVmLatencyMetricNames() {
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            try {
                VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                String[] metrics = vmwareDCTypeConfig.getDatastoreVmLatencyMetrics();
                if (metrics != null && metrics.length > 0) {
                    return metrics;
                }
            } catch (Exception e) {
                ThreadLocalLogger.log("Exception while reading datastore VM latency metrics from config", e);
            }
        }
        return VMwareSDKDataCollectionConstants.Datastore.DS_VM_LATENCY_METRICS;
    }

    /**
     * Tries the remembered datastore reference first and falls back to a name search when there is
     * none, it is stale, or the fetch failed. On success the reference is saved to the field and
     * to config "mor"; when the name search also fails the error code is set, the reference is
     * cleared and null is returned.
     */
    private ObjectContent searchDatastoreObjectWithMetrics(VMwareConnectionInfo connectionInfo, VMWareCredential vmwareCredential, DatastoreDCConfig configInstance, String[] metricStrings) throws Exception {
        ObjectContent obj = null;
        if (managedObject != null) {
            try {
                // Only the first returned content is used, since a single reference is requested.
                obj = connectionInfo.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricStrings).get(0);
            } catch (InvalidManagedObjectReference e) {
                ThreadLocalLogger.log("Stale MOR for datastore; will re-search by name: ", e);
                // A stale reference is dropped from both the field and config so later runs do not
                // retry it.
                managedObject = null;
                config.remove("mor");
            } catch (Exception e) {
                ThreadLocalLogger.log("Exception while fetching properties with cached mor : ", e);
            }
        }

        if (managedObject == null || obj == null) {
            // The third argument is true for direct ESX credentials and false for vCenter
            // credentials.
            obj = connectionInfo.getConnection().findObject("Datastore", configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(), metricStrings);
            if (obj == null) {
                ThreadLocalLogger.log(new StringBuilder().append("Datastore not found on vCenter [dsName=")
                        .append(configInstance.getDatastoreName()).append("] - mapping to VMWARE_NOTEXISTS"));
                // The not-found code is recorded on the metrics object so the formatter can report
                // it even though no properties were fetched.
                datastoreMetric.setErrorCode(Constants.VMWARE_NOTEXISTS);
                config.remove("mor");
                managedObject = null;
                return null;
            }
            managedObject = obj.getObj();
            config.put("mor", managedObject);
        }
        return obj;
    }

    /**
     * Uptime runs always use the shared uptime set, even in enterprise mode; otherwise enterprise
     * config wins when non-empty, with the shared full set as fallback.
     */
    private String[] getFullDatastoreMetricProps() {
        if (isUptime) {
            return VMwareSDKDataCollectionConstants.Datastore.DS_UPTIME_METRICS;
        } else if (DCTYPE == VMwareDCType.ENTERPRISE) {
            try {
                VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                String[] props = vmwareDCTypeConfig.getDatastoreMetrics();
                if (props != null && props.length > 0) {
                    return props;
                }
            } catch (Exception e) {
                ThreadLocalLogger.log("Exception while reading datastore metrics from config", e);
            }
        }
        return VMwareSDKDataCollectionConstants.Datastore.DS_METRICS;
    }

    /**
     * Overlays only the base properties that came back non-null, leaving full-set values for the
     * rest; any failure, such as a value of an unexpected type, is logged and the earlier values
     * stay.
     */
    private void applyBaseDatastoreMetrics(ObjectContent dsBase) {
        try {
            Object name = ObjectUtils.getPropertyObject(dsBase, "summary.name");
            Object type = ObjectUtils.getPropertyObject(dsBase, "summary.type");
            Object url = ObjectUtils.getPropertyObject(dsBase, "info.url");
            Object free = ObjectUtils.getPropertyObject(dsBase, "summary.freeSpace");
            Object cap = ObjectUtils.getPropertyObject(dsBase, "summary.capacity");
            Object accessible = ObjectUtils.getPropertyObject(dsBase, "summary.accessible");

            if (name != null) datastoreMetric.setName((String) name);
            if (type != null) datastoreMetric.setType((String) type);
            if (url != null) {
                String dsUrl = (String) url;
                // With no "/" the whole string is used; a URL ending in "/" keeps the uuid from the full parse.
                String dsUUID = dsUrl.substring(dsUrl.lastIndexOf("/") + 1, dsUrl.length());
                if (!dsUUID.isEmpty()) {
                    datastoreMetric.setDsUUID(dsUUID);
                }
            }
            if (free != null) {
                // Bytes to GiB rounded to two decimals: 53687091200 bytes divides to 50.0, times
                // 100 rounds to 5000, divided by 100 gives 50.0.
                float freeGb = (float) Math.round(((Long) free).doubleValue()/1073741824*100)/100;
                datastoreMetric.setFreeSpace(freeGb);
            }
            if (cap != null) {
                float capGb = (float) Math.round(((Long) cap).doubleValue()/1073741824*100)/100;
                datastoreMetric.setCapacity(capGb);
            }
            // Checked against the capacity held after the overlay; free 50 and capacity 200 give
            // 25.0 percent, and a zero capacity leaves the earlier percentage in place.
            if (datastoreMetric.getCapacity() > 0) {
                datastoreMetric.setFreespacePercentage(MathUtil.roundToTwoDecimalPlaces((datastoreMetric.getFreeSpace()*100) / datastoreMetric.getCapacity()));
            }
            if (accessible != null) {
                datastoreMetric.setDatastoreAccessiability((Boolean) accessible);
            }
        } catch (Exception e) {
            ThreadLocalLogger.log("Failed to apply base datastore metrics", e);
        }
    }

    /**
     * Sums every entry of the VM's per-datastore usage list, whichever datastore each entry names:
     * committed 10 GiB and uncommitted 5 GiB give 15 allotted, 10 occupied and 5 available. A VM
     * without that property keeps the default space values but is still added to datastoreMetric.
     */
    private void updateSpaceMetrics(ObjectContent currentVM, DatastoreSDKVirtualMachineMetrics datastoreVMMetric,String esxHostname) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
        ArrayOfVirtualMachineUsageOnDatastore vmPerStoreUsage = null;

        if (ObjectUtils.getPropertyObject(currentVM, "storage.perDatastoreUsage") != null) {
            vmPerStoreUsage = (ArrayOfVirtualMachineUsageOnDatastore) ObjectUtils.getPropertyObject(currentVM, "storage.perDatastoreUsage");
        }
        if (vmPerStoreUsage != null) {
            for (VirtualMachineUsageOnDatastore vmusage : vmPerStoreUsage.getVirtualMachineUsageOnDatastore()) {
                datastoreVMMetric.setSpaceAlloted(datastoreVMMetric.getSpaceAlloted() + convertToGB(vmusage.getCommitted() + vmusage.getUncommitted()));
                datastoreVMMetric.setSpaceOccupied(datastoreVMMetric.getSpaceOccupied() + convertToGB(vmusage.getCommitted()));
            }
            datastoreVMMetric.setSpaceAvailable(datastoreVMMetric.getSpaceAlloted() - datastoreVMMetric.getSpaceOccupied());
        }
        // Fixed values fill the user, port and password fields of each VM record; only the host
        // address varies, taken from the credential's ESX address.
        datastoreVMMetric.setUserName("-");

        datastoreVMMetric.setEsxHostAddress(esxHostname);
        datastoreVMMetric.setPort("443");
        datastoreVMMetric.setPassword("");
        datastoreMetric.addDatastoreVMMetric(datastoreVMMetric);
    }


    /**
     * The int product 1024*1024*1024 is 1073741824, which fits in an int, so it does not overflow
     * before the double division; 5368709120 bytes gives 5.0.
     */
    public static double convertToGB(double d) {
        return d / (1024 * 1024 * 1024);
    }

    /**
     * For vCenter credentials the last path segment is cut first, so ".../volumes/abc-123/"
     * becomes ".../volumes/abc-123" and the uuid is "abc-123". The url must be present and, for
     * vCenter credentials, contain a slash, otherwise the substring call throws out of this method
     * and the credential pass is abandoned.
     */
    private void parseDatastoreMetaInformation(String credentialMonitorType) {
        String dsUrl = (String) ObjectUtils.getPropertyObject(dsMetricsFetched, "info.url");
        if ("VCENTER".equals(credentialMonitorType)) {
            dsUrl = dsUrl.substring(0, dsUrl.lastIndexOf("/"));
        }
        String dsUUID = dsUrl.substring(dsUrl.lastIndexOf("/") + 1, dsUrl.length());
        datastoreMetric.setName((String) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.name"));
        datastoreMetric.setType((String) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.type"));
        datastoreMetric.setDsUUID(dsUUID);
        try {
            datastoreMetric.setDatastoreAccessiability((Boolean) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.accessible"));
            Object maintenanceMode = ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.maintenanceMode");
            // Compared both as the enum and as its string value because the property may arrive in
            // either form.
            if (DatastoreSummaryMaintenanceModeState.IN_MAINTENANCE.equals(maintenanceMode)
                    || DatastoreSummaryMaintenanceModeState.IN_MAINTENANCE.value().equals(maintenanceMode)) {
                datastoreMetric.setMaintenanceMode(true);
            }
        } catch (Exception e) {
            ThreadLocalLogger.log("Exception while fetching accessibility/maintenance value : ", e);
        }
        // An inaccessible datastore keeps only name, type, uuid and accessibility; the caller's
        // check then stops the loop.
        if(!datastoreMetric.isDatastoreAccessiable()){
             ThreadLocalLogger.log(new StringBuilder().append("Datastore ").append(datastoreMetric.getName())
                     .append(" is inaccessible"));
             return;
        }
        // Uptime runs stop after accessibility because their property set does not carry the space
        // and capability values below.
        if(isUptime) {
            return;
        }
        // Same bytes-to-GiB rounding as applyBaseDatastoreMetrics; a missing value throws here
        // outside any local catch and aborts this credential pass.
        datastoreMetric.setFreeSpace((float) Math.round(((Long) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.freeSpace")).doubleValue()/1073741824*100)/100);
        datastoreMetric.setCapacity((float) Math.round(((Long) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.capacity")).doubleValue()/1073741824*100)/100);
        // Unlike the overlay, no zero-capacity check is made before dividing.
        datastoreMetric.setFreespacePercentage(MathUtil.roundToTwoDecimalPlaces((datastoreMetric.getFreeSpace() * 100) / datastoreMetric.getCapacity()));
        DatastoreCapability datastoreCapabilities = (DatastoreCapability) ObjectUtils.getPropertyObject(dsMetricsFetched, "capability");
        datastoreMetric.setDhsupport(datastoreCapabilities.isDirectoryHierarchySupported());
        datastoreMetric.setNsssupport(datastoreCapabilities.isNativeSnapshotSupported());
        datastoreMetric.setThinprovisioning(datastoreCapabilities.isPerFileThinProvisioningSupported());
        datastoreMetric.setIormsupport(datastoreCapabilities.isStorageIORMSupported());
        datastoreMetric.setRdmsupport(datastoreCapabilities.isRawDiskMappingsSupported());
        DatastoreInfo datastoreInfo = (DatastoreInfo) ObjectUtils.getPropertyObject(dsMetricsFetched, "info");
        // Adds one LUN record per VMFS extent and sets the shared flag so fetchLunInformation adds
        // nothing more.
        if (datastoreInfo instanceof VmfsDatastoreInfo && !lunMetricsAdded) {
            lunMetricsAdded = true;
            VmfsDatastoreInfo vmfsDatastorInformation = (VmfsDatastoreInfo) datastoreInfo;
            HostVmfsVolume hostVmfsVolume = vmfsDatastorInformation.getVmfs();
            List<HostScsiDiskPartition> hostSciDiskPartition = hostVmfsVolume.getExtent();
            for (HostScsiDiskPartition diskPartition : hostSciDiskPartition) {
                String lunName = diskPartition.getDiskName();
                DatastoreLUNMetrics datastoreLunMetric = new DatastoreLUNMetrics();
                datastoreLunMetric.setLunName(lunName);
                datastoreLunMetric.setPartitionNumber(diskPartition.getPartition());
                datastoreMetric.addDatastoreLUNMetric(datastoreLunMetric);
            }
        }
    }

    /**
     * Picks the property list for uptime or full collection, then fetches by the remembered
     * reference or by name like searchDatastoreObjectWithMetrics. The local variable shadows the
     * field of the same name; the caller assigns the returned value to the field.
     */
    private ObjectContent searchDatastoreObject(boolean datastoreMetaDataDiscovered, VMWareCredential vmwareCredential, DatastoreDCConfig configInstance) {
        ObjectContent dsMetricsFetched = null;
        try {
            String[] metricStrings;
            if (isUptime) {
                if (DCTYPE == VMwareDCType.ENTERPRISE) {
                    VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                    metricStrings = vmwareDCTypeConfig.getDatastoreUptimeMetrics();
                } else {
                    metricStrings = VMwareSDKDataCollectionConstants.Datastore.DS_UPTIME_METRICS;
                }
            } else {
                if (DCTYPE == VMwareDCType.ENTERPRISE) {
                    VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                    metricStrings = vmwareDCTypeConfig.getDatastoreMetrics();
                } else {
                    metricStrings = VMwareSDKDataCollectionConstants.Datastore.DS_METRICS;
                }
            }

            if (managedObject != null) {
                try {
                    ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
                    // A failure other than a stale reference keeps the remembered reference, and
                    // the null result sends the flow to the name search below.
                    dsMetricsFetched = connectionInfo.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricStrings).get(0);
                } catch (InvalidManagedObjectReference e) {
                    ThreadLocalLogger.log("Stale MOR for datastore; will re-search by name: ", e);
                    managedObject = null;
                    config.remove("mor");
                } catch (Exception e) {
                    ThreadLocalLogger.log("Exception while fetching properties with cached mor : ", e);
                }
            }

            if (managedObject == null || dsMetricsFetched == null) {
                ThreadLocalLogger.log(new StringBuilder().append("Creating MOR"));
                dsMetricsFetched = connectionInfo.getConnection().findObject("Datastore", configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(), metricStrings);
                if (dsMetricsFetched != null) {
                    managedObject = dsMetricsFetched.getObj();
                    config.put("mor", managedObject);
                } else {
                    ThreadLocalLogger.log(new StringBuilder().append("Datastore not found on vCenter [dsName=")
                            .append(configInstance.getDatastoreName()).append("] - mapping to VMWARE_NOTEXISTS"));
                    datastoreMetric.setErrorCode(Constants.VMWARE_NOTEXISTS);
                    config.remove("mor");
                    managedObject = null;
                    return null;
                }
            }
            return dsMetricsFetched;
        } catch (IllegalStateException | ServerSOAPFaultException e) {
            // Marks the pooled connection invalid and flags the run as ignorable, then rethrows so
            // the credential loop logs it and moves on.
            VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
            ThreadLocalLogger.log("Caught IllegalStateException | ServerSOAPFaultException ", e);
            ignoreDC = true;
            throw e;
        } catch (Exception e) {
            // Other failures are logged and whatever content was fetched, possibly null, is
            // returned; the caller treats null as no data for this credential.
            ThreadLocalLogger.log("Exception while searching esx object : ", e);
        }
        return dsMetricsFetched;
    }

    /**
     * Passes a JSON object mapping VirtualMachine to the formatter's per-VM attribute count under
     * childResourceCount; if building it fails the property is simply absent.
     */
    private void addChildResourceAttributesCount(Properties xmlParsingProperties) {
        try {
            JSONObject childResourcesCount = new JSONObject();
            childResourcesCount.put("VirtualMachine", DatastoreSDKMetricFormatter.DATASTORE_CHILD_RESOURCE_ATTRIBUTE_COUNT);
            xmlParsingProperties.setProperty("childResourceCount", childResourcesCount.toString());
        } catch (Exception e) {
            ThreadLocalLogger.log("Exception while searching esx object : ", e);
        }
    }

}
