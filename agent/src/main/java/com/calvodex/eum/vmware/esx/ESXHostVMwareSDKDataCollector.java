/*
 * Collects one polling run of data for a VMware ESX/ESXi host through the vSphere SDK and returns
 * it as a map, built by converting tab-pipe text into XML. startDatacollection (or discover, which
 * also marks the run as discovery) stores the config and reads the advanced settings.
 * collectVMwareESXData then builds a credential, borrows a pooled connection and finds the host's
 * managed object, trying the cached reference first and a search second. It then reads host
 * properties, NICs, VMs, hardware, datastores and performance counters, appending key=value lines
 * and marker-delimited tables into instance StringBuffers that updateReturnString joins into
 * esxReturnString. A static map keyed by monitor id and shared by all instances limits how often
 * the full VM list is fetched, and the ENTERPRISE collection type keeps host properties and
 * performance stats in the config table between runs.
 */
package com.calvodex.eum.vmware.esx;

import com.google.common.collect.Lists;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.VmwareMetricConstants;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.discovery.VMwareBatchDiscovery;
import com.calvodex.eum.vmware.exception.InvalidManagedObjectReference;
import com.calvodex.eum.vmware.exceptions.ResourceNotFoundException;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vmware.virtualmachine.VirtualMachineVMwareSDKDataCollector;
import com.calvodex.eum.vservers.VMCredential;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;
import com.calvodex.eum.vservers.datacollection.VMwareDCTypeConfig;
import com.calvodex.eum.vservers.util.MathUtil;
import com.calvodex.eum.vservers.util.TagsUtil;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfHostSystemIdentificationInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPhysicalNic;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimPortType;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The StringBuffers and metric maps below are only ever appended to or added to, so each
 * collection run expects a fresh instance. Reusing an instance would repeat earlier output in the
 * next result.
 */
public class ESXHostVMwareSDKDataCollector implements DiscoveryInterface {
    /**
     * availability starts at 0 and becomes 1 only when the host's runtime connection state is
     * neither DISCONNECTED nor NOT_RESPONDING and the host is not powered off. cpuCapacity holds
     * summary.hardware.cpuMhz and is later combined with coreCount to turn cpu.usagemhz into a
     * percentage.
     */
    private int availability = 0, cpuCapacity = 0;
    /**
     * -1 means no specific error was found. The finally block of collectVMwareESXData writes
     * error_code only when availability is 0 and this value has changed from -1.
     */
    private int errorCode = -1;
    /**
     * Set from summary.hardware.numCpuCores, which is cast to Short. It stays 0 when that property
     * is absent.
     */
    Short coreCount = 0;
    /**
     * Read from the config key lastPerfMetricsUpdatedTime in the ENTERPRISE path. Both the host
     * property cache and the performance stats cache compare against it to decide whether to
     * refresh.
     */
    private Long lastUpdateTime;
    /**
     * esxReturnString is only set by updateReturnString and becomes the converter's SourceData.
     * hostName comes from the HostName config key. A non-null vcenterHostName switches the
     * credential to the vCenter and changes the type passed when a datastore UUID is derived.
     */
    private String esxReturnString, module = "URL", hostName, vcenterHostName = null;
    /**
     * vmautoDiscovery is true only when VMDiscovery is exactly "true". isDiscovery is set only by
     * discover, and isVcenterBasedPolling only when vcenterHostName is configured.
     */
    private boolean vmautoDiscovery = Boolean.FALSE, isDiscovery = Boolean.FALSE, isVcenterBasedPolling = false;
    private VMWareCredential credential = null;
    /**
     * Borrowed from VMwareConnectionHolder in collectVMwareESXData and always surrendered in its
     * finally block. Every SDK call in this class goes through this connection.
     */
    private VMwareConnectionInfo connectionInformation;
    /**
     * The final text is hostDetails, datastore, nics and diskUtilization, each kept only if its
     * table markers pass isValidTableData, followed by esxData. Child resource blocks and error
     * lines therefore always come last.
     */
    private StringBuffer esxData = new StringBuffer(), datastore = new StringBuffer(),
            nics = new StringBuffer(), diskUtilization = new StringBuffer(), hostDetails = new StringBuffer();
    /**
     * Holds the host's properties as returned by the SDK. When it is null, fetchESXMetrics is
     * skipped entirely, so the result carries only the basic lines, availability and any error
     * code.
     */
    private ObjectContent esxMetricsFetched = null;
    /**
     * Replaced by the caller's table in startDatacollection. Writes such as mor, esxMetricsFetched
     * and retrievedStats go into that same table, which is how cached values survive to the next
     * run.
     */
    private Hashtable<String, Object> config = new Hashtable<>();

    /**
     * The cached reference to the host, read from the config at start. It is cleared whenever it
     * turns out to be invalid and replaced by the object returned from a fresh search.
     */
    private ManagedObjectReference managedObject = null;
    /**
     * Both flags default to true, which means no filtering. fetchAdvancedSettings may turn them
     * off, and applyAdvancedSettingsFiltering then drops VM templates or powered-off VMs.
     */
    private boolean addVMtemplates = Boolean.TRUE;
    private boolean addPoweredOffVMs = Boolean.TRUE;
    /**
     * An empty set disables tag filtering. Otherwise a VM is kept only if at least one of its tags
     * is in this set.
     */
    private Set<String> retainTags = Collections.emptySet();

    /**
     * This is the object that is populated during query performance and further used to
     * display the metrics in templates
     */
    private ESXPerformanceDetails esxPerformanceDetails = new ESXPerformanceDetails();

    /**
     * Either to ignore the DC or not
     */
    private boolean ignoreDC = false;

    //Constants used inside standalone VMwreESX DC
    private static final String VIRTUALMACHINE_DISCOVERY_FORMAT = "Resource Name\t|Display Name\t|Monitor VMS\t|toolsStatus\t|"
            + "toolsRunningStatus\t|toolsVersion\t|guestIpAddress\t|guestHostname\t|os_type\t|" + "morId" + "\n",
            VIRTUALMACHINE_XML_NAME = "VirtualMachine";
    /**
     * Used both as the entity type for findObject and as the type passed when the MOR is read back
     * from the config.
     */
    public static final String HOSTSYSTEM_ENTITY_NAME = "HostSystem", MOR_TYPE = "HostSystem";
    /**
     * These three strings wrap the single hardware child resource row written by
     * updateHardwareInformation. The middle line is its column header.
     */
    private static final String HARDWARE_MONITORING_START = "<--childresource esxhardware starts-->\n";
    private static final String HARDWARE_MONITORING_FORMAT = "Name" + "\t|" + "mid" + "\t|" + "childResource" + "\n";
    private static final String HARDWARE_MONITORING_END = "<--childresource esxhardware ends-->\n";

    /**
     * The column separator used in every header and row written by this class. For that reason a
     * "|" inside an OS name is replaced before the name is appended.
     */
    private static final String CREDENTIAL_SEPERATOR = "\t|";
    /**
     * isUptime belongs to this instance and is set only from the configuration of its own run.
     */
    private boolean isUptime = false;
    /**
     * Resolved once when the class loads, so every instance in the process follows the same
     * ENTERPRISE or default path.
     */
    private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();

    /**
     * The configured frequency is in hours and is converted to milliseconds. For example, 24
     * becomes 86,400,000 ms.
     */
    private static final Long UNMONITORED_VM_UPDATE_FREQUENCY_MILLIS = VMWareConfigUtil.getUnMonitoredVMsUpdateFrequency() * 3600000L;
    /**
     * These prefixes become key=value lines in hostDetails, one per host-level performance counter
     * matched in updateAppropriatePerformanceCounterValue.
     */
    private static final String MEMORY_OVER_HEAD = "MemOvrHead=";
    private static final String MEMORY_SHARED = "MemShared=";
    private static final String MEMORY_GRANTED = "MemGranted=";
    private static final String MEMORY_SWAPPED = "MemSwapped=";
    private static final String MEMORY_HEAP = "MemHeap=";
    private static final String MEMORY_VM_KERNEL = "MemVMKernel=";
    private static final String MEMORY_UTILIZATION = "MemUtil=";
    private static final String MEMORY_CONSUMED = "MemConsumed=";
    private static final String MEMORY_ACTIVE = "MemActive=";
    private static final String MEMORY_RESERVED = "MemReserved=";
    private static final String DISK_USAGE = "DiskUsage=";
    private static final String NETWORK_USAGE = "NetUsage=";
    private static final String CPU_UTILIZATION_MHZ = "CPUUtilMHz=";
    private static final String CPU_UTILIZATION = "CPUUtil=";
    private static final String CPU_RUN_TIME = "CpuRunTime=";
    private static final String CPU_DEMAND_MHZ = "CpuDemandMHz=";
    private static final String MEMORY_BALLOON = "MemBalloon=";
    /**
     * Written from the host's systemResources memory allocation limit after dividing it by 1024.
     */
    private static final String MEMORY_UPPER_LIMIT = "MemoryUpperLimit=";

    /**
     * The below map holds the ESXHost monitorKey vs the last updated time
     * (the lastUpdated time is nothing but whenever we last fetched the
     * Unmonitored VM list)
     */
    private static final Map<String, Long> HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP = new ConcurrentHashMap<>();

    /**
     * Discovery calls Start DC
     * @param config : the ESX details
     * @return the response in a map
     */
    @Override
    public HashMap discover(Hashtable config) {
        // Must be set before startDatacollection so that updateBasicXMLInformation writes
        // discovery=true and fetchESXMetrics skips the periodic VM list check.
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Start the DC activity and return the response in a key-value map
     * @param config : ESX details needed to monitor ESXi DC.
     * @return : the response in a map
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Stored first because later helpers read this.config rather than the parameter, for
        // example CHILD_IDS, mid, pollinterval and dcStartTime.
        this.config = config;
        // May be null on a first run. searchESXObject then falls back to searching for the host by
        // name.
        managedObject = VMwareUtil.fetchMorFromConfig(config, HOSTSYSTEM_ENTITY_NAME);
        HashMap map = new HashMap();
        //TODO: Need to check is for uptime if it required ?
        if (config.containsKey("uptime_monitor"))
            isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());

        // Advanced settings are parsed before collection so that the template, power-state and tag
        // filters are in place when the VM list is read.
        if (config.containsKey("advancedSettings")) {
            fetchAdvancedSettings(config);
        }

        ThreadLocalLogger.log(new StringBuilder().append("uptime: ").append(isUptime));
        // Never throws out. It catches its own failures and always fills esxReturnString in its
        // finally block, so the conversion below always has input.
        collectVMwareESXData(config);
        try {
            // p and argProp are the same object. The converter arguments are therefore added on
            // top of a full copy of the config.
            Properties p = new Properties();
            p.putAll(config);
            DataFormatConvertor dfc = new TextToXMLParser();
            Properties argProp = p;
            argProp.setProperty("SourceFormat", "text");
            argProp.setProperty("TargetFormat", "xml");

            if (p.containsKey("mid")) {
                argProp.setProperty("mid", p.getProperty("mid"));
            }
            // Tells the converter how many columns a VirtualMachine child resource row has.
            addChildResourceAttributesCount(argProp);
            // esxReturnString is the concatenated text from updateReturnString, which is what the
            // text-to-XML conversion parses.
            argProp.setProperty("SourceData", esxReturnString);

            // Each property produced by the converter becomes an entry of the returned map.
            Properties resultProp = dfc.convertData(argProp);
            map.putAll(resultProp);
            EUMLog.log(module, ThreadLocalLogger.getLogKey() + " Final details of ESX are \n" + map);
        } catch (Exception e) {
            // A conversion failure is reported in the map itself, with a status, a message and the
            // exception object, instead of being thrown to the caller.
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
            e.printStackTrace();
        }

