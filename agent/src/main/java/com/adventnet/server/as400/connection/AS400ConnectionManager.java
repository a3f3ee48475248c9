package com.adventnet.server.as400.connection;

import com.adventnet.server.as400.datacollection.AS400Constants;
import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.util.AS400Util;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JPing;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.SocketProperties;
import com.ibm.as400.access.User;
import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.util.TimerUtil;

/**
 * Manages AS400 connection lifecycle with fixed-delay ping retry logic.
 * 
 * <p>Responsibilities:
 * <ul>
 *   <li>Connection establishment with password & user profile extraction</li>
 *   <li>Availability checks with retry (3 attempts, 500 ms apart)</li>
 *   <li>Password expiration warnings</li>
 *   <li>SSL signon service handling</li>
 * </ul>
 * 
 * <p>Retry logic:
 * <pre>
 * Attempt 0: immediate ping
 * Attempt 1: wait 500 ms, ping again
 * Attempt 2: wait 500 ms, ping again
 * </pre>
 */
public class AS400ConnectionManager {

    // Configuration
    private static final int MAX_PING_RETRIES = 3;
    /**
     * The delay is fixed between attempts, not growing.
     */
    private static final long RETRY_BACKOFF_MS = 500;
    
    private final EnterpriseAppLogger logger;
    private final AS400MonitorContext config;
    
    /**
     * Creates a new connection manager.
     * 
     * @param config AS400 monitor configuration
     */
    public AS400ConnectionManager(AS400MonitorContext config) {
        this.config = config;
        this.logger = config.getLogger();
    }
    
    /**
     * Checks if AS400 server is available by pinging with retry.
     * 
     * <p>Retry schedule:
     * <ul>
     *   <li>Attempt 0: Immediate ping</li>
     *   <li>Attempt 1: Wait 500 ms, ping</li>
     *   <li>Attempt 2: Wait 500 ms, ping</li>
     * </ul>
     * 
     * @return true if server is reachable; false if unreachable after 3 attempts
     * @throws EnterpriseAppException if SSL/non-SSL misconfig detected or connection error
     */
    public boolean checkAvailability() throws EnterpriseAppException {
        try {
            if (pingWithRetries(config.isUseSSL())) {
                return true;
            }
        } catch (Exception e) {
            // With SSL on, a successful plain ping means the signon service only speaks non-SSL,
            // reported as 30004 instead of a generic error.
            if (config.isUseSSL() && isReachableWithoutSsl()) {
                throw new EnterpriseAppException(
                    AS400Constants.AS400_SSL_ERROR,
                    "SSL enabled but target SIGNON service is non-SSL",
                    e
                );
            }

            logger.warn("Availability check failed with exception", e);
            EnterpriseAppException resolved = AS400Util.resolveError(e);
            // Only code 30100 is rewritten, to 30006; every other resolved code passes through
            // unchanged.
            int errorCode = resolved.getErrorCode() == AS400Constants.AS400_UNKNOWN_ERROR
                    ? AS400Constants.AS400_CONNECTION_FAILURE
                    : resolved.getErrorCode();
            throw new EnterpriseAppException(errorCode, resolved.getMessage(), e);
        }

        // Same SSL mismatch check for the case where SSL pings simply fail without throwing.
        if (config.isUseSSL() && isReachableWithoutSsl()) {
            throw new EnterpriseAppException(
                AS400Constants.AS400_SSL_ERROR,
                "SSL enabled but target SIGNON service is non-SSL"
            );
        }

        logger.warn("Server unreachable after " + MAX_PING_RETRIES + " ping attempts");
        return false;
    }
    
    private boolean pingWithRetries(boolean useSSL) {
        // service 7 is the signon server
        AS400JPing pingObj = new AS400JPing(
                config.getHostname(), 
                7, 
                useSSL
        );
        // 10000 ms per ping; worst case one pingWithRetries call is 3 × 10 s + 2 × 0.5 s = 31 s,
        // and the SSL mismatch check can add as much again.
        pingObj.setTimeout(10000);

        for (int i = 0; i < MAX_PING_RETRIES; i++) {
            if (pingObj.ping()) {
                return true;
            }
            // No sleep after the final attempt.
            if (i < MAX_PING_RETRIES - 1) {
                TimerUtil.sleep(RETRY_BACKOFF_MS);
            }
        }

        return false;
    }

    private boolean isReachableWithoutSsl() {
        try {
            return pingWithRetries(false);
        } catch (Exception e) {
            logger.debug("Non-SSL verification ping failed", e);
            return false;
        }
    }

    
    /**
     * Establishes connection to AS400 server.
     * 
     * <p>Flow:
     * <ul>
     *   <li>Record connection start time</li>
     *   <li>Create AS400 handle (SSL if enabled)</li>
     *   <li>Disable GUI, set signon timeout and validate credentials</li>
     *   <li>Configure socket properties (timeout, keep-alive)</li>
     *   <li>Calculate response time</li>
     *   <li>Extract user profile & password expiration</li>
     * </ul>
     * 
     * @return connection result containing AS400 handle and metrics
     * @throws Exception if signon fails or host unreachable
     */
    public AS400ConnectionResult connect() throws Exception {
    	
        long startTime = System.currentTimeMillis();
        
        // Configured in seconds and multiplied by 1000 below, e.g. 30 becomes 30000 ms.
        int soTimeout = config.getSoTimeout();

        String hostname=config.getHostname();
        String username = config.getUsername();
        char[] password = config.getPassword();
        
        AS400 as400 = config.isUseSSL()
                ? new SecureAS400(hostname, username, password)
                : new AS400(hostname, username, password);

        // Without a GUI, signon problems raise exceptions instead of prompting.
        as400.setGuiAvailable(false);
        as400.setvalidateSignonTimeOut(soTimeout * 1000);
        // Signon is validated before the socket properties are set, so those properties apply only
        // to connections opened afterwards.
        as400.validateSignon();
        
        SocketProperties socket = new SocketProperties();
        socket.setSoTimeout(soTimeout * 1000);
        socket.setKeepAlive(true);
        as400.setSocketProperties(socket);
        
        // Response time covers handle creation and signon validation, not the user profile lookup
        // below.
        long responseTime = System.currentTimeMillis() - startTime;
        
        int daysToExpire;
        try {
            User user = new User(as400, username);
            daysToExpire = user.getDaysUntilPasswordExpire();
        } catch (Exception e) {
            disconnect(as400);
            throw e;
        }
        
        // Only 1 to 7 days warns; zero and negative values are not logged.
        if (daysToExpire > 0 && daysToExpire <= 7) {
            logger.warn("Password expires in " + daysToExpire + " days");
        }
        
        logger.info("Connected to " + hostname + " in " + responseTime + " ms");
        
        return new AS400ConnectionResult(as400, responseTime, daysToExpire);
    }
    
    /**
     * Disconnects from AS400 server safely.
     * 
     * <p>NULL-safe operation: handles null handle gracefully.
     * 
     * @param as400 AS400 handle to disconnect (may be null)
     */
    public void disconnect(AS400 as400) {
        // A null handle is ignored and disconnect errors are logged, so this never throws.
        if (as400 == null) {
            return;
        }
        
        try {
            as400.disconnectAllServices();
        } catch (Exception e) {
            logger.error("Failed to disconnect", e);
        }
    }
}
