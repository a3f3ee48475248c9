/*
 * Collects one vCenter cluster's configuration, capacity, usage and VM-operation counters and
 * returns them as converted XML properties in a result map. startDatacollection takes a pooled
 * connection and finds the ClusterComputeResource, first by a stored reference and then by name.
 * It fills a ClusterMetrics object through fetchClusterMetrics, updateClusterMetics and
 * fetchPerformanceMetrics, then formats that object as text and converts it to XML. For the
 * ENTERPRISE collection type, each remote result is stored in the caller's config Hashtable with a
 * timestamp and reused while it is younger than the configured update interval. countersInfoMap
 * and vmInfoMap are static, so every instance reads and writes the same maps.
 */
package com.calvodex.eum.vmware.cluster.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.VmwareMetricConstants;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;
import com.calvodex.eum.vservers.datacollection.VMwareDCTypeConfig;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ClusterActionHistory;
import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ClusterResourceUsageSummary;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.HostConnectInfo;
import com.vmware.vim25.HostDatastoreConnectInfo;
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
import com.vmware.vim25.VirtualMachineSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Instance fields hold the state of a single collection run: the cluster object, the metrics being
 * filled, the flags and the connection. The static maps are shared by all instances and outlive
 * any one run.
 */
public class VMwareClusterDataCollector implements DiscoveryInterface {

    /**
     * Set only by discover and passed to the formatter, so a plain startDatacollection call
     * reports with it false.
     */
    private boolean isDiscovery;

    /**
     * Maps a performance counter id to its counter description. fetchPerformanceMetrics fills it
     * while building the query and reads it back to name each returned series. Entries are never
     * removed, so ids from earlier runs remain.
     */
    private static HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<Integer, PerfCounterInfo>();
    /**
     * Each counter key has the form group.name.rollup, the same form fetchPerformanceMetrics
     * builds from a counter. For example, group "mem", name "vmmemctl" and rollup AVERAGE give
     * "mem.vmmemctl.AVERAGE", which matches this constant.
     */
    private static final String BALLONED_MEMORY = "mem.vmmemctl.AVERAGE";
    private static final String VM_POWER_ON_COUNT = "vmop.numPoweron.LATEST";
    private static final String VM_POWER_OFF_COUNT = "vmop.numPoweroff.LATEST";
    private static final String VM_SUSPENDED_COUNT = "vmop.numSuspend.LATEST";
    private static final String VM_RESET_COUNT = "vmop.numReset.LATEST";
    private static final String VM_GUEST_REBOOT_COUNT = "vmop.numRebootGuest.LATEST";
    private static final String VM_GUEST_STANDBY_COUNT = "vmop.numStandbyGuest.LATEST";
    private static final String VM_GUEST_SHUTDOWN_COUNT = "vmop.numShutdownGuest.LATEST";
    private static final String VM_CREATE_COUNT = "vmop.numCreate.LATEST";
    private static final String VM_DELETE_COUNT = "vmop.numDestroy.LATEST";
    private static final String VM_REGISTER_COUNT = "vmop.numRegister.LATEST";
    private static final String VM_UNREGISTER_COUNT = "vmop.numUnregister.LATEST";
    private static final String VM_RECONFIGURE_COUNT = "vmop.numReconfigure.LATEST";
    private static final String VM_CLONE_COUNT = "vmop.numClone.LATEST";
    private static final String VM_TEMPLATE_DEPLOY_COUNT = "vmop.numDeploy.LATEST";
    private static final String VM_NON_POWERED_ON_HOST_CHANGE_COUNT = "vmop.numChangeHost.LATEST";
    private static final String VM_NON_POWERED_ON_DATASTORE_CHANGE_COUNT = "vmop.numChangeDS.LATEST";
    private static final String VM_NON_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT = "vmop.numChangeHostDS.LATEST";
    private static final String VMOTION_COUNT = "vmop.numVMotion.LATEST";
    private static final String STORAGE_VMOTION_COUNT = "vmop.numSVMotion.LATEST";
    private static final String VM_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT = "vmop.numXVMotion.LATEST";
    private static final String CURRENT_FAILOVER_LEVEL = "clusterServices.failover.LATEST";
    /**
     * Reported as the error code when neither the stored reference nor the name lookup produced a
     * cluster object, together with data availability false.
     */
    public static final int CLUSTER_NOT_FOUND = 10006;

    /**
     * Maps VM reference ids to VM names. fetchClusterActionHistory replaces the whole map, and
     * startDatacollection passes its current contents to the formatter. Because the field is
     * static, a run that does not replace it passes on the names left by an earlier run.
     */
    public static HashMap<String, String> vmInfoMap = new HashMap<String, String>();

    /**
     * Holds the cluster's properties as fetched with the chosen metric property names, or the
     * cached copy. It stays null when the cluster is not found, and the later steps that
     * dereference it run only after the non-null check in startDatacollection.
     */
    private ObjectContent cluster = null;
    /**
     * Accumulates every value reported for this run, including the error code and availability,
     * and is handed to the formatter at the end.
     */
    ClusterMetrics clusterMetrics = new ClusterMetrics();
    /**
     * When true, the finally block of startDatacollection adds "IDC"="1" to the result. It is set
     * when the pool reports a failed connection that should be ignored, or when the connection is
     * invalidated after a SOAP or state error.
     */
    private boolean ignoreDC = false;
    private StringBuilder log = new StringBuilder();
    /**
     * startDatacollection replaces this with the caller's Hashtable. All ENTERPRISE cache entries
     * are written into that table, so a cache survives only while the caller passes the same table
     * back on later runs.
     */
    private Hashtable<String, Object> config = new Hashtable<String, Object>();
    /**
     * Reference to the cluster object on the server. It is read from config at the start of each
     * run and replaced with the result of a name lookup when that lookup succeeds.
     */
    private ManagedObjectReference managedObject = null;
    /**
     * Taken from the cluster configuration. When true, only the uptime property list is fetched
     * and fetchClusterMetrics reports just the cluster name and availability.
     */
    private boolean isUptime = false;
    /**
     * Pooled connection for this run. It is surrendered in startDatacollection's finally block, so
     * the other methods that use it must run before that point.
     */
    VMwareConnectionInfo connectionInfo = null;
    /**
     * Acts as the filter on the server's full counter list. Only counters whose group.name.rollup
     * key appears here go into the performance query, and only these keys have a case in the
     * result switch.
     */
    private static final List<String> COUNTER_NAMES = Arrays.asList(
            BALLONED_MEMORY,
            VM_POWER_ON_COUNT,
            VM_POWER_OFF_COUNT,
            VM_SUSPENDED_COUNT,
            VM_RESET_COUNT,
            VM_GUEST_REBOOT_COUNT,
            VM_GUEST_STANDBY_COUNT,
            VM_GUEST_SHUTDOWN_COUNT,
            VM_CREATE_COUNT,
            VM_DELETE_COUNT,
            VM_REGISTER_COUNT,
            VM_UNREGISTER_COUNT,
            VM_RECONFIGURE_COUNT,
            VM_CLONE_COUNT,
            VM_TEMPLATE_DEPLOY_COUNT,
            VM_NON_POWERED_ON_HOST_CHANGE_COUNT,
            VM_NON_POWERED_ON_DATASTORE_CHANGE_COUNT,
            VM_NON_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT,
            VMOTION_COUNT,
            STORAGE_VMOTION_COUNT,
            VM_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT,
            CURRENT_FAILOVER_LEVEL
    );

