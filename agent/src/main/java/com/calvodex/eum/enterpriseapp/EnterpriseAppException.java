package com.calvodex.eum.enterpriseapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * Central exception for Enterprise App handlers.
 * Provides numeric error codes and structured context (params) for
 * consistent protocol-layer error propagation and response building.
 */
@Getter
public class EnterpriseAppException extends Exception {

    /** Numeric error code. */
    private final int errorCode;

    /** Structured context for this error, e.g., missing key, file path, etc. */
    @Getter(lombok.AccessLevel.NONE)
    private final Map<String, String> errorParams;

    /**
     * Constructor for simple errors without parameters.
     *
     * @param errorCode The numeric error code.
     */
    public EnterpriseAppException(int errorCode) {
        // No message or cause reaches Exception here, so getMessage() returns null for this form.
        super();
        this.errorCode = errorCode;
        this.errorParams = Collections.emptyMap();
    }

    public EnterpriseAppException(int errorCode, String message) {
        this(errorCode, message, Collections.<String, String>emptyMap(), null);
    }

    public EnterpriseAppException(int errorCode, String message, Throwable cause) {
        this(errorCode, message, Collections.<String, String>emptyMap(), cause);
    }

    public EnterpriseAppException(int errorCode, String message, Map<String, String> errorParams) {
        this(errorCode, message, errorParams, null);
    }

    @Builder
    public EnterpriseAppException(int errorCode, String message, @Singular Map<String, String> errorParams,
            Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        // Null or empty params share the empty map. Otherwise the params are copied in insertion
        // order and wrapped read-only, so later edits to the caller's map are not seen.
        this.errorParams = errorParams == null || errorParams.isEmpty()
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(errorParams));
    }

    /**
     * Never null on any constructor path, and always read-only.
     */
    public Map<String, String> getErrorParams() {
        return errorParams;
    }
}
