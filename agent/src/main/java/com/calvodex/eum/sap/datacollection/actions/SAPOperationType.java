package com.calvodex.eum.sap.datacollection.actions;

import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

public enum SAPOperationType {

    DISCOVER_CHILD,
    /** Any subtype this handler does not support; SAPActionHandler answers it as unsupported. */
    UNKNOWN;

    private static final EnterpriseAppLogger LOGGER =
            new EnterpriseAppLogger(SAPOperationType.class.getName());

    /**
     * Null, empty or unknown values yield UNKNOWN rather than null, since SAPActionHandler switches
     * on the result; matching is exact and case-sensitive.
     */
    public static SAPOperationType fromString(String value) {
        if (value == null || value.isEmpty()) {
            return UNKNOWN;
        }

        try {
            return SAPOperationType.valueOf(value);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Unknown SAPOperationType value: {}", value);
            return UNKNOWN;
        }
    }
}
