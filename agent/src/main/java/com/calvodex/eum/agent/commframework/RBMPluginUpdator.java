/*
 * Reports the RBM module's state to the poller and watches its dependency download, with the
 * branch picked by the status code given at construction. Code 1111 reads the rbmmodule flag from
 * conf/rbmstatus.prop and checks the browser dependencies: driver and jar files on Windows, docker
 * image entries elsewhere. If one is missing it schedules a DataDownloader. Code 55 reads the
 * download status, counter, start time and PID from the same file, then finishes, retries or times
 * out the download. Code 56 and all other codes post a JSON of browser details and OS info. The
 * static schFuture and process fields are shared by every instance, so a watcher stored by one
 * instance can be cancelled by another.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

/**
 * Each instance is bound to one status code and sends to the rbm_pu_url endpoint of the
 * PLUS_POLLER data center through the parent sender.
 */
class RBMPluginUpdator extends AbstractDataSender {

    boolean initialStart = Boolean.FALSE;
    /**
     * Picks the branch in transferData; in the reporting branch it is also the value posted as
     * "status", and it can be rewritten there to an in-progress code.
     */
    int status=0;
    /**
     * Static, so the watcher stored by whichever instance scheduled it is the same one that a
     * status 55 run cancels on this or any other instance.
     */
    public static ScheduledFuture<?> schFuture = null;
    /**
     * Static handle to the non-Windows download process; the status 55 branch destroys it forcibly
     * when the download times out.
     */
    public static Process process = null;

    RBMPluginUpdator() {
        super(
                DataCenterHttpConnection.DataCenter.PLUS_POLLER,
                ServerAgentConstants.rbm_pu_url
        );
    }
    public RBMPluginUpdator(int sts){
        this();
        this.status = sts;
    }
    public ScheduledFuture<?> getRBMWatcher(){
        return schFuture;
    }

    /**
     * A null future is ignored and the current watcher is kept; otherwise the old watcher is
     * cancelled first, so at most one stays scheduled through this field.
     */
    public void setRBMWatcher(ScheduledFuture<?> sfuture) {
        if (sfuture != null) {
            this.cancelRBMWatcher();
            this.schFuture = sfuture;
            EUMLog.log("default","Task Details ===== " + schFuture);
        }
    }

    public void setRBMProcess(Process pro){
        process = pro;
    }

    /**
     * cancel(false) lets a run already in progress finish; clearing the field makes later calls
     * only log.
     */
    public void cancelRBMWatcher() {
        EUMLog.log("default","<<< Cancelling the RBM Watcher >>>");
        if (schFuture != null) {
            schFuture.cancel(false);
            schFuture = null;
        }
    }