    /**
     * Timestamp read from config when the cached cluster object is checked. It is also used only
     * for that check's log lines.
     */
    private Long lastUpdateTime;


    /**
     * Resolved once when the class loads, so every instance in the process uses the same
     * collection type until restart.
     */
    private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();

    // can be null.
    private VMwareDCTypeConfig enterpriseConfig;
    // negative means none.
    private long enterpriseIntervalMs = -1;


    // ==================== ENTERPRISE Cache ====================
    private static final String KEY_CLUSTER_METRICS_FETCHED = "clusterMetricsFetched";
    /**
     * Cache keys come in pairs: a value key and a timestamp key holding the store time in
     * milliseconds. An entry counts as fresh only while now minus its timestamp is below
     * enterpriseIntervalMs. For example, with a 5-minute interval (300000 ms), an entry stored at
     * t is reused up to t+299999.
     */
    private static final String KEY_LAST_PERF_METRICS_UPDATED_TIME = "lastPerfMetricsUpdatedTime";

    /**
     * The resource usage summary and its store time, read and written by updateClusterMetics.
     */
    private static final String KEY_RESOURCE_USAGE_SUMMARY = "clusterResourceUsageSummary";
    private static final String KEY_RESOURCE_USAGE_CACHED_TIME = "clusterResourceUsageCachedTime";

    /**
     * The map of VM id to name from the last action-history lookup and its store time, used by
     * fetchClusterActionHistory.
     */
    private static final String KEY_ACTION_HISTORY_VM_NAME_MAP = "actionHistoryVmNameMap";
    private static final String KEY_ACTION_HISTORY_VM_NAME_CACHE_TIME = "actionHistoryVmNameCacheTime";

    /**
     * The per-host connection info map, keyed by host reference value, and its store time, used by
     * fetchAssociatedVMwareResources.
     */
    private static final String KEY_HOST_CONNECTION_INFO_CACHE = "hostConnectionInfoCache";
    private static final String KEY_HOST_CONNECTION_INFO_CACHE_TIME = "hostConnectionInfoCacheTime";

    /**
     * The server's performance counter list and the raw query results from
     * fetchPerformanceMetrics, each with its own timestamp key.
     */
    private static final String KEY_PERF_COUNTERS_LIST = "clusterPerfCountersList";
    private static final String KEY_PERF_COUNTERS_LIST_CACHED_TIME = "clusterPerfCountersListCachedTime";

    private static final String KEY_PERF_RETRIEVED_STATS = "clusterPerfRetrievedStats";
    private static final String KEY_PERF_RETRIEVED_STATS_CACHED_TIME = "clusterPerfRetrievedStatsCachedTime";

    /**
     * After a successful name lookup, the found cluster reference is put into config under this
     * key.
     */
    private static final String KEY_MOR = "mor";
    // ============================================================

