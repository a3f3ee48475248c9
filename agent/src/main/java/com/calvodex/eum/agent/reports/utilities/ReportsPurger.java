/*
 * Deletes report files from the immediate and general report directories and from their failed
 * counterparts, passing a two-day age to ReportUtil.deleteReportFiles for each. Every deletion has
 * its own try block, so one failure is logged and the rest still run. The outer catch only sees
 * errors raised while fetching the directories or while logging.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.Util;

import java.io.File;

public class ReportsPurger implements Runnable {

	/**
	 * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, and the 2L literal makes the whole product a long.
	 */
	private static final long TWO_DAYS_IN_MILLISECONDS = 2L * 24 * 60 * 60 * 1000;

	@Override
	public void run() {
		try {
			File[] generalFailedReportsDirectory = ReportConfigurationConstants.getGeneralReportsFailedDirectory();
			File immediateFailedReportsDirectory = ReportConfigurationConstants.getImmediateReportsFailedDirectory();
			File[] generalReportsDirectory = ReportConfigurationConstants.getGeneralReportsDirectory();
			File immediateReportsDirectory = ReportConfigurationConstants.getImmediateReportsDirectory();
			try {
				ReportUtil.deleteReportFiles(immediateReportsDirectory, TWO_DAYS_IN_MILLISECONDS);
			} catch (Exception e) {
				LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error("Error purging immediate reports");
				LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
			}

			// The arrays are indexed 0 to 9. A null or short array fails inside the inner try at
			// each bad index and is logged with that index, as in "Error purging general
			// reports7".
			for (int i = 0; i < 10; i++) {
				try {
					ReportUtil.deleteReportFiles(generalReportsDirectory[i], TWO_DAYS_IN_MILLISECONDS);
				} catch (Exception e) {
					LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error("Error purging general reports" + i);
					LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
				}
			}

			try {
				ReportUtil.deleteReportFiles(immediateFailedReportsDirectory, TWO_DAYS_IN_MILLISECONDS);
			} catch (Exception e) {
				LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error("Error purging failed immediate reports");
				LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
			}

			for (int i = 0; i < 10; i++) {
				try {
					ReportUtil.deleteReportFiles(generalFailedReportsDirectory[i], TWO_DAYS_IN_MILLISECONDS);
				} catch (Exception e) {
					LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error("Error purging failed general reports" + i);
					LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
				}
			}

		} catch (Exception e) {
			LoggerUtil.FAILED_REPORT_SENDER_LOGGER.fatal("Exception in Report Purger process ");
			LoggerUtil.FAILED_REPORT_SENDER_LOGGER.fatal(Util.getStackTrace(e));
		}
	}

}
