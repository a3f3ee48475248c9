package com.calvodex.eum.enterpriseapp;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Central holder for all Enterprise App protocol keys.
 * These keys define the contract between the Server and the Agent.
 */
public final class EnterpriseAppConstants {

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private EnterpriseAppConstants() {}

    // --- Server-to-Agent Request Keys ---
    public static final String MONITOR_TYPE = "MONITOR_TYPE";
    public static final String REQUEST_SUBTYPE = "REQUEST_SUBTYPE";
    /**
     * Unlike the other keys, this wire name is lower-case. Keys are matched exactly, so changing
     * its case changes which request field is read.
     */
    public static final String MID = "mid";
    public static final String AGENT_REQUEST_ID = "AGENT_REQUEST_ID";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    public static final String CHILD_TYPE = "CHILD_TYPE";
    public static final String REQUEST_TIME = "REQUEST_TIME";
    
    // --- Agent-to-Server Response/Data Keys ---
    public static final String DATA = "Data";
    public static final String REQUIRED_RESPONSE_KEY = "REQUIRED_RESPONSE";

    /** Child/collector discriminator in enterprise requests. */
    public static final String CHILD_KEY = "CHILD_KEY";

    /**
     * Base request contract keys.
     */
    public static final Set<String> BASE_REQUEST_KEYS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    AGENT_REQUEST_ID,
                    REQUEST_TYPE,
                    MID,
                    MONITOR_TYPE,
                    REQUEST_SUBTYPE,
                    REQUEST_TIME
            ))
    );
}
