/*
 * Runs one collection for a single configured entity as a Callable. It checks the closed flag,
 * then chooses an ESX host or a virtual machine configuration according to the monitor type and
 * fills it from the bean. It hands that configuration to the matching metrics collector and
 * returns the collected key-value data. The manager submits this task to an executor and calls
 * close once it has a result or gives up, so a task still queued at that point throws instead of
 * running.
 */
package com.calvodex.eum.vmware.metrics;

import com.calvodex.eum.vmware.metrics.esxihost.VMwareESXConfiguration;
import com.calvodex.eum.vmware.metrics.esxihost.VMwareESXMetricsCollector;
import com.calvodex.eum.vmware.metrics.virtualmachine.VMwareVMConfiguration;
import com.calvodex.eum.vmware.metrics.virtualmachine.VMwareVMMetricsCollector;
import com.calvodex.eum.vservers.events.VMwareTaskAndEventsConfigurationBean;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class VMwareTaskAndEventsDataCollector implements Callable<HashMap<String, String>> {

    private VMwareTaskAndEventsConfigurationBean config;
    /**
     * Volatile because close is called from the manager thread while call runs on a pool thread.
     */
    private volatile boolean closed = false;
    
    public VMwareTaskAndEventsDataCollector(VMwareTaskAndEventsConfigurationBean config) {
        this.config = config;
    }

    @Override
    public HashMap<String, String> call() throws Exception {
        // The flag is read only here, so close has no effect once collection is under way.
        if (closed) {
            throw new Exception("Task is closed before execution.");
        }
        
        Configuration clonfiguration = null; 
        MetricsManager manager = null;
        
        if ("VMWAREESX".equals(config.getMonitorType())) {
            clonfiguration = new VMwareESXConfiguration();
            clonfiguration.setAvailability(config.getAvailability());
            clonfiguration.setVMCredential(config.getCredential());
            clonfiguration.setXmlResponse(config.getXmlResponse());
            clonfiguration.setPollInterval(config.getPollInterval());
            clonfiguration.setIsDiscovery(config.isDiscovery());
            VMwareESXMetricsCollector collector = new VMwareESXMetricsCollector(clonfiguration);
            manager = collector.collectAllMetrics();
        } else if ("VMWAREVM".equals(config.getMonitorType())) {
            clonfiguration = new VMwareVMConfiguration();
            clonfiguration.setAvailability(config.getAvailability());
            clonfiguration.setVMCredential(config.getCredential());
            clonfiguration.setXmlResponse(config.getXmlResponse());
            clonfiguration.setPollInterval(config.getPollInterval());
            clonfiguration.setIsDiscovery(config.isDiscovery());
            // Only the virtual machine branch passes the entity name to its configuration.
            clonfiguration.setEntityName(config.getEntityName());
            VMwareVMMetricsCollector collector = new VMwareVMMetricsCollector(clonfiguration);
            manager = collector.collectAllMetrics();
        }

        return manager.getCollectedData();
    }

    public void close() {
        closed = true;
    }

}
