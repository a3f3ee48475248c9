/*
 * Sends a periodic status-update GET to the primary plus server and retries on the secondary
 * server only after network errors. When a 200 response marks its body as consolidated requests,
 * that body is handed to WMSAdapter. schedule() starts one max-priority thread that runs the
 * single INSTANCE with a fixed delay, and shutdown() stops the executor and closes the HTTP
 * client. Calling schedule() after shutdown() builds a fresh client. Each run first checks for the
 * PID file, which guards against duplicate processes. The static isRunning flag, lastUpdateTime
 * and the request-id counter are shared across calls.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.OnPremisePollerConfig;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.httpmodule.PollerHttpClient;
import com.calvodex.eum.poller.httpmodule.PollerHttpResponse;
import com.calvodex.eum.poller.httpmodule.PollerProxyConfig;
import com.calvodex.eum.util.EUMLog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Class to perform a timely update to the Site24x7 Server
 * executes every StatusUpdateInterval interval
 * this maintains a highest thread priority
 */
public class PollerStatusUpdater implements Runnable {

    private static final String MODULE = "STATUS";
    /**
     * 45 seconds, used for all three client timeouts and for each request's timeout.
     */
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(45);
    
    private static volatile boolean isRunning = false;
    /**
     * Set at the start of every run, before the request, so it records the last attempt rather
     * than the last success.
     */
    private static volatile long lastUpdateTime = 0;
    private static ScheduledThreadPoolExecutor threadPool;
    
    /**
     * Created when the class loads. Both server URLs are read once in the constructor and kept in
     * final fields, so later changes to them are not seen. Proxy settings are read when the client is built.
     */
    private static final PollerStatusUpdater INSTANCE = new PollerStatusUpdater();
    /**
     * Incremented only by getStatusUpdaterRequestId to derive request ids.
     */
    private static int counter = 0;
    private static final int REQUEST_ID_RANGE = 1000;
    
    private PollerHttpClient httpClient;
    private final String primaryUrl;
    private final String secondaryUrl;
    /**
     * The same fixed headers are sent to both the primary and the secondary server.
     */
    private final Map<String, String> headers;

    private PollerStatusUpdater() {
        this.httpClient = buildHttpClient();
        
        this.primaryUrl = S247PollerCommunicationUtil.getPlusServerURL() + ServerAgentConstants.su_url;
        this.secondaryUrl = S247PollerCommunicationUtil.getPlus2ServerURL() + ServerAgentConstants.su_url;
        
        this.headers = new HashMap<>();
        this.headers.put("Pragma", "no-cache");
        this.headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        this.headers.put("Connection", "Keep-Alive");
        this.headers.put("Accept-Language", "en-us");
    }

    private static PollerHttpClient buildHttpClient() {
        // Proxy settings are read each time a client is built, so a rebuild in schedule() picks up
        // the current proxy configuration.
        PollerProxyConfig proxyConfig = PollerProxyConfig.buildProxyConfig();
        
        return new PollerHttpClient.Builder()
            .pool(2, 2)
            .timeouts((int) TIMEOUT_MS, (int) TIMEOUT_MS, (int) TIMEOUT_MS)
            .proxy(proxyConfig)
            .build();
    }

