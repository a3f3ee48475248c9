/*
 * Groups network and disk metric objects in two string-keyed maps that start empty.
 */
package com.calvodex.eum.vmware.virtualmachine;

import java.util.HashMap;
import java.util.Map;

public class VMPerformanceDetails {

    Map<String, NetworkMetrics> networkDetails = new HashMap<>();

    Map<String, DiskMetrics> diskDetails = new HashMap<>();

}
