package com.calvodex.eum.agent.reports.sender;

import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.reports.utilities.ReportConstants;
import com.calvodex.eum.agent.util.LoggerUtil;

import java.io.File;

/**
 * Sends the immediate reports (discovery, poll now, status changes) with a short wait between
 * rounds.
 */
public class ImmediateReportSender extends ReportSender {

    public ImmediateReportSender(File reportDirectory, File failedReportDirectory, String urlPath, String threadName) {
        super(reportDirectory, failedReportDirectory, urlPath, threadName, LoggerUtil.IMMEDIATE_REPORT_SENDER_LOGGER,
                ReportConstants.IMMEDIATE_REPORT_SLEEP_TIME_HEADER, ReportConfigurationConstants.getImmediateReportSenderSleepTime());
    }
}