    /**
     * Returns 0 from the check and watcher branches, the HTTP status code from the reporting
     * branches, and 0 when a report throws.
     */
    @Override
    protected int transferData(HttpClientInterface conn) throws Exception {
        // 1111: daily dependency check, 55: download watcher, 56: on-demand browser info
        int download_status_check_Code = 1111;
        if (status==download_status_check_Code){
            EUMLog.log("default","<<< RBM MODULE DAILY STATUS CHECK STARTED... >>>");
            // Refreshes module availability before the status file and browser details are read
            // below.
            ServerCommunicationService.updateModuleAvailability();
            FileInputStream fileInputStream = null;
            Properties rbmProps = new Properties();
            boolean rbmmodulestatus = false;
            EUMLog.log("default","going to get the rbmmodule status ");
            try{
                File file = new File(
                        System.getProperty("eum.home") +
                                File.separator + "conf" +
                                File.separator + "rbmstatus.prop"
                );
                // A missing or empty status file leaves rbmmodulestatus false, so the dependency
                // check is skipped and the run only logs.
                if(file.exists() && file.length() > 0){
                    fileInputStream = new FileInputStream(file);
                    rbmProps.load(fileInputStream);

                    // An empty value is skipped, and Boolean.parseBoolean yields true only for
                    // "true" in any case, so any other text counts as disabled.
                    if(rbmProps.getProperty("rbmmodule") != null && !rbmProps.getProperty("rbmmodule").isEmpty()){
                        rbmmodulestatus = Boolean.parseBoolean(rbmProps.getProperty("rbmmodule"));
                    }
                }
            }catch (Exception e){
                EUMLog.log("default","Exception occured during RBMmodule Daily Status Check => "+Util.getStackTrace(e));
            }finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    EUMLog.log("default","IOException occured during RBMmodule Daily Status Check in finally => "+Util.getStackTrace(e));
                }
            }
            if(rbmmodulestatus){
                boolean initiateModuledownload = false;
                
                if(Util.isWindows()){
                    // Each property holds comma-separated paths relative to eum.home, with the
                    // browser at index 0 and its driver at index 1. The jars key uses
                    // preferedBrowserVersion, while the three browser keys use
                    // latestBrowserVersion.
                    String[] chromeDepdncs = ServerCommunicationService.browserDetails.getProperty("win-chromev" + ServerCommunicationService.latestBrowserVersion + "-path").split(",");
                    String[] firefoxDepdncs = ServerCommunicationService.browserDetails.getProperty("win-firefoxv" + ServerCommunicationService.latestBrowserVersion + "-path").split(",");
                    String[] edgeDepdncs = ServerCommunicationService.browserDetails.getProperty("win-edgev" + ServerCommunicationService.latestBrowserVersion + "-path").split(",");
                    String[] winjarsDepndcs = ServerCommunicationService.browserDetails.getProperty("win-jars" + ServerCommunicationService.preferedBrowserVersion + "-path").split(",");

                    File chromebrowser = new File(System.getProperty("eum.home") + chromeDepdncs[0]);
                    File chromedriver = new File(System.getProperty("eum.home") + chromeDepdncs[1]);

                    File firefoxbrowser = new File(System.getProperty("eum.home") + firefoxDepdncs[0]);
                    File geckodriver = new File(System.getProperty("eum.home") + firefoxDepdncs[1]);

                    File edgebrowser = new File(System.getProperty("eum.home") + edgeDepdncs[0]);
                    File msedgedriver = new File(System.getProperty("eum.home") + edgeDepdncs[1]);
                    
                    File winjars = new File(System.getProperty("eum.home") + winjarsDepndcs[0]);

                    // && binds tighter than ||, so Edge files are required only when
                    // preferedBrowserVersion parses above 101. For example, at 100 a missing Edge
                    // driver is ignored, and at 102 it triggers a download. A missing Chrome,
                    // Firefox or jars file triggers one at any version.
                    if(!chromebrowser.getCanonicalFile().exists() || !chromedriver.getCanonicalFile().exists() || !firefoxbrowser.getCanonicalFile().exists() || !geckodriver.getCanonicalFile().exists() || 
                       !winjars.getCanonicalFile().exists() || 
                       Integer.parseInt(ServerCommunicationService.preferedBrowserVersion) > 101 && 
                       (!edgebrowser.getCanonicalFile().exists() || !msedgedriver.getCanonicalFile().exists())){
                        initiateModuledownload = true;
                    }
                }else{
                    // Outside Windows, both the "-template" entry and the image entry for
                    // latestRBMDockerImage must equal moduleAvailable; if either differs, a
                    // download starts.
                    if(!ServerAgentConstants.moduleAvailable.equals(ServerCommunicationService.browserDetails.getProperty(ServerCommunicationService.latestRBMDockerImage + "-template")) || 
                       !ServerAgentConstants.moduleAvailable.equals(ServerCommunicationService.browserDetails.getProperty(ServerCommunicationService.latestRBMDockerImage))){
                        initiateModuledownload = true;
                    }
                }

                if(initiateModuledownload){
                    EUMLog.log("default","<<< RBM MODULE DAILY STATUS CHECK FOUND ISSUE WITH THE RBM MODULE DEPENDENCY... >>>");
                    // The download is queued with a 1000 delay on the shared scheduler; the check
                    // does not wait for it.
                    ServerCommunicationService.getCommunicationScheduler().scheduleTask(new DataDownloader("1610",true),1000, 0);
                }
            }
            EUMLog.log("default","<<< RBM MODULE DAILY STATUS CHECK COMPLETED... >>>");

