/*
 * Keeps VMware monitoring settings in static fields filled from a properties file, and serves them
 * through static getters. The static block loads the file once at class initialization. Most
 * getters first call reconf(), which rereads the file once refreshIntervalMillis has passed since
 * lastLoadedTime; a few, such as the NSX ones, skip it and return whatever the last load set.
 * readConf() parses the file and loadProps() writes the fields one after another, so a failing
 * line leaves earlier fields with new values and later ones with old values. loadProps() also
 * copies the Vim 25 flag into a JVM system property.
 */
package com.calvodex.eum.vservers.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.datacollection.VMwareDCType;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class VMWareConfigUtil {
	
	/**
	 * Read once at class load; if eum.home is unset this is null, and string concatenation puts
	 * the text "null" at the front of CONFIG_FILE, so opening the file fails and the load errors
	 * are logged.
	 */
	private static final String EUM_HOME = System.getProperty("eum.home");
	/**
	 * Resolves to the conf/vmware_monitoring.conf path under eum.home, joined with the platform
	 * separator; every load opens this same path.
	 */
	private static final String CONFIG_FILE = EUM_HOME + File.separator + "conf" + File.separator + "vmware_monitoring.conf";
	private static final int ONE_SECOND_IN_MILLISECONDS = 1000;

	/**
	 * This field and serviceInstanceReadTimeout hold milliseconds: loadProps() multiplies the
	 * configured seconds by 1000, so 30 becomes 30000.
	 */
	private static int serviceInstanceConnectionTimeout;
	private static int serviceInstanceReadTimeout;
	private static boolean isVMwareNewDataCollectionEnabled;
	private static boolean isVMwareDebugLogEnabled;
	/**
	 * Milliseconds; the file gives seconds, so the defaults 90 and 150 become 90000 and 150000.
	 */
	private static long powerShellMaxTimeout;
	private static long powerShellExecuteTaskTimeout;
	private static long snapshotMinimumAgeInMinutesToAddForMonitoring;
	private static boolean isVim25Disabled;
	private static boolean isTagsEnabled;
	private static int storageRefreshInterval;
	private static int vmwareDiscoverytaskFrequency;
	private static boolean isVMwareTaskAndEventsEnabled;
	private static int objectContentMaxIteration;
	private static int waitTimeForConnectionInSeconds;
	private static int connectionRefreshTimeInMinutes;
	private static int maximumvCenterConnectionCount;
	private static long refreshIntervalMillis;
	private static int idleConnectionTimeoutInMinutes;
	private static long serviceInstanceExceptionTimeout;
	/**
	 * Milliseconds: 5 * 60 * 1000 = 300000 ms, or five minutes, because
	 * reconf() compares it with a millisecond difference.
	 */
	private static final long REFRESH_INTERVAL_MILLIS_DEFAULT = 5 * 60 * ONE_SECOND_IN_MILLISECONDS;
	/**
	 * 80 * 1000 = 80000 ms, used by loadProps() when SERVICE_INSTANCE_EXCEPTION_TIMEOUT_SEC is
	 * missing or unparsable.
	 */
	private static final long SERVICE_INSTANCE_EXCEPTION_TIMEOUT_DEFAULT = 80 * ONE_SECOND_IN_MILLISECONDS;
	/**
	 * 6 * 60 * 60 * 1000 = 21600000 ms, six hours, the same value that the file default of 360
	 * minutes yields; used only when the configured value fails to parse.
	 */
	private static final long THREADDUMP_INTERVAL_DEFAULT = 6 * 60 * 60 * ONE_SECOND_IN_MILLISECONDS;
	/**
	 * Used only when UNMONITORED_VMS_UPDATE_FREQUENCY is present but not an integer, since a
	 * missing key already gets "24" from getProperty.
	 */
	private static final int UNMONITORED_VMS_DEFAULT_UPDATE_FREQUENCY = 24;

	/**
	 * Assigned before the static block below runs, because static initializers execute in textual
	 * order, so the first reload happens refreshIntervalMillis after class initialization.
	 */
	private static long lastLoadedTime = System.currentTimeMillis();
	private static boolean fetchAllVCenterSessions;
	private static boolean terminateVCenterOldSessions;
	private static int offSetvalueToFetchVMwareResources;
	private static int sdkConnectionTimeout;
	private static int vmwareEnterpriseDCUpdateIntervel;
	private static int vmwareBatchDiscoveryLimitPerMinute;
	private static int vmwareBatchDiscoveryIntervalInMinutes;
	private static String vmwareDcFlow;
	private static VMwareDCType vmwareMonitoringDCType;
	private static boolean vimServiceSingletonModeEnabled;
	private static int unMonitoredVMsUpdateFrequency;

	private static int nsxChildResourcesFetchIntervalMinutes;
	private static int nsxNodeCollectorTaskIntervalMinutes;
	private static int nsxConnectionPoolSize;
	private static boolean nsxBasicAuthEnabled;
	private static boolean isVMWareTestSetupEnabled;
	private static long threadDumpInterval;
	
	static {
		// If loading fails here, fields assigned before the failing line keep their new values and
		// the rest keep Java defaults (0, false, null). A refreshIntervalMillis left at 0 makes
		// every reconf() call reread the file.
		try {
			loadProps(readConf());
		} catch (Exception e) {
			EUMLog.log("Exception reading VMware config properties from config file:" + CONFIG_FILE);
			e.printStackTrace();
		}
	}

	/**
	 * @return refreshIntervalMillis returns the refreshIntervalMillis attribute(in milliseconds)
	 */
	public static long getRefreshIntervalMillis() {
		// No reconf() here, so this returns the interval from the most recent load even if the
		// file has changed since.
		return refreshIntervalMillis;
	}

	/**
	 * @return fetchAllVCenterSessions returns the fetchAllVCenterSessions attribute
	 */
	public static boolean isFetchAllVCenterSessions() {
		return fetchAllVCenterSessions;
	}

	/**
	 * @return terminateVCenterOldSessions returns the terminateVCenterOldSessions attribute
	 */
	public static boolean isTerminateVCenterOldSessions() {
		return terminateVCenterOldSessions;
	}

	/**
	 * @return serviceInstanceConnectionTimeout
	 */
	public static int getServiceInstanceConnectionTimeout() {
		// Like most getters below, this first triggers a possible reload, so the value can change
		// between calls once the refresh interval has passed.
		reconf();
		return serviceInstanceConnectionTimeout;
	}

	/**
	 * @return serviceInstanceReadTimeout
	 */
	public static int getServiceInstanceReadTimeout() {
		reconf();
		return serviceInstanceReadTimeout;
	}

	/**
	 * @return powerShellMaxTimeout
	 */
	public static long getPowerShellMaxTimeout() {
		reconf();
		return powerShellMaxTimeout;
	}

	/**
	 * @return powerShellExecuteTaskTimeout
	 */
	public static long getPowerShellExecuteTaskTimeout() {
		reconf();
		return powerShellExecuteTaskTimeout;
	}

	/**
	 * 
	 * @return isVMwareNewDataCollectionEnabled
	 */
	public static boolean isVMwareMasterDataCollectionEnabled() {
		reconf();
		return isVMwareNewDataCollectionEnabled;
	}

	/**
	 * 
	 * @return isVMwareDebugLogEnabled
	 */
	public static boolean isVMwareDebugLogEnabled() {
		reconf();
		return isVMwareDebugLogEnabled;
	}

	/**
	 * 
	 * @return snapshotMinimumAgeInMinutesToAddForMonitoring
	 */
	public static long getSnapshotMinimumAgeInMinutesToAddForMonitoring() {
		reconf();
		return snapshotMinimumAgeInMinutesToAddForMonitoring;
	}

	/**
	 * 
	 * @return isVim25Disabled
	 */
	public static boolean isVim25Disabled() {
		reconf();
		return isVim25Disabled;
	}

	/**
	 *
	 * @return isTagsEnabled
	 */
	public static boolean isTagsEnabled() {
		reconf();
		return isTagsEnabled;
	}

	/**
	 * 
	 * @return storageRefreshInterval
	 */
	public static int getStorageRefreshInterval() {
		reconf();
		return storageRefreshInterval;
	}

	/**
	 * 
	 * @return storageRefreshInterval in Milliseconds
	 */
	public static Long getStorageRefreshIntervalInMilliseconds() {
		reconf();
		// storageRefreshInterval is in minutes: 30 * 60 is computed in int, then multiplying by
		// the long 1000 widens it, giving 1800000 ms, boxed into a Long.
		return storageRefreshInterval * 60 * 1000l;
	}

	/**
	 * 
	 * @return vmwareDiscoverytaskFrequency
	 */
	public static int getVmwareDiscoverytaskFrequency() {
		reconf();
		return vmwareDiscoverytaskFrequency;
	}

	/**
	 * 
	 * @return isVMwareTaskAndEventsEnabled
	 */
	public static boolean isVMwareTaskAndEventsEnabled() {
		reconf();
		return isVMwareTaskAndEventsEnabled;
	}

	/**
	 * 
	 * @return objectContentMaxIteration
	 */
	public static int getObjectContentMaxIteration() {
		reconf();
		return objectContentMaxIteration;
	}

	/**
	 * 
	 * @return waitTimeForConnectionInSeconds
	 */
	public static int getWaitTimeForConnectionInSeconds() {
		reconf();
		return waitTimeForConnectionInSeconds;
	}

	/**
	 * 
	 * @return connectionRefreshTimeInMinutes
	 */
	public static int getConnectionRefreshTimeInMinutes() {
		reconf();
		return connectionRefreshTimeInMinutes;
	}

	/**
	 * 
	 * @return maximumvCenterConnectionCount
	 */
	public static int getMaximumvCenterConnectionCount() {
		reconf();
		return maximumvCenterConnectionCount;
	}
	
	public static long getServiceInstanceExceptionTimeout() {
		reconf();
		return serviceInstanceExceptionTimeout;
	}

	/**
	 * get the value of the attribute offSetvalueToFetchVMwareResources
	 * @return offSetvalueToFetchVMwareResources
	 */
	public static int getOffSetvalueToFetchVMwareResources() {
		reconf();
		return offSetvalueToFetchVMwareResources;
	}
	
	/**
	 * 
	 * @return idleConnectionTimeoutInMinutes
	 */
	public static int getIdleConnectionTimeoutInMinutes() {
		reconf();
		return idleConnectionTimeoutInMinutes;
	}

	/**
	 *
	 * @return whether vmwareDcFlow is SDK
	 */
	public static boolean isVmwareDcFlowSDK() {
		reconf();
		// Matches case-insensitively, so "sdk" also counts; the file default "YAVIJAVA" gives
		// false, and so does a null field left by a failed first load.
		return "SDK".equalsIgnoreCase(vmwareDcFlow);
	}

	/**
	 *
	 * @return sdkConnectionTimeout
	 */
	public static int getSdkConnectionTimeout() {
		reconf();
		return sdkConnectionTimeout;
	}

	/**
	 *
	 * @return threadDumpInterval
	 */
	public static long getThreadDumpInterval() {
		// Read without reconf(); holds milliseconds, e.g. 360 minutes * 60 * 1000 = 21600000.
		return threadDumpInterval;
	}

	/**
	 * @return vmwareMonitoringDCType
	 */
	public static VMwareDCType getVmwareMonitoringDCType() {
		reconf();
		return vmwareMonitoringDCType;
	}

	/**
	 * 
	 * @return vmwareEnterpriseDCUpdateIntervel
	 */
	public static int getEnterpriseUpdateIntervel() {
		reconf();
		return vmwareEnterpriseDCUpdateIntervel;
	}

	/**
	 * 
	 * @return isVimServiceSingletonModeEnabled
	 */
	public static boolean isVimServiceSingletonModeEnabled() {
		reconf();
		return vimServiceSingletonModeEnabled;
	}

	/**
	 * 
	 * @return vmwareBatchDiscoveryLimitPerMinute
	 */
	public static int getDiscoveryBatchLimit() {
		reconf();
		return vmwareBatchDiscoveryLimitPerMinute;
	}

	public static int getBatchDiscoveryIntervalInMinutes() {
		reconf();
		return vmwareBatchDiscoveryIntervalInMinutes;
	}

	public static int getUnMonitoredVMsUpdateFrequency() {
		return unMonitoredVMsUpdateFrequency;
	}

	/**
	 *
	 * @return nsxChildResourcesFetchIntervalMinutes
	 */
	public static int getNsxChildResourcesFetchIntervalMinutes() {
		// These NSX getters skip reconf(), so their values change only when another getter's
		// reload runs loadProps().
		return nsxChildResourcesFetchIntervalMinutes;
	}

	/**
	 *
	 * @return nsxNodeCollectorTaskIntervalMinutes
	 */
	public static int getNsxNodeCollectorTaskIntervalMinutes() {
		return nsxNodeCollectorTaskIntervalMinutes;
	}

	/**
	 *
	 * @return nsxConnectionPoolSize
	 */
	public static int getNsxConnectionPoolSize() {
		return nsxConnectionPoolSize;
	}

	/**
	 *
	 * @return nsxBasicAuthEnabled
	 */
	public static boolean isNsxBasicAuthEnabled() {
		return nsxBasicAuthEnabled;
	}

	public static boolean isVMWareTestSetupEnabled() {
		return isVMWareTestSetupEnabled;
	}

	/**
	 * the private method is used to periodically check for any changes in the conf file
	 */
	
	
	private static synchronized void reconf() {
		// The method is synchronized, so concurrent getters cannot start overlapping reloads or
		// race on lastLoadedTime. With a 300000 ms interval, a call 200000 ms after the last load
		// returns cached values, and a call at 300000 ms or later reloads.
		if ((System.currentTimeMillis() - lastLoadedTime) >= refreshIntervalMillis) {
			checkReconf();
			// Set even when checkReconf() failed, because it swallows the exception, so a broken
			// file is retried only after another full interval, not on every call.
			lastLoadedTime = System.currentTimeMillis();
		}
	}
	private static void checkReconf() {
		try {
			// Catches everything, so a bad file never reaches the calling getter; fields keep
			// whatever partial state loadProps() reached.
			loadProps(readConf());
		} catch (Exception e) {
			EUMLog.log("Exception reading VMware config properties from config file:" + CONFIG_FILE);
			e.printStackTrace();
		}
	}
	private static Properties readConf() throws Exception {
		// try-with-resources closes the stream whether or not load() throws; a missing file raises
		// FileNotFoundException to the caller.
		try (FileInputStream fis = new FileInputStream(new File(CONFIG_FILE))) {
			Properties configuration = new Properties();
			configuration.load(fis);
			return configuration;
		}
	}

	/**
	 * Loads the properties
	 * 
	 * @throws Exception
	 */
	private static void loadProps(Properties configuration) throws Exception {
			// No default is given for this key or the next, so if either is missing,
			// Integer.parseInt(null) throws NumberFormatException and nothing after it is
			// reassigned on that load.
			serviceInstanceConnectionTimeout = Integer.parseInt(configuration.getProperty("SERVICE_INSTANCE_CONNECTION_TIMEOUT")) * ONE_SECOND_IN_MILLISECONDS;
			serviceInstanceReadTimeout = Integer.parseInt(configuration.getProperty("SERVICE_INSTANCE_READ_TIMEOUT")) * ONE_SECOND_IN_MILLISECONDS;
			isVMwareNewDataCollectionEnabled = 
					Boolean.parseBoolean(configuration.getProperty("VMWARE_MASTER_DATA_COLLECTION_ENABLED", "false"));
			// The 1000l literal makes the multiplication use long arithmetic, turning the seconds
			// in the file into milliseconds.
			powerShellMaxTimeout = Long.parseLong(configuration.getProperty("VDI_POWERSHELL_MAX_TIMEOUT", "90")) * 1000l;
			powerShellExecuteTaskTimeout = Long.parseLong(configuration.getProperty("VDI_POWERSHELL_EXECUTETASK_TIMEOUT", "150")) * 1000l;
			storageRefreshInterval = Integer.parseInt(configuration.getProperty("STORAGE_REFRESH_RATE", "30"));
			vmwareDiscoverytaskFrequency = Integer.parseInt(configuration.getProperty("VMWARE_DISCOVERY_FREQUENCY", "10"));
			// Parsed as an int and widened to the long field, so values beyond int range fail with
			// NumberFormatException.
			snapshotMinimumAgeInMinutesToAddForMonitoring = Integer.parseInt(configuration.getProperty("SNAPSHOT_MINIMUM_AGE_FOR_MONITORING", "30"));
			isVMwareDebugLogEnabled = Boolean.parseBoolean(configuration.getProperty("DEBUG_VMWARE_LOG_PRINTS", "false"));
			isVim25Disabled = Boolean.parseBoolean(configuration.getProperty("DISABLE_VIM_25", "true"));
			isTagsEnabled = Boolean.parseBoolean(configuration.getProperty("FETCH_TAGS", "true"));
			fetchAllVCenterSessions = Boolean.parseBoolean(configuration.getProperty("FETCH_ALL_VCENTER_SESSIONS", "true"));
			terminateVCenterOldSessions = Boolean.parseBoolean(configuration.getProperty("TERMINATE_VCENTER_OLD_SESSIONS", "true"));
			vmwareDcFlow = configuration.getProperty("VMWARE_DC_FLOW", "YAVIJAVA");
			// The integer code, 0 when the key is absent, is mapped through
			// VMwareDCType.getByValue.
			vmwareMonitoringDCType = VMwareDCType.getByValue(Integer.parseInt(configuration.getProperty("VMWARE_MONITORING_DC_TYPE", "0")));
			vimServiceSingletonModeEnabled = Boolean.parseBoolean(configuration.getProperty("VIM_SERVICE_SINGLETON_MODE_ENABLED", "false"));
			sdkConnectionTimeout = Integer.parseInt(configuration.getProperty("SDK_CONNECTION_TIMEOUT", "30")) * ONE_SECOND_IN_MILLISECONDS;
			vmwareBatchDiscoveryLimitPerMinute = Integer.parseInt(configuration.getProperty("BATCH_DISCOVERY_LIMIT_PER_MINUTE", "4"));
			vmwareBatchDiscoveryIntervalInMinutes = Integer.parseInt(configuration.getProperty("BATCH_DISCOVERY_INTERVAL_IN_MINUTES", "1440"));
			vmwareEnterpriseDCUpdateIntervel = Integer.parseInt(configuration.getProperty("VMWARE_ENTERPRISE_DC_UPDATE_INTERVEL", "30"));

			// Publishes the flag as the text "true" or "false" in JVM system properties, so code
			// that reads DISABLE_VIM_25 through System.getProperty sees the latest loaded value;
			// it runs only when every line above succeeded.
			System.setProperty("DISABLE_VIM_25", "" + isVim25Disabled);
		try {
			// The key has no default, so a missing or non-numeric value lands in the catch and the
			// interval becomes REFRESH_INTERVAL_MILLIS_DEFAULT.
			refreshIntervalMillis = Long.parseLong(configuration.getProperty("CONF_FILE_REFRESH_INTERVAL_SECONDS"));
		} catch (Exception e) {
			EUMLog.log("Exception occured while fetching refreshIntervalSeconds. " + e.getMessage());
			refreshIntervalMillis = REFRESH_INTERVAL_MILLIS_DEFAULT;
		}
		try {
			// A missing key gives NumberFormatException, which is caught, so the 80000 ms default
			// applies and loading continues.
			serviceInstanceExceptionTimeout = Integer.parseInt(configuration.getProperty("SERVICE_INSTANCE_EXCEPTION_TIMEOUT_SEC")) * ONE_SECOND_IN_MILLISECONDS;
		} catch (Exception e) {
			   EUMLog.log("Exception occured while fetching serviceInstanceExceptionTimeout. " + e.getMessage());
			   serviceInstanceExceptionTimeout = SERVICE_INSTANCE_EXCEPTION_TIMEOUT_DEFAULT;
		}
		isVMwareTaskAndEventsEnabled = Boolean.parseBoolean(configuration.getProperty("VMWARE_TASKANDEVENTS_COLLECTION", "false"));
		// Class.forName with one argument loads and initializes this class; if it cannot be found,
		// the ClassNotFoundException ends loadProps here and every field below keeps its previous
		// value.
		Class.forName("com.calvodex.eum.vmware.metrics.VMwareTaskAndEventsUtil");
		objectContentMaxIteration = Integer.parseInt(configuration.getProperty("VMWARE_OBJECTCONTENT_MAX_ITERATION", "2000"));
		waitTimeForConnectionInSeconds = Integer.parseInt(configuration.getProperty("VMWARE_CONNECTION_WAIT_TIME", "30"));
		connectionRefreshTimeInMinutes = Integer.parseInt(configuration.getProperty("VMWARE_CONNECTION_REFRESH_TIME_MINUTES", "120"));
		idleConnectionTimeoutInMinutes = Integer.parseInt(configuration.getProperty("VMWARE_IDLE_CONNECTION_TIMEOUT_MINUTES", "30"));
		maximumvCenterConnectionCount = Integer.parseInt(configuration.getProperty("MAX_VCENTER_CONNECTION_COUNT", "150"));
		offSetvalueToFetchVMwareResources = Integer.parseInt(configuration.getProperty("VMWARE_RESOURCES_SEARCH_OFFSET_VALUE", "100"));
		idleConnectionTimeoutInMinutes = Integer.parseInt(configuration.getProperty("VMWARE_IDLE_CONNECTION_TIMEOUT_MINUTES", "30"));
		try {
			// Converts minutes to milliseconds in int arithmetic: the default 360 gives 21600000.
			// The catch covers only a non-numeric value, since the key has a default.
			threadDumpInterval = Integer.parseInt(configuration.getProperty("THREAD_DUMP_INTERVAL_MINUTES", "360")) * 60 * ONE_SECOND_IN_MILLISECONDS;
		} catch (Exception e) {
			EUMLog.log("Exception occured while fetching thread dump interval " + e.getMessage());
			threadDumpInterval = THREADDUMP_INTERVAL_DEFAULT;
		}
		try {
			unMonitoredVMsUpdateFrequency = Integer.parseInt(configuration.getProperty("UNMONITORED_VMS_UPDATE_FREQUENCY", "24"));
		} catch (Exception e) {
			EUMLog.log("Exception occured while fetching unmonitored VMs update frequency " + e.getMessage());
			unMonitoredVMsUpdateFrequency = UNMONITORED_VMS_DEFAULT_UPDATE_FREQUENCY;
		}

		//NSX
		nsxChildResourcesFetchIntervalMinutes = Integer.parseInt(configuration.getProperty("NSX_CHILD_RESOURCES_FETCH_INTERVAL", "60"));
		nsxNodeCollectorTaskIntervalMinutes = Integer.parseInt(configuration.getProperty("NSX_NODE_COLLECTOR_TASK_INTERVAL", "10"));
		nsxConnectionPoolSize = Integer.parseInt(configuration.getProperty("NSX_CONNECTION_POOL_SIZE", "30"));
		nsxBasicAuthEnabled = Boolean.parseBoolean(configuration.getProperty("NSX_BASIC_AUTH_ENABLED", "false"));
		// Last assignment, so this is set only when every earlier unguarded parse on this load
		// succeeded.
		isVMWareTestSetupEnabled = Boolean.parseBoolean(configuration.getProperty("VMWARE_TEST_SETUP_ENABLED", "false"));
	}
	
}
