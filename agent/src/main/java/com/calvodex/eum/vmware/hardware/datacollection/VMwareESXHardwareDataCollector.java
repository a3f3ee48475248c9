/*
 * Collects hardware data for one ESX host through the VMware SDK and returns it as a map of
 * properties converted from text to XML. The public entry point parses the config, picks a
 * credential, takes a pooled connection, and fetches the host's property content, either through a
 * stored managed object reference or by searching the host by IP. It then fills an
 * ESXHardwareMetrics instance, which a formatter renders as text for TextToXMLParser to convert.
 * The caller's config Hashtable is shared state: it carries the "mor" entry and, in enterprise
 * mode, cached host content with its timestamp, so later runs on the same table can skip SDK
 * calls. Connection-level failures mark the run as ignored, and other failures set availability 0
 * with an error code.
 */
package com.calvodex.eum.vmware.hardware.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.exception.InvalidManagedObjectReference;
import com.calvodex.eum.vmware.exceptions.ResourceNotFoundException;
import com.calvodex.eum.vmware.util.VMwareSDKDataCollectionConstants;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;
import com.calvodex.eum.vservers.datacollection.VMwareDCTypeConfig;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostNumericSensorInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Instance fields hold the state of one collection run and pass it from step to step: the
 * connection step fills esxhardware, the metric step reads it, and the entry point reads
 * esxHardwareMetrics and ignoreDC at the end.
 */
public class VMwareESXHardwareDataCollector implements DiscoveryInterface {

    /**
     * Set only by discover and passed to the formatter, which chooses between discovery output and
     * collection output.
     */
    private boolean isDiscovery;
    /**
     * Property content fetched for the host and left null when no content was obtained. When it is
     * null, the metric step is skipped and only the availability and error code set during
     * connection reach the output.
     */
    private ObjectContent esxhardware = null;
    /**
     * Accumulates every value the formatter reads. Sensors and bus adapters are appended to it,
     * and nothing in this class clears them.
     */
    ESXHardwareMetrics esxHardwareMetrics = new ESXHardwareMetrics();
    private VMwareConnectionInfo connectionInformation;
    VMWareCredential credential;
    private String module = "URL";
    /**
     * Set when the connection is reported as ignorable or a SOAP or illegal-state failure occurs.
     * The entry point then adds IDC=1 to the result map.
     */
    private boolean ignoreDC = false;
    /**
     * Replaced by the caller's own table at the start of a run, so the "mor" and cache entries
     * written here persist in that table for later runs.
     */
    private Hashtable<String, Object> config = new Hashtable<>();
    /**
     * Reference to the host taken from the config. It is cleared and removed from the config once
     * the SDK reports it stale or the host is not found.
     */
    private ManagedObjectReference managedObject = null;
    /**
     * Uptime mode requests a smaller property list and stops metric extraction right after the
     * runtime property.
     */
    private boolean isUptime = false;
    /**
     * Resolved once when the class loads, so a change to the monitoring type only takes effect for
     * classes loaded afterwards.
     */
    private static final VMwareDCType DCTYPE = VMWareConfigUtil.getVmwareMonitoringDCType();
    
    /**
     * Caches for Enterprise mode (reuse across DC runs on the same dc config Hashtable).
     */
    private static final String HW_CACHE_KEY = "esxHardwareMetricsFetched";
    /**
     * Stored as a Long holding epoch milliseconds, and compared against the current time to decide
     * whether the cached content is still fresh.
     */
    private static final String HW_CACHE_TIME_KEY = "lastHardwareMetricsUpdatedTime";

