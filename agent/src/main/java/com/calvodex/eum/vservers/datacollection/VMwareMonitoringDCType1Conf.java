/*
 * Builds the enterprise data-collection settings once, in the constructor, from a properties file
 * whose location comes from VMwareDCType.ENTERPRISE. If the file is missing, a default text is
 * written to it first and then read back, so the same parsing path runs in both cases. Each
 * comma-separated property becomes a String array that the getters hand out, and one more property
 * becomes an integer update interval. Only four keys must be present in the file; the cluster,
 * datastore and interval settings fall back to defaults written into loadConfiguration.
 */
package com.calvodex.eum.vservers.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

/**This class holds attributes and its values which is useful in vmware data collection for type 1.
 * 
 * 
 *
 */
public class VMwareMonitoringDCType1Conf implements VMwareDCTypeConfig {
    
    /**
     * Each field is assigned only in loadConfiguration. Any field that loading has not reached
     * when an exception stops it keeps its default: null for the arrays and 0 for the interval.
     */
    private String[] esxHostMetrics;
    private String[] esxHostPerfMetrics;
    private String[] vmMetrics;
    private String[] vmPerfMetrics;
    private String[] clusterMetrics;
    private String[] clusterUptimeMetrics;
    private String[] clusterPerfMetrics;
    private String[] datastoreMetrics;
    private String[] datastoreUptimeMetrics;
    private String[] datastoreVmMetrics;
    private String[] datastoreVmLatencyMetrics;
    private int vmwareEnterpriseDCUpdateIntervel;
    
    public VMwareMonitoringDCType1Conf() {      
        // Loading happens here, so a failure to read or write the file never reaches the caller.
        // loadConfigFile logs it and the object is still constructed.
        loadConfigFile();
    }
    