        // IDC=1 is added whether or not the conversion succeeded. ignoreDC is set on
        // pooled-connection failures flagged as ignorable, and on SOAP faults or
        // IllegalStateException.
        if (ignoreDC) {
            ThreadLocalLogger.log("Dc Ignored");
            map.put("IDC", "1");
        }

        ThreadLocalLogger.log(new StringBuilder().append("availability :").append(availability));
        return map;
    }

    /**
     * The order matters. Basic lines are written first, then the credential is built (which also
     * sets hostName, vcenterHostName and vmautoDiscovery), then a connection is borrowed, then the
     * host is located and its metrics read. The finally block appends the MOR, availability and
     * error code, releases the connection and builds the return string.
     */
    public void collectVMwareESXData(Hashtable config) {

        try {
            // A refresh request needs both keys. Resetting the time makes the VM list due at once.
            // For example, with a frequency of 86,400,000 ms and a current time T, the stored time
            // becomes T-86,400,000, and the due check sees a difference equal to the frequency,
            // which passes the >= test.
            if (config.containsKey("refreshVMsList") && config.containsKey("mid")) {

                //To fetch the latest list of VMs, resetting the update rate and clears refresh flag from the monitor cache.

                resetUnmonitoredVMsLastUpdatedTime();
                // The cache key combines locid and mid. Removing refreshVMsList from the monitor
                // cache makes the forced refresh happen only once. locid must be present here,
                // because a missing value throws and lands in the generic catch.
                String confKey = "s24x7+_" + config.get("locid").toString() + "___VMWAREESX_" + config.get("mid").toString();
                ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(confKey, "refreshVMsList");
            }

            // Written first so that mid, locid, ct, mt and discovery lead esxData, ahead of any
            // error or child resource lines.
            updateBasicXMLInformation(config);
            // Besides building the credential, this call sets hostName and vmautoDiscovery.
            // searchESXObject and getESXHostMetrics read both.
            credential = createCredentialObject(config);

            long connectionStartTime = System.currentTimeMillis();
            // The connection comes from a shared pool and is handed back in the finally block
            // whether or not collection succeeds.
            connectionInformation = VMwareConnectionHolder.getInstance().getConnection(credential);

            ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : ")
                    .append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
            // A failed pooled connection either marks the run as ignored, with no error line, or
            // records the pool's error code with availability 0. In both cases no host lookup is
            // attempted.
            if (connectionInformation.isConnectionFailed()) {
                if (connectionInformation.isIgnoreDC()) {
                    ignoreDC = true;
                    ThreadLocalLogger.log(new StringBuilder().append("Data collection ignored : ignoreDC"));
                } else {
                    availability = 0;
                    esxData.append("error_code=").append(connectionInformation.getErrorCode()).append("\n");
                    esxData.append("availability=").append(availability).append("\n");
                    ThreadLocalLogger.log(new StringBuilder().append("error code : ").append(connectionInformation.getErrorCode()));
                    ThreadLocalLogger.log(new StringBuilder().append("availability : ").append(0));
                }
            } else {
                String mid = config.contains("mid") ? (String) config.get("mid") : "";
                // ENTERPRISE reuses host properties stored in the config. Every other type
                // searches the host on every run.
                switch (DCTYPE) {
                    case ENTERPRISE:
                        esxMetricsFetched = VMwareUtil.fetchObjContentFromConfig(config);
                        lastUpdateTime = (Long) config.get("lastPerfMetricsUpdatedTime");
                        VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                        long updateInterval = TimeUnit.MINUTES.toMillis(vmwareDCTypeConfig.getDCUpdateIntervel());
                        // A refresh happens when nothing is cached, or when a recorded time is
                        // older than the interval. For example, with a 5-minute interval (300,000
                        // ms) and a last update at T, a run at T+400,000 refreshes. A cached
                        // object with no recorded time is reused.
                        boolean isMetricsToBeUpdated = esxMetricsFetched == null || ((lastUpdateTime != null)
                                && (System.currentTimeMillis() - lastUpdateTime > updateInterval));
                        if (isMetricsToBeUpdated) {
                            searchESXObject();
                            if (esxMetricsFetched != null) {
                                // Both values are stored only when the lookup succeeded, so a
                                // failed search leaves the previous cache and timestamp in place.
                                config.put("esxMetricsFetched", esxMetricsFetched);
                                config.put("lastPerfMetricsUpdatedTime", System.currentTimeMillis());
                            }
                        }
                        break;

                    default:
                        searchESXObject();
                        break;
                }
                // Stays null when the host was not found or the search swallowed an error. In that
                // case only basic lines and availability go out.
                if (esxMetricsFetched != null) {
                    fetchESXMetrics();
                }
            }
        } catch (IllegalStateException | ServerSOAPFaultException exception) {
            VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
            ThreadLocalLogger.log(new StringBuilder().append("IllegalStateException | ServerSOAPFaultException : ")
                    .append(Util.getStackTrace(exception)));
            ignoreDC = true;
        } catch (ResourceNotFoundException e) {
            // Resource not found generally happens when the ESX is removed from VCenter
            availability = 0;
            esxData.append("error_code=").append(Constants.VMWARE_RESOURCE_NOT_FOUND).append("\n");
            esxData.append("availability=").append(availability).append("\n");
        } catch (Exception exception) {
            availability = 0;
            esxData.append("error_code=").append(Constants.VMWARE_EXCEPTION_OCCURED).append("\n");
            esxData.append("availability=").append(availability).append("\n");
            ThreadLocalLogger.log(new StringBuilder().append("Exception : ").append(Util.getStackTrace(exception)));
            return;
        } finally {
            // Reads the reference currently in the config, which may be the one just stored by
            // searchESXObject, so morId reflects this run's lookup.
            ManagedObjectReference mor = VMwareUtil.fetchMorFromConfig(config);
            if (mor != null) {
                esxData.append("morId").append("=").append(mor.getValue()).append("\n");
                esxData.append("isMORChanged").append("=").append(VMwareUtil.isMORChanged(config)).append("\n");
            }
            esxData.append("availability=" + availability + "\n");
            // Only the codes set from runtime state in fetchBasicESXIMonitorMetaInformation
            // (disconnected, not responding, powered off) reach this line. Other paths write their
            // error_code inline.
            if (availability == 0 && errorCode != -1) {
                esxData.append("error_code=" + errorCode + "\n");
            }
            VMwareConnectionHolder.getInstance().surrenderConnection(connectionInformation);
            ThreadLocalLogger.log(new StringBuilder().append("connection surrendered"));
            // Must run last, after every buffer has been written, because it snapshots them into
            // esxReturnString.
            updateReturnString();
        }
    }

    /**
     * Update Basic details of the ESX
     * @param config : the ESX configuration needed to monitor ESX
     */
    private void updateBasicXMLInformation(Hashtable config) {
        // Each key is copied only if present in the config. mt always writes VMWAREESX whatever
        // its configured value is.
        if (config.containsKey("mid")) {
            esxData.append("mid" + "=" + config.get("mid") + "\n");
        }
        if (config.containsKey("locid")) {
            esxData.append("locid" + "=" + config.get("locid") + "\n");
        }
        if (config.containsKey("ct")) {
            esxData.append("ct" + "=" + config.get("ct") + "\n");
        }
        if (config.containsKey("mt")) { //MONITOR_TYPE
            esxData.append("mt" + "=" + "VMWAREESX" + "\n");
        }
        // Only discover sets this flag, so only discovery runs carry discovery=true.
        if (isDiscovery) {
            esxData.append("discovery" + "=" + "true" + "\n");
        }
    }

    /**
     * Looks up the host in two stages. It first reads properties through the cached reference, and
     * falls back to a search by hostName when that reference is missing, invalid or returned
     * nothing. A successful search stores the new reference in both managedObject and the config's
     * mor key.
     */
    private void searchESXObject() throws Exception {
        try {
            // The property list depends on uptime mode, the collection type and whether the VM
            // list is due, so the vm property is requested only when it will be used.
            String[] metricsString = getESXHostMetrics();
            boolean isRequiredToFetchMOR = false;
            if (managedObject != null) {
                try {
                    ThreadLocalLogger.log(new StringBuilder().append("MOR retrieved from cache"));
                    long connectionStartTime = System.currentTimeMillis();
                    // Only the first ObjectContent is used, because a single reference was
                    // queried.
                    esxMetricsFetched = this.connectionInformation.getConnection()
                            .retrieveMultiplePropertiesofMOR(managedObject, metricsString).get(0);
                    ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties using MOR cache : ")
                            .append(System.currentTimeMillis() - connectionStartTime).append(" ms"));
                } catch (InvalidManagedObjectReference exception) {
                    ThreadLocalLogger.log(new StringBuilder()
                            .append("Exception while fetching properties with retrieveMultiplePropertiesMOR ")
                            .append(Util.getStackTrace(exception)));
                    /**
                     * Exception while accessing the cached MOR,
                     * So setting up the isRequiredToFetchMOR to true to fetch the MOR again from vCenter
                     * and reset the mor in monitor details.
                     */
                    isRequiredToFetchMOR = true;
                    this.managedObject = null;

                    /**
                     * Reset the mor in monitor details cache, so that the collector or any other class
                     * will create the mor.
                     */
                    config.remove("mor");
                } catch (Exception e) {
                    ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching properties with cached mor")
                            .append(Util.getStackTrace(e)));
                }
            }
            // A search runs when the cached reference failed, was never available, or returned no
            // properties.
            if (isRequiredToFetchMOR || this.managedObject == null || this.esxMetricsFetched == null) {
                ThreadLocalLogger.log(new StringBuilder().append("Creating MOR"));
                long connectionStartTime = System.currentTimeMillis();
                try {

                    // The third argument is true when the credential targets the host itself
                    // rather than a vCenter.
                    this.esxMetricsFetched = this.connectionInformation.getConnection()
                            .findObject(HOSTSYSTEM_ENTITY_NAME, hostName, !credential.isVCenterCredential(), metricsString);
                } catch (ResourceNotFoundException e) {
                    // The ESX host may have been removed from vCenter
                    config.remove("mor");
                    this.managedObject = null;
                    // If the cached reference was invalid and the search also fails, the host is
                    // treated as deleted and VMWARE_NOTEXISTS is written here. Otherwise the
                    // exception goes up and collectVMwareESXData writes VMWARE_RESOURCE_NOT_FOUND.
                    if (isRequiredToFetchMOR) {
                        // ESX Deleted , Now MOR also invalid
                        ThreadLocalLogger.log(new StringBuilder().append("ESX host deleted from vCenter [hostName=")
                                .append(hostName).append("] - mapping to VMWARE_NOTEXISTS"));
                        availability = 0;
                        esxData.append("error_code=").append(Constants.VMWARE_NOTEXISTS).append("\n");
                        esxData.append("availability=").append(availability).append("\n");
                        return;
                    }
                    throw e;
                }

                ThreadLocalLogger.log(new StringBuilder().append("Time to fetch properties without MOR cache : ")
                        .append(System.currentTimeMillis() - connectionStartTime).append(" ms"));

                // A search that returns nothing is treated the same way as a not-found exception,
                // with the cache cleared first.
                if (this.esxMetricsFetched == null) {
                    config.remove("mor");
                    this.managedObject = null;
                    throw new ResourceNotFoundException("ESX host not found on vCenter: " + hostName);
                }

                // The found object's reference replaces the cached one, so the next run can take
                // the faster cached path.
                this.managedObject = this.esxMetricsFetched.getObj();
                config.put("mor", this.managedObject);
            }
        } catch (ResourceNotFoundException exception) {
            ThreadLocalLogger.log(new StringBuilder().append("Resource Not Found Exception-")
                    .append(Util.getStackTrace(exception)));
            throw exception;
        } catch (ServerSOAPFaultException exception) {
            ThreadLocalLogger.log(new StringBuilder().append("Caught ServerSOAPFaultException :")
                    .append(Util.getStackTrace(exception)));
            VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
            this.ignoreDC = true;
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while searching esx object")
                    .append(Util.getStackTrace(e)));
        }
    }

    private String[] getESXHostMetrics() {
        // Uptime mode asks for the smaller uptime set, with VM references only when auto discovery
        // is on. The other modes include VMs when shouldVMMetricsBeFetched says the list is due.
        if (isUptime) {
            return vmautoDiscovery ? VMwareSDKDataCollectionConstants.VMwareESX.ESX_UPTIME_METRICS
                    : VMwareSDKDataCollectionConstants.VMwareESX.ESX_UPTIME_METRICS_EXCLUDING_VMS;
        } else if (DCTYPE == VMwareDCType.ENTERPRISE) {
            VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
            return shouldVMMetricsBeFetched() ? vmwareDCTypeConfig.getEsxHostMetricsIncludingVM()
                    : vmwareDCTypeConfig.getEsxHostMetrics();
        } else {
            return shouldVMMetricsBeFetched() ? VMwareSDKDataCollectionConstants.VMwareESX.ESX_METRICS
                    : VMwareSDKDataCollectionConstants.VMwareESX.ESX_METRICS_EXCLUDING_VMS;
        }
    }

    /**
     * Each name has the form group.name.ROLLUP, for example cpu.usage.AVERAGE, which must match
     * the keys built in fetchPerformanceMetrics. A name with no match maps to no counter id.
     */
    private String[] getESXHostPerfMetrics() {
        if (DCTYPE == VMwareDCType.ENTERPRISE) {
            VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
            return vmwareDCTypeConfig.getEsxHostPerfMetrics();
        }
        return VMwareSDKDataCollectionConstants.VMwareESX.VMWARE_ESX_PERFORMANCE_METRICS;
    }

    /**
     * The steps run in sequence. Basic info decides availability, then NICs seed the network map,
     * then VMs, then hardware and datastores (outside ENTERPRISE), then the performance query
     * fills the metric maps, and formatting turns those maps into tables. Any exception stops the
     * remaining steps and is only logged.
     */
    private void fetchESXMetrics() {
        try {
            fetchBasicESXIMonitorMetaInformation();
            long fetchStartTime = System.currentTimeMillis();
            // Availability is 0 here when the host was disconnected, not responding or powered
            // off, or when the runtime property was missing, since 0 is the starting value.
            if (availability == 0) {
                ThreadLocalLogger.log(new StringBuilder()
                        .append("Known error-code is available so skipping fetching of other metrics"));
                return;
            }
            // Uptime runs need only the basic host lines, so NICs, VMs and performance counters
            // are skipped.
            if (isUptime) {
                return;
            }
            fetchStartTime = System.currentTimeMillis();
            updatePhysicalNICInformation();

            ThreadLocalLogger.log(new StringBuilder().append("Fetched NIC metrics : ")
                    .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
            // With auto discovery the VM child block is written every run. Otherwise, outside
            // discovery, the VM list is sent as JSON only when its refresh interval has elapsed.
            if (vmautoDiscovery) {
                fetchStartTime = System.currentTimeMillis();
                updateVirtualMachineInformation(false);
                ThreadLocalLogger.log(new StringBuilder().append("Fetched VM : ")
                        .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
            } else if (!isDiscovery) {
                //During discovery, no need to add vm details
                checkAndUpdateVMDetails();
            }

            // Hardware and datastore children are written only outside ENTERPRISE.
            if (DCTYPE != VMwareDCType.ENTERPRISE) {
                updateHardwareInformation();
                updateDatastoreInformation();
            }
            // Formatting has to follow the query, because the CPU, NIC and disk tables are built
            // from the maps that the query and updatePhysicalNICInformation fill.
            fetchPerformanceMetrics();
            formatPerformanceObjectsToStringBuffer();
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching esxi metrics")
                    .append(Util.getStackTrace(e)));
        }
    }

    /**
     * Fetch basic details of the ESXi
     */
    @SuppressWarnings("unchecked")
    private void fetchBasicESXIMonitorMetaInformation() {
        try {

            // The name property is expected to be present. If it is absent, toString throws, the
            // catch below ends this method early, and availability keeps its starting 0.
            hostDetails.append("HostName" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "name").toString() + "\n");
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "runtime") != null) {
                HostRuntimeInfo runtimeInfo = null;
                if (DCTYPE == VMwareDCType.ENTERPRISE) {
                    // In ENTERPRISE the host properties may come from a cache up to an interval
                    // old, so runtime is read live to get a current connection and power state.
                    runtimeInfo = (HostRuntimeInfo) this.connectionInformation.getConnection().retrieveObjectProperty(
                            managedObject, "runtime");
                } else {
                    runtimeInfo = (HostRuntimeInfo) ObjectUtils.getPropertyObject(esxMetricsFetched, "runtime");
                }

                // Any connection state other than the two handled cases, such as connected, counts
                // as available.
                if (runtimeInfo != null && runtimeInfo.getConnectionState() != null) {
                    switch (runtimeInfo.getConnectionState()) {
                        case DISCONNECTED:
                            availability = 0;
                            errorCode = Constants.DISCONNECTED_ESX;
                            break;
                        case NOT_RESPONDING:
                            availability = 0;
                            errorCode = Constants.NOT_RESPONDING;
                            break;
                        default:
                            availability = 1;
                            break;
                    }
                }

                if (runtimeInfo != null && runtimeInfo.getPowerState() != null) {
                    hostDetails.append("Power" + "=" + runtimeInfo.getPowerState().toString()
                            + "\n");
                    // A powered-off host is reported as down with VMWARE_POWER_OFF even when its
                    // connection state alone would have set availability to 1.
                    if (HostSystemPowerState.POWERED_OFF.equals(runtimeInfo.getPowerState())) {
                        availability = 0;
                        errorCode = Constants.VMWARE_POWER_OFF;
                    }
                }
                // When the host is down, maintenance mode and all hardware details are skipped.
                // The caller then also skips every other metric.
                if (availability == 0) {
                    return;
                }
                hostDetails.append("in_maintenance_mode" + "=" + runtimeInfo.isInMaintenanceMode() + "\n");
            }

            // Fetch Memory Upper Limit
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "systemResources.config.memoryAllocation") != null) {
                // The limit is divided by 1024 and rounded to two places. For example, a limit of
                // 8192 is written as 8.0.
                ResourceAllocationInfo hostResourceAllocationInfo = (ResourceAllocationInfo) ((ObjectUtils
                        .getPropertyObject(esxMetricsFetched, "systemResources.config.memoryAllocation")));

                if (hostResourceAllocationInfo != null && hostResourceAllocationInfo.getLimit() != null) {
                    hostDetails.append(MEMORY_UPPER_LIMIT)
                            .append(MathUtil.roundToTwoDecimalPlaces(1d * hostResourceAllocationInfo.getLimit() / 1024)).append('\n');
                }
            }

            // The UUID is written before the uptime return, so uptime runs still carry it.
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.uuid") != null) {
                hostDetails.append("UUID" + "="
                        + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.uuid") + "\n");
            }
            if (isUptime) {
                return;
            }

            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.vendor") != null) {
                hostDetails.append("VendorName" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.vendor")
                        .toString() + "\n");
            }
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.version") != null) {
                hostDetails.append("Version" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.version")
                        .toString() + "\n");
            }
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.vendor") != null) {
                hostDetails.append("HardwareVendorName" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched,
                        "summary.hardware.vendor").toString()
                        + "\n");
            }
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.model") != null) {
                hostDetails.append("HardwareModel" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.model")
                        .toString() + "\n");
            }

            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuModel") != null) {
                hostDetails.append("CPUModel" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuModel")
                        .toString() + "\n");
            }

            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuMhz") != null) {
                hostDetails.append("CPUCapa" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuMhz")
                        .toString() + "\n");

                // The CPU speed is kept for the cpu.usagemhz percentage, which divides by
                // cpuCapacity times coreCount.
                cpuCapacity = (Integer) ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.cpuMhz");
            }

            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuCores") != null) {
                hostDetails.append("CPUCores" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched,
                        "summary.hardware.numCpuCores").toString() + "\n");

                coreCount = (Short) ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuCores");
            }

            // The size in bytes is divided by 1024^3, which still fits in an int. For example,
            // 68719476736 bytes becomes 64.0.
            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.memorySize") != null) {
                hostDetails.append("MemoryCapacity" + "=" + MathUtil.roundToTwoDecimalPlaces(
                        1d * Long.parseLong(ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.memorySize")
                                .toString()) / (1024 * 1024 * 1024))
                        + "\n");
            }

            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.quickStats.uptime") != null) {
                hostDetails.append("Uptime" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.quickStats.uptime") + "\n");
            }

            if (ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.build") != null) {
                hostDetails.append("Build" + "=" + ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.build")
                        + "\n");
            }

            // The host's extra identifiers are scanned for ServiceTag and AssetTag keys, matched
            // case-insensitively. The loop exits once both are found.
            Object otherIdentifyingInfoObj = ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.otherIdentifyingInfo");
            if (otherIdentifyingInfoObj != null) {
                List<HostSystemIdentificationInfo> otherIdentifyingInfoList = ((ArrayOfHostSystemIdentificationInfo) otherIdentifyingInfoObj)
                        .getHostSystemIdentificationInfo();
                boolean serviceTagFound = false;
                boolean assetTagFound = false;

                for (HostSystemIdentificationInfo info : otherIdentifyingInfoList) {
                    if (serviceTagFound && assetTagFound) { // if both are found then come out
                        break;
                    }

                    ElementDescription identifierType = info.getIdentifierType();
                    String identifierValue = info.getIdentifierValue();

                    if ("ServiceTag".equalsIgnoreCase(identifierType.getKey())) {
                        hostDetails.append("ServiceTag" + "=" + identifierValue + "\n");
                        serviceTagFound = true;
                    } else if ("AssetTag".equalsIgnoreCase(identifierType.getKey())) {
                        // An empty or null asset tag is written as "-", while a service tag is
                        // written as it is.
                        hostDetails.append("AssetTag" + "=").append(
                                (identifierValue != null && !identifierValue.isEmpty()) ? identifierValue : "-").append("\n");
                        assetTagFound = true;
                    }
                }
            }

            // These counts are copied as they are whenever the property is present.
            Object numCpuThreads = ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuThreads");
            if (numCpuThreads != null) {
                hostDetails.append("LogicalProcessors" + "=" + numCpuThreads.toString() + "\n");
            }

            Object numCpuPkgs = ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numCpuPkgs");
            if (numCpuPkgs != null) {
                hostDetails.append("ProcessorSockets" + "=" + numCpuPkgs.toString() + "\n");
            }

            Object numHBAs = ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numHBAs");
            if (numHBAs != null) {
                hostDetails.append("HBAs" + "=" + numHBAs.toString() + "\n");
            }

            Object numNics = ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.hardware.numNics");
            if (numNics != null) {
                hostDetails.append("NICs" + "=" + numNics.toString() + "\n");
            }

            Object osType = ObjectUtils.getPropertyObject(esxMetricsFetched, "summary.config.product.osType");
            if (osType != null) {
                hostDetails.append("OsType" + "=" + osType.toString() + "\n");
            }

        } catch (Exception e) {
            ThreadLocalLogger.log("Exception while fetching basic esxi metrics ", e);
        }

    }

    /**
     * Fetching the Physical NIC information and storing it in the network details of esxPerformanceDetails
     */
    @SuppressWarnings("unchecked")
    private void updatePhysicalNICInformation() {
        // Seeds the network table with one entry per physical NIC, keyed by device name.
        // Performance counters for the same device name later add rates to that entry instead of
        // creating a new one.
        PhysicalNicLinkInfo phyNICLinkInfo;
        try {

            ArrayOfPhysicalNic PhyNicArray = (ArrayOfPhysicalNic) ObjectUtils.getPropertyObject(esxMetricsFetched,
                    "config.network.pnic");

            if (PhyNicArray != null) {
                List<PhysicalNic> PhyNicList = PhyNicArray.getPhysicalNic();
                for (PhysicalNic physicalNIC : PhyNicList) {
                    try {
                        // Each NIC has its own try block, so one faulty entry does not stop the
                        // others from being recorded.
                        if (physicalNIC != null) {
                            phyNICLinkInfo = physicalNIC.getLinkSpeed();
                            NetworkMetrics networkMetrics = new NetworkMetrics(physicalNIC.getDevice());
                            // With link info, the NIC gets state 1, duplex 1 or 0, and the link
                            // speed in Mb. Without it, the NIC gets state 0, duplex 2 and speed 0.
                            if (phyNICLinkInfo != null) {
                                networkMetrics.setConnectionState(1);
                                networkMetrics.setDupluxConfig(phyNICLinkInfo.isDuplex() ? 1 : 0);
                                networkMetrics.setLinkSpeed((long) phyNICLinkInfo.getSpeedMb());
                            } else {
                                networkMetrics.setConnectionState(0);
                                networkMetrics.setDupluxConfig(2);
                                networkMetrics.setLinkSpeed(0L);
                            }
                            esxPerformanceDetails.networkDetails.put(physicalNIC.getDevice(), networkMetrics);
                        }
                    } catch (Exception e) {
                        ThreadLocalLogger.log("Exception: PhysicalNicLinkInfo Failed to fetch NIC Details", e, true);
                    }
                }
            }

        } catch (Exception e) {
            ThreadLocalLogger.log("Exception: VMWareESXDataCollector Failed to fetch NIC Details", e, true);
        }
    }

    /**
     * Fetches the VMs associated with the ESX/ESXi server and appends them to the VirtualMachine child resource data,
     * or, when returnUnMonitoredVMJson is set, returns the VM summary as a JSON string.
     */
    private String updateVirtualMachineInformation(boolean returnUnMonitoredVMJson) {
        // Runs in two modes. In XML mode it writes the VirtualMachine child block with
        // already-known VMs, plus any newly found VMs that batch discovery releases for this run.
        // In JSON mode it returns a name-keyed summary of the filtered VMs and writes no block.
        try {
            JSONObject childVMValues = new JSONObject();
            LinkedList<ObjectContent> overAllUnDiscoveredVirtualMachines = new LinkedList<>();

            // CHILD_IDS must be a JSONObject in the config. If it is missing, this throws into the
            // catch, and the finally block still closes the VirtualMachine block.
            JSONObject childJson = (JSONObject) this.config.get("CHILD_IDS");
            JSONObject childVMs = childJson.has(VIRTUALMACHINE_XML_NAME) ? childJson.getJSONObject(VIRTUALMACHINE_XML_NAME)
                    : new JSONObject();
            // VM_Values holds the keys of VMs that are already discovered, each in the form
            // uuid_sep_name.
            childVMValues = childVMs.has("VM_Values") ? childVMs.getJSONObject("VM_Values") : new JSONObject();

            int virtualMachineCount = 0;

            // The header is written only in XML mode. The matching end marker is added in the
            // finally block under the same condition.
            if (!returnUnMonitoredVMJson) {
                esxData.append("<--childresource VirtualMachine starts-->\n");

                esxData.append(VIRTUALMACHINE_DISCOVERY_FORMAT);
            }
            ArrayOfManagedObjectReference associatedVMMOReferences = (ArrayOfManagedObjectReference) ObjectUtils
                    .getPropertyObject(esxMetricsFetched, "vm");

            if (associatedVMMOReferences != null) {
                List<ManagedObjectReference> overAllVMMangedObjects = associatedVMMOReferences.getManagedObjectReference();
                if (overAllVMMangedObjects != null) {
                    JSONObject vmData = new JSONObject();
                    // The references are split into groups of 50 for each property fetch. For
                    // example, 120 VMs become groups of 50, 50 and 20.
                    final List<List<ManagedObjectReference>> subLists = Lists.partition(overAllVMMangedObjects, 50);
                    for (List<ManagedObjectReference> vms : subLists) {
                        // config.template and summary.runtime.powerState are fetched only so that
                        // the advanced-settings filter can check them.
                        List<ObjectContent> vmList = this.connectionInformation.getConnection()
                                .fetchMetrics(vms,
                                        "name",
                                        "guest",
                                        "config.guestFullName",
                                        "summary.config.uuid",
                                        "config.template",
                                        "summary.runtime.powerState");

                        // Removals are collected first and applied after the loop, so the list is
                        // not changed while it is being iterated.
                        List<ObjectContent> vmsToRemove = new ArrayList<>();
                        for (ObjectContent vm : vmList) {
                            applyAdvancedSettingsFiltering(vm, vmsToRemove);
                        }
                        if (!vmsToRemove.isEmpty()) {
                            vmList.removeAll(vmsToRemove);
                        }

                        if (!returnUnMonitoredVMJson) {
                            // VMs that are not yet discovered are held back for batch discovery.
                            // Only known VMs are written immediately.
                            LinkedList<ObjectContent> unDiscoveredVirtualMachines = unDiscoveredVirtualMachines(childVMValues, vmList);
                            overAllUnDiscoveredVirtualMachines.addAll(unDiscoveredVirtualMachines);
                            vmList.removeAll(unDiscoveredVirtualMachines);
                            updateVirtualMachineInformationINXML(vmList);
                            // NumofVMs counts every reference in the group, including VMs that
                            // were filtered out or held back for discovery.
                            virtualMachineCount += vms.size();
                        } else {
                            updateVMInfoInJSON(vmList, vmData);
                        }
                    }
                    // JSON mode returns here, so batch discovery, NumofVMs and the end marker are
                    // all skipped.
                    if (returnUnMonitoredVMJson) {
                        return vmData.toString();
                    }
                }

                if (!isUptime && !returnUnMonitoredVMJson) {
                    hostDetails.append("NumofVMs" + "=" + virtualMachineCount + "\n");
                }
            }

            VMwareBatchDiscovery batchDiscovery = VMwareBatchDiscovery.getInstance();
            boolean isScheduleDiscovery = batchDiscovery.isScheduleDiscovery((String) this.config.get("mid"));
            // On a scheduled discovery run, every undiscovered VM key of this host is registered
            // with batch discovery.
            if (isScheduleDiscovery) {
                batchDiscovery.log("Start storing all undiscovered child monitors (VM) for monitor key : " + this.config.get("mid")
                        + " dcStartTime : " + this.config.get("dcStartTime"));
                LinkedList<String> discoveryList = new LinkedList<>();
                for (ObjectContent virtualMachine : overAllUnDiscoveredVirtualMachines) {
                    String uuid = "" + ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid");
                    String vmName = "" + ObjectUtils.getPropertyObject(virtualMachine, "name");
                    discoveryList.add(uuid + "_sep_" + vmName);
                }
                batchDiscovery.setDiscoveryMonitors(VMwareBatchDiscovery.MONITOR_TYPES.VMWAREESX, (String) this.config.get("mid"), discoveryList);
            }
            // Returns the VM keys released for this run, using the poll interval with 5 as the
            // default when it does not parse.
            JSONObject batchDiscoveryMonitors = batchDiscovery
                    .getDiscoveryMonitors(VMwareBatchDiscovery.MONITOR_TYPES.VMWAREESX, (String) this.config.get("mid"),
                            Util.parseInt("" + this.config.get("pollinterval"), 5));

            batchDiscovery.log("Batch fetched child monitors (VM) for monitor key : " + this.config.get("mid")
                    + " child monitors : " + batchDiscoveryMonitors);
            LinkedList<ObjectContent> readyForDiscovery = new LinkedList<>();

            // Only undiscovered VMs whose key is in the released batch are added to the child
            // block now. The rest wait for a later run.
            for (ObjectContent virtualMachine : overAllUnDiscoveredVirtualMachines) {
                String uuid = "" + ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid");
                String vmName = "" + ObjectUtils.getPropertyObject(virtualMachine, "name");
                String key = uuid + "_sep_" + vmName;
                if (batchDiscoveryMonitors.has(key)) {
                    readyForDiscovery.add(virtualMachine);
                }
            }

            batchDiscovery.log("Batch sent to discovery child monitors (VM) for monitor key : " + this.config.get("mid")
                    + " child monitors : " + readyForDiscovery);

            updateVirtualMachineInformationINXML(readyForDiscovery);
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching VM details : ")
                    .append(Util.getStackTrace(e)));
        } finally {
            if (!returnUnMonitoredVMJson) {
                esxData.append("<--childresource VirtualMachine ends-->\n");
            }
        }
        // XML mode and failures both return an empty JSON object, "{}".
        return new JSONObject().toString();
    }

    /**
     * @param childVMValues  - Already discovered VMs
     * @param virtualMachines - Current VM List
     * @return List of VM such that the list of VM which are not
     * present in 'childVMValues', but present in 'virtualMachines'
     */
    private LinkedList<ObjectContent> unDiscoveredVirtualMachines(JSONObject childVMValues,
                                                                  List<ObjectContent> virtualMachines) {
        /** My/QAT Local Test Boolean Flag */
        boolean isVMWareTestSetupEnabled = com.calvodex.eum.vservers.util.VMWareConfigUtil.isVMWareTestSetupEnabled();
        if (isVMWareTestSetupEnabled) {
            return getUndiscoveredVirtualMachines(childVMValues, virtualMachines);
        }
        return getUndiscoveredVirtualMachines(childVMValues, virtualMachines);
    }

    /**
     * Creates duplicate VMs (with a randomized uuid and name) within the data collection result for a test setup.
     *
     * @param childVMValues  - Already discovered VMs
     * @param virtualMachines - Current VM List
     * @return List of virtual machines with modified identity, whose duplicate key is not
     * present in 'childVMValues'
     */
    @Deprecated
    private LinkedList<ObjectContent> getUnDiscoveredVirtualMachinesForTestSetup(JSONObject childVMValues,
                                                                                 List<ObjectContent> virtualMachines) {
        // Builds copies of VMs under new identities for a test setup. Each copy's uuid and name
        // get the same random suffix, and the VM's property values are overwritten in place, so
        // any later read of that ObjectContent sees the new identity.
        LinkedList<ObjectContent> unDiscoveredVirtualMachines = new LinkedList<ObjectContent>();

        final int limit = 10_000;

        //No more duplicates are created once more VMs than the limit are already discovered.
        if (childVMValues.length() > limit) {
            // Once more than 10,000 VMs are already discovered, an empty list is returned and no
            // more copies are made.
            return unDiscoveredVirtualMachines;
        }
        for (ObjectContent virtualMachine : virtualMachines) {
            String uuid = "" + ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid");
            String vmName = "" + ObjectUtils.getPropertyObject(virtualMachine, "name");

            // The suffix combines 8 characters of a random UUID with a number below 10,000. For
            // example, a uuid U and a name web01 become U_OPMNexus_<r>_<n> and
            // web01_OPMNexus_<r>_<n>.
            String randomString = UUID.randomUUID().toString().substring(0, 8);
            int randomNumber = new Random().nextInt(10_000);

            String duplicateUUID = uuid + "_OPMNexus_" + randomString + "_" + randomNumber;
            String duplicateVMName = vmName + "_OPMNexus_" + randomString + "_" + randomNumber;

            String key = duplicateUUID + "_sep_" + duplicateVMName;
            // The key is built the same way as in getUndiscoveredVirtualMachines, so only suffixes
            // not yet known to VM_Values are used.
            if (!childVMValues.has(key)) {

                //Modifying identity of the VM
                List<DynamicProperty> props = virtualMachine.getPropSet();
                if (props != null) {
                    for (DynamicProperty dp : props) {
                        if ("summary.config.uuid".equals(dp.getName())) {
                            dp.setVal(duplicateUUID);
                        } else if ("name".equals(dp.getName())) {
                            dp.setVal(duplicateVMName);
                        }
                    }
                }
                unDiscoveredVirtualMachines.add(virtualMachine);
            }
        }
        return unDiscoveredVirtualMachines;
    }

    /**
     * @param childVMValues  - Already discovered VMs
     * @param virtualMachines - Current VM List
     * @return List of VM such that the list of VM which are not
     * present in 'childVMValues', but present in 'virtualMachines'
     */
    private LinkedList<ObjectContent> getUndiscoveredVirtualMachines(JSONObject childVMValues, List<ObjectContent> virtualMachines) {
        // A VM counts as undiscovered when its uuid_sep_name key is missing from VM_Values. For
        // example, uuid 4211-ab with name web01 is looked up as 4211-ab_sep_web01. A missing
        // property contributes the text "null" to the key.
        LinkedList<ObjectContent> unDiscoveredVirtualMachines = new LinkedList<>();
        for (ObjectContent virtualMachine : virtualMachines) {
            String uuid = "" + ObjectUtils.getPropertyObject(virtualMachine, "summary.config.uuid");
            String vmName = "" + ObjectUtils.getPropertyObject(virtualMachine, "name");
            String key = uuid + "_sep_" + vmName;
            if (!childVMValues.has(key)) {
                //This VM is not already discovered
                unDiscoveredVirtualMachines.add(virtualMachine);
            }
        }
        return unDiscoveredVirtualMachines;
    }

    /**
     * Updates the XML with the Virtual Machine information
     *
     * @param vmList - the list of virtual machines.
     */
    @SuppressWarnings({"unchecked"})
    private void updateVirtualMachineInformationINXML(List<ObjectContent> vmList) {
        // Each row follows VIRTUALMACHINE_DISCOVERY_FORMAT: uuid, name, the constant true, tools
        // status, tools running status, tools version, IP, guest hostname, OS name and morId, ten
        // columns in all.
        for (final ObjectContent currentVM : vmList) {
            esxData.append(ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid")
                    + CREDENTIAL_SEPERATOR + ObjectUtils.getPropertyObject(currentVM, "name")
                    + CREDENTIAL_SEPERATOR + "true");

            GuestInfo vmGuestInfo = (GuestInfo) ObjectUtils.getPropertyObject(currentVM, "guest");

            // Missing tools information is written as "0", and missing IP, hostname or OS name as
            // "-". Every row therefore keeps all ten columns.
            if (vmGuestInfo != null && vmGuestInfo.getToolsStatus() != null) {
                esxData
                        .append(CREDENTIAL_SEPERATOR + VirtualMachineVMwareSDKDataCollector.getVMToolsStatus(vmGuestInfo.getToolsStatus()));
            } else {
                esxData.append(CREDENTIAL_SEPERATOR + "0");
            }

            if (vmGuestInfo != null && vmGuestInfo.getToolsRunningStatus() != null) {
                esxData.append(CREDENTIAL_SEPERATOR + VirtualMachineVMwareSDKDataCollector
                        .getVMToolsRunningStatus(vmGuestInfo.getToolsRunningStatus()));
            } else {
                esxData.append(CREDENTIAL_SEPERATOR + "0");
            }

            if (vmGuestInfo != null && vmGuestInfo.getToolsVersion() != null) {
                esxData.append(CREDENTIAL_SEPERATOR + vmGuestInfo.getToolsVersion());
            } else {
                esxData.append(CREDENTIAL_SEPERATOR + "0");
            }

            if (vmGuestInfo != null && vmGuestInfo.getIpAddress() != null) {
                esxData.append(CREDENTIAL_SEPERATOR + vmGuestInfo.getIpAddress());
            } else {
                esxData.append(CREDENTIAL_SEPERATOR + "-");
            }

            if (vmGuestInfo != null && vmGuestInfo.getHostName() != null) {
                esxData.append(CREDENTIAL_SEPERATOR + vmGuestInfo.getHostName());
            } else {
                esxData.append(CREDENTIAL_SEPERATOR + "-");
            }

            if (ObjectUtils.getPropertyObject(currentVM, "config.guestFullName") != null) {
                String osName = (String) ObjectUtils.getPropertyObject(currentVM, "config.guestFullName");
                // The "|" inside an OS name is replaced so it cannot be read as a column
                // separator.
                esxData.append(CREDENTIAL_SEPERATOR + osName.replace("|", "-"));
            } else {
                esxData.append(CREDENTIAL_SEPERATOR + "-");
            }

            // morId comes from the VM's own reference, not from a property, so it is always
            // present.
            esxData.append(CREDENTIAL_SEPERATOR).append(currentVM.getObj().getValue());

            esxData.append("\n");
        }
    }

    /**
     * Updates the XML with the hardware information
     */
    private void updateHardwareInformation() {
        // Writes one hardware child row for the host, named hostName plus _Hardware. The mid
        // column is left empty and childResource is true.
        esxData.append(HARDWARE_MONITORING_START);

        esxData.append(HARDWARE_MONITORING_FORMAT);

        esxData.append(hostName + "_Hardware");
        esxData.append(CREDENTIAL_SEPERATOR);
        esxData.append("");
        esxData.append(CREDENTIAL_SEPERATOR);
        esxData.append("true");
        esxData.append('\n');

        esxData.append(HARDWARE_MONITORING_END);
    }

    /**
     * Fetching the datastore information associated to the ESX/ESXi from VCenter.
     */
    private void updateDatastoreInformation() {
        // The datastore block is built in its own buffer. If an exception happens after the start
        // marker, the end marker is never written, and isValidTableData then drops the whole block
        // from the output.
        try {
            datastore.append("<--childresource Datastore starts-->\n");
            datastore
                    .append("NAME" + CREDENTIAL_SEPERATOR + "childResource" + CREDENTIAL_SEPERATOR + "Capacity" + CREDENTIAL_SEPERATOR
                            + "UUID" + CREDENTIAL_SEPERATOR + "Used" + CREDENTIAL_SEPERATOR + "mid" + CREDENTIAL_SEPERATOR + "Free"
                            + CREDENTIAL_SEPERATOR + "Type" + "\n");

            ArrayOfManagedObjectReference associatedDatastoreMOReferences = (ArrayOfManagedObjectReference) ObjectUtils
                    .getPropertyObject(esxMetricsFetched, "datastore");
            if (associatedDatastoreMOReferences != null) {

                List<ObjectContent> datastores = this.connectionInformation.getConnection().fetchMetrics(
                        associatedDatastoreMOReferences.getManagedObjectReference(), "summary.name", "summary.type", "info.url",
                        "summary.capacity", "summary.freeSpace");

                for (ObjectContent ds : datastores) {

                    Long datastoreCapacity = (Long) ObjectUtils.getPropertyObject(ds, "summary.capacity");
                    Long datastoreFreespace = (Long) ObjectUtils.getPropertyObject(ds, "summary.freeSpace");
                    String dsUrl = (String) ObjectUtils.getPropertyObject(ds, "info.url");
                    // The datastore UUID is derived from its URL, with the type set by whether
                    // polling goes through a vCenter.
                    String dsUUID = VMwareUtil.getUuid(dsUrl, vcenterHostName != null ? "VCENTER" : "VMWAREESX");

                    // Capacity and used space are integer GiB, while Free is written in raw bytes.
                    // For example, a capacity of 536870912000 and free space of 107374182400 give
                    // 500 and 400. The column between Used and Free (mid) is left empty.
                    datastore.append(ObjectUtils.getPropertyObject(ds, "summary.name") + CREDENTIAL_SEPERATOR + "true"
                            + CREDENTIAL_SEPERATOR + datastoreCapacity / (1024 * 1024 * 1024) + CREDENTIAL_SEPERATOR + dsUUID
                            + CREDENTIAL_SEPERATOR + (datastoreCapacity - datastoreFreespace) / (1024 * 1024 * 1024) + CREDENTIAL_SEPERATOR
                            + CREDENTIAL_SEPERATOR + datastoreFreespace + CREDENTIAL_SEPERATOR + (String) ObjectUtils.getPropertyObject(ds, "summary.type")
                            + "\n");
                }
            }
            datastore.append("<--childresource Datastore ends-->\n");
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching Datastore details : ")
                    .append(Util.getStackTrace(e)));
        }
    }

    /**
     * Fetch the performance metrics.
     *
     * @throws RuntimeFaultFaultMsg
     */
    private void fetchPerformanceMetrics() throws RuntimeFaultFaultMsg {
        // Maps counter names to ids and ids to counter info, asks the performance manager for one
        // CSV sample of each wanted counter across all instances, then averages and scales each
        // series. Host-level values become hostDetails lines, and per-instance values update the
        // CPU, NIC and disk maps.
        long fetchStartTime = System.currentTimeMillis();
        HashMap<String, Integer> countersIdMap = new HashMap<>();
        HashMap<Integer, PerfCounterInfo> countersInfoMap = new HashMap<>();

        List<PerfCounterInfo> perfCounters = VmwareMetricConstants.fetchPerformanceCounterInfoObject(connectionInformation.getConnection());
        ManagedObjectReference perfManagerMOR = this.connectionInformation.getConnection().getServiceContent()
                .getPerfManager();

        VimPortType port = this.connectionInformation.getConnection().getVimPort();

        for (PerfCounterInfo perfCounter : perfCounters) {

            Integer counterId = perfCounter.getKey();
            countersInfoMap.put(counterId, perfCounter);

            String counterGroup = perfCounter.getGroupInfo().getKey();
            String counterName = perfCounter.getNameInfo().getKey();
            String counterRollupType = perfCounter.getRollupType().toString();

            // A key such as cpu.usage.AVERAGE, in the same form as the names returned by
            // getESXHostPerfMetrics.
            String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;

            countersIdMap.put(fullCounterName, counterId);
        }

        List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();

        String[] esxHostPerfMetrics = getESXHostPerfMetrics();
        for (int i = 0; i < esxHostPerfMetrics.length; i++) {
            PerfMetricId metricId = new PerfMetricId();
            metricId.setCounterId(countersIdMap.get(esxHostPerfMetrics[i]));
            // "*" asks for every instance. The host-wide aggregate comes back with an empty
            // instance name, which is how host-level values are told apart from per-core, per-NIC
            // and per-disk values.
            metricId.setInstance("*");
            perfMetricIds.add(metricId);
        }

        ThreadLocalLogger.log(new StringBuilder().append("Fetched List Of Performance Counters : ")
                .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
        fetchStartTime = System.currentTimeMillis();

        int intervalId = 20;

        PerfQuerySpec querySpecification = new PerfQuerySpec();
        querySpecification.setEntity(esxMetricsFetched.getObj());
        querySpecification.setIntervalId(intervalId);
        // CSV format is required, because each returned entity is cast to PerfEntityMetricCSV and
        // its values are split on commas.
        querySpecification.setFormat("csv");
        querySpecification.getMetricId().addAll(perfMetricIds);
        // Interval id 20 with one sample requests only the latest value for each counter.
        querySpecification.setMaxSample(1);

        List<PerfQuerySpec> pqsList = new ArrayList<PerfQuerySpec>();
        pqsList.add(querySpecification);

        List<PerfEntityMetricBase> retrievedStats = null;
        switch (DCTYPE) {
            case ENTERPRISE:
                retrievedStats = VMwareUtil.fetchPerfObjectfromConfig(config);
                VMwareDCTypeConfig vmwareDCTypeConfig = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                long updateInterval = TimeUnit.MINUTES.toMillis(vmwareDCTypeConfig.getDCUpdateIntervel());
                // This uses the same freshness rule as the host property cache: query again when
                // nothing is cached or when the stored time has passed the interval.
                boolean isMetricsToBeUpdated = retrievedStats == null
                                || ((lastUpdateTime != null) && (System.currentTimeMillis() - lastUpdateTime > updateInterval));
                if (isMetricsToBeUpdated) {
                    retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
                    config.put("retrievedStats", retrievedStats);
                }
                break;
            default:
                retrievedStats = port.queryPerf(perfManagerMOR, pqsList);
                break;
        }

        ThreadLocalLogger.log(new StringBuilder().append("Retrieved Performance Counters : ")
                .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));

        for (PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {

            PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) singleEntityPerfStats;

            List<PerfMetricSeriesCSV> metricsValues = entityStatsCsv.getValue();

            entityStatsCsv.getSampleInfoCSV();

            for (PerfMetricSeriesCSV csv : metricsValues) {

                // Each series is mapped back to its counter through the id, so a series is handled
                // even if it arrives in a different order from the request.
                PerfCounterInfo pci = countersInfoMap.get(csv.getId().getCounterId());

                String metricKey = pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType();

                String[] individualValues = csv.getValue().split(",");

                // The sample values are averaged with integer division. For example, "120,130,110"
                // gives 360/3 = 120. Any non-numeric value throws and ends performance parsing for
                // this run.
                List<Long> dataSamples = Stream.of(individualValues).map(Long::valueOf).collect(Collectors.toList());

                long totalSampleValues = 0;

                for (Long currentValue : dataSamples) {
                    totalSampleValues += currentValue;
                }
                totalSampleValues = totalSampleValues / dataSamples.size();

                // Whole-host and per-core cpu.usage and mem.usage are divided by 100, so a raw
                // 4523 becomes 45. Other mem.* values are divided by 1024, so 2097152 becomes
                // 2048.
                if ("cpu.usage.AVERAGE".equals(metricKey) || "mem.usage.AVERAGE".equals(metricKey)) {
                    totalSampleValues = totalSampleValues / 100;
                } else if (metricKey.startsWith("mem.")) {
                    totalSampleValues = totalSampleValues / 1024;
                }
                updateAppropriatePerformanceCounterValue(csv, pci, totalSampleValues);
            }
        }

        ThreadLocalLogger.log(new StringBuilder().append("Parsed Performance Metrics : ")
                .append(System.currentTimeMillis() - fetchStartTime).append(" ms"));

    }

    /**
     * Update the performance metric in StringBuffer
     *
     * @param csv               the metric series of a counter
     * @param pci               the counter information of the series
     * @param totalSampleValues the averaged value of the samples
     */
    private void updateAppropriatePerformanceCounterValue(PerfMetricSeriesCSV csv, PerfCounterInfo pci, long totalSampleValues) {
        try {
            // An empty instance name marks the host-wide value. Any other instance is a core, NIC
            // or disk and goes to the child maps.
            boolean isESXPerformanceMetric = csv.getId().getInstance().equalsIgnoreCase("");

            if (isESXPerformanceMetric) {
                switch (pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType()) {
                    case "mem.overhead.AVERAGE":
                        hostDetails.append(MEMORY_OVER_HEAD).append(totalSampleValues).append('\n');
                        break;
                    case "mem.shared.AVERAGE":
                        hostDetails.append(MEMORY_SHARED).append(totalSampleValues).append('\n');
                        break;
                    case "mem.granted.AVERAGE":
                        hostDetails.append(MEMORY_GRANTED).append(totalSampleValues).append('\n');
                        break;
                    case "mem.swapused.AVERAGE":
                        hostDetails.append(MEMORY_SWAPPED).append(totalSampleValues).append('\n');
                        break;
                    case "mem.heap.AVERAGE":
                        hostDetails.append(MEMORY_HEAP).append(totalSampleValues).append('\n');
                        break;
                    case "mem.sysUsage.AVERAGE":
                        hostDetails.append(MEMORY_VM_KERNEL).append(totalSampleValues).append('\n');
                        break;
                    case "mem.usage.AVERAGE":
                        hostDetails.append(MEMORY_UTILIZATION).append(totalSampleValues).append('\n');
                        break;
                    case "mem.consumed.AVERAGE":
                        hostDetails.append(MEMORY_CONSUMED).append(totalSampleValues).append('\n');
                        break;
                    case "mem.active.AVERAGE":
                        hostDetails.append(MEMORY_ACTIVE).append(totalSampleValues).append('\n');
                        break;
                    case "mem.reservedCapacity.AVERAGE":
                        hostDetails.append(MEMORY_RESERVED).append(totalSampleValues).append('\n');
                        break;
                    case "disk.usage.AVERAGE":
                        hostDetails.append(DISK_USAGE).append(totalSampleValues).append('\n');
                        break;
                    case "net.usage.AVERAGE":
                        hostDetails.append(NETWORK_USAGE).append(totalSampleValues).append('\n');
                        break;
                    case "cpu.usagemhz.AVERAGE":
                        hostDetails.append(CPU_UTILIZATION_MHZ).append(totalSampleValues).append('\n');
                        // The percentage uses the total MHz of all cores. For example, 6000 MHz
                        // used on 8 cores of 2500 MHz is 6000/20000*100 = 30.0. This relies on
                        // fetchBasicESXIMonitorMetaInformation having set cpuCapacity and
                        // coreCount earlier in the run.
                        double cpuUtilPercentage = (double) totalSampleValues / (cpuCapacity * coreCount) * 100;
                        hostDetails.append(CPU_UTILIZATION).append(MathUtil.roundToTwoDecimalPlaces(cpuUtilPercentage)).append('\n');
                        break;
                    case "cpu.used.SUMMATION":
                        hostDetails.append(CPU_RUN_TIME).append(totalSampleValues).append('\n');
                        break;
                    case "cpu.demand.AVERAGE":
                        hostDetails.append(CPU_DEMAND_MHZ).append(totalSampleValues).append('\n');
                        break;
                    case "mem.vmmemctl.AVERAGE":
                        hostDetails.append(MEMORY_BALLOON).append(totalSampleValues).append('\n');
                        break;
                }
            } else {
                // The counter group (cpu, net or disk) picks the child map, and the full
                // group.name.ROLLUP key picks the field to set.
                updateChildResources(pci.getGroupInfo().getKey(), totalSampleValues, csv.getId().getInstance(),
                        pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType());
            }
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception while updating performance metrics : ")
                    .append(Util.getStackTrace(e)));
        }
    }

    /**
     * Updates the child details as per the key.
     *
     * @param childType         can be a cpu, network, disk
     * @param totalSampleValues is the value of the samples initially collected
     * @param resourceName      can be the Name of network adaptor or name of core number or disk name
     * @param metricName        can be a underlying metric name of the metric group
     */
    private void updateChildResources(String childType, long totalSampleValues, String resourceName, String metricName) {
        // Counter groups other than cpu, net and disk are ignored for per-instance values.
        switch (childType) {
            case "cpu":
                updateCPUMetrics(resourceName, totalSampleValues, metricName);
                break;
            case "net":
                updateNetworkMetrics(resourceName, totalSampleValues, metricName);
                break;
            case "disk":
                updateDiskMetrics(resourceName, totalSampleValues, metricName);
                break;
        }
    }

    /**
     * Get the object for entire Performance metrics and append it to the String Buffer
     */
    private void formatPerformanceObjectsToStringBuffer() {
        // Each table goes to its own buffer. The CPU core table goes into hostDetails, and the NIC
        // and disk tables go into nics and diskUtilization, which are joined in that order in
        // updateReturnString.
        updateCPUMetrics();
        updatenicMetrics();
        updateDiskMetrics();
    }

    /**
     * Updates the performance metrics.
     */
    private void updateDiskMetrics() {
        // No table is written when no disk data arrived, so updateReturnString gets an empty
        // string rather than an empty table.
        if (!esxPerformanceDetails.diskDetails.isEmpty()) {
            diskUtilization.append("<--table Disk I/O Utilization starts-->\n");

            diskUtilization.append("LUN" + CREDENTIAL_SEPERATOR + "Disk Read Rate" + CREDENTIAL_SEPERATOR + "Disk Write Rate" + CREDENTIAL_SEPERATOR + "Disk Reads" + CREDENTIAL_SEPERATOR + "Disk Writes" + CREDENTIAL_SEPERATOR + "Disk Read Latency" + CREDENTIAL_SEPERATOR + "Disk Write Latency" + CREDENTIAL_SEPERATOR + "Disk Commands Aborted" + CREDENTIAL_SEPERATOR + "Disk Bus Resets" + "\n");

            /* Disk Metrics starts */
            for (Map.Entry<String, DiskMetrics> diskDetails : esxPerformanceDetails.diskDetails.entrySet()) {
                DiskMetrics diskValues = diskDetails.getValue();
                diskUtilization.append(
                        diskValues.getDiskName() + CREDENTIAL_SEPERATOR + diskValues.getReadRate() + CREDENTIAL_SEPERATOR + diskValues
                                .getWriteRate() + CREDENTIAL_SEPERATOR + diskValues.getReadCount() + CREDENTIAL_SEPERATOR + diskValues
                                .getWriteCount() + CREDENTIAL_SEPERATOR + diskValues.getReadLatency() + CREDENTIAL_SEPERATOR + diskValues
                                .getWriteLatency() + CREDENTIAL_SEPERATOR + diskValues.getCommandsAborted() + CREDENTIAL_SEPERATOR + diskValues
                                .getBusResets() + "\n");
            }
            diskUtilization.append("<--table Disk I/O Utilization ends-->\n");
        }
    }

    /**
     * Updates the performance metrics.
     */
    private void updatenicMetrics() {
        // The NIC map is seeded by updatePhysicalNICInformation. A NIC therefore appears in this
        // table even without rate counters, with its rates at whatever NetworkMetrics holds by
        // default.
        if (!esxPerformanceDetails.networkDetails.isEmpty()) {
            nics.append("<--table Network Utilization starts-->\n");

            nics.append("Name" + CREDENTIAL_SEPERATOR + "Data Receive Rate" + CREDENTIAL_SEPERATOR + "Data Transmit Rate" + CREDENTIAL_SEPERATOR + "Packets Received" + CREDENTIAL_SEPERATOR + "Packets Transmitted" + CREDENTIAL_SEPERATOR + "Duplex Config" + CREDENTIAL_SEPERATOR + "Link Speed" + CREDENTIAL_SEPERATOR + "connectionstate" + "\n");

            /* Physical NIC Metrics starts */
            for (Map.Entry<String, NetworkMetrics> networkDetails : esxPerformanceDetails.networkDetails.entrySet()) {
                nics.append(
                        networkDetails.getValue().networkName + CREDENTIAL_SEPERATOR + networkDetails.getValue().getDataReceivedRate() + CREDENTIAL_SEPERATOR + networkDetails
                                .getValue().getDataTransmittedRate() + CREDENTIAL_SEPERATOR + networkDetails.getValue().getPacketsReceivedRate() + CREDENTIAL_SEPERATOR + networkDetails
                                .getValue().getPacketstransmittedRate() + CREDENTIAL_SEPERATOR + networkDetails.getValue().getDupluxConfig() + CREDENTIAL_SEPERATOR + networkDetails
                                .getValue().getLinkSpeed() + CREDENTIAL_SEPERATOR + networkDetails.getValue().getConnectionState() + "\n");
            }
            nics.append("<--table Network Utilization ends-->\n");
        }
    }

    /**
     * Updating the disk level information.
     *
     * @param resourceName      - the name of the disk
     * @param totalSampleValues - the total of all the samples that are provided
     * @param metricName        - the perfomance metric whose values are to be updated
     */
    private void updateDiskMetrics(String resourceName, long totalSampleValues, String metricName) {
        // Disks are looked up or created, then stored again, so each metric for the same disk
        // fills a field of a single entry.
        DiskMetrics diskMetrics = esxPerformanceDetails.diskDetails.get(resourceName);
        if (diskMetrics == null) {
            diskMetrics = new DiskMetrics(resourceName);
        }
        updateDiskMetricsObject(diskMetrics, metricName, totalSampleValues);
        esxPerformanceDetails.diskDetails.put(resourceName, diskMetrics);
    }

    /**
     * Updating the Network level information.
     *
     * @param NetworkName       - the name of the Nic port
     * @param totalSampleValues - the total of all the samples that are provided
     * @param metricName        - the perfomance metric whose values are to be updated
     */
    private void updateNetworkMetrics(String NetworkName, long totalSampleValues, String metricName) {
        // The name is the counter instance. When it matches a physical NIC's device name, the
        // entry created from the NIC's link info is updated.
        NetworkMetrics networkMetrics = esxPerformanceDetails.networkDetails.get(NetworkName);
        if (networkMetrics == null) {
            networkMetrics = new NetworkMetrics(NetworkName);
        }
        updateNetworkMetricsObject(networkMetrics, metricName, totalSampleValues);
        esxPerformanceDetails.networkDetails.put(NetworkName, networkMetrics);
    }

    /**
     * Updates the performance metrics.
     */
    private void updateCPUMetrics() {

        // The core table is appended to hostDetails, after the host-level key=value lines.
        if (esxPerformanceDetails != null && esxPerformanceDetails.cpucoreDetails.size() > 0) {
            hostDetails.append("<--table CPU Utilization of Cores starts-->\n");

            hostDetails.append("Core Name" + CREDENTIAL_SEPERATOR + "CPU Utilization" + CREDENTIAL_SEPERATOR + "CPU Idle Time" + "\n");
            /* CPU Metrics starts */
            for (Map.Entry<String, CPUMetrics> cpuDetails : esxPerformanceDetails.cpucoreDetails.entrySet()) {
                hostDetails.append(
                        cpuDetails.getValue().getCoreName() + CREDENTIAL_SEPERATOR + cpuDetails.getValue().getCpuUtilization() + CREDENTIAL_SEPERATOR + cpuDetails.getValue()
                                .getCpuIdleTime() + "\n");
            }
            hostDetails.append("<--table CPU Utilization of Cores ends-->\n");
        }
    }

    /**
     * Updating the CPU level information.
     *
     * @param coreName          - the name of the core of the CPU for which the metric values are to be updated (0,1,2,3). The core name is prefixed with "CPU" and the coreName should be just the number. for eg:
     *                          cpu0, cpu1 should be 0 and 1
     * @param totalSampleValues - the total of all the samples that are provided
     * @param metricName        - the perfomance metric whose values are to be updated
     */
    private void updateCPUMetrics(String coreName, long totalSampleValues, String metricName) {
        // Entries are keyed by the raw instance, for example "3", but display as "CPU3".
        CPUMetrics cpuMetrics = esxPerformanceDetails.cpucoreDetails.get(coreName);
        if (cpuMetrics == null) {
            cpuMetrics = new CPUMetrics("CPU" + coreName);
        }
        updateCPUMetricsObject(cpuMetrics, metricName, totalSampleValues);
        esxPerformanceDetails.cpucoreDetails.put(coreName, cpuMetrics);
    }

    private void updateCPUMetricsObject(CPUMetrics cpuMetrics, String metricName, long totalSampleValues) {
        // Only cpu.usage.AVERAGE sets utilization. Any other per-core cpu counter is stored as
        // idle time.
        if (metricName.equals("cpu.usage.AVERAGE")) {
            cpuMetrics.setCpuUtilization(totalSampleValues);
        } else {
            cpuMetrics.setCpuIdleTime(totalSampleValues);
        }
    }

    /**
     * Update the NetworkMetrics object with the value based on the metric name
     *
     * @param networkMetrics    - the object for which the metric values are to be updated
     * @param metricName        - the name of the metric whose value is to be updated in the object
     * @param totalSampleValues - the combined values of all the samples collected
     */
    private void updateNetworkMetricsObject(NetworkMetrics networkMetrics, String metricName, long totalSampleValues) {
        // Counters not listed here leave the entry unchanged.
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

    /**
     * Update the DiskMetrics object with the value based on the metric name
     *
     * @param diskMetrics       - the object for which the metric values are to be updated
     * @param metricName        - the name of the metric whose value is to be updated in the object
     * @param totalSampleValues - the combined values of all or the samples collected
     */
    private void updateDiskMetricsObject(DiskMetrics diskMetrics, String metricName, long totalSampleValues) {
        // Counters not listed here leave the disk entry unchanged.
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
            case "disk.totalReadLatency.AVERAGE":
                diskMetrics.setReadLatency(totalSampleValues);
                break;
            case "disk.totalWriteLatency.AVERAGE":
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
     * Update the ESX result to the esxReturnString.
     */
    private void updateReturnString() {
        // Each table buffer is checked on its own, so a broken one is dropped while the others and
        // esxData are still sent.
        ThreadLocalLogger.log(new StringBuilder().append("Initiating return string"));
        String hostDetailsStr = hostDetails.toString();
        String datastoreStr = datastore.toString();
        String nicsStr = nics.toString();
        String diskUtilizationStr = diskUtilization.toString();

        //todo:: If there is any invalid content found then delete only that part and update the rest content to the dashboard.

        esxReturnString = (isValidTableData(hostDetailsStr) ? hostDetailsStr : "")
                + (isValidTableData(datastoreStr) ? datastoreStr : "")
                + (isValidTableData(nicsStr) ? nicsStr : "")
                + (isValidTableData(diskUtilizationStr) ? diskUtilizationStr : "")
                + esxData.toString();

    }

    /**
     * To ensure the contents which will be displayed on the dashboard are valid.
     *
     * @param str the content to check
     * @return true if the contents are valid
     */
    public static boolean isValidTableData(String str) {
        // Only presence is checked. Text without any start marker passes, and text with a start
        // marker needs at least one end marker somewhere. For example, two start markers and one
        // end marker still pass. A null argument throws and returns false.
        try {
            final String STARTS = "starts-->";
            final String ENDS = "ends-->";
            if (str.indexOf(STARTS) == -1) {
                return true;
            }
            if (str.indexOf(ENDS) == -1) {
                ThreadLocalLogger.log("Invalid TableData found. Data=" + str);
                return false;
            }
        } catch (Exception e) {
            ThreadLocalLogger.log("Issue isValidTableData", e);
            return false;
        }
        return true;
    }

    /**
     * Create Credential from the monitor configuration
     *
     * @param config the form details
     * @return VMWareCredential the credentials for the connection
     */
    private VMWareCredential createCredentialObject(Hashtable config) {
        // Besides returning the credential, this sets the hostName, vcenterHostName,
        // isVcenterBasedPolling and vmautoDiscovery fields that later steps read.
        hostName = (String) config.get("HostName");
        String wmsVMAutoDiscovery = null;
        if (config.containsKey("vcenterHostName")) {
            vcenterHostName = (String) config.get("vcenterHostName");
            isVcenterBasedPolling = true;
        }
        if (config.containsKey("VMDiscovery")) {
            wmsVMAutoDiscovery = (String) config.get("VMDiscovery");
        }
        //TODO: Need to check if the auto Discovery or VM is required or not?
        if (wmsVMAutoDiscovery != null && wmsVMAutoDiscovery.equals("true")) {
            vmautoDiscovery = true;
        }

        String port = (String) config.get("Port");
        String userName = (String) config.get("UserName");
        String password = (String) config.get("Password");
        Object monitorKey = config.get("mid");
        Object pollinterval = config.get("pollinterval");
        String mtype = (String) config.get("mt");

        // When no plain password is configured, a base64-encoded value is decoded instead.
        if (password == null || password.equals("")) {
            Object base64encodedPasswordObject = config.get("passwordBase64Encoded");
            if (base64encodedPasswordObject != null) {
                password = new String(Base64.decodeBase64(base64encodedPasswordObject.toString()));
                ThreadLocalLogger.log(new StringBuilder().append("Decoding password : "));
            }
        }
        // The password must be resolved by this point, because its length is logged. A null
        // password throws here and the run ends in the generic catch of collectVMwareESXData.
        ThreadLocalLogger.log(new StringBuilder().append("hostname=").append(this.hostName).append(" port=").append(port)
                .append(" username=").append(userName).append(" pollinterval=").append(pollinterval)
                .append(", vcenterHost=").append(vcenterHostName).append(", password length=").append(password.length()));

        // With a vCenter configured, the connection goes to the vCenter and is flagged as a
        // vCenter credential. Otherwise it goes directly to the host. Port must parse as an
        // integer.
        if (vcenterHostName != null) {
            return VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName, password, true);
        } else {
            return VMWareCredential.getCredential(hostName, Integer.parseInt(port), userName, password, false);
        }
    }

    /**
     * Add the childResource Attribute count
     */
    private void addChildResourceAttributesCount(Properties argProp) {
        try {
            JSONObject childResourcesCount = new JSONObject();

            // The format string has nine "|" characters, so splitting it gives 10, matching the
            // ten columns of each VM row.
            childResourcesCount.put(VIRTUALMACHINE_XML_NAME, VIRTUALMACHINE_DISCOVERY_FORMAT.split("\\|").length);

            argProp.setProperty("childResourceCount", childResourcesCount.toString());
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Issue while adding childResource Attribute count : ")
                    .append(Util.getStackTrace(e)));
        }
    }

    /**
     * Checks if the time since the last update reaches the unmonitored VM update frequency and then
     * fetch the VM details again.
     */
    private void checkAndUpdateVMDetails() {
        // The first run for a monitor only records the time. Later runs, once the frequency has
        // elapsed, write the filtered VM list as JSON in current_vm_list along with vmUpdatedTime.
        // This uses the same map that shouldVMMetricsBeFetched reads when searchESXObject chooses
        // its properties, so the vm property is requested in exactly the run where this fires.
        try {
            long currentTime = System.currentTimeMillis();
            String monitorKey = (String) this.config.get("mid");
            Long lastUpdatedTime = HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.get(monitorKey);
            if (lastUpdatedTime == null) {
                HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.put(monitorKey, currentTime);
            } else if ((currentTime - lastUpdatedTime) >= UNMONITORED_VM_UPDATE_FREQUENCY_MILLIS) {
                lastUpdatedTime = currentTime;
                HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.put(monitorKey, currentTime);
                esxData.append("current_vm_list=" + updateVirtualMachineInformation(true) + "\n");
                esxData.append("vmUpdatedTime=" + lastUpdatedTime + "\n");
            }
        } catch (Exception e) {
            EUMLog.log(module, "Exception: VMWareESXDataCollector Failed to fetch VM Details");
            e.printStackTrace();
        }
    }

    /**
     * Fetch each Virtual Machine child resources in JSon format for the ESX.
     *
     * @param vmList the virtual machines to add
     * @param vmData the JSON to which the virtual machines are added
     */
    private void updateVMInfoInJSON(List<ObjectContent> vmList, JSONObject vmData) {
        // Entries are keyed by VM name, so VMs with the same name overwrite one another. At most
        // 500 entries are added per call.
        int i = 0;
        for (final ObjectContent currentVM : vmList) {
            if (i >= 500) {
                break;
            }
            JSONObject vm = new JSONObject();

            vm.put("name", ObjectUtils.getPropertyObject(currentVM, "name"));
            vm.put("uuid", ObjectUtils.getPropertyObject(currentVM, "summary.config.uuid"));

            GuestInfo vmGuestInfo = (GuestInfo) ObjectUtils.getPropertyObject(currentVM, "guest");
            if (vmGuestInfo != null && vmGuestInfo.getIpAddress() != null) {
                vm.put("ipaddress", vmGuestInfo.getIpAddress());
            } else {
                vm.put("ipaddress", "none");
            }
            if (vmGuestInfo != null && vmGuestInfo.getHostName() != null) {
                vm.put("hostname", vmGuestInfo.getHostName());
            } else {
                vm.put("hostname", "none");
            }

            vmData.put(ObjectUtils.getPropertyObject(currentVM, "name").toString(), vm);
            i++;
        }
    }

    /**
     * Fetch the ShouldVMMetricsBeFetched
     *
     * @return true if it should be Fetched or false.
     */
    private boolean shouldVMMetricsBeFetched() {
        // Without auto discovery, VMs are fetched only after a time has been recorded and the
        // frequency has elapsed since then. The first run for a monitor therefore never fetches
        // them.
        if (vmautoDiscovery) {
            // VM Discovery is enabled so no need to check the time
            return true;
        }
        long currentTime = System.currentTimeMillis();
        String monitorKey = (String) config.get("mid");
        // A missing mid is treated as no recorded time instead of being used as a map key.
        Long lastUpdatedTime = monitorKey == null ? null : HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.get(monitorKey);
        if (lastUpdatedTime != null && ((currentTime - lastUpdatedTime) >= UNMONITORED_VM_UPDATE_FREQUENCY_MILLIS)) {
            return true;
        }
        return false;
    }

    /**
     * Reset unmonitored VM's last updated time to initial value.
     */
    private void resetUnmonitoredVMsLastUpdatedTime() {
        // Storing the current time minus one full frequency makes the next due check pass at once.
        // For example, now T is stored as T-86,400,000 for a 24-hour frequency.
        String monitorKey = (String) config.get("mid");
        long currentTime = System.currentTimeMillis();
        HOST_MONITORKEY_VS_LAST_UPDATED_TIME_MAP.put(monitorKey, (currentTime - UNMONITORED_VM_UPDATE_FREQUENCY_MILLIS));
    }

    /**
     * Applies Advanced Setting Filtering to filter out the virtual machines that needs to be displayed in GUI!
     *
     * @param vm          the virtual machine to check
     * @param vmsToRemove the list to which filtered out virtual machines are added
     */
    private void applyAdvancedSettingsFiltering(final ObjectContent vm, final List<ObjectContent> vmsToRemove) {
        try {
            // The property loop stops at the first property that excludes the VM, so a VM is added
            // to vmsToRemove at most once here.
            if (!addVMtemplates || !addPoweredOffVMs) {
                List<DynamicProperty> vmProps = vm.getPropSet();
                for (DynamicProperty vmProp : vmProps) {
                    if (!addVMtemplates && "config.template".equals(vmProp.getName())) {
                        if (vmProp.getVal() != null && Boolean.parseBoolean(vmProp.getVal().toString())) {
                            vmsToRemove.add(vm);
                            break;
                        }
                    } else if (!addPoweredOffVMs && "summary.runtime.powerState".equals(vmProp.getName())) {
                        // This compares against the text of the power state enum, so only
                        // POWERED_OFF removes the VM.
                        if (vmProp.getVal() != null && "POWERED_OFF".equals(vmProp.getVal().toString())) {
                            vmsToRemove.add(vm);
                            break;
                        }
                    }
                }
            }
            // Tag filtering keeps a VM only when at least one of its tags is in retainTags. A
            // failed tag lookup leaves keep false, so the VM is removed.
            if (!retainTags.isEmpty() && VMWareConfigUtil.isTagsEnabled()) {
                boolean keep = false;
                try {
                    ManagedObjectReference mor = vm.getObj();
                    // Tags are looked up by an entity key made of the reference type and value,
                    // for example VirtualMachine:<value>.
                    String entityKey = mor.getType() + ":" + mor.getValue();
                    VMCredential vmc = new VMCredential(hostName, String.valueOf(credential.getPort()), credential.getUsername(),
                            credential.getPassword(), vcenterHostName);
                    Set<String> tags = TagsUtil.getTagDetails(entityKey, vcenterHostName, vmc);
                    if (tags != null) {
                        for (String t : tags) {
                            if (retainTags.contains(t)) {
                                keep = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    ThreadLocalLogger.log(new StringBuilder().append("Exception while fetching tags in ESX Host DC: ")
                            .append(Util.getStackTrace(e)));
                }
                if (!keep) {
                    vmsToRemove.add(vm);
                }
            }
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception during VM advanced settings filtering: ")
                    .append(Util.getStackTrace(e)));
        }
    }

    /**
     * Fetches Advanced Settings from the ESX config hashtable!
     *
     * @param config DC configuration for the ESX.
     */
    private void fetchAdvancedSettings(final Hashtable config) {

        try {
            // Accepts either raw JSON or URL-encoded JSON. Anything that is empty, the text
            // "null", or still not starting with "{" after decoding leaves the defaults unchanged.
            Object advSettingsObj = config.get("advancedSettings");
            if (advSettingsObj == null) {
                return;
            }
            String rawString = advSettingsObj.toString().trim();
            if (rawString.isEmpty() || "null".equalsIgnoreCase(rawString)) {
                return;
            }
            if (!rawString.startsWith("{")) {
                rawString = URLDecoder.decode(rawString, "UTF-8").trim();
            }
            if (rawString.isEmpty() || !rawString.startsWith("{")) {
                return;
            }
            JSONObject advancedSettings = new JSONObject(rawString);
            // mute_termination_alert_allowed controls whether templates are kept and
            // deleted_as_down controls whether powered-off VMs are kept. A missing key keeps the
            // current value.
            addVMtemplates = advancedSettings.optBoolean("mute_termination_alert_allowed", addVMtemplates);
            addPoweredOffVMs = advancedSettings.optBoolean("deleted_as_down", addPoweredOffVMs);
            if (advancedSettings.has("tags")) {
                // Tags are trimmed and blank entries skipped. If nothing remains, the empty set is
                // stored, which turns tag filtering off. A tags value that is not an array leaves
                // retainTags unchanged.
                JSONArray arr = advancedSettings.optJSONArray("tags");
                if (arr != null) {
                    Set<String> tmp = new HashSet<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String tag = arr.optString(i, null);
                        if (tag != null && !tag.trim().isEmpty()) {
                            tmp.add(tag.trim());
                        }
                    }
                    retainTags = tmp.isEmpty() ? Collections.<String> emptySet() : tmp;
                }
            }
        } catch (Exception e) {
            ThreadLocalLogger.log(new StringBuilder().append("Exception during fetching advanced settings: ")
                    .append(Util.getStackTrace(e)));
        }
    }

}
