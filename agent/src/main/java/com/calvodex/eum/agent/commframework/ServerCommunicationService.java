/*
 * Starts and stops the agent's link to its server and manages the local real-browser (RBM) module.
 * startServer either schedules agent registration or runs the poller start-up path, then starts
 * report collectors, sender threads and purgers on the shared communication scheduler. shutDown
 * stops a mid server when the resource type asks for it, stops the senders and sends a shutdown
 * report unless that report is suppressed. The static RBM methods share mutable static fields
 * loaded from files under the eum.home conf directory; downLoadRBMPlugin calls them in a fixed
 * order: load defaults, create missing conf files, ask the server for the download status, reload
 * local status, then check the installed browser files for the OS and schedule downloads or status
 * reports. Both schedulers are static and are replaced each time the constructor runs, so the
 * static scheduling helpers need an instance to have been built first.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.commframework.pollerupgrade.OnPremisePollerPreUpgradeAction;
import com.calvodex.eum.agent.commframework.pollerupgrade.OnPremisePollerUpgradeUtil;
import com.calvodex.eum.agent.reports.collector.GeneralReportCollector;
import com.calvodex.eum.agent.reports.collector.ImmediateReportCollector;
import com.calvodex.eum.agent.reports.sender.FailedReportSender;
import com.calvodex.eum.agent.reports.sender.GeneralReportSender;
import com.calvodex.eum.agent.reports.sender.ImmediateReportSender;
import com.calvodex.eum.agent.reports.sender.ReportSender;
import com.calvodex.eum.agent.reports.sender.ShutDownReportSender;
import com.calvodex.eum.agent.reports.utilities.ExistingReportsMigrator;
import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.reports.utilities.ReportsPurger;
import com.calvodex.eum.agent.reports.utilities.TempFilePurger;
import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerConfig;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.network.util.NetworkPluginConfig;
import com.calvodex.eum.network.util.NetworkPluginHeartBeat;
import com.calvodex.eum.poller.midserver.MidServerHandler;
import com.calvodex.eum.poller.midserver.MidServerInterface;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Implements ServerInterface. The instance fields hold the report sender threads for one
 * start/stop cycle, while the RBM and plugin state further down is static and shared by every
 * caller in the process.
 */
public class ServerCommunicationService implements ServerInterface {
    /**
     * Static, yet assigned only in the constructor, so getCommunicationScheduler returns null
     * until an instance exists; constructing a second instance replaces the scheduler that earlier
     * callers obtained.
     */
    static ScheduleManager scheduler = null;
    static ScheduleManager alertScheduler=null;
    /**
     * Pool sizes passed to ScheduleManager: 11 for the general communication tasks and 10 for the
     * separate alert scheduler.
     */
    private static final int COMMSERVICE_MAX_THREAD = 11;
    private static final int ALERT_SERVICE_MAX_THREAD = 10;
    private static String module = "AGENT";
    /**
     * Set to true by startServer once the initial task is scheduled. shutDown does not reset it.
     */
    public boolean isStarted=false;
    private static boolean isReportsDistributerStarted = false;
    
    /**
     * Lazily cached value of agent.reports.thread from EUMServer.properties; it stays null when
     * the key is absent, so that case is re-read on every call.
     */
    private static Integer reportSenderThreadCount = null;
    private ReportSender reportSender = null;
    
    private ImmediateReportSender immediateReportSender = null;
    private GeneralReportSender [] generalReportSenderArray;
    /**
     * Field initializers run before the constructor body, so this count is already set when the
     * constructor sizes generalReportSenderArray. The start and shutdown loops also use it as
     * their bound.
     */
    private int generalReportSenderThreadCount = ReportConfigurationConstants.getGeneralReportSenderThreadCount();
    private FailedReportSender failedReportSender = null;
    /**
     * Maps each RBM dependency key, and each docker image name, to
     * ServerAgentConstants.moduleAvailable or moduleNotAvailable. On non-Windows hosts it also
     * caches "isDockerAvailable" and "istheImageLatest" as "true"/"false" strings. It is mirrored
     * to conf/browserDetails.prop, and the docker helpers read it as a cache before running any
     * command.
     */
    public static Properties browserDetails = new Properties();
    /**
     * Snapshot of browserDetails that was last reported. updateModuleAvailability compares against
     * it and schedules a status update only when the rebuilt details differ.
     */
    public static Properties oldBrowserDetails = new Properties();
    /**
     * Default argument of the no-argument updateModuleAvailability. checkRBMDownloadStatus clears
     * it for server codes 3, 4 and 5, so the next call rebuilds browserDetails from disk instead
     * of reusing the saved file.
     */
    public static boolean fetchBrowserDetails = true;
    /**
     * Value of the rbm_status response header from checkRBMDownloadStatus; it stays null until
     * that runs. The Linux and Windows setup paths and checkforDockerUpdate overwrite it locally
     * with 1 or 3.
     */
    public static Integer rbmDownloadstatus = null;
    /**
     * Taken from the update_docker response header. checkforDockerUpdate runs the image-version
     * container only when this is true.
     */
    public static Boolean proceedToUpdateDocker = false;

    /**
     * Creates fresh static schedulers and an empty sender array with one slot per general sender
     * thread. The slots stay null until initializePollerReportTasks fills them.
     */
    public ServerCommunicationService() {
        scheduler = new ScheduleManager(COMMSERVICE_MAX_THREAD);
        alertScheduler=new ScheduleManager(ALERT_SERVICE_MAX_THREAD);
    	generalReportSenderArray = new GeneralReportSender[generalReportSenderThreadCount];
    }
    
    public static ScheduleManager getCommunicationScheduler(){
        return scheduler;
    }
    public static ScheduleManager getAlertScheduler(){
        return alertScheduler;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }
    
