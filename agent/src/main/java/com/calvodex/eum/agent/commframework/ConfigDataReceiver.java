/*
 * Fetches this poller's configuration from the data center over HTTP and applies it to the shared
 * holders reached through ObjectHolder, Constants and OnPremisePollerUtil. run calls transferData,
 * which sends one request through processConfigData. While the response's START_BATCH header
 * reports pending monitors, or a failed batch is being retried, it keeps asking for batches.
 * Failed requests are repeated every five seconds until they succeed or the window ends.
 * requestType, retryBatch and batchConfigRetryCount are mutable state shared by transferData,
 * handleBatchRetry and processConfigData, and they decide each query string. postActions then
 * starts the collectors that match the final request type.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.poller.httpmodule.PollerHttpResponse;
import com.calvodex.eum.poller.midserver.MidServerHandler;
import com.calvodex.eum.poller.midserver.MidServerInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;
import com.calvodex.eum.vservers.vmware.sdk.UnexpectedStatusCodeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class ConfigDataReceiver implements Runnable {
    private static final String MODULE = "AGENT";

    public static final String START = "POLLER_START_CONFIG";
    private static final String START_BATCH = "POLLER_START_BATCH_CONFIG";
    private static final int MAX_BATCH_CONFIG_RETRY = 3;

    // HTTP client timeout constants
    static final int DEFAULT_CONNECT_TIMEOUT = 100000;
    static final int DEFAULT_SOCKET_TIMEOUT = 100000;
    static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 10000;

    /**
     * Built once from the PLUS_POLLER data center URL and the pcr path; every request in this
     * instance goes to it.
     */
    private final String baseUrl;
    private final Map<String, String> headers;
    /**
     * Starts as START or CONFIG_UPDATE and switches to START_BATCH once the batch loop begins, so
     * later retries and postActions see the batch type.
     */
    private String requestType;
    private boolean updateConfig = false;
    private boolean isResetWMSRequest = false;
    /**
     * While true, the batch loop continues even if the last response reported no pending monitors,
     * and the next batch request is sent with retryBatch=true. A response without the START_BATCH
     * header ends the loop.
     */
    private boolean retryBatch = false;
    /**
     * Counts failed consecutive requests for the current batch; handleBatchRetry increments it and
     * resets it to zero when it gives up, and processConfigData resets it when a retried batch is
     * fetched.
     */
    private int batchConfigRetryCount = 0;

    /**
     * Full start request: requestType is START, so the first response triggers the global
     * parameter and cache reset path.
     */
    public ConfigDataReceiver() {
        this.headers = createHeaders();
        this.baseUrl = DataCenterHttpConnection.DataCenter.PLUS_POLLER.getUrl() + ServerAgentConstants.pcr_url;
        this.requestType = START;
    }

    /**
     * The update request type never matches START or START_BATCH, so only the UPDATECHILDIDS path
     * applies it and postActions does nothing.
     */
    public ConfigDataReceiver(boolean updateConfig) {
        this.baseUrl = DataCenterHttpConnection.DataCenter.PLUS_POLLER.getUrl() + ServerAgentConstants.pcr_url;
        this.headers = createHeaders();
        this.updateConfig = updateConfig;
        this.requestType = "CONFIG_UPDATE";
    }

    /**
     * Chains to the default constructor, so this is also a START request; only RESET or
     * START_HA_POLL marks it as a reset, which later triggers the network plugin status update.
     */
    public ConfigDataReceiver(String wmsRequest) {
        this();
        this.isResetWMSRequest = "RESET".equals(wmsRequest) || "START_HA_POLL".equals(wmsRequest);
        EUMLog.log(MODULE, "PCR - [ " + START + " ConfigDataReceiver ] : Reason : RECONCILE (req cmd = " + wmsRequest + " )");
    }

    /**
     * Skips null pairs and pairs without a name; the LinkedHashMap keeps the original order, and a
     * repeated name keeps only its last value.
     */
    private Map<String, String> createHeaders() {
        final Map<String, String> headersMap = new LinkedHashMap<String, String>();
        final NVPair[] nvPairs = ServerCommunicationUtil.getInstance().getHeadersForRegisterAgent();
        if (nvPairs != null) {
            for (final NVPair pair : nvPairs) {
                if (pair != null && pair.getName() != null) {
                    headersMap.put(pair.getName(), pair.getValue());
                }
            }
        }
        return headersMap;
    }

    public String getRequestType() {
        return requestType;
    }

    /**
     * Check if task was cancelled (thread interrupted)
     *
     * @param context description of current execution point
     */
    private boolean isTaskCancelled(final String context) {
        // isInterrupted leaves the interrupt flag set, so later checks and blocking calls still
        // see the cancellation.
        if (Thread.currentThread().isInterrupted()) {
            EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] - Task cancelled " + context);
            return true;
        }
        return false;
    }

    /**
     * Runs the config fetch; any failure is logged.
     */
    @Override
    public void run() {
        // Catching Throwable means even Errors from transferData are logged instead of leaving the
        // task with an uncaught failure.
        try {
            transferData();
        } catch (Throwable e) {
            EUMLog.log(MODULE, "[ ConfigDataReceiver ] Exception in run: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Main config processing logic, with interruption checks between critical operations.
     * Retries failed requests for up to one day.
     */
    protected int transferData() {
        // Check if task cancelled before starting
        if (isTaskCancelled("before execution started")) {
            // Every -1 return skips postActions, so a cancelled task starts no collectors.
            return -1;
        }

        PollerHttpResponse response = null;
        int responseCode = 0;
        // The one-day window is measured from this point, across all attempts and batch rounds
        // together.
        long startTime = System.currentTimeMillis();

        do {
            try {
                response = processConfigData();

                // Check if task cancelled after network call
                if (isTaskCancelled("after first network call")) {
                    return -1;
                }

                // For example, a header of "3" keeps looping, and "0" ends it unless retryBatch is
                // true, in which case one more request is sent with retryBatch=true. A non-numeric
                // header makes parseInt throw, which the generic catch treats as a failed request.
                while (response.getHeader(START_BATCH) != null && (Integer.parseInt(response.getHeader(START_BATCH)) > 0 || retryBatch)) {
                    // Check before loop iteration - ensures prompt cancellation during batch processing
                    if (isTaskCancelled("during batch processing")) {
                        return -1;
                    }

                    EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] [ pending monitors : "
                        + response.getHeader(START_BATCH) + " ] - [ Retry batch : " + retryBatch + " ]");
                    if (!requestType.equals(START_BATCH)) {
                        requestType = START_BATCH;
                    }

                    // A sleep is a blocking call, so an interrupt arriving during batching
                    // surfaces here as InterruptedException and exits with -1.
                    Thread.sleep(5);
                    response = processConfigData();
                }

                responseCode = response.getStatusCode();
                // Only a completed request, including a 1003 response that processConfigData
                // returns without throwing, leaves the loop early. If the day runs out instead,
                // responseCode stays 0 and postActions still runs.
                break; // Success - exit retry loop
            } catch (InterruptedException e) {
                // Thread interrupted - task cancelled during batch processing
                isTaskCancelled("and interrupted");
                return -1;
            } catch (UnexpectedStatusCodeException e) {
                // Here response is whatever the previous successful call returned, or null when
                // the first request failed.
                EUMLog.log("DEBUG", "Exception while processing response: " + response);
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] request failed. Exception: " + e.getMessage() + ". Retry request after 5 sec.");
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                } catch (InterruptedException ie) {
                    // Interrupted during retry sleep - task cancelled
                    isTaskCancelled("during sleep");
                    return -1;
                }
                // The loop repeats with the current requestType. A failed START request is simply
                // sent again, while a failed batch updates the retry state before the next
                // attempt.
                handleBatchRetry();
            } catch (Exception e) {
                if (isTaskCancelled("during exception handling")) {
                    return -1;
                }
                EUMLog.log("DEBUG", "Exception while processing response: " + response);
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] request failed. Exception: " + e.getMessage() + ". Retry request after 5 sec.");
                e.printStackTrace();
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                } catch (InterruptedException ie) {
                    // Interrupted during retry sleep - task cancelled
                    isTaskCancelled("during sleep");
                    return -1;
                }
                handleBatchRetry();
            }
        } while ((System.currentTimeMillis() - startTime) <= TimeUnit.DAYS.toMillis(1));

        postActions();
        return responseCode;
    }

    /**
     * Only batch requests are counted. Counts 0 to 3 each rise by one and set retryBatch, and a
     * fifth consecutive failure, at count 4, resets the state so the batch is skipped and the loop
     * continues only while the server still reports pending monitors.
     */
    private void handleBatchRetry() {
        if (requestType.equals(ConfigDataReceiver.START_BATCH)) {
            if (batchConfigRetryCount > ConfigDataReceiver.MAX_BATCH_CONFIG_RETRY) {
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] - [ Reached max config batch retry so skipping this batch ] - [ Retry count - " + batchConfigRetryCount + " ]");
                batchConfigRetryCount = 0;
                retryBatch = false;
            } else {
                batchConfigRetryCount++;
                retryBatch = true;
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] - [ Retry batch : " + retryBatch + " ] - [ Retry count - " + batchConfigRetryCount + " ]");
            }
        }
    }

    private PollerHttpResponse processConfigData() throws UnexpectedStatusCodeException, Exception {
        // Query string example: base params followed by
        // "requestType=POLLER_START_BATCH_CONFIG&retryBatch=true&", and a checksum flag is
        // appended when the checksum check reports a failure; each pair ends with '&'.
        StringBuilder paramValues = new StringBuilder(ServerCommunicationUtil.getInstance().getConfigDataParams());
        paramValues.append("requestType=").append(requestType).append("&");
        if (requestType.equals(START_BATCH)) {
            paramValues.append("retryBatch=").append(retryBatch).append("&");
        }
        if (Util.checkForChecksumMatchingFailue()) {
            paramValues.append("checkSumFailure=").append("true").append("&");
        }
        // Uses the executor's shared pooled client, with the socket timeout set again for this
        // request.
        final PollerHttpResponse response = ConfigDataReceiverExecutor.getSharedHttpClient().request(baseUrl).get().queryString(paramValues.toString()).headers(headers).timeout(DEFAULT_SOCKET_TIMEOUT).execute();

        int responseCode = response.getStatusCode();
        if (200 == responseCode) {
            String rspDataString = response.getBodyAsString();
            EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] Configuration - Success ] Response String Length : " + rspDataString.length());

            // Updating the server time difference first matters, because the default fetch time
            // computed below adds that difference to the local clock.
            Util.setServerAgentTimeDiff(response.getHeader("currenttime"), response.getHeader("tz"));

            // A MID_SERVER poller hands the whole JSON body to the mid server handler and returns
            // early, skipping every header-driven path below. The caller still reads START_BATCH
            // from this response.
            if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
                JSONObject midServerConfig = new JSONObject(rspDataString);
                EUMLog.log(MODULE, "Mid server config receiver");
                MidServerInterface.log("Config receiver :" + midServerConfig);
                MidServerHandler.handleRequest(MidServerHandler.RequestType.START, midServerConfig);
                return response;
            }
            EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] From updateConfig : " + updateConfig + "]");
            EUMLog.log(MODULE, "[ " + requestType + "  ConfigDataReceiver ] From networkMonitorsAvailable : " + response.getHeader("networkMonitorsAvailable") + "]");
            String childConfig = response.getHeader("UPDATECHILDIDS");
            // Defaults to server-adjusted local time; a MONITORS_CONFIG_FETCH_TIME header replaces
            // it and must be a valid long, or the request counts as failed.
            long monitorsConfigFetchTime = System.currentTimeMillis() + ObjectHolder.getInstance().getServerAgentTimeDiff();
            if (response.getHeader("MONITORS_CONFIG_FETCH_TIME") != null) {
                monitorsConfigFetchTime = Long.parseLong(response.getHeader("MONITORS_CONFIG_FETCH_TIME"));
            }

            // UPDATECHILDIDS=true takes precedence over the request type, so even a START or batch
            // response with it only refreshes the listed child monitors.
            if (null != childConfig && childConfig.equals("true")) {
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] UPDATECHILDIDS : " + childConfig + "]");
                EUMLog.log("Update Config received with ChildConfig:" + childConfig);
                updateChildConfig(rspDataString, monitorsConfigFetchTime);
            } else if (requestType.equals(START)) {
                final boolean isHAEnabled = "true".equalsIgnoreCase(response.getHeader("HA_START"));

                // Both caches are emptied before the full re-parse so monitors absent from this
                // configuration do not survive a start.
                ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().clear();
                ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().clear();
                String status = ObjectHolder.getInstance().getGlobalParameterConfig().updateGlobalParams(rspDataString); // setting
                // global
                // params
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ][ Status of GLOBAL PARAMS parse : " + status + " ]");
                status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdatePollerMonitors(rspDataString, isHAEnabled, monitorsConfigFetchTime);
                EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ][ Configuration Data Length From Server : " + rspDataString.length() + "]  -- [ Status of parse : " + status + " ]");

                try {
                    final String networkMonitorsAvailable = response.getHeader("networkMonitorsAvailable");
                    final String networkDownloadCheckFiles = response.getHeader("networkDownloadCheckFiles");

                    // Only update if header is present and has value
                    if ("true".equalsIgnoreCase(networkMonitorsAvailable) || "false".equalsIgnoreCase(networkMonitorsAvailable)) {
                        Constants.networkMonitorsAvailable = "true".equalsIgnoreCase(networkMonitorsAvailable);
                    }

                    if (null != networkDownloadCheckFiles && !networkDownloadCheckFiles.isEmpty()) {
                        Constants.opmDownloadCheckFiles = networkDownloadCheckFiles;
                    }
                    // The modules starter is interrupted only after the network flags above have
                    // been updated.
                    if (Starter.getModulesStarter() != null) {
                        Starter.getModulesStarter().interrupt();
                    }
                } catch (Throwable e) {
                    EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] Exception while getting Network module data");
                }
                setClusterHeaderFromResponse(response);
            } else if (requestType.equals(START_BATCH) && response.getHeader(START_BATCH) != null) {
                final boolean isHAEnabled = "true".equalsIgnoreCase(response.getHeader("HA_START"));
                final String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdatePollerMonitors(rspDataString, isHAEnabled, monitorsConfigFetchTime);
                EUMLog.log(MODULE, "[  " + requestType + " ConfigDataReceiver ][ Configuration Data Length From Server : " + rspDataString.length() + "]  -- [ Status of parse : " + status + " ]");
                // A retried batch that now succeeds clears the retry state, so a header of 0 on
                // this response ends the batch loop.
                if (retryBatch) {
                    EUMLog.log(MODULE, "[ " + requestType + " ConfigDataReceiver ] - Retried and fetched previous failed batch");
                    retryBatch = false;
                    batchConfigRetryCount = 0;
                }
            }
        } else {
            EUMLog.log(MODULE, "[ ConfigDataReceiver ][ StatusCode : " + responseCode + " ]");
            EUMLog.log(MODULE, "[ ConfigDataReceiver ][ Response Message : " + response.getHttpMessage() + " ]");

            // Codes 1001, 1002 and 1004 terminate the JVM, and 1003 only logs, so its response is
            // returned as if it succeeded. Any other non-200 code throws and triggers the caller's
            // five-second retry.
            if (1001 == responseCode) {
                EUMLog.log(MODULE, "User doesn't exist. Going to shutdown the agent");
                System.exit(0);
            } else if (1002 == responseCode) {
                EUMLog.log(MODULE, "On-Premise Poller doesn't exist. Going to shutdown the agent");
                System.exit(0);
            } else if (1003 == responseCode) {
                EUMLog.log(MODULE, "On-Premise Poller in suspend state");
            } else if (1004 == responseCode) {
                EUMLog.log(MODULE, "On-Premise Poller is deleted. Going to shutdown the agent");
                System.exit(0);
            } else {
                throw new UnexpectedStatusCodeException("unexpected response status code : " + responseCode);
            }
        }
        return response;
    }

    /**
     * Stores the cluster header from the response.
     */
    private void setClusterHeaderFromResponse(final PollerHttpResponse response) {
        // The header value is passed on even when it is absent, so a response without it passes
        // null.
        final String header = response.getHeader("s247cn");
        OnPremisePollerUtil.setClusterHeader(header);
    }

    /**
     * Handle post action initiating data receivers etc.,
     */
    private void postActions() {
        // A MID_SERVER poller only gets its data collector started. On other pollers, start and
        // batch requests start the probe collector, plugin updater and RBM download, and
        // CONFIG_UPDATE triggers nothing.
        if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER") && (requestType.equals(START) || requestType.equals(START_BATCH))) {
            OnPremisePollerUtil.initiateMidServerDataCollector();
        } else if (requestType.equals(START) || requestType.equals(START_BATCH)) {
            OnPremisePollerUtil.initiateProbeDataCollector();
            // start plugin updater after initiating data collector
            EUMLog.log(MODULE, "[ " + ConfigDataReceiver.class.getSimpleName() + " ] initiating Plugins Updator");
            ServerCommunicationService.initiatePluginsUpdater();

            // download RBM plugin
            EUMLog.log(MODULE, "[ " + ConfigDataReceiver.class.getSimpleName() + " ] initiating RBM Plugin Download.");
            ServerCommunicationService.downLoadRBMPlugin();

            EUMLog.log(MODULE, "[ " + ConfigDataReceiver.class.getSimpleName() + " ] Network Plugin is not auto-downloaded");
            // updating network plugin status on the server for reset requests
            if(isResetWMSRequest) {
                ServerCommunicationService.updateNetworkPluginStatus();
            }
        }

    }

    /**
     * Parses the XML body into one map per monitor and drops each cached entry whose key matches,
     * then passes the whole parsed list to checkAndUpdateMonitor. Exceptions are logged and
     * swallowed, so processConfigData still returns its response normally.
     */
    public void updateChildConfig(String rspDataString, long monitorsConfigFetchTime) {
        try {
            ArrayList<HashMap> mons = XMLParser.parse(rspDataString);
            for (int i = 0; i < mons.size(); i++) {
                HashMap propsAndConfig = mons.get(i);
                if (propsAndConfig.containsKey("properties")) {
                    Hashtable props = (Hashtable) propsAndConfig.get("properties");
                    String mid = (String) props.get("mid");
                    String locationid = (String) props.get("locid");
                    String mt = (String) props.get("mt");
                    if (mt == null || mt.equals("")) {
                        mt = "unknown";
                    }
                    // For example, locid "5", empty mt and mid "12" give the key
                    // "s24x7+_5___unknown_12"; a missing mt falls back to "unknown" the same way.
                    String id = "s24x7+_" + locationid + "___" + mt + "_" + mid;
                    // Properties and configuration entries are removed together, keyed by the
                    // configuration cache, so the two caches stay in step.
                    if (ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().containsKey(id)) {
                        ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().remove(id);
                        ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().remove(id);
                        EUMLog.log(MODULE, "[ ConfigDataReceiver] [ UpdateChildConfig ] Remove id from idVsConfig : "
                            + id + "]");
                    }
                }
            }
            MonitorsConfig monitorsConfig = new MonitorsConfig(monitorsConfigFetchTime, mons);
            String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(monitorsConfig);
            EUMLog.log(MODULE, "[ ConfigDataReceiver] [ UpdateChildConfig ] -- [ Status of parse : " + status + " ]");
        } catch (Exception e) {
            EUMLog.log(MODULE, "[ Configuration Data Receiver -  FAILED ]  [ Problem in updateChildConfig ]");
            e.printStackTrace();
        }
    }

}
