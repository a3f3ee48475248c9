/*
 * Sends one chunk of a defacement batch spec to the Playwright container through
 * DefacementContainerClient and returns the container's raw JSON report, then logs a per-chunk
 * summary parsed from that report. Failures of the send or of the parse are turned into
 * DEFACEMENT_PLAYWRIGHT_ERROR events instead of being thrown, and a failed send leaves the caller
 * with an empty string.
 */
package com.calvodex.eum.websitedefacement;

import com.calvodex.eum.agent.util.ApmInsightMetricsUtil;
import com.calvodex.eum.util.AppLogEvents;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to collect data from browser through the Playwright docker container
 */
public class DefacementBrowserExecutor {

    /**
     * Returns the container's report, or the empty string when sendBatch throws; chunkIndex and
     * totalChunks are used only in the log lines.
     */
    public String executeBatchViaDocker(Long monitorid, String batchSpecJson, int timeoutMs, int chunkIndex, int totalChunks){
        String responseMapString = "";
        long startTime = System.currentTimeMillis();
        try {
            responseMapString = DefacementContainerClient.sendBatch(batchSpecJson, timeoutMs);
            // Measured straight after the send so the duration covers only the round trip to the
            // container, not the parsing and logging that follow.
            long durationMs = System.currentTimeMillis() - startTime;
            logDockerBatchResult(responseMapString, String.valueOf(monitorid), chunkIndex, totalChunks, durationMs);
        } catch (Exception e) {
            WebsiteDefacementUtil.log(monitorid+" Exception while executeBatchViaDocker", e);
            AppLogEvents.addEvent("DEFACEMENT_PLAYWRIGHT_ERROR",
                    "DOCKER_WS_FAIL " + monitorid + " " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }finally {
            // Runs on success and failure alike, so the metric counts every attempt from the same
            // start time.
            ApmInsightMetricsUtil.addPuppeteerMetrics(startTime);
        }
        return responseMapString;
    }

    public void logDockerBatchResult(String response, String monitorId, int chunkIndex, int totalChunks, long responseTimeMs) {
        // Null or empty reports are skipped without any log line or event.
        if (response == null || response.isEmpty()) {
            return;
        }

        try {
            JSONObject batchReport = new JSONObject(response);
            // Missing keys read as zero, so a report without a failed field is logged as a
            // success.
            int succeeded = batchReport.optInt("succeeded", 0);
            int failed = batchReport.optInt("failed", 0);
            int total = batchReport.optInt("total", 0);
            long dur = batchReport.optLong("durationMs", 0);
            int partial = 0;
            JSONArray links = batchReport.optJSONArray("links");
            StringBuilder errBuf = new StringBuilder();
            // Partial links are counted whatever their success flag, and error text is gathered
            // from each link whose success is not true, independent of the top-level failed count;
            // e.g. a link with success false, linkid 7 and errorName Timeout adds "linkid=7
            // name=Timeout msg=...; ".
            if (links != null) {
                for (int i = 0; i < links.length(); i++) {
                    JSONObject lr = links.getJSONObject(i);
                    if (lr.optBoolean("partial", false)) {
                        partial++;
                    }
                    if (!lr.optBoolean("success", false)) {
                        errBuf.append("linkid=").append(lr.optString("linkid", "?"))
                                .append(" name=").append(lr.optString("errorName", ""))
                                .append(" msg=").append(lr.optString("errorMessage", "")).append("; ");
                    }
                }
            }
            // The branch rests only on the report's failed count: zero gives a plain log line,
            // anything else raises an event carrying the collected link errors.
            if (failed == 0) {
                WebsiteDefacementUtil.log(monitorId + " defacement docker batch chunk " + chunkIndex + "/" + totalChunks
                        + " ok: " + succeeded + "/" + total + " (partial=" + partial + ") containerMs=" + dur
                        + " responseTimeMs=" + responseTimeMs);
            } else {
                String summary = "DOCKER_BATCH " + monitorId + " chunk=" + chunkIndex + "/" + totalChunks
                        + " succeeded=" + succeeded + " partial=" + partial + " failed=" + failed + "/" + total
                        + " containerMs=" + dur + " responseTimeMs=" + responseTimeMs + " errors: " + errBuf;
                AppLogEvents.addEvent("DEFACEMENT_PLAYWRIGHT_ERROR", summary);
            }
        } catch (Exception e) {
            // Malformed JSON, or an entry in links that is not a JSON object, ends here and is
            // reported as DOCKER_PARSE_FAIL.
            WebsiteDefacementUtil.log(monitorId+" Exception parsing docker batch response ", e);
            AppLogEvents.addEvent("DEFACEMENT_PLAYWRIGHT_ERROR",
                    "DOCKER_PARSE_FAIL " + monitorId + " " + e.getMessage());
        }
    }

}
