package com.calvodex.eum.agent.reports.collector;

import com.calvodex.eum.agent.reports.models.DCCountReportFileContent;
import com.calvodex.eum.agent.reports.utilities.PollerReportStorageUtil;
import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.reports.utilities.ReportConstants;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Periodic task: drains the general (steady state) reports held in memory and writes each body as
 * a zip into the report directory of its sender thread, where a GeneralReportSender picks it up.
 */
public class GeneralReportCollector implements Runnable {

    @Override
    public void run() {
        try {
            List<DCCountReportFileContent> reports = PollerReportStorageUtil.getAndRemoveGeneralReports();
            saveReports(reports, ReportConfigurationConstants.getGeneralReportsDirectory()[0], LoggerUtil.GENERAL_REPORT_COLLECTOR_LOGGER);
        } catch (Exception e) {
            // Caught so the periodic schedule keeps running.
            LoggerUtil.GENERAL_REPORT_COLLECTOR_LOGGER.error("Exception in General Report Collector :" + Util.getStackTrace(e));
        }
    }

    /**
     * Writes each body to <directory>/s24_[PPK_<key>_]DC_<count>_<nanotime>.zip; a body that names
     * no directory goes to defaultDirectory. A failed write is logged and the rest are still
     * written.
     */
    static void saveReports(List<DCCountReportFileContent> reports, File defaultDirectory, Logger logger) {
        for (DCCountReportFileContent report : reports) {
            File directory = report.getReportDirectory() != null ? new File(report.getReportDirectory()) : defaultDirectory;
            StringBuilder fileName = new StringBuilder(directory.getAbsolutePath()).append(File.separator).append(ReportConstants.REPORT_FILENAME_PREFIX);
            if (report.getPropagatedPollerGroupKey() != null) {
                fileName.append("PPK_").append(report.getPropagatedPollerGroupKey()).append("_");
            }
            fileName.append("DC_").append(report.getDcCount()).append("_").append(System.nanoTime()).append(ReportConstants.ZIP_EXTENSION);
            try {
                ReportUtil.createDirectoryIfNotExists(directory);
                ReportUtil.saveReportToFile(fileName.toString(), report.getReportContent());
                logger.info("Saved report with dc count " + report.getDcCount() + " to file :" + fileName);
            } catch (Exception e) {
                logger.error("Exception saving report to file :" + fileName + " " + Util.getStackTrace(e));
            }
        }
    }
}
