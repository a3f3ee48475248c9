/*
 * Buffers XML report fragments in memory, keyed first by poller key and then by monitor id, in
 * separate stores for immediate and general reports, and later drains them into batched report
 * documents. Saving resolves the poller key from the monitor's cached configuration and appends
 * the fragment to a bounded per-monitor queue. Draining polls every queue and trims each fragment
 * to start at its first DC, RESULTS or Url element. It then concatenates fragments into an
 * APP-wrapped XML document, starting a new batch when a size limit, or for general reports a
 * fragment-count limit, would be passed. General reports are also spread across sender directories
 * by a hash of the monitor id. Both stores are static and shared; saving is synchronized while
 * draining is not.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.reports.models.DCCountReportFileContent;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PollerReportStorageUtil {

	private static ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> pollerKeyVsGeneralReportMap = new ConcurrentHashMap<>();// Map of reports. Customer Poller Key vs Monitor Key vs XML Data
	private static ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> pollerKeyVsImmediateReportMap = new ConcurrentHashMap<>();// Map of Immediate reports. Customer Poller Key vs Monitor Key vs XML Data
	private final static long MAX_REPORT_SIZE = ReportConfigurationConstants.getReportMaxFileSize();
	private static final String REPORT_DATA_XML_PATTERN = "<?xml version=\"1.0\" standalone=\"no\"?><APP>{0}</APP>";
	private static final String DC_XML_NODE_PREFIX = "<DC";
	private static final String RESULTS_XML_NODE_PREFIX = "<RESULTS";
	private static final String URL_XML_NODE_PREFIX = "<Url";
	private static final int MAX_DC_COUNT_PER_REPORT = ReportConfigurationConstants.getMaxDataPointPerReportCount();
	/**
	 * LinkedBlockingQueue.add throws IllegalStateException once 100 reports are queued for one
	 * monitor. That exception reaches the caller of saveImmediateReport or saveGeneralReport.
	 */
	private static final int MONITOR_REPORT_QUEUE_CAPACITY = 100;

	/**
	 * Synchronized so that two concurrent saves for a new poller key or monitor id cannot each
	 * create their own map or queue, which would let one put overwrite the other's report. The two
	 * puts register newly created containers; for containers that already exist they store the
	 * same objects again.
	 */
	private static synchronized void saveReport(String pollerKey, String id, String report, ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> reportMap) {

		ConcurrentHashMap<String, LinkedBlockingQueue<String>> customerReportMap = reportMap.get(pollerKey);
		if (customerReportMap != null) {
			LinkedBlockingQueue<String> monitorReportQueue = customerReportMap.get(id);
			if (monitorReportQueue == null)
				monitorReportQueue = new LinkedBlockingQueue<>(MONITOR_REPORT_QUEUE_CAPACITY);

			monitorReportQueue.add(report);
			customerReportMap.put(id, monitorReportQueue);
		} else {
			customerReportMap = new ConcurrentHashMap<>();
			LinkedBlockingQueue<String> monitorReportQueue = new LinkedBlockingQueue<>(MONITOR_REPORT_QUEUE_CAPACITY);
			monitorReportQueue.add(report);
			customerReportMap.put(id, monitorReportQueue);
		}
		reportMap.put(pollerKey, customerReportMap);
	}

	public static void saveImmediateReport(String id, String report) {
		String pollerKey = getPollerKey(id);
		saveReport(pollerKey, id, report, pollerKeyVsImmediateReportMap);
	}

	public static void saveGeneralReport(String id, String report) {
		String pollerKey = getPollerKey(id);
		saveReport(pollerKey, id, report, pollerKeyVsGeneralReportMap);
	}

	/**
	 * Returns the monitor's "locid" when its cached configuration has one that differs from this
	 * agent's id. Otherwise it returns the agent's own id, so reports from unknown or local
	 * monitors are filed under the agent's key.
	 */
	private static String getPollerKey(String monitorId) {

		Hashtable<String, Object> monitorConfig = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + monitorId);
		if (monitorConfig != null && monitorConfig.containsKey("locid") && !((String) monitorConfig.get("locid")).equals(ServerAgentConstants.getAgentUniqueID())) {
			return (String) monitorConfig.get("locid");
		}
		return ServerAgentConstants.getAgentUniqueID();
	}

	/**
	 * One running buffer is shared across all monitors of a poller key. It is flushed when it is
	 * non-empty and adding the next fragment would exceed MAX_REPORT_SIZE. With a limit of 1000
	 * and fragments of 600, 300 and 200 bytes, the first two make 900; adding 200 would make 1100,
	 * so those two are emitted and the 200-byte fragment starts a new batch. A fragment larger
	 * than the limit still goes out alone, because the buffer is empty when it is added.
	 */
	public static ArrayList<DCCountReportFileContent> getAndRemoveImmediateReports() {
		ArrayList<DCCountReportFileContent> reportXMLDataList = new ArrayList<>();

		int reportSize = 0;
		StringBuilder reportXMLData = new StringBuilder();
		int dcCount = 0;
		try {
			for (Map.Entry<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> immediateReportIDVsReport : pollerKeyVsImmediateReportMap.entrySet()) {

				// A null key marks the agent's own reports. Any other poller key travels with each
				// batch it produces.
				String propagatedPollerGroupKey = (immediateReportIDVsReport.getKey() != ServerAgentConstants.getAgentUniqueID()) ? immediateReportIDVsReport.getKey() : null;
				for (Map.Entry<String, LinkedBlockingQueue<String>> report : immediateReportIDVsReport.getValue().entrySet()) {
					String reportKey = report.getKey();
					LinkedBlockingQueue<String> reportsQueue = report.getValue();

					try {
						while (reportsQueue.peek() != null) {
							// The size is taken in default-charset bytes from a peek, so the flush
							// decision is made before the fragment leaves the queue.
							int tempSize = reportsQueue.peek().getBytes().length;
							if (reportXMLData.length() != 0 && reportSize + tempSize > MAX_REPORT_SIZE) {
								String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLData.toString());
								reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCount, propagatedPollerGroupKey));
								LoggerUtil.REPORT_SENDER_LOGGER
										.info(String.format("report %s of size: %d KB being added to report list. Current list size: %d and dc count %d", reportKey, ((reportSize == 0 ? tempSize : reportSize) / 1000),
												reportXMLDataList.size(), dcCount));

								reportXMLData = new StringBuilder();
								reportSize = 0;
								dcCount = 0;
							}
							String headReport = reportsQueue.poll();
							reportSize = reportSize + tempSize;
							// Drops everything before the first DC, RESULTS or Url element, such
							// as an XML declaration, checking the prefixes in that order. A
							// fragment containing none of them is kept whole.
							if (headReport.indexOf(DC_XML_NODE_PREFIX) > -1) { headReport = headReport.substring(headReport.indexOf(DC_XML_NODE_PREFIX));
							} else if (headReport.indexOf(RESULTS_XML_NODE_PREFIX) > -1) { headReport = headReport.substring(headReport.indexOf(RESULTS_XML_NODE_PREFIX));
							} else if (headReport.indexOf(URL_XML_NODE_PREFIX) > -1) { headReport = headReport.substring(headReport.indexOf(URL_XML_NODE_PREFIX)); }

							reportXMLData.append(headReport);
							// dcCount counts fragments, not the elements inside them.
							dcCount++;
						}
					} catch (Exception e) {
						// An exception stops draining only this monitor's queue. Fragments already
						// appended stay in the buffer, and the loop moves on to the next monitor.
						LoggerUtil.REPORT_SENDER_LOGGER.error("Exception processing report key:" + reportKey + " with value:" + reportsQueue + ". Removing the entry from the reports map.");
						LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
					}
				}

				// Flushing at the end of each poller key keeps every batch to a single poller key.
				if (reportXMLData.length() != 0) {
					String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLData.toString());
					reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCount, propagatedPollerGroupKey));

					// start fresh for the next poller group
					reportXMLData = new StringBuilder();
					reportSize = 0;
					dcCount = 0;
				}
			}

		} catch (Exception e) {
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting reports:");
			LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
		}

		return reportXMLDataList;
	}

	/**
	 * Each poller key gets one buffer, byte size and fragment count per sender index. A buffer is
	 * emitted when it already holds fragments and either the next fragment would pass
	 * MAX_REPORT_SIZE or the count has reached MAX_DC_COUNT_PER_REPORT. For example, with a count
	 * limit of 2, three fragments for one index give a batch of 2 and then a final batch of 1.
	 * Every batch records its target directory, which is REPORT_HOME plus the folder for its
	 * index.
	 */
	public static ArrayList<DCCountReportFileContent> getAndRemoveGeneralReports() {

		int generalReportDirectoryCount = ReportConfigurationConstants.getGeneralReportSenderThreadCount();
		ArrayList<DCCountReportFileContent> reportXMLDataList = new ArrayList<>();

		for (Map.Entry<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> generalReportIDVsReport : pollerKeyVsGeneralReportMap.entrySet()) {

			ArrayList<StringBuilder> reportXMLDataArrayList = new ArrayList<>();
			int[] reportSizes = new int[generalReportDirectoryCount];
			int[] dcCounts = new int[generalReportDirectoryCount];

			String propagatedPollerGroupKey = (generalReportIDVsReport.getKey() != ServerAgentConstants.getAgentUniqueID()) ? generalReportIDVsReport.getKey() : null;

			for (int i = 0; i < generalReportDirectoryCount; i++)
				reportXMLDataArrayList.add(new StringBuilder());
			try {
				for (Map.Entry<String, LinkedBlockingQueue<String>> report : generalReportIDVsReport.getValue().entrySet()) {
					String reportKey = report.getKey();
					// While the thread count stays the same, a given monitor id always maps to the
					// same index and therefore the same directory.
					int reportnumber = getGeneralReportSenderIndex(reportKey);
					LinkedBlockingQueue<String> reportsQueue = report.getValue();
					try {

						while (reportsQueue.peek() != null) {
							int tempSize = reportsQueue.peek().getBytes().length;
							if (dcCounts[reportnumber] > 0 && (reportSizes[reportnumber] + tempSize > MAX_REPORT_SIZE || dcCounts[reportnumber] >= MAX_DC_COUNT_PER_REPORT)) {

								String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLDataArrayList.get(reportnumber).toString());
								String reportsGeneralDirectoryName = com.calvodex.eum.agent.reports.utilities.ReportUtil.getGeneralReportFolderFromReportNumber(reportnumber);
								reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCounts[reportnumber], propagatedPollerGroupKey,
										ReportConfigurationConstants.REPORT_HOME + File.separator + reportsGeneralDirectoryName));

								LoggerUtil.REPORT_SENDER_LOGGER.info(String.format("report-%s of size-%d KB being added to report folder-%s and dc count-%d", reportKey,
										((reportSizes[reportnumber] == 0 ? tempSize : reportSizes[reportnumber]) / 1000), reportsGeneralDirectoryName, dcCounts[reportnumber]));

								reportXMLDataArrayList.set(reportnumber, new StringBuilder());
								reportSizes[reportnumber] = 0;
								dcCounts[reportnumber] = 0;
							}

							String headReport = reportsQueue.poll();
							reportSizes[reportnumber] = reportSizes[reportnumber] + tempSize;

							if (headReport.indexOf(DC_XML_NODE_PREFIX) > -1) {
								headReport = headReport.substring(headReport.indexOf(DC_XML_NODE_PREFIX));
							} else if (headReport.indexOf(RESULTS_XML_NODE_PREFIX) > -1) {
								headReport = headReport.substring(headReport.indexOf(RESULTS_XML_NODE_PREFIX));
							} else if (headReport.indexOf(URL_XML_NODE_PREFIX) > -1) {
								headReport = headReport.substring(headReport.indexOf(URL_XML_NODE_PREFIX));
							}

							dcCounts[reportnumber]++;
							reportXMLDataArrayList.get(reportnumber).append(headReport);

						}
					} catch (Exception e) {
						LoggerUtil.REPORT_SENDER_LOGGER.error("Exception processing report key:" + reportKey + " with value:" + reportsQueue + ". Removing the entry from the reports map.");
						LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
					}
				}
				// After all monitors of the poller key are drained, each index whose buffer has a
				// non-zero byte size is emitted as one last batch.
				for (int i = 0; i < generalReportDirectoryCount; i++) {
					if (reportSizes[i] != 0) {
						String reportsGeneralDirectoryName = com.calvodex.eum.agent.reports.utilities.ReportUtil.getGeneralReportFolderFromReportNumber(i);
						String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLDataArrayList.get(i).toString());
						reportXMLDataList.add(
								new DCCountReportFileContent(reportXML, dcCounts[i], propagatedPollerGroupKey, ReportConfigurationConstants.REPORT_HOME + File.separator + reportsGeneralDirectoryName));
					}
				}
			} catch (Exception e) {
				LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting reports:");
				LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
			}
		}

		return reportXMLDataList;

	}

	/**
	 * The result lies in the range from 0 to the sender thread count minus 1. For example, a
	 * hashCode of -5 masks to 2147483643, and with a count of 4 that gives index 3. A thread count
	 * of zero makes the modulo throw ArithmeticException.
	 */
	public static int getGeneralReportSenderIndex(String monitorKey) {

		// generate hash code of monitor id sent in the report
		int monitorHashCode = monitorKey.hashCode();

		// & operation with 0x7fffffff is used to remove the negative value in the hash code
		// % operation is used determine the reporter directory number in which the report has to be saved
		return (monitorHashCode & 0x7fffffff) % ReportConfigurationConstants.getGeneralReportSenderThreadCount();
	}

	/**
	 * Sums the byte lengths over a toArray snapshot, so changes to the queue during counting do
	 * not affect the result. An element whose size fails to compute is printed and skipped.
	 */
	private static int getQueueContentSize(LinkedBlockingQueue<String> reportsQueue) {
		int contentSize = 0;
		Object[] reportsArray = reportsQueue.toArray();
		for (int i = 0; i < reportsArray.length; i++) {
			try {
				contentSize = contentSize + reportsArray[i].toString().getBytes().length;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return contentSize;
	}

}
