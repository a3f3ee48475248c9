package com.calvodex.eum.agent.reports.sender;

import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.reports.utilities.ReportConstants;
import com.calvodex.eum.agent.util.LoggerUtil;

import java.io.File;

/**
 * Sends the general (steady state) reports of one sender directory.
 */
public class GeneralReportSender extends ReportSender {

    public GeneralReportSender(File reportDirectory, File failedReportDirectory, String urlPath, String threadName) {
        super(reportDirectory, failedReportDirectory, urlPath, threadName, LoggerUtil.GENERAL_REPORT_SENDER_LOGGER,
                ReportConstants.GENERAL_REPORT_SLEEP_TIME_HEADER, ReportConfigurationConstants.getReportThreadSleepTime());
    }
}
