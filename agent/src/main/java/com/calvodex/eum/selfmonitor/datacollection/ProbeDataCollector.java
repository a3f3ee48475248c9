/*
 * Builds one self-monitoring XML report on the agent process and its host each time a collection
 * is requested. startDatacollection stores the config, may take a thread dump, fixes the
 * collection time and agent id, and then has getReponseInMap call getReponseInXml. That method
 * writes a DC element whose attributes come from metrics(), appendNetworkMetrics and getCpuUsage.
 * For a MID_SERVER resource it then adds clientStats children, and it closes with an ASSET
 * element. The static CPU-sample and task-metric timestamps carry state across calls and
 * instances, so each report depends on the ones before it.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.agent.commframework.DCTaskResult;
import com.calvodex.eum.agent.commframework.DCTaskWatcher;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.midserver.ClientStats;
import com.calvodex.eum.poller.midserver.ClientStatsCollector;
import com.calvodex.eum.poller.midserver.MidServerHandler;
import com.calvodex.eum.poller.midserver.MidServerInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ThreadDump;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ProbeDataCollector implements DiscoveryInterface {

	/**
	 * Log category passed to the EUMLog calls in this class.
	 */
	String module="COMMONDC";

	private String osname = System.getProperty("os.name");
	private String osversion = System.getProperty("os.version");
	private String osarch = System.getProperty("os.arch");
	/**
	 * Agent unique id, set in startDatacollection and written as both the mid and the locid
	 * attribute.
	 */
	private String locid;
	private String errmsg = "";
	/**
	 * Set inside getReponseInXml: 1 when the resource is not a mid server or the mid server
	 * reports a healthy status, otherwise 0.
	 */
	private int availability = 0;
	/**
	 * Stays the generic exception code unless getReponseInMap sees availability 1 or a mid server
	 * start-up error code replaces it.
	 */
	private int errorCode = Constants.DC_GENERIC_EXCEPTION;
	/**
	 * Taken from the config key "ct", or the current millis when that key is absent; stamped on
	 * the DC, clientStats, ASSET and JVMMEMORY elements.
	 */
	private String collectionTime = "";
	/**
	 * 5 * 60 * 1000 = 300000 ms, the largest agent-to-server clock offset still reported as
	 * acceptable.
	 */
	private static final Long FIVE_MINUTE_SYSTIME_THRESHOLD = 5 * 60 * 1000L;

	private String vendor = System.getProperty("java.vendor");
	private String jvm = System.getProperty("java.vm.name");
	private String jvmVersion = System.getProperty("java.version");
	private String cpuName = "";

	/**
	 * Reset from the MXBean in every metrics() call, which runs before getCpuUsage and
	 * appendNetworkMetrics divide by it, so those see the MXBean count even when the Windows core
	 * constant later replaces it for the ASSET element.
	 */
	private int processorscount;

	private int logicalProcessorsCount;

	/**
	 * Reused across calls; each collection overwrites only the xmlResponse key.
	 */
	private HashMap<String,String> probedatamap = new HashMap<String, String>();
	/**
	 * 1024 * 1024 bytes, the divisor for every MB figure.
	 */
	private final Long mb = 1048576L;
	/**
	 * These three are static, so the CPU baseline and the six-hourly task-metric timer are shared
	 * by every instance; 0 means no sample has been taken yet.
	 */
	private static long lastSystemTime = 0; 
	private static long lastProcessCpuTime = 0;
	private static long lastFutureTaskMetricFetchTime = 0;
	/**
	 * Per instance, so a new collector starts its thread-dump interval afresh.
	 */
	private long lastThreadDumpTime = 0;
	private Hashtable config;
	/**
	 * Upper bound on the clientStats elements written per report.
	 */
	private static final int MID_SERVER_TOP_N_CLIENTS = 10;
	/**
	 * Placeholder written into midServerHandledRequests and swapped for the summed request count
	 * once the client stats have been drained.
	 */
	private static final String MID_REQ_UPDATE_LATER = "mid-requests-updated-later";

	@Override
	public HashMap discover(Hashtable config) {
		
		return null;
	}

	@Override
	public HashMap<String,String> startDatacollection(Hashtable config) {

		// Stored first because getReponseInXml reads the CHILD_IDS entry from it.
		this.config = config;
		doThreadDump();
		collectionTime = Util.getProperty(config, "ct", (System.currentTimeMillis()+""));
		locid = ServerAgentConstants.getAgentUniqueID();
		
		return getReponseInMap();
	}
	
	/**
	 * availability is tested here before getReponseInXml assigns it, so the check sees the value
	 * left by the preceding collection on this instance.
	 */
	private HashMap<String,String> getReponseInMap() {		
		if (availability == 1) {
			errorCode = 0;
		} 
		probedatamap.put("xmlResponse", getReponseInXml());
		return probedatamap;
	}
	
	

	/**
	 * Attributes are appended in a fixed order. The DC start tag is closed only after metrics,
	 * network, CPU, pid and the reflective network-module text have been added. The mid server
	 * client elements and the ASSET element follow as children.
	 */
	private String getReponseInXml() {

		StringBuilder sb=new StringBuilder();
		sb.append("<?xml version=\"1.0\" standalone=\"no\"?>");

		sb.append("\n<DC ");
		sb.append(" mid=\""+String.valueOf(locid)+"\"");
		sb.append(" locid=\""+String.valueOf(locid)+"\"");
		// Fixed value; no measurement feeds this attribute.
		sb.append(" responsetime=\""+ String.valueOf("10") +"\"");			
		sb.append(" ct=\""+ String.valueOf(collectionTime) +"\"");	
		sb.append(" reason=\""+ String.valueOf(errmsg) +"\"");	

		sb.append(" IPAddress=\""+ServerAgentConstants.getLocalIpAddr()+"\"");
		sb.append(" HostName=\""+ServerAgentConstants.getHostName()+"\"");	
		
		// If anything in this block throws before an append, the availability attribute is left
		// out and the field keeps its previous value.
		try {
			if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
				boolean midServerHealth = MidServerHandler.getMidServerStats().getStatus();

				if (midServerHealth) {
					//When mid server is running
					availability = 1;
					sb.append(" availability=\"" + availability + "\"");
				} else {
					availability = 0;
					sb.append(" availability=\"" + availability + "\"");

					//When mid server is not running, add its start up error code if present
					MidServerInterface midServerInterface = MidServerHandler.getMidServerInstance();
					// The Optional is empty when the mid server recorded no start-up failure, and
					// then no errorCode attribute is written.
					if(midServerInterface.getStartUpErrorCode().isPresent()) {
						errorCode = midServerInterface.getStartUpErrorCode().get();
						sb.append(" errorCode=\"" + errorCode + "\"");
					}
				}

				sb.append(" midServerHandledReqPerMin=\""+ MidServerHandler.getMidServerStats().getReqPerMin() +"\"");
				sb.append(" midServerHandledRequests=\""+ MID_REQ_UPDATE_LATER +"\"");
				
			} else{
				availability = 1;
				sb.append(" availability=\"" + availability + "\"");
			}
		} catch (Exception exception) {
			EUMLog.log("Exception in poller availability " + Util.getStackTrace(exception));
		}
		
		String fqdn = ServerAgentConstants.getFQDN();
		if(fqdn != null){
			sb.append(" FQDN=\""+ fqdn +"\"");
		}
		// Null when the helper returns no properties, so the attribute is simply omitted.
		String upgradeErrorCode = getUpgradeErrorCode();
		if(upgradeErrorCode != null){
			sb.append(" upgradeErrorCode=\""+ upgradeErrorCode +"\"");
		}

		try{
			String macAddress = ServerAgentConstants.getMACAddress();
			if(macAddress != null){
				sb.append(" MACAddress=\""+ macAddress +"\"");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		sb.append(metrics());

		sb.append(" jvmVersionV2=\""+jvmVersion+"\"");

		appendNetworkMetrics(sb);

		// The pattern forces at least two integer digits and two decimals, e.g. 5.5 becomes
		// "05.50".
		DecimalFormat formatter = new DecimalFormat("#00.00");
		sb.append(" cpuusage=\""+ String.valueOf(formatter.format(getCpuUsage())) +"\"");
		
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is read as "pid@host" and cut at the first '@', e.g. "4321@box" gives
		// "4321".
		pid=pid.substring(0, pid.indexOf("@"));
    	sb.append(" pid=\""+String.valueOf(pid)+"\"");

		// Append the metrics of network module -start
		try {
			
			// The class is looked up by name and its static method is invoked with no target; when
			// the class or method is absent the exception is logged and nothing is appended.
			Class NetUtils = Class.forName("com.site24x7.probe.network.datacollection.NetUtils");
            Method getOpmUsageInfo = NetUtils.getMethod("getOpmUsageInfo");
            sb.append(getOpmUsageInfo.invoke(null, null));
		}catch(Exception e) {
			
			EUMLog.log("NETWORK", "[ProbeDataCollector] Exception while getting network module data");
		}
		// Append the metrics of network module -end
		
		sb.append(">\n");
		
		if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
			try {
				EUMLog.log("AGENT", "[ProbeDataCollector] Data collection - Fetching client stats for mid server");
				MidServerInterface.log("Data collection - Fetching client stats for mid server");

				// Read before fetchAndClearMetrics so the elapsed time covers exactly the interval
				// whose counts are being drained.
				long lastMetricClearTime = ClientStatsCollector.getInstance().getLastMetricClearTime();

				//fetchAndClearMetrics returns the collected client metrics and clears them
				Map<String, ClientStats> clientMetrics = ClientStatsCollector.getInstance().fetchAndClearMetrics();
				// Whole minutes, truncated: 179 seconds gives 2.
				long timeDiffInMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastMetricClearTime);

				// Maps a client IP to its cid under clientStats.Values; when any level is missing
				// the map stays empty and cid is written as "".
				JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");
				JSONObject childIPDetails = new JSONObject();
				if (childConfigDetails != null && childConfigDetails.has("clientStats")
						&& childConfigDetails.getJSONObject("clientStats").has("Values")) {
					childIPDetails = childConfigDetails.getJSONObject("clientStats").getJSONObject("Values");
				}

				long totalMidServerRequests = 0;

				if (clientMetrics != null && !clientMetrics.isEmpty()) {

					List<ClientStats> clientStatsList = new LinkedList<>();
					for (Map.Entry<String, ClientStats> entry : clientMetrics.entrySet()) {
						ClientStats clientStats = entry.getValue();
						clientStatsList.add(clientStats);

						// The total covers every client, not only the ten that get elements.
						totalMidServerRequests += clientStats.getRequests();
					}

					//Sort to find top clients
					clientStatsList.sort((o1, o2) -> Long.compare(o2.getRequests(), o1.getRequests()));
					//Top 10 clients
					List<ClientStats> topNClients = new LinkedList<>(clientStatsList.subList(0, Math.min(MID_SERVER_TOP_N_CLIENTS, clientStatsList.size())));

					StringBuilder clientStatsSB = new StringBuilder();
					for (ClientStats clientStats : topNClients) {
						long requestPerMin = clientStats.getRequests();
						long bytesTransferredPerMin = clientStats.getBytesTransferred();

						// Counts are turned into rates only when more than one minute has passed,
						// e.g. 600 requests over 3 minutes gives 200; after 0 or 1 minute the raw
						// count is reported as the per-minute value.
						if(timeDiffInMinutes > 1){
							requestPerMin = (long)Math.floor((float)requestPerMin / timeDiffInMinutes);
							bytesTransferredPerMin = (long)Math.floor((float)bytesTransferredPerMin / timeDiffInMinutes);
						}

						String cid = "";
						if(childIPDetails.has(clientStats.getIp())){
							cid = childIPDetails.getString(clientStats.getIp());
						}

						clientStatsSB.append("<clientStats")
								.append(" cid=\"").append(cid).append("\"")
								.append(" ct=\"").append(collectionTime).append("\"")
								.append(" ip=\"").append(clientStats.getIp()).append("\"")
								.append(" requests=\"").append(clientStats.getRequests()).append("\"")
								.append(" requestsPerMin=\"").append(requestPerMin).append("\"")
								.append(" bytesTransferred=\"").append(clientStats.getBytesTransferred()).append("\"")
								.append(" bytesTransferredPerMin=\"").append(bytesTransferredPerMin).append("\" />\n");
					}

					MidServerInterface.log("Data collection - Client Stats: " + clientStatsSB);
					sb.append(clientStatsSB);
				}

				// Without any clients the placeholder becomes "0"; if an exception occurs earlier
				// in this block, the placeholder text stays in the report.
				String find = MID_REQ_UPDATE_LATER;
				String replaceWith = totalMidServerRequests + "";
				int index = sb.indexOf(find);
				if (index != -1) {
					sb.replace(index, index + find.length(), replaceWith);
				}

			} catch (Exception e) {
				EUMLog.log("AGENT", "[ProbeDataCollector] Exception while logging mid server client stats data : exception=" + Util.getStackTrace(e));
				MidServerInterface.log("[ProbeDataCollector] Exception while logging mid server client stats data : Exception=" + Util.getStackTrace(e));
			}
		}
		sb.append("<ASSET");
		sb.append(" mid=\""+String.valueOf(locid)+"\"");
		sb.append(" ct=\""+String.valueOf(collectionTime)+"\"");
		// Windows values in Constants, when set, replace the system-property and MXBean values,
		// but only for the ASSET element written below.
		if(!(Constants.windows_os==null)){
			osname = Constants.windows_os;
		}
		if(!(Constants.windows_os_version==null)){
			osversion = Constants.windows_os_version;
		}
		if(null != Constants.windows_cpu_cores){
			processorscount = Integer.parseInt(Constants.windows_cpu_cores);
		}
		if(null != Constants.windows_cpu_logical_processors){
			logicalProcessorsCount = Integer.parseInt(Constants.windows_cpu_logical_processors);
		}
		if(Objects.nonNull(Constants.system_cpu_name)){
			cpuName = processSytemCpuName(Constants.system_cpu_name);
		}
		// Name and version are joined with a space into one attribute.
		sb.append(" osname=\""+ String.valueOf(osname) + " " + String.valueOf(osversion)+"\"");
		sb.append(" osarch=\""+String.valueOf(osarch)+"\"");
		sb.append(" vendor=\""+String.valueOf(vendor)+"\"");
		sb.append(" jvm=\""+String.valueOf(jvm)+"\"");
		sb.append(" processorscount=\""+String.valueOf(processorscount)+"\"");
		sb.append(" logicalProcessorsCount=\""+String.valueOf(logicalProcessorsCount)+"\"");
		sb.append(" cpuName=\""+ String.valueOf(cpuName)+"\" />");
		sb.append("</DC>");
		return sb.toString();
	}

	/**
	 * Drops any text before the first Intel or AMD, removes (R) and (TM), then collapses runs of
	 * spaces. For example "11th Gen Intel(R) Core(TM) i5" gives "Intel Core i5". A name naming
	 * neither vendor only loses those marks, and an empty or null input gives "".
	 */
	private  String processSytemCpuName(String rawName){
		String cpuName = "";
		try{
			if( rawName != null && !rawName.isEmpty() ){
				cpuName = rawName.replaceAll(".*?(Intel|AMD)", "$1");
				cpuName = cpuName.replaceAll("\\(R\\)|\\(TM\\)","");
				cpuName = cpuName.replaceAll("\\s{2,}", " ").trim();
			}
		}catch(Exception ex){
			EUMLog.log(module, "[NETWORK MODULE]: Exception in processing system CPU name");
			ex.printStackTrace();
		}
		return cpuName;
	}

	/**
	 * Returns attribute text only, with no element tags. Each optional group sits in its own try
	 * block, so one failing source drops only its own attributes.
	 */
	private StringBuilder metrics(){

		StringBuilder builder = new StringBuilder();

		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		RuntimeMXBean  runtimeMXBean = ManagementFactory.getRuntimeMXBean();

		processorscount = bean.getAvailableProcessors();
		// Starts equal to the core count; only the Windows constant later gives it a different
		// value.
		logicalProcessorsCount = processorscount;
		long ptotal= bean.getTotalPhysicalMemorySize();
		long pfree= bean.getFreePhysicalMemorySize();
		long pused = ptotal-pfree;
		// Computed in bytes with long division before the MB conversion, so the percentage is
		// truncated to a whole number, e.g. 6 of 16 GB gives 37.0; it is written only when no
		// system command executor is available.
		double usage = (pused*100)/ptotal;
		ptotal = ptotal/mb;
		pfree = pfree/mb;
		pused = pused/mb;

		long stotal= bean.getTotalSwapSpaceSize();
		long sfree= bean.getFreeSwapSpaceSize();
		long sused = stotal-sfree;
		stotal = stotal/mb;
		sfree = sfree/mb;
		sused = sused/mb;
		
		try {
			
			Runtime currentRuntime = Runtime.getRuntime();
			
			long maxHeap = currentRuntime.maxMemory()/mb;
			long freeHeap = currentRuntime.freeMemory()/mb;
			long totalHeap = currentRuntime.totalMemory()/mb;
			long usageHeap = (totalHeap-freeHeap);
			// Long division against the maximum heap, e.g. 300 MB used of 1024 MB gives 29.0.
			double usageHeapPercent = (usageHeap*100)/maxHeap;
			
			builder.append(" PollerHeapMax=\""+String.valueOf(maxHeap)+"\"");
			builder.append(" PollerHeapFree=\""+String.valueOf(freeHeap)+"\"");
			builder.append(" PollerHeapTotal=\""+String.valueOf(totalHeap)+"\"");
			builder.append(" PollerHeapUsage=\""+String.valueOf(usageHeap)+"\"");
			builder.append(" PollerHeapPercent=\""+String.valueOf(usageHeapPercent)+"\"");
			builder.append(" PollerSystemCPU=\""+String.valueOf(getSystemCpuUsage())+"\"");
			
		} catch (Throwable e) {
			
			EUMLog.log(module, "Exception getting heap memory metrics");
			e.printStackTrace();
		}
		
		//getting system CPU usage
		
		try {
			
			DecimalFormat formatter = new DecimalFormat("#00.00");
			// getSystemCpuLoad is a 0 to 1 fraction, so 0.237 is formatted as "23.70".
			double systemCPUUsage = (bean.getSystemCpuLoad()*100);
			builder.append(" SystemCPUUsage=\""+String.valueOf(formatter.format(systemCPUUsage))+"\"");
			
		} catch (Throwable e) {
			
			EUMLog.log(module, "Exception getting System CPU Usage");
			e.printStackTrace();
		}

		//Adding System time diff metric
		try{
			int systimeDiffStatus = 1; // 1 means sys time is as per accepted value and 0 indicates that it's not as per accpeted value.
			// A null offset fails on unboxing, lands in the catch and leaves the attribute out.
			// Otherwise an offset of -420000 ms, seven minutes, exceeds the threshold and gives
			// status 0.
			Long timeDiff = ObjectHolder.getInstance().getServerAgentTimeDiff();
			if(Math.abs(timeDiff) > FIVE_MINUTE_SYSTIME_THRESHOLD){
				systimeDiffStatus = 0;
			}
			builder.append(" systemtimestatus=\"").append(String.valueOf(systimeDiffStatus)).append("\"");
		}catch(Throwable th){
			EUMLog.log(module, "Exception checking system time diff metric");
			th.printStackTrace();
		}

		builder.append(" CommittedVirtualMemory=\""+ String.valueOf(bean.getCommittedVirtualMemorySize()/mb)+"\"");

		builder.append(" FreePhysicalMemory=\""+String.valueOf(pfree)+"\"");
		builder.append(" UsedPhysicalSpace=\""+String.valueOf(pused)+"\"");
		builder.append(" TotalPhysicalMemory=\""+String.valueOf(ptotal)+"\"");
		builder.append(" FreeSwapSpace=\""+String.valueOf(sfree)+"\"");
		builder.append(" UsedSwapSpace=\""+String.valueOf(sused)+"\"");
		builder.append(" TotalSwapSpace=\""+String.valueOf(stotal)+"\"");
		builder.append(" pendingcount=\""+String.valueOf(memoryMXBean.getObjectPendingFinalizationCount())+"\"");
		builder.append(" threadcount=\""+String.valueOf(threadMXBean.getThreadCount())+"\"");
		builder.append(" daemonthreadcount=\""+String.valueOf(threadMXBean.getDaemonThreadCount())+"\"");
		builder.append(" peakthreadcount=\""+String.valueOf(threadMXBean.getPeakThreadCount())+"\"");
		builder.append(" totalthreadcount=\""+String.valueOf(threadMXBean.getTotalStartedThreadCount())+"\"");
		builder.append(" uptime=\""+String.valueOf(runtimeMXBean.getUptime())+"\"");
		builder.append(" starttime=\""+String.valueOf(runtimeMXBean.getStartTime())+"\"");

		double Husage = 0;
		double NHusage = 0;
		// Long division, so a heap at 45.9 percent of its maximum is reported as 45.0.
		Husage = ((memoryMXBean.getHeapMemoryUsage().getUsed()*100)/(memoryMXBean.getHeapMemoryUsage().getMax()));
		// Non-heap has no defined maximum on most JVMs (getMax -1); the committed size is the limit then.
		long nhLimit = memoryMXBean.getNonHeapMemoryUsage().getMax() > 0 ? memoryMXBean.getNonHeapMemoryUsage().getMax() : memoryMXBean.getNonHeapMemoryUsage().getCommitted();
		NHusage = ((memoryMXBean.getNonHeapMemoryUsage().getUsed()*100)/nhLimit);

		builder.append(" Hinit=\""+ String.valueOf(memoryMXBean.getHeapMemoryUsage().getInit()/mb) +"\"");
		builder.append(" Hmax=\""+ String.valueOf(memoryMXBean.getHeapMemoryUsage().getMax()/mb) +"\"");
		builder.append(" Hused=\""+ String.valueOf(memoryMXBean.getHeapMemoryUsage().getUsed()/mb) +"\"");
		builder.append(" Hcommited=\""+ String.valueOf(memoryMXBean.getHeapMemoryUsage().getCommitted()/mb) +"\"");
		builder.append(" Husage=\""+String.valueOf(Husage)+"\"");

		builder.append(" NHinit=\""+ String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getInit()/mb) +"\"");
		builder.append(" NHmax=\""+ String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getMax()/mb) +"\"");
		builder.append(" NHused=\""+ String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getUsed()/mb) +"\"");
		builder.append(" NHcommited=\""+ String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getCommitted()/mb) +"\"");
		builder.append(" NHusage=\""+String.valueOf(NHusage)+"\"");
		
		//Get OS and JVM level metrics
		SystemMetricsExecutor systemMetrics = null;
		
		try {
			
			// The executor is chosen by osname, which may already hold the Windows name set by an
			// earlier report; when none is returned, memoryusage falls back to the MXBean
			// percentage.
			systemMetrics = OnPremisePollerUtil.getPollerCommandExecutor(osname);
		} catch (Exception e) {
			EUMLog.log(module, "Exception while getting v2 metrics");
		}
		
		if ( systemMetrics != null) {
			
			// The script is run on every collection before any of the executor getters below are
			// read.
			systemMetrics.runProbeMetricsScript(locid);
			long totalSystemMemory = systemMetrics.getSystemTotalMemoryInfo();
			long freeSystemMemory = systemMetrics.getSystemFreeMemoryInfo();
			long usedSystemMemory = totalSystemMemory - freeSystemMemory;
			// Done in double, so 12000 MB used of 16000 MB gives "75.00".
			double usedMemoryPercentage = ((double)usedSystemMemory*100)/(double)totalSystemMemory;
			
			builder.append(" systemCpuInPercentageV2=\""+String.format( "%.2f", systemMetrics.getSystemCPUInfo())+"\"");
			builder.append(" systemTotalMemoryInMBV2=\""+String.valueOf(totalSystemMemory)+"\"");
			builder.append(" systemFreeMemoryInMBV2=\""+String.valueOf(freeSystemMemory)+"\"");
			builder.append(" systemUsedMemoryInMBV2=\""+String.valueOf(usedSystemMemory)+"\"");
			builder.append(" systemUsedMemoryInPercentageV2=\""+String.format( "%.2f", usedMemoryPercentage)+"\"");
			builder.append(" memoryusage=\""+ String.format( "%.2f", usedMemoryPercentage) +"\"");

			if (osname.toLowerCase().contains("window")) {
				builder.append(" pollerJVMCpuInPercentageV2=\""+String.format( "%.2f", systemMetrics.getJVMCPUInfo())+"\"");
			}else {
				// Outside Windows the JVM figure is divided by the core count, e.g. 200 on 8 cores
				// gives "25.00".
				builder.append(" pollerJVMCpuInPercentageV2=\""+String.format( "%.2f", (systemMetrics.getJVMCPUInfo()/processorscount))+"\"");
			}
			builder.append(" pollerJVMMemoryInPercentageV2=\""+String.format( "%.2f", systemMetrics.getJVMMemoryInfo())+"\"");
			
		} else builder.append(" memoryusage=\""+ String.valueOf(usage) +"\"");
		
		try {
			
			// Both paths hang off the eum.home system property; each size attribute is written
			// only when its file or directory exists.
			File dir = new File(System.getProperty("eum.home") + File.separator + "logs");
			if (dir.exists()) {
				long size = FileUtils.sizeOfDirectory(dir);
				builder.append(" logsDirectorySizeInBytes=\""+ size +"\"");
			}

			File zip = new File(System.getProperty("eum.home") + File.separator + "temp" + File.separator + "logs.zip");
			if (zip.exists()) {
				long size = FileUtils.sizeOf(zip);
				builder.append(" logsZipSizeInBytes=\""+ size +"\"");
			}
			
		} catch (Exception e) {
			EUMLog.log(module, "Exception while getting logs/logs.zip size");
		}
		
		try {
			
			Path zipPath = Paths.get(System.getProperty("eum.home") + File.separator + "temp" + File.separator + "logs.zip");
			
			if (zipPath.toFile().exists()) {
				
				BasicFileAttributes attrs = Files.readAttributes(zipPath, BasicFileAttributes.class);
				// The zip's last-modified time stands in for when it was generated.
				long generationTimeInMillis = attrs.lastModifiedTime().toMillis();
				
				builder.append(" logsZipGeneratedTimeInMillis=\""+ generationTimeInMillis +"\"");
			}
		} catch (Exception e) {
			EUMLog.log(module, "Exception while getting logs zip generated time");
		}

		DCTaskResult dcTaskResult = DCTaskWatcher.getStats();
		builder.append(" dcActiveTaskCount=\"").append(dcTaskResult.getActiveTaskCount()).append("\"");
		builder.append(" dcActiveLongRunningTaskCount=\"").append(dcTaskResult.getActiveLongRunningTaskCount()).append("\"");
		builder.append(" dcCancelledTaskCount=\"").append(dcTaskResult.getCancelledTaskCount()).append("\"");
		builder.append(" dcCancelledLongRunningTaskCount=\"").append(dcTaskResult.getCancelledLongRunningTaskCount()).append("\"");
		builder.append(" dcTotalTaskCount=\"").append(dcTaskResult.getTotalTaskCount()).append("\"");
		builder.append(" dcTotalLongRunningTaskCount=\"").append(dcTaskResult.getTotalLongRunningTaskCount()).append("\"");

		long totalMonitorConfigCount = ObjectHolder.getInstance().getMonitorConfDetails().getTotalMonitorConfigCount();
		builder.append(" totalMonitorConfigCount=\"").append(totalMonitorConfigCount).append("\"");

		try{
			// The task status map is read on the first call and then at most once every six hours
			// across all instances; the timestamp is set before the read, so a failing read also
			// waits six hours. On other collections these three attributes are absent.
			if(lastFutureTaskMetricFetchTime == 0 || ((System.currentTimeMillis() - lastFutureTaskMetricFetchTime) > TimeUnit.HOURS.toMillis(6))){
				lastFutureTaskMetricFetchTime = System.currentTimeMillis();
				Map<MonitorConfDetails.ScheduledFutureTaskStatus, Integer> taskStatusVsCount = ObjectHolder.getInstance().getMonitorConfDetails().getTaskStatusVsCount();
				if(null != taskStatusVsCount && !taskStatusVsCount.isEmpty()){
					// Statuses missing from the map are reported as 0.
					builder.append(" activeDCTaskCount=\"").append(taskStatusVsCount.getOrDefault(MonitorConfDetails.ScheduledFutureTaskStatus.ACTIVE, 0)).append("\"");
					builder.append(" cancelledDCTaskCount=\"").append(taskStatusVsCount.getOrDefault(MonitorConfDetails.ScheduledFutureTaskStatus.CANCELLED, 0)).append("\"");
					builder.append(" completedDCTaskCount=\"").append(taskStatusVsCount.getOrDefault(MonitorConfDetails.ScheduledFutureTaskStatus.DONE, 0)).append("\"");
				}
				EUMLog.log(module, "Monitor DC Tasks metrics -" + taskStatusVsCount);
			}

		} catch (Throwable throwable){
			EUMLog.log(module, "Exception while getting DC Tasks metrics" + Util.getStackTrace(throwable));
		}


		return builder;
	}



	@SuppressWarnings("unused")
	private String getMemoryPoolInfo() {

		StringBuffer buffer = new StringBuffer();
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();		 
		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();
			// A pool with no defined maximum (getMax -1, such as Metaspace) is measured against its committed size.
			long limit = item.getUsage().getMax() > 0 ? item.getUsage().getMax() : item.getUsage().getCommitted();
			long usage = limit > 0 ? (item.getUsage().getUsed()*100)/limit : 0;
			long max = item.getUsage().getMax();
			long used = item.getUsage().getUsed();
			long init = item.getUsage().getInit();
			String type = item.getType().name();
			buffer.append("<JVMMEMORY");
			buffer.append(" type=\""+type+"\"");
			buffer.append(" name=\""+item.getName()+"\"");
			buffer.append(" usage=\""+usage+"\"");
			buffer.append(" max=\""+max/mb+"\""); 
			buffer.append(" used=\""+used/mb+"\""); 
			buffer.append(" init=\""+init/mb+"\""); 
			buffer.append(" ct=\""+String.valueOf(collectionTime)+"\"");
			buffer.append("/>\n");
		}
		return buffer.toString();
	}

	/**
	 * Returns process CPU as a percentage of all processors. It is derived as CPU nanoseconds over
	 * (uptime milliseconds * 10000 * processors), which equals ns / (ms * 1e6) * 100 spread over
	 * the cores. For example, 30e9 ns of CPU during 60000 ms on 2 processors gives 25. Results are
	 * capped at 99, and anything at or below 1 is reported as 1.
	 */
	private synchronized double getCpuUsage() {

		double cpuUsage = 0;

		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(); 

		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();


		// The first sample uses the whole uptime as its interval and stores that reading as the
		// baseline for the next call.
		if(lastSystemTime == 0){

			lastSystemTime = runtimeMXBean.getUptime();
			if(operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean){
				lastProcessCpuTime = operatingSystemMXBean.getProcessCpuTime();
			}			

			cpuUsage = Math.min(99F, lastProcessCpuTime / (lastSystemTime * 10000F * (processorscount)));
			
			if(cpuUsage <= 1)
				return 1;
			else return cpuUsage;

		}

		long systemTime = runtimeMXBean.getUptime();
		long processCpuTime = 0;
		if(operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean){
			processCpuTime = operatingSystemMXBean.getProcessCpuTime();
		}

		// Later samples use only the deltas since the previous call, so calls farther apart
		// average over a longer window.
		cpuUsage = Math.min(99F, (processCpuTime - lastProcessCpuTime) / ((systemTime - lastSystemTime) * 10000F * (processorscount)));

		lastSystemTime = systemTime;
		lastProcessCpuTime = processCpuTime;
		
		if(cpuUsage <= 1)
			return 1;
		else return cpuUsage;

	}
	
	/**
	 * Reads the CpuLoad attribute first and falls back to SystemCpuLoad when that read fails or
	 * yields 0; the 0 to 1 fraction is scaled to percent, and 0 is returned if both reads fail.
	 */
	private double getSystemCpuUsage() {
		
		double cpuLoad = 0D;
		try {
			cpuLoad = (double)ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "CpuLoad");
		} catch (JMException e) {
			
			EUMLog.log(module, "Exception in getting System CPU Usage. CpuLoad="+e.getMessage());
		}
		if(cpuLoad == 0) {
			try {
				cpuLoad = (double)ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "SystemCpuLoad");
			} catch (JMException e) {
				
				EUMLog.log(module, "Exception in getting System CPU Usage. SystemCpuLoad="+e.getMessage());
			}
		}

		return cpuLoad*100;
	}

	/**
	 * The first call only records the time, so a dump can happen no earlier than the second
	 * collection. With a 30 minute interval and collections every 5 minutes, the first dump comes
	 * on the seventh call.
	 */
	private void doThreadDump() {

		long currentTime = System.currentTimeMillis();
		long logInterval = VMWareConfigUtil.getThreadDumpInterval();

		if (lastThreadDumpTime == 0) {
			lastThreadDumpTime = currentTime;
		} else if ((currentTime - lastThreadDumpTime) >= logInterval) {
			lastThreadDumpTime = currentTime;

			ThreadDump.threadDump();
		}
	}

	private String getUpgradeErrorCode(){
		Properties upgradeFailedProps = OnPremisePollerUtil.getAndRemoveUpgradeFailedInfoFile();
		if (upgradeFailedProps != null) {
			return upgradeFailedProps.getProperty("UpgradeFailedErrorCode");
		}
		return null;
	}

	/**
	 * Sums the %CPU and %MEM columns (fields 9 and 10 of top's default layout) of processes
	 * started from the agent's working directory whose line contains "/NetworkPlus". A parse
	 * failure aborts the whole method with no attributes written, and the finally block closes the
	 * reader and destroys the process on every path.
	 */
	private void appendNetworkMetrics(StringBuilder sb) {
		Process process = null;
		BufferedReader reader = null;
		try {
			// Returns before starting any process on Windows, so the two attributes never appear
			// there.
			if (osname.toLowerCase().contains("window")) {
				return;
			}

			ProcessBuilder processBuilder = new ProcessBuilder();
			// The child shell inherits the JVM's working directory, and the last line printed is
			// kept as that path.
			processBuilder.command(Arrays.asList(new String[] { "bash", "-c", "pwd" }));
			process = processBuilder.start();
			reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			String dir = "";
			while ((line = reader.readLine()) != null) {
				dir = line;
			}
			int exitCode = process.waitFor();
			IOUtils.closeQuietly(reader);
			process.destroy();

			// COLUMNS=500 keeps top from truncating the full command lines shown by -c; -b and -n
			// 1 give a single non-interactive snapshot, and grep keeps lines that mention the
			// working directory.
			String command = "COLUMNS=500 top -c -b -n 1 | grep \"" + dir + "\"";
			processBuilder.command(Arrays.asList(new String[]{"bash", "-c", command}));
			process = processBuilder.start();
			reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			double totalCpu = 0;
			double totalMem = 0;
			while ((line = reader.readLine()) != null) {
				if(!line.contains("/NetworkPlus")){
					continue;
				}
				String[] procParts = line.trim().split("\\s+");
				totalCpu += Double.parseDouble(procParts[8]);
				totalMem += Double.parseDouble(procParts[9]);
			}
			exitCode = process.waitFor();

			// CPU is normalised by the core count, e.g. 150 summed over 4 cores gives 37.5; memory
			// is reported as summed.
			sb.append(" networkCpuUsageV2=\"").append(totalCpu/processorscount).append("\"");
			sb.append(" networkMemUsageV2=\"").append(totalMem).append("\"");
		}catch(Exception ex){
			EUMLog.log(module, "Exception while getting nw module cpu and memory utilization="+ex.getMessage());
		} finally {
			IOUtils.closeQuietly(reader);
			if (process != null) {
				process.destroy();
			}
		}
	}
}
