/*
 * Turns one task's monitor config map into validated settings, then opens the AS400 connection on
 * first use and records facts about the host. The constructor reads and bounds every setting and
 * takes the password out of the caller's map. connect() builds a connection manager, checks that
 * the host is reachable and connects. On success, initRuntime() reads the IBM i version, the
 * server clock and the time zone, and opens a JDBC connection when the version allows it. The
 * outcome is cached in connectionResult until cleanup() zeroes the password, closes JDBC,
 * disconnects and clears that cache, so cleanup must come after all collection work.
 */
package com.adventnet.server.as400.datacollection.config;

import com.adventnet.server.as400.datacollection.AS400Constants;
import com.adventnet.server.as400.connection.AS400ConnectionManager;
import com.adventnet.server.as400.connection.AS400ConnectionResult;
import com.adventnet.server.as400.util.AS400JdbcUtil;
import com.adventnet.server.as400.util.AS400Util;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemValue;
import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.func.NullSafe;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Per-task runtime holder for an AS400 monitor.
 *
 * <p>Owns config parsing, the AS400 connection, the shared JDBC
 * {@link Connection}, and resolved runtime facts (IBM i version, server time,
 * AS400 timezone).
 *
 * <p>Lifecycle: constructed per task → {@link #connect()} → collection
 * → {@link #cleanup()} → password scrubbed.
 */
public class AS400MonitorContext {

	private final String mid;
	private final String locId;
	private final String hostname;
	private final String username;
	private final boolean useSSL;

	/**
	 * Not final because cleanup() zeroes the array in place and then drops it; getPassword() hands
	 * out this same array, so any holder of it sees only '\0' characters after cleanup.
	 */
	private char[] password;

	private final int soTimeout;
	private final int queryTimeoutSeconds;
	private final String messageQueue;
	private final int componentSettings;
	private final int jobsLimit;
	private final int messagesLimit;
	private final int spoolLimit;
	private final int printerLimit;

	private final JSONObject childDetails;
	private final long collectionTime;

	private final EnterpriseAppLogger logger;

	private AS400ConnectionManager connectionManager;
	/**
	 * Null means no connect has been tried yet, or cleanup() has run; a failed result is cached
	 * the same way as a successful one.
	 */
	private AS400ConnectionResult connectionResult;

	/**
	 * These stay 0 until initRuntime() reads them; isMinimumVersion treats an all-zero version as
	 * unknown.
	 */
	private int ibmVersion;
	private int ibmRelease;
	private int ibmModification;
	private long serverTimeMillis;
	private TimeZone as400TimeZone;
	private Connection sharedJdbcConnection;

	public AS400MonitorContext(Map<String, Object> monitorDetails) {
		this(monitorDetails, "AS400DC");
	}

	public AS400MonitorContext(Map<String, Object> monitorDetails, String logPrefix) {
		this.mid = getString(monitorDetails, "mid", null);
		this.locId = getString(monitorDetails, "locid", null);
		this.hostname = getString(monitorDetails, "HostName", null);
		// Checked before the logger exists, so a missing host fails construction with no log line;
		// a blank string such as "  " is rejected too.
		if (hostname == null || hostname.trim().isEmpty()) {
			throw new IllegalArgumentException("hostname is required but was null or empty");
		}
		this.username = getString(monitorDetails, "UserName", null);

		Object useSSLObj = monitorDetails.get("sslenabled");
		this.useSSL = useSSLObj != null && Util.getBooleanValue(useSSLObj.toString(), false);

		// remove() rather than get() takes the password out of the caller's map; a char[] value is
		// kept as the same array, so cleanup() also wipes the caller's copy.
		Object passwordObj = monitorDetails.remove("Password");
		if (passwordObj == null) {
			this.password = null;
		} else if (passwordObj instanceof char[]) {
			this.password = (char[]) passwordObj;
		} else {
			this.password = passwordObj.toString().toCharArray();
		}

		this.soTimeout = getPositiveInt(monitorDetails, "soTimeout", Defaults.SO_TIMEOUT);
		this.queryTimeoutSeconds = getPositiveInt(monitorDetails, "queryTimeout", Defaults.QUERY_TIMEOUT_SECONDS);
		// Uses a default of 0, so a missing, zero, negative or unusable value all give 0.
		this.componentSettings = getPositiveInt(monitorDetails, "COMPONENT_SETTINGS", 0);
		this.messageQueue = getString(monitorDetails, "MSG_QUEUE_PATH", Defaults.MESSAGE_QUEUE);
		// Each limit is defaulted and then capped, e.g. jobsLimit "50000" becomes 10000 and "-5"
		// becomes 100.
		this.jobsLimit = getBoundedInt(monitorDetails, "jobsLimit", Defaults.JOBS_LIMIT,
				Defaults.MAX_COLLECTION_LIMIT);
		this.messagesLimit = getBoundedInt(monitorDetails, "messagesLimit", Defaults.MESSAGES_LIMIT,
				Defaults.MAX_COLLECTION_LIMIT);
		this.spoolLimit = getBoundedInt(monitorDetails, "spoolLimit", Defaults.SPOOL_LIMIT,
				Defaults.MAX_COLLECTION_LIMIT);
		this.printerLimit = getBoundedInt(monitorDetails, "printerLimit", Defaults.PRINTER_LIMIT,
				Defaults.MAX_COLLECTION_LIMIT);

		this.logger = new EnterpriseAppLogger(logPrefix, hostname, mid);

		JSONObject parsedChildDetails = null;
		try {
			Object childIdsObj = monitorDetails.get("CHILD_IDS");
			// Only a value that is already a JSONObject is used; a JSON string or any other type
			// leaves the empty object below.
			if (childIdsObj instanceof JSONObject) {
				parsedChildDetails = (JSONObject) childIdsObj;
			}
		} catch (Exception e) {
			logger.error("Error parsing CHILD_IDS from monitorDetails, defaulting to empty JSONObject", e);
		}
		this.childDetails = parsedChildDetails != null ? parsedChildDetails : new JSONObject();

		// `ct` is the collection timestamp in epoch ms; falls back to the agent
		// clock when it is missing or cannot be parsed.
		long resolvedCollectionTime;
		Object ctObj = monitorDetails.get("ct");
		if (ctObj != null) {
			long parsedCt;
			try {
				// A non-numeric ct such as "abc" falls back to the agent clock instead of failing
				// construction.
				parsedCt = Long.parseLong(ctObj.toString());
			} catch (NumberFormatException e) {
				logger.debug("Failed to parse collection time '" + ctObj + "'; using agent clock");
				parsedCt = System.currentTimeMillis();
			}
			resolvedCollectionTime = parsedCt;
		} else {
			resolvedCollectionTime = System.currentTimeMillis();
		}
		this.collectionTime = resolvedCollectionTime;
	}

	private static int getPositiveInt(Map<String, Object> map, String key, int defaultVal) {
		Object value = map.get(key);
		if (value == null) {
			return defaultVal;
		}
		int parsed = Util.parseInt(value.toString(), defaultVal);
		// Zero or negative values are replaced, e.g. soTimeout "0" gives 100 rather than 0.
		return parsed > 0 ? parsed : defaultVal;
	}

	private static int getBoundedInt(Map<String, Object> map, String key, int defaultVal, int maxVal) {
		int parsed = getPositiveInt(map, key, defaultVal);
		// Caps the already defaulted value, so the result lies between 1 and maxVal when the
		// default is positive.
		return Math.min(parsed, maxVal);
	}

	private static String getString(Map<String, Object> map, String key, String defaultVal) {
		Object value = map.get(key);
		return value != null ? value.toString() : defaultVal;
	}

	public boolean hasPassword() {
		return password != null;
	}

	// ---- Connection lifecycle ----

	public synchronized AS400ConnectionResult connect() {
		// Because the method is synchronized and the result is cached, concurrent callers share
		// one attempt, and a failure is not retried until cleanup() clears it.
		if (connectionResult != null) {
			return connectionResult;
		}
		try {
			connectionManager = new AS400ConnectionManager(this);
			// An unreachable host fails here without a login attempt, and initRuntime() is
			// skipped, so the version fields stay 0.
			boolean isAvailable = connectionManager.checkAvailability();
			if (!isAvailable) {
				connectionResult = AS400ConnectionResult.failure(AS400Constants.AS400_SERVER_UNREACHABLE);
				return connectionResult;
			}
			connectionResult = connectionManager.connect();
			if (connectionResult.isSuccess()) {
				// Runtime facts are gathered only after a successful connect, because each lookup
				// needs the live AS400 object.
				initRuntime();
			}
			return connectionResult;
		} catch (EnterpriseAppException e) {
			logger.error("Connection failed", e);
			int errorCode = e.getErrorCode();
			// A null exception message becomes "", so the failure result always has a message
			// string.
			String errorMessage = e.getMessage() != null ? e.getMessage() : "";
			connectionResult = AS400ConnectionResult.failure(errorCode, errorMessage);
			return connectionResult;
		} catch (Exception e) {
			logger.error("Connection failed", e);
			EnterpriseAppException resolved = AS400Util.resolveError(e);
			// An error that resolves to the generic unknown code is reported as a connection
			// failure; any more specific code passes through unchanged.
			int errorCode = (resolved.getErrorCode() == AS400Constants.AS400_UNKNOWN_ERROR)
					? AS400Constants.AS400_CONNECTION_FAILURE
					: resolved.getErrorCode();
			connectionResult = AS400ConnectionResult.failure(errorCode, resolved.getMessage());
			return connectionResult;
		}
	}

	public AS400 getAs400() {
		// The first call connects lazily; after cleanup() it connects again with a new manager.
		if (connectionResult == null) {
			connect();
		}
		return connectionResult != null ? connectionResult.getAs400() : null;
	}

	private void initRuntime() {
		AS400 as400 = connectionResult.getAs400();
		// Each lookup has its own try block, so one failure only defaults that one value and the
		// later lookups still run.
		try {
			ibmVersion = as400.getVersion();
			ibmRelease = as400.getRelease();
			ibmModification = as400.getModification();
		} catch (Exception e) {
			logger.error("Failed to determine IBM i version, defaulting to 0.0", e);
			ibmVersion = 0;
			ibmRelease = 0;
			ibmModification = 0;
		}

		try {
			serverTimeMillis = AS400Util.getAS400ServerTime(as400, logger).getTimeInMillis();
		} catch (Exception e) {
			logger.warn("AS400 server time lookup failed; using agent clock — disk-problem ages may be off by the agent↔AS400 tz delta", e);
			serverTimeMillis = System.currentTimeMillis();
		}

		// QTIMZON names the AS400's time zone, used to parse date/time strings
		// in that zone. An empty value or a failed lookup falls back to UTC.
		try {
			SystemValue tz = new SystemValue(as400, "QTIMZON");
			Object rawTz = tz.getValue();
			String tzName = rawTz != null ? rawTz.toString().trim() : "";
			tz.clear();
			// A blank QTIMZON gives UTC; any other name goes through the mapping helper.
			as400TimeZone = tzName.isEmpty() ? TimeZone.getTimeZone("UTC") : AS400Util.mapAs400TimeZone(tzName);
		} catch (Exception e) {
			logger.debug("Failed to read QTIMZON; defaulting to UTC for date parsing", e);
			as400TimeZone = TimeZone.getTimeZone("UTC");
		}

		// The shared JDBC connection is only created on IBM i 7.3+; if creation
		// fails it stays null.
		if (isJdbcAvailable()) {
			try {
				// Logs in with the password, which is why cleanup(), which wipes it, must not run
				// before connect() finishes.
				sharedJdbcConnection = AS400JdbcUtil.createConnection(as400, password, getSoTimeout());
			} catch (Exception e) {
				logger.error("Exception while creating JDBC connection", e);
				sharedJdbcConnection = null;
			}
		}
	}

	public void cleanup() {
		// Zeroes the characters before dropping the reference, so the secret is overwritten rather
		// than left for the garbage collector.
		NullSafe.ifNotNull(password, p -> Arrays.fill(p, '\0'));
		password = null;
		AS400Util.closeQuietly(sharedJdbcConnection);
		sharedJdbcConnection = null;
		if (connectionManager != null) {
			// The AS400 object is read before connectionResult is cleared below, since disconnect
			// needs it.
			AS400 as400 = connectionResult != null ? connectionResult.getAs400() : null;
			connectionManager.disconnect(as400);
			connectionManager = null;
		}
		// Clearing the cache lets a later connect() or getAs400() start a fresh connection.
		connectionResult = null;
	}

	// ---- Version predicates ----

	public boolean isMinimumVersion(int major, int minor) {
		// Compares major and then minor, e.g. host 7.2 against (7,3): 7 > 7 is false and 2 >= 3 is
		// false, so false; host 7.4 or 8.0 gives true.
		if (ibmVersion == 0 && ibmRelease == 0)
			return false;
		return ibmVersion > major || (ibmVersion == major && ibmRelease >= minor);
	}

	/**
	 * Modification decides only when major and minor both match, e.g. host 7.3.0 against (7,3,1)
	 * is false, while 7.4.0 is true because release 4 > 3.
	 */
	public boolean isMinimumVersion(int major, int minor, int modification) {
		if (ibmVersion == 0 && ibmRelease == 0 && ibmModification == 0)
			return false;
		return ibmVersion > major || (ibmVersion == major && ibmRelease > minor)
				|| (ibmVersion == major && ibmRelease == minor && ibmModification >= modification);
	}

	public boolean isJdbcAvailable() {
		// Only meaningful after connect(); before that the version is 0.0, so this returns false.
		return isMinimumVersion(AS400Constants.AS400_JDBC_MINIMUM_MAJOR_VERSION, AS400Constants.AS400_JDBC_MINIMUM_MINOR_RELEASE);
	}

	// ---- Getters ----

	public String getMid() {
		return mid;
	}

	public String getLocId() {
		return locId;
	}

	public String getHostname() {
		return hostname;
	}

	public String getUsername() {
		return username;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	/**
	 * Returns the live array, not a copy; it is null after cleanup() or when no password was
	 * given.
	 */
	public char[] getPassword() {
		return password;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public int getQueryTimeoutSeconds() {
		return queryTimeoutSeconds;
	}

	public String getMessageQueue() {
		return messageQueue;
	}

	public int getComponentSettings() {
		return componentSettings;
	}

	public int getJobsLimit() {
		return jobsLimit;
	}

	public int getMessagesLimit() {
		return messagesLimit;
	}

	public int getSpoolLimit() {
		return spoolLimit;
	}

	public int getPrinterLimit() {
		return printerLimit;
	}

	public JSONObject getChildDetails() {
		return childDetails;
	}

	public long getCollectionTime() {
		return collectionTime;
	}

	public EnterpriseAppLogger getLogger() {
		return logger;
	}

	public int getIbmVersion() {
		return ibmVersion;
	}

	public int getIbmRelease() {
		return ibmRelease;
	}

	public int getIbmModification() {
		return ibmModification;
	}

	/**
	 * IBM i's current time in epoch millis, resolved on {@link #connect()} via
	 * {@link AS400Util#getAS400ServerTime}; the agent clock is used if that fails.
	 */
	public long getServerTimeMillis() {
		return serverTimeMillis;
	}

	/**
	 * The AS400's timezone, resolved from QTIMZON after connect. Used to parse
	 * date/time strings into the right epoch.
	 */
	public TimeZone getAs400TimeZone() {
		return as400TimeZone;
	}

	/**
	 * Per-task shared JDBC connection, closed in {@link #cleanup()}.
	 * Null if the host is pre-IBM i 7.3 or if connection creation failed.
	 */
	public Connection getSharedJdbcConnection() {
		return sharedJdbcConnection;
	}

	/**
	 * Fallbacks used when a setting is missing or not positive.
	 */
	static class Defaults {
		public static final int SO_TIMEOUT = 100;
		public static final int QUERY_TIMEOUT_SECONDS = 60;
		public static final String MESSAGE_QUEUE = "/QSYS.LIB/QSYSOPR.MSGQ";
		public static final int JOBS_LIMIT = 100;
		public static final int MESSAGES_LIMIT = 100;
		public static final int SPOOL_LIMIT = 100;
		public static final int PRINTER_LIMIT = 500;
		/**
		 * Upper cap applied only to the four collection limits, not to the timeouts or
		 * componentSettings.
		 */
		public static final int MAX_COLLECTION_LIMIT = 10000;
	}
}
