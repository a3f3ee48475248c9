package com.calvodex.eum.vservers.datacollection;

/**This class contains attributes which is useful in vmware data collection based on data center type.
 * 
 *
 */
public interface VMwareDCTypeConfig {
    
    /**
     * Each getter returns a list of property or counter names to request for one kind of object.
     */
    public String[] getEsxHostMetrics();
    public String[] getEsxHostPerfMetrics();
    /**
     * Host property names with "vm" added as the last entry.
     */
    public String[] getEsxHostMetricsIncludingVM();
    public String[] getVmPerfMetrics();
    public String[] getVmMetrics();
    
    public String[] getClusterMetrics();
    public String[] getClusterUptimeMetrics();
    public String[] getClusterPerfMetrics();
    
    public String[] getDatastoreMetrics();
    public String[] getDatastoreUptimeMetrics();
    public String[] getDatastoreVmMetrics();
    public String[] getDatastoreVmLatencyMetrics();
    
    /**
     * Update interval from configuration; the type 1 class falls back to 30 when the key is unset.
     */
    public int getDCUpdateIntervel();
}
