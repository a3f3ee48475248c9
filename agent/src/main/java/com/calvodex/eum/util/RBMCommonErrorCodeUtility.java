/*
 * Maps browser error text to a numeric error code by checking for substrings in a fixed priority
 * order. If nothing matches, numeric text above 400 or text containing "HTTP ERROR" falls back to
 * a generic network error; otherwise the result is 0. isNumeric reports whether the text parses as
 * an int, and its result is meant to be passed in as the isNumeric argument.
 */
package com.calvodex.eum.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RBMCommonErrorCodeUtility {

    public static int getErrorCodeFromText(String errorText, boolean isNumeric, Logger log, String logId) {
        int errorCode = 0;

        try {
            log.log(Level.INFO, logId + " ErrorText " + errorText);

            // A null errorText throws here, is caught below, and so yields 0.
            if (!errorText.isEmpty()) {
                // These are plain substring tests taken in order, so text containing both "401"
                // and "404" gets the unauthorized code, and "HTTP ERROR 404" gets the not-found
                // code rather than the generic fallback.
                if (errorText.contains("401")) {
                    errorCode = Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED;
                } else if (errorText.contains("403")) {
                    errorCode = Constants.REALBROWSER_FORBIDDEN_URL_ERROR;
                } else if (errorText.contains("404")) {
                    errorCode = Constants.REALBROWSER_HTTP_ERROR_NOTFOUND;
                } else if (errorText.contains("500")) {
                    errorCode = Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR;
                } else if (errorText.contains("400")) {
                    errorCode = Constants.REALBROWSER_HTTP_ERROR_BADREQUEST;
                } else if (errorText.contains("502")) {
                    errorCode = Constants.REALBROWSER_HTTPS_ERROR_BAD_GATEWAY;
                } else if (errorText.contains("503")) {
                    errorCode = Constants.REALBROWSER_HTTPS_ERROR_SERVICE_UNAVAILABLE;
                } else if (errorText.contains("504")) {
                    errorCode = Constants.REALBROWSER_HTTPS_ERROR_GATEWAY_TIMEOUT;
                } else if (errorText.toLowerCase().contains("err_connection_refused")) {
                    errorCode = Constants.REALBROWSER_CONNECTION_ERROR;
                } else if (errorText.toLowerCase().contains("err_name_not_resolved") ||
                        errorText.contains("can\u2019t connect to the server") ||
                        errorText.contains("err_tunnel_connection_failed")) {
                    errorCode = Constants.REALBROWSER_DNS_ERROR;
                } else if (errorText.toLowerCase().contains("err_network_changed")) {
                    errorCode = Constants.REALBROWSER_NETWORK_CHANGED;
                } else if (errorText.contains("is taking too long to respond")) {
                    errorCode = Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD;
                } else if (errorText.contains("err_connection_reset")) {
                    // This branch only logs and leaves the code at 0, so a reset falls through to
                    // the fallbacks below.
                    log.log(Level.SEVERE, logId + " Connection Reset Error occurred");
                }

                if (errorCode == 0 && isNumeric) {
                    // For example, "408" contains none of the listed codes and is above 400, so it
                    // becomes a network error; "399" stays 0.
                    int digitCode = Integer.parseInt(errorText);
                    if (digitCode > 400) {
                        errorCode = Constants.REALBROWSER_NETWORK_ERROR;
                    }
                }

                if (errorCode == 0 && !isNumeric && errorText.contains("HTTP ERROR")) {
                    errorCode = Constants.REALBROWSER_NETWORK_ERROR;
                }

                log.log(Level.INFO, logId + " Returning error code from RBMCommonErrorCodeUtility " + errorCode);
            }
        } catch (Exception e) {
            // The code reached before the exception is what gets returned.
            log.log(Level.INFO, logId + " exception while getting the error Code " + e);
        }

        return errorCode;
    }

    /**
     * True only for text that Integer.parseInt accepts: an optional sign and decimal digits within
     * int range; null, empty or "12.5" give false.
     */
    public static boolean isNumeric(String errorText) {
        try {
            Integer.parseInt(errorText);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
