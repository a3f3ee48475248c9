/*
 * Collects one VMware virtual machine's state and metrics through the vSphere SDK and returns them
 * as properties converted from text to XML. startDatacollection builds a credential from the
 * config table and borrows a pooled connection. It then finds the VM, by a cached managed object
 * reference or by name, and reads its properties. When the VM is up and the run is not an uptime
 * check, it also adds tags, guest disks, NICs and performance counters. Output goes into key=value
 * lines and tab-and-pipe tables held in instance buffers, which updateReturnString joins and
 * TextToXMLParser converts. The caller's config Hashtable is both input and cache: mor,
 * vmMetricsFetched, retrievedStats and lastPerfMetricsUpdatedTime are written back into it for
 * later runs.
 */
package com.calvodex.eum.vmware.virtualmachine;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.VmwareMetricConstants;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.exception.InvalidManagedObjectReference;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.VMCredential;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;
import com.calvodex.eum.vservers.datacollection.VMwareDCTypeConfig;
import com.calvodex.eum.vservers.util.TagsUtil;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfGuestDiskInfo;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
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
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.VirtualMachineToolsStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

/**
 * discover and startDatacollection share one path and differ only in the discovery flag. The
 * buffers and flags below are filled during a run and nothing here clears them, so each instance
 * serves a single collection.
 */
public class VirtualMachineVMwareSDKDataCollector implements DiscoveryInterface {

    /**
     * Set only by discover, before collection starts, so that updateBasicXMLInformation adds a
     * discovery=true line.
     */
    private boolean isDiscovery = false;
    private String vcenterHostName = null;
    /**
     * The whole text payload. updateReturnString builds it in the finally block of
     * collectVirtualMachineData, and it becomes SourceData for the XML converter.
     */
    private String vmReturnString;
    private String module = "URL";
    private String dataCollectionHostName = "";
    private String vmName = "";
    private String datacollectionLog = "";
    /**
     * Main key=value output, one entry per line. The same key can appear more than once;
     * availability, for example, is written on some error paths and again in the finally block.
     */
    private StringBuffer vmData = new StringBuffer();
    private VMWareCredential credential = null;
    private VMwareConnectionInfo connectionInformation;
    /**
     * Becomes 1 only after the VM is found, its connection state is not a failing one and it is
     * not powered off; otherwise it stays 0. The finally block also writes its inverse as
     * script_availability.
     */
    private int availability = 0;
    public static final String VMWAREVM_ENTITY_NAME = "VirtualMachine";
    /**
     * The VM's property set as returned by the SDK, or the copy cached in config. Null means the
     * VM was not found, and then fetchVMMetrics is skipped.
     */
    private ObjectContent vmMetricsFetched = null;
    StringBuffer datastore = new StringBuffer();
    StringBuffer nics = new StringBuffer();
    StringBuffer nicsUtilization = new StringBuffer();
    StringBuffer diskUtilization = new StringBuffer();
    StringBuffer vmDetails = new StringBuffer();
    StringBuffer guestDrives = new StringBuffer();
    /**
     * Per-instance NIC and disk counters keyed by instance name. The updateNetworkMetrics and
     * updateDiskMetrics overloads fill it, and it is rendered into the two utilization tables.
     */
    private VMPerformanceDetails vmPerformanceDetails = new VMPerformanceDetails();
    /**
     * True when config has vcenterHostName; tag lookup in appendVMTags runs only in that case.
     */
    private boolean isVcenterBasedPolling = false;
    Long startTime = null;
    /**
     * When set, the result map gets IDC=1. It is set when the connection holder reports its ignore
     * flag, or after an IllegalStateException or ServerSOAPFaultException once the connection has
     * been marked invalid.
     */
    private boolean ignoreDC = false;
    /**
     * startDatacollection replaces this with the caller's table, so the cache writes made here
     * (mor, vmMetricsFetched, retrievedStats) land in the caller's table.
     */
    private Hashtable<String, Object> config = new Hashtable<>();
    /**
     * Reference to the VM, taken from config or from the name lookup. It is cleared when the VM
     * cannot be found.
     */
    private ManagedObjectReference managedObject = null;
    /**
     * Read from uptime_monitor. It switches to the uptime property list, stops fetchBasicVMMetrics
     * after the power and connection checks, and drops every table from the return string.
     */
    private boolean isUptime = false;
    /**
     * Read from config once, in the ENTERPRISE branch and before any refresh, so both the property
     * check and the perf freshness check compare against the previous run's time.
     */
    private Long lastUpdateTime;
    /**
     * Read once when the class loads. ENTERPRISE turns on the config-cached properties and perf
     * stats, with the refresh interval taken from its type config; other values query the server
     * on every run.
     */
    private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();

    public static final String MOR_TYPE = "VirtualMachine";
    /**
     * Prefixes for VM-level performance lines; each is followed by the averaged value and a
     * newline, for example AvgCPUUtil=46.
     */
    private static final String CPU_UTILIZATION = "AvgCPUUtil=";
    private static final String CPU_UTILIZATION_MHZ = "AvgCPUUtilMHz=";
    private static final String CPU_READY = "AvgCPUReady=";
    private static final String CPU_WAIT = "AvgCPUWait=";
    private static final String DISK_UTILIZATION = "AvgDiskUtil=";
    private static final String MEMORY_UTILIZATION = "MemUtil=";
    private static final String NETWORK_UTILIZATION = "AvgNetUtil=";
    private static final String ACTIVE_MEMORY = "MemActive=";
    private static final String OVERHEAD_MEMORY = "MemOvrHead=";
    private static final String SWAP_MEMORY = "MemSwap=";
    private static final String SHARED_MEMORY = "MemShared=";
    private static final String BALLOON_MEMORY = "MemBaloon=";
    private static final String GRANTED_MEMORY = "MemGranted=";
    private static final String RESERVED_MEMORY = "ReservedMemory=";
    private static final String MAX_MEMORY_LIMIT = "MaxMemoryLimit=";
    private static final String CPU_DEMAND = "CpuDemand=";
    private static final String CPU_RUN_TIME = "CpuRunTime=";

