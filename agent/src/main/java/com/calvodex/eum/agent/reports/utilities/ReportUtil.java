/*
 * Provides the static helpers that a report sender uses to store, pick, upload and clean up zipped
 * report files. A report is written to a ".lck" zip and then renamed, so the "s24_*.zip" filter
 * only lists finished files. Senders then take the oldest matching file, optionally sharded by the
 * number at the end of its name. sendReportToServer builds form fields and headers from that file
 * name and posts it through one shared pooled HTTP client. postResponseActions then acts on the
 * status code and on control headers, which can delete the file, resync time, shut down, restart
 * or reconfigure the agent.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.commframework.WMSMessageProcessor;
import com.calvodex.eum.agent.reports.models.FileCountEarliestModifiedFile;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.poller.httpmodule.PollerHttpClient;
import com.calvodex.eum.poller.httpmodule.PollerHttpResponse;
import com.calvodex.eum.poller.httpmodule.PollerProxyConfig;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Holds static state only: one HTTP client shared by all sender threads, and the time metric stats
 * were last attached to an upload.
 */
public class ReportUtil {

    /**
     * Starts at class-load time, so the first metric stats go out only once an hour has passed
     * since the class was loaded; getFormData resets it after each send.
     */
    private static AtomicLong metricStatsLastSentTime = new AtomicLong(OnPremisePollerUtil.getPollerSynchronizedCurrentTime());

    /**
     * Null when the "eum.home" system property is not set when the class loads.
     */
    public static final String EUM_HOME = System.getProperty("eum.home");
    /**
     * Separates the key=value entries in the metric stats string built by getPollerMetricStats.
     */
    private static final String PARAMETERS_VALUE_SEPERATOR = ";";
    private static final String EQUALS = "=";
    /**
     * Stands in for an immediate-directory count that could not be read, so the stats string still
     * has a value in that slot.
     */
    private static final String UNKNOWN_PARAM_VALUE = "UNKNOWN";

    /**
     * Built once during class initialisation, so ReportConfigurationConstants must already return
     * the sender thread count when ReportUtil is first touched.
     */
    private static final PollerHttpClient REPORT_HTTP_CLIENT = createReportHttpClient();

    private static PollerHttpClient createReportHttpClient() {
        PollerProxyConfig proxyConfig = PollerProxyConfig.buildProxyConfig();
        int poolSize = getReportsConnectionPoolSize();
        // The per-route limit is 80% of the pool, truncated: a pool of 20 gives 16, and a pool of
        // 50 gives 40.
        int maxPerRoute = (int) (poolSize * 0.8); // 80%
        return new PollerHttpClient.Builder()
                .pool(poolSize, maxPerRoute)
                .timeouts(10000, 80000, 10000)
                .proxy(proxyConfig)
                .build();
    }

    /**
     * Sizes the pool at twice the general sender thread count, capped at 50: 10 threads give 20
     * connections, and 30 threads give min(60, 50) = 50.
     */
    private static int getReportsConnectionPoolSize() {
        int reportSenderCount = ReportConfigurationConstants.getGeneralReportSenderThreadCount();
        // Use 2x report sender threads, capped at 50
        return Math.min(reportSenderCount * 2, 50);
    }


    /**
     * Writes the XML as the single entry of a new zip at zipFileName, replacing any existing file.
     * The entry name is the file name up to its first dot, so "report.xml.zip" gives "report". A
     * name with no dot makes substring throw, and that exception is logged and rethrown.
     */
    public static void writeReportToFile(String zipFileName, String reportXMLString) throws Exception {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        boolean written = false;
        try {
            File reportFile = new File(zipFileName);
            fos = new FileOutputStream(zipFileName);
            zos = new ZipOutputStream(fos);
            String name = reportFile.getName();
            ZipEntry zipEntry = new ZipEntry(name.substring(0, name.indexOf(".")));
            zos.putNextEntry(zipEntry);
            zos.write(reportXMLString.getBytes());
            zos.closeEntry();
            written = true;
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Error writing report to zip file:" + zipFileName);
            LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
            throw e;
        } finally {
            try {
                try {
                    // Closing the ZipOutputStream finishes the archive and also closes fos, so the
                    // inner finally only matters when zos was never created.
                    if (zos != null) zos.close(); // close takes care of flushing
                } finally {
                    if (fos != null) fos.close();
                }
            } catch (Exception e) {
                LoggerUtil.REPORT_SENDER_LOGGER.error("ReportUtil : Error closing Output Streams");
                LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
                // A close failure is rethrown only after a successful write; otherwise it is just
                // logged, so the original write exception is the one that reaches the caller.
                if (written) {
                    throw e;
                }
            }
        }
    }

