/*
 * Queues XML report fragments per monitor, grouped under a poller key, and later drains them into
 * batched report documents. Callers save fragments through the immediate or general entry points;
 * both resolve the poller key from the monitor's cached configuration and append to a bounded
 * per-monitor queue in one of two static maps. The two drain methods poll every queue empty, strip
 * each fragment to its first known element, and concatenate fragments into one APP-wrapped XML
 * string per batch, starting a new batch when the size limit would be exceeded. The general drain
 * also spreads monitors over ten parallel batches and caps each batch at fifty fragments.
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

	/**
	 * Poller key, then monitor id, then FIFO queue of raw general report XML; shared by all
	 * threads and drained by getAndRemoveGeneralReports.
	 */
	private static ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> pollerKeyVsGeneralReportMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>>();
	/**
	 * Same layout as the general map, but holds immediate reports drained by
	 * getAndRemoveImmediateReports.
	 */
	private static ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> pollerKeyVsImmediateReportMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>>();
	/**
	 * Byte limit per batch, compared against the sum of getBytes() lengths of the fragments in
	 * that batch.
	 */
	private static final long MAX_REPORT_SIZE = ReportConfigurationConstants.getReportMaxFileSize();
	private static final String REPORT_DATA_XML_PATTERN = "<?xml version=\"1.0\" standalone=\"no\"?><APP>{0}</APP>";
	private static final String DC_XML_NODE_PREFIX = "<DC";
	private static final String RESULTS_XML_NODE_PREFIX = "<RESULTS";
	private static final String URL_XML_NODE_PREFIX = "<Url";
	/**
	 * Fragment cap per batch, applied only by the general drain.
	 */
	private static final int MAX_DC_COUNT_PER_REPORT = 50;

	/**
	 * putIfAbsent followed by get lets concurrent callers share one inner map per poller key; the
	 * else branch runs only if that get returns null.
	 */
	private static void saveReport(String pollerKey, String id, String report, ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> reportMap) {
		reportMap.putIfAbsent(pollerKey, new ConcurrentHashMap<String, LinkedBlockingQueue<String>>());
		ConcurrentHashMap<String, LinkedBlockingQueue<String>> customerReportMap = reportMap.get(pollerKey);
		if (customerReportMap != null) {
			LinkedBlockingQueue<String> monitorReportQueue = customerReportMap.get(id);
			if (monitorReportQueue == null) {
				// A new queue holds at most 50 reports, and add throws IllegalStateException when
				// a 51st arrives before a drain, so the exception reaches the save caller.
				monitorReportQueue = new LinkedBlockingQueue<String>(50);
			}
			monitorReportQueue.add(report);
			customerReportMap.put(id, monitorReportQueue);
		} else {
			customerReportMap = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();
			LinkedBlockingQueue<String> monitorReportQueue = new LinkedBlockingQueue<String>(50);
			monitorReportQueue.add(report);
			customerReportMap.put(id, monitorReportQueue);
		}
		// Puts the inner map back under the poller key, which also restores it if it was removed
		// between the get and this point.
		reportMap.put(pollerKey, customerReportMap);
	}

	public static void saveImmediateReport(String id, String report) {
		String pollerKey = getPollerKey(id);
		saveReport(pollerKey,id,report,pollerKeyVsImmediateReportMap);
	}

	public static void saveGeneralReport(String id, String report) {
		String pollerKey = getPollerKey(id);
		saveReport(pollerKey,id,report,pollerKeyVsGeneralReportMap);
	}

	/**
	 * Uses the monitor's configured locid as the key only when it is present and differs from this
	 * agent's unique id; a missing config, a missing locid or a locid equal to the agent id all
	 * give the agent id.
	 */
	private static String getPollerKey(String monitorId) {
		Hashtable<String, Object> monitorConfig = (Hashtable<String, Object>) ObjectHolder.getInstance().getMonitorConfDetails()
				.getCacheConfiguration().get(""+monitorId);
		if(monitorConfig != null && monitorConfig.containsKey("locid") &&
				!((String) monitorConfig.get("locid")).equals(ServerAgentConstants.getAgentUniqueID())){
			return (String) monitorConfig.get("locid");
		} else {
			return ServerAgentConstants.getAgentUniqueID();
		}
	}

	/**
	 * Drains every immediate queue into batches of at most MAX_REPORT_SIZE bytes, one batch
	 * sequence per poller key; queues are emptied by poll, but the map entries stay in place.
	 */
	public static ArrayList<DCCountReportFileContent> getAndRemoveImmediateReports() {
		ArrayList<DCCountReportFileContent> reportXMLDataList = new ArrayList<DCCountReportFileContent>();
		// Batch state is reset after each flush, so these three values always describe only the
		// batch being built.
		int reportSize = 0;
		StringBuilder reportXMLData = new StringBuilder();
		int dcCount = 0;

		try {
			for (Map.Entry<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> immediateReportIDVsReport : pollerKeyVsImmediateReportMap.entrySet()) {
				String propagatedPollerGroupKey = (immediateReportIDVsReport.getKey() != ServerAgentConstants.getAgentUniqueID() ? immediateReportIDVsReport.getKey() : null);
				for (Map.Entry<String, LinkedBlockingQueue<String>> report : immediateReportIDVsReport.getValue().entrySet()) {
					String reportKey = report.getKey();
					LinkedBlockingQueue<String> reportsQueue = report.getValue();
					try {
						// Peeks before polling so the size of the next fragment is known before
						// deciding whether the current batch must be flushed first.
						while (reportsQueue.peek() != null) {
							int tempSize = reportsQueue.peek().getBytes().length;
							// Flushes only when the batch already holds something. With a limit of
							// 100 bytes, a batch of 80 bytes and a 30-byte fragment gives 110, so
							// the batch is flushed. A single fragment larger than the limit still
							// goes into an empty batch on its own.
							if (dcCount != 0 && !((reportSize) + tempSize <= (MAX_REPORT_SIZE))) {
								String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLData.toString());
								reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCount,propagatedPollerGroupKey));
								LoggerUtil.REPORT_SENDER_LOGGER.info("report of size: " + ((reportSize == 0 ? tempSize : reportSize) / 1000) + " KB being added to report list. Current list size: " + reportXMLDataList.size());
								reportXMLData = new StringBuilder();
								reportSize = 0;
								dcCount = 0;
							}
							// The size is counted from the whole raw report, before the prefix is
							// stripped below, so batches are sized by the input text.
							String headReport = reportsQueue.poll();
							reportSize = (reportSize) + tempSize;
							// Keeps the text from the first DC element, or else RESULTS, or else
							// Url, so that anything before it is dropped and the fragment can sit
							// inside the single APP wrapper. A report containing none of the three
							// is appended unchanged.
							if (headReport.indexOf(DC_XML_NODE_PREFIX) > -1)
								headReport = headReport.substring(headReport.indexOf(DC_XML_NODE_PREFIX));
							else if (headReport.indexOf(RESULTS_XML_NODE_PREFIX) > -1)
								headReport = headReport.substring(headReport.indexOf(RESULTS_XML_NODE_PREFIX));
							else if (headReport.indexOf(URL_XML_NODE_PREFIX) > -1)
								headReport = headReport.substring(headReport.indexOf(URL_XML_NODE_PREFIX));
							reportXMLData.append(headReport);
							dcCount++;
						}
					} catch (Exception e) {
						LoggerUtil.REPORT_SENDER_LOGGER.error("Exception processing report key:" + reportKey + " with value:" + reportsQueue + ". Removing the entry from the reports map.");
						LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
					}
				}
				// Flushes the remainder at the end of each poller key, so a batch never mixes
				// fragments from two poller keys.
				if (reportXMLData.length() != 0) {
					String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLData.toString());
					reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCount,propagatedPollerGroupKey));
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
	 * Works like the immediate drain, but each monitor is routed to one of ten parallel batches.
	 * Each finished batch records the general report folder for its slot under REPORT_HOME.
	 */
	public static ArrayList<DCCountReportFileContent> getAndRemoveGeneralReports() {
		ArrayList<DCCountReportFileContent> reportXMLDataList = new ArrayList<DCCountReportFileContent>();
		for(Map.Entry<String, ConcurrentHashMap<String, LinkedBlockingQueue<String>>> generalReportIDVsReport : pollerKeyVsGeneralReportMap.entrySet()) {
			ArrayList<StringBuilder> reportXMLDataArrayList = new ArrayList<StringBuilder>();
			// Slot i of these arrays and of the builder list together hold the state of batch i
			// for the current poller key.
			int []reportSizes = new int[10];
			int []dcCounts = new int[10];
			String propagatedPollerGroupKey = (generalReportIDVsReport.getKey() != ServerAgentConstants.getAgentUniqueID() ? generalReportIDVsReport.getKey() : null);
			for(int i = 0;i<10;i++)
				reportXMLDataArrayList.add(new StringBuilder());
			try {
				for (Map.Entry<String,LinkedBlockingQueue<String>> report : generalReportIDVsReport.getValue().entrySet()) {
					String reportKey = report.getKey();
					// The slot is the character code of the id's last character modulo 10; for
					// example, an id ending in '7' (code 55) uses slot 5 and one ending in 'A'
					// (code 65) uses slot 5 too.
					int reportnumber = reportKey.charAt(reportKey.length()-1) % 10;
					LinkedBlockingQueue<String> reportsQueue = report.getValue();
					try{
						while (reportsQueue.peek() != null) {
							int tempSize = reportsQueue.peek().getBytes().length;
							// A non-empty batch is flushed when the new fragment would push it
							// past the byte limit, or when it already holds 50 fragments.
							if (dcCounts[reportnumber] != 0 && (!((reportSizes[reportnumber]) + tempSize <= (MAX_REPORT_SIZE))||!(dcCounts[reportnumber] < MAX_DC_COUNT_PER_REPORT))) {
								/* If the report cannot take the new data, add it to the list */
								String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLDataArrayList.get(reportnumber).toString());
								// The output folder is chosen from the slot number, so each of the
								// ten batches has its own folder.
								String reportsGeneralDirectoryName = ReportUtil.getGeneralReportFolderFromReportNumber(reportnumber);
								reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCounts[reportnumber],propagatedPollerGroupKey,ReportConfigurationConstants.REPORT_HOME+File.separator+reportsGeneralDirectoryName));
								/* Resetting current report with new one */
								LoggerUtil.REPORT_SENDER_LOGGER.info("report of size: " + ((reportSizes[reportnumber] == 0 ? tempSize : reportSizes[reportnumber]) / 1000) + " KB being added to report list" +
										"in folder = " + reportsGeneralDirectoryName);
								reportXMLDataArrayList.set(reportnumber,new StringBuilder());
								reportSizes[reportnumber] = 0;
								dcCounts[reportnumber] = 0;
							}
							String headReport = reportsQueue.poll();
							reportSizes[reportnumber] = (reportSizes[reportnumber]) + tempSize;
							if (headReport.indexOf(DC_XML_NODE_PREFIX) > -1)
								headReport = headReport.substring(headReport.indexOf(DC_XML_NODE_PREFIX));
							else if (headReport.indexOf(RESULTS_XML_NODE_PREFIX) > -1)
								headReport = headReport.substring(headReport.indexOf(RESULTS_XML_NODE_PREFIX));
							else if (headReport.indexOf(URL_XML_NODE_PREFIX) > -1)
								headReport = headReport.substring(headReport.indexOf(URL_XML_NODE_PREFIX));
							dcCounts[reportnumber]++;
							reportXMLDataArrayList.get(reportnumber).append(headReport);
						}
					}catch(Exception e){
						LoggerUtil.REPORT_SENDER_LOGGER.error("Exception processing report key:"+reportKey+" with value:"+reportsQueue+". Removing the entry from the reports map.");
						LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
					}
				}
				// Emits every slot that received data for this poller key before moving on to the
				// next key, so slots start empty for every key.
				for(int i = 0;i<10;i++) {
					if(reportSizes[i] != 0) {
						String reportsGeneralDirectoryName = ReportUtil.getGeneralReportFolderFromReportNumber(i);
						String reportXML = MessageFormat.format(REPORT_DATA_XML_PATTERN, reportXMLDataArrayList.get(i).toString());
						reportXMLDataList.add(new DCCountReportFileContent(reportXML, dcCounts[i],propagatedPollerGroupKey,ReportConfigurationConstants.REPORT_HOME+File.separator+reportsGeneralDirectoryName));
					}
				}
			}catch(Exception e) {
				LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting reports:");
				LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
			}
		}
		return reportXMLDataList;
	}

	/**
	 * Sums the getBytes() lengths of a snapshot taken by toArray, leaving the queue unchanged; an
	 * element that fails is printed and skipped.
	 */
	private static int getQueueContentSize(LinkedBlockingQueue<String> reportsQueue) {
		int contentSize = 0;
		Object[] reportsArray = reportsQueue.toArray();
		for(int i = 0; i < reportsArray.length; i++) {
			try{
				contentSize = contentSize + (reportsArray[i].toString().getBytes().length);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return contentSize;
	}
}
