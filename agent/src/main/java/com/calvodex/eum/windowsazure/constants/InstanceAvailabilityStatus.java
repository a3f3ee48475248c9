/*
 * Lists role-instance states, each with a numeric code from 2001 to 2032, a display message and an
 * availability flag. Two code-keyed maps are filled once at class load, and getStatusInfo uses
 * them to turn an exact message back into its constant.
 */
package com.calvodex.eum.windowsazure.constants;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public enum InstanceAvailabilityStatus {
    STOPPED(2001, "Stopped", 1),
    ALLOCATING_NODE(2002, "Allocating node...", 0),
    PREPARING_NODE(2003, "Preparing node...", 0),
    CREATING_HOST(2004, "Creating host...", 0),
    STARTING_HOST(2005, "Starting host...", 0),
    FAILED_TO_START_HOST(2006, "Failed to start host", 1),
    INSTALL_ROLE_ON_HOST(2007, "Installing role on the host...", 0),
    NOT_LOAD_AND_VALIDATE_IMAGE(2008, "Could not load and validate VM image", 1),
    INVALID_VHD(2009, "Invalid VHD: Uploaded VHD size too large for role size", 1),
    INSTANTIATE_ROLE_ON_HOST(2010, "Instantiating role on the host...", 0),
    STARTING_ROLE(2011, "Starting role...", 0),
    START_ROLE(2012, "Preparing to start role...", 0),
    INITIALIZE_ROLE(2013, "Initializing role...", 0),
    UNKNOWN_CERTIFICATE_CONFIGURATION(2014, "Invalid Service model definition: unknown certificate configuration", 1),
    UNKNOWN_RESOURCE_TYPE(2015, "Invalid Service model definition: unknown resource type", 1),
    INVALID_ENDPOINT_ADDRESS(2016, "Invalid service model definition: invalid endpoint address", 1),
    MISSING_KEY_IN_CERTIFICATE(2017, "Missing private key in SSL certificate", 1),
    MISSING_CERTIFICATE_HTTPS_ENDPOINT(2018, "Missing certificate for https endpoint", 1),
    INVALID_PACKAGE_DEFINITION(2019, "Invalid Package definition", 1),
    ADMIN_PERMISSION_IN_TRUSTED_ROOT(2020, "Admin permission required to install certificate in trusted root", 1),
    INVALID_CERTIFICATE(2021, "Invalid or missing certificate", 1),
    WAITING_ROLE_START(2022, "Waiting for role to start...", 0),
    ROLE_PROCESS_NOT_STARTED(2023, "Role process could not start", 1),
    ROLE_ENVIRONMENT_NOT_ACTIVATED(2024, "Role environment could not be activated", 1),
    ROLE_ENCOUNTERED_ERROR(2025, "Role has encountered an error and has stopped", 1),
    ROLE_OFFLINE(2026, "Role is offline", 1),
    ROLE_UNHEALTHY(2027, "Role has reported itself as unhealthy", 1),
    ROLE_UNRESPONSIVE(2028, "Role is unresponsive", 1),
    ROLE_STABILIZE(2029, "Stabilizing role...", 0),
    ROLE_ONLINE(2030, "Taking role online...", 0),
    READY(2031, "Ready", 0),
    STARTING(2032, "Starting...", 0)
    ;
    private final int errorCode;
    private final String statusMessage;
    /**
     * Set to 1 on the stopped and failure entries and to 0 on the in-progress entries and READY.
     */
    private final int availability;

    /**
     * The codes are all distinct, so no constant overwrites another's entry. Both maps end up with
     * 32 entries.
     */
    private static Map<Integer, InstanceAvailabilityStatus> idInstanceStatusMapper = new Hashtable<>();

    private static Map<Integer, String> idMessageMapper = new Hashtable<>();
    static {
        for (InstanceAvailabilityStatus status : values()) {
            idMessageMapper.put(status.getErrorCode(), status.getStatusMessage());
            idInstanceStatusMapper.put(status.getErrorCode(), status);
        }
    }

    InstanceAvailabilityStatus(int errorCode, String statusMessage, int availability) {
        this.errorCode = errorCode;
        this.statusMessage = statusMessage;
        this.availability =availability;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getAvailability() {
        return availability;
    }

    /**
     * Scans every code in the message map and returns the constant whose message equals statusMsg
     * exactly, case-sensitive. "Ready" gives READY, while "ready", an unknown text or null gives
     * null. Every message is unique, so the map's unspecified iteration order cannot change the
     * result.
     */
    public static InstanceAvailabilityStatus getStatusInfo(String statusMsg) {
        Iterator<Integer> itr = idMessageMapper.keySet().iterator();
        while(itr.hasNext()) {
            int errorCode = itr.next();
            // equals is called on the stored message, not on statusMsg, so a null argument
            // compares false instead of throwing.
            if (idMessageMapper.get(errorCode).equals(statusMsg)) {
                return idInstanceStatusMapper.get(errorCode);
            }
        }
        return null;
    }
}
