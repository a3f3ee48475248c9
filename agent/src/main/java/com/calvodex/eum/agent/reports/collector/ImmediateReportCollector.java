package com.calvodex.eum.agent.reports.collector;

import com.calvodex.eum.agent.reports.utilities.PollerReportStorageUtil;
import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.Util;

/**
 * Periodic task: drains the immediate reports (discovery, poll now, status changes) held in memory
 * and writes them as zips into the immediate report directory, where the ImmediateReportSender
 * picks them up.
 */
public class ImmediateReportCollector implements Runnable {

    @Override
    public void run() {
        try {
            GeneralReportCollector.saveReports(PollerReportStorageUtil.getAndRemoveImmediateReports(),
                    ReportConfigurationConstants.getImmediateReportsDirectory(), LoggerUtil.IMMEDIATE_REPORT_COLLECTOR_LOGGER);
        } catch (Exception e) {
            // Caught so the periodic schedule keeps running.
            LoggerUtil.IMMEDIATE_REPORT_COLLECTOR_LOGGER.error("Exception in Immediate Report Collector :" + Util.getStackTrace(e));
        }
    }
}