    /**
     * Writes to "<fileName>.lck" first and renames only afterwards; the ".lck" name does not end
     * in ".zip", so the directory scanners never pick up a half-written report.
     */
    public static void saveReportToFile(String fileName, String reportXMLString) throws Exception {
        String lockedZipFileName = new StringBuilder(fileName).append(".lck").toString();
        writeReportToFile(lockedZipFileName, reportXMLString);
        renameFile(lockedZipFileName, fileName);
    }

    /**
     * The boolean from renameTo is dropped, so callers get no signal when the rename fails and the
     * source file is left where it was.
     */
    public static void renameFile(String originalFilename, String newFilename) {
        File originalFile = new File(originalFilename);
        File renamedFile = new File(newFilename);
        originalFile.renameTo(renamedFile);
    }

    /**
     * Delegates to renameFile, so a move is only a File.renameTo and has the same unchecked
     * result.
     */
    public static void moveFile(String originalFilePath, String newFilePath) {
        renameFile(originalFilePath, newFilePath);
    }

    public static final DirectoryStream.Filter<Path> ZIP_FILE_FILTER = new DirectoryStream.Filter<Path>() {
        @Override
        public boolean accept(Path entry) throws IOException {
            final String fileName = entry.getFileName().toString();
            if (fileName.startsWith("s24_") && fileName.endsWith(".zip")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Converts the File to its absolute path and delegates to the String overload, which does the
     * scanning.
     */
    public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(File directory) throws Exception {
        String directoryPath = directory.getAbsolutePath();
        return getEarliestModifiedFileFromDirectory(directoryPath);
    }

    /**
     * Converts the File to its absolute path and delegates to the sharded String overload.
     */
    public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(File directory, int reportFileFetchIdentifier) throws Exception {
        String directoryPath = directory.getAbsolutePath();
        return getEarliestModifiedFileFromDirectory(directoryPath, reportFileFetchIdentifier);
    }

    /**
     * Scans the "s24_*.zip" files in one pass, keeping the one with the smallest lastModified and
     * counting all of them. An empty directory gives a null file and a count of 0. When two files
     * have the same time, the first one listed is kept because the comparison is strict.
     */
    public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(String directoryPath) throws Exception {
        File earliestModifiedFile = null;
        int directoryFileCount = 0;
        Path dir = FileSystems.getDefault().getPath(directoryPath);
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir, ZIP_FILE_FILTER);
        try {
            // Long.MAX_VALUE as the start value lets the first file always become the current
            // earliest.
            long earliestModifiedTime = Long.MAX_VALUE;
            for (Path path : stream) {
                File currentfile = path.toFile();
                long currentLastModified = currentfile.lastModified();
                if (currentLastModified < earliestModifiedTime) {
                    earliestModifiedTime = currentLastModified;
                    earliestModifiedFile = currentfile;
                }
                directoryFileCount++;
            }
        } finally {
            // Closing in finally releases the directory handle even if a file operation throws
            // during the loop.
            stream.close();
        }
        FileCountEarliestModifiedFile directoryFileAndCount = new FileCountEarliestModifiedFile();
        directoryFileAndCount.setFile(earliestModifiedFile);
        directoryFileAndCount.setDirectoryfileCount(directoryFileCount);
        return directoryFileAndCount;
    }

    /**
     * Like the unsharded overload, but only files whose trailing number modulo the sender thread
     * count equals reportFileFetchIdentifier can be returned. This spreads the files across sender
     * threads so that no two threads pick the same one.
     */
    public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(String directoryPath, int reportFileFetchIdentifier) throws Exception {
        File earliestModifiedFile = null;
        int directoryFileCount = 0;
        Path dir = FileSystems.getDefault().getPath(directoryPath);
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir, ZIP_FILE_FILTER);
        try {
            long earliestModifiedTime = Long.MAX_VALUE;
            for (Path path : stream) {
                File currentfile = path.toFile();
                String fileName = currentfile.getName();
                Long nanoTime = null;
                try {
                    // The number is the text after the last underscore with the ".zip" suffix
                    // split off: "s24_x_12345.zip" gives 12345.
                    String[] fileNameSplits = fileName.split("_");
                    String nanoTimeString = fileNameSplits[fileNameSplits.length - 1];
                    nanoTimeString = nanoTimeString.split(".zip")[0];
                    nanoTime = Long.parseLong(nanoTimeString);
                } catch (Exception e) {
                    LoggerUtil.REPORT_SENDER_LOGGER.error("Error while getting nanotime from file :" + fileName + ". Checking next file");
                    e.printStackTrace();
                    // A file whose trailing part is not a number is skipped before the counter, so
                    // it is neither returned nor counted.
                    continue;
                }
                long currentLastModified = currentfile.lastModified();
                // Example with 4 sender threads: 12345 % 4 = 1, so only the caller passing
                // identifier 1 can get that file. Files belonging to other identifiers are still
                // counted below.
                if (currentLastModified < earliestModifiedTime && (nanoTime % ReportConfigurationConstants.getGeneralReportSenderThreadCount()) == reportFileFetchIdentifier) {
                    earliestModifiedTime = currentLastModified;
                    earliestModifiedFile = currentfile;
                }
                directoryFileCount++;
            }
        } finally {
            stream.close();
        }
        FileCountEarliestModifiedFile directoryFileAndCount = new FileCountEarliestModifiedFile();
        directoryFileAndCount.setFile(earliestModifiedFile);
        directoryFileAndCount.setDirectoryfileCount(directoryFileCount);
        return directoryFileAndCount;
    }

    /**
     * Only an HTTP 200 counts as valid; a null response or any other status returns false.
     */
    public static boolean isResponseValid(Response response) {
        if (response != null && response.getStatusCode() == 200) {
            return true;
        }
        return false;
    }

    /**
     * Runs every response-driven action in a fixed order: file deletion, time sync, shutdown,
     * restart, WMS reconnect, consolidated requests, then config update. Each header is checked on
     * its own, so one response can trigger several actions. A null response only logs and returns.
     */
    public static void postResponseActions(Response response, File report) {
        if (response == null) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("ReportUtil: response object obtained is null ");
            return;
        }
        try {
            int statusCode = response.getStatusCode();
            // A 500 status deletes the report, so it is not retried; the DELETE_REPORT header
            // below can also request deletion with any status.
            if (statusCode == 500) {
                LoggerUtil.REPORT_SENDER_LOGGER.info("Response obtained with status 500. Deleting report file:" + report);
                report.delete();
            }
            String deleteFileHeader = response.getHeader("DELETE_REPORT");
            if ("true".equals(deleteFileHeader)) {
                LoggerUtil.REPORT_SENDER_LOGGER.info("Response obtained with DELETE_REPORT in header. deleting report file:" + report);
                report.delete();
            }
        } catch (Exception e) {
            // Only a failure while deleting is caught here; the header handling after this block
            // still runs.
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception deleting report file:" + report.getName());
            LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
        }

        // Both the currenttime and tz headers must be present before the agent's server time
        // difference is updated.
        String currentTimeHeader = response.getHeader("currenttime");
        String tzHeader = response.getHeader("tz");
        if (currentTimeHeader != null && tzHeader != null) {
            Util.setServerAgentTimeDiff(currentTimeHeader, tzHeader);
        }

        String disableAgentHeader = response.getHeader("DISABLE_AGENT_SERVICE");
        if ("true".equals(disableAgentHeader)) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: DISABLE_AGENT_SERVICE is true. Shutting down agent.");
            // Checked before the restart header, so a response carrying both headers starts the
            // shutdown first.
            ProbeUpdator.shutDownAgent();
        }

