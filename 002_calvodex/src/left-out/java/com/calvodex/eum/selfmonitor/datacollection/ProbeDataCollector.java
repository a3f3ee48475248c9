/*
 * Gathers host and JVM self-monitoring figures from the platform management beans and renders them
 * as one XML string, returned in a map under the key xmlResponse. startDatacollection fixes the
 * collection time and agent id. getReponseInMap then builds the XML through getReponseInXml, which
 * pulls the attribute block from metrics and a CPU fraction from getCpuUsage. metrics must run
 * before getCpuUsage because it refreshes processorscount, the divisor of the CPU figure. The CPU
 * counters are static, so their baseline is shared by all instances of the class.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class ProbeDataCollector implements DataCollectorInterface {

	String module = "COMMONDC";

	private String osname = System.getProperty("os.name");

	private String osversion = System.getProperty("os.version");

	private String osarch = System.getProperty("os.arch");

	/**
	 * Agent id set on each collection and written into the XML as both mid and locid.
	 */
	private String locid;

	private String errmsg = "";

	/**
	 * Set to 1 only inside getReponseInXml, after getReponseInMap has already tested it, so
	 * errorCode becomes 0 only from the second collection on the same instance.
	 */
	private int availability = 0;

	private int errorCode = 1000;

	private String collectionTime = "";
	private String vendor = System.getProperty("java.vendor");
	private String jvm = System.getProperty("java.vm.name");
	/**
	 * Refreshed from the OS bean by metrics on every collection and possibly replaced by the
	 * Windows core count afterwards; it is the divisor of the CPU fraction.
	 */
	private int processorscount;

	/**
	 * One map per instance, reused across calls: each collection overwrites its xmlResponse entry
	 * and returns the same map object.
	 */
	private HashMap<String, String> probedatamap = new HashMap<String, String>();

	/**
	 * Bytes per MiB (2^20); byte counts are divided by it with integer division, so 1,572,864
	 * bytes reports as 1.
	 */
	private final Long mb = 1048576L;
	/* For CPU usage calculation */
	private static long lastSystemTime = 0L;
	/**
	 * Together with lastSystemTime, holds the previous reading in nanoseconds; a zero
	 * lastSystemTime means no baseline has been taken yet.
	 */
	private static long lastProcessCpuTime = 0L;

	/**
	 * Collects the self-monitoring data of this probe and returns it as xml.
	 * 
	 * @param config -
	 *            configuration, may contain the collection time "ct"
	 * @return HashMap<String,String> types has response xml.
	 */
	@Override
	public HashMap<String, String> startDatacollection(Hashtable config) {

		// The current epoch milliseconds, as a decimal string, are passed as the default for the
		// ct entry.
		collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");

		locid = ServerAgentConstants.getAgentUniqueID();
		return getReponseInMap();
	}

	private HashMap<String, String> getReponseInMap() {

		if (availability == 1)
			errorCode = 0;

		probedatamap.put("xmlResponse", getReponseInXml());

		return probedatamap;
	}

	private String getReponseInXml() {

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC ");
		sb.append(" mid=\"").append(String.valueOf(locid)).append("\"");
		sb.append(" locid=\"").append(String.valueOf(locid)).append("\"");
		// Forced to 1 before it is written, so every response reports the probe as available.
		availability = 1;
		sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
		// Response time is the fixed text 10, not a measurement.
		sb.append(" responsetime=\"").append(String.valueOf("10")).append("\"");
		sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
		sb.append(" reason=\"").append(String.valueOf(errmsg)).append("\"");
		sb.append(metrics());
		// The pattern pads to at least two integer digits and keeps two decimals. A CPU fraction
		// of 0.125 prints as 00.12 under DecimalFormat's default half-even rounding, and the
		// first-call 0 prints as 00.00.
		DecimalFormat formatter = new DecimalFormat("#00.00");
		sb.append(" cpuusage=\"").append(String.valueOf(formatter.format(getCpuUsage()))).append("\"");
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is read as pid@host and cut at the first @; a name without @ makes
		// indexOf return -1 and substring throw.
		pid = pid.substring(0, pid.indexOf("@"));
		sb.append(" pid=\"").append(String.valueOf(pid)).append("\"");
		sb.append(">\n");

		sb.append("<ASSET");
		sb.append(" mid=\"").append(String.valueOf(locid)).append("\"");
		sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");

		/*
		 * Prefer the Windows OS details when they have been detected separately.
		 */
		if (Constants.windows_os != null) {
			// The os fields are never reset from the system properties, so these Windows overrides
			// last for the rest of the instance's life.
			osname = Constants.windows_os;
		}

		if (Constants.windows_os_version != null) {
			osversion = Constants.windows_os_version;
		}

		if (Constants.windows_cpu_cores != null) {
			// This runs after getCpuUsage, so the Windows core count reaches only the ASSET
			// attribute; metrics resets processorscount from the OS bean before the next CPU
			// division. A non-numeric value throws NumberFormatException.
			processorscount = Integer.parseInt(Constants.windows_cpu_cores);
		}

		// Name and version share one attribute, joined by a space.
		sb.append(" osname=\"").append(String.valueOf(osname)).append(" ").append(String.valueOf(osversion))
				.append("\"");
		sb.append(" osarch=\"").append(String.valueOf(osarch)).append("\"");
		sb.append(" vendor=\"").append(String.valueOf(vendor)).append("\"");
		sb.append(" jvm=\"").append(String.valueOf(jvm)).append("\"");
		sb.append(" processorscount=\"").append(String.valueOf(processorscount)).append("\" />");

		sb.append("</DC>");

		return sb.toString();
	}

	/**
	 * Builds the attribute text for physical memory, swap, threads, uptime, heap and non-heap
	 * figures, with sizes in MiB and usages as truncated whole percentages.
	 */
	private StringBuffer metrics() {

		StringBuffer buffer = new StringBuffer();

		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

		// Written here so that getCpuUsage, called later in getReponseInXml, divides by the
		// current processor count.
		processorscount = bean.getAvailableProcessors();

		long ptotal = bean.getTotalPhysicalMemorySize();
		long pfree = bean.getFreePhysicalMemorySize();
		long pused = ptotal - pfree;

		// The percentage is computed in long arithmetic and only then widened, so 3 GiB used of 8
		// GiB gives 37 and prints as 37.0; a total of zero throws ArithmeticException.
		double usage = (pused * 100L / ptotal);

		// Converted to MiB only after the percentage, so the ratio uses full byte precision.
		ptotal = ptotal / mb;
		pfree = pfree / mb;
		pused = pused / mb;

		long stotal = bean.getTotalSwapSpaceSize();
		long sfree = bean.getFreeSwapSpaceSize();
		long sused = stotal - sfree;

		stotal = stotal / mb;
		sfree = sfree / mb;
		sused = sused / mb;

		buffer.append(" CommittedVirtualMemory=\"")
				.append(String.valueOf(bean.getCommittedVirtualMemorySize() / mb.longValue())).append("\"");
		buffer.append(" FreePhysicalMemory=\"").append(String.valueOf(pfree)).append("\"");
		buffer.append(" UsedPhysicalSpace=\"").append(String.valueOf(pused)).append("\"");
		buffer.append(" TotalPhysicalMemory=\"").append(String.valueOf(ptotal)).append("\"");
		buffer.append(" FreeSwapSpace=\"").append(String.valueOf(sfree)).append("\"");
		buffer.append(" UsedSwapSpace=\"").append(String.valueOf(sused)).append("\"");
		buffer.append(" TotalSwapSpace=\"").append(String.valueOf(stotal)).append("\"");
		buffer.append(" memoryusage=\"").append(String.valueOf(usage)).append("\"");
		buffer.append(" pendingcount=\"").append(String.valueOf(memoryMXBean.getObjectPendingFinalizationCount()))
				.append("\"");
		buffer.append(" threadcount=\"").append(String.valueOf(threadMXBean.getThreadCount())).append("\"");
		buffer.append(" daemonthreadcount=\"").append(String.valueOf(threadMXBean.getDaemonThreadCount()))
				.append("\"");
		buffer.append(" peakthreadcount=\"").append(String.valueOf(threadMXBean.getPeakThreadCount())).append("\"");
		buffer.append(" totalthreadcount=\"").append(String.valueOf(threadMXBean.getTotalStartedThreadCount()))
				.append("\"");
		buffer.append(" uptime=\"").append(String.valueOf(runtimeMXBean.getUptime())).append("\"");
		buffer.append(" starttime=\"").append(String.valueOf(runtimeMXBean.getStartTime())).append("\"");

		// Heap usage as a truncated percentage of the heap maximum, e.g. 300 MiB used of 1024 MiB
		// gives 29.
		double Husage = (memoryMXBean.getHeapMemoryUsage().getUsed() * 100L / memoryMXBean.getHeapMemoryUsage()
				.getMax());
		// When the non-heap maximum is undefined (reported as -1) or zero, the committed size is
		// used instead, e.g. 40 MiB used of 64 MiB committed gives 62.
		long nhLimit = memoryMXBean.getNonHeapMemoryUsage().getMax() > 0 ? memoryMXBean.getNonHeapMemoryUsage()
				.getMax() : memoryMXBean.getNonHeapMemoryUsage().getCommitted();
		double NHusage = (memoryMXBean.getNonHeapMemoryUsage().getUsed() * 100L / nhLimit);

		buffer.append(" Hinit=\"")
				.append(String.valueOf(memoryMXBean.getHeapMemoryUsage().getInit() / mb.longValue()))
				.append("\"");
		buffer.append(" Hmax=\"").append(String.valueOf(memoryMXBean.getHeapMemoryUsage().getMax() / mb.longValue()))
				.append("\"");
		buffer.append(" Hused=\"").append(String.valueOf(memoryMXBean.getHeapMemoryUsage().getUsed() / mb.longValue()))
				.append("\"");
		buffer.append(" Hcommited=\"")
				.append(String.valueOf(memoryMXBean.getHeapMemoryUsage().getCommitted() / mb.longValue())).append("\"");
		buffer.append(" Husage=\"").append(String.valueOf(Husage)).append("\"");

		buffer.append(" NHinit=\"")
				.append(String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getInit() / mb.longValue()))
				.append("\"");
		buffer.append(" NHmax=\"")
				.append(String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getMax() / mb.longValue())).append("\"");
		buffer.append(" NHused=\"")
				.append(String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getUsed() / mb.longValue())).append("\"");
		buffer.append(" NHcommited=\"")
				.append(String.valueOf(memoryMXBean.getNonHeapMemoryUsage().getCommitted() / mb.longValue()))
				.append("\"");
		buffer.append(" NHusage=\"").append(String.valueOf(NHusage)).append("\"");

		return buffer;
	}

	private String getMemoryPoolInfo() {
		StringBuffer buffer = new StringBuffer();

		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();

		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();

			long limit = item.getUsage().getMax() > 0 ? item.getUsage().getMax() : item.getUsage().getCommitted();
			long usage = limit > 0 ? (item.getUsage().getUsed() * 100L / limit) : 0;
			long max = item.getUsage().getMax();
			long used = item.getUsage().getUsed();
			long init = item.getUsage().getInit();
			String type = item.getType().name();

			buffer.append("<JVMMEMORY");
			buffer.append(" type=\"" + type + "\"");
			buffer.append(" name=\"" + item.getName() + "\"");
			buffer.append(" usage=\"" + usage + "\"");
			buffer.append(" max=\"" + max / mb.longValue() + "\"");
			buffer.append(" used=\"" + used / mb.longValue() + "\"");
			buffer.append(" init=\"" + init / mb.longValue() + "\"");
			buffer.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
			buffer.append("/>\n");
		}

		return buffer.toString();
	}

	/**
	 * Returns the process CPU time over the wall time elapsed since the previous call, divided by
	 * processorscount, as a fraction (0.5 means half of all cores) rather than a percentage.
	 */
	private synchronized double getCpuUsage() {

		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();

		if (lastSystemTime == 0) {
			// first call: record the baseline counters
			lastSystemTime = System.nanoTime();
			if (operatingSystemMXBean instanceof OperatingSystemMXBean) {
				lastProcessCpuTime = ((OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuTime();
			}
			// The first call reports 0 because there is no interval to measure yet.
			return 0;
		}

		long systemTime = System.nanoTime();
		long processCpuTime = 0;

		if (operatingSystemMXBean instanceof OperatingSystemMXBean) {
			processCpuTime = ((OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuTime();
		}
		// Both deltas are in nanoseconds; e.g. 2,000,000,000 ns of CPU over 1,000,000,000 ns of
		// wall time gives 2.0, meaning two cores busy.
		double cpuUsage = (double) (processCpuTime - lastProcessCpuTime) / (systemTime - lastSystemTime);

		// The current readings become the baseline, so each figure covers only the interval since
		// the previous call on any instance.
		lastSystemTime = systemTime;
		lastProcessCpuTime = processCpuTime;

		// With 4 processors the 2.0 above becomes 0.5; a processorscount of 0 would give Infinity
		// or NaN.
		return cpuUsage / processorscount;
	}

}
