package com.calvodex.eum.oracle.ebs.datacollection;

import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Opens and closes Oracle JDBC connections for the EBS data collection
 * flow. Tries multiple connection-string formats on the same call —
 * a SID form, a SID descriptor and a SERVICE_NAME descriptor.
 *
 * <p>Returns a {@link Properties} bag with these keys:
 * <ul>
 *   <li>{@code authentication} —
 *       {@code "passed"} | {@code "failed"}</li>
 *   <li>{@code error} — non-null on failure; the raw exception
 *       message (or {@code "Unknown connection error"} if no
 *       exception was recorded)</li>
 *   <li>{@code errorCode} — string-rendered typed error code</li>
 *   <li>{@code connectionTime} — ms wall-clock from start of the
 *       connection attempts to the successful
 *       {@link DriverManager#getConnection}</li>
 *   <li>{@code Connection} — the live {@link Connection} object
 *       (only set when {@code authentication=passed}); the caller is
 *       responsible for calling {@link #closeConnection} on it</li>
 * </ul>
 *
 * <h3>Timeouts</h3>
 *
 * <p>{@code oracle.net.CONNECT_TIMEOUT=20000} (20 seconds) applies
 * to the JDBC driver's connect phase.
 *
 * <h3>Resource-leak discipline</h3>
 *
 * <p>On success the {@code Connection} is handed back to the caller
 * via the result {@link Properties} and the caller closes it. On
 * failure any opened {@link Connection} is closed inside the
 * {@code finally} block. There's no pooling.
 */
public class OracleDBConnectionUtil {

	private static final EnterpriseAppLogger LOGGER = new EnterpriseAppLogger(
			"EBSDC");

	// ====================================================================
	// Oracle error code constants we map to our typed error codes.
	// ====================================================================

	private static final int ORA_INVALID_USERNAME_PASSWORD = 1017;
	private static final int ORA_TNS_NO_LISTENER = 12541;
	private static final int ORA_TNS_UNKNOWN_SID = 12505;
	private static final int ORA_TNS_UNKNOWN_SERVICE_NAME = 12514;
	private static final int ORA_TNS_CONNECT_TIMEOUT = 12170;
	private static final int ORA_IO_TIMEOUT = 17002;


	/**
	 * Map an Oracle {@link SQLException} into one of our typed
	 * error codes. Unknown / generic Oracle errors fall through to
	 * the generic JDBC error code. The exception's message is
	 * preserved separately in the response Properties.
	 *
	 * @param e the {@link SQLException} from {@link DriverManager}
	 * @return the typed error code that best matches
	 */
	private static int classifyOracleError(final SQLException e) {
		final int oraCode = e.getErrorCode();
		// SID-not-found and service-not-found share one code, and both timeout errors share
		// another. Anything unlisted falls back to the generic code.
		switch (oraCode) {
			case ORA_INVALID_USERNAME_PASSWORD:
				return 25060;
			case ORA_TNS_NO_LISTENER:
				return 25061;
			case ORA_TNS_UNKNOWN_SID:
			case ORA_TNS_UNKNOWN_SERVICE_NAME:
				return 25062;
			case ORA_TNS_CONNECT_TIMEOUT:
			case ORA_IO_TIMEOUT:
				return 25063;
			default:
				return 25059;
		}
	}

	/**
	 * Open a JDBC connection to the EBS DB. Tries the
	 * {@code host:port:SID} format first, then a SID descriptor with a
	 * dedicated server, then SERVICE_NAME. The first format that
	 * connects wins. If all three fail the function returns a
	 * {@code failed}-status bag with the <em>last</em> exception's
	 * mapped error code.
	 *
	 * @param dbProps the configuration properties from the monitor
	 * @return populated {@link Properties} bag — see class doc for the
	 *         five keys ({@code authentication}, {@code error},
	 *         {@code errorCode}, {@code connectionTime},
	 *         {@code Connection})
	 */
	public Properties getOracleDBConnection(final Properties dbProps) {
		final Properties response = new Properties();
		final String host = dbProps
				.getProperty("host");
		final String port = dbProps
				.getProperty("port");
		final String username = dbProps
				.getProperty("username");
		final String password = dbProps
				.getProperty("password");
		final String instance = dbProps
				.getProperty("instance");

		// Ensure driver is loaded — a missing jar should fail loud
		// rather than on the first connection attempt.
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (final ClassNotFoundException e) {
			response.setProperty("authentication",
					"failed");
			response.setProperty("error",
					"Oracle JDBC driver (ojdbc8.jar) not found in classpath");
			response.setProperty("errorCode",
					String.valueOf(25059));
			// Returns before any URL is tried; connectionTime and Connection are absent from this
			// bag.
			return response;
		}

		// Build the three URL variants up-front so the fallback loop
		// is clean and the source-of-truth for each format is in
		// one place. Format A is the SID form, Format B a SID
		// descriptor with a dedicated server, Format C a
		// SERVICE_NAME descriptor.
		final String[] urlAttempts = new String[] {
				// A: SID-only
				"jdbc:oracle:thin:@" + host + ":" + port + ":"
						+ instance,
				// B: SID descriptor, dedicated server
				"jdbc:oracle:thin:@"
						+ "(DESCRIPTION="
						+ "(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST="
						+ host + ")(PORT=" + port + ")))"
						+ "(CONNECT_DATA=(SID=" + instance + ")"
						+ "(SERVER=DEDICATED)"
						+ "))",
				// C: pure SERVICE_NAME
				"jdbc:oracle:thin:@"
						+ "(DESCRIPTION="
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host
						+ ")(PORT=" + port + "))"
						+ "(CONNECT_DATA=(SERVER=DEDICATED)"
						+ "(SERVICE_NAME=" + instance + ")"
						+ "(UR=A)"
						+ "))" };

		final Properties connectionProperties = new Properties();
		connectionProperties.put("user", username);
		connectionProperties.put("password",
				"NULL".equals(password) ? ""
						: password);
		// 20-second connect timeout — the JDBC driver-level cap, so
		// an unreachable host doesn't hang the poll cycle.
		connectionProperties.put(
				"oracle.net.CONNECT_TIMEOUT", "20000");

		Connection connection = null;
		Exception lastException = null;
		boolean success = false;
		long connectionTime = 0;
		// Timing starts before the first attempt, so connectionTime includes any failed formats.
		// For example, if A times out after 20000 ms and B connects in 150 ms, about 20150 is
		// reported.
		final long start = System.currentTimeMillis();

		try {
			// Order matters: the first format that connects wins, and later formats are not tried.
			for (final String url : urlAttempts) {
				try {
					connection = DriverManager.getConnection(url,
							connectionProperties);
				} catch (final Exception attemptException) {
					lastException = attemptException;
					continue;
				}
				// Reached only when getConnection returned without throwing, so connection holds
				// that attempt's result.
				break;
			}

			if (connection != null) {
				connectionTime = System.currentTimeMillis() - start;
				response.setProperty("authentication",
						"passed");
				response.setProperty("connectionTime",
						String.valueOf(connectionTime));
				// Stash the live Connection on the response Properties.
				// We use a non-String value here because Properties
				// permits any Object; consumers must cast.
				response.put("Connection",
						connection);
				success = true;
			} else {
				// All URL formats failed — surface the last
				// exception we saw, or a generic message if none
				// was recorded.
				final String message = (lastException != null)
						? lastException.getMessage()
						: "Unknown connection error";
				response.setProperty("authentication",
						"failed");
				response.setProperty("error",
						message);
				// Only the last attempt (format C when all fail) decides errorCode and error.
				// Failures from A and B are not recorded.
				final int oraCode = (lastException instanceof SQLException)
						? classifyOracleError((SQLException) lastException)
						: 25059;
				response.setProperty("errorCode",
						String.valueOf(oraCode));
			}
		} finally {
			// On success the connection is handed to the caller and
			// stays open; on any other path it is closed here.
			if (!success && connection != null) {
				try {
					// A close failure is logged only; the failed-status response is still
					// returned.
					connection.close();
				} catch (final Exception ignored) {
					LOGGER.warn("getOracleDBConnection() :: Failed to close connection in cleanup :: "
							+ ignored.getMessage(),
							ignored);
				}
			}
		}

		return response;
	}

	/**
	 * Close a {@link Connection}, logging any failure. Tolerates
	 * null input.
	 *
	 * @param connection the JDBC connection opened via
	 *                   {@link #getOracleDBConnection(Properties)}
	 */
	public static void closeConnection(final Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (final Exception e) {
			LOGGER.warn("closeConnection() :: Failed to close Connection :: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Close a {@link ResultSet} or its underlying {@link Statement}
	 * from a single helper rather than scattering the close pattern
	 * across call sites. For a {@link PreparedStatement} only the
	 * {@link ResultSet} is closed.
	 *
	 * @param rs the {@link ResultSet} from
	 *           {@link Statement#executeQuery(String)}
	 */
	public static void closeResultSet(final ResultSet rs) {
		if (rs == null) {
			return;
		}

		Statement st = null;
		try {
			try {
				st = rs.getStatement();
			} catch (final Exception e) {
				// A failure here is logged but not rethrown, so the ResultSet is still closed
				// below.
				st = null;
				LOGGER.warn("closeResultSet() :: Failed to retrieve Statement from ResultSet :: "
						+ e.getMessage(),
						e);
			}

			// A PreparedStatement is left open, and the caller still owns it. For any other
			// Statement, closing it also closes its current ResultSet under JDBC rules.
			if (st instanceof PreparedStatement) {
				rs.close();
			} else if (st != null) {
				st.close();
			} else {
				// No Statement could be obtained, so only the ResultSet can be closed.
				rs.close();
			}
		} catch (final Exception e) {
			LOGGER.warn("closeResultSet() :: Failed to close ResultSet/Statement :: "
					+ e.getMessage(),
					e);
		}
	}

}
