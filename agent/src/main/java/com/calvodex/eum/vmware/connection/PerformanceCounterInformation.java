/*
 * Groups a list of PerfCounterInfo entries with a server URL string and a last-updated timestamp,
 * all package-visible and set together by the constructor.
 */
package com.calvodex.eum.vmware.connection;

import com.vmware.vim25.PerfCounterInfo;

import java.util.ArrayList;
import java.util.List;

class PerformanceCounterInformation
{
	Long lastUpdatedTime = null;
	List<PerfCounterInfo> perfCounters = new ArrayList<>();
	String serverURL = "";
	
	PerformanceCounterInformation(Long lastupdatedTime, List<PerfCounterInfo> perfCounters, String serverURL) {
		this.lastUpdatedTime = lastupdatedTime;
		this.perfCounters = perfCounters;
		this.serverURL = serverURL;
	}
}