            // The daily check never posts to the server; it always reports 0.
            return 0;
        }
        else if(status == 55){
            EUMLog.log("default","<<< RBM MODULE DOWNLOAD WATCHER CHECK STARTED... >>>");
            Properties rbmstatProps = new Properties();
            FileInputStream fileInputStream = null;
            File file = new File(
                    System.getProperty("eum.home") +
                            File.separator + "conf" +
                            File.separator + "rbmstatus.prop"
            );
            String downloadStatus = "";
            String batchPID = "";
            String module = "AGENT";
            int counter = 0;
            long downloadStartTime = 0;
            // 1800000 ms is 30 minutes, measured from downloadStartTime.
            long checkDuration = 1800000;
            boolean isRetryNeeded = false;
            try{
                // With no file, downloadStatus stays "" and downloadStartTime stays 0. The elapsed
                // time is then far above checkDuration, so the timeout branch below runs.
                if (file.exists() && file.length() > 0) {
                    fileInputStream = new FileInputStream(file);
                    rbmstatProps.load(fileInputStream);

                    if (rbmstatProps.getProperty("status") != null && !rbmstatProps.getProperty("status").isEmpty()) {
                        downloadStatus = rbmstatProps.getProperty("status");
                    }
                    if (rbmstatProps.getProperty("counter") != null && !rbmstatProps.getProperty("counter").isEmpty()) {
                        // A non-numeric counter throws into the catch below, so downloadStartTime
                        // and processid keep their defaults for this run.
                        counter = Integer.parseInt(rbmstatProps.getProperty("counter"));
                    }
                    if (rbmstatProps.getProperty("downloadStartTime") != null && !rbmstatProps.getProperty("downloadStartTime").isEmpty()) {
                        downloadStartTime = Long.parseLong(rbmstatProps.getProperty("downloadStartTime"));
                    }
                    if (rbmstatProps.getProperty("processid") != null && !rbmstatProps.getProperty("processid").isEmpty()) {
                        batchPID = rbmstatProps.getProperty("processid");
                    }
                }
            }catch(Exception e){
                EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - " + "Exception occured while reading downloadStatus " + Util.getStackTrace(e));
            }finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - " + "Exception occured during io operations (downloadStatus check) " + Util.getStackTrace(e));
                }
            }
            // Only "completed", "os-not-supported", "failed" and a timeout with no retries left
            // cancel the watcher. Any other
            // status acts only once checkDuration has passed; otherwise this run does nothing.
            if("completed".equals(downloadStatus)){
                this.cancelRBMWatcher();
                EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  : DOWNLOAD  COMPLETED");
                ServerCommunicationService.rbmDownloadstatus = 1;
                ServerCommunicationService.updateModuleAvailability(false);
                // Completion increments the counter only while it is below 3, so it never rises
                // past 3 here.
                if(counter < 3){
                    ServerCommunicationService.updateRBMStatus("counter",String.valueOf(counter+1));
                }
                isRetryNeeded = false;
            }else if("os-not-supported".equals(downloadStatus)){
                this.cancelRBMWatcher();
                EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  :RBM UNSUPPORTED IN THIS MACHINE/OS ");
                ServerCommunicationService.rbmDownloadstatus = 9;
                // Status 9 is reported to the server by a separate RBMPluginUpdator(9) task.
                // Setting the counter to 3 means later failures and timeouts take the no-retry
                // path.
                ServerCommunicationService.getCommunicationScheduler().scheduleTask(new  RBMPluginUpdator(9),0, -1);
                ServerCommunicationService.updateRBMStatus("counter",String.valueOf(3));
                isRetryNeeded = false;
            }else if("failed".equals(downloadStatus)){
                this.cancelRBMWatcher();
                ServerCommunicationService.rbmDownloadstatus = 5;
                ServerCommunicationService.updateModuleAvailability(false);
                // Worked example: counters 0, 1 and 2 each give a retry and are stored as 1, 2 and
                // 3, while a counter of 3 stops. So three retries follow the first failure.
                if(counter < 3){
                    ServerCommunicationService.updateRBMStatus("counter",String.valueOf(counter+1));
                    isRetryNeeded = true;
                }else{
                    isRetryNeeded = false;
                }
                EUMLog.log(module,"[ Data Downloader -  RBM_MODULE -  DOWNLOAD FAILD : "+downloadStatus+ "So, Going to stop the loop and the RETRY COUNT : "+counter);
            }
            else if((System.currentTimeMillis()  - downloadStartTime) > checkDuration){
                EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  DOWNLOAD TIMEOUT : "+downloadStatus+" RETRY COUNT : "+counter);
                ServerCommunicationService.updateRBMStatus("status","download-timeout");
                ServerCommunicationService.rbmDownloadstatus = 5;
                ServerCommunicationService.updateModuleAvailability(false);
                // Outside Windows the stored Process is killed; on Windows, taskkill is run
                // against the PID recorded in the status file instead.
                if(!Util.isWindows()){
                    try {
                        process.destroyForcibly();
                    }catch(Exception e){
                        EUMLog.log("default",Util.getStackTrace(e));
                    }
                    EUMLog.log(module,"[ Data Downloader -  RBM_MODULE -  :Download timeout - retry : "+counter);
                }
                else {
                    EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  DOWNLOAD TIMEOUT : going to kill the batch process : "+batchPID);
                    try {
                        Process process = Runtime.getRuntime().exec("taskkill /F /PID " + batchPID);

                        // waitFor blocks this run until taskkill exits; only exit code 0 is logged
                        // as a success.
                        int exitCode = process.waitFor();

                        if (exitCode == 0) {
                            EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  DOWNLOAD TIMEOUT - Batch Process with PID " + batchPID + " killed successfully.");
                        } else {
                            EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  DOWNLOAD TIMEOUT - Failed to kill batch process with PID " + batchPID + ".");
                        }
                    } catch (IOException | InterruptedException e) {
                        EUMLog.log("default", "Exception occured during checking for download timeout => " + Util.getStackTrace(e));
                    }
                }
                // On a timeout retry the watcher is left scheduled; only when the counter has
                // reached 3 is it cancelled.
                if(counter < 3){
                    ServerCommunicationService.updateRBMStatus("counter",String.valueOf(counter+1));
                    isRetryNeeded = true;
                }
                else {
                    isRetryNeeded = false;
                    this.cancelRBMWatcher();
                }
            }
            if(isRetryNeeded){
                // A retry queues the same DataDownloader task as the daily check does, with a 1000
                // delay.
                ServerCommunicationService.getCommunicationScheduler().scheduleTask(new DataDownloader("1610",true),1000, 0);
            }
            return 0;
        }
        else if(status == 56)
        {
            // Headers are fetched again on each report and stored in the inherited headersPair
            // used by the post.
            headersPair = ServerCommunicationUtil.getInstance().getHeaders();
            JSONObject plugins= new JSONObject();
            try
            {
                JSONObject pluginInfo = new JSONObject();
                pluginInfo.put("prdcode","RBM");

                JSONObject json = new JSONObject();
                // Every browserDetails entry is copied with its key cast to String, so a
                // non-String key would throw into the catch and the method would return 0.
                ServerCommunicationService.browserDetails.forEach((key, value) -> {
                    json.put((String)key, value);
                });
                // loadRBMStatus runs before machineConfiguration is read; the configuration is
                // added only when it is non-null.
                ServerCommunicationService.loadRBMStatus();
                if(ServerCommunicationService.machineConfiguration != null){
                    json.put("configuration",ServerCommunicationService.machineConfiguration);
                }
                // Line breaks become a literal backslash-n, so "a\nb" is sent as a\nb on one line
                // inside the JSON value.
                String osInfo = fetchOsInfo().replace("\n", "\\n");
                json.put("osinfo", osInfo);
                // packageDetails carries the details as a JSON string nested inside the object,
                // not as a nested object.
                pluginInfo.put("packageDetails", json.toString());

                plugins.put("RBM",pluginInfo);
                EUMLog.log("default", "<=====RBM Plugin Updater Initiated  RBM=====>  ");

                // The body has the shape {"RBM":{"prdcode":"RBM","packageDetails":"..."}}; the
                // response's status code becomes the return value.
                Response rsp = conn.PostXml(url.getFile(),plugins.toString(),headersPair);

                EUMLog.log("default", "<=====RBM Response of Poller Plugin Update RBM ====>"+rsp.getStatusCode());

                return rsp.getStatusCode();
            }catch (Exception e)
            {
                EUMLog.log("default","Exception occured during updating the status => "+Util.getStackTrace(e));
            }
            return 0;
        }else{
            // While an update is running, report the in-progress variant of the status
            if(ServerCommunicationService.isRBMupdateInitiated){
                // While an update is initiated, 4 becomes 44, 3 becomes 33 and 5 becomes 55, and
                // other codes are sent unchanged. The field itself is changed, so later runs of
                // this instance keep the new code.
                if(status == 4){
                    this.status = 44;
                }
                else if(status == 3){
                    this.status = 33;
                }
                else if(status == 5){
                    this.status = 55;
                }
            }
            headersPair = ServerCommunicationUtil.getInstance().getHeaders();
            JSONObject plugins= new JSONObject();
            String pluginName = "RBM";
            Integer platform = 2;
            List<Integer> plugid = new ArrayList<>();
            try
            {
                JSONObject pluginInfo = new JSONObject();
                pluginInfo.put("status", this.status);
                pluginInfo.put("prdcode", pluginName);
                // The version sent is latestBrowserVersion, the same value used for the Windows
                // browser keys in the daily check.
                pluginInfo.put("version", ServerCommunicationService.latestBrowserVersion);

                JSONObject json = new JSONObject();
                ServerCommunicationService.browserDetails.forEach((key, value) -> {
                    json.put((String)key, value);
                });
                ServerCommunicationService.loadRBMStatus();
                if(ServerCommunicationService.machineConfiguration != null){
                    json.put("configuration",ServerCommunicationService.machineConfiguration);
                }
                String osInfo = fetchOsInfo().replace("\n", "\\n");
                json.put("osinfo", osInfo);
                pluginInfo.put("packageDetails", json.toString());

                plugins.put(pluginName,pluginInfo);
                EUMLog.log("default", "<=====RBM Plugin Updater Initiated  RBM=====>  ");

                Response rsp = conn.PostXml(url.getFile(),plugins.toString(),headersPair);

                EUMLog.log("default", "<=====RBM Response of Poller Plugin Update RBM ====>"+rsp.getStatusCode());

                return rsp.getStatusCode();
            }catch (Exception e)
            {
                EUMLog.log("default","Exception occured during updating the status => "+Util.getStackTrace(e));
            }
            return 0;
        }

    }

    /**
     * Cache for fetchOsInfo; it stays empty until the OS info file has been read with content.
     */
    public static String osDetails = "";

    /**
     * Returns the cached text when present; otherwise it reads osinfo.properties and joins its
     * lines with "\n". A missing, empty or unreadable file yields "os-info-not-available". An
     * empty file leaves the cache empty, so the next call reads the file again.
     */
    public static String fetchOsInfo(){
        if(osDetails.length() > 0){
            return osDetails;
        }else {
            String filePath = System.getProperty("eum.home") +File.separator + "conf" + File.separator + "osinfo.properties";
            File osinfo = new File(filePath);
            try {
                if (osinfo.getCanonicalFile().exists()) {
                    try {
                        osDetails = String.join("\n", Files.readAllLines(Paths.get(osinfo.getCanonicalPath())));
                        if(osDetails.length() > 0) {
                            return osDetails;
                        }else{
                            return "os-info-not-available";
                        }
                    } catch (Exception e) {
                        EUMLog.log("default", Util.getStackTrace(e));
                    }
                } else {
                    EUMLog.log("default", "osinfo file doesnot exist.");
                    return "os-info-not-available";
                }
            } catch (IOException e) {
                EUMLog.log("default", Util.getStackTrace(e));
            }
            return "os-info-not-available";
        }
    }
}
