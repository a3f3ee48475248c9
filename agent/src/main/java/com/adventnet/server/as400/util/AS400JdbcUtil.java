package com.adventnet.server.as400.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JDBCDataSource;
import com.ibm.as400.access.SecureAS400;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Centralised factory for AS/400 JDBC connections.
 * <p>
 * Configures the JT400 {@link AS400JDBCDataSource}. When the password arrives as a
 * string, the derived character array is zero-filled after the driver consumes it.
 * <p>
 * <b>Note on SSL/TLS:</b> The JT400 driver uses the <em>default JVM TrustStore</em>
 * to validate server certificates. Self-signed certificates must be manually imported
 * into the JVM TrustStore (e.g. via {@code keytool -import}) for secure/SSL-enabled
 * connections to succeed if the host certificate cannot directly be verified against the JVM
 */
public final class AS400JdbcUtil {

    private AS400JdbcUtil() {}

    /** Level of detail in driver error messages. */
    private static final String JDBC_ERRORS_LEVEL_FULL = "full";

    /** Login timeout in seconds used when none is given. */
    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 30;


    /**
     * Creates a JDBC {@link Connection} reusing the system name and user of an
     * {@link AS400} session.
     *
     * @param as400    a connected record-access session (must not be null)
     * @param password the password to pass to the JDBC driver; not cleared by this method
     * @param timeoutSec login timeout in seconds
     * @return an open JDBC connection
     * @throws SQLException on any connection failure
     */
    public static Connection createConnection(AS400 as400, char[] password, int timeoutSec) throws SQLException {
        AS400JDBCDataSource ds = new AS400JDBCDataSource(as400.getSystemName());
        ds.setUser(as400.getUserId());
        ds.setPassword(password);
        ds.setLoginTimeout(timeoutSec);
        // Disables interactive login prompt desktop popups — mandatory for headless background server environments
        ds.setPrompt(false);
        ds.setErrors(JDBC_ERRORS_LEVEL_FULL);
        if (as400 instanceof SecureAS400) {
            ds.setSecure(true);
        }
        return ds.getConnection();
    }

    /**
     * Creates a JDBC {@link Connection} from plain-text credentials.
     *
     * @param hostname   AS/400 hostname or IP address
     * @param username   JDBC username
     * @param password   JDBC password — the char array is zero-filled in {@code finally}
     *                   after the driver has consumed it
     * @param useSSL     {@code true} to enable secure JDBC.
     *                   TLS authenticates via the default JVM TrustStore; self-signed hosts
     *                   must have their certificate imported into the TrustStore
     * @param timeoutSec login timeout in seconds
     */
    public static Connection createConnection(String hostname, String username, String password, boolean useSSL, int timeoutSec) throws SQLException {
        char[] passwordChars = password.toCharArray();
        try {
            AS400JDBCDataSource ds = new AS400JDBCDataSource(hostname);
            ds.setUser(username);
            ds.setPassword(passwordChars);
            ds.setLoginTimeout(timeoutSec);
            ds.setPrompt(false);
            ds.setErrors(JDBC_ERRORS_LEVEL_FULL);
            if (useSSL) {
                ds.setSecure(true);
            }
            return ds.getConnection();
        } finally {
            Arrays.fill(passwordChars, '\u0000');
        }
    }

    /** Convenience overload using {@link #DEFAULT_LOGIN_TIMEOUT_SEC}. */
    public static Connection createConnection(String hostname, String username, String password, boolean useSSL) throws SQLException {
        return createConnection(hostname, username, password, useSSL, DEFAULT_LOGIN_TIMEOUT_SEC);
    }
}
