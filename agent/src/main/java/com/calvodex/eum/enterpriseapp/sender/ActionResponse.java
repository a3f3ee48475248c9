package com.calvodex.eum.enterpriseapp.sender;

import com.calvodex.eum.enterpriseapp.EnterpriseAppException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fluent builder for EnterpriseAppAgent action responses.
 *
 * <p>Supports pagination: when {@link #paginate(int)} is set and the data
 * payload is a {@link JSONArray}, the data can be split into pages.
 *
 * <p>Usage:
 * <pre>
 * // Success with array data + pagination
 * ActionResponse.success("EnterpriseAppServices", mid)
 *     .dataArray(serviceList)
 *     .paginate(200)
 *     .put("cpuusage", cpu);
 *
 * // Failure from exception
 * ActionResponse.failure("EnterpriseAppCPU", mid, ex);
 * </pre>
 *
 * <p>The response JSON is flat: status, operation, mid, timestamp, optional error_msg / error_code,
 * the extras, and {@code "Data"} when data is set.
 */
public class ActionResponse {

    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_FAILED  = "failed";
    private static final int DEFAULT_PAGE_SIZE = 200;
    private static final int DEFAULT_SEND_RETRIES = 2;
    private static final int DEFAULT_SEND_TIMEOUT_MS = 60_000;

    /**
     * Both are read-only live views, so later put or reqRequiredKeys calls show through them.
     */
    public Map<String, Object> getExtras() { return Collections.unmodifiableMap(extras); }
    public Set<String> getReqRequiredKeys() { return Collections.unmodifiableSet(reqRequiredKeys); }

    private final String status;
    private final String operation;
    private final String mid;
    private final long timestamp;
    private String error;
    private int errorCode;
    private Object data;  // JSONArray or JSONObject

    // Extra flat fields (polljob metadata, _messageid, etc.)
    private final Map<String, Object> extras = new LinkedHashMap<>();

    // Pagination
    private boolean paginate = false;
    private int pageSize = DEFAULT_PAGE_SIZE;

    // Pre-computed pages — populated lazily on first getTotalPages/getPageData call.
    // Volatile + double-checked locking lets concurrent senders share the computed pages without
    // re-slicing the array on every page. Mutators (dataArray/dataObject/paginate) clear this to null.
    private volatile List<JSONArray> precomputedPages;

    // Per-response HTTP send config
    private int sendRetries = DEFAULT_SEND_RETRIES;
    private int sendTimeoutMs = DEFAULT_SEND_TIMEOUT_MS;

    // Per-response REQUEST keys that must be forwarded back to GW in the response payload.
    // These are included in the response REQUEST block
    // in addition to the base keys that are already forwarded for every request.
    private final Set<String> reqRequiredKeys = new LinkedHashSet<>();

    /**
     * The timestamp is fixed at construction, not at send time, so every page and every retry
     * carries the same value.
     */
    private ActionResponse(String status, String operation, String mid) {
        this.status = status;
        this.operation = operation;
        this.mid = mid;
        this.timestamp = System.currentTimeMillis();
    }

    // ===================== FACTORY METHODS =====================

    public static ActionResponse success(String operation, String mid) {
        return new ActionResponse(STATUS_SUCCESS, operation, mid);
    }

    public static ActionResponse failure(String operation, String mid, String error) {
        ActionResponse ar = new ActionResponse(STATUS_FAILED, operation, mid);
        // A null message becomes "Unknown error", so a failed response always carries error_msg.
        ar.error = error != null ? error : "Unknown error";
        return ar;
    }

    /**
     * e must be non-null, since getMessage() is called on it directly.
     */
    public static ActionResponse failure(String operation, String mid, Exception e) {
        // getMessage() returns null for many exceptions (NPE, AIOOBE, …) — never put "null"
        // into the error_msg field.
        String errorMsg = (e.getMessage() != null) ? e.getMessage() : "Internal error";
        if (e instanceof EnterpriseAppException) {
            EnterpriseAppException ex = (EnterpriseAppException) e;
            ActionResponse ar = failure(operation, mid, errorMsg);
            ar.errorCode = ex.getErrorCode();
            // Error params become flat extras through put, so null values are dropped and a later
            // put with the same key replaces them.
            for (Map.Entry<String, String> p : ex.getErrorParams().entrySet()) {
                ar.put(p.getKey(), p.getValue());
            }
            return ar;
        }
        return failure(operation, mid, errorMsg);
    }

    // ===================== BUILDER METHODS =====================

    /**
     * Sets data as a JSON array. Enables pagination if {@link #paginate(int)} is also called.
     */
    public ActionResponse dataArray(JSONArray data) {
        this.data = data;
        // Drops the cached pages, which would otherwise keep slicing the previous array.
        invalidatePages();
        return this;
    }

    /** Sets the numeric error code carried in the response metadata (omitted when 0). */
    public ActionResponse errorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /** Sets data as a JSON object (single object, no array). No pagination. */
    public ActionResponse dataObject(JSONObject data) {
        this.data = data;
        invalidatePages();
        return this;
    }

    /**
     * Adds an extra flat field to the response payload alongside the metadata and Data.
     * Null values are ignored.
     */
    public ActionResponse put(String key, Object value) {
        // Because nulls are ignored, put cannot clear a key; an earlier value stays in place.
        if (value == null) return this;
        extras.put(key, value);
        return this;
    }

    /**
     * Enables pagination with the given page size.
     * Pagination applies only to array data set via {@link #dataArray(JSONArray)}.
     * If data is an object (not array), pagination is skipped (single page).
     */
    public ActionResponse paginate(int pageSize) {
        this.paginate = true;
        // A page size of zero or less falls back to 200 instead of dividing by zero in getPages.
        this.pageSize = (pageSize > 0) ? pageSize : DEFAULT_PAGE_SIZE;
        invalidatePages();
        return this;
    }

    private void invalidatePages() {
        this.precomputedPages = null;
    }

    /**
     * Sets the maximum number of send retries for this response (default: {@value DEFAULT_SEND_RETRIES}).
     */
    public ActionResponse sendRetries(int retries) {
        // Negative values clamp to 0, which still means one attempt: the sender tries
        // getSendRetries() + 1 times, 3 by default.
        this.sendRetries = Math.max(0, retries);
        return this;
    }

    /**
     * Sets the HTTP socket timeout in milliseconds for this response (default: {@value DEFAULT_SEND_TIMEOUT_MS}).
     */
    public ActionResponse sendTimeoutMs(int timeoutMs) {
        this.sendTimeoutMs = (timeoutMs > 0) ? timeoutMs : DEFAULT_SEND_TIMEOUT_MS;
        return this;
    }

    /**
     * Adds a single REQUEST key that must be forwarded back to GW in the response REQUEST block.
     * Pass-through when absent in source — no-op if key does not exist in the incoming request.
     *
     * @param key the REQUEST attribute key to forward (e.g. {@code "jobRequestPayload"})
     */
    public ActionResponse reqRequiredKeys(String key) {
        // The LinkedHashSet drops duplicates and keeps insertion order for the REQUEST block.
        if (key != null && !key.isEmpty()) reqRequiredKeys.add(key);
        return this;
    }

    /**
     * Adds multiple REQUEST keys that must be forwarded back to GW in the response REQUEST block.
     * Pass-through when absent in source — no-op for missing keys.
     *
     * @param keys set of REQUEST attribute keys to forward
     */
    public ActionResponse reqRequiredKeys(Set<String> keys) {
        if (keys != null && !keys.isEmpty()) reqRequiredKeys.addAll(keys);
        return this;
    }

     // ===================== PAGINATION =====================

    public boolean shouldPaginate() {
        // Object data or null data is never paginated, even after paginate() is called.
        return paginate && (data instanceof JSONArray);
    }

    public int getTotalPages() {
        if (!shouldPaginate()) return 1;
        return getPages().size();
    }

    public JSONArray getPageData(int page) {
        // Pages are 1-based. Any out-of-range page yields an empty array instead of an exception.
        if (!shouldPaginate() || page < 1 || page > getTotalPages()) {
            return new JSONArray();
        }
        return getPages().get(page - 1);
    }

    /**
     * Returns the cached page-slices, computing them once on first access (double-checked
     * locking on the volatile {@code precomputedPages} field). This avoids re-slicing the
     * underlying {@link JSONArray} for every page in a multi-page send.
     */
    private List<JSONArray> getPages() {
        // The volatile field is read once into a local so the fast path costs a single volatile
        // read.
        List<JSONArray> local = precomputedPages;
        if (local != null) return local;
        synchronized (this) {
            // Re-checked under the lock so two threads racing past the fast path slice the array
            // only once.
            if (precomputedPages != null) return precomputedPages;
            // This cast holds because getPages is reached only after shouldPaginate() confirmed
            // array data.
            JSONArray allData = (JSONArray) data;
            final int totalItems = allData.length();
            // Example: 450 items with page size 200 gives ceil(2.25) = 3 pages of 200, 200 and 50.
            // An empty array still gives one empty page, so one POST is made.
            final int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
            final List<JSONArray> pages = new ArrayList<>(totalPages);
            for (int p = 0; p < totalPages; p++) {
                final int start = p * pageSize;
                final int end = Math.min(start + pageSize, totalItems);
                final JSONArray page = new JSONArray();
                for (int i = start; i < end; i++) {
                    // Elements are copied into new page arrays, so items added to the source array
                    // after slicing do not show up until a mutator clears the cache.
                    page.put(allData.get(i));
                }
                pages.add(page);
            }
            precomputedPages = Collections.unmodifiableList(pages);
            return precomputedPages;
        }
    }

    public boolean isSuccess() { return STATUS_SUCCESS.equals(status); }
    // ===================== JSON BUILDING =====================

    /**
     * Builds the response as a flat JSONObject: metadata plus {@code "Data"} when data is set.
     */
    public JSONObject toJson() {
        JSONObject json = toMetadataJson();
        if (data != null) {
            json.put("Data", data);
        }
        return json;
    }

    /** Builds resp metadata without data (for paginated sends). */
    public JSONObject toMetadataJson() {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("operation", operation);
        json.put("mid", mid);
        json.put("timestamp", timestamp);
        if (error != null) json.put("error_msg", error);
        // 0 means no error code, so 0 can never be sent as error_code.
        if (errorCode != 0) json.put("error_code", errorCode);
        // Spread extras as flat top-level fields
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            // Extras are written after the metadata, so an extra with the same name (e.g.
            // "status") replaces that field.
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    // ===================== GETTERS =====================

    public String getStatus() { return status; }
    public String getOperation() { return operation; }
    public String getMid() { return mid; }
    public long getTimestamp() { return timestamp; }
    public String getError() { return error; }
    public int getErrorCode() { return errorCode; }
    public int getSendRetries() { return sendRetries; }
    public int getSendTimeoutMs() { return sendTimeoutMs; }
}
