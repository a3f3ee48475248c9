/*
 * Gathers static helpers the on-premise poller uses over its lifetime. At class load it reads
 * resource.config under eum.home to decide whether it runs as PROBE or MID_SERVER, and later
 * methods branch on that type. It derives a process id and start time, writes them into a PID file
 * under eum.home/pid, and can find the newest such file again. It records and consumes an
 * upgrade-failure properties file, registers and schedules the data collector and status updater,
 * and exits the JVM when either cannot start, while smaller helpers parse numbers, pick an OS
 * metrics executor and stop a process in stages.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.PollerStatusUpdater;
import com.calvodex.eum.poller.midserver.client.MidServerClient;
import com.calvodex.eum.selfmonitor.datacollection.LinuxMetricsExecutor;
import com.calvodex.eum.selfmonitor.datacollection.SystemMetricsExecutor;
import com.calvodex.eum.selfmonitor.datacollection.WindowsMetricsExecutor;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

public class OnPremisePollerUtil {
    /**
     * Cached after the first lookup in getOnPremisePollerProcessID; null means not yet computed.
     */
    private static String processID;
    /**
     * Taken when the class is initialized, so it marks class load time rather than JVM launch; it
     * feeds the PID file name and the fallback id.
     */
    private static long startTime = System.currentTimeMillis();
    /**
     * Chosen once by getPollerCommandExecutor and then reused, whatever OS name later callers
     * pass.
     */
    private static SystemMetricsExecutor pollerCommandExecutor;
    private static File pidFile;
    private static String pidFileName;
    public static final String NGINX_FIRST_START_TIME = "nginxFirstStartTime";
    public static final String SUPPRESS_REPORT_SYSTEM_PROPERTY_KEY = "isRestartAlertSuppressed";
    public static final int DOWNLOAD_FAILED_ERROR_CODE = 0;
    public static final int CHECKSUM_MISMATCH_ERROR_CODE = 1;
    public static final int EXTRACTION_FAILURE_ERROR_CODE = 2;
    public static final int NGINX_EXTRACTION_FAILURE = 3;
    public static final int NGINX_BACKUP_RESTORE_FAILURE = 4;
    public static final int NGINX_BACKUP_FAILURE = 5;
    /**
     * new File(null) throws NullPointerException, so eum.home must be set before this class loads;
     * getAbsolutePath resolves a relative eum.home against the working directory.
     */
    public static final String RESOURCE_CONFIG_FILE_PATH = new File(System.getProperty("eum.home")).getAbsolutePath() + File.separator + "conf" + File.separator + "resource.config";
    private static final String UPGRADE_FAILURE_PROP_FILE_PATH = System.getProperty("eum.home") + File.separator + "upgradeFailure.prop";
    private static final String UPGRADE_FAIL_TIME_KEY = "UpgradeFailedTime";
    private static final String UPGRADE_FAIL_CURRENT_VERSION_KEY = "UpgradeFailedVersion";
    public static final String UPGRADE_FAIL_ERROR_CODE_KEY = "UpgradeFailedErrorCode";
    /**
     * Assigned before the static block runs because it is declared above it; if resource.config
     * cannot be read, this PROBE default stays in place.
     */
    private static String resourceType = "PROBE";

    static {
        // Any failure here, such as a missing file, is only logged, so the class still loads with
        // the default type.
        try(FileInputStream fis = new FileInputStream(RESOURCE_CONFIG_FILE_PATH)){
        Properties configuration = new Properties();
        configuration.load(fis);
        // The comparison below is case-sensitive, so only the exact text MID_SERVER triggers the
        // deletion.
        resourceType = configuration.getProperty("RESOURCE_TYPE","PROBE");
            if(resourceType.equals("MID_SERVER")){
                EUMLog.log("Resource Type set to MID SERVER");
                // In MID_SERVER mode the MidServerClient config file is removed at every class
                // load; deleteIfExists does nothing when it is absent.
                Files.deleteIfExists(Paths.get(MidServerClient.CONFIG_FILE));
            }
            else{
                EUMLog.log("Resource Type set to PROBE");
            }
        } catch (Exception exception){
            EUMLog.log("Exception reading resource config properties from config file:" + RESOURCE_CONFIG_FILE_PATH +"\nException : " + Util.getStackTrace(exception));
        }
    }

    /**
     * This method is to set the PID as OnPremise Poller ID
     * @return Raw PID or UNKNOWN_PID_ followed by the start time
     */
    public static String getOnPremisePollerProcessID() {
        // Not synchronized: concurrent first calls may each compute the value, and both paths
        // produce the same result for this process.
        if (processID == null) {
            try {
                // The runtime name has the form pid@host, so "12345@host" becomes "12345" after
                // the substring below.
                processID = ManagementFactory.getRuntimeMXBean().getName();
                EUMLog.log("DEBUG","Poller PID@USERNAME:" + processID);
                // Without an '@', indexOf returns -1 and substring throws, which lands in the
                // catch and yields UNKNOWN_PID_ followed by startTime.
                processID = processID.substring(0,processID.indexOf("@"));
            } catch (Exception e) {
                LoggerUtil.ROOT_LOGGER.info("Exception getting process id of the poller :" +   Util.getStackTrace(e));
                processID = "UNKNOWN_PID_" + getStartTime();
            }
        }

        return processID;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static String getPIDFileName() {
        if(pidFileName == null) {
            // E.g. pid 12345 and startTime 5000 give "12345_5000.pid"; both parts are fixed once
            // computed, so the name stays stable for the life of the process.
            pidFileName = (getOnPremisePollerProcessID() + "_" + String.valueOf(getStartTime()) + ".pid");
        }

        return pidFileName;
    }

    /**
     * Returns null when eum.home/pid is not a directory or holds no .pid file; I/O errors from
     * listing the directory propagate to the caller.
     */
    public static String getProcessIdFromFile() throws Exception{

        Path pidDir = Paths.get(System.getProperty("eum.home"), "pid");

        if (Files.isDirectory(pidDir)) {

            try (Stream<Path> stream = Files.list(pidDir)) {
                // The most recently modified .pid file wins, so an older file left beside it is
                // ignored.
                Optional<Path> latestFile = stream
                        .filter(path -> path.toString().endsWith(".pid")) // Filter for .pid files
                        .max(Comparator.comparingLong(path -> path.toFile().lastModified())); // Find the most recent by last modified time

                if (latestFile.isPresent()) {
                    Path file = latestFile.get();
                    String fileName = file.getFileName().toString(); // Get only the name of the file
                    // Text before the first underscore: "12345_5000.pid" gives "12345", while a
                    // fallback name such as "UNKNOWN_PID_5000_5000.pid" gives "UNKNOWN".
                    return fileName.split("_")[0];

                }
            }
        }

        return null;

    }

    /**
     * Built lazily from the cached name, so the path is fixed by the eum.home value at the first
     * call.
     */
    private static File getPIDFile() {
        if(pidFile == null) {
            pidFile = new File(System.getProperty("eum.home") + File.separator + "pid" + File.separator + getPIDFileName());
        }
        return pidFile;
    }
    /**
     * Deletes every file in eum.home/pid, not only .pid ones, before creating this process's file,
     * so getProcessIdFromFile afterwards finds only the current process; mkdir creates a single
     * level, so eum.home itself must already exist.
     */
    public static void createPIDFile() throws Exception {
        String pidDirectory = System.getProperty("eum.home") + File.separator + "pid";
        File pidFolder = new File(pidDirectory);
        if(pidFolder.exists()){
            EUMLog.log("DEBUG","Existing PID File count: " + pidFolder.listFiles().length);
            for(File file: pidFolder.listFiles()) {
                EUMLog.log("DEBUG","Deleting PID File: " + file.getName());
                file.delete();
            }
        }
        else{
            pidFolder.mkdir();
        }
        getPIDFile().createNewFile();
    }

    public static boolean isPIDFileExist() {
        // Checks this process's own file, not whichever file is newest.
        return getPIDFile().exists();
    }

    /**
     * Matching is a case-insensitive substring test, e.g. "Windows Server" selects the Windows
     * executor; an OS name containing neither word leaves the field null, so null is returned and
     * the next call tries again.
     */
    public static SystemMetricsExecutor getPollerCommandExecutor(String osName) {
        if(pollerCommandExecutor == null) {
            if(osName.toLowerCase().contains("windows")) {
                pollerCommandExecutor = new WindowsMetricsExecutor();
            }
            else if(osName.toLowerCase().contains("linux")) {
                pollerCommandExecutor = new LinuxMetricsExecutor();
            }
        }
        return pollerCommandExecutor;
    }

    /**
     * In-memory flag only; despite the method names, no JVM system property is read or written
     * here.
     */
    public static boolean isRestartAlertSuppresed = false;
    public static boolean getSuppressReportSystemProperty(){
        return isRestartAlertSuppresed;
    }
    public static void setSuppressReportSystemProperty(){
        isRestartAlertSuppresed = true;
    }

    public static void clearSuppressReportSystemProperty(){
        isRestartAlertSuppresed = false;
    }

    public static Long getPollerSynchronizedCurrentTime(){
        // Local clock shifted by the server–agent offset held in ObjectHolder, e.g. local 1000
        // with a difference of 250 gives 1250.
        return System.currentTimeMillis() + ObjectHolder.getInstance().getServerAgentTimeDiff();
    }

    /**
     * Writes the synchronized time, agent version and numeric error code into upgradeFailure.prop;
     * getPollerUpgradeErrorCode reads this file and getAndRemoveUpgradeFailedInfoFile consumes it.
     */
    public static void writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode errorCode){
        Properties properties = new Properties();
        properties.setProperty(UPGRADE_FAIL_TIME_KEY, String.valueOf(OnPremisePollerUtil.getPollerSynchronizedCurrentTime()));
        properties.setProperty(UPGRADE_FAIL_CURRENT_VERSION_KEY,ServerAgentConstants.getAgentVersion());
        properties.setProperty(UPGRADE_FAIL_ERROR_CODE_KEY,String.valueOf(errorCode.value));
        File upgradeFailedFile = new File(UPGRADE_FAILURE_PROP_FILE_PATH);
        // If the file cannot be created, the properties are logged and nothing is written.
        if (!upgradeFailedFile.exists()) {
            try {
                upgradeFailedFile.createNewFile();
            } catch (IOException e) {
                LoggerUtil.ROOT_LOGGER.error("Exception creating upgrade failed file with content:" + properties);
                return;
            }
        }
        Util.updatePropertyFile(upgradeFailedFile.getAbsolutePath(),properties);
    }


    /**
     * Returns the stored properties only when the file was read and is confirmed gone afterwards;
     * if the delete does not take effect, null is returned even though the file was read.
     */
    public static Properties getAndRemoveUpgradeFailedInfoFile(){
        File upgradeFailedFile = new File(UPGRADE_FAILURE_PROP_FILE_PATH);
        if(upgradeFailedFile.exists()){
            Properties props =  Util.getFileAsProperties(UPGRADE_FAILURE_PROP_FILE_PATH);
            upgradeFailedFile.delete();
            //recheck
            upgradeFailedFile = new File(UPGRADE_FAILURE_PROP_FILE_PATH);
            if(!upgradeFailedFile.exists()){
                return props;
            } else{
                LoggerUtil.ROOT_LOGGER.info("Upgrade failed not deleted. returning null");
                return null;
            }
        }
        return null;
    }

    /**
     * Reads without deleting, so it can be called repeatedly before the file is consumed; returns
     * null when the file or the key is absent.
     */
    public static String getPollerUpgradeErrorCode(){
        File upgradeFailedFile = new File(UPGRADE_FAILURE_PROP_FILE_PATH);
        if(upgradeFailedFile.exists()){
            Properties props =  Util.getFileAsProperties(UPGRADE_FAILURE_PROP_FILE_PATH);
            if(props != null) {
                return  props.getProperty(UPGRADE_FAIL_ERROR_CODE_KEY);
            }
        }

        return null;
    }

    /**
     * Registers an empty configuration and a property table holding mt and pollinterval under a
     * synthetic id in the monitor caches, then gives the AgentExecutor from ObjectHolder that id
     * and schedules it with type PROBE.
     */
    public static void initiateProbeDataCollector() {
        try {
            String mtype = "PROBE";
            String locationid = ServerAgentConstants.getAgentUniqueID();
            //Assuming this is so unique that we will never have monitor information with this monitor id
            String id = "s24x7+_" + locationid + "_" + mtype;
            Hashtable<String, String> prop = new Hashtable<String, String>();
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            prop.put("mt", mtype);
            // The interval is 1 when the resource type equals MID_SERVER ignoring case, otherwise
            // 3.
            if(resourceType.equalsIgnoreCase("MID_SERVER")){
                prop.put("pollinterval", String.valueOf(1));
            } else {
                prop.put("pollinterval", String.valueOf(3));
            }


            /** Register the collector's configuration and properties under its monitor id **/
            ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(id, config);
            // Both cache entries are stored before scheduleTask, so they are already present under
            // the id when the task is scheduled.
            ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(id, prop);

            AgentExecutor ae;

            ae = ObjectHolder.getInstance().getAgentExecutor();
            // setID comes before scheduleTask so the executor already carries the id when it is
            // scheduled.
            ae.setID(id);
            EUMLog.log("AGENT", "[ Probe Data Collector ] - " + id + "  [ Starting ]");
            ObjectHolder.getInstance().getMonitorConfDetails().scheduleTask(ae, mtype);
        } catch (Exception e){
            EUMLog.log("AGENT","Exception while scheduling Probe data collection task so stopping On-Premise Poller");
            LoggerUtil.ROOT_LOGGER.error("Exception while scheduling Probe data collection task so stopping On-Premise Poller");
            e.printStackTrace();
            // Any exception here, from the caches, the executor or the scheduler, ends the JVM
            // through earlyShutdown.
            earlyShutdown("Failed to schedule PROBE datacollection task");
        }
    }

    /**
     * Same registration as the probe collector but with type MID_SERVER and a fixed interval of 1,
     * plus an nginxFirstStartTime entry holding the current time in millis, written just before
     * scheduling.
     */
    public static void initiateMidServerDataCollector() {
        try {
            AgentExecutor ae;
            String locationid = ServerAgentConstants.getAgentUniqueID();
            String mtype = "MID_SERVER";

            //Assuming this is so unique that we will never have monitor information with this monitor id
            String id = "s24x7+_" + locationid + "_" + mtype;
            Hashtable<String, String> prop = new Hashtable<String, String>();
            Hashtable<String, Object> config = new Hashtable<String, Object>();
            prop.put("mt", mtype);
            prop.put("pollinterval", String.valueOf(1));

            /** Register the collector's configuration and properties under its monitor id **/
            ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(id, config);
            ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().put(id, prop);

            ae = ObjectHolder.getInstance().getAgentExecutor();
            ae.setID(id);
            EUMLog.log("AGENT", "[ Mid Server Data Collector ] - " + id + "  [ Starting ]");
            ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(id, NGINX_FIRST_START_TIME, String.valueOf(System.currentTimeMillis()));
            ObjectHolder.getInstance().getMonitorConfDetails().scheduleTask(ae, mtype);
        } catch (Exception e) {
            EUMLog.log("AGENT", "Exception while scheduling Probe data collection task so stopping Mid Server : " + Util.getStackTrace(e));
            LoggerUtil.ROOT_LOGGER.error("Exception while scheduling Probe data collection task so stopping Mid Server");
            earlyShutdown("Failed to schedule MID SERVER data collection task");
        }
    }

    /**
     * Only RuntimeException is caught; an Error thrown from PollerStatusUpdater.schedule
     * propagates to the caller instead of triggering earlyShutdown.
     */
    public static void initiateStatusUpdater() {
        try {
            EUMLog.log("STATUS","[ Initiating status updater ]");
            PollerStatusUpdater.schedule();
        } catch (RuntimeException e) {
            EUMLog.log("STATUS","[ Exception while initiating status updater so Stopping On-Premise Poller ]");
            LoggerUtil.ROOT_LOGGER.error("Exception while initiating status updater so Stopping On-Premise Poller");
            e.printStackTrace();
            earlyShutdown("Failed to initiate status updater");
        }
    }

    /**
     * Logs the reason to both EUMLog and the root logger, then exits the JVM with status 0;
     * callers should treat this call as one that does not return.
     */
    public static void earlyShutdown(String reason) {
        EUMLog.log("AGENT","[ Stopping On-Premise Poller - Early shutdown ] Reason: " + reason);
        LoggerUtil.ROOT_LOGGER.error("[Stopping On-Premise Poller - [NORMAL] Early shutdown] Reason: " + reason + "] exit code : 0");
        System.exit(0);
        LoggerUtil.ROOT_LOGGER.error("[Stopping On-Premise Poller (normal shutdown failed) - [ABNORMAL] Early shutdown] Reason: " + reason + "] exit code : 143");
        System.exit(143);
        LoggerUtil.ROOT_LOGGER.error("[Stopping On-Premise Poller (abnormal shutdown also failed) - [ABNORMAL] Early shutdown] Reason: " + reason);
    }

    public static String getResourceType(){
        return resourceType;
    }


    public static void setClusterHeaderResponse(Response rsp){
        String header = rsp.getHeader("s247cn");
        setClusterHeader(header);
    }

    public static void setClusterHeader(String header){
        // Null and "-1" are ignored, leaving any cluster name set earlier in place.
        if(header != null && !header.equals("-1")) {
            PollerConfigUtil.setClusterName(header);
        }
    }

    /**
     * Accepts a decimal comma, so "3,5" becomes "3.5" and then 3.5; null or blank input gives 0.0,
     * and an exception while parsing also gives 0.0.
     */
    public static double convertToDouble(String partString){
        try{
            if (partString == null || partString.trim().isEmpty()) {
                return 0.0;
            }

            String formattedString = partString.replace(',', '.');
            return Util.parseDouble(formattedString,0.0);
        }catch (Exception e){
            EUMLog.log("COMMONDC", "Error: Unable to convert to double. Invalid format: " + partString+e);
            return 0.0;
        }
    }

    public static boolean terminateProcess(String pidStr) {
        // Long.parseLong throws NumberFormatException for non-numeric text; otherwise the check
        // runs every 3000 ms for up to 10 rounds, roughly 30 seconds in total.
        long pid = Long.parseLong(pidStr);
        return terminateProcess(pid, 3000, 10);
    }

    public static boolean terminateProcess(long pid, long timeout, int maxIterations) {
        EUMLog.log("Starting termination lifecycle for PID: " + pid);

        // Each round sleeps first and checks afterwards, so even a process that has already ended
        // is reported only after one timeout.
        for (int i = 1; i <= maxIterations; i++) {
            EUMLog.log("[Iteration " + i + " / " + maxIterations + "]");
            try {
                Thread.sleep(timeout);
            }catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                EUMLog.log("Execution interrupted.");
                // An interrupt restores the thread's interrupt flag and skips straight to the
                // final liveness check below.
                break;
            }
            Optional<ProcessHandle> processOpt = ProcessHandle.of(pid);
            // A pid with no ProcessHandle counts as not alive, so an unknown pid returns true.
            boolean isAlive = processOpt.isPresent() && processOpt.get().isAlive();

            if (!isAlive) {
                EUMLog.log("Process " + pid + " is NOT alive. (Sleeping out remaining iterations)");
                return true;
            }

            // --- LIFECYCLE ACTIONS ---
            ProcessHandle process = processOpt.get();
            EUMLog.log("Process " + pid + " is currently active.");

            // Round 1 requests normal termination, round 2 forces it, and later rounds only
            // observe; with maxIterations set to 1, no forced kill is ever sent.
            switch (i) {
                case 1:
                    EUMLog.log("Action: Executing Graceful Kill (SIGTERM)..." +  pid);
                    process.destroy(); // Standard graceful kill command
                    break;
                case 2:
                    EUMLog.log("Action: Executing Force Kill (SIGKILL / kill -9)..." +pid);
                    process.destroyForcibly(); // SIGKILL: Instant termination
                    break;
                default:
                    EUMLog.log("Action: Passive Monitoring. Process is stubbornly still alive." +  pid);
                    break;
            }
        }

        // Final verification check after consuming all iterations
        Optional<ProcessHandle> processOpt = ProcessHandle.of(pid);
        boolean isAlive = processOpt.isPresent() && processOpt.get().isAlive();

        EUMLog.log("Termination lifecycle loop finished." + isAlive + ", pid-" + pid);
        // True only if the process is gone once the loop ends; reaching here with it still alive,
        // after an interrupt or after all rounds, gives false.
        return !isAlive;
    }

}
