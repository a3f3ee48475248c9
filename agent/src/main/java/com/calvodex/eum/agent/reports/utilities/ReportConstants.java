/*
 * Holds fixed string values shared by the report code; unlike the settings in
 * ReportConfigurationConstants, none is read from configuration, so changing any of them needs a
 * rebuild.
 */
package com.calvodex.eum.agent.reports.utilities;

public class ReportConstants {

    /**
     * Both extensions include the leading dot, so they can be appended directly to a base file
     * name.
     */
    public static final String ZIP_EXTENSION = ".zip";

    public static final String LCK_EXTENSION = ".lck";

    public static final String REPORT_FILENAME_PREFIX = "s24_";

    public static final String REPORT_COLLECTOR_APP_NAME = "s24x7+_";

    /**
     * These four paths have a leading slash but no scheme or host, so a server address has to be
     * put in front of them before use.
     */
    public static final String PLUS_SERVER_GENERAL_REPORT_URL = "/poller/PollerFileCollector";

    public static final String PLUS_SERVER_IMMEDIATE_REPORT_URL = "/poller/PollerImmediateReportCollector";

    public static final String PLUS_SERVER_FAILED_REPORT_URL = "/poller/PollerFailedReportCollector";

    public static final String PLUS_SERVER_SHUTDOWN_REPORT_URL = "/poller/PollerShutdownReportCollector";

    public static final String GENERAL_REPORT_SLEEP_TIME_HEADER = "GENERAL_REPORT_SENDER_SLEEP_INTERVAL";

    public static final String IMMEDIATE_REPORT_SLEEP_TIME_HEADER = "IMMEDIATE_REPORT_SENDER_SLEEP_INTERVAL";

    public static final String REPORT_SLEEP_TIME_HEADER = "REPORT_SENDER_SLEEP_INTERVAL";

    public static final String FAILED_REPORT_SLEEP_TIME_HEADER = "FAILED_REPORT_SENDER_SLEEP_INTERVAL";

    public static final String ZIP_FILE_MULTIPART_KEY = "ZIP_FILE";

    public static final String DELETE_REPORT_HEADER = "DELETE_REPORT";

    /**
     * These two names are lowercase while the other header names are uppercase, so any
     * case-sensitive lookup has to use the exact text given here.
     */
    public static final String CURRENT_TIME_HEADER = "currenttime";

    public static final String TIME_ZONE_HEADER = "tz";

    public static final String DISABLE_AGENT_SERVICE_HEADER = "DISABLE_AGENT_SERVICE";

    public static final String RESTART_POLLER_SERVICE_HEADER = "RESTART_POLLER_SERVICE";

    public static final String CONSOLIDATED_REQUESTS_HEADER = "CONSOLIDATED_REQUESTS";

    public static final String UPDATE_CONFIG_HEADER = "UPDATE_CONFIG";

    public static final String S247_DEFAULT_AGENT_ID="SITE24X7";

    public static final String S247_NEW_DEFAULT_AGENT_ID="SITE24X7NEW";

}