        String restartPollerServiceHeader = response.getHeader("RESTART_POLLER_SERVICE");
        if ("true".equals(restartPollerServiceHeader)) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: RESTART_POLLER_SERVICE is true. restarting agent.");
            ProbeUpdator.restartAgent();
        }

        String reinitWMSConnectionHeader = response.getHeader("WMS_REINITIALIZE");
        if ("true".equals(reinitWMSConnectionHeader)) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: WMS_REINITIALIZE is true. reinitializing agent.");
            WMSAdapter.getInstance().processReconnectRequest("WMS_REINITIALIZE");
        }

        String consolidatedRequestsHeader = response.getHeader("CONSOLIDATED_REQUESTS");
        if ("true".equals(consolidatedRequestsHeader)) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: CONSOLIDATED_REQUESTS is true. handling consolidated requests.");
            executeConsolidatedWMSRequests(response);
        }

        String updateConfigHeader = response.getHeader("UPDATE_CONFIG");
        if ("true".equals(updateConfigHeader)) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: UPDATE_CONFIG is true. Contacting server for new config");
            WMSMessageProcessor.updateConfig();
        }
    }

    /**
     * Decodes the body with the platform default charset and passes it to the WMS failed-response
     * handler. An empty body does nothing.
     */
    private static void executeConsolidatedWMSRequests(Response response) {
        String data = new String(response.getData());
        if (!"".equals(data)) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil - executing Consolidated WMS Requests");
            WMSAdapter.handleFailedWMSResponse(data);
        }
    }

    /**
     * Builds the multipart form fields. The fixed identity fields come first, then optional fields
     * taken from the report file name, then the hourly metric stats. Failures in the stats or
     * DC-count steps only leave that field out.
     */
    public static NVPair[] getFormData(File reportFile) throws Exception {
        ArrayList<NVPair> formPairArray = new ArrayList<NVPair>();
        formPairArray.add(new NVPair("custID", (ServerAgentConstants.getCustomerID())));
        formPairArray.add(new NVPair("action", "DATA_COLLECTION_ZIP"));
        formPairArray.add(new NVPair("category", ("" + ServerAgentConstants.getCategory())));
        formPairArray.add(new NVPair("agentUniqueID", ("" + ServerAgentConstants.getAgentUniqueID())));
        formPairArray.add(new NVPair("bno", Util.getBuildNo(ServerAgentConstants.getAgentVersion())));
        // The resourceType field is sent only for the MID_SERVER resource type.
        if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
            formPairArray.add(new NVPair("resourceType", OnPremisePollerUtil.getResourceType()));
        }
        // PPK checking
        String reportFileName = reportFile.getName();
        int startIndex = reportFileName.indexOf("PPK_");
        if (startIndex != -1) {
            // Takes the segment right after "PPK_": "r_PPK_abc_1.zip" gives "abc". Nothing here
            // catches failures, so a name ending in "PPK_" makes the split index fail and
            // getFormData throws.
            String mspUserKey = reportFileName.substring(startIndex, reportFileName.length()).split("_")[1];
            formPairArray.add(new NVPair("propagatedPollerGroupKey", mspUserKey));
        }

        //Metric stats
        try {
            long currentTime = OnPremisePollerUtil.getPollerSynchronizedCurrentTime();
            // Attaches stats at most once per hour of poller-synchronised time. The timestamp is
            // reset after the stats string is built, so a failure while building leaves it
            // unchanged and the next upload tries again.
            if (currentTime - metricStatsLastSentTime.get() >= TimeUnit.HOURS.toMillis(1)) {
                LoggerUtil.REPORT_SENDER_LOGGER.info("Sending metric stats");
                String metricStats = getPollerMetricStats(reportFile);
                NVPair metricStatsFormPair = new NVPair("metricStats", metricStats);
                formPairArray.add(metricStatsFormPair);
                metricStatsLastSentTime.set(OnPremisePollerUtil.getPollerSynchronizedCurrentTime());
            }
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception adding metric stats to form data");
            LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
        }

        //Adding DC Count in POST data
        try {
            // Reads the segment after "DC_": "s24_DC_3_99.zip" gives "3". A name without "DC_"
            // makes substring(-1) throw, which is logged, and the field is omitted.
            final String dcCount = reportFileName.substring(reportFileName.indexOf("DC_"), reportFileName.length()).split("_")[1];
            formPairArray.add(new NVPair("dcCount", dcCount));
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception adding dc count to form data");
            LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
        }
        // The list order is kept, and toMap later keeps it again when it converts the pairs to a
        // LinkedHashMap.
        NVPair[] formPair = new NVPair[formPairArray.size()];
        formPair = formPairArray.<NVPair>toArray(formPair);
        return formPair;
    }

    /**
     * Returns a fixed eight-slot array. Slot 7 stays null unless the file name contains "PPK_",
     * and toMap later drops that null.
     */
    public static NVPair[] getHeaders(File file) {
        NVPair[] headersPair = new NVPair[8];
        headersPair[0] = new NVPair("Pragma", "no-cache");
        headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
        headersPair[2] = new NVPair("Connection", "Keep-Alive");
        headersPair[3] = new NVPair("Accept-Language", "en-us");
        headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
        // This header takes its value from getMonAgentID, whereas the form field of the same name
        // comes from getAgentUniqueID.
        headersPair[5] = new NVPair("agentUniqueID", (ServerAgentConstants.getMonAgentID()));
        headersPair[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());

        //PPK checking
        String reportFileName = file.getName();
        int startIndex = reportFileName.indexOf("PPK_");
        if (startIndex != -1) {
            String mspUserKey = reportFileName.substring(startIndex, reportFileName.length()).split("_")[1];
            headersPair[7] = new NVPair("propagatedPollerGroupKey", mspUserKey);
        }

        return headersPair;
    }

    /**
     * Builds a data-centre connection for the URL with the configured timeouts. Proxy details are
     * added only when a proxy is configured, and the connection is returned ready to use.
     */
    public static HttpClientInterface getConnection(String url) throws Exception {
        // validates the URL syntax
        new URI(url);
        // The URI constructor above throws URISyntaxException for a malformed URL before any
        // connection object is created.
        HttpClientInterface httpConnection = new DataCenterHttpConnection(DataCenterHttpConnection.DataCenter.PLUS_POLLER, url);
        httpConnection.setTimeout(80000L);
        httpConnection.setSOTimeOut(80);
        if (ServerAgentConstants.isProxyNeeded()) {
            String proxyHost = ServerAgentConstants.getProxyHost();
            // The proxy port is stored as a string, and a non-numeric value makes parseInt throw
            // NumberFormatException from here.
            int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
            String proxyUser = ServerAgentConstants.getProxyUser();
            String proxyPassword = ServerAgentConstants.getProxyPwd();
            httpConnection.setProxyDetails(proxyHost, proxyPort, proxyUser, proxyPassword);
        }
        return httpConnection;
    }

    public static boolean isAgentRegistered() {
        String agentUniqueID = ServerAgentConstants.getAgentUniqueID();
        // A null ID or either of the two default placeholder IDs means the agent has not been
        // registered yet.
        if (agentUniqueID == null || agentUniqueID.equals("SITE24X7") || agentUniqueID.equals("SITE24X7NEW")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes the same ID as both identifiers to Util's server-down XML, with a fixed stopped
     * message.
     */
    public static String getPollerShutdownReport(String agentUniqueID) {
        return Util.getServerDownXml(agentUniqueID, agentUniqueID, "The On-Premise Poller service has been stopped.");
    }

    /**
     * Counts the "s24_*.zip" files in every report and failed-report directory. It joins them as
     * "IR=3;GR0=1;GR1=0;IFR=0;GRF0=2;GRF1=0;" and then appends
     * "ReportFileLastModifiedTime;<millis>;PollerProcessID;<pid>".
     */
    private static String getPollerMetricStats(File reportFile) throws Exception {
        int generalReportSenderThreadCount = ReportConfigurationConstants.getGeneralReportSenderThreadCount();
        // One slot per general sender thread. If a loop below fails partway, its remaining slots
        // stay null and are appended as "null".
        String[] generalReportDirectoryCount = new String[generalReportSenderThreadCount];
        String[] generalFailedReportsDirectoryCount = new String[generalReportSenderThreadCount];
        /**
         * {@link ReportUtil::getEarliestModifiedFileFromDirectory} gets number
         * of files in each directory
         */
        // General reports directory count
        try {
            // The loop assumes the directory array holds at least one entry per sender thread; any
            // exception stops this loop and leaves the remaining counts unset.
            File[] generalReportDirectoryArray = ReportConfigurationConstants.getGeneralReportsDirectory();
            for (int i = 0; i < generalReportSenderThreadCount; i++) {
                final FileCountEarliestModifiedFile generalReportDirectoryFileCount = getEarliestModifiedFileFromDirectory(generalReportDirectoryArray[i]);
                generalReportDirectoryCount[i] = String.valueOf(generalReportDirectoryFileCount.getDirectoryfileCount());
            }

        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of general reports directory: " + Util.getStackTrace(e));
        }
        // Immediate reports directory count
        String immediateReportsDirectoryCount;
        try {
            final FileCountEarliestModifiedFile immediateReportsDirectoryFileCount = getEarliestModifiedFileFromDirectory(ReportConfigurationConstants.getImmediateReportsDirectory());
            immediateReportsDirectoryCount = String.valueOf(immediateReportsDirectoryFileCount.getDirectoryfileCount());
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of immediate reports directory: " + Util.getStackTrace(e));
            // The immediate counts fall back to UNKNOWN on failure, while the general arrays keep
            // whatever they had reached.
            immediateReportsDirectoryCount = UNKNOWN_PARAM_VALUE;
        }
        // General failed reports directory count
        try {
            File[] generalFailedReportDirectoryArray = ReportConfigurationConstants.getGeneralReportsFailedDirectory();
            for (int i = 0; i < generalReportSenderThreadCount; i++) {
                final FileCountEarliestModifiedFile generalFailedReportDirectoryFileCount = getEarliestModifiedFileFromDirectory(generalFailedReportDirectoryArray[i]);
                generalFailedReportsDirectoryCount[i] = String.valueOf(generalFailedReportDirectoryFileCount.getDirectoryfileCount());
            }
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of general reports directory: " + Util.getStackTrace(e));
        }
        // Immediate failed reports directory count
        String immediateFailedReportsDirectoryCount;
        try {
            final FileCountEarliestModifiedFile immediateFailedReportsDirectoryFileCount = getEarliestModifiedFileFromDirectory(ReportConfigurationConstants.getImmediateReportsFailedDirectory());
            immediateFailedReportsDirectoryCount = String.valueOf(immediateFailedReportsDirectoryFileCount.getDirectoryfileCount());
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of immediate failed reports directory: " + Util.getStackTrace(e));
            immediateFailedReportsDirectoryCount = UNKNOWN_PARAM_VALUE;
        }
        reportFile.getParentFile().getName();
        // The report's own modification time goes into the stats, so the receiver can compare it
        // with the upload time.
        long lastModifiedTime = reportFile.lastModified();
        String processID = OnPremisePollerUtil.getOnPremisePollerProcessID();
        StringBuilder metricStatsStringBuilder = new StringBuilder();
        metricStatsStringBuilder.append("IR");
        metricStatsStringBuilder.append(EQUALS);
        metricStatsStringBuilder.append(immediateReportsDirectoryCount);
        metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        for (int i = 0; i < generalReportSenderThreadCount; i++) {
            metricStatsStringBuilder.append("GR" + i);
            metricStatsStringBuilder.append(EQUALS);
            metricStatsStringBuilder.append(generalReportDirectoryCount[i]);
            metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        }
        metricStatsStringBuilder.append("IFR");
        metricStatsStringBuilder.append(EQUALS);
        metricStatsStringBuilder.append(immediateFailedReportsDirectoryCount);
        metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        for (int i = 0; i < generalReportSenderThreadCount; i++) {
            metricStatsStringBuilder.append("GRF" + i);
            metricStatsStringBuilder.append(EQUALS);
            metricStatsStringBuilder.append(generalFailedReportsDirectoryCount[i]);
            metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        }
        metricStatsStringBuilder.append("ReportFileLastModifiedTime");
        metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        metricStatsStringBuilder.append(lastModifiedTime);
        metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        metricStatsStringBuilder.append("PollerProcessID");
        metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
        metricStatsStringBuilder.append(processID);
        return metricStatsStringBuilder.toString();
    }



    /**
     * Method to send report to server
     *
     * @param file
     * @param urlPath
     * @return Response
     */
    public static Response sendReportToServer(File file, String urlPath) throws Exception {
        // Sends the file as the "ZIP_FILE" part to the plus-server base URL plus urlPath. Any send
        // failure is logged and rethrown, and no response actions run in that case.
        Response rsp = null;
        try {
            java.util.Map<String, String> formFields = toMap(getFormData(file));
            java.util.Map<String, String> headers = toMap(getHeaders(file));
            PollerHttpResponse pollerResponse = REPORT_HTTP_CLIENT.postMultipart(
                    S247PollerCommunicationUtil.getPlusServerURL() + urlPath,
                    formFields, "ZIP_FILE", file, headers);
            // The response is converted to the older Response type, so isResponseValid and
            // postResponseActions can read its status and headers.
            rsp = toLegacyResponse(pollerResponse);
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception sending report to server:" + urlPath);
            LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
            throw e;
        }

        // Failures in the follow-up actions are only logged, so the caller still gets the
        // response. The report file may already have been deleted by then.
        try {
            postResponseActions(rsp, file);
        } catch (Exception e) {
            LoggerUtil.REPORT_SENDER_LOGGER.error("Exception executing report sender post response actions.");
            LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
        }

        return rsp;
    }

    /**
     * Copies the name/value pairs into an insertion-ordered map. Null pairs and pairs with a null
     * value are skipped, and a repeated name keeps its last value.
     */
    private static java.util.Map<String, String> toMap(NVPair[] pairs) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        if (pairs != null) {
            for (NVPair pair : pairs) {
                if (pair != null && pair.getValue() != null) {
                    map.put(pair.getName(), pair.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Copies the status, message, body and content length, then turns the header map into an
     * NVPair array. Header order follows the map's own iteration order.
     */
    private static Response toLegacyResponse(PollerHttpResponse pollerResponse) {
        Response response = new Response();
        response.setStatusCode(pollerResponse.getStatusCode());
        response.setHttpMessage(pollerResponse.getHttpMessage());
        response.setData(pollerResponse.getBody());
        response.setContentLength(pollerResponse.getContentLength());

        // Convert headers map to NVPair array
        List<NVPair> headerList = new ArrayList<>();
        for (Map.Entry<String, String> entry : pollerResponse.getHeaders().entrySet()) {
            headerList.add(new NVPair(entry.getKey(), entry.getValue()));
        }
        response.setResponseHeaders(headerList.toArray(new NVPair[0]));

        return response;
    }

    /**
     * Returns true only when mkdirs created a directory that was missing. It returns false when
     * the directory already exists or could not be created.
     */
    public static boolean createDirectoryIfNotExists(File directory) {
        // A directory that already exists is left as it is. The catch covers exceptions thrown by
        // mkdirs, and a false return from mkdirs is passed straight through.
        if (!directory.exists()) {
            LoggerUtil.REPORT_SENDER_LOGGER.info("Directory does not exist. Creating new directory:" + directory.getAbsolutePath());
            try {
                return directory.mkdirs();
            } catch (Exception e) {
                LoggerUtil.REPORT_SENDER_LOGGER.error("Exception creating directory" + directory.getAbsolutePath());
                return false;
            }
        }
        return false;
    }


    /**
     * Creates a filter that accepts regular entries whose age in milliseconds is strictly greater
     * than the threshold. For example, with 3600000, a file modified two hours ago is accepted and
     * one modified 30 minutes ago is not.
     */
    private static DirectoryStream.Filter<Path> getDirectoryStreamLastModifiedFilter(Long threshold) {
        final Long thresholdValue = threshold;
        DirectoryStream.Filter<Path> lastModifiedDirectoryStreamFilter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                FileTime fileTime = Files.getLastModifiedTime(entry);
                long fileTimemillis = fileTime.to(TimeUnit.MILLISECONDS);
                // Age is measured against System.currentTimeMillis, not the poller-synchronised
                // clock used elsewhere in this class.
                return ((System.currentTimeMillis() - fileTimemillis) > thresholdValue && !Files.isDirectory(entry));
            }
        };
        return lastModifiedDirectoryStreamFilter;

    }

    /**
     * Converts the File to its absolute path and delegates to the String overload.
     */
    public static void deleteReportFiles(File directory, Long lastModifiedThreshold) throws IOException {
        String filePath = directory.getAbsolutePath();
        deleteReportFiles(filePath, lastModifiedThreshold);
    }

    /**
     * Deletes every non-directory entry older than the threshold, whatever its name, so ".lck"
     * files and other files are removed too. A file that fails to delete is logged, and the loop
     * moves on to the rest.
     */
    public static void deleteReportFiles(String directoryPath, Long lastModifiedThreshold) throws IOException {
        Path dir = FileSystems.getDefault().getPath(directoryPath);
        DirectoryStream.Filter<Path> lastModifiedFilter = getDirectoryStreamLastModifiedFilter(lastModifiedThreshold);
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir, lastModifiedFilter);
        try {
            for (Path path : stream) {
                File reportFile = path.toFile();
                try {
                    // The filter already excludes directories. This check is a second guard, which
                    // logs a stack dump and skips any directory that still reaches the loop.
                    if (reportFile.isDirectory()) {
                        LoggerUtil.REPORT_SENDER_LOGGER.error("ReportUtil : Obtained directory instead of a file to delete:" + reportFile.getName());
                        Thread.dumpStack();
                        continue;
                    }
                    // The boolean from delete is ignored, so a file that cannot be deleted is only
                    // retried on a later call.
                    reportFile.delete();
                } catch (Exception e) {
                    LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error("Unable to delete file:" + reportFile.getName() + "Continuing with other files");
                    LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
                }
            }
        } finally {
            stream.close();
        }

    }

    /**
     * Empties the general and failed directories at indexes 0 to 9, then both immediate
     * directories, removing all of their contents. An IOException from any cleanDirectory call,
     * such as for a missing directory, stops the remaining cleanup.
     */
    public static void deleteAllReportFiles() throws IOException {
        File[] generalReportDirectories = ReportConfigurationConstants.getGeneralReportsDirectory();
        File[] generalFailedReportDirectories = ReportConfigurationConstants.getGeneralReportsFailedDirectory();
        // The bound is fixed at ten, so each general directory array must hold at least ten
        // entries.
        for (int i = 0; i < 10; i++) {
            FileUtils.cleanDirectory(generalReportDirectories[i]);
            FileUtils.cleanDirectory(generalFailedReportDirectories[i]);
        }
        FileUtils.cleanDirectory(ReportConfigurationConstants.getImmediateReportsDirectory());
        FileUtils.cleanDirectory(ReportConfigurationConstants.getImmediateReportsFailedDirectory());
    }

    /**
     * Sender 0 uses "reports_general", and any other number is appended to it: 3 gives
     * "reports_general3".
     */
    public static String getGeneralReportFolderFromReportNumber(int reportNumber) {
        return reportNumber != 0 ? "reports_general" + reportNumber : "reports_general";
    }
}