    @Override
    public void shutDown() {
    	// If getResourceType returns null, the equals call throws and the catch below absorbs it,
    	// so the report shutdown still runs on the next step.
    	try {
			if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
				LoggerUtil.ROOT_LOGGER.info("Shutdown Mid Server");
				MidServerInterface.log("Mid server shutdown command from shutdown hook");
				MidServerHandler.handleRequest(MidServerHandler.RequestType.STOP, null);
			}
		}catch (Exception exception){
			LoggerUtil.ROOT_LOGGER.error("Exception while shutdown nginx service : "+Util.getStackTrace(exception));
		}
    	// Runs outside the try above, so the report senders stop even when stopping the mid server
    	// failed.
    	shutDownReports();
    }

    /**
     * Senders stop first, so no queued report is sent after the status updater stops. When the
     * suppress property is set, the method clears it and returns without a shutdown report.
     * Clearing it means only this one shutdown is silent; the next one sends the report again.
     */
    private void shutDownReports() {
        LoggerUtil.ROOT_LOGGER.info("ServerCommunicationService : Shutting down report sender");
        shutDownReportSender();
        PollerStatusUpdater.shutdown();
        boolean restartAlertCheck = OnPremisePollerUtil.getSuppressReportSystemProperty();
        if(restartAlertCheck){
            LoggerUtil.ROOT_LOGGER.info("isRestartAlertSuppressed set to true. not sending shutdown report. deleting property value.");
            OnPremisePollerUtil.clearSuppressReportSystemProperty();
            return;
        }
		try{
			ShutDownReportSender shutDownReportSender = new ShutDownReportSender();
			shutDownReportSender.processReport();
		}catch (Exception e){
			LoggerUtil.ROOT_LOGGER.error("Exception sending shutdown report to server :" + e.getMessage());
			LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
		}
    }
    
    /**
     * Each sender is null-checked because startup may have thrown partway through
     * initializePollerReportTasks and left later senders unset. All three steps share one try, so
     * an exception from one sender skips the shutdown of every sender after it.
     */
    private void shutDownReportSender() {
    	try {
			if (immediateReportSender != null) {
				immediateReportSender.shutdown();
				LoggerUtil.ROOT_LOGGER.info("Immediate Report Sender shut down completed");
			}
			for (int i = 0; i < generalReportSenderThreadCount; i++) {
				if (generalReportSenderArray[i] != null)
					generalReportSenderArray[i].shutdown();
			}
			LoggerUtil.ROOT_LOGGER.info("General Report Sender shut down completed");
			if (failedReportSender != null) {
				failedReportSender.shutdown();
				LoggerUtil.ROOT_LOGGER.info("Failed Report Sender shut down completed");
			}
		} catch (Exception e) {
			LoggerUtil.ROOT_LOGGER
					.error("Exception while shutting down report senders :" + Util.getStackTrace(e));
		}
    }

    @Override
    public void startServer(String[] args) throws Exception {
    	// The two named agent IDs take the registration path only. Every other ID runs the poller
    	// path: start the status updater, schedule the config receiver and schedule
    	// PollerInitAction. Both branches pass a 1000 ms initial delay and a period argument of 0.
    	if("SITE24X7".equals(ServerAgentConstants.getMonAgentID()) || "SITE24X7NEW".equals(ServerAgentConstants.getMonAgentID()))
        	scheduler.scheduleTask(new RegisterAgent(), 1000, 0);
    	else{
    		OnPremisePollerUtil.initiateStatusUpdater();
			getConfigData(1);
            scheduler.scheduleTask(new PollerInitAction(), 1000, 0);
		}
        // Set before the report tasks start. If initializePollerReportTasks throws, the exception
        // reaches the caller while isStarted already reads true.
        isStarted=true;
		// Runs before the report tasks start. Any failure is only logged, so a leftover upgrade
		// directory never blocks startup.
		clearPollerUpgradeTempDirectory();
        initializePollerReportTasks();
    }

    /**
     * The temp directory is deleted only when checkAndDeleteUpgradeRestartTempFile reports true.
     * That call also consumes the restart marker, so the directory is removed once after an
     * upgrade restart and not on later starts.
     */
    private void clearPollerUpgradeTempDirectory() {
		try {
			if(OnPremisePollerUpgradeUtil.checkAndDeleteUpgradeRestartTempFile()){
				OnPremisePollerUpgradeUtil.deleteDirectory(OnPremisePollerPreUpgradeAction.POLLER_UPGRADE_TEMP_DIR);
			}
		}catch (Exception e){
			LoggerUtil.ROOT_LOGGER.error("Exception in clearPollerUpgradeTempDirectory:" + e.getMessage());
			LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
		}
	}

	/**
	 * All intervals are read first, so a configuration error surfaces before any task is
	 * scheduled. The collectors then start with zero delay, followed by the immediate sender, one
	 * general sender per slot, the failed-report sender and the purge and migration tasks. Any
	 * exception is logged and rethrown to startServer, and senders started before the failure keep
	 * running.
	 */
	private void initializePollerReportTasks() throws Exception {
        try {
            long generalReportCollectorInterval = ReportConfigurationConstants.getGeneralReportCollectorInterval();
			long immediateReportCollectorInterval = ReportConfigurationConstants.getImmediateReportCollectorInterval();
			long failedReportsPurgerInterval = ReportConfigurationConstants.getFailedReportPurgerInterval();
            DCTaskWatcher.schedule();
            LoggerUtil.ROOT_LOGGER.info("Starting SegregatedReportCollector Scheduler Tasks");
			scheduler.scheduleTask(new GeneralReportCollector(), 0, generalReportCollectorInterval);
			scheduler.scheduleTask(new ImmediateReportCollector(), 0, immediateReportCollectorInterval);
			LoggerUtil.ROOT_LOGGER.info("Starting Report Sender processes");
			
			// The immediate sender reads its own report directory, moves failures to its failed
			// directory and posts to the immediate collector path on the server.
			immediateReportSender = new ImmediateReportSender(ReportConfigurationConstants.getImmediateReportsDirectory(),
					ReportConfigurationConstants.getImmediateReportsFailedDirectory(),
					"/poller/PollerImmediateReportCollector", "Immediate Report Sender");
			immediateReportSender.start();
			LoggerUtil.ROOT_LOGGER.info("Scheduled Immediate Report Sender");
			
			// Sender i uses entry i of both directory arrays, so each array must have at least
			// generalReportSenderThreadCount entries. A shorter array throws
			// ArrayIndexOutOfBoundsException after the earlier senders have already started. With
			// 3 threads, directories [0], [1] and [2] are used by threads named
			// GeneralReportSenderthread-0 to -2.
			for (int i = 0; i < generalReportSenderThreadCount; i++) {
				generalReportSenderArray[i] = new GeneralReportSender(ReportConfigurationConstants.getGeneralReportsDirectory()[i],ReportConfigurationConstants.getGeneralReportsFailedDirectory()[i], "/poller/PollerFileCollector", "GeneralReportSenderthread-" + i);
				generalReportSenderArray[i].start();
				LoggerUtil.ROOT_LOGGER.info("Started ReportSender "+i+", with report directory as "+ReportConfigurationConstants.getGeneralReportsDirectory()[i]+ ", failed report Directory="+ReportConfigurationConstants.getGeneralReportsFailedDirectory()[i]);
			}

			LoggerUtil.ROOT_LOGGER.info("Starting Failed Report Sender processes");
			failedReportSender = new FailedReportSender();
			failedReportSender.start();

			LoggerUtil.ROOT_LOGGER.info("Starting Failed Reports Purger process");
			// The purger removes stale failed reports at the configured interval; the migrator is
			// passed 0 for both delay and period.
			scheduler.scheduleTask(new ReportsPurger(), 0, failedReportsPurgerInterval);
			LoggerUtil.ROOT_LOGGER.info("Migrating existing reports in old directory if any present");
			scheduler.scheduleTask(new ExistingReportsMigrator(), 0l, 0l);
			
			LoggerUtil.ROOT_LOGGER.info("Starting Temp file purger task, For Interval : "+ OnPremisePollerConfig.getTempFilePurgeInterval());
			scheduler.scheduleTask(new TempFilePurger(), 0L, OnPremisePollerConfig.getTempFilePurgeInterval());
			
		} catch (Exception e) {
			LoggerUtil.ROOT_LOGGER.error("Exception in ServerCommunicationService initializeReportTasks:" + e.getMessage());
			LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
			throw e;
		}      

    }
	
	
	/**
	 * Hands a new ConfigDataReceiver to ConfigDataReceiverExecutor with a delay of 0. Any
	 * scheduling exception is printed and not rethrown, so startServer continues.
	 */
	public void getConfigData(int delayInSecs) {
		try {
			ConfigDataReceiverExecutor.scheduleConfigReceiver(new ConfigDataReceiver(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only for agent categories 4 and 5. One PluginUpdater(true) is scheduled at once. When
	 * the module map contains the name held in OPM.moduleName, a periodic PluginUpdater starts
	 * after 3*60*1000 = 180000 ms, repeating at ServerAgentConstants.pROBE_SERVER_POLLTIME, and a
	 * heartbeat starts after 30*60*1000 = 1800000 ms and repeats every 1800000 ms.
	 */
	public static void initiatePluginsUpdater(){
	    if(ServerAgentConstants.getCategory() == 4 || ServerAgentConstants.getCategory() == 5){
			try {
	            EUMLog.log("module", "[initiatePluginsUpdater] initial start plugin status update.");
	            getCommunicationScheduler().scheduleTask(new PluginUpdater(true), 0, -1);

	            if(ObjectHolder.getModules().containsKey(ObjectHolder.getpluginModules().getProperty("OPM.moduleName"))) {
            		EUMLog.log("module", "[initiatePluginsUpdater] plugin status update thread scheduled with 3 mins delay and 5 mins interval.");
                    // The future is kept in ObjectHolder, and the heartbeat future in
                    // NetworkPluginConfig, so other code can reach these periodic tasks.
                    ScheduledFuture<?> sfuture = getCommunicationScheduler().scheduleTask(new PluginUpdater(), 3*60*1000, ServerAgentConstants.pROBE_SERVER_POLLTIME.longValue());
                    ObjectHolder.getInstance().setPluginTask(sfuture);

                    EUMLog.log("module", "[initiatePluginsUpdater] Plugin Heart Beat thread scheduled with 30 mins delay and 30 mins interval.");
                    NetworkPluginConfig.setPluginHeartBeatTask(getCommunicationScheduler().scheduleTask(new NetworkPluginHeartBeat(), 30*60*1000, 30*60*1000));

			    }
		    }catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Folder under RealBrowser returned by getRbmPath. loadRBMConf may replace it from
	 * geckoprops.conf.
	 */
	private static String rbmFFLocation = "firefoxv38";
	/**
	 * Built-in defaults for the docker image, template version and browser versions. loadRBMConf
	 * overrides each one only with a non-empty value from geckoprops.conf.
	 */
	public static String latestRBMDockerImage = "docker-wpa-rbm-v4";
	public static String latestRBMTemplateVersion = "4.18.0";
	public static String latestBrowserVersion = "101";
	public static String preferedBrowserVersion = "125";
	public static Boolean rbmModuleEnabled = true;
	/**
	 * Module state mirrored from conf/rbmstatus.prop by loadRBMStatus. The flags set locally here
	 * are written back through updateRBMStatus.
	 */
	public static Long rbmModuleDownloadProcessId = 0L;
	private static Boolean rbmModuleStatus = false;
	/**
	 * Epoch milliseconds from the downloadStartTime key. The default of -1 means no value was
	 * loaded.
	 */
	private static Long rbmDownloadStartTime = -1L;
	public static Boolean isRBMupdateInitiated = false;

	/**
	 * Browser migration switches. loadRBMStatus and then loadBrowserMigrationConf both set them,
	 * so the values in browserMigration.conf win when both files carry a key.
	 */
	public static boolean browserMigrationEnabled = false;
	public static boolean forceBrowserMigrationEnabled = false;
	public static Long migrationStartTime = 0L;
	public static ConcurrentHashMap<String, String> monitorMigrationStatus = new ConcurrentHashMap<>();
	/**
	 * Loaded from the "counter" key; updateRBMStatus resets that key to 0 when a re-download
	 * starts.
	 */
	private static int retryCounter = 1;
	public static String machineConfiguration = "";

	/**
	 * Reads conf/geckoprops.conf only when the path passes EUMSecurityUtil.isValidFilePath and the
	 * file is non-empty, and each key replaces its default only when non-empty. On Windows,
	 * latestBrowserVersion comes only from preferedBrowserVersion. With latestBrowserVersion=110
	 * and preferedBrowserVersion=130 in the file, Windows ends with 130/130 and other systems with
	 * 110/130.
	 */
	public static void loadRBMConf() {
		FileInputStream fileInputStream = null;
		Properties rbmProps = new Properties();
		EUMLog.log("default", "going to get the rbmFFlocation ");
		try {
			File file = new File(
					System.getProperty("eum.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
			if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.exists() && file.length() > 0) {
				fileInputStream = new FileInputStream(file);
				rbmProps.load(fileInputStream);
				if (rbmProps.getProperty("rbmFFLocation") != null && !rbmProps.getProperty("rbmFFLocation").isEmpty()) {
					rbmFFLocation = rbmProps.getProperty("rbmFFLocation");
				}
				if (rbmProps.getProperty("latestRBMDockerImage") != null && !rbmProps.getProperty("latestRBMDockerImage").isEmpty()) {
					latestRBMDockerImage = rbmProps.getProperty("latestRBMDockerImage");
				}
				if (rbmProps.getProperty("latestRBMTemplateVersion") != null && !rbmProps.getProperty("latestRBMTemplateVersion").isEmpty()) {
					latestRBMTemplateVersion = rbmProps.getProperty("latestRBMTemplateVersion");
				}
				if (!Util.isWindows() && rbmProps.getProperty("latestBrowserVersion") != null && !rbmProps.getProperty("latestBrowserVersion").isEmpty()) {
					latestBrowserVersion = rbmProps.getProperty("latestBrowserVersion");
				}
				if (rbmProps.getProperty("preferedBrowserVersion") != null && !rbmProps.getProperty("preferedBrowserVersion").isEmpty()) {
					preferedBrowserVersion = rbmProps.getProperty("preferedBrowserVersion");
					if(Util.isWindows()){
						latestBrowserVersion = preferedBrowserVersion;
					}
				}
			}
			EUMLog.log("default", "after loading the rbmconf rbmFFlocation is " + rbmFFLocation);
		} catch (Exception e) {
			EUMLog.log("default", Util.getStackTrace(e));
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				EUMLog.log("default", Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Writes browserMigration.conf with migration enabled, force migration off, start time 0 and
	 * no-sandbox true. It writes only when the file is missing, so values already in the file are
	 * never overwritten.
	 */
	public static void createBrowserMigrationPropertiesFile() {
		String BROWSER_MIGRATION_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "browserMigration.conf";
		File browserMigrationfile = new File(BROWSER_MIGRATION_CONF_PATH);
		try {
			if (!browserMigrationfile.getCanonicalFile().exists()) {
				Properties props = new Properties();
				props.setProperty("browserMigrationEnabled", "true");
				props.setProperty("forceBrowserMigrationEnabled", "false");
				props.setProperty("migrationStartTime", "0");
				props.setProperty("no-sandbox", "true");
				createPropertiesFile(browserMigrationfile.getCanonicalFile().getCanonicalPath(), props, null);
			}
		} catch (IOException e) {
			EUMLog.log("default", Util.getStackTrace(e));
		}
	}

	/**
	 * Creates conf/proxyPac.conf with an empty pacUrl only when the file is missing; an existing
	 * file keeps its pacUrl.
	 */
	public static void createRBMPropertiesFile() {
		String PAC_PROXY_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "proxyPac.conf";
		File PACfile = new File(PAC_PROXY_CONF_PATH);
		try {
			if (!PACfile.getCanonicalFile().exists()) {
				Properties props = new Properties();
				props.setProperty("pacUrl", "");
				createPropertiesFile(PACfile.getCanonicalFile().getCanonicalPath(), props, null);
			}
		} catch (IOException e) {
			EUMLog.log("default", Util.getStackTrace(e));
		}
	}

	/**
	 * Chooses the format by the end of the name. Names ending in "prop" or "conf" get
	 * Properties.store and ignore lines. Names ending in "txt" get each line followed by the
	 * platform line separator; lines must be non-null there, because a NullPointerException is not
	 * caught. Any other ending writes nothing. IOExceptions are logged, and the stream is still
	 * closed.
	 */
	public static void createPropertiesFile(String fileName, Properties props, String[] lines) {
		if (fileName.endsWith("prop") || fileName.endsWith("conf")) {
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(fileName);
				props.store(output, null);
			} catch (IOException e) {
				EUMLog.log("default", Util.getStackTrace(e));
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						EUMLog.log("default", Util.getStackTrace(e));
					}
				}
			}
		} else if (fileName.endsWith("txt")) {
			FileWriter writer = null;
			try {
				// The false argument truncates an existing file, so the given lines replace its
				// content.
				writer = new FileWriter(fileName, false);
				for (String line : lines) {
					writer.write(line + System.lineSeparator());
				}
			} catch (IOException e) {
				EUMLog.log("default", Util.getStackTrace(e));
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						EUMLog.log("default", Util.getStackTrace(e));
					}
				}
			}
		}
	}

	/**
	 * Reads conf/rbmstatus.prop into the static fields, and a key replaces its field only when
	 * non-empty. All keys share one try, so a malformed number (for example processid=abc) throws
	 * NumberFormatException, which is logged. Every key after it, such as counter and the
	 * migration keys, then keeps its earlier value.
	 */
	public static void loadRBMStatus() {
		FileInputStream fileInputStream = null;
		Properties rbmstat = new Properties();
		EUMLog.log("default", "going to get the rbmmodule ");
		try {
			String RBM_STATUS_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf"
					+ File.separator + "rbmstatus.prop";
			File file = new File(RBM_STATUS_CONF_PATH);
			if (file.exists() && file.length() > 0) {
				fileInputStream = new FileInputStream(file);
				rbmstat.load(fileInputStream);
				if (rbmstat.getProperty("rbmmodule") != null && !rbmstat.getProperty("rbmmodule").isEmpty()) {
					rbmModuleStatus = Boolean.parseBoolean(rbmstat.getProperty("rbmmodule"));
				}
				if (rbmstat.getProperty("enabled") != null && !rbmstat.getProperty("enabled").isEmpty()) {
					rbmModuleEnabled = Boolean.parseBoolean(rbmstat.getProperty("enabled"));
				}
				if (rbmstat.getProperty("processid") != null && !rbmstat.getProperty("processid").isEmpty()) {
					rbmModuleDownloadProcessId = Long.parseLong(rbmstat.getProperty("processid"));
				}
				if (rbmstat.getProperty("downloadStartTime") != null && !rbmstat.getProperty("downloadStartTime").isEmpty()) {
					rbmDownloadStartTime = Long.parseLong(rbmstat.getProperty("downloadStartTime"));
				}
				if (rbmstat.getProperty("counter") != null && !rbmstat.getProperty("counter").isEmpty()) {
					retryCounter = Integer.parseInt(rbmstat.getProperty("counter"));
				}
				if (rbmstat.getProperty("configuration") != null && !rbmstat.getProperty("configuration").isEmpty()) {
					machineConfiguration = String.valueOf(rbmstat.getProperty("configuration"));
				}
				if (rbmstat.getProperty("browserMigrationEnabled") != null && !rbmstat.getProperty("browserMigrationEnabled").isEmpty()) {
					browserMigrationEnabled = Boolean.parseBoolean(rbmstat.getProperty("browserMigrationEnabled"));
				}
				if (rbmstat.getProperty("forceBrowserMigrationEnabled") != null && !rbmstat.getProperty("forceBrowserMigrationEnabled").isEmpty()) {
					forceBrowserMigrationEnabled = Boolean.parseBoolean(rbmstat.getProperty("forceBrowserMigrationEnabled"));
				}
				if (rbmstat.getProperty("migrationStartTime") != null && !rbmstat.getProperty("migrationStartTime").isEmpty()) {
					migrationStartTime = Long.parseLong(rbmstat.getProperty("migrationStartTime"));
				}
			}
			EUMLog.log("default", "after loading the rbmconf rbmFFlocation is " + rbmFFLocation);
		} catch (Exception e) {
			EUMLog.log("default", Util.getStackTrace(e));
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				EUMLog.log("default", Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Reads the same three migration keys as loadRBMStatus, from browserMigration.conf.
	 * downLoadRBMPlugin calls it after loadRBMStatus, so this file decides the final migration
	 * settings.
	 */
	public static void loadBrowserMigrationConf() {
		FileInputStream fileInputStream = null;
		Properties browserMigrationDetails = new Properties();
		EUMLog.log("default", "going to get the browser migration conf ");
		try {
			String BROWSER_MIGRATION_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf"
					+ File.separator + "browserMigration.conf";
			File file = new File(BROWSER_MIGRATION_CONF_PATH);
			if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.exists() && file.length() > 0) {
				fileInputStream = new FileInputStream(file);
				browserMigrationDetails.load(fileInputStream);
				if (browserMigrationDetails.getProperty("browserMigrationEnabled") != null && !browserMigrationDetails.getProperty("browserMigrationEnabled").isEmpty()) {
					browserMigrationEnabled = Boolean.parseBoolean(browserMigrationDetails.getProperty("browserMigrationEnabled"));
				}
				if (browserMigrationDetails.getProperty("forceBrowserMigrationEnabled") != null && !browserMigrationDetails.getProperty("forceBrowserMigrationEnabled").isEmpty()) {
					forceBrowserMigrationEnabled = Boolean.parseBoolean(browserMigrationDetails.getProperty("forceBrowserMigrationEnabled"));
				}
				if (browserMigrationDetails.getProperty("migrationStartTime") != null && !browserMigrationDetails.getProperty("migrationStartTime").isEmpty()) {
					migrationStartTime = Long.parseLong(browserMigrationDetails.getProperty("migrationStartTime"));
				}
			}
			EUMLog.log("default", "after loading the browserMigrationConf browserMigrationEnabled is " + browserMigrationEnabled);
		} catch (Exception e) {
			EUMLog.log("default", Util.getStackTrace(e));
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				EUMLog.log("default", Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Deletes each entry in RealBrowser/scripts whose name contains none of "functions.py",
	 * "chromeDriver" or "firefoxDriver", so those helpers survive. A failed delete is ignored; any
	 * exception, including a null listing, is logged and stops the loop.
	 */
	public static void deteteRbmScript() {
		try {
			File rbmScriptDir = new File(System.getProperty("eum.home") + File.separator + "RealBrowser"
					+ File.separator + "scripts" + File.separator);
			if (rbmScriptDir.exists() && rbmScriptDir.isDirectory()) {
				for (File file : rbmScriptDir.listFiles()) {
					String fileName = file.getName();
					if (!fileName.contains("functions.py") && !fileName.contains("chromeDriver") && !fileName.contains("firefoxDriver")) {
						EUMLog.log("default", "ServerCommunicationServcie : going to delete file " + fileName);
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : exception while deleting the RBM scripts " + e.getMessage());
		}
	}

	/**
	 * conf/rbmScript.prop acts as a run-once marker. Scripts are deleted only while it is missing,
	 * and the marker is then created, so later calls leave the scripts in place.
	 */
	public static void runTaskToDeteteRBMScripts() {
		try {
			File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "rbmScript.prop");
			if (!file.exists()) {
				EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : rbmScript.prop doesn't exist, delete the RBM scripts and create new ");
				deteteRbmScript();
				file.createNewFile();
			} else {
				EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : rbmScript.prop exists no need to delete the rbm scripts ");
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : Exception in the script deletion task  :" + e.getMessage());
		}
	}

	/**
	 * The restructuring script runs only when at least one of the two version-101 browser
	 * executables exists under RealBrowser. The method waits for the process but logs only a zero
	 * exit code; a non-zero code passes silently.
	 */
	public static void restructer101Browser(){
		String CHROME_EXE_FILE = System.getProperty("eum.home") + File.separator
				+ "RealBrowser" + File.separator + "chromev101" + File.separator + "Chrome" + File.separator + "Application" + File.separator + "chrome.exe";
		String FIREFOX_EXE_FILE = System.getProperty("eum.home") + File.separator
				+ "RealBrowser" + File.separator + "firefoxv101" + File.separator + "firefox" + File.separator + "firefox.exe";
		File chromeexeFile = new File(CHROME_EXE_FILE);
		File firefoxexeFile = new File(FIREFOX_EXE_FILE);
		try {
			if (!chromeexeFile.getCanonicalFile().exists() && !firefoxexeFile.getCanonicalFile().exists()) {
				EUMLog.log("default", "ServerCommunicationServcie : No restructing for 101 browsers needed");
			}else{
				EUMLog.log("default", "ServerCommunicationServcie : Initiating Folder restructing for 101 browsers  :");
				String scriptFilePath = new File(System.getProperty("eum.home")).getCanonicalPath();
				scriptFilePath += File.separator + "site24x7scripts" + File.separator;
				// The working directory is eum.home/site24x7scripts, so the batch file is found by
				// its bare name there.
				Process p = Runtime.getRuntime().exec("powershell.exe START restructer101browser.bat", null, new File(scriptFilePath));
				try {
					int processExitCode = p.waitFor();
					if (processExitCode == 0) {
						EUMLog.log(module, "[ Data ServerCommunicationServcie -  RESTRUCTURING - Runtime Executed Successfully and processExitCode is " + processExitCode);
					}
				} catch (InterruptedException e) {
					EUMLog.log(module, "[ ServerCommunicationServcie -  RESTRUCTURING - Exception while waiting for the process" + Util.getStackTrace(e));
				}
			}
		}catch (IOException e){
			EUMLog.log("default", Util.getStackTrace(e));
		}
	}

	/**
	 * Main RBM start sequence, run only on a 64-bit JVM. Conf defaults load first because later
	 * steps build file names and keys from the version strings. The server status is fetched
	 * before rbmstatus.prop is re-read, so flags that checkRBMDownloadStatus writes to that file
	 * are picked up by loadRBMStatus. A RuntimeException from the server call lands in the catch
	 * below and skips every later step, including the script clean-up.
	 */
	public static void downLoadRBMPlugin() {
		// Reset at each run; only checkforDockerUpdate sets it back to true.
		isRBMupdateInitiated = false;
		try {
			// If the property is absent, equals throws and the catch below logs the failure.
			if(System.getProperty("sun.arch.data.model").equals("64")){
				Boolean isWindows = Util.isWindows();
				if(isWindows){
					restructer101Browser();
				}
				loadRBMConf();
				createRBMPropertiesFile();
				createBrowserMigrationPropertiesFile();
				checkRBMDownloadStatus();

				loadRBMStatus();
				loadBrowserMigrationConf();
				if(rbmModuleEnabled) {
					fetchBrowserDetails();
					// Passing false forces browserDetails to be rebuilt from the files and images
					// actually present, instead of reusing the saved browserDetails.prop.
					updateModuleAvailability(false);
					if(Util.isWindows()){
						setupRBMonWindows();
					} else {
						setupRBMonLinux();
					}
				}
				// Runs whether or not the module is enabled, as long as the earlier steps did not
				// throw.
				runTaskToDeteteRBMScripts();
			}else{
				EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : realbrowser not supported, needs a 64 bit machine configuration.");
				getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(9), 0, -1); // not supported by machine config.
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : RBMdownloadPlugin : some problem in initiating downloading plugin task ");
			e.printStackTrace();
		}
	}

	/**
	 * getRbmPath runs first and may move the old v63 folders. An empty browserDetails means no
	 * dependency was checked, so nothing is set up. Three cases follow: status true with the
	 * template present, status false with the template present, and status true with the template
	 * missing. Status false with no template schedules nothing in the first block. The RealBrowser
	 * folder is then checked, and DataDownloader "1600" is scheduled when it is missing.
	 */
	public static void setupRBMonLinux(){
		String realBrowserHome = getRbmPath();
		EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> RBM_MODULE_STATUS For LINUX : "+rbmModuleStatus);
		if(browserDetails.size() == 0){
			EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> RBM_MODULE_STATUS For LINUX : Can't setup RBM module on LINUX, so returning.");
			return; // Can't setup RBM module on LINUX
		}
		try {
			// Template and status both present: download code "1610" is scheduled when the image
			// itself is missing. Otherwise the status is set to 1, RBMPluginUpdator(1) is sent and
			// a docker image update is considered.
			if(rbmModuleStatus && ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage+"-template"))){
				EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> " + latestRBMDockerImage + "-template available");
				if(!ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage))){
					EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> " + latestRBMDockerImage + " image not available. so Initiating Image Download.");
					getCommunicationScheduler().scheduleTask(new DataDownloader("1610", true), 1000, 0);
				} else {
					rbmDownloadstatus = 1;
					getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(1), 0, -1);
					checkforDockerUpdate();
				}
			} else if(!rbmModuleStatus && ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage+"-template"))){
				EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> " + latestRBMDockerImage + "-template available");
				EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> FOUND MANUAL INSTALLATION, so updating the rbm-module-status");
				updateRBMStatus("rbmmodule", "true");
				if(!ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage))){
					EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> " + latestRBMDockerImage + " not available. so Initiating Image Download.");
					getCommunicationScheduler().scheduleTask(new DataDownloader("1610", true), 1000, 0);
				} else {
					rbmDownloadstatus = 1;
					getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(1), 0, -1);
					checkforDockerUpdate();
				}
			} else if(rbmModuleStatus && !ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage+"-template"))){
				EUMLog.log("default", "ServerCommunicationService : downLoadRBMPlugin >> " + latestRBMDockerImage + "-template not available and rbmModule is true");
				scheduler.scheduleTask(new DataDownloader("1610", true), 1000, 0);
			}
			
			if (realBrowserHome != null && !realBrowserHome.isEmpty()) {
				if(!System.getProperty("sun.arch.data.model").equals("64")){
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : realbrowser not supported");
				}else if(System.getProperty("sun.arch.data.model").equals("64") && !new File(realBrowserHome).exists()){
					scheduler.scheduleTask(new DataDownloader("1600", true), 1000, 0);
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : need to download");
				}else{
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : already downloaded ");
				}
			} else{
				EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : not supported because of realBrowserHome is null or empty");
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : >> downloadPlugin : Exception on setting up linux : "+Util.getStackTrace(e));
		}
	}
	
	/**
	 * The && order means istheImageLatest, which starts a container, runs only when the server
	 * sent update_docker=true. When an update is due, the local status becomes 3 and the counter
	 * in rbmstatus.prop is reset to 0 before the download is scheduled.
	 */
	public static void checkforDockerUpdate(){
		if(proceedToUpdateDocker && !istheImageLatest()){
			EUMLog.log("default", "Going to Update Latest Image : " + latestRBMDockerImage);
			isRBMupdateInitiated = true; // This flag doesn't mean complete. need to check the rbmDownloadstatus below..
	       	try {
	       		rbmDownloadstatus = 3;
	    		updateRBMStatus("counter", String.valueOf(0));
				getCommunicationScheduler().scheduleTask(new DataDownloader("1610", true), 1000, 0);
			} catch (Exception e) {
				EUMLog.log("default", "ServerCommunicationServcie : checkforDockerUpdate >> Exception  : "+Util.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Each win-<browser>v<version>-path value is comma-separated: entry 0 is the browser path and
	 * entry 1 the driver path, both relative to eum.home; the jars value uses only entry 0. These
	 * lookups run before the try, so a missing key throws NullPointerException to the caller. The
	 * method then reconciles rbmmodule_win.txt with the files on disk and reports the result.
	 */
	public static void setupRBMonWindows(){
		EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> windows flow");
		String [] chromeDepdncs = browserDetails.getProperty("win-chromev"+ preferedBrowserVersion +"-path").split(",");
		String [] firefoxDepdncs = browserDetails.getProperty("win-firefoxv"+ preferedBrowserVersion +"-path").split(",");
		String[] edgeDepdncs = browserDetails.getProperty("win-edgev"+ preferedBrowserVersion +"-path").split(",");
		String[] winjarsDepndcs = browserDetails.getProperty("win-jars"+ preferedBrowserVersion +"-path").split(",");

		File chromebrowser = new File(System.getProperty("eum.home")+chromeDepdncs[0]);
		File chromedriver = new File(System.getProperty("eum.home")+chromeDepdncs[1]);
		File firefoxbrowser = new File(System.getProperty("eum.home")+firefoxDepdncs[0]);
		File geckodriver = new File(System.getProperty("eum.home")+firefoxDepdncs[1]);
		File edgebrowser = new File(System.getProperty("eum.home")+edgeDepdncs[0]);
		File msedgedriver = new File(System.getProperty("eum.home")+edgeDepdncs[1]);
		File winjars = new File(System.getProperty("eum.home")+winjarsDepndcs[0]);

		// Two files for each of three browsers plus the jars archive give 7. For version 101 the
		// third browser's files are not matched below (they count only when the version is above
		// 101), which leaves 5.
		int expectedFileCount = 7;
		if(Integer.parseInt(preferedBrowserVersion) == 101){
			expectedFileCount = 5;
		}
		// Each line of this file names one download, optionally followed by installed_<version>.
		// Only when the file exists does the method change anything.
		File statusFile = new File(System.getProperty("eum.home")+ File.separator +"conf"+ File.separator +"rbmmodule_win.txt");
		try {
			if(statusFile.getCanonicalFile().exists()){
				List<String> lines = new ArrayList<>();
				EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> rbmmodule_win.txt(exist) => lines array list");
				try (BufferedReader reader = new BufferedReader(new FileReader(statusFile.getAbsoluteFile()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						lines.add(line);
					}
				} catch (IOException e) {
					EUMLog.log("default", "ServerCommunicationServcie : >> rbmmodule_win.txt(exist) : IOException "+Util.getStackTrace(e));
				}
				boolean is_file_available = false;
				int installedFileCount = 0;
				boolean isInstalledStatusAvailable = false;
				boolean isDownloadError = false;
				boolean fileRemoved = false;
				String installedStatus = "installed_"+ preferedBrowserVersion;
				String line;
				// For each line, the flags are recomputed: whether its file exists on disk,
				// whether the line already carries the installed marker for the preferred version,
				// and whether a marker is missing while the module status says installed.
				for(int i=0; i<lines.size(); i++){
					isInstalledStatusAvailable = false;
					line = lines.get(i);
					// Lines are matched by fixed file-name fragments and checked against the
					// matching path. The .cab and msedgedriver entries count only when the
					// preferred version is above 101.
					if((line.contains("Chrome_win_BROWSERVERSION_.zip") && chromebrowser.getCanonicalFile().exists())
							|| (line.contains("firefox_win_BROWSERVERSION_.zip") && firefoxbrowser.getCanonicalFile().exists())
							|| (line.contains("chromedriver.exe") && chromedriver.getCanonicalFile().exists())
							|| (line.contains("geckodriver.exe") && geckodriver.getCanonicalFile().exists())
							|| (line.contains("winjars__BROWSERVERSION_.zip") && winjars.getCanonicalFile().exists())
							|| (Integer.parseInt(preferedBrowserVersion) > 101 && ((line.contains(".cab") && edgebrowser.getCanonicalFile().exists())
							|| (line.contains("msedgedriver.exe") && msedgedriver.getCanonicalFile().exists())))){
						is_file_available = true;
					} else {
						EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> file not available => "+line);
					}
					if(line.contains(installedStatus)){
						isInstalledStatusAvailable = true;
						EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> file status installed => "+line);
						// installedFileCount first counts lines already marked. The branches below
						// then add one for a newly marked file and subtract one for a marked file
						// that has vanished.
						installedFileCount++;
					}
					// A single unmarked line while the module status is true is enough to force
					// the file rewrite and the follow-up below.
					if(!line.contains(installedStatus) && rbmModuleStatus){
						isDownloadError = true;
					}
					// Example with version 125: "x.zip,url" (2 parts) becomes
					// "x.zip,url,installed_125", and "x.zip,url,installed_101" (3 parts) becomes
					// "x.zip,url,installed_125". When the file is gone, the marker is stripped
					// back to the first two parts.
					String[] parts = line.split(",");
					if(is_file_available && !isInstalledStatusAvailable){
						EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> is_file_available => "+is_file_available+" isInstalledStatusAvailable => "+isInstalledStatusAvailable+" , So going to update the status as installed.");
						if(parts.length == 2){
							lines.set(i, (line +","+ installedStatus));
						} else if(parts.length == 3){
							lines.set(i, (parts[0]+","+parts[1]+","+ installedStatus));
						}
						installedFileCount++;
					} else if(!is_file_available && isInstalledStatusAvailable){
						EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> is_file_available => "+is_file_available+" since the file is removed/deleted.");
						lines.set(i, (parts[0]+","+parts[1]));
						fileRemoved = true;
						installedFileCount--;
					}
					is_file_available = false;
					isInstalledStatusAvailable = false;
				}
				EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> installedFileCount : "+installedFileCount+" , fileRemoved : "+fileRemoved+", isDownloadError : "+isDownloadError);
				// The file is rewritten when any file is counted installed (up to the expected
				// total), a file was removed or a marker is missing. If the count is 0, nothing
				// was removed and no marker is missing, nothing happens.
				if((installedFileCount > 0 && installedFileCount <= expectedFileCount) || fileRemoved || isDownloadError){
					EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin >> FILE CHANGES AVAILABLE (MANUALLY INSTALLED) so updating the status  rbmmodule_win.txt ");
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(statusFile, false))) {
						for (String modifiedLine : lines) {
							writer.write(modifiedLine);
							writer.newLine();
						}
					} catch (IOException e) {
						EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin - while updating the rbmmodule_win.txt >> IOException  : " + Util.getStackTrace(e));
					}
					if (!rbmModuleStatus) {
						updateRBMStatus("rbmmodule", "true");
					}
					// All 7 installed (5 for version 101) reports status 1 through
					// RBMPluginUpdator(1); any smaller count schedules download "1610" to fetch
					// the rest.
					if(installedFileCount == expectedFileCount){
						rbmDownloadstatus = 1;
						getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(1), 0, -1);
					} else {
						getCommunicationScheduler().scheduleTask(new DataDownloader("1610", true), 1000, 0);
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : downLoadRBMPlugin - while setupRBMonWindows >> Exception  : "+Util.getStackTrace(e));
		}
	}
	
	/**
	 * Uses the fetchBrowserDetails flag to decide whether the saved browserDetails.prop may be
	 * reused.
	 */
	public static void updateModuleAvailability(){
		updateModuleAvailability(fetchBrowserDetails, false);
	}
	
	public static void updateModuleAvailability(boolean useBrowserDetailsFile){
		updateModuleAvailability(useBrowserDetailsFile, false);
	}
	
	/**
	 * When reuse is allowed and browserDetails.prop is non-empty, it only reloads that file.
	 * Otherwise it clears the map first, so the cached docker keys cannot short-circuit the
	 * isDockerAvailable and isDockerImagePresent probes that follow. It then marks each dependency
	 * available or not, saves the map and decides whether to notify the server.
	 */
	public static void updateModuleAvailability(boolean useBrowserDetailsFile, boolean refreshBrowserDetailsInLive){
		EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - updateModuleAvailability >> Going to update browserDetails");
		File propFile = null;
		String BROWSER_DETAILS_PROP_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "browserDetails.prop";
		FileOutputStream fileOutputStream = null;
		try {
		    propFile = new File(BROWSER_DETAILS_PROP_PATH);
		    if (propFile.getCanonicalFile().exists() && propFile.getCanonicalFile().length() > 0 && useBrowserDetailsFile) {
		        EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - updateModuleAvailability >> browserDetails.prop already exists and its length > 0");
				fetchBrowserDetails();
		        return;
	        }
		    browserDetails.clear();
		    EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - updateModuleAvailability >> going to load browserDetails.prop");
			if (!Util.isWindows()) {
				browserDetails.put("isDockerAvailable",String.valueOf(isDockerAvailable()));
				browserDetails.put("istheImageLatest",String.valueOf(istheImageLatest()));
			}
            // Opening this stream truncates browserDetails.prop before the rebuild. The stream is
            // closed after the loop and the file is reopened to store the new map.
            fileOutputStream = new FileOutputStream(propFile);
            HashMap<String, String[]> browserDependencies = RealBrowserUtil.fetchRbmDependencies();
            String status;
            for (Map.Entry<String, String[]> entry : browserDependencies.entrySet()) {
                String key = entry.getKey();
                String[] value = entry.getValue();
                status = ServerAgentConstants.moduleAvailable;
                // Scanning stops at the first missing item. Entries containing a forward slash or
                // a double-quote character are checked as files under eum.home; entries containing
                // docker-wpa-rbm are checked as images. Any other entry is not checked and leaves
                // the status available.
                for (String destination : value) {
                    if (destination.contains("/") || destination.contains("\"")) {
                        File dependency = new File(System.getProperty("eum.home")+ destination);
						if (!dependency.getCanonicalFile().exists()) {
                       		EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - downLoadRBMPlugin >> updateModuleAvailability >> file not available : "+dependency);
							status = ServerAgentConstants.moduleNotAvailable;
							break;
						}
                    }else if (destination.contains("docker-wpa-rbm") && !isDockerImagePresent(destination)) {
						EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - downLoadRBMPlugin >> updateModuleAvailability >> docker image not available : "+destination);
						status = ServerAgentConstants.moduleNotAvailable;
						break;
					}
                }
                browserDetails.put(key, status);
				// When the first destination is an image name, its status is also stored under
				// that name. Later lookups by latestRBMDockerImage can then find it, and a later
				// dependency naming the same image reuses this value through
				// isDockerImagePresent's cache.
				if (value != null && value[0] != null && value[0].contains( "docker-wpa-rbm")) {
					browserDetails.put(value[0], status);
				}

                EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - downLoadRBMPlugin >> updateModuleAvailability >> stored a key : value in browserDetails.prop => "+key+" : "+value+ " : status : "+status);
            }
            try{
                if(fileOutputStream != null)
                    fileOutputStream.close();
            }catch(Exception e){
                EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - downLoadRBMPlugin >> updateModuleAvailability >> Exception occurred during closing the fileOutputStream" + Util.getStackTrace(e));
            }
            fileOutputStream = new FileOutputStream(BROWSER_DETAILS_PROP_PATH);
            browserDetails.store(fileOutputStream, null);
            // A live refresh always sends RBMPluginUpdator(56). Otherwise a report goes out only
            // for a fresh rebuild whose status is not -1 and whose details differ from the last
            // snapshot; the snapshot is then replaced, so an unchanged rebuild sends nothing.
            if(refreshBrowserDetailsInLive){
            	getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(56), 0, -1);  // to refresh the browserDetailsDC immediately
			} else if(!useBrowserDetailsFile && rbmDownloadstatus != -1
					&& !browserDetails.equals(oldBrowserDetails)){
				oldBrowserDetails = new Properties();
				oldBrowserDetails.putAll(browserDetails);
				getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(rbmDownloadstatus), 0, -1);
			}
        } catch (Exception e) {
        	EUMLog.log("default", "ServerCommunicationServcie : updateModuleAvailability >> Exception  : "+Util.getStackTrace(e));
        } finally {
        	try {
				if(fileOutputStream != null)
					fileOutputStream.close();
			} catch (Exception e) {
				EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - downLoadRBMPlugin >> updateModuleAvailability >> error occurred during updating the browserDetails.prop " + Util.getStackTrace(e));
			}
		}

	}
	
	/**
	 * Calls the server download-recorder URL with request code "1620" and reads the rbm_status and
	 * update_docker headers. The connection is shut down in the finally block. Connection failures
	 * and a malformed URL become RuntimeExceptions for the caller. A missing rbm_status header
	 * makes parseInt throw NumberFormatException.
	 */
	public static void checkRBMDownloadStatus(){
    	String url = S247PollerCommunicationUtil.getPlusServerURL();
    	url += ServerAgentConstants.dr_url;
		URL urlobj;
    	try {
    		urlobj = new URL(url);
    	} catch (MalformedURLException e) {
    		throw new RuntimeException(e);
    	}
		HttpClientInterface conn = null;
		Response rsp = null;
		try {
			conn = DataDownloader.getProxyConnection(url);
			rsp = conn.Get(urlobj.getFile(), ServerCommunicationUtil.getInstance().getDownloadRecorderParams("1620", false).toString(), ServerCommunicationUtil.getInstance().getDownloadRecorderHeaders());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (conn != null) {
					conn.shutdown("default");
				}
			} catch (Exception e) {
			}
		}
		rsp.getData();
		rbmDownloadstatus = Integer.parseInt(rsp.getHeader("rbm_status"));
		proceedToUpdateDocker = Boolean.parseBoolean(rsp.getHeader("update_docker"));
		// A status of -1 leaves every local flag and rbmstatus.prop unchanged.
		if(!(rbmDownloadstatus == -1)){
			// Codes 3, 4 and 5 clear fetchBrowserDetails, so the next default availability check
			// rebuilds from disk. Codes 3 and 4 also reset counter to 0 and force the module flag
			// to true in both the file and memory.
			if(rbmDownloadstatus.equals(3) || rbmDownloadstatus.equals(4) || rbmDownloadstatus.equals(5)){
				EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : Download initiated/Download in progress/Download Failed status available, so downloading incomplete...");
				if(rbmDownloadstatus.equals(3) || rbmDownloadstatus.equals(4)){
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : initiating re-download as the status is downloadInitiated/downloadInProgress");
					updateRBMStatus("counter", String.valueOf(0));
					if(!rbmModuleStatus){
						updateRBMStatus("rbmmodule", "true");
						rbmModuleStatus = true;
					}
				}
				// 1800000 ms is 30 minutes; an older download start for code 4 is only logged.
				// rbmDownloadStartTime holds whatever an earlier loadRBMStatus loaded, or -1.
				if(rbmDownloadstatus.equals(4) && rbmDownloadStartTime != 0L && System.currentTimeMillis() - rbmDownloadStartTime > 1800000L){
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : download already interrupted...");
				}
				if(rbmDownloadstatus.equals(5)){
					EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : download already failed..., check for extra counter retries");
				}
				fetchBrowserDetails = false;
			}
			// Code 6 disables the module in memory and in the file, and code 8 clears only
			// rbmmodule. Every other code, including 3, 4 and 5, sets both enabled and rbmmodule
			// to true and re-enables the module in memory.
			if(rbmDownloadstatus.equals(6)){
				rbmModuleEnabled = false;
				updateRBMStatus("rbmmodule", "false");
				updateRBMStatus("enabled", "false");
			} else if(rbmDownloadstatus.equals(8)){
				updateRBMStatus("rbmmodule", "false");
			} else {
				rbmModuleEnabled = true;
				updateRBMStatus("rbmmodule", "true");
				updateRBMStatus("enabled", "true");
			}
		}
	}
	
	/**
	 * The stream opens before the existence check, so a missing file throws FileNotFoundException,
	 * which is logged, and the method returns null. Keys are loaded into the existing static
	 * browserDetails without clearing it, so they overlay what it already holds. The shared object
	 * itself is returned.
	 */
	public static Properties fetchBrowserDetails(){
	    FileInputStream fileInputStream = null;
	    String BROWSER_DETAILS_PROP_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "browserDetails.prop";
	    File propFile = new File(BROWSER_DETAILS_PROP_PATH);
	    try (FileInputStream fi = new FileInputStream(propFile)) {
	        fileInputStream = fi;
	        if (propFile.getCanonicalFile().exists() && propFile.length() > 0) {
	            browserDetails.load(fileInputStream);
	            oldBrowserDetails.load(fileInputStream);
	            return browserDetails;
	        }else{
                EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - fetchBrowserDetails >> browserDetails.prop file not exist, so returning ");
				return null;
            }
	    } catch (IOException e) {
            EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - fetchBrowserDetails >> error occurred during fetching the rbmstatus.prop " + Util.getStackTrace(e));
        }
        return null;
    }
	
	/**
	 * Synchronized so two callers in this class cannot interleave their read-modify-write of
	 * rbmstatus.prop. It changes one key only when the file exists and is non-empty: it loads
	 * every key, sets this one and rewrites the whole file. A missing or empty file is only logged
	 * and is never created here.
	 */
	public static synchronized void updateRBMStatus(String key, String value){
	    FileInputStream fileInputStream = null;
		String RBM_STATUS_PROP_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "rbmstatus.prop";
		File propFile = new File(RBM_STATUS_PROP_PATH);

		try (FileInputStream fi = new FileInputStream(propFile)) {
		    fileInputStream = fi;
		    Properties statusProp = new Properties();
		    if (propFile.exists() && propFile.length() > 0) {
		        statusProp.load(fileInputStream);
		        statusProp.put(key, value);
        		try (FileOutputStream fileOutputStream = new FileOutputStream(propFile, false)) {
        			statusProp.store(fileOutputStream, null);
				} catch (IOException e) {
        			EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - updateRBMStatus >> error occurred during writing to rbmstatus.prop " + Util.getStackTrace(e));
				}

				EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - updateRBMStatus >> stored a key : value in rbmstatus.prop => "+key+" : "+value);
            }else{
                EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - updateRBMStatus >> rbmstatus.prop file not exist, so returning ");
            }
		} catch (IOException e) {
			EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - updateRBMStatus >> error occurred during updating the rbmstatus.prop " + Util.getStackTrace(e));
        }
	}

    
    /**
     * Returns true only on a 64-bit JVM with docker available and the template for
     * latestRBMDockerImage marked available, when the image is either missing or its cached
     * istheImageLatest is not "true". It reads the cached browserDetails value and does not start
     * a container.
     */
    public static boolean isDockerMinifiedUpdateNeeded(){
        boolean update = false;
        if ("64".equals(System.getProperty("sun.arch.data.model")) && isDockerAvailable()) {
	        if(ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage+"-template"))){
	            if(!ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(latestRBMDockerImage))) {
					EUMLog.log("default", "ServerCommunicationServcie : isDockerMinifiedUpdateNeeded : The Template for " + latestRBMDockerImage + " is available but actual image is not available hence we need to update the Actual image using Minified file");
					update = true;
				}else{
                    update = !"true".equals(browserDetails.getProperty("istheImageLatest"));
				}
            }
        }else{
            EUMLog.log("default", "ServerCommunicationServcie : isDockerMinifiedUpdateNeeded : The System Doesnot have Docker itself");
        }
        return update;
    }
    
    /**
     * Runs the latest image with eum.home mounted at /script and latestBrowserVersion passed twice
     * as arguments. It then reads doc_version from docVer<version>File.prop in eum.home and
     * returns true only when that equals latestRBMTemplateVersion. A non-zero exit, a missing file
     * or an exception returns false.
     */
    private static boolean istheImageLatest() {
        Process process = null;
        BufferedReader reader = null;
        FileInputStream fileInputStream = null;
        String currentWorkingDir = System.getProperty("eum.home");
        String version = latestBrowserVersion;
        // Version "101" maps to docVer4File.prop; any other version uses its own number, for
        // example "125" gives docVer125File.prop.
        if(latestBrowserVersion.equals("101")){
        	version = "4";
		}
        File file = new File(currentWorkingDir + File.separator + "docVer" + version + "File.prop");
        try {
			if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.exists()) {
				// The previous result file is deleted first, so a stale file from an earlier run
				// cannot make an image count as latest.
				file.delete();
			}
			String dockerCommand = String.format("docker run -i --rm -v %s:/script %s %s %s", new File(currentWorkingDir).getCanonicalPath(), latestRBMDockerImage, latestBrowserVersion, latestBrowserVersion);
            process = new ProcessBuilder(dockerCommand.split("\\s+")).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The container's standard output is discarded, so a long one cannot block it. Only
            // the error stream is read here, and only its text is used, in the log for a failed run.
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder errorOutput = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                errorOutput.append(line).append("\n");
            }

            // Waiting comes after stderr has been read to its end, so the process cannot stall on
            // a full error pipe before it exits.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                String errorMessage = errorOutput.toString();
                EUMLog.log("default", "Error executing Docker command: " + errorMessage);
                if (errorMessage.contains("Unable to find image")) {
                    EUMLog.log("default", "Docker image not found. so need to update.");
                }
                return false;
            } else {
                EUMLog.log("default", "Docker command executed successfully.");
				Properties docVersion = new Properties();
				String fileValue = latestRBMTemplateVersion;
				if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.exists() && file.length() > 0) {
					fileInputStream = new FileInputStream(file);
					docVersion.load(fileInputStream);
					// A file without a doc_version value keeps the default, which equals
					// latestRBMTemplateVersion, so the method returns true in that case.
					if (docVersion.getProperty("doc_version") != null && !docVersion.getProperty("doc_version").isEmpty()) {
						fileValue = docVersion.getProperty("doc_version");
					}
					return fileValue.equals(latestRBMTemplateVersion);
				}
				return false;
            }
        } catch (IOException e) {
            EUMLog.log("default", "IOException occurred while executing Docker command: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            EUMLog.log("default", "InterruptedException occurred while waiting for Docker command to complete: " + e.getMessage());
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                	EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - istheImageLatest >> IOException in finally for BufferedReader " + Util.getStackTrace(e));
                }
            }
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - istheImageLatest >> IOException in finally for fileInputStream" + Util.getStackTrace(e));
			}
		}
    }
	
	/**
	 * A cached entry in browserDetails answers first, true only for the available status.
	 * Otherwise it lists images with docker images, skips blank lines and any line containing
	 * REPOSITORY or IMAGE, and compares the first column after stripping ":latest" from both
	 * sides. A failure to run the command returns false.
	 */
	public static boolean isDockerImagePresent(String imageName) {
		if(browserDetails.getProperty(imageName) != null){
			return ServerAgentConstants.moduleAvailable.equals(browserDetails.getProperty(imageName)) && browserDetails.getProperty(imageName) != null;
		}
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec("docker images");
			inputStream = process.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String normalizedTarget = normalizeImageName(imageName);
			while ((line = reader.readLine()) != null) {
                if (!line.contains("REPOSITORY") && !line.contains("IMAGE") && !line.trim().isEmpty()) {
                    String[] columns = line.split("\\s+"); // Split by whitespace
                    if (columns.length > 0) {
                        String dockerImageName = columns[0];
						String normalizedDocker = normalizeImageName(dockerImageName);
						if (normalizedDocker.equals(normalizedTarget)) {
							reader.close();
							inputStream.close();
							return true;
						}
                    }
                }
            }
            return false;
        } catch (IOException e) {
        	EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - " + "isDockerImagePresent >> IOException  " + Util.getStackTrace(e));
            return false;
        } finally {
            try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - " + "isDockerImagePresent >> IOException on closing the  reader " + Util.getStackTrace(e));
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				EUMLog.log("default", "[ Data Downloader - " + " RBM_MODULE - " + "isDockerImagePresent >> IOException on closing the stream  " + Util.getStackTrace(e));
            }
        }
    }

	/**
	 * Strips one trailing ":latest" tag, so "docker-wpa-rbm-v4:latest" and "docker-wpa-rbm-v4"
	 * compare equal. Null or empty input is returned unchanged.
	 */
	private static String normalizeImageName(String imageName) {
		if (imageName == null || imageName.isEmpty()) {
			return imageName;
		}
		if (imageName.endsWith(":latest")) {
			return imageName.substring(0, imageName.length() - ":latest".length());
		}
		return imageName;
	}
	
    /**
     * The cached "isDockerAvailable" string answers first. Otherwise docker counts as available
     * when any line of docker version output contains "Engine". An IOException, such as the
     * command not existing, returns false.
     */
    public static boolean isDockerAvailable() {
		if(browserDetails.getProperty("isDockerAvailable") != null){
			return "true".equals(browserDetails.getProperty("isDockerAvailable")) && browserDetails.getProperty("isDockerAvailable") != null;
		}
    	try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("docker version").getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("Engine")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
        	EUMLog.log("default", "[ Data Downloader - " +" RBM_MODULE - " +"isDockerAvailable >> valid IOException, so returning false  "+Util.getStackTrace(e));
            return false;
        }
    }
	
	/**
	 * Moves RealBrowser/v63 to v63_old, replacing any existing v63_old. firefoxv63 is moved the
	 * same way only when v63 existed. getRbmPath calls this every time, and once the folders are
	 * renamed, later calls find nothing to move.
	 */
	public static void changeRBMjarsDir() {
		try {
			String fileName = System.getProperty("eum.home") + File.separator + "RealBrowser"+File.separator+"v63";
			File file_org = new File(fileName);
			File renamed_file = null;
			if (file_org.exists()) {
				renamed_file = new File(fileName+"_old");
				Files.move(file_org.toPath(), renamed_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				EUMLog.log("default", "ServerCommunicationServcie : v63 folder moved to old ");
				try {
					fileName = System.getProperty("eum.home") + File.separator + "RealBrowser"+File.separator+"firefoxv63";
					file_org = new File(fileName);
					if (file_org.exists()) {
						renamed_file = new File(fileName+"_old");
						Files.move(file_org.toPath(), renamed_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						EUMLog.log("default", "ServerCommunicationServcie : firefoxv63 folder moved to old ");
					}
				} catch (Exception e) {
					EUMLog.log("default", "ServerCommunicationServcie : RBMdownloadPlugin  exception while moving the folder firefoxv63 "+e.getMessage());
				}
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : RBMdownloadPlugin  exception while moving the folder v63 "+e.getMessage());
		}
	}
	
	/**
	 * Has the side effect of the folder move above. Returns a path ending in the separator; for
	 * example, with eum.home /opt/agent and the default location it returns
	 * /opt/agent/RealBrowser/firefoxv38/.
	 */
	public static String getRbmPath() {
		changeRBMjarsDir();
		EUMLog.log("default", "ServerCommunicationServcie : rbm location is  "+ rbmFFLocation);
		return new StringBuilder(System.getProperty("eum.home")).append(File.separator).append("RealBrowser").append(File.separator).append(rbmFFLocation).append(File.separator).toString();
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").contains("Linux");
	}
	
	/**
	 * Runs only when one of the two selenium-java jars and selenium-server-standalone-3.11.0.jar
	 * both exist. Each listed name is then deleted in its own try, so one failure does not stop
	 * the rest, and deleting an absent file has no effect.
	 */
	public static void deleteRbmJars() {
		try {
			String path = new StringBuilder(System.getProperty("eum.home")).append(File.separator).append("RealBrowser").append(File.separator).append("jars").append(File.separator).toString();
			String fileNameToBeDeleted[] = { "guava-19.0.jar", "commons-logging-1.1.3.jar", "guava-18.0.jar", "httpclient-4.4.1.jar", "httpcore-4.4.1.jar", "httpmime-4.4.1.jar", "selenium-java-2.46.0.jar", "selenium-java-2.53.1.jar", "httpclient-4.5.1.jar", "gson-2.3.1.jar", "httpcore-4.4.3.jar", "commons-logging-1.2.jar", "guava-19.0.jar " };
			if ((new File(path + "selenium-java-2.46.0.jar").exists() || (new File(path + "selenium-java-2.53.1.jar").exists())) && new File(path + "selenium-server-standalone-3.11.0.jar").exists()) {
				for (int i = 0; i < fileNameToBeDeleted.length; i++) {
					try {
						File f = new File(path + fileNameToBeDeleted[i]);
						EUMLog.log("default", "rbm jar exist ==>  " + f.exists() + " going to delete " + f.getName());
						f.delete();
					} catch (Exception e) {
						EUMLog.log("default", " exception while deleting the file  " + fileNameToBeDeleted[i]);
					}
				}
			} else {
				EUMLog.log("default", "there is no old jars to be deleted");
			}
		} catch (Exception e) {
			EUMLog.log("default", "exception while deleting the old rbm jars " + e.getMessage());
		}
	}
	
	/**
	 * Acts only when os.name contains "Linux". It starts chmod 755 -R on the path and returns
	 * without waiting for the command to finish or checking its result.
	 */
	public static void setPermission(String path) {
		try {
			if (isLinux()) {
				EUMLog.log("default", "ServerCommunicationServcie : going to provide permission to path "+path);
				Process process = null;
				process = Runtime.getRuntime().exec("chmod 755 -R " + path);
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : problem while providing permission  "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads <pluginCode>.homeDir from the plugin modules. When that folder is absent on a 64-bit
	 * JVM and the plugin may be downloaded, it reports status 4 at once and starts download "1500"
	 * after 5*60*1000 = 300000 ms; if downloading is not allowed, it reports 5. A present folder,
	 * or a 32-bit JVM, reports 9 after 1000 ms.
	 */
	public static void downloadPlugin(String pluginCode) {
		try {
			if(!(new File(ObjectHolder.getpluginModules().getProperty(pluginCode+".homeDir")).exists()) && System.getProperty("sun.arch.data.model").equals("64")){
				EUMLog.log(module,"[NW_DOWNLOAD] Network Module Folder is ABSENT. Hence checking if it is possible to download Network Module.");
				if(ObjectHolder.checkCanDownloadOPMPlugin()){
					EUMLog.log(module,"[DataDownloader] sending status as Network Module DOWNLOAD STARTED.");
					scheduler.scheduleTask(new PluginUpdater(4), 0, -1);
					EUMLog.log(module,"[NW_DOWNLOAD] Network Module Download Thread scheduled with 5 MINS INITIAL DELAY.");
					scheduler.scheduleTask(new DataDownloader("1500", true), 5 * 60 * 1000, 0);
				}else{
					EUMLog.log(module,"[DataDownloader] sending status as Network Module DOWNLOAD FAILED.");
					scheduler.scheduleTask(new PluginUpdater(5), 0, -1);
				}
			}else{
				scheduler.scheduleTask(new PluginUpdater(9), 1000, 0);
			}
		} catch (Exception e) {
			EUMLog.log("default", "ServerCommunicationServcie : downloadPlugin : some problem in initiating downloading plugin task ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Schedules PluginUpdater(7) after 1000 ms; scheduling errors are printed and logged, not
	 * rethrown.
	 */
	public static void updateNetworkPluginStatus(){
		try{
			scheduler.scheduleTask(new PluginUpdater(7), 1000, 0);
			EUMLog.log("default", "ServerCommunicationServcie : updateNetworkPluginStatus : Update Network Plugin Status initiated");
		}catch(Exception ex){
			ex.printStackTrace();
			EUMLog.log("default", "ServerCommunicationServcie : updateNetworkPluginStatus : some problem in updating Network Plugin Status Task");
		}
	}
	
	/**
	 * Returns the cached count when set. Otherwise it reads agent.reports.thread from
	 * conf/EUMServer.properties and caches it. A missing key returns 1 without caching, so the
	 * file is read again next time, and a non-numeric value or read error also returns 1.
	 */
	public static int getReportSenderThreadCount() {
	    try
	    {
		if (reportSenderThreadCount != null) {
		    return reportSenderThreadCount;
		} else {
		    String filePath = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties";
		    Properties props = Util.getFileAsProperties(filePath);

		    if(!props.containsKey("agent.reports.thread"))
		    {
			return 1;
		    }

		    reportSenderThreadCount = Integer.parseInt( props.getProperty("agent.reports.thread"));
		    return reportSenderThreadCount;
		    
		}
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
		return 1;
	    }

	}

	public static void scheduleMetricDataSenderTask(long initialDelay) throws Exception {
	}
}