    @Override
    public HashMap startDatacollection(Hashtable config) {
        // On success the map holds the XML converter's output properties. On any exception
        // escaping the outer try it holds STATUS=FAILED, ErrorMessage and Exception instead. In
        // both cases the finally block can add IDC=1.
        HashMap map = new HashMap();
        try {
            // Swapping in the caller's table makes every cache read and write in the other methods
            // go to the caller's storage.
            this.config = config;
            ClusterDCConfiguration clusterConfiguration = new ClusterDCConfiguration(config);
            // The port is parsed with Integer.parseInt, so a non-numeric port throws here and the
            // run ends in the FAILED branch without any connection being taken.
            VMWareCredential credential = VMWareCredential.getCredential(clusterConfiguration.getVcenterIp(),
                    Integer.parseInt(clusterConfiguration.getvCenterPort()), clusterConfiguration.getUserName(),
                    clusterConfiguration.getPassword(), true);

            long connectionStartTime = System.currentTimeMillis();
            // The holder returns a connection info object even on failure, and its failure flag is
            // checked before any use of it.
            connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
            ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ").append((System.currentTimeMillis() - connectionStartTime)).append(" ms"));
            // On a failed connection no lookup happens, but the code still falls through to
            // formatting. The result therefore carries either the ignore flag or the pool's error
            // code with availability false.
            if (connectionInfo.isConnectionFailed()) {
                if (connectionInfo.isIgnoreDC()) {
                    ignoreDC = true;
                    ThreadLocalLogger.log(new StringBuilder().append("Data collection ignored : ignoreDC"));
                } else {
                    clusterMetrics.setErrorcode(connectionInfo.getErrorCode());
                    clusterMetrics.setDataAvailability(false);
                    ThreadLocalLogger.log(new StringBuilder().append("error code : ").append(connectionInfo.getErrorCode()));
                    ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(0));
                }
            } else {
                try {
                    // May be null when no reference is stored yet. In that case the name lookup
                    // below is used.
                    managedObject = VMwareUtil.fetchMorFromConfig(config);
                    isUptime = clusterConfiguration.isUptime();
                    ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));
                    // Fetching Cluster Metrics
                    try {
                        // Loading the enterprise config first matters because the property-list
                        // choice and the cache checks both test enterpriseConfig and
                        // enterpriseIntervalMs, which stay null and -1 until this call.
                        if (DCTYPE == VMwareDCType.ENTERPRISE) {
                            initEnterpriseConfigIfNeeded();
                        }
                        String[] metricsStrings;
                        // The enterprise config's property lists replace the built-in constants
                        // only when the type is ENTERPRISE and that config loaded. Otherwise the
                        // constants from VMwareSDKDataCollectionConstants are used.
                        if (isUptime) {
                            metricsStrings = ((DCTYPE == VMwareDCType.ENTERPRISE && enterpriseConfig != null) ?
                                    enterpriseConfig.getClusterUptimeMetrics() : VMwareSDKDataCollectionConstants.Cluster.CLUSTER_UPTIME_METRICS);
                        } else {
                            metricsStrings = ((DCTYPE == VMwareDCType.ENTERPRISE && enterpriseConfig != null) ?
                                    enterpriseConfig.getClusterMetrics() : VMwareSDKDataCollectionConstants.Cluster.CLUSTER_METRICS);
                        }

                        boolean useCachedClusterObject = false;

                        // The cached cluster object is reused when it exists, has a timestamp, an
                        // interval is set and the entry is still fresh. For example, with an
                        // interval of 300000, a stored time of 1000000 and now at 1200000, the age
                        // of 200000 is below 300000, so no remote call is made this run.
                        if (DCTYPE == VMwareDCType.ENTERPRISE && enterpriseConfig != null) {
                            ObjectContent cached = (ObjectContent) config.get(KEY_CLUSTER_METRICS_FETCHED);
                            lastUpdateTime = (Long) config.get(KEY_LAST_PERF_METRICS_UPDATED_TIME);
                            long nowTs = System.currentTimeMillis();
                            if (cached != null
                                    && lastUpdateTime != null
                                    && enterpriseIntervalMs > 0
                                    && (nowTs - lastUpdateTime) < enterpriseIntervalMs) {
                                this.cluster = cached;
                                useCachedClusterObject = true;
                                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ClusterObject] HIT lastCached=")
                                        .append(lastUpdateTime).append(" now=").append(nowTs)
                                        .append(" ttlMs=").append(enterpriseIntervalMs));
                            } else if (DCTYPE == VMwareDCType.ENTERPRISE) {
                                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ClusterObject] MISS lastCached=")
                                        .append(lastUpdateTime).append(" now=").append(nowTs)
                                        .append(" ttlMs=").append(enterpriseIntervalMs));
                            }
                        }

                        // On a cache miss, the stored reference is tried first with a single
                        // property retrieval whose first result is used. Any exception there only
                        // sets needSearch, so a stale reference falls back to a name search
                        // instead of ending the run.
                        if (!useCachedClusterObject) {
                            boolean needSearch = false;
                            if (managedObject != null) {
                                try {
                                    ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
                                    connectionStartTime = System.currentTimeMillis();
                                    cluster = connectionInfo.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
                                    ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties using MOR cache : ").append(System.currentTimeMillis() - connectionStartTime));
                                } catch (Exception e) {
                                    ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching properties with cached mor : "), e);
                                    needSearch = true;
                                }
                            } else {
                                needSearch = true;
                            }

                            // The name search runs when there was no reference, when the reference
                            // fetch threw, or when it returned a null element. A found object's
                            // reference is kept in memory and in config so later runs can start
                            // from it.
                            if (needSearch || cluster == null) {
                                ThreadLocalLogger.log(new StringBuilder().append("Fetching MOR"));
                                connectionStartTime = System.currentTimeMillis();
                                cluster = connectionInfo.getConnection().findObject("ClusterComputeResource", clusterConfiguration.getClusterName(), metricsStrings);
                                ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties without MOR cache : ").append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
                                if (cluster != null) {
                                    managedObject = cluster.getObj();
                                    config.put(KEY_MOR, managedObject);
                                }
                            }
                            // The cluster object is cached only when one was actually fetched. Its
                            // store time goes under the timestamp key that the freshness check
                            // above reads.
                            if (DCTYPE == VMwareDCType.ENTERPRISE && cluster != null) {
                                long now = System.currentTimeMillis();
                                config.put(KEY_CLUSTER_METRICS_FETCHED, cluster);
                                config.put(KEY_LAST_PERF_METRICS_UPDATED_TIME, now);
                                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ClusterObject] STORE now=").append(now));
                            }
                        }
                    } catch (Exception exception) {
                        // Errors from the lookup or caching steps are only logged. Whether the run
                        // goes on is then decided solely by whether cluster was set.
                        ThreadLocalLogger.log(new StringBuilder().append("Exception on fetching MOR and properties"), exception);
                    }

                    // A missing cluster is reported as CLUSTER_NOT_FOUND with availability false,
                    // and metric collection is skipped entirely.
                    if (cluster == null) {
                        clusterMetrics.setErrorcode(CLUSTER_NOT_FOUND);
                        clusterMetrics.setDataAvailability(false);
                    } else {
                        fetchClusterMetrics(clusterConfiguration);
                    }
                } catch (IllegalStateException | ServerSOAPFaultException exception) {
                    // These two exception types, when they reach this catch from the reference
                    // read or metric collection, mark the pooled connection invalid and make the
                    // run report as ignored rather than failed.
                    ThreadLocalLogger.log(new StringBuilder().append("IllegalStateException | ServerSOAPFaultException : "), exception);
                    VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInfo);
                    ignoreDC = true;
                } finally {
                    // Runs after both success and invalidation, so the connection always goes back
                    // to the pool once this branch was entered.
                    VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
                    ThreadLocalLogger.log(new StringBuilder().append("Connection surrendered"));
                }
            }

            // Formatting runs on every path that did not throw, including a failed connection and
            // cluster-not-found, so those error codes and availability values reach the output.
            ClusterMetricsFormatter clusterMetricFormatter = new ClusterMetricsFormatter();
            String clusetMetricsInStringFormate = clusterMetricFormatter.format(clusterConfiguration, clusterMetrics, isDiscovery, vmInfoMap);

            // The converter input carries every config entry, including cached objects under the
            // cache keys, plus the three conversion settings set below.
            Properties p = new Properties();
            p.putAll(config);

            DataFormatConvertor dfc = new TextToXMLParser();

            p.setProperty("SourceFormat", "text");
            p.setProperty("TargetFormat", "xml");
            p.setProperty("SourceData", clusetMetricsInStringFormate);
            Properties resultProp = dfc.convertData(p);

            // The converter's output properties become the result map's entries.
            map.putAll(resultProp);
        } catch (Exception e) {
            // Any exception escaping the steps above returns early with the failure entries. The
            // finally block still runs before the return, so IDC and the availability log line are
            // still handled.
            ThreadLocalLogger.log("Exception ", e);
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
            return map;
        } finally {
            // Executed on success and on failure alike, so an ignored run is flagged even when
            // formatting later threw.
            if (ignoreDC) {
                ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
                map.put("IDC", "1");
            }
            ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(clusterMetrics.isDataAvailability()));
        }
        return map;
    }

    /**
     * Fetch the cluster metrics based on uptime or full data collection<br>
     * If uptime is enabled, only cluster name is fetched<br>
     * Otherwise, full metric collection is done.
     *
     * @param clusterConfiguration
     */
    private void fetchClusterMetrics(ClusterDCConfiguration clusterConfiguration) {
        // The uptime path fetches nothing beyond what startDatacollection already retrieved. It
        // marks the data available with only the name set.
        if (isUptime) {
            clusterMetrics.setClusterName(clusterConfiguration.getClusterName());
            clusterMetrics.setDataAvailability(true);
            return;
        }

        // This call sets availability true at its end even if its inner fetches failed, so
        // performance-metric errors below never change availability.
        updateClusterMetics(clusterConfiguration);

        long startTime = System.currentTimeMillis();
        // Performance-metric errors, including parse errors in the returned samples, are logged
        // here and leave the metrics already set in place.
        try {
            fetchPerformanceMetrics();
        } catch (Exception e) {

            ThreadLocalLogger.log("Exception while fetching performance metrics", e);
        }
        ThreadLocalLogger.log(new StringBuilder().append("Total Time to fetch performance metrics : ").append(System.currentTimeMillis() - startTime).append(" ms"));
    }

    /**
     * update cluster metrics from properties<br>
     * <p>
     * 1.summary <br>
     * 2.configuration
     *
     * @param clusterConfiguration
     */
    private void updateClusterMetics(ClusterDCConfiguration clusterConfiguration) {
        clusterMetrics.setClusterName(clusterConfiguration.getClusterName());

        // Both properties come from the fetched cluster object and can be absent. The null checks
        // below skip the DRS and HA fields instead of failing.
        ClusterConfigInfo clusterConfigInfo = (ClusterConfigInfo) ObjectUtils.getPropertyObject(cluster, "configuration");

        ComputeResourceSummary clusterResourceSummary = (ComputeResourceSummary) ObjectUtils.getPropertyObject(cluster, "summary");

        // DRS settings are copied only when a DRS config is present. When it is missing, those
        // fields keep the defaults of the ClusterMetrics object.
        if (clusterConfigInfo != null && clusterConfigInfo.getDrsConfig() != null) {
            ClusterDrsConfigInfo drsConfig = clusterConfigInfo.getDrsConfig();

            clusterMetrics.setDrsEnabled(drsConfig.isEnabled());
            clusterMetrics.setDrsVmotionRate(drsConfig.getVmotionRate());
            clusterMetrics.setOverridDRS(drsConfig.isEnableVmBehaviorOverrides());
            clusterMetrics.setDefaultDrsBehaviour(drsConfig.getDefaultVmBehavior().toString());
        }

        // HA (DAS) settings are copied in the same way. The isolation response and restart
        // settings come from the default per-VM settings object.
        if (clusterConfigInfo != null && clusterConfigInfo.getDasConfig() != null) {

            ClusterDasConfigInfo dasConfig = clusterConfigInfo.getDasConfig();

            clusterMetrics.setHighavailability(dasConfig.isEnabled());
            clusterMetrics.setAdmissionContorl(dasConfig.isAdmissionControlEnabled());
            clusterMetrics.setDasFailoverLevel(dasConfig.getFailoverLevel());
            clusterMetrics.setDasIsolationResponse(dasConfig.getDefaultVmSettings().getIsolationResponse());
            clusterMetrics.setDasRestartPriority(dasConfig.getDefaultVmSettings().getRestartPriority());
            clusterMetrics.setDasRestartPriorityTimeout(dasConfig.getDefaultVmSettings().getRestartPriorityTimeout());
        }

        // The summary reads share one try block, so a null summary or a failing getter logs once
        // and leaves every later field in this block unset.
        try {
            clusterMetrics.setTotalCpu(clusterResourceSummary.getTotalCpu());
            clusterMetrics.setEffectiveCPUused(clusterResourceSummary.getEffectiveCpu());
            // The summary's total memory is divided by 1048576 (2^20). For example, 17179869184
            // becomes 16384.
            clusterMetrics.setTotalMemory(clusterResourceSummary.getTotalMemory() / 1048576L);
            clusterMetrics.setEffectiveMemory(clusterResourceSummary.getEffectiveMemory());
            clusterMetrics.setCpuCoresCount(clusterResourceSummary.getNumCpuCores());
            clusterMetrics.setCpuThreadsCount(clusterResourceSummary.getNumCpuThreads());
            clusterMetrics.setEffectiveHostsCount(clusterResourceSummary.getNumEffectiveHosts());
            clusterMetrics.setHostsCount(clusterResourceSummary.getNumHosts());

        } catch (Exception e) {
            ThreadLocalLogger.log("Issues while fetching clusterResourceSummary", e);

        }

        // For ENTERPRISE, the usage summary is served from config while fresh. A fresh timestamp
        // with a null stored value still falls through to a remote fetch, because the fetch is
        // decided by the null check, not the timestamp check.
        try {
            ClusterResourceUsageSummary clusterResourceUsageSummary = null;
            if (DCTYPE == VMwareDCType.ENTERPRISE) {
                Long usageCacheTime = (Long) config.get(KEY_RESOURCE_USAGE_CACHED_TIME);
                boolean isClusterResourceUsageCacheValid = usageCacheTime != null && enterpriseIntervalMs > 0
                        && (System.currentTimeMillis() - usageCacheTime) < enterpriseIntervalMs;
                if (isClusterResourceUsageCacheValid) {
                    clusterResourceUsageSummary = (ClusterResourceUsageSummary) config.get(KEY_RESOURCE_USAGE_SUMMARY);
                    ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ClusterResourceUsage] HIT lastCached=")
                            .append(usageCacheTime).append(" now=").append(System.currentTimeMillis()));
                }
                if (clusterResourceUsageSummary == null) {
                    ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ClusterResourceUsage] MISS lastCached=")
                            .append(usageCacheTime).append(" now=").append(System.currentTimeMillis()));
                    // The freshly fetched summary and the current time are stored together, which
                    // restarts the freshness window for this entry.
                    clusterResourceUsageSummary = connectionInfo.getConnection().getVimPort().getResourceUsage(cluster.getObj());
                    config.put(KEY_RESOURCE_USAGE_SUMMARY, clusterResourceUsageSummary);
                    long now = System.currentTimeMillis();
                    config.put(KEY_RESOURCE_USAGE_CACHED_TIME, now);
                    ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ClusterResourceUsage] STORE now=").append(now));
                }
            } else {
                clusterResourceUsageSummary = connectionInfo.getConnection().getVimPort().getResourceUsage(cluster.getObj());
            }
            clusterMetrics.setCpuCapacity(clusterResourceUsageSummary.getCpuCapacityMHz());
            clusterMetrics.setCpuUsed(clusterResourceUsageSummary.getCpuUsedMHz());
            clusterMetrics.setMemoryCapcity(clusterResourceUsageSummary.getMemCapacityMB());
            clusterMetrics.setMemoryUsed(clusterResourceUsageSummary.getMemUsedMB());
            // Integer division truncates. For example, 1048575 MB becomes 1023 GB, not 1024.
            clusterMetrics.setStorageCapacity(clusterResourceUsageSummary.getStorageCapacityMB() / 1024L); //in GB
            clusterMetrics.setStorageUsed(clusterResourceUsageSummary.getStorageUsedMB() / 1024L); //in GB

        } catch (Exception e) {
            ThreadLocalLogger.log("Issues while fetching clusterResourceUsageSummary", e);
        }

        // Availability is set true whenever this method reaches its end, even if both summary
        // blocks above failed and were only logged.
        clusterMetrics.setDataAvailability(true);
    }

    /**
     * Fetch the cluster action history of the cluster<br>
     * Fetch the MORID of the vms for event history<br>
     */
    private void fetchClusterActionHistory() {
        // Gathers the target reference value of every action-history entry already in
        // clusterMetrics. The list can contain the same id more than once.
        List<String> virtualMachineMORList = new ArrayList<String>();

        for (int i = 0; i < clusterMetrics.getClusterActionHistory().getClusterActionHistory().size(); i++) {
            ClusterActionHistory actionHistory = clusterMetrics.getClusterActionHistory().getClusterActionHistory().get(i);
            virtualMachineMORList.add(actionHistory.getAction().getTarget().getValue().toString());
        }

        // With no targets, nothing is fetched and vmInfoMap keeps whatever an earlier run left in
        // it.
        if (!virtualMachineMORList.isEmpty()) {
            try {
                // ---------- VM name incremental cache (ENTERPRISE) ----------
                boolean isActionHistoryVmNameCacheValid = false;
                if (DCTYPE == VMwareDCType.ENTERPRISE) {
                    initEnterpriseConfigIfNeeded();
                    Long namesCacheTime = (Long) config.get(KEY_ACTION_HISTORY_VM_NAME_CACHE_TIME);
                    HashMap<String, String> cachedNames = (HashMap<String, String>) config.get(KEY_ACTION_HISTORY_VM_NAME_MAP);
                    // The cached names are reused only when they are fresh and contain every
                    // target id. One missing id forces a full re-fetch. For example, a cache of
                    // {vm-1, vm-2} with targets [vm-1, vm-3] is a miss.
                    if (cachedNames != null && namesCacheTime != null && enterpriseIntervalMs > 0
                            && (System.currentTimeMillis() - namesCacheTime) < enterpriseIntervalMs) {
                        // ensure all MORIDs exist
                        boolean allPresent = true;
                        for (String id: virtualMachineMORList) {
                            if (!cachedNames.containsKey(id)) {
                                allPresent = false; break;
                            }
                        }
                        isActionHistoryVmNameCacheValid = allPresent;
                        if (isActionHistoryVmNameCacheValid) {
                            // The cached map object itself becomes vmInfoMap, not a copy of it.
                            vmInfoMap = cachedNames;
                            ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ActionHistoryVMNames] HIT lastCached=")
                                    .append(namesCacheTime).append(" now=").append(System.currentTimeMillis()));
                        }
                    }
                }

                if (!isActionHistoryVmNameCacheValid) {
                    Long prev = (Long) config.get(KEY_ACTION_HISTORY_VM_NAME_CACHE_TIME);
                    ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ActionHistoryVMNames] MISS lastCached=")
                             .append(prev).append(" now=").append(System.currentTimeMillis()));
                    // Names are looked up for all target ids in one call, and the result replaces
                    // the static map.
                    vmInfoMap = connectionInfo.getConnection().fetchVirtualMachineNamesfromMORIds("VirtualMachine", virtualMachineMORList, "name");
                    if (DCTYPE == VMwareDCType.ENTERPRISE) {
                        // cache a copy of the fetched names
                        config.put(KEY_ACTION_HISTORY_VM_NAME_MAP, new HashMap<String,String>(vmInfoMap));
                        long now = System.currentTimeMillis();
                        config.put(KEY_ACTION_HISTORY_VM_NAME_CACHE_TIME, now);
                        ThreadLocalLogger.log(new StringBuilder().append("[CACHE][ActionHistoryVMNames] STORE now=")
                                .append(now));
                    }
                }
            } catch (Exception e) {
                ThreadLocalLogger.log("Issues while fetching VM names with MORID", e);
            }
        }
    }

    /**
     * Fetch the vmare resources associated with the cluster
     * <p>
     * 1.Hosts
     */

    private void fetchAssociatedVMwareResources() {
        // The host list comes from the "host" property of the fetched cluster object. Each
        // reference is resolved to connection info below, from the cache or from the server.
        ArrayOfManagedObjectReference hosts = (ArrayOfManagedObjectReference) ObjectUtils.getPropertyObject(cluster, "host");
        VimPortType port = connectionInfo.getConnection().getVimPort();
        List<ManagedObjectReference> hostRefs = hosts.getManagedObjectReference();

        // incremental host connection info cache
        HashMap<String, HostConnectInfo> hostConnCache = null;
        Long hostConnCacheTime = null;
        boolean isHostConnectionInfoCacheValid = false;
        boolean hostConnCacheUpdated = false;
        // A stale or missing cache is replaced by an empty map marked as updated. The new map is
        // then stored at the end even if every host fetch fails.
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            initEnterpriseConfigIfNeeded();
            hostConnCache = (HashMap<String, HostConnectInfo>) config.get(KEY_HOST_CONNECTION_INFO_CACHE);
            hostConnCacheTime = (Long) config.get(KEY_HOST_CONNECTION_INFO_CACHE_TIME);
            isHostConnectionInfoCacheValid = hostConnCache != null && hostConnCacheTime != null
                    && enterpriseIntervalMs > 0 && (System.currentTimeMillis() - hostConnCacheTime) < enterpriseIntervalMs;
            ThreadLocalLogger.log(new StringBuilder().append("[CACHE][HostConnectionInfo] ").append(isHostConnectionInfoCacheValid?"HIT":"MISS")
                    .append(" lastCached=").append(hostConnCacheTime).append(" now=").append(System.currentTimeMillis()));
            if (!isHostConnectionInfoCacheValid) {
                hostConnCache = new HashMap<String, HostConnectInfo>();
                hostConnCacheUpdated = true;
            }
        }

        for (ManagedObjectReference host : hostRefs) {
            HostConnectInfo info = null;
            String hostKey = host.getValue();
            // A host is served from cache only when the whole cache is fresh and already has its
            // key. Hosts added to the cluster since the cache was built are fetched and added to
            // the same map.
            if (DCTYPE == VMwareDCType.ENTERPRISE && isHostConnectionInfoCacheValid && hostConnCache.containsKey(hostKey)) {
                info = hostConnCache.get(hostKey);
                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][HostConnectionInfo] HOST HIT host=").append(hostKey));
            } else {
                try {
                    ThreadLocalLogger.log(new StringBuilder().append("[CACHE][HostConnectionInfo] HOST FETCH host=").append(hostKey));
                    // Only RuntimeFaultFaultMsg is caught here. That host is then skipped, while
                    // other exceptions propagate to the caller.
                    info = port.queryHostConnectionInfo(host);
                    hostConnCacheUpdated = true;
                } catch (RuntimeFaultFaultMsg e) {
                    ThreadLocalLogger.log("Issues while fetching ESXI Host Info object", e);
                }
                // Only successful fetches go into the cache, so a failed host is tried again on
                // the next run.
                if (info != null && DCTYPE == VMwareDCType.ENTERPRISE) {
                    hostConnCache.put(hostKey, info);
                }
            }

            if (info == null) {
                continue;
            }

            // Every host with connection info is recorded by name, in uptime mode as well. Uptime
            // mode then skips the VM and datastore details.
            clusterMetrics.addConnectedEsx(info.getHost().getConfig().getName());
            if (isUptime) {
                continue;
            }
            updateVMConnectionAndRunTimeInformation(info);
            updateConnectedDatastoreInformation(info);
        }

        // Any remote fetch rewrites the timestamp, which restarts the window for every entry in
        // the map. A run served entirely from cache leaves the old timestamp, so the cache still
        // expires at its original time.
        if (DCTYPE == VMwareDCType.ENTERPRISE && hostConnCacheUpdated) {
            config.put(KEY_HOST_CONNECTION_INFO_CACHE, hostConnCache);
            long now = System.currentTimeMillis();
            config.put(KEY_HOST_CONNECTION_INFO_CACHE_TIME, now);
            ThreadLocalLogger.log(new StringBuilder().append("[CACHE][HostConnectionInfo] STORE now=").append(now));
        } else if (DCTYPE == VMwareDCType.ENTERPRISE) {
            ThreadLocalLogger.log(new StringBuilder().append("[CACHE][HostConnectionInfo] NO-STORE pure HIT (timestamp preserved) lastCached=").append(hostConnCacheTime));
        }
    }

    /**
     * Update the datastore info of the cluster
     * <p>
     * 1.Datastore name
     *
     * @param info
     */

    private void updateConnectedDatastoreInformation(HostConnectInfo info) {
        // Builds the cluster's datastore list from each host's connected datastores, merging the
        // datastores that several hosts share.
        List<HostDatastoreConnectInfo> datastoreInfo = info.getDatastore();

        // Datastores are keyed by their summary URL. If hosts A and B both report URL X, one entry
        // for X is created and ends with hosts [A, B].
        for (HostDatastoreConnectInfo ds : datastoreInfo) {
            String datastoreUUID = ds.getSummary().getUrl();

            if (clusterMetrics.getConnectedDatastores().containsKey(datastoreUUID)) {
                clusterMetrics.getConnectedDatastores().get(datastoreUUID).addConnectedEsxiHosts(info.getHost().getConfig().getName());
            } else {
                ClusterMetrics.Datastore datastore = new ClusterMetrics.Datastore();
                datastore.setDatastoreName(ds.getSummary().getName());
                datastore.setDatastoreUUID(datastoreUUID);
                datastore.setDatastoreType(ds.getSummary().getType());
                datastore.addConnectedEsxiHosts(info.getHost().getConfig().getName());

                clusterMetrics.getConnectedDatastores().put(datastoreUUID, datastore);
            }
        }
    }

    /**
     * Update the VM Run Time Information
     * <p>
     * 1.VM Name<br>
     * 2.VM UUID<br>
     * 3.VM Connection Status<br>
     * 4.VM Running Status<br>
     * 5.VM GuestOS Name
     *
     * @param info
     */

    private void updateVMConnectionAndRunTimeInformation(HostConnectInfo info) {
        // Each VM listed by the host becomes one VirtualMachine entry, and the state counters in
        // clusterMetrics are raised for it.
        List<VirtualMachineSummary> vmsummary = info.getVm();
        for (VirtualMachineSummary summary : vmsummary) {
            ClusterMetrics.VirtualMachine virtualMachine = new ClusterMetrics.VirtualMachine();
            virtualMachine.setConnectionStatus(summary.getRuntime().getConnectionState().toString());

            // Connection states without a case here leave all connection counters unchanged,
            // though the state text is still recorded on the entry.
            switch (summary.getRuntime().getConnectionState()) {
                case CONNECTED:
                    clusterMetrics.incrementConnectedVMCount();
                    break;
                case DISCONNECTED:
                    clusterMetrics.incrementDisonnectedVMCount();
                    break;
                case INACCESSIBLE:
                    clusterMetrics.incrementInaccessiableVMCount();
                    break;
                case INVALID:
                    clusterMetrics.incrementInvalidVMCount();
                    break;
                case ORPHANED:
                    clusterMetrics.incrementOrphanedVMCount();
                    break;
            }

            virtualMachine.setRunningStatus(summary.getOverallStatus().toString());

            // Overall-status colors without a case are likewise only recorded as text, without
            // changing any color count.
            switch (summary.getOverallStatus()) {
                case GRAY:
                    clusterMetrics.incrementGreyVMCount();
                    break;
                case GREEN:
                    clusterMetrics.incrementGreenVMCount();
                    break;
                case YELLOW:
                    clusterMetrics.incrementYellowVMCount();
                    break;
                case RED:
                    clusterMetrics.incrementRedVMCount();
                    break;
            }

            virtualMachine.setVmName(summary.getConfig().getName());
            virtualMachine.setVmUUID(summary.getConfig().getUuid());
            virtualMachine.setGuestOSName(summary.getConfig().getGuestFullName());
            clusterMetrics.addConnectedVMs(virtualMachine);
        }
    }

    /**
     * Fetch the performance metrics of the cluster
     * <p>
     * 1.For ENTERPRISE, reuse cached performance counters and stats if within the update interval<br>
     * 1.1 otherwise fetch them from vmware<br>
     * 2.Create performane metric id list instance<br>
     * 3.Create query spec <br>
     * 4.Query the vmware for performance stats <br>
     * 5.Average the samples of each metric and set it on the cluster metrics
     */

    private void fetchPerformanceMetrics() {
        // Performance counters are queried through the service's performance manager, using the
        // same VIM port as the other remote calls.
        ManagedObjectReference perfManagerMOR = connectionInfo.getConnection().getServiceContent().getPerfManager();
        VimPortType port = connectionInfo.getConnection().getVimPort();

        List<PerfCounterInfo> perfCounters = null;

        // --- PerfCounters incremental list cache ---
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            // For ENTERPRISE, the counter list is taken from config while fresh. A copy is used so
            // this run's list and the cached list are separate objects.
            initEnterpriseConfigIfNeeded();
            Long countersCachedTime = (Long) config.get(KEY_PERF_COUNTERS_LIST_CACHED_TIME);
            List<PerfCounterInfo> cachedList = (List<PerfCounterInfo>) config.get(KEY_PERF_COUNTERS_LIST);
            boolean countersCacheValid = cachedList != null && countersCachedTime != null
                    && enterpriseIntervalMs > 0 && (System.currentTimeMillis() - countersCachedTime) < enterpriseIntervalMs;
            if (countersCacheValid) {
                perfCounters = new ArrayList<PerfCounterInfo>(cachedList);
                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][PerfCounters] HIT lastCached=")
                                 .append(countersCachedTime).append(" now=")
                                 .append(System.currentTimeMillis()));
            }
        }

        // A failed counter fetch leaves the list null. The empty check below then ends the method
        // without querying, and nothing is cached.
        if (perfCounters == null) {
            try {
                long startTime = System.currentTimeMillis();
                perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInfo.getConnection());
                ThreadLocalLogger.log(new StringBuilder().append("Time to fetch performance counters : ").append(System.currentTimeMillis() - startTime).append(" ms"));
            } catch (Exception e) {
                ThreadLocalLogger.log("Exception while fetching performance metrics ", e);
            }
            if (perfCounters != null && DCTYPE == VMwareDCType.ENTERPRISE) {
                config.put(KEY_PERF_COUNTERS_LIST, new ArrayList<PerfCounterInfo>(perfCounters));
                long now = System.currentTimeMillis();
                config.put(KEY_PERF_COUNTERS_LIST_CACHED_TIME, now);
                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][PerfCounters] STORE now=").append(now));
            }
        }
        if (perfCounters == null || perfCounters.isEmpty()) {
            ThreadLocalLogger.log("No performance counters found");
            return;
        }

        ThreadLocalLogger.log(new StringBuilder().append("Size of performance Counters : ").append(perfCounters.size()));

        // Builds one metric id per wanted counter, with instance "*" to request every instance of
        // that counter.
        List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();
        for (PerfCounterInfo perfCounter : perfCounters) {
            Integer counterId = perfCounter.getKey();
            String counterGroup = perfCounter.getGroupInfo().getKey();
            String counterName = perfCounter.getNameInfo().getKey();
            String counterRollupType = perfCounter.getRollupType().toString();
            // For example, group "vmop", name "numPoweron" and rollup LATEST give
            // "vmop.numPoweron.LATEST", which matches VM_POWER_ON_COUNT and is selected.
            String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;

            if (COUNTER_NAMES.contains(fullCounterName)) {
                // The id-to-counter entry is stored so each returned series can be mapped back to
                // its group.name.rollup key.
                countersInfoMap.put(counterId, perfCounter);
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(counterId);
                metricId.setInstance("*");
                perfMetricIds.add(metricId);
            }
        }

        // The query asks for the cluster's samples at interval id 300 in CSV form, with no start
        // or end time set on the spec.
        PerfQuerySpec querySpecification = new PerfQuerySpec();
        querySpecification.setEntity(this.cluster.getObj());
        querySpecification.setIntervalId(300);
        querySpecification.setFormat("csv");
        querySpecification.getMetricId().addAll(perfMetricIds);

        List<PerfQuerySpec> pqsList = new ArrayList<PerfQuerySpec>();
        pqsList.add(querySpecification);
        List<PerfEntityMetricBase> retrievedStats = null;

        // --- Retrieved perf stats incremental cache ---
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            // Fresh cached stats are used as they are, without re-running the query built above
            // for this run.
            Long statsCachedTime = (Long) config.get(KEY_PERF_RETRIEVED_STATS_CACHED_TIME);
            List<PerfEntityMetricBase> cachedStats = (List<PerfEntityMetricBase>) config.get(KEY_PERF_RETRIEVED_STATS);
            boolean statsCacheValid = cachedStats != null && statsCachedTime != null
                    && enterpriseIntervalMs > 0 && (System.currentTimeMillis() - statsCachedTime) < enterpriseIntervalMs;
            if (statsCacheValid) {
                retrievedStats = cachedStats;
                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][PerfStats] HIT lastCached=")
                        .append(statsCachedTime).append(" now=")
                        .append(System.currentTimeMillis()));
            }
        }
        // A failed query yields an empty list, so the loop below does nothing. Empty results are
        // never cached and are logged as a miss.
        if (retrievedStats == null) {
            try {
                long startTime = System.currentTimeMillis();
                retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
                ThreadLocalLogger.log(new StringBuilder().append("Time to query metrics : ").append(System.currentTimeMillis() - startTime).append(" ms"));
            } catch (Exception e) {
                ThreadLocalLogger.log("Exception while fetching performance metrics ", e);
                retrievedStats = new ArrayList<PerfEntityMetricBase>();
            }
            if (DCTYPE == VMwareDCType.ENTERPRISE && retrievedStats != null && !retrievedStats.isEmpty()) {
                config.put(KEY_PERF_RETRIEVED_STATS, new ArrayList<PerfEntityMetricBase>(retrievedStats));
                long now = System.currentTimeMillis();
                config.put(KEY_PERF_RETRIEVED_STATS_CACHED_TIME, now);
                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][PerfStats] STORE now=").append(now));
            } else if (DCTYPE == VMwareDCType.ENTERPRISE) {
                Long prev = (Long) config.get(KEY_PERF_RETRIEVED_STATS_CACHED_TIME);
                ThreadLocalLogger.log(new StringBuilder().append("[CACHE][PerfStats] MISS lastCached=")
                        .append(prev).append(" now=").append(System.currentTimeMillis()));
            }
        }

        // Each returned entity is cast to the CSV type because the spec asked for the csv format.
        for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {
            PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
            List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();

            if (metricsValues == null) {
                continue;
            }


            ThreadLocalLogger.log(new StringBuilder().append("Size of filtered metric Values : ").append(metricsValues.size()));
            for (PerfMetricSeriesCSV csv : metricsValues) {
                // The series' counter id is looked up in the static map filled above, and its key
                // is rebuilt in the same form as the constants.
                PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
                String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType();
                // The CSV value string is split on commas and each part parsed as a long. For
                // example, "10,20,30" gives [10, 20, 30].
                List<Long> dataSamples = Stream.of(csv.getValue().split(",")).map(Long::valueOf).collect(Collectors.toList());
                if (dataSamples.isEmpty()) continue;

                // Despite the variable name, this is the integer mean of the samples. For example,
                // [10, 20, 31] sums to 61, and 61 / 3 gives 20.
                long totalSampleValues = dataSamples.stream().mapToLong(Long::longValue).sum() / dataSamples.size();

                // Each known key sets its matching field on clusterMetrics. Keys without a case
                // are ignored.
                switch (metricKey) {

                    case BALLONED_MEMORY:
                        clusterMetrics.setBallonedMemory(totalSampleValues);
                        break;
                    case VM_POWER_ON_COUNT:
                        clusterMetrics.setVmPowerOnCount(totalSampleValues);
                        break;
                    case VM_POWER_OFF_COUNT:
                        clusterMetrics.setVmPowerOffCount(totalSampleValues);
                        break;
                    case VM_SUSPENDED_COUNT:
                        clusterMetrics.setVmSuspendedCOunt(totalSampleValues);
                        break;
                    case VM_RESET_COUNT:
                        clusterMetrics.setVmResetCount(totalSampleValues);
                        break;
                    case VM_GUEST_REBOOT_COUNT:
                        clusterMetrics.setVmGuestRebootCount(totalSampleValues);
                        break;
                    case VM_GUEST_STANDBY_COUNT:
                        clusterMetrics.setVmGuestStandbyCount(totalSampleValues);
                        break;
                    case VM_GUEST_SHUTDOWN_COUNT:
                        clusterMetrics.setVmGuestShutdownCount(totalSampleValues);
                        break;
                    case VM_CREATE_COUNT:
                        clusterMetrics.setVmCreateCount(totalSampleValues);
                        break;
                    case VM_DELETE_COUNT:
                        clusterMetrics.setVmDeleteCount(totalSampleValues);
                        break;
                    case VM_REGISTER_COUNT:
                        clusterMetrics.setVmRegisterCount(totalSampleValues);
                        break;
                    case VM_UNREGISTER_COUNT:
                        clusterMetrics.setVmUnRegisterCount(totalSampleValues);
                        break;
                    case VM_RECONFIGURE_COUNT:
                        clusterMetrics.setVmReconfigureCount(totalSampleValues);
                        break;
                    case VM_CLONE_COUNT:
                        clusterMetrics.setVmCloneCount(totalSampleValues);
                        break;
                    case VM_TEMPLATE_DEPLOY_COUNT:
                        clusterMetrics.setVmTemplateDeployCount(totalSampleValues);
                        break;
                    case VM_NON_POWERED_ON_HOST_CHANGE_COUNT:
                        clusterMetrics.setVmNonPoweredOnHostChange(totalSampleValues);
                        break;
                    case VM_NON_POWERED_ON_DATASTORE_CHANGE_COUNT:
                        clusterMetrics.setVmNonPoweredOnDatastoreChange(totalSampleValues);
                        break;
                    case VM_NON_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT:
                        clusterMetrics.setVmNonPoweredOnHostAndDatastoreChange(totalSampleValues);
                        break;
                    case VMOTION_COUNT:
                        clusterMetrics.setVmotionCount(totalSampleValues);
                        break;
                    case STORAGE_VMOTION_COUNT:
                        clusterMetrics.setStorageVmotionCount(totalSampleValues);
                        break;
                    case VM_POWERED_ON_HOST_AND_DATASTORE_CHANGE_COUNT:
                        clusterMetrics.setVmPoweredOnHostAndDatastoreCount(totalSampleValues);
                        break;
                    case CURRENT_FAILOVER_LEVEL:
                        clusterMetrics.setCurrentFailOverLevel(totalSampleValues);
                        break;
                }
            }
        }
    }

    /**
     * Loads the enterprise config at most once per instance, the first time it is available. While
     * the config is missing, the interval stays -1, every cache check fails, and the next call
     * tries again.
     */
    private void initEnterpriseConfigIfNeeded() {
        if (enterpriseConfig == null && DCTYPE == VMwareDCType.ENTERPRISE) {
            enterpriseConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
            if (enterpriseConfig != null) {
                // The configured update interval is in minutes. For example, 5 becomes 300000 ms,
                // which every freshness check uses as its limit.
                enterpriseIntervalMs = TimeUnit.MINUTES.toMillis(enterpriseConfig.getDCUpdateIntervel());
            }
        }
    }

    /**
     * Marks this instance as a discovery run and then follows the same collection path. The flag
     * is never reset, so a later startDatacollection on the same instance also reports as
     * discovery.
     */
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

}
