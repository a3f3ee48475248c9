package com.calvodex.eum.agent.reports.sender;

import com.calvodex.eum.agent.reports.models.FileCountEarliestModifiedFile;
import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.reports.utilities.ReportConstants;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resends the reports that the other senders moved to their failed directories. Each round goes
 * through the immediate and every general failed directory, oldest report first, and stops at the
 * first report the server does not accept; reports left behind are purged by ReportsPurger after
 * two days.
 */
public class FailedReportSender extends ReportSender {

    public FailedReportSender() {
        super(null, null, ReportConstants.PLUS_SERVER_FAILED_REPORT_URL, "Failed Report Sender", LoggerUtil.FAILED_REPORT_SENDER_LOGGER,
                ReportConstants.FAILED_REPORT_SLEEP_TIME_HEADER, ReportConfigurationConstants.getFailedReportSenderInterval());
    }

    @Override
    public void run() {
        List<File> failedDirectories = new ArrayList<>();
        failedDirectories.add(ReportConfigurationConstants.getImmediateReportsFailedDirectory());
        failedDirectories.addAll(Arrays.asList(ReportConfigurationConstants.getGeneralReportsFailedDirectory()));
        logger.info(getName() + " started");
        while (isRunning) {
            try {
                sendFailedReports(failedDirectories);
            } catch (Exception e) {
                logger.error(getName() + " : exception while sending failed reports :" + Util.getStackTrace(e));
            }
            pause();
        }
        logger.info(getName() + " stopped");
    }

    private void sendFailedReports(List<File> failedDirectories) throws Exception {
        for (File directory : failedDirectories) {
            if (!directory.exists()) {
                continue;
            }
            FileCountEarliestModifiedFile earliest = ReportUtil.getEarliestModifiedFileFromDirectory(directory);
            while (isRunning && earliest.getFile() != null) {
                File report = earliest.getFile();
                if (!sendReport(report) || report.exists()) {
                    return;
                }
                earliest = ReportUtil.getEarliestModifiedFileFromDirectory(directory);
            }
        }
    }
}
