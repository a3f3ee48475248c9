/*
 * Collects the string constants for Azure Storage requests: HTTP header names, separators,
 * timestamp patterns, table, column and container names, and query prefixes. Two helpers build the
 * query string that lists a container's blobs.
 */
package com.calvodex.eum.windowsazure.constants;

public final class AzureConstants {

    public static final String HEADER_STORAGE_DATE_TIME = "x-ms-date";
    public static final String HEADER_XMS_VERSION = "x-ms-version";

    public static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * The trailing space is part of the value, so a credential appended directly follows the
     * scheme word after one space.
     */
    public static final String SHAREDKEY = "Sharedkey ";

    public static final String VERSION_2009_09_19 = "2009-09-19";
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_CONTENT_LANGUAGE = "Content-Language";
    public static final String HEADER_CONTENT_LOCATION = "Content-Location";
    public static final String HEADER_CONTENT_MD5 = "Content-MD5";
    public static final String HEADER_CONTENT_RANGE = "Content-Range";
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_DATE = "Date";
    public static final String HEADER_SO_TIMEOUT = "So-Timeout";
    public static final String TIMEZONE_GMT = "GMT";
    public static final String AZURE_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS";
    /**
     * Same pattern as above with a trailing Z zone letter.
     */
    public static final String AZURE_TIMESTAMP_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";
    public static final String SINGLE_QUOTES = "'";

    public static final String LINE_FEED = "\n";
    public static final String COLON = ":";
    public static final String COMMA = ",";
    public static final String AMPERSAND = "&";
    public static final String QUESTIONMARK = "?";
    public static final String EQUAL = "=";
    public static final String BACKWARDSLASH = "\\";
    public static final String SLASH = "/";

    public static final String PERFORMANCE_COUNTER_TABLENAME = "WADPerformanceCountersTable()";
    public static final String COUNTER_NAME = "CounterName";
    public static final String COUNTER_VALUE = "CounterValue";
    public static final String DEPLOYMENTID = "DeploymentId";
    public static final String ROLE = "Role";
    public static final String ROLE_INSTANCE = "RoleInstance";
    public static final String CONTAINERNAME_TO_GET_BLOBS = "wad-control-container";
    /**
     * Starts with '?', so it goes straight after a container path. Both helpers below add further
     * parameters with '&'.
     */
    public static final String QUERYSTRING_TO_GET_BLOBS = "?comp=list&restype=container";

    /**
     * The value is appended directly after the '=', with no separator added here.
     */
    public static final String TOP_QUERY_STRING = "$top=";

    public static final String FILTER_QUERY_STRING = "$filter=";

    /**
     * XPath that selects every atom:entry element. The atom prefix must be bound to the namespace
     * URI below before the expression can match.
     */
    public static final String TABLE_ATOM_ENTRY_PATH = "//atom:entry";

    public static final String TABLE_NAMESPACE_FOR_ATOM = "http://www.w3.org/2005/Atom";

    /**
     * Adds only a timeout, with no maxresults. For example, 30 gives
     * "?comp=list&restype=container&timeout=30".
     */
    public static String getBlobListQueryStringWithTimeOut(int timeOut) {
        return QUERYSTRING_TO_GET_BLOBS + "&timeout=" + timeOut;
    }

    /**
     * A maxResults of 0 becomes 100, and any other value, negative included, passes through
     * unchanged. A null timeOut omits the timeout parameter. Otherwise timeOut goes through
     * Integer.parseInt, so non-numeric text throws NumberFormatException and "030" is written as
     * 30. Example: (0, "30") yields "?comp=list&restype=container&maxresults=100&timeout=30".
     */
    public static String getBlobListQueryString(int maxResults, String timeOut) {
        if (maxResults == 0) {
            maxResults = 100;
        }
        String toRet =  QUERYSTRING_TO_GET_BLOBS + "&maxresults=" + maxResults;
        if (timeOut != null) {
            toRet += "&timeout=" + Integer.parseInt(timeOut);
        }
        return toRet;
    }
}
