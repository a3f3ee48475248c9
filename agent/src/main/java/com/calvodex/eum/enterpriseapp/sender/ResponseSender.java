package com.calvodex.eum.enterpriseapp.sender;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.enterpriseapp.EnterpriseAppConstants;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client for the back-half of an EnterpriseApp request → response cycle.
 *
 * <p>Built around a single entry point {@link #send()} regardless of pagination
 * state. {@code send()} fans out into one POST per page when {@code response.shouldPaginate()}
 * is true, or a single POST otherwise.
 *
 * <pre>
 *   new ResponseSender(response, wmsRequest).send();
 * </pre>
 *
 * <p>The POST itself is done by the private {@code HttpSender}, which extends {@link AbstractDataSender},
 * goes through {@code remoteConnection()} and supplies the body by overriding
 * {@code transferData(HttpClientInterface)}.
 */
public class ResponseSender {

    private static final EnterpriseAppLogger LOGGER                = new EnterpriseAppLogger("EARS");
    /**
     * A single shared generator supplies the backoff jitter.
     */
    private static final SecureRandom SECURE_RANDOM        = new SecureRandom();

    // Backoff between retry attempts: base × 2^attempt, capped, plus ±25% jitter.
    private static final long RETRY_BACKOFF_MS = 1000;
    private static final long MAX_BACKOFF_MS = 30_000;
    // Cap on the exponent used to compute the upper bound — keeps `1L << exp` from overflowing
    // and ensures `attempt = 50` doesn't wrap around.
    private static final int MAX_BACKOFF_EXP = 6;

    // HTTP status codes that should NOT be retried — client errors that won't fix themselves.
    private static final Set<Integer> NON_RETRYABLE = Set.of(
            HttpURLConnection.HTTP_BAD_REQUEST,
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN,
            HttpURLConnection.HTTP_NOT_FOUND,
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE
    );
    public static final String TOTAL_PAGES="totalpages";
    public static final String PAGE_NUMBER="pagenumber";
    public static final String REQUEST_KEY="REQUEST";
    private final ActionResponse response;
    private final JSONObject wmsRequest;

    public ResponseSender(ActionResponse response, JSONObject wmsRequest) {
        // Null arguments fail here at construction instead of midway through a send.
        this.response = Objects.requireNonNull(response, "response");
        this.wmsRequest = Objects.requireNonNull(wmsRequest, "wmsRequest");
    }

    /**
     * Sends the response to EnterpriseAppResponseServlet. Automatically paginates when
     * {@link ActionResponse#shouldPaginate()} is true; otherwise emits a single POST.
     *
     * <p>Each POST is wrapped in a retry loop (see {@link #sendWithRetry}) — exceptions and
     * non-2xx HTTP statuses other than the non-retryable ones are retried up to
     * {@code response.getSendRetries()} times with exponential backoff before giving up.
     */
    public void send() {
        if (response.shouldPaginate()) {
            sendPaginated();
        } else {
            sendSingle(response.toJson());
        }
    }

    private void sendPaginated() {
        final int totalPages = response.getTotalPages();
        // Build the REQUEST block and metadata once and reuse them across all pages.
        final JSONObject baseFields = buildBasePayload();
        // Built once, so every page carries identical metadata and REQUEST contents.
        final JSONObject metadata = response.toMetadataJson();

        LOGGER.debug(() -> "Paginating into " + totalPages + " pages "
                + "(retries=" + response.getSendRetries()
                + ", timeoutMs=" + response.getSendTimeoutMs() + ")");

        int failedPages = 0;
        for (int page = 1; page <= totalPages; page++) {
            final JSONObject payload = new JSONObject();
            // Order matters: metadata overwrites base fields with the same key, and totalpages,
            // pagenumber and Data are written last, so they win over any extras with those names.
            for (String key : baseFields.keySet())  payload.put(key, baseFields.get(key));
            for (String key : metadata.keySet())    payload.put(key, metadata.get(key));
            payload.put(TOTAL_PAGES, totalPages);
            payload.put(PAGE_NUMBER, page);
            payload.put("Data", response.getPageData(page));

            // A failed page does not stop the loop; later pages are still sent and the failures
            // are only counted.
            boolean sent = sendWithRetry(payload, "page " + page + "/" + totalPages);
            if (!sent) {
                failedPages++;
                LOGGER.error("Skipping page " + page + "/" + totalPages + " after retry failure mid=" + response.getMid());
            }
        }

        if (failedPages > 0) {
            LOGGER.error("Paginated send completed with " + failedPages + "/" + totalPages + " failed pages mid=" + response.getMid());
        }
    }

    private void sendSingle(JSONObject agentResponse) {
        final JSONObject payload = buildBasePayload();
        // Response fields overwrite base fields with the same name, so an extra called "REQUEST"
        // would replace the forwarded block.
        for (String key : agentResponse.keySet()) {
            payload.put(key, agentResponse.get(key));
        }
        boolean sent = sendWithRetry(payload, "single response");
        if (!sent) {
            LOGGER.error("Send failed after retries mid=" + response.getMid());
        }
    }

    // ===================== RETRY + TRANSPORT =====================

    /**
     * Posts the payload through a fresh {@code HttpSender} per attempt, sleeping with backoff
     * between attempts. Returns true when the HTTP code is 2xx; gives up at once on a
     * non-retryable status or when interrupted.
     */
    private boolean sendWithRetry(JSONObject payload, String context) {
        final int maxRetries = response.getSendRetries();
        // Serialize once so every attempt posts the same bytes.
        final String serializedPayload = payload.toString();
        // Total attempts are maxRetries + 1: with the default of 2, that means one send plus two
        // retries.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            if (attempt > 0) {
                LOGGER.debug("Retrying send for " + context + " (attempt " + (attempt + 1) + ") mid=" + response.getMid());
                try {
                    // The first retry uses attempt 1: base 2000 ms, jitter ±500, so the sleep is
                    // 1500 to 2500 ms. Attempt 2 sleeps 3000 to 5000 ms.
                    Thread.sleep(calculateBackoff(attempt));
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored for callers. Later pages still get their
                    // first attempt, but any retry sleep then throws at once.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            try {
                final HttpSender httpSender = new HttpSender(serializedPayload, response.getSendTimeoutMs());
                final int status = httpSender.send();
                // Only 2xx counts as sent. A 3xx is treated as a failure and retried.
                if (isSuccess(status)) return true;
                LOGGER.error("Send failed for " + context + " HTTP " + status + " mid=" + response.getMid());
                // Client errors in NON_RETRYABLE stop immediately. Other statuses, such as 500 or
                // 503, go on to the next attempt.
                if (NON_RETRYABLE.contains(status)) return false;
            } catch (Exception e) {
                // Exceptions are always retried until attempts run out.
                LOGGER.error("Send exception for " + context + " mid=" + response.getMid(), e);
            }
        }
        return false;
    }

    /**
     * Success is the half-open range [200, 300).
     */
    private static boolean isSuccess(int status) { return status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE; }

    /**
     * Returns the sleep for the given retry attempt — base × 2^attempt capped at
     * {@link #MAX_BACKOFF_MS}, with ±25% jitter.
     */
    static long calculateBackoff(int attempt) {
        // The exponent is clamped to [0, 6]. 1000 × 2^5 = 32000 already exceeds the 30000 ms cap,
        // so attempt 5 and later all use base 30000.
        final int exp = Math.min(Math.max(attempt, 0), MAX_BACKOFF_EXP);
        final long base = Math.min(RETRY_BACKOFF_MS * (1L << exp), MAX_BACKOFF_MS);
        // ±25 % jitter; the result is clamped to [0, MAX_BACKOFF_MS].
        final long spread = Math.max(1L, base / 4);
        // nextInt(2 × spread + 1) minus spread spans [-spread, +spread]. At base 30000 the spread
        // is 7500, and the upper side is clamped back to 30000, so capped sleeps fall in [22500,
        // 30000].
        final long jitter = SECURE_RANDOM.nextInt((int) (2 * spread + 1)) - spread;
        return Math.max(0, Math.min(base + jitter, MAX_BACKOFF_MS));
    }


    /**
     * Builds the payload's {@code "REQUEST"} block by filtering the inbound
     * wmsRequest down to known keys:
     *
     * <ol>
     *   <li><b>Base request keys</b> ({@link EnterpriseAppConstants#BASE_REQUEST_KEYS}).</li>
     *   <li><b>Per-action extras</b> ({@link ActionResponse#getReqRequiredKeys()}) — fields an
     *       action registers on its response (e.g. {@code jobRequestPayload}).</li>
     *   <li><b>Server-requested keys</b> listed in the inbound {@code REQUIRED_RESPONSE} array.</li>
     * </ol>
     * <p><b>Missing fields are silently skipped</b> — when the inbound wmsRequest does
     * not carry a given key, the response just omits it. No fallback / no synthesised
     * values.</p>
     */
    private JSONObject buildBasePayload() {
        JSONObject payload = new JSONObject();
        JSONObject req = new JSONObject();
        // Layer 1: agent's own framework base keys (fixed)
        copyRequestedFields(wmsRequest, req, EnterpriseAppConstants.BASE_REQUEST_KEYS);
        // Layer 1b: module-registered per-response keys (deduped against layer 1 via put())
        copyRequestedFields(wmsRequest, req, response.getReqRequiredKeys());
        // Layer 2: server-controlled opt-in via wmsRequest.REQUIRED_RESPONSE
        //          (an array of field names; each is forwarded if present).
        copyServerRequestedFields(wmsRequest, req);
        // The filtered request always goes under "REQUEST", even when it is empty.
        payload.put(REQUEST_KEY, req);
        return payload;
    }

    /** Forwards every {@code keys} entry from {@code src} that actually exists; silently
     *  drops keys missing from the source. */
    private static void copyRequestedFields(JSONObject src, JSONObject dst, Collection<String> keys) {
        for (String key : keys) {
            // A key mapped to JSON null counts as present in org.json and is copied as null.
            if (src.has(key)) {
                dst.put(key, src.get(key));
            }
        }
    }

    /**
     * Server-controlled opt-in: reads {@code wmsRequest.REQUIRED_RESPONSE} as a JSONArray of
     * field-name strings and copies each named field from {@code src} into {@code dst} when
     * present. When the array is absent no fields are copied.
     */
    private static void copyServerRequestedFields(JSONObject src, JSONObject dst) {
        // optJSONArray yields null when the key is absent or is not an array, so a malformed
        // REQUIRED_RESPONSE copies nothing.
        JSONArray wanted = src.optJSONArray("REQUIRED_RESPONSE");
        if (wanted == null) return;
        for (int i = 0; i < wanted.length(); i++) {
            // JSON null entries yield null and are skipped. Non-string entries such as numbers are
            // looked up by their string form.
            String key = wanted.optString(i, null);
            if (key == null) continue;
            if (src.has(key)) {
                dst.put(key, src.get(key));
            }
        }
    }

    /**
     * Posts the response under the bno-tagged headers and routes through
     * {@code AbstractDataSender.remoteConnection()}; this class supplies only the
     * per-send body via {@link #transferData(HttpClientInterface)}.
     */
    private static final class HttpSender extends AbstractDataSender {
        private final String serializedPayload;
        HttpSender(String serializedPayload, int socketTimeoutMs) {
            super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, "/poller/EnterpriseAppResponseServlet");
            this.serializedPayload = serializedPayload;
            // The timeout is set on the inherited socketTimeout field before remoteConnection()
            // runs.
            this.socketTimeout = socketTimeoutMs;
        }
        int send() { return remoteConnection(); }
        @Override protected int transferData(HttpClientInterface conn) throws Exception {
            final NVPair[] baseHeaders = ServerCommunicationUtil.getInstance().getHeaders();
            // The copy gets one extra slot, so the array returned by getHeaders() is never written
            // to; the bno header is always last.
            headersPair = Arrays.copyOf(baseHeaders, baseHeaders.length + 1);
            headersPair[baseHeaders.length] = new NVPair("bno", Util.getBuildNo(ServerAgentConstants.getAgentVersion()));
            long start = System.currentTimeMillis();
            // -1 stays when PostXml throws, so the timing line then reads "HTTP -1".
            int status = -1;
            try {
                Response rsp = conn.PostXml(url.getFile(), serializedPayload, headersPair);
                status = rsp.getStatusCode();
                return status;
            } finally {
                // In finally so the timing is logged even when the POST throws.
                LOGGER.logTimeTakenDebug("HTTP " + status + " " + url.getFile(), start);
            }
        }
    }
}
