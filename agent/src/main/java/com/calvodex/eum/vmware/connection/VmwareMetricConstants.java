package com.calvodex.eum.vmware.connection;

import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.PerfCounterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the performance counter definitions of each server, so that they are read from the
 * performance manager once a day instead of on every collection.
 */
public class VmwareMetricConstants {

	private static final long PERF_COUNTER_REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(24);
	private static final ConcurrentHashMap<String, PerformanceCounterInformation> SERVER_VS_PERF_COUNTERS = new ConcurrentHashMap<>();

	public static List<PerfCounterInfo> fetchPerformanceCounterInfoObject(VMwareConnection connection) {
		PerformanceCounterInformation counterInformation = SERVER_VS_PERF_COUNTERS.get(connection.getUrl());
		if (counterInformation != null && System.currentTimeMillis() - counterInformation.lastUpdatedTime < PERF_COUNTER_REFRESH_INTERVAL) {
			return counterInformation.perfCounters;
		}
		ArrayOfPerfCounterInfo perfCounters = (ArrayOfPerfCounterInfo) connection.retrieveObjectProperty(connection.getServiceContent().getPerfManager(), "perfCounter");
		if (perfCounters == null) {
			return new ArrayList<>();
		}
		SERVER_VS_PERF_COUNTERS.put(connection.getUrl(), new PerformanceCounterInformation(System.currentTimeMillis(), perfCounters.getPerfCounterInfo(), connection.getUrl()));
		return perfCounters.getPerfCounterInfo();
	}
}