    public static PollerStatusUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * To check if status updater task is currently running
     *
     * @return isRunning
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Seconds elapsed since the last status update, or -1 if none has run yet
     *
     * @return seconds since last update
     */
    public static long getLastUpdateTime() {
        // Example: if the last update started 90,500 ms ago, the result is 90.
        long lastUpdate = -1;
        if (lastUpdateTime != 0) {
            lastUpdate = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - lastUpdateTime));
        }
        return lastUpdate;
    }

    /**
     * To schedule the Status Updater task using highest priority thread
     *
     * @throws RuntimeException
     */
    public static void schedule() throws RuntimeException {
        try {
            if (!isRunning) {
                // The client is rebuilt only when an earlier executor exists and has been shut
                // down; the first schedule() uses the client made by the constructor.
                if (threadPool != null && threadPool.isShutdown()) {
                    // The client was closed by shutdown(), so build a new one.
                    INSTANCE.httpClient = buildHttpClient();
                }
                ThreadFactory highPriorityFactory = r -> {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.setName("max-pri-status-update-th-" + t.getId());
                    return t;
                };
                threadPool = new ScheduledThreadPoolExecutor(1, highPriorityFactory);
                // The initial delay of 0 runs an update immediately. The configured interval, in
                // milliseconds, is counted from the end of one run to the start of the next.
                threadPool.scheduleWithFixedDelay(INSTANCE, 0, OnPremisePollerConfig.getStatusUpdateInterval(), TimeUnit.MILLISECONDS);
                isRunning = true;
            } else {
                EUMLog.log(MODULE, "Status Updater task is already running so new Status Updater task isn't created");
            }
        } catch (Exception e) {
            EUMLog.log(MODULE, "Exception while scheduling Status Updater task. [isRunning:" + isRunning + "]");
            e.printStackTrace();
            // If scheduling fails before isRunning is set, the flag stays false, so a later
            // schedule() can try again.
            throw new RuntimeException(e);
        }
    }

    /**
     * shutdown() will gracefully stop this task.
     */
    public static void shutdown() {
        if (isRunning) {
            try {
                // shutdown() cancels later periodic runs; isRunning is then cleared so that
                // schedule() will create a new executor and client.
                threadPool.shutdown();
                isRunning = false;
                INSTANCE.httpClient.close();
            } catch (Exception e) {
                EUMLog.log(MODULE, "Exception while shutting down Status Updater task");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // Runs before the request on every cycle; if the PID file is missing, the process is shut
        // down as a duplicate.
        checkAndKillPoller();
        lastUpdateTime = System.currentTimeMillis();

        try {
            PollerHttpResponse response = httpClient.request(primaryUrl)
                .get()
                .queryString(getQueryParams())
                .headers(headers)
                .timeout((int) TIMEOUT_MS)
                .execute();
            
            int statusCode = response.getStatusCode();
            EUMLog.log(MODULE, "Update Status -" + "RespCode -- " + statusCode + " -- " + "URL -- " + primaryUrl);
            
            if (statusCode == 200) {
                processConsolidatedWMSRequests(response);
            }
        } catch (Exception e) {
            // The exception and its direct cause are both checked, because the HTTP client may
            // wrap a network exception in another one.
            boolean isNetworkError = (e instanceof ConnectException) ||
                (e instanceof SocketTimeoutException) ||
                (e instanceof UnknownHostException) ||
                (e.getCause() instanceof ConnectException) ||
                (e.getCause() instanceof SocketTimeoutException) ||
                (e.getCause() instanceof UnknownHostException);
            
            // Only network errors lead to the secondary server; a non-200 response from the
            // primary server does not.
            if (isNetworkError) {
                EUMLog.log(MODULE, "Error while contacting primary server - " + primaryUrl + " : " + e.getMessage());
                e.printStackTrace();
                hitSecondary();
            } else {
                EUMLog.log(MODULE, "Exception occurred while contacting Server -- URL -- " + primaryUrl + " : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void hitSecondary() {
        try {
            PollerHttpResponse response = httpClient.request(secondaryUrl)
                .get()
                .queryString(getQueryParams())
                .headers(headers)
                .timeout((int) TIMEOUT_MS)
                .execute();
            
            int statusCode = response.getStatusCode();
            EUMLog.log(MODULE, "Update Status secondary -" + "RespCode -- " + statusCode + " -- " + "URL -- " + secondaryUrl);
            
            if (statusCode == 200) {
                processConsolidatedWMSRequests(response);
            }
        } catch (Exception e) {
            EUMLog.log(MODULE, "Exception occurred while contacting secondary Server -- URL -- " + secondaryUrl);
            e.printStackTrace();
        }
    }

    private String getQueryParams() {
        StringBuilder builder = new StringBuilder();
        builder.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&")
                .append("requestID=").append(getStatusUpdaterRequestId()).append("&")
                .append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        // resourceType is added only when the resource type is MID_SERVER.
        if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
            builder.append("resourceType=").append(OnPremisePollerUtil.getResourceType()).append("&");
        }
        return builder.toString();
    }

    /**
     * This method is used for getting the request id for each status update
     *
     * @return request id
     */
    private int getStatusUpdaterRequestId() {
        // Keeps ids in the range 1 to 1000, even after counter overflows to a negative value.
        // Examples: counter 0 becomes 1 and gives 2; counter 998 becomes 999 and gives 1000;
        // counter 999 becomes 1000 and gives 1; counter -2 becomes -1 and gives 1000.
        return (++counter % REQUEST_ID_RANGE + REQUEST_ID_RANGE) % REQUEST_ID_RANGE + 1; // counting range from 1 to 1000
    }

    private void processConsolidatedWMSRequests(PollerHttpResponse response) {
        // The CONSOLIDATED_REQUESTS header must be exactly "true"; any other value, or no header,
        // skips processing.
        if (response != null && "true".equals(response.getHeader("CONSOLIDATED_REQUESTS"))) {
            try {
                String data = response.getBodyAsString();
                if (data != null && !data.isEmpty()) {
                    EUMLog.log(MODULE, "Going to execute consolidated WMS message requests.");
                    // Errors while handling the body are logged and not rethrown, so the scheduled
                    // task keeps running.
                    WMSAdapter.handleFailedWMSResponse(data);
                }
            } catch (Exception e) {
                EUMLog.log(MODULE, "Exception while processing consolidated WMS message requests.");
                e.printStackTrace();
            }
        }
    }

    /**
     * This will validate and check for duplicate poller process and kill the duplicate process
     */
    private static void checkAndKillPoller() {
        try {
            // A missing PID file is treated as a sign that this is a duplicate poller process.
            if (!OnPremisePollerUtil.isPIDFileExist()) {
                EUMLog.log(MODULE, "Stopping duplicate On-Premise Poller process [PID=" + OnPremisePollerUtil.getOnPremisePollerProcessID() + "]");
                LoggerUtil.ROOT_LOGGER.error("Stopping duplicate On-Premise Poller process [PID="
                        + OnPremisePollerUtil.getOnPremisePollerProcessID() + "]");
                OnPremisePollerUtil.earlyShutdown("Duplicate On-Premise Poller process");
            }
        } catch (Exception e) {
            EUMLog.log(MODULE, "Exception occurred while purging duplicate poller process");
            LoggerUtil.ROOT_LOGGER.info("Exception occurred while purging duplicate poller process");
            e.printStackTrace();
        }
    }
}
