/*
 * Groups CPU, network and disk metric objects into three mutable maps, each starting empty.
 */
package com.calvodex.eum.vmware.esx;

import java.util.HashMap;
import java.util.Map;

public class ESXPerformanceDetails {
    Map<String, CPUMetrics> cpucoreDetails = new HashMap<>();
    Map<String, NetworkMetrics> networkDetails = new HashMap<>();
    Map<String, DiskMetrics> diskDetails= new HashMap<>();
}
