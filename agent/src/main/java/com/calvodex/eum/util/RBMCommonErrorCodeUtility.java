package com.calvodex.eum.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RBMCommonErrorCodeUtility {

    /**
     * Returns 0 when nothing matches, when the text is empty, or on any exception. A null
     * errorText throws inside the try block, is logged, and yields 0.
     */
    public static int getErrorCodeFromText(String errorText, boolean isNumeric, Logger log, String logId) {
        int errorCode = 0;

        try {
            log.log(Level.INFO, logId + " ErrorText " + errorText);

            if (!errorText.isEmpty()) {
                // Checks run in order and the first match wins: "404 then 500" maps to 5404. These
                // are substring tests, so "4015" also matches "401".
                if (errorText.contains("401")) {
                    errorCode = 5403;
                } else if (errorText.contains("403")) {
                    errorCode = 5415;
                } else if (errorText.contains("404")) {
                    errorCode = 5404;
                } else if (errorText.contains("500")) {
                    errorCode = 5405;
                } else if (errorText.contains("400")) {
                    errorCode = 5406;
                } else if (errorText.contains("502")) {
                    errorCode = 5397;
                } else if (errorText.contains("503")) {
                    errorCode = 5399;
                } else if (errorText.contains("504")) {
                    errorCode = 5398;
                } else if (errorText.toLowerCase().contains("err_connection_refused")) {
                    errorCode = 5301;
                } else if (errorText.toLowerCase().contains("err_name_not_resolved") ||
                        errorText.contains("can\u2019t connect to the server") ||
                        errorText.contains("err_tunnel_connection_failed")) {
                    errorCode = 5306;
                } else if (errorText.toLowerCase().contains("err_network_changed")) {
                    errorCode = 45006;
                } else if (errorText.contains("is taking too long to respond")) {
                    errorCode = 9004;
                } else if (errorText.contains("err_connection_reset")) {
                    // A reset is only logged. The code stays 0, so the numeric and "HTTP ERROR"
                    // checks below still apply.
                    log.log(Level.SEVERE, logId + " Connection Reset Error occurred");
                }

                if (errorCode == 0 && isNumeric) {
                    // The listed codes were already handled above, so this only catches other
                    // codes. "418" gives 5314 and "399" stays 0. If the text does not parse, the
                    // exception is caught and 0 is returned.
                    int digitCode = Integer.parseInt(errorText);
                    if (digitCode > 400) {
                        errorCode = 5314;
                    }
                }

                if (errorCode == 0 && !isNumeric && errorText.contains("HTTP ERROR")) {
                    errorCode = 5314;
                }

                log.log(Level.INFO, logId + " Returning error code from RBMCommonErrorCodeUtility " + errorCode);
            }
        } catch (Exception e) {
            log.log(Level.INFO, logId + " exception while getting the error Code " + e);
        }

        return errorCode;
    }

    public static boolean isNumeric(String errorText) {
        try {
            Integer.parseInt(errorText);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
