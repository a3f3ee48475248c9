package com.calvodex.eum.agent.reports.sender;

import com.calvodex.eum.agent.reports.models.FileCountEarliestModifiedFile;
import com.calvodex.eum.agent.reports.utilities.ReportConstants;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Util;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * A sender thread that posts the report zips of one directory to the data center, oldest first.
 * A report the server accepts (status 200) is deleted; any other outcome moves it to the failed
 * directory, from which the FailedReportSender resends it. After each round the thread waits its
 * configured time, or the time the server asked for in the sleep interval header of the last
 * response.
 */
public abstract class ReportSender extends Thread {

    protected final File reportDirectory;
    protected final File failedReportDirectory;
    protected final String urlPath;
    protected final Logger logger;
    private final String sleepIntervalHeader;
    private final long defaultSleepInterval;
    private long sleepInterval;
    protected volatile boolean isRunning = true;

    protected ReportSender(File reportDirectory, File failedReportDirectory, String urlPath, String threadName, Logger logger,
            String sleepIntervalHeader, long defaultSleepInterval) {
        super(threadName);
        this.reportDirectory = reportDirectory;
        this.failedReportDirectory = failedReportDirectory;
        this.urlPath = urlPath;
        this.logger = logger;
        this.sleepIntervalHeader = sleepIntervalHeader;
        this.defaultSleepInterval = defaultSleepInterval;
        this.sleepInterval = defaultSleepInterval;
        // Made before start(), as the purger scheduled next reads them at once.
        if (reportDirectory != null) {
            ReportUtil.createDirectoryIfNotExists(reportDirectory);
            ReportUtil.createDirectoryIfNotExists(failedReportDirectory);
        }
    }

    @Override
    public void run() {
        logger.info(getName() + " started for directory :" + reportDirectory);
        while (isRunning) {
            try {
                FileCountEarliestModifiedFile earliest = ReportUtil.getEarliestModifiedFileFromDirectory(reportDirectory);
                if (earliest.getFile() != null) {
                    if (!sendReport(earliest.getFile())) {
                        moveToFailedDirectory(earliest.getFile());
                    }
                }
            } catch (Exception e) {
                logger.error(getName() + " : exception while sending reports :" + Util.getStackTrace(e));
            }
            pause();
        }
        logger.info(getName() + " stopped");
    }

    /**
     * Posts one report and deletes it when the server accepted it. Returns whether it was
     * accepted; a report the server told us to drop is already deleted by ReportUtil.
     */
    protected boolean sendReport(File report) {
        Response response = null;
        try {
            logger.info(getName() + " : sending report " + report.getName() + " to " + urlPath);
            response = ReportUtil.sendReportToServer(report, urlPath);
        } catch (Exception e) {
            logger.error(getName() + " : sending report " + report.getName() + " failed :" + e.getMessage());
        }
        updateSleepInterval(response);
        if (ReportUtil.isResponseValid(response)) {
            if (report.exists() && !report.delete()) {
                logger.error(getName() + " : unable to delete sent report " + report.getName());
            }
            return true;
        }
        logger.error(getName() + " : report " + report.getName() + " not accepted. Status :" + (response != null ? response.getStatusCode() : "no response"));
        return false;
    }

    private void moveToFailedDirectory(File report) {
        if (report.exists()) {
            ReportUtil.moveFile(report.getAbsolutePath(), failedReportDirectory.getAbsolutePath() + File.separator + report.getName());
            logger.info(getName() + " : moved report " + report.getName() + " to " + failedReportDirectory);
        }
    }

    /**
     * The next wait is the value (ms) of this sender's header, else of the common report sender
     * header, else the configured time.
     */
    private void updateSleepInterval(Response response) {
        sleepInterval = defaultSleepInterval;
        if (response == null) {
            return;
        }
        String interval = response.getHeader(sleepIntervalHeader);
        if (interval == null) {
            interval = response.getHeader(ReportConstants.REPORT_SLEEP_TIME_HEADER);
        }
        if (interval != null) {
            sleepInterval = Util.parseLong(interval, defaultSleepInterval);
            logger.info(getName() + " : server asked for a sleep interval of " + sleepInterval + " ms");
        }
    }

    protected void pause() {
        try {
            Thread.sleep(sleepInterval);
        } catch (InterruptedException e) {
            // shutdown() interrupts the wait; the loop then ends on isRunning.
        }
    }

    public void shutdown() {
        isRunning = false;
        interrupt();
    }
}