    /**
     * Marks the run as discovery before delegating, so the payload carries discovery=true ahead of
     * the other header lines.
     */
    @Override
    public HashMap discover(Hashtable args) {
        this.isDiscovery = true;
        return startDatacollection(args);
    }


    /**
     * Always returns a map. Collection failures show up inside the converted data as availability
     * and error_code entries, while a conversion failure instead yields STATUS=FAILED,
     * ErrorMessage and Exception. Credential creation runs outside any try, so a missing or
     * non-numeric Port makes Integer.parseInt throw out of this method.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {

        HashMap map = new HashMap();
        startTime = System.currentTimeMillis();
        this.config = config;
        ThreadLocalLogger.log(new StringBuilder().append("MID: ").append((String) config.get("mid"))
                .append(" collectionTime: ").append(config.get("ct")).append(" monitorType: ").append(config.get("mt")));

        // Goes through toString, so both a Boolean and a String value work; any text other than
        // "true", in any letter case, gives false.
        if (config.containsKey("uptime_monitor")) {
            isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());
        }

        ThreadLocalLogger.log(new StringBuilder().append("uptime :").append(isUptime));

        // Must run before collectVirtualMachineData, because it also sets vmName, vcenterHostName,
        // dataCollectionHostName and the vCenter polling flag, which the search and the tag lookup
        // read.
        credential  = createCredentialObject(config);


        collectVirtualMachineData(config);

        try {
            Properties p = new Properties();
            p.putAll(config);
            DataFormatConvertor dfc = new TextToXMLParser();
            // argProp is the same object as p, so the converter options sit alongside every copied
            // config entry.
            Properties argProp = p;
            argProp.setProperty("SourceFormat", "text");
            argProp.setProperty("TargetFormat", "xml");
            if (p.containsKey("mid")) {
                argProp.setProperty("mid", p.getProperty("mid"));
            }

            // vmReturnString was built in the finally block of collectVirtualMachineData, so it
            // holds at least the header and availability lines even when collection failed.
            argProp.setProperty("SourceData", vmReturnString);
            Properties resultProp = dfc.convertData(argProp);
            map.putAll(resultProp);
        } catch (Exception e) {
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
            ThreadLocalLogger.log(new StringBuilder().append("Data collection exception : ")
                    .append(Util.getStackTrace(e)));
        }

        // Checked after conversion, so IDC=1 is added whether or not conversion succeeded.
        if (ignoreDC) {
            ThreadLocalLogger.log(new StringBuilder().append("Dc Ignored"));
            map.put("IDC", "1");
        }

        ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(availability));

        return map;
    }

    /**
     * Takes one of three outcomes from the pooled connection. A usable connection leads to finding
     * the VM and fetching its data. The ignore flag sets ignoreDC. Anything else records the
     * connection's error code with availability 0. The finally block always appends the MOR
     * details, availability and script_availability, returns the connection to the pool and builds
     * the return string.
     */
    private void collectVirtualMachineData(Hashtable config) {

        try {

            // Runs first so that mid, locid, ct, mt and discovery lead the payload.
            updateBasicXMLInformation(config);

            long connectionStartTime = System.currentTimeMillis();
            connectionInformation = VMwareConnectionHolder.getInstance().getConnection(credential);

            ThreadLocalLogger.log(new StringBuilder()
                    .append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ")
                    .append(System.currentTimeMillis() - connectionStartTime).append(" ms"));

            if (!connectionInformation.isConnectionFailed()) {

                // Reference cached in config by an earlier run; null on the first run, which sends
                // searchVirtualMachineObject to the name lookup.
                managedObject = VMwareUtil.fetchMorFromConfig(config, MOR_TYPE);

                switch (DCTYPE) {

                    case ENTERPRISE:
                        vmMetricsFetched = VMwareUtil.fetchObjContentFromConfig(config);
                        lastUpdateTime = (Long) config
                                .get("lastPerfMetricsUpdatedTime");
                        VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                        // The configured interval is in minutes; for example, 5 becomes 300000 ms.
                        long updateInterval = TimeUnit.MINUTES.toMillis(vmwareDCTypeConfig.getDCUpdateIntervel());

                        // Refreshes when nothing is cached, or when the last update is older than
                        // the interval. For example, an update 400000 ms ago against 300000 ms
                        // refreshes, while 200000 ms reuses the cache. A cached object with no
                        // timestamp is reused.
                        boolean isMetricsToBeUpdated = vmMetricsFetched == null || (lastUpdateTime != null && System
                                .currentTimeMillis() - lastUpdateTime > updateInterval);

                        if (isMetricsToBeUpdated) {
                            searchVirtualMachineObject();
                            // Both the property set and the current time go into config only when
                            // vmMetricsFetched is non-null after the search. A not-found result
                            // leaves the older entries as they were.
                            if (vmMetricsFetched != null) {
                                config.put("vmMetricsFetched", vmMetricsFetched);
                                config.put("lastPerfMetricsUpdatedTime", System.currentTimeMillis());
                            }
                        }
                        break;

                    default:
                        searchVirtualMachineObject();
                }

                // Null here means the VM was not found or the search failed, and the payload then
                // carries only the header, error and availability lines.
                if (vmMetricsFetched != null) {
                    fetchVMMetrics();
                }
            } else if (connectionInformation.isIgnoreDC()) {
                ignoreDC = true;
                ThreadLocalLogger.log(new StringBuilder().append("Data collection ignored : ignoreDC"));
            } else {
                availability = 0;
                vmData.append("availability=").append(availability).append("\n");
                // The error code comes from the connection holder rather than from this class.
                vmData.append("error_code=").append(connectionInformation.getErrorCode()).append("\n");
                ThreadLocalLogger.log(new StringBuilder().append("error code : ")
                        .append(connectionInformation.getErrorCode()));
                ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(availability));
            }
        } catch (Exception exception) {
            availability = 0;
            // Any exception between getting the connection and fetching metrics is reported as
            // 10005, and control still falls through to the finally block.
            vmData.append("error_code=10005\n");
            vmData.append("availability=").append(availability).append("\n");
            ThreadLocalLogger.log("Exception while collecting VM data", exception);
        } finally {
            // Read back from config, not from managedObject, so it reflects the caching or removal
            // that searchVirtualMachineObject did in this run.
            ManagedObjectReference mor = VMwareUtil.fetchMorFromConfig(config);
            if (mor != null) {
                vmData.append("morId").append("=").append(mor.getValue()).append("\n");
                vmData.append("isMORChanged").append("=").append(VMwareUtil.isMORChanged(config)).append("\n");
            }
            vmData.append("availability=").append(availability).append("\n");
            // The inverse of availability: 1 becomes 0, and anything else becomes 1.
            vmData.append("script_availability=").append(String.valueOf(availability == 1 ? 0 : 1)).append("\n");

            // Runs on every path, including failures, so the borrowed connection always goes back
            // to the holder.
            VMwareConnectionHolder.getInstance().surrenderConnection(connectionInformation);
            ThreadLocalLogger.log(new StringBuilder().append("connection surrendered"));
            // Must come last, after every buffer and line has been written.
            updateReturnString();

        }
    }

    /**
     * Each header line is written only when its key is present. mt is always written as VMWAREVM,
     * whatever value the config holds.
     */
    private void updateBasicXMLInformation(Hashtable config) {
        if (config.containsKey("mid")) {
            vmData.append("mid=" + config.get("mid") + "\n");
            datacollectionLog = datacollectionLog + "\n " + config.get("mid") + ", time =" + (System.currentTimeMillis() - startTime);
        }

        if (config.containsKey("locid")) {
            vmData.append("locid=" + config.get("locid") + "\n");
        }

        if (config.containsKey("ct")) {
            vmData.append("ct=" + config.get("ct") + "\n");
        }

        if (config.containsKey("mt")) {
            vmData.append("mt=" + "VMWAREVM" + "\n");
        }

        if (isDiscovery) {
            vmData.append("discovery=true\n");
        }
    }

    /**
     * fetchBasicVMMetrics runs first because it sets availability, and the tags, disks, NICs and
     * performance counters follow only for an available VM outside uptime mode. Session-level
     * exceptions mark the connection invalid and set ignoreDC; other exceptions are only logged,
     * and lines already written stay in place.
     */
    private void fetchVMMetrics() {

        try {
            fetchBasicVMMetrics();
            if (!isUptime && availability == 1) {

                appendVMTags();
                fetchGuestDiskInformation();
                fetchNICInformation();
                fetchPerformanceMetrics();

                ThreadLocalLogger.log(new StringBuilder().append("Time to fetched performance data ")
                        .append(System.currentTimeMillis() - startTime).append(" ms"));
                // Formatting waits until every counter has been aggregated, because the tables are
                // read from vmPerformanceDetails.
                formatPerformancerObjectsToStringBuffer();

            }

        } catch (IllegalStateException | ServerSOAPFaultException e) {
            VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
            ThreadLocalLogger.log(new StringBuilder().append("IllegalStateException | ServerSOAPFaultException : ")
                    .append(Util.getStackTrace(e)));
            ignoreDC = true;
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching  VM metrics : ")
                    .append(Util.getStackTrace(e)));
        }

    }

    /**
     * Tries the cached reference first and falls back to a name search. On success it sets
     * availability to 1 and stores the reference in config. A VM that is not found gets error_code
     * 10009 and its cached reference is dropped.
     */
    private void searchVirtualMachineObject() {

        try {
            // The property list is chosen once and used by both the cached-reference path and the
            // name path.
            String[] metricsStrings = getVMMetrics();

            boolean isRequiredToFetchMOR = false;

            if (managedObject != null) {
                try {
                    ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
                    long connectionStartTime = System.currentTimeMillis();
                    vmMetricsFetched = connectionInformation.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
                    ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties using MOR cache : ")
                            .append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
                } catch (InvalidManagedObjectReference exception) {
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("Exception while fetching properties with retrieveMultiplePropertiesMOR")
                            .append(Util.getStackTrace(exception)));
                    // An invalid cached reference forces the name lookup below. Any other failure
                    // only logs, and the lookup then runs only if vmMetricsFetched is still null.
                    isRequiredToFetchMOR = true;
                } catch (Exception exception) {
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("Exception while fetching properties with cached mor")
                            .append(Util.getStackTrace(exception)));
                }
            }

            if (isRequiredToFetchMOR || managedObject == null || vmMetricsFetched == null) {
                ThreadLocalLogger.log(new StringBuilder().append("creating MOR"));
                long connectionStartTime = System.currentTimeMillis();
                // Searches by vmName. The third argument is true when the credential is not a
                // vCenter one.
                vmMetricsFetched = connectionInformation.getConnection().findObject(MOR_TYPE, vmName, !credential.isVCenterCredential(), metricsStrings);
                ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties without MOR cache : ")
                        .append(System.currentTimeMillis() - connectionStartTime).append(" ms"));

                if (vmMetricsFetched == null) {
                    ThreadLocalLogger.log(new StringBuilder().append("VM not found on vCenter [vmName=").append(vmName)
                            .append("] - mapping to VMWARE_NOTEXISTS"));
                    availability = 0;
                    vmData.append("error_code=").append(10009).append("\n");
                    vmData.append("availability=").append(availability).append("\n");
                    // Dropping the cached reference makes the next run start with a name search.
                    config.remove("mor");
                    managedObject = null;
                    return;
                }
                // The new reference is cached in config, so the next run can use
                // retrieveMultiplePropertiesofMOR instead of a name search.
                managedObject = vmMetricsFetched.getObj();
                config.put("mor", managedObject);
            }

            // At this point 1 only means the VM was found; fetchBasicVMMetrics can still lower it
            // from the connection and power state.
            availability = 1;
        } catch (IllegalStateException | ServerSOAPFaultException e) {
            VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
            ThreadLocalLogger.log(new StringBuilder().append("IllegalStateException | ServerSOAPFaultException : ")
                    .append(Util.getStackTrace(e)));
            ignoreDC = true;
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching  VM MOR / props : ")
                    .append(Util.getStackTrace(e)));
            availability = 0;
            vmData.append("error_code=10005\n");
            vmData.append("availability=").append(availability).append("\n");
        }
    }

    /**
     * The uptime list takes precedence over the DC type. Otherwise ENTERPRISE uses its configured
     * list and other types use the default constant.
     */
    private String[] getVMMetrics() {
        if (isUptime) {
            return VMwareSDKDataCollectionConstants.VMwareVM.VM_UPTIME_METRICS;
        }
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
            return vmwareDCTypeConfig.getVmMetrics();
        }
        return VMwareSDKDataCollectionConstants.VMwareVM.VM_METRICS;
    }

    /**
     * Returns counter names in group.name.ROLLUP form, which are looked up in countersIdMap inside
     * fetchPerformanceMetrics.
     */
    private String[] getVMPerfMetrics() {
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
            return vmwareDCTypeConfig.getVmPerfMetrics();
        }
        return VMwareSDKDataCollectionConstants.VMwareVM.VMWARE_VM_PERFORMANCE_METRICS;
    }

    /**
     * Writes the identity and state lines and sets availability from the connection and power
     * state. For an available VM outside uptime mode it then adds OS, tools, network, boot,
     * sizing, notes, uptime and memory and CPU summary lines, skipping each line whose property is
     * absent.
     */
    private void fetchBasicVMMetrics() {

        try {
            VirtualMachineRuntimeInfo vmRunTimeInfo = null;
            if (DCTYPE == VMwareDCType.ENTERPRISE) {
                // ENTERPRISE reads summary.runtime straight from the server using the reference,
                // so connection and power state are current even when the rest of the property set
                // is a cached copy.
                vmRunTimeInfo = (VirtualMachineRuntimeInfo) connectionInformation.getConnection().retrieveObjectProperty(managedObject, "summary.runtime");
            } else {
                vmRunTimeInfo = (VirtualMachineRuntimeInfo) ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.runtime");
            }
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "config.uuid") != null) {
                vmData.append("UUID=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "config.uuid").toString() + "\n");
            }

            // INVALID, INACCESSIBLE, DISCONNECTED and ORPHANED each set availability to 0 with
            // their own error_code, and any other non-null state sets it to 1. A null runtime or
            // state leaves availability as the search left it.
            if (vmRunTimeInfo != null && vmRunTimeInfo.getConnectionState() != null) {
                switch (vmRunTimeInfo.getConnectionState()) {
                    case INVALID:
                        availability = 0;
                        vmData.append("error_code=10014\n");
                        break;
                    case INACCESSIBLE:
                        availability = 0;
                        vmData.append("error_code=10013\n");
                        break;
                    case DISCONNECTED:
                        availability = 0;
                        vmData.append("error_code=10015\n");
                        break;
                    case ORPHANED:
                        availability = 0;
                        vmData.append("error_code=10010\n");
                        break;
                    default:
                        availability = 1;

                }
            }

            if (vmRunTimeInfo != null && vmRunTimeInfo.getPowerState() != null) {
                vmData.append("Power=" + vmRunTimeInfo.getPowerState() + "\n");
                // Being powered off overrides an earlier 1 and adds error_code 10006. The enum's
                // toString is compared without regard to case.
                if ("POWERED_OFF".equalsIgnoreCase(vmRunTimeInfo.getPowerState().toString())) {
                    availability = 0;
                    vmData.append("error_code=10006\n");
                }
            }

            // Uptime runs and unavailable VMs stop after the power and connection lines.
            if (isUptime || availability == 0) {
                return;
            }

            GuestInfo vmGuestInfo = (GuestInfo) ObjectUtils.getPropertyObject(vmMetricsFetched, "guest");
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "config.guestFullName") != null) {
                vmData.append("OSName=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "config.guestFullName").toString() + "\n");
            }
            // A missing status is written as 0, which getVMToolsStatus never returns since its
            // range is 1 to 5.
            if (vmGuestInfo != null && vmGuestInfo.getToolsStatus() != null) {
                VirtualMachineToolsStatus vmtoolsStatus = vmGuestInfo.getToolsStatus();
                vmData.append("vmToolsInstallationStatus=" + getVMToolsStatus(vmtoolsStatus) + "\n");
            } else {
                vmData.append("vmToolsInstallationStatus=0\n");
            }
            if (vmGuestInfo != null && vmGuestInfo.getToolsRunningStatus() != null) {
                String toolsRunningStatus = vmGuestInfo.getToolsRunningStatus();
                vmData.append("vmToolsRunningStatus=" + getVMToolsRunningStatus(toolsRunningStatus) + "\n");
            } else {
                vmData.append("vmToolsRunningStatus=0\n");
            }
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.vmPathName") != null) {
                vmData.append(
                        "VMPathName=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.vmPathName").toString()
                                + "\n");
            }
            if (vmGuestInfo != null && vmGuestInfo.getIpAddress() != null) {
                vmData.append("IPAddress=" + vmGuestInfo.getIpAddress() + "\n");
            }
            if (vmGuestInfo != null && vmGuestInfo.getHostName() != null) {
                vmData.append("HostName=" + vmGuestInfo.getHostName() + "\n");
            }
            if (vmRunTimeInfo != null && vmRunTimeInfo.getBootTime() != null) {
                XMLGregorianCalendar bootTime = vmRunTimeInfo.getBootTime();
                // The boot time is written in Date.toString form, in the JVM's default time zone.
                vmData.append("BootTime=" + bootTime.toGregorianCalendar().getTime() + "\n");
            }
            if (vmGuestInfo != null && vmGuestInfo.getToolsVersion() != null) {
                vmData.append("ToolsVersion=" + vmGuestInfo.getToolsVersion() + "\n");
            }
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.numCpu") != null) {
                vmData.append("NumofCPUs=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.numCpu").toString() + "\n");
            }
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.memorySizeMB") != null) {
                vmData.append("ConfMem=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.memorySizeMB").toString() + "\n");
            }
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.numVirtualDisks") != null) {
                vmData.append(
                        "NumOfVD=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.numVirtualDisks").toString()
                                + "\n");
            }
            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.annotation") != null) {
                // Every character the pattern excludes becomes a space, so "db#1 (prod)" is
                // written as "db 1  prod ".
                vmData.append("vmnotes=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.annotation").toString()
                        .replaceAll("[^a-zA-Z0-9\\s-_]", " ") + "\n");
            }

            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.quickStats.uptimeSeconds") != null) {
                vmData.append("Uptime=" + ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.quickStats.uptimeSeconds").toString() + "\n");
            }

            if(ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.memoryReservation") != null) {
                vmData.append(RESERVED_MEMORY).append(ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.config.memoryReservation")).append('\n');
            }

            if(ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.runtime.maxMemoryUsage") != null) {
                vmData.append(MAX_MEMORY_LIMIT).append(ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.runtime.maxMemoryUsage")).append('\n');
            }

            if (ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.quickStats.overallCpuDemand") != null) {
                vmData.append(CPU_DEMAND).append(ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.quickStats.overallCpuDemand")).append('\n');
            }

        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder()
                    .append("Exception occurred while fetching basic information of vm  : ")
                    .append(Util.getStackTrace(e)));
        }

    }


    /**
     * TOOLS_NOT_RUNNING maps to 1, TOOLS_NOT_INSTALLED to 2, TOOLS_OK to 3 and TOOLS_OLD to 4, and
     * any other value to 5. The caller passes only a non-null status.
     */
    public static int getVMToolsStatus(VirtualMachineToolsStatus vmtoolsStatus) {
        int value;
        if (vmtoolsStatus.equals(VirtualMachineToolsStatus.TOOLS_NOT_RUNNING)) {
            value = 1;
        } else if (vmtoolsStatus.equals(VirtualMachineToolsStatus.TOOLS_NOT_INSTALLED)) {
            value = 2;
        } else if (vmtoolsStatus.equals(VirtualMachineToolsStatus.TOOLS_OK)) {
            value = 3;
        } else if (vmtoolsStatus.equals(VirtualMachineToolsStatus.TOOLS_OLD)) {
            value = 4;
        } else {
            value = 5;
        }
        return value;
    }

    /**
     * Maps to 1 to 3 on a case-insensitive match with the enum's wire value, and to 4 otherwise.
     * The caller writes 0 when the status is absent.
     */
    public static int getVMToolsRunningStatus(String toolsRunningStatus) {
        int value;
        // For example, both "guestToolsRunning" and "GUESTTOOLSRUNNING" map to 3.
        if (toolsRunningStatus.equalsIgnoreCase(VirtualMachineToolsRunningStatus.GUEST_TOOLS_EXECUTING_SCRIPTS.value())) {
            value = 1;
        }
        else if (toolsRunningStatus.equalsIgnoreCase(VirtualMachineToolsRunningStatus.GUEST_TOOLS_NOT_RUNNING.value())) {
            value = 2;
        } else if (toolsRunningStatus.equalsIgnoreCase(VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value())) {
            value = 3;
        } else {
            value = 4;
        }
        return value;
    }

    /**
     * Writes a table marker, a header, one row per guest partition and an end marker, but only
     * when the SDK returned a partition list. Each row is built in its own try, so a bad partition
     * costs only its own row.
     */
    private void fetchGuestDiskInformation() {
        if (ObjectUtils.getPropertyObject(vmMetricsFetched, "guest.disk") != null) {
            ArrayOfGuestDiskInfo aoGDInfo = (ArrayOfGuestDiskInfo) ObjectUtils.getPropertyObject(vmMetricsFetched, "guest.disk");
            List<GuestDiskInfo> gdInfo = aoGDInfo.getGuestDiskInfo();
            if (gdInfo != null) {
                guestDrives.append("<--table Guest Disk Partitions starts-->\n");
                guestDrives.append("Partition\t|Capacity\t|Used\t|Free\n");
                for (GuestDiskInfo currentGuestDisk : gdInfo) {
                    try {
                        // Bytes are turned into GiB rounded to two decimals: 53687091200 gives
                        // 50.0 and 1610612736 gives 1.5.
                        float capacity =
                                (Math.round(
                                        (currentGuestDisk.getCapacity().doubleValue() / (1024.0d * 1024.0d
                                                * 1024.0d)) * 100.0d) / 100.0f);
                        float free =
                                (Math.round(
                                        (currentGuestDisk.getFreeSpace().doubleValue() / (1024.0d * 1024.0d
                                                * 1024.0d)) * 100.0d) / 100.0f);
                        // Used space is derived as capacity minus free and rounded again to remove
                        // float noise; for example, 50.0 − 20.0 gives 30.0.
                        float usage = (capacity - free);
                        usage = (Math.round(usage * 100.0f)) / 100.0f;
                        guestDrives.append(currentGuestDisk.getDiskPath() + "\t|" + capacity + "\t|" + usage + "\t|" + free
                                + "\n");
                    } catch (Exception ee) {
                        ThreadLocalLogger.log("Exception in VM disk info ", ee);
                    }
                }
                guestDrives.append("<--table Guest Disk Partitions ends-->\n");
            }
        }
    }

    /**
     * Writes the Network Interface table when the SDK returned a NIC list. The columns are device
     * config id, addresses, MAC, network and connection flag.
     */
    private void fetchNICInformation() {
        if (ObjectUtils.getPropertyObject(vmMetricsFetched, "guest.net") != null) {
            ArrayOfGuestNicInfo aoNICInfo = (ArrayOfGuestNicInfo) ObjectUtils.getPropertyObject(vmMetricsFetched, "guest.net");
            List<GuestNicInfo> nicInfo = aoNICInfo.getGuestNicInfo();
            if (nicInfo != null) {
                nics.append("<--table Network Interface starts-->\n");
                nics.append("Name\t|IP Address\t|MAC Address\t|Network\t|Connection Status\n");
                for (GuestNicInfo currentnic : nicInfo) {
                    List<String> ipAddressArray = currentnic.getIpAddress();
                    String ipAddress = "";
                    // A NIC with no address list gets no row at all.
                    if (ipAddressArray != null) {
                        for (String ipAddres : ipAddressArray) {
                            // Each address is prefixed with a space, so the addresses a and b give
                            // " a b".
                            ipAddress += " " + ipAddres;
                        }
                        nics.append(currentnic.getDeviceConfigId() + "\t|" + ipAddress + "\t|" + currentnic.getMacAddress() + "\t|"
                                + currentnic.getNetwork() + "\t|" + currentnic.isConnected() + "\n");
                    }
                }
                nics.append("<--table Network Interface ends-->\n");
            }
        }
    }

    /**
     * Maps every counter name to its id and back, builds one CSV query for the configured counters
     * across all instances, and takes the latest sample. Each returned series is then averaged,
     * scaled and handed to updateAppropriatePerformanceCounterValue.
     */
    private void fetchPerformanceMetrics() throws RuntimeFaultFaultMsg {

        HashMap<String, Integer> countersIdMap = new HashMap<String, Integer>();
        HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<>();

        List<PerfCounterInfo> perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInformation.getConnection());

        ManagedObjectReference perfManagerMOR = connectionInformation.getConnection().getServiceContent().getPerfManager();
        VimPortType port = connectionInformation.getConnection().getVimPort();

        for (PerfCounterInfo perfCounter : perfCounters) {
            Integer counterId = perfCounter.getKey();
            countersInfoMap.put(counterId, perfCounter);

            String counterGroup = perfCounter.getGroupInfo().getKey();
            String counterName = perfCounter.getNameInfo().getKey();
            String counterRollupType = perfCounter.getRollupType().toString();
            // For example, group cpu, name usage and rollup AVERAGE give "cpu.usage.AVERAGE", the
            // same form used by getVMPerfMetrics and the switch cases below.
            String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;

            countersIdMap.put(fullCounterName, counterId);
        }

        List<PerfMetricId> perfMetricIds = new ArrayList<>();

        String[] vmPerfMetrics = getVMPerfMetrics();

        for (int i = 0; i < vmPerfMetrics.length; i++) {
            PerfMetricId metricId = new PerfMetricId();
            metricId.setCounterId(countersIdMap.get(vmPerfMetrics[i]));
            // "*" asks the performance manager for every instance together with the aggregate. The
            // aggregate has an empty instance name, which later marks a VM-level value.
            metricId.setInstance("*");
            perfMetricIds.add(metricId);
        }

        // Interval id 20 together with setMaxSample(1) asks the performance manager for only the
        // newest real-time sample of each series.
        int intervalId = 20;

        PerfQuerySpec querySpecification = new PerfQuerySpec();
        querySpecification.setEntity(vmMetricsFetched.getObj());
        querySpecification.setIntervalId(intervalId);
        // With the CSV format each series value is a comma-separated string, parsed below, and
        // every returned entity is cast to PerfEntityMetricCSV.
        querySpecification.setFormat("csv");
        querySpecification.getMetricId().addAll(perfMetricIds);
        querySpecification.setMaxSample(1);

        List<PerfQuerySpec> pqsList =
                new ArrayList<>();

        pqsList.add(querySpecification);

        List<PerfEntityMetricBase> retrievedStats = null;

        switch (DCTYPE) {

            case ENTERPRISE:
                // ENTERPRISE reuses the stats cached in config under the same freshness rule as
                // the property set. lastUpdateTime is the value read before this run's refresh.
                retrievedStats = VMwareUtil.fetchPerfObjectfromConfig(config);
                VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                long updateInterval = TimeUnit.MINUTES.toMillis(vmwareDCTypeConfig.getDCUpdateIntervel());

                boolean isMetricsToBeUpdated = retrievedStats == null || (lastUpdateTime != null && System
                        .currentTimeMillis() - lastUpdateTime > updateInterval);

                if (isMetricsToBeUpdated) {
                    retrievedStats = port.queryPerf(perfManagerMOR, pqsList);

                    // Only the stats are stored here; the cache time is written only by
                    // collectVirtualMachineData.
                    config.put("retrievedStats", retrievedStats);
                }
                break;

            default:
                retrievedStats = port.queryPerf(perfManagerMOR, pqsList);

        }



        for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {

            PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;
            List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();

            entityStatsCsv.getSampleInfoCSV();

            for (PerfMetricSeriesCSV csv : metricsValues) {

                try {

                    // The counter info is recovered from the id so the series can be named in the
                    // same group.name.ROLLUP form.
                    PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());
                    String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType();
                    String[] individualValues = csv.getValue().split(",");
                    // For example, "4500,4700" becomes the list [4500, 4700].
                    List<Long> dataSamples = Stream.of(individualValues).map(Long::valueOf).collect(Collectors.toList());


                    long totalSampleValues = 0;

                    for (Long currentValue : dataSamples) {
                        totalSampleValues += currentValue;
                    }

                    // The mean uses integer division and truncates: (4500 + 4700) / 2 = 4600.
                    totalSampleValues /= dataSamples.size();

                    // cpu.usage and mem.usage are divided by 100, so 4600 becomes 46; other mem.
                    // counters are divided by 1024, so 2097152 becomes 2048.
                    if ("cpu.usage.AVERAGE".equals(metricKey) || "mem.usage.AVERAGE".equals(metricKey)) {
                        totalSampleValues /= 100;
                    } else if (metricKey.startsWith("mem.")) {
                        totalSampleValues /= 1024;
                    }

                    updateAppropriatePerformanceCounterValue(csv, pci, totalSampleValues);

                } catch (Exception e) {
                    // A failure in one series is logged and the remaining series are still
                    // processed.
                    ThreadLocalLogger.log("Exception perf counter value ", e, true);
                }
            }
        }

    }

    /**
     * The NIC table comes before the disk table, and both go into separate buffers that
     * updateReturnString places after the NIC inventory.
     */
    private void formatPerformancerObjectsToStringBuffer() {

        // virtual machine performace metrics
        updatenicMetrics();
        updateDiskMetrics();
    }

    private void updatenicMetrics() {

        // The header and end marker are written only when at least one NIC instance received a
        // counter. Each row shows received, transmitted, packets received and packets transmitted.
        if (!vmPerformanceDetails.networkDetails.isEmpty()) {
            nicsUtilization.append("<--table Network Interface Utilization starts-->\n");
            nicsUtilization.append(
                    "Name\t|Network Data Receive Rate\t|Network Data Transmit Rate\t|Network Packets Received\t|Network Packets Transmitted\n");
            for (Map.Entry<String, NetworkMetrics> cpuDetails : vmPerformanceDetails.networkDetails.entrySet()) {
                nicsUtilization.append(cpuDetails.getValue().networkName + "\t|" + cpuDetails.getValue().getDataReceivedRate()
                        + "\t|" + cpuDetails.getValue().getDataTransmittedRate() + "\t|"
                        + cpuDetails.getValue().getPacketsReceivedRate() + "\t|"
                        + cpuDetails.getValue().getPacketstransmittedRate() + "\n");
            }
            nicsUtilization.append("<--table Network Interface Utilization ends-->\n");
        }
    }

    private void updateDiskMetrics() {

        // Written only when at least one disk instance received a counter; each row shows the
        // instance name followed by its read, write, abort and reset values.
        if (!vmPerformanceDetails.diskDetails.isEmpty()) {
            diskUtilization.append("<--table Disk I/O Utilization starts-->\n");
            diskUtilization.append("LUN\t|Disk Read Rate\t|Disk Write Rate\t|Disk Reads\t|Disk Writes\t|Disk Commands Aborted\t|Disk Bus Resets\n");
            for (Map.Entry<String, DiskMetrics> diskDetails : vmPerformanceDetails.diskDetails.entrySet()) {
                DiskMetrics diskValues = diskDetails.getValue();
                diskUtilization.append(diskValues.getDiskName() + "\t|" + diskValues.getReadRate() + "\t|"
                        + diskValues.getWriteRate() + "\t|" + diskValues.getReadCount() + "\t|"
                        + diskValues.getWriteCount() + "\t|"+ diskValues.getCommandsAborted()
                        + "\t|" + diskValues.getBusResets() + "\n");
            }
            diskUtilization.append("<--table Disk I/O Utilization ends-->\n");

        }
    }

    /**
     * An uptime run returns only the key=value lines. Otherwise the tables follow in a fixed
     * order: datastore, NIC inventory, NIC utilization, disk I/O and guest partitions.
     */
    private void updateReturnString() {
        if (isUptime) {
            vmReturnString = vmData.toString();
            return;
        }

        vmReturnString = vmData.toString() + datastore.toString() + nics.toString() + nicsUtilization.toString()
                + diskUtilization.toString() + guestDrives.toString();
    }


    /**
     * The empty instance marks the VM-wide aggregate, which becomes a prefixed line in vmData.
     * Named instances are routed to the per-NIC or per-disk tables.
     */
    private void updateAppropriatePerformanceCounterValue(PerfMetricSeriesCSV csv, PerfCounterInfo pci, long totalSampleValues) {

        try {
            boolean isVMPerformanceMetric = csv.getId().getInstance().equalsIgnoreCase("");
            if (isVMPerformanceMetric) {
                // Keys that match no case are dropped without any output.
                switch (pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType()) {

                    case "cpu.usage.AVERAGE":
                        vmData.append(CPU_UTILIZATION).append(totalSampleValues).append('\n');
                        break;
                    case "cpu.usagemhz.AVERAGE":
                        vmData.append(CPU_UTILIZATION_MHZ).append(totalSampleValues).append('\n');
                        break;
                    case "cpu.ready.SUMMATION":
                        vmData.append(CPU_READY).append(totalSampleValues).append('\n');
                        break;
                    case "cpu.wait.SUMMATION":
                        vmData.append(CPU_WAIT).append(totalSampleValues).append('\n');
                        break;
                    case "disk.usage.AVERAGE":
                        vmData.append(DISK_UTILIZATION).append(totalSampleValues).append('\n');
                        break;
                    case "mem.usage.AVERAGE":
                        vmData.append(MEMORY_UTILIZATION).append(totalSampleValues).append('\n');
                        break;
                    case "net.usage.AVERAGE":
                        vmData.append(NETWORK_UTILIZATION).append(totalSampleValues).append('\n');
                        break;
                    case "mem.active.AVERAGE":
                        vmData.append(ACTIVE_MEMORY).append(totalSampleValues).append('\n');
                        break;
                    case "mem.overhead.AVERAGE":
                        vmData.append(OVERHEAD_MEMORY).append(totalSampleValues).append('\n');
                        break;
                    case "mem.swapped.AVERAGE":
                        vmData.append(SWAP_MEMORY).append(totalSampleValues).append('\n');
                        break;
                    case "mem.shared.AVERAGE":
                        vmData.append(SHARED_MEMORY).append(totalSampleValues).append('\n');
                        break;
                    case "mem.vmmemctl.AVERAGE":
                        vmData.append(BALLOON_MEMORY).append(totalSampleValues).append('\n');
                        break;
                    case "mem.granted.AVERAGE":
                        vmData.append(GRANTED_MEMORY).append(totalSampleValues).append('\n');
                        break;

                    case "cpu.used.SUMMATION":
                        vmData.append(CPU_RUN_TIME).append(totalSampleValues).append('\n');
                        break;
                    default:
                }
            } else {
                // The counter group decides the table, while the full group.name.ROLLUP key
                // decides the column.
                updateChildResources(pci.getGroupInfo().getKey(), totalSampleValues, csv.getId().getInstance(),
                        pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType());
            }
        } catch (Exception e) {
            ThreadLocalLogger.log("Exception update perf count value " , e, true);
        }
    }

    private void updateChildResources(String childType, long totalSampleValues, String resourceName, String metricName) {
        // Only the net and disk groups have per-instance tables; instances of other groups are
        // dropped.
        switch (childType) {

            case "net":
                //updating network metrics to all nic id's
                updateNetworkMetrics(resourceName, totalSampleValues, metricName);
                break;
            case "disk":
                //updating disk metrics to all the disk's
                updateDiskMetrics(resourceName, totalSampleValues, metricName);
                break;
            default:
        }
    }

    private void updateDiskMetrics(String resourceName, long totalSampleValues, String metricName) {
        // Gets or creates the entry for each instance name, so all counters for one disk merge
        // into a single row.
        DiskMetrics diskMetrics = vmPerformanceDetails.diskDetails.get(resourceName);
        if (diskMetrics == null) {
            diskMetrics = new DiskMetrics(resourceName);

        }
        updateDiskMetricsObject(diskMetrics, metricName, totalSampleValues);
        vmPerformanceDetails.diskDetails.put(resourceName, diskMetrics);
    }

    private void updateNetworkMetrics(String resourceName, long totalSampleValues, String metricName) {

        // Gets or creates the entry for each instance name. A NIC instance still gets a table row
        // even when only counters outside the four below arrived for it.
        NetworkMetrics networkMetrics = vmPerformanceDetails.networkDetails.get(resourceName);
        if (networkMetrics == null) {
            networkMetrics = new NetworkMetrics(resourceName);
        }
        updateNetworkMetricsObject(networkMetrics, metricName, totalSampleValues);
        vmPerformanceDetails.networkDetails.put(resourceName, networkMetrics);

    }

    private void updateNetworkMetricsObject(NetworkMetrics networkMetrics, String metricName, long totalSampleValues) {

        // Only the four received and transmitted data and packet counters are stored; any other
        // net counter leaves the object as it was.
        switch (metricName) {
            case "net.received.AVERAGE":
                networkMetrics.setDataReceivedRate(totalSampleValues);
                break;
            case "net.transmitted.AVERAGE":
                networkMetrics.setDataTransmittedRate(totalSampleValues);
                break;
            case "net.packetsRx.SUMMATION":
                networkMetrics.setPacketsReceivedRate(totalSampleValues);
                break;
            case "net.packetsTx.SUMMATION":
                networkMetrics.setPacketstransmittedRate(totalSampleValues);
                break;
        }
    }

    private void updateDiskMetricsObject(DiskMetrics diskMetrics, String metricName, long totalSampleValues) {

        // Eight disk counters are stored; any other disk counter leaves the object as it was.
        switch (metricName) {
            case "disk.read.AVERAGE":
                diskMetrics.setReadRate(totalSampleValues);
                break;
            case "disk.write.AVERAGE":
                diskMetrics.setWriteRate(totalSampleValues);
                break;
            case "disk.numberRead.SUMMATION":
                diskMetrics.setReadCount(totalSampleValues);
                break;
            case "disk.numberWrite.SUMMATION":
                diskMetrics.setWriteCount(totalSampleValues);
                break;
            case "disk.totalReadLatency.SUMMATION":
                diskMetrics.setReadLatency(totalSampleValues);
                break;
            case "disk.totalWriteLatency.SUMMATION":
                diskMetrics.setWriteLatency(totalSampleValues);
                break;
            case "disk.commandsAborted.SUMMATION":
                diskMetrics.setCommandsAborted(totalSampleValues);
                break;
            case "disk.busResets.SUMMATION":
                diskMetrics.setBusResets(totalSampleValues);
                break;
        }
    }

    /**
     * Runs only when polling through vCenter with tags enabled. Any failure is logged and no tags
     * line is written.
     */
    private void appendVMTags() {
        try {
            // The entity key is the reference type and value joined by a colon, for example
            // "VirtualMachine:" followed by the reference value.
            String entityKey = managedObject.getType() + ":" + managedObject.getValue();
            if (isVcenterBasedPolling && VMWareConfigUtil.isTagsEnabled()) {
                // The tag credential combines the monitored HostName with the port, user and
                // password of the main credential and the vCenter host.
                VMCredential vmc = new VMCredential(dataCollectionHostName, String.valueOf(credential.getPort()),
                        credential.getUsername(), credential.getPassword(), vcenterHostName);
                Set tags = TagsUtil.getTagDetails(entityKey, vcenterHostName, vmc);
                if (tags != null && !tags.isEmpty()) {
                    // Written only for a non-empty set, as a single comma-separated line.
                    vmData.append("tags=" + String.join(",", tags) + "\n");
                }
            }

        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching  VM Tags : ")
                    .append(Util.getStackTrace(e)));
        }
    }

    /**
     * Besides returning the credential, it sets dataCollectionHostName, vmName and, when
     * vcenterHostName is present, the vCenter host and the polling flag.
     */
    private VMWareCredential createCredentialObject(Hashtable config){
        dataCollectionHostName = (String) config.get("HostName");
        vmName = getVMName(config);
        if (config.containsKey("vcenterHostName")) {
            vcenterHostName = (String) config.get("vcenterHostName");
            isVcenterBasedPolling = true;
        }
        String port = (String) config.get("Port");
        String userName = (String) config.get("UserName");
        String password = (String) config.get("Password");

        config.get("mid");

        Object pollinterval = config.get("pollinterval");
        String mtype = (String) config.get("mt");

        // The Base64 value is used only when the plain password is null or empty.
        if(password == null || password.equals("")){
            Object base64encodedPasswordObject=config.get("passwordBase64Encoded");
            if(base64encodedPasswordObject!=null){
                password = new String(Base64.decodeBase64(base64encodedPasswordObject.toString()));
                ThreadLocalLogger.log("Decoding password for monitor");
            }
        }
        // Only the password's length is logged, never its value.
        ThreadLocalLogger.log(new StringBuilder().append("hostname=").append(dataCollectionHostName).append(" port=")
                .append(port).append(" username=").append(userName).append(" pollinterval=").append(pollinterval)
                .append(", vcenterHost=").append(vcenterHostName).append(", password length=")
                .append(password == null ? 0 : password.length()));

        // When a vCenter host is present the credential targets it with the vCenter flag;
        // otherwise it targets HostName.
        if (vcenterHostName != null) {
            return VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName, password, true);
        } else {
            return VMWareCredential.getCredential(dataCollectionHostName, Integer.parseInt(port), userName, password, false);
        }
    }

    /**
     * With the test setup enabled, removes a trailing suffix made of a fixed marker, an
     * underscore, a run of non-underscore characters, another underscore and digits at the end of
     * the name. Otherwise the name is returned unchanged.
     */
    private String getVMName(Hashtable config){
        String vmName = (String) config.get("vmName");
        if (VMWareConfigUtil.isVMWareTestSetupEnabled()) {
            vmName = vmName.replaceFirst("_OPMNexus_[^_]+_\\d+$", "");
        }
        return vmName;
    }
}