    private void loadConfigFile() {
        final File configFile = VMwareDCType.ENTERPRISE.getConfigFile();
        try {
            if (configFile.exists()) {
                loadConfiguration(readConf(configFile));
            } else {
                // The default text uses '#' lines, which Properties.load treats as comments. It
                // leaves out the cluster keys, DATASTORE_VM_METRICS and
                // DATASTORE_VM_LATENCY_METRICS, so those come from the fallbacks in
                // loadConfiguration.
                final String defaultConfiguration ="# ESX Host Basic Information metrics\n"
                                                + "ESX_HOST_METRICS=name,summary.hardware.cpuMhz,summary.config.product.vendor,summary.config.product.version,"
                                                + "summary.hardware.numCpuCores,summary.hardware.vendor,summary.hardware.model,summary.hardware.cpuModel,"
                                                + "summary.hardware.uuid,summary.hardware.memorySize,summary.quickStats.uptime,summary.config.product.build,"
                                                + "runtime,systemResources.config.memoryAllocation\n"
                                                + "# ESX Host Performance metrics\n"
                                                + "ESX_HOST_PERF_METRICS=mem.usage.AVERAGE,cpu.usagemhz.AVERAGE,mem.sysUsage.AVERAGE,mem.heap.AVERAGE,mem.swapused.AVERAGE,"
                                                + "mem.granted.AVERAGE,mem.shared.AVERAGE,mem.reservedCapacity.AVERAGE,mem.overhead.AVERAGE,mem.consumed.AVERAGE,"
                                                + "mem.active.AVERAGE,mem.vmmemctl.AVERAGE,cpu.used.SUMMATION,cpu.demand.AVERAGE\n"
                                                + "# Virtual machine Basic Information metrics\n"
                                                + "VM_METRICS=name,summary.guest,summary.config.vmPathName,config.guestFullName,summary.runtime,summary.quickStats.uptimeSeconds,"
                                                + "summary.runtime.bootTime,summary.config.vmPathName,summary.config.numCpu,summary.config.memorySizeMB,"
                                                + "summary.config.numVirtualDisks,summary.config.memoryReservation,summary.runtime.maxMemoryUsage,summary.quickStats.overallCpuDemand,"
                                                + "guest,config.uuid,summary.runtime.maxMemoryUsage,summary.quickStats.overallCpuDemand,summary.config.memoryReservation\n"
                                                + "# Virtual Machine Performance metrics\n"
                                                + "VM_PERF_METRICS=cpu.usage.AVERAGE,cpu.usagemhz.AVERAGE,cpu.ready.SUMMATION,cpu.wait.SUMMATION,"
                                                + "mem.usage.AVERAGE,mem.active.AVERAGE,mem.overhead.AVERAGE,mem.swapped.AVERAGE,mem.shared.AVERAGE,mem.vmmemctl.AVERAGE,"
                                                + "mem.granted.AVERAGE,cpu.used.SUMMATION,cpu.demand.AVERAGE\n"                    
                                                + "# Datastore Basic Information metrics\n"
                                                + "DATASTORE_METRICS=capability,host,summary.name,summary.capacity,summary.freeSpace,summary.accessible,summary.type,summary.maintenanceMode,info.url,info,vm,browser\n"
                                                + "# Datastore Uptime metrics\n"
                                                + "DATASTORE_UPTIME_METRICS=summary.name,summary.type,info.url,summary.accessible,summary.maintenanceMode\n"
                                                + "#Vmware Enterprise DC update interval\n"
                                                + "VMWARE_ENTERPRISE_DC_UPDATE_INTERVEL=30\n";
                // Try-with-resources closes the writer before the file is read back below, so the
                // read sees the whole default text.
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write(defaultConfiguration);
                    EUMLog.log("AGENT", "Creating new file with default configuration:" + configFile.getAbsolutePath());
                }
                loadConfiguration(readConf(configFile));
            }
        } catch (Exception e) {
            // Exceptions from reading, writing or parsing all land here. They are logged with the
            // file path and not rethrown.
            EUMLog.log("Exception while loading config file:" + configFile.getAbsolutePath());
            e.printStackTrace();
        }
    }
    
    /**
     * This method is used to read the config file
     */
    private Properties readConf(File configFile) throws Exception {
        // The stream is closed when the block ends, even if load throws, and the exception passes
        // up to loadConfigFile.
        try (FileInputStream fis = new FileInputStream(configFile)) {
            Properties props = new Properties();
            props.load(fis);
            return props;
        }
   }
    
   /**
    * The four keys read first have no fallback. If one is missing, getProperty returns null, split
    * throws, and every later field stays unset. split(",") keeps spaces around names and drops
    * trailing empty entries, so "host, name," gives ["host", " name"].
    */
   private void loadConfiguration(Properties props) throws Exception {
       esxHostMetrics = props.getProperty("ESX_HOST_METRICS").split(",");
       esxHostPerfMetrics = props.getProperty("ESX_HOST_PERF_METRICS").split(",");
       vmMetrics = props.getProperty("VM_METRICS").split(",");
       vmPerfMetrics = props.getProperty("VM_PERF_METRICS").split(",");
       
       // A key that is present but empty does not get this default, because getProperty falls back
       // only when the key is absent. "".split(",") then yields one empty string.
       String clusterMetricsProp = props.getProperty("CLUSTER_METRICS","host,name,configuration,summary,actionHistory,recommendation,drsFault");
       String clusterUptimeMetricsProp = props.getProperty("CLUSTER_UPTIME_METRICS","host,name");
       String clusterPerfMetricsProp = props.getProperty("CLUSTER_PERF_METRICS","mem.vmmemctl.AVERAGE,vmop.numPoweron.LATEST,vmop.numPoweroff.LATEST,vmop.numSuspend.LATEST,vmop.numReset.LATEST,vmop.numRebootGuest.LATEST,vmop.numStandbyGuest.LATEST,vmop.numShutdownGuest.LATEST");
       
       clusterMetrics = clusterMetricsProp.split(",");
       clusterUptimeMetrics = clusterUptimeMetricsProp.split(",");
       clusterPerfMetrics = clusterPerfMetricsProp.split(",");
       
       String dsMetricsProp = props.getProperty("DATASTORE_METRICS","capability,host,summary.name,summary.capacity,summary.freeSpace,summary.accessible,summary.type,summary.maintenanceMode,info.url,info,vm,browser");
       String dsUptimeProp = props.getProperty("DATASTORE_UPTIME_METRICS","summary.name,summary.type,info.url,summary.accessible,summary.maintenanceMode");
       String dsVmMetricsProp = props.getProperty("DATASTORE_VM_METRICS","name,summary.config.uuid,storage.perDatastoreUsage");
       String dsVmLatencyMetricsProp = props.getProperty("DATASTORE_VM_LATENCY_METRICS","datastore.totalReadLatency.AVERAGE,datastore.numberWriteAveraged.AVERAGE,datastore.numberReadAveraged.AVERAGE,datastore.read.AVERAGE,datastore.totalWriteLatency.AVERAGE,datastore.write.AVERAGE");
       
       datastoreMetrics = dsMetricsProp.split(",");
       datastoreUptimeMetrics = dsUptimeProp.split(",");
       datastoreVmMetrics = dsVmMetricsProp.split(",");
       datastoreVmLatencyMetrics = dsVmLatencyMetricsProp.split(",");
       
       // The interval is parsed last. A non-numeric value throws NumberFormatException after every
       // array is already set, so only the interval keeps its previous value.
       vmwareEnterpriseDCUpdateIntervel = Integer.parseInt(props.getProperty("VMWARE_ENTERPRISE_DC_UPDATE_INTERVEL","30"));
    }
   
    @Override
    public String[] getEsxHostMetricsIncludingVM() {
        // Builds a fresh array one slot longer on each call, so callers may change it without
        // touching esxHostMetrics. With the 14 default host metrics the result has 15 entries,
        // with "vm" at index 14.
        final String[] esxMetricIncludeVMs = new String[esxHostMetrics.length + 1];
        System.arraycopy(esxHostMetrics, 0, esxMetricIncludeVMs, 0, esxHostMetrics.length);
        esxMetricIncludeVMs[esxMetricIncludeVMs.length - 1] = "vm";
        return esxMetricIncludeVMs;
   }
   
    @Override
    public String[] getEsxHostMetrics() {
        // Unlike getEsxHostMetricsIncludingVM, this getter and the ones below return the stored
        // array itself. Changing an element changes what every later caller sees.
        return esxHostMetrics;
    }

    @Override
    public String[] getEsxHostPerfMetrics() {
        return esxHostPerfMetrics;
    }

    @Override
    public String[] getVmPerfMetrics() {
        return vmPerfMetrics;
    }

    @Override
    public String[] getVmMetrics() {
        return vmMetrics;
    }

    @Override
    public int getDCUpdateIntervel() {
        // Returns the parsed VMWARE_ENTERPRISE_DC_UPDATE_INTERVEL value as stored, or 30 when the
        // key is absent from the file.
        return vmwareEnterpriseDCUpdateIntervel;
    }

        @Override
        public String[] getClusterMetrics() {
        return clusterMetrics;
    }

    @Override
    public String[] getClusterUptimeMetrics() {
        return clusterUptimeMetrics;
    }
    
        @Override
    public String[] getClusterPerfMetrics() {
        return clusterPerfMetrics;
    }

    @Override
    public String[] getDatastoreMetrics() {
        return datastoreMetrics;
    }

    @Override
    public String[] getDatastoreUptimeMetrics() {
        return datastoreUptimeMetrics;
    }

    @Override
    public String[] getDatastoreVmMetrics() {
        return datastoreVmMetrics;
    }

    @Override
    public String[] getDatastoreVmLatencyMetrics() {
                return datastoreVmLatencyMetrics;
    }
}