    /**
     * Runs the whole collection and always returns a map. Any exception that escapes becomes
     * STATUS=FAILED with the message and the exception object. The IDC flag is checked after the
     * try/catch, so it is added on both the success and the failure paths.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        HashMap map = new HashMap();
        try {
            ESXHardwareDCConfiguration hardwareConfiguration = new ESXHardwareDCConfiguration(config);
            // isUptime must be read before the inner collection call, because createConnection
            // uses it to choose the property list.
            isUptime = hardwareConfiguration.isUptime();
            ThreadLocalLogger.log("uptime: " + isUptime);
            // Assigned before createConnection so that its cache and "mor" reads and writes go to
            // the caller's table.
            this.config = config;
            managedObject = VMwareUtil.fetchMorFromConfig(config);
            startDatacollection(hardwareConfiguration);
            ESXHardwareMetricFormatter hardwareMetricFormatter = new ESXHardwareMetricFormatter(esxHardwareMetrics, config);
            String hardwareMetricsInStringFormate = hardwareMetricFormatter.format(isDiscovery);
            Properties p = new Properties();
            // Every config entry is copied, including non-string objects such as the stored
            // reference and cached content. The three conversion keys are set afterwards and
            // override any config values with the same names.
            p.putAll(config);

            DataFormatConvertor dfc = new TextToXMLParser();
            p.setProperty("SourceFormat", "text");
            p.setProperty("TargetFormat", "xml");
            p.setProperty("SourceData", hardwareMetricsInStringFormate);
            // The converter's output properties become the result entries, alongside any IDC flag
            // added below.
            Properties resultProp = dfc.convertData(p);
            map.putAll(resultProp);

        } catch (Exception e) {
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);

            ThreadLocalLogger.log("Data collection exception", e);
        }
        if (ignoreDC) {
            ThreadLocalLogger.log("Dc Ignored");
            map.put("IDC", "1");
        }
        ThreadLocalLogger.log("availability : " + esxHardwareMetrics.getAvailability());
        return map;
    }

    /**
     * Fetching metrics depends on createConnection having produced host content. A failed or
     * ignored connection leaves esxhardware null and skips extraction. Extraction reads properties
     * out of the content already retrieved.
     */
    private void startDatacollection(ESXHardwareDCConfiguration hardwareConfiguration) {
        createConnection(hardwareConfiguration);
        if (esxhardware != null) {
            try {
                fetchHardwarerMetrics(hardwareConfiguration);
            } catch (IllegalStateException | ServerSOAPFaultException e) {
                VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);

                ThreadLocalLogger.log("IllegalStateException | ServerSOAPFaultException : " + Util.getStackTrace(e));
                ignoreDC = true;
            }
        }
    }

    /**
     * Obtains host content and releases the pooled connection in the finally block on every exit,
     * including early returns and cache hits. Not-found and generic errors are turned into
     * availability 0 with an error code, while SOAP and illegal-state faults invalidate the pooled
     * connection and mark the run as ignored.
     */
    private void createConnection(ESXHardwareDCConfiguration hardwareConfiguration) {
        try {
            // A non-empty vCenter IP produces a vCenter credential (flag true); otherwise the
            // host's own IP is used. A non-numeric port makes parseInt throw, which lands in the
            // generic catch with VMWARE_EXCEPTION_OCCURED.
            if (hardwareConfiguration.getVcenterIp() != null && !hardwareConfiguration.getVcenterIp().isEmpty()) {
                credential = VMWareCredential.getCredential(hardwareConfiguration.getVcenterIp(), Integer.parseInt(hardwareConfiguration.getHostPort()), hardwareConfiguration.getUserName(), hardwareConfiguration.getPassword(), true);
            } else {
                credential = VMWareCredential.getCredential(hardwareConfiguration.getHostIp(), Integer.parseInt(hardwareConfiguration.getHostPort()), hardwareConfiguration.getUserName(), hardwareConfiguration.getPassword(), false);
            }
            long startTime = System.currentTimeMillis();
            connectionInformation = VMwareConnectionHolder.getInstance().getConnection(credential);
            ThreadLocalLogger.log("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : " + (System.currentTimeMillis() - startTime) + " ms");
            // A failed connection is either ignored or reported as unavailable with the pool's
            // error code. The return still passes through the finally block.
            if (connectionInformation.isConnectionFailed()) {
                if (connectionInformation.isIgnoreDC()) {
                    ignoreDC = true;
                    ThreadLocalLogger.log("Data collection ignored : ignoreDC");
                } else {
                    esxHardwareMetrics.setAvailability(0);
                    esxHardwareMetrics.setErrorCode(connectionInformation.getErrorCode());

                    ThreadLocalLogger.log("error code : " + connectionInformation.getErrorCode());
                    ThreadLocalLogger.log("availability : " + 0);
                }
                return;
            }
            String[] metricsStrings = isUptime ? VMwareSDKDataCollectionConstants.ESXHardware.HARDWARE_UPTIME_METRICS : VMwareSDKDataCollectionConstants.ESXHardware.HARDWARE_METRICS;

            /* Enterprise caching (HostHardware subset)
             * - Reuse last fetched hardware ObjectContent using TTL
             * - If MOR cached, refresh the properties on the cached MOR
             */
            
            boolean staleMORDetected = false;
            // Enterprise mode adds a time-to-live cache of the host content, stored in the config
            // table, in front of the same lookup logic used by the plain path below.
            if (DCTYPE == VMwareDCType.ENTERPRISE) {
                VMwareDCTypeConfig cfg = VMwareDCType.ENTERPRISE.getVMwareDCTypeConfig();
                // A missing type config yields an interval of 0, which makes shouldUpdate always
                // true. The cache is then refreshed and stored on every run but never read.
                long intervalMinutes = (cfg != null) ? cfg.getDCUpdateIntervel() : 0L;
                long updateIntervalMillis = TimeUnit.MINUTES.toMillis(intervalMinutes);

                ObjectContent cached = (ObjectContent) config.get(HW_CACHE_KEY);
                Long lastUpdatedTime = (Long) config.get(HW_CACHE_TIME_KEY);
                long nowTs = System.currentTimeMillis();

                // With a 5-minute interval the TTL is 300000 ms. If content was cached at 1000000
                // and now is 1250000, the difference of 250000 is not greater than 300000, so the
                // cache is hit. At 1300001 it is a miss. A difference of exactly 300000 still
                // counts as a hit.
                boolean shouldUpdate = (cached == null || intervalMinutes <= 0 || lastUpdatedTime == null
                        || (nowTs - lastUpdatedTime) > updateIntervalMillis);

                if (!shouldUpdate) {
                    ThreadLocalLogger.log("[CACHE][ESXHardware] HIT lastCached=" + lastUpdatedTime + " now=" + nowTs + " ttlMs=" + updateIntervalMillis);
                    // On a cache hit no SDK call is made, and the metrics are built from content
                    // up to one interval old.
                    esxhardware = cached;
                    return;
                }

                ThreadLocalLogger.log("[CACHE][ESXHardware] MISS lastCached=" + lastUpdatedTime + " now=" + nowTs + " ttlMs=" + updateIntervalMillis);

                if (managedObject != null) {
                    try {
                        ThreadLocalLogger.log("MOR retrieved from cache");
                        startTime = System.currentTimeMillis();
                        // Only the first returned content is used. An empty list throws here and
                        // is handled by the generic catch below, which leaves esxhardware unset so
                        // the name search runs.
                        esxhardware = connectionInformation.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
                        ThreadLocalLogger.log("Time to fetch properties using MOR cache : " + (System.currentTimeMillis() - startTime) + " ms");
                    } catch (InvalidManagedObjectReference e) {
                        // Marking the reference stale lets a failed name search below be reported
                        // as a deleted host rather than a plain not-found.
                        ThreadLocalLogger.log("Stale MOR for ESX hardware; will re-search by name: " + Util.getStackTrace(e));
                        staleMORDetected = true;
                        managedObject = null;
                        config.remove("mor");
                    } catch (Exception e) {
                        ThreadLocalLogger.log("Exception while fetching properties with cached mor : " + Util.getStackTrace(e));
                    }
                }

                // The search runs when there is no reference or the reference lookup gave no
                // content. The third argument is true only for direct host credentials.
                if (managedObject == null || esxhardware == null) {
                    ThreadLocalLogger.log("creating MOR");
                    startTime = System.currentTimeMillis();
                    try {
                        esxhardware = connectionInformation.getConnection().findObject("HostSystem", hardwareConfiguration.getHostIp(), !credential.isVCenterCredential(), metricsStrings);
                    } catch (ResourceNotFoundException e) {
                        config.remove("mor");
                        managedObject = null;
                        // A stale reference followed by a failed search is reported as
                        // VMWARE_NOTEXISTS. Otherwise the exception is rethrown and the outer
                        // catch reports VMWARE_RESOURCE_NOT_FOUND.
                        if (staleMORDetected) {
                            ThreadLocalLogger.log("ESX host deleted from vCenter [hostIp=" + hardwareConfiguration.getHostIp() + "] - mapping to VMWARE_NOTEXISTS");
                            esxHardwareMetrics.setAvailability(0);
                            esxHardwareMetrics.setErrorCode(Constants.VMWARE_NOTEXISTS);
                            return;
                        }
                        throw e;
                    }
                    ThreadLocalLogger.log("Time to fetch properties without MOR cache : " + (System.currentTimeMillis() - startTime) + " ms");
                    if (esxhardware == null) {
                        config.remove("mor");
                        managedObject = null;
                        // A null search result is turned into the same not-found exception, so it
                        // ends in the outer catch with VMWARE_RESOURCE_NOT_FOUND.
                        throw new ResourceNotFoundException("ESX host not found on vCenter: " + hardwareConfiguration.getHostIp());
                    }
                    // The found host's reference is saved in the config, so the next run can fetch
                    // properties directly instead of searching.
                    managedObject = esxhardware.getObj();
                    config.put("mor", managedObject);
                }

                if (esxhardware != null) {
                    long storeTime = System.currentTimeMillis();
                    // The timestamp written is the store time, not the fetch start, so the TTL is
                    // counted from the end of the fetch.
                    config.put(HW_CACHE_KEY, esxhardware);
                    config.put(HW_CACHE_TIME_KEY, storeTime);
                    ThreadLocalLogger.log("[CACHE][ESXHardware] STORE now=" + storeTime);
                }
                // Returning here keeps enterprise runs from repeating the lookup in the plain path
                // below.
                return;
            }

            // For non-enterprise modes, content is fetched fresh on every run, using the same
            // stale-reference handling as the enterprise branch but without the TTL cache.
            if (managedObject != null) {
                try {
                    ThreadLocalLogger.log("MOR retrieved from cache");
                    startTime = System.currentTimeMillis();
                    esxhardware = connectionInformation.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
                    ThreadLocalLogger.log("Time to fetch properties using MOR cache : " + (System.currentTimeMillis() - startTime) + " ms");
                } catch (InvalidManagedObjectReference e) {
                    ThreadLocalLogger.log("Stale MOR for ESX hardware; will re-search by name: " + Util.getStackTrace(e));
                    staleMORDetected = true;
                    managedObject = null;
                    config.remove("mor");
                } catch (Exception e) {
                    ThreadLocalLogger.log("Exception while fetching properties with cached mor : " + Util.getStackTrace(e));
                }
            }
            /*
             * Without a usable cached MOR, search the host by name and persist its MOR for future runs.
             */
            if (managedObject == null || esxhardware == null) {
                ThreadLocalLogger.log("creating MOR");
                startTime = System.currentTimeMillis();
                try {
                    esxhardware = connectionInformation.getConnection().findObject("HostSystem", hardwareConfiguration.getHostIp(), !credential.isVCenterCredential(), metricsStrings);
                } catch (ResourceNotFoundException e) {
                    config.remove("mor");
                    managedObject = null;
                    if (staleMORDetected) {
                        ThreadLocalLogger.log("ESX host deleted from vCenter [hostIp=" + hardwareConfiguration.getHostIp() + "] - mapping to VMWARE_NOTEXISTS");
                        esxHardwareMetrics.setAvailability(0);
                        esxHardwareMetrics.setErrorCode(Constants.VMWARE_NOTEXISTS);
                        return;
                    }
                    throw e;
                }
                ThreadLocalLogger.log("Time to fetch properties without MOR cache : " + (System.currentTimeMillis() - startTime) + " ms");
                if (esxhardware == null) {
                    config.remove("mor");
                    managedObject = null;
                    throw new ResourceNotFoundException("ESX host not found on vCenter: " + hardwareConfiguration.getHostIp());
                }
                managedObject = esxhardware.getObj();
                config.put("mor", managedObject);
            }
        } catch (IllegalStateException | ServerSOAPFaultException e) {
            VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
            ThreadLocalLogger.log("IllegalStateException | ServerSOAPFaultException : " + Util.getStackTrace(e));
            ignoreDC = true;
        } catch (ResourceNotFoundException e) {
            esxHardwareMetrics.setAvailability(0);
            esxHardwareMetrics.setErrorCode(Constants.VMWARE_RESOURCE_NOT_FOUND);
            ThreadLocalLogger.log("Exception : " + Util.getStackTrace(e));
        } catch (Exception e) {
            esxHardwareMetrics.setAvailability(0);
            esxHardwareMetrics.setErrorCode(Constants.VMWARE_EXCEPTION_OCCURED);
            ThreadLocalLogger.log("Exception : " + Util.getStackTrace(e));
        } finally {
            // Runs after every exit from the try, including the cache-hit return and the early
            // not-exists returns, so the pooled connection is always handed back.
            VMwareConnectionHolder.getInstance().surrenderConnection(connectionInformation);
            ThreadLocalLogger.log("Connection surrendered");
        }
    }

    private void fetchHardwarerMetrics(ESXHardwareDCConfiguration hardwarweConfiguration) {
        updateHardwareMetrics(hardwarweConfiguration);
    }

    /**
     * Name and availability 1 are set before any property is read. If a later step throws, the
     * catch only logs, so the output keeps availability 1 with whatever fields were filled before
     * the failure.
     */
    public void updateHardwareMetrics(ESXHardwareDCConfiguration hardwarweConfiguration) {
        try {
            esxHardwareMetrics.setName(hardwarweConfiguration.getHostName());
            esxHardwareMetrics.setAvailability(1);

            HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo) ObjectUtils.getPropertyObject(esxhardware, "runtime");
            // In uptime mode only name and availability are set by this method.
            if (isUptime) {
                return;
            }
            HostHardwareInfo hostHardwareInfo = (HostHardwareInfo) ObjectUtils.getPropertyObject(esxhardware, "hardware");
            // Sensors are read only when the health-system runtime is present. Its nested system
            // health info is dereferenced without a further check.
            if (hostRuntimeInfo.getHealthSystemRuntime() != null) {
                updateSensorInformation(hostRuntimeInfo.getHealthSystemRuntime().getSystemHealthInfo().getNumericSensorInfo(), esxHardwareMetrics);
            }
            
            if (hostHardwareInfo.getBiosInfo() != null) {
                esxHardwareMetrics.setBiosVersion(hostHardwareInfo.getBiosInfo().getBiosVersion());
                // The BIOS release date is formatted as day-abbreviated month-four-digit year.
                // Setting the calendar on the formatter makes it use that calendar's time zone
                // instead of the JVM default. A null release date throws into the outer catch,
                // which skips the CPU, system and adapter steps.
                GregorianCalendar calender = hostHardwareInfo.getBiosInfo().getReleaseDate().toGregorianCalendar();
                SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy");
                fmt.setCalendar(calender);
                esxHardwareMetrics.setReleseDate(fmt.format(calender.getTime()));
            }
            
            if (hostHardwareInfo.getCpuInfo() != null) {
                esxHardwareMetrics.setCpuCoreCount(hostHardwareInfo.getCpuInfo().getNumCpuCores());
                esxHardwareMetrics.setCpuPackage(hostHardwareInfo.getCpuInfo().getNumCpuPackages());
            }
            
            if (hostHardwareInfo.getSystemInfo() != null) {
                esxHardwareMetrics.setModel(hostHardwareInfo.getSystemInfo().getModel());
                esxHardwareMetrics.setUuid(hostHardwareInfo.getSystemInfo().getUuid());
                esxHardwareMetrics.setVendor(hostHardwareInfo.getSystemInfo().getVendor());
            }
            // Adapters come from the "config" property, which is read separately from "hardware"
            // and "runtime".
            updateBusAdaptersInformation();
        } catch (Exception e) {
            ThreadLocalLogger.log("Exception while fetching hardware metric : " + Util.getStackTrace(e));
        }
    }

    /**
     * Each sensor is converted inside its own try, so one malformed sensor is logged and skipped
     * while the rest are still added.
     */
    private void updateSensorInformation(List<HostNumericSensorInfo> hardwareSensors, ESXHardwareMetrics esxHardwareMetrics) {
        for (HostNumericSensorInfo hardwareSensor : hardwareSensors) {
            try {
                NumericSensor numericSensor = new NumericSensor();
                numericSensor.setSensorName(hardwareSensor.getName());
                // The raw reading is scaled by ten to the power of the unit modifier. For example,
                // a reading of 4500 with modifier -2 becomes 45.0.
                numericSensor.setSensorReading(hardwareSensor.getCurrentReading() * Math.pow(10, hardwareSensor.getUnitModifier()));
                numericSensor.setSensorStatus(hardwareSensor.getHealthState().getKey().toString());
                numericSensor.setSensorType(hardwareSensor.getSensorType());
                // A null base unit throws here, and the whole sensor is skipped by the outer
                // catch.
                String baseUnits = hardwareSensor.getBaseUnits().intern();
                
                
                try {
                    // "unspecified" base units leave the sensor without units. Rate "none" gives
                    // the bare base unit. Any other non-null rate is appended with "per" turned
                    // into "/", so base "X" and rate "perSecond" give "X/Second". A null rate
                    // leaves the units unset.
                    if (!"unspecified".equals(baseUnits)) {
                        if ("none".equals(hardwareSensor.getRateUnits())) {
                                numericSensor.setSensorUnits(baseUnits);
                            } else if (hardwareSensor.getRateUnits() != null) {
                                numericSensor.setSensorUnits(baseUnits + hardwareSensor.getRateUnits().replace("per", "/"));
                            }
                        }
                } catch (Exception e) {
                    ThreadLocalLogger.log("Exception while setting sensor units : " + Util.getStackTrace(e));
                }

                numericSensor.setSummary(hardwareSensor.getHealthState().getSummary());
                esxHardwareMetrics.addtoNumericSensors(numericSensor);
            } catch (Exception e) {
                ThreadLocalLogger.log("updateSensorInformation - Exception while updating sensor information : " + Util.getStackTrace(e));
            }
        }
    }

    private void updateBasicESXHardwareInfo() {
        HostHardwareInfo hostHardwareInfo = (HostHardwareInfo) ObjectUtils.getPropertyObject(esxhardware, "hardware");
        if (hostHardwareInfo != null) {
            if (hostHardwareInfo.getBiosInfo() != null) {
                esxHardwareMetrics.setBiosVersion(hostHardwareInfo.getBiosInfo().getBiosVersion());
                esxHardwareMetrics.setReleseDate(hostHardwareInfo.getBiosInfo().getReleaseDate().getDay() + "-"
                        + hostHardwareInfo.getBiosInfo().getReleaseDate().getMonth() + "-"
                        + hostHardwareInfo.getBiosInfo().getReleaseDate().getYear());
            }
            if (hostHardwareInfo.getCpuInfo() != null) {
                esxHardwareMetrics.setCpuCoreCount(hostHardwareInfo.getCpuInfo().getNumCpuCores());
                esxHardwareMetrics.setCpuPackage(hostHardwareInfo.getCpuInfo().getNumCpuPackages());
                esxHardwareMetrics.setCpuThreads(hostHardwareInfo.getCpuInfo().getNumCpuThreads());
            }
            if (hostHardwareInfo.getSystemInfo() != null) {
                esxHardwareMetrics.setModel(hostHardwareInfo.getSystemInfo().getModel());
                esxHardwareMetrics.setUuid(hostHardwareInfo.getSystemInfo().getUuid());
                esxHardwareMetrics.setVendor(hostHardwareInfo.getSystemInfo().getVendor());
            }
            esxHardwareMetrics.setPciDevicesCount(hostHardwareInfo.getPciDevice().size());
        }
    }

    /**
     * One ESXBusAdapters entry is added per host bus adapter. The driver and PCI slot are set only
     * when present, while the device name and status are always copied.
     */
    private void updateBusAdaptersInformation() {
        HostConfigInfo hostConfigInfo = (HostConfigInfo) ObjectUtils.getPropertyObject(esxhardware, "config");
        if (hostConfigInfo != null && hostConfigInfo.getStorageDevice() != null) {
            List<HostHostBusAdapter> hostBusAdapters = hostConfigInfo.getStorageDevice().getHostBusAdapter();
            if (hostBusAdapters != null) {
                for (HostHostBusAdapter currentAdapter : hostBusAdapters) {
                    ESXBusAdapters busadapter = new ESXBusAdapters();
                    if (currentAdapter.getDriver() != null) {
                        busadapter.setBusDriver(currentAdapter.getDriver());
                    }
                    busadapter.setBusName(currentAdapter.getDevice());
                    if (currentAdapter.getPci() != null) {
                        busadapter.setConnectedPCIDevice(currentAdapter.getPci());
                    }
                    busadapter.setBusStatus(currentAdapter.getStatus());
                    if (currentAdapter instanceof HostFibreChannelHba) {
                        HostFibreChannelHba fcHba = (HostFibreChannelHba) currentAdapter;
                        // The node world wide name is printed as 16 lowercase, zero-padded hex
                        // digits. For example, 255 becomes "00000000000000ff", and a negative
                        // value prints its two's-complement bits.
                        String permanentAddress = String.format("%016x", fcHba.getNodeWorldWideName());
                        busadapter.setPermanentAddress(permanentAddress);
                        // Link speed exists only on fibre channel adapters, so other adapter types
                        // carry no address or speed.
                        busadapter.setLinkSpeed(fcHba.getSpeed());
                    }
                    esxHardwareMetrics.addtoBusAdapters(busadapter);
                }
            }
        }
    }

    /**
     * Sets the discovery flag and then runs the same collection path. The flag stays set on this
     * instance for any later calls.
     */
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

}
